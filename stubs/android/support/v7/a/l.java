/*
 * Stand-in for the shrunk appcompat AlertDialog builder (android.support.v7.app.AlertDialog.Builder
 * under its short name); not the real support library. It hands every call on to
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class l {

    private final AlertDialog.Builder builder;

    public l(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Sets the title.
     */
    public l a(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    /**
     * Makes the dialog not cancelable, so only a button closes it.
     */
    public l a() {
        builder.setCancelable(false);
        return this;
    }

    /**
     * Sets the message.
     */
    public l b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /**
     * Sets the positive button.
     */
    public l a(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    /**
     * Creates the dialog, shows it and returns it.
     */
    public AlertDialog c() {
        return builder.show();
    }
}
