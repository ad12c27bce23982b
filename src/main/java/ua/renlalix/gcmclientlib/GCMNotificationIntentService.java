/*
 * Receives GCM payloads as JSON strings, turns them into a key/value map and dispatches on the
 * integer "t" field to one handler per type. Types 0, 2, 3 and 4 become status-bar notifications
 * through NotificationUtils, each opening NotificationListActivity and handing the raw JSON to the
 * builder. Type 1 instead launches whichever activity the manifest marks with the
 * GCMNotificationActivity meta-data flag. The path is fixed: onGetMessage parses, getGCMData
 * builds and checks the map, then the type handler runs, and failures along the way are caught and
 * only printed. Subclasses can override the protected type handlers to change what each type does.
 */
package ua.renlalix.gcmclientlib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.gcmclientlib.activity.NotificationListActivity;
import ua.renlalix.gcmclientlib.util.NotificationUtils;

/**
 * Базовый клас обработчика данных, извлеченных из GCM сообщений;
 */
public class GCMNotificationIntentService extends GCMIntentService {

	/**
	 * Конструктор;
	 */
	public GCMNotificationIntentService() {
		super("GCMNotificationIntentService");
	}


	/**
	 * Получить название Activity для работы с уведомлениями, указанное в файле манифеста;
	 * @return  Полное название класса Activity, обрабатывающей уведомления;
	 * @throws PackageManager.NameNotFoundException
	 */
	private String findNotificationActivity() throws PackageManager.NameNotFoundException {
		String resultClassName = null;
		// Both flags are needed: GET_ACTIVITIES fills packageInfo.activities and GET_META_DATA
		// fills each ActivityInfo.metaData, which otherwise stays null and would make every
		// activity fail the check below.
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		// The first activity whose GCMNotificationActivity meta-data is boolean true wins. A key
		// present with false is skipped, and if no activity qualifies the method returns null.
		for (ActivityInfo ai : packageInfo.activities) {
			if (ai.metaData != null) {
				if (ai.metaData.containsKey("GCMNotificationActivity")) {
					if (ai.metaData.getBoolean("GCMNotificationActivity")) {
						resultClassName = ai.name;
						break;
					} 
				} 
			} 
		}
		return resultClassName;
	}


	/**
	 * Проверка параметров запроса onMessage;
	 * @param map   Содержимое GCM запроса;
	 * @throws Exception
	 */
	private void validateMessageData(HashMap<String,Object> map) throws Exception {
		// The map must hold "t". For a type outside 0..4, getGCMData leaves the map empty, so this
		// get returns null and the call throws; getGCMData catches that and prints it.
		int type = Integer.parseInt(map.get("t").toString());
		// Each case throws on the first required key that is absent from the map. A type with no
		// case passes without checks once "t" parses.
		switch (type) {
		case 0:
			if (map.get("p1") == null) throw new Exception("Invalid argument title");
			if (map.get("p3") == null) throw new Exception("Invalid argument text");
			break;
		case 1:
			if (map.get("p1") == null) throw new Exception("Invalid argument title");
			break;
		case 2:
			if (map.get("p1") == null) throw new Exception("Invalid argument title");
			if (map.get("p2") == null) throw new Exception("Invalid argument text");
			if (map.get("p3") == null) throw new Exception("Invalid argument link");
			break;
		case 3:
			if (map.get("p1") == null) throw new Exception("Invalid argument title");
			if (map.get("p2") == null) throw new Exception("Invalid argument text");
			break;
		case 4:
			if (map.get("p1") == null) throw new Exception("Invalid argument title");
			if (map.get("p2") == null) throw new Exception("Invalid argument text");
			if (map.get("p3") == null) throw new Exception("Invalid argument html");
			break;
		}	
	}


	/**
	 * Стартовать Activity для работы с уведомлениями;
	 * @param map   Содержимое GCM запроса;
	 * @throws PackageManager.NameNotFoundException
	 * @throws ClassNotFoundException
	 */
	private void startNotificationActivity(HashMap<String,Object> map, String jsonStr) throws PackageManager.NameNotFoundException, ClassNotFoundException {
		// Only p1 is forwarded, which for type 1 is the sole field the map carries. It is sent
		// under Constants.ARG_DATA_JSON, and jsonStr is not used.
		String tabName = (String) map.get("p1");
		String className = findNotificationActivity();

		// When no activity is flagged in the manifest, the message is dropped without any
		// feedback.
		if (className != null) {
			Class<?> notificationActivity = Class.forName(className);
			Intent intent = new Intent(this, notificationActivity);
			intent.putExtra(Constants.ARG_DATA_JSON, tabName);
			// NEW_TASK is required because a Service has no task of its own to start an activity
			// in. CLEAR_TOP removes activities above an existing instance of the target in its
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} 
	}


