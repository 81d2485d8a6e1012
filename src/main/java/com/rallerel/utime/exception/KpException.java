/*
 * Checked exception with no message, cause or fields; only its type carries meaning.
 */
package com.rallerel.utime.exception;

public class KpException extends Exception {
    public KpException() {
    }
}
