/*
 * Checked exception for failed PTP actions, built from a message and an optional cause.
 */
package com.kp.core;

public class PtpActionException extends Exception {

    public PtpActionException(String message) {
        super(message);
    }

    public PtpActionException(String message, Throwable cause) {
        super(message, cause);
    }

}
