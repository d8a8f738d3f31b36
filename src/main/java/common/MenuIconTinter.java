/*
 * Tints a menu item's icon in a color resource with SRC_IN, so the icon keeps its shape and takes
 * the color; an item with no icon is left alone.
 */
package common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuIconTinter {

	/**
	 * Tints the item's icon with the color resource.
	 */
	public static void tint(Context context, MenuItem item, int colorResId) {
		Drawable icon = item.getIcon();
		if (icon != null) {
			// mutate keeps the filter off other users of the same drawable.
			icon = icon.mutate();
			icon.setColorFilter(context.getResources().getColor(colorResId), PorterDuff.Mode.SRC_IN);
			item.setIcon(icon);
		}
	}
}
