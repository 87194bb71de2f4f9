/*
 * Drives the scan tab end to end. openScanner reaches the scan tab with row 1 selected and fires
 * the surface callbacks so the camera preview starts. scan draws a QR code into a raw preview
 * frame and feeds it to the camera's preview callback. back closes the result screen and pauses
 * and resumes the scan tab so it returns to the front. The fields tabs and scanner are set by
 * openScanner and read by scan, back and both tests, so openScanner must run first in each test.
 */
package com.garvivex.android.checkinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TabHost;

import com.garvivex.android.checkinapp.activity.CaptureActivity;
import com.garvivex.android.checkinapp.activity.CaptureResultsActivity;
import com.garvivex.android.checkinapp.activity.CheckinTabsActivity;
import com.garvivex.android.checkinapp.activity.HistoryActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/** Scanning, the scan result screen and the scan history, from the scan tab through the API stand-in. */
public class ScanJobsTest extends CheckinTestCase {

    /**
     * The tab screen holding the scan and history tabs, kept so the tests can switch tabs after
     * openScanner.
     */
    private CheckinTabsActivity tabs;
    /**
     * Controller of the scan tab's activity: scan reaches its camera through it and back pauses
     * and resumes it.
     */
    private ActivityController<CaptureActivity> scanner;

    /** The scan tab with the first upcoming performance selected, its camera preview running. */
    private CaptureActivity openScanner() {
        // Header rows count as rows, so row 1 is the first performance under the first header.
        tabs = tabs(1);
        scanner = tab(tabs, "scan", CaptureActivity.class);
        SurfaceView surface = scanner.get().findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric's surface holder does not call surfaceCreated by itself, so each registered
        // callback is told here that the surface exists. Looping over a copy keeps the loop valid
        // if a callback adds or removes callbacks meanwhile.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return scanner.get();
    }

