/*
 * Full-screen alarm page opened from the medication notification. It can appear over the lock
 * screen, turns the screen on and keeps it on. Each arriving intent rebuilds the whole layout in
 * code from its title and body extras, with default texts when these are missing. Both buttons
 * cancel the notification whose id came in the extras and then finish; the first button also
 * brings the main activity forward.
 */
package top.selretra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MedicationAlarmActivity extends Activity {
    private int notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the activity methods are used; older versions use window flags, which also
        // ask the keyguard to dismiss.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // An id of 0 means there is nothing to cancel; dismissNotification skips it.
        notificationId = getIntent().getIntExtra("notificationId", 0);
        render(getIntent().getStringExtra("title"), getIntent().getStringExtra("body"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A later alarm can reach this same instance here. Its id and content replace the current
        // ones, so the buttons then cancel only the newest notification.
        notificationId = intent.getIntExtra("notificationId", 0);
        render(intent.getStringExtra("title"), intent.getStringExtra("body"));
    }

    private void render(String title, String body) {
        String safeTitle = title == null || title.isEmpty() ? "用药提醒" : title;
        String safeBody = body == null || body.isEmpty() ? "请按已确认的药单服药" : body;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(26), dp(42), dp(26), dp(28));
        layout.setBackgroundColor(Color.rgb(250, 247, 239));

        TextView eyebrow =
            text("爸妈好 · 用药提醒", 15, Color.rgb(57, 104, 79), true);
        layout.addView(eyebrow, matchWrap(dp(0), dp(20)));

        TextView titleView = text(safeTitle, 26, Color.rgb(31, 50, 48), true);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, matchWrap(dp(0), dp(18)));

        // Each full-width semicolon in the body starts a new line.
        TextView bodyView = text(
            safeBody.replace("；", "\n"), 20, Color.rgb(31, 50, 48), false
        );
        bodyView.setGravity(Gravity.CENTER);
        bodyView.setLineSpacing(dp(7), 1F);
        bodyView.setBackgroundColor(Color.WHITE);
        bodyView.setPadding(dp(18), dp(22), dp(18), dp(22));
        // The weight of 1 lets the body box take all the height left over by the other views.
        layout.addView(bodyView, matchWrap(1, dp(24)));

        Button open = new Button(this);
        open.setText("打开用药提醒");
        open.setTextSize(17F);
        open.setTextColor(Color.WHITE);
        open.setAllCaps(false);
        open.setBackgroundColor(Color.rgb(191, 113, 78));
        open.setOnClickListener(view -> {
            dismissNotification();
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which gets onNewIntent,
            // and clears activities above it instead of stacking a new one.
            startActivity(
                new Intent(this, MainActivity.class)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
            );
            finish();
        });
        layout.addView(open, matchWrap(dp(52), dp(10)));

        Button dismiss = new Button(this);
        dismiss.setText("关闭提醒");
        dismiss.setTextSize(15F);
        dismiss.setAllCaps(false);
        dismiss.setOnClickListener(view -> {
            dismissNotification();
            finish();
        });
        layout.addView(dismiss, matchWrap(dp(46), 0));

        setContentView(layout);
    }

    private TextView text(String message, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(message);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold)
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    // A height of 1 fills the remaining space by weight; 0 or less wraps the content.
    private LinearLayout.LayoutParams matchWrap(int height, int bottomMargin) {
        // Example at density 2.0: matchWrap(dp(52), …) gives a fixed height of 104 px, dp(0) is 0
        // and wraps the content, and 1 gives height 0 with weight 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height == 1
                ? 0
                : height > 0 ? height : LinearLayout.LayoutParams.WRAP_CONTENT
        );
        if (height == 1) params.weight = 1F;
        params.bottomMargin = bottomMargin;
        return params;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 26 dp at density 2.75 is 71.5, which rounds to 72.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void dismissNotification() {
        if (notificationId != 0) {
            // This id is the one the receiver used to post the notification, so this call removes
            // that notification.
            getSystemService(NotificationManager.class).cancel(notificationId);
        }
    }
}
