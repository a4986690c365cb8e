/*
 * Robolectric tests of the app's start and shell, each driven through a PhoneHost. Its start
 * launches the app and returns what it printed, run sends a JSON command and returns the printed
 * lines, pump advances time, and stop ends it in @After. The RecordingWebView shadow counts the
 * WebView's back navigations. The error and data helpers check a page call's answer and are
 * imported by the other test classes.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start and shell: cold start, the family-invite link, system back, the privacy page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class AppShellTest {
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void coldStartShowsArtworkRegistersPluginsCapturesTheSessionAndStartsTheRing() throws Exception {
        // commit writes the flag before start, so the start already sees keep-alive on and
        // launches the ring service.
        phone.app.getSharedPreferences("selretra_rwfit_ring", Context.MODE_PRIVATE).edit()
            .putBoolean("keep_alive_enabled", true).commit();
        assertTrue(phone.start().contains(PhoneHost.json("service", ".RwFitRingKeepAliveService", "action", null)));
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=abc\",\"subject\":\"member-1\"}");

        ViewGroup content = phone.activity.findViewById(android.R.id.content);
        // Keeps the last ImageView among the content view's direct children; if there is none, the
        // drawable check throws on null.
        ImageView artwork = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) artwork = (ImageView) content.getChildAt(i);
        }
        assertEquals(R.drawable.launch_daily_01, shadowOf(artwork.getDrawable()).getCreatedFromResId());
        // Each name must be registered on the bridge, and the name is used as the failure message.
        for (String plugin : new String[] {"StepCounter", "RwFitRing", "AppUpdate", "AppDiagnostics",
                "WechatLogin", "WechatShare", "MedicationReminder", "MedicationScanner", "MedicationPhoto",
                "LiveCaption", "HealthAssistantVoice"}) {
            assertNotNull(plugin, phone.activity.getBridge().getPlugin(plugin));
        }
        // HealthSourcePolicy keeps both platform health stores off.
        assertNull(phone.activity.getBridge().getPlugin("HealthConnect"));
        assertNull(phone.activity.getBridge().getPlugin("HuaweiHealth"));

        // The page's login cookie becomes a background session once the start's delayed capture runs.
        phone.pump(5500);
        assertTrue(BackgroundCredentialStore.snapshot(phone.app).ready);
        // The first work under that unique name must be waiting, not running or finished.
        List<WorkInfo> care = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("selretra_background_care").get();
        assertEquals(WorkInfo.State.ENQUEUED, care.get(0).getState());
        // The artwork has faded away by now.
        assertEquals(-1, content.indexOfChild(artwork));
    }

    @Test
    public void onlyAnHttpsFamilyJoinLinkWithATokenOpensTheInvitePage() throws Exception {
        phone.start();
        // Worked example: host APP.example is lowercased, the token " a b " loses its outer spaces
        // and is re-encoded as a%20b, x=1 is dropped, and channel=app is added.
        assertEquals(PhoneHost.json("loaded", "https://app.example/family-join?token=a%20b&channel=app"),
            phone.run("{\"host\":\"link\",\"url\":\"https://APP.example/family-join?token=%20a%20b%20&x=1\"}").get(0));
        // A wrong scheme, another host, another path, or a token of only a space each leaves the
        // page on the link loaded above.
        for (String other : new String[] {"http://app.example/family-join?token=t",
                "https://other.example/family-join?token=t", "https://app.example/family?token=t",
                "https://app.example/family-join?token=%20"}) {
            assertEquals(PhoneHost.json("loaded", "https://app.example/family-join?token=a%20b&channel=app"),
                phone.run("{\"host\":\"link\",\"url\":\"" + other + "\"}").get(0));
        }
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() throws Exception {
        phone.start();
        // Loading the link gives the WebView a history for goBack.
        phone.run("{\"host\":\"link\",\"url\":\"https://app.example/family-join?token=t\"}");
        // A page that handles back stops it there; an unavailable page lets history go back once;
        // an exit makes the activity finish.
        phone.run("{\"host\":\"back\",\"page\":\"handled\"}");
        assertEquals(0, shadowOf(phone.activity.getBridge().getWebView()).getGoBackInvocations());
        phone.run("{\"host\":\"back\",\"page\":\"unavailable\"}");
        assertEquals(1, shadowOf(phone.activity.getBridge().getWebView()).getGoBackInvocations());
        assertFalse(phone.activity.isFinishing());
        assertEquals(PhoneHost.json("back", "exit", "finishing", true), phone.run("{\"host\":\"back\",\"page\":\"exit\"}").get(0));
    }

    @Test
    public void healthPermissionsRationaleOpensThePrivacyPolicy() {
        HealthPermissionsRationaleActivity page =
            Robolectric.buildActivity(HealthPermissionsRationaleActivity.class).setup().get();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app-site.example/privacy", opened.getDataString());
        assertTrue(page.isFinishing());
    }

    /** A refused page call's message. */
    static String error(JSONObject answer) throws Exception {
        // optBoolean defaults to true here, so an answer with no success field fails this check.
        assertFalse(answer.toString(), answer.optBoolean("success", true));
        return answer.getJSONObject("error").getString("message");
    }

    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.optBoolean("success"));
        // Requires success to be true (a missing field counts as false), and gives an empty object
        // when data is absent or is not an object.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }
}
