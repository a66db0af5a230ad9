package jp.valvavel.ninow2.Data.Config;

import android.webkit.JavascriptInterface;

/**
 * The screen the page shows now; the scanners act by it.
 */
public class StatusInfo {
    /* Singleton */
    public static StatusInfo instance = new StatusInfo();

    /* 現在の画面ID */
    private int current_screen_id = 0;

    /* singleton interface. */
    public static StatusInfo getInstance() {
        return instance;
    }

    /* singleton constructor */
    private StatusInfo()
    {
    }

    @JavascriptInterface
    public int getCurrentScreenId()
    {
        return current_screen_id;
    }

    @JavascriptInterface
    public void setCurrentScreenId(int id)
    {
        current_screen_id = id;
    }
}
