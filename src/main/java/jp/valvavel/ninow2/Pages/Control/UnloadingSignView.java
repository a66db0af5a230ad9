/*
 * A signature pad view that turns touches into a black stroke path, or shows a saved sign image
 * instead when RunInfo holds a sign path and is not in edit mode. save takes a snapshot of the
 * view and writes it as a timestamped JPEG under external storage. It then stores that path in
 * RunInfo, inserts one dtb_unload_images row per baggage code through saveDB, and reloads the
 * matching sign rows into RunInfo through setSignList. RunInfo is the state shared by all of
 * these: its sign path, edit flag and baggage JSON decide what is drawn, which file is deleted and
 * which rows are written.
 */
package jp.valvavel.ninow2.Pages.Control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbUnloadImages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnloadingSignView extends View {

    private static final float STROKE_WIDTH = 10f;
    private Paint paint;
    private Path path;
    /**
     * Stored sign decoded in the constructor; onDraw shows it in place of the path whenever it is
     * non-null and the other display conditions hold.
     */
    private Bitmap bmp;
    /**
     * Sign file path copied from RunInfo, where "none" means no stored sign; save refreshes it
     * before deciding whether to delete the old file.
     */
    private String uri;
    /**
     * Set to 0 here and to 1 by every touch event, so getisEdit lets callers tell whether the user
     * has drawn anything since construction.
     */
    private int changePath;

    public Context context;




    public UnloadingSignView(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context = context;

        path = new Path();
        paint = new Paint();
        changePath  = 0 ;

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(STROKE_WIDTH);


        final RunInfo run = RunInfo.getInstance();

        uri = run.getSignPath();
        setisEdit(0);

        try {
            // 画面サイズを取得
            WindowManager wm = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();

            Point size = new Point();
            disp.getSize(size);


            // 画像ファイル情報
            if (!"none".equals(uri) && !run.getIsEdit()) {

                // 画像ファイル情報
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new FileInputStream(uri), null, opt);
                // The display height goes in as the width argument and the width as the height
                // argument, but the decoder reads the whole file at its own size either way.
                bmp = UnloadingSignView.decodeSampledBitmapFromFile(uri,size.y, size.x);
            }
        }
        catch (Exception ex){

            // Any failure, such as a missing file or an unreadable image, is only logged and
            // leaves bmp null, so onDraw falls back to drawing the path.
            OperationLog.getInstance().exception(ex);
        }

    }


    /**
     * Both passes share one Options object; the first pass only fills in the image bounds, and the
     * second decodes the full image with default settings.
     */
    public static Bitmap decodeSampledBitmapFromFile(
            String filePath, int reqWidth, int reqHeight) {
        // 第1段階: 画像サイズのみ取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // 第2段階: bitmap生成
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }




    /**
     * Both buttons only log the index of the button that was pressed; the dialog closes on either
     * press because AlertDialog buttons dismiss it by default.
     */
    public void dialogMessage(){

        AlertDialog.Builder builder
                = new AlertDialog.Builder(context);
        builder.setTitle("確認");
        builder.setMessage("電子サインを保存しますか？");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("AlertDialog", "Positive which :" + which);
            }
        });
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("AlertDialog", "Negative which :" + which);
            }
        });
        builder.show();
    }


    /**
     * The caller passes the app code, which names the folder the file is saved in; the returned
     * path is the one that was written to disk, stored in RunInfo and inserted into the database.
     */
    public String save(String app_code){
        boolean bEdit;

        final RunInfo run = RunInfo.getInstance();
        bEdit = run.getIsEdit();

        uri = run.getSignPath();

        // The snapshot is taken before any file work, so it records exactly what is on screen when
        // save is called.
        Bitmap bmp_detail = getViewBitmap();

        try{
            File path = Environment.getExternalStorageDirectory();
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            // The previous file is removed when a stored sign exists or edit mode is on; with uri
            // "none" and edit on, the delete targets a file named "none" and simply returns false.
            if(!"none".equals(uri) || bEdit){
                File del = new File(uri);
                del.delete();
            }


            // Files land under <external storage>/Android/data/<app_code>/<timestamp>.jpg; null
            // means the directory could not be made, "none" means the file could not be opened.
            String save_path = path.getAbsoluteFile() + File.separator + "Android" + File.separator + "data" + File.separator + app_code;
            File file = new File(save_path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.d(app_code, "failed to create directory");
                    return null;
                }
            }
            // Names have one-second resolution, so a second save within the same second reuses the
            // name and the stream below, opened with append false, overwrites it.
            save_path = file.getPath() + File.separator + sdf.format(date) + ".jpg";

            Log.d("Event(image)", "SAVE " + save_path);
            //画像筆記用ファイル読み込み、書き込みモード、ファイル名の生成
            File fp = new File(save_path);

            FileOutputStream fos=null;

            if (!bEdit) {
                fos = new FileOutputStream(fp, false);
            }
            else {
                uri = run.getSignPath();
                fos = new FileOutputStream(fp, false);

            }


            // JPEG at quality 80; the compressed bytes go straight into the open stream.
            bmp_detail.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            //スマホ上に保存

            try {
                fos.flush();
                fos.close();
                // RunInfo gets the new path only if flush and close succeed; if they throw, the
                // database rows below are still written with save_path.
                run.setSignPath(save_path);
                run.save();

            } catch (IOException ex) {
                OperationLog.getInstance().exception(ex);
            }
            this.invalidate();
            // saveDB runs before setSignList so that the rows just inserted are included in the
            // list reloaded into RunInfo.
            saveDB(save_path);
            setSignList();
            return  save_path;
        }
        catch(FileNotFoundException e){
            OperationLog.getInstance().exception(e);
            return "none";
        }

    }
    public  void saveDB(String signpath){
        DtbUnloadImages dtb = new DtbUnloadImages(this.context);
        DtbOrders ord = new DtbOrders(this.context);
        final AppInfo app = AppInfo.getInstance();
        final RunInfo run = RunInfo.getInstance();
        String now = Utility.getNow();
        // The thumbnail path is derived by replacing every ".jpg" in the string, so ".../x.jpg"
        // becomes ".../x_tmb.jpg".
        String thumbnail = signpath.replace(".jpg", "_tmb.jpg");

        String baggage = run.getbaggage();

        String insert = "";
        String code = "";

        String select = "";

        int order_id = 0;
        int transmission_order_no = 0;
        int distribution_id = 0;
        int route_id = 0;

        try {
            // With no baggage JSON, no rows are inserted.
            if (baggage.isEmpty()) {
                return;
            }
            JSONArray baggage_array = new JSONArray(baggage);


            for (int i = 0; i < baggage_array.length(); i++) {

                JSONObject bg = baggage_array.getJSONObject(i);

                // A missing or null code gives an empty order_no, which is still looked up and
                // inserted.
                if (bg.has("code") && !bg.isNull("code")) {
                    code = bg.getString("code");
                } else {
                    code = "";
                }

                select = ord.select2("order_no = " + DatabaseUtils.sqlEscapeString(code));
                if(!select.isEmpty()){
                    JSONArray orders = new JSONArray(select);
                    // Only the first matching order supplies the ids; additional matches are
                    // ignored.
                    JSONObject orderInfo = orders.getJSONObject(0);
                    order_id = orderInfo.getInt("order_id");
                    distribution_id = orderInfo.getInt("distribution_id");
                    route_id = orderInfo.getInt("route_id");
                    transmission_order_no = orderInfo.getInt("transmission_order_no");
                }else{
                    order_id = 0;
                    distribution_id = 0;
                    // With no matching order, the ids fall back to 0 and the route comes from the
                    // current run.
                    route_id = run.getRouteId();
                }


                // The column prefix is combined with a value list in the same column order;
                // image_type 2 is the unload electronic sign type, and seq_no is always 1.
                insert = getDtbUploadImagesInsert();
                insert +=
                        "'" + run.getCurrentDate() + "', " +                //proc_date
                                DatabaseUtils.sqlEscapeString(code) + ", " +        //order_no
                                app.getShipperBaseId() + ", " +                     //from_id
                                app.getCompanyBaseId() + ", " +                     //to_id
                                order_id + ", " +                            //order_id
                                distribution_id + ", " +                     //distribution_id
                                DatabaseUtils.sqlEscapeString(String.valueOf(run.getInstructNo())) + ", " + //instruct_no
                                route_id + "," +                                    //route_id
                                "2," +                                              //image_type
                                "1," +                                              //seq_no
                                DatabaseUtils.sqlEscapeString(signpath) + "," +       //image_path
                                "'" + now + "'," +                                  //create_time
                                "'" + "" + "'," +                                   //edit_path
                                "'" + "" + "'," +                                   //edit_time
                                DatabaseUtils.sqlEscapeString(thumbnail) + "," +         //thumbnail
                                "0," +                                              //is_send
                                "'" + now + "'," +                                  //created
                                "'" + now + "'," +                                  //modified
                                run.getDriverId() +                                  //driver
                                " )";
                dtb.insert(insert);
            }

        }catch (JSONException ex) {


            // A malformed element stops the loop here, but rows already inserted for earlier
            // elements remain.
            OperationLog.getInstance().exception(ex);
        }
        ord.close();
        dtb.close();
    }


    private String getDtbUploadImagesInsert(){

        String unload_images_insert = "insert into dtb_unload_images ( " +
                "proc_date, " +         //処理日
                "order_no, " +          //オーダーNO
                "from_id, " +           //出荷(からデータ)
                "to_id, " +             //届け先(からデータ)
                "order_id, " +
                "distribution_id, " +
                "instruct_no, " +       //送り状番号
                "route_id, " +          //開番ID
                "image_type, " +        //撮影タイプ 1:荷積み写真 2:荷卸し時電子サイン写真 3:荷卸し予定自由画像
                "seq_no, " +            //順番
                "image_path, " +        //ファイルパス
                "create_time, " +       //撮影日時
                "edit_path, " +         //編集ファイルパス
                "edit_time, " +         //編集日時
                "thumbnail, " +         //サムネイル
                "is_send, " +           //送信済みフラグ
                "created, " +           //作成日時
                "modified, " +          //更新日時
                "driver )" +            //ドライバー
                " VALUES (";

        return unload_images_insert;
    }

    /**
     * Rebuilds RunInfo's sign list from the database as every image_type 2 row whose order_no is
     * one of the baggage codes, newest first.
     */
    private void setSignList() {

        DtbUnloadImages dtb = new DtbUnloadImages(this.context);

        RunInfo run =RunInfo.getInstance();

        String path = run.getSignPath();

        String now   = Utility.getNow();

        String baggage = run.getbaggage();
        String where = "";


        try {

            if (baggage.isEmpty()){
                return;
            }
            if (baggage.length() == 0) {
                return;
            }

            JSONArray baggage_array = new JSONArray(baggage);

            String code = "";
            StringBuilder codes = new StringBuilder();

            for (int i = 0; i < baggage_array.length(); i++) {

                JSONObject bg = baggage_array.getJSONObject(i);

                if (bg.has("code") && !bg.isNull("code")) {
                    code = bg.getString("code");
                    // Each code is escaped and followed by a comma; the trailing comma is cut off
                    // when the clause is built.
                    codes.append(DatabaseUtils.sqlEscapeString(code) + ",");

                }

            }

            // For codes A and B the clause is "order_no in ( 'A','B')  and image_type = 2 ORDER BY
            // create_time DESC"; if no element has a code, where stays empty and is passed on
            // unchanged.
            if (codes.length() > 0) {
                where = "order_no in ( " + codes.toString().substring(0, codes.length() - 1) + ")" + " " + " and image_type = 2 ORDER BY create_time DESC";
            }
            run.setSign( dtb.select2("" + where));
            run.save();

        }catch (JSONException ex) {
            OperationLog.getInstance().exception(ex);
        }

    }



    /**
     * Returns the view's current rendering, or null when the drawing cache cannot be produced.
     */
    public Bitmap getViewBitmap() {
        this.setDrawingCacheEnabled(true);
        Bitmap bitmap = this.getDrawingCache();
        if (bitmap == null) {
            return null;
        }
        Bitmap copy = Bitmap.createBitmap(bitmap);
        // The bitmap is taken from the cache before the cache is disabled.
        this.setDrawingCacheEnabled(false);
        return copy;
    }




    /**
     * Clears only the drawn strokes; bmp and uri are untouched, so a stored sign stays on screen
     * while its display conditions hold.
     */
    public void delete(){

        path.reset();
        invalidate();

    }


    /**
     * Scales so the bitmap fits inside width by height and keeps its aspect ratio, then turns
     * landscape images to portrait.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height){
        if(bitmap == null){
            return null;
        }

        final int orgWidth = bitmap.getWidth();
        final int orgHeight = bitmap.getHeight();
        // For example, 2000x1000 into 500x500 gives min(0.25, 0.5) = 0.25, so the result is
        // 500x250, and the rotation below makes it 250x500.
        float scale = Math.min((float) width / orgWidth, (float) height
                / orgHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (orgWidth > orgHeight){
            matrix.postRotate(90.0f);
        }

        Bitmap dstBmp = Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, matrix, false);
        // The input bitmap is recycled, so callers must not use it after this call.
        bitmap.recycle();

        return dstBmp;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final RunInfo run =RunInfo.getInstance();

        // While a stored sign is shown (read-only), touches still add to the path, but the path is
        // not drawn. A sign whose file could not be read shows the path instead.
        if(!"none".equals(uri) && !run.getIsEdit() && bmp != null){
            // The stored bitmap is drawn unscaled at the top-left corner.
            canvas.drawBitmap(bmp, 0, 0, paint);
        }else{
            canvas.drawPath(path, paint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each ACTION_DOWN starts a new subpath, so separate strokes are not joined by a
                // line.
                path.moveTo(eventX, eventY);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(eventX, eventY);
                break;
            default:
        }
        // Every event, including cancel or any other action that adds nothing to the path, marks
        // the view as edited.
        setisEdit(1);
        invalidate();
        // Returning true keeps the view receiving the move and up events of the same gesture.
        return true;
    }

    public void setisEdit(int check){
        changePath = check;
    }
    public int getisEdit(){
        return changePath;
    }

}
