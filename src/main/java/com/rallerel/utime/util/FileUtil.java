/*
 * Static file and image helpers. They scan raw image bytes for an embedded camera file name,
 * download and decode a bitmap over HTTP, write bitmaps, bytes, files and content Uris to disk,
 * and scale a bitmap. They also copy EXIF metadata between JPEG byte arrays with Apache Commons
 * Imaging, measure and prune directory trees, and check JPEG and PNG data for truncation. The
 * methods stand alone except that imageCorrupted compares hex from bytesToHex and writeToFile
 * needs AppUtil.getApplication for its ContentResolver. Most failures come back as false, null, an
 * empty string or the unchanged input rather than as exceptions.
 */
package com.rallerel.utime.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.function.Predicate;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public interface FileUtil {

    // @formatter:off

    /** 从图片的Exif信息中获取当时拍摄的照片名字 */
    static String findFujiImageName(byte[] bytes) {
        byte[] fujiFilmStart = {'A', ':', '\\', 'D', 'C', 'I', 'M', '\\'};
        byte[] fujiFilmEnd = {'.', 'J', 'P', 'G'};
        // Tries every start offset for the 8-byte prefix A:\DCIM\. The loop bound keeps i+7 inside
        // the array.
        for (int i = 0; i + fujiFilmStart.length <= bytes.length; i++) {
            if (bytes[i] == fujiFilmStart[0]
                    && bytes[i + 1] == fujiFilmStart[1]
                    && bytes[i + 2] == fujiFilmStart[2]
                    && bytes[i + 3] == fujiFilmStart[3]
                    && bytes[i + 4] == fujiFilmStart[4]
                    && bytes[i + 5] == fujiFilmStart[5]
                    && bytes[i + 6] == fujiFilmStart[6]
                    && bytes[i + 7] == fujiFilmStart[7]) {
                // From that prefix, looks for .JPG starting within the next 100 bytes, with j as
                // the offset from the prefix start. The bound keeps position+3 inside the array.
                // If nothing is found, the outer scan moves on to the next prefix.
                for (int j = 0; j < 100 && i + j + fujiFilmEnd.length <= bytes.length; j++) {
                    int position = i + j;
                    if (bytes[position] == fujiFilmEnd[0]
                            && bytes[position + 1] == fujiFilmEnd[1]
                            && bytes[position + 2] == fujiFilmEnd[2]
                            && bytes[position + 3] == fujiFilmEnd[3]) {
                        byte[] pathBytes = new byte[j + 4];
                        System.arraycopy(bytes, i, pathBytes, 0, pathBytes.length);
                        // The copied path runs from the drive letter through the extension and is
                        // decoded with the default charset. The last backslash-separated segment
                        // is returned: A:\DCIM\100ABC\IMG_0001.JPG gives IMG_0001.JPG. With no
                        // match anywhere the result is an empty string.
                        String[] segments = new String(pathBytes).split("\\\\");
                        return segments[segments.length - 1];
                    }
                }
            }
        }
        return "";
    }

    /**
     * 从url路径下获取一张图片
     *
     * @param url url路径
     * @return bitmap
     */
    static Bitmap downloadPhoto(String url) {
        InputStream is = null;
        Bitmap bmp = null;
        try {
            URL imageUrl = new URL(url);

            HttpURLConnection con = (HttpURLConnection) imageUrl.openConnection();
            // 设置请求类型为GET类型
            con.setRequestMethod("GET");
            // 连接
            con.connect();
            // 得到响应码
            int code = con.getResponseCode();
            // Any status other than 200 returns null without reading the body.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }

            is = con.getInputStream();
            BitmapFactory.Options option = new BitmapFactory.Options();
            // 图片大小缩小系数
            option.inSampleSize = 1;
            // decodeStream gives null when the data is not a decodable image, and that null is
            // returned as is.
            bmp = BitmapFactory.decodeStream(is, null, option);
        }
        catch (Exception e) {
            // Malformed URLs, I/O errors and other exceptions all give null. The finally block
            // still closes the stream if it was opened.
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ignored) {
                }
            }
        }
        return bmp;
    }

    /** 将bitmap写入到文件 */
    static boolean writeBitmap2File(File file, Bitmap bitmap) {
        boolean success = false;
        if (file != null) {
            File dir = file.getParentFile();
            // Missing parent directories are created. A file with no parent path, or a parent that
            // cannot be created, returns false without writing.
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                success = true;
            }
        }
        if (success) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Always encodes as JPEG at quality 100, whatever the file's extension, and
                // replaces any existing content.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                return true;
            }
            catch (Exception ignored) {
            }
        }
        return false;
    }

    /** 将bytes写入到文件 */
    static boolean writeBytes2File(File file, byte[] bytes) {
        boolean success = false;
        if (file != null) {
            File dir = file.getParentFile();
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                success = true;
            }
        }
        if (success) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Writes the whole array and replaces any existing content. Any exception while
                // opening or writing returns false.
                out.write(bytes, 0, bytes.length);
                out.flush();
                return true;
            }
            catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * 文件拷贝
     *
     * @param src    源文件
     * @param target 目标文件
     */
    static boolean copy(File src, File target) {
        if (src != null && target != null) {
            // Identical path strings count as success without opening anything, so copying a path
            // onto itself does not truncate it first.
            if (src.getPath().equals(target.getPath())) {
                return true;
            }
            // mkdir creates only the last directory level, so the copy returns false when the
            // target's grandparent is missing. It also returns false when src does not exist.
            if (src.exists() && target.getParentFile() != null &&
                    (target.getParentFile().exists() || target.getParentFile().mkdir())) {
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(target)) {
                    // Streams in 1 KB chunks until read returns -1, so a file of any size is
                    // copied without loading it whole.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    return true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /** 将Uri的内容输出到指定文件 */
    static boolean writeToFile(Uri uri, File target) {
        if (target != null && target.getParentFile() != null) {
            Application application = AppUtil.getApplication();
            if (application == null) {
                return false;
            }
            // As in copy, only one missing directory level is created.
            if (target.getParentFile().exists() || target.getParentFile().mkdir()) {
                // The Uri is opened through the application's ContentResolver. Any exception while
                // opening, reading or writing prints a trace and returns false.
                try (InputStream in = application.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /** 压缩图片宽高 */
    static Bitmap compress(Bitmap src, int max) {
        // Scales so the longer side becomes max and keeps the aspect ratio: 4000x3000 with max
        // 1000 gives scale 0.25 and a 1000x750 result. A smaller source is enlarged, so 500x400
        // with max 1000 gives 1000x800.
        float scale = ((float) max) / Math.max(src.getWidth(), src.getHeight());
        Matrix postMatrix = new Matrix();
        postMatrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), postMatrix, true);
    }

    /** 将源图的Exif信息拷贝到目标图 */
    static byte[] copyMetadata(byte[] src, byte[] dst) {
        try {
            // The cast expects src to be JPEG. A non-JPEG or unreadable src throws, the trace is
            // printed and dst comes back unchanged.
            JpegImageMetadata sm = (JpegImageMetadata) Imaging.getMetadata(src);
            TiffImageMetadata exif = sm.getExif();
            // When src has no EXIF or yields no output set, dst is also returned unchanged.
            if (exif != null) {
                TiffOutputSet outSet = exif.getOutputSet();
                if (outSet != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Replaces the EXIF segment of dst without re-encoding its image data, and
                    // writes the result into a new array.
                    new ExifRewriter().updateExifMetadataLossless(dst, out, outSet);
                    dst = out.toByteArray();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dst;
    }

    /** 获取文件大小 */
    static long getDirSize(File file, long size) {
        // size is an accumulator passed through the recursion, so start it at 0. A folder with
        // files of 10 and 20 bytes and a subfolder holding a 5-byte file gives 35. A null or
        // missing path adds nothing, and so does a directory that cannot be listed.
        if (file == null || !file.exists()) {
            return size;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {
                    size = getDirSize(subFile, size);
                }
            }
        }
        else {
            size += file.length();
        }
        return size;
    }

    /** 根据条件删除文件夹 */
    static void deleteAll(File file, Predicate<File> condition) {
        if (file == null || !file.exists()) {
            return;
        }
        // Depth-first: children are handled before their directory, so folders emptied by the
        // recursion can be removed in the same call.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File subFile : files) {
                    deleteAll(subFile, condition);
                }
            }
            // The directory is listed again after the recursion and is deleted only if it is now
            // empty, whatever the condition says. This includes the starting directory, while
            // files that fail the condition keep their folders alive.
            files = file.listFiles();
            if (files == null || files.length == 0) {
                // 空文件夹
                file.delete();
            }
        }
        else if (condition.test(file)) {
            // Only plain files are tested against the condition.
            file.delete();
        }
    }

    /** 图片文件是否损坏 */
    static boolean imageCorrupted(String fileExt, byte[] bytes) {
        boolean corrupted;
        // Only JPG, JPEG and PNG are checked, in any letter case, and every other extension
        // reports not corrupted. The array must hold at least 2 bytes for JPEG and 8 for PNG.
        switch (fileExt.toUpperCase(Locale.ROOT)) {
            case "JPG":
            case "JPEG": {
                // JPEG counts as intact only when it starts with the FFD8 start-of-image marker
                // and ends with the FFD9 end-of-image marker. Any bytes after FFD9 therefore count
                // as corruption.
                corrupted = !"ffd8".equals(bytesToHex(new byte[]{bytes[0], bytes[1]}))
                        || !"ffd9".equals(bytesToHex(new byte[]{bytes[bytes.length - 2], bytes[bytes.length - 1]}));
                break;
            }
            case "PNG": {
                int length = bytes.length;
                byte[] signature = new byte[]{
                        bytes[0],
                        bytes[1],
                        bytes[2],
                        bytes[3],
                        bytes[4],
                        bytes[5],
                        bytes[6],
                        bytes[7]
                };
                // 判断是否损坏
                corrupted = !"89504e470d0a1a0a".equals(bytesToHex(signature));
                if (!corrupted) {
                    // 判断是否损坏
                    byte[] tail = new byte[]{
                            bytes[length - 5],
                            bytes[length - 4],
                            bytes[length - 3],
                            bytes[length - 2],
                            bytes[length - 1]
                    };
                    // Once the 8-byte PNG signature matches, the last five bytes are compared with
                    // the tail the code expects at the end of the IEND chunk.
                    corrupted = !"44ae426082".equals(bytesToHex(tail));
                    if (corrupted) {
                        // 结尾不是IEND时, 在后半段查找IEND标记
                        for (int i = length - 1; i > (length / 2); i--) {
                            byte[] iend = new byte[]{
                                    bytes[i - 5],
                                    bytes[i - 4],
                                    bytes[i - 3],
                                    bytes[i - 2],
                                    bytes[i - 1]
                            };
                            if ("44ae426082".equals(bytesToHex(iend))) {
                                return false;
                            }
                        }
                    }
                }
                break;
            }
            default: corrupted = false;
        }
        return corrupted;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // Masking with 0xff turns a negative byte into 0..255 before formatting, so (byte)0xD8
            // prints as d8. Each byte gives two lowercase digits.
            stringBuilder.append(String.format("%02x", aByte & 0xff));
        }
        return stringBuilder.toString();
    }
    // @formatter:on

}
