package com.garvivex.android.common.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.HashMap;

/**
 * A TLTextView that shrinks its text until it fits its width within its maximum number of lines.
 * The text size from the layout (or the last setTextSize) is the largest size used,
 * setMinTextSize the smallest, in pixels. Text that does not fit even at the smallest size is
 * left at it. The size found for a text at the current width is cached unless
 * enableSizeCache(false).
 */
public class AutoResizeTLTextView extends TLTextView {
    private float max_text_size;
    private float min_text_size;
    private boolean size_cache_enabled;
    private HashMap<String, Float> size_cache;
    private int cached_width;
    private int available_width;

    public AutoResizeTLTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        max_text_size = getTextSize();
        min_text_size = Math.min(max_text_size, 12);
        size_cache_enabled = true;
        size_cache = new HashMap<>();
    }

    public void setMinTextSize(float min_text_size) {
        this.min_text_size = min_text_size;
        size_cache.clear();
        adjustTextSize();
    }

    public void enableSizeCache(boolean enable) {
        size_cache_enabled = enable;
        size_cache.clear();
        adjustTextSize();
    }

    /**
     * The size set here becomes the new largest size.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Also called from TextView's constructor, before init has run.
        if (size_cache != null) {
            max_text_size = getTextSize();
            size_cache.clear();
            adjustTextSize();
        }
    }

    @Override
    public void setMaxLines(int max_lines) {
        super.setMaxLines(max_lines);
        // Also called from TextView's constructor, before init has run.
        if (size_cache != null) {
            size_cache.clear();
            adjustTextSize();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Also called from TextView's constructor, before init has run.
        if (size_cache != null) {
            adjustTextSize();
        }
    }

    /**
     * The width the parent allows is the width the text must fit, even when the view wraps its
     * content.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            available_width = MeasureSpec.getSize(widthMeasureSpec)
                    - getCompoundPaddingLeft() - getCompoundPaddingRight();
            adjustTextSize();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void adjustTextSize() {
        int width = available_width;
        if (width <= 0) {
            return;
        }
        if (width != cached_width) {
            size_cache.clear();
            cached_width = width;
        }
        String text = getText().toString();
        Float size = size_cache_enabled ? size_cache.get(text) : null;
        if (size == null) {
            size = findFittingSize(text, width);
            if (size_cache_enabled) {
                size_cache.put(text, size);
            }
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Binary search for the largest size between min and max at which the text fits, to a
     * tenth of a pixel.
     */
    private float findFittingSize(String text, int width) {
        float low = Math.min(min_text_size, max_text_size);
        float high = max_text_size;
        if (fits(text, width, high)) {
            return high;
        }
        while (high - low > 0.1f) {
            float mid = (low + high) / 2;
            if (fits(text, width, mid)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    @SuppressWarnings("deprecation")
    private boolean fits(String text, int width, float size) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        int max_lines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
        if (max_lines == 1) {
            return paint.measureText(text) <= width;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (layout.getLineCount() > max_lines) {
            return false;
        }
        // A word wider than the view is broken mid-word, so it does not fit either.
        for (String word : text.split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        return true;
    }
}
