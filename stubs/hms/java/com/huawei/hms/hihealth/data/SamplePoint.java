// Stand-in for the Huawei HMS SDK (not served by any registry): one recorded sample.
package com.huawei.hms.hihealth.data;

import java.util.concurrent.TimeUnit;

public interface SamplePoint {
    DataCollector getRawDataCollector();

    DataCollector getDataCollector();

    long getStartTime(TimeUnit unit);

    long getEndTime(TimeUnit unit);

    long getSamplingTime(TimeUnit unit);

    Value getFieldValue(Field field);
}
