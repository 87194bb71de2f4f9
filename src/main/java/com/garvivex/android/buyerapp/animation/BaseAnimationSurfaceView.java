/*
 * A SurfaceView base class that runs a background thread which repeatedly locks the surface and
 * calls postInvalidate, so a subclass's onDraw runs over and over on the UI thread. The surface
 * callbacks drive the cycle: surfaceCreated runs the onSurfaceCreated hook, starts the thread and
 * registers a broadcast receiver, and surfaceDestroyed stops the thread and unregisters the
 * receiver. The receiver pauses on one action and resumes only when the intent's selected_index
 * equals view_index. The two colors are stored for subclasses to paint with.
 */
package com.garvivex.android.buyerapp.animation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garvivex.android.common.util.RegisterReceiverUtil;

/**
 * Surface view that runs an animation thread which keeps redrawing the view.
 */
public class BaseAnimationSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    // Custom view index, compared with the index sent in the resume broadcast.
    private int view_index = 0;
    private AnimationThread thread;    // Draws inside of the surface view.
    protected int color1, color2;

    private SurfaceHolder surface_holder;
    private boolean listener_is_registered;
    private AnimationListener broadcast_listener;
    private Context context;

    public class AnimationThread extends Thread {

        /**
         * Volatile so that the loop in run sees the false written by stopThread from another
         * thread.
         */
        private volatile boolean run = false;
        private SurfaceHolder surface_holder;
        private BaseAnimationSurfaceView surface_view;

        public AnimationThread(SurfaceHolder surface_holder, BaseAnimationSurfaceView surface_view) {
            this.surface_holder = surface_holder;
            this.surface_view = surface_view;

        }

        public void startThread() {
            // A Thread may be started only once, so this guard stops a second call from calling
            // start again.
            if (!run) {
                run = true;
                super.start();
            }
        }

        public void stopThread() {
            run = false;
        }

        /**
         * Updates and redraws the screen indefinitely.
         */
        @Override
        public void run() {
            while (run) {
                Canvas canvas = null;
                try {
                    // The canvas is posted back without being drawn on; the drawing itself happens
                    // in onDraw after postInvalidate. lockCanvas can return null when the surface
                    // is not ready, and the loop then simply tries again.
                    canvas = surface_holder.lockCanvas();
                    if (canvas != null) {
                        synchronized (surface_holder) {
                            surface_view.postInvalidate();
                        }
                    }
                } finally {
                    // Unlocking in finally releases the lock even if postInvalidate throws, so
                    // later lockCanvas calls are not left blocked.
                    if (canvas != null) {
                        surface_holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * Listens to start and stop requests for the animation.
     *
     */
    protected class AnimationListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garvivex.android.checkinapp.PAUSE_ANIMATION")) {
                stopAnimation();
            } else if (intent.getAction().equals("com.garvivex.android.checkinapp.RESUME_ANIMATION")) {
                // A missing extra reads as 0, so a view left at the default index 0 resumes on
                // such intents.
                int selected_index = intent.getIntExtra("selected_index", 0);
                if (view_index == selected_index) {
                    startAnimation();
                }
            }
        }
    }

    public BaseAnimationSurfaceView(Context context, int color1, int color2) {
        super(context);
        init(context, color1, color2);
    }

    public BaseAnimationSurfaceView(Context context, AttributeSet attrs, int color1, int color2) {
        super(context, attrs);
        init(context, color1, color2);
    }

    public BaseAnimationSurfaceView(Context context, AttributeSet attrs, int defStyle, int color1, int color2) {
        super(context, attrs, defStyle);
        init(context, color1, color2);
    }

    protected void init(Context context, int color1, int color2) {

        setWillNotDraw(false);
        setZOrderOnTop(true);
        setDrawingCacheEnabled(true);
        this.context = context;
        this.color1 = color1;
        this.color2 = color2;
        surface_holder = getHolder();
        surface_holder.addCallback(this);
        surface_holder.setFormat(PixelFormat.TRANSPARENT);
        this.broadcast_listener = new AnimationListener();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Runs before the thread starts, so the subclass's geometry, which uses the view size, is
        // in place before the first redraw.
        onSurfaceCreated();
        surface_holder = holder;
        startAnimation();

        // Listens to when to pause and resume the animation.
        if (!listener_is_registered) {


        	// The same receiver is registered for both actions. The flag keeps repeated
        	// surfaceCreated calls from registering it again, and one unregisterReceiver call in
        	// surfaceDestroyed removes both registrations.
        	RegisterReceiverUtil.registerBroadcastReceiver(this.context, broadcast_listener, new IntentFilter("com.garvivex.android.checkinapp.PAUSE_ANIMATION"), false);
        	 RegisterReceiverUtil.registerBroadcastReceiver(this.context, broadcast_listener, new IntentFilter("com.garvivex.android.checkinapp.RESUME_ANIMATION"), false);

            listener_is_registered = true;
        }
    }

    protected  void onSurfaceCreated(){}

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    public void surfaceDestroyed(SurfaceHolder holder) {
        stopAnimation();
        if (listener_is_registered) {
            this.context.unregisterReceiver(broadcast_listener);
            listener_is_registered = false;
        }
    }

    public void startAnimation() {
        if (thread == null) {
            thread = new AnimationThread(surface_holder, this);
        } else if (thread.getState() == Thread.State.TERMINATED) {
            thread = new AnimationThread(surface_holder, this);
        }
        thread.startThread();
    }

    public void stopAnimation() {
        boolean retry = true;
        if (thread != null) {
            // The join is retried until it completes, and interrupts are swallowed. Clearing the
            // field afterwards lets the next startAnimation build a fresh thread.
            if (thread.run) {
                thread.stopThread();
                while (retry) {
                    try {
                        thread.join();
                        retry = false;
                    } catch (InterruptedException e) {
                    }
                }
                thread = null;
            }
        }
        this.destroyDrawingCache();
    }

    public int getViewIndex() {
        return this.view_index;
    }

    /**
     * A resume broadcast starts this view's animation only when its selected_index equals this
     * value.
     */
    public void setViewIndex(int view_index) {
        this.view_index = view_index;
    }
}
