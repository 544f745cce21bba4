/*
 * Emulates a card over NFC and answers a reader with the same 35-byte encrypted frame that Ble
 * writes over GATT. A reader first sends the exact select command, which arms this instance. The
 * next command of at least 13 bytes carries a site id, which is looked up in client.txt; on a
 * match the frame is returned and the instance disarms. Every other case, including any command
 * while configure has left the service disabled, gets the two-byte failure status.
 */
package capsule.nfc_ble;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import unnamed.StringDecoder;

public class Nfc extends HostApduService {
    public static Context context;
    /**
     * Per-instance flag set by the select command and cleared only after a frame has been
     * returned.
     */
    public boolean selected = false;
    public String uid = "99010203040506";
    public static boolean enabled = false;
    /**
     * An incoming command must equal this array byte for byte, length included, to count as a
     * select.
     */
    public static byte[] selectApdu = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, (byte) 0xF6, 0x51, 0x42, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x12, 0x69, 0x00};
    public static byte[] selectResponse = new byte[]{0x65, 0x23, 0x72, 0x14, (byte) 0x90, 0x00};
    public static final byte[] failureStatus = new byte[]{0x6F, 0x00};
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase digits, high nibble first; for example 0x0E gives "0E" and
     * -1 gives "FF", since masking with 0xFF stops sign extension.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Must run before a reader sends data commands: a null context throws on the client.txt
     * lookup, and enabled false makes every command fail.
     */
    public static void configure(Context c, boolean e) {
        context = c;
        enabled = e;
    }

    public Nfc() {
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] response = failureStatus;
        if (enabled) {
            if (Arrays.equals(selectApdu, commandApdu)) {
                selected = true;
                return selectResponse;
            } else if (selected && commandApdu != null && commandApdu.length >= 13) {
                // Hex characters 10 to 25 cover bytes 5 to 12, the eight bytes after a five-byte
                // header, as 16 digits; byte 12 is why 13 bytes is the minimum length.
                String siteId = toHex(commandApdu).substring(10, 26);
                Log.i("BLE", "onDescriptorRead: " + siteId);
                // Uses the same record format and field positions as the Ble lookup; break only
                // leaves the loop over records, so a later line can still overwrite uid.
                try (BufferedReader br = new BufferedReader(new FileReader(context.getFilesDir() + "/client.txt"))) {
                    boolean uidFound = false;
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] parts = line.split("[|]");
                        for (String part : parts) {
                            if(!part.equals("")){
                                String[] encodedFields = part.split(";");
                                if(siteId.equals(StringDecoder.decode(encodedFields[0]))){
                                    Log.i("BLE", "onDescriptorRead SUCCESS");
                                    uidFound=true;
                                    uid=StringDecoder.decode(encodedFields[3]);
                                    break;
                                }
                            }
                        }
                    }
                    // With no match, selected stays true, so the reader can send another site id
                    // without selecting again.
                    if(uidFound) {
                        String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        deviceid = deviceid.replaceAll("-", "");
                        String plainText = deviceid.substring(0, 13) + "5428" + uid + "0";
                        byte[] encrypted = Ble.AESencrypt(plainText.getBytes());
                        // Frame: two header bytes, zero RSSI, then 32 encrypted bytes
                        byte[] message = new byte[35];
                        message[0] = (byte) 0x89;
                        message[1] = (byte) 0xEF;
                        // An NFC exchange has no RSSI reading, so this byte is always 0 in the
                        // frame.
                        message[2] = 0;
                        System.arraycopy(encrypted, 0, message, 3, 32);
                        // Disarming means the reader must select again before it can get another
                        // frame.
                        selected = false;
                        return message;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    @Override
    public void onDeactivated(int reason) {
    }

    @Override
    public void onDestroy() {
    }
}
