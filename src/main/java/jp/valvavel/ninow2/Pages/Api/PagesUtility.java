/*
 * Builds folders and timestamped file Uris for saved images, videos and sounds.
 * getOutputMediaStorageFile asks getSaveDirectory for a folder, which that method creates if
 * needed. It then names a file in that folder by media type and the current time.
 */
package jp.valvavel.ninow2.Pages.Api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;

public class PagesUtility {
    public final static int STORAGE_TYPE_DATA = 1;

    /**
     * Media type codes accepted by getOutputMediaStorageFile; any other value yields null.
     */
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;
    public final static int MEDIA_TYPE_SOUND = 3;

    public static String getSaveDirectory(String folder_name, Context context) {

        String class_name = new Object(){}.getClass().getEnclosingClass().getName();
        String method_name = new Object(){}.getClass().getEnclosingMethod().getName();

        // Below API 29 the base is the shared external storage root; from 29 on it is the app's
        // own Pictures folder, which is null when that storage is unavailable.
        File directory = Environment.getExternalStorageDirectory();
        if (Build.VERSION.SDK_INT >= 29) {
            directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        // Missing storage gives an empty string, while a failed mkdirs gives null, so callers must
        // check for both.
        if (directory == null) {
            return "";
        }

        // Android/data/<folder_name> is appended to either base, e.g. folder ninow on API 29 or
        // later gives <app Pictures dir>/Android/data/ninow.
        String full_path = directory.getAbsoluteFile() + File.separator
                + "Android" + File.separator + "data" + File.separator + folder_name;

        File media_store = new File(full_path);
        if (!media_store.exists()) {

            //create folder
            if (!media_store.mkdirs()) {
                OperationLog.getInstance().task(class_name, method_name, "failed to create directory(" + media_store.getPath() + ")");
                return null;
            }
        }

        return media_store.getPath();
    }

    public static Uri getOutputMediaStorageFile(String save_dir, int media_type, Context context) {

        //get save place
        String save_path = getSaveDirectory(save_dir, context);
        // Without a save folder no file is named.
        if (save_path == null || save_path.isEmpty()) {
            return null;
        }

        //create file name
        String time_stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File media_file = null;

        if (media_type == MEDIA_TYPE_IMAGE) {
            media_file = new File(save_path + File.separator + "IMAGE_" + time_stamp + ".jpg");
        } else if (media_type == MEDIA_TYPE_VIDEO) {
            media_file = new File(save_path + File.separator + "VIDEO_" + time_stamp + ".mp4");
        } else if (media_type == MEDIA_TYPE_SOUND) {
            media_file = new File(save_path + File.separator + "SOUND_" + time_stamp + ".mp3");
        } else {
            return null;
        }
        return Uri.fromFile(media_file);
    }
}
