/*
 * Stand-in for svg-android's com.larvalabs.svgandroid.SVGParser (not served as a package here).
 * It holds only the member the app calls, parsePath, and hands on to androidx.core's PathParser.
 */
package com.larvalabs.svgandroid;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

public class SVGParser {

    /**
     * Parses SVG path data (the "d" attribute of a path element) into a Path.
     */
    public static Path parsePath(String path_data) {
        return PathParser.createPathFromPathData(path_data);
    }
}
