// Stand-in for Answers' PurchaseEvent (com.crashlytics.android.answers).
package com.crashlytics.android.answers;

public class PurchaseEvent extends ItemEvent<PurchaseEvent> {
    /**
     * Kept as a Boolean here; Answers stores the result of Boolean.toString instead.
     */
    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
