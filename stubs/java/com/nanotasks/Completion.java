/*
 * Stand-in for nanotasks, which no reachable registry serves: what is told on the main thread when
 * the work ends.
 */
package com.nanotasks;

import android.content.Context;

public interface Completion<T> {
    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
