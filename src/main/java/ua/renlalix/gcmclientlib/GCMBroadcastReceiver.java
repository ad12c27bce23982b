/*
 * Routes incoming broadcasts to a notification service while holding a wake lock. It scans the
 * app's declared services for meta-data GCMNotificationService set to true and falls back to
 * GCMNotificationIntentService when none is found. The incoming intent is made explicit for that
 * service and started through startWakefulService. The receiving service must release the lock
 * with completeWakefulIntent, as GCMIntentService does.
 */
package ua.renlalix.gcmclientlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Services are checked in the order the package manager reports them, and the first one whose
     * flag is true wins. A service whose key is present but false is skipped.
     */
    private String findNotificationServiceName(Context context) throws PackageManager.NameNotFoundException {
        String notificationServiceName = null;
        PackageManager packageMgr = context.getPackageManager();
        PackageInfo packageInfo = packageMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
        ServiceInfo[] serviceInfo = packageInfo.services;

        for (ServiceInfo service : serviceInfo) {
            if (service.metaData != null && service.metaData.containsKey("GCMNotificationService")) {
                boolean isNotificationService = service.metaData.getBoolean("GCMNotificationService");

                if (isNotificationService) {
                    notificationServiceName = service.name;
                    break;
                }
            }
        }

        if (notificationServiceName == null) {
            notificationServiceName = GCMNotificationIntentService.class.getName();
        }

        return notificationServiceName;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        ComponentName comp = null;

        try {
            // Only the app's own package is searched, so the target service must live in the same
            // package.
            comp = new ComponentName(context.getPackageName(),
                    findNotificationServiceName(context));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the broadcast is dropped and no service is started.
            return;
        }
		
		// setComponent changes the received intent in place, turning it into an explicit intent
		// for the chosen service.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
