/*
 * Text field that shows a clear icon on its right while it is focused and non-empty, and a search
 * icon otherwise. Tapping the clear icon empties the text and notifies a Listener. In init the
 * field installs itself as its own touch, focus and text listener. Any touch and focus listeners a
 * caller supplies are kept and called after its own handling, so callers still get those events.
 */
package com.garvivex.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A field with a Clear button.
 *
 */
public class TLEditTextClearable extends TLEditText implements 
														View.OnTouchListener,
														View.OnFocusChangeListener, 
														TextWatcherAdapter.TextWatcherListener {

  /**
   * Called only when the text is cleared through the icon, not when it becomes empty by typing.
   */
  public interface Listener {
      public void didClearText();
  }
  private Drawable search_icon;
  private Drawable clear_icon;
  private Listener listener;
  /**
   * Caller listeners are held here instead of being installed, because the field itself fills the
   * view's single touch and focus listener slots.
   */
  private View.OnTouchListener touch_listener;
  private View.OnFocusChangeListener focus_change_listener;
  private Runnable after_text_change;

  public void setListener(Listener listener) {
      this.listener = listener;
  }

  public TLEditTextClearable(Context context) {
      super(context);

      init();
  }

  public TLEditTextClearable(Context context, AttributeSet attrs) {
      super(context, attrs);

      init();
  }

  public TLEditTextClearable(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      init();
  }

  @Override
  public void setOnTouchListener(View.OnTouchListener onTouchListener) {
      // Storing the listener rather than calling super keeps this class as the installed listener;
      // onTouch forwards to the stored one.
      this.touch_listener = onTouchListener;
  }

  @Override
  public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
      this.focus_change_listener = onFocusChangeListener;
  }

  public void setOnAfterTextChanged(Runnable runnable) {
      after_text_change = runnable;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
      // Index 2 is the right-hand drawable; only the clear icon clears (not the search icon). A
      // touch counts as a tap on it when x exceeds width minus right padding minus icon width. For
      // example, 400 - 10 - 40 means x > 350.
      if (getCompoundDrawables()[2] == clear_icon
              && event.getX() > getWidth() - getPaddingRight() - clear_icon.getIntrinsicWidth()) {
          if(event.getAction() == MotionEvent.ACTION_UP) {
              setText("");
              if(listener != null) {
                  listener.didClearText();
              }
          }
          // Every event inside the icon zone is consumed, so the caller's touch listener never
          // sees it; only ACTION_UP clears, so one tap clears once.
          return true;
      }
      if (touch_listener != null) {
        return touch_listener.onTouch(v, event);
      } else {
        return false;
      }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
          // Regaining focus with text present shows the clear icon, and losing focus always shows
          // the search icon.
          setIconVisibility(!getText().toString().isEmpty());
      } else {
          setIconVisibility(false);
      }
      if (focus_change_listener != null) {
          focus_change_listener.onFocusChange(v, hasFocus);
      }
  }

  @Override
  public void onTextChanged(EditText view, String text) {
      // While the field is unfocused, text changes such as a setText call leave the search icon in
      // place.
      if (isFocused()) {
          setIconVisibility(!text.isEmpty());
      }
  }

  @Override
  public void afterTextChanged(Editable s) {
      if (after_text_change != null) {
          after_text_change.run();
      }
  }

  private void init() {      
      // Slot 2 is the right drawable and slot 3 the bottom one from the layout; when either is
      // absent, a platform icon is looked up by name.
      clear_icon = getCompoundDrawables()[2];

      if (clear_icon == null) {
        clear_icon = getResources().getDrawable(getDefaultClearIconId());
      }

      clear_icon.setBounds(0, 0, clear_icon.getIntrinsicWidth(), clear_icon.getIntrinsicHeight());

      search_icon = getCompoundDrawables()[3];

      if (search_icon == null) {
        search_icon = getResources().getDrawable(getDefaultSearchIconId());
      }

      // The search icon gets the clear icon's size, so swapping the two keeps the same space.
      search_icon.setBounds(0, 0, clear_icon.getIntrinsicWidth(), clear_icon.getIntrinsicHeight());

      setIconVisibility(false);
      // Calls super because this class's own setters only store listeners.
      super.setOnTouchListener(this);
      super.setOnFocusChangeListener(this);
      addTextChangedListener(new TextWatcherAdapter(this, this));
  }

  /**
   * Get the default clear icon drawable id.
   */
  private int getDefaultClearIconId() {
      int resourceId = getResources().getIdentifier("ic_clear_search_api_holo_light", "drawable", "android");

      // getIdentifier returns 0 when no such resource exists, so a built-in drawable is used
      // instead.
      return resourceId == 0 ? android.R.drawable.presence_offline : resourceId;
  }

  /**
    * Get the default search icon drawable id.
    */
  private int getDefaultSearchIconId() {
      int resourceId = getResources().getIdentifier("ic_search_api_holo_light", "drawable", "android");

      return resourceId == 0 ? android.R.drawable.presence_offline : resourceId;
  }

  /**
   * Set visibility of the Clear button.
   */
  protected void setIconVisibility(boolean visible) {
  		Drawable icon = visible ? clear_icon : search_icon;

      // Only the right slot changes; the left, top and bottom slots keep their current drawables.
      setCompoundDrawables(getCompoundDrawables()[0],
                           getCompoundDrawables()[1], 
                           icon, 
                           getCompoundDrawables()[3]);
  }
}