	/**
	 * Получить информацию из JSON строки;
	 * @param data   JSON строка;
	 * @return  HashMap данных из JSON строки;
	 * @throws JSONException
	 */
	protected HashMap<String,Object> getGCMData(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		HashMap<String,Object> map = new HashMap<String, Object>();

		// optInt returns 0 when "t" is missing or not numeric, so such a payload is treated as
		// type 0.
		int t = json.optInt("t");
		switch(t) {
		// Each case copies only the keys its type uses, and the opt getters turn missing strings
		// into "" and missing numbers into 0. Example: {"t":3,"p1":"A"} yields t=3, p1="A", p2="".
		case 0:	
			String p1 = json.optString("p1");
			String p2 = json.optString("p2");
			String p3 = json.optString("p3");
			String p4 = json.optString("p4");
			String p5 = json.optString("p5");
			long p6 = json.optLong("p6");
			int p7 = json.optInt("p7");
			String p8 = json.optString("p8");
			int p9 = json.optInt("p9");

			// p6 is stored as a Long and p7 and p9 as Integers, so readers of the map must not
			// cast them to String.
			map.put("t", t);
			map.put("p1", p1);
			map.put("p2", p2);
			map.put("p3", p3);
			map.put("p4", p4);
			map.put("p5", p5);
			map.put("p6", p6);
			map.put("p7", p7);
			map.put("p8", p8);
			map.put("p9", p9);
			break;
		case 1:
			p1 = json.optString("p1");
			map.put("t", t);
			map.put("p1", p1);
			break;
		case 2:
			p1 = json.optString("p1");
			p2 = json.optString("p2");
			p3 = json.optString("p3");
			map.put("t", t);
			map.put("p1", p1);
			map.put("p2", p2);
			map.put("p3", p3);
			break;
		case 3:
			p1 = json.optString("p1");
			p2 = json.optString("p2");
			map.put("t", t);
			map.put("p1", p1);
			map.put("p2", p2);
			break;
		case 4:
			p1 = json.optString("p1");
			p2 = json.optString("p2");
			p3 = json.optString("p3");
			map.put("t", t);
			map.put("p1", p1);
			map.put("p2", p2);
			map.put("p3", p3);
			break;
		}

		// Validation failures are only printed, and the map is returned either way, so the type
		// handlers still run on it.
		try {
			validateMessageData(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}


	/**
	 * Действие при удалении сообщения из GCM;
	 */
	@Override
	protected void onDeletedMessage(Bundle pExtras) {
	}


	/**
	 * Действие при получении сообщения из GCM;
	 */
	@Override
	protected void onGetMessage(String pData, Bundle pExtras) {
		try {
			// The type is read from the JSON directly rather than from the map, so an unknown type
			// matches no case and nothing is shown.
			JSONObject json = new JSONObject(pData);
			int type = json.optInt("t");
			HashMap<String,Object> map = getGCMData(pData);
			switch (type) {
			case 0:
				onGetT0Message(map, pData); break;
			case 1:
				onGetT1Message(map, pData); break;
			case 2:
				onGetT2Message(map, pData); break;
			case 3:
				onGetT3Message(map, pData); break;
			case 4:
				onGetT4Message(map, pData); break;	
			} 
		} catch (Exception e) {
			// This catches exceptions from parsing and from any type handler, including the String
			// casts inside them, so a malformed message ends here.
			e.printStackTrace();
		}
	}


	/**
	 * Действие при получении сообщения с кодом "T_0" (Notification);
	 * @param map   Параметры запроса из GCM;
	 * @param jsonStr  JSON строка;
	 */
	protected void onGetT0Message(HashMap<String,Object> map, String jsonStr) {
		// Type 0 passes p1 and p2 to the builder, p3 as info text, p5 as the small icon and p4 as
		// the large icon. Tapping opens NotificationListActivity, and the raw JSON is passed to
		// saveNotification before build.
		new NotificationUtils
		.Builder(this, (String) map.get("p1"), (String) map.get("p2"))
		.setInfo((String) map.get("p3"))
		.setIcon((String) map.get("p5"))
		.setLargeIcon((String) map.get("p4"))
		.setActivity(NotificationListActivity.class, null)
		.saveNotification(jsonStr)
		.build()
		.showNotification();
	}
	

	/**
	 * Действие при получении сообщения с кодом "T_1" (Открытие Activity);
	 * @param map   Параметры запроса из GCM;
	 * @param jsonStr  JSON строка;
	 */
	protected void onGetT1Message(HashMap<String,Object> map, String jsonStr) {
		try {
			// Manifest lookup or class-loading failures are printed, and the message is otherwise
			// ignored.
			startNotificationActivity(map, jsonStr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Действие при получении сообщения с кодом "T_2" (Hyperlink);
	 * @param map   Параметры запроса из GCM;
	 * @param jsonStr  JSON строка;
	 */
	protected void onGetT2Message(HashMap<String,Object> map, String jsonStr) {
		// Types 2, 3 and 4 share one notification built only from p1 and p2. Their p3 is not used
		// here.
		showCustomNotification(map, jsonStr);
	}
	
	
	/**
	 * Действие при получении сообщения с кодом "T_3" (Dialog);
	 * @param map   Параметры запроса из GCM;
	 * @param jsonStr  JSON строка;
	 */
	protected void onGetT3Message(HashMap<String,Object> map, String jsonStr) {
		showCustomNotification(map, jsonStr);
	}
	
	
	/**
	 * Действие при получении сообщения с кодом "T_4" (Html);
	 * @param map   Параметры запроса из GCM;
	 * @param jsonStr  JSON строка;
	 */
	protected void onGetT4Message(HashMap<String,Object> map, String jsonStr) {
		showCustomNotification(map, jsonStr);	
	}
	

	/**
	 * Действие при ошибки отправки сообщения;
	 */
	@Override
	protected void onSendError(Bundle pExtras) {
	}


	/**
	 * Запустить кастомное уведомление;
	 * @param map  HashMap с данными уведомления;
	 */
	public void showCustomNotification(HashMap<String,Object> map, String jsonStr) {
		// Unlike type 0, no icon, large icon or info text is set here.
		new NotificationUtils
		.Builder(this, (String) map.get("p1"), (String) map.get("p2"))
		.setActivity(NotificationListActivity.class, null)
		.saveNotification(jsonStr)
		.build()
		.showNotification();
	}	
}
