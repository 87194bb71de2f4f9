package com.garvivex.android.common.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A TextWatcher for one EditText that hands its changes to a TextWatcherListener: the view with
 * its whole new text, and the Editable after the change. beforeTextChanged is not forwarded.
 */
public class TextWatcherAdapter implements TextWatcher {

    public interface TextWatcherListener {
        public void onTextChanged(EditText view, String text);
        public void afterTextChanged(Editable s);
    }

    private final EditText view;
    private final TextWatcherListener listener;

    public TextWatcherAdapter(EditText view, TextWatcherListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        listener.onTextChanged(view, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        listener.afterTextChanged(s);
    }
}
