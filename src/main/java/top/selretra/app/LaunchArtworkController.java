/*
 * Covers the activity's content view with a full-screen image on cold start only, keeps it for 1.1
 * s, fades it out over 0.22 s and then removes it. The image is picked by day: the first day it
 * runs is stored in preferences as an anchor, and each later day moves one step through the six
 * drawables, wrapping round.
 */
package top.selretra.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.LocalDate;

/** Shows a daily rotating artwork over the content on cold start and fades it out. */
final class LaunchArtworkController {
    private static final String PREFERENCES = "selretra_launch_artwork";
    private static final String KEY_ROTATION_ANCHOR_DAY = "rotation_anchor_epoch_day";
    private static final long DISPLAY_MILLIS = 1100L;
    private static final long FADE_MILLIS = 220L;
    private static final int BACKGROUND_COLOR = Color.rgb(250, 247, 239);
    private static final int[] DAILY_ARTWORKS = new int[] {
        R.drawable.launch_daily_01,
        R.drawable.launch_daily_02,
        R.drawable.launch_daily_03,
        R.drawable.launch_daily_04,
        R.drawable.launch_daily_05,
        R.drawable.launch_daily_06
    };

    private LaunchArtworkController() {}

    /**
     * The overlay is clickable and focusable so that touches during the display do not reach the
     * views beneath it, and it is hidden from accessibility services.
     */
    static void showForColdStart(Activity activity, boolean coldStart) {
        if (!coldStart || activity == null || activity.isFinishing()) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;

        ImageView artwork = new ImageView(activity);
        artwork.setId(View.generateViewId());
        artwork.setImageResource(selectDailyArtwork(activity, LocalDate.now().toEpochDay()));
        artwork.setBackgroundColor(BACKGROUND_COLOR);
        artwork.setScaleType(selectScaleType(activity));
        artwork.setContentDescription(null);
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        artwork.setClickable(true);
        artwork.setFocusable(true);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        ((ViewGroup) content).addView(artwork, layout);

        artwork.postDelayed(() -> {
            // Skips the fade if the overlay was already detached, for example because the activity
            // closed first.
            if (!artwork.isAttachedToWindow()) return;
            artwork.animate()
                .alpha(0F)
                .setDuration(FADE_MILLIS)
                .withEndAction(() -> {
                    // Removal is guarded because the view may have left its parent while the fade
                    // was running.
                    if (artwork.getParent() instanceof ViewGroup) {
                        ((ViewGroup) artwork.getParent()).removeView(artwork);
                    }
                })
                .start();
        }, DISPLAY_MILLIS);
    }

    static int selectDailyArtwork(Context context, long epochDay) {
        SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long anchor = preferences.getLong(KEY_ROTATION_ANCHOR_DAY, Long.MIN_VALUE);
        // Long.MIN_VALUE means no anchor is stored yet. The first call stores today, so the first
        // day shows index 0.
        if (anchor == Long.MIN_VALUE) {
            anchor = epochDay;
            preferences.edit().putLong(KEY_ROTATION_ANCHOR_DAY, anchor).apply();
        }
        return DAILY_ARTWORKS[rotationIndex(anchor, epochDay, DAILY_ARTWORKS.length)];
    }

    static int rotationIndex(long anchorEpochDay, long currentEpochDay, int artworkCount) {
        if (artworkCount <= 0) throw new IllegalArgumentException("artworkCount must be positive");
        // floorMod keeps the index in 0..count-1 even when today is before the anchor: anchor 100,
        // day 98, count 6 gives floorMod(-2, 6) = 4.
        return (int) Math.floorMod(currentEpochDay - anchorEpochDay, (long) artworkCount);
    }

    private static ImageView.ScaleType selectScaleType(Activity activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        if (width <= 0 || height <= 0) return ImageView.ScaleType.CENTER_CROP;
        float aspectRatio = (float) width / (float) height;
        // Wider screens show the whole image: 1600×2000 gives 0.8, so FIT_CENTER. Narrow phones
        // crop to fill: 1080×2400 gives 0.45, so CENTER_CROP.
        return aspectRatio >= 0.72F
            ? ImageView.ScaleType.FIT_CENTER
            : ImageView.ScaleType.CENTER_CROP;
    }
}
