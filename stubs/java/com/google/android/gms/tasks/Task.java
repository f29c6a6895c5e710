/*
 * Stand-in for Play services' Task, which no reachable registry serves: a task that has already
 * ended, successfully or not.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    public final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs the listener at once on the caller's thread, unlike Play services, which calls it
        // later on the main thread.
        listener.onComplete(this);
        return this;
    }
}
