package com.garvivex.android.buyerapp.model;

import android.graphics.Color;

import java.util.List;

/**
 * Settings of the selfie ticket animation, sent with each performance. colors holds the
 * animation's colors as hex strings such as "#FF6600" (the "#" may be left out); index 0 is the
 * moving arc and index 1 the ring behind it.
 */
public class SelfieAnimationSettings {
    public List<String> colors;

    /**
     * The color at index as an ARGB int. A missing index or an unreadable value gives white, so
     * the animation still draws.
     */
    public int findColor(int index) {
        if (colors == null || index < 0 || index >= colors.size() || colors.get(index) == null) {
            return Color.WHITE;
        }
        String color = colors.get(index).trim();
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }
}
