/*
 * Exposes a Capacitor plugin that reports WeChat availability and shares a family invite link with
 * a WeChat contact. shareFamilyInvite first checks that the URL has the expected invite prefix and
 * that the WeChat package is installed. If an app ID is configured, it tries to send an Open SDK
 * webpage message to a chat session. If that is skipped, fails or throws, it falls back to a
 * plain-text ACTION_SEND intent aimed at the WeChat package. The call resolves with the scene that
 * opened, either "session" or "android_share", or it is rejected when both routes fail.
 */
package top.selretra.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatShare")
public class WechatSharePlugin extends Plugin {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private IWXAPI api;

    private IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(getContext(), BuildConfig.WECHAT_APP_ID, true);
            api.registerApp(BuildConfig.WECHAT_APP_ID);
        }
        return api;
    }

    /**
     * Looks up the package through PackageManager rather than the SDK, so this check works even
     * when no app ID is configured.
     */
    private boolean isWechatInstalled() {
        try {
            getContext().getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns false when no activity can handle the intent or when starting it throws. Otherwise
     * it starts from the current activity, or adds FLAG_ACTIVITY_NEW_TASK when only a non-activity
     * context is available.
     */
    private boolean openWechatShareIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.setPackage(WECHAT_PACKAGE);
        intent.putExtra(Intent.EXTRA_TITLE, "邀请家人");
        intent.putExtra(Intent.EXTRA_SUBJECT, "邀请你加入安和家庭");
        intent.putExtra(Intent.EXTRA_TEXT, "邀请你加入安和家庭\n" + link);
        try {
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                return false;
            }
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void resolveOpened(PluginCall call, String scene) {
        JSObject payload = new JSObject();
        payload.put("opened", true);
        payload.put("scene", scene);
        call.resolve(payload);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject payload = new JSObject();
        payload.put("installed", isWechatInstalled());
        payload.put("openSdkConfigured", !BuildConfig.WECHAT_APP_ID.isEmpty());
        call.resolve(payload);
    }

    @PluginMethod
    public void shareFamilyInvite(PluginCall call) {
        // A missing "url" becomes an empty string, and surrounding whitespace is trimmed before
        // the prefix check.
        String url = call.getString("url", "").trim();
        if (
            url.isEmpty() ||
            !url.startsWith("https://anhe.example/family-join?token=")
        ) {
            call.reject("家庭邀请链接无效");
            return;
        }

        if (!isWechatInstalled()) {
            call.reject("未检测到微信，请先安装或启用微信");
            return;
        }

        // With an empty app ID the SDK route is skipped entirely, and the intent fallback is used
        // instead.
        if (!BuildConfig.WECHAT_APP_ID.isEmpty()) {
            try {
                IWXAPI wxApi = getApi();
                if (wxApi.isWXAppInstalled()) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage message = new WXMediaMessage(webpage);
                    message.title = "邀请你加入安和家庭";
                    message.description = "打开邀请即可加入家庭，和家人一起查看近况。";

                    SendMessageToWX.Req request = new SendMessageToWX.Req();
                    // The transaction is unique per millisecond, built from the current epoch time
                    // in milliseconds.
                    request.transaction = "anhe_family_invite_" + System.currentTimeMillis();
                    request.message = message;
                    request.scene = SendMessageToWX.Req.WXSceneSession;
                    // A false result from sendReq falls through to the intent fallback instead of
                    // rejecting.
                    if (wxApi.sendReq(request)) {
                        resolveOpened(call, "session");
                        return;
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }

        // Fall back to the system share intent aimed at WeChat.
        if (openWechatShareIntent(url)) {
            resolveOpened(call, "android_share");
            return;
        }

        // Reached only when neither the SDK message nor the share intent could be started.
        call.reject("无法打开微信好友发送，请确认微信的分享功能可用");
    }
}
