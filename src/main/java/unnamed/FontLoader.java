/*
 * Resolves a font resource id to a Typeface through the context's Resources.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads a font of res/font.
 */
public class FontLoader {

    public static Typeface load(Context context, int fontRes) {
        return context.getResources().getFont(fontRes);
    }
}
