/*
 * Writes the app's settings and database tables to a backup file and reads them back, with each
 * record encrypted and Base64-encoded onto its own line. The export methods walk database cursors
 * and turn each row into a plain record of the form TYPE#subKey;fields, where the fields are
 * joined by "!X!" and passed through sanitize. They then encrypt it and write it to a
 * caller-supplied writer. importBackup decrypts each line, sends preference records straight into
 * ProfilePreferences, and hands DB records to the parse* methods, which build model objects in
 * maps and lists. Only after the whole file has been read does it replace the matching tables, so
 * a file that fails partway leaves the database tables untouched. The public flags restorePrefs,
 * searchRequestsEnabled, locationsEnabled and iptvEnabled must be set before importBackup runs,
 * because they decide which record kinds are applied.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.data.Account;
import app.data.Badge;
import app.data.Config;
import app.data.EpgItem;
import app.data.Profile;
import app.data.RadioProgram;
import app.data.ServiceList;
import app.data.TimeRange;
import app.epg.search.EpgSearchQuery;
import app.util.MessageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

/**
 * Holds the per-import option flags and the progress dialog, so one instance serves a single
 * import or verification of the file named in fileName.
 */
public class BackupManager {

    /**
     * Lazily filled by getCipherKey and shared by every instance; stays null if key derivation
     * failed.
     */
    public static SecretKeySpec cachedKey;

    /**
     * Name of a file in the public Downloads directory; only verifyFile uses it, while
     * importBackup takes an explicit path.
     */
    public final String fileName;

    /**
     * Assigned on the UI thread by the runnable posted in importBackup, and read and dismissed in
     * that method's finally block.
     */
    public Dialog progressDialog;
    /**
     * All four default to false, so with none set an import reads the file but applies neither
     * preferences nor database records; it still reports success and sets settings_restored.
     */
    public boolean restorePrefs, searchRequestsEnabled, locationsEnabled, iptvEnabled;

    public BackupManager(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reverses encrypt for a single line: UTF-8 bytes are Base64-decoded and then AES-decrypted
     * with the shared key. Bad Base64 or a wrong key surfaces as a BadPaddingException or
     * IllegalBlockSizeException from doFinal.
     */
    public static String decrypt(String input) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c;
        // A plain "AES" transformation uses the provider's default mode and padding, so encrypt
        // must request exactly the same string for the two to match.
        c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, getCipherKey());
        // The line length given to the constructor affects only encoding; this instance is used
        // only to decode.
        Base64 base64 = new Base64(76);
        byte[] bInput;
        try {
            bInput = input.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Base64-decode the line
        bInput = base64.decode(bInput);
        // Padding is removed here, so the plaintext length need not be a multiple of the 16-byte
        // block.
        byte[] bPlain = c.doFinal(bInput);
        return new String(bPlain, "UTF-8");
    }

