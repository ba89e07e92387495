package com.quadarix.mapssdk.errors;

import java.util.List;

/**
 * An SDK error: a code, and where it applies the HTTP status, a message or the errors it gathers.
 */
public class MIError {
    /** No error is reported as null. */
    public static final MIError NO_ERROR = null;

    public int code;
    public int status;
    public String message;
    public List<MIError> errors;

    public MIError(int code) {
        this.code = code;
    }

    public MIError(int code, int status) {
        this.code = code;
        this.status = status;
    }

    public MIError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MIError(int code, List<MIError> errors) {
        this.code = code;
        this.errors = errors;
    }

    public MIError(MIError other) {
        this.code = other.code;
        this.status = other.status;
        this.message = other.message;
        this.errors = other.errors;
    }

    @Override
    public String toString() {
        return "MIError(" + code + (status != 0 ? ", status " + status : "")
                + (message != null ? ", " + message : "") + (errors != null ? ", " + errors : "") + ")";
    }
}
