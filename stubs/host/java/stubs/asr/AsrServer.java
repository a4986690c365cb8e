package stubs.asr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Locale;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech-recognition server that LiveCaptionPlugin streams the microphone to,
 * which can't be had here: a websocket server over TLS on 127.0.0.1 (MockWebServer with a
 * certificate of its own) that speaks the plugin's messages: run-task → task-started, binary
 * 16-bit mono PCM at the task's sample rate, result-generated sentences, finish-task →
 * task-finished, and task-failed when the Bearer token is not the one it was started with. Its
 * captions are computed from the audio: each sentence is a run of voiced 40 ms frames, closed by
 * max_sentence_silence of silent frames or by finish-task, and its text tells how many frames
 * were voiced, their mean level and their pitch from zero crossings; times are in ms from the
 * byte counts.
 */
public final class AsrServer {
    /** RMS of a frame, on the 0–32767 scale, from which it counts as voiced. */
    static final int VOICE_RMS = 350;
    static final int FRAME_MS = 40;

    private final String token;
    private final HeldCertificate certificate = new HeldCertificate.Builder()
        .commonName("asr stand-in")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost")
        .build();
    private final MockWebServer server = new MockWebServer();

    public AsrServer(String token) {
        this.token = token;
    }

    /** Starts listening; returns the wss:// URL to hand to LiveCaption.start. */
    public String start() throws Exception {
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session(request.getHeader("Authorization")));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "wss://127.0.0.1:" + server.getPort() + "/asr";
    }

    /**
     * The phone's part: makes this JVM's default trust (javax.net.ssl.trustStore, which OkHttp's
     * platform trust manager reads when a client is built) trust only this server's certificate.
     * Call it before the plugin builds its OkHttpClient.
     */
    public void trustInJvm() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("asr-stand-in", certificate.certificate());
        File file = File.createTempFile("asr-trust", ".p12");
        file.deleteOnExit();
        char[] password = "asr-stand-in".toCharArray();
        try (OutputStream output = new FileOutputStream(file)) {
            store.store(output, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    /** One websocket connection: one recognition task. */
    private final class Session extends WebSocketListener {
        private final String authorization;
        private String taskId = "";
        private boolean started;
        private int sampleRate = 16000;
        private int maxSilenceMs = 800;
        private ByteString carry = ByteString.EMPTY;
        private long samples;
        // The open sentence, if voicedFrames > 0.
        private long beginSample;
        private long endSample;
        private int voicedFrames;
        private long levelSum;
        private long crossings;
        private int silentFrames;

        Session(String authorization) {
            this.authorization = authorization;
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject header = new JSONObject(text).getJSONObject("header");
                String action = header.optString("action");
                if ("run-task".equals(action)) {
                    taskId = header.optString("task_id");
                    if (!("Bearer " + token).equals(authorization)) {
                        JSONObject failed = event("task-failed");
                        failed.getJSONObject("header").put("error_code", "InvalidToken")
                            .put("error_message", "token not accepted");
                        socket.send(failed.toString());
                        return;
                    }
                    JSONObject parameters = new JSONObject(text).getJSONObject("payload").optJSONObject("parameters");
                    if (parameters != null) {
                        sampleRate = parameters.optInt("sample_rate", sampleRate);
                        maxSilenceMs = parameters.optInt("max_sentence_silence", maxSilenceMs);
                    }
                    started = true;
                    socket.send(event("task-started").toString());
                } else if ("finish-task".equals(action) && started) {
                    if (voicedFrames > 0) sendSentence(socket, true);
                    started = false;
                    socket.send(event("task-finished").toString());
                }
            } catch (JSONException error) {
                socket.close(1003, "bad event");
            }
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            if (!started) return;
            int frameBytes = sampleRate * FRAME_MS / 1000 * 2;
            ByteString all = carry.size() == 0 ? bytes : new Buffer().write(carry).write(bytes).readByteString();
            int offset = 0;
            try {
                for (; offset + frameBytes <= all.size(); offset += frameBytes) frame(socket, all.substring(offset, offset + frameBytes));
            } catch (JSONException error) {
                socket.close(1011, "encode failed");
            }
            carry = all.substring(offset);
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        /** One 40 ms frame of little-endian 16-bit samples. */
        private void frame(WebSocket socket, ByteString frame) throws JSONException {
            int count = frame.size() / 2;
            double squares = 0;
            int frameCrossings = 0;
            int previous = 0;
            for (int i = 0; i < count; i++) {
                int sample = (short) ((frame.getByte(2 * i) & 0xff) | (frame.getByte(2 * i + 1) << 8));
                squares += (double) sample * sample;
                if (i > 0 && (sample >= 0) != (previous >= 0)) frameCrossings++;
                previous = sample;
            }
            int rms = (int) Math.round(Math.sqrt(squares / count));
            long frameStart = samples;
            samples += count;
            if (rms >= VOICE_RMS) {
                if (voicedFrames == 0) beginSample = frameStart;
                endSample = samples;
                voicedFrames++;
                levelSum += rms;
                crossings += frameCrossings;
                silentFrames = 0;
                if (voicedFrames % 10 == 0) sendSentence(socket, false);
            } else if (voicedFrames > 0 && ++silentFrames * FRAME_MS >= maxSilenceMs) {
                sendSentence(socket, true);
            }
        }

        private void sendSentence(WebSocket socket, boolean end) throws JSONException {
            long voicedSamples = (long) voicedFrames * sampleRate * FRAME_MS / 1000;
            long hertz = Math.round(crossings * sampleRate / 2.0 / voicedSamples);
            String text = String.format(Locale.ROOT, "%d voiced frames (%d ms), level %d, about %d Hz",
                voicedFrames, voicedFrames * FRAME_MS, levelSum / voicedFrames, hertz);
            JSONObject sentence = new JSONObject()
                .put("begin_time", beginSample * 1000 / sampleRate)
                .put("end_time", end ? (Object) (endSample * 1000 / sampleRate) : JSONObject.NULL)
                .put("text", text)
                .put("sentence_end", end);
            socket.send(event("result-generated")
                .put("payload", new JSONObject().put("output", new JSONObject().put("sentence", sentence)))
                .toString());
            if (end) {
                voicedFrames = 0;
                levelSum = 0;
                crossings = 0;
                silentFrames = 0;
            }
        }

        private JSONObject event(String name) throws JSONException {
            return new JSONObject().put("header", header(name)).put("payload", new JSONObject());
        }

        private JSONObject header(String name) throws JSONException {
            return new JSONObject().put("task_id", taskId).put("event", name).put("attributes", new JSONObject());
        }
    }
}
