package com.code.bluegeny.myhomeview.util;

/** The outcome of a billing operation: the store's response code (0 = OK) and a message. */
public class InventoryResult {
    private final int response;
    private final String message;

    public InventoryResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == IabHelper.RESPONSE_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + message; }
}
