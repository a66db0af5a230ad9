/*
 * Draws shipping labels into the PDF that the inherited create has prepared, since document, page,
 * font, root and path must already be set. Order and delivery-list JSON come from the shared run
 * info, and the transport type chooses consignee or shipper fields. For each delivery line the
 * code writes a barcode JPEG of the line's order number into the cache tmp folder, prints order
 * number, tracking number, postal code and phone, and places the barcode image. The document is
 * then saved, and the result is 0, 100 on failure, or 402 when no line was printed.
 */
package jp.valvavel.ninow2.IO.PDF;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelPDFFactory extends PDFBaseFactory {

    public LabelPDFFactory(Context context) {
        super(context);
    }

    @Override
    public int draw(String asset_path) {
        // The value stays 100 when an exception escapes before the final assignment, so a parse or
        // IO failure is reported as a generic error.
        int error_code = 100;
        try {
            pdf_stream = new PDPageContentStream(document, page);
            BarcodeFactory factory = new BarcodeFactory();
            String order_info = run_info.getDetailOrderInfo();
            String line_list = run_info.getDeliveryList();
            JSONObject user_info, line_info;
            JSONArray lines;
            // Order info may be a JSON array or a single object; for an array only its first
            // element is used.
            user_info = order_info.startsWith("[") ? new JSONArray(order_info).getJSONObject(0) : new JSONObject(order_info);
            lines = new JSONArray(line_list);

            int line_result = 0;
            int transport_type = -1;
            String company_name = "";
            String section_name = "";
            String contact = "";
            String phone_no = "";
            String post_code = "";
            String address = "";
            // An empty order object skips every line, so is_print stays false and the method
            // returns 402.
            if(user_info.length() > 0) {
                // transport type 1 prints the shipper, anything else the consignee
                transport_type = user_info.getInt("transport_type");
                if(transport_type != 1) {
                    company_name = user_info.getString("consignee_name");
                    section_name = user_info.getString("consignee_section_name");
                    contact = user_info.getString("consignee_contact");
                    phone_no = user_info.getString("consignee_phone");
                    post_code = user_info.getString("consignee_post_code");
                    address = user_info.getString("consignee_address");
                } else {
                    company_name = user_info.getString("shipper_name");
                    section_name = user_info.getString("shipper_section_name");
                    contact = user_info.getString("shipper_contact");
                    phone_no = user_info.getString("shipper_phone");
                    post_code = user_info.getString("shipper_post_code");
                    address = user_info.getString("shipper_address");
                }
                for(int i = 0; i < lines.length(); i++) {
                    // a new page after every 9 lines
                    if(i > 0) {
                        // Pages are added before indices 9, 18, 27 and so on, so each page holds
                        // nine lines; the stream moves to the new page.
                        if(i % 9 == 0) {
                            pdf_stream.close();
                            addPage(asset_path, 0);
                            pdf_stream = new PDPageContentStream(document, page);
                        }
                    }
                    line_info = lines.getJSONObject(i);
                    String tracking = line_info.getString("line_tracking_no");
                    // is_print is set before the barcode is made, so a barcode failure on the
                    // first line still yields 100 rather than 402.
                    is_print = true;
                    String order_no = getOrderNo(line_info);
                    // Files are named by order number, so lines sharing an order number write to
                    // and reuse the same file.
                    String barcode_path = "bc_" + order_no + ".jpg";
                    File tmp_dir = new File(root.getAbsolutePath()+"/tmp");
                    if (!tmp_dir.exists()) { tmp_dir.mkdir(); }
                    barcode_path = tmp_dir.getAbsolutePath() + "/" + barcode_path;
                    // On a barcode failure the loop stops, but the lines already drawn are still
                    // closed off and saved below.
                    if(factory.create(order_no,barcode_path) == 100) {
                        line_result = 100;
                        break;
                    }
                    pdf_stream.beginText();
                    pdf_stream.setNonStrokingColor(0,0,0);
                    pdf_stream.setFont(font, 12);
                    // newLineAtOffset moves relative to the start of the previous line, so the
                    // four texts land at (10,10), (20,30), (30,70) and (40,130).
                    pdf_stream.newLineAtOffset(10, 10);
                    pdf_stream.showText(order_no);
                    pdf_stream.newLineAtOffset(10, 20);
                    pdf_stream.showText(tracking);
                    pdf_stream.newLineAtOffset(10, 40);
                    pdf_stream.showText(post_code);
                    pdf_stream.newLineAtOffset(10, 60);
                    pdf_stream.showText(phone_no);
                    pdf_stream.endText();
                    FileInputStream imageInput = new FileInputStream(barcode_path);
                    PDImageXObject image = JPEGFactory.createFromStream(document,imageInput);
                    // The barcode is placed at (200,50) at its bitmap size.
                    pdf_stream.drawImage(image,200,50);
                }
            }
            // The stream must be closed before save, or its content is not written to the page.
            pdf_stream.close();
            save();
            // Example: three lines printed with no failure give 0, a barcode failure gives 100,
            // and an empty line list gives 402.
            error_code = !is_print ? 402 : line_result;
        } catch(IOException ie) {
            OperationLog.getInstance().exception(ie);
        } catch(JSONException je) {
            OperationLog.getInstance().exception(je);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return error_code;
    }
}
