/*
 * A Camera reached over FTP under the fixed name "Camera" that, once a session opens, reports one
 * storage id 0x0001_0001 without querying the device.
 */
package com.rallerel.utime.ptp.wifi;

import com.rallerel.utime.ptp.Camera;

public class FtpCamera extends Camera {

    public FtpCamera() {
        super(ConnectType.FTP, "Camera");
    }

    @Override
    public void onSessionOpened() {
        super.onStorageGot(new int[]{0x0001_0001});
    }

}
