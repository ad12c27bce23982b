/*
 * Draws a bar chart in which each bar is a pile of coin bitmaps. Only the first series is drawn.
 * onSizeChanged derives barWidth, barSpacing and barInset from the value count and mGraphBounds,
 * and drawSeries reads them, so a size pass must run before drawing. drawSeries scales each value
 * to a pixel height, stacks jittered coins up to it over a shadow, adds a sparkle every few coins
 * and writes the name and amount above the top coin.
 */
package com.pb.kopilka.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pb.kopilka.R;
import com.pb.kopilka.util.KopilkaPref;

import java.util.Random;

public class BarGraphView extends GraphView {

	private float barWidth;
	private float barDistance;
	private float barSpacing;

	private float graphMarginTop;
	private float coinSize;
	private float stepOffset;
	private float shadowHeight;
	

	private float barInset;
	private Random random = new Random();

	
	private int pointTextColor;
	private int pointValueTextColor;
	
	protected Paint paintPointValueText;
	protected Paint paintPointText;

	protected Paint paintAlpha;
	
	Bitmap bitmapCoin;
	Bitmap bitmapCoinZero;
	Bitmap bitmapSparkle;
	Bitmap bitmapShadow;
	
	public BarGraphView(Context context) {
		this(context, null);
	}

	public BarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Dimension defaults here are raw pixel values. The paints built afterwards in initPaints
		// copy these sizes and colours, so they must be read first.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BarGraphView, 0, 0);
        try {
        	barDistance = a.getDimension(R.styleable.BarGraphView_barDistance, 5f);
        	graphMarginTop = a.getDimension(R.styleable.BarGraphView_graphMarginTop, 50f);
        	coinSize = a.getDimension(R.styleable.BarGraphView_coinSize, 10f);
        	// Each stacked coin rises by 35% of a coin's height, at least a pixel, so neighbouring
        	// coins overlap.
        	stepOffset = Math.max(1, coinSize*0.35f);

        	mPointTextSize = a.getDimension(R.styleable.BarGraphView_pointTextSize, 15f);
        	mPointValueTextSize = a.getDimension(R.styleable.BarGraphView_pointValueTextSize, 15f);
        	mShowPointText = a.getBoolean(R.styleable.BarGraphView_showPointText, true);
        	mShowPointValueText = a.getBoolean(R.styleable.BarGraphView_showPointValueText, true);
        	// Both text colours default to transparent, so labels stay invisible unless the layout
        	// sets a colour.
        	pointTextColor = a.getColor(R.styleable.BarGraphView_pointTextColor, Color.TRANSPARENT);
        	pointValueTextColor = a.getColor(R.styleable.BarGraphView_pointValueTextColor, Color.TRANSPARENT);
        	
        	shadowHeight = a.getDimension(R.styleable.BarGraphView_shadowHeight, 13f);
        } finally {
            a.recycle();
        }
        initPaints();
	}
	
	private void initPaints() {
		paintPointValueText = new Paint();
		paintPointValueText.setAntiAlias(true);
		paintPointValueText.setStrokeWidth(0);
        paintPointValueText.setTextSize(mPointValueTextSize);
        paintPointValueText.setTextAlign(Align.CENTER);	
        paintPointValueText.setTypeface(Typeface.DEFAULT_BOLD);
        paintPointValueText.setColor(pointValueTextColor);
        
        paintPointText = new Paint();
        paintPointText.setAntiAlias(true);
        paintPointText.setStrokeWidth(0);
        paintPointText.setTextSize(mPointTextSize);
        paintPointText.setTextAlign(Align.CENTER);	
        paintPointText.setTypeface(Typeface.DEFAULT_BOLD);
        paintPointText.setColor(pointTextColor);
        
        bitmapCoin = BitmapFactory.decodeResource(getResources(), R.drawable.coin);
        bitmapCoinZero = BitmapFactory.decodeResource(getResources(), R.drawable.coin_zero);
        bitmapSparkle = BitmapFactory.decodeResource(getResources(), R.drawable.sparcle);
		bitmapShadow = BitmapFactory.decodeResource(getResources(), R.drawable.shadow_stopka);
		
		paintAlpha = new Paint();
		// Alpha 50 of 255 makes the bottom coin drawn with this paint mostly see-through.
		paintAlpha.setAlpha(50);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        
        // barDistance reaches drawing only through this copy, so setBarDistance takes effect at
        // the next size change.
        barSpacing = barDistance;
        int barCount = 0;
        if (graphSeries.size()>0) {
        	barCount = graphSeries.get(0).values.length;
        }
        
		// Bars and barCount+1 gaps share the width. With 300 px, a 5 px gap and 4 bars: (300 - 25)
		// / 4 = 68.75 px per bar, and barInset is 68.75 / 12 ≈ 5.7. barInset uses this width even
		// if the minimum below replaces it.
		barWidth = (mGraphBounds.width() - barSpacing * (barCount+1))/barCount;
        barInset = barWidth/12f;
        
        // Below 5 px the width is forced to 5 and the gaps absorb the rest. With 100 px and 20
        // bars, the gap becomes (100 - 100) / 21 = 0.
        if (barWidth < 5) {
        	barWidth = 5;
        	barSpacing = (mGraphBounds.width() - barWidth * barCount) / (barCount + 1);
        }
        
        // Keeps the top margin at least 50 px smaller than the graph height.
        if (graphMarginTop >= mGraphBounds.height() - 50) {
        	graphMarginTop = mGraphBounds.height() - 50;
        }
	}
	
	@Override
	public void drawSeries(Canvas canvas, float graphLeft, float bottom, double minX, double minY,
			double maxX, double diffY) {
		
		GraphViewData[] values = graphSeries.get(0).values;	
		
		float previousRandom = 0;
		int step;
		int n = 3;
		float sparcleOffsetX = 0;
		float sparcleOffsetY = 0;
		
		// Reserves room above the tallest bar: two name-text heights and one and a half value-text
		// heights.
		float marginTop = graphMarginTop;
		if (mShowPointText) {
			marginTop += 2*mPointTextSize;
		}
		if (mShowPointValueText) {
			marginTop += 1.5*mPointValueTextSize;
		}
		
		float left = barSpacing;
		float right = left + barWidth;
        for (int i=0; i<values.length; i++) {
			float valY = (float) (values[i].valueY - minY);
			float ratY = (float) (valY / diffY);
			// With bottom 500, marginTop 100, shadow 13 and a ratio of 0.5, the height is 387 ×
			// 0.5 = 193.5 px.
			float height = (bottom - marginTop - shadowHeight) * ratY;
        	
			// With height 193.5, coinSize 10 and stepOffset 3.5, truncated to 3, step below is
			// (193.5 - 10) / 3 = 61 coins.
			Rect barRect = new Rect();
			Rect sparcleRect = new Rect();
			// number of stacked coins above the first one
			step = (int) ((height - coinSize) / (int) stepOffset);
			

			// The jitter is up to half the inset with a random sign. Both edges move by the same
			// amount, so the coin width stays the same.
			float rand = random.nextFloat();
			float offsetRandomX = barInset/2 * rand;
			offsetRandomX *= (random.nextFloat()>=0.5 ? 1 : -1);
			barRect.left = (int) (left + barInset + offsetRandomX);
			barRect.right = (int) (right - barInset + offsetRandomX);
			// The stack starts one step above the base coin, which is drawn separately flush with
			// bottom.
			barRect.bottom = (int) bottom - (int) stepOffset;
			barRect.top = barRect.bottom - (int) coinSize;
			
			// The shadow spans twice the coin width, centred on it, and reaches shadowHeight below
			// the coin.
			Rect shadowRect = new Rect(barRect.left - barRect.width()/2, barRect.top, barRect.right + barRect.width()/2, barRect.bottom + (int) shadowHeight);
			Rect firstCoinRect = new Rect(barRect.left, (int) (bottom - coinSize), barRect.right, (int) bottom);
			
			if (values[i].valueY == 0) {
				canvas.drawBitmap(bitmapCoinZero, null, firstCoinRect, paintAlpha);
			} else {
				canvas.drawBitmap(bitmapCoin, null, firstCoinRect, paintAlpha);
			}
			canvas.drawBitmap(bitmapShadow, null, shadowRect, null);
			int count = 0;
			
			// Each pass draws the current coin, then moves the rect up one step with fresh jitter.
			// After the loop, barRect is the top coin drawn below.
			for (int j = 0; j < step; j++) {
				canvas.drawBitmap(bitmapCoin, null, barRect, null);
				
				rand = random.nextFloat();
				float offsetRandomX2 = barInset/2 * rand;
				offsetRandomX2 *= (random.nextFloat()>=0.5 ? 1 : -1);
				barRect.left = (int) (left + barInset + offsetRandomX2);
				barRect.right = (int) (right - barInset + offsetRandomX2);
				barRect.bottom -= (int) stepOffset;
				barRect.top -= (int) stepOffset;
				
				// The first coin of a group fixes the sparkle rect and its side. n is 3, 4 or 5.
				if (count == 0) {
					sparcleRect = new Rect(barRect);
					n = (int) (random.nextFloat() * 3 + 3);
					previousRandom = offsetRandomX2;
				}
				count++;
				// After n coins, the sparkle goes on the right edge if the saved jitter was
				// positive and on the left otherwise, raised by a third of its height. Resetting
				// count starts the next group.
				if (count == n) {
					if (previousRandom > 0) {
						sparcleRect.left = sparcleRect.right - 10;
						// With barWidth 68.75 the sparkle is 10 + 4 = 14 px wide.
						sparcleRect.right = sparcleRect.right + (int) (barWidth/15);
					} else {
						sparcleRect.right = sparcleRect.left + 10;
						sparcleRect.left = sparcleRect.left - (int) (barWidth/15);
					}
					sparcleRect.bottom -= sparcleRect.height()/3; 
					sparcleRect.top  -= sparcleRect.height()/3;
					canvas.drawBitmap(bitmapSparkle, null, sparcleRect, null);
					count = 0;
				}
			}
			if (values[i].valueY == 0) {
				canvas.drawBitmap(bitmapCoinZero, null, barRect, null);
				sparcleOffsetX = 5;
				sparcleOffsetY= sparcleOffsetX + coinSize;
			} else {
				canvas.drawBitmap(bitmapCoin, null, barRect, null);
			}
			
			float offsetPointText = 0;
			if (mShowPointText) {
				offsetPointText += mPointTextSize;
				// Labels stack upward from the top coin: the name one name-size above it, the
				// amount a further value-size higher.
				canvas.drawText(values[i].name, right - barWidth/2, barRect.top - offsetPointText, paintPointText);
			}
			if (mShowPointValueText) {
				offsetPointText += mPointValueTextSize;
				// Two decimals in the default locale, any dot turned into a comma, then the
				// currency from KopilkaPref.
				canvas.drawText(String.format("%.2f", values[i].valueY).replace(".", ",") + KopilkaPref.getCurrency(), right - barWidth/2, barRect.top - offsetPointText, paintPointValueText);
			}
			
			// Skips past this bar and one gap.
			left = barSpacing + right;
			right = left + barWidth;
		}
	}

	public float getGraphMarginTop() {
		return graphMarginTop;
	}

	/**
	 * The 50 px limit from onSizeChanged is not applied here. It runs again only when the size
	 * changes.
	 */
	public void setGraphMarginTop(float graphMarginTop) {
		this.graphMarginTop = graphMarginTop;
	}

	public float getBarDistance() {
		return barDistance;
	}

	public void setBarDistance(float barDistance) {
		this.barDistance = barDistance;
	}
}
