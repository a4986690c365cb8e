/*
 * Runs the page's voice jobs, LiveCaption and HealthAssistantVoice, through PhoneHost script lines
 * written with single quotes. Every printed line is appended to log. answer stores in since where
 * its call's output begins, so await searches only the output produced from that call onward.
 * RECORD_AUDIO is granted before each test. Tests feed host events for the microphone tone,
 * headphones, recognizer and media, then check the answers, the printed events and the system
 * TextToSpeech shadow. One test swaps in an AudioRecord shadow whose startRecording throws.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static top.selretra.app.AppShellTest.error;

import android.media.AudioRecord;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The page's voice jobs (LiveCaption, HealthAssistantVoice) through the real bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class VoiceJobsTest {
    private final PhoneHost phone = new PhoneHost();
    /** Everything printed; await looks from where the last call began. */
    private final StringBuilder log = new StringBuilder();
    /**
     * Offset in log where the last answer call began; await searches from it and reports from it
     * on failure.
     */
    private int since;

    @Before
    public void start() throws Exception {
        phone.start();
        run("{'host':'grant','permissions':['android.permission.RECORD_AUDIO']}");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** One script line, written with single quotes. */
    private List<String> run(String line) throws Exception {
        // Single quotes are swapped for double quotes, so script text written here cannot contain
        // a literal single quote.
        List<String> printed = phone.run(line.replace('\'', '"'));
        for (String out : printed) log.append(out).append('\n');
        return printed;
    }

    /** The answer of a call line: the last line it prints. */
    private JSONObject answer(String line) throws Exception {
        since = log.length();
        List<String> printed = run(line);
        // The call must print at least one line, and the last one must be its answer; an empty
        // list would throw here.
        return new JSONObject(printed.get(printed.size() - 1)).getJSONObject("answer");
    }

    /** Waits (up to a minute) for the fragment in what was printed since the last call began. */
    private String await(String fragment) throws Exception {
        // Polls through 200 ms script waits and fails after 60 s of real time, showing the output
        // since the call. On success it returns all of that output, so callers can check more than
        // the fragment.
        for (long end = System.currentTimeMillis() + 60_000; log.indexOf(fragment, since) < 0; ) {
            if (System.currentTimeMillis() > end) fail("no " + fragment + " in\n" + log.substring(since));
            run("{'host':'wait','ms':200}");
        }
        return log.substring(since);
    }

    @Test
    public void captionsOfTheMicrophoneArriveAsEventsUntilStop() throws Exception {
        // Listeners for caption and state are registered before start so that their events are
        // printed.
        run("{'call':'LiveCaption.addListener','options':{'eventName':'caption'}}");
        run("{'call':'LiveCaption.addListener','options':{'eventName':'state'}}");
        // The host microphone plays a steady 440 Hz tone.
        run("{'host':'microphone','toneHz':440}");
        // The token and websocketUrl refer to the speech server through the {{asrToken}} and
        // {{asrUrl}} placeholders.
        JSONObject started = answer("{'call':'LiveCaption.start','options':{'token':'{{asrToken}}','websocketUrl':'{{asrUrl}}'}}");
        assertEquals("connecting", started.getJSONObject("data").getString("state"));
        // A partial caption, with final false, shows that audio reached the server and produced
        // text.
        String events = await("\"final\":false");
        assertTrue(events, events.contains("\"state\":\"listening\""));
        // The stand-in hears the tone's pitch in the audio the plugin streamed.
        assertTrue(events, events.matches("(?s).*voiced frames.*about 4[34]\\d Hz.*"));
        // Silencing the microphone with 0 Hz ends the utterance, so a final caption with an
        // endTime follows.
        run("{'host':'microphone','toneHz':0}");
        events = await("\"final\":true");
        assertTrue(events, events.matches("(?s).*\"final\":true[^\n]*\"endTime\":\\d+.*"));
        assertEquals("stopped", answer("{'call':'LiveCaption.stop','options':{}}").getJSONObject("data").getString("state"));
        // The awaited text is the Chinese notice that captions have stopped.
        await("字幕已停止");
    }

    /** A microphone that another app holds: recording does not start. */
    @Implements(AudioRecord.class)
    public static class HeldMicrophone {
        @Implementation
        protected void startRecording() {
            throw new IllegalStateException("held by another app");
        }
    }

    @Test
    @Config(shadows = HeldMicrophone.class)
    public void aMicrophoneThatCannotStartEndsTheSessionWithoutListening() throws Exception {
        run("{'call':'LiveCaption.addListener','options':{'eventName':'state'}}");
        run("{'call':'LiveCaption.addListener','options':{'eventName':'error'}}");
        answer("{'call':'LiveCaption.start','options':{'token':'{{asrToken}}','websocketUrl':'{{asrUrl}}'}}");
        // The error event microphone_start_failed is awaited, and 500 ms more lets the session
        // end.
        await("microphone_start_failed");
        run("{'host':'wait','ms':500}");
        String events = log.substring(since);
        assertTrue(events, events.contains("字幕已停止"));
        // The session must stop without ever reporting listening.
        assertFalse(events, events.contains("\"state\":\"listening\""));
    }

    @Test
    public void headphoneTestToneIsPlayedOnBluetoothHeadphones() throws Exception {
        // Bluetooth A2DP headphones are attached so that the test tone has a headphone route.
        run("{'host':'headphones','type':'a2dp'}");
        JSONObject played = answer("{'call':'LiveCaption.testHeadphoneOutput','options':{}}").getJSONObject("data");
        assertTrue(played.getBoolean("played"));
        assertTrue(played.getBoolean("headphoneRoute"));
        assertEquals(172800, played.getInt("writeResult"));
        // The reported route must start with the media-compat A2DP prefix.
        assertTrue(played.toString(), played.getString("actualRoute").startsWith("system_media_compat:bluetooth_a2dp:"));
    }

    @Test
    public void spokenQuestionArrivesAsTranscript() throws Exception {
        run("{'call':'HealthAssistantVoice.addListener','options':{'eventName':'transcript'}}");
        // A recognizer host line with no text runs before startListening; without a recognizer,
        // the refusal test shows startListening fails.
        run("{'host':'recognizer'}");
        assertEquals("listening", answer("{'call':'HealthAssistantVoice.startListening','options':{}}")
            .getJSONObject("data").getString("state"));
        run("{'host':'recognizer','text':'我今天头有点晕'}");
        // The whole log is searched for the transcript event carrying the recognized text with
        // final true.
        assertTrue(log.toString(), log.toString().contains("{\"event\":\"HealthAssistantVoice.transcript\",\"data\":{\"text\":\"我今天头有点晕\",\"final\":true}}"));
    }

    @Test
    public void answerIsSpokenByTheSystemEngine() throws Exception {
        run("{'call':'HealthAssistantVoice.addListener','options':{'eventName':'state'}}");
        JSONObject spoken = answer("{'call':'HealthAssistantVoice.speak','options':{'text':'请先坐下休息'}}");
        assertEquals("speaking", spoken.getJSONObject("data").getString("state"));
        // The shadow of the last TextToSpeech instance shows the exact text handed to the engine.
        assertEquals("请先坐下休息", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        await("speech_finished");
    }

    @Test
    public void cloudAudioIsPlayedToTheEnd() throws Exception {
        run("{'call':'HealthAssistantVoice.addListener','options':{'eventName':'state'}}");
        // The host media entry serves this https URL with 800 ms of audio, and playback must run
        // to speech_finished.
        run("{'host':'media','url':'https://app.example/tts/a.mp3','durationMs':800}");
        JSONObject playing = answer("{'call':'HealthAssistantVoice.playCloudAudio','options':{'audioUrl':'https://app.example/tts/a.mp3'}}");
        assertEquals("cloud", playing.getJSONObject("data").getString("provider"));
        await("speech_finished");
    }

    @Test
    public void callsThatCannotRunAreRefused() throws Exception {
        // Each row holds the target, its options in single-quote form and the expected error. The
        // causes include a missing token, an https URL in place of the speech server's address,
        // both outputs disabled, no media headphones, no recognizer, blank text and bad or
        // unavailable audio URLs.
        String[][] refusals = {
            {"LiveCaption.start", "{'websocketUrl':'{{asrUrl}}'}", "实时字幕凭证无效"},
            {"LiveCaption.start", "{'token':'{{asrToken}}','websocketUrl':'https://127.0.0.1/asr'}", "实时字幕凭证无效"},
            {"LiveCaption.start", "{'captionsEnabled':false,'amplifyAudio':false}", "请至少开启字幕或耳机扩音"},
            {"LiveCaption.start", "{'captionsEnabled':false}", "无法启动本地耳机扩音"},
            {"LiveCaption.testHeadphoneOutput", "{}", "未发现可播放媒体声音的耳机，请确认 K750 已开启媒体音频"},
            {"HealthAssistantVoice.startListening", "{}", "此手机没有可用的系统语音识别服务"},
            {"HealthAssistantVoice.speak", "{'text':'  '}", "没有可朗读的内容"},
            {"HealthAssistantVoice.playCloudAudio", "{'audioUrl':'http://app.example/a.mp3'}", "云端朗读地址无效"},
            {"HealthAssistantVoice.playCloudAudio", "{'audioUrl':'https://app.example/missing.mp3'}", "云端朗读暂时不可用"},
        };
        for (String[] refusal : refusals) {
            // Each refusal is its own answer call, so since moves forward with every row.
            JSONObject answer = answer("{'call':'" + refusal[0] + "','options':" + refusal[1] + "}");
            assertEquals(refusal[0] + " " + refusal[1], refusal[2], error(answer));
        }
        // A session that is running refuses a second purpose; the server refuses a wrong token.
        run("{'call':'LiveCaption.addListener','options':{'eventName':'error'}}");
        run("{'call':'LiveCaption.start','options':{'token':'{{asrToken}}','websocketUrl':'{{asrUrl}}'}}");
        assertEquals("麦克风正被其他语音功能使用，请先结束后再试", error(answer("{'call':'LiveCaption.start','options':"
            + "{'purpose':'health_assistant_dictation','token':'{{asrToken}}','websocketUrl':'{{asrUrl}}'}}")));
        // A start with the wrong token is accepted at first, and the server's refusal arrives
        // later as task_failed carrying token not accepted.
        answer("{'call':'LiveCaption.start','options':{'token':'other','websocketUrl':'{{asrUrl}}'}}");
        assertTrue(await("task_failed").contains("token not accepted"));
    }
}
