/*
 * Exchanges a web session cookie for a background access and refresh token pair from the server.
 * Both tokens are encrypted with an AES-GCM key held in the Android Keystore and stored with their
 * expiry times in private shared preferences. Callers bootstrap once on a single worker thread,
 * then call validAccessToken, which returns the cached token or refreshes it when five minutes or
 * less remain. Every path that requests or saves new tokens runs under one shared lock. Failures
 * are kept as a short last-error string that later checks read to decide whether the session
 * counts as rejected.
 */
package top.selretra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * All state lives in shared preferences and the Keystore, so the class has only static members and
 * a private constructor.
 */
final class BackgroundCredentialStore {
  private static final String PREFS = "selretra_background_credentials";
  /**
   * Sealed tokens can only be opened with the key under this alias; if it can't decrypt them, open
   * clears the stored credentials.
   */
  private static final String KEY_ALIAS = "selretra_background_auth_v1";
  private static final String KEY_INSTALL_ID = "device_install_id";
  private static final String KEY_ACCESS = "access_token";
  private static final String KEY_REFRESH = "refresh_token";
  private static final String KEY_ACCESS_EXPIRES = "access_expires_at";
  private static final String KEY_REFRESH_EXPIRES = "refresh_expires_at";
  private static final String KEY_SUBJECT = "subject";
  /**
   * Holds the SHA-256 hex of the cookie that produced the current tokens, so a bootstrap with a
   * different cookie can be detected.
   */
  private static final String KEY_BOOTSTRAP_HASH = "bootstrap_cookie_hash";
  private static final String KEY_LAST_REFRESH = "last_refresh_at";
  private static final String KEY_LAST_ERROR = "last_error";
  /**
   * Five minutes: an access token with this little time left is treated as stale and refreshed
   * before use.
   */
  private static final long REFRESH_EARLY_MS = 5 * 60000L;
  /**
   * One worker thread, so bootstrap requests run one at a time and off the caller's thread.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  /**
   * Set while a bootstrap task is queued or running; a second caller returns at once instead of
   * starting another request.
   */
  private static final AtomicBoolean BOOTSTRAP_IN_PROGRESS = new AtomicBoolean(false);
  /**
   * Guards every read-refresh-write sequence on the stored tokens so refresh, bootstrap and
   * recovery never interleave their writes.
   */
  private static final Object LOCK = new Object();

  private BackgroundCredentialStore() {
  }

  /**
   * Reuses stored tokens when the cookie is unchanged and they are still locally usable, otherwise
   * requests new ones.
   */
  static void bootstrapAsync(final Context context, String sessionCookie, final Runnable done) {
    bootstrapAsync(context, sessionCookie, false, done);
  }

  /**
   * Always requests a new server session, even when the stored tokens are still usable.
   */
  static void rebootstrapAsync(final Context context, String sessionCookie, final Runnable done) {
    bootstrapAsync(context, sessionCookie, true, done);
  }

