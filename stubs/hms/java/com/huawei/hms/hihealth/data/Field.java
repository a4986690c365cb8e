// Stand-in for the Huawei HMS SDK (not served by any registry): fields are plain tokens.
package com.huawei.hms.hihealth.data;

public final class Field {
    public static final Field FIELD_STEPS_DELTA = new Field();
    public static final Field FIELD_DISTANCE_DELTA = new Field();
    public static final Field FIELD_CALORIES = new Field();
    public static final Field ALTITUDE = new Field();
    public static final Field FIELD_BPM = new Field();
    public static final Field SCORE = new Field();
    public static final Field SLEEP_TYPE = new Field();
    public static final Field SLEEP_STATE = new Field();

    Field() {
    }
}