    /** Shows the camera a QR code of the ticket's address and returns the result screen it leads to. */
    private CaptureResultsActivity scan(String code) throws WriterException {
        // The code is wrapped in a ticket URL and encoded as a 400 by 400 matrix, then drawn into
        // the middle of the frame.
        BitMatrix qr = new QRCodeWriter().encode("https://x.example/t/" + code, BarcodeFormat.QR_CODE, 400, 400);
        // A 640 by 480 YUV 4:2:0 preview frame: 640 * 480 = 307200 luminance bytes plus half as
        // many again for colour, 460800 in all. Filling it with 255 makes the whole image white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Only the luminance plane is written, and each dark module becomes a black pixel.
                // The offsets centre the code: (640 - 400) / 2 = 120 across and (480 - 400) / 2 =
                // 40 down, so module (0, 0) lands at index 40 * 640 + 120 = 25720.
                if (qr.get(x, y)) frame[(y + 40) * 640 + x + 120] = 0;
            }
        }
        // Hands the frame to the preview callback the capture screen registered on its camera, as
        // the camera itself would. Decoding and the ticket lookup follow from there.
        shadowOf(scanner.get().getCameraManager().camera).invokePreviewCallback(frame);
        return next(CaptureResultsActivity.class);
    }

    /** Taps the result screen away; the scan tab comes back to the front. */
    private void back(CaptureResultsActivity result) {
        // A tap anywhere on the result content is what closes it.
        result.findViewById(android.R.id.content).performClick();
        assertTrue(result.isFinishing());
        // Pausing and resuming plays the scan tab coming back to the front. The tests rely on this
        // to reopen the camera and refresh the count.
        scanner.pause().resume();
    }

    @Test
    public void scanningAValidTicketRedeemsItShowsTheResultAndRefreshesTheCount() throws Exception {
        // The device reports a camera flash, which the flash button checks below depend on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CaptureActivity capture = openScanner();
        // The count reads redeemed over total for the selected performance, and one of three is
        // redeemed before any scan.
        waitFor(() -> "1/3".equals(text(capture, R.id.redeemed_ticket_count)));

        CaptureResultsActivity result = scan("CK1001");
        // Code CK1001 belongs to ticket c-1001 in the API data, and that ticket must now be
        // redeemed.
        assertTrue(api.ticket("c-1001").get("redeemed").getAsBoolean());
        assertEquals("Valid Ticket", text(result, R.id.scan_results_ticket_status));
        assertEquals("Alice Adams", text(result, R.id.scan_results_attendee_name));
        assertEquals("CK1001", text(result, R.id.scan_results_ticket_details));
        assertEquals("Summer Jazz Festival", text(result, R.id.scan_results_event_name));
        assertEquals("1/3", text(result, R.id.scan_results_ticket_count));

        // This camera also has a torch, which the flash button turns on once the camera is opened again.
        Camera.Parameters parameters = capture.getCameraManager().camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        back(result);
        // The redemption shows as 2/3 once the tab refreshes after coming back.
        waitFor(() -> "2/3".equals(text(capture, R.id.redeemed_ticket_count)));
        capture.findViewById(R.id.toggle_flash_btn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, capture.getCameraManager().camera.getParameters().getFlashMode());

        // Turned off while another tab has stopped the camera, the torch stays off when scanning resumes.
        TabHost host = tabs.findViewById(R.id.checkin_tab_host);
        host.setCurrentTabByTag("history");
        // Leaving the tab releases the camera, seen as a null camera manager, so the flash tap
        // that follows happens with no camera open.
        waitFor(() -> capture.getCameraManager() == null);
        capture.findViewById(R.id.toggle_flash_btn).performClick();
        host.setCurrentTabByTag("scan");
        waitFor(() -> capture.getCameraManager() != null);
        // Any mode other than torch passes here.
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(capture.getCameraManager().camera.getParameters().getFlashMode()));
    }

    @Test
    public void rejectedScansShowWhyAndTheScansLandInTheHistory() throws Exception {
        openScanner();
        // Each pair is a code and the detail its scan should show. CK9999 matches no ticket, and
        // CK1004 is scanned while its lookup fails with 503.
        String[][] scans = {{"CK1001", "REDEEMED"}, {"CK1002", "PREVIOUSLY REDEEMED"}, {"CK1003", "TICKET REFUNDED"},
                {"CK9999", "TICKET NOT FOUND"}, {"CK1004", "MAINTENANCE MODE"}};
        for (String[] s : scans) {
            // Armed just before the CK1004 scan, so the 503 meets that lookup and not the earlier
            // ones.
            if (s[0].equals("CK1004")) api.failNext("checkin/search", 503);
            CaptureResultsActivity result = scan(s[0]);
            assertEquals(s[1], text(result, R.id.scan_results_details));
            // Valid only for the first scan, Error for the failed request, and Invalid for the
            // refused tickets.
            assertEquals(s[0].equals("CK1001") ? "Valid Ticket" : s[0].equals("CK1004") ? "Error" : "Invalid Ticket",
                    text(result, R.id.scan_results_ticket_status));
            back(result);
        }
        // The history tab is started from its own intent only now, after all five scans.
        HistoryActivity history = tab(tabs, "history", HistoryActivity.class).get();
        ListView list = history.findViewById(R.id.ticketsList);
        // Five scans give three rows: by the expected rows, the unknown code and the failed
        // request leave no entry.
        waitFor(() -> list.getChildCount() == 3);
        // Newest first: the refunded ticket scanned third is on top, and the first scan is at the
        // bottom.
        String[][] expected = {{"Rita Refund", "REFUNDED"}, {"Carl Cole", "PREVIOUSLY REDEEMED"}, {"Alice Adams", "REDEEMED"}};
        // Red for refused scans and light green for the redeemed one, compared as resolved colours
        // against each row's background.
        int[] colours = {R.color.red, R.color.red, R.color.light_green};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(row(list, i), R.id.ticket_type_name));
            assertEquals(expected[i][1], text(row(list, i), R.id.ticket_status));
            assertEquals(app.getColor(colours[i]), ((ColorDrawable) row(list, i).getBackground()).getColor());
        }
        // The middle row, the previously redeemed ticket, also shows its seat.
        assertEquals("Sec A, Row B, Seat 9", text(row(list, 1), R.id.ticket_detail));
    }
}
