/*
 * Form screen for adding a card from a token, a designation and an optional pictogram name. The
 * fields can come back prefilled from PictogrammeActivity through intent extras, along with an
 * error code that is shown on screen. Saving checks that both fields are filled and that a network
 * is up, locks the form, passes the values to CardStorage.addCard with an action string, and
 * registers a receiver for that action. The receiver either shows the returned error code and
 * unlocks the form or opens BadgeActivity when the code is "0"; onDestroy unregisters it.
 */
package ralnonex.virtual_id;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import unnamed.BaseActivity;
import unnamed.CardStorage;
import unnamed.ParametreDialogFragment;

public class AddActivity extends BaseActivity {

    /**
     * The activity itself, used for resources, the connectivity service, and registering and
     * unregistering the receiver.
     */
    public Context context = this;
    public ImageButton pictogramButton;
    public EditText tokenField, designationField;
    public Button saveButton,cancelButton;
    public TextView errorView;
    /**
     * Name sent to addCard when no pictogram was chosen; a prefilled return can replace it,
     * possibly with null.
     */
    public String pictogramName="icone";
    public ResponseReceiver receiver;
    private void openSettings(View view)
    {

        ParametreDialogFragment dialog = new ParametreDialogFragment();
        dialog.show(getSupportFragmentManager(), "parametre");
    }
    @Override
    public void onBackPressed() {
        Intent switchActivityIntent = new Intent(this, MenuActivity.class);
        startActivity(switchActivityIntent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        pictogramButton = findViewById(R.id.button_pictogramme);
        saveButton = findViewById(R.id.save);
        cancelButton = findViewById(R.id.cancel);
        errorView = findViewById(R.id.error);
        tokenField = findViewById(R.id.token);
        designationField = findViewById(R.id.designation);

        ImageButton settings= findViewById(R.id.parametre);
        settings.setOnClickListener((view) -> {
            openSettings(view);
        });

        Intent intent = getIntent();
        if(intent.hasExtra("error")){
            // Codes "1" to "3" map to their own messages and any other value to the default one,
            // the same mapping ResponseReceiver uses.
            switch (intent.getStringExtra("error")){
                case "1":
                    errorView.setText(R.string.error1);
                    break;
                case "2":
                    errorView.setText(R.string.error2);
                    break;
                case "3":
                    errorView.setText(R.string.error3);
                    break;
                default:
                    errorView.setText(R.string.errorDefault);
            }
        }
        if(intent.hasExtra("designation")){
            designationField.setText(intent.getStringExtra("designation"));
            tokenField.setText(intent.getStringExtra("token"));
            // If the extras have a designation but no picto, pictogramName becomes null and
            // addCard later receives null.
            if((pictogramName = intent.getStringExtra("picto"))!=null){
                // The drawable is looked up by name; an unknown name yields identifier 0, and
                // getDrawable then throws Resources.NotFoundException.
                pictogramButton.setImageDrawable(getResources().getDrawable(context.getResources().getIdentifier(pictogramName, "drawable", context.getPackageName())));
            }
        }

        pictogramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent switchActivityIntent = new Intent(AddActivity.this, PictogrammeActivity.class);
                // The current field values go to the picker so that it can send them back along
                // with the chosen pictogram.
                switchActivityIntent.putExtra("designation", designationField.getText().toString());
                switchActivityIntent.putExtra("token", tokenField.getText().toString());
                startActivity(switchActivityIntent);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onClick(View view){
                // Only empty strings are rejected; a field of spaces passes.
                if (tokenField.getText().toString().equals("") || designationField.getText().toString().equals("")){
                    errorView.setText(R.string.errorEmpty);
                }else{
                    if(isOnline(AddActivity.this)) {
                        // Locking every control blocks a second save while one is pending; only a
                        // non-zero response from ResponseReceiver unlocks them.
                        pictogramButton.setEnabled(false);
                        tokenField.setEnabled(false);
                        designationField.setEnabled(false);
                        saveButton.setEnabled(false);
                        cancelButton.setEnabled(false);
                        saveButton.setAlpha(0.5f);
                        cancelButton.setAlpha(0.5f);
                        // The same action string is used for the IntentFilter below, so results
                        // broadcast under it reach ResponseReceiver.
                        CardStorage.addCard("com.example.RESPONSE_TOKEN", tokenField.getText().toString(),designationField.getText().toString(), pictogramName, false);
                        // Registered once per activity instance; later saves reuse the same
                        // receiver.
                        if (receiver == null) {
                            receiver = new ResponseReceiver();
                            context.registerReceiver(receiver, new IntentFilter("com.example.RESPONSE_TOKEN"));
                        }
                    }else{
                        errorView.setText(R.string.errorNetwork);
                    }
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent switchActivityIntent = new Intent(AddActivity.this, MenuActivity.class);
                startActivity(switchActivityIntent);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters only if a save registered the receiver; unregistering a receiver that was
        // never registered would throw IllegalArgumentException.
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    /**
     * An inner class so that it can reach the form views and start activities from this one.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        @SuppressLint("ResourceAsColor")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // If the "response" extra is missing, error is null and the equals call throws.
            String error=intent.getStringExtra("response");
            if(!error.equals(("0"))) {
                switch(error){
                    case "1":
                        errorView.setText(R.string.error1);
                        break;
                    case "2":
                        errorView.setText(R.string.error2);
                        break;
                    case "3":
                        errorView.setText(R.string.error3);
                        break;
                    default:
                        errorView.setText(R.string.errorDefault);
                }
                pictogramButton.setEnabled(true);
                tokenField.setEnabled(true);
                designationField.setEnabled(true);
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
                saveButton.setAlpha(1f);
                cancelButton.setAlpha(1f);
            } else{
                // On success the form stays locked while BadgeActivity opens.
                Intent switchActivityIntent = new Intent(AddActivity.this, BadgeActivity.class);
                startActivity(switchActivityIntent);
            }
        }
    }

    public static boolean isOnline(AddActivity context) {
        return context.isNetworkAvailable();
    }

    /**
     * Returns true only when an active network exists and reports connected; with no active
     * network it returns false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
