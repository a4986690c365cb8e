package top.selretra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: under Robolectric, plays the phone's part, starts the real MainActivity and reads a
 * script of JSON lines (-Dscript=...), one per page call or host event, printing one line per answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class PhoneHost {
    /** Keeps every script the app evaluates in the WebView: the stock shadow keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<Object[]> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) {
                SCRIPTS.add(new Object[] {script, callback});
            }
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private MessageHandler page;
    private int nextCallbackId = 1;
    private int scriptsRead = 0;
    private long clock = System.currentTimeMillis();

    void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        pump(200);
    }

    /** Runs the main looper alongside real time, so posted work and timeouts fall due as on a phone. */
    void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** A page call through androidBridge, as the page posts it; answers the call's fromNative result. */
    JSONObject call(String target, JSONObject options, long timeoutMs, List<String> out) throws Exception {
        String[] parts = target.split("\\.", 2);
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId).put("pluginId", parts[0]).put("methodName", parts[1])
            .put("options", options == null ? new JSONObject() : options).put("type", "message");
        page.postMessage(message.toString());
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump(20);
            for (JSONObject answer : answers()) {
                if (callbackId.equals(answer.optString("callbackId"))) return answer;
                out.add(answer.toString());
            }
        }
        return new JSONObject().put("callbackId", callbackId).put("timeout", true);
    }

    /** The fromNative answers evaluated since the last look. */
    List<JSONObject> answers() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        synchronized (RecordingWebView.SCRIPTS) {
            for (; scriptsRead < RecordingWebView.SCRIPTS.size(); scriptsRead++) {
                String script = (String) RecordingWebView.SCRIPTS.get(scriptsRead)[0];
                String prefix = "window.Capacitor.fromNative(";
                if (script.startsWith(prefix)) {
                    found.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
                }
            }
        }
        return found;
    }

    /** One script line: prints what it answers. */
    List<String> run(String line) throws Exception {
        List<String> out = new ArrayList<>();
        JSONObject step = new JSONObject(line);
        if (step.has("call")) {
            JSONObject answer = call(step.getString("call"), step.optJSONObject("options"),
                step.optLong("timeoutMs", 15000), out);
            out.add(new JSONObject().put("call", step.getString("call")).put("answer", answer).toString());
        }
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            for (String printed : run(line)) System.out.println(printed);
        }
    }
}
