// Stand-in for the Huawei HMS SDK (not served by any registry).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<R> {
    void onSuccess(R result);
}
