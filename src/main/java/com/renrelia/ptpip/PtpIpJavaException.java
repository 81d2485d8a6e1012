/*
 * Checked exception declared by the native PtpIpHelper methods setPcMode, setEventMode and
 * checkEvent; its constructors only pass message and cause on to Exception.
 */
package com.renrelia.ptpip;

public class PtpIpJavaException extends Exception {

    public PtpIpJavaException() {
        super();
    }

    public PtpIpJavaException(String message, Throwable cause) {
        super(message, cause);
    }

    public PtpIpJavaException(String message) {
        super(message);
    }

    public PtpIpJavaException(Throwable cause) {
        super(cause);
    }
}
