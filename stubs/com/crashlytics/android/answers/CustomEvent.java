/*
 * Stand-in for Answers (analytics): an event named by the app. Written for this project; not the
 * real library.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String name) {
        super(name);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return put(key, value);
    }
}
