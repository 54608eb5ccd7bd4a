/*
 * Reports the device and app licence state to a remote service and stores the answer as the
 * TRUSTED profile preference. checkLicense posts a JSON body built from getDeviceId, the app name
 * and the paid flag, then scans the reply text: a revoked mark clears TRUSTED and asks for an
 * activity restart, a licensed mark sets it. getDeviceId fixes one id per install in USED_MAC_ID.
 */
package app.billing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

import app.backup.BackupManager;
import app.enigma2.AppSettings;

public class LicenseChecker {
    public static LicenseChecker instance = null;

    /**
     * Lazily created singleton; the class keeps no state of its own.
     */
    public static LicenseChecker getInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }

        return instance;
    }

    /**
     * Blocks on network I/O, so it must run off the Android main thread; there the call throws,
     * and the catch below swallows it. Every failure leaves TRUSTED unchanged.
     */
    public void checkLicense(String appName, boolean isPaid) {
        OutputStream os = null;

        try {
            // The endpoint is kept in encoded form and turned back into text at run time by
            // BackupManager.decrypt.
            URL url = new URL(BackupManager.decrypt("COFcBh9y77L4HMnqTodUIptQhDH0vqKjYogkbyfC+ifeRGs3Ei6+SGww+4hKrjgaxec1LUn+Rq+lUeSMX62KVDdvC2MRUbcqy1ddvWE2Luc="));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            // The body is built by plain string concatenation; isPaid appears as the text true or
            // false.
            String jsonInputString = "{ \"deviceid\" : \"" + getDeviceId().replace(":", "") + "\", \"secret\" : \"" +  BackupManager.decrypt("aTNi0nnElu0asNBa+nOC4L==") + "\", \"app\" : \"" + appName + "\", \"version\" : \"910\", \"licensed\" : \"" + isPaid + "\" }";

            os = con.getOutputStream();
            byte[] input = jsonInputString.getBytes("utf-8");

            os.write(input, 0, input.length);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "utf-8"));
            StringBuilder response = new StringBuilder();

            String responseLine = null;

            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine.trim());
            }

            response.toString();

            // Matching is on raw text, so the reply must contain exactly "revoked": "1" with one
            // space after the colon, since lines are trimmed only at their ends. Revocation is
            // checked first and wins over a licensed mark in the same reply.
            if (response.toString().contains("\"revoked\": \"1\"")) {
                ProfilePreferences.getInstance().setBooleanPref("TRUSTED", false);
                AppSettings.getInstance().firePropertyChange("RESTART_ACTIVITY", null);
            } else {
                // A reply with neither mark leaves TRUSTED as it was.
                if (response.toString().contains("\"licensed\": \"1\"")) {
                    ProfilePreferences.getInstance().setBooleanPref("TRUSTED", true);
                } else if (response.toString().contains("version")) {
                    try {
                        String result = response.substring(response.toString().indexOf("version") + 11);
                        Integer.parseInt(result.substring(0, result.indexOf("\"")));
                    } catch (final Exception e) {

                    }
                }
            }
        } catch (final Exception e) {

        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (final Exception e) {
            }
        }
    }

    public String getDeviceId() {
        // A stored id always wins, so the value stays fixed once chosen even if network interfaces
        // change.
        String macId = ProfilePreferences.getInstance().getStringPref("USED_MAC_ID", "");

        if (macId.length() > 0) {
            return macId;
        }

        // Addresses are fetched with true first and with false only when that list is empty; the
        // first entry without colons becomes the id, e.g. 12:34:56:78:9A:BC gives 123456789ABC.
        List<String> mac = AppSettings.getMacAddresses(true);

        if (mac.size() == 0) {
            mac = AppSettings.getMacAddresses(false);
        }

        if (mac.size() > 0) {
            macId = mac.get(0).replace(":", "");
            ProfilePreferences.getInstance().setStringPref("USED_MAC_ID", macId);
        } else {
            // Without any address the id is random from 10000000 to 109999998, so it has eight or
            // nine digits.
            macId = String.valueOf(new Random().nextInt(99999999) + 10000000);
            ProfilePreferences.getInstance().setStringPref("USED_MAC_ID", macId);
        }

        return macId;
    }
}