  /**
   * done runs on the caller's thread when no request is made, otherwise on the worker thread after
   * the request finishes or fails.
   */
  private static void bootstrapAsync(
    final Context context,
    String sessionCookie,
    final boolean forceReauthorize,
    final Runnable done
  ) {
    final Context app = context.getApplicationContext();
    // Null and blank cookies mean there is nothing to exchange.
    final String cookie = sessionCookie == null ? "" : sessionCookie.trim();
    if (cookie.isEmpty()) {
      if (done != null) {
        done.run();
      }
      return;
    }
    String cookieHash = sha256(cookie);
    String currentHash = prefs(app).getString(KEY_BOOTSTRAP_HASH, "");
    // A different stored hash means a different web session, so old tokens are dropped before
    // anything else; an empty stored hash skips this.
    if (!currentHash.isEmpty() && !cookieHash.equals(currentHash)) {
      clear(app);
    }
    // Example: same cookie, access expiring in 30 minutes, refresh in days, no rejected error, so
    // it returns without any network call.
    boolean alreadyLocallyUsable = !forceReauthorize
      && cookieHash.equals(currentHash)
      && locallyUsable(app);
    if (alreadyLocallyUsable) {
      if (done != null) {
        done.run();
      }
      return;
    }
    // The second concurrent caller's done runs before the first caller's tokens are saved, so it
    // must not assume tokens exist.
    if (!BOOTSTRAP_IN_PROGRESS.compareAndSet(false, true)) {
      if (done != null) {
        done.run();
      }
      return;
    }
    EXECUTOR.execute(() -> {
      try {
        synchronized (LOCK) {
          if (forceReauthorize) {
            // Drop the old local session before requesting a replacement.
            invalidateSession(app, "background_auth_reauthorizing");
          }
          JSONObject body = new JSONObject().put("deviceInstallId", installId(app));
          // The cookie alone authenticates this call; no bearer token is sent.
          JSONObject response = rawRequest("/api/auth/background-session", body, cookie, "");
          saveTokens(app, response, cookieHash);
        }
      } catch (Exception error) {
        // Failure is only recorded; callers learn the outcome from snapshot or validAccessToken.
        prefs(app).edit().putString(KEY_LAST_ERROR, safeError(error)).apply();
      } finally {
        // Cleared before done runs, so a done callback can start another bootstrap.
        BOOTSTRAP_IN_PROGRESS.set(false);
        if (done != null) {
          done.run();
        }
      }
    });
  }

