/*
 * Stand-in for nanotasks, which no reachable registry serves: work run off the main thread.
 */
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
