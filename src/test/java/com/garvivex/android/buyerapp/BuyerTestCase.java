package com.garvivex.android.buyerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvivex.android.AppTestCase;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.SplashScreen;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A buyer signed in on the device (saved token) and the app started: its ticket list is in front.
 * A tall screen, so every row of the seeded list is laid out.
 */
@Config(qualifiers = "w400dp-h4000dp")
public abstract class BuyerTestCase extends AppTestCase {

    /** FileProvider keeps the paths of its first use in a static: each test has its own data folders. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected TicketListActivity openTickets(String email) {
        preferences().edit().putString("token", api.signIn(email)).putInt("last_update_onboarding_version", 1).commit();
        start(SplashScreen.class, new Intent(app, SplashScreen.class));
        TicketListActivity list = next(TicketListActivity.class);
        waitFor(() -> !list.performance_list.isEmpty() || list.empty_view.getVisibility() == View.VISIBLE
                || list.findViewById(R.id.ticket_list_empty_no_connection).getVisibility() == View.VISIBLE);
        return list;
    }

    /** The view under root showing exactly this text (e.g. a list row by its seat or code), or null. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (a direct child of the list) holding this text. */
    protected View row(TicketListActivity list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.expListView.getChildCount(); i++) {
            if (withText(list.expListView.getChildAt(i), text) != null) return list.expListView.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The ticket page whose footer shows this seat or confirmation code. */
    protected static View page(TicketDetailActivity detail, String code) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.ticket_detail_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (withText(pager.getChildAt(i), code) != null) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shows " + code);
    }

    /** Pulls the list down with a finger, far enough to refresh. */
    protected void pull(TicketListActivity list) {
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 40, 120, 400};
        for (int i = 0; i < ys.length; i++) {
            list.ptr_layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        list.ptr_layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
