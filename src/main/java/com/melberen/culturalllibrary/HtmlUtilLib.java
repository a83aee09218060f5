/*
 * Parses HTML into a Spanned, passing FROM_HTML_MODE_LEGACY on Android N and later and using the
 * one-argument call on older versions.
 */
package com.melberen.culturalllibrary;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtilLib {

    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }
}
