/*
 * Exposes a Capacitor plugin that reports whether a WeChat app ID is configured and WeChat is
 * installed, and starts a WeChat OAuth authorization. Both methods share one lazily created IWXAPI
 * handle. The login method hands the pending call and a random state to WechatLoginCoordinator
 * before sending the request, and completes it at once with code -1 if the request cannot be sent.
 */
package top.selretra.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends Plugin {
    private IWXAPI api;

    /**
     * Creates and registers the SDK handle on first use, then reuses it for later calls on this
     * plugin instance.
     */
    private IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(getContext(), BuildConfig.WECHAT_APP_ID, true);
            api.registerApp(BuildConfig.WECHAT_APP_ID);
        }
        return api;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject payload = new JSObject();
        payload.put("configured", !BuildConfig.WECHAT_APP_ID.isEmpty());
        payload.put("installed", getApi().isWXAppInstalled());
        call.resolve(payload);
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (BuildConfig.WECHAT_APP_ID.isEmpty()) {
            call.reject("微信移动应用 AppID 尚未配置");
            return;
        }

        IWXAPI wxApi = getApi();
        if (!wxApi.isWXAppInstalled()) {
            call.reject("手机尚未安装微信");
            return;
        }

        // The state is "anhe_" followed by the UUID's 32 hex digits with the hyphens removed.
        String state = "anhe_" + UUID.randomUUID().toString().replace("-", "");
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        // The call is registered under this state before sendReq, so the failure branch below can
        // complete that same pending call.
        WechatLoginCoordinator.begin(call, state);

        if (!wxApi.sendReq(request)) {
            WechatLoginCoordinator.complete(-1, "", state, "无法打开微信授权页面");
        }
    }
}
