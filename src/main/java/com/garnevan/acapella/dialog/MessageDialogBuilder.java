package com.garnevan.acapella.dialog;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A dialog with the given message and an OK button that closes it.
 */
public class MessageDialogBuilder extends AlertDialog.Builder {

    public MessageDialogBuilder(Activity activity, int messageId) {
        super(activity);
        setMessage(messageId);
        setPositiveButton(android.R.string.ok, null);
    }
}
