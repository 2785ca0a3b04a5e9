/*
 * Shows the text passed in the TEXT extra and can forward it to the generate screen under the
 * import key.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordavia.instaqrcode.R;

/**
 * 显示识别出的文字，可交给生成页继续编辑
 */
public class QRCodeResultActivity extends BaseActivity {
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_result);
        // Kept in a field so the create button forwards the same text; it is null when the extra
        // is absent.
        text = getIntent().getStringExtra("TEXT");
        ((TextView) findViewById(R.id.result_text)).setText(text);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The on-screen back button goes through onBackPressed, the same path as the
                // system back key.
                onBackPressed();
                break;
            case R.id.create_qrcode:
                Intent intent = new Intent(this, GenerateQrcodeActivity.class);
                intent.putExtra("import", text);
                startActivity(intent);
                break;
        }
    }
}
