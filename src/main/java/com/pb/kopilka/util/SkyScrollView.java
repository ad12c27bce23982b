/*
 * ScrollView that passes every scroll position change to one optional Listener, giving itself plus
 * the new and previous horizontal and vertical offsets after the base class has handled the
 * change.
 */
package com.pb.kopilka.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SkyScrollView extends ScrollView {

	public SkyScrollView(Context context) {
		super(context);
	}

	public SkyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SkyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only one listener is held; setting another replaces it, and null stops notifications.
	 */
	private Listener scrollListener = null;

	public void setOnScrollListener(Listener aScrollListener) {
		scrollListener = aScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface Listener {
		public void onScrollChanged(SkyScrollView scrollView, int l, int t, int oldl, int oldt);
	}

}
