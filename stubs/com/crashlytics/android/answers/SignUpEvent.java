// Stand-in for Answers' SignUpEvent (com.crashlytics.android.answers).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }

    /**
     * Kept as a Boolean here; Answers stores the result of Boolean.toString instead.
     */
    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
