/*
 * Shared keys and settings for the GCM client library. The string constants name the preference
 * entries that GCMClient reads and writes, bundle argument keys, and notification types and
 * styles. Two fields are mutable: DEBUG, which turns on message logging in GCMIntentService, and
 * the notification class, which stays null until init is called.
 */
package ua.renlalix.gcmclientlib;

public class Constants {

    /**
     * Not final, so the host app can switch logging on at runtime; GCMIntentService checks it
     * before each log call.
     */
    public static boolean DEBUG = false;

    public static final String TAG = GCMClient.class.getSimpleName();

    /**
     * Fallback sender id, used by the short GCMClient.registration overload and as the default in
     * getSenderID.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Same string as SID, so both keys address one preference entry; in GCMClient.registration the
     * later SID write is the value kept.
     */
    public static final String SENDER = "sid";

    public static final String APP_VERSION = "app_version";

    /**
     * Preference key under which GCMClient stores the registration URL; sendRegIdToServer reads it
     * back.
     */
    public static final String ARG_URL = "defasult_gcm_registration_url";

    /**
     * GCMClient starts a DMS registration for a cached id only while this entry is null, and
     * unregister clears it.
     */
    public static final String DMS = "dms";

    public static final String REG_ID = "reg_id";

    public static final String SID = "sid";

    public static final String SCREEN_NAME = "screen_name";

    public static final String DIALOG_NOTIFICATION = "notificationDialog";

    public static final String ARG_WEBVIEW_TITLE_TEXT = "webview_title_text";

    public static final String ARG_WEBVIEW_HTML_TEXT = "webview_html_text";

    public static final String ARG_DIALOG_QUESTION_TYPE_TEXT = "dialog_question_type_text";

    public static final String ARG_DIALOG_ANSWERS_TEXT = "dialog_answers_text";

    public static final String ARG_DIALOG_INFO_TEXT = "dialog_info_text";

    public static final String ARG_DIALOG_INFO_RESULT_LISTENER = "dialog_info_result_listener";

    public static final String ARG_OPTIONS = "bundle_options";

    public static final String ARG_DIALOG_NOTIFICATION_ITEM = "dialog_notification_item";

    public static final String ARG_NOTIFICATION_ID = "notification_id";

    public static final String ARG_DATA_JSON = "data_json_string";

    public static String IC_LAUNCHER = "ic_launcher";

    public static final int LOADER_NOTIFICATION_ID = 1;
    public static final int MSG_SHOW_NOTIFICATION = 1;

    public static final String QUESTION_TYPE_SINGLE = "S";
    public static final String QUESTION_TYPE_MULTI = "M";

    public enum RESULT_TYPE
    {
        NotifyDataSetChanged
    }

    public enum NOTIFICATION_TYPE
    {
        Notification, Json, Hyperlink, LongText, Html
    }

    public enum NOTIFICATION_STYLE
    {
        None, BigTextStyle, BigPictureStyle, InboxStyle
    }

    public static final String p1Key = "p1";
    public static final String p2Key = "p2";
    public static final String p3Key = "p3";
    public static final String p4Key = "p4";
    public static final String p5Key = "p5";
    public static final String p6Key = "p6";
    public static final String p7Key = "p7";
    public static final String p8Key = "p8";
    public static final String p9Key = "p9";
    public static final String aKey = "a";
    public static final String tKey = "t";

    /**
     * Null until init runs, so getNotificationClass returns null before that call.
     */
    private static Class<?> notificationClass = null;

    public static void init(Class<?> notificationClass) {
        Constants.notificationClass = notificationClass;
    }

    public static Class<?> getNotificationClass() {
        return notificationClass;
    }
}
