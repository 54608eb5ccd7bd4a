/*
 * Connects the app to a TVheadend server through its JSON HTTP API and mirrors the results into
 * the local database. Channel tags become bouquets, and the channel grid fills them. Each group is
 * then sorted on a key made of a zero-padded index and the upper-cased name. EPG events,
 * recordings, timers and storage locations all come through getPagedData, which keeps requesting
 * pages until the server's reported total is reached. Connection settings are read from
 * ProfilePreferences on every call, and the class holds no state of its own apart from the shared
 * instance and request counter it inherits.
 */
package app.enigma2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import de.zenrotec.tvh.player.R;

import app.timer.edit.TimerModel;
import app.data.KeyValue;
import app.data.Group;
import app.data.PathHistory;
import app.data.EpgEvent;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.api.json.handlers.ChannelListHandler;
import app.api.json.handlers.EpgEventListHandler;
import app.api.json.handlers.EventListParser;
import app.api.json.handlers.KeyValueListHandler;
import app.api.json.handlers.MovieListHandler;
import app.api.json.handlers.NameValue;
import app.api.json.handlers.PagedList;
import app.api.json.handlers.StationListHandler;
import app.api.json.handlers.StorageHandler;
import app.api.json.handlers.TextHolder;
import app.api.json.handlers.TimerListHandler;
import app.api.json.handlers.UuidListHandler;
import app.api.json.handlers.VersionInfoHandler;
import app.billing.ProfilePreferences;
import app.database.DatabaseHelper;
import f.a.a.h3.json.BaseJsonParser;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TvheadendProvider extends Enigma2Client {

	/**
	 * A missing app flag is only logged, and a client is returned either way. If the shared
	 * instance holds a client of another type, it is replaced, so the cast on the return line
	 * holds.
	 */
	public static TvheadendProvider getInstance(Context context) {
		if (!AppSettings.getInstanceWithContext(context).autoUpdateEnabled && !AppSettings.getInstanceWithContext(context).build12to17) {
			AppSettings.logError("!!! ERROR !!! no TVHeadend app");
		}
		// A fresh TvheadendProvider is created when there is no instance yet or when the current
		// one is some other Enigma2Client subtype.
		if (instance == null || !(instance instanceof TvheadendProvider)) {
			instance = new TvheadendProvider();
		}

		return (TvheadendProvider) instance;
	}

	@Override
	public void downloadPicons(Map<String, String> inFiles, Context context, int nrChannels, DatabaseHelper database) {
		AppSettings.log("Downloading picons...", false, false, false);
		AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_START", nrChannels);

		Map<String, String> pngList = AppSettings.buildPngMap(AppSettings.getInstanceWithContext(context).loadInternetFileList());

		int count = 0;
		long picWidth = 0;
		for (Map.Entry<String, String> entry:inFiles.entrySet()) {
			// Progress is reported before each entry, so the first event carries 0 and the last
			// carries the number of entries minus one.
			AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_COUNT", count);
			String piconName = entry.getValue();
			String logoName = AppSettings.findLogo(pngList, piconName);
			if (logoName != null) {
				Bitmap bitmap = AppSettings.getInstanceWithContext(context).loadPicon(logoName, false);
				if (bitmap != null) {
					int width = database.savePicon(entry.getKey(), bitmap);
					if (width > picWidth) {
						picWidth = width;
					}
					// requestCount goes up once for each entry whose light picon was saved,
					// whether or not a dark variant follows.
					Enigma2Client.requestCount++;
					bitmap = AppSettings.getInstanceWithContext(context).loadPicon(logoName, true);
					if (bitmap != null) {
						AppSettings.getInstanceWithContext(context).database.storePicon(entry.getKey()+"_DARK", bitmap, true);
					}
				}
			}
			
			count++;
		}

		ProfilePreferences prefs = ProfilePreferences.initialize(context);
		// The stored maximum only grows. For example, with 220 stored, a run whose widest picon is
		// 400 stores 400, while a run that peaks at 100 leaves 220 in place.
		if (picWidth > prefs.getPrefs().getLong(prefs.resolveKey("maxPiconWidth"), 0L)) {
			ProfilePreferences.initialize(context).setLongPref("maxPiconWidth", picWidth);
		}
	}

	@Override
    public void updatePicons(Map<String, String> inFiles, Context context, int nrChannels, DatabaseHelper database) {
		AppSettings.log("Updating picons from receiver... " + inFiles.size(), false, false, false);
		Enigma2Client.requestCount = 0;
		AppSettings.getInstanceWithContext(context).reset();
		List<EpgItem> bouquetEntries = new ArrayList<>();
		List<String> profiles = ProfilePreferences.initialize(context).getProfileKeys();
		for (String key : profiles) {
			AppSettings settings = AppSettings.getInstanceWithContext(context);
			Integer profileId = Integer.valueOf(key);
			List<ServiceList> groups = AppSettings.getInstanceWithContext(settings.context).database.getBouquets(profileId, true, false);
			List<EpgItem> result = new ArrayList<>();
			for(ServiceList group:groups) {
				group.getShownItems();
				for (EpgItem item : group.shownItems) {
					result.add(item);
				}
			}
			bouquetEntries.addAll(result);
		}

		Map<String, EpgItem> entries = new HashMap<>();
		for(EpgItem item : bouquetEntries) {
			// When profiles share a service ref, the item met last overwrites the earlier ones in
			// the index.
			entries.put(item.getServiceRef(), item);
		}

		List<EpgItem> result = new ArrayList<>();
		for(String key:inFiles.keySet()) {
			EpgItem entry = entries.get(key);
			// A key with no bouquet item adds null here, and the download loop skips those nulls.
			result.add(entry);
		}

		AppSettings.getInstanceWithContext(context).reset();
		if (AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
			AppSettings.log("Using XXHDPI picons if available", false, false, false);
		}
		AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_START", nrChannels);

		// Remove the existing picons unless only missing ones should be loaded
		ProfilePreferences missingPrefs = ProfilePreferences.initialize(context);
		// The default is true, so existing picons are cleared only when only_missingpicons has
		// been explicitly turned off.
		if(missingPrefs.getPrefs().getBoolean(missingPrefs.resolveKey("only_missingpicons"), true) == false) {
			database.clearPicons();
		}
		
		List<String> picList = new ArrayList<>();

		// Each run drops the stored maximum picon width, and downloadPicons is the method that
		// writes it again.
		ProfilePreferences.initialize(context).removePref("maxPiconWidth");

		ProfilePreferences httpsPrefs = ProfilePreferences.getInstance();
		boolean https = httpsPrefs.getPrefs().getBoolean(httpsPrefs.resolveKey("check_https_internal"), false);
		String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
		String password = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
		String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
		String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");
		String baseUrl = https ? "https://" : "http://";
		if (user != null && user.length() > 0) {
			baseUrl = baseUrl + user + ":" + password + "@";
		}
		baseUrl = baseUrl + host + ":" + port + "/";
		// Same address without credentials, used for logging
		String logUrl = (https ? "https://" : "http://") + host + ":" + port + "/";

		ProfilePreferences downloadPrefs = ProfilePreferences.initialize(context);
		boolean downloadPicons = downloadPrefs.getPrefs().getBoolean(downloadPrefs.resolveKey("download_picons"), true);

		int count = 0;
		for (EpgItem entry:result) {
			if (entry != null) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_COUNT", count);
				String key = entry.getServiceRef();
				Bitmap piconBitmap = null;
				String logoName = entry.piconUrl;
				try {
					if (logoName != null && logoName.length() > 0) {
						if (logoName.startsWith("http")) {
							AppSettings.log("Loading picon TVH " + logoName, false, false, false);
						} else {
							AppSettings.log("Loading picon TVH ImageCache" + logUrl + logoName.replace("picon://", ""), false, false, false);
						}
						String user2 = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
						String password2 = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
						HttpURLConnection urlConnection;
						if (logoName.startsWith("http")) {
							urlConnection = openHttpConnection(logoName, "", null, false, false, null, null, false, 5000, 6 * 60 * 60 * 1000);
						} else {
							// Authentication is requested only when the stored user name is not
							// empty.
							urlConnection = openHttpConnection(baseUrl, logoName.replace("picon://", ""), null, false, user2.length() > 0, user2, password2, false, 5000, 6 * 60 * 60 * 1000);
						}
						AppSettings.log("Response: " + urlConnection.getResponseCode(), false, false, false);
						InputStream bis = urlConnection.getInputStream();
						// The stream is closed and the connection disconnected even when decoding
						// throws.
						try {
							piconBitmap = BitmapFactory.decodeStream(bis);
						} finally {
							bis.close();
							urlConnection.disconnect();
						}
					}
				} catch (Exception e) {
					AppSettings.logError("Exception loading picon", e);
					piconBitmap = null;
				}

				if (piconBitmap != null) {

					picList.add(entry.getServiceRef());
					database.savePicon(entry.getServiceRef(), piconBitmap);

					Enigma2Client.requestCount++;
				}
				// count goes up only for entries that were found, so progress tracks matched
				// channels rather than inFiles keys.
				count++;
			}
		}
	}

	// Automatic recordings
	@Override
	public List<?> getTimers() {
		// Fetches the automatic-recording rules without the default connection parameters.
		return getPagedData("/api/dvr/autorec/grid", new TimerListHandler(), false);
	}

	@Override
	public List<ServiceList> getBouquets(Context context, boolean onlyTv) {
		List<ServiceList> bouquets = getBouquetsWithoutServices(context, onlyTv);

		try {
			if (bouquets != null) {
				List<EpgItem> channels = (List<EpgItem>) getPagedData("/api/channel/grid", new StationListHandler(bouquets), false);
				ProfilePreferences prefs = ProfilePreferences.getInstance();
				boolean add = prefs.getPrefs().getBoolean(prefs.resolveKey("use_all_channels"), false);
				if (add) {
					// Group holding all channels
					ServiceList allChannels = new ServiceList(10000);
					allChannels.setChannelName(context.getString(R.string.autotimer_no_services));
					allChannels.serviceRef = "ALL";
					allChannels.channelTag = "ALL";
					List<EpgItem> services = new ArrayList<>();
					for (EpgItem service : channels) {
						// Channels with sortIndex 0 are held back so they can be numbered after
						// all the channels that already have an index.
						if (service.sortIndex == 0) {
							services.add(service);
						} else {
							allChannels.addItem(service);
						}
					}

					if (services.size() > 0) {
						// Numbering goes on after the existing items. For example, with 3 numbered
						// channels and 2 unnumbered ones, the unnumbered ones get sortIndex 4 and
						// 5.
						int count = allChannels.getShownItems().size() + 1;
						for (EpgItem service : services) {
							service.sortIndex = count;
							allChannels.addItem(service);
							count++;
						}
					}

					bouquets.add(0, allChannels);
				}
			}

			for (ServiceList group : bouquets) {
				// The loop runs backwards so that removing an item does not shift the indices
				// still to be visited.
				for (int i = group.getShownItems().size() - 1; i >= 0; i--) {
					EpgItem service = group.getShownItems().get(i);
					if (".".equals(service.description)) {
						group.getShownItems().remove(i);
					}
				}
			}
			for (int i = bouquets.size() - 1; i >= 0; i--) {
				ServiceList service = bouquets.get(i);
				if (service.getShownItems().size() == 0) {
					bouquets.remove(i);
				}
			}

			// Sorting the channels in the bouquet
			for (ServiceList group : bouquets) {
				LinkedHashMap<String, EpgItem> bouquetMap = new LinkedHashMap<>();
				List<String> entryKeys = new ArrayList<>();
				for (EpgItem item : group.getShownItems()) {
					// Channels with visible unset are left out of the rebuilt list entirely.
					if (!item.visible) {
						continue;
					}
					bouquetMap.put(item.description.toUpperCase(), item);
					// The five-digit padding makes string order match numeric order. For example,
					// index 7 and name "ard" give "00007_SORT#ARD", and substring(11) later takes
					// off the 5 digits plus the 6-character "_SORT#" to get "ARD" back.
					entryKeys.add(String.format("%05d", item.sortIndex) + "_SORT#" + item.description.toUpperCase());
				}
				Collections.sort(entryKeys);
				List<EpgItem> bouquetList = new ArrayList<EpgItem>();
				for (String item : entryKeys) {
					bouquetList.add(bouquetMap.get(item.substring(11).toUpperCase()));
				}
				group.setItems(bouquetList);
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getBouquets", e);
		}

		// Add "Now" events
		Calendar cal = GregorianCalendar.getInstance();
		// The range runs from midnight today, local time, to midnight the following day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date start = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		Date end = cal.getTime();
		for (ServiceList group : bouquets) {
			List<Program> nowEvents = new ArrayList<>();
			for (EpgItem service : group.getShownItems()) {
				Program nowEvent = new Program();
				// Each channel gets one placeholder program that spans the whole day. The title is
				// a fixed marker, and the channel's ref and description are copied into it.
				nowEvent.setChannelName("*****");
				nowEvent.setServiceRef(service.getServiceRef());
				nowEvent.setServiceName(service.description);
				nowEvent.setStartTime(start);
				nowEvent.setEndTime(end);
				nowEvents.add(nowEvent);
			}
			// The placeholders are saved per group, together with a "no details" text taken from
			// resources.
			AppSettings.getInstanceWithContext(context).database.saveNowEvents(nowEvents, group, context.getString(R.string.no_details), AppSettings.getInstanceWithContext(context).dreamPlayerAlt || AppSettings.getInstanceWithContext(context).autoUpdateEnabled);
		}

		return bouquets;
	}

	@Override
	public List<ServiceList> getBouquetsWithoutServices(Context context, boolean onlyTv) {
		List<ServiceList> bouquets = null;
		try {
			bouquets = (List) getPagedData("/api/channeltag/grid", new ChannelListHandler(), false);
			// Sorting the bouquets
			LinkedHashMap<String, ServiceList> bouquetMap = new LinkedHashMap<>();
			List<String> entryKeys = new ArrayList<>();
			for (ServiceList item : bouquets) {
				if (!item.visible) {
					continue;
				}
				bouquetMap.put(item.groupName.toUpperCase(), item);
				// For example, count 2 and name "News" give the key "00002_SORT#NEWS". Two tags
				// with the same upper-case name share one map slot, so both keys resolve to the
				// item put there last.
				entryKeys.add(String.format("%05d", item.count) + "_SORT#" + item.groupName.toUpperCase());
			}
			// The list is cleared and refilled in key order, so the caller gets back the same list
			// object, now sorted.
			bouquets.clear();
			Collections.sort(entryKeys);
			for (String item : entryKeys) {
				bouquets.add(bouquetMap.get(item.substring(11)));
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getBouquetsWithoutServices", e);
		}

		return bouquets;
	}

	@Override
	public Group getDeviceAbout() {
		TextHolder serverHolder = getServerInfo();

		if (serverHolder != null) {
			Group channel = new Group();
			KeyValue pair = new KeyValue();
			// A reachable server yields a group holding one empty pair, with the API version as its
			// code; an unreachable one yields null.
			channel.pairs.add(pair);
			channel.code = serverHolder.text;

			return channel;
		} else {
			return null;
		}
	}

	@Override
	public ServerInfo requestDeviceInfo(boolean https, String user, String password, String host, String port) {
		return loadDeviceInfo();
	}

	@Override
	public ServerInfo loadDeviceInfo() {
		TextHolder versionHolder = getServerInfo();

		if (versionHolder != null) {
			ServerInfo status = new ServerInfo();
			status.ip = versionHolder.text;

			return status;
		} else {
			return null;
		}
	}

	@Override
	public List<Program> getEventList(EpgItem entry, boolean b, boolean b1) {
		return (List<Program>) getPagedData("/api/epg/events/grid?channel=" + urlEncode(entry.getServiceRef()), new EpgEventListHandler(), false);
	}

	@Override
	public List<Program> getNowNextEvents(ServiceList group) {
		List<Program> events = (List) getPagedData("/api/epg/events/grid?channelTag=" + urlEncode(group.channelTag) + "&mode=now", new EpgEventListHandler(), true);

		// Removing dummy entries
		for (int i = events.size() - 1; i >= 0; i--) {
			if (!events.get(i).isAiring()) {
				events.remove(i);
			}
		}
		
		// Sort events same as services
		List<Program> result = new ArrayList<>();
		for(EpgItem service:group.getShownItems()) {
			for(Program event:events) {
				if (event.getServiceRef().equals(service.getServiceRef())) {
					result.add(event);
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Collects every page of a grid endpoint into one list, using the handler to parse each page.
	 * With appendDefault set, each request carries the stored host, credentials and session token.
	 * Otherwise the request goes through requestBouquets with only the URL and the handler. A null
	 * page ends the loop and keeps whatever was collected before it.
	 */
	public final List<?> getPagedData(String url, BaseJsonParser handler, boolean appendDefault) {
		int totalCount = 0;
		int startPage = 0;
		boolean nextPage = true;
		List<Object> result = new ArrayList<>();
		while (nextPage) {
			nextPage = false;
			String extraUrl = "";
			// The paging parameters join an existing query with "&" and otherwise start one with
			// "?". For example, "/api/channel/grid" becomes
			// "/api/channel/grid?limit=10000&start=0".
			if (url.contains("?")) {
				extraUrl = "&";
			} else {
				extraUrl = "?";
			}
			extraUrl = extraUrl + "limit=10000&start=" + startPage;
			AppSettings.log("Getting paged data from " + url + extraUrl, false, false, false);
			PagedList pagedList = null;
			if (appendDefault) {
				ProfilePreferences httpsPrefs = ProfilePreferences.getInstance();
				boolean https = httpsPrefs.getPrefs().getBoolean(httpsPrefs.resolveKey("check_https_internal"), false);
				String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
				String password = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
				String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
				String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");
				ProfilePreferences authPrefs = ProfilePreferences.getInstance();
				boolean use_authentication = authPrefs.getPrefs().getBoolean(authPrefs.resolveKey("check_useauthentication_internal"), false);
				String session = ProfilePreferences.getInstance().getStringPref("session_token", "");
				pagedList = (PagedList) fetch(url + extraUrl, null, https, user, password, host, port, handler, use_authentication, session, 5000, 90000);
			} else {
				pagedList = (PagedList) requestBouquets(url + extraUrl, handler);
			}
			if (pagedList != null) {
				result.addAll(pagedList);
				// The next start is the previous start plus the page size. For example, a 3-item
				// page with total 3 gives start 3, and since 3 is not greater than 3, paging stops.
				// A 10000-item page with total 25000 gives start 10000 and another request.
				startPage = startPage + pagedList.size();
				totalCount = pagedList.total;
				if (totalCount > startPage) {
					nextPage = true;
				}
				AppSettings.log("Paging total count: " + pagedList.total, false, false, false);
			}
		}

		AppSettings.log("Paging result: " + result.size(), false, false, false);
		return result;
	}

	/**
	 * Returns the folder part of a file path. If the file name starts with the name of its own
	 * folder followed by "-" or ".", the path is cut back to before that folder. s must contain
	 * "/", or the first substring call throws.
	 */
	public final String getMovieLocation(String s) {
		String result = s.substring(0, s.lastIndexOf("/"));
		String title = s.substring(s.lastIndexOf("/") + 1);
		String last = null;
		if (result.contains("/")) {
			last = result.substring(result.lastIndexOf("/") + 1);
		}

		// For example, "/rec/News/News-1.ts" gives the folder "/rec/News", the title "News-1.ts"
		// and last set to "News", so the result becomes "/rec/". "/rec/Show/ep.ts" stays
		// "/rec/Show".
		if (last != null && result.contains(last) && (title.contains(last + "-") || title.contains(last + "."))) {
			// indexOf finds the first place the folder name occurs, so the cut happens at that
			// first match.
			result = result.substring(0, result.indexOf(last));
		}
		return result;
	}

	@Nullable
	public List<EpgEvent> getMovies(String parentPath, String endpoint) {
		List<EpgEvent> events = null;
		try {
			events = (List<EpgEvent>) getPagedData(endpoint, new MovieListHandler(), true);

			// Filter out movies not in requested path
			for (int i = events.size() - 1; i >= 0; i--) {
				EpgEvent event = events.get(i);
				if (event.filePath != null && event.filePath.contains("/")) {
					String eventParent = getMovieLocation(event.filePath);
					if (eventParent != null && eventParent.endsWith("/")) {
						eventParent = eventParent.substring(0, eventParent.length() - 1);
					}
					if (eventParent.equals(parentPath)) {
						event.location = eventParent;
					} else if (parentPath == null) {
						event.location = eventParent;
					} else {
						events.remove(i);
					}
				}
			}
		} catch (Exception e) {
			// On an exception the list is returned as it stands, which can be partly filtered or
			// null.
			AppSettings.logError("Exception in getMovies", e);
		}

		return events;
	}

	@Override
	public PathHistory getLocation() {
		PathHistory result = null;
		try {
			List<String> locationList = (List<String>) getPagedData("/api/dvr/config/grid", new StorageHandler(), false);
			for (String location : locationList) {
				AppSettings.log("Location: " + location, false, false, false);
			}
			// Get other locations from movie list
			result = new PathHistory();
			// parentFolder is null here, so every recording is kept and tagged with its folder.
			List<EpgEvent> movieList = (List) getMovies(null, false);
			for (EpgEvent event : movieList) {
				if (event.location != null && !locationList.contains(event.location)) {
					locationList.add(event.location);
					AppSettings.log("Location (Movie): " + event.location, false, false, false);
				}
			}
			result.pathHistory.addAll(locationList);
		} catch (Exception e) {
			AppSettings.logError("Error getLocations", e);
		}

		// Now remove all locations if not in device anymore
		List<String> missingLocations = new ArrayList<>();
		PathHistory histories = AppSettings.getInstance().database.getLocations(false, 0);
		for (String history : histories.pathHistory) {
			boolean found = false;
			for (String deviceHistory : result.pathHistory) {
				// Every slash is removed before the comparison, so "/rec/" and "/rec" count as the
				// same location.
				if (deviceHistory.replace("/", "").equals(history.replace("/", ""))) {
					found = true;
					break;
				}
			}
			if (!found) {
				AppSettings.log("Missing location: " + history, false, false, false);
				missingLocations.add(history);
			}
		}

		if (missingLocations.size() > 0) {
			AppSettings.getInstance().database.deleteLocationsByTitle(missingLocations);
		}

		// Remove movies whose location no longer exists
		SQLiteDatabase db = AppSettings.getInstance().database.database;
		db.beginTransactionNonExclusive();
		try {
			// A movie is kept when its location is in the table either exactly or with a "/"
			// added. For example, a movie at "/rec" stays if "/rec" or "/rec/" is listed.
			db.delete("movies", "location NOT IN (SELECT DISTINCT(title) FROM locations) AND (location || '/') NOT IN (SELECT DISTINCT(title) FROM locations)", null);
		} catch (Exception e) {
			AppSettings.log(e.getMessage(), false, false, false);
		}
		// The transaction is committed even if the delete threw, because that exception is only
		// logged.
		db.setTransactionSuccessful();
		db.endTransaction();

		DatabaseHelper database = AppSettings.getInstance().database;
		// The DVR configuration enumeration is fetched before the old rows are deleted. The delete
		// and the inserts share one transaction, so the DVRCONFIG rows are replaced as a whole
		// set.
		List<NameValue> services = (List<NameValue>) postRequest("/api/idnode/load", new KeyValueListHandler(), "enum=1&class=dvrconfig");
		db = database.database;
		db.beginTransactionNonExclusive();
		db.delete("keyvalue", "type = 'DVRCONFIG'", null);
		List<ContentValues> customNames = new ArrayList<>();
		for (NameValue service : services) {
			ContentValues values = new ContentValues();
			values.put("type", "DVRCONFIG");
			values.put("key", service.name);
			values.put("value", service.value);
			customNames.add(values);
		}
		for (ContentValues customName : customNames) {
			db.insert("keyvalue", null, customName);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		return result;
	}

	/**
	 * Of the stored settings, only the user name, host and port are passed on, and they appear
	 * only in the log line. Any exception is recorded as the last error and turned into a null
	 * result.
	 */
	public TextHolder getServerInfo() {
		try {
			ProfilePreferences prefs = ProfilePreferences.getInstance();
			boolean https = prefs.getPrefs().getBoolean(prefs.resolveKey("check_https_internal"), false);
			String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
			String password = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
			String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
			String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");

			return requestServerInfo(user, host, port);
		} catch (Exception e) {
			setLastError(e.getMessage());
			setLastErrorInfo(e.getMessage());
			return null;
		}
	}

	@Override
	public PathHistory loadFtpLocations(String url, boolean https, boolean useAuthentication) {
		return getLocation();
	}

	/**
	 * A result is returned only when the server-info response parses to exactly one holder.
	 * Otherwise, including after a logged exception, it is null.
	 */
	public TextHolder requestServerInfo(String user, String host, String port) {
		AppSettings.log("Getting device info: " + host + ":" + port + " Username: " + user, false, false, false);
		TextHolder result = null;
		try {
			List<TextHolder> deviceData = (List<TextHolder>) requestBouquets("/api/serverinfo", new VersionInfoHandler());
			if (deviceData != null && deviceData.size() == 1) {
				result = deviceData.get(0);
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getServerInfo", e);
		}
		return result;
	}

	@Override
	public List<EpgEvent> getMovies(String parentFolder, boolean gridFinished) {
		List<EpgEvent> result = new ArrayList<>();
		if (parentFolder != null && parentFolder.endsWith("/")) {
			parentFolder = parentFolder.substring(0, parentFolder.length()-1);
		}
		List<EpgEvent> recentFiles = getMovies(parentFolder, "/api/dvr/entry/grid_finished");
		if (recentFiles != null) {
			result.addAll(recentFiles);
		}
		// Add upcoming recordings
		List<EpgEvent> upcomingFiles = getMovies(parentFolder, "/api/dvr/entry/grid_upcoming");
		if (upcomingFiles != null) {
			for (EpgEvent upcomingFile:upcomingFiles) {
				if (upcomingFile.filePath != null && upcomingFile.filePath.trim().length() > 0) {
					result.add(upcomingFile);
				}
			}
		}

		// Remove entries without file name and duplicates of other entries
		for (int i = result.size()-1;i>=0;i--) {
			boolean remove = true;
			if (result.get(i).fileName != null) {
				String name = result.get(i).fileName;
				remove = false;
				for (int j=0;j<result.size();j++) {
					if (j != i) {
						if (result.get(j).fileName.equals(name)) {
							remove = true;
							break;
						}
					}
				}
				if (remove) {
					result.remove(i);
				}
			} else {
				result.remove(i);
			}
		}

		return result;
	}

	@Override
	public boolean saveTimer(Program programData, Context context, Program backupProgramData, boolean startTimeChanged, boolean endTimeChanged) {
		programData.resolvePadding();

		AppSettings.log("Add timer "+programData.getChannelName(), false, false, false);
		String body = "";
		NameValue[] details = {
				new NameValue("disp_title", programData.getChannelName()),
				new NameValue("channel", programData.toServiceEntry().getServiceRef()),
				new NameValue("start", String.valueOf(programData.getStartTimeSeconds())),
				new NameValue("stop", String.valueOf(programData.getEndTimeSeconds())),
				new NameValue("start_extra", String.valueOf(programData.startPadding == null ? 0 : programData.startPadding.intValue())),
				new NameValue("stop_extra", String.valueOf(programData.endPadding == null ? 0 : programData.endPadding.intValue())),
				new NameValue("disp_subtitle", programData.getDescription()),
				new NameValue("comment", "Created by dream Player for TVheadend"),
				new NameValue("pri", "2"),
				new NameValue("enabled", String.valueOf(!programData.isFlagged())),
				new NameValue("config_name", programData.extra),
		};
		StringBuilder paraBuilder = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < details.length; i++) {

			NameValue para = details[i];
			// config_name is sent only when it holds text other than whitespace, and all the other
			// pairs are always sent.
			if ("config_name".equals(para.name) && (para.value == null || para.value.trim().length() == 0)) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				paraBuilder.append(",");
			}
			paraBuilder.append("\"").append(para.name != null ? para.name.replace("\"", "'") : "").append("\":\"").append(para.value != null ? para.value.replace("\"", "'") + "\"" : "");
		}

		try {
			// Only the part inside the braces is URL-encoded. For example, the pairs disp_title
			// "News" and channel "x" encode {"disp_title":"News","channel":"x"}, with literal
			// braces around the encoded text.
			body = "conf={" + URLEncoder.encode(paraBuilder.toString(), "UTF-8") + "}";
		} catch (UnsupportedEncodingException e) {
			// Do nothing, this should never happen on Android
		}

		List<?> result = postRequest("/api/dvr/entry/create", new UuidListHandler(), body);

		// The timer counts as created only if the server returned at least one uuid. A change
		// then removes the timer it replaces, and the changed timer goes on under its new uuid.
		if (result != null && result.size() > 0) {
			if (backupProgramData != null) {
				deleteTimer(backupProgramData);
				programData.setBaseUrl((String) result.get(0));
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getStandbyState(int currentPowerState) {
		TextHolder serverInfo = getServerInfo();
		return serverInfo != null ? 1 : -1;
	}

	@Override
	public List<NameValue> emptyList() {
		return (List) postRequest("/api/idnode/load", new KeyValueListHandler(), "enum=1&class=profile");
	}

	@Override
	public String buildStreamUrl(String auth, String channelRef, String streamUrl, boolean timeshift, boolean shootAndScreen) {
		// Any scheme the user typed is removed from the host. The internal host is used only when
		// no streaming host is set.
		String host = ProfilePreferences.getInstance().getStringPref("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
		if (host == null || host.length() == 0) {
			host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "").replace("http://", "").replace("https://", "");
			AppSettings.log("Fallback host: " + host, false, false, false);
		}

		String port;
		if (streamUrl != null) {
			port = ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_service", "9981");
		} else {
			port = ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_service", "9981");
		}

		// In this mode the internal API port takes the place of the streaming port.
		if (shootAndScreen) {
			port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "9981");
		}

		String url = "http://" + auth + host + ":" + port;
		ProfilePreferences prefs = ProfilePreferences.getInstance();
		if (prefs.getPrefs().getBoolean(prefs.resolveKey("check_https_stream"), false)) {
			url = "https://" + auth + host + ":" + port;
		}
		
		if (streamUrl != null) {
			url = url + "/dvrfile/" + streamUrl;
		} else {
			url = url + "/stream/channel/" + channelRef;
		}

		String tvhprofile = ProfilePreferences.getInstance().getStringPref("tvhprofile", "");
		if (tvhprofile.length() > 0) {
			// "&" is used when the path already carries a query, and "?" otherwise.
			if (url.contains("?")) {
				url = url + "&profile=" + tvhprofile;
			} else {
				url = url + "?profile=" + tvhprofile;
			}
		}

		return url;
	}

	@Override
	public List<TimerModel> getTimers(boolean providerFilter, boolean providerFilter2) {
		List<TimerModel> timers = new ArrayList<>();
		try {
			timers = (List<TimerModel>) getPagedData("/api/dvr/entry/grid_upcoming", new EventListParser(), true);
			for (TimerModel timer : timers) {
				timer.setPriority("2");
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getTimer grid_upcoming", e);
		}

		try {
			List<TimerModel> timers_deleted = (List<TimerModel>) getPagedData("/api/dvr/entry/grid_removed", new EventListParser(), true);
			if (timers_deleted.size() > 0) {
				for (TimerModel timer : timers_deleted) {
					timer.setPriority("-2");
					timer.setShortDescription(timer.comment);
				}
				timers.addAll(timers_deleted);
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getTimer grid_removed", e);
		}


		try {
			List<TimerModel> timers_finished = (List<TimerModel>) getPagedData("/api/dvr/entry/grid_finished", new EventListParser(), true);
			if (timers_finished.size() > 0) {
				for (TimerModel timer : timers_finished) {
					timer.setPriority("1");
				}
				timers.addAll(timers_finished);
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getTimer grid_finished", e);
		}

		try {
			List<TimerModel> timers_failed = (List<TimerModel>) getPagedData("/api/dvr/entry/grid_failed", new EventListParser(), true);
			if (timers_failed.size() > 0) {
				for (TimerModel timer : timers_failed) {
					timer.setPriority("-1");
					timer.setShortDescription(timer.comment);
				}
				timers.addAll(timers_failed);
			}
		} catch (Exception e) {
			AppSettings.logError("Exception in getTimer grid_failed", e);
		}

		return timers;
	}

	@Override
	public boolean deleteRecording(String id) {
		String body = "uuid=%5B%22" + id +"%22%5D";

		postRequest("/api/dvr/entry/remove", new UuidListHandler(), body).size();
		return true;
	}

	@Override
	public boolean deleteTimer(Program programData) {
		if (programData.baseUrl == null) {
			// Look up the id from the matching timer
			List<TimerModel> timers = getTimers(false, false);
			for (TimerModel timer : timers) {
				if (timer.title != null && timer.title.equals(programData.getChannelName())) {
					if (programData.startMinute <= timer.startMillis && programData.endMinute >= timer.stopMillis) {
						programData.setBaseUrl(timer.toRecording().baseUrl);
					}
				}
			}
		}

		String body = "uuid=%5B%22" + programData.baseUrl.replace("/", "") +"%22%5D";

		postRequest("/api/dvr/entry/stop", new UuidListHandler(), body);

		body = "uuid=%5B%22" + programData.baseUrl.replace("/", "") +"%22%5D";

		postRequest("/api/dvr/entry/cancel", new UuidListHandler(), body);
		
		return true;
	}

	@Override
	public boolean matchesDevice(String mac, InetAddress ip) {
		mac = lookupMacAddress(mac);
		AppSettings.log("Mac: "+mac+" Host: "+ip.getHostName(), false, false, false);

		return Enigma2Client.getInstance().isKnownMac(mac) || Enigma2Client.getInstance().isDreamboxOrVu(ip.getHostName());
	}

	@Override
	public boolean zapToService(EpgItem service) {
		return true;
	}

	@Override
	public boolean isPowerOn() {
		return true;
	}
}
