package jp.valvavel.ninow2.Dialogs;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Base of the dialogs: the activity that shows them and the page that they reload.
 */
public class BaseDialog {
    protected Activity activity;
    protected WebView view;

    public BaseDialog(Activity a, WebView v)
    {
        activity = a;
        view = v;
    }
}
