/*
 * Formats a progress value as whole-number text by truncating toward zero, so 7.9 gives "7" and
 * -2.5 gives "-2".
 */
package app.adapter;

import com.fenvevik.xreport.listeners.CircularProgressListener;

public final class IntegerFormatter implements CircularProgressListener.NumberFormatter {

    @Override
    public String format(double value) {
        return String.valueOf((int) value);
    }
}
