/*
 * Fetches one photo object, saves it under the upload album's local folders, then reports the
 * result according to the operation. On USB it checks that the object is a JPEG, then reads either
 * a thumbnail or, when thumbnails are unusable, the full image, and it also reads the full image
 * for ORIGIN and UPLOAD. Wi-Fi reads the thumbnail, then the full image if needed, while FTP only
 * reports the object it already knows. Each path ends in onObjectGotSuccessful, which routes by
 * operation, or in onObjectFailed, which notifies CameraService and mostly disconnects the camera
 * with a numbered code.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.CameraUtil;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.camera.FujiCamera;
import com.rallerel.utime.ptp.usb.camera.SonyCamera;
import com.rallerel.utime.ptp.usb.command.DeleteObjectCommand;
import com.rallerel.utime.ptp.usb.command.GetObjectCommand;
import com.rallerel.utime.ptp.usb.command.GetThumbCommand;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;
import com.rallerel.utime.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;

public class GetObjectAction extends CameraAction {

  private final String currentUploadAlbumId;
  private final GetObjectOperation operation;

  /**
   * Not final, because the Fuji path replaces it with a handle derived from the real file name,
   * and the callbacks then report that new value.
   */
  private int objectHandler;

  public GetObjectAction(Camera camera, int objectHandler, String currentUploadAlbumId, GetObjectOperation operation) {
    super(camera);
    this.objectHandler = objectHandler;
    this.currentUploadAlbumId = currentUploadAlbumId;
    this.operation = operation;
  }

  @Override
  protected void executeUsb(UsbCamera camera) {

    try {

      PhotoObjectInfo photoObjectInfo = (PhotoObjectInfo) camera.getPhotoObjectMap().get(objectHandler);
      // An unknown handle is treated as a broken connection (code 1), not as a skipped object.
      if (photoObjectInfo == null) {
        onObjectFailed(1, true);
        return;
      }

      // 0x3801: JPEG object format
      if (photoObjectInfo.mObjectFormatCode != 0x3801) {
        // A non-JPEG object fails without disconnecting, the only failure that does so.
        onObjectFailed(2, false);
        return;
      }

      if (camera instanceof SonyCamera && ((SonyCamera) this.camera).isRemote()) {
        // A remote Sony camera skips the transfer and reports success at once with the info as it
        // stands.
        onObjectGotSuccessful(photoObjectInfo);
        return;
      }

      // A thumbnail is used only when the object declares a nonzero compressed size, width and
      // height, and the camera lists GetThumb among its operations.
      boolean hasThumb = photoObjectInfo.mThumbCompressedSize > 0 && photoObjectInfo.mThumbPixWidth > 0 && photoObjectInfo.mThumbPixHeight > 0;
      // 0x100A: GetThumb operation code
      boolean canThumb = hasThumb && Arrays.stream(camera.getDeviceInfo().mOperationsSupported)
        .anyMatch(operationCode -> operationCode == 0x100A);

      GetThumbCommand getThumbProgressCommand = null;
      boolean getThumbProgressSuccessful = false;

      GetObjectCommand getObjectProgressCommand = null;
      boolean getObjectProgressSuccessful = false;

      if (canThumb && !(this.camera instanceof FujiCamera)) {
        getThumbProgressCommand = new GetThumbCommand(camera, objectHandler);

        getThumbProgressCommand.execute();

        if (getThumbProgressCommand.executeSuccessful()) {
          getThumbProgressSuccessful = true;
        }
      } else {
        // Without a usable thumbnail, or on Fuji, the full image is fetched instead and sets both
        // flags, so it also serves as the thumbnail.
        getObjectProgressCommand = new GetObjectCommand(camera, objectHandler);
        getObjectProgressCommand.execute();

        if (getObjectProgressCommand.executeSuccessful()) {
          getThumbProgressSuccessful = true;
          getObjectProgressSuccessful = true;
        }
      }

      // Example: ORIGIN on a camera with thumbnails gets the thumbnail first, then the full image
      // here; LOAD or ADDED stop after the thumbnail, which leaves originPath null.
      if (getThumbProgressSuccessful && EnumSet.of(GetObjectOperation.ORIGIN, GetObjectOperation.UPLOAD).contains(operation) && !getObjectProgressSuccessful) {
        getObjectProgressCommand = new GetObjectCommand(camera, objectHandler);
        getObjectProgressCommand.execute();
        if (getObjectProgressCommand.executeSuccessful()) {
          getObjectProgressSuccessful = true;
        }
      }

      // Fuji files are renamed from a name found in the image bytes, the object is deleted on the
      // camera, and the handle becomes the hash of that name.
      if (getObjectProgressSuccessful && this.camera instanceof FujiCamera && EnumSet.of(GetObjectOperation.ADDED, GetObjectOperation.ORIGIN, GetObjectOperation.UPLOAD).contains(operation)) {
        // fuji 处理，需要重命名一下
        String realImageName = FileUtil.findFujiImageName(getObjectProgressCommand.getObjectBytes());
        if (!realImageName.isEmpty()) {
          photoObjectInfo.mFilename = realImageName;

          DeleteObjectCommand deleteObjectCommand = new DeleteObjectCommand(camera, objectHandler);
          deleteObjectCommand.execute();

          photoObjectInfo.objectHandler = realImageName.hashCode();
          objectHandler = photoObjectInfo.objectHandler;
        }
      }

      // write image content to local file.
      File thumb = CameraUtil.getObjectFile(currentUploadAlbumId, this.camera.getDeviceInfo().mSerialNumber, CameraUtil.ObjectType.thumb, photoObjectInfo.mFilename);
      File origin = CameraUtil.getObjectFile(currentUploadAlbumId, this.camera.getDeviceInfo().mSerialNumber, CameraUtil.ObjectType.origin, photoObjectInfo.mFilename);
      if (thumb == null || origin == null) {
        onObjectFailed(3, true);
        return;
      }
      String thumbPath = thumb.getPath();
      String originPath = origin.getPath();
      // With no thumbnail command, the thumb path points at the origin file, which holds the full
      // image written below.
      if (getThumbProgressCommand == null) {
        thumbPath = originPath;
      }

      if (getThumbProgressCommand != null) {
        // The flags are recomputed from the file writes, so a failed write counts as a failed
        // fetch.
        getThumbProgressSuccessful = FileUtil.writeBytes2File(thumb, getThumbProgressCommand.getObjectBytes());
      }
      if (getObjectProgressCommand != null) {
        getObjectProgressSuccessful = FileUtil.writeBytes2File(origin, getObjectProgressCommand.getObjectBytes());
      }

      if (getThumbProgressSuccessful) {
        photoObjectInfo.thumbPath = thumbPath;
        // A failed or skipped origin write leaves originPath null, which onObjectGotSuccessful
        // turns into failure 11 for ORIGIN and UPLOAD.
        photoObjectInfo.originPath = getObjectProgressSuccessful ? originPath : null;
        onObjectGotSuccessful(photoObjectInfo);
      } else {
        onObjectFailed(4, true);
      }

    } catch (Exception e) {
      e.printStackTrace();
      onObjectFailed(5, true);
    }
  }

  @Override
  protected void executeWifi(WifiCamera camera) {
    try {

      PhotoObjectInfo photoObjectInfo = (PhotoObjectInfo) camera.getPhotoObjectMap().get(objectHandler);
      if (photoObjectInfo == null) {
        onObjectFailed(6, true);
        return;
      }

      File thumb = CameraUtil.getObjectFile(currentUploadAlbumId, this.camera.getDeviceInfo().mSerialNumber, CameraUtil.ObjectType.thumb, photoObjectInfo.mFilename);
      File origin = CameraUtil.getObjectFile(currentUploadAlbumId, this.camera.getDeviceInfo().mSerialNumber, CameraUtil.ObjectType.origin, photoObjectInfo.mFilename);
      if (thumb == null || origin == null) {
        onObjectFailed(7, true);
        return;
      }

      String thumbPath = thumb.getPath();
      String originPath = origin.getPath();
      boolean getThumbProgressSuccessful = false;
      boolean getObjectProgressSuccessful = false;

      // Wi-Fi always fetches the thumbnail first; the full image follows only if the thumbnail was
      // written and the operation is ORIGIN or UPLOAD.
      byte[] thumbBytes = WifiPtpHandler.getThumb(camera.getSessionId(), objectHandler);
      if (thumbBytes != null) {
        getThumbProgressSuccessful = FileUtil.writeBytes2File(thumb, thumbBytes);
      }
      if (getThumbProgressSuccessful && EnumSet.of(GetObjectOperation.ORIGIN, GetObjectOperation.UPLOAD).contains(operation)) {
        byte[] originBytes = WifiPtpHandler.getObject(camera.getSessionId(), objectHandler);
        if (originBytes != null) {
          getObjectProgressSuccessful = FileUtil.writeBytes2File(origin, originBytes);
        }
      }

      if (getThumbProgressSuccessful) {
        photoObjectInfo.thumbPath = thumbPath;
        photoObjectInfo.originPath = getObjectProgressSuccessful ? originPath : null;
        onObjectGotSuccessful(photoObjectInfo);
      } else {
        onObjectFailed(8, true);
      }

    } catch (Exception e) {
      onObjectFailed(9, true);
    }
  }

  @Override
  protected void executeFtp(FtpCamera camera) {

    // FTP transfers nothing here; for ORIGIN or UPLOAD, success depends on whatever originPath the
    // object already carries.
    PhotoObjectInfo photoObjectInfo = (PhotoObjectInfo) camera.getPhotoObjectMap().get(objectHandler);
    if (photoObjectInfo == null) {
      onObjectFailed(10, true);
      return;
    }

    onObjectGotSuccessful(photoObjectInfo);
  }

  private void onObjectGotSuccessful(PhotoObjectInfo photoObjectInfo) {
    // LOAD reports the object as got, ADDED hands it back to the camera as a new object, and
    // ORIGIN and UPLOAD also require an origin file.
    switch (operation) {
      case LOAD:
        CameraService.onObjectGot(objectHandler, operation, true);
        break;
      case ADDED:
        camera.onObjectAdded(objectHandler, true, photoObjectInfo);
        break;
      case ORIGIN:
      case UPLOAD:
        if (photoObjectInfo.originPath != null) {
          CameraService.onObjectGot(objectHandler, operation, true);
        } else {
          onObjectFailed(11, true);
        }
        break;
    }
  }

  private void onObjectFailed(int errorCode, boolean disconnect) {
    // CameraService always hears of the failure first; disconnect then closes the camera with the
    // code in its message.
    CameraService.onObjectGot(objectHandler, operation, false);
    if (disconnect) {
      CameraService.onCameraDisconnected(camera.getCameraId(),"wifi事件处理异常 ~ " +errorCode);
    }
  }

}
