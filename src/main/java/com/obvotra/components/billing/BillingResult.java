/*
 * Wraps a Google Play billing response code with a readable message: the constructor builds the
 * message once from the caller's text and describe(response), and isSuccess and isFailure both
 * derive from the stored code alone.
 */
package com.obvotra.components.billing;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of a BillingHelper operation: Google Play's response code with a readable message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A null or blank (whitespace-only) message leaves just the code's short text, e.g. "not
        // supported" for FEATURE_NOT_SUPPORTED.
        if (message == null || message.trim().length() == 0) {
            this.message = describe(response);
        } else {
            // Otherwise the caller's text comes first, then the short text and the raw code:
            // "Query failed" with ITEM_UNAVAILABLE becomes "Query failed (the item is not
            // available, response N)", where N is that code's number.
            this.message = message + " (" + describe(response) + ", response " + response + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only OK counts as success, so USER_CANCELED and ITEM_ALREADY_OWNED are failures too.
        return response == BillingClient.BillingResponse.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + getMessage();
    }

    /** A short text for a response code. */
    public static String describe(int response) {
        switch (response) {
            case BillingClient.BillingResponse.OK:
                return "OK";
            case BillingClient.BillingResponse.USER_CANCELED:
                return "canceled by the user";
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                return "Google Play can't be reached";
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                return "Google Play billing is unavailable";
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                return "the item is not available";
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                return "developer error";
            case BillingClient.BillingResponse.ERROR:
                return "error";
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                return "the item is already owned";
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                return "the item is not owned";
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                return "not connected to Google Play";
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                return "not supported";
            // A code not listed above still yields a message instead of an exception.
            default:
                return "unknown response";
        }
    }
}
