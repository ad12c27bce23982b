/*
 * Static helper that sets a view's background from a drawable resource on old and new API levels
 * alike.
 */
package ua.renlalix.gcmclientlib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewHelper {

	/**
	 * Sets a drawable resource as the view's background: setBackground from API 16,
	 * setBackgroundDrawable before it.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(Context context, View view, int drawableId) {
		// An unknown id makes getDrawable throw Resources.NotFoundException before either setter
		// is reached.
		Drawable drawable = context.getResources().getDrawable(drawableId);
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
