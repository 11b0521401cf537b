// Stand-in for Answers' CustomEvent (com.crashlytics.android.answers): a named event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) {
        put("name", eventName);
    }
}
