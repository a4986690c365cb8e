/*
 * Contract for a health-data provider adapter: build an authorization intent, finish authorization
 * from its result, read recent days, report access and cancel it, with asynchronous results
 * delivered through Callback.
 */
package top.selretra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

interface HuaweiHealthAdapter {
    Intent createAuthorizationIntent(Activity activity) throws Exception;
    void completeAuthorization(Intent data, Callback<HuaweiHealthData.Access> callback);
    void readRecentDays(Context context, int dayCount, Callback<HuaweiHealthData.SyncResult> callback);
    HuaweiHealthData.Access getAccess(Context context);
    void cancelAuthorization(Context context, Callback<HuaweiHealthData.Access> callback);

    /**
     * Each call ends with either a value or an error code plus message.
     */
    interface Callback<T> {
        void onSuccess(T value);
        void onError(String code, String message);
    }
}
