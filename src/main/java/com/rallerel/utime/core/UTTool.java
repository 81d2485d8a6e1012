/*
 * Static helpers that build UTResult values, where ID 0 means success, and save bitmaps or raw
 * bytes as files under the app's private files directory.
 */
package com.rallerel.utime.core;

import android.graphics.Bitmap;

import com.rallerel.utime.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Optional;

public interface UTTool {
    /**
     * The shorter overloads pass null data, and when the info is also left out they pass an empty
     * string.
     */
    static UTResult createResult(int resultID, String resultInfo, Object resultData) {
        UTResult utResult = new UTResult();
        utResult.setResultID(resultID);
        utResult.setResultInfo(resultInfo);
        utResult.setResultData(resultData);
        return utResult;
    }

    static UTResult createResult(int resultID, String resultInfo) {
        return createResult(resultID, resultInfo, null);
    }

    static UTResult createResult(int resultID) {
        return createResult(resultID, "", null);
    }

    /**
     * Success is result ID 0, the value that checkResult tests.
     */
    static UTResult createResultSuccess() {
        return createResult(0, "", null);
    }

    static UTResult createResultSuccess(Object resultData) {
        return createResult(0, "", resultData);
    }

    /*
     * 参数：UTResult 对象
     * 返回值：判断是否 0 如果为 true 否则 false
     */
    static boolean checkResult(UTResult result) {
        // Only ID 0 passes, and a null result throws.
        return result.getResultID() == 0;
    }

    /**
     * 文件写入文件路径
     *
     * @param folderName 文件夹名称
     * @param bitmap     图片数据
     * @param fileName   新文件名称
     * @return 输出文件
     */
    static Optional<File> writeBitmap2File(String folderName, Bitmap bitmap, String fileName) {
        // Files go to <filesDir>/images/<folderName>/<fileName>: folder "a" with name "b.jpg"
        // gives <filesDir>/images/a/b.jpg. An existing file with that name is overwritten.
        String cacheDir = MainApplication.getContext().getFilesDir() + "/images/" + folderName + "/";
        File dirFile = new File(cacheDir);

        boolean success = false;

        //文件夹不存在
        if (!(success = dirFile.exists())) {
            success = dirFile.mkdirs();
        }

        if (success) {
            try {
                File file = new File(dirFile, fileName);
                FileOutputStream out = new FileOutputStream(file);
                // Always encodes as JPEG at quality 100, whatever extension the file name has.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                return Optional.of(file);
            } catch (Exception ignored) {
            }
        }
        // Reached when the folder cannot be made or any write step throws.
        return Optional.empty();
    }

    /**
     * 文件写入文件路径
     *
     * @param folderName 文件夹名称
     * @param bytes      图片数据
     * @param fileName   新文件名称
     * @return 输出文件
     */
    static Optional<File> writeBytes2File(String folderName, byte[] bytes, String fileName) {

        // A null array returns empty before any folder is created.
        if (bytes == null) return Optional.empty();

        String cacheDir = MainApplication.getContext().getFilesDir() + "/images/" + folderName + "/";
        File dirFile = new File(cacheDir);

        boolean success = false;

        //文件夹不存在
        if (!(success = dirFile.exists())) {
            success = dirFile.mkdirs();
        }

        if (success) {
            try {
                File file = new File(dirFile, fileName);
                FileOutputStream out = new FileOutputStream(file);
                // Writes the bytes exactly as given, with no re-encoding.
                out.write(bytes, 0, bytes.length);
                out.close();

                return Optional.of(file);
            } catch (Exception ignored) {

            }
        }
        return Optional.empty();
    }

    /**
     * 图片转 JPEG 字节数组
     *
     * @param bitmap 图片数据
     * @return 字节数组
     */
    static byte[] getBitmap2Byte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same JPEG at quality 100 as writeBitmap2File, but kept in memory; closing a
        // ByteArrayOutputStream has no effect, so toByteArray afterwards still returns the data.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (Exception ignored) {
        }

        return out.toByteArray();
    }
}
