package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.data.Account;
import app.data.Config;
import app.data.EpgItem;
import app.data.Profile;
import app.data.Program;
import app.data.ServiceList;
import app.enigma2.AppSettings;

import h.a.a.a.d.a;
import h.a.a.a.d.b;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final Context context;

    public SQLiteDatabase database;

    public static b shortDateFormat = null;
    public static b longDateFormat = null;
    public static b cachedHelperK = null;
    public static b cachedHelperL = null;
    public static b cachedHelperM = null;
    public static b cachedHelperN = null;
    public static b cachedHelperO = null;
    public static b endTimeFormat = null;
    public static b cachedHelperQ = null;
    public static b cachedHelperR = null;
    public static b cachedHelperS = null;
    public static b dateTimeFormatT = null;
    public static b cachedHelperU = null;
    public static b cachedHelperV = null;
    public static b cachedHelperW = null;
    public static b cachedHelperX = null;
    public static b cachedHelperY = null;
    public static b cachedHelperZ = null;
    public static b formatCacheA = null;
    public static b dateFormatB = null;

    public static Integer cachedDays = null;
    public static List<String> cachedChannelNames = null;

    public ArrayList<ServiceList> bouquets = null;

    public Set<String> keys = new HashSet<>();

    /**
     * Timers of the active profile, grouped by title and start, newest first. With auto update
     * enabled, the disabled and end conditions are replaced by "state = 1", and only the profile
     * filter is added to that.
     */
    public Cursor queryActiveTimers() {
        b formatter = getDateTimeFormat();

        Date today = new Date();
        // end is compared as text, so ordering holds only when stored values use the same format
        // as this formatter.
        String timeText = formatter.a_4.f(today);

        String sqlWhere = "disabled = 0 ";
        sqlWhere += " AND end < \"" + timeText + "\"";

        // Called for its side effect before the static flag is read.
        AppSettings.getInstanceWithContext(context);
        if (AppSettings.autoUpdateEnabled) {
            sqlWhere = "state = 1";
        }

        if (ProfilePreferences.initialize(context).getActiveProfileIfOther() == 0) {
            sqlWhere += " AND pid IS NULL";
        } else {
            sqlWhere += " AND pid = " + ProfilePreferences.initialize(context).getActiveProfileIfOther();
        }

        return database.query("timer", null, sqlWhere, null, "title,start", null, "start DESC");
    }

    /**
     * Rewrites a whole bouquet to move one service. Every service of bouquet list.position in
     * profile pid is read, the caller's service replaces its own row, and it is moved from
     * service.position to newPos. Positions are then renumbered from 0 and the bouquet is replaced
     * by delete plus insert in one transaction.
     */
    public void reorderServices(EpgItem service, ServiceList list, int newPos, int pid) {
        ArrayList<EpgItem> items = new ArrayList<EpgItem>();

        Cursor dbCur = getServicesCursor(list.position, pid);
        try {
            dbCur.moveToFirst();

            while (!dbCur.isAfterLast()) {
                // Read services from DB
                EpgItem item = new EpgItem();
                item.setServiceName(dbCur.getString(dbCur.getColumnIndex("servicename")));
                item.position = dbCur.getInt(dbCur.getColumnIndex("pos"));
                item.bqid = dbCur.getInt(dbCur.getColumnIndex("bqid"));
                item.bouquetName = dbCur.getString(dbCur.getColumnIndex("bouquet"));
                item.setServiceRef(dbCur.getString(dbCur.getColumnIndex("serviceref")));
                item.altServiceRef = dbCur.getString(dbCur.getColumnIndex("altserviceref"));

                // Rows are matched by serviceref, so the caller's object, with its bouquet name
                // and channel-based service name, goes into the rewrite instead of the copy read
                // from the table.
                if (service.getServiceRef().equals(item.getServiceRef())) {
                    // Replace the selected channel (don't compare by object)
                    service.bouquetName = list.groupName;
                    service.setServiceName(service.channelName);
                    items.add(service);
                } else {
                    items.add(item);
                }

                dbCur.moveToNext();
            }
        } finally {
            dbCur.close();
        }

        // Reorder items & set positions
        items.remove(service.position);
        items.add(newPos, service);

        // Positions are renumbered densely, so gaps left by earlier deletes disappear.
        int pos = 0;
        for (EpgItem item : items) {
            item.position = pos;
            pos++;
        }

        int bouquetPosition = list.position;

        // Update the services in the database
        if (items.size() > 0) {
            database.beginTransactionNonExclusive();
            // Profile 0 is stored as a NULL pid and every other profile by its number. All profile
            // filters in this class follow that rule.
            String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
            sqlWhere += " AND bqid = " + bouquetPosition;

            database.delete("services", sqlWhere, null);

            ArrayList<ContentValues> values = new ArrayList<ContentValues>();

            for (EpgItem item : items) {
                ContentValues val = new ContentValues();
                val.put("bqid", bouquetPosition);
                val.put("pos", item.position);
                val.put("altserviceref", item.altServiceRef);
                val.put("servicename", item.description);
                val.put("bouquet", item.bouquetName);
                val.put("serviceref", item.getServiceRef());

                // Leaving pid unset for profile 0 keeps the row NULL, so it matches the "pid IS
                // NULL" filters.
                if (pid != 0) {
                    val.put("pid", pid);
                }

                values.add(val);
            }

            for (ContentValues val : values) {
                database.insert("services", null, val);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Upcoming enabled timers matching a title. partial matches the title anywhere, otherwise only
     * as a prefix. considerDesc also searches both description columns with a contains match.
     */
    public Cursor queryTimersByFilter(String title, boolean partial, boolean considerDesc,
                                      boolean usePhrases, int sortBy) {
        b formatter = getDateTimeFormat();

        Date date = new Date();
        String time = formatter.a_4.f(date);

        title = escapeSql(title);
        String conPrefix = "Autotimer:";

        String like = " LIKE \"%" + title + "%\"";
        if (!partial) {
            like = " LIKE \"" + title + "%\"";
        }

        StringBuilder where = new StringBuilder();
        // A title starting with "Autotimer:" selects timers of that autotimer by exact name.
        // Example: "Autotimer:News" matches autotimer="News".
        if (title == null || !title.startsWith(conPrefix)) {
            where.append("disabled = 0 ");
            where.append(" AND end > \"" + time + "\" ");
            where.append(" AND (title" + like + " ");
            if (considerDesc) {
                where.append(" OR description LIKE \"%" + title + "%\"");
                where.append(" OR description_extended LIKE \"%" + title + "%\" ");
            }
            where.append(")");
        } else {
            where.append("disabled = 0 ");
            where.append(" AND end > \"" + time + "\" ");
            where.append(" AND autotimer=\"" + title.replace(conPrefix, "") + "\" ");
        }

        // sortBy 1..5 picks the order, and any other value sorts by start ascending.
        String orderBy = "start";
        if (sortBy == 1) {
            orderBy = "start DESC";
        } else if (sortBy == 2) {
            orderBy = "title,start";
        } else if (sortBy == 3) {
            orderBy = "title DESC,start";
        } else if (sortBy == 4) {
            orderBy = "servicename,start";
        } else if (sortBy == 5) {
            orderBy = "servicename DESC,start";
        }

        String groupBy = null;
        // Grouping by title returns one row per distinct title.
        if (usePhrases) {
            groupBy = "title";
        }

        return database.query("timer", null, where.toString(), null, groupBy, null, orderBy);
    }

    /**
     * Nulls every static cache, including the channel names and day count. The fields are static,
     * so this affects all helper instances.
     */
    public void clearCaches() {
        shortDateFormat = null;
        cachedHelperL = null;
        longDateFormat = null;
        cachedHelperK = null;
        cachedHelperM = null;
        cachedHelperN = null;
        cachedHelperO = null;
        endTimeFormat = null;
        cachedHelperQ = null;
        cachedHelperR = null;
        cachedHelperS = null;
        cachedHelperU = null;
        cachedHelperV = null;
        cachedHelperW = null;
        cachedHelperX = null;
        cachedHelperY = null;
        cachedHelperZ = null;
        formatCacheA = null;
        dateFormatB = null;
        dateTimeFormatT = null;
        cachedChannelNames = null;
        cachedDays = null;
    }

    /**
     * Returns the pos of the first bouquet, in cursor order, whose unescaped title starts with
     * "Radio:", or -1 if none does.
     */
    public int findRadioPosition(int profileId) {
        Cursor cursor = getBouquetsCursor(profileId);
        try {
            cursor.moveToFirst();
            // Check each bouquet
            while (!cursor.isAfterLast()) {
                AppSettings.getInstanceWithContext(context).getMaxServices();
                new ArrayList<>();
                new ArrayList<>();
                new ArrayList<>();

                // Set up the entries to get from the cursor
                int positionColumn = cursor.getColumnIndex("pos");
                int posTitle = cursor.getColumnIndex("title");

                // Parse each entry
                int mPos = cursor.getInt(positionColumn);
                String mTitle = Program.unescapeHtml(cursor.getString(posTitle));

                boolean isRadio = mTitle.startsWith("Radio:");
                if (isRadio) {
                    return mPos;
                }

                // Continue to the next bouquet
                cursor.moveToNext();
            }

            // No radio bouquet found.
            return -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Without append, every autotimer row is deleted, with no profile filter, before the new ones
     * are inserted. Links are updated only after the transaction has ended.
     */
    public void saveAutotimers(List<SearchCriteria> criteria, boolean append, int pid) {
        database.beginTransactionNonExclusive();
        if (!append) {
            // Clear existing autotimers
            database.delete("autotimer", null, null);
        }

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        for (SearchCriteria search : criteria) {
            ContentValues val = new ContentValues();
            fillTimerValues(search, val, pid);
            values.add(val);
        }

        // Copy values into the database
        for (ContentValues val : values) {
            database.insert("autotimer", null, val);
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        updateAutotimerLinks();
    }

    /**
     * Removes bouquets and services belonging to the groups of IPTV list list, in one transaction.
     * The iptv_groups rows themselves stay. A null list yields "listid = null", which matches no
     * rows.
     */
    public void deleteIptvGroupEntries(Integer list) {
        database.beginTransactionNonExclusive();
        String sqlWhere = "bouquetid IN (SELECT groupid FROM iptv_groups WHERE listid = " + list + ")";
        int rowsAffected = database.delete("bouquets", sqlWhere, null);
        AppSettings.log("Removed bouquet entries with list id " + list + " Result: " + rowsAffected, false,
                false, false);

        sqlWhere = "bqid IN (SELECT groupid FROM iptv_groups WHERE listid = " + list + ")";
        rowsAffected = database.delete("services", sqlWhere, null);
        AppSettings.log("Removed service entries with list id " + list + " Result: " + rowsAffected, false,
                false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Maps a key to the names of all enabled channels sharing it, hence a list per key. tvgNames
     * keys by tvg_id and skips channels with a blank one. Otherwise tvg_name is used, falling back
     * to the channel name. Keys are not trimmed, so "ABC " and "ABC" are separate entries.
     */
    public Map<String, List<String>> getIptvChannelNames(boolean tvgNames) {
        Map<String, List<String>> channelNames = new HashMap<String, List<String>>();

        Cursor channelMapCursor = database.query("iptv_channels", null, "enabled = 1", null, null, null, null);
        try {
            channelMapCursor.moveToFirst();
            // Check each channel
            while (!channelMapCursor.isAfterLast()) {
                // Set up the entries to get from the cursor
                int nameColumn = channelMapCursor.getColumnIndex("name");

                int keyColumn;
                if (tvgNames) {
                    keyColumn = channelMapCursor.getColumnIndex("tvg_id");
                } else {
                    keyColumn = channelMapCursor.getColumnIndex("tvg_name");
                }

                // Parse each entry
                String name = channelMapCursor.getString(nameColumn);
                String key = channelMapCursor.getString(keyColumn);

                if (!tvgNames && (key == null || key.trim().length() == 0)) {
                    // Use the channel name as a fallback
                    key = name;
                }

                if (key != null && key.trim().length() > 0) {
                    if (!channelNames.containsKey(key)) {
                        channelNames.put(key, new ArrayList<String>());
                    }

                    channelNames.get(key).add(name);
                }

                // Continue to the next channel
                channelMapCursor.moveToNext();
            }

        } finally {
            if (!channelMapCursor.isClosed()) {
                channelMapCursor.close();
            }
        }

        channelNames.size();

        return channelNames;
    }

    public synchronized void saveBouquetsAndServices(List<ServiceList> bouquets, int pid) {
        writeBouquetsAndServices(bouquets, pid, false, false);
    }

    /**
     * Returns true only if some movie had a cover. The cover table is emptied either way.
     */
    public boolean clearMovieCovers() {
        boolean hasChanges = false;

        // Delete the entries in the cover + movies tables
        String[] columns = new String[] { "cover" };
        String selection = "cover IS NOT NULL";
        Cursor cursor = database.query("movies", columns, selection, null, null, null, null);
        try {
            int rows = cursor.getCount();
            hasChanges = rows > 0;

            if (hasChanges) {
                database.beginTransactionNonExclusive();
                // Remove in movies table
                ContentValues val = new ContentValues();
                val.putNull("cover");

                database.update("movies", val, null, null);
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } finally {
            cursor.close();
        }

        database.delete("cover", null, null);

        return hasChanges;
    }

    /**
     * A null groupId loads all groups ordered by pos. Group columns are carried in Profile fields:
     * port holds groupid, codec holds pos, timeout holds listid and locked holds enabled.
     */
    public List<Profile> getIptvGroups(Integer serverId, Integer groupId, boolean getChannels) {
        String debugMessage = "getIPTVGroups Start " + null + "/" + groupId;

        String sqlWhere = groupId != null ? "groupid = " + groupId : null;
        ArrayList<Profile> groups = new ArrayList<Profile>();

        Cursor groupCursor = database.query("iptv_groups", null, sqlWhere, null, null, null, "pos");
        try {
            // Check each group
            groupCursor.moveToFirst();
            while (!groupCursor.isAfterLast()) {
                Profile group = new Profile();
                group.port = groupCursor.getInt(groupCursor.getColumnIndex("groupid"));
                group.name = groupCursor.getString(groupCursor.getColumnIndex("name"));
                group.codec = groupCursor.getInt(groupCursor.getColumnIndex("pos"));
                group.timeout = groupCursor.getInt(groupCursor.getColumnIndex("listid"));
                group.locked = groupCursor.getInt(groupCursor.getColumnIndex("enabled")) == 1;

                groups.add(group);

                // Continue to the next group
                groupCursor.moveToNext();
            }

        } finally {
            if (!groupCursor.isClosed()) {
                groupCursor.close();
            }
        }

        if (getChannels) {
            for (Profile group : groups) {
                ArrayList<Config> loadedChannels = new ArrayList<Config>();

                Integer iptvGroup = group.port;
                String groupSelection;
                String[] selectionArgs;

                if (iptvGroup != null) {
                    groupSelection = "group_id = " + iptvGroup;
                    selectionArgs = null;
                } else {
                    groupSelection = null;
                    selectionArgs = null;
                }

                ArrayList<Config> channels = new ArrayList<Config>();
                Cursor channelCursor = database.query("iptv_channels", null, groupSelection, selectionArgs, null,
                        null, "pos");
                try {
                    // Check each channel
                    channelCursor.moveToFirst();
                    while (!channelCursor.isAfterLast()) {
                        // Channel columns are carried in Config fields: maxValue holds group_id,
                        // minValue holds pos, step holds channel_id and defaultValue holds
                        // fav_link.
                        Config channel = new Config();
                        channel.key = channelCursor.getString(channelCursor.getColumnIndex("name"));
                        channel.value = channelCursor.getString(channelCursor.getColumnIndex("tvg_name"));
                        channel.label = channelCursor.getString(channelCursor.getColumnIndex("tvg_id"));
                        channel.hint = channelCursor.getString(channelCursor.getColumnIndex("url"));
                        channel.note = channelCursor.getString(channelCursor.getColumnIndex("piconurl"));
                        channel.required = channelCursor.getInt(channelCursor.getColumnIndex("enabled")) == 1;
                        channel.minValue = channelCursor.getInt(channelCursor.getColumnIndex("pos"));
                        channel.maxValue = channelCursor.getInt(channelCursor.getColumnIndex("group_id"));
                        channel.step = channelCursor.getInt(channelCursor.getColumnIndex("channel_id"));
                        channel.defaultValue = channelCursor.getInt(channelCursor.getColumnIndex("fav_link"));

                        channels.add(channel);

                        // Continue to the next channel
                        channelCursor.moveToNext();
                    }

                } finally {
                    if (!channelCursor.isClosed()) {
                        channelCursor.close();
                    }
                }

                for (Config channel : channels) {
                    if (channel.maxValue.equals(group.port)) {
                        loadedChannels.add(channel);
                    }
                }

                group.options.clear();
                // Options are keyed by channel name, so of several channels with one name the one
                // with the highest pos remains.
                for (Config ch : loadedChannels) {
                    group.options.put(ch.key, ch);
                }
            }
        }

        debugMessage = "getIPTVGroups End " + null + "/" + groupId + "/" + groups.size();
        return groups;
    }

    public List<Account> loadIptvGroups() {
        return getIptvLists(null);
    }

    public void clearBouquetsAndServices() {
        database.beginTransactionNonExclusive();
        database.delete("bouquets", null, null);
        database.delete("services", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Replaces stored bouquets and services of profile pid with the given lists. Unloaded lists
     * are loaded first. An empty list leaves the database untouched, including the delete step.
     */
    public synchronized void writeBouquetsAndServices(List<ServiceList> bouquets, int pid, boolean overwrite,
                                                      boolean isLastBatch) {

        for (ServiceList list : bouquets) {
            if (!list.loaded) {
                list.loadItems();
            }
        }

        if (bouquets.size() > 0) {
            boolean useBouquetIds = AppSettings.getInstanceWithContext(context).useBouquetIds();

            String debugMessage = "saveBouquetsAndServicesToDatabase";
            AppSettings.log(debugMessage, false, false, false);

            database.beginTransactionNonExclusive();
            try {
                String whereClause = null;

                // Remove existing entries of the profile
                if (pid != 0) {
                    whereClause = "pid = " + pid;
                } else {
                    whereClause = "pid IS NULL";
                }

                String serviceWhereClause = whereClause;

                // With overwrite, only bouquets whose id appears in this batch are removed, so
                // rows written by earlier batches survive. Without it, every bouquet and service
                // of the profile is removed.
                if (overwrite) {
                    // Only remove the bouquets received in this batch
                    ArrayList<Integer> bouquetsIds = new ArrayList<Integer>();
                    // Ids are deduplicated so each appears once in the IN list.
                    for (ServiceList list : bouquets) {
                        if (!bouquetsIds.contains(Integer.valueOf(list.id))) {
                            bouquetsIds.add(Integer.valueOf(list.id));
                        }
                    }

                    whereClause = whereClause + " AND bouquetid IN(" + joinIds(bouquetsIds, true) + ")";
                    serviceWhereClause = serviceWhereClause + " AND bqid IN(" + joinIds(bouquetsIds, false)
                            + ")";

                    String logMessage = "saveBouquetsAndServicesToDatabase deleting bqs: "
                            + joinIds(bouquetsIds, false);
                    AppSettings.log(logMessage, false, false, false);
                }

                // Both deletes finish in their own transaction before any row of the batch is
                // inserted.
                int bouquetRows = database.delete("bouquets", whereClause, null);
                int serviceRows = database.delete("services", serviceWhereClause, null);

                String logMessage = "saveBouquetsAndServicesToDatabase deleted bqs " + bouquetRows + " / svcs "
                        + serviceRows;
                logMessage += " SQL: " + whereClause;
                AppSettings.log(logMessage, false, false, false);
            } catch (Exception e) {
                AppSettings.logError("Exception saveBouquetsAndServicesToDatabase", e);
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
            }

            ArrayList<ContentValues> bouquetValues = new ArrayList<ContentValues>();
            ArrayList<ContentValues> serviceValues = new ArrayList<ContentValues>();

            // Overwrite continues numbering after the current maximum so a later batch cannot
            // reuse an earlier _id. Example: a maximum _id of 41 makes the first bouquet 42.
            // Otherwise numbering starts at 0 and id advances once per bouquet.
            int id = 0;
            if (overwrite) {
                id = getMaxValue("_id", "bouquets") + 1;
            }

            int serviceCount = 0;
            int serviceBatchCount = 0;
            for (ServiceList bouquet : bouquets) {
                ContentValues values = new ContentValues();

                int bouquetId = id;
                // With bouquet ids enabled, a non-numeric bouquet.id makes parseInt throw
                // NumberFormatException.
                if (useBouquetIds && bouquet.id != null) {
                    bouquetId = Integer.parseInt(bouquet.id);
                }
                values.put("_id", bouquetId);
                values.put("pos", bouquet.count);
                values.put("bouquetid", bouquet.id);
                values.put("title", bouquet.groupName);

                if (pid != 0) {
                    values.put("pid", pid);
                }

                bouquetValues.add(values);

                int pos = 0;

                for (EpgItem item : bouquet.getShownItems()) {
                    String ref = item.rawUrl;
                    // Services whose reference starts with "1:832:", and those with a null, blank
                    // or "<n/a>" description, are skipped.
                    boolean isDefaultService = ref != null && ref.startsWith("1:832:");
                    boolean isEmptyService = item.description == null || item.description.equals("<n/a>")
                            || item.description.trim().length() == 0;

                    if (isDefaultService || isEmptyService) {
                        // Do not process default dummy services or empty elements
                        continue;
                    }

                    ContentValues svcvals = new ContentValues();
                    // pos counts only kept services, so positions stay contiguous. Example: three
                    // items with the middle one skipped get 0 and 1.
                    svcvals.put("pos", pos);

                    if (useBouquetIds) {
                        svcvals.put("bqid", Integer.parseInt(bouquet.id));
                    } else {
                        svcvals.put("bqid", id);
                    }

                    if (pid != 0) {
                        svcvals.put("pid", pid);
                    }

                    svcvals.put("bouquet", bouquet.groupName);
                    svcvals.put("servicename", item.description);
                    svcvals.put("serviceref", item.getServiceRef());

                    String altRef = item.altServiceRef;
                    if (altRef != null) {
                        // Double quotes in the alternative reference are stored as single quotes.
                        altRef = altRef.replace("\"", "'");
                    }
                    svcvals.put("altserviceref", altRef);
                    svcvals.put("epgurl", item.epgUrl);
                    svcvals.put("svcid", item.svcId);
                    svcvals.put("piconurl", item.piconUrl);

                    serviceValues.add(svcvals);
                    pos++;

                    // Save services in batches
                    serviceBatchCount++;
                    // Services are flushed every 100 rows. The counter is not reset per bouquet,
                    // so a batch can span bouquets. The progress event fires only when isLastBatch
                    // is set.
                    if (serviceBatchCount >= 100) {
                        serviceCount += serviceBatchCount;

                        if (isLastBatch) {
                            AppSettings.getInstanceWithContext(context).firePropertyChange(
                                    "PROGRESS_SAVE_SERVICES", 100);
                        }

                        // Add services
                        insertAll("services", serviceValues);

                        String logMessage = "saveBouquetsAndServicesToDatabase finished svcs " + serviceValues.size();
                        AppSettings.log(logMessage, false, false, false);

                        // Clear collection to start new batch
                        serviceValues.clear();
                        serviceBatchCount = 0;
                    }
                }

                id++;
            }

            // Record any remaining items
            // Add bouquet info
            insertAll("bouquets", bouquetValues);

            // Add services
            insertAll("services", serviceValues);

            // The services total is the flushed batches plus the remainder still in the last
            // batch.
            String logMessage = "saveBouquetsAndServicesToDatabase finished bqs " + bouquetValues.size() + " svcs "
                    + (serviceCount + serviceBatchCount);
            AppSettings.log(logMessage, false, false, false);
        }
    }

    public void clearDefaultServices() {
        database.beginTransactionNonExclusive();
        try {
            database.delete("default_services", null, null);
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * A service is identified by profile, bouquet position and serviceref.
     */
    public void renameService(String serviceRef, int bouquetPosition, String newName, int pid) {
        String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
        sqlWhere += " AND bqid = " + bouquetPosition;
        sqlWhere += " AND serviceref = \"" + escapeSql(serviceRef) + "\"";

        ContentValues val = new ContentValues();
        val.put("servicename", newName);

        database.beginTransactionNonExclusive();
        database.update("services", val, sqlWhere, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Deleting leaves a gap in the pos values of the bouquet.
     */
    public void deleteService(int bouquetPosition, String serviceRef, int pid) {
        String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
        sqlWhere += " AND bqid = " + bouquetPosition;
        sqlWhere += " AND serviceref = \"" + escapeSql(serviceRef) + "\"";

        database.beginTransactionNonExclusive();
        database.delete("services", sqlWhere, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void renameBouquet(String bqid, String newName, int pid) {
        String sqlWhere = pid != 0 ? "pid = " + pid : "pid IS NULL";
        // bouquetid is compared as quoted text.
        sqlWhere += " AND bouquetid = \"" + escapeSql(bqid) + "\"";

        ContentValues val = new ContentValues();
        val.put("title", newName);

        database.beginTransactionNonExclusive();
        database.update("bouquets", val, sqlWhere, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Keeps the file name and moves it into newLoc, adding a trailing slash if missing. Example:
     * "/media/hdd/a.ts" to "/media/usb" gives "/media/usb/a.ts". pid is set to 0 here, not NULL.
     * The new path is returned even when no row matched.
     */
    public String moveMovie(String oldLoc, String newLoc) {
        database.beginTransactionNonExclusive();
        ContentValues val = new ContentValues();
        // A path without "/" gives lastIndexOf -1, so the whole string becomes the file name.
        String filename = oldLoc.substring(oldLoc.lastIndexOf("/") + 1);
        newLoc = newLoc.endsWith("/") ? newLoc : newLoc + "/";
        val.put("file", newLoc + filename);
        val.put("location", newLoc);
        val.put("pid", 0);

        database.update("movies", val, "file = \"" + escapeSql(oldLoc) + "\"", null);
        database.setTransactionSuccessful();
        database.endTransaction();

        return newLoc + filename;
    }

    /**
     * A missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public Program readEventFromCursor(Cursor dbCur) {
        Program event = new Program();
        // current time
        event.channelId = dbCur.getString(dbCur.getColumnIndexOrThrow("currenttime"));
        // title
        event.setChannelName(dbCur.getString(dbCur.getColumnIndexOrThrow("title")));
        // description
        event.setDescription1(dbCur.getString(dbCur.getColumnIndexOrThrow("description")));
        // description ext.
        event.setDescription2(dbCur.getString(dbCur.getColumnIndexOrThrow("description_extended")));
        // event id
        event.id = dbCur.getString(dbCur.getColumnIndexOrThrow("eventid"));

        // next event
        Program next = new Program();
        next.setChannelName(dbCur.getString(dbCur.getColumnIndexOrThrow("nextevent_title")));
        event.linkedProgram = next;

        // set service name
        event.setServiceName(dbCur.getString(dbCur.getColumnIndexOrThrow("servicename")));
        // set service reference
        event.setServiceRef(dbCur.getString(dbCur.getColumnIndexOrThrow("serviceref")));
        // bouquet
        event.line1 = dbCur.getString(dbCur.getColumnIndexOrThrow("bouquet"));

        // Start Date
        try {
            // An empty, null or unparsable start leaves the start time unset instead of failing
            // the whole event.
            Date date = parseDate(dbCur.getString(dbCur.getColumnIndexOrThrow("start")));
            event.setStartTime(date);
        } catch (ParseException fail) {
        }

        event.setDurationMinutes(dbCur.getString(dbCur.getColumnIndexOrThrow("duration")));
        return event;
    }

    /**
     * Null or empty input throws ParseException at offset 0.
     */
    public Date parseDate(String dateStr) throws ParseException {
        if (dateStr != null && dateStr.length() > 0) {
            b formatter = getDateTimeFormat();
            return a.c(dateStr, formatter.a_4.a_4);
        } else {
            throw new ParseException("Null value", 0);
        }
    }

}
