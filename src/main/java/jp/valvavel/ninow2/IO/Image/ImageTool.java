package jp.valvavel.ninow2.IO.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import jp.valvavel.ninow2.Common.OperationLog;

/**
 * Images as the server takes them (base64 text), and the edited photo's thumbnail.
 */
public class ImageTool {
    // サムネイルの大きさ
    private static final int THUMBNAIL_SIZE = 160;

    /** A stored photo path as a file path: without its file:// prefix. */
    public static String sanitize(String path) {
        return path.replace("file://", "");
    }

    /** The file's bytes as base64; "" when it can't be read. */
    public static String base64_encode(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(sanitize(path)).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
    }

    /** The picture resized to fit width x height, as a base64 JPEG; "" when it can't be read. */
    public static String base64_encode(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(sanitize(path));
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resize(bitmap, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64_decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Makes the thumbnail (X_tmb.jpg) of the edited photo X.jpg in the app's files. */
    public static String setEditPhoto(String fileName, Context context) {
        String thumbnail = fileName.replace(".jpg", "_tmb.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(fileName).getPath());
        if (bitmap == null) return "";
        try (FileOutputStream out = context.openFileOutput(thumbnail, Context.MODE_PRIVATE)) {
            resize(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
        return thumbnail;
    }

    private static Bitmap resize(Bitmap bitmap, int width, int height) {
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
