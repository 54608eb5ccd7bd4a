package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.billing.ProfilePreferences;
import app.api.json.handlers.NameValue;
import app.backup.BackupManager;
import app.data.Account;
import app.data.BouquetItem;
import app.data.EpgItem;
import app.data.PathHistory;
import app.data.Program;
import app.data.TimeRange;
import app.enigma2.AppSettings;

import h.a.a.a.d.a;
import h.a.a.a.d.b;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Database queries and writes for EPG events, search results, locations,
// IPTV lists, key/value pairs, movies and default services.
public class DatabaseHelper extends SQLiteOpenHelper {

    public static b longDateFormat = null;
    public static b fullYearDateFormat = null;
    public static b pauseTimeFormat = null;
    public static b endTimeFormat = null;
    public static b dateFormat = null;
    public static b shortDateFormat = null;
    public static b slashDateFormat = null;
    public static b dateTimeFormat = null;
    public static b noYearDateFormat = null;
    public static b timeFormat = null;
    public static Integer cachedDays = null;

    public SQLiteDatabase database;
    public ArrayList<BouquetItem> bouquetList = null;
    public Set<String> cachedValues = new HashSet<>();

    public final Context context;

    public static final String TABLE_LOCATIONS = "locations";

    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_DEFAULT_SERVICES = "default_services";

    private static final String TABLE_SEARCH = "search";

    private static final String TABLE_MOVIES = "movies";

	private static final String DEFAULT_SERVICE_REFERENCE = "serviceref";
	private static final String BASE_COLUMN_SERVICE_REFERENCE =  "serviceref = '";

	public static final String EPG_COLUMN_EVENT_ID = "eventid";
	public static final String EPG_COLUMN_START = "start";
	public static final String EPG_COLUMN_DURATION = "duration";
	public static final String EPG_COLUMN_CURRENT_TIME = "currenttime";
	public static final String EPG_COLUMN_TITLE = "title";
	public static final String EPG_COLUMN_DESCRIPTION = "description";
	public static final String EPG_COLUMN_DESCRIPTION_EXTENDED = "description_extended";
	public static final String EPG_COLUMN_SERVICE_REFERENCE = "serviceref";

	public static final String EPG_COLUMN_NEXT_EVENT = "nextevent";
	public static final String EPG_COLUMN_TIMESTAMP = "timestamp";

	private static final String LOCATIONS_COLUMN_TITLE =  "title";
	private static final String LOCATIONS_COLUMN_ENABLED =  "enabled";
	public static final String LOCATIONS_COLUMN_PID =  "pid";

    private static final String TABLE_IPTV_LIST = "iptv_list";

    public static final String IPTV_LIST_COLUMN_LISTID =  "listid";
    public static final String IPTV_LIST_COLUMN_NAME =  "name";
    public static final String IPTV_LIST_COLUMN_URL =  "url";
    public static final String IPTV_LIST_COLUMN_UPDATE_INTERVAL =  "update_interval";
    public static final String IPTV_LIST_COLUMN_SPLIT_GROUPS =  "split_groups";
    public static final String IPTV_LIST_COLUMN_COMBINE =  "combine";
    public static final String IPTV_LIST_COLUMN_USER =  "user";
    public static final String IPTV_LIST_COLUMN_PASS =  "pass";

    private static final String TABLE_KEYVALUE = "keyvalue";
    private static final String KEYVALUE_COLUMN_KEY =  "key";
    private static final String KEYVALUE_COLUMN_VALUE =  "value";
    private static final String KEYVALUE_COLUMN_TYPE =  "type";

    private static final String TABLE_IPTV_GROUPS = "iptv_groups";
    private static final String TABLE_IPTV_CHANNELS = "iptv_channels";
    private static final String TABLE_IPTV_EPG = "iptv_epg";

