/*
 * Callbacks for a dialog's positive and negative choices.
 */
package jp.valvavel.ninow2.Dialogs.Core;

import java.util.EventListener;

public interface DialogListener extends EventListener {
    public void doPositiveClick();
    public void doNegativeClick();
}
