/*
 * Writes barcodes as image files: create encodes the content in the current format (CODE_128
 * unless set otherwise) as a 200x50 bitmap and saves it as a JPEG at the given path. It returns 0
 * on success and 100 when the file cannot be opened or encoding fails.
 */
package jp.valvavel.ninow2.IO.PDF;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.valvavel.ninow2.Common.OperationLog;

public class BarcodeFactory {
    private BarcodeFormat format;

    /**
     * default initializer
     */
    public BarcodeFactory() {
        // CODE_128 is the default because callers such as the label drawer build this class with
        // no arguments.
        this(BarcodeFormat.CODE_128);
    }

    /**
     * initializer
     * @param format specific format
     */
    public BarcodeFactory(BarcodeFormat format) {
        this.format = format;
    }

    /**
     * create processor
     * @param content target data
     * @param path file path
     * @return Error code
     */
    public int create(String content, String path) {
        // The value stays 100 unless every step below succeeds; callers test for exactly 100 to
        // detect failure.
        int result = 100;
        try {
            BarcodeFormat format = this.getBarcodeFormat();
            BarcodeEncoder encoder = new BarcodeEncoder();
            // The bitmap is 200 pixels wide and 50 high, and JPEG quality 80 is used when
            // compressing.
            Bitmap bm = encoder.encodeBitmap(content,format, 200, 50);
            FileOutputStream fout = new FileOutputStream(path);
            bm.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            result = 0;
        } catch (FileNotFoundException re) {
            OperationLog.getInstance().exception(re);
        } catch (WriterException we) {
            OperationLog.getInstance().exception(we);
        }
        return result;
    }

    /**
     * getter - format
     * @return current format type
     */
    public BarcodeFormat getBarcodeFormat() {
        return this.format;
    }

    /**
     * setter - format
     * @param format specific format
     */
    public void setBarcodeFormat(BarcodeFormat format) {
        this.format = format;
    }
}
