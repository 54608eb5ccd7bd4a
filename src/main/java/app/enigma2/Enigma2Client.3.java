package app.enigma2;

import android.annotation.SuppressLint;
import android.content.Context;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Group;
import app.data.Label;
import app.data.Observer;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.data.Tag;
import app.enigma.parser.EpgHandler;
import app.enigma.parser.ServiceDetailHandler;
import app.enigma.parser.ServiceListHandler;
import app.enigma.parser.ServiceNameHandler;
import app.enigma.parser.ServiceRefHandler;
import app.enigma.parser.StateHandler;
import app.enigma.parser.StateInfo;
import app.enigma.parser.TagHandler;
import app.enigma.parser.TimerHandler;
import f.a.a.h3.json.MovieListParser;
import f.a.a.h3.json.ResultParser;
import app.util.MessageUtils;
import h.a.a.b.e.c_2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lower-casing without a locale is used only for prefix and extension checks on URLs and
 * references.
 */
@SuppressLint("DefaultLocale")
public class Enigma2Client {
    public boolean updateMovie(String moviePath, String serviceRef, String oldTitle, String newTitle, String tags, boolean appendTags, boolean removeTags) {
        String title = newTitle;
        List<Label> currentTags = null;
        InputStream inputStream = null;
        if (tags == null) {
            // Only for references not ending in ".ts", everything from the last dot of the new
            // title is dropped, so "Film.mkv" becomes "Film". A title starting with its only dot,
            // like ".x", is kept whole because indexOf must be above 0.
            if (!serviceRef.toLowerCase().endsWith(".ts") && newTitle.indexOf(".") > 0) {
                title = newTitle.substring(0, newTitle.lastIndexOf("."));
            }
            // A rename counts as done only when exactly one result comes back with state true. Its
            // text is kept in lastMessage.
            List<?> result = requestWithParser("web/movierename?sRef=" + urlEncode(serviceRef) + "&newname=" + urlEncode(title),
                    new StateHandler("e2simplexmlresult"));
            boolean renamed;
            if (result != null && result.size() == 1) {
                lastMessage = ((StateInfo) result.get(0)).stateText;
                renamed = ((StateInfo) result.get(0)).state;
            } else {
                renamed = false;
            }
            if (renamed) {
                return true;
            }
            // If the API rename fails, control falls through to editing the .meta file over FTP.
            AppSettings.log("Movie renaming using API failed, try with FTP.", false, false, false);
        } else {
            boolean apiAvailable;
            try {
                // The movietags JSON endpoint is only probed here. Any exception or null answer
                // sends the call down the FTP path.
                apiAvailable = requestJson("/api/movietags", new MovieListParser()) != null;
            } catch (Exception e) {
                apiAvailable = false;
            }
            if (apiAvailable) {
                String tagsUrl = "/web/movietags?sref=" + serviceRef;
                try {
                    currentTags = (List<Label>) requestWithParser(tagsUrl, new TagHandler("e2tag"));
                } catch (Exception e) { }
                List<Label> addedTags = new ArrayList<Label>();
                List<Label> removedTags = new ArrayList<Label>();
                // Tags are split on single spaces, so two spaces in a row yield an empty tag name.
                String[] tagNames = tags.split(" ");
                List<Label> newTags = new ArrayList<Label>();
                for (String tagName : tagNames) {
                    Label tag = new Label();
                    tag.text = tagName;
                    newTags.add(tag);
                }
                for (String tagName : tagNames) {
                    Label tag = new Label();
                    tag.text = tagName;
                    if (!containsEntry(currentTags, tag)) {
                        if (removeTags) {
                            removedTags.add(tag);
                        } else {
                            addedTags.add(tag);
                        }
                    }
                }
                // Existing tags missing from the request are removed only in replace mode, that
                // is, neither append nor remove.
                for (Label tag : currentTags) {
                    if (!containsEntry(newTags, tag) && !appendTags && !removeTags) {
                        removedTags.add(tag);
                    }
                }
                // Additions run before deletions. Their return values are ignored, and the API
                // path reports true once it has run.
                for (Label added : addedTags) {
                    addTag(added, serviceRef);
                }
                for (Label removed : removedTags) {
                    deleteMovieTag(removed, serviceRef);
                }
                return true;
            }
            AppSettings.log("Movie tags using API failed, try with FTP.", false, false, false);
        }

        // For "/hdd/movie/a.ts" the metadata file is "/hdd/movie/a.ts.meta", the upload directory
        // is "/hdd/movie" and the uploaded name is "a.ts.meta". moviePath must contain a '/', or
        // the substring call throws.
        String metaPath = moviePath + ".meta";
        String metaDir = moviePath.substring(0, moviePath.lastIndexOf("/"));
        String metaName = metaPath.substring(metaPath.lastIndexOf("/") + 1);
        c_2 ftpClient = openFtpConnection(true);
        if (ftpClient != null) {
            try {
                ftpClient.v();
                ftpClient.z(2);
                ftpClient.A(2);
                inputStream = ftpClient.y(metaPath);
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder content = new StringBuilder();
                    String lineSeparator = System.getProperty("line.separator");
                    // line index 1 of a .meta file holds the title, index 4 the tags
                    int lineIndex = 0;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Tags sit on index 4. Append joins the old line and the new tags with one
                        // space. Remove keeps the order of the remaining words, so "news hd sport"
                        // minus "hd" gives "news sport". Otherwise the line is replaced outright.
                        if (tags != null && lineIndex == 4) {
                            if (appendTags) {
                                content.append(line + " " + tags);
                            } else if (removeTags) {
                                StringBuilder remaining = new StringBuilder();
                                String[] removed = tags.split(" ");
                                String[] present = line.split(" ");
                                List<String> removedList = new ArrayList<String>();
                                for (String tagName : removed) {
                                    removedList.add(tagName);
                                }
                                for (String tagName : present) {
                                    if (!removedList.contains(tagName)) {
                                        if (remaining.toString().length() > 0) {
                                            remaining.append(" ");
                                        }
                                        remaining.append(tagName);
                                    }
                                }
                                content.append(remaining.toString());
                            } else {
                                content.append(tags);
                            }
                        } else if (oldTitle != null && title != null && lineIndex == 1 && line.equals(oldTitle)) {
                            content.append(title);
                        } else {
                            content.append(line);
                        }
                        // Every line is rewritten with the platform line separator, so the
                        // uploaded file's line endings may differ from the downloaded ones.
                        content.append(lineSeparator);
                        lineIndex++;
                    }
                    ftpClient.t();
                    inputStream.close();
                    ftpClient.u();

                    // upload the edited file over a new connection
                    ftpClient = openFtpConnection(true);
                    ftpClient.z(2);
                    ftpClient.A(2);
                    boolean saved;
                    // getBytes() encodes with the platform default charset.
                    InputStream uploadStream = new ByteArrayInputStream(content.toString().getBytes());
                    try {
                        ftpClient.k(metaDir);
                        saved = ftpClient.B(metaName, uploadStream);
                        AppSettings.log("FTP result: " + saved, false, false, false);
                    } finally {
                        uploadStream.close();
                    }
                    return saved;
                }
            } catch (Exception ex) {
                AppSettings.log("Exception saving movie tags", false, false, false);
                AppSettings.log(ex.getClass().toString(), false, false, false);
                AppSettings.log(ex.getMessage(), false, false, false);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    ftpClient.u();
                } catch (IOException e) { }
            }
        }
        // Reached when no FTP connection opens, the .meta file stream is null, or an exception was
        // logged.
        return false;
    }

    public String getInternalUrl() {
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        String httpsKey = prefs.resolveKey("check_https_internal");
        return buildUrl(prefs.getPrefs().getBoolean(httpsKey, false), ProfilePreferences.getInstance().getStringPref("edittext_host_internal", ""),
                ProfilePreferences.getInstance().getStringPref("edittext_port_internal", ""));
    }

    public final String buildUrl(boolean isHttps, String hostIp, String port) {
        hostIp = (isHttps) ? hostIp.toLowerCase().startsWith("http://") ? hostIp.replace("http://", "https://") :
        		    hostIp.toLowerCase().startsWith("https://") ? hostIp : "https://" + hostIp
        			 : hostIp.toLowerCase().startsWith("http://") ? hostIp : "http://" + hostIp;
        if (isHttps) {
            String appendPort = "";
            if (port.length() == 0)
                appendPort = "443";
            else
                appendPort = port;

            return hostIp + ":" + appendPort;
        } else {
            return hostIp + ":" + port;
        }
    }

    /**
     * lastMessage is cleared before the request, so a stale message never survives it.
     */
    public List<?> getTimers() {
        lastMessage = "";
        return requestWithParser("/autotimer", new TimerHandler("timer"));
    }

    /**
     * The API path compares the full tag list from /web/gettags with updatedRecords. It adds the
     * missing tags and deletes the extra ones, passing no service reference. The FTP path writes
     * one tag per line into /etc/enigma2/movietags, replacing its contents. Every record must be a
     * Label.
     */
    public boolean saveMovieTags(List<Label> updatedRecords){

        boolean apiAvailable;
        try {
            apiAvailable = requestJson("/api/movietags", new MovieListParser()) != null;
        } catch (Exception e) {
            apiAvailable = false;
        }
        if(apiAvailable){
            List<Label> currentTags = null;
            try {
                currentTags = (List<Label>) requestWithParser("/web/gettags", new TagHandler("e2tag"));
            } catch (Exception e) { }
            List<Label> addedTags = new ArrayList<Label>();
            List<Label> removedTags = new ArrayList<Label>();
            for(Label check: updatedRecords){
               if(!containsEntry(currentTags, check )){
                  addedTags.add(check);
               }
            }
            for(Label alredy: currentTags){
                if(!containsEntry(updatedRecords, alredy))
                removedTags.add(alredy);
            }
            for(Label added: addedTags){
                addTag(added,null);
            }
            for(Label added: removedTags){
                deleteMovieTag(added,null);
            }
            return true;
        }

        StringBuilder tagsStr = new StringBuilder();
        for(Object rec: updatedRecords){
            Label label = (Label)rec;
            tagsStr.append(label.text).append("\n");
        }
        boolean tagsSaved = false;
        c_2 ftpClient = openFtpConnection(true);
        if(ftpClient != null){
        	try{
        	    ftpClient.v();
        	    ftpClient.z(2);
                ftpClient.A(2);

                InputStream inputStream = new ByteArrayInputStream(tagsStr.toString().getBytes());
                try {
                	ftpClient.k("/etc/enigma2/");
                    tagsSaved = ftpClient.B("movietags", inputStream);
                }
                finally {
                    inputStream.close();
                }
            }
        	catch(Exception ex) {
        		AppSettings.log("Exception saving movietags", false, false, false);
        		AppSettings.log(ex.getClass().toString(), false, false, false);
        		AppSettings.log(ex.getMessage(), false, false, false);
        	}
        	finally {
        		try { ftpClient.u(); } 
        		catch (IOException e) { }
        	}
        }
        return tagsSaved;
    }

    /**
     * Nothing is sent unless transcoding parameters are enabled and the type is 0. "Auto" or "-1"
     * leaves out bitrate or framerate.
     */
    public void configureTranscoding() {
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        String enabledKey = prefs.resolveKey("transcoding_params_enabled");
        final boolean transcodingParamsEnabled = prefs.getPrefs().getBoolean(enabledKey, false);
        if (transcodingParamsEnabled) {
            String transcodingFramerate = ProfilePreferences.getInstance().getStringPref("transcoding_framerate", "29970");
            String transcodingBitrate = ProfilePreferences.getInstance().getStringPref("transcoding_bitrate", "500000");

            int transcodingType = ProfilePreferences.getInstance().getIntPref("transcoding_type", 0);
            if (transcodingType == 0) {
                String transcodingResolution = ProfilePreferences.getInstance().getStringPref("transcoding_resolution", "1280x720");
                // Only these three sizes are mapped to short names. Any other value is sent as
                // stored.
                if ("1280x720".equals(transcodingResolution)) {
                    transcodingResolution = "720p";
                } else if ("768x576".equals(transcodingResolution)) {
                    transcodingResolution = "576p";
                } else if ("640x480".equals(transcodingResolution)) {
                    transcodingResolution = "480p";
                }

                final String cmd1Base = "transcoding";
                String cmd1Url = cmd1Base;
                String cmd2Url = cmd1Base;

                cmd1Url += "?resolution=" + transcodingResolution;
                if (!"Auto".equals(transcodingBitrate) && !"-1".equals(transcodingBitrate)) {
                    cmd1Url += "&bitrate=" + transcodingBitrate;
                    cmd2Url += "?bitrate=" + transcodingBitrate;
                }
                if (!"Auto".equals(transcodingFramerate) && !"-1".equals(transcodingFramerate)) {
                    cmd1Url += "&" + cmd1Base + "?framerate=" + transcodingFramerate;
                    // The first parameter of cmd2Url takes '?' and later ones '&'. With the
                    // defaults, cmd2Url is "transcoding?bitrate=500000&framerate=29970".
                    if (!"Auto".equals(transcodingBitrate) && !"-1".equals(transcodingBitrate))
                        cmd2Url += "&framerate=" + transcodingFramerate;
                    else
                        cmd2Url += "?framerate=" + transcodingFramerate;
                }

                AppSettings.log("Transcoding Params: " + cmd1Url, false, false, false);

                // Both requests are fired and their results ignored.
                getInputStreamByUrl(cmd1Url);
                getInputStreamByUrl(cmd2Url);
            }
        }
    }

    /**
     * Services whose reference contains "FROM BOUQUET" are alternatives. The first service listed
     * for each replaces the reference, and originalRef keeps the old one. If nothing comes back,
     * the reference stays as it was.
     */
    public final void resolveAlternativeServices(List<ServiceList> bouquets) {
        for(Object bouquet: bouquets) {
            ServiceList sList = (ServiceList)bouquet;

            for(EpgItem item : sList.getShownItems()) {
                if(item.getServiceRef().contains("FROM BOUQUET")) {
                    item.originalRef = item.getServiceRef();

                    String newRef = item.getServiceRef();

                    final String url = "/web/getservices?sRef=";
                    AppSettings.log("Get alternative service ref", false, false, false);
                    List<?> references = requestWithParser(url + newRef, new ServiceRefHandler("e2service"));

                    if(references != null && references.size() > 0) {
                        EpgItem realRef = (EpgItem)references.get(0);
                        newRef = realRef.getServiceRef();
                    }

                    item.setServiceRef(newRef);
                }
            }
        }
    }

    /**
     * This never returns null. If the bouquets yield no services at all, the /web/getallservices
     * listing is used instead. Errors after that point are reported, and the partly built list is
     * still returned.
     */
    public List<ServiceList> getBouquets(Context context, boolean includeAll) {
        final String url = "/web/getservices";
        AppSettings.log("Get bouquets", false, false, false);
        List bouquets = requestWithParser(url, new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(context).getMaxServices()));

        if(bouquets == null)
            bouquets = new ArrayList<ServiceList>();

        for(Object entry: bouquets) {
            ServiceList sList = (ServiceList)entry;

            final String detailsUrl = "/web/getservices?sRef=";
            List<?> details = requestWithParser(detailsUrl + sList.bouquetRef, new ServiceDetailHandler("e2service"));

            if(details != null) {
                sList.setItems((List) details);
            }
        }

        int totalItems = 0;
        for(Object entry: bouquets) {
            ServiceList sList = (ServiceList)entry;
            totalItems += sList.getShownItems().size();
        }

        if(bouquets.size() == 0 || totalItems == 0) {
            AppSettings.log("Workaround: Using alternative bouquet listing", false, false, false);
            bouquets = requestWithParser("/web/getallservices", new ServiceListHandler("e2bouquet",
                    AppSettings.getInstanceWithContext(context).getMaxServices()));
        }

        if(bouquets == null)
            bouquets = new ArrayList<ServiceList>();

        try {
            if (bouquets.size() > 0) {
                ProfilePreferences prefs = ProfilePreferences.getInstance();
                String radioKey = prefs.resolveKey("check_radio_bq");
                boolean rb = prefs.getPrefs().getBoolean(radioKey, true);
                // Radio bouquets are appended only when TV bouquets exist and the preference is
                // on, which it is by default. A radio bouquet whose details failed to load is
                // skipped.
                if (rb) {
                    List<?> radio = requestWithParser("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet"
                            , new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(context).getMaxServices()));
                    if (radio == null) {
                        radio = new ArrayList<ServiceList>();
                    }
                    for (Object rb1 : radio) {
                        ServiceList sList = (ServiceList)rb1;
                        final String detailsUrl = "/web/getservices?sRef=";
                        List<?> details = requestWithParser(detailsUrl + urlEncode(sList.bouquetRef), new ServiceDetailHandler("e2service"));
                        if (details != null) {
                            sList.setItems((List) details);
                            sList.setChannelName("Radio: " + sList.groupName);
                            sList.isRadio = true;
                            bouquets.add(rb1);
                        }

                    }
                }
            }
            if (!includeAll) {
                // Iterating backwards keeps the indices of entries not yet visited valid while
                // empty bouquets are removed.
                for (int index = bouquets.size() - 1; index >= 0; index--) {
                    ServiceList sList = (ServiceList) bouquets.get(index);
                    if (sList.getShownItems().size() == 0) {
                        bouquets.remove(index);
                    }
                }
            }
        }
    catch (Exception ex) {
        MessageUtils.appendExceptionAndReport(ex, new StringBuilder("Error getting bqs: "), false, false, false);
    }
        try {
            resolveAlternativeServices(bouquets);
        } catch (Exception ex) {
            MessageUtils.appendExceptionAndReport(ex, new StringBuilder("Error replacing bqs: "), false, false, false);
        }

        return bouquets;
    }

    /**
     * Service details are not loaded here. The result can be null when the bouquet request returns
     * nothing, because the exceptions that follow are only reported.
     */
    public List<ServiceList> getBouquetsWithoutServices(Context context, boolean includeAll) {
        final String url = "/web/getservices";
        AppSettings.log("Get bouquets without services", false, false, false);
        List bouquets;

        bouquets = requestWithParser(url, new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(null).getMaxServices()));

        try {
            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String radioKey = prefs.resolveKey("check_radio_bq");
            boolean rb = prefs.getPrefs().getBoolean(radioKey, true);
            if (rb) {
                List<?> radio = requestWithParser("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet"
                        , new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(null).getMaxServices()));
                for (Object rb1 : radio) {
                    ((ServiceList) rb1).setChannelName("Radio: " + ((ServiceList) rb1).groupName);
                    ((ServiceList) rb1).isRadio = true;
                    bouquets.add(rb1);
                }
            }

            if (!includeAll && bouquets != null) {
                for (int index = bouquets.size() - 1; index >= 0; index--) {
                    ServiceList sList = (ServiceList) bouquets.get(index);
                    if (sList.getShownItems().size() == 0) {
                        bouquets.remove(index);
                    }
                }
            }
        }
        catch (Exception ex) {
            MessageUtils.appendExceptionAndReport(ex, new StringBuilder("Error getting bqs: "), false, false, false);
        }
        try {
            resolveAlternativeServices(bouquets);
        } catch (Exception ex) {
            MessageUtils.appendExceptionAndReport(ex, new StringBuilder("Error replacing bqs: "), false, false, false);
        }

        return bouquets;
    }

	/**
	 * getBaseUrl and createResultParser both branch on isOwifWebif, so a URL and its parser always
	 * belong to the same interface.
	 */
	public final String getBaseUrl() {
        String url = "";
        if(isOwifWebif())
            url = "/bouqueteditor/api/";
        else
            url = "/bouqueteditor/web/";
        return url;
    }

    /**
     * An empty or null message clears lastMessage without logging.
     */
    public void setLastError(String message) {
        lastMessage = message;
        if (message != null && message.length() > 0)
            AppSettings.log("ERROR: DreamEPGConnection " + message, true, false, false);
    }

    /**
     * The info text is stored in currentTitle, not lastMessage.
     */
    public void setLastErrorInfo(String lastInfo) {
        currentTitle = lastInfo;
        if (lastInfo != null && lastInfo.length() > 0)
            AppSettings.log("ERROR: DreamEPGConnection " + lastInfo, true, false, false);
    }

    public boolean renameService(String newName, String bouquetReference, String serviceReference, String referenceBefore, boolean editMode) {
        setLastError("");
        String targetUrl = getBaseUrl() + "renameservice?";
            // Without a bouquet, only the service reference is sent, so the URL starts
            // "renameservice?&sRef=".
            if(bouquetReference == null)
                targetUrl = targetUrl + "&sRef=" + serviceReference;
            else
                targetUrl = targetUrl + "sBouquetRef=" + urlEncode(bouquetReference) + "&sRef=" + urlEncode(serviceReference)
                        + "&sRefBefore=" + urlEncode(referenceBefore);
        targetUrl = targetUrl + "&newName=" + newName;

        // mode=0 is sent in edit mode and mode=1 otherwise.
        List<?> result = requestByHandler(editMode ? targetUrl + "&mode=0" : targetUrl + "&mode=1", createResultParser());

        // Any result count other than one counts as failure. On a false state, its text becomes
        // lastMessage.
        if(result != null && result.size() == 1) {
            if(!((StateInfo)result.get(0)).state)
                setLastError(((StateInfo)result.get(0)).stateText);
            return ((StateInfo)result.get(0)).state;
        }
        else
            return false;
    }

    public final Observer createResultParser() {
        Observer contentParser = (isOwifWebif()) ? new ResultParser() : new StateHandler("e2simplexmlresult");

        return contentParser;
    }

    public List<Tag> setPowerState(Enigma2Client.PowerAction action){
        // Codes come from this switch, not from ordinals, so reordering PowerAction keeps them. A
        // null action throws on the switch.
        int stateCode = -1;
        switch (action){
                case TOGGLE_STANDBY:
                    stateCode = 0;
                    break;
                case DEEPSTANDBY:
                    stateCode = 1;
                    break;
                case REBOOT:
                    stateCode = 2;
                    break;
                case RESTART_GUI:
                    stateCode = 3;
                    break;
                case WAKEUP:
                    stateCode = 4;
                    break;
                case STANDBY:
                    stateCode = 5;
                    break;
        }
        final String PWR_URL = "/web/powerstate?newstate=";
        return (List<Tag>) requestWithParser(PWR_URL + stateCode, new EpgHandler("e2powerstate",false));
    }

    /**
     * This returns the about code when device info is available, a single space when the box still
     * answers, and null otherwise.
     */
    public String getReachableHost() {
        String reachableHost = null;
        // try get remote info
        Group aboutData = getDeviceAbout();

        if (aboutData != null)
            reachableHost = aboutData.code;
        else {
            int reqAddress = ProfilePreferences.getInstance().activeProfile;
            Enigma2Client client = getInstance();
            String hostAddress = ProfilePreferences.getInstance().getStringForProfile("edittext_host_internal", "", reqAddress);

            // While the player is active or a check is running, a plain host check replaces the
            // standby-state query.
            if (!AppSettings.getInstanceWithContext(null).dvbPlayerActive && !AppSettings.getInstanceWithContext(null).checking) {
                int state = client.getStandbyState(reqAddress);

                // States -1 and 2 both count as unreachable.
                if (state != -1 && state != 2) {
                    AppSettings.log("isReachableFAST TRUE State: " + state, false, false, false);
                    reachableHost = " ";
                } else
                    AppSettings.log("isReachableFAST FALSE " + hostAddress, false, false, false);
            } else {
                if (client.isHostReachable(hostAddress))
                    reachableHost = " ";
            }
        }

        return reachableHost;
    }

    /**
     * Actions for setPowerState. Each maps to a newstate code from 0 to 5.
     */
    public enum PowerAction {
        TOGGLE_STANDBY,
        DEEPSTANDBY,
        REBOOT,
        RESTART_GUI,
        WAKEUP,
        STANDBY
    }

    public static Enigma2Client instance;
    public String currentTitle = "Unknown";
    public String lastMessage = "Unknown";
    public static String currentDir = "";
    public static int counter;
    public StringBuilder buffer = new StringBuilder();
    public List <String> hosts;
    public ServerInfo settings;
    public boolean connected = false;
}
