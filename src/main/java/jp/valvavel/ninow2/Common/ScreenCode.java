/*
 * Constants naming the app's HTML screens: asset paths built by concatenation from one base URL,
 * the HTML file name of each screen, and a numeric page code for each screen. The file names and
 * codes are two parallel sets, linked only by a shared suffix such as F03B01 in PAGE_F03B01 and
 * PAGENO_F03B01.
 */
package jp.valvavel.ninow2.Common;

public class ScreenCode {

    // ベースパス
    final static public String BASE_PATH = "https://appassets.androidplatform.net/";
    /**
     * Each path ends in a slash, so a file name can be appended directly under the assets, html or
     * file folder.
     */
    final static public String ASSET_PATH = BASE_PATH + "assets/";
    final static public String HTML_PATH  = ASSET_PATH + "html/";
    final static public String TESTDATA_PATH  = ASSET_PATH + "file/";
    /**
     * 720 by 1280 is a portrait size in a 9 to 16 ratio.
     */
    final static public int DEFAULT_VP_WIDTH  = 720;
    final static public int DEFAULT_VP_HEIGHT = 1280;

    // 画面コード
    //メイン画面系
    final static public String PAGE_M01A = "ni-now-M01a.html"; //マップ画面
    final static public String PAGE_M01B = "ni-now-M01b.html"; //起動メニュー
    final static public String PAGE_M01C = "ni-now-M01c.html"; //衛星選択
    final static public String PAGE_M01G = "ni-now-M01g.html"; //マップ画面
    final static public String PAGE_M01D = "ni-now-M01d.html"; //ログメニュー
    final static public String PAGE_M01F = "ni-now-M01f.html"; //電池チェック
    final static public String PAGE_M01H = "ni-now-M01h.html"; //データ転送

    //動態系
    final static public String PAGE_F01A = "ni-now-F01a.html"; //選択メニュー
    final static public String PAGE_F01B = "ni-now-F01b.html"; //情報設定
    final static public String PAGE_F02A = "ni-now-F02a.html"; //準備中
    final static public String PAGE_F02B = "ni-now-F02b.html"; //結果
    final static public String PAGE_F03A = "ni-now-F03a.html"; //方向メニュー
    /**
     * File names for sub-screens write the step as -01, -02 or -03, while the matching page code
     * keeps only its units digit.
     */
    final static public String PAGE_F03B01 = "ni-now-F03b-01.html"; //方向調査TOP
    final static public String PAGE_F03B02 = "ni-now-F03b-02.html"; //衛星選択
    final static public String PAGE_F03B03 = "ni-now-F03b-03.html"; //実施
    final static public String PAGE_F03C01 = "ni-now-F03c-01.html"; //移動感度TOP
    final static public String PAGE_F03C02 = "ni-now-F03c-02.html"; //衛星選択
    final static public String PAGE_F03C03 = "ni-now-F03c-03.html"; //実施
    final static public String PAGE_F03D01 = "ni-now-F03d-01.html"; //環境調査TOP
    final static public String PAGE_F03D02 = "ni-now-F03d-02.html"; //実施
    final static public String PAGE_F04 = "ni-now-F04.html"; //経路メニュー
    final static public String PAGE_F04A01 = "ni-now-F04a-01.html"; //探索移動タイプ
    final static public String PAGE_F04A02 = "ni-now-F04a-02.html"; //衛星選択
    final static public String PAGE_F04A03 = "ni-now-F04a-03.html"; //実施
    final static public String PAGE_F04A04 = "ni-now-F04a-04.html"; //結果
    final static public String PAGE_F04B01 = "ni-now-F04b-01.html"; //再現移動タイプ
    final static public String PAGE_F04B02 = "ni-now-F04b-02.html"; //衛星選択
    final static public String PAGE_F04B03 = "ni-now-F04b-03.html"; //実施
    final static public String PAGE_F04C01 = "ni-now-F04c-01.html"; //スポットタイプ
    final static public String PAGE_F04C02 = "ni-now-F04c-02.html"; //衛星選択
    final static public String PAGE_F05A = "ni-now-F05a.html"; //環境調査開始
    final static public String PAGE_F05B = "ni-now-F05b.html"; //環境調査終了
    final static public String PAGE_F07A = "ni-now-F07a.html"; //履歴一覧
    final static public String PAGE_F08B = "ni-now-F08b.html"; //衛星選択

