// Small working replacement for the SlidingMenu UI library, which no registry serves: it wraps the
// activity's content, holds a left and a right menu inflated from layouts, shows one of them over
// the content on a horizontal swipe (left menu from the left edge, right menu from the right) or
// on toggle, and hides them again.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private View secondaryMenu;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Activity activity, int slideStyle) {
        super(activity);
        attachToActivity(activity, slideStyle);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignored here; in the library, the mode chooses which sides have a menu.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    /**
     * Ignored here, as are the touch mode and layer calls; the library fades the content as the
     * menu opens.
     */
    public void setFadeDegree(float degree) {
    }

    public void manageLayers(float percentOpen) {
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        menu = addMenu(layoutId, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutId) {
        secondaryMenu = addMenu(layoutId, Gravity.RIGHT);
    }

    private View addMenu(int layoutId, int gravity) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        if (view.getBackground() == null) {
            view.setBackgroundColor(Color.DKGRAY);
        }
        view.setVisibility(GONE);
        addView(view, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    public View getMenu() {
        return menu;
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    public boolean isMenuShowing() {
        return isShown(menu) || isShown(secondaryMenu);
    }

    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == VISIBLE;
    }

    /** Hides the open menu, or shows the left one when none is open. */
    public void toggle(boolean animate) {
        // animate is ignored, and the menu appears or vanishes at once, where the library slides
        // the content aside.
        show(isMenuShowing() ? null : menu);
    }

    private void show(View shown) {
        for (View view : new View[]{menu, secondaryMenu}) {
            if (view != null) {
                view.setVisibility(view == shown ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !isMenuShowing()) {
            float dx = event.getX() - downX;
            // A move wider than a quarter of the view shows a menu at once; the library instead
            // drags the content along with the finger.
            if (Math.abs(dx) > getWidth() / 4f) {
                show(dx > 0 ? menu : secondaryMenu);
                return true;
            }
        }
        return false;
    }
}
