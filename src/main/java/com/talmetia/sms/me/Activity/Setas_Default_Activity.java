/*
 * Sends the user to the system prompt for the default SMS role and opens Message_Loading_Activity
 * as soon as this package holds that role. The check runs when the prompt returns and also on
 * every resume, so a change made in system settings is caught as well. finish() keeps this screen
 * out of the back stack.
 */
package com.talmetia.sms.me.Activity;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;

import com.messenger.os.ios.R;

/**
 * Asks to become the default SMS app and, once it is, goes on to Message_Loading_Activity.
 */
public class Setas_Default_Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setas_default);
        findViewById(R.id.set_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDefaultSms();
            }
        });
    }

    private void requestDefaultSms() {
        try {
            // Android 10 and later grant the SMS role through RoleManager; older versions use
            // ACTION_CHANGE_DEFAULT with this package's name. Both use request code 15.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivityForResult(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS), 15);
            } else {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivityForResult(intent, 15);
            }
        } catch (Exception e) {
            // If no handler or system service is available, the failure is only logged and the
            // button can be pressed again.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        continueIfDefault();
    }

    @Override
    public void onResume() {
        super.onResume();
        continueIfDefault();
    }

    private void continueIfDefault() {
        // onActivityResult runs before onResume. Once the first call has finished the activity,
        // isFinishing stops the second call from starting the next screen again.
        if (!isFinishing() && getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            startActivity(new Intent(this, Message_Loading_Activity.class));
            finish();
        }
    }
}
