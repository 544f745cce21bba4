/*
 * Builds a list of saved virtual cards when the screen is created, and wires its buttons to the
 * add flow and to a settings dialog. ajout_liste_badge reads three parallel lists from CardStorage
 * (pictogram, designation, uid). It turns each index into one row: an image on the left, and a
 * bordered column with the designation above the uid. Rows holding a placeholder designation or
 * pictogram call CardState.request, wait until CardState.responseReceived turns true, and then
 * read the shared CardState.designation and CardState.pictogramData. onResume attaches CardStorage
 * and applies an account restore or reset from ParametreSettings, and onPause flushes and releases
 * it.
 */
package ralnonex.virtual_id;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.CardState;
import unnamed.CardStorage;
import unnamed.FontLoader;
import unnamed.ParametreDialogFragment;
import unnamed.ParametreSettings;

public class BadgeActivity extends BaseActivity {

    /**
     * Holds the last pictogram decoded from Base64 in ajout_liste_badge. It is overwritten on each
     * such row, so after the loop it holds the last one decoded.
     */
    public Drawable pictogram;

    /**
     * uid of the row currently being built; it is the key that row sends to CardState.request.
     */
    public String card_uid;
    public Context context = this;

    /**
     * no_cards is the empty-list placeholder and titre is the list heading; both are looked up
     * again on every ajout_liste_badge call.
     */
    public ConstraintLayout no_cards, titre;

