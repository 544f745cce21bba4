/*
 * Fetches one card's designation and pictogram from the badge server on a worker thread and
 * publishes them in static fields. request() clears pictogramData and lowers responseReceived
 * before the thread starts, so a caller polling the flag never reads an earlier card's pictogram.
 * Any answer also goes to CardStorage.complete, which fills only slots still holding placeholders,
 * and the flag is raised last.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * What the badge server holds for a card: its designation and its pictogram (a Base64 image, a
 * built-in icon name, or 0 for none). request() asks on another thread; the caller waits for responseReceived.
 */
public class CardState {

    public static String designation;
    public static String pictogramData;
    /**
     * Starts true so that a wait made before any request returns at once; volatile so that the
     * polling thread sees the worker's final write.
     */
    public static volatile boolean responseReceived = true;

    /**
     * Asks the server for the card uid and sets the fields wanted; what came back is stored for
     * the card at index where it had none. received is the flag as the caller saw it: the
     * request sets it to false, and always ends by setting it to true.
     */
    public static void request(String uid, boolean received, boolean fetchDesignation, int index,
                               boolean fetchPictogram) throws IOException {
        responseReceived = false;
        pictogramData = null;
        new Thread(() -> {
            try {
                List<String> answer = CardStorage.ask("card?uid=" + Uri.encode(uid));
                if (answer != null && answer.size() >= 2) {
                    if (fetchDesignation) designation = answer.get(0);
                    if (fetchPictogram) pictogramData = answer.get(1);
                    CardStorage.complete(index, fetchDesignation ? answer.get(0) : null,
                            fetchPictogram ? answer.get(1) : null);
                }
            } finally {
                responseReceived = true;
            }
        }).start();
    }
}
