package com.evledor.task;

import java.util.Locale;

// class ResultCode -- encapsulates/wraps an "error" integer code with enum-like properties
public class ResultCode {

    // constants
    public static final int OK = 0;
    /**
     * Any code other than these three matches none of the is*() checks.
     */
    public static final int UNDEFINED = -1;
    public static final int ERROR = 1;

    public static ResultCode error() {

        return new ResultCode(ERROR);
    }

    public static ResultCode ok() {

        return new ResultCode(OK);
    }

    // static methods
    public static ResultCode undefined() {

        return new ResultCode(UNDEFINED);
    }

    private int code;

    // constructor
    public ResultCode(int code) {
        // Any int is accepted. Values outside OK, UNDEFINED and ERROR are kept as given.
        setCode(code);
    }

    // accessors
    private int getCode() {
        return code;
    }

    private void setCode(int code) {
        this.code = code;
    }

    // discovery methods
    public boolean isError() {

        return (ERROR == getCode());
    }

    public boolean isOk() {

        return (OK == getCode());
    }

    public boolean isUndefined() {

        return (UNDEFINED == getCode());
    }

    // show value of "result code" in a readable form
    @Override
    public String toString() {

        // The three codes are distinct, so at most one branch matches. For example, new
        // ResultCode(5) prints `???`.
        String validTag = "???";
        if (this.isUndefined()) {
            validTag = "UNDEFINED";
        }
        if (this.isOk()) {
            validTag = "OK"; // overrides UNDEFINED
        }
        if (this.isError()) {
            validTag = "ERROR"; // overrides 'OK' + 'UNDEFINED'
        }

        return String.format(Locale.US, "`%s`", validTag);
    }
}
