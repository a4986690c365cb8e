// Stand-in for the Huawei HMS SDK (not served by any registry): the samples of one reply.
package com.huawei.hms.hihealth.data;

import java.util.List;

public interface SampleSet {
    List<SamplePoint> getSamplePoints();
}
