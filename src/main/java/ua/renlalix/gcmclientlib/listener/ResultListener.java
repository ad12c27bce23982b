/*
 * Callback through which the adapter and the dialog report a notification item and a result type.
 */
package ua.renlalix.gcmclientlib.listener;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.data.NotificationItem;

public interface ResultListener {
	void onResult(NotificationItem item, Constants.RESULT_TYPE result_type);
}
