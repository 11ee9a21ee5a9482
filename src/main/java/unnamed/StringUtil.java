package unnamed;

/**
 * String helpers for titles.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Cuts the text to at most maxLength characters; a null text gives an empty string.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        // maxLength counts UTF-16 chars, so a surrogate pair may be split. A negative maxLength
        // makes substring throw.
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
