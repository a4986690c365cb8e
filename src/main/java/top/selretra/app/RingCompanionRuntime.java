/*
 * Forwards ring appearance and disappearance events, with their trigger label, to the companion
 * manager's presence recording.
 */
package top.selretra.app;

import android.content.Context;

final class RingCompanionRuntime {
    private RingCompanionRuntime() {}

    static void appeared(Context context, String trigger) {
        RingCompanionManager.recordPresence(context, true, trigger);
    }

    static void disappeared(Context context, String trigger) {
        RingCompanionManager.recordPresence(context, false, trigger);
    }
}
