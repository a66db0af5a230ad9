/*
 * Shows a signature pad headed by the consignee name, or by the order number when the name is
 * empty or the text "null". The name comes from the first element of the order-info JSON array in
 * RunInfo. When a signature already exists (the sign path is not "none") and editing is off,
 * delete and save are hidden and only cancel works. Otherwise those buttons clear the pad or save
 * it through SignView under the app code, log the file name and return RESULT_OK.
 */
package jp.valvavel.ninow2.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Pages.Control.SignView;
import jp.valvavel.ninow2.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignActivity extends AppCompatActivity {

    AppInfo app_info;
    SignView signView;

    /// onCreateメソッド
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        RunInfo runInfo           = RunInfo.getInstance();
        String signPath  = runInfo.getSignPath();

        app_info = AppInfo.getInstance();
        signView = (SignView)findViewById(R.id.sign_view);

        // order_id からinfo取得
        try{
            // Parsed as an array here, unlike in PaintActivity, so element 0 is the order record.
            JSONArray jsonArray = new JSONArray(RunInfo.getInstance().getDetailOrderInfo());
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            TextView tv = (TextView) findViewById(R.id.textView);
            String consignee_name = jsonObject.getString("consignee_name");
            // The literal text null is treated the same as an empty name.
            if (consignee_name.isEmpty() || consignee_name.equals("null")) {
                tv.setText(jsonObject.getString("order_no"));
            } else {
                // Appends the honorific 様 after the name.
                tv.setText(jsonObject.getString("consignee_name") + " 様");
            }
        }catch (Exception e){
            OperationLog.getInstance().exception(e);
        }

        // Without these listeners the hidden buttons would do nothing even if shown.
        if (!"none".equals(signPath) && !runInfo.getIsEdit()){
            findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.save_button).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.delete_button).setOnClickListener(deleteSign);
            findViewById(R.id.save_button).setOnClickListener(saveSign);
        }

        // Cancel is wired in both cases and closes without setting a result.
        findViewById(R.id.cancel_button).setOnClickListener(cancelSign);

    }

    public View.OnClickListener deleteSign = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                signView.delete();
            }catch (Exception e) {
                OperationLog.getInstance().exception(e);
            }
        }
    };

    public View.OnClickListener saveSign = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When SignView reports 0 from getisEdit, the click does nothing and the screen stays
            // open.
            if(signView.getisEdit() == 0){
                return;
            }
            // ログ出力用のクラス名・メソッド名
            final String className = new Object() { }.getClass().getEnclosingClass().getName();
            final String methodName = new Object() { }.getClass().getEnclosingMethod().getName();

            Intent intent = new Intent();
            intent.putExtra("ResultValue", 1);
            try {
                String filename = signView.save(app_info.app_code);
                // ログ出力
                OperationLog.getInstance().task(className, methodName, "filename = " + filename);

                // If save throws, the exception is logged and the screen stays open with no result
                // set.
                setResult(RESULT_OK, intent);
                SignActivity.this.finish();
            }catch(Exception e){
                OperationLog.getInstance().exception(e);
            }
        }
    };

    public View.OnClickListener cancelSign = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SignActivity.this.finish();
            }catch(Exception e){
                OperationLog.getInstance().exception(e);
            }
        }
    };
}
