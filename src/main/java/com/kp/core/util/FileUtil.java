/*
 * Static helpers for images and files: pulling a JPG name out of a byte header, downloading and
 * scaling bitmaps, writing bitmaps or bytes to disk, copying, measuring and filtered deleting of
 * directory trees, and checking JPEG or PNG bytes for a malformed start or end. The methods share
 * no state. Each writer creates the missing parent directory before opening its stream and reports
 * failure by returning false.
 */
package com.kp.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

public class FileUtil {

    /**
     * 查找照片名
     */
    public static String findFujiImageName(byte[] headBuffer) {
        // Looks for the ASCII bytes A:\DCIM\ and then, from that same offset and within 100 bytes,
        // for an uppercase .JPG. That span is split on backslashes and its last part returned, so
        // A:\DCIM\100_ABC\IMG0001.JPG gives IMG0001.JPG. With no match this empty string is
        // returned.
        String imageName = "";

        for (int i = 0; i + 8 <= headBuffer.length; i++) {
            if (headBuffer[i] == 'A' && headBuffer[i + 1] == ':' && headBuffer[i + 2] == '\\' &&
                    headBuffer[i + 3] == 'D' && headBuffer[i + 4] == 'C' && headBuffer[i + 5] == 'I' &&
                    headBuffer[i + 6] == 'M' && headBuffer[i + 7] == '\\') {
                // The bound i + j + 4 keeps the three lookahead reads inside the array.
                for (int j = 0; j < 100 && i + j + 4 <= headBuffer.length; j++) {
                    if (headBuffer[i + j] == '.' && headBuffer[i + j + 1] == 'J' && headBuffer[i + j + 2] == 'P' && headBuffer[i + j + 3] == 'G') {
                        byte[] tmpBuff = Arrays.copyOfRange(headBuffer, i, i + j + 4);
                        String fileName = new String(tmpBuff);
                        String[] arrays = fileName.split("\\\\");
                        return arrays[arrays.length - 1];
                    }
                }
            }
        }
        return imageName;
    }

