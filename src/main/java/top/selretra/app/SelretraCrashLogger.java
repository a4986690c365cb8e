/*
 * Records uncaught exceptions to a single file under the app's diagnostics folder and lets the app
 * read or delete that file later. install wraps the default uncaught-exception handler once per
 * process, writing the crash before passing it on to the previous handler. Each record overwrites
 * the file, so only the most recent crash is kept.
 */
package top.selretra.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

final class SelretraCrashLogger {
  private static final String TAG = "SelretraCrash";
  /**
   * Guards install so that repeated calls never wrap the handler more than once.
   */
  private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);

  private SelretraCrashLogger() {}

  static void install(Context context) {
    if (!INSTALLED.compareAndSet(false, true)) return;
    // The application context is kept because it outlives any activity that may have been passed
    // in.
    Context appContext = context.getApplicationContext();
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      record(appContext, "uncaught:" + thread.getName(), throwable);
      // Forwarding the crash lets the previously installed handler, such as the platform default,
      // still run after the crash has been written.
      if (previous != null) previous.uncaughtException(thread, throwable);
    });
  }

  static void record(Context context, String event, Throwable throwable) {
    if (throwable == null) return;
    Log.e(TAG, event, throwable);
    try {
      File dir = new File(context.getFilesDir(), "diagnostics");
      // If the folder is missing and cannot be created, nothing is written and no error is raised.
      if (!dir.exists() && !dir.mkdirs()) return;
      File file = new File(dir, "last-crash.log");
      StringWriter stack = new StringWriter();
      throwable.printStackTrace(new PrintWriter(stack));
      // Append mode is false, so each record replaces the previous crash.
      try (FileWriter writer = new FileWriter(file, false)) {
        writer.write(Instant.now().toString());
        writer.write("\n");
        writer.write(event);
        writer.write("\n");
        writer.write(stack.toString());
      }
    } catch (Exception ignored) {
      // Diagnostics must never break the app.
    }
  }

  static String readLastCrash(Context context) {
    File file = crashFile(context);
    if (!file.exists()) return "";
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String line;
      // The length is checked before each line is appended, so the output can go slightly past
      // 32768 characters. For example, at 32000 characters a 1000-character line still gets added,
      // giving 33001 with its newline.
      while ((line = reader.readLine()) != null && output.length() < 32 * 1024) {
        output.append(line).append('\n');
      }
    } catch (Exception error) {
      Log.w(TAG, "read-last-crash", error);
      return "";
    }
    return output.toString();
  }

  static void clearLastCrash(Context context) {
    File file = crashFile(context);
    // A failed delete is only logged, and the file is left in place.
    if (file.exists() && !file.delete()) {
      Log.w(TAG, "Unable to clear last crash log");
    }
  }

  /**
   * Must build the same path that record writes to.
   */
  private static File crashFile(Context context) {
    return new File(new File(context.getFilesDir(), "diagnostics"), "last-crash.log");
  }

}
