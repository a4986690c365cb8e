/*
 * Capacitor host activity. Before super.onCreate, which builds the bridge, it installs the splash
 * screen, crash logging and launch records and registers the plugins. After super.onCreate it
 * shows the launch artwork, opens invite links in the web view and passes the back gesture to the
 * page. Launch and resume both mark the app as in the foreground, schedule a session capture after
 * a delay and start the keep-alive service if it is enabled. onStop clears the foreground flag.
 */
package top.selretra.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // androidx requires installSplashScreen to be called before super.onCreate.
        SplashScreen.installSplashScreen(this);
        SelretraCrashLogger.install(getApplicationContext());
        BackgroundReliabilityStore.recordAppLaunch(this);
        RingCompanionManager.ensureObservation(this, "app_launch");
        RwFitRingKeepAliveService.setAppInForeground(this, true);
        registerPlugin(StepCounterPlugin.class);
        registerPlugin(RwFitRingPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(AppDiagnosticsPlugin.class);
        registerPlugin(WechatLoginPlugin.class);
        registerPlugin(WechatSharePlugin.class);
        registerPlugin(MedicationReminderPlugin.class);
        registerPlugin(MedicationScannerPlugin.class);
        registerPlugin(MedicationPhotoPlugin.class);
        registerPlugin(LiveCaptionPlugin.class);
        registerPlugin(HealthAssistantVoicePlugin.class);
        // The platform health stores are read only when HealthSourcePolicy switches them on.
        if (HealthSourcePolicy.HEALTH_CONNECT_ENABLED) registerPlugin(HealthConnectPlugin.class);
        if (HealthSourcePolicy.HUAWEI_HEALTH_ENABLED) registerPlugin(HuaweiHealthPlugin.class);
        super.onCreate(savedInstanceState);
        // A null saved state means a fresh start rather than a restore, for example after a
        // rotation, so the artwork shows only then.
        LaunchArtworkController.showForColdStart(this, savedInstanceState == null);
        // Runs after super.onCreate because the invite handler needs the bridge's web view and
        // returns early without it.
        handleFamilyInviteIntent(getIntent());
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleSystemBackGesture();
                }
            }
        );
        // On a cold start both this 5 s post and the 2 s post in onResume run, so the session
        // capture is scheduled twice.
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> BackgroundSyncScheduler.captureSessionAndSchedule(this), 5000L);
        startRingKeepAliveIfEnabled();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleFamilyInviteIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        BackgroundReliabilityStore.recordAppResume(this);
        RingCompanionManager.ensureObservation(this, "app_resume");
        RwFitRingKeepAliveService.setAppInForeground(this, true);
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> BackgroundSyncScheduler.captureSessionAndSchedule(this), 2000L);
        startRingKeepAliveIfEnabled();
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop so the service sees the app as in the background from this
        // point on.
        RwFitRingKeepAliveService.setAppInForeground(this, false);
        super.onStop();
    }

    private void startRingKeepAliveIfEnabled() {
        if (!RwFitRingKeepAliveService.isEnabled(this)) return;
        try {
            ContextCompat.startForegroundService(this, RwFitRingKeepAliveService.intent(this));
        } catch (RuntimeException exc) {
            SelretraCrashLogger.record(this, "main:start-ring-keepalive", exc);
        }
    }

    private void handleFamilyInviteIntent(Intent intent) {
        // Only links with the https scheme, this exact host and the exact path /family-join are
        // handled; any other link is ignored.
        if (intent == null || bridge == null || bridge.getWebView() == null) return;
        Uri uri = intent.getData();
        if (uri == null
            || !"https".equalsIgnoreCase(uri.getScheme())
            || !"app.example".equalsIgnoreCase(uri.getHost())
            || !"/family-join".equals(uri.getPath())) {
            return;
        }
        String token = uri.getQueryParameter("token");
        if (token == null || token.trim().isEmpty()) return;
        // Only the trimmed token is kept, re-encoded, plus a channel=app marker; any other query
        // parameters from the incoming link are dropped.
        String inviteUrl = "https://app.example/family-join?token="
            + Uri.encode(token.trim())
            + "&channel=app";
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(inviteUrl));
    }

    private void handleSystemBackGesture() {
        if (bridge == null || bridge.getWebView() == null) {
            finish();
            return;
        }

        WebView webView = bridge.getWebView();
        // The script returns 'handled' when the page hook returns a truthy value, 'exit' when it
        // returns a falsy one, and 'unavailable' when the hook is not defined or throws.
        String script =
            "(function(){try{if(typeof window.selretraHandleBack==='function'){"
            + "return window.selretraHandleBack()?'handled':'exit';}return 'unavailable';}"
            + "catch(error){return 'unavailable';}})()";
        webView.evaluateJavascript(script, result -> {
            // evaluateJavascript delivers the result JSON-encoded, so string results arrive
            // wrapped in double quotes.
            if ("\"handled\"".equals(result)) return;
            if ("\"unavailable\"".equals(result) && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            // Reached for 'exit', for 'unavailable' when there is no web history, and for any
            // other result.
            finish();
        });
    }
}
