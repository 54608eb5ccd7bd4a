package app.enigma2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Group;
import app.data.InterfaceInfo;
import app.data.Program;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.enigma.parser.DeviceInfoHandler;
import app.enigma.parser.EpgHandler;
import app.enigma.parser.FrontendInfoHandler;
import app.enigma.parser.StateHandler;
import app.enigma.parser.StateInfo;

import h.a.a.b.e.c_2;
import h.a.a.b.e.g_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("DefaultLocale")
public class Enigma2Client {

	public static final String WEBIF_EPG_NOW_NEXT_SERVICE = "/web/epgnownext?bRef=";
	public static final String WEBIF_EPG_NOW = "/web/epgnow?bRef=";
	public static final String WEBIF_PROGRAMINFO = "/web/about";
	public static final String WEBIF_DEVICEINFO = "/web/deviceinfo";
	private static final String WEBIF_TIMER_CLEANUP = "/web/timercleanup?cleanup=true";

	public enum PowerAction {
		TOGGLE_STANDBY, DEEPSTANDBY, REBOOT, RESTART_GUI, WAKEUP, STANDBY;
	}

	public ServerInfo settings;
	public static Enigma2Client instance = null;
	public String lastMessage = "Unknown";
	public String currentTitle = "Unknown";
	public boolean connected = false;

	public static String currentDir = "";

	public Resources resources;
	public List<String> hosts;

