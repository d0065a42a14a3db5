/*
 * The constructor builds the whole view and hides the negative button. The setters fill in text,
 * and setNegativeText also shows that button. Each click listener receives this dialog, so it can
 * dismiss it.
 */
package helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenvevik.xreport.R;

/**
 * A dialog with a title, a message, a positive button and a negative button that shows only once
 * a negative text is set. The flag makes it cancelable (back and outside touch). Callers close it
 * themselves from their listeners.
 */
public class MessageDialog extends Dialog {

    public interface ButtonListener {
        void onClick(MessageDialog dialog);
    }

    private final TextView titleView;
    private final TextView messageView;
    private final TextView positiveButton;
    private final TextView negativeButton;

    public MessageDialog(Context context, boolean cancelable) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        positiveButton = findViewById(R.id.dialog_positive);
        negativeButton = findViewById(R.id.dialog_negative);
        negativeButton.setVisibility(View.GONE);
    }

    public void setDialogTitle(String title) {
        titleView.setText(title);
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeText(String text) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
    }

    public void setOnPositiveClick(ButtonListener listener) {
        // Setting a listener again replaces the previous one, and with none set the button does
        // nothing.
        positiveButton.setOnClickListener(view -> listener.onClick(this));
    }

    public void setOnNegativeClick(ButtonListener listener) {
        negativeButton.setOnClickListener(view -> listener.onClick(this));
    }
}
