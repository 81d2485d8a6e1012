/*
 * Maps camera manufacturers to a USB vendor id, found either by matching text or by the exact id,
 * with UN_KNOWN returned when nothing matches.
 */
package com.rallerel.utime.ptp;

import java.util.Arrays;
import java.util.Locale;

public enum CameraManufacturer {
    CANON(0x04A9),
    NIKON(0x04b0),
    FUJI(0x04CB),
    PANASONIC(0x04DA),
    SONY(0x054C),
    PENTAX(0x25fb),
    GOPRO(0x2672),
    UN_KNOWN(0x0);

    private final int vendorId;

    CameraManufacturer(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * Upper-cases the text and returns the first constant in declaration order whose name it
     * contains, so "Nikon Corporation" gives NIKON.
     */
    public static CameraManufacturer getInstance(String manufacturer) {
        return Arrays.stream(CameraManufacturer.values())
                .filter(i -> manufacturer.toUpperCase(Locale.ROOT).contains(i.name()))
                .findFirst()
                .orElse(UN_KNOWN);
    }

    /**
     * Exact id match; 0 or any unlisted id gives UN_KNOWN.
     */
    public static CameraManufacturer getInstance(int vendorId) {
        return Arrays.stream(values())
                .filter(i -> i.vendorId == vendorId)
                .findAny()
                .orElse(UN_KNOWN);
    }
}
