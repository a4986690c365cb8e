/*
 * Bridges the web layer to on-device speech recognition, system text-to-speech and streamed cloud
 * audio. Method calls resolve or reject as soon as work starts, and later progress is pushed as
 * "state" and "transcript" listener events. The recognizer, TTS engine, cloud player and the
 * listening and ttsReady flags are shared across calls: each new recognition or cloud playback
 * first tears down the previous one, and handleOnDestroy releases all three.
 */
package top.selretra.app;

import android.Manifest;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "HealthAssistantVoice",
    permissions = {@Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})}
)
public class HealthAssistantVoicePlugin extends Plugin {
  private SpeechRecognizer recognizer;
  private TextToSpeech textToSpeech;
  // Holds the current cloud player. The player callbacks compare themselves against it, so events
  // from a replaced or stopped player are ignored.
  private MediaPlayer cloudPlayer;
  // Set true just before recognition starts. It is cleared by an error, a final transcript,
  // stopRecognition or a failed start.
  private boolean listening = false;
  private boolean ttsReady = false;

  @PluginMethod
  public void getStatus(PluginCall call) {
    JSObject result = new JSObject();
    result.put("recognitionAvailable", SpeechRecognizer.isRecognitionAvailable(getContext()));
    // Any state other than granted, including a permanent denial, is reported as "prompt".
    result.put(
        "microphonePermission",
        getPermissionState("microphone") == PermissionState.GRANTED ? "granted" : "prompt"
    );
    result.put("listening", listening);
    result.put("ttsReady", ttsReady);
    result.put("cloudSpeechAvailable", true);
    call.resolve(result);
  }

