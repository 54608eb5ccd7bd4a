package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.tvh.player.R;
import app.enigma2.PlayerContext;
import app.data.Program;
import app.data.Config;
import app.data.PathHistory;
import app.data.Profile;
import app.data.EpgItem;
import app.data.RadioProgram;
import app.data.Account;
import app.data.ServiceList;
import app.billing.Prefs;
import app.backup.BackupManager;

import h.a.a.a.d.b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper
{
  public static b shortDateFormat = null;
  
  public static b cachedHelperO = null;
  public static b cachedHelperL  = null;
  public static b cachedHelperK  = null;
  public static b cachedHelperM   = null;
  public static b cachedHelperS   = null;
  public static b cachedHelperR   = null;
  public static b cachedHelperN   = null;
  public static b cachedHelperX   = null;
  public static b cachedHelperY   = null;
  public static b cachedHelperW   = null;
  public static b cachedHelperZ   = null;
  public static b cachedHelperV   = null;
  public static b cachedHelperU   = null;
  public static b cachedHelperQ   = null;

  public SQLiteDatabase database;
  public ArrayList<ServiceList> serviceLists = null;
  public final Context context;

  public void replaceChannels(List<Config> channels, boolean handleSingleGroup) {
    int listSize = channels.size();

    this.database.beginTransactionNonExclusive();

    String whereClause = "";
    int i;
    if (handleSingleGroup) {
      Set<Integer> groups = new HashSet();
      for (Config channel : channels) {
        Integer g = channel.maxValue;
        if (g != null) {
          groups.add(g);
        }
      }
      whereClause = whereClause + "group_id IN (" + joinIds(new ArrayList(groups), false) + ")";

      // When no channel carries a group id, nothing is deleted.
      if (groups.size() > 0)
        this.database.delete("iptv_channels", whereClause, null);
    }
    else {
      this.database.delete("iptv_channels", null, null);
    }

    // The delete is committed on its own, before any insert runs, so the inserts that follow are
    // not part of this transaction.
    this.database.setTransactionSuccessful();
    this.database.endTransaction();

    List<ContentValues> cvs = new ArrayList<ContentValues>();
    i = 0;
    // Ids are numbered on from the highest channel_id left after the delete. If the maximum is 41,
    // channels without an id get 42, 43 and so on. The id is written back into channel.step so the
    // caller sees it.
    int dbChannelId = getMaxValue("channel_id", "iptv_channels") + 1;
    for (Config channel : channels) {
      ContentValues cv = new ContentValues();
      cv.put("name", escapeSql(channel.key));
      cv.put("tvg_name", escapeSql(channel.value));
      cv.put("tvg_id", escapeSql(channel.label));
      cv.put("enabled", Boolean.valueOf(channel.required));
      cv.put("url", escapeSql(channel.hint));
      cv.put("piconurl", escapeSql(channel.note));
      cv.put("group_id", channel.maxValue);
      cv.put("pos", channel.minValue);
      cv.put("fav_link", channel.defaultValue);
      // channels without an id get the next free one
      Integer channelId;
      if (channel.step != null) {
        channelId = Integer.valueOf(channel.step.intValue());
      }
      else {
        channelId = Integer.valueOf(dbChannelId);
        dbChannelId++;
      }
      cv.put("channel_id", channelId);
      channel.step = channelId;
      cvs.add(cv);

      // Rows are inserted in batches of 100, and progress is reported only for full batches. With
      // 250 channels, events fire at 100 and 200, and the last 50 are inserted below without an
      // event.
      if (cvs.size() >= 100) {
        i += 100;
        PlayerContext.getInstanceWithContext(this.context).firePropertyChange("IPTV_CHANNEL_PROGRESS", i);

        insertAll("iptv_channels", cvs);
        cvs.clear();
      }
    }

    insertAll("iptv_channels", cvs);
  }

  public void deleteLocationsByTitle(List<String> names) {
    this.database.beginTransactionNonExclusive();
    for (String name : names) {
      String whereClause = "title=?";
      whereClause = whereClause + " OR " + "title" + "=?";

      // A location matches whether or not its stored title ends in a backslash, so both "x" and
      // "x\" are removed.
      this.database.delete("locations", whereClause, new String[] { name, name + "\\" });
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Returns serviceRef mapped to description for every requested service that has no row with a
   * non-null picon in the cursor. The name comes from the first EpgItem with that ref. The cursor
   * is moved but left open.
   */
  public final Map<String, String> findServicesWithoutPicon(Cursor result, List<EpgItem> servicesWithDescription)
  {
    Map retServicesWithoutPicon = new HashMap();

    List servicesWithPicon = new ArrayList();

    List<String> listServices = new ArrayList<String>();
    for (EpgItem epgItem : servicesWithDescription) {

      listServices.add(epgItem.getServiceRef());
    }

    int indexServiceRef = result.getColumnIndex("serviceid");
    int indexPicon = result.getColumnIndex("picon");

    result.moveToFirst();
    while (!result.isAfterLast()) {
      String serviceRef = result.getString(indexServiceRef);

      if ((listServices.indexOf(serviceRef) < 0) || (result.getBlob(indexPicon) == null)) {
        result.moveToNext();
      }
      else
      {
        servicesWithPicon.add(serviceRef);

        result.moveToNext();
      }
    }
    for (String service : listServices)
      if (!servicesWithPicon.contains(service)) {
        String serviceName = null;
        for (EpgItem epgItem : servicesWithDescription)
          if (service.equals(epgItem.getServiceRef())) {
            serviceName = epgItem.description;
            break;
          }
        retServicesWithoutPicon.put(service, serviceName);
      }
    return retServicesWithoutPicon;
  }

  public void replaceEpgSources(List<RadioProgram> sources) {
    this.database.beginTransactionNonExclusive();

    this.database.delete("iptv_epg", null, null);

    String url = "";
    Set urls = new HashSet();

    // Walking backwards lets remove(j) run without shifting entries not yet visited. It keeps the
    // last occurrence of each url: [A, B, A] becomes [B, A]. The caller's list is changed in
    // place.
    for (int j = sources.size(); --j >= 0; ) {
      url = ((RadioProgram)sources.get(j)).streamUrl;
      if (urls.contains(url)) {
        PlayerContext.log("Removed duplicate EPG url: " + url, false, false, false);
        sources.remove(j);
      }
      else {
        urls.add(url);
      }
    }
    List<ContentValues> cvs = new ArrayList<ContentValues>();

    for (RadioProgram source : sources) {
      ContentValues cv = new ContentValues();
      cv.put("name", escapeSql(source.stationName));
      cv.put("enabled", Integer.valueOf(source.streaming ? 1 : 0));
      cv.put("url", escapeSql(source.streamUrl));
      cv.put("channelid", source.bitrate);
      cv.put("timezone", (String)null);
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("iptv_epg", null, cv1);
    }

    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public void clearPicons()
  {
    try {
      this.database.delete("picons", null, null);
    }
    catch (Exception e) {
    }
  }

  public Program getMovieByTitle(String title) {
    return getMovieByTitleAndTime(title, null);
  }

  public void replaceGroups(List<Profile> groups, boolean handleSingleList) {
    int listSize = groups.size();

    this.database.beginTransactionNonExclusive();

    String whereClause = "";
    if (handleSingleList) {
      List listIds = new ArrayList();
      for (Profile group : groups) {
        Integer id = group.port;
        if (id != null) {
          listIds.add(id);
        }
      }
      // Only the group ids present in the given groups are cleared, and nothing is cleared when
      // none has an id.
      whereClause = whereClause + "groupid IN (" + joinIds(listIds, false) + ")";

      if (listIds.size() > 0)
        this.database.delete("iptv_groups", whereClause, null);
    }
    else {
      this.database.delete("iptv_groups", null, null);
    }

    List<ContentValues> cvs = new ArrayList<ContentValues>();

    for (Profile group : groups) {
      ContentValues cv = new ContentValues();
      cv.put("name", escapeSql(group.name));
      cv.put("enabled", Boolean.valueOf(group.locked));
      cv.put("groupid", group.port);
      // pos falls back to the group id when codec is null.
      cv.put("pos", (group.codec != null ? group.codec : group.port));
      cv.put("listid", group.timeout);
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("iptv_groups", null, cv1);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public void deleteSearchRequest(String title) {
    PlayerContext.log("Deleting search request: " + title, false, false, false);
    this.database.beginTransactionNonExclusive();

    String filter = "title = ?";

    this.database.delete("searchrequests", filter, new String[] { title });

    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public Program getMovieByTitleAndTime(String title, String startTime)
  {
    String selection = "title = ?";

    // startTime is epoch milliseconds as text. Matches fall within one minute either side:
    // 1,000,000 selects times from the formatted 940,000 up to but excluding 1,060,000. The bounds
    // are compared as strings, so stored times must sort as text in time order.
    if ((startTime != null) && (startTime.trim().length() > 0)) {
      selection = selection + " AND time >= \"" + getDateTimeFormatLocal().a(Long.valueOf(startTime).longValue() - 60000L) + "\"";
      selection = selection + " AND " + "time" + " < \"" + getDateTimeFormatLocal().a(Long.valueOf(startTime).longValue() + 60000L) + "\"";
    }

    Cursor c = this.database.query("movies", null, selection, new String[] { title }, null, null, "title,time");
    try
    {
      // With several matches, the first one in title,time order is returned.
      if (c.getCount() > 0) {
        c.moveToFirst();

        Program result = new Program();

        int columnIndex = c.getColumnIndexOrThrow("time");
        try {
          String date = c.getString(columnIndex);
          // If the stored time cannot be parsed, the start time stays unset and the row is still
          // returned.
          result.setStartTime(parseDate(date));
        }
        catch (ParseException ex) {
        }
        result.setChannelName(c.getString(c.getColumnIndexOrThrow("title")));
        result.setDescription1(c.getString(c.getColumnIndexOrThrow("description")));
        result.setDescription2(c.getString(c.getColumnIndexOrThrow("descriptionext")));
        result.linkedProgram = null;

        result.setServiceName(c.getString(c.getColumnIndexOrThrow("servicename")));
        result.setServiceRef(c.getString(c.getColumnIndexOrThrow("serviceref")));
        result.durationSeconds = c.getInt(c.getColumnIndexOrThrow("length"));
        result.updateEndTime();
        result.setBaseUrl(c.getString(c.getColumnIndexOrThrow("location")));
        result.extra = c.getString(c.getColumnIndexOrThrow("file"));
        result.extraInfo = c.getString(c.getColumnIndexOrThrow("servicereffile"));

        result.timestamp = c.getLong(c.getColumnIndexOrThrow("size"));

        result.setPriority(c.getInt(c.getColumnIndexOrThrow("seen")));

        return result;
      }

      // When nothing matches, the result is never null; it is a Program carrying only the title as
      // its channel name.
      Program result = new Program();
      result.setServiceRef(null);
      result.setServiceName(null);
      result.setChannelName(title);
      return result;
    } finally {
      if (c != null)
        c.close();
    }
  }

  public void replaceLists(List<Account> lists, boolean handleSingleList)
  {
    int listSize = lists.size();

    this.database.beginTransactionNonExclusive();

    // In single-list mode, only rows with the first element's listid are removed, so lists must
    // not be empty here.
    if (handleSingleList)
      this.database.delete("iptv_list", "listid = " + ((Account)lists.get(0)).port, null);
    else
      this.database.delete("iptv_list", null, null);
    List<ContentValues> cvs = new ArrayList<ContentValues>();

    for (Account list : lists) {
      ContentValues cv = new ContentValues();
      cv.put("listid", list.port = (list.port != null ? list.port : Integer.valueOf(getMaxValue("listid", "iptv_list") + 1)));
      cv.put("name", escapeSql(list.name));
      cv.put("url", escapeSql(list.host));
      cv.put("update_interval", Integer.valueOf(list.retries));
      cv.put("split_groups", Boolean.valueOf(list.secure));
      cv.put("user", list.user);
      cv.put("combine", Boolean.valueOf(list.verified));
      try
      {
        // If encryption throws, the row is stored without a pass column.
        cv.put("pass", BackupManager.encrypt(list.password));
      }
      catch (Exception ex) {
      }
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("iptv_list", null, cv1);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public void deleteTimer(Program program) {
    // A timer matches on title, the formatted start, the service name and the active-profile
    // filter.
    String deletePrograms = "title IN(?) AND " + "start" + " IN (\"" + getDateTimeFormat().c(program.startTime) + "\") AND " + "servicename" + " = ?" + buildSettingsFilter(true, false);

    this.database.beginTransactionNonExclusive();

    // A failed delete is only logged, and the transaction is still marked successful.
    try {
      this.database.delete("timer", deletePrograms, new String[] { program.getChannelName(), program.getServiceName() });
    }
    catch (Exception ex)
    {
      PlayerContext.log(ex.getMessage(), false, false, false);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public Program getNowPlayingServiceEvent(String bouquetRef, String bouquetName, String channelNameOld)
  {
    Program result = null;

    try {
      b formatter = getDateTimeFormatLocal();
      Date startDate = new Date();
      String timeString = formatter.a_4.f(startDate);

      // The query picks events running now (start <= now < end) or events without a start. Rows
      // whose title is the literal asterisk string are excluded, and results are grouped by
      // eventid and ordered by _id.
      String selection = "serviceref IN (?) AND ((start <= \"" + timeString + "\" AND " + "end" + " > \"" + timeString + "\") " + "OR " + "start" + " IS NULL) AND " + "title" + " !=\"*****\" ";

      Cursor c = this.database.query("events", null, selection, new String[] { cleanBouquetRef(bouquetRef) }, "eventid", null, "_id");
      try
      {
        PlayerContext.log("SQL Count: " + c.getCount(), false, false, false);
        if (c.getCount() > 0) {
          c.moveToFirst();
          String title = c.getString(c.getColumnIndexOrThrow("title"));
          // skip events without a title or with the previously shown title
          while (((title == null) || (title.equals(channelNameOld))) && !c.isAfterLast()) {
            c.moveToNext();

            if (!c.isAfterLast())
              title = c.getString(c.getColumnIndexOrThrow("title"));
          }
          if (!c.isAfterLast())
          {
            result = new Program();

            result.channelId = c.getString(c.getColumnIndexOrThrow("currenttime"));

            result.setChannelName(c.getString(c.getColumnIndexOrThrow("title")));
            result.setDescription1(c.getString(c.getColumnIndexOrThrow("description")));
            result.setDescription2(c.getString(c.getColumnIndexOrThrow("description_extended")));

            result.title = c.getString(c.getColumnIndexOrThrow("eventid"));

            Program linkedProgram = new Program();
            linkedProgram.setChannelName(c.getString(c.getColumnIndexOrThrow("nextevent_title")));
            result.linkedProgram = linkedProgram;

            result.setServiceName(c.getString(c.getColumnIndexOrThrow("servicename")));
            result.setServiceRef(c.getString(c.getColumnIndexOrThrow("serviceref")));
            result.line1 = c.getString(c.getColumnIndexOrThrow("bouquet"));

            int columnIndex = c.getColumnIndexOrThrow("start");
            try {
              String startTime = c.getString(columnIndex);
              result.setStartTime(parseDate(startTime));
            }
            catch (ParseException ex) {
            }
            result.setDurationMinutes(c.getString(c.getColumnIndexOrThrow("duration")));
            return result;
          }
        }
        PlayerContext.log("No event found for query: " + selection, false, false, false);
        // A placeholder is returned when no event is found. null is returned only when an
        // exception is caught.
        result = new Program();
        result.serviceRef = bouquetRef;
        // isSeparator is handed serviceName before bouquetName is set on the next line.
        result.radio = Program.isSeparator(bouquetRef, result.serviceName);
        result.setServiceName(bouquetName);
        result.setChannelName(context.getString(R.string.no_details));
      }
      finally {
        if (c != null)
          c.close();
      }
    }
    catch (Exception ex)
    {
      PlayerContext.logError("Exception in getNowPlayingServiceEvent", ex);
      result = null;
    }

    return (result);
  }

  public void saveLocations(PathHistory history, int priority) {
    if ((this.database == null) || (history.pathHistory.size() <= 0))
    {
      return;
    }

    PathHistory oldHistory = getLocations(false, priority);

    List saveLocations = oldHistory.pathHistory;

    List<String> savedLocations = new ArrayList<String>();
    // Paths are normalised to end in "/" before the comparison, so "a" and "a/" count as the same
    // stored location.
    for (String saveLocation : history.pathHistory) {
      if (!saveLocation.endsWith("/")) {
        saveLocation = saveLocation + "/";
      }
      savedLocations.add(saveLocation);
    }

    // Locations already stored for this priority are dropped, iterating backwards so remove(i)
    // does not skip entries.
    for (int i = savedLocations.size() - 1; i >= 0; --i) {
      if (saveLocations.contains(savedLocations.get(i))) {
        savedLocations.remove(i);
      }
    }

    this.database.beginTransactionNonExclusive();

    List<ContentValues> cvs = new ArrayList<ContentValues>();
    int i = 0;

    for (String saveLocation : savedLocations) {
      ContentValues cv = new ContentValues();
      if ((saveLocation != null) && (!saveLocation.endsWith("/"))) {
        saveLocation = saveLocation + "/";
      }
      cv.put("_id", Integer.valueOf(i++));
      cv.put("title", saveLocation);

      cv.put("name", "");
      cv.put("enabled", Integer.valueOf(1));
      // Priority 0 leaves pid unset.
      if (priority != 0)
        cv.put("pid", Integer.valueOf(priority));
      cvs.add(cv);
    }

    for (ContentValues cv1 : cvs) {
      this.database.insert("locations", null, cv1);
    }

    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public void deleteAllTimers() {
    PlayerContext.log("Database delete timer data", false, false, false);
    this.database.beginTransactionNonExclusive();
    this.database.delete("timer", null, null);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
    PlayerContext.log("Database delete timer data finished", false, false, false);
  }

  public Map<String, Bitmap> bitmapCache = new HashMap();
  public Set<String> knownNames = new HashSet();
  public List<String> nameList = new ArrayList();
  public static int defaultLimit = 20;

  /**
   * Lookups use two in-memory caches: knownNames remembers keys with no usable picon, and
   * bitmapCache holds at most defaultLimit decoded bitmaps, evicted oldest-first through nameList.
   * With the limit of 20, storing a 21st picon drops the first key that was added.
   */
  public Bitmap getPicon(String serviceRef, boolean addIconPrefix)
  {
    String cachedName = serviceRef;
    if (addIconPrefix) cachedName = cachedName + "_DARK";

    if (this.knownNames.contains(cachedName)) {
      return null;
    }

    if (this.bitmapCache.containsKey(cachedName)) {
      return (Bitmap)this.bitmapCache.get(cachedName);
    }

    Cursor c = null;
    try {
      String[] cols = { "serviceid", "picon" };

      String selection = "serviceid = ?";
      String[] selectionArgs = { cleanBouquetRef(cachedName) };
      if (addIconPrefix) {
        selection = selection + " OR serviceid = ?";
        selectionArgs = new String[] { cleanBouquetRef(cachedName), cleanBouquetRef(serviceRef) };
      }

      // Both the dark and the plain id can match. Sorting serviceid descending puts the longer id
      // that shares the plain one as its prefix first, so the _DARK row wins as long as cleaning
      // keeps the suffix.
      c = this.database.query("picons", cols, selection, selectionArgs, null, null, "serviceid DESC");

      c.moveToFirst();
      if (!c.isAfterLast()) {
        int index = c.getColumnIndex("picon");
        byte[] raw = c.getBlob(index);
        if (raw != null) {
          if ((this.nameList.size() > 0) && (this.bitmapCache.size() >= defaultLimit))
          {
            this.bitmapCache.remove(this.nameList.get(0));
            this.nameList.remove(0);
          }

          this.bitmapCache.put(cachedName, BitmapFactory.decodeStream(new ByteArrayInputStream(raw)));

          this.nameList.add(cachedName);

          return (Bitmap)this.bitmapCache.get(cachedName);
        }
      }
    } catch (Exception ex) {
    } finally {
      if (c != null)
        c.close();
    }
    // remember services without a picon so they are not looked up again
    this.knownNames.add(cachedName);
    return null;
  }

  /**
   * The bitmap is recycled after it is stored, so the caller must not draw it afterwards.
   */
  public int savePicon(String serviceRef, Bitmap picon)
  {
    return storePicon(serviceRef, picon, true);
  }

  public void deleteExpiredTimers() {
    b sdf = getDateTimeFormat();

    Date startDate = new Date();
    // Only enabled timers whose end lies before now are removed.
    String selection = "disabled = 0  AND " + "end" + " < \"" + sdf.a_4.f(startDate) + "\"";

    this.database.beginTransactionNonExclusive();
    this.database.delete("timer", selection, null);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public final String buildSettingsFilter(boolean b, boolean addAnd) {
    // Restricts queries to the active profile, via buildPidWhere.
    int filterProfile = Prefs.initialize(this.context).getActiveProfileIfOther();
    return buildPidWhere(b, addAnd, filterProfile);
  }

  public int storePicon(String serviceRef, Bitmap picon, boolean updateCache)
  {
    this.database.beginTransaction();
    ContentValues cv = new ContentValues();
    byte[] byteArray = null;
    int iconWidth = 0;
    // A null picon stores a null blob and returns width 0. A recycled bitmap stores an empty byte
    // array with its width.
    if (picon != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (!picon.isRecycled())
        picon.compress(Bitmap.CompressFormat.PNG, 100, bos);
      byteArray = bos.toByteArray();
      iconWidth = picon.getWidth();
    }

    b sdf = getDateTimeFormat();

    Date startDate = new Date();
    cv.put("timestamp", sdf.a_4.f(startDate));

    cv.put("picon", byteArray);
    cv.put("serviceid", serviceRef);

    // This is a plain insert, so earlier rows for the same serviceid are kept.
    this.database.insert("picons", null, cv);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();

    if ((picon != null) && 
      (!picon.isRecycled()) && (updateCache)) {
      picon.recycle();
    }

    // Clearing the negative-cache entry lets the next getPicon for this exact key query the table
    // again.
    this.knownNames.remove(serviceRef);return iconWidth;
  }
}
