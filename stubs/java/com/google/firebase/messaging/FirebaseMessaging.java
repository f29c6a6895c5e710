/*
 * Plain stand-in for Firebase Cloud Messaging, a push service that can't be had here: topic
 * subscriptions are recorded and succeed.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public final List<String> topics = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Always succeeds and records the topic, while the Firebase call can fail.
     */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(true);
    }
}
