/*
 * Renders the PDF at the print path held by RunInfo into a bitmap, saves it as a JPEG in a tmp
 * folder under the app cache, and shows it in the print_image view. render uses root, so it
 * depends on onCreate setting root first. Any failure while loading, rendering or writing goes to
 * OperationLog, and then nothing is shown.
 */
package jp.valvavel.ninow2.Pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.ImageView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.R;

public class PrintActivity extends AppCompatActivity {

    private File root;
    private Bitmap image;
    private RunInfo run_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        run_info = RunInfo.getInstance();
        root = getCacheDir();

        String pdfPath = run_info.getPrintPdfPath();
        // An empty path skips rendering and leaves the image view unset; equals is called on the
        // path, so it must not be null.
        if (!pdfPath.equals("")) {
            render(pdfPath);
        }
    }

    protected void render(String pdfPath){
        // Only the first page is rendered
        try {
            PDDocument document = PDDocument.load(new FileInputStream(pdfPath));
            PDFRenderer pdf_renderer = new PDFRenderer(document);

            // Page index 0 at scale 1 gives one pixel per PDF point; RGB gives an RGB_565 bitmap,
            // two bytes per pixel, so an A4 page (595x842 points) is about 1 MB.
            this.image = pdf_renderer.renderImage(0, 1, ImageType.RGB);

            // The tmp folder is not created here; if it is absent, the stream constructor throws,
            // the exception is logged and the image is not displayed.
            File file = new File(root.getAbsolutePath() + "/tmp");
            File path = new File(file.getAbsolutePath() + "/render.jpg");
            FileOutputStream file_output_stream = new FileOutputStream(path);
            // Quality 100 is the top JPEG quality; the bitmap stays in image for display.
            this.image.compress(Bitmap.CompressFormat.JPEG, 100, file_output_stream);

            file_output_stream.close();
            this.displayPrintImage();

        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

    }

    private void displayPrintImage(){
        // The thread only posts back to the UI thread, where views may be changed.
        new Thread(){
            @Override
            public void run(){
                PrintActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = (ImageView)findViewById(R.id.print_image);
                        imageView.setImageBitmap(PrintActivity.this.image);
                    }
                });
            }
        }.start();
    }
}
