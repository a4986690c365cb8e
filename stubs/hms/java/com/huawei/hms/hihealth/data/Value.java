// Stand-in for the Huawei HMS SDK (not served by any registry): one field's value in a sample.
package com.huawei.hms.hihealth.data;

public interface Value {
    boolean isSet();

    int asIntValue();

    float asFloatValue();

    double asDoubleValue();
}
