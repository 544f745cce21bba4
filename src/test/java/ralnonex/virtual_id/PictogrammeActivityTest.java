/*
 * Fills the add screen, opens the pictogram picker from it, and checks what the picker sends back.
 * On save, that is the chosen pictogram and the typed fields; on cancel, no picto extra. launch
 * and next follow the intent each activity starts.
 */
package ralnonex.virtual_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ralnonex.virtual_id.Flow.launch;
import static ralnonex.virtual_id.Flow.next;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pictogram picker, opened from and returning to the add screen. */
@RunWith(RobolectricTestRunner.class)
public class PictogrammeActivityTest {

    /**
     * Both fields are filled before the picker opens, so each test can check that they come back
     * unchanged.
     */
    private PictogrammeActivity openPicker() throws Exception {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        add.tokenField.setText("GOOD01");
        add.designationField.setText("Main door");
        add.pictogramButton.performClick();
        return launch(next(add));
    }

    @Test
    public void chosenPictogramIsFramedAndShownOnTheAddScreenWithFieldsKept() throws Exception {
        PictogrammeActivity picker = openPicker();
        // Picking 4 and then 2 leaves only 2 framed. 4's background then no longer comes from a
        // resource, which Robolectric reports as -1.
        picker.pictoViews[4].performClick();
        picker.pictoViews[2].performClick();
        assertEquals(R.drawable.carre_selected, shadowOf(picker.pictoViews[2].getBackground()).getCreatedFromResId());
        assertEquals(-1, shadowOf(picker.pictoViews[4].getBackground()).getCreatedFromResId());
        picker.findViewById(R.id.save_pictogramme).performClick();

        // Index 2 comes back as icone3, so the names count from one; the add screen shows that
        // drawable.
        AddActivity add = launch(next(picker));
        assertEquals("GOOD01", add.tokenField.getText().toString());
        assertEquals("Main door", add.designationField.getText().toString());
        assertEquals("icone3", add.pictogramName);
        assertEquals(R.drawable.icone3, shadowOf(add.pictogramButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelKeepsTheFieldsAndChoosesNoPictogram() throws Exception {
        PictogrammeActivity picker = openPicker();
        picker.pictoViews[0].performClick();
        picker.findViewById(R.id.cancel_pictogramme).performClick();

        Intent back = next(picker);
        // Cancel sends no picto extra, yet the fields still come back.
        assertFalse(back.hasExtra("picto"));
        AddActivity add = launch(back);
        assertEquals("GOOD01", add.tokenField.getText().toString());
        assertEquals("Main door", add.designationField.getText().toString());
    }
}
