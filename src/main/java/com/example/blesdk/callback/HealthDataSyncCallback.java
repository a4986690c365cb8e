/*
 * Lets the app hear a health sync as a set of calls: progress in percent, one list for each data
 * type, then a finish or an error code. Each type has its own method and its own bean list, so
 * adding a type means adding a method that every implementer must provide.
 */
package com.example.blesdk.callback;

import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.bean.sync.BloodPressSyncBean;
import com.example.blesdk.bean.sync.BloodSugarSyncBean;
import com.example.blesdk.bean.sync.BodyTempSyncBean;
import com.example.blesdk.bean.sync.BreatheSyncBean;
import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.bean.sync.MuslimCountSyncBean;
import com.example.blesdk.bean.sync.PressureSyncBean;
import com.example.blesdk.bean.sync.SleepSyncBean;
import com.example.blesdk.bean.sync.StepSyncBean;

import java.util.List;

/**
 * Hears a whole health sync: its progress in percent, the data of each type, then its end or an
 * error.
 */
public interface HealthDataSyncCallback {

    void onSyncProgress(int percent);

    /**
     * Each list holds the beans of one type; step beans carry both day totals and per-interval
     * items.
     */
    void onSyncStep(List<StepSyncBean> list);

    void onSyncSleep(List<SleepSyncBean> list);

    void onSyncHr(List<HeartRateSyncBean> list);

    void onSyncBo(List<BloodOxySyncBean> list);

    void onSyncHrv(List<HrvSyncBean> list);

    void onSyncPressure(List<PressureSyncBean> list);

    void onSyncBp(List<BloodPressSyncBean> list);

    void onSyncTemp(List<BodyTempSyncBean> list);

    void onSyncBloodSugar(List<BloodSugarSyncBean> list);

    void onSyncBreath(List<BreatheSyncBean> list);

    void onSyncMuslimCount(List<MuslimCountSyncBean> list);

    void onSyncFinish();

    /**
     * A bare int code, with no mapping to a cause in this interface.
     */
    void onSyncError(int errorCode);
}
