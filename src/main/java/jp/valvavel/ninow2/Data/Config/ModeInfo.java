/*
 * Holds a single process-wide demo/product flag in memory and copies it to and from
 * SharedPreferences. The JavascriptInterface methods let web-page script read, change and persist
 * it. setPreferences must run before read or save, because both dereference pref, which starts as
 * null.
 */
package jp.valvavel.ninow2.Data.Config;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class ModeInfo {
    /* Singleton */
    public static ModeInfo instance = new ModeInfo();

    /* デモか本番か／1=demo, 0=product */
    private int demo_mode = 1;

    /* 設定保存用 */
    private SharedPreferences pref = null;

    /* singleton interface. */
    public static ModeInfo getInstance() {
        return instance;
    }

    /* singleton constructor */
    private ModeInfo()
    {
    }

    @JavascriptInterface
    public int read()
    {
        // When the key is absent, read falls back to 0 (product), not to the field's starting
        // value of 1 (demo). After read has run on empty preferences, the mode reads as product.
        // The return value is always 0.
        demo_mode = pref.getInt("demo_mode", 0);
        return 0;
    }

    @JavascriptInterface
    public int save()
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("demo_mode", demo_mode);
        // commit writes synchronously, so the stored value is current by the time save returns 0.
        editor.commit();
        return 0;
    }

    @JavascriptInterface
    public int getDemoMode()
    {
        return demo_mode;
    }

    @JavascriptInterface
    public void setDemoMode(int mode)
    {
        demo_mode = mode;
    }

    public SharedPreferences getPreferences()
    {
        return pref;
    }

    public void setPreferences(SharedPreferences v)
    {
        pref = v;
    }

}
