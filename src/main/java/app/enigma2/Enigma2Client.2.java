package app.enigma2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import app.billing.ProfilePreferences;
import app.database.DatabaseHelper;
import app.util.MessageUtils;

import ftp.client.FtpConnection;
import ftp.client.FtpFile;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Allows the locale-free toLowerCase() used when matching ".png" names.
 */
@SuppressLint("DefaultLocale")
public class Enigma2Client {
    // Picon directory that is currently scanned
    public static String currentDir = "";

    // Number of picons loaded during the last update
    public static int requestCount;

    public enum PowerAction {
        TOGGLE_STANDBY,
        DEEPSTANDBY,
        REBOOT,
        RESTART_GUI,
        WAKEUP,
        STANDBY
    }

    /**
     * Downloads picon PNG files from the receiver via FTP
     *
     * @param serviceCache Map of service reference IDs to service names
     * @param context Android context for settings and database
     * @param ftpTimeout value sent with the picon start progress event
     * @param dbHelper Database helper for caching picons
     */
    public void updatePicons(Map<String, String> serviceCache, Context context, final int ftpTimeout, DatabaseHelper dbHelper) {
        AppSettings.logMessage("Updating picons from receiver... ");

        int piconCount = 0;
        int theMaxPiconWidth = 0;

        // Get FTP picon directory from preferences
        String piconDir = ProfilePreferences.getInstance().getStringPref("edittext_picon_dir", "");

        // Ensure picon directory ends with "/"
        if (!piconDir.endsWith("/")) {
            piconDir = MessageUtils.concatStrings(piconDir, "/");
        }

        // These statics are reset before the reachability check, so an unreachable host or failed
        // connection leaves them at "" and 0.
        currentDir = "";
        requestCount = 0;

        FtpConnection ftp = null;

        if (isHostReachable(ProfilePreferences.getInstance().getStringPref("edittext_host_ftp", ""))) {
            // A null connection skips all work, and no start event is fired.
            ftp = openFtpConnection(true);

            if (ftp != null) {
                try {
                    ftp.initSession();
                    ftp.setFileType(2);
                    ftp.setTransferMode(2);

                    // Picon size: 220 pixels for HD icons, 100 otherwise
                    int bitmapSize = 100;
                    if (AppSettings.getInstanceWithContext(context).shouldShowHdIcon()) {
                        bitmapSize = 220; // XXHDPI support for HD icons
                        AppSettings.logMessage("Using XXHDPI picons if available");
                    }

                    // Fire start event
                    AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_START", ftpTimeout);

                    // List the picon directories
                    List<String> dirs = listDirsRecursive(piconDir, ftp);

                    // If the listing finds no subdirectories, the base picon directory itself is
                    // scanned.
                    if (dirs.size() == 0) dirs.add(piconDir);

                    // Collect PNG files for fallback search
                    ArrayList<String> pngFiles = new ArrayList<>();

                    // Check if only missing picons mode is enabled
                    if (!ProfilePreferences.getInstance().getBooleanPref("only_missingpicons", true)) {

                        // Clear existing picons from database to start fresh
                        dbHelper.clearPicons();
                    }

                    for (String dir : dirs) {
                        // Holds the directory as listed, before the trailing "/" is added.
                        currentDir = dir;
                        if (!dir.endsWith("/")) {
                            dir = dir + "/";
                        }

                        AppSettings.logMessage("Scanning dir: " + dir);

                        // Directory listing
                        FtpFile[] ftpFiles = ftp.listFiles(dir);

                        // Collect PNG files for fallback
                        for (FtpFile ndir : ftpFiles) {
                            if (!ndir.isDirectory()) {
                                // The check ignores case, so "LOGO.PNG" is kept under its original
                                // spelling.
                                if (ndir.getName().toLowerCase().endsWith(".png")) {
                                    pngFiles.add(ndir.getName());
                                }
                            }
                        } // for(FtpFile ndir)

                        // Now process all service references for this directory
                        ArrayList<String> keysAlreadyProcessed = new ArrayList<String>();

                        InputStream inputStream = null;

                        // reset max picon width
                        ProfilePreferences.initialize(context).removePref("maxPiconWidth");

                        // updates progress tracker
                        int progressCounter = 0;

                        // Process each service reference
                        for (Iterator<String> it = serviceCache.keySet().iterator(); it.hasNext();) {
                            String serviceReference = it.next();

                            // Progress tracking
                            AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_COUNT", progressCounter);
                            // This fires before the null and duplicate skips, so skipped keys are
                            // counted too; the first event sends 0.
                            progressCounter++;

                            if (serviceReference == null) continue;

                            if (keysAlreadyProcessed.contains(serviceReference)) continue;

                            // Strip trailing colon
                            String ref = serviceReference.substring(0, serviceReference.length() - 1);

                            // Generate candidate picon filename
                            String candidateFileName = ref.replace(":", "_") + ".png";

                            String name2 = null;

                            // The part before "::" is the alternate name, e.g.
                            // "1:0:1:0:0:0:0:0:0:0::Name" gives "1_0_1_0_0_0_0_0_0_0.png".
                            if (ref.contains("::")){
                                name2 = ref.substring(0, ref.indexOf("::")).replace(":", "_") + ".png";
                            }

                            // Checked after "::", so a stream reference overrides the "::" name.
                            // "4097:0:1:0:0:0:0:0:0:0:http%3a..." gives
                            // "4097_0_1_0_0_0_0_0_0_0_.png", which is trimmed to
                            // "4097_0_1_0_0_0_0_0_0_0.png".
                            if (ref.contains("http")) {
                                name2 = ref.substring(0, ref.indexOf("http")).replace(":", "_") + ".png";
                                if (name2.contains("_.png")) {
                                    name2 = name2.replace("_.png", ".png");
                                }
                            }

                            // Try to download candidate file name first
                            String photoUrl = dir + candidateFileName;
                            // A null stream means the file could not be retrieved, and the next
                            // candidate is tried.
                            inputStream = ftp.retrieveFileStream(photoUrl);

                            try {
                                // Check alternate location
                                if (inputStream == null && name2 != null) {
                                    photoUrl = dir + "/" + name2;
                                    inputStream = ftp.retrieveFileStream(photoUrl);
                                }

                                // Look for a match among the PNG files found on the receiver
                                Map<String, String> pngFilesMap = AppSettings.buildPngMap(pngFiles);

                                // These lookups only request names present in pngFiles. That list
                                // is never cleared, so it also holds names listed in earlier
                                // directories. The order is service name, then the "::" prefix,
                                // then the four getLogoFileName flag combinations.
                                if (inputStream == null){
                                    String logoName = AppSettings.findLogo(pngFilesMap, serviceCache.get(serviceReference));
                                    if (logoName == null) {
                                        // look up by matching prefix
                                        if (serviceReference.contains("::")){
                                            logoName = AppSettings.findLogo(pngFilesMap, serviceReference.substring(0, serviceReference.indexOf("::")).replace(":", "_") + ".png");
                                        }
                                    }
                                    if (logoName == null) {
                                        logoName = AppSettings.findLogo(pngFilesMap, getLogoFileName(ref,false,false));
                                    }
                                    if (logoName == null) {
                                        logoName = AppSettings.findLogo(pngFilesMap, getLogoFileName(ref,true,false));
                                    }
                                    if (logoName == null) {
                                        logoName = AppSettings.findLogo(pngFilesMap, getLogoFileName(ref,false,true));
                                    }
                                    if (logoName == null) {
                                        logoName = AppSettings.findLogo(pngFilesMap, getLogoFileName(ref,true,true));
                                    }
                                    if (logoName != null) {
                                        photoUrl = dir + "/" + logoName;
                                        inputStream = ftp.retrieveFileStream(photoUrl);
                                    }
                                }

                                // Unlike the lookups above, these requests are made without
                                // checking the listing, as a last resort.
                                if (inputStream == null) {
                                    // Last resort: try the name before "::" if it exists
                                    if (serviceReference.contains("::")) {
                                        name2 = serviceReference.substring(0, serviceReference.indexOf("::")).replace(":", "_") + ".png";
                                        if (name2 != null) {
                                            photoUrl = dir + "/" + name2;
                                            inputStream = ftp.retrieveFileStream(photoUrl);
                                        }
                                    }
                                    if (inputStream == null) {
                                        photoUrl = dir + "/" + getLogoFileName(ref,false,false);
                                        inputStream = ftp.retrieveFileStream(photoUrl);
                                    }
                                    if (inputStream == null) {
                                        photoUrl = dir + "/" + getLogoFileName(ref,true,false);
                                        inputStream = ftp.retrieveFileStream(photoUrl);
                                    }
                                    if (inputStream == null) {
                                        photoUrl = dir + "/" + getLogoFileName(ref,false,true);
                                        inputStream = ftp.retrieveFileStream(photoUrl);
                                    }
                                    if (inputStream == null) {
                                        photoUrl = dir + "/" + getLogoFileName(ref,true,true);
                                        inputStream = ftp.retrieveFileStream(photoUrl);
                                    }
                                }

                            }
                            catch (Exception e){
                                // An exception here only skips the rest of this key's lookups. The
                                // stream obtained before it, if any, is still decoded below.
                                AppSettings.logError("Exception retrieving file", e);
                            }

                            // Decode and cache picon if found
                            if (inputStream != null) {
                                piconCount++;

                                // Decode and cache
                                boolean resample = true;

                                // With "alwaysHDIcon" set, the bitmap is decoded without
                                // resampling.
                                if (ProfilePreferences.initialize(context).getBooleanPref("alwaysHDIcon", false)) {
                                    resample = false;
                                }

                                // The limit is 200 pixels, or 400 when HD icons are shown,
                                // separate from bitmapSize (100 or 220).
                                final int desiredIconSize = 200;
                                int maxIconSize = desiredIconSize;
                                if (AppSettings.getInstanceWithContext(context).shouldShowHdIcon()) {
                                    maxIconSize *= 2;
                                }

                                Bitmap decoded = decodeSafeBitmap(inputStream, ftp, photoUrl, bitmapSize, resample, maxIconSize);
                                // savePicon returns the stored width, which feeds the running
                                // maximum.
                                int width = dbHelper.savePicon(serviceReference, decoded);

                                // theMaxPiconWidth is never reset between directories, so it
                                // tracks the widest picon over the whole update.
                                if (width > theMaxPiconWidth) {
                                    theMaxPiconWidth = width;
                                }

                                // finish the file transfer
                                ftp.finishTransfer();

                                // Add to processed keys
                                keysAlreadyProcessed.add(serviceReference);

                                // Counts only picons actually decoded, summed across all
                                // directories.
                                requestCount++;
                            } else {
                                // Picon not found for this service reference
                                AppSettings.logMessage("No picon found for: " + serviceCache.get(serviceReference) + " / " + serviceReference + " Folder: " + dir);
                            }

                        } // for...

                        // Persist the largest picon width
                        if (ProfilePreferences.initialize(context).getLongPref("maxPiconWidth", 0L) < theMaxPiconWidth) {
                            // The preference is removed at the start of each directory, so after
                            // the last one it holds the overall maximum. A width of 0 is never
                            // written.
                            ProfilePreferences.initialize(context).setLongPref("maxPiconWidth", theMaxPiconWidth);
                        }

                    } // for(String dir : dirs)

                }
                catch (IOException e) {
                    AppSettings.logError("IOException loading picons", e);
                }
                catch (OutOfMemoryError ex) {
                    // Running out of memory ends the whole scan, but the finally block still
                    // disconnects.
                    AppSettings.logMessage("Exception loading picons: Out of memory");
                }
                finally {
                    try {
                        AppSettings.logMessage("DEBUG: Before disconnect");
                        // ftp is non-null here because this block is only reached after the null
                        // check.
                        ftp.disconnect();
                        AppSettings.logMessage("DEBUG: After disconnect");

                        // Skipped when disconnect throws, since it shares the try.
                        AppSettings.logMessage("Picons found: " + piconCount + " / " + serviceCache.size());
                    } catch (IOException ex) {
                        // disconnect failures are ignored
                    }
                } // finally
            }
        }
    }

}
