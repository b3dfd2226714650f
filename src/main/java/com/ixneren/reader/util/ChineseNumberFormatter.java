/*
 * Converts a non-negative int into Chinese numeral text. The number is split into a
 * hundred-million group, a ten-thousand group and a low group of up to four digits each, and each
 * group is formatted by formatUpToFourDigits. A zero character is inserted where a run of zero
 * digits sits between nonzero ones. Negative input yields an empty string, and zero yields the
 * zero digit alone.
 */
package com.ixneren.reader.util;

public class ChineseNumberFormatter {
    /**
     * Indexed by digit value 0 to 9.
     */
    private static String[] digitChars = {"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};
    /**
     * Index 0 is the zero character used for gaps, indexes 1 to 3 are tens, hundreds and
     * thousands, 4 is the ten-thousand unit and 5 is the hundred-million unit.
     */
    private static String[] unitChars = {"零","拾","佰","仟","万","亿"};

    /**
     * Returns empty for values outside 0..9999 and also for 0, since each digit is appended only
     * when nonzero. Example: 1005 splits into 1,0,0,5 and gives one, thousand, zero, five; the
     * tens step adds no second zero because the hundreds digit was zero.
     */
    private static String formatUpToFourDigits(int num) {
        if (num > 9999 || num < 0) return "";

        int tmp;
        int v1 = num/1000;
        tmp = num / 100;
        int v2 = tmp % 10;
        tmp = num / 10;
        int v3 = tmp % 10;
        int v4 = num % 10;

        StringBuffer buffer = new StringBuffer();
        if (v1 > 0) {
            buffer.append(digitChars[v1]);
            buffer.append(unitChars[3]);
        }
        if (v2 > 0) {
            buffer.append(digitChars[v2]);
            buffer.append(unitChars[2]);
        } else if (v1 != 0 && (v3 > 0 || v4 > 0)) {
            // 只有后面还有非零数字时才补“零”
            buffer.append(unitChars[0]);
        }

        if (v3 > 0){
            buffer.append(digitChars[v3]);
            buffer.append(unitChars[1]);
        } else if (v2 != 0 && v4 > 0){
            buffer.append(unitChars[0]);
        }

        if (v4>0){
            buffer.append(digitChars[v4]);
        }

        return buffer.toString();
    }

    public static String formatChineseNumber(int num) {
        if (num < 0) return "";
        if (num == 0) return digitChars[0];

        // Example: 120003456 gives a hundred-million group of 1, a ten-thousand group of 12000 %
        // 10000 = 2000 and a low group of 3456.
        int v1 = num / 100000000;
        int v2 = num / 10000 % 10000;
        int v3 = num % 10000;

        StringBuffer buffer = new StringBuffer();

        if (v1 > 0) {
            buffer.append(formatUpToFourDigits(v1));
            buffer.append(unitChars[5]);
        }

        // A ten-thousand group below 1000 has a leading zero digit, so a zero character bridges it
        // after a nonzero hundred-million group; 100050000 reads as one hundred-million, zero,
        // five ten-thousand.
        if (v2 > 999) {
            buffer.append(formatUpToFourDigits(v2));
            buffer.append(unitChars[4]);
        } else if (v2 > 0){
            if (v1 != 0) buffer.append(unitChars[0]);
            buffer.append(formatUpToFourDigits(v2));
            buffer.append(unitChars[4]);
        }

        if (v3 > 0) {
            // A low group below 1000 after a nonzero ten-thousand group gets a zero too; if the
            // ten-thousand group is zero but the hundred-million group is not, one zero covers the
            // whole gap.
            if (v2 != 0){
                if (v3 > 999) {
                    buffer.append(formatUpToFourDigits(v3));
                } else {
                    buffer.append(unitChars[0]);
                    buffer.append(formatUpToFourDigits(v3));
                }
            } else {
                if (v1 != 0) buffer.append(unitChars[0]);
                buffer.append(formatUpToFourDigits(v3));
            }
        }

        return buffer.toString();
    }
}
