/*
 * Reads and writes a whole UTF-8 text file, named by the caller, in the app's files directory.
 * Nothing throws: read() gives null when the file is missing or unreadable, and write() replaces
 * the whole content and only logs a failure.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small text file in the app's files folder, such as imei.txt with the device id.
 */
public class ImeiFile {

    private final File file;

    public ImeiFile(Context context, String name) {
        file = new File(context.getFilesDir(), name);
    }

    public String read() {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void write(String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
