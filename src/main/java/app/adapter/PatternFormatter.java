/*
 * Formats a progress value with a caller-given String.format pattern that must accept one double,
 * so "%.1f%%" turns 12.34 into "12.3%" using the default locale's decimal separator.
 */
package app.adapter;

import com.fenvevik.xreport.listeners.CircularProgressListener;

public final class PatternFormatter implements CircularProgressListener.NumberFormatter {
    private final String pattern;

    public PatternFormatter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String format(double value) {
        return String.format(pattern, value);
    }
}
