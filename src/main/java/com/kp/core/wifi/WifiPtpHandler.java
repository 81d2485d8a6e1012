/*
 * Declares an interface with no methods in the wifi package.
 */
package com.kp.core.wifi;

public interface WifiPtpHandler {
}
