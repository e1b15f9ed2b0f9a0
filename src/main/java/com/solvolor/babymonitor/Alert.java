/*
 * Shows a two-button dialog and reports the choice to the registered Callback: 1 for the yes
 * button, 0 for the no button. The callback is optional and can be set before or after show.
 * Without one, either button only closes the dialog.
 */
package com.solvolor.babymonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert {

    public interface Callback {
        void onDialogResult(int result);
    }

    private final Context context;
    private final String head;
    private final String text;
    private final String yes;
    private final String no;
    private Callback callback;

    public Alert(Context context, String head, String text, String yes, String no) {
        this.context = context;
        this.head = head;
        this.text = text;
        this.yes = yes;
        this.no = no;
    }

    public void OnSetCallback(Callback callback) {
        this.callback = callback;
    }

    // yes -> onDialogResult(1), no -> onDialogResult(0)
    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(head)
                .setMessage(text)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback field is read when the button is clicked, not when show
                        // runs, so a callback set after show still gets the answer.
                        if (callback != null) {
                            callback.onDialogResult(1);
                        }
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDialogResult(0);
                        }
                    }
                })
                .show();
    }
}
