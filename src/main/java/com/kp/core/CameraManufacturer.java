/*
 * Maps a USB vendor id or a maker name to a known camera maker, falling back to UN_KNOWN.
 * CameraHelper uses the vendor-id lookup to choose the camera class.
 */
package com.kp.core;

import java.util.Arrays;
import java.util.Locale;

/**
 * 设备厂商
 */
public enum CameraManufacturer {

    CANON(0x04A9, "佳能"),
    NIKON(0x04B0, "尼康"),
    FUJI(0x04CB, "富士"),
    PANASONIC(0x04DA, "松下"),
    SONY(0x054C, "索尼"),
    PENTAX(0x25FB, "宾得"),
    GOPRO(0x2672, "GoPro"),
    UN_KNOWN(0x0000, "未知"),
    ;

    CameraManufacturer(int vendorId, String manufacturer) {
        this.vendorId = vendorId;
        this.manufacturer = manufacturer;
    }

    private final int vendorId;
    private final String manufacturer;

    public int getVendorId() {
        return vendorId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Checks whether the uppercased name contains a constant's name, so "Canon Inc." gives CANON.
     * When several constants match, declaration order decides. A null name throws.
     */
    public static CameraManufacturer getInstance(String manufacturer) {
        return Arrays.stream(values())
                .filter(cameraManufacturer -> manufacturer.toUpperCase(Locale.ROOT).contains(cameraManufacturer.name()))
                .findFirst()
                .orElse(UN_KNOWN);
    }

    public static CameraManufacturer getInstance(int vendorId) {
        // 0x04A9 gives CANON. Any unlisted id gives UN_KNOWN, and so does 0 through UN_KNOWN's own
        // id.
        return Arrays.stream(values())
                .filter(cameraManufacturer -> cameraManufacturer.vendorId == vendorId)
                .findAny()
                .orElse(UN_KNOWN);
    }
}
