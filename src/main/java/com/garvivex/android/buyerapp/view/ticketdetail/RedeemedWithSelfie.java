/*
 * Shows a redeemed ticket page in one of three layouts, selfie pending, selfie ticket or selfie
 * not found, chosen from the ticket's state. Each page carries a view_index and fetches its selfie
 * only while it is the selected page, learning the selection first from the constructor and later
 * from GET_SELFIE broadcasts. A successful fetch saves the image, rebuilds the page as a selfie
 * ticket with an animation overlay and replaces the shared footer; a not-found or connection
 * failure shows the not-found layout, whose refresh button starts over. Detaching cancels open
 * requests and unregisters the receiver.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.animation.AnimationSurfaceView;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.model.SelfieImageResponse;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.Connection;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.ui.AutoResizeTLTextView;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.util.ImageHandler;
import com.garvivex.android.common.util.RegisterReceiverUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;

public class RedeemedWithSelfie extends LinearLayout {
    private TicketDetailActivity context;
    private Ticket ticket;
    private Performance performance;
    private ImageView selfie_image_view;
    private RelativeLayout root_view;
    private TLButton refresh_btn;
    private AutoResizeTLTextView attendee_name;
    private Drawable selfie_image_drawable;
    /**
     * Position of this page among its siblings; compared with the selected index to decide whether
     * this page fetches and whether it may set the activity title.
     */
    private int view_index;
    private GetSelfieBroadcastListener broadcast_listener;
    private Bitmap selfie_image;
    /**
     * initial_selected_index is fixed at construction and only gates the first fetch;
     * selected_index starts equal to it and is overwritten by each GET_SELFIE broadcast.
     */
    private int initial_selected_index;
    private int selected_index;
    /**
     * Lets register and unregister be called repeatedly; unregistering a receiver that is not
     * registered makes unregisterReceiver throw IllegalArgumentException.
     */
    private boolean listener_is_registered;
    private AnimationSurfaceView animation_surface_view;
    /**
     * Holds the in-flight selfie subscriptions so destroy can cancel them together.
     */
    private CompositeDisposable selfie_requests = new CompositeDisposable();
    private AppState app_state = AppState.getInstance();
    private Connection connection = Connection.getInstance();

    public RedeemedWithSelfie(Context context, Performance performance, Ticket ticket, int view_index, int selected_index) {
        super(context);
        this.context = (TicketDetailActivity) context;
        this.ticket = ticket;
        this.performance = performance;
        this.view_index = view_index;
        this.broadcast_listener = new GetSelfieBroadcastListener();
        this.initial_selected_index = selected_index;
        this.selected_index = this.initial_selected_index;
        // The state is read once here; later layout changes come from the request listener
        // rebuilding the page, not from this constructor.
        Constants.TicketState state = this.ticket.getTicketState(this.context, performance);
        getTicketDetailView(state);
    }

    /**
     * Each branch inflates into this view, so callers that rebuild the page call removeAllViews
     * first to avoid stacking two layouts.
     */
    private void getTicketDetailView(Constants.TicketState state) {
        switch (state) {
            case TicketState_Redeemed_With_Selfie_Pending:
                // ticket is redeemed but selfie is not yet available
                getSelfiePendingView();
                break;
            case TicketState_Redeemed_With_Selfie:
                // we have the selfie, go ahead and make a view with it
                getSelfieTicketView(this.performance, ticket, this.view_index);
                break;
            default:
                // any other state: the selfie could not be found
                getSelfieNotFoundView();
        }
    }



    private void getSelfiePendingView() {
        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_redeemed_selfie_pending, this, true);

        // only the initially selected view fetches right away; others wait for the broadcast
        if (this.view_index == this.initial_selected_index) {
            fetchSelfieImage();
        }
        // The receiver is registered whether or not a fetch started just now, so a page that was
        // not selected can still fetch when a broadcast selects it.
        registerListener();
    }

    private void getSelfieNotFoundView() {
        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_redeemed_selfie_not_found, this, true);
        root_view = (RelativeLayout) findViewById(R.id.selfie_root_view);
        refresh_btn = (TLButton) findViewById(R.id.refresh_btn);

        // Refresh rebuilds the pending layout, which registers the receiver again after a failure
        // unregistered it, and then fetches whichever page is selected.
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedeemedWithSelfie.this.removeAllViews();
                RedeemedWithSelfie.this.getSelfiePendingView();
                RedeemedWithSelfie.this.fetchSelfieImage();
            }
        });
    }

    /**
     * The selfie drawable is read from the ticket's file, which onRequestSuccess writes before
     * calling this; an AnimationSurfaceView colored from the performance's two animation colors is
     * laid over root_view.
     */
    private void getSelfieTicketView(final Performance performance, Ticket ticket, int view_index) {
        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_redeemed_with_selfie, this, true);
        attendee_name = (AutoResizeTLTextView) findViewById(R.id.selfie_attendee_name);
        attendee_name.setSingleLine(true);
        attendee_name.setMaxLines(1);
        attendee_name.setMinTextSize(35.0f);
        attendee_name.enableSizeCache(false);
        attendee_name.setText(ticket.getTicketHolderFullName());

        root_view = (RelativeLayout) findViewById(R.id.selfie_root_view);
        selfie_image_view = (ImageView) findViewById(R.id.selfie_ticket_image);

        selfie_image_drawable = ImageHandler.getBitmapDrawable(this.context, this.ticket.getFilename(), true, true);
        selfie_image_view.setImageDrawable(selfie_image_drawable);

        // pass context, and 2 colors
        animation_surface_view = new AnimationSurfaceView(context,
                performance.selfie_ticket_animation_settings.findColor(0),
                performance.selfie_ticket_animation_settings.findColor(1)
        );
        // MATCH_PARENT in both directions makes the animation cover the whole selfie root view it
        // is added to below.
        animation_surface_view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        animation_surface_view.setViewIndex(view_index);

        // Added as the last child, so it draws above the selfie image already in root_view.
        root_view.addView(animation_surface_view);
    }

    private void getRedeemedWithSelfieFooter () {
        // Reaches two levels up to a LinearLayout that holds ticket_detail_footer, so this works
        // only while the page is attached in that hierarchy; a null parent or a missing footer
        // throws.
        RelativeLayout footer_layout = (RelativeLayout)((LinearLayout)this.getParent().getParent()).findViewById(R.id.ticket_detail_footer);
        footer_layout.removeAllViews();

        // Whatever footer was showing is removed and replaced by a RichFooterView for this ticket,
        // full width and wrapped height.
        RichFooterView rich_footer = new RichFooterView(this.context, this.performance, this.ticket);
        footer_layout.addView(rich_footer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds nothing to the superclass; receiver registration happens when the pending layout is
     * built, not on attach.
     */
    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow () {
        // Unregistering before destroy stops a broadcast from starting a new request after the
        // open ones are cancelled.
        unregisterListener();
        destroy();
        super.onDetachedFromWindow();
    }

    private void unregisterListener() {
        if (this.listener_is_registered) {
            this.context.unregisterReceiver(this.broadcast_listener);
            this.listener_is_registered = false;
        }
    }

    private void registerListener() {
        // The action string must match the one GetSelfieBroadcastListener.onReceive checks, or the
        // receiver would ignore its own broadcasts.
        if (!this.listener_is_registered) {
            RegisterReceiverUtil.registerBroadcastReceiver(this.context, this.broadcast_listener, new IntentFilter("com.garvivex.android.checkinapp.GET_SELFIE"), false);
            this.listener_is_registered = true;
        }
    }




    /**
     * Only getSelfieTicketView assigns animation_surface_view, so on the pending or not-found
     * layouts this and stopAnimation throw NullPointerException.
     */
    public void startAnimation() {
        this.animation_surface_view.startAnimation();
    }

    public void stopAnimation() {
        this.animation_surface_view.stopAnimation();
    }

    /**
     * Cancels the selfie requests still running, so their answers never reach this detached page,
     * then recycles the bitmap and clears view references. startAnimation and stopAnimation must not
     * be called after this, since animation_surface_view becomes null.
     */
    public void destroy() {
        // clear, unlike dispose, cancels the current requests but leaves the container able to
        // accept new ones.
        this.selfie_requests.clear();
        if (this.selfie_image != null) {
            this.selfie_image.recycle();
        }
        this.selfie_image = null;
        this.selfie_image_drawable = null;
        this.selfie_image_view = null;
        this.animation_surface_view = null;
        this.root_view = null;
    }

    private void fetchSelfieImage() {
        // Only the selected page changes the activity title; the fetch itself runs either way.
        if (this.view_index == this.selected_index) {
            this.context.setTitle("\"BOP-BEEP-BOOP\"");
        }

        // The request is wrapped in a Runnable and handed to Connection.makeRequest; each run adds
        // its subscription to selfie_requests so destroy can cancel it.
        Runnable network_selfie = () -> {
            final SelfieImageRequestListener request_listener = new SelfieImageRequestListener();
            // The download runs on the io scheduler and results come back on the main thread,
            // because both listener callbacks replace views.
            this.selfie_requests.add(RetrofitClient.INSTANCE.getInstance(context).create(ServerApi.class)
                    .getSelfie(ticket.ticket_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (bytes) -> {
                                // Null bytes give a null bitmap, and BitmapFactory also returns
                                // null for bytes it cannot decode; either way the null bitmap is
                                // passed on as a success.
                                Bitmap bitmap = bytes != null ? BitmapFactory.decodeStream(new ByteArrayInputStream(bytes)) : null;
                                request_listener.onRequestSuccess(new SelfieImageResponse(ticket, bitmap));
                            },
                            request_listener::onRequestFailure));
        };
        this.connection.makeRequest(this.context, network_selfie, true, false);
    }

    /**
     * Both callbacks run on the main thread, as arranged by observeOn in fetchSelfieImage.
     */
    private class SelfieImageRequestListener implements RequestListener<SelfieImageResponse> {
        @Override
        public void onRequestFailure(Throwable error) {
            RequestFailureHandler handler = new RequestFailureHandler(RedeemedWithSelfie.this.context, new GarviVexRequestException(error), null);
            // Both notification kinds are suppressed on the handler, and not-found and connection
            // errors are routed to the same runnable below.
            handler.setSuppressNotifications(true);
            handler.setSuppressNotFoundNotifications(true);

            Runnable selfieNotFound = () -> {
                // The new state is stored in the shared app state under the performance id before
                // the page switches to the not-found layout.
                RedeemedWithSelfie.this.ticket.setTicketState(Constants.TicketState.TicketState_Redeemed_Selfie_Not_Found);
                RedeemedWithSelfie.this.app_state.setUserTicket(RedeemedWithSelfie.this.performance.performance_id, RedeemedWithSelfie.this.ticket);
                RedeemedWithSelfie.this.removeAllViews();
                RedeemedWithSelfie.this.getSelfieNotFoundView();
                if (RedeemedWithSelfie.this.view_index == RedeemedWithSelfie.this.selected_index) {
                    RedeemedWithSelfie.this.context.setTitle("MISSING TICKET");
                }
                // Unregistering stops later broadcasts from refetching; the refresh button
                // registers the receiver again.
                RedeemedWithSelfie.this.unregisterListener();
            };
            handler.setNotFoundErrorHandler(selfieNotFound);
            handler.setConnectionErrorHandler(selfieNotFound);
            handler.run();
        }

        @Override
        public void onRequestSuccess(SelfieImageResponse response) {
            // A response for a different ticket id is ignored entirely, including the footer swap
            // and unregistering.
            if (response.ticket.ticket_id.equals(RedeemedWithSelfie.this.ticket.ticket_id)) {
                RedeemedWithSelfie.this.ticket.setTicketState(Constants.TicketState.TicketState_Redeemed_With_Selfie);
                // The image must be written to the ticket's file before getSelfieTicketView runs,
                // since that method reads the drawable back from the same file.
                ImageHandler.writeToImage(RedeemedWithSelfie.this.context, RedeemedWithSelfie.this.ticket.getFilename(), response.image, true);
                RedeemedWithSelfie.this.app_state.setUserTicket(RedeemedWithSelfie.this.performance.performance_id, RedeemedWithSelfie.this.ticket);
                RedeemedWithSelfie.this.removeAllViews();

                // create selfie ticket view and add to view
                RedeemedWithSelfie.this.getSelfieTicketView(RedeemedWithSelfie.this.performance, RedeemedWithSelfie.this.ticket, RedeemedWithSelfie.this.view_index);
                if (RedeemedWithSelfie.this.view_index == RedeemedWithSelfie.this.selected_index) {
                    RedeemedWithSelfie.this.context.setTitle("THIS IS YOUR TICKET");
                }
                // The footer swap requires this page to be attached under the detail layout, as
                // getRedeemedWithSelfieFooter walks up two parents.
                RedeemedWithSelfie.this.getRedeemedWithSelfieFooter();
                RedeemedWithSelfie.this.unregisterListener();
            }
        }
    }


    /**
     * Example: with pages 0, 1 and 2 and a broadcast carrying selected_index 2, pages 0 and 1 only
     * record 2, so they stop setting the title, while page 2 fetches its selfie. A missing extra
     * reads as 0.
     */
    protected class GetSelfieBroadcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garvivex.android.checkinapp.GET_SELFIE")) {
                int current_index = intent.getIntExtra("selected_index", 0);
                RedeemedWithSelfie.this.selected_index = current_index;

                // only the view that became selected fetches its selfie
                if (RedeemedWithSelfie.this.view_index == current_index) {
                    fetchSelfieImage();
                }
            }
        }
    }
}
