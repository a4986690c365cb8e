// Stand-in for the Huawei HMS SDK (not served by any registry): data types are plain tokens.
package com.huawei.hms.hihealth.data;

public final class DataType {
    public static final DataType DT_CONTINUOUS_STEPS_DELTA = new DataType();
    public static final DataType DT_CONTINUOUS_DISTANCE_DELTA = new DataType();
    public static final DataType DT_CONTINUOUS_CALORIES_BURNT = new DataType();
    public static final DataType DT_INSTANTANEOUS_ALTITUDE = new DataType();
    public static final DataType DT_INSTANTANEOUS_HEART_RATE = new DataType();
    public static final DataType DT_INSTANTANEOUS_RESTING_HEART_RATE = new DataType();
    public static final DataType DT_INSTANTANEOUS_STRESS = new DataType();
    public static final DataType DT_CONTINUOUS_SLEEP = new DataType();

    DataType() {
    }
}
