/*
 * Unchecked exception that carries an integer error code with its message; getMessage returns the
 * stored text, which is null when the constructor was given null.
 */
package com.spark.halo.sleepsure.utils;

import androidx.annotation.Nullable;

public class ApiException2 extends RuntimeException {
    private int errorCode = 0;
    String message = "NULL";

    public ApiException2(int errorCode, String msg){
        super(msg);
        this.errorCode = errorCode;
        this.message = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For code 5 and message "x" this gives "Error code: 5. Message: x".
        return String.format("Error code: %s. Message: %s", "" + errorCode, message);
    }
}
