// Stand-in for the Huawei HMS SDK (not served by any registry): an already settled task that hands
// its result or its failure to the listeners as they are added.
package com.huawei.hmf.tasks;

public class Task<R> {
    private final R result;
    private final Exception failure;

    public Task(R result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<R> addOnSuccessListener(OnSuccessListener<R> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    public Task<R> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
