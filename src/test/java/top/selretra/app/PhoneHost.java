/*
 * Runs the real MainActivity under Robolectric and plays the phone and the user around it from a
 * script. start() resets process-wide singletons, prepares the system services, the servers and
 * the WebView package, then builds the activity and finds the androidBridge interface. run() turns
 * each script line either into call(), which posts a bridge message and waits for its fromNative
 * answer, or into host(), which acts as Android or the device. pump() runs after nearly every
 * step: it moves the main looper up to real time and plays the system's part, including permission
 * dialogs, services, activities, notifications, steps, speech init, association and ringtones. The
 * evaluated scripts in RecordingWebView.SCRIPTS, read forward by scriptsRead, and the out buffer,
 * emptied after each line, are the state these paths share.
 */
package top.selretra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.companion.CompanionDeviceService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import androidx.core.content.FileProvider;

import com.example.blesdk.ble.ScanBleService;
import com.example.blesdk.internal.obfuscated.CallbackRegistry;
import com.example.blesdk.internal.obfuscated.RingBleDataManager;
import com.getcapacitor.MessageHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.AssociationInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.asr.AsrServer;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.ring.RingDevice;
import stubs.server.AppServer;

/**
 * The start: under Robolectric, plays the phone's part (WebView package, keystore, sensors,
 * Bluetooth, audio, speech, the servers on this machine), starts the real MainActivity, then reads
 * a script of JSON lines (-Dscript=...). A "call" line is a page call posted through Capacitor's
 * androidBridge; a "host" line is what Android or the device does. One line is printed per answer
 * or event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class PhoneHost {
    /**
     * Keeps every script the app evaluates in the WebView (the stock shadow keeps only the last),
     * and each loaded page in the history, as a WebView's navigation does.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each entry is a two-element array {script, callback}. The list is static, so it spans
         * every WebView of the run. All access locks on the list itself because scripts may be
         * evaluated off the main thread. Readers keep an index into it, so entries are only
         * appended during a run and are cleared only by freshProcess.
         */
        static final List<Object[]> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The stock shadow records the URL as the last loaded one; the history push after it
            // is what lets back navigation see the page.
            super.loadUrl(url, headers);
            pushEntryToHistory(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The stock behaviour still runs first, so getLastEvaluatedJavascript and the callback
            // handling of the base shadow stay as they were.
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) {
                SCRIPTS.add(new Object[] {script, callback});
            }
        }
    }

    /**
     * Robolectric's Application for this test; every system service and shadow below is taken from
     * it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AppServer server = new AppServer();
    /**
     * The same token is handed to the speech server and exposed to scripts as {{asrToken}}, so a
     * line can pass it to the page.
     */
    static final String ASR_TOKEN = "asr-token-1";
    final AsrServer asr = new AsrServer(ASR_TOKEN);
    /**
     * One microphone serves every AudioRecord; its tone is set by the "microphone" step and its
     * rate by the recorder last created.
     */
    private final Microphone microphone = new Microphone();
    /**
     * The last TextToSpeech instance already answered, so each engine gets exactly one init
     * callback.
     */
    private TextToSpeech answeredEngine;
    /**
     * The init status the next engine will get; the "tts" step switches it between SUCCESS and
     * ERROR.
     */
    private int speechEngineInit = TextToSpeech.SUCCESS;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** Lines printed by events that happen while the host waits. */
    final List<String> out = new ArrayList<>();
    /**
     * The Capacitor message handler registered as androidBridge; postMessage on it is what the
     * page itself would call.
     */
    private MessageHandler page;
    /**
     * Callback ids start at 1 and only grow; collectEvents treats nextCallbackId - 1 as the call
     * that call() is waiting on.
     */
    private int nextCallbackId = 1;
    /**
     * Index of the first entry of RecordingWebView.SCRIPTS not yet read, so every evaluated script
     * is parsed once.
     */
    private int scriptsRead = 0;
    /**
     * The wall-clock time up to which the main looper has been advanced; pump() and call() idle it
     * by now - clock, so looper time follows real time.
     */
    private long clock;
    /**
     * Whether permission dialogs are granted or denied; the "prompts" step changes it for all
     * later dialogs.
     */
    private boolean grantPrompts = true;
    /**
     * Requests already answered, kept by object, so a request still reported as the last one is
     * not answered twice.
     */
    private final Set<ShadowActivity.PermissionsRequest> answeredPrompts = new HashSet<>();
    /**
     * Callback id of each addListener call, mapped to "plugin.eventName"; answers under these ids
     * print as events.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /** Calls that wait for the host (a camera, a settings screen): their answers print later. */
    private final Map<String, String> openCalls = new HashMap<>();
    /**
     * Running services by class name; a second start of the same class reuses its controller.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Activities of the app that were started: {parent, child, intent}, in start order, the last
     * one being on top.
     */
    private final List<Object[]> launched = new ArrayList<>();
    /**
     * Activities of other apps waiting for a script answer: {parent, intent}, in start order.
     */
    private final List<Object[]> external = new ArrayList<>();
    /**
     * Keys of id plus printed line, so a notification prints again only when its channel, title or
     * text changes.
     */
    private final Set<String> notificationsSeen = new HashSet<>();
    /**
     * Values substituted for {{name}} in script lines: asrUrl, asrToken and, after a scan,
     * scannedDevice.
     */
    private final Map<String, String> variables = new HashMap<>();
    private Sensor stepCounter;
    /**
     * Stays null until the first "steps" line, so listeners get no count before one exists.
     */
    private Integer stepCount;
    /**
     * Sensor listeners that already got the current count.
     */
    private final Set<Object> stepListeners = new HashSet<>();
    /** The full-screen page of the last alarm that rang. */
    Activity alarmPage;
    /** The user's ring, once the script brings it. */
    RingDevice ring;
    /**
     * The default time zone before start(), set back by stop().
     */
    private java.util.TimeZone zone;

    /**
     * A new app process: Robolectric keeps one class loader for every test in the JVM, so the
     * process-wide singletons of an earlier run (bound to its Application) are dropped here.
     */
    private static void freshProcess() throws Exception {
        // Each class listed holds a static field named instance; setting it to null makes the next
        // use build a new one bound to this run's Application. A class without that field makes
        // getDeclaredField throw and the start fails.
        for (Class<?> owner : new Class<?>[] {RwFitRingKeepAliveService.class, RingHealthSyncCoordinator.class,
                RingConnectionManager.class, HealthUploadOutbox.class, RingConnectionDiagnostics.class,
                CallbackRegistry.class}) {
            java.lang.reflect.Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The scanner's static service reference is dropped the same way.
        java.lang.reflect.Field scanner = ScanBleService.class.getDeclaredField("service");
        scanner.setAccessible(true);
        scanner.set(null, null);
        // FileProvider keeps a static cache of path settings per authority; clearing it makes them
        // read again against the new Application.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        RingBleDataManager.INSTANCE.onDisconnect("");
        // The ring jobs' process-wide flags and marks, as a new process starts them.
        for (Object[] flag : new Object[][] {{RingMonitoringPolicy.class, "APPLYING"},
                {RwFitRingPlugin.class, "REALTIME_MEASUREMENT_IN_PROGRESS"},
                {RwFitRingKeepAliveService.class, "UPLOAD_IN_PROGRESS"},
                {RwFitRingKeepAliveService.class, "REMOTE_POLL_IN_PROGRESS"},
                {BackgroundCredentialStore.class, "BOOTSTRAP_IN_PROGRESS"}}) {
            // Each pair is {class, field name}. The existing AtomicBoolean is set to false instead
            // of being replaced, so code holding a reference to it sees the reset.
            ReflectionHelpers.<AtomicBoolean>getStaticField((Class<?>) flag[0], (String) flag[1]).set(false);
        }
        // These statics are set to the values the host treats as a new process: no device,
        // generation -1, no realtime session, service not running.
        ReflectionHelpers.setStaticField(RingMonitoringPolicy.class, "appliedConnectionDevice", "");
        ReflectionHelpers.setStaticField(RingMonitoringPolicy.class, "appliedConnectionGeneration", -1L);
        ReflectionHelpers.setStaticField(RwFitRingPlugin.class, "activeRealtimeSession", null);
        ReflectionHelpers.setStaticField(RwFitRingKeepAliveService.class, "running", false);
        // Locked like every other access; this instance's scriptsRead starts at 0, matching the
        // emptied list.
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
    }

    /** Starts the phone and the app; answers what the start printed. */
    List<String> start() throws Exception {
        // Must come before the activity is built, or MainActivity would pick up the singletons of
        // an earlier run.
        freshProcess();
        // The family's phone is in China, where the app files its days.
        zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        // The shadow reports this package as the current WebView provider, so code asking for the
        // WebView package and its version gets an answer.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Installed before the app starts, since the app's keystore calls need the provider in
        // place.
        AndroidKeyStoreProvider.install();
        // server.start() answers the base URL, put in a system property before the activity reads
        // it.
        System.setProperty("selretra.baseUrl", server.start());
        // The plugin builds its OkHttpClient with MainActivity, so the stand-in is trusted first.
        variables.put("asrUrl", asr.start());
        variables.put("asrToken", ASR_TOKEN);
        asr.trustInJvm();
        // Each new AudioRecord gets the shared microphone set to that recorder's sample rate.
        ShadowAudioRecord.setSourceProvider(record -> microphone.at(record.getSampleRate()));
        // With the synchronous executor, work runs inside the TestDriver calls, so runWork can
        // read a job's final state right after them.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // A step-counter sensor is added to the sensor manager so the app finds one when it
        // registers.
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Registered before the activity exists, so an alarm played at any point finds its media
        // info.
        phoneAlarmSound();
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The phone's clock runs from here: the start itself took no time on it.
        clock = System.currentTimeMillis();
        // The interface Capacitor registered on its WebView; call() posts every page message
        // through it.
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        // 300 ms of real time lets the first page load and the plugins' start work run before the
        // start line is printed.
        pump(300);
        out.add(json("started", "MainActivity",
            "loaded", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()));
        // The buffer is copied and emptied, so lines gathered during the start are printed once,
        // as run() does per line.
        List<String> printed = new ArrayList<>(out);
        out.clear();
        return printed;
    }

    void stop() throws Exception {
        // The ring leaves range first, so nothing it runs in the background outlives the test.
        if (ring != null) ring.leaveRange();
        if (zone != null) java.util.TimeZone.setDefault(zone);
        server.stop();
        asr.stop();
        System.clearProperty("selretra.baseUrl");
        // Clears javax.net.ssl.trustStore, trustStorePassword and trustStoreType: the empty key
        // gives the base property name.
        for (String key : new String[] {"", "Password", "Type"}) System.clearProperty("javax.net.ssl.trustStore" + key);
    }

    /** Runs the main looper alongside real time, and plays Android's part in what falls due. */
    void pump(long ms) throws Exception {
        // The loop is do-while, so pump(0) runs exactly one round of the system's part.
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            // The looper advances by the real time since the last advance; Math.max keeps the span
            // at zero or above.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            // The order matters: the system steps run first and collectEvents last, so the answers
            // and events they cause are gathered in the same round.
            answerPermissionPrompts();
            startRequestedServices();
            launchRequestedActivities();
            reportNotifications();
            reportStepsToNewListeners();
            answerSpeechEngine();
            playCompanionSystem();
            reportRinging();
            collectEvents();
            // A short sleep leaves real time for background threads, such as Capacitor's plugin
            // thread and audio reads, between rounds.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** The system's permission dialog, answered as the script set it (grant by default). */
    private void answerPermissionPrompts() {
        // The main activity and every launched child are asked, since any of them can show a
        // permission dialog.
        for (Activity asking : activities()) {
            ShadowActivity.PermissionsRequest prompt = shadowOf(asking).getLastRequestedPermission();
            // The dialog shows once the activity (on Capacitor's plugin thread) has made its request current.
            if (prompt == null || answeredPrompts.contains(prompt)
                || !(boolean) ReflectionHelpers.getField(asking, "mHasCurrentPermissionsRequest")) continue;
            // Marked before delivery, so a request reported again in a later round is skipped.
            answeredPrompts.add(prompt);
            int[] results = new int[prompt.requestedPermissions.length];
            // The permission state changes before the result is delivered, so checks made in the
            // result callback already see it.
            if (grantPrompts) shadowOf(app).grantPermissions(prompt.requestedPermissions);
            else shadowOf(app).denyPermissions(prompt.requestedPermissions);
            // One result per requested permission, all granted or all denied, as the script set.
            Arrays.fill(results, grantPrompts ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            out.add(json("permissionPrompt", new JSONArray(Arrays.asList(prompt.requestedPermissions)),
                "granted", grantPrompts));
            // Delivered as the system does, which also ends the request: a later one is then shown.
            shadowOf(asking).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode,
                Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    private List<Activity> activities() {
        // Main activity first, then the launched children in start order.
        List<Activity> all = new ArrayList<>();
        all.add(activity);
        for (Object[] child : launched) all.add((Activity) child[1]);
        return all;
    }

    /**
     * The TTS engine binds: its init answers on the main thread as the script set it (success by
     * default), after the plugin call that created it has returned.
     */
    private void answerSpeechEngine() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the latest instance is checked, so of two engines created between rounds only the
        // last gets an init.
        if (engine == null || engine == answeredEngine) return;
        answeredEngine = engine;
        TextToSpeech.OnInitListener init = shadowOf(engine).getOnInitListener();
        // Copied into a local, so a later "tts" line does not change the status of an init already
        // queued.
        int status = speechEngineInit;
        // Queued on Capacitor's handler thread and then posted to the UI thread, so the init runs
        // after the plugin work already queued there.
        activity.getBridge().execute(() -> activity.runOnUiThread(() -> init.onInit(status)));
    }

    /** Android creates and starts each service that the app asked for. */
    private void startRequestedServices() throws Exception {
        Intent intent;
        // And stops those that the app stops.
        Set<String> stopped = new HashSet<>();
        // Stops are drained first, so a service started and stopped in the same round is still
        // started and then destroyed below.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null) stopped.add(intent.getComponent().getClassName());
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Implicit intents name no class to build, so they are skipped.
            if (component == null) continue;
            ServiceController<?> service = services.get(component.getClassName());
            // The first start creates the service; later starts reuse the controller, so onCreate
            // runs once per class while it lives.
            if (service == null) {
                service = Robolectric.buildService(
                    Class.forName(component.getClassName()).asSubclass(android.app.Service.class), intent).create();
                services.put(component.getClassName(), service);
            }
            // Every start is delivered with flags 0 and startId 1.
            service.withIntent(intent).startCommand(0, 1);
            out.add(json("service", component.getShortClassName(), "action", intent.getAction()));
        }
        for (Iterator<Map.Entry<String, ServiceController<?>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<?>> entry = it.next();
            // A service ends when it stopped itself or when a stop named its class; removing it
            // from the map makes the next start create a new one.
            if (shadowOf(entry.getValue().get()).isStoppedBySelf() || stopped.contains(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
                out.add(json("serviceStopped", entry.getKey()));
            }
        }
    }

    /**
     * Android starts the app's own activities that it asks for; others (camera, settings, chooser)
     * wait for the script's answer.
     */
    private void launchRequestedActivities() throws Exception {
        // Robolectric keeps one list of started activities: each came from the activity on top.
        ShadowActivity.IntentForResult request;
        // Each request is taken off the list once; requests that are skipped here are dropped.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // The parent is the top launched activity or, with none launched, the main one.
            Activity parent = launched.isEmpty() ? activity : (Activity) launched.get(launched.size() - 1)[1];
            ComponentName component = request.intent.getComponent();
            // Permission dialogs are answered above, as the system shows them; plain starts (a
            // settings screen, a share) wait for no answer.
            if (request.requestCode < 0
                || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) continue;
            // Only activities in the app's own package are built; anything else, including
            // implicit intents with no component, is left for a script answer.
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                Activity child = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), request.intent)
                    .setup().get();
                // The intent is kept so the result below can be matched to its request.
                launched.add(new Object[] {parent, child, request.intent});
                out.add(json("activity", component.getShortClassName()));
            } else {
                external.add(new Object[] {parent, request.intent});
                out.add(json("activity", request.intent.getAction(), "waitsFor", "host"));
            }
        }
        // A finished child hands its result code and data to its parent under the original intent,
        // and leaves the stack.
        for (Iterator<Object[]> it = launched.iterator(); it.hasNext(); ) {
            Object[] child = it.next();
            Activity done = (Activity) child[1];
            if (!done.isFinishing()) continue;
            it.remove();
            shadowOf((Activity) child[0]).receiveResult((Intent) child[2],
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** The step counter is an on-change sensor: a new listener gets its current count at once. */
    private void reportStepsToNewListeners() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        boolean fresh = false;
        // Set.add answers true only for a listener not seen before; |= keeps fresh true once any
        // is new.
        for (android.hardware.SensorEventListener listener : shadowOf(sensors).getListeners()) {
            fresh |= stepListeners.add(listener);
        }
        // The event goes to every registered listener, so listeners that already had the count get
        // it again.
        if (fresh && stepCount != null) sendSteps(stepCount);
    }

    private void sendSteps(int count) {
        // Recorded first, so listeners that register later can be given the same count.
        stepCount = count;
        // One event whose single value is the count, stamped with System.nanoTime().
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {count})
                .setTimestamp(System.nanoTime()).build());
    }

    /** Notifications the app posts or changes, as the status bar shows them. */
    private void reportNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The active notifications are read anew each round; a cancelled one simply stops
        // appearing.
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            Bundle extras = shown.getNotification().extras;
            JSONObject line = new JSONObject()
                .put("notification", shown.getNotification().getChannelId())
                .put("title", String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
            // The id keeps two notifications with the same content apart; the line makes a changed
            // one print again.
            if (notificationsSeen.add(shown.getId() + line.toString())) out.add(line.toString());
        }
    }

    /** Answers and events evaluated in the WebView that no call is waiting for. */
    private void collectEvents() throws Exception {
        // answers() also hands back answers kept in pending, so nothing held earlier is lost.
        for (JSONObject answer : answers()) {
            // The id is removed from openCalls before routing, so a late answer to a call prints
            // only once.
            String listener = listeners.get(answer.optString("callbackId"));
            String open = openCalls.remove(answer.optString("callbackId"));
            if (listener != null) {
                // A listener keeps its callback id, so each of its answers prints as an event
                // named "plugin.eventName".
                out.add(new JSONObject().put("event", listener).put("data", answer.opt("data")).toString());
            } else if (open == null && answer.optString("callbackId").equals(String.valueOf(nextCallbackId - 1))) {
                // The answer of the call being waited for goes back to call().
                pending.add(answer);
            } else {
                // Any other answer prints with the call name from openCalls, or with a null call
                // when the id is not known. For example, call 3 timed out, so its answer prints
                // later under its target.
                out.add(new JSONObject().put("call", open).put("answer", result(answer)).toString());
            }
        }
    }

    /**
     * Answers read from the scripts but not yet given out. call() puts back those that are not its
     * own, so the next collectEvents can print them.
     */
    private final List<JSONObject> pending = new ArrayList<>();

    /** The fromNative answers evaluated since the last look. */
    private List<JSONObject> answers() throws Exception {
        // Pending answers come first, then newly evaluated ones, keeping the order they arrived
        // in.
        List<JSONObject> found = new ArrayList<>(pending);
        pending.clear();
        synchronized (RecordingWebView.SCRIPTS) {
            // scriptsRead moves past every entry, including scripts that are not answers, so none
            // is parsed twice.
            for (; scriptsRead < RecordingWebView.SCRIPTS.size(); scriptsRead++) {
                String script = (String) RecordingWebView.SCRIPTS.get(scriptsRead)[0];
                String prefix = "window.Capacitor.fromNative(";
                if (script.startsWith(prefix)) {
                    // The prefix and the last character, the closing parenthesis, are cut off. For
                    // example, "window.Capacitor.fromNative({...})" leaves "{...}" to parse.
                    found.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
                }
            }
        }
        return found;
    }

    /** A page call through androidBridge, as the page posts it; answers its fromNative result. */
    JSONObject call(String target, JSONObject options, long timeoutMs) throws Exception {
        // Split at the first dot only: "RwFitRing.scanDevices" gives plugin "RwFitRing" and method
        // "scanDevices". A target with no dot has no parts[1] and throws.
        String[] parts = target.split("\\.", 2);
        // Taken before posting and never reused, so every answer maps to one call.
        String callbackId = String.valueOf(nextCallbackId++);
        // Shaped as the page's bridge posts it: callbackId, pluginId, methodName, options (empty
        // when none) and type "message".
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId).put("pluginId", parts[0]).put("methodName", parts[1])
            .put("options", options == null ? new JSONObject() : options).put("type", "message");
        if ("addListener".equals(parts[1])) {
            // A listener stays open: its answers arrive later as events.
            listeners.put(callbackId, parts[0] + "." + message.getJSONObject("options").optString("eventName"));
            page.postMessage(message.toString());
            // A listener call returns after one short pump and does not wait for an answer.
            pump(50);
            return new JSONObject().put("listening", listeners.get(callbackId));
        }
        page.postMessage(message.toString());
        // The count of host-waiting activities before the call; growth means this call opened one.
        int waitingForHost = external.size();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // The looper is advanced as pump() does, but the answers are read before pump's system
            // steps, so this call's answer is caught first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            JSONObject own = null;
            // Events evaluated alongside the answer are kept for printing, also those after it.
            for (JSONObject answer : answers()) {
                // Answers under other ids are put back in pending, to be printed by collectEvents.
                if (callbackId.equals(answer.optString("callbackId"))) own = answer;
                else pending.add(answer);
            }
            if (own != null) return result(own);
            // One round of the system's part, which can answer prompts or start activities the
            // call needs.
            pump(0);
            if (external.size() > waitingForHost) {
                // The call is left open, so its answer, when the host line gives it, prints under
                // the target's name.
                openCalls.put(callbackId, target);
                return new JSONObject().put("waitsFor", "host");
            }
        }
        // A late answer prints under the call's name.
        openCalls.put(callbackId, target);
        return new JSONObject().put("timeout", timeoutMs);
    }

    private static JSONObject result(JSONObject answer) throws Exception {
        // optBoolean reads a missing "success" as false, so such an answer reports an error.
        boolean success = answer.optBoolean("success");
        // Only data or error is kept. If that value is missing, opt gives null and org.json's put
        // then leaves the key out: {"success":true} without data.
        return new JSONObject().put("success", success).put(success ? "data" : "error", answer.opt(success ? "data" : "error"));
    }

    /** One script line; answers what it prints. */
    List<String> run(String line) throws Exception {
        // Plain text replacement before parsing, so a value lands unquoted. For example,
        // scannedDevice is a JSON object text and fits where the script expects an object.
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            line = line.replace("{{" + variable.getKey() + "}}", variable.getValue());
        }
        // The line must still be valid JSON after substitution, or parsing throws and the run
        // stops.
        JSONObject step = new JSONObject(line);
        if (step.has("call")) {
            // A call without timeoutMs waits 15000 ms of real time.
            JSONObject answer = call(step.getString("call"), step.optJSONObject("options"),
                step.optLong("timeoutMs", 15000));
            out.add(new JSONObject().put("call", step.getString("call")).put("answer", answer).toString());
            // Runs after the answer is printed, so {{scannedDevice}} is ready for the next line.
            rememberScannedRing(step.getString("call"), answer);
        } else {
            host(step);
        }
        List<String> printed = new ArrayList<>(out);
        out.clear();
        return printed;
    }

    /** The ring the page picks from its last scan: {{scannedDevice}} in later lines. */
    private void rememberScannedRing(String target, JSONObject answer) {
        JSONObject data = answer.optJSONObject("data");
        JSONArray devices = data == null ? null : data.optJSONArray("devices");
        // Only a scanDevices answer with at least one device counts, and only its first device is
        // kept; a later non-empty scan replaces it.
        if ("RwFitRing.scanDevices".equals(target) && devices != null && devices.length() > 0) {
            variables.put("scannedDevice", devices.optJSONObject(0).toString());
        }
    }

    /** What Android or the device does. */
    private void host(JSONObject step) throws Exception {
        String kind = step.getString("host");
        // Each case acts and then falls to the pump below, so its effects print on the same line.
        switch (kind) {
            case "grant":
                shadowOf(app).grantPermissions(strings(step.getJSONArray("permissions")));
                break;
            case "deny":
                shadowOf(app).denyPermissions(strings(step.getJSONArray("permissions")));
                break;
            case "prompts":
                grantPrompts = step.getBoolean("grant");
                break;
            case "wait":
                break;
            case "resume":
                // Restart then resume, as when the user comes back to the app.
                controller.restart().resume();
                break;
            case "stop":
                controller.pause().stop();
                break;
            case "link":
                // The link arrives as a new intent on the running activity; the pump lets the
                // WebView load before the loaded URL is printed.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("url"))));
                pump(100);
                out.add(json("loaded", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()));
                break;
            case "back":
                back(step.getString("page"));
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                break;
            case "login":
                // The session exists on the server before the WebView holds its cookie, so the
                // next request carries a known cookie.
                server.addSession(step.getString("cookie"), step.getString("subject"));
                CookieManager.getInstance().setCookie(server.url(), step.getString("cookie"));
                break;
            case "server":
                server(step);
                break;
            case "work":
                runWork();
                break;
            case "alarms":
                fireAlarms(step.optLong("withinMs", 0));
                break;
            case "steps":
                sendSteps(step.getInt("count"));
                break;
            case "notification":
                postNotification(step);
                break;
            case "ring":
                ring(step);
                break;
            case "install":
                install(step.getString("package"));
                break;
            case "clock":
                clock(step.getLong("minutes") * 60_000L, step.optBoolean("asleep"));
                break;
            case "companion":
                companion(step.getString("action"));
                break;
            case "notificationAccess":
                // The listener component is enabled by its flattened name, or none when access is
                // revoked; postNotification reads this setting.
                Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", step.getBoolean("granted")
                    ? new ComponentName(app, RwFitNotificationService.class).flattenToString() : "");
                break;
            case "camera":
                answerCamera(step);
                break;
            case "answer":
                // Without resultCode the waiting activity gets RESULT_CANCELED.
                answerExternal(step.optInt("resultCode", Activity.RESULT_CANCELED));
                break;
            case "microphone":
                // 0 means silence; any other value is a tone in hertz from the next read on.
                microphone.toneHz = step.optInt("toneHz", 0);
                break;
            case "headphones":
                headphones(step.optString("type", "a2dp"));
                break;
            case "recognizer":
                recognizer(step);
                break;
            case "tts":
                // Any value other than "error" counts as success; it applies to the next engine
                // created.
                speechEngineInit = "error".equals(step.getString("init")) ? TextToSpeech.ERROR : TextToSpeech.SUCCESS;
                break;
            case "media":
                // The URL gets a media info of the given duration, 1000 ms by default, with 100 ms
                // preparation, so MediaPlayer can prepare it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(step.getString("url")),
                    new ShadowMediaPlayer.MediaInfo(step.optInt("durationMs", 1000), 100));
                break;
            case "activityResult":
                // Delivered to the main activity only, with no data intent.
                shadowOf(activity).callOnActivityResult(step.getInt("requestCode"),
                    step.optInt("resultCode", Activity.RESULT_CANCELED), null);
                break;
            default:
                // An unknown kind stops the run with the step named.
                throw new IllegalArgumentException("unknown host step " + kind);
        }
        // The pump runs for the step's ms, 100 by default; "wait" is nothing but this pump.
        pump(step.optLong("ms", 100));
    }

    private void back(String pageAnswer) throws Exception {
        // The script count before the press marks where to look for scripts the back press caused.
        int before;
        synchronized (RecordingWebView.SCRIPTS) {
            before = RecordingWebView.SCRIPTS.size();
        }
        // The press goes through the dispatcher, as a system back does.
        activity.getOnBackPressedDispatcher().onBackPressed();
        pump(50);
        synchronized (RecordingWebView.SCRIPTS) {
            for (int i = before; i < RecordingWebView.SCRIPTS.size(); i++) {
                Object[] script = RecordingWebView.SCRIPTS.get(i);
                // Only scripts that mention selretraHandleBack get the page's answer; other new
                // scripts are left alone.
                if (((String) script[0]).contains("selretraHandleBack")) {
                    // The page's own handler answers, JSON-encoded as evaluateJavascript does.
                    @SuppressWarnings("unchecked")
                    ValueCallback<String> callback = (ValueCallback<String>) script[1];
                    // The answer is JSON-quoted: "handled" arrives as "\"handled\"", the form
                    // evaluateJavascript gives string results in.
                    callback.onReceiveValue(JSONObject.quote(pageAnswer));
                }
            }
        }
        // isFinishing is read right after the answer, before any further pump.
        out.add(json("back", pageAnswer, "finishing", activity.isFinishing()));
    }

    private void server(JSONObject step) throws Exception {
        // Subject and id default to "member-1" and "item-1", so a short line works for one member.
        String subject = step.optString("subject", "member-1");
        String id = step.optString("id", "item-1");
        switch (step.getString("add")) {
            case "syncRequest":
                server.addSyncRequest(subject, id);
                break;
            case "safetyAlert":
                server.putSafetyAlert(subject, id, step.optString("status", "open"),
                    step.optString("severity", "high"), step.optString("memberName", "妈妈"),
                    step.optString("title", "跌倒提醒"));
                break;
            case "helpRequest":
                server.putHelpRequest(subject, id, step.optString("status", "open"),
                    step.optString("requestedByUserId", "member-2"), step.optString("requestedByName", "爸爸"),
                    step.optString("reason", "需要帮助"));
                break;
            case "task":
                server.putTask(subject, id, step.optString("status", "open"), step.optString("assigneeUserId", subject),
                    step.optString("title", "整理药箱"), step.optString("reminderAt", ""));
                break;
            case "medication":
                // The reminder time is now plus inMs, 60000 by default, written as ISO-8601 UTC.
                server.putMedicationReminder(subject, id,
                    Instant.now().plusMillis(step.optLong("inMs", 60000)).toString(),
                    step.optString("title", "用药提醒"), step.optString("body", "请服药"));
                break;
            case "uploads":
                // Each upload the server got for the subject prints on its own line.
                for (JSONObject upload : server.uploads(subject)) out.add(json("uploaded", upload));
                break;
            case "syncRequestStatus":
                out.add(json("syncRequest", id, "status", server.syncRequestStatus(id)));
                break;
            default:
                throw new IllegalArgumentException("unknown server step " + step);
        }
    }

    /** The ring: in range (advertising and accepting the link), out of range, ringing the phone. */
    private void ring(JSONObject step) throws Exception {
        // The ring is created by the first ring line only; a later line's address or name is
        // ignored.
        if (ring == null) ring = new RingDevice(step.optString("address", "C4:7F:0E:12:34:56"), step.optString("name", "R1 Ring"));
        switch (step.getString("action")) {
            case "inRange":
                ring.comeIntoRange();
                break;
            case "leave":
                ring.leaveRange();
                break;
            case "findPhone":
                ring.requestFindPhone();
                break;
            case "state":
                // The ring's state prints as it reports it.
                out.add(json("ring", ring.state()));
                break;
            default:
                throw new IllegalArgumentException("unknown ring step " + step);
        }
    }

    /**
     * Time passes: the app reads the wall clock itself (its classes are not instrumented), so every
     * time it stored is moved back by the span, then the main looper runs through it minute by
     * minute, unless the phone was asleep (dozing: nothing ran until something wakes the app).
     */
    private void clock(long spanMs, boolean asleep) throws Exception {
        // Preferences applied but not yet written reach their files first, so that each is listed.
        android.app.QueuedWork.waitToFinish();
        // One "now" for all files, so every stored time is judged against the same window.
        long now = System.currentTimeMillis();
        // list() answers null when no preferences were written yet; that case reads as no files.
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        for (String file : files == null ? new String[0] : files) {
            // The preference name is the file name without ".xml".
            SharedPreferences prefs = app.getSharedPreferences(file.replaceAll("\\.xml$", ""), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                Object value = entry.getValue();
                // Epoch times of the last years or the next day; counts and durations stay.
                if (value instanceof Long && (Long) value > now - 5L * 365 * 86_400_000L
                        && (Long) value < now + 86_400_000L) {
                    edit.putLong(entry.getKey(), (Long) value - spanMs);
                }
            }
            // commit writes at once, so the app reads the shifted values on its next read.
            edit.commit();
        }
        // The span prints in whole minutes, rounded down.
        out.add(json("clock", "+" + spanMs / 60_000L + " min", "asleep", asleep));
        // Awake, the looper runs the span in slices of at most a minute with a short pump after
        // each. For example, 150_000 ms runs as 60_000, 60_000 and 30_000. Asleep, the times still
        // shift but nothing runs.
        for (long ran = 0; !asleep && ran < spanMs; ran += 60_000L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(60_000L, spanMs - ran)));
            pump(20);
        }
    }

    /**
     * The action of the chooser intent that the association answer carries; companion("choose")
     * finds the chooser by it.
     */
    private static final String COMPANION_CHOOSER = "android.companion.ASSOCIATION_CHOOSER";
    /**
     * The callback already answered, so each association request is answered once.
     */
    private CompanionDeviceManager.Callback associationAsked;

    /** The system looks for the ring the app asks to associate and hands it its chooser to start. */
    private void playCompanionSystem() {
        // Only the last association request is seen; a new callback object marks a new request.
        CompanionDeviceManager.Callback asked = shadowOf(app.getSystemService(CompanionDeviceManager.class))
            .getLastAssociationCallback();
        if (asked == null || asked == associationAsked) return;
        associationAsked = asked;
        // The pending answer is an IntentSender for the chooser action; when the app starts it,
        // the request lands among the host-waiting activities.
        asked.onAssociationPending(PendingIntent.getActivity(app, 0, new Intent(COMPANION_CHOOSER),
            PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }

    /**
     * The user picks the ring in the chooser (the system associates it), or the ring appears or
     * leaves: the system calls the app's enabled companion-device service.
     */
    private void companion(String action) throws Exception {
        // Association id 1, with the ring's address and name as it reports them now, so a ring
        // line must come before any companion line.
        AssociationInfo association = AssociationInfoBuilder.newBuilder().setId(1)
            .setPackageName(app.getPackageName()).setDeviceMacAddress(ring.state().optString("address"))
            .setDisplayName(ring.state().optString("name")).build();
        switch (action) {
            case "choose":
                // The system holds the association before the callback runs, so the app's lookup
                // of its associations already finds it.
                shadowOf(app.getSystemService(CompanionDeviceManager.class)).addAssociation(association);
                associationAsked.onAssociationCreated(association);
                // takeExternal throws when no chooser was started, which stops the run.
                Object[] chooser = takeExternal(COMPANION_CHOOSER);
                // The chooser answers RESULT_OK with the association in its data, as the system's
                // chooser does.
                shadowOf((Activity) chooser[0]).receiveResult((Intent) chooser[1], Activity.RESULT_OK,
                    new Intent().putExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, association));
                break;
            case "appeared":
            case "disappeared":
                // Every service in the app's package that answers the companion-device action is
                // found.
                for (ResolveInfo found : app.getPackageManager().queryIntentServices(
                        new Intent("android.companion.CompanionDeviceService").setPackage(app.getPackageName()), 0)) {
                    String name = found.serviceInfo.name;
                    // A new service instance per event: it is created, told of the ring, and
                    // destroyed, so no state of the service carries over between events.
                    ServiceController<? extends CompanionDeviceService> bound = Robolectric.buildService(
                        Class.forName(name).asSubclass(CompanionDeviceService.class)).create();
                    if ("appeared".equals(action)) bound.get().onDeviceAppeared(association);
                    else bound.get().onDeviceDisappeared(association);
                    bound.destroy();
                    // The service prints by its simple class name, the part after the last dot.
                    out.add(json("companionService", name.substring(name.lastIndexOf('.') + 1), "ring", action));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown companion step " + action);
        }
    }

    /** The phone's alarm sound, a minute long, and its ring and alarm volumes turned up. */
    private void phoneAlarmSound() {
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The default alarm URI plays for 60_000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Ring and alarm volumes are 5, so checks for a muted stream do not stop the app's sounds.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /**
     * Ringtones already reported as playing, kept by object.
     */
    private final Set<Object> ringing = new HashSet<>();

    /** The phone's speaker: each ringtone that starts or stops playing. */
    private void reportRinging() {
        // Ringtone's static list of active ringtones is read by reflection and copied under its
        // own lock, since playback can change it on another thread.
        List<?> active = ReflectionHelpers.getStaticField(Ringtone.class, "sActiveRingtones");
        Set<Object> now;
        synchronized (active) {
            now = new HashSet<>(active);
        }
        for (Object tone : now) {
            // A tone not yet in the set prints as ringing, with its URI.
            if (ringing.add(tone)) out.add(json("ringing", String.valueOf(((Ringtone) tone).getUri())));
        }
        for (Iterator<Object> it = ringing.iterator(); it.hasNext(); ) {
            Object tone = it.next();
            // A tone gone from the active list prints as stopped and leaves the set.
            if (!now.contains(tone)) {
                it.remove();
                out.add(json("ringingStopped", String.valueOf(((Ringtone) tone).getUri())));
            }
        }
    }

    /** Runs every enqueued WorkManager job once, as if its constraints and delays were met. */
    private void runWork() throws Exception {
        WorkManager manager = WorkManager.getInstance(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        Set<java.util.UUID> ran = new HashSet<>();
        // The outer loop repeats while some job ran, so jobs enqueued by a job that ran are found
        // too.
        for (boolean more = true; more; ) {
            more = false;
            for (WorkInfo work : manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                // The ran set keeps each job to one run; a periodic job that returns to ENQUEUED
                // is skipped on the next pass.
                if (!ran.add(work.getId())) continue;
                more = true;
                // Setting constraints met and then the delay met is what makes the test driver run
                // the job.
                driver.setAllConstraintsMet(work.getId());
                // Periodic work needs its period delay met; one-time work with a positive initial
                // delay needs that one instead.
                if (work.getPeriodicityInfo() != null) driver.setPeriodDelayMet(work.getId());
                else if (work.getInitialDelayMillis() > 0) driver.setInitialDelayMet(work.getId());
                // The synchronous executor has already run the job, so this is its state after the
                // run.
                WorkInfo done = manager.getWorkInfoById(work.getId()).get();
                String worker = "";
                // The job prints by the part after the last dot of its tag starting with
                // "top.selretra"; without such a tag the name is empty, and with several the last
                // one wins.
                for (String tag : work.getTags()) if (tag.startsWith("top.selretra")) worker = tag.substring(tag.lastIndexOf('.') + 1);
                out.add(json("work", worker, "state", done.getState().name()));
                pump(20);
                // The break makes the enqueued list be read again after each job, since a run can
                // change it.
                break;
            }
        }
    }

    /** Fires the alarms that fall due within the given time, as AlarmManager would. */
    private void fireAlarms(long withinMs) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Due means a trigger time up to withinMs from now; 0 fires only alarms already due.
        long due = System.currentTimeMillis() + withinMs;
        // A copy is walked, since firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() > due) continue;
            // An alarm set with a listener has no PendingIntent, so it prints as "listener";
            // otherwise it prints the action of its intent.
            out.add(json("alarm", alarm.operation == null ? "listener"
                : shadowOf(alarm.operation).getSavedIntent().getAction()));
            alarms.fireAlarm(alarm);
            pump(20);
            // A due alarm's full-screen page opens over the lock screen.
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every active notification with a full-screen intent is checked after each fired
            // alarm, not only those that alarm posted.
            for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
                PendingIntent page = shown.getNotification().fullScreenIntent;
                if (page == null) continue;
                Intent intent = shadowOf(page).getSavedIntent();
                // The page is built and set up as its intent names it; alarmPage keeps the last
                // one built.
                alarmPage = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
                out.add(json("alarmPage", intent.getComponent().getShortClassName(),
                    "title", intent.getStringExtra("title")));
            }
        }
    }

    /**
     * The microphone: 16-bit mono at the recorder's rate, a tone of toneHz (silence at 0), read in
     * real time as a device delivers it.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Written by the host thread and read on the recording thread, hence volatile.
         */
        volatile int toneHz;
        private volatile int rate;
        /**
         * Sample index across all reads, so the tone's phase runs on without a jump.
         */
        private long samples;
        private long nextAt;

        Microphone at(int sampleRate) {
            rate = sampleRate;
            return this;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Two bytes per sample; an odd last byte is not written, and the count returned covers
            // whole samples only.
            int count = size / 2;
            for (int i = 0; i < count; i++, samples++) {
                // Amplitude 3000 of 32767. For example, at 16000 Hz with toneHz 1000, one period
                // is 16 samples; toneHz 0 gives 0 for every sample.
                short value = (short) Math.round(3000 * Math.sin(2 * Math.PI * toneHz * samples / rate));
                // Low byte first: 16-bit little-endian PCM.
                data[offset + 2 * i] = (byte) value;
                data[offset + 2 * i + 1] = (byte) (value >> 8);
            }
            long now = System.nanoTime();
            // A recorder started after a pause gets its audio from now on.
            if (nextAt < now - 100_000_000L) nextAt = now;
            // The schedule moves by the time these samples take. For example, 1600 samples at
            // 16000 Hz add 100_000_000 ns.
            nextAt += count * 1_000_000_000L / rate;
            try {
                // The sleep waits until the audio would have arrived, so reads run in real time;
                // Math.max stops a negative sleep when behind.
                Thread.sleep(Math.max(0, (nextAt - now) / 1_000_000));
            } catch (InterruptedException stopped) {
                // The interrupt flag is set again, so the reading thread can still see it stop.
                Thread.currentThread().interrupt();
            }
            return count * 2;
        }
    }

    /** The audio outputs: the phone's speaker, and headphones ("a2dp" or "wired") unless "none". */
    private void headphones(String type) {
        List<AudioDeviceInfo> outputs = new ArrayList<>();
        // The built-in speaker is always listed first.
        outputs.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        if (!"none".equals(type)) {
            // "wired" gives wired headphones; any other value except "none" gives Bluetooth A2DP.
            outputs.add(AudioDeviceInfoBuilder.newBuilder().setType("wired".equals(type)
                ? AudioDeviceInfo.TYPE_WIRED_HEADPHONES : AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build());
        }
        // The list replaces the audio manager's outputs, so "none" removes headphones added
        // earlier.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(outputs);
    }

    /**
     * The system speech recognizer: a recognition service is installed once a line names it; a
     * "text" is what it heard, as the final result of the latest session.
     */
    private void recognizer(JSONObject step) throws Exception {
        ComponentName service = new ComponentName("com.android.speech", "com.android.speech.RecognitionService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // Clearing first keeps a repeated line from adding the same filter twice.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // A line without text only installs the service.
        if (!step.has("text")) return;
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(step.getString("text"))));
        // The result goes to the most recently created recognizer, so one must exist before a text
        // line.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    /**
     * Another app posts a notification; the system hands it to the app's listener service, once
     * the user gave it notification access.
     */
    private void postNotification(JSONObject step) throws Exception {
        String access = Settings.Secure.getString(app.getContentResolver(), "enabled_notification_listeners");
        // Access counts when the enabled-listeners setting contains the package name; without it
        // the line does nothing and prints nothing.
        if (access == null || !access.contains(app.getPackageName())) return;
        // A new listener service per notification, destroyed after it is told.
        ServiceController<RwFitNotificationService> listener = Robolectric.buildService(RwFitNotificationService.class).create();
        // A missing title or text stays null, as optString gives its null default.
        Notification notification = new Notification.Builder(app, "messages")
            .setContentTitle(step.optString("title", null)).setContentText(step.optString("text", null)).build();
        // Posted under the given package, with id 1, no tag and this process's user, timed now.
        listener.get().onNotificationPosted(new StatusBarNotification(step.getString("package"),
            step.getString("package"), 1, null, Process.myUid(), 0, 0, notification,
            UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis()));
        listener.destroy();
    }

    /** Another app on the phone (WeChat), with the share screen it offers for text. */
    private void install(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package is installed with application info naming it, so package lookups find it.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        // The filter is for ACTION_SEND of text/plain in the default category, so share queries
        // for text resolve to this activity.
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /** The camera app takes its picture into the output it was handed, or is cancelled. */
    private void answerCamera(JSONObject step) throws Exception {
        // The first waiting activity with the capture action is taken; if there is none,
        // takeExternal throws.
        Object[] request = takeExternal(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent intent = (Intent) request[1];
        int result = Activity.RESULT_CANCELED;
        if (!step.optBoolean("cancel")) {
            BufferedImage picture;
            if (step.has("barcode")) {
                // EAN-13 at least 380 by 160 pixels; a barcode text that the EAN-13 writer does
                // not accept makes encode throw.
                BitMatrix code = new EAN13Writer().encode(step.getString("barcode"), BarcodeFormat.EAN_13, 380, 160);
                picture = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < code.getHeight(); y++) {
                    // Set bits are drawn black and the rest white.
                    for (int x = 0; x < code.getWidth(); x++) picture.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
                }
            } else {
                // Without a barcode the picture is a plain single-colour 64 by 48 image.
                picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) picture.setRGB(x, y, 0x3a7bd5);
            }
            // The picture is written to the URI the app passed as EXTRA_OUTPUT, through the
            // content resolver.
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream stream = app.getContentResolver().openOutputStream(output)) {
                // PNG keeps the bars' edges exact for a barcode, where JPEG compression would blur
                // them; the plain picture is saved as JPEG.
                ImageIO.write(picture, step.has("barcode") ? "png" : "jpg", stream);
            }
            result = Activity.RESULT_OK;
        }
        // The result goes to the activity that started the camera, with no data intent, OK or
        // cancelled.
        shadowOf((Activity) request[0]).receiveResult(intent, result, null);
    }

    /** Answers the last activity that waits for the host (settings screens, choosers). */
    private void answerExternal(int resultCode) {
        // The latest waiting activity is answered first; with none waiting, remove throws.
        Object[] request = external.remove(external.size() - 1);
        shadowOf((Activity) request[0]).receiveResult((Intent) request[1], resultCode, null);
    }

    private Object[] takeExternal(String action) {
        for (Iterator<Object[]> it = external.iterator(); it.hasNext(); ) {
            Object[] request = it.next();
            // The earliest waiting activity with that action is taken.
            if (action.equals(((Intent) request[1]).getAction())) {
                it.remove();
                return request;
            }
        }
        throw new IllegalStateException("no started activity for " + action);
    }

    private static String[] strings(JSONArray values) throws Exception {
        String[] result = new String[values.length()];
        // getString throws if an element is missing, so an out-of-range element stops the line.
        for (int i = 0; i < result.length; i++) result[i] = values.getString(i);
        return result;
    }

    static String json(Object... keysAndValues) {
        try {
            JSONObject line = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Arguments alternate key and value; a null value becomes JSONObject.NULL, so the
                // key still prints. An odd count runs past the array, and that error is rethrown
                // wrapped like any JSON error.
                line.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
            return line.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    public void run() throws Exception {
        try {
            // The start's lines print as they are, without shortening.
            for (String printed : start()) System.out.println(printed);
            // The script path comes from the system property "script", read as UTF-8.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
                // Blank lines and lines starting with "#" are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                for (String printed : run(line)) {
                    // Long values (a photo's data URL) are shortened for reading.
                    System.out.println(printed.replaceAll("([^\"]{120})[^\"]{40,}", "$1…"));
                }
            }
        } finally {
            // stop() runs even when a line fails, so properties, time zone and servers are
            // restored.
            stop();
        }
    }
}