  @PluginMethod
  public void startListening(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // The permission result arrives in microphonePermissionCallback, which either rejects the
      // same call or continues it.
      requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
      return;
    }
    // SpeechRecognizer works only on the main thread; plugin methods run on Capacitor's own thread.
    getBridge().executeOnMainThread(() -> beginListening(call));
  }

  @PermissionCallback
  private void microphonePermissionCallback(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("需要麦克风权限才能语音提问");
      return;
    }
    beginListening(call);
  }

  // The call resolves with state "listening" as soon as recognition is started. Speech results
  // arrive later through the listener as events and never as the call's result.
  private void beginListening(PluginCall call) {
    if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
      call.reject("此手机没有可用的系统语音识别服务");
      return;
    }

    try {
      // Cancels any active session first so only one recognition runs, and destroys the old
      // recognizer before it is replaced.
      stopRecognition(true);
      recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
      recognizer.setRecognitionListener(new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
          emitState("listening", "正在听，请说话");
        }

        @Override
        public void onBeginningOfSpeech() {
          emitState("listening", "正在听，请继续说");
        }

        @Override
        public void onRmsChanged(float rmsdB) {}

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {
          emitState("processing", "正在整理语音");
        }

        @Override
        public void onError(int error) {
          listening = false;
          emitState("stopped", recognitionErrorMessage(error));
        }

        @Override
        public void onResults(Bundle results) {
          emitTranscript(results, true);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
          emitTranscript(partialResults, false);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {}
      });

      // Free-form model, a language from the call (zh-CN by default), partial results on, and a
      // single result so that emitTranscript only needs the first match.
      Intent intent =
          new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
              .putExtra(
                  RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                  RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
              )
              .putExtra(
                  RecognizerIntent.EXTRA_LANGUAGE,
                  call.getString("language", "zh-CN")
              )
              .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
              .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

      // The flag is set before startListening, so a throw from that call is undone in the catch
      // below.
      listening = true;
      recognizer.startListening(intent);
      JSObject result = new JSObject();
      result.put("state", "listening");
      call.resolve(result);
    } catch (RuntimeException error) {
      listening = false;
      call.reject("无法启动系统语音识别");
    }
  }

  @PluginMethod
  public void stopListening(PluginCall call) {
    // stopListening asks the recognizer to finish with the speech heard so far, so a final
    // transcript may still arrive. The call resolves right away either way.
    if (recognizer != null && listening) {
      getBridge().executeOnMainThread(() -> {
        try {
          recognizer.stopListening();
        } catch (RuntimeException ignored) {
          // The latest session may already have ended.
        }
      });
    }
    call.resolve();
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String text = String.valueOf(call.getString("text", "")).trim();
    if (text.isEmpty()) {
      call.reject("没有可朗读的内容");
      return;
    }
    Double rateValue = call.getDouble("rate", 0.88d);
    // The rate defaults to 0.88 and is clamped to 0.65–1.15. For example, 2.0 becomes 1.15 and 0.3
    // becomes 0.65.
    float rate = clamp(rateValue == null ? 0.88f : rateValue.floatValue(), 0.65f, 1.15f);
    // Only "add", in any case, queues after current speech. Any other value flushes what is
    // playing.
    boolean append = "add".equalsIgnoreCase(String.valueOf(call.getString("queueMode", "flush")));
    // ensureTts may run one of these callbacks later, once the engine has finished initializing.
    ensureTts(
        () -> speakNow(text, rate, append, call),
        () -> call.reject("此手机没有可用的语音朗读服务")
    );
  }

  @PluginMethod
  public void warmUpSpeech(PluginCall call) {
    ensureTts(
        () -> {
          JSObject result = new JSObject();
          result.put("ready", true);
          call.resolve(result);
        },
        () -> call.reject("此手机没有可用的语音朗读服务")
    );
  }

  @PluginMethod
  public void stopSpeaking(PluginCall call) {
    if (textToSpeech != null) {
      try {
        textToSpeech.stop();
      } catch (RuntimeException ignored) {
        // Stopping is best-effort.
      }
    }
    // The player is stopped silently, so this method emits speech_stopped exactly once itself.
    stopCloudPlayer(false);
    emitState("speech_stopped", "朗读已停止");
    call.resolve();
  }

  @PluginMethod
  public void playCloudAudio(PluginCall call) {
    String url = String.valueOf(call.getString("audioUrl", "")).trim();
    // Only https URLs are accepted. Anything else, including an empty string, is rejected before a
    // player is created.
    if (!url.startsWith("https://")) {
      call.reject("云端朗读地址无效");
      return;
    }
    // Only one cloud playback runs at a time, so the previous player is released first.
    stopCloudPlayer(false);
    // The prepared, error and catch paths can each try to finish the call. compareAndSet lets only
    // the first one resolve or reject it.
    AtomicBoolean settled = new AtomicBoolean(false);
    try {
      MediaPlayer player = new MediaPlayer();
      player.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
      );
      player.setOnPreparedListener(
          prepared -> {
            // The player may have been replaced or stopped while it was preparing. In that case
            // the start is skipped and the call stays unsettled here.
            if (cloudPlayer != prepared) return;
            try {
              prepared.start();
              if (settled.compareAndSet(false, true)) {
                JSObject result = new JSObject();
                result.put("state", "speaking");
                result.put("provider", "cloud");
                call.resolve(result);
              }
              emitState("speaking", "正在朗读");
            } catch (RuntimeException ignored) {
              stopCloudPlayer(false);
              if (settled.compareAndSet(false, true)) {
                call.reject("无法开始云端朗读");
              }
              emitState("speech_error", "云端朗读中断，请稍后重试");
            }
          }
      );
      player.setOnCompletionListener(
          completed -> {
            // The player is released only if it is still current. speech_finished is still emitted
            // either way.
            if (cloudPlayer == completed) stopCloudPlayer(false);
            emitState("speech_finished", "朗读完成");
          }
      );
      player.setOnErrorListener(
          (failed, what, extra) -> {
            if (cloudPlayer == failed) stopCloudPlayer(false);
            if (settled.compareAndSet(false, true)) call.reject("云端朗读暂时不可用");
            emitState("speech_error", "云端朗读中断，请稍后重试");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
          }
      );
      // The player is stored before setDataSource, so if setDataSource or prepareAsync throws,
      // stopCloudPlayer in the catch still releases it.
      cloudPlayer = player;
      player.setDataSource(url);
      player.prepareAsync();
    } catch (Exception error) {
      stopCloudPlayer(false);
      if (settled.compareAndSet(false, true)) call.reject("云端朗读暂时不可用");
    }
  }

  private void stopCloudPlayer(boolean notify) {
    // The field is cleared before teardown, so callbacks from this player no longer see it as
    // current. Stop, reset and release each have their own try, so one failure does not skip the
    // others.
    MediaPlayer player = cloudPlayer;
    cloudPlayer = null;
    if (player == null) return;
    try {
      player.stop();
    } catch (RuntimeException ignored) {
      // The player may have already stopped.
    }
    try {
      player.reset();
    } catch (RuntimeException ignored) {
      // Best-effort cleanup.
    }
    try {
      player.release();
    } catch (RuntimeException ignored) {
      // Best-effort cleanup.
    }
    if (notify) emitState("speech_stopped", "朗读已停止");
  }

  // There are three cases. If the engine is ready, onReady runs now. If an engine exists but is
  // not ready (initialization failed or is still pending), onFailed runs at once. If there is no
  // engine, one is created and its init callback picks which Runnable runs.
  private void ensureTts(Runnable onReady, Runnable onFailed) {
    if (ttsReady && textToSpeech != null) {
      onReady.run();
      return;
    }
    if (textToSpeech != null) {
      onFailed.run();
      return;
    }
    textToSpeech =
        new TextToSpeech(
            getContext(),
            status -> {
              // This init callback decides ttsReady once. A failed engine stays in the field, so
              // later calls keep taking the onFailed branch.
              ttsReady = status == TextToSpeech.SUCCESS;
              if (ttsReady) {
                textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
                onReady.run();
              } else {
                onFailed.run();
              }
            }
        );
  }

  private void speakNow(String text, float rate, boolean append, PluginCall call) {
    try {
      // Rate and pitch are set again on every call because the engine instance is shared between
      // calls.
      textToSpeech.setSpeechRate(rate);
      textToSpeech.setPitch(1.0f);
      // A random utterance ID is passed both in the Bundle and as the utteranceId argument.
      final String utteranceId = "health-assistant-" + UUID.randomUUID();
      // Each call replaces the progress listener. The events do not check the ID, so they are
      // reported for any utterance, including queued ones.
      textToSpeech.setOnUtteranceProgressListener(
          new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
              emitState("speaking", "正在朗读");
            }

            @Override
            public void onDone(String id) {
              emitState("speech_finished", "朗读完成");
            }

            @Override
            public void onError(String id) {
              emitState("speech_error", "朗读中断，请稍后重试");
            }
          }
      );
      Bundle params = new Bundle();
      params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
      int status =
          textToSpeech.speak(
              text,
              append ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH,
              params,
              utteranceId
          );
      // SUCCESS here only means the text was queued. Completion or failure is reported later
      // through the progress events.
      if (status == TextToSpeech.SUCCESS) {
        JSObject result = new JSObject();
        result.put("state", "speaking");
        call.resolve(result);
      } else {
        call.reject("无法开始朗读");
      }
    } catch (RuntimeException error) {
      call.reject("朗读暂时不可用");
    }
  }

  private void emitTranscript(Bundle bundle, boolean isFinal) {
    ArrayList<String> matches =
        bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // Only the first match is used, trimmed. Missing, empty or blank results produce no event.
    String text = matches == null || matches.isEmpty() ? "" : String.valueOf(matches.get(0)).trim();
    if (text.isEmpty()) return;
    JSObject result = new JSObject();
    result.put("text", text);
    result.put("final", isFinal);
    notifyListeners("transcript", result);
    // A final transcript ends the session, while partial transcripts leave the listening flag
    // unchanged.
    if (isFinal) {
      listening = false;
      emitState("stopped", "已转成文字，请确认后发送");
    }
  }

  private void stopRecognition(boolean release) {
    // The flag is cleared even when no recognizer exists.
    listening = false;
    if (recognizer == null) return;
    try {
      recognizer.cancel();
    } catch (RuntimeException ignored) {
      // The call may arrive after the system recognition session has already ended.
    }
    // Teardown and a new session pass true. Otherwise the recognizer object is kept and only its
    // session is cancelled.
    if (release) {
      try {
        recognizer.destroy();
      } catch (RuntimeException ignored) {
        // Destroy is best-effort during teardown.
      }
      recognizer = null;
    }
  }

  private String recognitionErrorMessage(int error) {
    switch (error) {
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        return "麦克风权限未开启";
      case SpeechRecognizer.ERROR_NETWORK:
      // Network and network-timeout errors share one message, and any code not listed gets a
      // generic retry message.
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        return "语音识别网络暂不可用";
      case SpeechRecognizer.ERROR_NO_MATCH:
        return "没有听清，请再说一次";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        return "没有听到说话，请再试一次";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        return "语音识别正在准备，请稍后重试";
      default:
        return "语音识别已结束，请再试一次";
    }
  }

  // Every progress change, from recognition or speech, is sent on the single "state" event with a
  // state key and a message.
  private void emitState(String state, String message) {
    JSObject event = new JSObject();
    event.put("state", state);
    event.put("message", message);
    notifyListeners("state", event);
  }

  private float clamp(float value, float min, float max) {
    // For example, clamp(0.5, 0.65, 1.15) gives 0.65, and clamp(0.9, 0.65, 1.15) leaves 0.9.
    return Math.max(min, Math.min(max, value));
  }

  @Override
  protected void handleOnDestroy() {
    stopRecognition(true);
    if (textToSpeech != null) {
      try {
        textToSpeech.stop();
        textToSpeech.shutdown();
      } catch (RuntimeException ignored) {
        // App teardown should not fail because TTS was already stopped.
      }
      // Resetting both fields means a later ensureTts would build a fresh engine instead of taking
      // the failure path.
      textToSpeech = null;
      ttsReady = false;
    }
    stopCloudPlayer(false);
    super.handleOnDestroy();
  }

}
