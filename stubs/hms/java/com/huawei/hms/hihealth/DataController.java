// Stand-in for the Huawei HMS SDK (not served by any registry): this health cloud holds no
// records, so every read answers an empty reply.
package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.hihealth.options.ReadOptions;
import com.huawei.hms.hihealth.result.ReadReply;

import java.util.Collections;

public class DataController {
    public Task<ReadReply> read(ReadOptions options) {
        return new Task<>(new ReadReply(Collections.emptyList()), null);
    }
}
