package app.enigma2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import app.billing.ProfilePreferences;
import app.data.EpgEvent;
import app.data.Label;
import app.data.PathHistory;
import app.data.Program;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.format.DateFormats;
import app.enigma.parser.LocationHandler;
import app.enigma.parser.MovieHandler;
import app.enigma.parser.StateHandler;
import app.enigma.parser.StateInfo;
import app.enigma.parser.TagHandler;
import f.a.a.h3.json.MessageResultParser;
import f.a.a.h3.json.MovieListParser;
import app.timer.edit.TimerModel;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.List;

/**
 * Handles the connection to the Enigma2 receiver.
 */
@SuppressLint("DefaultLocale")
public class Enigma2Client {

    public enum PowerAction {
        TOGGLE_STANDBY,
        DEEPSTANDBY,
        REBOOT,
        RESTART_GUI,
        WAKEUP,
        STANDBY,
    }

    public ServerInfo settings;
    public String lastMessage = "Unknown";
    public Resources resources;
    public String currentTitle = "Unknown";
    /**
     * Static, so it is shared by every client instance.
     */
    public static String currentDir = "";
    public StringBuilder buffer = new StringBuilder();
    public boolean authPending;
    public boolean connected = false;
    public List<String> hosts;

    /**
     * Builds the connection but does not connect it. The returned object always comes from
     * url.openConnection(); the connection argument is only read for digest setup. Without isPost
     * the default method, GET, is kept.
     */
    public HttpURLConnection openAuthConnection(String baseUrl, String requestPath, String sessionId, boolean isPost, boolean plainAuth, String username, String password, boolean isFtpRequest, int connectTimeout, int readTimeout, boolean useDigest, HttpURLConnection connection) throws IOException {
        if (sessionId != null && sessionId.length() > 0 && !isFtpRequest) {
            // The session id is only added when it is non-empty and this is not an FTP request.
            // Example: "/web/about" with id "x1" becomes "/web/about?sessionid=x1", and
            // "/web/epg?sRef=1" becomes "/web/epg?sRef=1&sessionid=x1".
            if (requestPath.contains("?")) {
                requestPath = requestPath + "&sessionid=" + sessionId;
            } else {
                requestPath = requestPath + "?sessionid=" + sessionId;
            }
        }

        URL url = new URL(baseUrl + requestPath);

        // Setup Digest Authentication
        d.a.a.b digest = null;
        // Exceptions here are swallowed. If d.a.a.b.a(connection) throws, digest stays null and
        // the request goes out without an Authorization header.
        if (useDigest) {
            try {
                digest = d.a.a.b.a(connection);
                synchronized (digest) {
                    d.a.a.d_2 digestObj = digest.b;
                    if (digestObj != null) {
                        synchronized (digestObj) {
                            digestObj.b = username;
                            digestObj.n = null;
                        }
                    } else {
                        digest.c = username;
                    }
                }
                synchronized (digest) {
                    d.a.a.d_2 digestObj = digest.b;
                    if (digestObj != null) {
                        synchronized (digestObj) {
                            digestObj.c = password;
                            digestObj.n = null;
                        }
                    } else {
                        digest.d_4 = password;
                    }
                }
            } catch (Exception ignored) {
                // Ignore
            }
        }

        // Opened before the digest header is computed, because the header needs the final URL
        // path.
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        if (useDigest) {
            AppSettings.log("Using digest authentication", false, false, false);
            if (digest != null) {
                String path = connection.getURL().getPath();
                String authHeader;
                synchronized (digest) {
                    // The header is always computed for "GET" with an empty body. getPath() leaves
                    // out the query string, including any appended sessionid.
                    authHeader = digest.b("GET", path, new byte[0]);
                }
                connection.setRequestProperty("Authorization", authHeader);
            }
        } else if (plainAuth) {
            String authString = username + ":" + password;
            byte[] authBytes = h.a.a.b.g.a.c(authString.getBytes(), false);
            String authStringEnc = new String(authBytes);

            // Plain auth sends the Basic header up front and also installs a process-wide default
            // Authenticator, replacing any earlier one. authPending lets that Authenticator answer
            // only once per setup; a second challenge gets null, so HttpURLConnection stops
            // retrying with the same credentials.
            authPending = true;
            if (plainAuth) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        if (authPending) {
                            authPending = false;
                            return new PasswordAuthentication(username, password.toCharArray());
                        }
                        return null;
                    }
                });
            }
            connection.setRequestProperty("Authorization", "Basic " + authStringEnc);
        }

        if (isPost) {
            connection.setRequestMethod("POST");
        }

        return connection;
    }

    /**
     * Clears the last error first so an earlier message does not outlive a success. Anything other
     * than exactly one result gives false without an error text.
     */
    public boolean addBouquet(String bouquetName, boolean needResponse) {
        setLastError("");

        String url = getBaseUrl() + "addbouquet?name=" + urlEncode(bouquetName);
        if (needResponse) {
            url = url + "&mode=0";
        } else {
            url = url + "&mode=1";
        }

        List<?> result = requestByHandler(url, createResultParser());

        if (result == null || result.size() != 1) {
            return false;
        } else {
            if (!((StateInfo) result.get(0)).state) {
                setLastError(((StateInfo) result.get(0)).stateText);
            }
            return ((StateInfo) result.get(0)).state;
        }
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * A null intent does nothing, and every extra is a String. The serviceRef argument wins over
     * the event's reference.
     */
    public final void putStreamExtras(Intent intent, String title, String serviceRef, String file, Program event, String url, boolean isIptv, boolean needHash) {
        if (intent != null) {
            if (title != null) {
                intent.putExtra("title", title);
            }
            if (url != null) {
                intent.putExtra("url", url);
            }
            if (serviceRef != null) {
                intent.putExtra("svcRef", serviceRef);
                AppSettings.log("Stream intent sRef " + serviceRef, false, false, false);
            } else if (event != null && event.getServiceRef() != null) {
                intent.putExtra("svcRef", event.getServiceRef());
                AppSettings.log("Stream intent sRef2 " + event.getServiceRef(), false, false, false);
            }
            if (file != null) {
                intent.putExtra("file", file);
            }
            // Duration is in whole minutes, rounded down: 5999 s gives "99". Events under 60 s get
            // no duration.
            if (event != null && event.durationSeconds/60 > 0) {
                intent.putExtra("duration", "" + (event.durationSeconds/60));
            }
            if (event != null && event.getStartTimeMillis() > 0) {
                intent.putExtra("start", "" + event.getStartTimeMillis());
            }
            if (event != null && event.getEndTimeMillis() > 0) {
                intent.putExtra("end", "" + event.getEndTimeMillis());
            }
            if (event != null && event.getServiceName() != null) {
                intent.putExtra("svcName", event.getServiceName());
            }
            if (event != null && event.linkedProgram != null) {
                intent.putExtra("title_next", event.linkedProgram.getChannelName());
            }
            if (event != null && event.linkedProgram != null) {
                intent.putExtra("progress", "" + event.priority);
            }
            if (isIptv) {
                intent.putExtra("iptv", "1");
            }
            // needHash requires a non-null event.
            if (needHash) {
                intent.putExtra("premium", event.computeHash());
            }
            if (event != null) {
                if (event.line1 != null) {
                    intent.putExtra("bq", event.line1);
                    AppSettings.log("Stream intent bouquet " + event.line1, false, false, false);
                } else {
                    // Without line1, the bouquet is looked up by the event's shortName; no match
                    // means no "bq" extra.
                    ServiceList bouquet = AppSettings.getInstanceWithContext(null).findBouquetByName(event.shortName);
                    if (bouquet != null) {
                        intent.putExtra("bq", bouquet.groupName);
                        AppSettings.log("Stream intent 2 " + bouquet.groupName, false, false, false);
                    }
                }
            }
        }
    }

    public PathHistory getLocation() {
        PathHistory location = null;
        try {
            // Returns null on any exception, a null result, or a result that is not exactly one
            // entry.
            List<?> r = requestWithParser("/web/getlocations", new LocationHandler("e2locations"));
            if (r != null) {
                if (r.size() == 1) {
                    location = (PathHistory) r.get(0);
                }
            }
        } catch (Exception ignored) {

        }
        return location;
    }

    public boolean addMarker(ServiceList bouquet, String markerName, String refBefore) {
        setLastError("");

        String url = getBaseUrl() + "addmarkertobouquet?sBouquetRef=" + urlEncode(bouquet.bouquetRef) + "&Name=" + urlEncode(markerName);

        if (refBefore != null) {
            // sRefBefore is appended without URL encoding.
            url = url + "&sRefBefore=" + refBefore;
        }

        List<?> result = requestByHandler(url, createResultParser());

        if (result == null || result.size() != 1) {
            return false;
        } else {
            if (!((StateInfo) result.get(0)).state) {
                setLastError(((StateInfo) result.get(0)).stateText);
            }
            return ((StateInfo) result.get(0)).state;
        }
    }

    /**
     * Returns null when the FTP host is unreachable, the client cannot be opened, or listing
     * throws IOException or runs out of memory. Once a client is open, it is always disconnected.
     */
    public PathHistory loadFtpLocations(String path, boolean includeFtpPath, boolean ftpLocations) {
        PathHistory locations = new PathHistory();

        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // An empty host preference is passed on as-is to the reachability check.
        boolean reachable = isHostReachable(ProfilePreferences.getInstance().getStringPref("edittext_host_ftp", ""));
        if (reachable) {
            h.a.a.b.e.c_2 ftpClient = openFtpConnection(true);
            if (ftpClient != null) {
                try {
                    ftpClient.v();
                    ftpClient.z(2);
                    ftpClient.A(2);

                    List<String> dirtyLocations = listDirsRecursive(path, ftpClient);

                    for (String entry : dirtyLocations) {
                        locations.pathHistory.add(entry);
                    }
                } catch (IOException e) {
                    AppSettings.logError("IOException loading FTP locations", e);
                    locations = null;
                } catch (OutOfMemoryError e) {
                    AppSettings.log("Exception loading FTP locations: Out of memory", false, false, false);
                    locations = null;
                } finally {
                    try {
                        AppSettings.log("DEBUG: Before disconnect", false, false, false);
                        ftpClient.u();
                        AppSettings.log("DEBUG: After disconnect", false, false, false);
                    } catch (IOException ignored) {}
                }
            } else {
                locations = null;
            }
        } else {
            locations = null;
        }

        return locations;
    }

    /**
     * Spaces are removed before encoding, so "my tag" is sent as "mytag". The sref list is
     * appended unencoded. Any non-null parser result counts as success, even an empty one;
     * exceptions give false.
     */
    public boolean addTag(Label tagName, String serviceRefsSeparatedBySpaces) {
        // Remove any spaces
        String tag = new StringBuilder("/web/movietags?add=").append(urlEncode(tagName.text.replace(" ", ""))).toString();
        if (serviceRefsSeparatedBySpaces != null) {
            tag = tag + "&sref=" + serviceRefsSeparatedBySpaces;
        }
        List<?> t = null;
        try {
            t = requestWithParser(tag, new TagHandler("e2tag"));
        } catch (Exception e) {

        }
        return (t != null);
    }

    /**
     * mode=0 adds at the bottom and mode=1 otherwise. A reply containing "already exists" counts
     * as success and leaves the last error empty.
     */
    public boolean addServiceToBouquet(String bouquetRef, String serviceName, boolean atBottom) {

        setLastError("");

        String url = getBaseUrl() + "addservicetobouquet?sBouquetRef=" + urlEncode(bouquetRef) + "&sRef=" + urlEncode(serviceName);

        if (atBottom) {
            url = url + "&mode=0";
        } else {
            url = url + "&mode=1";
        }

        List<?> result = requestByHandler(url, createResultParser());

        if (result == null || result.size() != 1) {
            return false;
        } else {
            if (((StateInfo) result.get(0)).state) {
                return ((StateInfo) result.get(0)).state;
            } else {
                String r = ((StateInfo) result.get(0)).stateText;
                if (r != null && r.contains("already exists")) {
                    // A service that is already in the bouquet counts as success
                    return true;
                } else {
                    setLastError(((StateInfo) result.get(0)).stateText);
                }
                return ((StateInfo) result.get(0)).state;
            }
        }
    }

    /**
     * The folder always gets a trailing "/" and is not URL-encoded.
     */
    public List<EpgEvent> getMovies(String folder, boolean disableApi) {
        if (!folder.endsWith("/")) {
            folder = folder + "/";
        }

        String url = "/web/movielist?dirname=" + folder;

        // Use the OpenWebif API when available
        if (isOwifWebif() && !disableApi) {
            url = "/api/movielist?dirname=" + folder;
        }

        List movies;
        if (isOwifWebif() && !disableApi) {
            MovieListParser jsonParser = new MovieListParser();
            movies = requestBouquets(url, jsonParser);

            // An empty API result is kept only when the parser saw a directory, so a truly empty
            // folder is not retried. Otherwise the XML endpoint is tried once; disableApi = true
            // keeps that call out of this branch.
            if ((!disableApi) && (movies == null || movies.size() == 0) && (!jsonParser.hasDirectory)) {
                AppSettings.log("ERROR getting movies from API, using fallback", false, false, false);
                return getMovies(folder, true);
            }

        } else {
            movies = requestWithParser(url, new MovieHandler("e2movie", folder));
        }

        return movies;
    }

    /**
     * Returns false and sets lastMessage when newData is null or no service reference can be
     * found. Recursion is bounded: the description retry passes skipNumberTooLongFix = true. The
     * VPS follow-up passes fullVpsCheck = true and sends a timerchange for the receiver's timer.
     */
    public boolean saveTimer(Program newData, Context context, Program oldData, boolean fullVpsCheck, boolean skipNumberTooLongFix) {
        int vpsSuccess = -1; // -1 not checked, 0 failed, 1 successful

        if (newData != null) {
            newData.resolvePadding();

            String isDisabled = "0";
            if (newData.isFlagged()) {
                isDisabled = "1";
            }

            String timerDescription = newData.description1;
            if (timerDescription == null || timerDescription.length() == 0) {
                timerDescription = newData.description2;
            }

            // Shorten long descriptions on the retry
            if (skipNumberTooLongFix && timerDescription != null && timerDescription.length() > 250) {
                timerDescription = timerDescription.substring(0, 250) + "...";
            }

            // dirname is dropped when baseUrl is null or empty, or equals the default movie
            // directory once both end in "/". "/hdd/movie" and "/hdd/movie/" therefore count as
            // equal. Only the preference value is trimmed.
            String dirName = new StringBuilder("&dirname=").append(newData.baseUrl).toString();

            // Leave out the directory when it is the default movie location
            String defaultTimerDir = ProfilePreferences.getInstance().getStringPref("edittext_movie_dir", "/hdd/movie").trim();
            if (!defaultTimerDir.endsWith("/")) {
                defaultTimerDir = defaultTimerDir + "/";
            }
            if (newData.baseUrl != null) {
                String test = newData.baseUrl;
                if (!test.endsWith("/")) {
                    test = test + "/";
                }
                if(defaultTimerDir.equals(test) || test.length() == 0) {
                    dirName = "";
                }
            } else {
                dirName = "";
            }

            String serviceRef = newData.getServiceRef();

            // With no reference on the event, it is looked up by service name. An empty result
            // ends the save with false.
            if (serviceRef == null || serviceRef.length() == 0) {
                serviceRef = AppSettings.getInstanceWithContext(context).getServiceIdFromRef(newData.getServiceName());
                if (serviceRef == null || serviceRef.length() == 0) {
                    lastMessage = "Selected service is empty";
                    return false;
                }
            }

            StringBuilder serviceRefEnc = new StringBuilder("/web/timeradd?sRef=").append(serviceRef);

            if (oldData != null) {
                // Modify Timer
                serviceRefEnc = new StringBuilder("/web/timerchange?sRef=").append(serviceRef);
            }

            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String key = prefs.resolveKey("check_timer_vps");
            boolean doVps = prefs.getPrefs().getBoolean(key, false);

            DateFormats.getIsoDateTimeFormat().c(newData.startTime);
            DateFormats.getIsoDateTimeFormat().c(newData.endTime);

            StringBuilder timerCommand = serviceRefEnc;

            // begin and end are sent in seconds.
            timerCommand.append("&begin=").append(newData.getStartTimeSeconds()).append("&end=").append(newData.getEndTimeSeconds()).
                    append("&name=").append( urlEncode(newData.getChannelName()) ).append("&description=").append( urlEncode(timerDescription) ).
                    append(dirName).append("&tags=").append( urlEncode(newData.getDetails()) ).
                    append("&disabled=").append(isDisabled).append("&justplay=").append(newData.getRecordState()).
                    append("&afterevent=").append(newData.getQuality()).append("&repeated=").append(newData.getEpisodeNum()).append("&always_zap=").append(newData.videoType);

            // The receiver finds the old timer by eit, channel, begin and end. deleteOldOnSave=1
            // replaces it.
            if (oldData != null) {
                timerCommand.append("&eit=").append(oldData.ageRating).append("&channelOld=").append(urlEncode(oldData.getServiceRef())).
                        append("&beginOld=").append(oldData.getStartTimeSeconds()).append("&endOld=").append(oldData.getEndTimeSeconds()).append("&deleteOldOnSave=1");
            } else {
                // New timers get EIT 0
                timerCommand.append("&eit=0");
            }

            // Check with VPS
            if (doVps) {

                // Check if a modification requires us to delete and recreate the timer
                if (oldData != null) {
                    // Without fullVpsCheck, changing isWatched or repeat on an existing timer
                    // fails the save (vpsSuccess 0) before any request is sent. The VPS follow-up
                    // passes fullVpsCheck, so it skips this check.
                    if (!fullVpsCheck && (oldData.isWatched() != newData.isWatched() || oldData.repeat != newData.repeat)) {
                        AppSettings.log("VPS Timer needs to be deleted and recreated", false, false, false);
                        vpsSuccess = 0;
                    }
                } else if (newData.isWatched()) {
                    // The VPS lookup only runs for new timers with isWatched. The first pass
                    // compares repeatDate and event start as local date-time strings, so they
                    // match at that format's precision. The fallback takes the first event lying
                    // wholly inside the timer's start and end.
                    String VPS_EIT = null;
                    // Attempt to find a match in the EIT
                    ServiceEntry service = newData.toServiceEntry();
                    List<Program> events = getEventList(service, false, false);
                    if (events != null && events.size() > 0) {
                        for (Program event : events) {
                            if (event.startTime != null &&
                                    newData.repeatDate != null &&
                                    DateFormats.getDateTimeFormatLocal().a(newData.repeatDate.getTime()).equals(DateFormats.getDateTimeFormatLocal().a(event.startTime.getTime()))) {
                                // EIT has a possible match
                                AppSettings.log("EIT found: " + event.title + " EIT name: " + event.getChannelName(), false, false, false);
                                VPS_EIT = event.title;
                                break;
                            }
                        }

                        // Fall back to an event that lies within the timer's time range
                        if (VPS_EIT == null) {
                            for (Program event : events) {
                                if (event.startTime != null && event.endTime != null &&
                                        newData.startTime != null && newData.endTime != null &&
                                        newData.startTime.getTime() <= event.startTime.getTime() &&
                                        newData.endTime.getTime() >= event.endTime.getTime()) {
                                    // EIT has a possible match
                                    AppSettings.log("EIT found (fallback): " + event.title + " EIT name: " + event.getChannelName(), false, false, false);
                                    VPS_EIT = event.title;
                                    break;
                                }
                            }
                        }
                    }

                    if (VPS_EIT != null) {
                        // Store the EIT on the timer
                        newData.title = VPS_EIT;
                        newData.ageRating = VPS_EIT;

                        List<?> r = null;

                        String timerURL_VPS;
                        ProfilePreferences prefs2 = ProfilePreferences.getInstance();
                        key = prefs2.resolveKey("vps_openwebif");
                        boolean owifVps = prefs2.getPrefs().getBoolean(key, false) && isOwifWebif();

                        // The two endpoints take the same parameters. vpsplugin_overwrite is 1
                        // only for repeating timers.
                        if (owifVps) {
                            if (newData.repeat) {
                                timerURL_VPS = new StringBuilder("/api/timeraddbyeventid?sRef=").append(urlEncode(serviceRef)).append("&eventid=").append(VPS_EIT).
                                        append("&eit=").append(VPS_EIT).append("&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1").toString();
                            } else {
                                timerURL_VPS = new StringBuilder("/api/timeraddbyeventid?sRef=").append(urlEncode(serviceRef)).append("&eventid=").append(VPS_EIT).
                                        append("&eit=").append(VPS_EIT).append("&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0").toString();
                            }
                            r = requestBouquets(timerURL_VPS, new MessageResultParser());
                        } else {
                            if (newData.repeat) {
                                timerURL_VPS = new StringBuilder("/vpsplugin/web/timeraddbyeventid?sRef=").append(urlEncode(serviceRef)).append("&eventid=").append(VPS_EIT).
                                        append("&eit=").append(VPS_EIT).append("&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1").toString();
                            } else {
                                timerURL_VPS = new StringBuilder("/vpsplugin/web/timeraddbyeventid?sRef=").append(urlEncode(serviceRef)).append("&eventid=").append(VPS_EIT).
                                        append("&eit=").append(VPS_EIT).append("&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0").toString();
                            }
                            r = requestWithParser(timerURL_VPS, new StateHandler("e2simplexmlresult"));
                        }

                        if (r != null) {
                            if (r.size() == 1) {
                                if (((StateInfo) r.get(0)).state) {
                                    lastMessage = ((StateInfo) r.get(0)).stateText;
                                    AppSettings.log("Add Timer By Event ID for VPS: " + newData.getChannelName() + " -> " + lastMessage, false, false, false);
                                    // Look up the timer that was created for this EIT
                                    List<TimerModel> timers = getTimers(false, false);
                                    TimerModel newest = null;
                                    if (timers != null) {
                                        for (TimerModel t : timers) {
                                            if (VPS_EIT.equals(t.channel)) {
                                                newest = t;
                                                break;
                                            }
                                        }
                                    }
                                    if (newest == null) {
                                        AppSettings.log("EIT " + VPS_EIT + " not found", false, false, false);
                                    }
                                    if (newest != null) {
                                        newData.setChannelName(newest.title);
                                        newData.setDescription1(newest.shortDescription);
                                        boolean changed = saveTimer(newData, context, newest.toRecording(), true, false);
                                        if (!changed) {
                                            AppSettings.log("VPS Timer change failed. Ignoring it", false, false, false);
                                        }
                                    } else {
                                        AppSettings.log("VPS Timer EIT not found. Ignoring it", false, false, false);
                                    }
                                    vpsSuccess = 1;
                                } else {
                                    lastMessage = "VPS " + ((StateInfo) r.get(0)).stateText;
                                    AppSettings.log(((StateInfo) r.get(0)).stateText, false, false, false);
                                    vpsSuccess = 0;
                                }
                            } else {
                                lastMessage = "VPS";
                                vpsSuccess = 0;
                            }
                        } else {
                            lastMessage = "VPS";
                            vpsSuccess = 0;
                        }
                    } else {
                        lastMessage = "VPS";
                        vpsSuccess = 0;
                    }
                }
            }

            // Once the VPS path has decided (0 or 1), the plain timerCommand is never sent. Only
            // -1 falls through to the normal request.
            if (vpsSuccess == 0) {
                return false;
            }
            if (vpsSuccess == 1) {
                return true;
            }

            List<?> r = null;

            boolean owifVps = false;
            if (doVps) {
                ProfilePreferences prefs2 = ProfilePreferences.getInstance();
                key = prefs2.resolveKey("vps_openwebif");
                owifVps = prefs2.getPrefs().getBoolean(key, false) && isOwifWebif();
            }

            if (doVps && owifVps) {
                String timerURL_AltVps = timerCommand.toString();
                // Sends timeradd and timerchange to the /api/ paths. vpsplugin_enabled follows
                // isWatched and vpsplugin_overwrite follows repeat.
                timerURL_AltVps = timerURL_AltVps.replace("/web/timer", "/api/timer");

                if (newData.repeat) {
                    if (newData.isWatched()) {
                        timerURL_AltVps = timerURL_AltVps + "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
                    } else {
                        timerURL_AltVps = timerURL_AltVps + "&vpsplugin_enabled=0&vpsplugin_time=-1&vpsplugin_overwrite=1";
                    }
                } else {
                    if (newData.isWatched()) {
                        timerURL_AltVps = timerURL_AltVps + "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
                    } else {
                        timerURL_AltVps = timerURL_AltVps + "&vpsplugin_enabled=0&vpsplugin_time=-1&vpsplugin_overwrite=0";
                    }
                }
                r = requestBouquets(timerURL_AltVps, new MessageResultParser());
            } else {
                r = requestWithParser(timerCommand.toString(), new StateHandler("e2simplexmlresult"));
            }

            boolean stateTimer = false;

            if (r != null) {

                if (r.size() == 1) {
                    lastMessage = ((StateInfo) r.get(0)).stateText;
                    if (oldData != null) {
                        AppSettings.log("Change Timer: " + newData.getChannelName() + " -> " + lastMessage, false, false, false);
                    } else {
                        AppSettings.log("Add Timer: " + newData.getChannelName() + " -> " + lastMessage, false, false, false);
                    }
                    stateTimer = ((StateInfo)r.get(0)).state;
                } else {
                    lastMessage = "OFFLINE";
                    stateTimer = false;
                }
            } else {
                lastMessage = "OFFLINE";
                stateTimer = false;
            }

            // Retries once with the shortened description. The retry's own failure is returned
            // as-is.
            if ((!stateTimer) && (!skipNumberTooLongFix)) {
                // Retry once with a shortened description
                AppSettings.log("Timer failed, trying workaround", false, false, false);
                stateTimer = saveTimer(newData, context, oldData, fullVpsCheck, true);
                if (stateTimer) {
                    AppSettings.log("Workaround successful", false, false, false);
                }
            }

            return stateTimer;
        } else {
            lastMessage = "Selected event is null";
        }
        return false;
    }
}
