/*
 * Checked exception holding a message or a status; message-built ones keep statusCode -1, and
 * status-built ones return null messages.
 */
package com.melnovik.network;

public class ApiException extends Exception {
    private String detail;
    public int statusCode = -1;

    public ApiException(String message) {
        detail = message;
    }

    public ApiException(int status) {
        this.statusCode = status;
    }

    @Override
    public String getMessage() {
        return detail;
    }
}
