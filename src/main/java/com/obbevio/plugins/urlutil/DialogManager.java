/*
 * Keeps one process-wide list of dialogs behind a synchronized singleton, so adds and dismissals
 * from different threads don't interleave. addDialog first drops entries no longer showing and
 * then appends. dismissAll closes those still showing and empties the list.
 */
package com.obbevio.plugins.urlutil;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the dialogs the app opens, so that all of them can be dismissed at once, for example when
 * the session ends.
 */
public class DialogManager {

    private static final DialogManager instance = new DialogManager();

    private final List<Dialog> dialogs = new ArrayList<>();

    public static DialogManager getInstance() {
        return instance;
    }

    /**
     * Call before show(); dialogs already closed are dropped from the list here.
     */
    public synchronized void addDialog(Dialog dialog) {
        // Pruning on every add keeps closed dialogs from piling up. A dialog added but not yet
        // shown is pruned by the next add if it is still not showing then.
        for (Iterator<Dialog> it = dialogs.iterator(); it.hasNext(); ) {
            if (!it.next().isShowing()) {
                it.remove();
            }
        }
        dialogs.add(dialog);
    }

    public synchronized void dismissAll() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }
}
