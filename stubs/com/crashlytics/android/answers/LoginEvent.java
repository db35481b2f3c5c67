/*
 * Stand-in for Answers (analytics): the log-in event. Written for this project; not the real
 * library.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent() {
        super("login");
    }

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
