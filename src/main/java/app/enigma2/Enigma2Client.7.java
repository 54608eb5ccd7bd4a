package app.enigma2;

import android.annotation.SuppressLint;
import android.content.Context;

import app.Prefs;
import app.autotimer.edit.SearchCriteria;
import app.autotimer.edit.SearchFilter;
import app.data.EpgItem;
import app.data.Group;
import app.data.Label;
import app.data.Program;
import app.data.Progress;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.enigma.parser.BaseXmlHandler;
import app.enigma.parser.ServiceDetailHandler;
import app.enigma.parser.SignalHandler;
import app.enigma.parser.StateHandler;
import app.enigma.parser.StateInfo;
import app.enigma.parser.TagHandler;
import app.enigma.parser.TimerXmlHandler;
import f.a.a.h3.json.BaseJsonParser;
import f.a.a.h3.json.TimerListParser;
import app.api.json.handlers.NameValue;
import app.timer.edit.TimerModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds request paths for the receiver's web interface and interprets the replies. lastMessage
 * holds the server text of the latest autotimer, recording or timer result.
 */
@SuppressLint("DefaultLocale")
public class Enigma2Client {

	public static Enigma2Client instance;
	public List<String> hosts;
	public String lastMessage = "Unknown";
	public String currentTitle = "Unknown";
	public StringBuilder buffer = new StringBuilder();
	public boolean connected = false;
	public static int requestCount;
	public static String currentDir = "";

	public List<EpgItem> getServices(final String bouquetReference) {
        AppSettings.log("Get services", false, false, false);
		return (List<EpgItem>) requestWithParser("/web/getservices?sRef=" + bouquetReference, new ServiceDetailHandler("e2service"));
	}

	public List<?> fetch(final String url, final BaseXmlHandler handler, final boolean https, final String user, final String pass, final String host, final String port, final BaseJsonParser parser, final boolean auth, final String sessionId, final int readTimeout, final int timeout) {
		return callUrlAndGetObjects(url, handler, https, user, pass, host, port, parser, auth, sessionId, readTimeout, timeout, null);
	}

	public List<Progress> getSignalStatus(final List<EpgItem> bouquets) {
		setLastError("");
		List<Progress> signal = (List<Progress>) requestWithParser("/web/signal", new SignalHandler("e2frontendstatus"));
		// Only a single-entry reply is used. A zero percentA on a powered-on box marks the entry
		// active. Otherwise the device group code is attached, which costs one more request.
		if (signal != null && signal.size() == 1) {
			if (signal.get(0).percentA == 0 && isPowerOn()) {
				signal.get(0).active = true;
			} else {
				Group about = getDeviceAbout();
				if (about != null) {
					signal.get(0).groupCode = about.code;
				}
			}
			return signal;
		}
		return null;
	}

	public List<?> postRequest(final String url, final BaseJsonParser parser, final String data) {
		AppSettings.log("POST: " + data, false, false, false);
		boolean https = Prefs.getInstance().getPrefs().getBoolean(Prefs.getInstance().resolveKey("check_https_internal"), false);
		String user = Prefs.getInstance().getStringPref("edittext_user_internal", "");
		String pwd = Prefs.getInstance().getStringPref("edittext_password_internal", "");
		String host = Prefs.getInstance().getStringPref("edittext_host_internal", "");
		String port = Prefs.getInstance().getStringPref("edittext_port_internal", "");
		boolean auth = Prefs.getInstance().getPrefs().getBoolean(Prefs.getInstance().resolveKey("check_useauthentication_internal"), false);
		String sessionId = Prefs.getInstance().getStringPref("session_token", "");
		// Holding this client's lock serializes POST calls. The 5000 and 90000 values fill the
		// readTimeout and timeout parameters in that order.
		synchronized (this) {
			return callUrlAndGetObjects(url, null, https, user, pwd, host, port, parser, auth, sessionId, 5000, 90000, data);
		}
	}

	public List<NameValue> emptyList() {
		return new ArrayList<NameValue>();
	}

