/*
 * A warning BaseDialog acting as its own listener. Positive and negative answers behave
 * identically: both reload the WebView held in view, restarting the current page.
 */
package jp.valvavel.ninow2.Dialogs;

import android.app.Activity;
import android.webkit.WebView;

import jp.valvavel.ninow2.Dialogs.Core.DialogListener;

public class WarningDialog extends BaseDialog implements  DialogListener {
    /**
     * ctor
     *
     * @param a
     * @param v
     */
    public WarningDialog(Activity a, WebView v)
    {
        super(a, v);
        /* nop */
    }

    @Override
    public void doPositiveClick()
    {
        view.reload();
    }

    @Override
    public void doNegativeClick()
    {
        view.reload();
    }
}
