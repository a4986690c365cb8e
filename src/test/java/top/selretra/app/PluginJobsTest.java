/*
 * Robolectric tests drive the page's smaller plugins through a PhoneHost. Each test calls a plugin
 * method by name with an optional JSON argument, then reads either the answer's data object or its
 * error message. Between calls, phone.run sends host commands such as installing a package,
 * granting permissions or logging in, so one test can compare a plugin's answers before and after
 * the phone's state changes. Each test starts the phone itself, and stop runs after every test.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.selretra.app.AppShellTest.data;
import static top.selretra.app.AppShellTest.error;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's smaller plugins: AppUpdate, WeChat login and share, AppDiagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class PluginJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host and no
     * phone state carries over between tests.
     */
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void appUpdateAnswersTheInstalledVersion() throws Exception {
        phone.start();
        JSONObject version = data(phone.call("AppUpdate.getCurrentVersion", null, 20000));
        assertEquals("1.8.74", version.getString("versionName"));
        assertEquals(85, version.getInt("versionCode"));
        assertFalse(version.getBoolean("storeDistribution"));
    }

    @Test
    public void wechatLoginReportsThatThisBuildHasNoAppId() throws Exception {
        phone.start();
        assertFalse(data(phone.call("WechatLogin.getStatus", null, 20000)).getBoolean("configured"));
        assertEquals("微信移动应用 AppID 尚未配置", error(phone.call("WechatLogin.login", null, 20000)));
    }

    @Test
    public void aFamilyInviteIsSharedToWechatOnlyWhenTheLinkIsOursAndWechatIsThere() throws Exception {
        phone.start();
        JSONObject invite = new JSONObject().put("url", " https://anhe.example/family-join?token=t1 ");
        // This call comes before the install, so the missing-WeChat error is returned even though
        // the link itself is acceptable.
        assertEquals("未检测到微信，请先安装或启用微信", error(phone.call("WechatShare.shareFamilyInvite", invite, 20000)));
        phone.run("{\"host\":\"install\",\"package\":\"com.tencent.mm\"}");
        assertTrue(data(phone.call("WechatShare.getStatus", null, 20000)).getBoolean("installed"));
        // This link has the same path and token but a different host, and it is rejected, so the
        // check covers the link's host and not only its shape.
        assertEquals("家庭邀请链接无效", error(phone.call("WechatShare.shareFamilyInvite",
            new JSONObject().put("url", "https://app.example/family-join?token=t1"), 5000)));

        // A successful share reports the "android_share" scene and starts an intent from the
        // activity aimed at the com.tencent.mm package.
        assertEquals("android_share", data(phone.call("WechatShare.shareFamilyInvite", invite, 20000)).getString("scene"));
        Intent shared = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        assertEquals("邀请你加入安和家庭\nhttps://anhe.example/family-join?token=t1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void diagnosticsShowAndClearTheLastCrash() throws Exception {
        phone.start();
        assertFalse(data(phone.call("AppDiagnostics.getLastCrash", null, 20000)).getBoolean("available"));
        // The crash is recorded by calling the logger directly, with no uncaught exception
        // involved; the report must contain the tag line followed by the exception's class and
        // message.
        SelretraCrashLogger.record(phone.app, "main:start-ring-keepalive", new IllegalStateException("boom"));
        JSONObject crash = data(phone.call("AppDiagnostics.getLastCrash", null, 20000));
        assertTrue(crash.getString("report").contains("main:start-ring-keepalive\njava.lang.IllegalStateException: boom"));
        data(phone.call("AppDiagnostics.clearLastCrash", null, 20000));
        assertFalse(data(phone.call("AppDiagnostics.getLastCrash", null, 20000)).getBoolean("available"));
    }

    @Test
    public void backgroundReliabilityStatusCountsWhatTheUserStillHasToAllow() throws Exception {
        phone.start();
        JSONObject before = data(phone.call("AppDiagnostics.getBackgroundReliabilityStatus", null, 20000));
        assertFalse(before.getBoolean("notificationGranted"));
        phone.run("{\"host\":\"grant\",\"permissions\":[\"" + Manifest.permission.POST_NOTIFICATIONS + "\"]}");
        JSONObject after = data(phone.call("AppDiagnostics.getBackgroundReliabilityStatus", null, 20000));
        assertTrue(after.getBoolean("notificationGranted"));
        // Only the notification grant changes between the two reads, so the count must drop by
        // exactly one; its absolute value is left unchecked because it depends on the other
        // checks.
        assertEquals(before.getInt("actionRequiredCount") - 1, after.getInt("actionRequiredCount"));
    }

    @Test
    public void refreshingBackgroundAuthorizationNeedsTheLoginCookie() throws Exception {
        phone.start();
        // No login host command has run yet, so no session cookie is available.
        assertEquals("未读取到登录状态，请先在爸妈好完成登录后再试",
            error(phone.call("AppDiagnostics.refreshBackgroundAuthorization", null, 20000)));
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=abc\",\"subject\":\"member-1\"}");
        assertTrue(data(phone.call("AppDiagnostics.refreshBackgroundAuthorization", null, 20000)).getBoolean("ready"));
        // The plugin's "ready" answer is checked against the state BackgroundCredentialStore holds
        // afterwards, not only against the reply.
        assertTrue(BackgroundCredentialStore.snapshot(phone.app).ready);
    }

    @Test
    public void reliabilitySettingsOpenTheScreenForEachTarget() throws Exception {
        phone.start();
        JSONObject battery = data(phone.call("AppDiagnostics.openBackgroundReliabilitySettings",
            new JSONObject().put("target", "battery"), 5000));
        assertTrue(battery.getBoolean("opened"));
        // The battery target maps to the request-ignore-battery-optimizations screen, and the
        // notification target maps to the app notification settings; both intents are started on
        // the application, not on the activity.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(phone.app).getNextStartedActivity().getAction());
        data(phone.call("AppDiagnostics.openBackgroundReliabilitySettings", new JSONObject().put("target", "notification"), 20000));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
    }
}