    private void clique_ajout_badge(View v) {
        Intent intent = new Intent(BadgeActivity.this, AddActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the settings dialog under the fragment tag "parametre".
     */
    private void clique_parametre(View v) {
        ParametreDialogFragment dialogFragment = new ParametreDialogFragment ();
        dialogFragment.show(getSupportFragmentManager(), "parametre");
    }

    /**
     * Bound to add_badge2; opens AddActivity exactly as clique_ajout_badge does.
     */
    private void clique_no_card(View v) {
        Intent intent = new Intent(BadgeActivity.this, AddActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the whole list and may block the calling thread while CardState requests are
     * answered.
     */
    public void ajout_liste_badge() throws ParseException {

        int height;
        int row_margin;
        int picto_margin;
        int picto_size;

        // Sizes depend on the screen height
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.y;

        // Three size bands by screen height in pixels. At 1080 the inner branch gives margin 120,
        // icon 100 and a row of 450 - 280 = 170 px. At 1920 the middle band gives 180, 100 and a
        // 180 px row. At 2400 the top band gives 260, 200 and a 290 px row.
        if(height <= 1920) {
            if(height <= 1280) {
                picto_margin = 120;
                picto_size = 100;
                row_margin = 280;
            }else{
                picto_margin = 180;
                picto_size = 100;
                row_margin = 270;
            }
        }else{
            picto_margin = 260;
            picto_size = 200;
            row_margin = 160;
        }

        // The three lists are parallel: index i of each describes the same card. The loop is
        // bounded by uid, so pictogram and designation must hold at least as many entries, or
        // get(i) throws.
        List<String> picto = CardStorage.loadList("pictogram");
        List<String> designation = CardStorage.loadList("designation");
        List<String> uid = CardStorage.loadList("uid");

        LinearLayout list_id = findViewById(R.id.list_virtual_id);
        // Removing the old rows first means a repeated call does not duplicate entries.
        list_id.removeAllViews();

        no_cards =  findViewById(R.id.no_card_list);

        titre = findViewById(R.id.titre);

        // With an empty uid list the body never runs, so the placeholder and the heading keep the
        // visibility set in the layout.
        for(int i=0; i<uid.size(); i++) {

            // Any stored card hides the empty-state view and shows the heading; this repeats for
            // every row with the same effect.
            no_cards.setVisibility(View.GONE);
            titre.setVisibility(View.VISIBLE);

            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout linearLayout_vertical = new LinearLayout(context);
            ImageView imageview = new ImageView(context);
            TextView textview = new TextView(context);
            TextView textview2 = new  TextView(context);


            ImageButton parametre = new  ImageButton(context);


            // Row height is 450 - row_margin, and the image and text column reuse it through
            // layoutParams.height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    450 - row_margin);

            LinearLayout.LayoutParams layoutParams_vertical = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    layoutParams.height);

            LinearLayout.LayoutParams layoutParams_horizontal = new LinearLayout.LayoutParams(picto_margin -60,
                    layoutParams.height);

            // A square with side picto_margin - 120: 60 px in the middle band, 140 in the top
            // band, 0 in the lowest.
            LinearLayout.LayoutParams layoutParams_option = new LinearLayout.LayoutParams(picto_margin - 120,
                    picto_margin - 120);

            // For linearlayout
            layoutParams.setMargins(10,0,  10,0);

            layoutParams_vertical.setMargins(0, 30,  0,0);
            // Weight 1 lets the text column take the width left after the fixed-width image.
            layoutParams_vertical.weight = 1.0F;
            layoutParams_vertical.gravity = Gravity.CENTER_HORIZONTAL;


            layoutParams_horizontal.setMargins(20, 0,  0,0);
            // Replaces the picto_margin - 60 width given to the constructor, so the image is
            // picto_size wide (100 or 200).
            layoutParams_horizontal.width = picto_size;
            layoutParams_horizontal.gravity = Gravity.CENTER_VERTICAL;

            layoutParams_option.setMargins(30, 0,  40,0);
            layoutParams_option.weight = 0.0F;
            layoutParams_option.gravity = Gravity.CENTER_VERTICAL;

            // Resolves the border drawable by name at runtime; the same lookup is repeated below
            // for the image background.
            int drawableId = getResources().getIdentifier("border_id", "drawable",
                    context.getPackageName());

            Drawable draw_border = getResources().getDrawable(drawableId);
            linearLayout_vertical.setBackground(draw_border);

            linearLayout_vertical.setOrientation(LinearLayout.VERTICAL);
            linearLayout_vertical.setLayoutParams(layoutParams_vertical);

            parametre.setLayoutParams(layoutParams_option);

            parametre.setBackgroundResource(R.drawable.settings);


            textview.setText(designation.get(i));

            textview.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textview.setPadding(45,0,0,0);
            textview.setGravity(Gravity.CENTER_HORIZONTAL);
            textview.setTextSize(26);
            textview.setTextColor(Color.BLACK);

            if(i % 2 == 0) {
                textview2.setTypeface(FontLoader.load(BadgeActivity.this, R.font.jost200), Typeface.NORMAL);
            }

            // Set before the designation and pictogram branches, because both send this uid in
            // CardState.request.
            card_uid = uid.get(i);

            textview2.setText(uid.get(i));

            textview2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textview2.setPadding(45,0,0,0);
            textview2.setGravity(Gravity.CENTER_HORIZONTAL);
            textview2.setTypeface(FontLoader.load(BadgeActivity.this, R.font.jost300), Typeface.ITALIC);
            textview2.setTextColor(Color.BLACK);

            textview2.setTextSize(18);

            // The placeholder "no designation" triggers a lookup. CardState.designation is seeded
            // with the placeholder, so any other value after the wait means the request supplied a
            // real name.
            if(designation.get(i).equals("no designation")) {

                CardState.designation = designation.get(i);

                textview.setText(designation.get(i));

                try {
                    CardState.request(card_uid, CardState.responseReceived, true, i, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Wait until the request has been answered
                while(!CardState.responseReceived){
                    if(CardState.responseReceived) break;
                }

                if(!CardState.designation.equals("no designation")) {
                    textview.setText(CardState.designation);
                }

            }else{
                // A stored name is shown as is and is also copied into the shared
                // CardState.designation.
                CardState.designation = designation.get(i);
                textview.setText(designation.get(i));
            }

            textview.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textview.setPadding(45,0,0,0);
            textview.setGravity(Gravity.CENTER_HORIZONTAL);
            textview.setTextSize(26);
            textview.setTextColor(Color.BLACK);

            // "0" means no pictogram is stored. The default icone drawable is shown at once and is
            // replaced only if the card request returns image data.
            if(picto.get(i).equals("0")) {

                drawableId = getResources().getIdentifier("icone", "drawable", context.getPackageName());

                Drawable draw_pictogram = getResources().getDrawable(drawableId);
                imageview.setImageDrawable(draw_pictogram);

                try {
                    CardState.request(card_uid, CardState.responseReceived, true, i, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Wait until the request has been answered
                while(!CardState.responseReceived){
                    if(CardState.responseReceived) break;
                }

                // Null or empty pictogramData leaves the default icon set above.
                if(!TextUtils.isEmpty(CardState.pictogramData)) {

                    // Values equal to "0" or containing "icone" mean no custom image; anything
                    // else is read as Base64-encoded bitmap bytes.
                    if (!(CardState.pictogramData.equals("0") || CardState.pictogramData.contains("icone"))) {

                        System.out.println(CardState.pictogramData);
                        byte[] decodedBytes = Base64.decode(CardState.pictogramData, Base64.DEFAULT);
                        InputStream is = new ByteArrayInputStream(decodedBytes);
                        Bitmap pictogram = BitmapFactory.decodeStream(is);

                        this.pictogram = new BitmapDrawable(Resources.getSystem(), pictogram);

                        imageview.setImageDrawable(this.pictogram);
                    }else{

                        drawableId = getResources().getIdentifier("icone", "drawable", context.getPackageName());

                        Drawable draw_default = getResources().getDrawable(drawableId);
                        imageview.setImageDrawable(draw_default);

                    }
                }

            }else if(picto.get(i).contains("icone") == false){

                // A stored value that names no icone resource is Base64 image data, decoded here
                // into a bitmap.
                byte[] decodedBytes = Base64.decode(picto.get(i), Base64.DEFAULT);
                InputStream is = new ByteArrayInputStream(decodedBytes);

                Bitmap pictogram = BitmapFactory.decodeStream(is);

                this.pictogram = new BitmapDrawable(Resources.getSystem(), pictogram);

                imageview.setImageDrawable(this.pictogram);

            }else{

                // Values containing "icone" are drawable names, such as the icone3 that
                // PictogrammeActivity makes from picto3, resolved through getIdentifier.
                drawableId = getResources().getIdentifier(picto.get(i), "drawable",context.getPackageName());

                Drawable draw_pictogram = getResources().getDrawable(drawableId);
                imageview.setImageDrawable(draw_pictogram);
            }

            int draw_bgr_id = getResources().getIdentifier("border_id", "drawable",
                    context.getPackageName());

            Drawable draw_bgr = getResources().getDrawable(draw_bgr_id);
            // The image gets the same border drawable as the text column.
            imageview.setBackground(draw_bgr);

            imageview.setLayoutParams(layoutParams_horizontal);

            linearLayout_vertical.setGravity(Gravity.CENTER_VERTICAL);

            linearLayout_vertical.addView(textview);
            linearLayout_vertical.addView(textview2);

            // The image is added first, so it sits left of the text column in the row's default
            // horizontal orientation.
            linearLayout.addView(imageview);

            linearLayout.addView(linearLayout_vertical, layoutParams_vertical);

            // add the linearLayout to the vertical layout.
            list_id.addView(linearLayout, layoutParams);
        }
    }

    /**
     * Created in onCreate and read in onResume, which relies on onCreate having run first.
     */
    public ParametreSettings prefs;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(BadgeActivity.this, MenuActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badge);

            this.prefs = new ParametreSettings(context);

            ImageButton parametre = findViewById(R.id.parametre);
            ImageButton add_badge = findViewById(R.id.add_badge);
            ImageButton add_badge2 = findViewById(R.id.add_badge2);

            add_badge.setOnClickListener(v -> clique_ajout_badge(v));
            add_badge2.setOnClickListener(v -> clique_no_card(v));

            parametre.setOnClickListener(v -> clique_parametre(v));

            // The list is built only here; onResume does not rebuild it.
            try {
                ajout_liste_badge();
            } catch (ParseException e) {
                e.printStackTrace();
            }

    }

    @Override
    public void onResume() {
        super.onResume();
        CardStorage.attach(this);
        // An account, if set, is restored first, and a pending reset then clears storage, so the
        // reset wins over restored data.
        if(this.prefs.hasAccount()) {
            CardStorage.restore(this, this.prefs.getAccount());
        }
        if(this.prefs.needsReset())
            CardStorage.clear();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes pending data before releasing the attachment taken in onResume.
        CardStorage.flush();
        CardStorage.release();

    }
    @Override
    public void onStop() {
        super.onStop();

    }

}
