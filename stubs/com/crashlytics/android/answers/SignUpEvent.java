/*
 * Stand-in for Answers (analytics): the sign-up event. Written for this project; not the real
 * library.
 */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent() {
        super("signup");
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }
}
