package utils;

import android.graphics.Color;

public class ColorParser {

	/**
	 * A "#RRGGBB" or "#AARRGGBB" setting as a color int.
	 */
	public static int parseColor(String color) {
		return Color.parseColor(color.trim());
	}
}