    //定点系
    final static public String PAGE_F06A = "ni-now-F06a.html"; //状態確認
    final static public String PAGE_F06AS = "ni-now-F06aS.html"; //設定選択
    final static public String PAGE_F06AS2 = "ni-now-F06aS2.html"; //設定選択2
    final static public String PAGE_F06AA = "ni-now-F06aA.html"; //実績チェック
    final static public String PAGE_F06AC = "ni-now-F06aC.html"; //アクセスチェック

    // 画面コード
    //メイン画面系
    public static final int PAGENO_M01B = 9011;
    /**
     * Main-screen codes share the 90 prefix, and the units digit follows the letter: B is 1 at
     * 9011, C is 2 here, and so on up to H as 7 at 9017.
     */
    public static final int PAGENO_M01C = 9012;
    public static final int PAGENO_M01D = 9013;
    public static final int PAGENO_M01E = 9014; // アプリログ表示
    public static final int PAGENO_M01F = 9015;
    public static final int PAGENO_M01G = 9016;
    public static final int PAGENO_M01H = 9017;

    // 動態系画面
    public static final int PAGENO_F01A = 1001;
    /**
     * Moving-survey codes take their thousands digit from the F number and their units digit from
     * the letter, so F01B is 1002.
     */
    public static final int PAGENO_F01B = 1002;
    public static final int PAGENO_F02A = 2001;
    public static final int PAGENO_F02B = 2002;
    /**
     * A code ending in 000, such as 3000 here and 4000 for F04, marks the group's menu screen.
     */
    public static final int PAGENO_F03A	= 3000;
    /**
     * In F03 the tens digit gives the sub-letter (b as 0, c as 1, d as 2) and the units digit
     * gives the step, so F03C02 is 3012.
     */
    public static final int PAGENO_F03B01 = 3001;
    public static final int PAGENO_F03B02 = 3002;
    public static final int PAGENO_F03B03 = 3003;
    public static final int PAGENO_F03C01 = 3011;
    public static final int PAGENO_F03C02 = 3012;
    public static final int PAGENO_F03C03 = 3013;
    public static final int PAGENO_F03D01 = 3021;
    public static final int PAGENO_F03D02 = 3022;
    public static final int PAGENO_F04 = 4000;
    /**
     * F04 uses the same scheme, so F04C02 is 4022.
     */
    public static final int PAGENO_F04A01 = 4001;
    public static final int PAGENO_F04A02 = 4002;
    public static final int PAGENO_F04A03 = 4003;
    public static final int PAGENO_F04A04 = 4004;
    public static final int PAGENO_F04B01 = 4011;
    public static final int PAGENO_F04B02 = 4012;
    public static final int PAGENO_F04B03 = 4013;
    public static final int PAGENO_F04C01 = 4021;
    public static final int PAGENO_F04C02 = 4022;
    public static final int PAGENO_F05A = 5001;
    public static final int PAGENO_F05B = 5002;
    public static final int PAGENO_F07A = 7001;
    /**
     * F08B is numbered 7201, inside the 7000 range shared with F07A rather than in an 8000 range.
     */
    public static final int PAGENO_F08B = 7201;

    // 定点系画面
    public static final int PAGENO_F06A = 6001;
    /**
     * Fixed-point codes use the tens digit for the suffix (C as 1, S as 2, A as 3) and the units
     * digit for the settings page, so F06AS2 is 6022. They are declared out of numeric order.
     */
    public static final int PAGENO_F06AA = 6031;
    public static final int PAGENO_F06AC = 6011;
    public static final int PAGENO_F06AS = 6021;
    public static final int PAGENO_F06AS2 = 6022;

}
