/*
 * Holds one process-wide Google Analytics tracker, created from an XML resource by initTracker;
 * getTracker throws until that has run.
 */
package ua.renlalix.nkkwidgets.application;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GATracker {

	protected static Tracker mTracker;
	public static synchronized Tracker getTracker() {
		if (mTracker == null) {
			throw new IllegalStateException("Tracker Not Initialize in Application");
		}
		return mTracker;
	}

	public static synchronized void initTracker(Context context, int trackerResourceID) {
		// Later calls keep the first tracker and ignore their arguments.
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(context).newTracker(trackerResourceID);
		}
	}
}
