/*
 * Turns one client.txt field into text: Base64 bytes read as UTF-8.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the fields of client.txt: Base64 of UTF-8 text.
 */
public class StringDecoder {

    public static String decode(String field) {
        return new String(Base64.decode(field, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
