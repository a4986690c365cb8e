package com.example.blesdk.internal.obfuscated;

import android.util.Log;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncStepJL2Callback;

import java.util.Iterator;
import java.util.List;

/**
 * Handles a single step sync for syncer. It disposes itself on failure or result.
 */
public final class StepSyncCallback implements SyncStepJL2Callback{
    public final HealthDataSyncer syncer;

    public StepSyncCallback(HealthDataSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public final void onFail(int errorCode) {
        Object[] objArr = new Object[2];
        objArr[0] = syncer.tag;
        StringBuilder sb = new StringBuilder();
        sb.append("步数杰里2同步失败[");
        sb.append(errorCode);
        sb.append(']');
        objArr[1] = sb.toString();
        LogUtil.log(LogUtil.DEFAULT, objArr);
        // Unregisters after a failure. syncer's listeners are not told about it.
        DHBleSdk.INSTANCE.dispose(this);
    }

    @Override
    public final void onResult(Object data) {
        List datas = (List) data;
        Object[] objArr = new Object[2];
        objArr[0] = syncer.tag;
        StringBuilder sb = new StringBuilder();
        sb.append("步数杰里2同步成功 size ");
        // A null list logs "null" as the size and is still forwarded to the listeners.
        sb.append(datas != null ? datas.size() : null);
        objArr[1] = sb.toString();
        LogUtil.log(LogUtil.DEFAULT, objArr);
        // Disposed before the listeners run, so nothing more reaches this callback even if a
        // listener throws.
        DHBleSdk.INSTANCE.dispose(this);
        Iterator<HealthDataSyncCallback> it = syncer.getSyncCallbacks().iterator();
        while (it.hasNext()) {
            it.next().onSyncStep(datas);
        }
    }

    @Override
    public final void onSuccess() {
        // Only logs. The callback stays registered until onResult or onFail.
        Log.e(syncer.tag, "stepJL2Callback onSuccess");
    }
}
