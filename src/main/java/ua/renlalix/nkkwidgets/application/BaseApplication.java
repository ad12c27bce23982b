/*
 * Initializes PrefManager and then the analytics tracker at application start, with subclasses
 * supplying the tracker configuration resource id.
 */
package ua.renlalix.nkkwidgets.application;

import android.app.Application;

import ua.renlalix.nkkwidgets.util.PrefManager;

public abstract class BaseApplication extends Application {

	protected abstract int getTrackerXML();

	@Override
	public void onCreate() {
		super.onCreate();
		PrefManager.initPrefManager(getApplicationContext());
		GATracker.initTracker(getApplicationContext(), getTrackerXML());

	}

}
