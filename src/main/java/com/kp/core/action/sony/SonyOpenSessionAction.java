/*
 * Finishes opening a Sony session by branching on whether the camera is in remote mode. Remote
 * cameras get a fixed series of SimpleCommand calls, run one after another, before the storage and
 * session callbacks fire. Plain USB cameras go straight to onSessionOpened.
 */
package com.kp.core.action.sony;

import com.kp.core.Camera;
import com.kp.core.action.OpenSessionAction;
import com.kp.core.usb.camera.SonyCamera;
import com.kp.core.usb.command.SimpleCommand;

public class SonyOpenSessionAction extends OpenSessionAction{

    public SonyOpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    public void onUsbSessionOpened(Camera camera) {
        // The cast is unchecked, so this action expects a SonyCamera; any other Camera throws
        // ClassCastException here.
        if (((SonyCamera)camera).isRemote()){
            onSonyRemoteSessionOpened((SonyCamera)camera);
        }else {
            onSonyUsbSessionOpened((SonyCamera)camera);
        }
    }

    // Remote-control handshake: 0x9201 and 0x9202 operations in sequence
    private void onSonyRemoteSessionOpened(SonyCamera camera){
        new SimpleCommand(camera, 0x9201, 1, 0, 0).execute();
        new SimpleCommand(camera, 0x9201, 2, 0, 0).execute();
        new SimpleCommand(camera, 0x9202, 300).execute();
        new SimpleCommand(camera, 0x9201, 3, 0, 0).execute();
        new SimpleCommand(camera, 0x9202, 300).execute();
        // Storage is reported, as a one-element array holding -1, before the session is announced.
        camera.onStorageGot(new int[]{-1});
        camera.onSessionOpened();
    }

    private void onSonyUsbSessionOpened(SonyCamera camera){
        camera.onSessionOpened();
    }
}
