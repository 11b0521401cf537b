package common;

/** Outcome of one step of a chain of loads: success, or failure with its exception (may be null). */
public interface ResultCallback {
    void onSuccess();
    void onFailure(Exception e);
}
