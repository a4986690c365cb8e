/*
 * Robolectric tests of the medication features through PhoneHost. The page's
 * MedicationReminder.sync schedules alarms, the alarm command fires due ones into a notification
 * and an alarm page, and camera commands answer scanner and photo calls. A test issues a page call
 * with run or call, then sends the host command that completes it. The answer comes back either in
 * the printed lines or as the call's result. The reminder, sync and find helpers build reminders,
 * check sync answers and locate views by their text.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.selretra.app.AppShellTest.data;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Medication reminders, the alarm that rings, the barcode scanner and the medication photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class MedicationJobsTest {
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Builds a reminder with an id and an ISO-8601 instant; callers add a title and body when they
     * need them.
     */
    private static JSONObject reminder(String id, String triggerAt) throws Exception {
        return new JSONObject().put("id", id).put("triggerAt", triggerAt);
    }

    private JSONObject sync(JSONArray reminders) throws Exception {
        // Sends the array with a 20 s timeout and returns the answer's data after asserting
        // success.
        return data(phone.call("MedicationReminder.sync", new JSONObject().put("reminders", reminders), 20000));
    }

    @Test
    public void aReminderFromThePageRingsAsAFullScreenAlarm() throws Exception {
        phone.start();
        // The alarm page shows the body's full-width semicolon as a line break, so "早餐后；一片"
        // becomes "早餐后\n一片".
        JSONArray reminders = new JSONArray().put(reminder("m1", Instant.now().plusSeconds(60).toString())
            .put("title", "降压药").put("body", "早餐后；一片"));
        assertEquals(1, sync(reminders).getInt("scheduled"));

        // Fires alarms due within two minutes, which covers the one set 60 s ahead.
        phone.run("{\"host\":\"alarms\",\"withinMs\":120000}");
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("selretra_medication_alarm",
            shadowOf(notifications).getActiveNotifications()[0].getNotification().getChannelId());
        View page = phone.alarmPage.getWindow().getDecorView();
        assertEquals("降压药", ((TextView) find(page, "降压药")).getText().toString());
        assertEquals("早餐后\n一片", ((TextView) find(page, "早餐后")).getText().toString());

        Button open = (Button) find(page, "打开用药提醒");
        // Opening the app dismisses the alarm notification, starts MainActivity and closes the
        // alarm page.
        open.performClick();
        assertEquals(0, shadowOf(notifications).getActiveNotifications().length);
        assertEquals(MainActivity.class.getName(),
            shadowOf(phone.alarmPage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(phone.alarmPage.isFinishing());
    }

    @Test
    public void onlyNamedParseableAndNotLongPastRemindersAreScheduledAndEachSyncReplacesTheLast() throws Exception {
        phone.start();
        Instant now = Instant.now();
        // Of the six entries, only just-past (10 s ago) and future are scheduled. An empty id, a
        // missing or unparseable time, or a time 60 s gone is dropped.
        JSONArray reminders = new JSONArray()
            .put(reminder("", now.plusSeconds(60).toString()))
            .put(new JSONObject().put("id", "no-time"))
            .put(reminder("bad", "tomorrow morning"))
            .put(reminder("long-past", now.minusSeconds(60).toString()))
            .put(reminder("just-past", now.minusSeconds(10).toString()))
            .put(reminder("future", now.plusSeconds(3600).toString()));
        assertEquals(2, sync(reminders).getInt("scheduled"));
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // An empty list schedules nothing and removes both earlier alarms, so each sync replaces
        // the whole set.
        assertEquals(0, sync(new JSONArray()).getInt("scheduled"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void theScannerDecodesThePackBarcodeFromACameraPictureOrReportsACancel() throws Exception {
        phone.start();
        phone.run("{\"call\":\"MedicationScanner.scan\",\"options\":{\"mode\":\"medication\"}}");
        // The camera is given 12 digits and the answer holds 13, ending in the EAN-13 check digit:
        // the odd places sum to 26 and the even places to 34, 26 + 3 × 34 = 128, and 10 − 8 = 2.
        assertEquals(java.util.Collections.singletonList("{\"call\":\"MedicationScanner.scan\",\"answer\":{\"success\":true,"
            + "\"data\":{\"rawValue\":\"6901234567892\",\"format\":32,\"valueType\":5}}}"),
            phone.run("{\"host\":\"camera\",\"barcode\":\"690123456789\"}"));

        phone.run("{\"call\":\"MedicationScanner.scan\"}");
        // A cancelled camera answers the scan with text that mentions scan_cancelled.
        assertTrue(phone.run("{\"host\":\"camera\",\"cancel\":true}").get(0).contains("scan_cancelled"));
    }

    @Test
    public void aMedicationPhotoComesBackToThePageAsAJpeg() throws Exception {
        phone.start();
        phone.run("{\"call\":\"MedicationPhoto.takePhoto\"}");
        JSONObject answer = new JSONObject(phone.run("{\"host\":\"camera\"}").get(0)).getJSONObject("answer");
        String dataUrl = data(answer).getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // The Base64 text after the first comma is the JPEG, and it must decode to a picture 64
        // pixels wide.
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, picture.getWidth());
    }

    private static View find(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string; get(0) throws when
        // nothing matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
