package com.garvivex.android.common.ui.actionbarpulltorefresh;

import android.app.Activity;

import com.garvivex.android.common.ui.actionbarpulltorefresh.listeners.OnRefreshListener;

/**
 * Entry point for setting up a PullToRefreshLayout:
 * <pre>
 * ActionBarPullToRefresh.from(activity)
 *         .theseChildrenArePullable(R.id.list_view)
 *         .listener(listener)
 *         .setup(ptr_layout);
 * </pre>
 */
public class ActionBarPullToRefresh {

    /**
     * The pullable views are looked up inside the layout given to setup, not in the activity.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private int[] pullable_ids;
        private OnRefreshListener listener;

        private SetupWizard() { }

        /**
         * Ids of the views inside the layout that can be pulled. Without this call every direct
         * child of the layout is pullable.
         */
        public SetupWizard theseChildrenArePullable(int... ids) {
            this.pullable_ids = ids;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(pullable_ids, listener);
        }
    }
}
