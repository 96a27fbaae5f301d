// Stand-in for Google Play services base (com.google.android.gms.common.api, not served here): a status code with
// its message.
package com.google.android.gms.common.api;

/** The status of an API call; itself a Result. */
public final class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
    public static final int CANCELED = 16;
    public static final int API_NOT_CONNECTED = 17;

    public static final Status RESULT_SUCCESS = new Status(SUCCESS);
    public static final Status RESULT_CANCELED = new Status(CANCELED);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + "}";
    }
}