    /**
     * Decodes the body at full size, and only on HTTP 200. Any other status or any exception
     * yields null, and the stream is closed in finally either way.
     */
    static Bitmap downloadPhoto(String url) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {

            }
        }
        return bitmap;
    }


    /**
     * Writes JPEG at quality 100 after making sure the parent exists via mkdirs. A null file, a
     * missing parent, a failed mkdirs or any exception while writing returns false.
     */
    static boolean writeBitmap2File(File file, Bitmap bitmap) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        boolean success = parent != null && (parent.exists() || parent.mkdirs());
        if (success) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same flow as writeBitmap2File but for raw bytes, and the exception is logged through
     * LogHelper.e before returning false.
     */
    public static boolean writeBytes2File(File file, byte[] bytes) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        boolean success = parent != null && (parent.exists() || parent.mkdirs());
        if (success) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes, 0, bytes.length);
                fos.flush();
                return true;
            } catch (Exception e) {
                LogHelper.e(e);
                return false;
            }
        } else {
            return false;
        }
    }


    static boolean writeToFile(Uri imageUri, File dstFile) {
        return false;
    }

    /**
     * Copies in 1 KiB chunks and returns true only after flush and getFD().sync() have pushed the
     * data to the device. Equal path strings succeed without copying. Only the immediate parent is
     * created, with mkdir, so a missing grandparent makes it return false.
     */
    public static boolean copy(File srcFile, File destFile) {
        if (srcFile == null || destFile == null) {
            return false;
        }

        if (srcFile.getPath().equals(destFile.getPath())) {
            return true;
        }

        if (!srcFile.exists() ||
                destFile.getParentFile() == null ||
                !(destFile.getParentFile().exists() || destFile.getParentFile().mkdir())
        ) {
            return false;
        }

        try (
                FileInputStream in = new FileInputStream(srcFile);
                FileOutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = in.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
            out.flush();
            out.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 压缩图片
     */
    static Bitmap compress(Bitmap bitmap, int maxLength) {
        // 最大长度
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Maps the longer side to maxLength: 4000x3000 with maxLength 1000 gives scale 0.25 and a
        // 1000x750 result. A maxLength larger than the longer side enlarges the image.
        float scale = (float) maxLength / max;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * @return Returns the total size of a file or a directory (the size of all
     * the files contained in the directory).
     */
    static long getDirSize(File file, long size) {
        // size is a running total passed down the recursion, so callers start with 0. A missing
        // file or an unreadable directory (null listing) adds nothing.
        if (file == null || !file.exists()) {
            return size;
        }

        //如果当前是文件夹
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File fileIndex : fileList) {
                    size = getDirSize(fileIndex, size);
                }
            }
        } else {
            size = size + file.length();
        }
        return size;
    }


    /**
     * 删除满足条件的文件及空目录
     */
    static void deleteAll(File file, Predicate<File> filter) {
        // The filter is tested only on files. Directories, the starting one included, are removed
        // once they are empty after recursion. A folder holding a.tmp and b.jpg, with a filter
        // matching .tmp, loses a.tmp and stays.
        if (file == null || !file.exists()) {
            return;
        }


        //如果当前是文件夹
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File fileIndex : fileList) {
                    //递归删除
                    deleteAll(fileIndex, filter);
                }
            }

            //目录已空则删除当前目录

            fileList = file.listFiles();
            // Listed again because the first listing still names children the recursion deleted.
            if (fileList == null || fileList.length == 0) {
                file.delete();
            }

        } else {
            if (filter.test(file)) {
                file.delete();
            }
        }
    }

    /**
     * True means the bytes look malformed for the extension, which is matched case-insensitively;
     * other extensions are not checked and return false. JPEG input needs at least two bytes and
     * PNG at least eight, or indexing throws.
     */
    static boolean imageCorrupted(String extname, byte[] bytes) {
        switch (extname.toUpperCase(Locale.ROOT)) {
            case "JPG":
            case "JPEG": {
                String left = bytesToHex(new byte[]{bytes[0], bytes[1]});
                String right = bytesToHex(new byte[]{bytes[bytes.length - 2], bytes[bytes.length - 1]});
                return !("ffd8".equals(left) && "ffd9".equals(right));
            }
            case "PNG": {
                int length = bytes.length;
                String left = bytesToHex(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7]});
                String expectl = "89504e470d0a1a0a";
                if (expectl.equals(left)) {
                    String right = bytesToHex(new byte[]{
                            bytes[length - 5],
                            bytes[length - 4],
                            bytes[length - 3],
                            bytes[length - 2],
                            bytes[length - 1]
                    });
                    String expectr = "44ae426082";
                    if (expectr.equals(right)) {
                        return false;
                    } else {
                        // When the expected tail is not at the very end, earlier five-byte windows
                        // are tried, so extra bytes after it are accepted. For 100 bytes, i runs
                        // from 99 down to 51, checking bytes 94..98 first and 46..50 last.
                        int i = length - 1;
                        while (i > length / 2) {
                            if (expectr.equals(bytesToHex(new byte[]{bytes[i - 5], bytes[i - 4], bytes[i - 3], bytes[i - 2], bytes[i - 1]}))) {
                                return false;
                            }
                            i--;
                        }
                        return true;
                    }
                } else {
                    return true;
                }
            }
            default:
                return false;
        }
    }

    /**
     * Gives two lowercase hex digits per byte. The 0xff mask stops sign extension, so byte 0xD8
     * gives d8, not ffffffd8.
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            sb.append(String.format("%02x", aByte & 0xff));
        }
        return sb.toString();
    }

    static byte[] copyMetadata(byte[] jpgImageBuffer, byte[] rawImage) {
        return null;
    }

}
