/*
 * Shows every stored GCM notification as a list, reading rows from RestProvider through a
 * CursorLoader and parsing each row's JSON into a NotificationItem by its "t" type. A
 * ContentObserver on the same URI restarts the loader when the data changes, and each load
 * rebuilds the shared notifications list behind the adapter. After a load, the Handler opens
 * either the row whose id came with the launch or, on first load, the only item. Opening goes by
 * type to a browser, a dialog or WebViewActivity and cancels the matching status-bar notification.
 * Single and bulk deletes update the provider, the notification tray and the adapter together.
 */
package ua.renlalix.gcmclientlib.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.R;
import ua.renlalix.gcmclientlib.adapter.NotificationsAdapter;
import ua.renlalix.gcmclientlib.data.NotificationItem;
import ua.renlalix.gcmclientlib.dialog.NotificationDialog;
import ua.renlalix.gcmclientlib.listener.ResultListener;
import ua.renlalix.gcmclientlib.provider.RestProvider;
import ua.renlalix.gcmclientlib.util.NotificationUtils;

/**
 * Класс экрана для просмотра всех пришедших уведомлений;
 */
public class NotificationListActivity extends ActionBarActivity implements ResultListener {

	/**
	 * The adapter is built over this same list, so the loader mutates it in place and then
	 * notifies the adapter instead of replacing it.
	 */
	private ArrayList<NotificationItem> notifications = null;
	private NotificationsAdapter notificationsAdapter;
	private ListView listView = null;
	/**
	 * Holds the row id to open automatically after a load, with -1 meaning none. It survives
	 * recreation through onSaveInstanceState.
	 */
	private int pendingNotificationId = -1;
	/**
	 * True only until the first load after a fresh start finishes, so the single-item auto-open
	 * happens at most once.
	 */
	private boolean firstLoad = false;
	private NotificationObserver notificationObserver;


	/**
	 * Обработчик для открытия ожидающего (или единственного) уведомления после загрузки списка;
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_SHOW_NOTIFICATION:
				// Scans for the row whose id equals the pending id. Example: launched with id 5
				// over rows 3, 5 and 7, it opens position 1 and resets the id so later reloads do
				// not reopen it. If no row matches, the id stays pending and the next load tries
				// again.
				if (pendingNotificationId >= 0) {
					for (int i = 0; i < notifications.size(); i++) {
						NotificationItem nItem = notifications.get(i);
						int id = Integer.valueOf(nItem.getId());
						if (id == pendingNotificationId) {
							pendingNotificationId = -1;
							openNotificationItem(nItem, i);
							break;
						}
					}
				} else {
					// This branch is reached only when the first load produced exactly one item,
					// so position 0 is that item.
					openNotificationItem(notificationsAdapter.getItem(0), 0);
				}
				break;
			}
		};
	};


	/**
	 * Загрузчик данных из БД по загрузке списка уведомлений;
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {
		
		/**
		 * Заполнить список уведомлений;
		 * @param loader   загрузчик;
		 * @param cursor   содержимое БД;
		 */
		public void loadNotifications(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
			case Constants.LOADER_NOTIFICATION_ID:
				// The list is rebuilt from scratch on every load, so it mirrors the provider
				// instead of accumulating duplicates.
				notifications.clear();
				while (cursor.moveToNext()) {
					NotificationItem nItem = new NotificationItem();
					nItem.setId(String.valueOf(cursor.getInt(cursor
							.getColumnIndex(RestProvider._ID))));
					String json = cursor.getString(cursor
							.getColumnIndex(RestProvider.JSON));
					try {
						JSONObject jsonObject = new JSONObject(json);
						// Type 0 shows p3 as its text, while types 2 to 4 show p2. Type 1, unknown
						// types and rows whose JSON fails to parse keep only their id, yet are
						// still added to the list.
						int type = jsonObject.optInt("t");
						String p1;
						String p2;
						String p3;
						String p4;
						String p5;
						switch (type) {
						case 0:
							p1 = jsonObject.optString("p1");
							p2 = jsonObject.optString("p2");
							p3 = jsonObject.optString("p3");
							p4 = jsonObject.optString("p4");
							p5 = jsonObject.optString("p5");
							// p6 to p9 are read with optString, which converts numeric JSON values
							// to their string form.
							String p6 = jsonObject.optString("p6");
							String p7 = jsonObject.optString("p7");
							String p8 = jsonObject.optString("p8");
							String p9 = jsonObject.optString("p9");
							nItem.setTitle(p1);
							nItem.setText(p3);
							nItem.setTKey(String.valueOf(type));
							nItem.setType(Constants.NOTIFICATION_TYPE.Notification);
							nItem.setP1Key(String.valueOf(p1));
							nItem.setP2Key(String.valueOf(p2));
							nItem.setP3Key(String.valueOf(p3));
							nItem.setP4Key(String.valueOf(p4));
							nItem.setP5Key(String.valueOf(p5));
							nItem.setP6Key(String.valueOf(p6));
							nItem.setP7Key(String.valueOf(p7));
							nItem.setP8Key(String.valueOf(p8));
							nItem.setP9Key(String.valueOf(p9));
							break;
						case 2:
							p1 = jsonObject.optString("p1");
							p2 = jsonObject.optString("p2");
							p3 = jsonObject.optString("p3");
							nItem.setTitle(p1);
							nItem.setText(p2);
							nItem.setP1Key(String.valueOf(p1));
							nItem.setP2Key(String.valueOf(p2));
							nItem.setP3Key(String.valueOf(p3));
							nItem.setTKey(String.valueOf(type));
							nItem.setType(Constants.NOTIFICATION_TYPE.Hyperlink);
							break;
						case 3:
							p1 = jsonObject.optString("p1");
							p2 = jsonObject.optString("p2");
							nItem.setTitle(p1);
							nItem.setText(p2);
							nItem.setP1Key(String.valueOf(p1));
							nItem.setP2Key(String.valueOf(p2));
							nItem.setTKey(String.valueOf(type));
							nItem.setType(Constants.NOTIFICATION_TYPE.LongText);
							break;
						case 4: 
							p1 = jsonObject.optString("p1");
							p2 = jsonObject.optString("p2");
							p3 = jsonObject.optString("p3");
							nItem.setTitle(p1);
							nItem.setText(p2);
							nItem.setP1Key(String.valueOf(p1));
							nItem.setP2Key(String.valueOf(p2));
							nItem.setP3Key(String.valueOf(p3));
							nItem.setTKey(String.valueOf(type));
							nItem.setType(Constants.NOTIFICATION_TYPE.Html);
							break;
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					notifications.add(nItem);
				}
				notificationsAdapter.notifyDataSetChanged();
				// Auto-open happens after the first load with exactly one item, or whenever an id
				// is pending. It is posted to the handler so it runs after this loader callback
				// returns.
				if ((firstLoad && notificationsAdapter.getCount() == 1) || pendingNotificationId >= 0) {
					handler.sendEmptyMessage(Constants.MSG_SHOW_NOTIFICATION);
				}
				firstLoad = false;
				if(Constants.DEBUG) Log.d(Constants.TAG, "onLoadFinished...LOADER_NOTIFICATION_ID");
				break;
			}
		}


		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;
			switch (id) {
			case Constants.LOADER_NOTIFICATION_ID:
				if (Constants.DEBUG) Log.d(Constants.TAG, "onCreateLoader...LOADER_NOTIFICATION_ID");
				// Queries the whole notifications path with RestProvider.PROJECTION, no selection
				// and the provider's default order.
				loader = new CursorLoader(NotificationListActivity.this, RestProvider.getContentUri(RestProvider.CONTENT_PATH), RestProvider.PROJECTION, null, null, null);
				break;
			}
			return loader;
		}


