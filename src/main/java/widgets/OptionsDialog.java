/*
 * Builds a multi-choice AlertDialog through DialogFactory from the items' string forms, tracks
 * taps in an array shared by its handlers, and trims the caller's own list when OK is pressed, so
 * the caller reads the picks from that list after the listener hears OK.
 */
package widgets;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import app.articles.DialogFactory;

/**
 * Lets the visitor pick several of a list of options. The listener hears OK (BUTTON_POSITIVE),
 * Cancel (BUTTON_NEGATIVE) and each tap on an option (its position); on OK the list given to
 * setItems keeps only the picked options.
 */
public class OptionsDialog {
    private final Activity activity;
    private final DialogInterface.OnClickListener listener;
    private ArrayList items = new ArrayList();

    public OptionsDialog(Activity activity, DialogInterface.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setItems(ArrayList items) {
        this.items = items != null ? items : new ArrayList();
    }

    public void display() {
        // Labels come from String.valueOf, so a null item shows as the text null.
        final CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Every option starts unpicked; this array is shared by both handlers and holds the taps
        // until OK.
        final boolean[] picked = new boolean[labels.length];
        AlertDialog.Builder builder = DialogFactory.createBuilder(activity);
        builder.setMultiChoiceItems(labels, picked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                picked[which] = isChecked;
                listener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Walks backwards so removing index i does not shift the indices still to be
                // checked; with picks at 0 and 2 of three items, only index 1 is removed and two
                // items remain.
                for (int i = picked.length - 1; i >= 0; i--) {
                    if (!picked[i]) {
                        // The int argument selects ArrayList.remove(int), so this removes by
                        // position, not by value.
                        items.remove(i);
                    }
                }
                listener.onClick(dialog, which);
            }
        });
        // Cancel goes straight to the listener and leaves the list as it was.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }
}
