/*
 * Custom view that draws a spinning wheel between a cropped base image and a fixed overlay, and
 * animates the wheel's angle on request. All bitmaps are decoded and the overlay composited once
 * at construction, onSizeChanged builds one matrix that scales and centers every layer, and onDraw
 * redraws the rotated wheel each frame. startRotate drives setCurrentAngle through an
 * ObjectAnimator by property name, then reports completion through OnRotateListener and wraps the
 * angle back below 360.
 */
package com.pb.kopilka.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.pb.kopilka.R;

public class ShakeWheelView extends View {
	/**
	 * Fraction of height kept when cropping both the base and the rotated wheel; the pig in the
	 * overlay is also placed relative to this cut line.
	 */
	private final float clipRatio = 0.7f;
	private Bitmap wheelBitmap;
	private Bitmap placeBitmap;
	private Bitmap placeTopBitmap;
	private Bitmap overlayBitmap;

	/**
	 * In degrees; grows past 360 during an animation and is reduced modulo 360 when the animation
	 * ends.
	 */
	private int currentAngle = 0;

	/**
	 * While true, startRotate does nothing, so a second request during a spin is ignored.
	 */
	private boolean animating = false;

	private Matrix matrix = new Matrix();
	private OnRotateListener rotateListener;

	public ShakeWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}

	public ShakeWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
	}

	public ShakeWheelView(Context context) {
		super(context);
		loadBitmaps();
	}
	
	public boolean isAnimate() {
		return animating;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ShakeWheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadBitmaps();
	}

	private void loadBitmaps() {
		wheelBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bara);
		placeBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.place_bara);
		Bitmap target = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.target);
		Bitmap leftShark = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.left_shark);
		Bitmap rightShark = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.right_shark);
		Bitmap pig = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pig);
		// Upper part of the base image, e.g. a 400px-tall image yields a 280px strip.
		placeTopBitmap = Bitmap.createBitmap(placeBitmap, 0, 0, placeBitmap.getWidth(), (int) (placeBitmap.getHeight() * clipRatio));

		// The overlay matches the base image's size, so the same matrix positions both layers.
		overlayBitmap = Bitmap.createBitmap(placeBitmap.getWidth(), placeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlayBitmap);

		canvas.drawBitmap(leftShark, 0, 0, null);

		// The right shark starts at the horizontal middle, beside the left one drawn at the
		// origin.
		canvas.drawBitmap(rightShark, overlayBitmap.getWidth() / 2, 0, null);

		// The pig is centered horizontally and raised so two thirds of its height sits above the
		// cut line.
		canvas.drawBitmap(pig, overlayBitmap.getWidth() / 2 - pig.getWidth() / 2, overlayBitmap.getHeight() * clipRatio - pig.getHeight() * 2 / 3, null);

		canvas.drawBitmap(target, (overlayBitmap.getWidth() - target.getWidth()) / 2, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float bitmapWidth = placeBitmap.getWidth();
		// Only 85% of the base height is used for vertical centering, which shifts the picture
		// slightly down.
		float bitmapHeight = placeBitmap.getHeight() * 0.85f;
		// Capped at 1000px: a 1080x1920 view gives desiredSize 1000, so a 500px-wide base scales
		// by 0.95*1000/500 = 1.9.
		float desiredSize = Math.min(Math.min(w, h), 1000);
		float scale = 0.95f * desiredSize / bitmapWidth;
		matrix.setScale(scale, scale);
		// The translation is applied after the scale, so it centers using the scaled bitmap size.
		matrix.postTranslate((w - bitmapWidth * scale) / 2f, (h - bitmapHeight * scale) / 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A new rotated wheel bitmap is built on every draw from the current angle.
		Bitmap rotatedWheel = createRotatedWheel();
		// Drawing order sets layering: base strip at the back, wheel in the middle, overlay on
		// top.
		canvas.drawBitmap(placeTopBitmap, matrix, null);
		canvas.drawBitmap(rotatedWheel, matrix, null);
		canvas.drawBitmap(overlayBitmap, matrix, null);
	}

	private Bitmap createRotatedWheel() {
		Bitmap bitmap = Bitmap.createBitmap(wheelBitmap.getWidth(), wheelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Matrix matrix = new Matrix();
		// Rotates around the wheel bitmap's own center, so the wheel spins in place.
		matrix.postRotate(currentAngle, wheelBitmap.getWidth() / 2, wheelBitmap.getHeight() / 2);
		canvas.drawBitmap(wheelBitmap, matrix, null);
		// Crops the rotated wheel with the same ratio, so only its upper part shows.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (bitmap.getHeight() * clipRatio));
	}

	public void startRotate(final int repeat) {
		if (!animating) {
			int start = currentAngle;
			// Two full turns plus 45 degrees per repeat: repeat 3 from angle 0 gives end 855.
			int end = currentAngle + 45*repeat +720;
			// 200ms per 45 degrees: 855 / 45 = 19 steps, so the spin lasts 3800ms.
			int time = (int)((end - start)/45f) * 200;
			ObjectAnimator wheelAnimator = ObjectAnimator.ofInt(this, "currentAngle", start, end).setDuration(time);
			wheelAnimator.setInterpolator(new FastOutSlowInInterpolator());
			wheelAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The listener runs before the angle is wrapped and the flag cleared, so
					// calling startRotate from inside the callback is ignored.
					if (rotateListener != null) {
						rotateListener.onRotateFinished();
					}
					currentAngle = currentAngle % 360;
					animating = false;
				}
			});
			wheelAnimator.start();
			animating = true;
		}
	}

	/**
	 * Called by the animator through the "currentAngle" property name; postInvalidate schedules a
	 * redraw from any thread.
	 */
	@SuppressWarnings("unused")
	public void setCurrentAngle(int angle) {
		currentAngle = angle;
		postInvalidate();
	}

	public void setRotateListener(OnRotateListener aRotateListener) {
		rotateListener = aRotateListener;
	}

	/**
	 * Notified once each time a startRotate animation ends.
	 */
	public interface OnRotateListener {
		public void onRotateFinished();
	}

}
