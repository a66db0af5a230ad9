/*
 * Builds PDF files in the app cache directory. create runs the steps in a fixed order: setup reads
 * the cache root and asset manager, the pdf folder and output path are made, a blank or template
 * document is loaded, a font is loaded from assets, and then draw is called, which subclasses
 * override. The protected fields hold the document, current page, content stream, font and path
 * that draw reads and writes. addPage swaps the current page, and save writes to path and closes
 * the document, so it has to come last.
 */
package jp.valvavel.ninow2.IO.PDF;

import android.content.Context;
import android.content.res.AssetManager;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFBaseFactory {

    protected PDDocument document;
    protected PDPage page;
    protected PDPageContentStream pdf_stream;

    protected AssetManager asset_mgr;
    protected PDType0Font font;

    protected File root;
    protected File pdf_dir;

    protected AppInfo app_info;
    protected RunInfo run_info;

    protected Context context;
    protected String path;
    /**
     * Subclasses set this when they draw content; setup resets it on every create call.
     */
    protected boolean is_print;

    public PDFBaseFactory(Context context) {
        this.context = context;
        app_info = AppInfo.getInstance();
        run_info = RunInfo.getInstance();
        is_print = false;
    }

    /**
     * A document load failure returns that code at once, before the font is loaded or draw runs.
     */
    public int create(String asset_path, String file_name) {

        int error_code = 100;
        setup();
        pdf_dir = new File(root.getAbsolutePath(), "pdf");
        if (!pdf_dir.exists()) { pdf_dir.mkdir(); }
        // file_name is appended with no separator, so it needs its own leading slash to land
        // inside the pdf folder.
        path = pdf_dir.getAbsolutePath() + file_name;
        error_code = setPDDocument(asset_path);
        if(error_code != 0) { return error_code; }
        setPDFont();
        error_code = draw(asset_path);
        return error_code;
    }

    protected int setPDDocument(String asset_path) {
        int error_code = 0;
        try {
            // empty path: blank document, otherwise the asset is used as template
            if(asset_path.equals("")) {
                document = new PDDocument();
                page = new PDPage();
                document.addPage(page);
            } else {
                // asset_path is opened through the AssetManager, so it is relative to the assets
                // folder. The template already holds its page.
                document = PDDocument.load(asset_mgr.open(asset_path));
                page = document.getPage(0);
            }
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            error_code = 100;
        }
        return error_code;
    }

    protected int setPDFont() {
        int error_code = 0;
        try {
            final String telugu_font = "fonts/NotoSansTelugu-Regular.ttf";
            // A load failure is only logged, so font keeps whatever value it had before.
            font = PDType0Font.load(document, asset_mgr.open(telugu_font));
        } catch(IOException e) {
            OperationLog.getInstance().exception(e);
        }
        return error_code;
    }

    protected void addPage(String asset_path, int no) {
        // An empty path gives a blank page, otherwise a new page of the template page's size.
        if(asset_path.equals("")) {
            page = new PDPage();
        } else {
            page = new PDPage(document.getPage(0).getMediaBox());
        }
        document.addPage(page);
    }

    protected int save() {
        int error_code = 0;
        try {
            // Closing here means document cannot be drawn on again after save; a new create call
            // loads a fresh one.
            document.save(path);
            document.close();
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            error_code = 100;
        }
        return error_code;
    }

    protected void setup() {
        // Files go in the cache directory, so the system may remove them later.
        root = context.getCacheDir();
        asset_mgr = run_info.getAssetManager();
        is_print = false;
    }

    /**
     * Draws fixed content: blue text near the top, a filled rectangle, and the asset image
     * falcon.jpg at (20,20). It then saves.
     */
    protected int draw(String asset_path) {
        int error_code = 0;
        try {
            PDPageContentStream content_stream = new PDPageContentStream(document, page);
            content_stream.beginText();
            content_stream.setNonStrokingColor(15, 38, 192);
            content_stream.setFont(font, 12);
            content_stream.newLineAtOffset(100, 700);
            content_stream.showText("Hello World");
            content_stream.endText();
            content_stream.addRect(5, 500, 100, 100);
            // The fill colour is set after the rectangle path but before fill, so the rectangle is
            // filled green-cyan.
            content_stream.setNonStrokingColor(0, 255, 125);
            content_stream.fill();
            InputStream imageInput = asset_mgr.open("falcon.jpg");
            asset_mgr.open("trans.png");

            PDImageXObject image = JPEGFactory.createFromStream(document,imageInput);
            content_stream.drawImage(image, 20, 20);

            content_stream.close();
            save();
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            error_code = 100;
        }
        return error_code;
    }

    /**
     * The result is voucher_no when it differs from order_no, and sub_voucher_no when voucher_no
     * equals order_no. If a key is missing, the value assigned so far is returned, which may be
     * "".
     */
    protected String getOrderNo(JSONObject line_info) {
        String result = "";
        try {
            result = line_info.getString("order_no");
            if(result.equals(line_info.getString("order_no"))) {
                result = line_info.getString("voucher_no");
            }
            if(result.equals(line_info.getString("order_no"))) {
                result = line_info.getString("sub_voucher_no");
            }
        } catch(JSONException je) {
            OperationLog.getInstance().exception(je);
        }
        return  result;
    }

    public String getPath() {
        return path;
    }

}
