/*
 * Captures microphone audio for cloud live captions over a WebSocket and can also play an
 * amplified copy to connected headphones, all exposed to JavaScript as a Capacitor plugin. start
 * checks permission, resets shared session state under one lock, and then either opens the socket
 * or, with captions off, starts capture at once. With captions on, capture waits until the service
 * reports task-started. One capture thread reads 40 ms chunks, queues boosted audio for a playback
 * thread and sends resampled audio to the socket. Session teardown runs through closeCurrent,
 * amplification alone through releaseAudioPlayback, and every event reaches JavaScript on the main
 * thread.
 */
package top.selretra.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getStatus, start and the permission callback all query this one microphone alias. RECORD_AUDIO
 * is checked again right before capture because it can be withdrawn while the plugin lives.
 */
@CapacitorPlugin(
    name = "LiveCaption",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class LiveCaptionPlugin extends Plugin {
    // Rate the recognition service receives when the caller gives none. Captured audio is
    // resampled down to it: 48000 Hz capture to 16000 Hz is a plain 3-to-1 average.
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    // Capture is tried at this rate first. createAudioRecord overwrites captureSampleRate with
    // whichever rate actually initialised.
    private static final int CAPTURE_SAMPLE_RATE = 48000;
    // Fixed rate for both the amplification track and the test tone. enqueueAmplifiedAudio
    // resamples every captured chunk to it.
    private static final int PLAYBACK_SAMPLE_RATE = 48000;
    // Upper bound for a caption session: 1500 s is 25 minutes. Callers may lower it, but not below
    // 60.
    private static final int MAX_SESSION_SECONDS = 1500;
    // Each capture read and each playback chunk covers 40 ms. At 48000 Hz mono 16-bit that is
    // 48000 × 2 × 40 / 1000 = 3840 bytes.
    private static final int AUDIO_CHUNK_MS = 40;
    // Buffer target for the test-tone track: 48000 × 2 channels × 2 bytes × 120 / 1000 = 23040
    // bytes, unless the platform minimum is larger.
    private static final int AUDIO_TEST_BUFFER_MS = 120;
    // A chunk whose RMS on the 16-bit scale reaches this value counts as speech and resets the
    // no-speech timer.
    private static final int VOICE_RMS_THRESHOLD = 350;
    private static final long NO_SPEECH_TIMEOUT_MS = 45_000;
    // Longest wait for an output track to report a routed device before route confirmation or the
    // tone test gives up or falls back.
    private static final long AUDIO_ROUTE_CONFIRM_TIMEOUT_MS = 3500;
    // Wait before dropping the preferred headphone device for the system media route, and the wait
    // again before playback-head movement is accepted as proof of output.
    private static final long AUDIO_ROUTE_COMPATIBILITY_GRACE_MS = 700;

    // Guards the session fields that are changed by the plugin call thread, socket callbacks, the
    // capture thread and delayed main-thread tasks: webSocket, taskId, taskStarted, stopping and
    // the settings copied in connect.
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // True while the capture thread should keep reading. Clearing it is how closeCurrent ends that
    // thread's loop.
    private final AtomicBoolean captureActive = new AtomicBoolean(false);
    // True while the playback pipeline is open. The capture thread only enqueues while it is set,
    // and releaseAudioPlayback clears it before anything else.
    private final AtomicBoolean playbackActive = new AtomicBoolean(false);
    // Set only after confirmHeadphoneRoute has seen audio reach a headphone. The routing listener
    // stops playback on a route change only once this is true.
    private final AtomicBoolean amplificationConfirmed = new AtomicBoolean(false);
    // Holds at most six 40 ms chunks, about 240 ms of amplified audio. When it is full the oldest
    // chunk is dropped, which keeps latency bounded.
    private final ArrayBlockingQueue<byte[]> playbackQueue = new ArrayBlockingQueue<>(6);
    // A read timeout of zero disables it, since the socket may sit idle between results. Pings
    // every 20 seconds keep the connection checked.
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build();

    // Null when captions are off or once the socket has been let go. The delayed finish-task close
    // and onClosed compare against it to decide whether a socket is still the session's.
    private WebSocket webSocket;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private AudioTrack audioTrack;
    private Thread playbackThread;
    // These three are kept so that releaseAudioPlayback can abandon the focus request and remove
    // the routing listener that startAudioPlayback registered.
    private AudioManager playbackAudioManager;
    private AudioFocusRequest playbackFocusRequest;
    private AudioRouting.OnRoutingChangedListener playbackRoutingListener;
    // A new random id per connect. Socket listeners and the capture thread compare against it to
    // notice that their session was replaced.
    private String taskId = "";
    // Set when the service confirms the task. Only then does a graceful close send finish-task.
    private boolean taskStarted = false;
    // True from the start of closeCurrent until teardown completes, including the wait after
    // finish-task. task-started events arriving in that window are ignored.
    private boolean stopping = false;
    // Rate announced in run-task and used for every sent chunk. connect clamps it to 8000..48000.
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private int captureSampleRate = CAPTURE_SAMPLE_RATE;
    // Milliseconds, clamped to 200..6000 and passed to the service as max_sentence_silence.
    private int maxSentenceSilence = 1000;
    private int maxSessionSeconds = MAX_SESSION_SECONDS;
    private String model = "paraformer-realtime-v2";
    private String vocabularyId = "";
    // Purpose of the current or last session. Another purpose cannot take over while a session is
    // active. "health_assistant_dictation" gets a longer finish wait and its own stop message.
    private String sessionPurpose = "hearing";
    private JSONArray languageHints = new JSONArray();
    private boolean captionsEnabled = true;
    // Wall-clock milliseconds: startedAt drives the session limit and lastVoiceAt the no-speech
    // timer.
    private long startedAt = 0;
    private long lastVoiceAt = 0;
    private boolean amplificationRequested = true;
    // Linear multiplier for amplified samples, kept between 1 and 5 by connect.
    private float amplificationGain = 5f;
    // The volatile route and level fields below are diagnostics. The capture, playback and
    // tone-test threads write them, and getStatus reads them without the lock.
    private volatile String requestedAudioRoute = "";
    private volatile String actualAudioRoute = "";
    private volatile String actualInputRoute = "";
    private volatile String amplificationError = "";
    private volatile boolean preferredRouteAccepted = false;
    private volatile boolean routeCompatibilityMode = false;
    private volatile int lastAudioWriteResult = 0;
    // -1 means the media volume has not been read for this session.
    private volatile int mediaVolume = -1;
    private volatile int mediaVolumeMax = -1;
    private volatile int lastInputRms = 0;
    private volatile int lastPlaybackRms = 0;
    private volatile long playbackFramesWritten = 0;
    private volatile int lastPlaybackHeadPosition = 0;
    // Runs on the main thread through mainHandler. A transient loss lowers the track to 0.35
    // volume and regaining focus restores 1.0. A permanent loss shuts amplification down while
    // captions keep running. Exceptions from a track released in the meantime are swallowed.
    private final AudioManager.OnAudioFocusChangeListener playbackFocusListener = focusChange -> {
        AudioTrack track = audioTrack;
        if (track == null) {
            return;
        }
        try {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            ) {
                track.setVolume(0.35f);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                track.setVolume(1f);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                releaseAudioPlayback();
                emitAmplification(
                    false,
                    "耳机音频通道被其他应用占用，字幕仍可继续使用"
                );
            }
        } catch (RuntimeException ignored) {
        }
    };

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Any permission state other than granted is reported as "prompt". The state is
        // "listening" once capture runs, "connecting" while only the socket exists, and otherwise
        // "stopped".
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("permission", getPermissionState("microphone") == PermissionState.GRANTED ? "granted" : "prompt");
        result.put("state", captureActive.get() ? "listening" : webSocket != null ? "connecting" : "stopped");
        result.put("purpose", sessionPurpose);
        result.put("audioStored", false);
        result.put("captionsEnabled", captionsEnabled);
        result.put("sampleRate", sampleRate);
        result.put("captureSampleRate", captureSampleRate);
        result.put("playbackSampleRate", PLAYBACK_SAMPLE_RATE);
        result.put("amplificationRequested", amplificationRequested);
        result.put("amplificationActive", amplificationConfirmed.get());
        result.put("amplificationPipelineActive", playbackActive.get());
        // Output devices are queried on each call, so this reflects headphones connected now, not
        // at session start.
        result.put("headphonesConnected", findHeadphoneOutput() != null);
        result.put("requestedRoute", requestedAudioRoute);
        result.put("actualRoute", actualAudioRoute);
        result.put("actualInputRoute", actualInputRoute);
        result.put("preferredRouteAccepted", preferredRouteAccepted);
        result.put("routeCompatibilityMode", routeCompatibilityMode);
        result.put("writeResult", lastAudioWriteResult);
        result.put("mediaVolume", mediaVolume);
        result.put("mediaVolumeMax", mediaVolumeMax);
        result.put("inputRms", lastInputRms);
        result.put("playbackRms", lastPlaybackRms);
        result.put("playbackFramesWritten", playbackFramesWritten);
        result.put("playbackHeadPosition", lastPlaybackHeadPosition);
        result.put("playbackQueueDepth", playbackQueue.size());
        result.put("amplificationError", amplificationError);
        call.resolve(result);
    }

    // Refuses to run during a live session because the tone needs its own media track and focus.
    // The test blocks on writes and polls for up to twice the route timeout, so it runs on its own
    // thread and settles the call later.
    @PluginMethod
    public void testHeadphoneOutput(PluginCall call) {
        if (captureActive.get() || playbackActive.get()) {
            call.reject("请先结束实时字幕，再测试耳机声音");
            return;
        }
        AudioDeviceInfo device = findHeadphoneOutput();
        if (device == null) {
            call.reject("未发现可播放媒体声音的耳机，请确认 K750 已开启媒体音频");
            return;
        }
        new Thread(() -> runHeadphoneToneTest(call, device), "selretra-headphone-tone-test").start();
    }

    // Without microphone permission the call is held by the permission request and resumed in
    // microphonePermissionCallback. Otherwise connect runs directly.
    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        connect(call);
    }

    // Rejects the held call and also emits an error event, so event listeners learn of the denial
    // as well as the caller.
    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("需要麦克风权限才能使用实时字幕");
            emitError("microphone_denied", "没有获得麦克风权限");
            return;
        }
        connect(call);
    }

    // Validates the options, tears down any previous session, copies settings into fields under
    // the lock, then either opens the recognition socket or starts local-only amplification. For
    // captions the call resolves before the socket opens, and capture begins later in the
    // listener.
    private void connect(PluginCall call) {
        // A missing option counts as true. Only an explicit false turns a feature off.
        boolean captionsEnabled = !Boolean.FALSE.equals(call.getBoolean("captionsEnabled", true));
        boolean amplifyAudio = !Boolean.FALSE.equals(call.getBoolean("amplifyAudio", true));
        if (!captionsEnabled && !amplifyAudio) {
            call.reject("请至少开启字幕或耳机扩音");
            return;
        }

        String token = safe(call.getString("token"));
        String url = safe(call.getString("websocketUrl"));
        String purpose = safe(call.getString("purpose"));
        if (purpose.isEmpty()) purpose = "hearing";
        // Credentials are only needed when captions run. Amplification alone never contacts the
        // service.
        if (captionsEnabled && (token.isEmpty() || !url.startsWith("wss://"))) {
            call.reject("实时字幕凭证无效");
            return;
        }

        String currentTaskId;
        synchronized (lock) {
            // A session with the same purpose may be replaced. One with another purpose is refused
            // while capture runs or a socket exists.
            if ((captureActive.get() || webSocket != null) && !purpose.equals(sessionPurpose)) {
                call.reject("麦克风正被其他语音功能使用，请先结束后再试");
                return;
            }
            // Closes the old session without finish-task before its fields are overwritten. Its
            // threads and socket listener then see a changed taskId and stop acting.
            closeCurrent(false, "replaced");
            // Out-of-range values are pulled to the nearest bound: 96000 becomes 48000 and 4000
            // becomes 8000.
            sampleRate = clamp(call.getInt("sampleRate", DEFAULT_SAMPLE_RATE), 8000, 48000);
            this.captionsEnabled = captionsEnabled;
            amplificationRequested = amplifyAudio;
            sessionPurpose = purpose;
            // The gain is clamped to 1..5, so a request of 8 gives 5 and 0.5 gives 1.
            Double gainValue = call.getDouble("amplificationGain", 5d);
            double requestedGain = gainValue == null ? 5d : gainValue;
            amplificationGain = (float) Math.max(1d, Math.min(5d, requestedGain));
            // Reset to the preferred capture rate. createAudioRecord may lower it again.
            captureSampleRate = CAPTURE_SAMPLE_RATE;
            amplificationConfirmed.set(false);
            requestedAudioRoute = "";
            actualAudioRoute = "";
            actualInputRoute = "";
            amplificationError = "";
            preferredRouteAccepted = false;
            routeCompatibilityMode = false;
            lastAudioWriteResult = 0;
            mediaVolume = -1;
            mediaVolumeMax = -1;
            lastInputRms = 0;
            lastPlaybackRms = 0;
            playbackFramesWritten = 0;
            lastPlaybackHeadPosition = 0;
            maxSentenceSilence = clamp(call.getInt("maxSentenceSilence", 1000), 200, 6000);
            maxSessionSeconds = clamp(call.getInt("maxSessionSeconds", MAX_SESSION_SECONDS), 60, MAX_SESSION_SECONDS);
            model = safe(call.getString("model"));
            if (model.isEmpty()) model = "paraformer-realtime-v2";
            vocabularyId = safe(call.getString("vocabularyId"));
            JSONArray hints = call.getArray("languageHints");
            languageHints = hints == null ? new JSONArray() : hints;
            // A UUID without dashes is 32 hex characters. It goes into both the run-task and
            // finish-task headers.
            taskId = UUID.randomUUID().toString().replace("-", "");
            taskStarted = false;
            stopping = false;
            startedAt = System.currentTimeMillis();
            // The silence timer starts at session start, so the full 45 seconds pass before a
            // first word is required.
            lastVoiceAt = startedAt;
            // Copied under the lock, so the code after the lock refers to this session even if
            // another connect replaces it.
            currentTaskId = taskId;
            if (this.captionsEnabled) {
                Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + token)
                    .header("User-Agent", "Selretra-LiveCaption/1");
                String workspaceId = safe(call.getString("workspaceId"));
                if (!workspaceId.isEmpty()) {
                    requestBuilder.header("X-DashScope-WorkSpace", workspaceId);
                }
                // The listener is bound to this session's id so that events from an older socket
                // can be told apart.
                webSocket = httpClient.newWebSocket(requestBuilder.build(), new CaptionSocketListener(currentTaskId));
            } else {
                webSocket = null;
            }
            // The screen stays on for the session. closeCurrent clears the flag.
            keepScreenOn(true);
        }

        // Local-only mode. Capture starts right away with no socket, and the call succeeds only if
        // both capture and the playback pipeline came up. Otherwise the half-started session is
        // closed and the call rejected.
        if (!captionsEnabled) {
            startAudioCapture(null, currentTaskId);
            if (captureActive.get() && playbackActive.get()) {
                emitState("listening", "本地耳机扩音中，声音不会上传");
                JSObject result = new JSObject();
                result.put("state", "listening");
                result.put("audioStored", false);
                result.put("captionsEnabled", false);
                result.put("cloudUsed", false);
                call.resolve(result);
                return;
            }
            synchronized (lock) {
                closeCurrent(false, "amplification_unavailable");
            }
            call.reject("无法启动本地耳机扩音");
            return;
        }

        // With captions on, the call resolves at "connecting". "listening" is emitted later, once
        // the service confirms the task.
        emitState("connecting", "正在连接实时字幕…");
        JSObject result = new JSObject();
        result.put("state", "connecting");
        result.put("audioStored", false);
        result.put("captionsEnabled", true);
        result.put("cloudUsed", true);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        synchronized (lock) {
            // Unless immediate is true, the close sends finish-task so the service can deliver
            // pending results before the socket closes.
            closeCurrent(!Boolean.TRUE.equals(call.getBoolean("immediate", false)), "user");
        }
        JSObject result = new JSObject();
        result.put("state", "stopped");
        call.resolve(result);
    }

    // Builds the run-task message sent when the socket opens. Its taskId must match the later
    // finish-task. Language hints and the vocabulary id are included only when non-empty.
    private JSONObject runTaskPayload() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("format", "pcm");
        // This is the resampled rate, not the capture rate, because the capture thread converts
        // every chunk to sampleRate before sending it.
        parameters.put("sample_rate", sampleRate);
        parameters.put("disfluency_removal_enabled", false);
        parameters.put("semantic_punctuation_enabled", false);
        parameters.put("max_sentence_silence", maxSentenceSilence);
        parameters.put("multi_threshold_mode_enabled", true);
        parameters.put("punctuation_prediction_enabled", true);
        parameters.put("inverse_text_normalization_enabled", true);
        parameters.put("heartbeat", false);
        if (languageHints.length() > 0) {
            parameters.put("language_hints", languageHints);
        }
        if (!vocabularyId.isEmpty()) {
            parameters.put("vocabulary_id", vocabularyId);
        }

        JSONObject payload = new JSONObject();
        payload.put("task_group", "audio");
        payload.put("task", "asr");
        payload.put("function", "recognition");
        payload.put("model", model);
        payload.put("parameters", parameters);
        payload.put("input", new JSONObject());

        JSONObject header = new JSONObject();
        header.put("action", "run-task");
        header.put("task_id", taskId);
        header.put("streaming", "duplex");

        JSONObject event = new JSONObject();
        event.put("header", header);
        event.put("payload", payload);
        return event;
    }

    // Names the same taskId as run-task. A task-finished reply from the service then closes the
    // session through onMessage.
    private JSONObject finishTaskPayload() throws JSONException {
        JSONObject header = new JSONObject();
        header.put("action", "finish-task");
        header.put("task_id", taskId);
        header.put("streaming", "duplex");
        JSONObject payload = new JSONObject();
        payload.put("input", new JSONObject());
        JSONObject event = new JSONObject();
        event.put("header", header);
        event.put("payload", payload);
        return event;
    }

    // Opens the microphone, optionally starts amplification, then runs one daemon thread that
    // reads chunks until captureActive clears or taskId changes. socket is null in local-only
    // mode; the thread then never sends and only feeds playback. Returns at once if capture
    // already runs.
    private void startAudioCapture(WebSocket socket, String currentTaskId) {
        if (captureActive.get()) return;
        // Permission is checked again because it can be withdrawn after start. A failure here
        // closes the session.
        if (
            getContext() == null ||
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            emitError("microphone_denied", "麦克风权限已关闭，请在系统设置中重新允许");
            synchronized (lock) {
                closeCurrent(false, "microphone_permission");
            }
            return;
        }

        // The first recorder may use the processed VOICE_PERFORMANCE source. If starting it
        // throws, the recorder is rebuilt with VOICE_RECOGNITION only before capture gives up.
        try {
            audioRecord = createAudioRecord(
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                true
            );
            try {
                audioRecord.startRecording();
            } catch (RuntimeException firstAttemptError) {
                releaseAudioRecord();
                audioRecord = createAudioRecord(
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    false
                );
                audioRecord.startRecording();
            }
            actualInputRoute = describeAudioRoute(audioRecord.getRoutedDevice());
            // Amplification starts only after recording works. Its own failures are reported as
            // amplification events and do not stop capture.
            if (amplificationRequested) startAudioPlayback();
        } catch (RuntimeException exception) {
            // Any failure to build or start a recorder ends the session with a microphone error.
            releaseAudioRecord();
            emitError("microphone_start_failed", "无法启动麦克风，请检查是否被其他应用占用");
            closeCurrent(false, "microphone");
            return;
        }

        // Set before the thread starts so that its loop condition holds on the first pass.
        captureActive.set(true);
        audioThread = new Thread(() -> {
            // Sized for 40 ms at the rate that actually initialised, e.g. 3840 bytes at 48000 Hz,
            // and never below 640 bytes.
            int captureChunkBytes = Math.max(640, captureSampleRate * 2 * AUDIO_CHUNK_MS / 1000);
            byte[] buffer = new byte[captureChunkBytes];
            // The taskId check makes a thread left over from a replaced session stop instead of
            // sending into the new one.
            while (captureActive.get() && currentTaskId.equals(taskId)) {
                int read;
                try {
                    AudioRecord recorder = audioRecord;
                    read = recorder == null ? -1 : recorder.read(buffer, 0, buffer.length);
                } catch (RuntimeException exception) {
                    read = -1;
                }
                // A zero or negative read, a thrown exception and a released recorder all end the
                // loop.
                if (read <= 0) break;
                // The routed input device may not be known until data flows, so it is looked up
                // again on each chunk until found.
                if (actualInputRoute.isEmpty()) {
                    AudioRecord recorder = audioRecord;
                    if (recorder != null) {
                        actualInputRoute = describeAudioRoute(recorder.getRoutedDevice());
                    }
                }
                // The input level is measured on the raw capture, before resampling or gain.
                lastInputRms = rms(buffer, read);
                if (playbackActive.get()) {
                    enqueueAmplifiedAudio(buffer, read, captureSampleRate);
                }
                long now = System.currentTimeMillis();
                // The silence and session limits apply only to caption sessions. Local
                // amplification runs until it is stopped.
                if (captionsEnabled && lastInputRms >= VOICE_RMS_THRESHOLD) lastVoiceAt = now;
                // If no chunk reaches 350 RMS for 45000 ms, the session ends gracefully with
                // finish-task.
                if (captionsEnabled && now - lastVoiceAt >= NO_SPEECH_TIMEOUT_MS) {
                    emitState("stopped", "长时间无人说话，已自动结束");
                    synchronized (lock) {
                        closeCurrent(true, "silence");
                    }
                    return;
                }
                // The limit is compared in milliseconds: 1500 seconds is 1,500,000 ms.
                if (captionsEnabled && now - startedAt >= maxSessionSeconds * 1000L) {
                    emitState("stopped", "本次字幕已到25分钟，请重新开始");
                    synchronized (lock) {
                        closeCurrent(true, "session_limit");
                    }
                    return;
                }
                if (!captionsEnabled) continue;
                // Audio is converted to the rate announced in run-task, e.g. 3840 bytes at 48000
                // Hz become 1280 bytes at 16000 Hz.
                byte[] outgoing = resamplePcm16(buffer, read, captureSampleRate, sampleRate);
                // OkHttp's send returns false once the socket is closing or its outgoing queue is
                // full. The loop then ends.
                if (socket == null || !socket.send(ByteString.of(outgoing))) break;
            }
            // Still active for this task here means the loop broke on its own rather than through
            // closeCurrent, so it is reported as an interruption.
            if (captureActive.get() && currentTaskId.equals(taskId)) {
                emitError("audio_stream_stopped", "麦克风读取中断，请重试");
                synchronized (lock) {
                    closeCurrent(false, "audio");
                }
            }
        }, "selretra-live-caption-audio");
        audioThread.setDaemon(true);
        audioThread.start();
    }

    // Tries every rate and, for each rate, every source, returning the first recorder that
    // initialises. captureSampleRate is set to the rate that worked. If none works, the last error
    // is thrown.
    private AudioRecord createAudioRecord(int channelConfig, int audioFormat, boolean includeProcessedSources) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("microphone_permission_required");
        }
        // VOICE_PERFORMANCE needs API 29. When processed sources are excluded, or on older
        // systems, only VOICE_RECOGNITION is tried.
        int[] sources = includeProcessedSources && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new int[] { MediaRecorder.AudioSource.VOICE_PERFORMANCE, MediaRecorder.AudioSource.VOICE_RECOGNITION }
            : new int[] { MediaRecorder.AudioSource.VOICE_RECOGNITION };
        // 优先尝试 48kHz 采集，失败后回退到识别采样率。
        int[] rates = this.sampleRate == CAPTURE_SAMPLE_RATE
            ? new int[] { CAPTURE_SAMPLE_RATE }
            : new int[] { CAPTURE_SAMPLE_RATE, this.sampleRate };
        RuntimeException lastError = null;
        // The built-in microphone is set as the preferred input when one is listed. Otherwise the
        // system picks the input.
        AudioDeviceInfo route = findBuiltInMicrophone();
        for (int rate : rates) {
            for (int source : sources) {
                AudioRecord candidate = null;
                try {
                    int chunkBytes = Math.max(640, rate * 2 * AUDIO_CHUNK_MS / 1000);
                    int minimumBytes = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                    // Four chunks or the platform minimum, whichever is larger: at least 15360
                    // bytes at 48000 Hz. A negative error code from getMinBufferSize loses to the
                    // chunk size.
                    int recordBufferBytes = Math.max(minimumBytes, chunkBytes * 4);
                    AudioFormat format = new AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(audioFormat)
                        .setChannelMask(channelConfig)
                        .build();
                    candidate = new AudioRecord.Builder()
                        .setAudioSource(source)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(recordBufferBytes)
                        .build();
                    if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IllegalStateException("audio_not_initialized");
                    }
                    if (route != null) candidate.setPreferredDevice(route);
                    captureSampleRate = rate;
                    return candidate;
                } catch (RuntimeException exception) {
                    lastError = exception;
                    // A failed candidate is released before the next attempt, so no native
                    // recorder is left open.
                    if (candidate != null) candidate.release();
                }
            }
        }
        throw lastError == null ? new IllegalStateException("audio_not_initialized") : lastError;
    }

    // Returns the first input of built-in microphone type. Returns null when there is no context,
    // no manager or no such device.
    private AudioDeviceInfo findBuiltInMicrophone() {
        Context context = getContext();
        if (context == null) return null;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return null;
        AudioDeviceInfo[] inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo input : inputs) {
            if (input.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) return input;
        }
        return null;
    }

    // Reads little-endian signed 16-bit samples and ignores a trailing odd byte. Samples 1000 and
    // -1000 give sqrt(1,000,000) = 1000. Empty input gives 0.
    private int rms(byte[] buffer, int length) {
        long sum = 0;
        int samples = 0;
        for (int index = 0; index + 1 < length; index += 2) {
            int sample = (short) ((buffer[index] & 0xff) | (buffer[index + 1] << 8));
            sum += sample * sample;
            samples += 1;
        }
        return samples == 0 ? 0 : (int) Math.sqrt((double) sum / samples);
    }

    // Runs on its own thread. Plays a 900 ms pulsed tone on a stereo media track that prefers the
    // given device, waits for the system to report a route, and resolves the call on the main
    // thread with route and volume details. The fields it sets are the same diagnostics that
    // getStatus reports.
    private void runHeadphoneToneTest(PluginCall call, AudioDeviceInfo device) {
        AudioTrack track = null;
        AudioManager manager = null;
        AudioFocusRequest focusRequest = null;
        try {
            requestedAudioRoute = "preferred_media:" + describeAudioRoute(device);
            actualAudioRoute = "";
            amplificationError = "";
            preferredRouteAccepted = false;
            routeCompatibilityMode = false;
            lastAudioWriteResult = 0;
            lastPlaybackHeadPosition = 0;
            manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("audio_manager_unavailable");
            }
            // Normal mode with speakerphone off, so the system is not asked to force output to the
            // loudspeaker.
            manager.setMode(AudioManager.MODE_NORMAL);
            manager.setSpeakerphoneOn(false);
            final int testMediaVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            final int testMediaVolumeMax = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            // Transient focus with an empty listener. The finally block abandons it.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusChange -> {}, mainHandler)
                .setAcceptsDelayedFocusGain(false)
                .build();
            if (manager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new IllegalStateException("audio_focus_denied");
            }
            int minimumBufferBytes = AudioTrack.getMinBufferSize(
                PLAYBACK_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            );
            // An 880 Hz tone at 0.18 of full scale for 900 ms: 43200 frames, which is 172800
            // bytes.
            byte[] tone = createStereoTone(PLAYBACK_SAMPLE_RATE, 880.0, 900, 0.18f);
            // The larger of the platform minimum and 23040 bytes. The whole tone is still written
            // in one blocking call.
            int bufferBytes = Math.max(minimumBufferBytes, PLAYBACK_SAMPLE_RATE * 2 * 2 * AUDIO_TEST_BUFFER_MS / 1000);
            track = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(PLAYBACK_SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("audio_track_not_initialized");
            }
            // setPreferredDevice only records a preference. Whether the system followed it is
            // checked by polling getRoutedDevice below.
            boolean accepted = track.setPreferredDevice(device);
            preferredRouteAccepted = accepted;
            track.setVolume(1f);
            track.play();
            // A blocking write returns only after every byte is queued, so a shorter result is a
            // failure. Negative results are error codes and go into the message.
            int written = track.write(tone, 0, tone.length, AudioTrack.WRITE_BLOCKING);
            lastAudioWriteResult = written;
            if (written != tone.length) {
                throw new IllegalStateException(written < 0 ? "audio_write_" + written : "audio_short_write");
            }

            long deadline = System.currentTimeMillis() + AUDIO_ROUTE_CONFIRM_TIMEOUT_MS;
            AudioDeviceInfo routed = null;
            int headPosition = 0;
            // Polls every 50 ms for at most 3500 ms, sampling the head position along the way for
            // the compatibility check.
            while (System.currentTimeMillis() <= deadline) {
                routed = track.getRoutedDevice();
                headPosition = track.getPlaybackHeadPosition();
                if (routed != null) break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // 未拿到路由设备但系统仍暴露耳机输出时，改用系统媒体默认路由重试。
            if (routed == null && findHeadphoneOutput() != null) {
                // The retry pauses and flushes the first tone, clears the preferred device and
                // plays the tone again. This time head movement alone also ends the wait, and
                // accepted is reported as false.
                try {
                    track.pause();
                    track.flush();
                    track.setPreferredDevice(null);
                    preferredRouteAccepted = false;
                    routeCompatibilityMode = true;
                    requestedAudioRoute = "system_media:" + describeAudioRoute(device);
                    track.play();
                    written = track.write(tone, 0, tone.length, AudioTrack.WRITE_BLOCKING);
                    lastAudioWriteResult = written;
                    if (written != tone.length) {
                        throw new IllegalStateException(
                            written < 0 ? "audio_write_" + written : "audio_short_write"
                        );
                    }
                    long fallbackDeadline =
                        System.currentTimeMillis() + AUDIO_ROUTE_CONFIRM_TIMEOUT_MS;
                    while (System.currentTimeMillis() <= fallbackDeadline) {
                        routed = track.getRoutedDevice();
                        headPosition = track.getPlaybackHeadPosition();
                        if (routed != null || headPosition > 0) break;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("system_media_fallback_failed", exception);
                }
                accepted = false;
            }
            // Compatibility mode is accepted only when no route was ever reported, the head moved
            // and a headphone is still listed. The route is then labelled with the intended
            // device.
            boolean compatibilityAccepted =
                routed == null && headPosition > 0 && findHeadphoneOutput() != null;
            if (compatibilityAccepted) {
                actualAudioRoute = "system_media_compat:" + describeAudioRoute(device);
            } else {
                actualAudioRoute = describeAudioRoute(routed);
            }
            routeCompatibilityMode = compatibilityAccepted;
            lastPlaybackHeadPosition = headPosition;
            JSObject result = new JSObject();
            result.put("played", true);
            result.put("requestedRoute", requestedAudioRoute);
            result.put("actualRoute", actualAudioRoute);
            result.put("preferredRouteAccepted", accepted);
            result.put("routeCompatibilityMode", compatibilityAccepted);
            result.put("writeResult", written);
            result.put("toneBytes", tone.length);
            result.put("playbackHeadPosition", headPosition);
            result.put("mediaVolume", testMediaVolume);
            result.put("mediaVolumeMax", testMediaVolumeMax);
            // True if the routed device ranks as a headphone or the compatibility path accepted
            // the output.
            result.put("headphoneRoute", isHeadphoneOutput(routed) || compatibilityAccepted);
            mainHandler.post(() -> call.resolve(result));
        } catch (RuntimeException exception) {
            // The error is the class name plus the message, e.g.
            // "IllegalStateException:audio_focus_denied", and is also kept for getStatus.
            String error = exception.getClass().getSimpleName() + ":" + safe(exception.getMessage());
            amplificationError = error;
            mainHandler.post(() -> call.reject("耳机测试音播放失败：" + error));
        } finally {
            // stop may throw on a track that never played. Release and the focus abandon still
            // run.
            if (track != null) {
                try {
                    track.stop();
                } catch (RuntimeException ignored) {
                }
                track.release();
            }
            if (manager != null && focusRequest != null) {
                try {
                    manager.abandonAudioFocusRequest(focusRequest);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    // Builds interleaved stereo 16-bit PCM with the same sample in both channels, 4 bytes per
    // frame. The fade covers 10 ms at each end, 480 frames at 48000 Hz.
    private byte[] createStereoTone(int rate, double frequency, int milliseconds, float amplitude) {
        int frameCount = Math.max(1, rate * milliseconds / 1000);
        byte[] output = new byte[frameCount * 2 * 2];
        int fadeFrames = Math.max(1, rate / 100);
        for (int index = 0; index < frameCount; index += 1) {
            double fade = 1d;
            if (index < fadeFrames) fade = index / (double) fadeFrames;
            // Over the last fadeFrames the fade falls to 0 at the final frame. min keeps the lower
            // of fade-in and fade-out when the tone is shorter than two fades.
            if (index >= frameCount - fadeFrames) {
                fade = Math.min(fade, (frameCount - index - 1) / (double) fadeFrames);
            }
            // 约每 1/6 秒交替开关形成脉冲，首尾淡入淡出。
            double pulse = ((index / (rate / 6)) % 2 == 0) ? 1d : 0d;
            // With amplitude 0.18, peaks reach about 5898.
            double value = Math.sin(2.0 * Math.PI * frequency * index / rate)
                * Short.MAX_VALUE * amplitude * Math.max(0d, fade) * pulse;
            short sample = (short) Math.round(value);
            int offset = index * 4;
            writePcm16(output, offset, sample);
            writePcm16(output, offset + 2, sample);
        }
        return output;
    }

    // Returns the highest-ranked headphone-like output; on a tie the first listed wins. A score of
    // 0 is never chosen, so null means no headphone.
    private AudioDeviceInfo findHeadphoneOutput() {
        if (getContext() == null) return null;
        AudioManager manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return null;
        AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        AudioDeviceInfo best = null;
        int bestScore = 0;
        for (AudioDeviceInfo output : outputs) {
            int score = headphoneOutputRank(output);
            if (score > bestScore) {
                best = output;
                bestScore = score;
            }
        }
        return best;
    }

    // Ranks A2DP above hearing aid, LE headset, wired and USB outputs. Types from newer APIs count
    // only on those versions. Bluetooth SCO, the built-in speaker and every other type get 0.
    private int headphoneOutputRank(AudioDeviceInfo output) {
        if (output == null) return 0;
        int type = output.getType();
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return 50;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && type == AudioDeviceInfo.TYPE_HEARING_AID) return 48;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 45;
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) return 40;
        if (type == AudioDeviceInfo.TYPE_USB_HEADSET) return 35;
        return 0;
    }

    private boolean isHeadphoneOutput(AudioDeviceInfo output) {
        return headphoneOutputRank(output) > 0;
    }

    // Builds the amplification track and its playback thread. With no headphone it never plays, so
    // nothing is sent to the loudspeaker. Failures release whatever was built and are reported as
    // amplification events, while capture and captions continue.
    private void startAudioPlayback() {
        AudioDeviceInfo headphone = findHeadphoneOutput();
        if (headphone == null) {
            amplificationError = "media_headphone_unavailable";
            emitAmplification(false, "请先连接耳机并开启媒体音频，手机不会外放扩音");
            return;
        }
        requestedAudioRoute = "preferred_media:" + describeAudioRoute(headphone);
        // 40 ms of mono 16-bit at 48000 Hz: the larger of 1920 and 3840, so 3840 bytes.
        int chunkBytes = Math.max(
            PLAYBACK_SAMPLE_RATE * AUDIO_CHUNK_MS / 1000,
            PLAYBACK_SAMPLE_RATE * 2 * AUDIO_CHUNK_MS / 1000
        );
        // Six chunks (23040 bytes) or the platform minimum, the same depth as the playback queue.
        int bufferBytes = Math.max(
            AudioTrack.getMinBufferSize(
                PLAYBACK_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ),
            chunkBytes * 6
        );
        try {
            playbackAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (playbackAudioManager == null) {
                throw new IllegalStateException("audio_manager_unavailable");
            }
            playbackAudioManager.setMode(AudioManager.MODE_NORMAL);
            // 关闭免提外放。
            playbackAudioManager.setSpeakerphoneOn(false);
            // The media volume is read once here. confirmHeadphoneRoute uses it to warn when it is
            // 0.
            mediaVolume = playbackAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mediaVolumeMax = playbackAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            // Focus changes are delivered to playbackFocusListener on the main thread.
            playbackFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(playbackFocusListener, mainHandler)
                .setAcceptsDelayedFocusGain(false)
                .build();
            if (
                playbackAudioManager.requestAudioFocus(playbackFocusRequest) !=
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                throw new IllegalStateException("audio_focus_denied");
            }
            audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(PLAYBACK_SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("audio_track_not_initialized");
            }
            // This is only a preference. The route is confirmed in confirmHeadphoneRoute before
            // any live audio is written.
            preferredRouteAccepted = audioTrack.setPreferredDevice(headphone);
            routeCompatibilityMode = false;
            audioTrack.setVolume(1f);
            // Called on the main thread when the route changes. Before confirmation only the route
            // text is updated; after it, a non-headphone route stops amplification.
            playbackRoutingListener = routedDevice -> {
                if (!(routedDevice instanceof AudioTrack)) return;
                AudioDeviceInfo routed = ((AudioTrack) routedDevice).getRoutedDevice();
                actualAudioRoute = describeAudioRoute(routed);
                if (
                    amplificationConfirmed.get() &&
                    routed != null &&
                    !isHeadphoneOutput(routed)
                ) {
                    failAudioPlayback("route_changed", "耳机连接已变化，扩音已停止");
                }
            };
            audioTrack.addOnRoutingChangedListener(playbackRoutingListener, mainHandler);
            audioTrack.play();
            // Leftover chunks are dropped before the flag lets the capture thread enqueue again.
            playbackQueue.clear();
            playbackActive.set(true);
            amplificationConfirmed.set(false);
            // The thread first writes silence until a headphone route is confirmed and only then
            // takes queued chunks. take blocks until data arrives or releaseAudioPlayback
            // interrupts it.
            playbackThread = new Thread(() -> {
                AudioTrack playbackForThread = audioTrack;
                if (
                    playbackForThread == null ||
                    !confirmHeadphoneRoute(playbackForThread, chunkBytes)
                ) {
                    return;
                }
                while (playbackActive.get()) {
                    try {
                        byte[] frame = playbackQueue.take();
                        // Read again on each pass, because releaseAudioPlayback nulls the field
                        // before releasing the track.
                        AudioTrack activeTrack = audioTrack;
                        if (activeTrack == null) break;
                        int written = activeTrack.write(frame, 0, frame.length, AudioTrack.WRITE_BLOCKING);
                        lastAudioWriteResult = written;
                        if (written != frame.length) {
                            failAudioPlayback(
                                written < 0 ? "audio_write_" + written : "audio_short_write",
                                "耳机音频写入失败，字幕仍可继续使用"
                            );
                            break;
                        }
                        // Mono 16-bit audio has 2 bytes per frame, so 3840 bytes add 1920 frames.
                        playbackFramesWritten += written / 2L;
                        lastPlaybackHeadPosition = activeTrack.getPlaybackHeadPosition();
                        AudioDeviceInfo routed = activeTrack.getRoutedDevice();
                        actualAudioRoute = describeAudioRoute(routed);
                        // A null route is tolerated. Only a known non-headphone device stops
                        // playback.
                        if (routed != null && !isHeadphoneOutput(routed)) {
                            failAudioPlayback(
                                "unexpected_route",
                                "未能保持耳机播放，已停止扩音以避免手机外放"
                            );
                            break;
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (RuntimeException exception) {
                        failAudioPlayback("audio_playback_exception", "耳机扩音中断，字幕仍可继续使用");
                        break;
                    }
                }
            }, "selretra-live-caption-playback");
            playbackThread.setDaemon(true);
            playbackThread.start();
        } catch (RuntimeException exception) {
            amplificationError = exception.getClass().getSimpleName() + ":" + safe(exception.getMessage());
            releaseAudioPlayback();
            emitAmplification(false, "耳机扩音启动失败，字幕仍可继续使用");
        }
    }

    // Writes 40 ms chunks of silence and returns true as soon as audio is shown to reach
    // headphones. A reported headphone route confirms at once, and a non-headphone route fails at
    // once. After 700 ms with no route, the preferred device is cleared. At least 700 ms later,
    // head movement is accepted as compatibility output. The attempt fails at 3500 ms.
    private boolean confirmHeadphoneRoute(AudioTrack track, int chunkBytes) {
        byte[] silentChunk = new byte[chunkBytes];
        long confirmStartedAt = System.currentTimeMillis();
        long deadline = confirmStartedAt + AUDIO_ROUTE_CONFIRM_TIMEOUT_MS;
        long compatibilityStartedAt = 0;
        while (playbackActive.get() && System.currentTimeMillis() <= deadline) {
            int written;
            try {
                written = track.write(
                    silentChunk,
                    0,
                    silentChunk.length,
                    AudioTrack.WRITE_BLOCKING
                );
            } catch (RuntimeException exception) {
                failAudioPlayback(
                    "audio_write_exception",
                    "耳机音频通道建立失败，字幕仍可继续使用"
                );
                return false;
            }
            // Same short-write rule as the live loop: a blocking write shorter than the chunk is a
            // failure.
            lastAudioWriteResult = written;
            if (written != silentChunk.length) {
                failAudioPlayback(
                    written < 0 ? "audio_write_" + written : "audio_short_write",
                    "耳机音频写入失败，字幕仍可继续使用"
                );
                return false;
            }
            AudioDeviceInfo routed = track.getRoutedDevice();
            actualAudioRoute = describeAudioRoute(routed);
            if (routed != null) {
                if (!isHeadphoneOutput(routed)) {
                    failAudioPlayback(
                        "unexpected_route",
                        "声音未路由到耳机，已停止扩音以避免手机外放"
                    );
                    return false;
                }
                amplificationError = "";
                amplificationConfirmed.set(true);
                CharSequence productName = routed.getProductName();
                String name = productName == null ? "耳机" : productName.toString();
                String message = "声音已同步到" + name;
                // Warns when the volume read at start was 0.
                if (mediaVolume == 0) {
                    message += "，当前媒体音量为0，请按音量键调高";
                }
                emitAmplification(true, message);
                return true;
            }
            int headPosition = track.getPlaybackHeadPosition();
            lastPlaybackHeadPosition = headPosition;
            long now = System.currentTimeMillis();
            // Runs at most once, because compatibilityStartedAt stays non-zero afterwards.
            // continue skips the sleep so the next chunk is written at once.
            if (
                compatibilityStartedAt == 0 &&
                now - confirmStartedAt >= AUDIO_ROUTE_COMPATIBILITY_GRACE_MS &&
                findHeadphoneOutput() != null
            ) {
                try {
                    track.setPreferredDevice(null);
                    preferredRouteAccepted = false;
                    routeCompatibilityMode = true;
                    // Either prefix is stripped before system_media: is added, so prefixes never
                    // stack.
                    requestedAudioRoute = "system_media:" + requestedAudioRoute
                        .replace("preferred_media:", "")
                        .replace("system_media:", "");
                    compatibilityStartedAt = now;
                    continue;
                } catch (RuntimeException ignored) {
                }
            }
            // 兼容路由下拿不到设备时，以播放头推进作为已输出的依据。
            if (
                compatibilityStartedAt > 0 &&
                headPosition > 0 &&
                now - compatibilityStartedAt >= AUDIO_ROUTE_COMPATIBILITY_GRACE_MS &&
                findHeadphoneOutput() != null
            ) {
                routeCompatibilityMode = true;
                actualAudioRoute = "system_media_compat:" + requestedAudioRoute
                    .replace("system_media:", "");
                amplificationError = "";
                amplificationConfirmed.set(true);
                emitAmplification(true, "耳机扩音已通过系统媒体兼容路由开启");
                return true;
            }
            // The blocking writes already pace the loop; this adds 50 ms between checks.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A loop ended by a stop or by a replacing session is no timeout of this track.
        if (!playbackActive.get() || audioTrack != track) return false;
        failAudioPlayback(
            "route_confirmation_timeout",
            "耳机媒体通道建立超时，请确认已开启媒体音频"
        );
        return false;
    }

    // Records the code at once but posts the release and the event to the main thread, where the
    // focus and routing callbacks also run. The calling thread returns without releasing the track
    // itself.
    private void failAudioPlayback(String code, String message) {
        amplificationError = safe(code);
        mainHandler.post(() -> {
            releaseAudioPlayback();
            emitAmplification(false, message);
        });
    }

    // Called from the capture thread. Resamples to 48000 Hz, multiplies by the gain and saturates
    // to 16 bits: at gain 5 a sample of 10000 becomes 32767 instead of wrapping.
    private void enqueueAmplifiedAudio(byte[] source, int length, int inputRate) {
        byte[] resampled = resamplePcm16(source, length, inputRate, PLAYBACK_SAMPLE_RATE);
        byte[] amplified = new byte[resampled.length];
        for (int index = 0; index + 1 < resampled.length; index += 2) {
            short sample = readPcm16(resampled, index);
            int boosted = Math.round(sample * amplificationGain);
            int bounded = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, boosted));
            amplified[index] = (byte) (bounded & 0xff);
            amplified[index + 1] = (byte) ((bounded >> 8) & 0xff);
        }
        lastPlaybackRms = rms(amplified, amplified.length);
        // When the queue is full, the oldest chunk is removed and the new one added, so playback
        // keeps the newest audio.
        if (!playbackQueue.offer(amplified)) {
            playbackQueue.poll();
            playbackQueue.offer(amplified);
        }
    }

    // Converts mono little-endian 16-bit PCM between rates. Equal or invalid rates copy the whole
    // frames unchanged. An odd trailing byte is always dropped.
    private byte[] resamplePcm16(byte[] source, int length, int inputRate, int outputRate) {
        int inputFrames = Math.max(0, Math.min(source.length, length) / 2);
        if (inputFrames == 0) return new byte[0];
        if (inputRate <= 0 || outputRate <= 0 || inputRate == outputRate) {
            byte[] direct = new byte[inputFrames * 2];
            System.arraycopy(source, 0, direct, 0, direct.length);
            return direct;
        }

        // 整数倍降采样时取块平均；其它情况用线性插值。
        if (inputRate > outputRate && inputRate % outputRate == 0) {
            // From 48000 to 16000 the factor is 3, so 1920 input frames give 640 outputs, each the
            // mean of three samples truncated toward zero. Input frames left over short of a full
            // block are dropped.
            int factor = inputRate / outputRate;
            int outputFrames = inputFrames / factor;
            byte[] decimated = new byte[outputFrames * 2];
            for (int output = 0; output < outputFrames; output += 1) {
                int firstInput = output * factor;
                long sum = 0;
                for (int sample = 0; sample < factor; sample += 1) {
                    sum += readPcm16(source, (firstInput + sample) * 2);
                }
                writePcm16(decimated, output * 2, (short) (sum / factor));
            }
            return decimated;
        }

        // Linear interpolation, e.g. 16000 to 48000 turns 640 frames into 1920. Output 1 reads
        // source index 0.333 and mixes frames 0 and 1 two to one. Near the end, high is capped at
        // the last frame.
        int outputFrames = Math.max(1, (int) ((long) inputFrames * outputRate / inputRate));
        byte[] resampled = new byte[outputFrames * 2];
        for (int output = 0; output < outputFrames; output += 1) {
            double sourceIndex = output * (double) inputRate / outputRate;
            int low = Math.min(inputFrames - 1, (int) sourceIndex);
            int high = Math.min(inputFrames - 1, low + 1);
            double weight = sourceIndex - low;
            double sample = readPcm16(source, low * 2) * (1d - weight)
                + readPcm16(source, high * 2) * weight;
            writePcm16(resampled, output * 2, (short) Math.round(sample));
        }
        return resampled;
    }

    // Little-endian: the low byte is masked, and the high byte is sign-extended through the shift
    // and the cast.
    private short readPcm16(byte[] buffer, int index) {
        return (short) ((buffer[index] & 0xff) | (buffer[index + 1] << 8));
    }

    private void writePcm16(byte[] buffer, int index, short value) {
        buffer[index] = (byte) (value & 0xff);
        buffer[index + 1] = (byte) ((value >> 8) & 0xff);
    }

    // Formats a device as type:name:id, e.g. "wired_headset::7" for an unnamed wired headset. A
    // null device gives the empty string, which callers treat as an unknown route.
    private String describeAudioRoute(AudioDeviceInfo device) {
        if (device == null) return "";
        CharSequence productName = device.getProductName();
        return audioDeviceTypeName(device.getType()) + ":" +
            (productName == null ? "" : productName.toString()) + ":" +
            device.getId();
    }

    // Unlisted types fall back to "type_" plus the number.
    private String audioDeviceTypeName(int type) {
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return "bluetooth_a2dp";
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return "bluetooth_sco";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) return "ble_headset";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && type == AudioDeviceInfo.TYPE_HEARING_AID) return "hearing_aid";
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) return "wired_headphones";
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) return "wired_headset";
        if (type == AudioDeviceInfo.TYPE_USB_HEADSET) return "usb_headset";
        if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) return "built_in_mic";
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "built_in_speaker";
        return "type_" + type;
    }

    // Safe to call repeatedly because each resource field is nulled before its release, so a
    // second call finds nothing. The flags are cleared first so the capture thread stops enqueuing
    // and the playback loop exits. The interrupt wakes that loop from take.
    private void releaseAudioPlayback() {
        playbackActive.set(false);
        amplificationConfirmed.set(false);
        routeCompatibilityMode = false;
        playbackQueue.clear();
        Thread thread = playbackThread;
        playbackThread = null;
        if (thread != null) thread.interrupt();
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track != null) {
            // The routing listener is removed before the track is paused and released.
            AudioRouting.OnRoutingChangedListener listener = playbackRoutingListener;
            playbackRoutingListener = null;
            if (listener != null) {
                try {
                    track.removeOnRoutingChangedListener(listener);
                } catch (RuntimeException ignored) {
                }
            }
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (RuntimeException ignored) {
            }
            track.release();
        }
        AudioManager manager = playbackAudioManager;
        AudioFocusRequest focusRequest = playbackFocusRequest;
        playbackAudioManager = null;
        playbackFocusRequest = null;
        if (manager != null && focusRequest != null) {
            try {
                manager.abandonAudioFocusRequest(focusRequest);
            } catch (RuntimeException ignored) {
            }
            try {
                // The mode is set back only when a focus request was held, that is, when setup got
                // past requesting focus.
                manager.setMode(AudioManager.MODE_NORMAL);
            } catch (RuntimeException ignored) {
            }
        }
    }

    // Tears down the current session. Stops capture and playback, then closes the socket either at
    // once or, for a graceful stop of a started task, after finish-task and a delay.
    private void closeCurrent(boolean sendFinish, String reason) {
        // Returns early only when a stop is already under way and both the socket and the recorder
        // are gone. A pending finish-task close keeps webSocket set, so a call during that wait
        // still proceeds.
        if (stopping && webSocket == null && audioRecord == null) return;
        stopping = true;
        captureActive.set(false);
        releaseAudioPlayback();
        releaseAudioRecord();
        WebSocket socketToClose = webSocket;
        // finish-task only applies after task-started. Before that, the socket is closed directly.
        boolean shouldFinish = sendFinish && socketToClose != null && taskStarted;
        if (shouldFinish) {
            try {
                socketToClose.send(finishTaskPayload().toString());
                // 发送 finish-task 后延迟关闭连接；语音输入场景等待更久。
                long finishTimeoutMs = "health_assistant_dictation".equals(sessionPurpose)
                    ? 5000
                    : 1200;
                // The delayed close acts only if the same socket is still current, so a session
                // created meanwhile keeps its own socket. stopping stays true until this runs.
                mainHandler.postDelayed(() -> {
                    synchronized (lock) {
                        if (webSocket == socketToClose) {
                            socketToClose.close(1000, reason);
                            webSocket = null;
                            taskStarted = false;
                            stopping = false;
                        }
                    }
                }, finishTimeoutMs);
            } catch (JSONException exception) {
                // If the message cannot be built, the socket is cancelled at once.
                socketToClose.cancel();
                webSocket = null;
            }
        } else if (socketToClose != null) {
            socketToClose.close(1000, reason);
            webSocket = null;
        }
        // With no finish pending, the session flags are reset now. Otherwise the delayed task
        // resets them.
        if (!shouldFinish) {
            taskStarted = false;
            stopping = false;
        }
        keepScreenOn(false);
        // Emitted on every call, including the replacement and failure paths.
        emitState(
            "stopped",
            "health_assistant_dictation".equals(sessionPurpose)
                ? "语音输入已结束"
                : captionsEnabled
                    ? "字幕已停止"
                    : "耳机扩音已停止"
        );
    }

    // The field is nulled before stop, so the capture thread sees null on its next read and ends.
    // stop may throw on a recorder that never started; release still runs.
    private void releaseAudioRecord() {
        AudioRecord recorder = audioRecord;
        audioRecord = null;
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
        }
        recorder.release();
    }

    // Window flags are changed on the main thread, so the change is posted. It does nothing when
    // no activity is attached.
    private void keepScreenOn(boolean enabled) {
        mainHandler.post(() -> {
            if (getActivity() == null) return;
            if (enabled) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    // Every event carries the session purpose, so listeners for different features can filter.
    private void emitState(String state, String message) {
        JSObject data = new JSObject();
        data.put("state", state);
        data.put("message", message);
        data.put("purpose", sessionPurpose);
        notifyOnMain("state", data);
    }

    private void emitError(String code, String message) {
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("message", message);
        data.put("purpose", sessionPurpose);
        notifyOnMain("error", data);
    }

    private void emitAmplification(boolean active, String message) {
        JSObject data = new JSObject();
        data.put("active", active);
        data.put("message", message);
        data.put("purpose", sessionPurpose);
        notifyOnMain("amplification", data);
    }

    // Listeners are always notified on the main thread, whichever thread produced the event.
    private void notifyOnMain(String eventName, JSObject data) {
        mainHandler.post(() -> notifyListeners(eventName, data));
    }

    // A null value falls to min, so clamp(null, 200, 6000) is 200.
    private int clamp(Integer value, int min, int max) {
        int raw = value == null ? min : value;
        return Math.max(min, Math.min(max, raw));
    }

    // Null becomes empty and whitespace is trimmed, so the isEmpty checks also cover missing
    // options.
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    // Closes any session without finish-task, then shuts down the HTTP client's executor and
    // connection pool. The client is not usable for new sockets after this.
    @Override
    protected void handleOnDestroy() {
        synchronized (lock) {
            closeCurrent(false, "destroyed");
        }
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        super.handleOnDestroy();
    }

    // One listener per socket, bound to the task id that was current when the socket was opened.
    // The callbacks check first whether it still belongs to the live session.
    private final class CaptionSocketListener extends WebSocketListener {
        private final String ownTaskId;

        private CaptionSocketListener(String ownTaskId) {
            this.ownTaskId = ownTaskId;
        }

        /**
         * Current means the ids match and a socket is still held. Once closeCurrent clears
         * webSocket, late events are ignored.
         */
        private boolean isCurrent() {
            synchronized (lock) {
                return ownTaskId.equals(taskId) && webSocket != null;
            }
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            // A socket that opens after its session was replaced is cancelled without sending
            // anything.
            if (!isCurrent()) {
                socket.cancel();
                return;
            }
            try {
                // run-task is sent as soon as the socket opens. Audio waits for task-started.
                socket.send(runTaskPayload().toString());
            } catch (JSONException exception) {
                emitError("task_payload_failed", "无法启动实时字幕");
                synchronized (lock) {
                    closeCurrent(false, "payload");
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!isCurrent()) return;
            try {
                JSONObject event = new JSONObject(text);
                // The event type is read from header.event. A missing header gives an empty
                // action, which matches none of the cases.
                String action = event.optJSONObject("header") == null
                    ? ""
                    : event.optJSONObject("header").optString("event", "");
                // Checked again under the lock because a stop may have begun since the first
                // check. Capture starts with this socket as its send target.
                if ("task-started".equals(action)) {
                    synchronized (lock) {
                        if (!isCurrent() || stopping) return;
                        taskStarted = true;
                        startAudioCapture(socket, ownTaskId);
                        // A microphone that could not start has already closed the session.
                        if (!captureActive.get()) return;
                    }
                    emitState("listening", "正在听，45秒无人说话会自动结束");
                    return;
                }
                if ("result-generated".equals(action)) {
                    JSONObject payload = event.optJSONObject("payload");
                    JSONObject output = payload == null ? null : payload.optJSONObject("output");
                    JSONObject sentence = output == null ? null : output.optJSONObject("sentence");
                    // Heartbeat sentences and empty text are dropped.
                    if (sentence == null || sentence.optBoolean("heartbeat", false)) return;
                    String textValue = sentence.optString("text", "").trim();
                    if (textValue.isEmpty()) return;
                    JSObject result = new JSObject();
                    result.put("text", textValue);
                    // final follows sentence_end, so partial results carry false.
                    result.put("final", sentence.optBoolean("sentence_end", false));
                    result.put("purpose", sessionPurpose);
                    result.put("beginTime", sentence.optLong("begin_time", 0));
                    // A JSON null end_time is passed on as null, not 0.
                    result.put("endTime", sentence.isNull("end_time") ? null : Long.valueOf(sentence.optLong("end_time", 0)));
                    notifyOnMain("caption", result);
                    return;
                }
                // The task is over, so the socket is closed without another finish-task.
                if ("task-finished".equals(action)) {
                    synchronized (lock) {
                        closeCurrent(false, "finished");
                    }
                    return;
                }
                // Uses the header's error_message when present and a generic message otherwise.
                if ("task-failed".equals(action)) {
                    String message = event.optJSONObject("header") == null
                        ? "识别服务暂时不可用"
                        : event.optJSONObject("header").optString("error_message", "识别服务暂时不可用");
                    emitError("task_failed", message);
                    synchronized (lock) {
                        closeCurrent(false, "failed");
                    }
                }
            } catch (JSONException exception) {
                // An unparseable message is reported, but the session keeps running.
                emitError("invalid_provider_event", "收到无法识别的字幕数据");
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable throwable, Response response) {
            // Failures of replaced sockets are ignored without an event.
            if (!isCurrent()) return;
            emitError("websocket_failed", "实时字幕连接中断，请重试");
            synchronized (lock) {
                closeCurrent(false, "network");
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            synchronized (lock) {
                // Only a close of the socket the session still holds ends it. A socket that
                // closeCurrent or the delayed finish-task close already let go needs no second
                // shutdown.
                if (ownTaskId.equals(taskId) && webSocket == socket) closeCurrent(false, "closed");
            }
        }
    }
}
