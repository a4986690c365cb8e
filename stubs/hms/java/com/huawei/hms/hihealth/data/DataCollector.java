// Stand-in for the Huawei HMS SDK (not served by any registry): the app that recorded a sample.
package com.huawei.hms.hihealth.data;

public interface DataCollector {
    String getPackageName();
}
