/*
 * Reads EXIF tags from an image path with Android's ExifInterface and turns them into display
 * strings in a JSONObject. extractCameraInfo calls the helpers: getApertureString picks from three
 * aperture tags, getExposureBiasString and formatApexValue divide rational "n/d" text,
 * exposureTimeToFraction turns a decimal time into a reduced fraction, and formatFocalLength
 * passes a numerator and denominator to ExifFormatter. The helpers catch their own number errors
 * and fall back to "未知" or the raw text. exposureTimeToFraction does not, so unparseable exposure
 * time text makes the whole result null.
 */
package com.kp.core.util;

import android.media.ExifInterface;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 相机元数据解析
 */
public class CameraInfoExtractor {

    /**
     * 从图片文件中提取相机元数据并转换为易读格式
     * @param jpgPath 照片文件路径
     * @return 包含相机信息的JSONObject，格式如下：
     * {
     *     "make": "Canon",                // 相机品牌
     *     "model": "EOS R5",              // 相机型号
     *     "focalLength": "50.0 mm",       // 焦距（含单位）
     *     "fNumber": "1.4",               // 光圈值
     *     "exposureTime": "1/500",        // 曝光时间
     *     "iso": "100",                   // 感光度
     *     "exposureBiasValue": "0.3",     // 曝光补偿值
     *     "exposureProgram": "2",         // 曝光程序
     *     "flash": "无"                   // 闪光灯状态
     * }
     * 若发生异常，返回null
     */
    public static JSONObject extractCameraInfo(String jpgPath) {
        // Any exception, including one from parsing the flash value, makes the whole result null.
        try {
            ExifInterface exifInterface = new ExifInterface(jpgPath);
            
            // Fallback for keys whose raw tag or helper result is null; exposureBiasValue and
            // exposureProgram do not use it.
            String defaultValue = "未知";

            // 获取原始EXIF数据
            String make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
            String model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
            String focalLength = formatFocalLength(exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            String fNumber = getApertureString(exifInterface);
            // A missing exposure time gives null, stored as "未知".
            String exposureTime = exposureTimeToFraction(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            String iso = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            String exposureBiasValue = getExposureBiasString(exifInterface);
            String exposureProgram = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM);
            String flash = exifInterface.getAttribute(ExifInterface.TAG_FLASH);

            // 创建JSON对象并处理空值
            JSONObject cameraInfo = new JSONObject();
            cameraInfo.put("make", make != null ? make : defaultValue);
            cameraInfo.put("model", model != null ? model : defaultValue);
            cameraInfo.put("focalLength", focalLength != null ? focalLength : defaultValue);
            cameraInfo.put("fNumber", fNumber != null ? fNumber : defaultValue);
            cameraInfo.put("exposureTime", exposureTime != null ? exposureTime : defaultValue);
            cameraInfo.put("iso", iso != null ? iso : defaultValue);
            // getExposureBiasString never returns null, because a missing tag gives "未知" and a
            // parse failure gives the raw text, so no fallback is needed.
            cameraInfo.put("exposureBiasValue", exposureBiasValue);
            // exposureProgram has no fallback; under org.json a null value removes the key, so a
            // missing tag leaves it out of the object.
            cameraInfo.put("exposureProgram", exposureProgram);
            // Bit 0 of the flash value marks a fired flash and reports "有". A missing value, or
            // one with bit 0 clear (flash off, such as 16 or 24), reports "无".
            cameraInfo.put("flash", flash != null && (Integer.parseInt(flash) & 1) != 0 ? "有" : "无");

            return cameraInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getExposureBiasString(ExifInterface exifInterface) {

        String exposureBias = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        if (exposureBias != null && !exposureBias.isEmpty()) {
            try {
                String[] parts = exposureBias.split("/");
                // A missing denominator counts as 1: "-2/3" gives -0.67 and prints "-0.7", and
                // "3/10" prints "0.3".
                float value = Float.parseFloat(parts[0]) /
                        (parts.length > 1 ? Float.parseFloat(parts[1]) : 1);
                return String.format("%.1f", value);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            }
        } else {
            return "未知";
        }
        // Reached only after a parse exception, and returns the tag text as it was read.
        return  exposureBias;
    }

    public static String getApertureString(ExifInterface exifInterface) {

        // 优先读取FNumber标签 获取光圈值
        String fNumber = exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);
        if (fNumber != null && !fNumber.isEmpty()) {
            return formatFNumber(fNumber);
        }

        // 回退方案：处理ApertureValue
        String apertureValue = exifInterface.getAttribute(ExifInterface.TAG_APERTURE_VALUE);
        // ApertureValue and MaxApertureValue hold APEX values, so they are converted to f-numbers
        // rather than printed as read.
        if (apertureValue != null && !apertureValue.isEmpty()) {
            return formatApexValue(apertureValue);
        }

        // 尝试获取最大口径值
        String maxAperture = exifInterface.getAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE);
        if (maxAperture != null && !maxAperture.isEmpty()) {
            return formatApexValue(maxAperture);
        }

        return "未知";
    }

    private static String formatFNumber(String fNumber) {
        try {
            double value = Double.parseDouble(fNumber);
            // The pattern 0.# keeps at most one decimal and drops a zero fraction: 4.0 prints "4"
            // and 5.66 prints "5.7"; unparseable text is returned unchanged.
            return new DecimalFormat("0.#").format(value);
        } catch (NumberFormatException e) {
            return fNumber;
        }
    }

    private static String formatApexValue(String apexValue) {
        try {
            String[] parts = apexValue.split("/");
            double apex = Double.parseDouble(parts[0]) /
                    (parts.length > 1 ? Double.parseDouble(parts[1]) : 1);
            // The f-number is 2 raised to half the APEX value: "6/1" gives 2^3 = 8, and "3/1"
            // gives 2^1.5 ≈ 2.83, which prints "2.8".
            double aperture = Math.pow(2, apex / 2);
            return new DecimalFormat("0.#").format(aperture);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return apexValue;
        }
    }
    /**
    *  曝光时间格式化
    */
    public static String exposureTimeToFraction(String decimalTime) {
        if (decimalTime == null) return null;
        // Text that BigDecimal cannot parse throws NumberFormatException here, which
        // extractCameraInfo catches and turns into a null result.
        BigDecimal bd = new BigDecimal(decimalTime);
        int scale = bd.scale();

        // Scales the decimal to an integer over a power of ten: "0.004" has scale 3, giving
        // 4/1000, gcd 4, then "1/250"; a whole "2" has scale 0 and gives "2/1".
        BigInteger numerator = bd.movePointRight(scale).toBigInteger();
        BigInteger denominator = BigInteger.TEN.pow(scale);

        BigInteger gcd = numerator.gcd(denominator);
        BigInteger reducedNumerator = numerator.divide(gcd);
        BigInteger reducedDenominator = denominator.divide(gcd);

        if (reducedNumerator.equals(BigInteger.ONE)) // 当分子为1时简化格式
            return "1/" + reducedDenominator.toString();
        return reducedNumerator.toString() + "/" + reducedDenominator.toString();
    }

    private static String formatFocalLength(String focalLengthStr) {
        if (focalLengthStr != null) {
            // Only an exact "n/d" form is formatted: "5000/100" becomes "50.0 mm", while "50" or
            // "50.0" has one part and gives "未知".
            String[] parts = focalLengthStr.split("/");
            if (parts.length == 2) {
                try {
                    int numerator = Integer.parseInt(parts[0]);
                    int denominator = Integer.parseInt(parts[1]);
                    return ExifFormatter.formatFocalLength(numerator, denominator);
                } catch (NumberFormatException e) {
                    return "未知";
                }
            }
        }
        return "未知";
    }

    private static String formatFraction(String fractionStr) {
        if (fractionStr != null) {
            String[] parts = fractionStr.split("/");
            if (parts.length == 2) {
                try {
                    int numerator = Integer.parseInt(parts[0]);
                    int denominator = Integer.parseInt(parts[1]);
                    // ExifFormatter reduces by the gcd, so "10/2000" becomes "1/200", and a zero
                    // denominator gives "未知".
                    return ExifFormatter.formatFraction(numerator, denominator);
                } catch (NumberFormatException e) {
                    return "未知";
                }
            }
        }
        return "未知";
    }
}
