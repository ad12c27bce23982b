/*
 * Abstract View that collects series of x/y points and leaves the actual drawing to subclasses.
 * addSeries and clearSeries change the shared list and call invalidate, so the next onDraw sees
 * the new data. onDraw scans every point of every series for the X and Y ranges, then calls
 * drawSeries with the left and bottom edges of mGraphBounds, which onSizeChanged keeps current.
 */
package com.pb.kopilka.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the graph views: holds the series, keeps mGraphBounds equal to the view's size and
 * hands the value ranges to drawSeries. The Y range always starts at 0 or below, so a bar's
 * height is its share of the largest value.
 */
public abstract class GraphView extends View {

	/**
	 * Only the first series is checked for emptiness, but the ranges are computed over all series.
	 */
	protected final List<GraphViewSeries> graphSeries = new ArrayList<GraphViewSeries>();
	protected final Rect mGraphBounds = new Rect();

	protected float mPointTextSize = 15f;
	protected float mPointValueTextSize = 15f;
	protected boolean mShowPointText = true;
	protected boolean mShowPointValueText = true;

	public GraphView(Context context) {
		super(context);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws the first series' points between graphLeft and the right edge, above bottom. diffY is
	 * never 0.
	 */
	public abstract void drawSeries(Canvas canvas, float graphLeft, float bottom, double minX, double minY,
			double maxX, double diffY);

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mGraphBounds.set(0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (graphSeries.isEmpty() || graphSeries.get(0).values.length == 0)
			return;

		// minX and maxX start at the extremes, so only the data sets them. minY and maxY start at
		// 0, so the Y range always contains 0. For example, Y values 3, 5 and 8 give minY 0, maxY
		// 8 and diffY 8.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
		for (GraphViewSeries series : graphSeries) {
			for (GraphViewData data : series.values) {
				minX = Math.min(minX, data.valueX);
				maxX = Math.max(maxX, data.valueX);
				minY = Math.min(minY, data.valueY);
				maxY = Math.max(maxY, data.valueY);
			}
		}
		// All values 0: any range works, and 1 avoids dividing by zero.
		double diffY = maxY - minY == 0 ? 1 : maxY - minY;
		// With a single point, or with every point at the same x, minX equals maxX. Unlike diffY,
		// the X span is passed without a guard against 0.
		drawSeries(canvas, mGraphBounds.left, mGraphBounds.bottom, minX, minY, maxX, diffY);
	}

	/**
	 * Subclasses size their points in onSizeChanged, so a series that arrives after layout runs it
	 * again with the current size.
	 */
	public void addSeries(GraphViewSeries series) {
		graphSeries.add(series);
		// Before the first layout getWidth() is 0, and the onSizeChanged call made by layout does
		// the sizing later.
		if (getWidth() > 0)
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * After clearing, onDraw returns at once until a series is added again.
	 */
	public void clearSeries() {
		graphSeries.clear();
		invalidate();
	}

	/**
	 * One point: x and y values and the label drawn with it.
	 */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;
		public final String name;

		public GraphViewData(double valueX, double valueY, String name) {
			this.valueX = valueX;
			this.valueY = valueY;
			this.name = name;
		}
	}

	public static class GraphViewSeries {
		/**
		 * The array is kept as passed, not copied, so changing it later changes what the next
		 * onDraw uses.
		 */
		public final GraphViewData[] values;

		public GraphViewSeries(GraphViewData[] values) {
			this.values = values;
		}
	}
}
