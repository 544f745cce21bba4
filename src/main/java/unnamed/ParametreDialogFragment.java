/*
 * Builds a settings dialog where the user toggles NFC and BLE and picks a range: one of three
 * presets, or a custom gain stepped up and down with minus and plus buttons. Each control writes
 * its change into a ParametreSettings object as soon as it is used. The gainValue field tracks the
 * number shown on screen. Only the save button passes these settings to CardStorage and calls
 * save; cancel just closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ralnonex.virtual_id.R;

public class ParametreDialogFragment extends DialogFragmentBase {

    /**
     * A new instance is created in each onCreateDialog call; the listeners below write every
     * change into it, but nothing is persisted until the save button calls save.
     */
    public ParametreSettings settings;
    /**
     * Gain shown in the text view. The presets set it to 78, 84 or 100, the minus button lowers it
     * only while it is above 50, and the plus button raises it only while it is below 100. The
     * initial 50 is replaced in onCreateDialog from the stored range.
     */
    public Integer gainValue = 50;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = this.requireActivity().getLayoutInflater();
        // The root is null because the inflated view is passed to the builder through setView
        // below.
        View view = inflater.inflate(R.layout.activity_parametre, null);
        settings = new ParametreSettings(this.getContext());

        Switch switch_nfc = view.findViewById(R.id.switch_nfc);
        Switch switch_ble = view.findViewById(R.id.switch_ble);
        Button portee_bas = view.findViewById(R.id.portee_bas);
        Button portee_moyen = view.findViewById(R.id.portee_moyen);
        Button portee_eleve = view.findViewById(R.id.portee_eleve);
        Button btnSaveParam = view.findViewById(R.id.btnSaveParam);
        Button btnCancel = view.findViewById(R.id.btnCancelParam);
        Button boutonMoins = view.findViewById(R.id.boutonMoins);
        Button boutonPlus = view.findViewById(R.id.boutonPlus);
        TextView gain = view.findViewById(R.id.gain);

        // Done before the listeners are attached, so restoring the stored state does not write
        // back into settings.
        switch_nfc.setChecked(settings.isNfcEnabled());
        switch_ble.setChecked(settings.isBleEnabled());

        // 1..3 are the preset ranges, any other value is a custom gain stored negated
        switch (settings.getRange()) {
            case 1:
                // Only the button for the stored preset is highlighted; the other two keep their
                // colours from the layout.
                portee_bas.setBackgroundColor(getResources().getColor(R.color.blue));
                portee_bas.setTextColor(Color.WHITE);
                gainValue = 78;
                gain.setText("78");
                break;
            case 2:
                portee_moyen.setBackgroundColor(getResources().getColor(R.color.blue));
                portee_moyen.setTextColor(Color.WHITE);
                gainValue = 84;
                gain.setText("84");
                break;
            case 3:
                portee_eleve.setBackgroundColor(getResources().getColor(R.color.blue));
                portee_eleve.setTextColor(Color.WHITE);
                gainValue = 100;
                gain.setText("100");
                break;
            default:
                // A stored range of -92, for example, shows a gain of 92. Any other value outside
                // 1..3, such as 0 or 5, is also shown as its absolute value.
                gainValue = Math.abs(settings.getRange());
                gain.setText(String.valueOf(Math.abs(settings.getRange())));
                break;
        }

        switch_nfc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNfcEnabled(isChecked);
            }
        });

        switch_ble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setBleEnabled(isChecked);
            }
        });

        // Each preset handler highlights its own button, resets the other two to transparent with
        // black text, then stores its preset number and gain (here range 1, gain 78).
        portee_bas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portee_bas.setBackgroundColor(getResources().getColor(R.color.blue));
                portee_moyen.setBackgroundColor(Color.TRANSPARENT);
                portee_eleve.setBackgroundColor(Color.TRANSPARENT);
                portee_bas.setTextColor(Color.WHITE);
                portee_moyen.setTextColor(Color.BLACK);
                portee_eleve.setTextColor(Color.BLACK);
                settings.setRange(1);
                gain.setText("78");
                gainValue = 78;
            }
        });

        portee_moyen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portee_bas.setBackgroundColor(Color.TRANSPARENT);
                portee_moyen.setBackgroundColor(getResources().getColor(R.color.blue));
                portee_eleve.setBackgroundColor(Color.TRANSPARENT);
                portee_bas.setTextColor(Color.BLACK);
                portee_moyen.setTextColor(Color.WHITE);
                portee_eleve.setTextColor(Color.BLACK);
                settings.setRange(2);
                gain.setText("84");
                gainValue = 84;
            }
        });

        portee_eleve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portee_bas.setBackgroundColor(Color.TRANSPARENT);
                portee_moyen.setBackgroundColor(Color.TRANSPARENT);
                portee_eleve.setBackgroundColor(getResources().getColor(R.color.blue));
                portee_bas.setTextColor(Color.BLACK);
                portee_moyen.setTextColor(Color.BLACK);
                portee_eleve.setTextColor(Color.WHITE);
                settings.setRange(3);
                gain.setText("100");
                gainValue = 100;
            }
        });

        // Any step clears all three preset highlights, even when the 50 limit blocks the step
        // itself.
        boutonMoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portee_bas.setBackgroundColor(Color.TRANSPARENT);
                portee_moyen.setBackgroundColor(Color.TRANSPARENT);
                portee_eleve.setBackgroundColor(Color.TRANSPARENT);
                portee_bas.setTextColor(Color.BLACK);
                portee_moyen.setTextColor(Color.BLACK);
                portee_eleve.setTextColor(Color.BLACK);
                // For example, a press at the low preset's 78 gives 77, stored as range -77. The
                // negative value can never be mistaken for a preset from 1 to 3.
                if(gainValue > 50){
                    gainValue--;
                    gain.setText(String.valueOf(gainValue));
                    settings.setRange(-gainValue);
                }

                // Prints the current range whether or not the step took place.
                System.out.println(settings.getRange());
            }
        });

        boutonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portee_bas.setBackgroundColor(Color.TRANSPARENT);
                portee_moyen.setBackgroundColor(Color.TRANSPARENT);
                portee_eleve.setBackgroundColor(Color.TRANSPARENT);
                portee_bas.setTextColor(Color.BLACK);
                portee_moyen.setTextColor(Color.BLACK);
                portee_eleve.setTextColor(Color.BLACK);
                // At the high preset's 100 a press changes nothing in settings, although the
                // highlights are still cleared.
                if(gainValue < 100){
                    gainValue++;
                    gain.setText(String.valueOf(gainValue));
                    settings.setRange(-gainValue);
                }
                System.out.println(settings.getRange());
            }
        });

        //save changes
        btnSaveParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Testag", "Entering in condition");
                // The listeners keep the settings in step with the switches, so the saved flags
                // are read from settings.
                if (settings.isNfcEnabled()) {
                    CardStorage.enableNfc();

                    // warn if NFC is disabled
                    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
                    // A null adapter means the device has no NFC, so no warning is shown. The
                    // warning appears only when the NFC hardware exists but is switched off.
                    if (adapter != null && !adapter.isEnabled()) {
                        final NfcWarningDialog dialog = NfcWarningDialog.newInstance(getActivity());
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                }
                else {
                    CardStorage.disableNfc();
                }

                if (settings.isBleEnabled()) {

                    CardStorage.enableBle(getActivity());
                }
                else {
                    CardStorage.disableBle();
                }

                // The value passed on is 1 to 3 for a preset, or the negated custom gain.
                CardStorage.setRange(settings.getRange());
                // Persists the settings after CardStorage has been updated. The dialog then
                // closes, even when the NFC warning has just been shown.
                settings.save();
                dismiss();
            }
        });

        //dismiss the dialog
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling save or touching CardStorage. Changes already written
                // into settings stay unsaved in this object.
                dismiss();
            }
        });


        // The dialog's buttons come from the inflated layout, so the builder adds none of its own.
        builder.setView(view);
        return builder.create();
    }


}
