// Stand-in for Answers' RatingEvent (com.crashlytics.android.answers).
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {
    /**
     * Shares one map with the custom attributes, so a custom "contentType" replaces it; Answers
     * keeps the two apart.
     */
    public RatingEvent putContentType(String contentType) {
        return put("contentType", contentType);
    }
}
