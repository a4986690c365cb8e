package top.selretra.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Authenticated calls to the app's server from background work. The bearer token comes from
 * BackgroundCredentialStore, bodies are JSON, and an idempotency key travels as the
 * "Idempotency-Key" header. Nothing throws: a call that never got an answer has code 0.
 */
final class BackgroundApiClient {
  private BackgroundApiClient() {
  }

  static Response request(Context context, String method, String path, String payload) {
    return request(context, method, path, payload, "");
  }

  static Response request(
    Context context,
    String method,
    String path,
    String payload,
    String idempotencyKey
  ) {
    Context app = context.getApplicationContext();
    String token = BackgroundCredentialStore.validAccessToken(app);
    if (token.isEmpty()) {
      return new Response(0, "", "background_auth_unavailable");
    }
    Response response = send(method, path, payload, idempotencyKey, token);
    if (response.code == 401) {
      // A refused token gets one refresh and one retry. A second refusal, or a failed refresh,
      // drops the access token; the refresh token stays for a later try.
      if (BackgroundCredentialStore.forceRefresh(app)) {
        response = send(method, path, payload, idempotencyKey, BackgroundCredentialStore.validAccessToken(app));
      }
      if (response.code == 401) {
        BackgroundCredentialStore.markAccessRejected(app, response.error);
      }
    }
    return response;
  }

  private static Response send(
    String method,
    String path,
    String payload,
    String idempotencyKey,
    String bearer
  ) {
    java.net.HttpURLConnection connection = null;
    try {
      connection = (java.net.HttpURLConnection) new java.net.URL(
        BackgroundSyncScheduler.baseUrl() + path
      ).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + bearer);
      if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
        connection.setRequestProperty("Idempotency-Key", idempotencyKey);
      }
      if (payload != null) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (java.io.OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      boolean ok = status >= 200 && status < 300;
      String text = BackgroundCredentialStore.read(ok ? connection.getInputStream() : connection.getErrorStream());
      return new Response(status, text, ok ? "" : "background_api_http_" + status);
    } catch (Exception error) {
      return new Response(0, "", "background_api_failed:" + error.getClass().getSimpleName());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  static final class Response {
    final int code;
    final String body;
    final String error;

    Response(int code, String body, String error) {
      this.code = code;
      this.body = body;
      this.error = error;
    }

    boolean successful() {
      return code >= 200 && code < 300;
    }
  }
}
