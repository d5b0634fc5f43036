/*
 * Error screen for a failed Wi-Fi setup that picks its message from the ErrorCode extra and closes
 * without setting a result when Next is tapped.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class WifiPwIncorrectDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "WifiPwIncorrectDialog";
    TextView errorView;
    int errorCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_pw_incorrect);
        errorCode = getIntent().getIntExtra("ErrorCode", 0);
        initViews();
    }



    protected void initViews(){
        errorView = (TextView) findViewById(R.id.erro_tv);
        findViewById(R.id.next_bt).setOnClickListener(this);

        // Codes 2, 3 and 4 select the wrong-password, access-point-not-found and connection-failed
        // texts; any other code, including the default 0, keeps the layout's own text.
        if(errorCode == 2){
            errorView.setText(R.string.WiFi_PASSWORD_INCORRECT);
        }else if(errorCode == 3){
            errorView.setText(R.string.The_Base_Station_does_not_find_the_AP);
        }else if(errorCode == 4){
            errorView.setText(R.string.Base_Station_connection_failed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.next_bt:
                finish();
                break;
        }
    }
}