  /**
   * Returns an empty string when no usable token can be had; may make a blocking network refresh
   * while holding the lock.
   */
  static String validAccessToken(Context context) {
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      String token = open(app, KEY_ACCESS);
      long expiresAt = prefs(app).getLong(KEY_ACCESS_EXPIRES, 0L);
      // Example: a token expiring in 4 minutes fails this check against the 5-minute margin and
      // triggers a refresh.
      if (!token.isEmpty() && expiresAt > System.currentTimeMillis() + REFRESH_EARLY_MS) {
        return token;
      }
      if (!refreshLocked(app)) {
        return "";
      }
      // Re-read because the refresh stored a newly sealed token.
      return open(app, KEY_ACCESS);
    }
  }

  /**
   * Refreshes regardless of how long the current access token has left.
   */
  static boolean forceRefresh(Context context) {
    synchronized (LOCK) {
      return refreshLocked(context.getApplicationContext());
    }
  }

  /**
   * Removes only the access token, so the next validAccessToken refreshes it; the stored status,
   * or the default which contains auth_rejected, also marks the session rejected for snapshot and
   * locallyUsable.
   */
  static void markAccessRejected(Context context, String status) {
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      prefs(app).edit()
        .remove(KEY_ACCESS)
        .remove(KEY_ACCESS_EXPIRES)
        .putString(KEY_LAST_ERROR, status == null || status.isEmpty() ? "background_auth_rejected" : status)
        .apply();
    }
  }

  /**
   * Reads the WebView cookie for the base URL and runs a synchronous bootstrap; returns true only
   * when new tokens were saved.
   */
  static boolean recoverFromForegroundSession(Context context) {
    Context app = context.getApplicationContext();
    String cookie = "";
    try {
      String value = CookieManager.getInstance().getCookie(BackgroundSyncScheduler.baseUrl());
      cookie = value == null ? "" : value.trim();
    } catch (RuntimeException error) {
      prefs(app).edit().putString(KEY_LAST_ERROR, "background_auth_cookie_unavailable").apply();
    }
    if (cookie.isEmpty()) {
      return false;
    }
    synchronized (LOCK) {
      try {
        // Old tokens go first, so a failed request leaves nothing stale behind.
        invalidateSession(app, "background_auth_recovering");
        JSONObject body = new JSONObject().put("deviceInstallId", installId(app));
        JSONObject response = rawRequest("/api/auth/background-session", body, cookie, "");
        // Saving this cookie's hash lets a later bootstrap with the same cookie see the session as
        // unchanged.
        saveTokens(app, response, sha256(cookie));
        return true;
      } catch (Exception error) {
        prefs(app).edit().putString(KEY_LAST_ERROR, safeError(error)).apply();
        return false;
      }
    }
  }

  /**
   * Reads without the lock; unlike locallyUsable, ready needs only unexpired times with no early
   * margin.
   */
  static Snapshot snapshot(Context context) {
    Context app = context.getApplicationContext();
    SharedPreferences prefs = prefs(app);
    long accessExpiresAt = prefs.getLong(KEY_ACCESS_EXPIRES, 0L);
    long refreshExpiresAt = prefs.getLong(KEY_REFRESH_EXPIRES, 0L);
    String lastError = prefs.getString(KEY_LAST_ERROR, "");
    boolean locallyRejected = isRejectedError(lastError);
    return new Snapshot(
      !open(app, KEY_ACCESS).isEmpty()
        && accessExpiresAt > System.currentTimeMillis()
        && refreshExpiresAt > System.currentTimeMillis()
        && !locallyRejected,
      accessExpiresAt,
      refreshExpiresAt,
      prefs.getLong(KEY_LAST_REFRESH, 0L),
      lastError
    );
  }

  /**
   * Double-checked: a quick unlocked read, then a re-check under the lock so two threads can't
   * generate different ids. clear and invalidateSession never remove it.
   */
  static String installId(Context context) {
    SharedPreferences prefs = prefs(context.getApplicationContext());
    String existing = prefs.getString(KEY_INSTALL_ID, "");
    if (!existing.isEmpty()) {
      return existing;
    }
    synchronized (LOCK) {
      existing = prefs.getString(KEY_INSTALL_ID, "");
      if (!existing.isEmpty()) {
        return existing;
      }
      String generated = "android-" + UUID.randomUUID();
      prefs.edit().putString(KEY_INSTALL_ID, generated).apply();
      return generated;
    }
  }

  static String subject(Context context) {
    return prefs(context.getApplicationContext()).getString(KEY_SUBJECT, "");
  }

  /**
   * Keeps the install id and the last refresh time.
   */
  static void clear(Context context) {
    prefs(context.getApplicationContext()).edit()
      .remove(KEY_ACCESS)
      .remove(KEY_REFRESH)
      .remove(KEY_ACCESS_EXPIRES)
      .remove(KEY_REFRESH_EXPIRES)
      .remove(KEY_SUBJECT)
      .remove(KEY_BOOTSTRAP_HASH)
      .remove(KEY_LAST_ERROR)
      .apply();
  }

  /**
   * Caller must hold LOCK. The request carries only the refresh token and install id, and the
   * stored cookie hash is kept. A 401 or 403 drops the session; other failures such as timeouts
   * only record the error and keep the tokens for a retry.
   */
  private static boolean refreshLocked(Context context) {
    String refreshToken = open(context, KEY_REFRESH);
    if (refreshToken.isEmpty() || refreshExpiresAt(context) <= System.currentTimeMillis()) {
      clear(context);
      return false;
    }
    try {
      JSONObject body = new JSONObject()
        .put("deviceInstallId", installId(context))
        .put("refreshToken", refreshToken);
      JSONObject response = rawRequest("/api/auth/background-session/refresh", body, "", "");
      saveTokens(context, response, prefs(context).getString(KEY_BOOTSTRAP_HASH, ""));
      return true;
    } catch (Exception error) {
      String safe = safeError(error);
      if (isRejectedError(safe)) {
        invalidateSession(context, safe);
      } else {
        prefs(context).edit().putString(KEY_LAST_ERROR, safe).apply();
      }
      return false;
    }
  }

  private static long refreshExpiresAt(Context context) {
    return prefs(context).getLong(KEY_REFRESH_EXPIRES, 0L);
  }

  /**
   * Missing or unparseable times become 0 and are rejected. Example: access expiring in one hour
   * with refresh expiring in 30 minutes fails the ordering check. Clearing the last error here
   * removes any rejected marker.
   */
  private static void saveTokens(Context context, JSONObject response, String cookieHash) throws Exception {
    String access = response.optString("accessToken");
    String refresh = response.optString("refreshToken");
    if (access.isEmpty() || refresh.isEmpty()) {
      throw new IllegalStateException("background_tokens_missing");
    }
    long accessExpiresAt = parseTime(response.optString("accessExpiresAt"));
    long refreshExpiresAt = parseTime(response.optString("refreshExpiresAt"));
    String subject = response.optString("subject");
    if (accessExpiresAt <= System.currentTimeMillis() || refreshExpiresAt <= accessExpiresAt) {
      throw new IllegalStateException("background_token_expiry_invalid");
    }
    prefs(context).edit()
      .putString(KEY_ACCESS, seal(access))
      .putString(KEY_REFRESH, seal(refresh))
      .putLong(KEY_ACCESS_EXPIRES, accessExpiresAt)
      .putLong(KEY_REFRESH_EXPIRES, refreshExpiresAt)
      .putString(KEY_SUBJECT, subject)
      .putString(KEY_BOOTSTRAP_HASH, cookieHash == null ? "" : cookieHash)
      .putLong(KEY_LAST_REFRESH, System.currentTimeMillis())
      .putString(KEY_LAST_ERROR, "")
      .apply();
    // Assign unowned outbox rows to this subject and reset its pending uploads.
    if (!subject.isEmpty()) {
      HealthUploadOutbox.assignUnowned(context, subject);
      HealthUploadOutbox.get(context).resetPendingNow(subject);
    }
  }

  /**
   * Both expiries need more than five minutes left.
   */
  private static boolean locallyUsable(Context context) {
    SharedPreferences prefs = prefs(context);
    long now = System.currentTimeMillis();
    String lastError = prefs.getString(KEY_LAST_ERROR, "");
    if (open(context, KEY_ACCESS).isEmpty()) {
      return false;
    }
    return prefs.getLong(KEY_ACCESS_EXPIRES, 0L) > now + REFRESH_EARLY_MS
      && prefs.getLong(KEY_REFRESH_EXPIRES, 0L) > now + REFRESH_EARLY_MS
      && !isRejectedError(lastError);
  }

  /**
   * Unlike clear, keeps the subject; the reason is stored so isRejectedError recognises callers'
   * markers.
   */
  private static void invalidateSession(Context context, String reason) {
    prefs(context).edit()
      .remove(KEY_ACCESS)
      .remove(KEY_REFRESH)
      .remove(KEY_ACCESS_EXPIRES)
      .remove(KEY_REFRESH_EXPIRES)
      .remove(KEY_BOOTSTRAP_HASH)
      .putString(KEY_LAST_ERROR, reason == null ? "background_auth_rejected" : reason)
      .apply();
  }

  /**
   * Substring match: rawRequest's "background_auth_http_401" matches, and so do the reauthorizing
   * and recovering markers until saveTokens clears them.
   */
  private static boolean isRejectedError(String error) {
    return error != null && (
      error.contains("http_401")
        || error.contains("http_403")
        || error.contains("auth_rejected")
        || error.contains("auth_reauthorizing")
        || error.contains("auth_recovering")
    );
  }

  /**
   * POSTs JSON with 10-second connect and read timeouts; a non-2xx status throws, for example
   * "background_auth_http_403".
   */
  private static JSONObject rawRequest(String path, JSONObject body, String cookie, String bearer) throws Exception {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
      BackgroundSyncScheduler.baseUrl() + path
    ).openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    if (cookie != null && !cookie.isEmpty()) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (bearer != null && !bearer.isEmpty()) {
      connection.setRequestProperty("Authorization", "Bearer " + bearer);
    }
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    connection.setDoOutput(true);
    // The body length is known up front, so the request is sent with a fixed length.
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      try (java.io.OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      int status = connection.getResponseCode();
      // The error body is read too, but only the status reaches the exception.
      String text = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
      if (status < 200 || status >= 300) {
        throw new IllegalStateException("background_auth_http_" + status);
      }
      return new JSONObject(text);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns "{}" for a null stream; always closes the input.
   */
  static String read(java.io.InputStream input) throws Exception {
    if (input == null) return "{}";
    try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    } finally {
      input.close();
    }
  }

  /**
   * Output is Base64 (no line wraps) of one IV-length byte, the IV generated by the Keystore
   * cipher, then the ciphertext with its tag.
   */
  private static String seal(String plain) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    byte[] iv = cipher.getIV();
    byte[] payload = new byte[1 + iv.length + encrypted.length];
    payload[0] = (byte) iv.length;
    System.arraycopy(iv, 0, payload, 1, iv.length);
    System.arraycopy(encrypted, 0, payload, 1 + iv.length, encrypted.length);
    return Base64.encodeToString(payload, Base64.NO_WRAP);
  }

  /**
   * Reverses seal. Any decode or decrypt failure clears all stored credentials, forcing a new
   * bootstrap.
   */
  private static String open(Context context, String key) {
    String stored = prefs(context).getString(key, "");
    if (stored == null || stored.isEmpty()) return "";
    try {
      byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
      int ivLength = payload[0] & 0xff;
      // Needs an IV of at least 12 bytes and at least one byte after it; with a 12-byte IV the
      // payload needs 14 bytes or more.
      if (ivLength < 12 || payload.length <= 1 + ivLength) return "";
      byte[] iv = new byte[ivLength];
      byte[] encrypted = new byte[payload.length - 1 - ivLength];
      System.arraycopy(payload, 1, iv, 0, ivLength);
      System.arraycopy(payload, 1 + ivLength, encrypted, 0, encrypted.length);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (Exception error) {
      clear(context);
      return "";
    }
  }

  /**
   * Created on first use; GCM with no padding and randomized encryption, so each seal gets a fresh
   * IV.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    KeyStore.Entry existing = store.getEntry(KEY_ALIAS, null);
    if (existing instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .build());
    return generator.generateKey();
  }

  /**
   * Expects an ISO-8601 instant such as one ending in Z; anything else yields 0.
   */
  private static long parseTime(String value) {
    try {
      return Instant.parse(value).toEpochMilli();
    } catch (RuntimeException ignored) {
      return 0L;
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * 64 lowercase hex characters, or an empty string if hashing fails.
   */
  private static String sha256(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder();
      for (byte value : digest) {
        output.append(String.format(Locale.ROOT, "%02x", value));
      }
      return output.toString();
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * A null message becomes the text "null"; output is capped at 120 characters.
   */
  private static String safeError(Exception error) {
    String message = error == null ? "background_auth_failed" : String.valueOf(error.getMessage());
    return message.length() > 120 ? message.substring(0, 120) : message;
  }

  /**
   * Immutable copy of the credential state at one moment, for status reporting.
   */
  static final class Snapshot {
    final boolean ready;
    final long accessExpiresAt;
    final long refreshExpiresAt;
    final long lastRefreshAt;
    final String lastError;

    Snapshot(
      boolean ready,
      long accessExpiresAt,
      long refreshExpiresAt,
      long lastRefreshAt,
      String lastError
    ) {
      this.ready = ready;
      this.accessExpiresAt = accessExpiresAt;
      this.refreshExpiresAt = refreshExpiresAt;
      this.lastRefreshAt = lastRefreshAt;
      this.lastError = lastError;
    }
  }
}
