/*
 * Receives today-step sync results for a HealthDataSyncer. A failure is logged with the syncer's
 * tag and this callback is disposed. A result is logged and disposed, then passed to every
 * callback from syncer.getSyncCallbacks(), and a plain success is only logged.
 */
package com.example.blesdk.internal.obfuscated;

import android.util.Log;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncStepJL2Callback;

import java.util.List;

public final class StepSyncCallback implements SyncStepJL2Callback{
    public final HealthDataSyncer syncer;

    public StepSyncCallback(HealthDataSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public final void onFail(int errorCode) {
        LogUtil.log(LogUtil.DEFAULT, syncer.tag, "步数杰里2同步失败[" + errorCode + ']');
        DHBleSdk.INSTANCE.dispose(this);
    }

    @Override
    public final void onResult(Object data) {
        List datas = (List) data;
        LogUtil.log(LogUtil.DEFAULT, syncer.tag, "步数杰里2同步成功 size " + (datas != null ? datas.size() : null));
        // Disposal happens before the fan-out, so a listener that throws finds this callback
        // already disposed; a null list is passed on as null.
        DHBleSdk.INSTANCE.dispose(this);
        for (HealthDataSyncCallback callback : syncer.getSyncCallbacks()) {
            callback.onSyncStep(datas);
        }
    }

    @Override
    public final void onSuccess() {
        Log.e(syncer.tag, "stepJL2Callback onSuccess");
    }
}