		@Override
		public void onLoadFinished(Loader loader, Object data) {
			// The raw-typed callback receives an Object, so the cursor is cast here before being
			// parsed.
			loadNotifications(loader, (Cursor) data);
		}


		@Override
		public void onLoaderReset(Loader loader) {
			switch (loader.getId()) {
			case Constants.LOADER_NOTIFICATION_ID:
				if (Constants.DEBUG) Log.d(Constants.TAG, "onLoaderReset...LOADER_NOTIFICATION_ID");
				break;
			}
		}
	};


	/**
	 * Открыть окно просмотра сообщения;
	 * @param item   Объект с информацией о сообщении;
	 * @param pos   Позиция пришедшего сообщения в списке;
	 */
	private void openNotificationItem(final NotificationItem item, final int pos) {

		// getTKey must hold a number. Type 0 and types without a case only cancel the status-bar
		// notification.
		switch (Integer.parseInt(item.getTKey())) {
		case 2:
			try {
				// Type 2 opens p3 as a URI in whatever app handles ACTION_VIEW. If that throws,
				// for instance because no app handles it, the item is deleted.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getP3Key())));

			} catch (Exception e) {
				e.printStackTrace();
				removeNotificationItem(item, pos);
			}
			break;
		case 3:
			// The activity passes itself both as the context and as the result listener, and its
			// onResult does nothing.
			NotificationDialog.showNotificationDialog(this, item, this);
			break;
		case 4:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra(Constants.ARG_WEBVIEW_HTML_TEXT, item.getP3Key());
			intent.putExtra(Constants.ARG_WEBVIEW_TITLE_TEXT, item.getTitle());
			startActivity(intent);
			break;
		}

		// The row id doubles as the status-bar notification id, so it must parse as an int.
		NotificationUtils.cancel(Integer.parseInt(item.getId()));
	}



	private void confirmClearAll() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.remove_all))
		.setMessage(getResources().getString(R.string.remove_all_question))
		.setPositiveButton(getResources().getString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A null selection deletes every row under the notifications path.
				getContentResolver().delete(RestProvider.getContentUri(RestProvider.CONTENT_PATH), null,null);
				NotificationUtils.cancelAll();
				notificationsAdapter.clear();
				listView.invalidateViews();
				notificationsAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getResources().getString(R.string.no), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}


	/**
	 * Удалить уведомление;
	 * @param item   Удаляемое сообщение;
	 * @param pos   Позиция удаляемого сообщения в списке;
	 */
	private void removeNotificationItem(NotificationItem item, int pos) {
		// Cancels the notification, deletes the provider row by _ID, then drops the adapter entry
		// at pos. pos must still point at the same item in the adapter.
		NotificationUtils.cancel(Integer.parseInt(item.getId()));
		getContentResolver().delete(RestProvider.getContentUri(RestProvider.CONTENT_PATH), RestProvider._ID + " = ?", new String[]{item.getId()});
		notificationsAdapter.removeItem(pos);
		listView.invalidateViews(); 
		notificationsAdapter.notifyDataSetChanged();
		// When the last item is gone, the screen closes itself.
		if (notificationsAdapter.getCount() == 0) {
			finish();
		}
	}


	/**
	 * Выбор пункта контекстного меню;
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// Id 1 is the single-item delete added in onCreateContextMenu. The options menu also uses
		// id 1, but it arrives through onOptionsItemSelected, so the two never mix.
		if (item.getItemId() == 1) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			NotificationItem notificationItem = notificationsAdapter.getItem(info.position);
			removeNotificationItem(notificationItem, info.position);
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Инициализация главного экрана;
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_list);
		notifications = new ArrayList<NotificationItem>();
		listView = (ListView) findViewById(R.id.list);
		// On a fresh start, the id to open comes from the launching intent and initLoader reuses
		// any existing loader. On recreation, the id comes from saved state, firstLoad stays
		// false, and restartLoader forces a fresh query.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			pendingNotificationId = intent.getIntExtra(Constants.ARG_NOTIFICATION_ID, -1);
			firstLoad = true;
			getSupportLoaderManager().initLoader(Constants.LOADER_NOTIFICATION_ID, null, loaderCallbacks);
		} else {
			pendingNotificationId = savedInstanceState.getInt("showNotificationId", -1);
			getSupportLoaderManager().restartLoader(Constants.LOADER_NOTIFICATION_ID, null, loaderCallbacks);
		}
		// The handler is created on the main thread, so onChange and the loader restart it
		// triggers run there.
		notificationObserver = new NotificationObserver(new Handler());
		// Watches the notifications URI and its descendants. The registration is undone in
		// onDestroy.
		getContentResolver().registerContentObserver(RestProvider.getContentUri(RestProvider.CONTENT_PATH), true, notificationObserver);
		// The adapter wraps the same notifications list the loader fills, and this activity also
		// serves as the adapter's result listener.
		notificationsAdapter = new NotificationsAdapter(this, android.R.layout.simple_spinner_item, notifications, this);
		listView.setAdapter(notificationsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotificationItem notificationItem = notificationsAdapter.getItem(position);
				openNotificationItem(notificationItem, position);
			}
		});
		registerForContextMenu(listView);
	}


	/**
	 * Создать контекстное меню;
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is what onContextItemSelected checks for.
		menu.add(0, 1, 0, getString(R.string.clear_one));
	}


	/**
	 * Создать меню главного экрана;
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(0, 1, 0, getResources().getString(R.string.clear));
		menuItem.setIcon(getResources().getDrawable(R.drawable.ic_notification_trash_selector));
		// setShowAsActionFlags exists only from API 11, hence the version guard.
		if(Build.VERSION.SDK_INT >= 11) {
			menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}


	/**
	 * Выбор пункта меню главного экрана;
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Id 1 is the clear-all item added in onCreateOptionsMenu. It only asks for confirmation,
		// and the delete happens in the dialog.
		if (item.getItemId() == 1) {
			confirmClearAll();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public void onResult(NotificationItem item, Constants.RESULT_TYPE resultType) {

	}


	/**
	 * Сохранить состояние Activity;
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same key that onCreate reads on recreation.
		outState.putInt("showNotificationId", pendingNotificationId);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Снять обработчик изменений БД уведомлений;
	 */
	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate, so the observer does not
		// outlive the activity.
		getContentResolver().unregisterContentObserver(notificationObserver);
		super.onDestroy();
	}


	/**
	 * Обработчик по изменению данных в БД уведомлений;
	 */
	private class NotificationObserver extends ContentObserver {
		public NotificationObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if(Constants.DEBUG) Log.d(Constants.TAG, "NotificationObserver_onChange");
			// Any reported change re-queries the provider and rebuilds the list through
			// loadNotifications.
			getSupportLoaderManager().restartLoader(Constants.LOADER_NOTIFICATION_ID,
					null, loaderCallbacks);
		}
	}
}