	public boolean saveAutotimer(final SearchCriteria searchCriteria, final SearchCriteria original) {
		String path = "autotimer/edit?name=" + urlEncode(searchCriteria.getName());

		// The id is only sent when present, so a criteria without one is submitted without it.
		String id = searchCriteria.autotimerId;
		if (id != null && id.length() > 0) {
			path = path + "&id=" + searchCriteria.autotimerId;
		}

		// Build basic settings query.
		path = path + "&match=" + urlEncode(searchCriteria.getGenre());
		path = path + "&enabled=" + urlEncode(searchCriteria.getEnabledText());
		path = path + "&timespanFrom=" + urlEncode(searchCriteria.getTimespanFrom());
		path = path + "&timespanTo=" + urlEncode(searchCriteria.getCategory());

		// A begin of 0 is sent as an empty value. An end of 0 is replaced by the fixed upper bound
		// below.
		long start = searchCriteria.getBeginSeconds();
		if (start == 0) {
			path = path + "&after=";
		} else {
			path = path + "&after=" + start;
		}

		long end = searchCriteria.getEndSeconds();
		if (end == 0) {
			path = path + "&before=" + "2145913200";
		} else {
			path = path + "&before=" + end;
		}

		// Build advanced settings query.
		String negatedText = searchCriteria.negated ? "1" : "0";

		path = path + "&searchType=" + urlEncode(searchCriteria.getMatchMode());
		path = path + "&searchCase=" + urlEncode(searchCriteria.getCaseMode());
		path = path + "&encoding=" + urlEncode(searchCriteria.getCharset());

		path = path + "&justplay=" + negatedText;
		path = path + "&overrideAlternatives=" + searchCriteria.repeatMode;
		path = path + "&maxduration=" + searchCriteria.getDurationText();
		path = path + "&counter=" + searchCriteria.repeatCount;
		path = path + "&offset=" + (searchCriteria.timeRange);
		path = path + "&afterevent=" + urlEncode(searchCriteria.getTitleFilter().replace("shutdown", "deepstandby"));

		// Example: "/media/hdd/movie" becomes "/media/hdd/movie/". Null, "/" or whitespace-only
		// input ends up as an empty location.
		String dir = searchCriteria.getSortKey();
		if (dir != null && dir.length() > 0 && !dir.trim().endsWith("/")) {
			dir = dir.trim() + "/";
		}

		if (dir == null || dir.trim().equals("/")) {
			dir = "";
		}

		path = path + "&location=" + dir;
		path = path + "&avoidDuplicateDescription=" + searchCriteria.maxResults;
		path = path + "&vps_enabled=" + (searchCriteria.alwaysRecord ? "1" : "0");
		path = path + "&series_labeling=" + (searchCriteria.unusedFlag ? "1" : "0");

		path = path + "&tag=" + urlEncode((searchCriteria.getTags()));
		path = path + "&services=" + urlEncode(searchCriteria.joinChannelIds());
		path = path + "&bouquets=" + urlEncode(searchCriteria.joinWeekdays());

		// Key codes: 0 title, 1 description, 2 short description, 3 day of week.
		boolean f1 = false;
		boolean f2 = false;
		boolean f3 = false;
		boolean f4 = false;
		for (SearchFilter filter : searchCriteria.getExcludeFilters()) {
			path = path + "&" + filter.key + "=" + urlEncode(filter.getValue());
			if (filter.getKeyCode() == 0) {
				f1 = true;
			} else if (filter.getKeyCode() == 1) {
				f2 = true;
			} else if (filter.getKeyCode() == 2) {
				f3 = true;
			} else if (filter.getKeyCode() == 3) {
				f4 = true;
			}
		}

		if (!f1) {
			path = path + "&title=";
		}
		if (!f2) {
			path = path + "&description=";
		}
		if (!f3) {
			path = path + "&shortdescription=";
		}
		if (!f4) {
			path = path + "&dayofweek=";
		}

		// The flags are reset so the "!"-prefixed keys are tracked independently of the plain
		// ones.
		f1 = false;
		f2 = false;
		f3 = false;
		f4 = false;
		for (SearchFilter filter : searchCriteria.getIncludeFilters()) {
			path = path + "&!" + filter.key + "=" + urlEncode(filter.getValue());

			if (filter.getKeyCode() == 0) {
				f1 = true;
			} else if (filter.getKeyCode() == 1) {
				f2 = true;
			} else if (filter.getKeyCode() == 2) {
				f3 = true;
			} else if (filter.getKeyCode() == 3) {
				f4 = true;
			}
		}
		if (!f1) {
			path = path + "&!title=";
		}
		if (!f2) {
			path = path + "&!description=";
		}
		if (!f3) {
			path = path + "&!shortdescription=";
		}
		if (!f4) {
			path = path + "&!dayofweek=";
		}

		// Success requires exactly one result element. Anything else returns false and leaves
		// lastMessage unchanged.
		List<?> list = requestWithParser(path, new StateHandler("e2simplexmlresult"));
		if (list == null || list.size() != 1) {
			return false;
		}

		lastMessage = ((StateInfo) list.get(0)).stateText;
		if (original != null) {
			AppSettings.log("Change Autotimer: " + searchCriteria.getName() + " -> " + lastMessage, false, false, false);
		} else {
			AppSettings.log("Add Autotimer: " + searchCriteria.getName() + " -> " + lastMessage, false, false, false);
		}
		return ((StateInfo) list.get(0)).state;
	}

