package display;

import java.util.Locale;

/**
 * printf 形式の書式で数値を文字列にする。
 */
public class PrintfFormat {

    private final String format;

    public PrintfFormat(String format) {
        this.format = format;
    }

    public String sprintf(double x) {
        return String.format(Locale.US, format, x);
    }
}
