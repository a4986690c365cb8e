// Stand-in for the Huawei HMS SDK (not served by any registry): the stand-in's reads answer no
// records, so the options only need to be built.
package com.huawei.hms.hihealth.options;

import com.huawei.hms.hihealth.data.DataType;

import java.util.concurrent.TimeUnit;

public class ReadOptions {
    public static class Builder {
        public Builder read(DataType dataType) {
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            return this;
        }

        public Builder setPageSize(int pageSize) {
            return this;
        }

        public Builder allowRemoteInquiry() {
            return this;
        }

        public ReadOptions build() {
            return new ReadOptions();
        }
    }
}
