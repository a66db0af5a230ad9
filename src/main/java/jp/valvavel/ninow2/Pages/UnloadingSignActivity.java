/*
 * Shows the unloading signature pad with the same button rules as SignActivity: delete and save
 * are hidden when a signature exists and editing is off. Saving with nothing edited shows a short
 * toast and stays open. A successful save returns RESULT_OK and closes. A save that throws shows
 * the error message, returns RESULT_CANCELED and closes. Cancel just closes.
 */
package jp.valvavel.ninow2.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Pages.Control.UnloadingSignView;
import jp.valvavel.ninow2.R;

public class UnloadingSignActivity extends AppCompatActivity {

    AppInfo app_info;
    UnloadingSignView signView;

    /// onCreateメソッド
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unloading_sign);

        RunInfo runInfo = RunInfo.getInstance();
        String signPath = runInfo.getSignPath();


        app_info = AppInfo.getInstance();
        signView = (UnloadingSignView) findViewById(R.id.sign_view);

        // A non-"none" sign path with editing off means the screen is view-only.
        if (!"none".equals(signPath) && !runInfo.getIsEdit()) {
            findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.save_button).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.delete_button).setOnClickListener(deleteSign);
            findViewById(R.id.save_button).setOnClickListener(saveSign);
        }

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
            Intent intent = new Intent();
            intent.putExtra("ResultValue", 1);

            try {
                if(signView.getisEdit() == 0){
                    Log.e("ninow","[T]SignActivity::OnClickListener(saveSign) is_edit false");
                    Toast.makeText(getApplicationContext(), "isEdit false", Toast.LENGTH_SHORT).show();
                    // The result is recorded but the screen stays open. If the user then presses
                    // cancel, this RESULT_CANCELED is what the caller receives.
                    setResult(RESULT_CANCELED, intent);
                    return;
                }

                String filename = signView.save(app_info.app_code);
                Log.e("ninow","[T]SignActivity::OnClickListener(saveSign) filename=" + filename);
                setResult(RESULT_OK, intent);
                UnloadingSignActivity.this.finish();
            }catch (Exception e) {
                OperationLog.getInstance().exception(e);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, intent);
                UnloadingSignActivity.this.finish();
            }
        }
    };

    public View.OnClickListener cancelSign = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Closes without setting a result, so the caller gets any result set earlier, or
                // RESULT_CANCELED by default.
                UnloadingSignActivity.this.finish();
            }catch (Exception e) {
                OperationLog.getInstance().exception(e);
            }
        }
    };
}
