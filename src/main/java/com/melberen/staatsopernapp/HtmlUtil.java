/*
 * Builds an HTML wrapper: getHeadWithFonts opens html, head and body and declares a 'georgia' font
 * loaded from the app's assets, and getFoot closes body and html, so the content goes between the
 * two strings.
 */
package com.melberen.staatsopernapp;

public class HtmlUtil {

    public static String getHeadWithFonts()
    {
        String head = "";
        head += "<html>";
        head += "<head>";


        head += "<style type=\"text/css\">";
        head += "@font-face {";
        head += "    font-family:'georgia';";
        head += "    src: url(\"file:///android_asset/fonts/Georgia.ttf\")";
        head +=  " }";
        head +=   "</style>";


        head += "</head>";
        head += "<body>";

        return head;
    }

    public static String getFoot()
    {
        String foot = "";
        foot += "</body>";
        foot += "</html>";

        return foot;
    }

}