	public boolean startStream(final Intent ip, Activity context, String title, String url, String serviceRef, String movieName, Program program, boolean isOnLiveoneLink, String serviceId, String serviceName, String file, boolean isIptv) {
		final Activity ctx = context;

		Intent i = ip;
		try {
			AppSettings.getInstanceWithContext(context);
			boolean internalPlayer = AppSettings.useInternalPlayer;
			if (internalPlayer) {
				String time = "";
				String starttime = "";
				String endTime = "";
				String recChannelName = "";
				if (program != null) {
					// Integer division drops seconds, so 5430 s becomes "90".
					time = "" + program.durationSeconds / 60;
					starttime = "" + program.getStartTimeMillis();
					endTime = "" + program.getEndTimeMillis();
					if (program.linkedProgram != null)
						recChannelName = program.linkedProgram.getChannelName();
				}

				String bouquetName = "";

				if (program != null) {
					if (program.line1 == null) {
						ServiceList found = AppSettings.getInstanceWithContext(context).findBouquetByName(program.shortName);
						if (found != null)
							bouquetName = found.groupName;
					}
					else
						bouquetName = program.line1;
				} else if (serviceId != null) {
					AppSettings appSettings = AppSettings.getInstanceWithContext(context);

					// Look up the bouquet that contains the given service
					ServiceList found = null;
					try {
						// The labelled break stops at the first bouquet that contains the service.
						// Any exception during the scan counts as not found, leaving bouquetName
						// empty.
						search:
						for (ServiceList bouquet : appSettings.getBouquets()) {
							for (EpgItem service : bouquet.getServices()) {
								if (serviceId.equals(service.getServiceRef())) {
									found = bouquet;
									break search;
								}
							}
						}
					} catch (Exception e) {
						found = null;
					}

					if (found != null) {
						bouquetName = found.groupName;
					}
				}

				String prog = "0";
				if (program != null)
					prog = "" + program.priority;

				// The 14-element list is read by position: title, url, kind ("movie", "svc" or
				// "iptv"), reference, service name, minutes, start ms, end ms, recording channel,
				// bouquet, link flag, service id, priority, file. A non-empty movieName takes
				// precedence over serviceRef, and the "iptv" entry carries a null reference.
				if (movieName != null && movieName.length() > 0)
					AppSettings.getInstanceWithContext(context).firePropertyChange("STREAM_PLAYER", Arrays.asList(new String[] { title, url, "movie", movieName, serviceName, time, starttime, endTime, recChannelName, bouquetName, Boolean.valueOf(isOnLiveoneLink).toString(), serviceId, prog, file }));
				else if (serviceRef != null)
					AppSettings.getInstanceWithContext(context).firePropertyChange("STREAM_PLAYER", Arrays.asList(new String[] { title, url, "svc", serviceRef, serviceName, time, starttime, endTime, recChannelName, bouquetName, Boolean.valueOf(isOnLiveoneLink).toString(), serviceId, prog, file }));
				else
					AppSettings.getInstanceWithContext(context).firePropertyChange("STREAM_PLAYER", Arrays.asList(new String[] { title, url, "iptv", null, serviceName, time, starttime, endTime, recChannelName, bouquetName, Boolean.valueOf(isOnLiveoneLink).toString(), serviceId, prog, file }));
				return true;
			}

			// This call runs while i is still the caller's intent, so the extras also sit on the
			// inner intent that a chooser created below wraps.
			putStreamExtras(i, title, serviceRef, movieName, program, url, isIptv, !AppSettings.getInstanceWithContext(context).isVersionOne()); 
			
			String ac = ProfilePreferences.getInstance(context).getStringPref("streaming_app", "");
			// forceAskMode 1 overrides the stored streaming_app choice.
			if (MainActivity.forceAskMode == 1)
				ac = "Ask";

			if ("System".equals(ac)) {
				// system default handler: the intent is used as it is
			}
			else if ("Ask".equals(ac)) {

				i = Intent.createChooser(ip, context.getString(R.string.stream_with));
			}
			else if (ac != null && ac.length() > 0 && AppSettings.getInstanceWithContext(context).isPackageInstalled(ac)) {

				i.setPackage(ac);
			}
			else {
				i = Intent.createChooser(ip, context.getString(R.string.stream_with));
			}
			
			// This runs again because createChooser returns a new intent that lacks the extras put
			// on ip.
			putStreamExtras(i, title, serviceRef, movieName, program, url, isIptv, !AppSettings.getInstanceWithContext(context).isVersionOne()); 
			if (ctx != null && i != null) {
				ctx.startActivity(i);
			}
			
            return true;
		}
		catch (Exception ex) {
			// i may already be a chooser here, and wrapping it again is accepted. Returns false
			// only if this second launch also throws.
			try {
				i = Intent.createChooser(i, context.getString(R.string.stream_with));
				putStreamExtras(i, title, serviceRef, movieName, program, url, isIptv, !AppSettings.getInstanceWithContext(context).isVersionOne());
                ctx.startActivity(i);
                return true;
			}
			catch (Exception excep) {
				return false;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Group getDeviceAbout() {
		Group aboutDevice = null;
		List<Group> about = null;
		try {
			about = (List<Group>) (List<?>) requestWithParser(WEBIF_PROGRAMINFO, new DeviceInfoHandler("e2about"));
			// Only a result of exactly one entry is accepted. Anything else, or an exception,
			// returns null.
			if (about != null && about.size() == 1) {
				AppSettings.log("DeviceAbout: " + about.get(0).code, false, false, false);
				// Stores the size of pairs as tuner_count and the logo as devicemodel.
				ProfilePreferences.getInstance().setIntPref("tuner_count", about.get(0).pairs.size());
				ProfilePreferences.getInstance().setStringPref("devicemodel", about.get(0).logo);
				aboutDevice = about.get(0);
				
				return aboutDevice;
			}
		} catch (Exception e) {
			AppSettings.log("Exception in getDeviceAbout " + e.getMessage(), false, false, false);
		}		
		
		AppSettings.log("DeviceAbout EMPTY", false, false, false);
		return null;
	}

	public boolean playStream(final Activity context, String serviceRef, String movieName, boolean isOnLiveoneLink, String title, Program program) {
		String url = "";
		Intent i = new Intent(Intent.ACTION_VIEW);

		String prefixer = buildCredentialsPrefix(context, isOnLiveoneLink, (program == null ? false : program.hasExtraInfo()));

		url = buildStreamUrl(prefixer, serviceRef, movieName, isOnLiveoneLink, AppSettings.getInstanceWithContext(context).isLegacyVersion());
		if (isOnLiveoneLink) {
			ProfilePreferences pr = ProfilePreferences.getInstance();
			String myKey = pr.resolveKey("transcoding_enabled");
			if (pr.getPrefs().getBoolean(myKey, false)) {
				configureTranscoding();
			}
		}

		// The progress parameter is appended only for a non-zero priority.
		if (program != null && program.priority != 0)
			url += "&progress=" + program.priority;

		AppSettings.log("Stream URL: " + url, false, false, false);
		i.setDataAndType(Uri.parse(url), "video/*");
		// This path always targets the VLC package, and a launch failure returns false.
		if (AppSettings.getInstanceWithContext(context).isVersionTwo()) {
			try {
				i.setPackage("org.videolan.vlc");
				if (context != null) {
					if (title != null)
						i.putExtra("title", title);
					context.startActivity(i);
				}
			}
			catch (Exception ex) {
				return false;
			}
		}
		else if (AppSettings.getInstanceWithContext(context).isLegacyVersion()) {
			// This path launches a plain view intent without the video MIME type or extras.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		else {
			return startStream(i, context, title, url, serviceRef, movieName, program, isOnLiveoneLink, null, (program != null ? program.getServiceName() : ""), null, false);
		}

		return true;
	}

	public ServerInfo getDeviceInfoFromPrefs() {
		ProfilePreferences pr = ProfilePreferences.getInstance();
		boolean ishttps = false;
		String myKey = pr.resolveKey("check_https_internal");
		ishttps = pr.getPrefs().getBoolean(myKey, false);

		ServerInfo dev = requestDeviceInfo(ishttps, ProfilePreferences.getInstance().getStringPref("edittext_user_internal", ""), ProfilePreferences.getInstance().getStringPref("edittext_password_internal", ""), ProfilePreferences.getInstance().getStringPref("edittext_host_internal", ""), ProfilePreferences.getInstance().getStringPref("edittext_port_internal", ""));

		return dev;
	}

	/**
	 * Reads only what available() reports as readable at that moment, turning each byte into one
	 * char.
	 */
	public String readStream(InputStream is) throws IOException {
		String line = "";
		while (is.available() > 0) {
			char c = (char) is.read();
			line = line + c;
		}
		return line;
	}

	public ServerInfo requestDeviceInfo(final boolean ishttps, String user, String password, String host, String port) {
		AppSettings.log("Getting device info: " + host + ":" + port + " Username: " + user, false, false, false);

		try {
			FrontendInfoHandler fih = new FrontendInfoHandler("e2deviceinfo");
			boolean useauth = false;
			ProfilePreferences pr1 = ProfilePreferences.getInstance();
			String myKey = pr1.resolveKey("check_useauthentication_internal");
			useauth = pr1.getPrefs().getBoolean(myKey, false);

			List<?> fi = executeRequest(WEBIF_DEVICEINFO, fih, ishttps, user, password, host, port, null, useauth, ProfilePreferences.getInstance().getStringPref("session_token", ""), 5000, 90 * 1000);

			if (fi != null && fi.size() == 1) {
				settings = (ServerInfo) fi.get(0);
				if (settings != null) {
					settings.getInterfaces();
					if (settings.getInterfaces().size() > 0) {
						String mac = ((InterfaceInfo) settings.getInterfaces().get(0)).mac;
						if (mac != null && mac.trim().length() > 0) {
							// Only the first MAC ever seen is kept, while IP is rewritten from the
							// resolved host on every successful call.
							if (ProfilePreferences.getInstance().getStringPref("MAC", "").length() == 0)
								ProfilePreferences.getInstance().setStringPref("MAC", mac);
							String ip = InetAddress.getByName(host).getHostAddress();
							ProfilePreferences.getInstance().setStringPref("IP", ip);
						}
					}
				}

				if (settings != null && settings.headers != null) {
					// This overwrites any tuner_count that getDeviceAbout stored earlier.
					ProfilePreferences.getInstance().setIntPref("tuner_count", settings.headers.size());
				}

				return settings;
			}
		}
		catch (Exception e) {
		}

		return null;
	}

	public boolean checkRecordingDirs() {
		c_2 client = openFtpConnection(true);
		if (client != null) {
			try {
				// Each flag is only ever set to true here. A directory that is missing leaves any
				// earlier value in place.
				if (isHttpSuccess(client.k("/hdd/movie/")))
					ProfilePreferences.getInstance().setBooleanPref("hddMovieExists", true);

				if (isHttpSuccess(client.k("/media/hdd/movie/")))
					ProfilePreferences.getInstance().setBooleanPref("mediaHddMovieExists", true);

				if (isHttpSuccess(client.k("/hdd/movie/.Trash/")))
					ProfilePreferences.getInstance().setBooleanPref("hddTrashDirExists", true);

				if (isHttpSuccess(client.k("/media/hdd/movie/.Trash/")))
					ProfilePreferences.getInstance().setBooleanPref("mediaHddTrashDirExists", true);

				if (isHttpSuccess(client.k("/hdd/movie/trashcan/")))
					ProfilePreferences.getInstance().setBooleanPref("hddTrashcanDirExists", true);

				if (isHttpSuccess(client.k("/media/hdd/movie/trashcan/")))
					ProfilePreferences.getInstance().setBooleanPref("mediaHddTrashcanDirExists", true);

				client.u();
			}
			catch (IOException e) {
				setLastError(e.getMessage());
				return false;
			}

			return true;
		}
		else
			return false;
	}

	public final List<String> listDirsRecursive(String dir, c_2 client) {
		List<String> result = new ArrayList<>();

		// A trailing separator is added so that child names can be appended directly, for example
		// "/hdd" plus "movie" gives "/hdd/movie/".
		if (!dir.endsWith("/") && !dir.endsWith("\\"))
			dir = dir + "/";

		result.add(dir);

		try {
			for (g_2 file : client.w(dir)) {
				// Skipping "." and ".." keeps the recursion from revisiting the same directory
				// without end.
				if (file.b() && !file.c.toLowerCase().equals(".") && !file.c.toLowerCase().equals(".."))
					result.addAll(listDirsRecursive((dir + file.c), client));
			}
		} catch (Exception e) {
			// A failure in one directory keeps what was collected up to that point, and each
			// directory is listed before its children.
			AppSettings.logError("Exception in getDirsRecursive " + dir, e);
		}

		return result;
	}

	public ServerInfo loadDeviceInfo() {
		try {
			currentTitle = "";
			return getDeviceInfoFromPrefs();
		} catch (Exception e) {
			setLastError(e.getMessage());
			setLastErrorInfo(e.getMessage());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<Program> getEventList(EpgItem serviceName, boolean standByAfterzap, boolean zapnow) {
		if (zapnow) {
			try {
				boolean ishttps = false;
				ProfilePreferences pr = ProfilePreferences.getInstance();
				String myKey = pr.resolveKey("check_https_internal");
				ishttps = pr.getPrefs().getBoolean(myKey, false);
				String u = buildUrl(ishttps, ProfilePreferences.getInstance().getStringPref("edittext_host_internal", ""), ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_service", "8001"));

				u += "/" + urlEncode(serviceName.getServiceRef());
				URL url = new URL(u);

				AppSettings.log("Zap stream before " + serviceName.getServiceRef(), false, false, false);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				try {
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(3000);
					connection.connect();
					// The stream on the streaming port, default 8001, is held open for 2 s, and a
					// further 3 s pass before the EPG request below.
					InputStream is = connection.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					try {
						Thread.sleep(2000);
					}
					finally {
						bis.close();
					}
				}
				finally {
					connection.disconnect();
				}
				Thread.sleep(3000);
			}
			catch (Exception ex) {
				AppSettings.logError("Exception in getEventList", ex);
			}
		}
		else if (standByAfterzap) {
			boolean onwasinstandby = false;

			if (!zapToService(serviceName) || isPowerOn()) {
				AppSettings.log("Box is in standby. Waking up...", false, false, false);
				setPowerState(PowerAction.WAKEUP);
				zapToService(serviceName);
				onwasinstandby = true;
			}
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {

			}

			// Only the path that woke the box returns it to standby, after the 5 s wait.
			if (onwasinstandby) {
				AppSettings.log("Box was in standby. Going to sleep...", false, false, false);
				setPowerState(PowerAction.STANDBY);
			}
		}

		String requestEpg = "/web/epgservice?sRef=" + urlEncode(serviceName.getServiceRef());
		if (serviceName.alternateRef != null && serviceName.alternateRef.length() > 0) {
			// alternateRef is inserted as given, not URL-encoded like serviceRef.
			requestEpg = "/web/epgservice?sRef=" + serviceName.alternateRef;
		}

		EpgHandler fid = new EpgHandler("e2event", false);
		boolean ishttps = false;
		ProfilePreferences pr = ProfilePreferences.getInstance();
		String myKey = pr.resolveKey("check_https_internal");
		ishttps = pr.getPrefs().getBoolean(myKey, false);

		String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
		String password = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
		String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
		String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");

		ProfilePreferences pr1 = ProfilePreferences.getInstance();
		String myKey1 = pr1.resolveKey("check_useauthentication_internal");
		boolean useauth = pr1.getPrefs().getBoolean(myKey1, false);
		return (List<Program>) (List<?>) fetch(requestEpg, fid, ishttps, user, password, host, port, null,
				useauth, ProfilePreferences.getInstance().getStringPref("session_token", ""), 5000, 90 * 1000);
	}

	public void cleanupTimers() {
		// The last error is cleared first, so any error present afterwards comes from this
		// request.
		setLastError("");
		requestWithParser(WEBIF_TIMER_CLEANUP, new StateHandler("e2simplexmlresult"));
	}

	@SuppressWarnings("unchecked")
	public List<Program> getNowNextEvents(ServiceList bouquetKey) {
		List<Program> lResult = null;
		String reqURL = WEBIF_EPG_NOW_NEXT_SERVICE + bouquetKey.bouquetRef;

		lResult = (List<Program>) (List<?>) requestWithParser(reqURL, new EpgHandler("e2event", true));

		// epgnow is the fallback whenever epgnownext gives null or an empty list.
		if (lResult == null || lResult.size() == 0) {
			reqURL = WEBIF_EPG_NOW + bouquetKey.bouquetRef;

			lResult = (List<Program>) (List<?>) requestWithParser(reqURL, new EpgHandler("e2event", true));
		}

		return lResult;
	}

	public c_2 openFtpConnection(boolean zoomin) {
		c_2 ftpClient = null;

		ProfilePreferences pr = ProfilePreferences.getInstance();
		String myKey = pr.resolveKey("ftp_disabled");
		if (pr.getPrefs().getBoolean(myKey, false))
			return ftpClient;

		String host = ProfilePreferences.getInstance().getStringPref("edittext_host_ftp", "");

		AppSettings.log("FTP Connection reachable: " + Boolean.TRUE.toString(), false, false, false);
		// The scheme is stripped because InetAddress needs a bare host name.
		if (host.toLowerCase().startsWith("http://"))
			host = host.replace("http://", "");

		else if (host.toLowerCase().startsWith("https://"))
			host = host.replace("https://", "");

		int port = 21;
		try {
			// An unparsable port keeps 21.
			port = Integer.parseInt(ProfilePreferences.getInstance().getStringPref("edittext_portftp", "21"));
		}
		catch (Exception ex) {
		}

		try {
			ftpClient = new c_2();
			ftpClient.n = "UTF-8";
			ftpClient.b = port;
			ftpClient.g = 10000;

			ftpClient.e(InetAddress.getByName(host), port, null, -1);

			boolean result = ftpClient.x(ProfilePreferences.getInstance().getStringPref("edittext_user_ftp", ""), ProfilePreferences.getInstance().getStringPref("edittext_password_ftp", ""));
			if (!result) {
				// If the host is also unreachable, this message is replaced by the connection
				// failure text.
				setLastError(resources.getString(R.string.WrongPasswordFTP));

				if (!isHostReachable(host))
					setLastError("Connection to server failed");
				return null;
			}

			if (zoomin) {
				ftpClient.v();
			}

			// The caller owns the returned connection.
			return ftpClient;
		}
		catch (IOException ex) {

			AppSettings.log(ex.getMessage(), false, false, false);
			setLastError(ex.getMessage());
		}
		catch (Exception ex) {
			AppSettings.log(ex.getMessage(), false, false, false);
			if (resources != null)
				setLastError(resources.getString(R.string.ErrorFTP));
		}

		return null;
	}

	public boolean sendWakeOnLan(String ip, String macStr) {
		AppSettings.log("Sending wake on LAN to IP " + ip + " MAC " + macStr, false, false, false);
		if (ip != null && ip.contains(".")) {
			String subNet = ip.substring(0, ip.lastIndexOf("."));
			subNet += ".255";
			ip = subNet;
		}
		try {
			macStr = normalizeMacAddress(macStr);
			String[] macBytesStr = parseMacAddress(macStr);

			byte[] macBytes = new byte[6];
			for (int i = 0; i < 6; i++) {
				macBytes[i] = (byte) Integer.parseInt(macBytesStr[i], 16);
			}
			// The Wake-on-LAN packet is 6 bytes of 0xff followed by the MAC repeated 16 times, 6 +
			// 16 * 6 = 102 bytes.
			byte[] bytes = new byte[6 + 16 * macBytes.length];
			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) 0xff;
			}
			// The step equals the MAC length, so the 16 copies fill bytes 6 through 101 exactly.
			for (int i = 6; i < bytes.length; i += macBytes.length) {
				System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
			}

			InetAddress address = InetAddress.getByName(ip);
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9);
			DatagramSocket socket = new DatagramSocket();
			socket.send(packet);
			socket.close();

			AppSettings.log("Sent WOL to IP " + ip + " MAC: " + macStr, false, false, false);

			return true;
		}
		catch (Exception e) {
			AppSettings.log("Exception sending WOL " + e.getMessage(), false, false, false);
		}

		return false;
	}

	public HttpURLConnection openHttpConnection(String urlStr, String user, String password, boolean ishttps, boolean useauth, String hostvalue, String portvalue, boolean isPost, int connectMillis, int readMillis) throws IOException {
		return openAuthConnection(urlStr, user, password, ishttps, useauth, hostvalue, portvalue, isPost, connectMillis, readMillis, false, null);
	}

	public boolean zapToService(EpgItem serviceName) {
		if (serviceName != null) {

			String reqURL = "web/zap?sRef=" + urlEncode(serviceName.getServiceRef());
			if (serviceName.alternateRef != null && serviceName.alternateRef.length() > 0) {
				reqURL = "web/zap?sRef=" + serviceName.alternateRef;
			}

			@SuppressWarnings("unchecked")
			List<StateInfo> lpsid = (List<StateInfo>) (List<?>) requestWithParser(reqURL, new StateHandler("e2simplexmlresult"));

			// State is reported only for exactly one parsed result. Anything else returns false.
			if (lpsid != null && lpsid.size() == 1) {
				lastMessage = ((StateInfo) lpsid.get(0)).stateText;
				AppSettings.log("Zapped to: " + serviceName.description + " -> " + lastMessage, false, false, false);
				return ((StateInfo) lpsid.get(0)).state;
			}

		}

		return false;
	}

}