	public String buildStreamUrl(final String user, final String ref, final String file, final boolean transcode, final boolean movie) {
		String host = Prefs.getInstance().getStringPref("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
		if (host == null || host.length() == 0) {
			host = Prefs.getInstance().getStringPref("edittext_host_internal", "").replace("http://", "").replace("https://", "");
			AppSettings.log("Fallback host: " + host, false, false, false);
		}

		// Port precedence, lowest to highest: the file or service streaming port, then the
		// internal port for movies, then the transcoding port, and for transcoding type 1 with a
		// file the movie port again.
		String port;
		if (file != null) {
			port = Prefs.getInstance().getStringPref("edittext_port_streaming_movie", "80");
		} else {
			port = Prefs.getInstance().getStringPref("edittext_port_streaming_service", "8001");
		}

		if (movie) {
			port = Prefs.getInstance().getStringPref("edittext_port_internal", "80");
		}

		String params = "";
		String fileSeparator = "";
		String refSeparator = "";
		if (transcode && Prefs.getInstance().getPrefs().getBoolean(Prefs.getInstance().resolveKey("transcoding_enabled"), false)) {
			port = Prefs.getInstance().getStringPref("port_transcoding", "8002");

			int type = Prefs.getInstance().getIntPref("transcoding_type", 0);
			String bitrate = Prefs.getInstance().getStringPref("transcoding_bitrate", "500000");
			String framerate = Prefs.getInstance().getStringPref("transcoding_framerate", "25000");
			String resolution = Prefs.getInstance().getStringPref("transcoding_resolution", "1280x720");
			String codec = Prefs.getInstance().getStringPref("transcoding_codec", "Auto");

			// Type 1 streams services over RTSP; types 2 and 3 append transcoding parameters to the HTTP URL.
			if (type == 1 && file == null) {
				String rtspUrl = "rtsp://" + user + host + ":" + port + "/stream?ref=" + ref;
				if (Prefs.getInstance().getPrefs().getBoolean(Prefs.getInstance().resolveKey("transcoding_params_enabled"), false)) {
					if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
						rtspUrl = rtspUrl + "&video_bitrate=" + (Integer.valueOf(bitrate).intValue() / 1000);
					}
					rtspUrl = rtspUrl + "&audio_bitrate=90";
				}
				return rtspUrl;
			}

			if (type == 1 && file != null) {
				port = Prefs.getInstance().getStringPref("edittext_port_streaming_movie", "80");
			} else if (type == 2) {
				if (!"Auto".equals(resolution) && resolution != null && resolution.contains("x")) {
					int pos = resolution.indexOf("x");
					String width = resolution.substring(0, resolution.indexOf("x"));
					String height = resolution.substring(pos + 1);
					resolution = "?width=" + width + "?height=" + height;
				} else {
					resolution = "";
				}

				if (!"Auto".equals(framerate) && !"-1".equals(framerate)) {
					resolution = resolution + "?framerate=" + framerate;
				}
				if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
					resolution = resolution + "?bitrate=" + bitrate;
				}
				if (!"Auto".equals(codec)) {
					resolution = resolution + "?vcodec=" + codec;
				}

				// Every option is written with a leading "?" and aspectratio is always appended,
				// so the string is never empty and the first character is always cut. Example:
				// 1280x720, 25000, 500000 and codec "Auto" give
				// "width=1280?height=720?framerate=25000?bitrate=500000?aspectratio=0".
				resolution = resolution + "?aspectratio=0";
				if (resolution.length() > 0) {
					resolution = resolution.substring(1);
				}
				params = resolution;
				fileSeparator = "?";
				refSeparator = "?";
			} else if (type == 3) {
				// Unlike type 2, the resolution is sent even when it is "Auto" if it contains an
				// "x". Example: "width=1280&height=720&bitrate=500000", joined with "?" after a
				// service ref and with "&" after a file path, which already carries "?file=".
				String res;
				if (resolution != null && resolution.contains("x")) {
					int pos = resolution.indexOf("x");
					String width = resolution.substring(0, resolution.indexOf("x"));
					String height = resolution.substring(pos + 1);
					res = "&width=" + width + "&height=" + height;
				} else {
					res = "";
				}
				if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
					res = res + "&bitrate=" + bitrate;
				}

				if (res.length() > 0) {
					res = res.substring(1);
				}
				params = res;
				refSeparator = "?";
				fileSeparator = "&";
			}
		}

		String addr = "http://" + user + host + ":" + port;
		// HTTPS applies only to untranscoded file streams or to transcoded streams, each behind
		// its own setting. Live service streams without transcoding always use plain HTTP.
		if (!transcode && file != null && Prefs.getInstance().getPrefs().getBoolean(Prefs.getInstance().resolveKey("check_https_stream"), false)) {
			addr = "https://" + user + host + ":" + port;
		}
		if (transcode && Prefs.getInstance().getPrefs().getBoolean(Prefs.getInstance().resolveKey("check_https_transcoding"), false)) {
			addr = "https://" + user + host + ":" + port;
		}

		if (movie) {
			if (file != null) {
				return addr + "/web/ts.m3u?file=" + file;
			}
			return addr + "/web/stream.m3u?ref=" + ref;
		}
		if (file != null) {
			return addr + "/file?file=" + urlEncode(file) + (params.length() > 0 ? fileSeparator + params : "");
		}
		return addr + "/" + urlEncode(ref) + (params.length() > 0 ? refSeparator + params : "");
	}

	/**
	 * A timer that is running now is first edited in place. If that fails, it is deleted and the
	 * new event is added as a fresh timer. A timer that is not running is always replaced by
	 * delete and add.
	 */
	public boolean refreshCurrentEvent(final Program newEvent, final Program currentEvent, final Context context) {
		Date now = new Date();
		if (newEvent != null) {
			newEvent.resolvePadding();
		}
		if (currentEvent != null) {
			currentEvent.resolvePadding();
		}
		if (currentEvent != null && currentEvent.startTime != null && currentEvent.endTime != null && now.after(currentEvent.startTime) && now.before(currentEvent.endTime)) {
			boolean saved = saveTimer(newEvent, context, currentEvent, false, false);
			if (!saved) {
				deleteTimer(currentEvent);
				return saveTimer(newEvent, context, null, false, false);
			}
			return saved;
		}
		deleteTimer(currentEvent);
        return saveTimer(newEvent, context, null, false, false);
	}

	public List<TimerModel> getTimers(final boolean getIds, final boolean force) {
		setLastError("");
        String url = "/web/timerlist";
		// When the interface was never identified, isOwifWebif may trigger network requests and a
		// pref write before any timer is fetched.
		if (isOwifWebif() && !force) {
			url = "/api/timerlist";
		} else if (getIds && !force) {
			url = "/vpsplugin/web/timerlist";
		}

		List<TimerModel> timers = ((isOwifWebif() && !force) ? (List<TimerModel>) requestBouquets(url, new TimerListParser()) : (List<TimerModel>) requestWithParser(url, new TimerXmlHandler("e2timer")));
		if (timers != null) {
			// Iterating backwards keeps removals from shifting entries that have not been checked
			// yet.
			for (int i = timers.size() - 1; i >= 0; i--) {
				if (timers.get(i).title != null && "EPGRefresh".equalsIgnoreCase(timers.get(i).title)) {
					timers.remove(i);
				}
			}
		}
		// With force set, the result is returned as is, so the fallback recursion below runs at
		// most once, using the XML timer list.
		if ((timers != null && timers.size() != 0) || force) {
			// An empty list together with an error message means the request failed.
			if (timers != null && timers.size() == 0 && lastMessage != null && lastMessage.length() > 0) {
				timers = null;
			}
			return timers;
		}
		AppSettings.log("Could not get timer from API, using fallback", false, false, false);
		return getTimers(false, true);
	}

	public boolean removeAutotimer(final SearchCriteria autotimer) {
		String url = "autotimer/remove?id=" + autotimer.autotimerId;
		List<?> list = requestWithParser(url, new StateHandler("e2simplexmlresult"));
		if (list != null && list.size() == 1) {
			lastMessage = ((StateInfo) list.get(0)).stateText;
            AppSettings.log("Remove Autotimer: " + autotimer.getName() + " -> " + lastMessage, false, false, false);
			return ((StateInfo) list.get(0)).state;
		}
		return false;
	}

	/**
	 * The comparison is case-insensitive and checks prefixes only.
	 */
	public boolean isDreamboxOrVu(final String text) {
		return text != null && (text.toLowerCase().startsWith("dm") || text.toLowerCase().startsWith("vu") || text.toLowerCase().startsWith("giga"));
	}

	/**
	 * mode true sends mode=0 and false sends mode=1.
	 */
	public boolean removeBouquet(final String ref, final boolean mode) {
		setLastError("");
        String url = getBaseUrl() + "removebouquet?sBouquetRef=" + urlEncode(ref);
		url = mode ? url + "&mode=0" : url + "&mode=1";

		List<?> list = requestByHandler(url, createResultParser());
		if (list == null || list.size() != 1) {
			return false;
		}

		if (!((StateInfo) list.get(0)).state) {
			setLastError(((StateInfo) list.get(0)).stateText);
		}
		// On a reported failure the bouquet list is fetched again. The call still returns true if
		// the ref is no longer listed, but the error text stays set.
		if (!((StateInfo) list.get(0)).state) {
			// The bouquet counts as removed if it no longer shows up in the list.
			boolean exists = false;
			for (ServiceList group : getBouquetsWithoutServices(null, true)) {
				if (ref.equals(group.ref)) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				return true;
			}
		}
		return ((StateInfo) list.get(0)).state;
	}

	/**
	 * The input is upper-cased but compared with colons, so MACs using other separators never
	 * match. Repeated prefixes do not change the result.
	 */
	public boolean isKnownMac(final String mac) {
		if (mac == null) {
			return false;
		}
		ArrayList<String> prefixes = new ArrayList<String>();
		prefixes.add("00:1D:EC");
		prefixes.add("00:16:B4");
		prefixes.add("00:09:34");
		prefixes.add("AC:DB:EF");
		prefixes.add("00:15:C0");
		prefixes.add("00:1E:A0");
		prefixes.add("44:70:0B");
		prefixes.add("90:98:64");
		prefixes.add("EC:F0:0E");
		prefixes.add("98:2F:3C");
		prefixes.add("98:2F:3C");
		prefixes.add("00:0A:E3");
		prefixes.add("00:09:34");
		prefixes.add("00:16:B4");
		prefixes.add("28:F3:67");
		prefixes.add("00:1E:B8");
		prefixes.add("00:1A:B0");
		prefixes.add("7C:C7:09");
		prefixes.add("30:00:0A");
		prefixes.add("00:16:C0");
		prefixes.add("0C:8C:8F");
		prefixes.add("00:0D:81");
		prefixes.add("E0:B9:4E");
		prefixes.add("78:44:76");
		prefixes.add("00:0B:81");
		prefixes.add("BC:14:EF");
		prefixes.add("F4:28:53");
		for (String entry : prefixes) {
			if (mac.toUpperCase().startsWith(entry)) {
				return true;
			}
		}
		return false;
	}

	public boolean deleteRecording(final String name) {
		List<?> list = requestWithParser("web/moviedelete?sRef=" + name, new StateHandler("e2simplexmlresult"));
		if (list != null && list.size() == 1) {
			lastMessage = ((StateInfo) list.get(0)).stateText;
            AppSettings.log("Aufnahme geloescht: " + name + " -> " + lastMessage, false, false, false);
			return ((StateInfo) list.get(0)).state;
		}
		return false;
	}

	public boolean deleteMovieTag(final Label label, final String path) {
		// Spaces are stripped from the tag text before encoding. Any exception or null reply
		// yields false.
		String query = "/web/movietags?del=" + urlEncode(label.text.replace(" ", ""));

		if (path != null) {
			query = query + "&sref=" + path;
		}

		try {
			return requestWithParser(query, new TagHandler("e2tag")) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The detected interface name is cached in prefs, so detection only runs while the stored
	 * value is empty. Any name not containing "owif", in any case, counts as false.
	 */
	public final boolean isOwifWebif() {
		String webif = Prefs.getInstance().getStringPref("webif", "");
		if (webif == null || webif.length() == 0) {
			AppSettings.log("Retrieving webif version", false, false, false);
			ServerInfo serverInfo = getDeviceInfoFromPrefs();
			if (serverInfo != null && serverInfo.ip != null && serverInfo.ip.trim().length() > 0) {
				Prefs.getInstance().setStringPref("webif", serverInfo.ip);
				webif = serverInfo.ip;
			} else {
				Group about = getDeviceAbout();
				if (about != null && about.name != null && about.name.trim().length() > 0) {
					Prefs.getInstance().setStringPref("webif", about.name);
					webif = about.name;
				}
			}
			AppSettings.log("Webif version: " + webif, false, false, false);
		}

		if (webif == null || webif.length() <= 0) {
			return false;
		}
		return webif.toLowerCase().contains("owif");
	}

}
