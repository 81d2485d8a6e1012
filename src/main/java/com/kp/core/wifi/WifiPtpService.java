/*
 * Declares a class with no fields or methods in the wifi package.
 */
package com.kp.core.wifi;

public class WifiPtpService {
}
