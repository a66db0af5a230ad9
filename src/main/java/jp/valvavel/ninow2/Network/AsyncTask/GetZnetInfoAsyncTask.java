/*
 * Fetches the ZNet connection settings from the server and stores them in the ZnetInfo singleton.
 * preProc takes no parameters. In normal mode mainProc issues getZnetInfo, and parseResponse
 * passes the body to setZnetInfo, which copies the server URL, company id, user and password and
 * sets a use flag. In demo mode nothing is fetched and the stored settings are left unchanged.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.ZnetInfo;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GetZnetInfoAsyncTask extends BaseAsyncTask {

    public GetZnetInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 920;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(this.car_no, this.driver);
        // In demo mode the method returns 0 without a request, so ZnetInfo keeps whatever it last
        // saved.
        if (mode_info.getDemoMode() == 0) {
            int ret = http_command.getZnetInfo();
            if (ret != 0) {
                return ret;
            }
            return parseResponse(http_command.get_http_response());
        } else {
            return 0;
        }
    }

    @Override
    protected int termProc() {
        return 0;
    }

    @Override
    protected int parseResponse(Response response) {
        if (response == null) {
            return 100;
        }
        // Exceptions while reading the body are logged, and the method then returns 0; only a null
        // response returns 100.
        try {
            String body = response.body().string();
            return setZnetInfo(body);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return 0;
    }

    private int setZnetInfo(String body) {
        ZnetInfo info = ZnetInfo.getInstance();
        try {
            JSONObject obj = new JSONObject(body);

            // An error key returns 100, while a missing response or Znet key returns 402; ZnetInfo
            // is not changed on any of these paths.
            if (obj.has("error")) {
                return 100;
            }

            if (!obj.has("response")) {
                return 402;
            }

            JSONObject response = obj.getJSONArray("response").getJSONObject(0);

            if (!response.has("Znet")) {
                return 402;
            }

            JSONObject detail = response.getJSONObject("Znet");
            String cid  = detail.getString("znet_company_id");
            String uid  = detail.getString("znet_user");

            // The use flag is 1 only when both company id and user are non-empty; a company id of
            // "" gives 0. The URL and password are stored either way.
            if ("".equals(cid) || "".equals(uid)) {
                info.setIsUse(0);
            } else {
                info.setIsUse(1);
            }
            info.setServerName(detail.getString("znet_url"));
            info.setCid(cid);
            info.setUid(uid);
            info.setPassword(detail.getString("znet_password"));
            info.save();

            return 0;

        } catch (JSONException e) {
            // If znet_url or znet_password is missing, the earlier setters have already run on the
            // instance, but save() is not reached, and 100 is returned.
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }
}
