/*
 * SlidingMenu whose constructors only pass through to the library, with manageLayers overridden by
 * an empty body.
 */
package com.pb.kopilka.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MySlidingMenu extends SlidingMenu {

	public MySlidingMenu(Context context) {
		super(context);
	}

	public MySlidingMenu(Activity activity, int slideStyle) {
		super(activity, slideStyle);
	}

	public MySlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The empty body means the base class's layer handling for the given open fraction does not
	 * run.
	 */
	@Override
	public void manageLayers(float percentOpen) {
	}
}
