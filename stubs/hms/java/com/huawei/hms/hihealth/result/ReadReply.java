// Stand-in for the Huawei HMS SDK (not served by any registry): the sample sets a read answers.
package com.huawei.hms.hihealth.result;

import com.huawei.hms.hihealth.data.DataType;
import com.huawei.hms.hihealth.data.SampleSet;

import java.util.List;

public class ReadReply {
    private final List<SampleSet> sampleSets;

    public ReadReply(List<SampleSet> sampleSets) {
        this.sampleSets = sampleSets;
    }

    public List<SampleSet> getSampleSets() {
        return sampleSets;
    }

    public SampleSet getSampleSet(DataType dataType) {
        return null;
    }
}
