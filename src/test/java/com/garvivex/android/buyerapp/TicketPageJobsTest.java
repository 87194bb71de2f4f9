/*
 * Robolectric tests for the ticket detail screen. A tap on a list row opens TicketDetailActivity,
 * and page finds the ViewPager page that holds a given text. The tests check the page for each
 * ticket state: QR code, refunded, sent, restricted start date and not-ticketed event. They also
 * check that the tab strip moves the pager and changes the title.
 */
package com.garvivex.android.buyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

/** A page per ticket by its state, and the tabs that move between them. */
public class TicketPageJobsTest extends BuyerTestCase {

    @Test
    public void tappingATicketOpensItsQrPageAndTheTabsMoveThePager() throws Exception {
        TicketListActivity list = openTickets("buyer@example.com");
        row(list, "Sec A, Row C, Seat 12").performClick();
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        ViewPager pager = detail.findViewById(R.id.ticket_detail_view_pager);
        assertEquals(0, pager.getCurrentItem());
        View page = page(detail, "Sec A, Row C, Seat 12");
        // The QR image is read back as pixels and decoded with ZXing, so the test checks the
        // encoded text rather than how the image looks.
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the RGB luminance into black and white before QRCodeReader decodes
        // it.
        assertEquals("https://tkt.example/t/BY1011", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertTrue(text(page, R.id.footer_performance_date).startsWith("Jul 1, 2099, 7 PM"));

        // The first child of the page indicator holds one tab per page, so five tabs mean five
        // ticket pages for this group.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.ticket_detail_page_indicator)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        // A click on tab 3 moves the pager to item 3, and the title changes to that ticket's
        // state.
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("REFUNDED TICKET", detail.getTitle());
        page = page(detail, "BY1041");
        assertTrue(text(page, R.id.refund_date).startsWith("4/4/2024 5 AM"));
        // The back-to-events button on the refunded page opens the list again.
        page.findViewById(R.id.back_to_events_btn).performClick();
        next(TicketListActivity.class);
    }

    @Test
    public void sentRestrictedAndNotTicketedTicketsShowTheirPages() {
        TicketListActivity list = openTickets("buyer@example.com");
        row(list, "BY1021").performClick();
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        assertEquals("SENT TICKET", detail.getTitle());
        View page = page(detail, "BY1021");
        assertEquals("Pat Friend", text(page, R.id.transferee_name));
        assertEquals("pat@example.com", text(page, R.id.transferee_email));
        assertTrue(text(page, R.id.transfer_date).startsWith("3/3/2024 10 AM"));
        // BY1031 has its own page in the same detail screen, and its name shows in the second
        // transferee field.
        assertEquals("Quinn Quill", text(page(detail, "BY1031"), R.id.transferee_name2));

        row(list, "BY3011").performClick();
        // Each row tap opens a new TicketDetailActivity, which next returns.
        assertTrue(text(page(next(TicketDetailActivity.class), "BY3011"), R.id.start_date).startsWith("9/10/2099 1 PM"));
        row(list, "BY4011").performClick();
        assertEquals("Open Workshop", text(page(next(TicketDetailActivity.class), "BY4011"), R.id.event_name));
    }
}
