package com.garvivex.android.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.services.Constants;

//===========================================================
// <T>TLTextView class.</T> <br\>
// <br\>
//===========================================================
public class TLTextView extends AppCompatTextView {
  //===========================================================
  // ## TLTextView Constructor: onCreate
  //===========================================================
  public TLTextView(Context context) {
    super(context);
  }

  public TLTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public TLTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(context, attrs);
  }

  //===========================================================
  // ## applyAttributes method.
  // Set the custom font to be applied to this TextView.
  //===========================================================
  private void applyAttributes(Context context, AttributeSet attrs) {
    // ====================================================
    // Get the passed in typed array attrs
    // ====================================================
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
    // getIndexCount counts only the attributes actually set. For example, a value of Bold would
    // load fonts/Bold.otf.
    final int N = a.getIndexCount();

    // ====================================================
    // Find out if there is a custom font attribute, and
    // if so apply this to the attached TextView
    // ====================================================
    for (int i = 0; i < N; ++i) {
      int attr = a.getIndex(i);
      switch (attr) {
        case R.styleable.CustomFont_fontName:
          // The lookup runs outside the try, so the catch covers only loading the asset. A key
          // absent from the map yields null and no font change.
          String font_key = a.getString(attr);
          String font = Constants.font_map.get(font_key);
          
          // A missing asset makes createFromAsset throw. The view keeps its default typeface and
          // the font name is logged as a warning.
          try {
            if (font != null) {
              // ====================================================
              // Set the custom font to the TextView
              // ====================================================
              setFontForType(font);
            }
          } catch(RuntimeException r) {
            // ====================================================
            // Do nothing, just output an error message to the log
            // ====================================================
            Log.w("com.garvivex.android","Error setting font: " + font + " reason: " + r.getMessage());
          }
        break;
      }
    }
    a.recycle();
  }
  
  //===========================================================
  // ## setFontForType method.
  // Set the custom font to the TextView
  //===========================================================
  private void setFontForType(String font_type) {
    // ====================================================
    // Get custom font
    // ====================================================
    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font_type + ".otf");
    // ====================================================
    // Set custom font
    // ====================================================
    setTypeface(tf);
  }
}
