/*
 * Deletes one image by its path. It removes the dtb_images rows whose original or edited path
 * matches, and deletes the file's entry from the external MediaStore. It then reloads the current
 * order's type 1 images into run_info, along with the sequence number the table derives from them.
 * The current order comes from run_info's detail order info, read as one JSON object. The steps
 * match DeleteImageAsyncTask; only request_code differs.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.provider.MediaStore;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteImage2AsyncTask extends BaseAsyncTask {

    private String path;

    public DeleteImage2AsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 1004;
    }

    @Override
    protected int preProc(String... params) {
        if(params.length == 0){ return 100; }

        path     = params[0];

        return 0;
    }

    @Override
    protected int mainProc() {
        String sql;

        String detail = run_info.getDetailOrderInfo();
        // Brackets are removed so that detail info holding one order as [{...}] parses as that
        // order's object.
        detail = detail.replace("[", "");
        detail = detail.replace("]", "");

        JSONObject obj;
        try {
            // If the detail does not parse, the exception is logged before anything is deleted,
            // and the task still returns 0.
            obj = new JSONObject(detail);

            // quotes are doubled so the path stays a single SQL literal
            String escaped_path = path.replace("'", "''");

            DtbImages table = new DtbImages(context);
            sql = table.getDeleteStatment();
            sql += " where image_path = '" + escaped_path + "' ";
            sql += " or edit_path = '" + escaped_path + "'";
            table.delete(sql);
            table.close();

            String uripath = path.replace("file://", "");
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[]{ uripath });

            // Only images of type 1 for this order are reloaded; order_id must be an integer in
            // the detail object.
            sql = "order_id = " + obj.getInt("order_id");
            sql += " and image_type = 1";
            String order_info = new DtbImages(context).select2(sql);

            // The sequence number is derived from the reloaded list by DtbImages.
            int num = table.getSeqNo(order_info);

            table.close();

            run_info.setPictureList(order_info);
            run_info.setImageSeqNo(num);
            run_info.save();

            return 0;
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        return 0;
    }

    @Override
    protected int termProc() {
        return 0;//should be zero.
    }
}
