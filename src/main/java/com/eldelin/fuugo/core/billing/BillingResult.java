package com.eldelin.fuugo.core.billing;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success; negative
 * codes are the client's own, e.g. -1005 user cancelled) and a message.
 */
public final class BillingResult {

    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = response == 0 ? message : message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
