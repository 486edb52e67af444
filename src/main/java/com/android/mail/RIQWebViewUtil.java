package com.android.mail;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class RIQWebViewUtil {

    /**
     * Matches only an opening tag from this list, bare or with attributes; "<b>" matches, "<bold>"
     * and closing tags alone do not.
     */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile(
            "<(html|head|meta|link|body|div|table|tr|td|script|h\\d|pre|b|br|span|img|iframe|p" +
                    "|form)(\\s+[^>]+)?>",
            Pattern.CASE_INSENSITIVE);

    private static final String ASSET_FILEPATH_FORMAT = "file:///android_asset/%s";
    private static final String SCRIPT_ELEMENT_FORMAT =
            "<script type=\"text/javascript\" src=\"%s\"></script>";
    private static final String STYLESHEET_LINK_FORMAT =
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" />";
    private static final String PREFORMATTED_TEXT_ELEMENT_FORMAT =
            "<PRE STYLE=\"white-space: pre-wrap; font-family: SalesforceSansRegular;\">%s</PRE>";

    /**
     * Generate an "file:///" style URL for the given asset.
     *
     * @param asset Filename of the asset in the "assets" directory.
     */
    public static String generateAssetFilepath(String asset) {
        return String.format(ASSET_FILEPATH_FORMAT, asset);
    }

    /**
     * Generate a <script> element block pointing to the provided asset script filename.
     *
     * @param asset Filename of the script asset.
     * @return HTML with script element block.
     */
    public static String generateAssetFileScriptElement(String asset){
        if (TextUtils.isEmpty(asset)) {
            return "";
        }
        return String.format(SCRIPT_ELEMENT_FORMAT, generateAssetFilepath(asset));
    }

    /**
     * Generate a <link> element block pointing to the provided asset stylesheet filename.
     *
     * @param asset Filename of the stylesheet asset.
     * @return HTML with stylesheet link block.
     */
    public static String generateAssetFileStylesheetLinkElement(String asset) {
        if (TextUtils.isEmpty(asset)) {
            return "";
        }
        return String.format(STYLESHEET_LINK_FORMAT, generateAssetFilepath(asset));
    }

    /**
     * Check for the presence of common HTML tags.
     * This can be used to quickly determine if the body is rich text or plain text.
     */
    public static boolean validateHtmlTag(String content) {
        // A positive result means at least one known tag appears, not that the content is
        // well-formed HTML.
        return !TextUtils.isEmpty(content)
                && HTML_TAG_PATTERN.matcher(content).find();
    }

    /**
     * Generate a preformatted text element from the provided content, typically a <PRE> element.
     *
     * @param content The string content to be embedded in the PRE block
     * @return HTML content with PRE block
     */
    public static String generatePreformattedTextElement(String content) {
        // Returns the input itself, so null stays null and "" stays "".
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        // Content is HTML-escaped, so any markup inside it is shown as plain text. Quotes are
        // kept, since merge fields in the text may hold them.
        return String.format(PREFORMATTED_TEXT_ELEMENT_FORMAT, content.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;"));
    }
}