    /**
     * Produces one output line per record: AES over the UTF-8 bytes, Base64 without chunking, then
     * a trailing newline. decrypt and the line-by-line readers depend on each record sitting on
     * exactly one line.
     */
    public static String encrypt(String input) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c;
        c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, getCipherKey());
        StringBuilder sb = new StringBuilder();

        // The false argument turns off chunking, so the Base64 text contains no line breaks of its
        // own that would split one record across several readLine calls.
        final byte[] encodedBytes = Base64.encodeBase64(c.doFinal(input.getBytes("UTF-8")), false);
        String encoded = null;

        try {
            encoded = new String(encodedBytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // The newline is the record separator in the backup file; callers write the returned
        // string as-is.
        sb.append(encoded).append("\n");

        return sb.toString();
    }

    /**
     * Derives the 128-bit AES key once from a fixed string constant and caches it in cachedKey.
     * Because the derivation is deterministic, two threads that race on the first call still store
     * equal keys.
     */
    public static SecretKeySpec getCipherKey() {
        // On failure cachedKey stays null, so every later call retries the derivation and returns
        // null until one succeeds.
        if (cachedKey == null) {
            try {
                MessageDigest sha = null;
                byte[] key = ("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9" + "AZEHJHLFSADOPSADSAD23dEADDDD44423131415155" + "564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9")
                        .getBytes("UTF-8");
                sha = MessageDigest.getInstance("SHA-1");
                key = sha.digest(key);
                // SHA-1 yields 20 bytes; truncating to 16 gives a valid AES-128 key length.
                key = Arrays.copyOf(key, 16); // use only first 128 bit
                SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                cachedKey = secretKey;
            } catch (Exception e) {
                // The exception is only reported, not rethrown, so the caller receives null and
                // the failure shows up when Cipher.init is called.
                MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("Exception keyspec: "), false, false, false);
            }
        }

        return cachedKey;
    }

    /**
     * Parse the string with the bouquets from the database
     */
    public void parseBouquet(Map<Integer, List<ServiceList>> map, String line) {
        // Fields arrive in the order exportDatabaseBouquets writes them: bouquetid, title, pos,
        // _id. Because sanitize never writes an empty field, split does not drop trailing
        // positions.
        String[] fields = line.split("!X!");

        ServiceList sl = new ServiceList(10000);
        // pid is never reassigned here, so every bouquet lands in the list under key 0.
        Integer pid = 0;

        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                sl.bouquetId = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                sl.setChannelName(nullIfEmpty(fields[i]));
            } else if (i == 2) {
                // The exported pos column is read as the count. The text "null" becomes null and
                // makes Integer.valueOf throw, which aborts the whole import through
                // importBackup's outer catch.
                sl.count = Integer.valueOf(nullIfEmpty(fields[i]));
            } else if (i == 3) {
                // The row's _id is stored in serviceRef; parseService later matches each service's
                // bqid against this value to find its bouquet.
                sl.serviceRef = nullIfEmpty(fields[i]);
            }
        }

        // Creates the list the first time a pid is seen, so repeated calls append to one shared
        // list per key.
        if (!map.containsKey(pid))
            map.put(pid, new ArrayList<ServiceList>());
        List<ServiceList> list = map.get(pid);
        list.add(sl);
    }

    /**
     * Parse the string with the IPTV channels from the database
     */
    public final void parseIptvChannel(List<Config> list, String line) {
        String[] fields = line.split("!X!");
        Config config = new Config();

        // Positions follow the column order written by exportDatabaseBouquets for iptv_channels:
        // name, channel_id, enabled, fav_link, group_id, piconurl, pos, url, tvg_name, tvg_id.
        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                config.key = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                config.step = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 2) {
                // The equality check is null-safe: "1" gives true, while "0", "null" or an empty
                // field give false.
                config.required = Integer.valueOf(1).equals(parseInteger(nullIfEmpty(fields[i])));
            } else if (i == 3) {
                config.defaultValue = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 4) {
                config.maxValue = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 5) {
                config.note = nullIfEmpty(fields[i]);
            } else if (i == 6) {
                config.minValue = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 7) {
                config.hint = nullIfEmpty(fields[i]);
            } else if (i == 8) {
                config.value = nullIfEmpty(fields[i]);
            } else if (i == 9) {
                config.label = nullIfEmpty(fields[i]);
            }
        }

        list.add(config);
    }

    /**
     * Parse the string with the IPTV EPGs from the database
     */
    public final void parseIptvEpg(List<RadioProgram> list, String line) {
        String[] fields = line.split("!X!");
        RadioProgram program = new RadioProgram();

        // Positions match the iptv_epg export order: name, channelid, enabled, url; for index 2,
        // only "1" gives true.
        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                program.stationName = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                program.bitrate = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 2) {
                program.streaming = Integer.valueOf(1).equals(parseInteger(nullIfEmpty(fields[i])));
            } else if (i == 3) {
                program.streamUrl = nullIfEmpty(fields[i]);
            }
        }

        list.add(program);
    }

    /**
     * Parse the string with the IPTV groups from the database
     */
    public final void parseIptvGroup(List<Profile> list, String line) {
        String[] fields = line.split("!X!");
        Profile profile = new Profile();

        // Positions match the iptv_groups export order: name, enabled, groupid, listid, pos.
        // Non-numeric text in an integer field throws NumberFormatException, which ends the
        // import.
        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                profile.name = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                profile.locked = Integer.valueOf(1).equals(parseInteger(nullIfEmpty(fields[i])));
            } else if (i == 2) {
                profile.port = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 3) {
                profile.timeout = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 4) {
                profile.codec = parseInteger(nullIfEmpty(fields[i]));
            }
        }

        list.add(profile);
    }

    /**
     * Parse the string with the IPTV lists from the database
     */
    public final void parseIptvList(List<Account> list, String line) {
        String[] fields = line.split("!X!");
        Account account = new Account();

        // Positions match the iptv_list export order: name, listid, split_groups, update_interval,
        // url, user, pass, combine.
        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                account.name = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                account.port = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 2) {
                account.secure = Integer.valueOf(1).equals(parseInteger(nullIfEmpty(fields[i])));
            } else if (i == 3) {
                account.retries = parseInteger(nullIfEmpty(fields[i]));
            } else if (i == 4) {
                account.host = nullIfEmpty(fields[i]);
            } else if (i == 5) {
                account.user = nullIfEmpty(fields[i]);
            } else if (i == 6) {
                account.password = nullIfEmpty(fields[i]);
            } else if (i == 7) {
                account.verified = Integer.valueOf(1).equals(parseInteger(nullIfEmpty(fields[i])));
            }
        }

        list.add(account);
    }

    /**
     * Parse the string with the positions/locations from the database
     */
    public void parseLocation(Map<Integer, List<Badge>> map, String line) {
        // Logs the decrypted record text before parsing it.
        AppSettings.log(line, false, false, false);
        String[] fields = line.split("!X!");

        Badge badge = new Badge();
        Integer pid = 0;

        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                badge.label = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                // Index 2 (the exported name column) is never read, so only label, enabled and pid
                // are restored.
                badge.enabled = parseBoolean(fields[i]);
            } else if (i == 3) {
                // A missing pid leaves the badge grouped under key 0.
                if (nullIfEmpty(fields[i]) != null)
                    pid = Integer.valueOf(nullIfEmpty(fields[i]));
            }
        }

        if (!map.containsKey(pid))
            map.put(pid, new ArrayList<Badge>());
        List<Badge> list = map.get(pid);
        list.add(badge);

    }

    /**
     * Parse the string with the search requests from the database
     */
    public void parseSearchRequest(Map<Integer, List<EpgSearchQuery>> map, String line) {
        String[] fields = line.split("!X!");

        EpgSearchQuery epgSearchQuery = new EpgSearchQuery();
        Integer pid = 0;

        for (int i = 0; i < fields.length; i++) {

            // Positions follow exportSearchRequests: title, match, dt_from, dt_to, lastbegin,
            // endtime, fulltext, bouquets, exclude, include, servicerefs, enabled, type, pid.
            if (i == 0) {
                epgSearchQuery.title3 = nullIfEmpty(fields[i]);
            } else if (i == 1) {
                epgSearchQuery.channel2 = nullIfEmpty(fields[i]);
            } else if (i == 2) {
                epgSearchQuery.startTime2 = nullIfEmpty(fields[i]);
            } else if (i == 3) {
                epgSearchQuery.endTime3 = nullIfEmpty(fields[i]);
            } else if (i == 4) {
                epgSearchQuery.genre3 = nullIfEmpty(fields[i]);
            } else if (i == 5) {
                epgSearchQuery.category3 = nullIfEmpty(fields[i]);
            } else if (i == 6) {
                // The exported fulltext is always numeric, so "1" maps to true and anything else
                // to false.
                epgSearchQuery.hidden3 = parseBoolean(fields[i]);
            } else if (i == 7) {
                if (nullIfEmpty(fields[i]) != null) {
                    // The bouquets column is a comma list, for example "A,B" gives [A, B]; it
                    // replaces any genres already present on the new query instead of adding to
                    // them.
                    String[] tagsArray = nullIfEmpty(fields[i]).split(",");
                    ArrayList<String> tags = new ArrayList<>(Arrays.asList(tagsArray));
                    epgSearchQuery.genres.clear();
                    epgSearchQuery.genres.addAll(tags);
                }
            } else if (i == 8) {
                epgSearchQuery.parseIncludeFilters(nullIfEmpty(fields[i]));
            } else if (i == 9) {
                epgSearchQuery.parseExcludeFilters(nullIfEmpty(fields[i]));
            } else if (i == 10) {
                epgSearchQuery.parseChannelIds(nullIfEmpty(fields[i]));
            } else if (i == 11) {
                epgSearchQuery.enabled2 = parseBoolean(fields[i]);
            } else if (i == 12) {
                // Index 12 carries the exported type, which exportSearchRequests rewrites from
                // "partial" to "0" so that this Integer.valueOf can parse it.
                if (nullIfEmpty(fields[i]) != null)
                    epgSearchQuery.resultLimit = Integer.valueOf(nullIfEmpty(fields[i]));
            } else if (i == 13) {
                // The last field decides which map entry the query joins; without it the query
                // goes under key 0.
                if (nullIfEmpty(fields[i]) != null)
                    pid = Integer.valueOf(nullIfEmpty(fields[i]));
            }
        }

        if (!map.containsKey(pid))
            map.put(pid, new ArrayList<EpgSearchQuery>());
        List<EpgSearchQuery> list = map.get(pid);
        list.add(epgSearchQuery);
    }

    /**
     * Parse the string with the services from the database
     */
    public final void parseService(Map<Integer, List<ServiceList>> map, String line) {
        String[] fields = line.split("!X!");
        // Attaches a service to every already-parsed bouquet whose serviceRef equals the service's
        // bqid. Services therefore must be read after their bouquets, which the export order
        // guarantees.
        EpgItem epgItem = new EpgItem();

        for (int i = 0; i < fields.length; i++) {

            if (i == 0) {
                epgItem.setServiceRef(nullIfEmpty(fields[i]));
            } else if (i == 1) {
                epgItem.setServiceName(nullIfEmpty(fields[i]));
            } else if (i == 2) {
                // If no bouquet matches, the item is never added anywhere and the service is
                // dropped from the import.
                String bouquetServiceRef = nullIfEmpty(fields[i]);

                // Find ServiceList with serviceref
                for (Map.Entry<Integer, List<ServiceList>> entry : map.entrySet()) {
                    List<ServiceList> list = entry.getValue();

                    for (ServiceList sl : list) {
                        // A bouquet whose serviceRef is null would throw here, because equals is
                        // called on the stored value.
                        if (sl.serviceRef.equals(bouquetServiceRef)) {
                            sl.addItem(epgItem);
                        }
                    }
                }
            } else if (i == 3) {
                // Indices 3–8 are assigned after addItem has already been called with this item at
                // index 2.
                epgItem.altServiceRef = nullIfEmpty(fields[i]);
            } else if (i == 4) {
                epgItem.piconUrl = nullIfEmpty(fields[i]);
            } else if (i == 5) {
                epgItem.svcId = nullIfEmpty(fields[i]);
            } else if (i == 6) {
                epgItem.epgUrl = nullIfEmpty(fields[i]);
            } else if (i == 7) {
                epgItem.position = Integer.valueOf(nullIfEmpty(fields[i]));
            } else if (i == 8) {
                epgItem.bouquetName = nullIfEmpty(fields[i]);
            }

        }

    }

    /**
     * Checks that every non-blank line of the Downloads file decrypts with the current key. Any
     * failure, including a missing file, is logged and returns false; the decrypted text is
     * discarded.
     */
    public boolean verifyFile() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS)
                + File.separator
                + fileName);

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped here, just as importBackup skips them.
                if (line.trim().length() > 0) {
                    decrypt(line);
                }
            }
            return true;
        } catch (Exception e) {
            AppSettings.logError("Error decrypting file", e);
            return false;
        }
    }

    /**
     * Writes DB records for one of two groups, chosen by AppSettings.isBusy(). When it is false,
     * bouquets and then services are written. When it is true, IPTV channels, EPG sources, groups
     * and lists are written. Each table has its own try, so an error in one table is logged and
     * the next table is still exported.
     */
    public void exportDatabaseBouquets(Activity activity, BufferedWriter bw) {

        // Bouquets must be written before services, because on import parseService can only attach
        // a service to bouquets that have already been parsed.
        if (!AppSettings.getInstanceWithContext(activity).isBusy()) {
            // Export bouquets
            Cursor cursorBouquets = AppSettings.getInstanceWithContext(activity).database.getBouquetsCursor(0);
            try {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                cursorBouquets.moveToFirst();
                while (!cursorBouquets.isAfterLast()) {

                    // A column name missing from the cursor gives index -1, and getString then
                    // throws; the catch stops this table's export and the finally still closes the
                    // cursor.
                    String bouquetId = sanitize(cursorBouquets.getString(cursorBouquets.getColumnIndex("bouquetid")));
                    String title = sanitize(cursorBouquets.getString(cursorBouquets.getColumnIndex("title")));
                    String pos = sanitize(cursorBouquets.getString(cursorBouquets.getColumnIndex("pos")));
                    // The row's _id is written last; parseBouquet stores it as serviceRef so that
                    // services can find their bouquet through bqid.
                    String pid = sanitize(cursorBouquets.getString(cursorBouquets.getColumnIndex("_id")));

                    StringBuilder sb = new StringBuilder();
                    sb.append("DB").append("#").append("bouquets").append(";");
                    // Example record: "DB#bouquets;b1!X!News!X!3!X!7", with every field already
                    // cleaned by sanitize.
                    sb.append(bouquetId + "!X!" + title + "!X!" + pos + "!X!" + pid);
                    bw.write(encrypt(sb.toString()));

                    cursorBouquets.moveToNext();
                }
            } catch (Exception e) {
                AppSettings.logError("Exception exporting Database Bouquets", e);
            } finally {
                cursorBouquets.close();
            }

            // Export Services
            Cursor cursorServices = AppSettings.getInstanceWithContext(activity).database.queryServices();
            try {
                cursorServices.moveToFirst();
                while (!cursorServices.isAfterLast()) {

                    String serviceRef = sanitize(cursorServices.getString(cursorServices.getColumnIndex("serviceref")));
                    String serviceName = sanitize(cursorServices.getString(cursorServices.getColumnIndex("servicename")));
                    // bqid is field 2 of a service record and must equal the owning bouquet's _id
                    // for the link to survive import.
                    String bqId = sanitize(cursorServices.getString(cursorServices.getColumnIndex("bqid")));
                    String altRef = sanitize(cursorServices.getString(cursorServices.getColumnIndex("altserviceref")));
                    String piconUrl = sanitize(cursorServices.getString(cursorServices.getColumnIndex("piconurl")));
                    String svcId = sanitize(cursorServices.getString(cursorServices.getColumnIndex("svcid")));
                    String epgUrl = sanitize(cursorServices.getString(cursorServices.getColumnIndex("epgurl")));
                    String pos = sanitize(cursorServices.getString(cursorServices.getColumnIndex("pos")));
                    String bouquet = sanitize(cursorServices.getString(cursorServices.getColumnIndex("bouquet")));

                    StringBuilder sb = new StringBuilder();
                    sb.append("DB").append("#").append("services").append(";");
                    sb.append(serviceRef + "!X!" + serviceName + "!X!" + bqId + "!X!" + altRef + "!X!" + piconUrl + "!X!" + svcId + "!X!" + epgUrl + "!X!" + pos + "!X!" + bouquet);
                    bw.write(encrypt(sb.toString()));

                    cursorServices.moveToNext();
                }
            } catch (Exception e) {
                AppSettings.logError("Exception exporting Database Services", e);
            } finally {
                cursorServices.close();
            }
        }

        // Evaluated again rather than using an else branch, so isBusy() is queried separately for
        // the IPTV tables.
        if (AppSettings.getInstanceWithContext(activity).isBusy()) {

            // Export IPTV Channels
            Cursor cursorIChannels = AppSettings.getInstanceWithContext(activity).database.getIptvChannelsCursor();
            try {
                cursorIChannels.moveToFirst();
                while (!cursorIChannels.isAfterLast()) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("name")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("channel_id")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("enabled")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("fav_link")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("group_id")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("piconurl")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("pos")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("url")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("tvg_name")))).append("!X!");
                    sb.append(sanitize(cursorIChannels.getString(cursorIChannels.getColumnIndex("tvg_id"))));
                    // The record prefix is added at write time, giving "DB#iptv_channels;"
                    // followed by ten "!X!"-separated fields.
                    bw.write(encrypt("DB" + "#" + "iptv_channels" + ";" + sb.toString()));
                    sb.toString();

                    cursorIChannels.moveToNext();
                }
            } catch (Exception e) {
                AppSettings.logError("Exception exporting Database IPTV Channels", e);
            } finally {
                cursorIChannels.close();
            }

            // Export IPTV EPG
            Cursor cursorIPTVEpg = AppSettings.getInstanceWithContext(activity).database.queryIptvEpg();
            try {
                cursorIPTVEpg.moveToFirst();
                while (!cursorIPTVEpg.isAfterLast()) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(sanitize(cursorIPTVEpg.getString(cursorIPTVEpg.getColumnIndex("name")))).append("!X!");
                    sb.append(sanitize(cursorIPTVEpg.getString(cursorIPTVEpg.getColumnIndex("channelid")))).append("!X!");
                    sb.append(sanitize(cursorIPTVEpg.getString(cursorIPTVEpg.getColumnIndex("enabled")))).append("!X!");
                    sb.append(sanitize(cursorIPTVEpg.getString(cursorIPTVEpg.getColumnIndex("url"))));
                    bw.write(encrypt("DB" + "#" + "iptv_epg" + ";" + sb.toString()));
                    sb.toString();

                    cursorIPTVEpg.moveToNext();
                }
            } catch (Exception e) {
                AppSettings.logError("Exception exporting Database IPTV EPG", e);
            } finally {
                cursorIPTVEpg.close();
            }

            // Export IPTV Groups
            Cursor cursorIPTVGroups = AppSettings.getInstanceWithContext(activity).database.queryGroups();
            try {
                cursorIPTVGroups.moveToFirst();
                while (!cursorIPTVGroups.isAfterLast()) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(sanitize(cursorIPTVGroups.getString(cursorIPTVGroups.getColumnIndex("name")))).append("!X!");
                    sb.append(sanitize(cursorIPTVGroups.getString(cursorIPTVGroups.getColumnIndex("enabled")))).append("!X!");
                    sb.append(sanitize(cursorIPTVGroups.getString(cursorIPTVGroups.getColumnIndex("groupid")))).append("!X!");
                    sb.append(sanitize(cursorIPTVGroups.getString(cursorIPTVGroups.getColumnIndex("listid")))).append("!X!");
                    sb.append(sanitize(cursorIPTVGroups.getString(cursorIPTVGroups.getColumnIndex("pos"))));
                    bw.write(encrypt("DB" + "#" + "iptv_groups" + ";" + sb.toString()));
                    sb.toString();

                    cursorIPTVGroups.moveToNext();
                }
            } catch (Exception e) {
                AppSettings.logError("Exception exporting Database IPTV Groups", e);
            } finally {
                cursorIPTVGroups.close();
            }

            // Export IPTV Lists
            Cursor cursorIPTVList = AppSettings.getInstanceWithContext(activity).database.queryIptvList();
            try {
                cursorIPTVList.moveToFirst();
                while (!cursorIPTVList.isAfterLast()) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("name")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("listid")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("split_groups")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("update_interval")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("url")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("user")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("pass")))).append("!X!");
                    sb.append(sanitize(cursorIPTVList.getString(cursorIPTVList.getColumnIndex("combine"))));
                    bw.write(encrypt("DB" + "#" + "iptv_list" + ";" + sb.toString()));
                    sb.toString();

                    cursorIPTVList.moveToNext();
                }
            } catch (Exception e) {
                AppSettings.logError("Exception exporting Database IPTV List", e);
            } finally {
                cursorIPTVList.close();
            }
        }
    }

    /**
     * Writes every locations row with a non-null title as a DB#locations record of title, enabled,
     * name and pid.
     */
    public void exportLocations(Activity activity, BufferedWriter bw) {
        // Export locations
        Cursor cursorLoc = null;
        cursorLoc = AppSettings.getInstanceWithContext(activity).database.database.query("locations", null, null, null, null, null, null);
        try {
            cursorLoc.moveToFirst();
            while (!cursorLoc.isAfterLast()) {

                // Rows without a title are skipped; moveToNext has to come before continue,
                // otherwise the loop would revisit the same row forever.
                if (cursorLoc.getString(cursorLoc.getColumnIndex("title")) == null) {
                    cursorLoc.moveToNext();
                    continue;
                }

                String title = sanitize(cursorLoc.getString(cursorLoc.getColumnIndex("title")));
                String enabled = sanitize(cursorLoc.getString(cursorLoc.getColumnIndex("enabled")));
                String name = sanitize(cursorLoc.getString(cursorLoc.getColumnIndex("name")));
                String pid = sanitize(cursorLoc.getString(cursorLoc.getColumnIndex("pid")));

                StringBuilder sb = new StringBuilder();
                sb.append("DB").append("#").append("locations").append(";");
                sb.append(title + "!X!" + enabled + "!X!" + name + "!X!" + pid);
                bw.write(encrypt(sb.toString()));

                cursorLoc.moveToNext();
            }
        } catch (Exception e) {
            AppSettings.logError("Exception exporting Database Locations", e);
        } finally {
            cursorLoc.close();
        }
    }

    /**
     * Export all search requests to the prefs file
     */
    public void exportSearchRequests(Activity activity, BufferedWriter bw) {
        // Export Search requests
        Cursor cursorSR = AppSettings.getInstanceWithContext(activity).database.querySearchRequests();
        try {
            cursorSR.moveToFirst();
            while (!cursorSR.isAfterLast()) {

                String title = sanitize(cursorSR.getString(cursorSR.getColumnIndex("title")));
                String match = sanitize(cursorSR.getString(cursorSR.getColumnIndex("match")));
                String from = sanitize(cursorSR.getString(cursorSR.getColumnIndex("dt_from")));
                String to = sanitize(cursorSR.getString(cursorSR.getColumnIndex("dt_to")));
                String last = sanitize(cursorSR.getString(cursorSR.getColumnIndex("lastbegin")));
                String stto = sanitize(cursorSR.getString(cursorSR.getColumnIndex("endtime")));
                // fulltext is read as an int and converted to text, so the field is always a
                // number and parseBoolean on import sees "1" or another digit.
                String fulltext = sanitize(String.valueOf(cursorSR.getInt(cursorSR.getColumnIndex("fulltext"))));
                String bouq = sanitize(cursorSR.getString(cursorSR.getColumnIndex("bouquets")));
                String exclude = sanitize(cursorSR.getString(cursorSR.getColumnIndex("exclude")));
                String include = sanitize(cursorSR.getString(cursorSR.getColumnIndex("include")));
                String servicerefs = sanitize(cursorSR.getString(cursorSR.getColumnIndex("servicerefs")));
                String enabled = sanitize(cursorSR.getString(cursorSR.getColumnIndex("enabled")));
                String type = sanitize(cursorSR.getString(cursorSR.getColumnIndex("type")));
                // Rewriting "partial" to "0" keeps field 12 numeric for the Integer.valueOf in
                // parseSearchRequest.
                if (type.equals("partial"))
                    type = "0";
                String pid = sanitize(cursorSR.getString(cursorSR.getColumnIndex("pid")));

                StringBuilder sb = new StringBuilder();
                sb.append("DB").append("#").append("searchrequests").append(";");
                sb.append(title + "!X!" + match + "!X!" + from + "!X!" + to + "!X!" + last + "!X!" + stto + "!X!" + fulltext + "!X!" + bouq + "!X!" + exclude + "!X!" + include + "!X!" + servicerefs + "!X!" + enabled + "!X!" + type + "!X!" + pid);
                bw.write(encrypt(sb.toString()));

                cursorSR.moveToNext();
            }
        } catch (Exception e) {
            AppSettings.logError("Exception exporting Database SR", e);
        } finally {
            cursorSR.close();
        }
    }

    /**
     * Case-insensitive: "true", "TRUE" and "1" give true; null, "null", "0" and any other text
     * give false.
     */
    public final boolean parseBoolean(String bool) {
        boolean ret = false;
        if (bool != null && (bool.equalsIgnoreCase("true") || bool.equalsIgnoreCase("1")))
            ret = true;

        return ret;
    }

    /**
     * Undoes sanitize on import: blank text or "null" in any case becomes null. Other text is
     * returned untrimmed, so " a " stays " a ".
     */
    public final String nullIfEmpty(String in) {
        if (in != null && in.trim().length() == 0)
            return null;
        else if (in != null && in.equalsIgnoreCase("null"))
            return null;
        else
            return in;
    }

    /**
     * Same null rules as nullIfEmpty, then Integer.valueOf on the untrimmed text, so " 5" or "abc"
     * throws NumberFormatException.
     */
    public final Integer parseInteger(String in) {
        if (in == null)
            return null;
        else if (in.trim().length() == 0)
            return null;
        else if (in.equalsIgnoreCase("null"))
            return null;
        else
            return Integer.valueOf(in);
    }

    /**
     * Makes a value safe to join with "!X!": null becomes "null", every "!X!" is removed, and a
     * blank result becomes "null". For example, "A!X!B" becomes "AB" and "  " becomes "null". No
     * field is ever empty, so split on import keeps all positions.
     */
    public final String sanitize(String string) {
        if (string == null)
            return "null";
        else {
            // Only exact "!X!" runs are removed; "!X" or "X!" on their own stay, so a value ending
            // in "!" followed by a field starting with "X!" could still form the separator.
            String result = string.replace("!X!", "");

            if (result.trim().length() == 0)
                result = "null";

            return result;
        }
    }

    /*
     * Importer
     */
    public boolean importBackup(final Context context, final Activity activity, String filePath) {

        // Runs in three phases: show a progress dialog, read and dispatch every line, then replace
        // the stored tables from what was collected. It returns false if the file is missing or
        // any step throws, except when an IOException occurs inside the line loop, which is logged
        // and also returns false. The finally block always waits one second and then dismisses the
        // dialog if one was assigned.
        File file = new File(filePath);
        if (!file.exists())
            return false;

        Map<Integer, List<EpgSearchQuery>> searchRequests = new HashMap<>();
        Map<Integer, List<ServiceList>> bouquetList = new HashMap<>();
        Map<Integer, List<Badge>> locations = new HashMap<>();
        List<TimeRange> iptvChannels = new ArrayList<>();
        List<Config> iptvChannelsNew = new ArrayList<>();
        List<Profile> iptvProfiles = new ArrayList<>();
        List<RadioProgram> iptvPrograms = new ArrayList<>();
        List<Account> iptvLists = new ArrayList<>();

        // The dialog is created on the UI thread while this method keeps running on the calling
        // thread, so progressDialog may still be null for a while afterwards.
        if (activity != null) {
            // Show the progress dialog
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        progressDialog = AppSettings.getInstanceWithContext(activity).showProgressDialog(R.string.please_wait, R.string.import_started, activity);
                    } catch (Exception e) {
                        // NOP
                    }
                }
            });
        }

        // Declared outside the loop so that the catch blocks can log the subKey and value of the
        // last record that was read.
        String subKey = "";
        String value = "";
        try {
            try {

                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {

                    try {
                        // Blank lines are skipped before decrypting, which tolerates the trailing
                        // newline that encrypt appends.
                        if (line.trim().length() > 0) {

                            String fullKey = decrypt(line);
                            // Decrypted text without both separators is ignored rather than
                            // treated as an error.
                            if (!fullKey.contains(";") || !fullKey.contains("#"))
                                continue;

                            // Splits on the first "#" and the first ";". For example,
                            // "INT#volume;5" gives key "INT", subKey "volume" and value "5". A
                            // value may contain further ";" or "#" characters.
                            String key = fullKey.substring(0, fullKey.indexOf("#"));
                            subKey = fullKey.substring(fullKey.indexOf("#") + 1, fullKey.indexOf(";"));
                            value = fullKey.substring(fullKey.indexOf(";") + 1);

                            // Records with these subkeys are skipped entirely, both as preferences
                            // and as database records.
                            List<String> toBlock = new ArrayList<>();
                            toBlock.add("PREFS_VERSION_KEY");
                            toBlock.add("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9");
                            toBlock.add("last_epg_download");

                            if (!toBlock.contains(subKey)) {

                                // User settings
                                if (restorePrefs) {
                                    // A blank value removes the preference whatever its type.
                                    // Values read from sanitized DB records are never blank, so
                                    // this only affects preference records.
                                    if (value != null && value.trim().length() == 0) {
                                        ProfilePreferences.initialize(context).removePref(subKey);
                                    } else if ("STRING".equals(key)) {
                                        ProfilePreferences.initialize(context).setStringPref(subKey, value);
                                    } else if ("SET".equals(key)) {
                                        // The comma list keeps its order and loses duplicates, so
                                        // "a,b,a" is stored as {a, b}.
                                        Set<String> set = new LinkedHashSet<String>();
                                        String[] values = value.split(",");
                                        for (String setVal : values) {
                                            set.add(setVal);
                                        }
                                        ProfilePreferences.initialize(context).setStringSetPref(subKey, set);
                                    } else if ("INT".equals(key)) {
                                        // A non-numeric value throws NumberFormatException, which
                                        // escapes the inner IOException catch and ends the import
                                        // through the outer catch.
                                        ProfilePreferences.initialize(context).setIntPref(subKey, Integer.valueOf(value));
                                    } else if ("BOOL".equals(key)) {
                                        ProfilePreferences.initialize(context).setBooleanPref(subKey, Boolean.valueOf(value));
                                    } else if ("LONG".equals(key)) {
                                        ProfilePreferences.initialize(context).setLongPref(subKey, Long.valueOf(value));
                                    }
                                }

                                // Database
                                if ("DB".equals(key)) {

                                    // Each record kind is collected only when its flag is set;
                                    // default_services records are read but deliberately dropped.
                                    if (subKey.equals("searchrequests") && searchRequestsEnabled) {
                                        parseSearchRequest(searchRequests, value);
                                    } else if (subKey.equals("locations") && locationsEnabled) {
                                        parseLocation(locations, value);
                                    } else if (subKey.equals("default_services")) {
                                        // Default services are not imported
                                    } else if (subKey.equals("bouquets") && iptvEnabled) {
                                        parseBouquet(bouquetList, value);
                                    } else if (subKey.equals("services") && iptvEnabled) {
                                        parseService(bouquetList, value);
                                    } else if (subKey.equals("iptv_channels") && iptvEnabled) {
                                        parseIptvChannel(iptvChannelsNew, value);
                                    } else if (subKey.equals("iptv_groups") && iptvEnabled) {
                                        parseIptvGroup(iptvProfiles, value);
                                    } else if (subKey.equals("iptv_epg") && iptvEnabled) {
                                        parseIptvEpg(iptvPrograms, value);
                                    } else if (subKey.equals("iptv_list") && iptvEnabled) {
                                        parseIptvList(iptvLists, value);
                                    }
                                }
                            }
                        }
                    } catch (final IOException e) {
                        // Only IOExceptions are caught per line; decryption and parsing errors
                        // propagate to the outer catch, which also ends the import.
                        AppSettings.logError("ERROR in importPreferences Key 1: " + subKey + " / " + value, e);
                        return false;
                    }
                }

                // Store searchrequests

                if (searchRequests.size() > 0) {
                    int tested = searchRequests.size();
                    // The stored search requests are deleted only when the file supplied at least
                    // one, and then each pid group is saved under its own key.
                    AppSettings.getInstanceWithContext(context).database.database.delete("searchrequests", null, null);
                    for (Map.Entry<Integer, List<EpgSearchQuery>> entry : searchRequests.entrySet()) {

                        AppSettings.getInstanceWithContext(context).database.saveSearchRequests(entry.getValue(), true, entry.getKey());
                    }
                }

                // Store locations
                if (locations.size() > 0) {
                    int tested = locations.size();

                    // Locations are cleared and then rewritten per pid group, so the locations
                    // present beforehand do not survive a non-empty import.
                    AppSettings.getInstanceWithContext(context).database.clearLocations();
                    for (Map.Entry<Integer, List<Badge>> entry : locations.entrySet()) {

                        AppSettings.getInstanceWithContext(context).database.replaceLocations(entry.getValue(), entry.getKey());
                    }
                }

                // Store bouquets
                if (bouquetList.size() > 0) {
                    int tested = bouquetList.size();

                    // Bouquets and services are replaced together; parseBouquet puts every bouquet
                    // under key 0, so this loop saves a single group.
                    AppSettings.getInstanceWithContext(context).database.clearBouquetsAndServices();
                    for (Map.Entry<Integer, List<ServiceList>> entry : bouquetList.entrySet()) {

                        AppSettings.getInstanceWithContext(context).database.saveBouquetsAndServices(entry.getValue(), entry.getKey());
                    }
                }

                // Store IPTV channels
                if (iptvChannels.size() > 0) {
                    int tested = iptvChannels.size();

                    AppSettings.getInstanceWithContext(context).database.clearDefaultServices();
                    for (TimeRange channel : iptvChannels) {

                        AppSettings.getInstanceWithContext(context).database.saveDefaultService(channel);
                    }
                }

                // Store IPTV Settings
                if (AppSettings.getInstanceWithContext(context).isBusy()) {

                    // IPTV data is replaced only when iptv_list records were found, so groups,
                    // channels and EPG sources in a file without lists are not applied.
                    if (iptvEnabled && iptvLists.size() > 0) {
                        List<Account> currentLists = AppSettings.getInstanceWithContext(context).database.getIptvLists(null);
                        // Group entries are deleted for every list currently stored, not just for
                        // those in the file, before the replacements are written.
                        for (Account account : currentLists) {
                            AppSettings.getInstanceWithContext(context).database.deleteIptvGroupEntries(account.getPort());
                        }

                        int tested = searchRequests.size();

                        // Import mode is switched on before the replace calls that follow.
                        AppSettings.getInstanceWithContext(context).database.setImportMode(true);

                        // Store iptv channels
                        AppSettings.getInstanceWithContext(context).database.replaceChannels(iptvChannelsNew, false);

                        // Store iptv groups
                        AppSettings.getInstanceWithContext(context).database.replaceGroups(iptvProfiles, false);

                        // Store iptv epg
                        AppSettings.getInstanceWithContext(context).database.replaceEpgSources(iptvPrograms);

                        // Store iptv lists
                        AppSettings.getInstanceWithContext(context).database.replaceLists(iptvLists, false);

                        // Collects the getPort() value of each imported group and passes the list
                        // to updateIptvChannels.
                        List<Integer> groupidList = new ArrayList<>();
                        for (Profile profile : iptvProfiles) {
                            groupidList.add(profile.getPort());
                        }
                        AppSettings.getInstanceWithContext(context).database.updateIptvChannels(groupidList);

                        // After the tables are replaced, the in-memory state is reset, the
                        // bouquets are refreshed, and listeners get BOUQUET_RELOAD.
                        AppSettings.getInstanceWithContext(context).reset();
                        AppSettings.getInstanceWithContext(context).refreshBouquets(true);
                        AppSettings.getInstanceWithContext(context).firePropertyChange("BOUQUET_RELOAD", null);
                    }
                }

                // Fired on every successful pass, even when the flags caused nothing to be
                // applied.
                AppSettings.getInstanceWithContext(context).firePropertyChange("SETTINGS_RESTORED", null);
                ProfilePreferences.initialize(context).setBooleanPref("settings_restored", true);

                return true;
            } catch (final IOException e) {
                AppSettings.logError("ERROR in importPreferences Key 1: " + subKey + " / " + value, e);
                return false;
            } catch (final Exception e) {
                AppSettings.logError("ERROR in importPreferences Key 2: " + subKey + " / " + value, e);
                return false;
            }
        } finally {
            // The one-second sleep runs before the null check, giving the posted runnable that
            // long to assign progressDialog; if it is still null, no dialog is dismissed.
            try {
                Thread.sleep(1000);
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (final Exception e) {
                AppSettings.logError("ERROR in dialog.dismiss Key: " + subKey + " / " + value, e);
            }
        }
    }

}
