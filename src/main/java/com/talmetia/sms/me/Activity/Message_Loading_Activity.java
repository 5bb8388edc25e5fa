/*
 * Entry screen that routes on three permissions. With READ_SMS, READ_CONTACTS and
 * READ_EXTERNAL_STORAGE all granted, it opens Home_Activity with an "ads" flag and finishes.
 * Otherwise it swaps the progress view for a permission prompt. The button requests a wider set of
 * eight permissions, and onRequestPermissionsResult repeats the same three-way check, so the
 * screen stays until those three are held.
 */
package com.talmetia.sms.me.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.database.MessageDatabase;

public class Message_Loading_Activity extends BaseActivity {
   private MessageDatabase database;
   private TextView countingText, titleText, subTitleText;
   private Button permissionButton;
   private LinearLayout progressLayout;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Portrait is locked except on API 26, since that release throws on a
      // fixed orientation for translucent activities.
      if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      setContentView(R.layout.activity_message_loading);

      database = new MessageDatabase(this);
      findViews();

      // Only these three decide the route; the other five requested below are not needed to
      // continue.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
      ) {

         startActivity(new Intent(this, Home_Activity.class).putExtra("ads", true));
         finish();

      } else {
         // The prompt replaces the progress block: the title changes, and the button and subtitle
         // appear.
         titleText.setText("Permission");
         permissionButton.setVisibility(View.VISIBLE);
         subTitleText.setVisibility(View.VISIBLE);
         progressLayout.setVisibility(View.GONE);
      }

      permissionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Request code 100 is not checked on return; every result leads to the same recheck in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Message_Loading_Activity.this, new String[]{
                  Manifest.permission.WRITE_CONTACTS,
                  Manifest.permission.READ_CONTACTS,
                  Manifest.permission.SEND_SMS,
                  Manifest.permission.READ_SMS,
                  Manifest.permission.RECEIVE_SMS,
                  Manifest.permission.RECEIVE_MMS,
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 100);
         }
      });

   }

   private void findViews() {
      countingText = (TextView) findViewById(R.id.counting);
      permissionButton = (Button) findViewById(R.id.permission);
      titleText = (TextView) findViewById(R.id.title);
      subTitleText = (TextView) findViewById(R.id.sub_title);
      progressLayout = (LinearLayout) findViewById(R.id.progress);

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      // Reads the current grant state rather than grantResults, so it also counts permissions
      // granted earlier. If any of the three is still missing nothing happens, and the button
      // stays for another try.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         startActivity(new Intent(this, Home_Activity.class).putExtra("ads", true));
         finish();
      }
   }
}
