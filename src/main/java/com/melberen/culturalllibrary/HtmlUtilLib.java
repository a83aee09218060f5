package com.melberen.culturalllibrary;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtilLib {

    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(source, 0);
        } else {
            return Html.fromHtml(source);
        }
    }
}
