/*
 * Root element of the XML replies that WifiSdHelper parses. Each reply fills whichever of device,
 * maxtime or photos it carries and leaves the others null.
 */
package com.renrelia.wifisd;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Strict mode makes the read throw on any element that has no matching field here.
 */
@Root(name = "response", strict = true)
public class EzshareResponse {

    @Element(required = false)
    EzshareDevice device;

    @Element(required = false)
    EzshareMaxtime maxtime;

    @Element(required = false)
    EzsharePhotos photos;

    public EzshareDevice getDevice() {
        return device;
    }

    public void setDevice(EzshareDevice device) {
        this.device = device;
    }

    public EzshareMaxtime getMaxtime() {
        return maxtime;
    }

    public void setMaxtime(EzshareMaxtime maxtime) {
        this.maxtime = maxtime;
    }

    public EzsharePhotos getPhotos() {
        return photos;
    }

    public void setPhotos(EzsharePhotos photos) {
        this.photos = photos;
    }
}
