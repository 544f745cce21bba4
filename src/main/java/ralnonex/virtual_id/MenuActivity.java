/*
 * Acts as an entry point that either completes a token link or forwards to the card list. When
 * started with a hierarchical URI, it reads the token query parameter and registers it through
 * CardStorage.addCard. It then waits for a ResponseReceiver broadcast, whose response chooses
 * between BadgeActivity and AddActivity with an error; otherwise it opens BadgeActivity at once.
 * Each start also requests Bluetooth scan and connect permissions, and compares the device's
 * ANDROID_ID with the copy in imei.txt, showing a mismatch dialog when they differ.
 */
package ralnonex.virtual_id;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;
import unnamed.BaseActivity;
import unnamed.CardStorage;
import unnamed.ImeiFile;
import unnamed.MismatchDialogFragment;
import unnamed.ParametreSettings;

public class  MenuActivity extends BaseActivity {

    public Activity activity = this;
    public Context context = this;
    public ParametreSettings prefs;

    /**
     * Requested together under request code 200; the results reach EasyPermissions through
     * onRequestPermissionsResult.
     */
    public static final String[] bluetoothPermissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,};

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 is handled: on success, account data is restored and a pending reset
        // then clears storage.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    if(prefs.hasAccount()) CardStorage.restore(this, prefs.getAccount());
                    if(prefs.needsReset()) CardStorage.clear();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can dispatch it for the request made in onCreate.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        Intent intent;

        Uri data = getIntent().getData();

        if (!EasyPermissions.hasPermissions(this, bluetoothPermissions)) {
            EasyPermissions.requestPermissions(this, "message", 200, bluetoothPermissions);
        }

        // Only link-style launches carry data; activity is initialised to this, so its check
        // passes unless the field is reassigned.
        if (data != null && data.isHierarchical() && activity != null) {
            // A missing token parameter yields null, which is passed to addCard as is.
            String token = data.getQueryParameter("token");

            CardStorage.attach(context);
            CardStorage.addCard(ResponseReceiver.ACTION_RESP, token, "", "", true);

            // Registered only in this branch, which is why onDestroy unregisters it only when it
            // is non-null.
            receiver = new ResponseReceiver();

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(ResponseReceiver.ACTION_RESP),
                    ContextCompat.RECEIVER_NOT_EXPORTED);

        }else{
            intent = new Intent(MenuActivity.this, BadgeActivity.class);
            startActivity(intent);
        }


        // Check the stored device id and warn if it differs

        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).replaceAll("-", "");

        ImeiFile imeiFile = new ImeiFile(context, "imei.txt");

        String file = context.getFilesDir() + "/imei.txt";
        File f = new File(file);

        // On first start the id is written; later starts show MismatchDialogFragment on any
        // difference, and onCreate continues either way.
        if(f.exists()) {
            String device_on_file = imeiFile.read();

            if(!device_id.equals(device_on_file)) {
                MismatchDialogFragment.newInstance(context).show(getSupportFragmentManager(), "dialog");
            }
        }else{
            imeiFile.write(device_id);
        }

        // Set last in onCreate; onResume and onActivityResult dereference it afterwards.
        this.prefs = new ParametreSettings(context);
    }

    public ResponseReceiver receiver;
    /**
     * Non-static inner class, so onReceive can start activities through MenuActivity.this.
     */
    public class ResponseReceiver extends BroadcastReceiver {

        public static final String ACTION_RESP =
                "com.example.RESPONSE_TOKEN";

        public ResponseReceiver() {
            super();
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry a "response" string extra, because the code calls equals on
            // it. "0" opens BadgeActivity; any other value opens AddActivity with that value in
            // the "error" extra.
            String msgResponse = intent.getStringExtra("response");
            Log.d("onReceive 1 response", msgResponse);

            intent = new Intent(MenuActivity.this, BadgeActivity.class);

            if(!msgResponse.equals("0")){
                intent = new Intent(MenuActivity.this, AddActivity.class);
                intent.putExtra("error", msgResponse);

            }

            startActivity(intent);

        }

    }


    @Override
    public void onResume() {
        super.onResume();
        CardStorage.attach(this);

        // Clears storage only when an account exists and a reset is pending.
        if (prefs.hasAccount() && prefs.needsReset()) {
            CardStorage.clear();
            prefs.needsReset();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CardStorage.flush();
        CardStorage.release();

    }
    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) context.unregisterReceiver(receiver);
    }

}
