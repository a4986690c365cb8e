// Stand-in for the Huawei HMS SDK (not served by any registry).
package com.huawei.hms.hihealth.data;

public final class HealthFields {
    public static final Field FIELD_SATURATION = new Field();
}
