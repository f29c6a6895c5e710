/*
 * Stand-in for Play services' tasks API, which no reachable registry serves.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
