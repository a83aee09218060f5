package com.melberen.culturalllibrary;

public class StringUtil {


    /**
     * True only if every character is an ASCII digit 0 to 9. Null and the empty string also return
     * true. A sign or decimal point returns false.
     */
    public static boolean isNumeric(String str) {
        boolean isNumber = true;
        if (str == null) {

            isNumber = true;
        } else {

            for (int i = 0; i < str.length() && isNumber; i++) {
                if ((str.charAt(i) >= 48) && (str.charAt(i) <= 57))
                    isNumber = true;
                else
                    isNumber = false;

            }
        }

        return isNumber;
    }

    /**
     * Inserts addToString so that no chunk is longer than maxLen. It breaks at the last space, or
     * just after the last '/', within the limit. E.g. "ab cd ef" with maxLen 5 and "\n" gives
     * "ab\ncd ef".
     */
    public static String formatMaxLen(String strParam, int maxLen, String addToString) {

        String result = "";
        String str = strParam;
        int blankIndex = 0;
        int slashIndex = 0;

        try {


            while (str.length() > maxLen) {

                blankIndex = str.substring(0, maxLen).lastIndexOf(" ");

                slashIndex = str.substring(0, maxLen).lastIndexOf("/");

                int k = Math.max(blankIndex, slashIndex);

                // A separator at index 0, or none at all, forces a hard cut at maxLen, and at least
                // one character, so the loop always moves forward.
                if (k <= 0)
                    k = Math.max(maxLen, 1);
                else if (k == slashIndex)
                    k += 1;

                result += str.substring(0, k) + addToString;
                str = str.substring(k).trim();

            }

            result += str;

        } catch (Exception e) {
        }

        // Null input or a negative maxLen ends in the catch and returns what was built so far,
        // possibly ""; maxLen 0 cuts after every character.
        return result;
    }

    /**
     * Cuts to maxLen - 3 characters plus "...", e.g. maxLen 10 gives 7 characters plus "...". A
     * maxLen below 3 throws inside the try, and the text is returned unchanged.
     */
    public static String formatMaxLenMarquee(String strParam, int maxLen) {


        String str = strParam;


        try {

            if (str.length() > maxLen)
                str = str.substring(0, maxLen - 3) + "...";

        } catch (Exception e) {
        }

        return str;
    }
}