    public void deleteOldEvents() {
		ProfilePreferences pref = ProfilePreferences.initialize(context);
        Integer epg_data_days = Integer.valueOf(pref.getStringPref("epg_data_days", "1"));

        // field 5 (Calendar.DATE): go back the configured number of days
        String sqlCondition = new StringBuilder("end").append(" < \"")
				.append(getDateTimeFormat().c(a.a(new Date(), 5, -epg_data_days))).append("\"")
				.toString();

        database.beginTransactionNonExclusive();
        int nbrDeleted = database.delete(TABLE_EVENTS, sqlCondition, null);
		String message = "Deleted old EPG data " + nbrDeleted;
		AppSettings.log(message, false, false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

	public List<Account> getIptvLists(Integer pListId) {
        ArrayList<Account> result = new ArrayList<>();
		String whereId = pListId != null? (IPTV_LIST_COLUMN_LISTID + " = "  + pListId) :null;
        Cursor cursor = database.query(
            TABLE_IPTV_LIST,
			null,
			whereId,
			null, null,
			null,
			"_id");
		try {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {

                Account pref = new Account();
                pref.port = cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_LISTID));
                pref.name = cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_NAME));
                pref.host = cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_URL));
                pref.secure = (cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_SPLIT_GROUPS)) == 1);
                pref.verified = (cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_COMBINE)) != 0);
                pref.retries = cursor.getInt(cursor.getColumnIndex(IPTV_LIST_COLUMN_UPDATE_INTERVAL));
                pref.user = cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_USER));

				try {
					pref.password = BackupManager.decrypt(cursor.getString(cursor.getColumnIndex(IPTV_LIST_COLUMN_PASS)));
				}
				catch (Exception pE) {
				}
                result.add(pref);
                cursor.moveToNext();
            }
        }
		finally {
			if (! cursor.isClosed()) {
				cursor.close();
			}
		}
        return result;
    }

	/**
	 * Clears then saves the default settings of a service: aspect, audio track,
	 * subtitle track, player, hardware decoding and delay.
	 */
	public void saveDefaultService(TimeRange pDefaultService) {
		database.beginTransactionNonExclusive();
		try {
			String whereClause = BASE_COLUMN_SERVICE_REFERENCE + cleanBouquetRef(pDefaultService.serviceRef) + "'";
			database.delete(TABLE_DEFAULT_SERVICES, whereClause, null);

			int aspect = pDefaultService.aspect;
			if ((aspect == 0) || (aspect == -1)) {
				if ((pDefaultService.audio == -1) &&
						(pDefaultService.subtitle == -1) &&
						(pDefaultService.player == null) &&
						(pDefaultService.hw == -1) &&
						(pDefaultService.delay == -1)) {
					//no need to store a "default" in the database, so don't. (Delete is still executed)
					return;
				}
			}

			ContentValues values = new ContentValues();
			values.put(DEFAULT_SERVICE_REFERENCE, pDefaultService.serviceRef);
			values.put("aspect", pDefaultService.aspect);
			values.put("audio", pDefaultService.audio);
			values.put("subtitle", pDefaultService.subtitle);
			values.put("player", pDefaultService.player);
			values.put("hw", pDefaultService.hw);
			values.put("delay", pDefaultService.delay);

			database.insert(TABLE_DEFAULT_SERVICES, null, values);
		}
		finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/*
	 * Removes movies whose path, moved to the given device path, duplicates an existing entry.
	 */
	public void removeDuplicateMovies(String pDevicePath) {
		String pathToReplace = "/media/hdd/movie";

		if (pDevicePath.equals(pathToReplace)) {
			 pathToReplace = "/hdd/movie";
		}

		ArrayList<Integer> toDelete = new ArrayList<>();

		Cursor originalPathCursor = queryMovies(null, 0, null);
		Cursor pathCursor = queryMovies(null, 0, null);
		try {
			originalPathCursor.moveToFirst();

			int colFile =  originalPathCursor.getColumnIndexOrThrow("file");
			int colId =  originalPathCursor.getColumnIndexOrThrow("_id");

			while (! originalPathCursor.isAfterLast()) {
				String origPath = originalPathCursor.getString(colFile);
				if (origPath.startsWith(pathToReplace)) {
					String newPath = origPath.replace(pathToReplace, pDevicePath);
					//search for duplicate

					pathCursor.moveToFirst();
					boolean isDuplicate = false;
					while (! pathCursor.isAfterLast()) {
						String existingPath = pathCursor.getString(colFile);
						if (existingPath != null) {
							if (existingPath.equals(newPath)) {
								isDuplicate = true;
								break;
							}
						}
						pathCursor.moveToNext();
					}
					if (isDuplicate) {
						toDelete.add(originalPathCursor.getInt(colId));
					}
				}
				originalPathCursor.moveToNext();
			}
		}
		finally {
			originalPathCursor.close();
			pathCursor.close();
		}
		try {
			if (toDelete.size() > 0) {
				AppSettings.log("Deleting duplicate movies: " + toDelete.size(), false, false, false);
				database.beginTransactionNonExclusive(); //lock the database while updating
				for (Integer id : toDelete) {
					database.delete(DatabaseHelper.TABLE_MOVIES, "_id" + "=" + id, null);
				}

				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} catch (Exception e) {
			AppSettings.logError("Exception while deleting movies", e);
		}
	}

	public List<NameValue> getKeyValues(String pType) {
        ArrayList<NameValue> result = new ArrayList<>();
        try {
            String typeConstraint = KEYVALUE_COLUMN_TYPE + " = ?";
            Cursor cursor = database.query(
                    TABLE_KEYVALUE,
                    null,
                    typeConstraint,
                    new String[]{String.valueOf(pType)}, null,
                    null, KEYVALUE_COLUMN_VALUE);
            try {
                int keyIndex = cursor.getColumnIndex(KEYVALUE_COLUMN_KEY);
                int valueIndex = cursor.getColumnIndex(KEYVALUE_COLUMN_VALUE);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    NameValue nameVar = new NameValue();
                    nameVar.name = cursor.getString(keyIndex);
                    nameVar.value = cursor.getString(valueIndex);
                    result.add(nameVar);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        catch (Exception pE) {
        }
        return result;
    }

    public void saveSearchEvents(List<Program> searchEvents, String optionalBouquet) {

        database.beginTransactionNonExclusive();
        String bouquetConstraint = optionalBouquet != null?
				new StringBuilder("bouquet = \"").append(escapeSql(optionalBouquet)).append("\"").toString() :
				null;
        database.delete(TABLE_SEARCH, bouquetConstraint, null);

        Date now = new Date();
        ArrayList<ContentValues> valueSets = new ArrayList<>();
        for (Program event : searchEvents) {

            ContentValues values = new ContentValues();
            values.put(EPG_COLUMN_TIMESTAMP, getDateTimeFormat().a_4.f(now));
            values.put(EPG_COLUMN_EVENT_ID, event.title);
            if (event.startTime != null) {
                values.put(EPG_COLUMN_START, getDateTimeFormat().c(event.startTime));
            }
            if (event.endTime != null) {
                values.put("end", getDateTimeFormat().c(event.endTime));
            }
            values.put(EPG_COLUMN_DURATION, event.durationSeconds / 60);
            values.put(EPG_COLUMN_CURRENT_TIME, event.channelId);
            values.put(EPG_COLUMN_TITLE, event.getChannelName());
            values.put(EPG_COLUMN_DESCRIPTION, event.description1);
            values.put(EPG_COLUMN_DESCRIPTION_EXTENDED, event.description2);
            values.put(EPG_COLUMN_SERVICE_REFERENCE, event.getServiceRef());
            values.put("servicename", event.getServiceName());

            if (optionalBouquet != null) {
                values.put("bouquet", optionalBouquet);
            }

			if (event.linkedEvent != null) {
				String linkedEventId = event.linkedEvent.title;
				if ((linkedEventId != null) && (!linkedEventId.equalsIgnoreCase("none"))) {
					try {
						values.put(EPG_COLUMN_NEXT_EVENT,  Integer.parseInt(linkedEventId));
						values.put("nextevent_title", event.getChannelName());
					}
					catch (NumberFormatException pE ) {
					}
				}
			}

			valueSets.add(values);
        }
        for (ContentValues valuePair : valueSets) {
			database.insert(TABLE_SEARCH, null, valuePair);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

	public void deleteEpgData() {
		AppSettings.log("Database delete EPG data", false, false, false);

		database.beginTransactionNonExclusive();
		database.delete(TABLE_EVENTS, null, null);
		database.setTransactionSuccessful();
		database.endTransaction();
		AppSettings.log("Database delete EPG data finished", false, false, false);
	}

	/**
	 * Saves the events of one service after deleting the existing ones as requested,
	 * writing one row per bouquet that contains the service.
	 */
    public void saveEvents(final List<Program> pServiceEvents,
						   EpgItem pService,
						   int pPidCode,
						   final boolean pUseStartTime,
						   final boolean pDeleteListed,
						   final boolean pDeleteAll) {

        List<Program> serviceEvents = pUseStartTime ?
				(pServiceEvents != null ? pServiceEvents : new ArrayList<>()) : pServiceEvents;

        //order by start time
		if (pUseStartTime && (serviceEvents.size() > 0)) {
			Collections.sort(serviceEvents, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					Program ev1 = (Program) o1;
					Program ev2 = (Program) o2;

					return Long.valueOf(ev1.getStartTimeSeconds()).compareTo(ev2.getStartTimeSeconds());
				}
			});
		}

        ProfilePreferences pref = ProfilePreferences.initialize(context);
        Integer epg_data_days = Integer.valueOf(pref.getStringPref("epg_data_days", "1"));

		Date now = new Date();
        String timestamp = getDateTimeFormat().a_4.f(now);

        String serviceRefItem = pService.getServiceRef();

        String sqlCondition = new StringBuilder(EPG_COLUMN_SERVICE_REFERENCE)
				.append("=\"").append(cleanBouquetRef(serviceRefItem))
				.append("\" AND (").append("end").append(" >= \"").append(timestamp)
				.append("\" OR ")
				.append("end").append(" < \"").append(getDateTimeFormat().c(a.a(new Date(), 5, -epg_data_days)))
				.append("\")")
				.toString();

            if (pPidCode == 999) {
                sqlCondition = sqlCondition + " AND pid = 999";
            }
            else
            if ((pPidCode == -1) || (pPidCode == 0)) {
                sqlCondition = (pPidCode == -1)?
						sqlCondition + " AND (pid != 999 OR pid IS NULL)" :
						sqlCondition + " AND (pid IS NULL)";
            }
            else {
                sqlCondition = sqlCondition + " AND (pid = " + pPidCode + ")";
            }

		//remember the start times of events flagged sr = 1, so the flag is kept on rewrite
        ArrayList<String> titles = new ArrayList<>();

		String whereSrTrue = sqlCondition + " AND " + "sr" + " = 1";

		Cursor recordingCursor = database.query(
				TABLE_EVENTS,
				null,
				whereSrTrue,
				null, null, null, null);
		try {
			recordingCursor.moveToFirst();

			while (!recordingCursor.isAfterLast()) {

				String startTime = recordingCursor.getString(recordingCursor.getColumnIndex(EPG_COLUMN_START));
				titles.add(startTime);

				recordingCursor.moveToNext();
			}
		} finally {
			if (recordingCursor != null) recordingCursor.close();
		}

		database.beginTransactionNonExclusive();
		try {
			String deleteCondition;
			if (pDeleteAll) {
				if (pDeleteListed && (serviceEvents.size() > 0)) {
					deleteCondition = sqlCondition + " AND " + EPG_COLUMN_EVENT_ID + " IN (";
					for (int i = 0; i < serviceEvents.size(); i++) {
						deleteCondition += DatabaseUtils.sqlEscapeString(String.valueOf(serviceEvents.get(i).title));
						if (i < serviceEvents.size() - 1) {
							deleteCondition += ",";
						} else if (i % 500 == 0) {
							deleteCondition += ") AND " + EPG_COLUMN_EVENT_ID + " IN (";
						}
					}

					deleteCondition += ")";
					database.delete(TABLE_EVENTS, deleteCondition, null);
				} else
				if (pUseStartTime && (serviceEvents.size() == 1)) {
					deleteCondition = sqlCondition + " AND " + EPG_COLUMN_EVENT_ID + " = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(serviceEvents.get(0).title));
					database.delete(TABLE_EVENTS, deleteCondition, null);
				} else {
					deleteCondition = sqlCondition;
					database.delete(TABLE_EVENTS, deleteCondition, null);
				}
			}
        }
		catch (Exception pE) {
            String message = pE.getMessage();
            AppSettings.log(message, false, false, false);
        }

        Date now2 = new Date();
        HashMap<BouquetItem, Integer> matchingBouquets = new HashMap<>();
		AppSettings settings = AppSettings.getInstanceWithContext(context);
		for (BouquetItem bouquetItem : settings.getBouquets()) {
            int index = bouquetItem.indexOfItem(pService);
            if (index >= 0) {
                matchingBouquets.put(bouquetItem, index);
            }
        }
        ArrayList<ContentValues> valueSets = new ArrayList<>();

        long latestEndTime = 0;
        for (int i = 0; i < serviceEvents.size(); i++) {
            Program event = serviceEvents.get(i);
            ContentValues values = new ContentValues();

			//skip events that end before the previous one ends, trim those that start before it ends
            boolean skipThisEvent = false;

            long startTimeMillis = event.getStartTimeMillis();
            if (startTimeMillis < latestEndTime) {
                long endTimeMillis = event.getEndTimeMillis();
                if (endTimeMillis < latestEndTime) {
                    if (pUseStartTime && (i > 0)) {
                    	event.describe();
						serviceEvents.get(i-1).describe();
					}
                    skipThisEvent = true;
                }
                else {
                    if (pUseStartTime && (i > 0)) {
                    	event.describe();
						serviceEvents.get(i-1).describe();
					}
                    event.startTime = new Date(latestEndTime);
					event.roundedStartTime = event.floorToMinute(event.startTime);

					if ((event.endTime != null) && (event.startTime != null)) {
						event.durationSeconds = (int)((event.endTime.getTime() - event.startTime.getTime()) / 1000);
					}
				}
            }

            if ((event.getStartTimeMillis() == latestEndTime) && (event.getEndTimeMillis() == latestEndTime)) {
				if (pUseStartTime && (i > 0)) {
					event.describe();
					serviceEvents.get(i-1).describe();
				}
                skipThisEvent = true;
            }
            if (! skipThisEvent) {
				values.put(EPG_COLUMN_TIMESTAMP, getDateTimeFormat().a_4.f(now2));

				values.put(EPG_COLUMN_EVENT_ID, event.title);
                if (event.startTime != null) {
                    values.put(EPG_COLUMN_START, getDateTimeFormat().c(event.startTime));
                }
                else {
                	if (pUseStartTime) {
                		event.describe();
					}

				}
                if (event.endTime != null) {
                    values.put("end", getDateTimeFormat().c(event.endTime));
                    latestEndTime = event.getEndTimeMillis();
                }

                values.put(EPG_COLUMN_DURATION, event.durationSeconds / 60);
                values.put(EPG_COLUMN_CURRENT_TIME, event.channelId);
                values.put(EPG_COLUMN_TITLE, event.getChannelName());
                values.put(EPG_COLUMN_DESCRIPTION, event.description1);
                values.put(EPG_COLUMN_DESCRIPTION_EXTENDED, event.description2);
                values.put(EPG_COLUMN_SERVICE_REFERENCE, pService.getServiceRef());
                values.put("servicename", event.getServiceName());

				if (event.sortIndex != null) {
					values.put("genre", event.sortIndex);
				}

				if (pPidCode == 999) {
					values.put(LOCATIONS_COLUMN_PID, 999);
				}
				else
				if (!((pPidCode == -1) || (pPidCode == 0))) {
					values.put(LOCATIONS_COLUMN_PID, pPidCode);
				}

				String eventStartTime = getDateTimeFormat().c(event.startTime);
				if (titles.contains(eventStartTime)) {
					values.put("sr", 1);
				}

			if (i < serviceEvents.size() - 1) {
					Program nextEvent = serviceEvents.get(i + 1);

					String channelId = nextEvent.title;

					if ((channelId != null) && (!channelId.equalsIgnoreCase("none"))) {
						try {
							values.put(EPG_COLUMN_NEXT_EVENT,  Integer.parseInt(channelId));
							values.put("nextevent_title", nextEvent.getChannelName());
						}
						catch (NumberFormatException pE ) {
						}
					}
					else if (channelId == null) {
						values.put("nextevent_title", nextEvent.getChannelName());
					}
				}
            }
			for (BouquetItem bouquetItem : matchingBouquets.keySet()) {
				ContentValues valuePair = new ContentValues(values);
				valuePair.put("sortorder", matchingBouquets.get(bouquetItem));
				valuePair.put("bouquet", bouquetItem.groupName);
				valueSets.add(valuePair);
			}
        }

        String message = "Saved " + valueSets.size() + " events to database for service " + pService.description;

        for (ContentValues valuePair : valueSets) {
			database.insert(TABLE_EVENTS, null, valuePair);
        }

		AppSettings.log(message, false, false, false);

		try {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
		catch (Exception pE) {
            AppSettings.logError("Exception", pE);
        }
    }

    public void clearIptvData(boolean clearEpgScheduleAndDescription) {
        database.beginTransactionNonExclusive(); //lock the database while updating

        database.delete(TABLE_IPTV_LIST, null, null);
        database.delete(TABLE_IPTV_GROUPS, null, null);

        if (clearEpgScheduleAndDescription) {
            database.delete(TABLE_IPTV_EPG, null, null);
        }

        database.delete(TABLE_IPTV_CHANNELS, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public PathHistory getLocations(boolean onlySelected, int pid) {

		String PID_CONSTRAINT = LOCATIONS_COLUMN_PID + " = ";
		String whereClause = (pid != 0)
				? PID_CONSTRAINT + pid
				: LOCATIONS_COLUMN_PID + " IS NULL"
		;
		if (onlySelected) {
			whereClause = whereClause + " AND " + LOCATIONS_COLUMN_ENABLED + " = 1";
		}

		PathHistory result = new PathHistory();

		if (database != null) {
			Cursor locationCursor = database.query(
					TABLE_LOCATIONS,
					null, whereClause, null, null, null, LOCATIONS_COLUMN_TITLE);
			try {
				locationCursor.moveToFirst();
				while (!locationCursor.isAfterLast()) {
					String targetPath = locationCursor.getString(locationCursor.getColumnIndex(LOCATIONS_COLUMN_TITLE));
					targetPath = targetPath.replace("\\", "/");

					if (! targetPath.endsWith("/")) {
						targetPath+="/";
					}

					result.pathHistory.add(targetPath);
					locationCursor.moveToNext();
				}

				if (result.pathHistory.size() > 0) {
					result.updatePathHistory(context);
					result.removeDuplicatePaths(context);
				}
			} finally {
				if (locationCursor != null) {
					locationCursor.close();
				}
			}
		}

        return result;
    }

    public void saveNowEvents(final List<Program> nowEvents, BouquetItem pBouquet, String serviceReference,
							  boolean deletePauseEvents) {

        if (nowEvents.size() > 0) {

            AppSettings.log("saveEventsNowToDatabase " + nowEvents.size() +
					" for bq " + pBouquet.groupName, false, false, false);

			String sqlConditionPream =  "bouquet=\"" + DatabaseHelper.cleanBouquetRef(pBouquet.groupName) + "\"";

			String moviesCriterium = "Movie";

			String sqlConditionDel = moviesCriterium.equalsIgnoreCase(pBouquet.groupName)
					? ("bouquet = '" + pBouquet + "'")
					: sqlConditionPream;

			if (deletePauseEvents) {
				sqlConditionDel = sqlConditionDel + " AND pid = 999";
			}

			String message;

			database.beginTransactionNonExclusive(); //lock the database while updating

			try {
				int deletedEvents = database.delete(TABLE_EVENTS, sqlConditionDel, null);
				message = "saveEventsNowToDatabase deleted " + deletedEvents;
				AppSettings.log(message, false, false, false);
			}
			catch (Exception pE) {
				message = pE.getMessage();
				AppSettings.log(message, false, false, false);
			}

            Date now = new Date();
            ArrayList<ContentValues> valueSets = new ArrayList<>();

			for (int i = 0; i < nowEvents.size(); i++) {

				Program event = nowEvents.get(i);

                ContentValues values = new ContentValues();

				if (deletePauseEvents) {
					values.put(LOCATIONS_COLUMN_PID, 999);
				}

				values.put(EPG_COLUMN_TIMESTAMP, getDateTimeFormat().a_4.f(now));
				values.put(EPG_COLUMN_EVENT_ID, event.title);
                if (event.startTime != null) {
                    values.put(EPG_COLUMN_START, getDateTimeFormat().c(event.startTime));
                }
                if (event.endTime != null) {
                    values.put("end", getDateTimeFormat().c(event.endTime));
                }
                values.put(EPG_COLUMN_DURATION, event.durationSeconds / 60);
                values.put(EPG_COLUMN_CURRENT_TIME, event.channelId);
				if ("none".equalsIgnoreCase(event.getChannelName())) {
					values.put(EPG_COLUMN_TITLE, serviceReference);
				}
				else {
					values.put(EPG_COLUMN_TITLE, event.getChannelName());
				}

                values.put(EPG_COLUMN_DESCRIPTION, event.description1);
				values.put(EPG_COLUMN_DESCRIPTION_EXTENDED, event.description2);
				values.put(EPG_COLUMN_SERVICE_REFERENCE, event.getServiceRef());
				values.put("servicename", event.getServiceName());
				values.put("bouquet", pBouquet.groupName);
				values.put("servicename", event.getServiceName());

				if (event.sortIndex != null) {
					values.put("genre", event.sortIndex);
				}

				if (event.linkedEvent != null) {
					boolean isNone = "none".equalsIgnoreCase(event.linkedEvent.getChannelName());
					if (isNone) {
						values.put("nextevent_title", serviceReference);
					}
					else {
						values.put("nextevent_title", event.linkedEvent.getChannelName());
					}

				}

				String serviceName = event.getServiceName();
				if (! "<n/a>".equals(serviceName)) {
					valueSets.add(values);
				}

            }
            for (ContentValues valuePair : valueSets) {
				database.insert(TABLE_EVENTS, null, valuePair);
            }
            try {
				AppSettings.log("saveEventsNowToDatabase before transaction ", false, false, false);
                database.setTransactionSuccessful();
                database.endTransaction();
				AppSettings.log("Written " + valueSets.size() + " entries to " + pBouquet.groupName, false, false, false);
            } catch (Exception pE) {
                message = "ERROR inserting now and next: " + pE.getMessage();
				AppSettings.log(message, false, false, false);
            }
        }
    }

	public void clearLocations() {
        database.beginTransactionNonExclusive();
        database.delete(TABLE_LOCATIONS, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

	public int getMaxValue(String column, String table) {
		String string = "SELECT MAX(" + column + ") FROM " + table;
		Cursor cursor = database.rawQuery(string, null);
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

}
