/*
 * Computes MD5 digests of files, streams and byte arrays and encodes them either as standard
 * Base64, 24 characters for the 16-byte digest, or as 32 uppercase hex digits. The path and File
 * overloads lead into the stream overload, which hashes in 8 KB chunks, and verifyFile compares
 * that Base64 form with an expected string. The Base64 methods throw IOException or
 * NoSuchAlgorithmException to the caller, while verifyFile and getHexMd5 catch any Exception and
 * return false or null.
 */
package com.kp.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 用于计算文件MD5并转Base64编码
 */
public class FileBase64MD5Calculator {

    /**
     * 计算文件的MD5并转换为Base64编码
     * @param filePath 文件路径
     * @return Base64编码的MD5
     * @throws IOException 文件读取异常
     * @throws NoSuchAlgorithmException MD5算法不可用
     */
    public static String calculateBase64Md5(String filePath) throws IOException, NoSuchAlgorithmException {
        return calculateBase64Md5(new File(filePath));
    }

    /**
     * 计算文件的MD5并转换为Base64编码
     * @param file 文件对象
     * @return Base64编码的MD5
     * @throws IOException 文件读取异常
     * @throws NoSuchAlgorithmException MD5算法不可用
     */
    public static String calculateBase64Md5(File file) throws IOException, NoSuchAlgorithmException {
        // The stream opened here is closed by try-with-resources; the stream overload reads to the
        // end but does not close its argument, which leaves that to the caller.
        try (FileInputStream fis = new FileInputStream(file)) {
            return calculateBase64Md5(fis);
        }
    }

    /**
     * 计算输入流的MD5并转换为Base64编码
     * @param inputStream 输入流
     * @return Base64编码的MD5
     * @throws IOException 文件读取异常
     * @throws NoSuchAlgorithmException MD5算法不可用
     */
    public static String calculateBase64Md5(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        // 创建MD5摘要实例
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        // 读取文件内容并更新MD5
        byte[] buffer = new byte[8192];
        int bytesRead;
        // read returns -1 at the end of the stream, and only bytesRead bytes are hashed because
        // the last chunk is usually short.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            md5.update(buffer, 0, bytesRead);
        }

        // 获取MD5的字节数组
        byte[] md5Bytes = md5.digest();

        // 转换为Base64编码
        return Base64.getEncoder().encodeToString(md5Bytes);
    }

    /**
     * 计算字节数组的MD5并转换为Base64编码
     * @param data 字节数组
     * @return Base64编码的MD5
     * @throws NoSuchAlgorithmException MD5算法不可用
     */
    public static String calculateBase64Md5(byte[] data) throws NoSuchAlgorithmException {
        // 创建MD5摘要实例
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        // 计算MD5
        byte[] md5Bytes = md5.digest(data);

        // 转换为Base64编码
        return Base64.getEncoder().encodeToString(md5Bytes);
    }

    /**
     * 验证文件的MD5是否与提供的Base64编码的MD5匹配
     * @param filePath 文件路径
     * @param expectedBase64Md5 预期的Base64编码MD5
     * @return 如果文件的MD5与预期的一致返回true，否则返回false
     */
    public static boolean verifyFile(String filePath, String expectedBase64Md5) {
        try {
            String actualBase64Md5 = calculateBase64Md5(filePath);
            // This is an exact, case-sensitive match against the Base64 form; a null expected
            // value gives false.
            return actualBase64Md5.equals(expectedBase64Md5);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 计算文件的MD5并以十六进制大写形式输出
     * @param filePath 文件路径
     * @return 大写的MD5字符串（32位十六进制），出错时返回null
     */
    public static String getHexMd5(String filePath) {
        try {
            File file = new File(filePath);

            // 获取MD5实例
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 读取文件并更新MD5
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }
            }

            byte[] md5Bytes = md.digest();

            // 转换为十六进制字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : md5Bytes) {
                // Masking with 0xFF maps a signed byte to 0..255, so byte -1 becomes "ff" rather
                // than the sign-extended "ffffffff".
                String hex = Integer.toHexString(0xFF & b);
                // Pads single digits so each byte gives two characters: 0x0A yields "a", stored as
                // "0a", which keeps the result at 32 characters.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }

            return sb.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
