/*
 * Maps a photos element, with its photo children placed directly under it, to a list of
 * EzsharePhoto.
 */
package com.renrelia.wifisd;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "photos")
public class EzsharePhotos {

    /**
     * Optional, so when there is no photo child the list stays null rather than empty.
     */
    @ElementList(inline = true, required = false, entry = "photo")
    List<EzsharePhoto> photoList;

    public List<EzsharePhoto> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<EzsharePhoto> photoList) {
        this.photoList = photoList;
    }
}
