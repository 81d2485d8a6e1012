package com.kp.core;

/**
 * How a camera reaches the phone: over USB (PTP), over Wi-Fi (PTP/IP) or by FTP upload.
 */
public enum ConnectType {
    USB,
    WIFI,
    FTP
}
