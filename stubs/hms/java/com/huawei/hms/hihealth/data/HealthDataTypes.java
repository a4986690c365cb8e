// Stand-in for the Huawei HMS SDK (not served by any registry).
package com.huawei.hms.hihealth.data;

public final class HealthDataTypes {
    public static final DataType DT_INSTANTANEOUS_SPO2 = new DataType();
}
