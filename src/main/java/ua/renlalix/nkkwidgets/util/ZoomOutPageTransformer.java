package ua.renlalix.nkkwidgets.util;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Adjacent pages shrink to minScale and fade to minAlpha while being pulled toward the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static float minScale = 0.85f;
	private static float minAlpha = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();

		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			ViewHelper.setAlpha(view, 0);

		} else if (position <= 1) { // [-1,1]
			// Modify the default slide transition to shrink the page as well
			float scaleFactor = Math.max(minScale, 1 - Math.abs(position));
			// scaleFactor never drops below 0.85. Position 0.1 gives 0.9, so vertMargin is 5% of
			// the height.
			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
			float horzMargin = pageWidth * (1 - scaleFactor) / 2;
			// Left and right pages shift in opposite directions, each toward the centre.
			if (position < 0) {
				ViewHelper.setTranslationX(view, (horzMargin - vertMargin / 2));
			} else {
				ViewHelper.setTranslationX(view,
						(-horzMargin + vertMargin / 2));
			}

			// Scale the page down (between minScale and 1)
			ViewHelper.setScaleX(view, scaleFactor);
			ViewHelper.setScaleY(view, scaleFactor);

			// Fade the page relative to its size.
			// Alpha maps scale 0.85..1 onto 0.5..1, e.g. scale 0.9 gives 0.5 + (0.05 / 0.15) * 0.5
			// ≈ 0.667.
			ViewHelper.setAlpha(view, minAlpha + ((scaleFactor - minScale)
					/ (1 - minScale) * (1 - minAlpha)));

		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			ViewHelper.setAlpha(view, 0);
		}
	}
}
