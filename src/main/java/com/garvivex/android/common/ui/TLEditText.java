package com.garvivex.android.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.services.Constants;

//===========================================================
// <T>TLEditText class.</T> <br\>
// <br\>
//===========================================================
public class TLEditText extends AppCompatEditText {
  //===========================================================
  // ## TLEditText Constructor: onCreate
  //===========================================================
  public TLEditText(Context context) {
    super(context);
  }

  /**
   * Fonts are applied only when inflated with attributes. The context-only constructor keeps the
   * default typeface.
   */
  public TLEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public TLEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(context, attrs);
  }

  //===========================================================
  // ## applyAttributes method.
  // Set the custom font to be applied to this EditText.
  //===========================================================
  private void applyAttributes(Context context, AttributeSet attrs) {
    // ====================================================
    // Get the passed in typed array attrs
    // ====================================================
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
    // getIndexCount counts only the attributes actually set, so the loop visits just those.
    final int N = a.getIndexCount();

    // ====================================================
    // Find out if there is a custom font attribute, and
    // if so apply this to the attached EditText
    // ====================================================
    for (int i = 0; i < N; ++i) {
      int attr = a.getIndex(i);
      switch (attr) {
        case R.styleable.CustomFont_fontName:
        // A missing asset makes createFromAsset throw. Catching it leaves the field on its default
        // typeface instead of failing inflation.
        try {
          String font_key = a.getString(attr);
          // The map turns the XML key into an asset base name. A key absent from the map yields
          // null and no font change.
          String font = Constants.font_map.get(font_key);
          
          // For example, a value of Bold would load fonts/Bold.otf from the assets.
          if (font != null) {
            // ====================================================
            // Set the custom font to the EditText
            // ====================================================
            setFontForType(font);
          }
        } catch(RuntimeException r) {
          // ====================================================
          // Do nothing 
          // ====================================================
        }
        break;
      }
    }
    a.recycle();
  }
  
  //===========================================================
  // ## setFontForType method.
  // Set the custom font to the EditText
  //===========================================================
  private void setFontForType(String font_type) {
    // ====================================================
    // Get custom font
    // ====================================================
    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font_type + ".otf");
    // ====================================================
    // Set custom font
    // ====================================================
    setTypeface(tf, Typeface.NORMAL);
  }
}
