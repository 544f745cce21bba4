/*
 * Lets the user pick one of eight built-in pictograms and hands the choice back to AddActivity.
 * Each grid view gets a click listener that clears every view's background, marks the tapped one
 * with carre_selected and stores its name in selectedPicto. Save starts AddActivity with the
 * designation and token from the launching intent plus the chosen picto; cancel passes only the
 * designation and token.
 */
package ralnonex.virtual_id;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class PictogrammeActivity extends Activity {

    public Context context = this;

    /**
     * Ordered picto1 to picto8; the click listener walks the whole array, so it must be filled
     * before any tap.
     */
    public ImageView[] pictoViews;

    public String designation = "";
    public String token = "";

    /**
     * Sent on save when no pictogram was tapped.
     */
    public String selectedPicto = "icone";

    public void setupPictoClick(final ImageView picto){
        picto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing every view first leaves exactly one highlighted.
                for (ImageView pictoView : pictoViews) {
                    pictoView.setBackgroundColor(Color.TRANSPARENT);
                }

                picto.setBackground(getDrawable(context.getResources().getIdentifier(
                        "carre_selected", "drawable",
                        context.getPackageName())));

                // Maps the view's id name to the drawable name BadgeActivity loads, e.g. picto3
                // becomes icone3.
                selectedPicto = context.getResources().getResourceEntryName(picto.getId()).replace("picto", "icone");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pictogramme);

        Button save_pictogramme = findViewById(R.id.save_pictogramme);
        Button cancel_pictogramme = findViewById(R.id.cancel_pictogramme);

        // getStringExtra returns null when an extra is absent, which replaces the empty defaults.
        this.designation = getIntent().getStringExtra("designation");
        this.token = getIntent().getStringExtra("token");

        pictoViews = new ImageView[]{
                findViewById(R.id.picto1),
                findViewById(R.id.picto2),
                findViewById(R.id.picto3),
                findViewById(R.id.picto4),
                findViewById(R.id.picto5),
                findViewById(R.id.picto6),
                findViewById(R.id.picto7),
                findViewById(R.id.picto8)
        };

        save_pictogramme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PictogrammeActivity.this, AddActivity.class);
                intent.putExtra("designation", designation);
                intent.putExtra("token", token);
                intent.putExtra("picto", selectedPicto);
                startActivity(intent);
            }
        });

        // Cancel omits the picto extra, so AddActivity receives no selection.
        cancel_pictogramme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PictogrammeActivity.this, AddActivity.class);
                intent.putExtra("designation", designation);
                intent.putExtra("token", token);
                startActivity(intent);
            }
        });

        // Attaches the same listener to each of the eight views.
        setupPictoClick(pictoViews[0]);
        setupPictoClick(pictoViews[1]);
        setupPictoClick(pictoViews[2]);
        setupPictoClick(pictoViews[3]);
        setupPictoClick(pictoViews[4]);
        setupPictoClick(pictoViews[5]);
        setupPictoClick(pictoViews[6]);
        setupPictoClick(pictoViews[7]);
    }
}
