/*
 * Forwards notifications posted by other apps to the connected ring as short message pushes.
 * onNotificationPosted drops this app's own notifications and call or contacts ones, then checks
 * the message_reminder setting and whether the ring is ready. It builds a push with a shortened
 * title and body and hands it to the connection manager's BLE command queue. A failure inside the
 * queued command and a refused enqueue are both sent to the crash logger.
 */
package top.selretra.app;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.function.MsgPushBean;

import java.util.Locale;

public class RwFitNotificationService extends NotificationListenerService {
    private static final String PREFS = "selretra_rwfit_ring";

    private RingConnectionManager connectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared connection manager is fetched once here; the null check in
        // onNotificationPosted covers callbacks that run without it.
        connectionManager = RingConnectionManager.get(getApplicationContext());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getPackageName().equals(getPackageName())) return;
        // Call and contacts notifications are dropped before any setting is read.
        if (isCallOrContactsNotification(sbn)) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Pushes happen only when message_reminder is on, which defaults to off, and the ring
        // reports ready.
        if (!prefs.getBoolean("message_reminder", false) || connectionManager == null
                || !connectionManager.isReady()) return;

        CharSequence rawTitle = sbn.getNotification().extras.getCharSequence("android.title");
        CharSequence rawBody = sbn.getNotification().extras.getCharSequence("android.text");
        // A missing title falls back to the posting app's label, and a missing body to a fixed
        // message text.
        String title = rawTitle == null ? applicationLabel(sbn.getPackageName()) : rawTitle.toString();
        String body = rawBody == null ? "收到一条新消息" : rawBody.toString();
        MsgPushBean push = new MsgPushBean();
        push.setTimeMill(System.currentTimeMillis());
        push.setMsgType(0);
        // Title and body are cut to 24 and 64 characters after whitespace is collapsed.
        push.setTitle(shorten(title, 24));
        push.setContent(shorten(body, 64));
        push.setAppId(sbn.getPackageName());
        // The push runs later on the connection manager's queue; a false return means it was not
        // queued, and that is logged as ring_not_ready.
        if (!connectionManager.enqueueBleCommand("notification_push", () -> {
            try {
                DHBleSdk.INSTANCE.setPushMsgJL(push);
            } catch (RuntimeException exception) {
                SelretraCrashLogger.record(this, "rwfit-notification:push", exception);
            }
        })) {
            SelretraCrashLogger.record(this, "rwfit-notification:push",
                    new IllegalStateException("ring_not_ready"));
        }
    }

    /**
     * Counts a notification as call-related when its category is CATEGORY_CALL or its lowercased
     * package name contains dialer, incallui, telecom or contacts, for example com.android.dialer.
     */
    private boolean isCallOrContactsNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (notification != null && Notification.CATEGORY_CALL.equals(notification.category)) {
            return true;
        }
        String packageName = String.valueOf(sbn.getPackageName()).toLowerCase(Locale.ROOT);
        return packageName.contains("dialer") || packageName.contains("incallui")
                || packageName.contains("telecom") || packageName.contains("contacts");
    }

    /**
     * Looks up the app's display label; any exception, such as for an unknown package, returns a
     * fixed fallback text.
     */
    private String applicationLabel(String packageName) {
        try {
            return getPackageManager()
                    .getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (Exception ignored) {
            return "新消息";
        }
    }

    /**
     * Collapses whitespace runs to single spaces, trims, then keeps at most length characters: "a
     * \n  b" becomes "a b", and null becomes an empty string.
     */
    private String shorten(String value, int length) {
        String normalized = String.valueOf(value == null ? "" : value)
                .replaceAll("\\s+", " ").trim();
        return normalized.length() <= length
                ? normalized : normalized.substring(0, length);
    }
}
