/*
 * Keeps at most one pending login call and its expected state in static fields, under the class
 * lock. begin rejects any earlier pending call before replacing it. complete clears both fields
 * before checking, so a second completion finds nothing and returns.
 */
package top.selretra.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class WechatLoginCoordinator {
    private static PluginCall pendingCall;
    private static String expectedState = "";

    private WechatLoginCoordinator() {
    }

    public static synchronized void begin(final PluginCall call, final String state) {
        if (pendingCall != null) {
            pendingCall.reject("新的微信登录请求已开始");
        }
        pendingCall = call;
        expectedState = state == null ? "" : state;
    }

    public static synchronized void complete(final int errorCode, final String code, final String state, final String message) {
        final PluginCall call = pendingCall;
        if (call == null) return;
        pendingCall = null;
        final String validatingState = expectedState;
        expectedState = "";
        // An empty expected state skips the check, and a null returned state compares as empty.
        // After that, a nonzero error code or an empty code rejects, with the given message if
        // there is one.
        if (!validatingState.isEmpty() && !validatingState.equals(state == null ? "" : state)) {
            call.reject("微信授权状态校验失败");
            return;
        }
        if (errorCode != 0 || code == null || code.isEmpty()) {
            call.reject(message == null || message.isEmpty() ? "微信授权未完成" : message);
            return;
        }
        final JSObject result = new JSObject();
        result.put("code", code);
        result.put("state", state);
        call.resolve(result);
    }
}
