/*
 * Shows the current photo full screen with a drawing layer on top, lets the user clear the
 * drawing, keep it, or leave, and writes the combined picture as a new JPEG in app-private
 * storage. Loading takes the photo path from the shared RunInfo singleton, turns a landscape
 * bitmap upright by 90 degrees, records that turn in degree, and sizes both views to the same
 * centred box. Saving paints the photo and the drawing onto one bitmap, turns it back by the
 * recorded degree and writes it. It then updates the image row in dtb_images and refreshes the
 * picture list and sequence number held in RunInfo. Cancelling only reloads that picture list
 * before closing.
 */
package jp.valvavel.ninow2.Pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.Image.ImageTool;
import jp.valvavel.ninow2.Pages.Control.DrawingView;
import jp.valvavel.ninow2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PaintActivity extends AppCompatActivity {
    ImageView imageView;
    DrawingView drawingView;

    /**
     * Rotation applied to the loaded photo: 90 when it was wider than tall, otherwise 0. save()
     * uses it to turn the output back and then resets it to 0.
     */
    int degree;
    /**
     * Bitmap size after any rotation; setViewSize() uses these as the upper limit for the view
     * box.
     */
    int origin_width;
    int origin_height;
    double scale;
    /// onCreateメソッド
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを非表示にする
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar so the screen size read in setViewSize() is not reduced by it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_paint);

        imageView = (ImageView)findViewById(R.id.image_view);
        drawingView = (DrawingView)findViewById(R.id.drawing_view);

        // Both views get the immersive hide-navigation flags so the navigation bar stays hidden
        // whichever view holds focus.
        int option = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        imageView.setSystemUiVisibility(option);
        drawingView.setSystemUiVisibility(option);

        findViewById(R.id.delete_button).setOnClickListener(deleteDrawing);
        findViewById(R.id.save_button).setOnClickListener(saveDrawing);
        findViewById(R.id.cancel_button).setOnClickListener(cancelDrawing);

        scale = 2.0;
        // Runs after both views are looked up, because it sets the bitmap and the layout on them.
        init();
    }

    /// 初期化
    private void init() {
        String photoPath = RunInfo.getInstance().getPhotoPath();
        try {
            // ビットマップブロック
            drawingView.setBackgroundColor(Color.argb(0, 51, 51, 102));

            // ビットマップを読み込む
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            photoPath = ImageTool.sanitize(photoPath);
            Bitmap bitmap = null;
            // A value containing a path separator is opened as a full file path. A bare name is
            // opened from the app's private files directory, the same place save() writes its
            // output.
            if (photoPath.contains(File.separator)) {
                FileInputStream in = new FileInputStream(photoPath);
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } else {
                FileInputStream in = openFileInput(photoPath);
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }

            // decodeStream gives null for data it cannot decode; the view then shows nothing and
            // the sizes and layout are left unchanged.
            if (bitmap != null) {
                // Example: a 4000x3000 photo becomes 3000x4000 after the 90 degree turn. A square
                // or portrait photo is left as it is and degree stays 0.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    Matrix matrix = new Matrix();
                    degree = 90;
                    matrix.postRotate(degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                origin_width = bitmap.getWidth();
                origin_height = bitmap.getHeight();
                // Called only after origin_width and origin_height are set, since it clamps the
                // view box to them.
                setViewSize();
            }
            imageView.setImageBitmap(bitmap);
            // FIT_CENTER scales the bitmap into the box while keeping its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // ビットマップブロック エンド
        }catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
    }

    // 画像とViewのサイズを合わせる
    private void setViewSize() {
        Display disp = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();

        disp.getSize(screenSize);

        // Each side is the screen size, capped at the bitmap size. Example: on a 1080x2340 screen
        // a 3000x4000 bitmap gets a 1080x2340 box, while a 600x800 bitmap gets 600x800.
        imageViewParams.width = screenSize.x;
        if (imageViewParams.width > origin_width)
            imageViewParams.width = origin_width;
        imageViewParams.height = screenSize.y;
        if (imageViewParams.height > origin_height)
            imageViewParams.height = origin_height;

        // getLayoutParams returns the same object as imageViewParams, so the width and height set
        // above carry over. The cast requires the parent layout to supply margin params.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        int[] displaysize = getDisplaySize();
        // The margins centre the box. For the 600x800 example above, left is (1080-600)/2 = 240
        // and top is (2340-800)/2 = 770. Both views get the same params object, so the drawing
        // layer sits exactly over the photo.
        mlp.setMargins((displaysize[0] - imageViewParams.width) / 2, (displaysize[1] - imageViewParams.height) / 2, 0, 0);
        imageView.setLayoutParams(mlp);
        drawingView.setLayoutParams(mlp);
    }

    /// ディスプレイサイズを取得
    private int[] getDisplaySize(){
        int[] size = new int[2];

        // On API 30 and newer the size comes from the Display width and height; on older versions
        // it comes from DisplayMetrics. Both give pixels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Display disp = getWindowManager().getDefaultDisplay();
            size[0] = disp.getWidth();
            size[1] = disp.getHeight();
        }else{
            DisplayMetrics dataM = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dataM);
            size[0] = dataM.widthPixels;
            size[1] = dataM.heightPixels;
        }

        return size;
    }

    public View.OnClickListener deleteDrawing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Clears the strokes through DrawingView; a failure is logged and the screen stays
                // open.
                drawingView.delete();
            }catch (Exception e) {
                OperationLog.getInstance().exception(e);
            }
        }
    };

    public View.OnClickListener saveDrawing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String filename = PaintActivity.this.save();
                // A failed save records nothing and stays on the screen, so it can be tried again.
                if ("none".equals(filename)) return;
                // The database and RunInfo are updated before finish(), so they already hold the
                // new file when the calling screen resumes.
                PaintActivity.this.saveDB(filename);
                Log.d("Event(saveDrawing)", "filename :" + filename);
                Intent intent = new Intent();
                intent.putExtra("ResultValue", 1);
                // The calling screen receives result code 1001 with ResultValue 1.
                setResult(1001, intent);
                PaintActivity.this.finish();
            }catch(Exception e){
                OperationLog.getInstance().exception(e);
            }
        }
    };

    public View.OnClickListener cancelDrawing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Reloads the picture list from the database into RunInfo and writes nothing
                // before closing.
                PaintActivity.this.getPhotoList();
                PaintActivity.this.finish();
            }catch(Exception e){
                OperationLog.getInstance().exception(e);
            }
        }
    };

    /**
     * Returns the bare name of the written file, or "none" when any step throws, including the
     * cast to BitmapDrawable when no photo was loaded.
     */
    public String save()
    {
        RunInfo runInfo = RunInfo.getInstance();

        try {
            // 一時保存用Bitmap
            Bitmap base = Bitmap.createBitmap(
                    imageView.getWidth(),
                    imageView.getHeight(),
                    Bitmap.Config.ARGB_8888);

            // ImageViewを描画するCanvas
            Canvas canvas = new Canvas(base);

            // ImageViewから取得したBitmap
            Bitmap photo = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // The base bitmap above has the view's size, so both layers are drawn through their
            // view matrices in the same screen coordinates.
            Bitmap drawing = drawingView.getViewBitmap();

            // 元の写真を描画
            canvas.drawBitmap(photo, imageView.getImageMatrix(), null);

            // 落書き画像を描画
            canvas.drawBitmap(drawing, drawingView.getImageMatrix(), null);

            // Viewから画像を解除
            imageView.setImageDrawable(null);
            // Both views drop their images before the bitmaps are recycled below, so neither view
            // tries to draw a recycled bitmap.
            drawingView.setImageDrawable(null);

            // This is a bare name, as openFileOutput requires; a name with a path separator would
            // make it throw.
            String now = getSaveFilePath();
            FileOutputStream out = openFileOutput(now, Context.MODE_PRIVATE);
            Matrix matrix = new Matrix();
            // Undoes the display turn: 360 - 90 = 270, so a landscape photo is saved landscape
            // again. degree is set back to 0 so a later save would not turn the image again.
            if (degree > 0) {
                degree =  360 - degree;
                matrix.postRotate(degree);
                base = Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), matrix, true);
                degree = 0;
            }
            // Writes JPEG at quality 100.
            base.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            photo.recycle();
            drawing.recycle();
            base.recycle();

            // The new name becomes the edit photo path in RunInfo and is also handed to
            // ImageTool.setEditPhoto.
            runInfo.setEditPhotoPath(now);
            drawingView.invalidate();
            ImageTool.setEditPhoto(now, this);

            return now;
        }catch (Exception e) {
            OperationLog.getInstance().exception(e);
            return "none";
        }
    }

    /// SQLite にデータをUpdate
    public void saveDB(String filename){
        RunInfo runInfo = RunInfo.getInstance();
        String update_sql;
        String select_sql;
        String detailOrderInfo = runInfo.getDetailOrderInfo();
        // The stored order info is JSON array text. Stripping the brackets lets a one-element
        // array such as [{"order_id":5}] parse as the single object {"order_id":5}.
        detailOrderInfo = detailOrderInfo.replace("[","");
        detailOrderInfo = detailOrderInfo.replace("]","");

        // create sql
        update_sql = "";
        String where = "";

        // Read最新データ
        try {
            // If parsing or a key lookup throws, the exception is logged and update_sql and where
            // keep their empty values; the update and select below still run with them.
            JSONObject rec = new JSONObject(detailOrderInfo);
            String order_no = rec.getString("order_no");
            // Update画像情報
            update_sql = getDtbImagesUpdate(order_no, filename);
            int order_id = rec.getInt("order_id");
            where = "order_id = " + order_id + " and image_type = 1";
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        // The update uses one DtbImages instance and the reread uses another; each is closed after
        // use.
        DtbImages dtbImages = new DtbImages(this);
        dtbImages.update(update_sql);
        dtbImages.close();

        dtbImages = new DtbImages(this);
        // Rereads the type-1 images of this order, stores the list and the sequence number that
        // getSeqNo derives from it, then persists RunInfo.
        String pictureList = dtbImages.select2(where);
        runInfo.setPictureList(pictureList);
        int seqNo = dtbImages.getSeqNo(pictureList);
        runInfo.setImageSeqNo(seqNo);
        dtbImages.close();
        runInfo.save();
    }

    /// 画像情報Update用の SQL文を作成
    private String getDtbImagesUpdate(String order_no, String filename ){
        // Example: "a.jpg" gives the thumbnail name "a_tmb.jpg".
        String thumb =  filename.replace(".jpg", "_tmb.jpg");
        RunInfo runInfo = RunInfo.getInstance();
        // 文字列リテラル内のシングルクォートをエスケープ
        String safeOrderNo = order_no.replace("'", "''");
        // Matches the row by order number and by the image sequence number currently in RunInfo.
        // Only order_no has its quotes doubled; filename comes from getSaveFilePath().
        return "update dtb_images SET edit_path = '" + filename +  "', edit_time = '" + Utility.getNow() +  "', thumbnail = '" + thumb +
                "' where order_no = '" + safeOrderNo + "' and seq_no = " + runInfo.getImageSeqNo();
    }

    /// ファイル保存パスを取得
    public String getSaveFilePath(){
        RunInfo runInfo = RunInfo.getInstance();

        // ファイル名をユニークなものにするために時間を付与
        Date date = new Date();
        // Names have second resolution. Two saves within the same second get the same name, and
        // MODE_PRIVATE output replaces the earlier file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String now = sdf.format(date);
        now += ".jpg";
        return now;
    }

    /**
     * The annotation makes this callable from JavaScript when the activity is added to a WebView.
     * Here the cancel button also calls it. If parsing fails, it returns whatever list RunInfo
     * already held.
     */
    @JavascriptInterface
    public String getPhotoList(){
        RunInfo runInfo = RunInfo.getInstance();
        DtbImages dtbImages = new DtbImages(this);
        int order_id = 0;

        String detailOrderInfo = runInfo.getDetailOrderInfo();

        String where = "";

        // Read最新データ
        try {
            JSONObject rec = new JSONObject(detailOrderInfo.replace("[", "").replace("]", ""));
            order_id = rec.getInt("order_id");
            where = "order_id = " + order_id + " and image_type = 1";
            String pictureList = dtbImages.select2(where);
            runInfo.setPictureList(pictureList);
            runInfo.save();
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        return runInfo.getPictureList();
    }
}
