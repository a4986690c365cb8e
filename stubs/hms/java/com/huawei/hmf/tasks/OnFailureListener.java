// Stand-in for the Huawei HMS SDK (not served by any registry).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
