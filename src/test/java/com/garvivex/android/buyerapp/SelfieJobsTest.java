/*
 * End-to-end buyer tests of selfie check-in, driving real activities against the test API. Each
 * test opens the ticket list for a seeded buyer, taps a row by its confirmation code and works on
 * the ticket detail page. The camera is simulated: a JPEG is written into the file the capture
 * intent names, and RESULT_OK is delivered to the detail page, which then starts
 * SelfieCheckinActivity. The check-in screen's result is handed back the same way. Server state is
 * read through api.ticket, and failNext makes one named request fail.
 */
package com.garvivex.android.buyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.garvivex.android.buyerapp.activity.SelfieCheckinActivity;
import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.buyerapp.animation.AnimationSurfaceView;
import com.garvivex.android.buyerapp.animation.BaseAnimationSurfaceView;
import com.garvivex.android.buyerapp.view.ticketdetail.RedeemedWithSelfie;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.FrequentlyAskedQuestionsActivity;
import com.garvivex.android.common.util.ImageHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** Selfie check-in, a redeemed ticket's selfie page and the FAQ it links to. */
public class SelfieJobsTest extends BuyerTestCase {

    @Test
    public void selfieCheckInFromTheReadyPageShowsTheSelfieTicket() throws Exception {
        // BY2011 is the code of ticket b-201, whose server state the assertions read.
        TicketDetailActivity detail = openPage("BY2011");
        SelfieCheckinActivity checkin = takeSelfie(detail, camera(detail, "BY2011"));
        // The check-in screen finishes once the check-in request succeeds.
        waitFor(checkin::isFinishing);
        assertEquals("selfie_redeemed", api.ticket("b-201").get("state").getAsString());

        // Given the result, the detail page reopens itself, now showing the selfie ticket.
        detail = back(detail, checkin);
        assertEquals("THIS IS YOUR TICKET", detail.getTitle());
        View page = page(detail, "BY2011");
        assertEquals("Bea Buyer", text(page, R.id.selfie_attendee_name));
        Bitmap selfie = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.selfie_ticket_image)).getDrawable()).getBitmap();
        assertEquals(200, selfie.getWidth()); // the 800x600 picture, read at a quarter
        assertEquals(150, selfie.getHeight());
    }

    @Test
    public void failedCheckInShowsTheErrorViewAndRetryChecksIn() throws Exception {
        // Only the next mobile-checkin request fails with 500, so the retry below succeeds.
        api.failNext("mobile-checkin", 500);
        TicketDetailActivity detail = openPage("BY2011");
        // A camera that comes back without a picture: the page says so.
        shadowOf(detail).receiveResult(camera(detail, "BY2011"), Activity.RESULT_OK, null);
        assertEquals("Could not write temp file!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SelfieCheckinActivity checkin = takeSelfie(detail, camera(detail, "BY2011"));
        // After a failure the screen stays open and shows its error view instead of finishing.
        waitFor(() -> checkin.findViewById(R.id.checkin_error_view).getVisibility() == View.VISIBLE);
        assertEquals("Check-In Failed", text(checkin.getWindow().getDecorView(), R.id.checkin_error_title));
        assertEquals("The stand-in was told to fail this request.", text(checkin.getWindow().getDecorView(), R.id.checkin_error_message));
        assertEquals("selfie_not_redeemed", api.ticket("b-201").get("state").getAsString());

        checkin.findViewById(R.id.checkin_error_retry_btn).performClick();
        waitFor(checkin::isFinishing);
        // 201 is the result code the check-in screen sets after a successful check-in.
        assertEquals(201, shadowOf(checkin).getResultCode());
        assertEquals("selfie_redeemed", api.ticket("b-201").get("state").getAsString());
    }

    @Test
    public void backOnTheCheckInScreenTakesThePictureAgain() throws Exception {
        // The forced failure keeps the check-in screen open so that back can be pressed on it.
        api.failNext("mobile-checkin", 500);
        TicketDetailActivity detail = openPage("BY2011");
        SelfieCheckinActivity checkin = takeSelfie(detail, camera(detail, "BY2011"));
        waitFor(() -> checkin.findViewById(R.id.checkin_error_view).getVisibility() == View.VISIBLE);
        checkin.onBackPressed();
        // Delivering this result makes the detail page start the camera again, which is picked up
        // below as a started-for-result intent.
        shadowOf(detail).receiveResult(checkin.getIntent(), shadowOf(checkin).getResultCode(), shadowOf(checkin).getResultIntent());

        SelfieCheckinActivity again = takeSelfie(detail, shadowOf(detail).getNextStartedActivityForResult().intent);
        waitFor(again::isFinishing);
        assertEquals("selfie_redeemed", api.ticket("b-201").get("state").getAsString());
    }

    @Test
    public void aRedeemedSelfieNotOnTheDeviceIsFetchedAndAnimated() throws Exception {
        // BY2021 is ticket b-202, whose selfie is not in the app's storage, so the page downloads
        // it.
        TicketDetailActivity detail = openPage("BY2021");
        waitFor(() -> "THIS IS YOUR TICKET".equals(detail.getTitle()));
        View page = page(detail, "BY2021");
        Bitmap selfie = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.selfie_ticket_image)).getDrawable()).getBitmap();
        assertEquals(24, selfie.getWidth()); // the stand-in's stored JPEG

        AnimationSurfaceView animation = find(page, AnimationSurfaceView.class);
        SurfaceHolder holder = animation.getHolder();
        // Robolectric's fake surface holder only records callbacks, so surfaceCreated is called
        // here by hand.
        for (SurfaceHolder.Callback callback : shadowOf(animation).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        RedeemedWithSelfie selfie_page = find(page, RedeemedWithSelfie.class);
        // stopAnimation leaves the drawing thread null, and startAnimation makes a new, running
        // one.
        selfie_page.stopAnimation();
        assertNull(animationThread(animation));
        selfie_page.startAnimation();
        assertTrue(animationThread(animation).isAlive());
        // A bitmap-backed canvas the size of the view receives one frame through draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(animation.getWidth(), animation.getHeight(), Bitmap.Config.ARGB_8888));
        animation.draw(canvas);
        for (SurfaceHolder.Callback callback : shadowOf(animation).getFakeSurfaceHolder().getCallbacks()) callback.surfaceDestroyed(holder);
        ShadowCanvas frame = shadowOf(canvas);
        assertEquals(6, frame.getPathPaintHistoryCount()); // ring, arc, arrow, logo, two bars
        assertFalse(frame.getDrawnPath(3).isEmpty());
        // Only the RGB parts are compared, because alpha is masked off on both sides.
        assertEquals(Color.parseColor("#E84A5F") & 0xFFFFFF, frame.getDrawnPathPaint(3).getColor() & 0xFFFFFF);
        assertEquals(1, frame.getTextHistoryCount());
    }

    @Test
    public void aSelfiePageTakenAwayWhileItsSelfieLoadsIgnoresTheAnswer() {
        TicketListActivity list = openTickets("buyer@example.com");
        // The replacement io scheduler holds every background task until triggerActions, so the
        // page can be removed before its selfie download answers.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            row(list, "BY2021").performClick();
            TicketDetailActivity detail = next(TicketDetailActivity.class);
            View page = page(detail, "BY2021");
            ((ViewGroup) page.getParent()).removeView(page); // as the pager does with a page far from the current one
            io.triggerActions();
            // A condition that is always true idles the main looper once, so anything posted there
            // runs.
            waitFor(() -> true);
        } finally {
            // Reset in finally so the held scheduler does not carry over into later tests.
            RxJavaPlugins.reset();
        }
        // No file is saved for b-202, so the answer for the removed page was dropped rather than
        // written.
        assertFalse(ImageHandler.getFile(app, "b-202.jpg", true).exists());
    }

    @Test
    public void aSelfieTheServerDoesNotHaveShowsTheMissingPageAndRefreshTriesAgain() {
        // Only the first selfie-image request gets a 404, which gives the missing-ticket page; the
        // refresh's request is not failed.
        api.failNext("selfie-image", 404);
        TicketDetailActivity detail = openPage("BY2021");
        waitFor(() -> "MISSING TICKET".equals(detail.getTitle()));
        page(detail, "BY2021").findViewById(R.id.refresh_btn).performClick();
        waitFor(() -> "THIS IS YOUR TICKET".equals(detail.getTitle()));
        assertNotNull(page(detail, "BY2021").findViewById(R.id.selfie_ticket_image));
    }

    @Test
    public void theFaqOpensFromTheSelfieReadyPage() {
        TicketDetailActivity detail = openPage("BY2011");
        page(detail, "BY2011").findViewById(R.id.selfie_ticket_faq_text).performClick();
        FrequentlyAskedQuestionsActivity faq = next(FrequentlyAskedQuestionsActivity.class);
        assertEquals("FAQ", faq.getTitle());
        withText(faq.getWindow().getDecorView(), "Selfie check-in");
    }

    private TicketDetailActivity openPage(String code) {
        // Signs in the seeded buyer, opens the list and taps the row that shows the code.
        row(openTickets("buyer@example.com"), code).performClick();
        return next(TicketDetailActivity.class);
    }

    /** Presses the page's check-in button on a device with a camera: the camera intent. */
    private Intent camera(TicketDetailActivity detail, String code) {
        // Declares a camera on the device before the click; the page is then expected to start an
        // activity for result.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        page(detail, code).findViewById(R.id.preview_check_in_btn).performClick();
        return shadowOf(detail).getNextStartedActivityForResult().intent;
    }

    /** Takes the picture as the camera app would, into the file the intent names, and follows to the check-in screen. */
    private SelfieCheckinActivity takeSelfie(TicketDetailActivity detail, Intent camera) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture target is b-201-temp.jpg with the last flag false, and the intent must carry
        // its FileProvider URI.
        File file = ImageHandler.getFile(app, "b-201-temp.jpg", false);
        assertEquals(FileProvider.getUriForFile(app, "com.garvivex.android.checkinapp.fileprovider", file),
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // An 800 by 600 picture, which the selfie page later shows at 200 by 150.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            // Saved as a plain JPEG at quality 90, as a camera app would write it.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        return next(SelfieCheckinActivity.class);
    }

    /** Hands the check-in screen's result to the detail page, which opens itself again. */
    private TicketDetailActivity back(TicketDetailActivity detail, SelfieCheckinActivity checkin) {
        // Passes the check-in screen's intent, result code and result data, as the system would
        // deliver them.
        shadowOf(detail).receiveResult(checkin.getIntent(), shadowOf(checkin).getResultCode(), shadowOf(checkin).getResultIntent());
        return next(TicketDetailActivity.class);
    }

    private static Thread animationThread(AnimationSurfaceView animation) throws Exception {
        // The field is declared on BaseAnimationSurfaceView, so getDeclaredField must look there,
        // not on the subclass.
        Field thread = BaseAnimationSurfaceView.class.getDeclaredField("thread");
        thread.setAccessible(true);
        return (Thread) thread.get(animation);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root before its children, returns the first match and
        // returns null when there is none.
        if (type.isInstance(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
