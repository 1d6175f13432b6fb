/*
 * Turns hex colour text into an ARGB int; six digits get alpha FF, so "2196F3" gives 0xFF2196F3.
 */
package com.solvavo.api.ui;

import android.graphics.Color;

public final class ColorUtils {

	// A hex colour, RRGGBB or AARRGGBB, with or without a leading '#'
	public static int parseColor(String color) {
		return Color.parseColor(color.startsWith("#") ? color : "#" + color);
	}
}
