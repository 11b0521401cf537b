package io.branch.referral;

/** Stand-in for Branch's BranchError, under the obfuscated name the app calls: {@link #a()} is getMessage. */
public class f {
    private final String message;

    public f(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
