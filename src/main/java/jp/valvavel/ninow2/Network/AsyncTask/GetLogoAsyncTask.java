/*
 * Fetches the company's icon and logo images from the server and writes them as PNG files in
 * app-private storage, named after the company id. Outside demo mode mainProc sends the request
 * and passes the reply to parseResponse, which hands the body to setLogo; setLogo walks the Logo
 * records and calls saveIcon and saveLogo for each non-empty image string. Decoding and file
 * errors are only logged, so a reply that parses returns 0 even when no file was written.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.Image.ImageTool;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLogoAsyncTask extends BaseAsyncTask {
    public GetLogoAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);

        // This task's request_code is 980.
        request_code = 980;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand command = new HttpCommand(car_no, driver);

        if (mode_info.getDemoMode() == 0) {
            // A nonzero status from getResource is returned unchanged instead of being mapped to
            // 100.
            int result = command.getResource();

            if (result != 0) {
                return  result;
            }

            return parseResponse(command.get_http_response());
        } else {
            // Demo mode skips the download and leaves any stored images as they are.
            return 0;
        }
    }

    @Override
    protected int parseResponse(Response response) {
        if (response == null) {
            return 100;
        }
        // result starts at 0 and the catch blocks do not change it, so a failed body read still
        // returns 0 after logging.
        int result = 0;
        try {
            result = setLogo(response.body().string());
        } catch (IOException e) {
            // ※exceptionメッセージ出力
            /**　IO例外処理　*/
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            // ※exceptionメッセージ出力
            /**　予期せぬ例外エラー処理　*/
            OperationLog.getInstance().exception(e);
        }

        return result;
    }

    private int setLogo(String json) {
        try {
            JSONObject jsonAll = new JSONObject(json);

            if (jsonAll.has("error")) {
                return 100;
            }

            if (!jsonAll.has("response")) {
                return 402;
            }

            JSONArray jsonResponse = jsonAll.getJSONArray("response");
            JSONObject jsonRecord = jsonResponse.getJSONObject(0);

            if (!jsonRecord.has("Logo")) {
                return 402;
            }

            JSONObject jsonLogo = jsonRecord.getJSONObject("Logo");
            int result = 0;
            // Records are keyed "1" to length(); with several records each one writes the same two
            // file names, so the last non-empty image wins.
            for (int n = 0; n < jsonLogo.length(); n++) {
                jsonRecord = jsonLogo.getJSONObject((n + 1) + "");
                String icon = "";
                if (jsonRecord.has("icon")) {
                    icon = jsonRecord.getString("icon");
                }
                String logo = "";
                if (jsonRecord.has("logo")) {
                    logo = jsonRecord.getString("logo");
                }

                // Missing or empty icon and logo values are skipped, so an existing file is kept.
                if (!"".equals(icon)) {
                    result = saveIcon(icon);
                }

                if (!"".equals(logo)) {
                    result = saveLogo(logo);
                }
            }

            return result;
        } catch (JSONException e) {
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }

    private int saveIcon(String image64) {
        // Named companyId plus ".ico", but the content is PNG; the quality value 100 is ignored
        // for PNG.
        String fname = app_info.getCompanyId()+".ico";

        try {
            Bitmap bmp = ImageTool.base64_decode(image64);
            FileOutputStream fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            // ※exceptionメッセージ出力
            /**　IO例外処理　*/
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            // ※exceptionメッセージ出力
            /**　予期せぬ例外エラー処理　*/
            OperationLog.getInstance().exception(e);
        }

        // Always 0, even when decoding or writing failed.
        return 0;
    }

    private int saveLogo(String image64) {
        // Same as saveIcon, but the file name ends in ".png".
        String fname = app_info.getCompanyId()+".png";

        try {
            Bitmap bmp = ImageTool.base64_decode(image64);
            FileOutputStream fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            // ※exceptionメッセージ出力
            /**　IO例外処理　*/
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            // ※exceptionメッセージ出力
            /**　予期せぬ例外エラー処理　*/
            OperationLog.getInstance().exception(e);
        }
        return 0;
    }
}
