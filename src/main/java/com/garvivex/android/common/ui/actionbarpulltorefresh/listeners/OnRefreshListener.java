package com.garvivex.android.common.ui.actionbarpulltorefresh.listeners;

import android.view.View;

/**
 * Told when the user has pulled a pullable view down far enough to ask for a refresh.
 */
public interface OnRefreshListener {
    /**
     * @param view the pullable view that was pulled
     */
    public void onRefreshStarted(View view);
}
