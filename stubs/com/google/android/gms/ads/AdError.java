// Stand-in for the ad service: an error with a code and a message.
package com.google.android.gms.ads;

/** An ad error: a numeric code and a message. */
public class AdError {
    private final int code;
    private final String message;

    /** Creates an error with the given code and message. */
    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
