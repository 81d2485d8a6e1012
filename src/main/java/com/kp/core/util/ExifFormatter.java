package com.kp.core.util;

import java.math.BigInteger;

// 工具类：Exif格式转换
public class ExifFormatter {

    /**
     * 将分数约分为最简分数
     * @param numerator   分子
     * @param denominator 分母
     * @return 约分后的分数字符串 (如 "1/200")
     */
    public static String formatFraction(int numerator, int denominator) {
        // A zero denominator gives "未知" instead of throwing ArithmeticException from divide.
        if (denominator == 0) return "未知";
        long n = numerator;
        long d = denominator;
        
        // 使用大整数计算最大公约数
        BigInteger bigN = BigInteger.valueOf(n);
        BigInteger bigD = BigInteger.valueOf(d);
        BigInteger gcd = bigN.gcd(bigD);
        
        // 约分处理
        BigInteger reducedN = BigInteger.valueOf(n).divide(gcd);
        BigInteger reducedD = BigInteger.valueOf(d).divide(gcd);
        
        return reducedN.toString() + "/" + reducedD.toString();
    }

    /**
     * 将分数格式的光圈值（如 "284/100"）转换为带单位的 f 值，例如 "f/2.8"
     *
     * @param numerator   分子
     * @param denominator 分母
     * @return 格式化后的 f 值字符串
     */
    public static String formatFNumber(int numerator, int denominator) {
        if (denominator == 0) {
            return "未知";
        }
        // For example 284/100 gives 2.84, shown as "f/2.8".
        double fValue = (double)numerator / denominator;
        return String.format("f/%.1f", fValue);
    }

    /**
     * 将分数格式的焦距（如 "560/100"）转换为带单位的焦距，例如 "5.6 mm"
     *
     * @param numerator   分子
     * @param denominator 分母
     * @return 格式化后的焦距字符串
     */
    public static String formatFocalLength(int numerator, int denominator) {
        if (denominator == 0) {
            return "未知";
        }
        // For example 560/100 gives 5.6, shown as "5.6 mm".
        double focalLength = (double)numerator / denominator;
        return String.format("%.1f mm", focalLength);
    }
}
