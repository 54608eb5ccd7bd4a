package app.enigma2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import app.billing.ProfilePreferences;
import app.data.Label;
import app.data.ServerInfo;
import app.enigma.parser.StateHandler;
import app.enigma.parser.ResultHandler;
import app.enigma.parser.StateInfo;
import app.enigma.parser.TimerHandler2;
import f.a.a.h3.json.TimerListParser;
import app.util.MessageUtils;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

import android.graphics.Bitmap;
import app.database.DatabaseHelper;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.util.Base64;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import app.data.EpgItem;
import app.data.Group;
import app.data.Observer;
import app.data.ServiceList;
import app.data.Tag;
import app.enigma.parser.EpgHandler;
import app.enigma.parser.ServiceDetailHandler;
import app.enigma.parser.ServiceListHandler;
import app.enigma.parser.ServiceNameHandler;
import app.enigma.parser.ServiceRefHandler;
import app.enigma.parser.TagHandler;
import app.enigma.parser.TimerHandler;
import f.a.a.h3.json.MovieListParser;
import f.a.a.h3.json.ResultParser;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import android.util.JsonReader;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import android.content.Intent;
import android.net.Uri;
import de.zenrotec.tvh.player.R;
import app.billing.MainActivity;
import app.data.ChannelInfo;
import app.data.Program;
import app.enigma.parser.DeviceInfoHandler;
import app.enigma.parser.FrontendInfoHandler;
import java.io.BufferedInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import app.data.EpgEvent;
import app.data.PathHistory;
import app.enigma.parser.LocationHandler;
import app.enigma.parser.MovieHandler;
import f.a.a.h3.json.MessageResultParser;
import app.timer.edit.TimerModel;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import android.graphics.BitmapFactory;
import app.enigma.parser.BaseXmlHandler;
import app.enigma.parser.StandbyHandler;
import f.a.a.h3.json.BaseJsonParser;
import app.autotimer.edit.SearchCriteria;
import app.autotimer.edit.SearchFilter;
import app.data.Progress;
import app.enigma.parser.SignalHandler;
import app.api.json.handlers.NameValue;
import java.util.Date;

// Handles zap, stream playback, SSH commands and other receiver operations
/**
 * Handles the connection to the Enigma2 receiver.
 * Builds request paths for the receiver's web interface and interprets the replies. lastMessage
 * holds the server text of the latest autotimer, recording or timer result.
 * Lower-casing without a locale is used only for prefix and extension checks on URLs and
 * references.
 * Allows the locale-free toLowerCase() used when matching ".png" names.
 */
@SuppressLint("DefaultLocale")
public class Enigma2Client{
	/**
	 * Path prefixes to which getNowNextEvents appends a bouquet reference as is; epgnownext is
	 * tried first and epgnow only when it yields nothing.
	 */
	public static final String WEBIF_EPG_NOW_NEXT_SERVICE = "/web/epgnownext?bRef=";
	public static final String WEBIF_EPG_NOW = "/web/epgnow?bRef=";
	/**
	 * Read by getDeviceAbout; its single e2about entry supplies the device code, the tuner list
	 * and the model that get stored in preferences.
	 */
	public static final String WEBIF_PROGRAMINFO = "/web/about";
	/**
	 * Read by requestDeviceInfo, whose ServerInfo result also feeds isOwifWebif's interface
	 * detection and the MAC, IP and tuner_count preferences.
	 */
	public static final String WEBIF_DEVICEINFO = "/web/deviceinfo";
	private static final String WEBIF_TIMER_CLEANUP = "/web/timercleanup?cleanup=true";
	/**
	 * Must be assigned before openFtpConnection reports a refused login and before getProviders
	 * runs, since both call getString on it directly; only the generic FTP error path checks it
	 * for null.
	 */
	public Resources resources;
	public boolean enabled;
	/**
	 * Last ServerInfo parsed by requestDeviceInfo. isHostReachable's web fallback overwrites it,
	 * with null when that fetch fails, so it can change as a side effect of FTP and picon calls.
	 */
	public ServerInfo settings;
	/**
	 * Operations that begin with setLastError("") clear it first. getTimers(boolean, boolean)
	 * treats an empty timer list together with a non-empty value here as a failed request, so
	 * leftover text turns an empty result into null.
	 */
	public String lastMessage = "Unknown";
	/**
	 * Holds the info text set by setLastErrorInfo; loadDeviceInfo clears it before each
	 * device-info fetch.
	 */
	public String currentTitle = "Unknown";
	/**
	 * Picon directory that is currently scanned.
	 * Static, so it is shared by every client instance.
	 */
	public static String currentDir = "";
	public boolean connected = false;
	public List<String> hosts;
	// Number of picons loaded during the last update
	public static int requestCount = 0;
	public String host;
	/**
	 * Output collected by the latest executeSshCommand, replaced at the start of each call.
	 * copyFile parses it right after its df command, so no other SSH command on this instance may
	 * run between the two.
	 */
	public StringBuilder buffer = new StringBuilder();
	/**
	 * Armed by openAuthConnection's plain-auth branch and cleared by the default Authenticator
	 * installed there once it has answered.
	 */
	public boolean authPending;

	/**
	 * Single SAX parser reused by every XML request; callUrlAndGetObjects locks on it while
	 * setting the content handler and parsing. It stays null if the constructor could not create
	 * it, and then every XML request fails inside callUrlAndGetObjects's catch, leaving an error
	 * text in lastMessage.
	 */
	public SAXParser saxParser = null;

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

	/**
	 * Creates the shared namespace-aware SAX parser. Each entity feature is set in its own try, so
	 * a factory that rejects one feature still gets the other and still produces a parser.
	 */
	public Enigma2Client(){
		SAXParserFactory parserFactory = null;
		// Create a new SAXParserFactory and set it to be aware of namespaces
		parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		// Do not resolve external entities of the received XML
		try{
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}catch(Exception e){
		}
		try{
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch(Exception e){
		}
		try{
			// Set saxParser to a new SAXParser generated by the parserFactory
			saxParser = parserFactory.newSAXParser();
		}catch(ParserConfigurationException | SAXException e){
		}
	}

	/**
	 * Normalizes a MAC address to the format "XX:XX:XX:XX:XX:XX".
	 * A MAC address written in mixed case is converted to lower case,
	 * otherwise the case is left as it was.
	 *
	 * @param mac MAC address in any format accepted by parseMacAddress
	 * @return normalized MAC address
	 */
	public static String normalizeMacAddress(String mac){
		// An input with no recognizable MAC makes parseMacAddress throw IllegalArgumentException,
		// which propagates to the caller; sendWakeOnLan catches it.
		String[] macParts = parseMacAddress(mac);
		StringBuffer macWithoutDelimiters = new StringBuffer();
		for(int i = 0;i < 6;i++)
			macWithoutDelimiters.append(macParts[i]);
		String joinedMac = macWithoutDelimiters.toString();
		// Mixed case means the joined text differs from both its lower- and upper-case forms.
		// Example: "aA:bb:cc:dd:ee:ff" is lowered to "aa:bb:cc:dd:ee:ff", while
		// "AA-BB-CC-DD-EE-FF" keeps its case and only gets colons.
		boolean isMacMixedCase = !joinedMac.toLowerCase().equals(joinedMac) && !joinedMac.toUpperCase().equals(joinedMac);
		StringBuffer normalizedMac = new StringBuffer();
		for(int i = 0;i < 6;i++){
			if(isMacMixedCase)
				normalizedMac.append(macParts[i].toLowerCase());
			else
				normalizedMac.append(macParts[i]);
			// Colons follow parts 0 to 4 only, so the result is always six pairs joined by five
			// colons.
			if(i < 5){
				normalizedMac.append(':');
			}
		}
		return normalizedMac.toString();
	}

	/**
	 * True for references that start with "4097" (the prefix playStreamOnReceiver builds), start
	 * with "http", "rts" or "rtm" (which covers https, rtsp and rtmp), or embed ":http" or ":rts"
	 * after a colon-separated prefix. Null gives false.
	 */
	public static boolean isStreamUrl(String originalUrl){
		return (originalUrl != null && (originalUrl.startsWith("4097") || originalUrl.startsWith("http") || originalUrl.startsWith("rts") || originalUrl.startsWith("rtm") || originalUrl.contains(":http") || originalUrl.contains(":rts")));
	}

	public static String getIptvUrl(String ref, String name){
		if(ref != null){
			try{
				if(ref.startsWith("4097")){
					// The 23 characters are exactly "4097:" followed by nine single-digit fields
					// with their colons, the layout playStreamOnReceiver writes; only the rest is
					// URL-decoded.
					ref = URLDecoder.decode(ref.substring(23), "UTF-8");
				}else{
					ref = URLDecoder.decode(ref, "UTF-8");
				}
				if(ref.contains(":http")){
					ref = ref.substring(ref.indexOf(":http") + 1);
				}else if(ref.contains(":rts")){
					ref = ref.substring(ref.indexOf(":rts") + 1);
				}
				// The last ".ts:" is used and the +3 keeps ".ts", so a trailing ":Name" after a
				// .ts URL is dropped even when name is null.
				if(ref.contains(".ts:")){
					ref = ref.substring(0, ref.lastIndexOf(".ts:") + 3);
				}
				// Strip the trailing service name
				if(name != null && ref.endsWith(":" + name)){
					ref = ref.substring(0, ref.lastIndexOf(":" + name));
				}
			}catch(Exception e){
				MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("getIPTVURL Error"), false, false, false);
			}
		}
		return ref;
	}

	/**
	 * Maps an IP address to a MAC by reading the kernel ARP table /proc/net/arp. Rows are split on
	 * runs of spaces; the first field is the IP and the fourth the hardware address. The first row
	 * whose IP equals address ends the scan, returning its MAC only when it has the
	 * "..:..:..:..:..:.." shape and null otherwise. A null address, an unreadable file or no
	 * matching row also give null.
	 */
	public static String lookupMacAddress(String address){
		String macAddress = null;
		if(address == null)
			return macAddress;
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while((line = br.readLine()) != null){
				String[] splitted = line.split(" +");
				if(splitted != null && splitted.length >= 4){
					// Basic sanity check
					String mac = splitted[3];
					if(address.equals(splitted[0])){
						if(mac.matches("..:..:..:..:..:..")){
							macAddress = mac;
							break;
						}else{
							break;
						}
					}
				}
			}
		}catch(Exception e){
		}finally{
			// If the FileReader could not be opened, br is still null, and the exception from this
			// close is swallowed by the catch below.
			try{
				br.close();
			}catch(Exception e){
			}
		}
		return macAddress;
	}

	public static Enigma2Client instance = null;

	/**
	 * Lazily creates the shared client on first use; every later call returns the same object, so
	 * its lastMessage, buffer and settings are shared by all callers that go through getInstance.
	 */
	public static Enigma2Client getInstance(){
		if(instance == null){
			instance = new Enigma2Client();
		}
		return instance;
	}

	/**
	 * Splits a MAC into six two-character strings, keeping their case. ';' is first treated as
	 * ':'. A bare 12-character alphanumeric string gets a colon before characters 2, 4, 6, 8 and
	 * 10, so "001dec123456" becomes "00:1d:ec:12:34:56". The first run of six hex pairs joined by
	 * ':' or '-' anywhere in the text is split on those separators; without one,
	 * IllegalArgumentException is thrown.
	 */
	public static String[] parseMacAddress(String mac){
		String normalizedMac = mac.replace(";",":");
		// Insert delimiters into a MAC address given without them
		if(normalizedMac.matches("([a-zA-Z0-9]){12}")){
			String newMac = "";
			for(int i = 0;i < normalizedMac.length();i++){
				if(i > 1 && i % 2 == 0){
					newMac = MessageUtils.concatStrings(newMac, (":"));
				}
				newMac = MessageUtils.startBuilder(newMac).append(normalizedMac.charAt(i)).toString();
			}
			normalizedMac = newMac;
		}
		String[] result = null;
		// Separators may be mixed, so "00-1D:EC-12:34-56" is accepted and split into the same six
		// parts as the all-colon form.
		Pattern pattern = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})");
		Matcher mather = pattern.matcher(normalizedMac);
		if(mather.find()){
			result = mather.group().split("(\\:|\\-)");
		}else{
			throw new IllegalArgumentException("Invalid MAC address");
		}
		return result;
	}

	/**
	 * Returns the "user:password@" prefix that buildStreamUrl puts between scheme and host, with
	 * both parts percent-encoded by urlEncode, or "" when authentication is off or
	 * AppSettings.skipAuthentication is true. Three cases decide which settings apply: transcoding
	 * (transcode set and transcoding_enabled on), plain stream links (stream set), and everything
	 * else. Example: user "root" and password "a b" give "root:a%20b@".
	 */
	public static String getCredentialsPrefix(Context context, boolean transcode, boolean stream){
		String credentials = "";
		// When transcoding is enabled, only the transcode settings count and the method returns
		// from inside this block. The transcode auth flag defaults to the internal one, and the
		// transcode user and password fall back to the internal ones, then to "root" and "". With
		// transcoding off, control continues to the stream check below.
		if(transcode){
			ProfilePreferences prefs = ProfilePreferences.getInstance();
			String transcodingKey = prefs.resolveKey("transcoding_enabled");
			if(prefs.getPrefs().getBoolean(transcodingKey, false)){
				ProfilePreferences transcodePrefs = ProfilePreferences.initialize(context);
				ProfilePreferences internalPrefs = ProfilePreferences.initialize(context);
				String internalAuthKey = internalPrefs.resolveKey("check_useauthentication_internal");
				boolean useInternalAuth = internalPrefs.getPrefs().getBoolean(internalAuthKey, false);
				String transcodeAuthKey = transcodePrefs.resolveKey("check_useauthentication_transcode");
				if(transcodePrefs.getPrefs().getBoolean(transcodeAuthKey, useInternalAuth) && !AppSettings.getInstance(context).skipAuthentication()){
					String user = ProfilePreferences.initialize(context)
							.getStringPref("edittext_user_transcode", ProfilePreferences.initialize(context).getStringPref("edittext_user_internal", "root"));
					String password = ProfilePreferences.initialize(context)
							.getStringPref("edittext_password_transcode", ProfilePreferences.initialize(context).getStringPref("edittext_password_internal", ""));
					credentials = urlEncode(user) + ":" + urlEncode(password) + "@";
				}
				return credentials;
			}
		}
		// In stream mode authentication is on when either the internal or the stream flag is set,
		// but the stream user and password are used only when the stream flag itself is on;
		// otherwise the internal ones are.
		if(stream){
			ProfilePreferences prefs = ProfilePreferences.initialize(context);
			String internalAuthKey = prefs.resolveKey("check_useauthentication_internal");
			boolean useAuthentication;
			if(!prefs.getPrefs().getBoolean(internalAuthKey, false)){
				ProfilePreferences streamPrefs = ProfilePreferences.initialize(context);
				String streamAuthKey = streamPrefs.resolveKey("check_useauthentication_stream");
				useAuthentication = streamPrefs.getPrefs().getBoolean(streamAuthKey, false);
			}else{
				useAuthentication = true;
			}
			if(useAuthentication && !AppSettings.getInstance(context).skipAuthentication()){
				ProfilePreferences streamPrefs = ProfilePreferences.initialize(context);
				String streamAuthKey = streamPrefs.resolveKey("check_useauthentication_stream");
				String user;
				String password;
				if(streamPrefs.getPrefs().getBoolean(streamAuthKey, false)){
					user = ProfilePreferences.initialize(context).getStringPref("edittext_user_stream", ProfilePreferences.initialize(context).getStringPref("edittext_user_internal", "root"));
					password = ProfilePreferences.initialize(context).getStringPref("edittext_password_stream", ProfilePreferences.initialize(context).getStringPref("edittext_password_internal", ""));
				}else{
					user = ProfilePreferences.initialize(context).getStringPref("edittext_user_internal", "root");
					password = ProfilePreferences.initialize(context).getStringPref("edittext_password_internal", "");
				}
				credentials = urlEncode(user) + ":" + urlEncode(password) + "@";
			}
		}else{
			// Outside stream mode the stream auth flag decides, defaulting to the internal flag
			// when unset, and the stream credentials fall back to the internal ones.
			ProfilePreferences streamPrefs = ProfilePreferences.initialize(context);
			ProfilePreferences internalPrefs = ProfilePreferences.initialize(context);
			String internalAuthKey = internalPrefs.resolveKey("check_useauthentication_internal");
			boolean useInternalAuth = internalPrefs.getPrefs().getBoolean(internalAuthKey, false);
			String streamAuthKey = streamPrefs.resolveKey("check_useauthentication_stream");
			if(streamPrefs.getPrefs().getBoolean(streamAuthKey, useInternalAuth) && !AppSettings.getInstance(context).skipAuthentication()){
				String user = ProfilePreferences.initialize(context).getStringPref("edittext_user_stream", ProfilePreferences.initialize(context).getStringPref("edittext_user_internal", "root"));
				String password = ProfilePreferences.initialize(context)
						.getStringPref("edittext_password_stream", ProfilePreferences.initialize(context).getStringPref("edittext_password_internal", ""));
				credentials = urlEncode(user) + ":" + urlEncode(password) + "@";
			}
		}
		return credentials;
	}

	/**
	 * Encode String in URI format replacing all not allowed characters with % symbol
	 * followed by corresponding hexadecimal characters code
	 *
	 * @param unencodedString String to encode
	 * @return encoded String in UTF-8 charset
	 */

	public static String urlEncode(String unencodedString){
		if(unencodedString == null)
			return "";
		StringBuilder encodedString = new StringBuilder();
		// hold encoded reference character in bytes
		byte[] refCharBytes;
		try{
			for(int i = 0;i < unencodedString.length();i++){
				char c = unencodedString.charAt(i);
				if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '-') || (c == '.') || (c == '_') || (c == '~') || (c == ':')){
					encodedString.append(c);
				}else{
					refCharBytes = ("" + c).getBytes("UTF-8");
					for(byte b : refCharBytes){
						encodedString.append('%');
						// The byte is signed, so masking before the shift keeps each nibble in 0
						// to 15; the byte 0xC3 yields "C" and then "3".
						int upper = (0xf0 & b) >> 4;
						encodedString.append(Integer.toHexString(upper).toUpperCase(Locale.US));
						int lower = 0x0f & b;
						encodedString.append(Integer.toHexString(lower).toUpperCase(Locale.US));
					}
				}
			}
			return encodedString.toString();
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException("UTF-8 unsupported!?", e);
		}
	}

	// Escapes the characters that keep a special meaning inside double quotes of a shell command
	private static String escapeShellArgument(String value){
		// Backslashes are doubled first, so the backslashes added for '"', '$' and '`' are not
		// doubled again. Example: a"b$c becomes a\"b\$c, which the shell reads back as a"b$c
		// inside double quotes.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	/**
	 * Runs command as root on the internal host over SSH, using the port from edittext_portssh and
	 * the FTP password preference, and collects its standard output into buffer. Returns false
	 * when any step throws or the exit status is exactly 1; every other status, other non-zero
	 * ones included, counts as success.
	 */
	public boolean executeSshCommand(String command){
		String user = "root";
		String password;
		AppSettings.log("Executing SSH command! " + command, false, false, false);
		ChannelExec channelExec = null;
		InputStream in;
		buffer = new StringBuilder();
		try{
			String hostname = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
			int sshPort = 22;
			try {
				// An unparsable port keeps 22.
				sshPort = Integer.parseInt(ProfilePreferences.getInstance().getStringPref("edittext_portssh", "22"));
			}
			catch (Exception ex) {
			}
			// Check if opensshd is reachable
			Socket sock = new Socket();
			// A plain TCP connect with a 5 s limit tests the SSH port before the session is built,
			// so an unreachable receiver fails within that time through the catch below.
			int timeoutMs = (int)TimeUnit.SECONDS.toMillis(5);
			sock.connect(new InetSocketAddress(hostname, sshPort), timeoutMs);
			sock.close();

			JSch jsch = new JSch();
			Session session = jsch.getSession(user, hostname, sshPort);
			password = ProfilePreferences.getInstance().getStringPref("edittext_password_ftp", "");
			if(password != null){
				session.setPassword(password);
			}
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.connect();

			// SSH Channel
			channelExec = (ChannelExec)session.openChannel("exec");
			channelExec.setCommand(command);

			channelExec.setErrStream(System.err);

			in = channelExec.getInputStream();

			final InputStream errorInputstream = channelExec.getErrStream();
			// connect(0) opens the exec channel with no timeout; the command runs from this point
			// on.
			channelExec.connect(0);

			int exitCode;
			// Collect the output until the channel is closed
			while(!channelExec.isClosed()){
				String text = readStream(in);
				if(text != null && text.trim().length() > 0){
					buffer.append(text);
					buffer.append("\n");
				}
			}
			String text = readStream(in);
			if(text != null && text.trim().length() > 0){
				buffer.append(text);
			}
			// The exit status is read after the close loop, once the channel has finished the
			// command.
			exitCode = channelExec.getExitStatus();
			channelExec.disconnect();
			session.disconnect();
			if(exitCode == 1){
				// The error stream is read only here, to add the receiver's error text to the
				// failure log.
				AppSettings.log("ERROR: Executing SSH command finished with exit status 1! " + command + " Response: " + buffer.toString().trim() + readStream(errorInputstream), false, false, false);
				return false;
			}
			AppSettings.log("Executing SSH command finished successfully! " + command + " Response: " + buffer.toString(), false, false, false);
		}catch(Exception e){
			MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("Exception SSH: "), false, false, false);
			return false;
		}
		return true;
	}

	/**
	 * Finds out which VPS timer endpoint the receiver answers and records it in vps_openwebif. A
	 * non-empty XML list from /vpsplugin/web/timerlist sets the preference to false and returns
	 * true. Otherwise /api/timerlist is parsed as JSON: a non-empty list whose parser set
	 * hasVpsPlugin sets the preference to true and returns true, and anything else returns false
	 * with the preference unchanged. Both checks need at least one timer, so a receiver without
	 * timers gives false.
	 */
	public boolean checkOpenWebif(Activity activity){
		List<?> result = requestWithParser("/vpsplugin/web/timerlist", new TimerHandler2("e2timer"));
		boolean status = result != null && result.size() > 0;
		if(status){
			ProfilePreferences.initialize(activity).setBooleanPref("vps_openwebif", false);
		}else{
			TimerListParser parse2 = new TimerListParser();
			result = requestBouquets("/api/timerlist", parse2);
			status = result != null && result.size() > 0;
			if(status){
				if(parse2.hasVpsPlugin){
					ProfilePreferences.initialize(activity).setBooleanPref("vps_openwebif", true);
					status = true;
				}else{
					status = false;
				}
			}else{
				return false;
			}
		}
		return status;
	}

	/**
	 * Copies a recording and every file sharing its base name to destinationPathName over SSH,
	 * after checking free space there with df. Example: "/hdd/movie/a.ts" to "/media/usb" gives
	 * sourcePath "/hdd/movie/", sourceName "a." and the command cp "/hdd/movie/a."* "/media/usb/",
	 * where the unquoted * lets the shell match a.ts, a.ts.meta and the like. The path must
	 * contain a '.', since lastIndexOf returning -1 makes substring throw.
	 */
	public boolean copyFile(String sourcePathName, String destinationPathName, Long filesize){
		String sourcePath = sourcePathName.substring(0, sourcePathName.lastIndexOf("/") + 1);
		// File name without its extension, so that the glob also matches the related files
		String sourceName = sourcePathName.substring(sourcePathName.lastIndexOf("/") + 1).replace(sourcePathName.substring(sourcePathName.lastIndexOf(".")), ".");

		if(!destinationPathName.endsWith("/"))
			destinationPathName = MessageUtils.concatStrings(destinationPathName, "/");
		if(!sourcePath.endsWith("/"))
			sourcePath = MessageUtils.concatStrings(sourcePath, ("/"));

		long availableSpace = -1L;
		try{
			// df runs on the receiver and its output lands in buffer, which the loop below parses;
			// a failed df leaves availableSpace at -1.
			executeSshCommand("df \"" + escapeShellArgument(destinationPathName) + "\"");
			String[] lines = buffer.toString().split("\n");

			if(lines.length > 1){
				search:
				for(int i = 1;i < lines.length;i++){
					// Splitting on single spaces yields empty strings between aligned columns,
					// which is why blank terms are skipped backwards. Example: the row "/dev/sda1
					// 100 40 60 40% /media/usb" finds "40%" at index 4 and takes "60", giving
					// 60000. The first column containing '%' in any row after the header is used.
					String[] terms = lines[i].split(" ");
					for(int listid = 0;listid < terms.length;listid++){
						if(terms[listid].contains("%")){
							// The available size is the last value before the usage percentage
							int k = listid - 1;
							while(k >= 0 && terms[k].trim().length() == 0)
								k--;
							String value = terms[k].trim();
							try{
								// The df figure is multiplied by 1000 before it is compared with
								// filesize; a non-numeric value lets the search continue with the
								// next columns and rows.
								availableSpace = 1000L * Long.parseLong(value);
								break search;
							}catch(Exception e){
							}
						}
					}
				}
			}
		}catch(Exception e){
			MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("getFreeSpace Exception "), false, false, false);
			availableSpace = -1L;
		}
		AppSettings.log("Free space in destination is " + availableSpace + " " + destinationPathName, false, false, false);
		if(filesize != null){
			AppSettings.log("Moviesize is " + filesize + " " + sourcePathName, false, false, false);
		}
		// The copy is refused only when the size is known and a free-space figure was actually
		// parsed; -1 means unknown and lets the copy proceed.
		if(filesize != null && filesize > availableSpace && availableSpace >= 0){
			return false;
		}else{
			// Paths are escaped for use inside double quotes, and the glob stays outside the
			// quotes so the shell expands it.
			return executeSshCommand(MessageUtils.startBuilderFive("cp \"", escapeShellArgument(sourcePath), escapeShellArgument(sourceName), ("\"* \""), escapeShellArgument(destinationPathName)).append("\"").toString());
		}
	}

	/**
	 * Moves sRef to position inside the bouquet through the bouquet editor, with mode=0 when
	 * isMoveBouquetUp and 1 otherwise. True only when exactly one result comes back with state
	 * true; on a false state its text becomes lastMessage. Results are cast to StateInfo whichever
	 * parser createResultParser picked.
	 */
	public boolean moveService(String sBouquetRef, String sRef, int position, boolean isMoveBouquetUp){
		setLastError("");
		String url = getBaseUrl() + "moveservice?sBouquetRef=" + urlEncode(sBouquetRef) + "&sRef=" + urlEncode(sRef) + "&position=" + position;
		if(isMoveBouquetUp)
			url = MessageUtils.concatStrings(url, ("&mode=0"));
		else
			url = MessageUtils.concatStrings(url, ("&mode=1"));

		List<?> results = requestByHandler(url, createResultParser());
		boolean result = results != null && results.size() == 1;
		if(result){
			if(!((StateInfo)results.get(0)).state){
				setLastError(((StateInfo)results.get(0)).stateText);
			}
			return ((StateInfo)results.get(0)).state;
		}
		return false;
	}

	/**
	 * Makes up to four attempts, logging each retry. Every attempt reruns df, so a refusal for
	 * lack of space is rechecked each time.
	 */
	public boolean copyFileWithRetries(String sourcePathName, String destinationPathName, Long filesize){
		boolean result = copyFile(sourcePathName, destinationPathName, filesize);
		if(!result){
			AppSettings.log("COPY FAILED: RETRY 1", false, false, false);
			result = copyFile(sourcePathName, destinationPathName, filesize);
		}
		if(!result){
			AppSettings.log("COPY FAILED: RETRY 2", false, false, false);
			result = copyFile(sourcePathName, destinationPathName, filesize);
		}
		if(!result){
			AppSettings.log("COPY FAILED: RETRY 3", false, false, false);
			result = copyFile(sourcePathName, destinationPathName, filesize);
		}
		return result;
	}

	/**
	 * Copies with retries and removes the source only after a successful copy, so a failed copy
	 * leaves everything in place. The path split repeats copyFile's, so rm removes the same "a."*
	 * set that was copied.
	 */
	public boolean moveFile(String sourcePathName, String destinationPathName, Long filesize){
		boolean result = copyFileWithRetries(sourcePathName, destinationPathName, filesize);
		if(result){
			String sourcePath = sourcePathName.substring(0, sourcePathName.lastIndexOf("/") + 1);
			String sourceName = sourcePathName.substring(sourcePathName.lastIndexOf("/") + 1).replace(sourcePathName.substring(sourcePathName.lastIndexOf(".")), ".");
			if(!destinationPathName.endsWith("/"))
				destinationPathName = MessageUtils.concatStrings(destinationPathName, "/");
			if(!sourcePath.endsWith("/"))
				sourcePath = MessageUtils.concatStrings(sourcePath, "/");
			// The source is only removed when it is not the destination folder itself
			if(!sourcePath.equalsIgnoreCase(destinationPathName)){
				result = executeSshCommand("rm \"" + escapeShellArgument(sourcePath) + escapeShellArgument(sourceName) + "\"*");
			}
		}
		return result;
	}

	/**
	 * Asks the TV companion app on device (its host, port from androidtv_port) to play the recording
	 * at moviePath, or else the service; the app answers "OK" when it takes the request.
	 */
	public boolean streamToAndroidTv(String device, String serviceRef, String moviePath, Program program){
		setLastError("");
		AppSettings settings = AppSettings.getInstance();
		// The query carries file= when moviePath is set and ref= otherwise, both encoded with
		// urlEncode, plus title= from the program's channel name when present. Any reply other
		// than exactly "OK", null included, gives false.
		String url = "http://" + device + ":" + settings.getUpdateStatusCode(settings.context) + "/stream?"
				+ (moviePath != null ? "file=" + urlEncode(moviePath) : "ref=" + urlEncode(serviceRef))
				+ (program != null && program.getChannelName() != null ? "&title=" + urlEncode(program.getChannelName()) : "");
		return "OK".equals(settings.fetchUrl(url));
	}

	/**
	 * Makes the receiver's autotimer handler run now. On a true state it returns the reply text;
	 * on a false state it stores that text in lastMessage and returns null. A missing reply or one
	 * without exactly one element also gives null.
	 */
	public String parseAutotimers(){
		String result = null;
		String url = "autotimer/parse";
		List<?> res2 = requestWithParser(url, new StateHandler("e2simplexmlresult"));
		if(res2 != null){
			if(res2.size() == 1){
				AppSettings.log(MessageUtils.startBuilder("Autotimer parse result: ").append(lastMessage).toString(), false, false, false);
				if(((StateInfo)res2.get(0)).state){
					result = ((StateInfo)res2.get(0)).stateText;
				}else
					lastMessage = ((StateInfo)res2.get(0)).stateText;
			}
		}
		return result;
	}

	/**
	 * Moves the bouquet itself to position; URL building and result handling match moveService.
	 */
	public boolean moveBouquet(String sBouquetRef, int position, boolean isMoveBouquetUp){
		setLastError("");
		String url = getBaseUrl() + "movebouquet?sBouquetRef=" + urlEncode(sBouquetRef) + "&position=" + position;
		if(isMoveBouquetUp)
			url = MessageUtils.concatStrings(url, ("&mode=0"));
		else
			url = MessageUtils.concatStrings(url, ("&mode=1"));

		List<?> results = requestByHandler(url, createResultParser());
		boolean result = results != null && results.size() == 1;
		if(result){
			if(!((StateInfo)results.get(0)).state){
				setLastError(((StateInfo)results.get(0)).stateText);
			}
			return ((StateInfo)results.get(0)).state;
		}
		return false;
	}

	/**
	 * Compares by text with equals, so the match is case-sensitive and labels with equal text
	 * count as the same entry regardless of their other fields.
	 */
	public final boolean containsEntry(List<Label> mLabels, Label labelToAdd){
		for(Label label : mLabels){
			if(label.text.equals(labelToAdd.text)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Zaps the receiver to ref through web/zap, adding ref via MessageUtils.appendEncoded. With
	 * exactly one result, its text goes to lastMessage and its state is returned; any other
	 * outcome sets lastMessage to "ENETUNREACH" and returns false, even when a reply arrived with
	 * a different element count.
	 */
	public boolean playService(String ref){
		String url = MessageUtils.appendEncoded(ref, MessageUtils.startBuilder("web/zap?sRef="));
		List<?> res2 = requestWithParser(url, new StateHandler("e2simplexmlresult"));
		if(res2 != null && res2.size() == 1){
			lastMessage = ((StateInfo)res2.get(0)).stateText;
			AppSettings.log(MessageUtils.startBuilder("Play started ").append(lastMessage).toString(), false, false, false);
			return ((StateInfo)res2.get(0)).state;
		}
		setLastError("ENETUNREACH");
		return false;
	}

	public boolean playStreamOnReceiver(String originalUrl, String title, Activity activity){
		// Wraps the stream as the reference "4097:0:1:0:0:0:0:0:0:0:<url>:<title>", the layout
		// getIptvUrl and isStreamUrl recognize; url and title go in raw, and the whole reference
		// is passed through appendEncoded.
		String ref = "4097:0:1:0:0:0:0:0:0:0:" + originalUrl + ":" + title;
		String url = MessageUtils.appendEncoded(ref, MessageUtils.startBuilder("/web/mediaplayerplay?file="));
		// The activity is only used to obtain preferences; a null ProfilePreferences skips the
		// request and returns false.
		ProfilePreferences prefs = ProfilePreferences.initialize(activity);
		if(prefs != null){
			List<?> res2 = requestWithParser(url, new StateHandler("e2simplexmlresult"));
			if(res2 != null){
				if(res2.size() == 1){
					lastMessage = ((StateInfo)res2.get(0)).stateText;
					AppSettings.log(MessageUtils.startBuilderTriple(("Played stream on receiver: "), ref, (" -> ")).append(lastMessage).toString(), false, false, false);
					return ((StateInfo)res2.get(0)).state;
				}
			}
		}
		return false;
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

        // Counts service keys for which some stream was retrieved, across all directories; it only
        // appears in the final log line.
        int piconCount = 0;
        // Widest stored picon over the whole update, fed by savePicon's return value.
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

        FTPClient ftp = null;

        // isHostReachable can fall back to a web request that overwrites settings.
        if (isHostReachable(ProfilePreferences.getInstance().getStringPref("edittext_host_ftp", ""))) {
            // A null connection skips all work, and no start event is fired.
            ftp = openFtpConnection(true);

            if (ftp != null) {
                try {
                    ftp.enterLocalPassiveMode();
                    ftp.setFileType(2);
                    ftp.setFileTransferMode(2);

                    // Picon size: 220 pixels for HD icons, 100 otherwise
                    int bitmapSize = 100;
                    if (AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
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

                    // keysAlreadyProcessed is created anew for each directory, so a service whose
                    // picon exists in several directories is downloaded and passed to savePicon
                    // again in each of them.
                    for (String dir : dirs) {
                        // Holds the directory as listed, before the trailing "/" is added.
                        currentDir = dir;
                        if (!dir.endsWith("/")) {
                            dir = dir + "/";
                        }

                        AppSettings.logMessage("Scanning dir: " + dir);

                        // Directory listing
                        FTPFile[] ftpFiles = ftp.listFiles(dir);

                        // Collect PNG files for fallback
                        for (FTPFile ndir : ftpFiles) {
                            if (!ndir.isDirectory()) {
                                // The check ignores case, so "LOGO.PNG" is kept under its original
                                // spelling.
                                if (ndir.getName().toLowerCase().endsWith(".png")) {
                                    // Names are stored without their directory, so a name listed
                                    // under one directory is later requested under whichever
                                    // directory is being scanned.
                                    pngFiles.add(ndir.getName());
                                }
                            }
                        } // for(FTPFile ndir)

                        // Now process all service references for this directory
                        ArrayList<String> keysAlreadyProcessed = new ArrayList<String>();

                        // Reused across keys; each key reassigns it from retrieveFileStream before
                        // it is read.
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

                            // ref is the key minus its last character, which assumes keys end in
                            // ':'; an empty key makes substring throw. Example:
                            // "1:0:19:283D:3FB:1:C00000:0:0:0:" gives ref
                            // "1:0:19:283D:3FB:1:C00000:0:0:0" and the first candidate
                            // "1_0_19_283D_3FB_1_C00000_0_0_0.png".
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
                                    // Second attempt: the name derived from the "::" prefix or
                                    // from the stream prefix above, whichever was set last.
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
                                    // The first listed-name lookup uses the service's display name
                                    // from serviceCache, so a picon named after the channel can be
                                    // found.
                                    String logoName = AppSettings.findLogo(pngFilesMap, serviceCache.get(serviceReference));
                                    if (logoName == null) {
                                        // look up by matching prefix
                                        if (serviceReference.contains("::")){
                                            // Unlike name2 above, this prefix is cut from the full
                                            // key, trailing colon included.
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
                                // Counts the retrieved stream even if decoding later yields no
                                // bitmap.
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
                                if (AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
                                    maxIconSize *= 2;
                                }

                                // getSafeBitmap reads the size from this stream, then completes
                                // the pending transfer, closes the stream and fetches photoUrl
                                // again for the real decode, closing whatever stream it holds on
                                // return. The completePendingCommand below then finishes that last
                                // transfer.
                                Bitmap decoded = getSafeBitmap(inputStream, ftp, photoUrl, bitmapSize, resample, maxIconSize);
                                // savePicon returns the stored width, which feeds the running
                                // maximum.
                                int width = dbHelper.savePicon(serviceReference, decoded);

                                // theMaxPiconWidth is never reset between directories, so it
                                // tracks the widest picon over the whole update.
                                if (width > theMaxPiconWidth) {
                                    theMaxPiconWidth = width;
                                }

                                // finish the file transfer
                                ftp.completePendingCommand();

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
                    // An IOException, for example from listFiles, ends the scan of all remaining
                    // directories; picons saved before it are not undone here.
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

    /**
     * Renames a recording (tags == null) or edits its tags (tags set, as a space-separated list),
     * preferring the web interface and falling back to rewriting the recording's .meta file over
     * FTP. Tag edits run in one of three modes: appendTags adds, removeTags deletes, and neither
     * replaces the whole set. Returns true when the API path succeeds or when the FTP upload
     * reports the file stored.
     */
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
                apiAvailable = requestBouquets("/api/movietags", new MovieListParser()) != null;
            } catch (Exception e) {
                apiAvailable = false;
            }
            // With the API present, the recording's current tags are read from /web/movietags with
            // the service reference appended unencoded.
            if (apiAvailable) {
                String tagsUrl = "/web/movietags?sref=" + serviceRef;
                try {
                    currentTags = (List<Label>) requestWithParser(tagsUrl, new TagHandler("e2tag"));
                } catch (Exception e) { }
            }
            // If the current tags could not be read, the FTP path is used even though the API
            // probe succeeded.
            if (apiAvailable && currentTags != null) {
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
                // Example, replace mode with current tags "a b" and tags "b c": "c" is added here,
                // and "a" is removed by the loop below because it was not requested.
                for (String tagName : tagNames) {
                    Label tag = new Label();
                    tag.text = tagName;
                    // In remove mode only requested tags that currently exist are deleted, and
                    // nothing is added.
                    if (removeTags) {
                        if (containsEntry(currentTags, tag)) {
                            removedTags.add(tag);
                        }
                    } else if (!containsEntry(currentTags, tag)) {
                        addedTags.add(tag);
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
                    // Each tag is sent with this recording's reference; saveMovieTags passes null
                    // instead to change the global tag list.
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
        FTPClient ftpClient = openFtpConnection(true);
        if (ftpClient != null) {
            try {
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(2);
                ftpClient.setFileTransferMode(2);
                // retrieveFileStream returns null when the file cannot be opened, which skips
                // straight to the final return false.
                inputStream = ftpClient.retrieveFileStream(metaPath);
                if (inputStream != null) {
                    // The file is read, and later written back, with the platform default charset.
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
                    // completePendingCommand ends the download transfer; the client is then
                    // disconnected and a new connection is opened for the upload.
                    ftpClient.completePendingCommand();
                    inputStream.close();
                    ftpClient.disconnect();

                    // upload the edited file over a new connection
                    ftpClient = openFtpConnection(true);
                    // openFtpConnection(true) has already entered passive mode on this second
                    // client.
                    ftpClient.setFileType(2);
                    ftpClient.setFileTransferMode(2);
                    boolean saved;
                    // getBytes() encodes with the platform default charset.
                    InputStream uploadStream = new ByteArrayInputStream(content.toString().getBytes());
                    try {
                        ftpClient.cwd(metaDir);
                        // The file is stored by name after changing into its directory, replacing
                        // the .meta file that was downloaded.
                        saved = ftpClient.storeFile(metaName, uploadStream);
                        AppSettings.log("FTP result: " + saved, false, false, false);
                    } finally {
                        uploadStream.close();
                    }
                    // The finally below disconnects this second client; the first was disconnected
                    // above.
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
                    ftpClient.disconnect();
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
        // Parsed by TimerHandler on the "timer" elements of the autotimer listing.
        return requestWithParser("/autotimer", new TimerHandler("timer"));
    }

    /**
     * The API path compares the full tag list from /web/gettags with updatedRecords. It adds the
     * missing tags and deletes the extra ones, passing no service reference. The FTP path writes
     * one tag per line into /etc/enigma2/movietags, replacing its contents. Every record must be a
     * Label.
     */
    public boolean saveMovieTags(List<Label> updatedRecords){

        // The JSON movietags endpoint is only probed here; a null result or an exception selects
        // the FTP path.
        boolean apiAvailable;
        try {
            apiAvailable = requestBouquets("/api/movietags", new MovieListParser()) != null;
        } catch (Exception e) {
            apiAvailable = false;
        }
        List<Label> currentTags = null;
        if(apiAvailable){
            try {
                currentTags = (List<Label>) requestWithParser("/web/gettags", new TagHandler("e2tag"));
            } catch (Exception e) { }
        }
        if(apiAvailable && currentTags != null){
            List<Label> addedTags = new ArrayList<Label>();
            List<Label> removedTags = new ArrayList<Label>();
            // Example: current tags {a, b} and updatedRecords {b, c}: "c" is added and "a"
            // deleted, both without a service reference.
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

        // The FTP path writes each label's text followed by "\n", e.g. "a\nb\n", encoded with the
        // platform default charset.
        StringBuilder tagsStr = new StringBuilder();
        for(Object rec: updatedRecords){
            Label label = (Label)rec;
            tagsStr.append(label.text).append("\n");
        }
        boolean tagsSaved = false;
        FTPClient ftpClient = openFtpConnection(true);
        if(ftpClient != null){
        	try{
        	    ftpClient.enterLocalPassiveMode();
        	    ftpClient.setFileType(2);
                ftpClient.setFileTransferMode(2);

                InputStream inputStream = new ByteArrayInputStream(tagsStr.toString().getBytes());
                try {
                	// The upload replaces /etc/enigma2/movietags after changing into that
                	// directory.
                	ftpClient.cwd("/etc/enigma2/");
                    tagsSaved = ftpClient.storeFile("movietags", inputStream);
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
        		try { ftpClient.disconnect(); } 
        		catch (IOException e) { }
        	}
        }
        // False when FTP is disabled or cannot connect, or when the upload fails or throws.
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

                // With the defaults cmd1Url becomes
                // "transcoding?resolution=720p&bitrate=500000&transcoding?framerate=29970", since
                // its framerate part repeats the base name.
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
     * for each replaces the reference, and altServiceRef keeps the old one. If nothing comes back,
     * the reference stays as it was.
     */
    public final void resolveAlternativeServices(List<ServiceList> bouquets) {
        for(Object bouquet: bouquets) {
            ServiceList sList = (ServiceList)bouquet;

            for(EpgItem item : sList.getShownItems()) {
                if(item.getServiceRef().contains("FROM BOUQUET")) {
                    // The alternative-group reference is kept because zapToService and
                    // getEventList use altServiceRef, when set, in place of serviceRef.
                    item.altServiceRef = item.getServiceRef();

                    String newRef = item.getServiceRef();

                    final String url = "/web/getservices?sRef=";
                    AppSettings.log("Get alternative service ref", false, false, false);
                    // newRef is appended as is; the first e2service entry of the reply is taken as
                    // the group's resolved member.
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
        // This first request lists only bouquet names and references; each bouquet's services are
        // fetched separately below.
        List bouquets = requestWithParser(url, new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(context).getMaxServices()));

        if(bouquets == null)
            bouquets = new ArrayList<ServiceList>();

        for(Object entry: bouquets) {
            ServiceList sList = (ServiceList)entry;

            final String detailsUrl = "/web/getservices?sRef=";
            // One extra request per bouquet; the TV bouquet reference is appended as stored.
            List<?> details = requestWithParser(detailsUrl + sList.serviceRef, new ServiceDetailHandler("e2service"));

            if(details != null) {
                // A failed detail request leaves that bouquet's items as ServiceNameHandler
                // produced them.
                sList.setItems((List) details);
            }
        }

        int totalItems = 0;
        for(Object entry: bouquets) {
            ServiceList sList = (ServiceList)entry;
            totalItems += sList.getShownItems().size();
        }

        // The fallback listing replaces the whole list and is not followed by per-bouquet detail
        // requests.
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
                    // The radio bouquet query is written already percent-encoded, so it is not
                    // passed through urlEncode.
                    List<?> radio = requestWithParser("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet"
                            , new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(context).getMaxServices()));
                    if (radio == null) {
                        radio = new ArrayList<ServiceList>();
                    }
                    for (Object rb1 : radio) {
                        ServiceList sList = (ServiceList)rb1;
                        final String detailsUrl = "/web/getservices?sRef=";
                        // Radio bouquet references are encoded, unlike the TV ones above.
                        List<?> details = requestWithParser(detailsUrl + urlEncode(sList.serviceRef), new ServiceDetailHandler("e2service"));
                        if (details != null) {
                            sList.setItems((List) details);
                            // Renamed with a "Radio: " prefix and flagged radio so it stays
                            // distinguishable after being appended to the TV list.
                            sList.setChannelName("Radio: " + sList.groupName);
                            sList.radio = true;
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
            // Runs even if the block above threw, on whatever list exists by then.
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

        // getInstanceWithContext is called with a null context here and below, so AppSettings must
        // already be initialized.
        bouquets = requestWithParser(url, new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(null).getMaxServices()));

        try {
            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String radioKey = prefs.resolveKey("check_radio_bq");
            boolean rb = prefs.getPrefs().getBoolean(radioKey, true);
            if (rb) {
                List<?> radio = requestWithParser("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet"
                        , new ServiceNameHandler("e2service", AppSettings.getInstanceWithContext(null).getMaxServices()));
                // A null radio result makes this loop throw; the catch reports it, and the
                // empty-bouquet filter below is skipped for that call.
                for (Object rb1 : radio) {
                    ((ServiceList) rb1).setChannelName("Radio: " + ((ServiceList) rb1).groupName);
                    ((ServiceList) rb1).radio = true;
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
        // Callers append an action and its query directly, e.g. "movebouquet?sBouquetRef=..."; the
        // first call can trigger isOwifWebif's detection requests.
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
                targetUrl = targetUrl + "&sRef=" + urlEncode(serviceReference);
            else
                targetUrl = targetUrl + "sBouquetRef=" + urlEncode(bouquetReference) + "&sRef=" + urlEncode(serviceReference)
                        + "&sRefBefore=" + urlEncode(referenceBefore);
        targetUrl = targetUrl + "&newName=" + urlEncode(newName);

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
        // Callers cast the single result of either parser to StateInfo.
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
        // The reply is parsed by EpgHandler on e2powerstate elements and returned as Tag items; a
        // non-null action always maps to a code from 0 to 5.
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
            // The active profile id makes getStandbyState read that profile's connection values.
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
	 * Plays url through the internal player or an external app. The internal player gets a
	 * STREAM_PLAYER property change with fourteen strings, and the method returns true without
	 * touching the intent. Otherwise extras are put on the intent, the target app is chosen from
	 * the streaming_app preference, and the activity is started. Returns true when a launch was
	 * made without exception, and false only if the chooser fallback also throws.
	 */
	public boolean startStream(final Intent ip, Activity context, String title, String url, String serviceRef, String movieName, Program program, boolean isOnLiveoneLink, String serviceId, String serviceName, String file, boolean isIptv) {
		final Activity ctx = context;

		Intent i = ip;
		try {
			// The returned instance is unused; the call comes before the static useInternalPlayer
			// is read.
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
					if (program.bouquetName == null) {
						ServiceList found = AppSettings.getInstanceWithContext(context).findBouquetByName(program.bouquetName);
						if (found != null)
							bouquetName = found.groupName;
					}
					else
						bouquetName = program.bouquetName;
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
							for (EpgItem service : bouquet.getShownItems()) {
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

				// Priority is passed as text, "0" when there is no program.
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
			
			// streaming_app holds "System", "Ask" or a package name; an empty value or a package
			// that is not installed falls to the chooser.
			String ac = ProfilePreferences.initialize(context).getStringPref("streaming_app", "");
			// drawerItemIndex 1 overrides the stored streaming_app choice.
			if (MainActivity.drawerItemIndex == 1)
				ac = "Ask";

			if ("System".equals(ac)) {
				// system default handler: the intent is used as it is
			}
			else if ("Ask".equals(ac)) {

				// ip is still the same object as i here, so the chooser wraps the intent that
				// already carries the extras.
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
				// A null activity skips the launch but still returns true.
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
				// Callers use fields of this Group: code as the current service text in
				// getReachableHost and getSignalStatus, and name as the interface name in
				// isOwifWebif.
				aboutDevice = about.get(0);
				
				return aboutDevice;
			}
		} catch (Exception e) {
			AppSettings.log("Exception in getDeviceAbout " + e.getMessage(), false, false, false);
		}		
		
		AppSettings.log("DeviceAbout EMPTY", false, false, false);
		return null;
	}

	/**
	 * Builds the stream URL and starts playback by one of three routes chosen by AppSettings: the
	 * org.videolan.vlc package directly, a bare view intent, or startStream. isOnLiveoneLink
	 * doubles as the transcode flag for both credentials and URL, and program.hasExtraInfo selects
	 * the stream-credentials case of getCredentialsPrefix.
	 */
	public boolean playStream(final Activity context, String serviceRef, String movieName, boolean isOnLiveoneLink, String title, Program program) {
		String url = "";
		Intent i = new Intent(Intent.ACTION_VIEW);

		String prefixer = getCredentialsPrefix(context, isOnLiveoneLink, (program == null ? false : program.hasExtraInfo()));

		// isLegacyVersion is passed as buildStreamUrl's movie flag, which switches to the .m3u
		// endpoints on the internal port.
		url = buildStreamUrl(prefixer, serviceRef, movieName, isOnLiveoneLink, AppSettings.getInstanceWithContext(context).isLegacyVersion());
		if (isOnLiveoneLink) {
			ProfilePreferences pr = ProfilePreferences.getInstance();
			String myKey = pr.resolveKey("transcoding_enabled");
			if (pr.getPrefs().getBoolean(myKey, false)) {
				// With transcoding enabled, the encoder parameters are sent to the receiver before
				// the player opens the URL.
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
					// A null activity skips the launch, and the method still returns true.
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
			// No service id, file or IPTV flag is passed, so the internal player gets null for
			// those and no "iptv" extra is set.
			return startStream(i, context, title, url, serviceRef, movieName, program, isOnLiveoneLink, null, (program != null ? program.getServiceName() : ""), null, false);
		}

		return true;
	}

	/**
	 * Reads the internal connection preferences and delegates to requestDeviceInfo, which also
	 * stores the result in settings.
	 */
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
			// Each byte becomes one char, so multi-byte UTF-8 output shows up as separate
			// characters.
			char c = (char) is.read();
			line = line + c;
		}
		return line;
	}

	/**
	 * Fetches /web/deviceinfo with the given host and credentials, the auth flag and session token
	 * from preferences, and 5 s connect and 90 s read timeouts, then stores the parsed ServerInfo
	 * in settings. As side effects it records the first route's MAC, the resolved IP and a tuner
	 * count in preferences. Any exception, or a reply without exactly one item, returns null;
	 * settings keeps whatever was assigned before an exception.
	 */
	public ServerInfo requestDeviceInfo(final boolean ishttps, String user, String password, String host, String port) {
		AppSettings.log("Getting device info: " + host + ":" + port + " Username: " + user, false, false, false);

		try {
			FrontendInfoHandler fih = new FrontendInfoHandler("e2deviceinfo");
			boolean useauth = false;
			ProfilePreferences pr1 = ProfilePreferences.getInstance();
			String myKey = pr1.resolveKey("check_useauthentication_internal");
			useauth = pr1.getPrefs().getBoolean(myKey, false);

			// Goes through executeRequest, so it waits for any request already running on this
			// instance.
			List<?> fi = executeRequest(WEBIF_DEVICEINFO, fih, ishttps, user, password, host, port, null, useauth, ProfilePreferences.getInstance().getStringPref("session_token", ""), 5000, 90 * 1000);

			if (fi != null && fi.size() == 1) {
				settings = (ServerInfo) fi.get(0);
				if (settings != null) {
					if (settings.routes.size() > 0) {
						String mac = ((ChannelInfo) settings.routes.get(0)).mac;
						if (mac != null && mac.trim().length() > 0) {
							// Only the first MAC ever seen is kept, while IP is rewritten from the
							// resolved host on every successful call.
							if (ProfilePreferences.getInstance().getStringPref("MAC", "").length() == 0)
								ProfilePreferences.getInstance().setStringPref("MAC", mac);
							// The scheme is stripped because InetAddress.getByName needs a bare
							// host name or address.
							String ip = InetAddress.getByName(host.replace("http://", "").replace("https://", "")).getHostAddress();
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

	/**
	 * Probes six movie and trash folder locations with FTP cwd and sets a preference flag for each
	 * one that exists. FTP, like HTTP, uses 2xx for completed commands, so isHttpSuccess applies
	 * to cwd's reply code. Returns true once all probes ran, whatever they found, and false when
	 * no connection opens or an IOException occurs.
	 */
	public boolean checkRecordingDirs() {
		FTPClient client = openFtpConnection(true);
		if (client != null) {
			try {
				// Each flag is only ever set to true here. A directory that is missing leaves any
				// earlier value in place.
				if (isHttpSuccess(client.cwd("/hdd/movie/")))
					ProfilePreferences.getInstance().setBooleanPref("hddMovieExists", true);

				if (isHttpSuccess(client.cwd("/media/hdd/movie/")))
					ProfilePreferences.getInstance().setBooleanPref("mediaHddMovieExists", true);

				if (isHttpSuccess(client.cwd("/hdd/movie/.Trash/")))
					ProfilePreferences.getInstance().setBooleanPref("hddTrashDirExists", true);

				if (isHttpSuccess(client.cwd("/media/hdd/movie/.Trash/")))
					ProfilePreferences.getInstance().setBooleanPref("mediaHddTrashDirExists", true);

				if (isHttpSuccess(client.cwd("/hdd/movie/trashcan/")))
					ProfilePreferences.getInstance().setBooleanPref("hddTrashcanDirExists", true);

				if (isHttpSuccess(client.cwd("/media/hdd/movie/trashcan/")))
					ProfilePreferences.getInstance().setBooleanPref("mediaHddTrashcanDirExists", true);

				client.disconnect();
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

	/**
	 * Returns dir with a trailing separator, followed by every subdirectory, each ending in '/'.
	 * Example: "/p" with child "a" that has child "b" gives "/p/", "/p/a/", "/p/a/b/". The result
	 * is never empty, since dir itself is always added.
	 */
	public final List<String> listDirsRecursive(String dir, FTPClient client) {
		List<String> result = new ArrayList<>();

		// A trailing separator is added so that child names can be appended directly, for example
		// "/hdd" plus "movie" gives "/hdd/movie/".
		if (!dir.endsWith("/") && !dir.endsWith("\\"))
			dir = dir + "/";

		result.add(dir);

		try {
			for (FTPFile file : client.listFiles(dir)) {
				// Skipping "." and ".." keeps the recursion from revisiting the same directory
				// without end.
				if (file.isDirectory() && !file.getName().toLowerCase().equals(".") && !file.getName().toLowerCase().equals(".."))
					result.addAll(listDirsRecursive((dir + file.getName()), client));
			}
		} catch (Exception e) {
			// A failure in one directory keeps what was collected up to that point, and each
			// directory is listed before its children.
			AppSettings.logError("Exception in getDirsRecursive " + dir, e);
		}

		return result;
	}

	/**
	 * Clears currentTitle, then reads the device info through the preferences; an exception while
	 * reading them sets both lastMessage and currentTitle to its message and returns null.
	 */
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
				// The streaming port, default 8001, replaces the web port for this stream request.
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

			// zapToService is tried first, and isPowerOn is asked only when the zap succeeded.
			// Either a failed zap or a true power-state answer wakes the box, zaps again and marks
			// it for return to standby.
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
		if (serviceName.altServiceRef != null && serviceName.altServiceRef.length() > 0) {
			// altServiceRef is inserted as given, not URL-encoded like serviceRef.
			requestEpg = "/web/epgservice?sRef=" + serviceName.altServiceRef;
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
		// fetch calls callUrlAndGetObjects directly, so this EPG request does not take
		// executeRequest's lock; its connection values come from the active profile.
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
		String reqURL = WEBIF_EPG_NOW_NEXT_SERVICE + bouquetKey.serviceRef;

		lResult = (List<Program>) (List<?>) requestWithParser(reqURL, new EpgHandler("e2event", true));

		// epgnow is the fallback whenever epgnownext gives null or an empty list.
		if (lResult == null || lResult.size() == 0) {
			reqURL = WEBIF_EPG_NOW + bouquetKey.serviceRef;

			lResult = (List<Program>) (List<?>) requestWithParser(reqURL, new EpgHandler("e2event", true));
		}

		return lResult;
	}

	/**
	 * Returns a logged-in FTPClient for the FTP host, port, user and password preferences, or null
	 * when FTP is disabled in preferences, the login is refused or connecting throws; the last two
	 * set lastMessage. zoomin switches the client to local passive mode. The caller must
	 * disconnect the returned client.
	 */
	public FTPClient openFtpConnection(boolean zoomin) {
		FTPClient ftpClient = null;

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
			ftpClient = new FTPClient();
			// The control encoding is set before connect, so file names in commands are sent as
			// UTF-8.
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setDefaultPort(port);
			ftpClient.setConnectTimeout(10000);

			ftpClient.connect(InetAddress.getByName(host), port, null, -1);

			boolean result = ftpClient.login(ProfilePreferences.getInstance().getStringPref("edittext_user_ftp", ""), ProfilePreferences.getInstance().getStringPref("edittext_password_ftp", ""));
			// A refused login first sets the password message from resources, so resources must be
			// assigned by then.
			if (!result) {
				// If the host is also unreachable, this message is replaced by the connection
				// failure text.
				setLastError(resources.getString(R.string.WrongPasswordFTP));

				if (!isHostReachable(host))
					setLastError("Connection to server failed");
				return null;
			}

			if (zoomin) {
				ftpClient.enterLocalPassiveMode();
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

	/**
	 * Sends a Wake-on-LAN packet. The last octet of ip is replaced with 255 to broadcast on its
	 * subnet, e.g. "x.y.z.7" becomes "x.y.z.255"; an ip without '.' is used as is. Returns true
	 * once the packet is sent to UDP port 9, and false on any exception, including an unparsable
	 * MAC.
	 */
	public boolean sendWakeOnLan(String ip, String macStr) {
		AppSettings.log("Sending wake on LAN to IP " + ip + " MAC " + macStr, false, false, false);
		if (ip != null && ip.contains(".")) {
			String subNet = ip.substring(0, ip.lastIndexOf("."));
			subNet += ".255";
			ip = subNet;
		}
		try {
			// normalizeMacAddress guarantees colon separators, so the second parse always finds
			// six hex pairs.
			macStr = normalizeMacAddress(macStr);
			String[] macBytesStr = parseMacAddress(macStr);

			byte[] macBytes = new byte[6];
			for (int i = 0; i < 6; i++) {
				// Each pair is read as base 16, e.g. "EC" gives 236, stored as the signed byte
				// -20.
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

	/**
	 * Passes its arguments on by position: urlStr becomes the base URL, user the request path,
	 * password the session id, ishttps the POST flag, useauth plain auth, hostvalue and portvalue
	 * the user name and password, and isPost the FTP-request flag. getScreenshot fills them in
	 * that positional order.
	 */
	public HttpURLConnection openHttpConnection(String urlStr, String user, String password, boolean ishttps, boolean useauth, String hostvalue, String portvalue, boolean isPost, int connectMillis, int readMillis) throws IOException {
		return openAuthConnection(urlStr, user, password, ishttps, useauth, hostvalue, portvalue, isPost, connectMillis, readMillis, false, null);
	}

	/**
	 * Zaps to the service, preferring altServiceRef, which resolveAlternativeServices sets to the
	 * original alternative-group reference and which is appended unencoded; otherwise the encoded
	 * serviceRef is used. A null serviceName gives false.
	 */
	public boolean zapToService(EpgItem serviceName) {
		if (serviceName != null) {

			String reqURL = "web/zap?sRef=" + urlEncode(serviceName.getServiceRef());
			if (serviceName.altServiceRef != null && serviceName.altServiceRef.length() > 0) {
				reqURL = "web/zap?sRef=" + serviceName.altServiceRef;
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

        // baseUrl and requestPath are joined without a separator, so requestPath must start with
        // '/'; callUrlAndGetObjects and getInputStreamByUrl add one when it is missing.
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
            // Basic credentials are the Base64 of "user:password" in the platform default charset,
            // as one unchunked line; "root:pw" gives "cm9vdDpwdw==".
            String authString = username + ":" + password;
            byte[] authBytes = Base64.encodeBase64(authString.getBytes(), false);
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

        // POST only changes the method here; callUrlAndGetObjects writes the body.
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

        // needResponse selects mode=0, otherwise mode=1.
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
                if (event.bouquetName != null) {
                    intent.putExtra("bq", event.bouquetName);
                    AppSettings.log("Stream intent bouquet " + event.bouquetName, false, false, false);
                } else {
                    // The lookup by the missing bouquet name finds nothing, so no "bq" extra.
                    ServiceList bouquet = AppSettings.getInstanceWithContext(null).findBouquetByName(event.bouquetName);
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

        // Inserts a marker named markerName into the bouquet, before refBefore when given; the
        // result is handled as in addBouquet.
        String url = getBaseUrl() + "addmarkertobouquet?sBouquetRef=" + urlEncode(bouquet.serviceRef) + "&Name=" + urlEncode(markerName);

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
            FTPClient ftpClient = openFtpConnection(true);
            if (ftpClient != null) {
                try {
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(2);
                    ftpClient.setFileTransferMode(2);

                    // Every entry ends in '/', and path itself comes first.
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
                        ftpClient.disconnect();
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
            // resolvePadding runs on newData before any time is read, and again on each recursive
            // call.
            newData.resolvePadding();

            String isDisabled = "0";
            // A flagged program is sent with disabled=1.
            if (newData.isFlagged()) {
                isDisabled = "1";
            }

            String timerDescription = newData.description1;
            if (timerDescription == null || timerDescription.length() == 0) {
                // description1 wins; description2 is used only when it is null or empty.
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

            // The new reference is appended as stored, while channelOld below is passed through
            // urlEncode.
            StringBuilder serviceRefEnc = new StringBuilder("/web/timeradd?sRef=").append(serviceRef);

            if (oldData != null) {
                // Modify Timer
                serviceRefEnc = new StringBuilder("/web/timerchange?sRef=").append(serviceRef);
            }

            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String key = prefs.resolveKey("check_timer_vps");
            boolean doVps = prefs.getPrefs().getBoolean(key, false);

            DatabaseHelper.getIsoDateTimeFormat().format(newData.startTime);
            DatabaseHelper.getIsoDateTimeFormat().format(newData.endTime);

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
                // ageRating supplies the old timer's eit; the VPS path below stores the found EIT
                // there.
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
                    EpgItem service = newData.toServiceEntry();
                    // Neither zap flag is set, so only the EPG request runs.
                    List<Program> events = getEventList(service, false, false);
                    if (events != null && events.size() > 0) {
                        for (Program event : events) {
                            if (event.startTime != null &&
                                    newData.repeatDate != null &&
                                    DatabaseHelper.getDateTimeFormatLocal().format(newData.repeatDate.getTime()).equals(DatabaseHelper.getDateTimeFormatLocal().format(event.startTime.getTime()))) {
                                // EIT has a possible match
                                AppSettings.log("EIT found: " + event.title + " EIT name: " + event.getChannelName(), false, false, false);
                                // The event's title member carries the EIT value that is sent as
                                // eventid and eit.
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
                        // Stored in ageRating too, which a later timerchange for this program
                        // sends as eit.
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
                                        // The follow-up passes the receiver's timer as oldData, so
                                        // it becomes a timerchange and never reaches the VPS
                                        // lookup for new timers; with fullVpsCheck set it also
                                        // skips the delete-and-recreate check, and it ends in the
                                        // regular request below.
                                        boolean changed = saveTimer(newData, context, newest.toRecording(), true, false);
                                        if (!changed) {
                                            AppSettings.log("VPS Timer change failed. Ignoring it", false, false, false);
                                        }
                                    } else {
                                        AppSettings.log("VPS Timer EIT not found. Ignoring it", false, false, false);
                                    }
                                    // Success is reported even when the follow-up change failed or
                                    // the created timer was not found.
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
                // Replacing "/web/timer" switches both timeradd and timerchange to their /api/
                // counterparts, keeping every parameter.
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
                // The JSON reply is cast to StateInfo like the XML one.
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
                    // A reply without exactly one element is treated like no reply.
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

	/**
	 * Example: "1:0:19:283D:3FB:1:C00000:0:0:0" gives "1_0_1_283D_3FB_1_C00000_0_0_0.png" for TV
	 * and "1_0_2_283D_3FB_1_C00000_0_0_0.png" for radio; the third field is replaced whole,
	 * whatever it held.
	 */
	public final String getLogoFileName(String sRef, boolean isRadio, boolean removeAlternative) {
		// Build the logo file name from the sRef, with the third field set to 2 for radio and 1 otherwise
		StringBuilder ret = new StringBuilder();
		// String.split drops trailing empty fields, so a trailing ":" vanishes; inner empty fields
		// stay and can still form "::".
		String[] sRefSplit = sRef.split(":");
		// With fewer than three fields the name stays empty and the result is just ".png".
		if (sRefSplit != null && sRefSplit.length > 2) {
			int i = 0;
			for (String s : sRefSplit) {
				if (i == 2) {
					if (isRadio)
						ret.append("2");
					else
						ret.append("1");
				} else
					ret.append(s);

				if (i < sRefSplit.length - 1)
					ret.append(":");

				++i;
			}
		}

		String retString = ret.toString();
		// Keeps only the part before the first "::", e.g. "1:0:19:283D:3FB:1:C00000:0:0:0:" for TV
		// gives "1_0_1_283D_3FB_1_C00000_0_0_0.png".
		if (removeAlternative && retString.contains("::"))
			retString = retString.substring(0, retString.indexOf("::"));
		retString = retString.replace(":", "_");

		retString += ".png";

		return retString;
	}


		/**
		 * options must come from a bounds-only decode so that outWidth and outHeight hold the
		 * source size; the result is always a power of two.
		 */
		public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean crop, int imageHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
	
			// Fixed factors for known source widths at the 220 and 100 widths; other sizes fall
			// through to the general calculation.
			if (reqWidth == 220) {
				if (width <= 220)
					return 1;
	
				if (width == 300)
					return 1;
	
				if (width == 400)
					return 1;
	
				if (width == 800)
					return 2;
			}
	
			if (reqWidth == 100) {
				if (width <= 100)
					return 1;
	
				if (width == 220)
					return 2;
	
				if (width == 400)
					return 4;
	
				if (width == 800)
					return 8;
			}
	
			// Example: a 1000x500 image with reqWidth 220, reqHeight 110, crop off and imageHeight
			// 400: the halves are 500 and 250; the loop doubles to 2 and then 4 and stops because
			// 250 / 4 = 62 is below 110; 1000 / 4 = 250 does not exceed 400, so 4 is returned.
			if (height > reqHeight || width > reqWidth) {
	
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;
	
				// Calculate the largest inSampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) >= reqHeight
						&& (halfWidth / inSampleSize) >= reqWidth) {
					inSampleSize *= 2;
				}
	
				// The check uses half the width, so for crop the factor doubles once more unless
				// that half, divided, equals reqWidth exactly.
				if (crop && halfWidth / inSampleSize != reqWidth)
					inSampleSize *= 2;
			}

			// Compares the decoded width, not its height, with imageHeight and halves the size
			// once more if it is larger.
			if (width / inSampleSize > imageHeight)
				inSampleSize *= 2;

			return inSampleSize;
		}


	// Returns 0 for a "true" or missing power state, 1 for any other state, 2 without an answer and -1 on error
	public int getStandbyState(int profileId) {
		try {
			// All values come from the given profile id rather than the active profile, so another
			// receiver can be checked.
			boolean useHttps = ProfilePreferences.getInstance().getBooleanForProfile("check_https_internal", false, profileId);
			boolean useauthentication = ProfilePreferences.getInstance().getBooleanForProfile("check_useauthentication_internal", false, profileId);
			String user = ProfilePreferences.getInstance().getStringForProfile("edittext_user_internal", "", profileId);
			String pass = ProfilePreferences.getInstance().getStringForProfile("edittext_password_internal", "", profileId);
			String host = ProfilePreferences.getInstance().getStringForProfile("edittext_host_internal", "", profileId);
			String port = ProfilePreferences.getInstance().getStringForProfile("edittext_port_internal", "", profileId);
			String sessionSid = ProfilePreferences.getInstance().getStringForProfile("session_token", "", profileId);

			// Shorter read timeout (10 s) than the 90 s used by the other requests.
			List<?> e2powerstateTags = executeRequest("/web/powerstate", new StandbyHandler("e2powerstate"), useHttps, user, pass, host, port, null, useauthentication, sessionSid, 5000, 10000);

			// Only a single tag counts as an answer; no tag or several give 2.
			if (e2powerstateTags != null && e2powerstateTags.size() == 1) {
				Tag tag = (Tag) e2powerstateTags.get(0);
				String state = tag.name;
				// Surrounding whitespace is ignored, and a null name counts like "true".
				if (state != null)
					return "true".equalsIgnoreCase(state.trim()) ? 0 : 1;
				else
					return 0;
			}

			return 2;
		} catch (Exception e) {
		return -1;
		}
	}


		public List<?> requestPath(String path) {
			ProfilePreferences pref = ProfilePreferences.getInstance();
			boolean useHttps = pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
			String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
			String pass = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
			String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
			String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");
			boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
			String sessionSid = ProfilePreferences.getInstance().getStringPref("session_token", "");
			// Neither parser is set, so the result depends only on how executeRequest handles a
			// raw response.
			return executeRequest(path, null, useHttps, user, pass, host, port, null, useauthentication, sessionSid, 5000, 90000);
		}


	/**
	 * Lists the providers of TV or radio services, with an all-services entry inserted first whose
	 * reference selects every service of that kind. resources must be assigned, since the entry's
	 * name comes from it.
	 */
	public List<EpgItem> getProviders(boolean isRadio) {
		AppSettings.log("Get providers", false, false, false);

		// The references are written already percent-encoded and go into the URL as they are.
		String path = isRadio
				? "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20FROM%20PROVIDERS%20ORDER%20BY%20name"
				: "/web/getservices?sRef=1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		List<EpgItem> services = (List<EpgItem>) requestWithParser(path, new ServiceDetailHandler("e2service"));

		// add all Services
		EpgItem allService = new EpgItem();
		if (isRadio) {
			allService.setServiceName(resources.getString(R.string.all_services_radio));
			allService.setServiceRef("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");
		} else {
			allService.setServiceName(resources.getString(R.string.all_services_tv));
			allService.setServiceRef("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");
		}
		// The all-services entry is put first only when the request returned a list; null is
		// passed through.
		if (services != null)
			services.add(0, allService);

		return services;
	}


		public List<?> requestByHandler(String path, Observer handler) {
			// Handlers of any other type yield null without a request.
			if (handler instanceof BaseXmlHandler)
				return requestWithParser(path, (BaseXmlHandler) handler);
			else if (handler instanceof BaseJsonParser)
				return requestBouquets(path, (BaseJsonParser) handler);
			return null;
		}


	/**
	 * Concatenates TV providers, radio providers, all TV services and all radio services in that
	 * order, marking providers and radio entries. A null from any of these requests makes its loop
	 * throw out of this method.
	 */
	public List<EpgItem> getAllServices() {
		List<EpgItem> result = new ArrayList<>();

		// Providers
		for (EpgItem giTag : getProviders(false)) {
			giTag.isProvider = true;
			result.add(giTag);
		}
		for (EpgItem giTag : getProviders(true)) {
			giTag.isProvider = true;
			giTag.radio = true;
			result.add(giTag);
		}


		// All TV services
		String endSRef = "1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name";
		List<EpgItem> all = getServices(endSRef);
		result.addAll(all);
		// All radio services
		endSRef = "1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name";
		all = getServices(endSRef);
		for (EpgItem giTag : all) {
			giTag.radio = true;
			result.add(giTag);
		}

		return result;
	}

		/**
		 * Rereads the active profile's HTTPS flag, credentials, host, port, auth flag and session
		 * token on every call, and sends the XML request through executeRequest with 5 s connect
		 * and 90 s read timeouts.
		 */
		public List<?> requestWithParser(String path, BaseXmlHandler parser) {
			ProfilePreferences pref = ProfilePreferences.getInstance();
			boolean useHttps = pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
			String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
			String pass = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
			String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
			String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");
			boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
			String sessionSid = ProfilePreferences.getInstance().getStringPref("session_token", "");
			return executeRequest(path, parser, useHttps, user, pass, host, port, null, useauthentication, sessionSid, 5000, 90000);
		}

		/**
		 * Decodes the picon at url from ftpConn, sampling it down when it is wider than width. is
		 * must be an FTP transfer still pending on ftpConn, because each refetch first finishes it
		 * with completePendingCommand. Returns null on any exception.
		 */
		public final Bitmap getSafeBitmap(InputStream is, FTPClient ftpConn, String url, int width, boolean crop, int imageHeight) throws IOException {
			Bitmap b;
			try {
				// First decode with inJustDecodeBounds=true to check dimensions

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				// Only images wider than width get a sample size; narrower ones decode at full
				// size after the same refetch.
				if (options.outWidth > width) {
					// Target height keeps the aspect ratio with integer division, e.g. 1920x1080
					// at width 400 gives 1920/400 = 4 and 1080/4 = 270; outWidth > width here, so
					// the divisor is at least 1.
					options.inSampleSize = calculateSampleSize(options, width, options.outHeight / (options.outWidth / width), crop, imageHeight);

					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					// The bounds-only decode reads the stream, so a fresh stream for url is
					// fetched from ftpConn before the real decode.
					ftpConn.completePendingCommand();
					is.close();
					is = ftpConn.retrieveFileStream(url);
					b = BitmapFactory.decodeStream(is, null, options);
				} else {
					options.inJustDecodeBounds = false;
					ftpConn.completePendingCommand();
					is.close();
					is = ftpConn.retrieveFileStream(url);
					b = BitmapFactory.decodeStream(is, null, options);
				}
				// A null bitmap is retried once on a newly fetched stream with the same options.
				if (b == null) {
					AppSettings.log("Error in getSafeBitmap, result was null, using fallback " + url, false, false, false);
					ftpConn.completePendingCommand();
					is.close();
					is = ftpConn.retrieveFileStream(url);
					b = BitmapFactory.decodeStream(is, null, options);
				}
			} catch (Exception e) {
				AppSettings.logError("Error getSafeBitmap", e);
				return null;
			} finally {
				// Closes whichever stream is current, on the error path too.
				is.close();
			}
			return b;
		}

		/**
		 * Synchronized, so all requests through this instance run one at a time.
		 */
		public synchronized List<?> executeRequest(String url, BaseXmlHandler parser, boolean useHttps, String user, String pass, String host, String port, BaseJsonParser jsonparser, boolean useauthentication, String sessionSid, int connectionTimeout, int readTimeout) {
			return callUrlAndGetObjects(url, parser, useHttps, user, pass, host, port, jsonparser, useauthentication, sessionSid, connectionTimeout, readTimeout, null);
		}

	public final String escapeUmlauts(String input) {
		
			if (input == null)
				return "";
			// Each umlaut becomes the two characters its UTF-8 bytes show when read as
			// Windows-1252; null yields an empty string.
			return input.replace("ä", "Ã¤")
				.replace("ü", "Ã¼")
				.replace("ö", "Ã¶")
				.replace("ß", "ÃŸ")
				.replace("Ä", "Ã„")
				.replace("Ü", "Ãœ")
				.replace("Ö", "Ã–");
		}


		/**
		 * Same connection values and timeouts as requestWithParser, but the body goes to a JSON
		 * parser; it serves every JSON endpoint, such as timer, movie and bouquet-editor replies.
		 */
		public List<?> requestBouquets(String path, BaseJsonParser parser) {
			ProfilePreferences pref = ProfilePreferences.getInstance();
			boolean useHttps = pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
			String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
			String pass = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
			String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
			String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");
			boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
			String sessionSid = ProfilePreferences.getInstance().getStringPref("session_token", "");
			return executeRequest(path, null, useHttps, user, pass, host, port, parser, useauthentication, sessionSid, 5000, 90000);
		}

		/**
		 * Grabs a screenshot through /grab and decodes it. format 1 asks for JPEG and anything
		 * else for PNG; with width 1280, videoOnly and JPEG the path is
		 * "/grab?format=jpg&v=&mode=video&r=1280". Returns null on failure, storing the error
		 * text, or on OutOfMemoryError.
		 */
		public Bitmap getScreenshot(boolean videoOnly, boolean osdOnly, int screenResolutionWidth, int format) {
			Bitmap b = null;
			HttpURLConnection conn = null;
			try {
				try {
					String urlS = "/grab?";

					if (format == 1)
						urlS += "format=jpg";
					else
						urlS += "format=png";
					
					// With both flags set no mode parameter is added.
					if (videoOnly && osdOnly) {
					} else if (videoOnly)
						urlS += "&v=&mode=video";
					else if (osdOnly)
						urlS += "&o=&mode=osd";

					urlS += "&r=";
					// Widths above 1920 are sent as 1920.
					if (screenResolutionWidth <= 1920)
						urlS += screenResolutionWidth;
					else
						urlS += "1920";

					ProfilePreferences pref = ProfilePreferences.getInstance();
					pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
					String baseUrl = getInternalUrl();
					String sessionSid = ProfilePreferences.getInstance().getStringPref("session_token", "");
					boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
					String username = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
					String password = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
					// The eighth argument true reaches openAuthConnection as isFtpRequest, which
					// keeps the session id out of the URL; 15 s connect and 60 s read timeouts
					// apply.
					conn = openHttpConnection(baseUrl, urlS, sessionSid, false, useauthentication, username, password, true, 15000, 60000);
					conn.setInstanceFollowRedirects(true);
					AppSettings.log("Calling Screenshot URL: " + getInternalUrl() + urlS, false, false, false);
					conn.connect();
					b = BitmapFactory.decodeStream(conn.getInputStream());
					conn.disconnect();
				} catch (Exception ex) {
					// Keeps the failure for setLastError and returns null instead of throwing.
					setLastError("" + ex.getClass() + " " + ex.getMessage());
					AppSettings.log("Exception getScreenshot: " + ex.getMessage(), false, false, false);
					if (conn != null)
						conn.disconnect();
				} catch (Error error) {
					if (conn != null)
						conn.disconnect();
					throw error;
				}
			} catch (OutOfMemoryError error) {
				AppSettings.log("Exception loading screenshot: Out of memory", false, false, false);
				b = null;
			}
			return b;
		}

	public List<EpgItem> getServices(final String bouquetReference) {
        AppSettings.log("Get services", false, false, false);
		// The reference is appended as given, so callers pass it already encoded, as
		// getAllServices does.
		return (List<EpgItem>) requestWithParser("/web/getservices?sRef=" + bouquetReference, new ServiceDetailHandler("e2service"));
	}

	/**
	 * Not synchronized, unlike executeRequest, so it can run while another request holds the lock;
	 * only the SAX parse itself is serialized by the parser lock. The arguments named readTimeout
	 * and timeout fill the connect and read timeouts, in that order.
	 */
	public List<?> fetch(final String url, final BaseXmlHandler handler, final boolean https, final String user, final String pass, final String host, final String port, final BaseJsonParser parser, final boolean auth, final String sessionId, final int readTimeout, final int timeout) {
		return callUrlAndGetObjects(url, handler, https, user, pass, host, port, parser, auth, sessionId, readTimeout, timeout, null);
	}

	/**
	 * Requests http[s]://host:port plus url (a leading "/" is added where it lacks one), with Basic
	 * auth when auth is set and the session id when one is given. postData, when not null, is sent
	 * as a form body by POST; otherwise the request is a GET. The body goes to the SAX handler or to
	 * the JSON parser, and the list that it collects is returned. Any failure gives null and sets
	 * the last error.
	 */
	public List<?> callUrlAndGetObjects(final String url, final BaseXmlHandler handler, final boolean https, final String user, final String pass, final String host, final String port, final BaseJsonParser parser, final boolean auth, final String sessionId, final int connectTimeout, final int readTimeout, final String postData) {
		// A leading '/' is added, so "web/zap?..." and "/web/zap?..." request the same path.
		String path = url.startsWith("/") ? url : "/" + url;
		HttpURLConnection conn = null;
		try {
			// isFtpRequest false lets openAuthConnection append the session id; digest
			// authentication is never used on this path.
			conn = openAuthConnection(buildUrl(https, host, port), path, sessionId, postData != null, auth, user, pass, false, connectTimeout, readTimeout, false, null);
			if (postData != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(postData.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			InputStream in = new BufferedInputStream(conn.getInputStream());
			try {
				if (handler != null) {
					// The parser's single XMLReader is shared by all requests through this
					// instance, so setting the handler and parsing happen under the parser's lock.
					synchronized (saxParser) {
						XMLReader reader = saxParser.getXMLReader();
						reader.setContentHandler(handler);
						reader.parse(new InputSource(in));
					}
					return handler.getItems();
				}
				if (parser != null) {
					return parser.parse(new JsonReader(new InputStreamReader(in, "UTF-8")));
				}
				// With neither a handler nor a parser, the body is opened and discarded and null
				// is returned.
				return null;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AppSettings.log("Request failed: " + path, false, false, false);
			// lastMessage gets the exception class and message, e.g. "class
			// java.net.SocketTimeoutException Read timed out".
			setLastError("" + e.getClass() + " " + e.getMessage());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * GET of url on the receiver's internal address, with the profile's auth and session id. The
	 * caller owns the returned stream; null when the request fails.
	 */
	public InputStream getInputStreamByUrl(final String url) {
		ProfilePreferences pref = ProfilePreferences.getInstance();
		boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
		String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
		String pass = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
		String sessionSid = ProfilePreferences.getInstance().getStringPref("session_token", "");
		try {
			// The connection is left open; reading and closing the stream is up to the caller.
			HttpURLConnection conn = openAuthConnection(getInternalUrl(), url.startsWith("/") ? url : "/" + url, sessionSid, false, useauthentication, user, pass, false, 5000, 90000, false, null);
			return conn.getInputStream();
		} catch (Exception e) {
			AppSettings.log("Request failed: " + url + " " + e.getMessage(), false, false, false);
			return null;
		}
	}

	public List<Progress> getSignalStatus(final List<EpgItem> bouquets) {
		setLastError("");
		List<Progress> signal = (List<Progress>) requestWithParser("/web/signal", new SignalHandler("e2frontendstatus"));
		// Only a single-entry reply is used. A zero percentA while isPowerOn reports standby marks
		// the entry standby. Otherwise the current service name is attached, which costs one more
		// request.
		if (signal != null && signal.size() == 1) {
			if (signal.get(0).percentA == 0 && isPowerOn()) {
				signal.get(0).standby = true;
			} else {
				Group about = getDeviceAbout();
				if (about != null) {
					signal.get(0).serviceName = about.code;
				}
			}
			return signal;
		}
		return null;
	}

	/**
	 * Sends data as an application/x-www-form-urlencoded POST body and parses the JSON reply with
	 * parser.
	 */
	public List<?> postRequest(final String url, final BaseJsonParser parser, final String data) {
		AppSettings.log("POST: " + data, false, false, false);
		boolean https = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_https_internal"), false);
		String user = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
		String pwd = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
		String host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "");
		String port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");
		boolean auth = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_useauthentication_internal"), false);
		String sessionId = ProfilePreferences.getInstance().getStringPref("session_token", "");
		// Holding this client's lock serializes POST calls. The 5000 and 90000 values fill the
		// readTimeout and timeout parameters in that order.
		synchronized (this) {
			return callUrlAndGetObjects(url, null, https, user, pwd, host, port, parser, auth, sessionId, 5000, 90000, data);
		}
	}

	public List<NameValue> emptyList() {
		return new ArrayList<NameValue>();
	}

	/**
	 * Creates or edits an autotimer by sending every setting in one autotimer/edit query. Several
	 * parameters come from members with other names: match from getGenre, enabled from
	 * getEnabledText, timespanFrom from getDescription2, timespanTo from getCategory, justplay
	 * from negated, overrideAlternatives from repeatMode, location from getSortKey,
	 * avoidDuplicateDescription from maxResults, vps_enabled from alwaysRecord, series_labeling
	 * from unusedFlag, services from joinChannelIds and bouquets from joinWeekdays.
	 */
	public boolean saveAutotimer(final SearchCriteria searchCriteria, final SearchCriteria original) {
		String path = "autotimer/edit?name=" + urlEncode(searchCriteria.getTitle());

		// The id is only sent when present, so a criteria without one is submitted without it.
		String id = searchCriteria.title2;
		if (id != null && id.length() > 0) {
			// The id from title2 goes in unencoded.
			path = path + "&id=" + searchCriteria.title2;
		}

		// Build basic settings query.
		path = path + "&match=" + urlEncode(searchCriteria.getGenre());
		path = path + "&enabled=" + urlEncode(searchCriteria.getEnabledText());
		path = path + "&timespanFrom=" + urlEncode(searchCriteria.getDescription2());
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

		// negated is sent as 1 or 0.
		path = path + "&justplay=" + negatedText;
		// These values, and location below, are appended without urlEncode.
		path = path + "&overrideAlternatives=" + searchCriteria.repeatMode;
		path = path + "&maxduration=" + searchCriteria.getDurationText();
		path = path + "&counter=" + searchCriteria.repeatCount;
		path = path + "&offset=" + (searchCriteria.timeRange);
		// Every occurrence of "shutdown" in the after-event value is sent as "deepstandby".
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

		path = path + "&tag=" + urlEncode((searchCriteria.tag));
		path = path + "&services=" + urlEncode(searchCriteria.joinChannelIds());
		path = path + "&bouquets=" + urlEncode(searchCriteria.joinWeekdays());

		// Key codes: 0 title, 1 description, 2 short description, 3 day of week.
		boolean f1 = false;
		boolean f2 = false;
		boolean f3 = false;
		boolean f4 = false;
		// Filters from getExcludeFilters go under their bare key and those from getIncludeFilters
		// under "!" plus the key. Example: one exclude filter with key "title", value "News" and
		// key code 0 sends "&title=News", and the defaults below then add only "&description=",
		// "&shortdescription=" and "&dayofweek=".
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

		// Each key without a filter is still sent with an empty value, while repeated keys from
		// several filters are all sent.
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
			AppSettings.log("Change Autotimer: " + searchCriteria.getTitle() + " -> " + lastMessage, false, false, false);
		} else {
			AppSettings.log("Add Autotimer: " + searchCriteria.getTitle() + " -> " + lastMessage, false, false, false);
		}
		return ((StateInfo) list.get(0)).state;
	}

	public String buildStreamUrl(final String user, final String ref, final String file, final boolean transcode, final boolean movie) {
		String host = ProfilePreferences.getInstance().getStringPref("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
		if (host == null || host.length() == 0) {
			host = ProfilePreferences.getInstance().getStringPref("edittext_host_internal", "").replace("http://", "").replace("https://", "");
			AppSettings.log("Fallback host: " + host, false, false, false);
		}

		// Port precedence, lowest to highest: the file or service streaming port, then the
		// internal port for movies, then the transcoding port, and for transcoding type 1 with a
		// file the movie port again.
		String port;
		if (file != null) {
			port = ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_movie", "80");
		} else {
			port = ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_service", "8001");
		}

		if (movie) {
			port = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "80");
		}

		String params = "";
		String fileSeparator = "";
		String refSeparator = "";
		if (transcode && ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("transcoding_enabled"), false)) {
			port = ProfilePreferences.getInstance().getStringPref("port_transcoding", "8002");

			int type = ProfilePreferences.getInstance().getIntPref("transcoding_type", 0);
			String bitrate = ProfilePreferences.getInstance().getStringPref("transcoding_bitrate", "500000");
			String framerate = ProfilePreferences.getInstance().getStringPref("transcoding_framerate", "25000");
			String resolution = ProfilePreferences.getInstance().getStringPref("transcoding_resolution", "1280x720");
			String codec = ProfilePreferences.getInstance().getStringPref("transcoding_codec", "Auto");

			// Type 1 streams services over RTSP; types 2 and 3 append transcoding parameters to the HTTP URL.
			if (type == 1 && file == null) {
				// Returns at once with the ref unencoded; video_bitrate is sent in thousands, so
				// 500000 becomes 500, and audio_bitrate is fixed at 90.
				String rtspUrl = "rtsp://" + user + host + ":" + port + "/stream?ref=" + ref;
				if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("transcoding_params_enabled"), false)) {
					if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
						rtspUrl = rtspUrl + "&video_bitrate=" + (Integer.valueOf(bitrate).intValue() / 1000);
					}
					rtspUrl = rtspUrl + "&audio_bitrate=90";
				}
				return rtspUrl;
			}

			if (type == 1 && file != null) {
				// Type 1 with a file does not use RTSP and streams from the movie port without
				// extra parameters.
				port = ProfilePreferences.getInstance().getStringPref("edittext_port_streaming_movie", "80");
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
		if (!transcode && file != null && ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_https_stream"), false)) {
			addr = "https://" + user + host + ":" + port;
		}
		if (transcode && ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_https_transcoding"), false)) {
			addr = "https://" + user + host + ":" + port;
		}

		if (movie) {
			if (file != null) {
				// In movie mode file and ref go in unencoded, and any transcoding parameters are
				// dropped.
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
		// Running means strictly between start and end, checked after resolvePadding has adjusted
		// both.
		if (currentEvent != null && currentEvent.startTime != null && currentEvent.endTime != null && now.after(currentEvent.startTime) && now.before(currentEvent.endTime)) {
			boolean saved = saveTimer(newEvent, context, currentEvent, false, false);
			if (!saved) {
				deleteTimer(currentEvent);
				return saveTimer(newEvent, context, null, false, false);
			}
			return saved;
		}
		// deleteTimer's result is ignored; with currentEvent null it returns false and the new
		// event is simply added.
		deleteTimer(currentEvent);
        return saveTimer(newEvent, context, null, false, false);
	}

	/**
	 * Loads the receiver's timers as TimerModel items, without EPGRefresh entries. Without force
	 * the source is JSON /api/timerlist when isOwifWebif holds, else /vpsplugin/web/timerlist when
	 * getIds is set, else /web/timerlist, the latter two parsed as XML. force always uses XML
	 * /web/timerlist.
	 */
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

		// isOwifWebif is asked a second time here; it reads the cached name when the first call
		// stored one.
		List<TimerModel> timers = ((isOwifWebif() && !force) ? (List<TimerModel>) requestBouquets(url, new TimerListParser()) : (List<TimerModel>) requestWithParser(url, new TimerHandler2("e2timer")));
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
		// The id from title2 is appended unencoded.
		String url = "autotimer/remove?id=" + autotimer.title2;
		List<?> list = requestWithParser(url, new StateHandler("e2simplexmlresult"));
		if (list != null && list.size() == 1) {
			lastMessage = ((StateInfo) list.get(0)).stateText;
            AppSettings.log("Remove Autotimer: " + autotimer.getTitle() + " -> " + lastMessage, false, false, false);
			return ((StateInfo) list.get(0)).state;
		}
		return false;
	}

	/**
	 * The comparison is case-insensitive and checks prefixes only.
	 */
	public boolean isDreamboxOrVu(final String text) {
		// Used by matchesDevice on a resolved host name.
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
			// includeAll keeps empty bouquets in this check, so a bouquet that still exists
			// without services is found and the false state is kept.
			for (ServiceList group : getBouquetsWithoutServices(null, true)) {
				if (ref.equals(group.serviceRef)) {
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
		// name is the recording's service reference and goes into sRef unencoded.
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
		String webif = ProfilePreferences.getInstance().getStringPref("webif", "");
		if (webif == null || webif.length() == 0) {
			AppSettings.log("Retrieving webif version", false, false, false);
			// Detection tries /web/deviceinfo first, storing ServerInfo.ip as the interface name,
			// then /web/about's name. If both give nothing, nothing is stored and the next call
			// repeats both requests. The device-info request can also overwrite settings.
			ServerInfo serverInfo = getDeviceInfoFromPrefs();
			if (serverInfo != null && serverInfo.ip != null && serverInfo.ip.trim().length() > 0) {
				ProfilePreferences.getInstance().setStringPref("webif", serverInfo.ip);
				webif = serverInfo.ip;
			} else {
				Group about = getDeviceAbout();
				if (about != null && about.name != null && about.name.trim().length() > 0) {
					ProfilePreferences.getInstance().setStringPref("webif", about.name);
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


	public final boolean isHttpSuccess(int code) {
	        // Covers 200 to 299, so 204 passes and 301 does not.
	        return code >= 200 && code < 300;
	   }


	public boolean removeService(String line1, String line2, boolean flag){
		setLastError("");
		// line1 is the bouquet reference and line2 the service reference; both are encoded.
		String url = getBaseUrl()+"removeservice?sBouquetRef="+urlEncode(line1)+"&sRef="+urlEncode(line2);
		// true sends mode=0, false sends mode=1.
		if (flag)
			url = url + "&mode=0";
		else
			url = url + "&mode=1";

		List<?> state = requestByHandler(url, createResultParser());

		// Only a reply with exactly one result is read; any other reply returns false with the
		// last error left empty.
		if (state  != null && state.size() == 1){
			if (!((StateInfo) state.get(0)).state){
				setLastError(((StateInfo) state.get(0)).stateText);
			}
			return ((StateInfo) state.get(0)).state;
		}

		return false;
	}


	/**
	 * True when host answers InetAddress.isReachable within 2 s, or else when /web/deviceinfo can
	 * be fetched from it with the internal port, HTTPS flag and credentials. Callers pass either
	 * the FTP host or the internal host, and both are combined with the internal web port in that
	 * fallback.
	 */
	public boolean isHostReachable (String host){
		// Preferences are read up front because the fallback request needs them.
		boolean check_https_internal = ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_https_internal"), false);
		String user_internal = ProfilePreferences.getInstance().getStringPref("edittext_user_internal", "");
		String password_internal = ProfilePreferences.getInstance().getStringPref("edittext_password_internal", "");
		String port_internal = ProfilePreferences.getInstance().getStringPref("edittext_port_internal", "");

		boolean reachable = false;
		try {
			InetAddress addr = InetAddress.getByName(host);
			// Waits up to 2000 ms; any exception, such as an unknown host, counts as unreachable.
			reachable = addr.isReachable(2000);
		} catch (Exception e) {
		}

		// Fall back to querying the receiver's web interface
		if (!reachable){
			// Replaces settings even when the fetch fails, leaving it null in that case.
			settings = this.requestDeviceInfo(check_https_internal, user_internal, password_internal, host, port_internal);
			if (settings != null){
				reachable = true;
			}
		}

		return reachable;
	}

	/**
	 * Deletes the timer identified by its encoded service reference plus begin and end in seconds,
	 * computed after resolvePadding. A null program gives false.
	 */
	public boolean deleteTimer(Program p2) {


		if (p2 != null) {
			p2.resolvePadding();

			long beginTime = p2.getStartTimeSeconds();
			long endTime = p2.getEndTimeSeconds();

			StringBuilder url = new StringBuilder("/web/timerdelete?sRef=").append(urlEncode(p2.getServiceRef()))
					.append("&begin=").append(beginTime).append("&end=").append(endTime);

			List<?> state = requestWithParser(url.toString(), new StateHandler("e2simplexmlresult"));
			if (state != null && state.size() == 1) {
				lastMessage = ((StateInfo) state.get(0)).stateText;
				AppSettings.log("Delete Timer: " + p2.getChannelName() + " -> " + lastMessage, false, false, false);
				boolean val = ((StateInfo) state.get(0)).state;
				// A timer that no longer exists counts as deleted
				if (val == false && lastMessage != null && lastMessage.startsWith("No matching")){
					return true;
				}
				else
					return val;
			}
		}
		return false;
	}

	public boolean isReachableFast(String host, String port, boolean https) {

		try {

			// buildUrl supplies scheme and port; with HTTPS and an empty port the check goes to
			// 443.
			URL url = new URL(buildUrl(https, host, port));
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			try {
				urlc.setConnectTimeout(5 * 1000);
				urlc.setReadTimeout(5 * 1000);
				// Any response counts as reachable because the status code is never read; only a
				// failed connect or a 5 s timeout returns false.
				urlc.connect();
			} finally {
				urlc.disconnect();
			}
			AppSettings.log("isReachableFast TRUE " + host, false, false, false);
			return true;
		} catch (Exception ex) {
			AppSettings.log("ERROR: isReachableFast " + ex.getMessage(), false, false, false);
			AppSettings.log("isReachableFast FALSE " + host + ":"  + port, false, false, false);
			return false;
		}

	}

	  /**
	   * Fills the picon store from a file list obtained through AppSettings.loadInternetFileList,
	   * matched by service name. Each match is loaded with loadPicon and saved under the service
	   * key, plus a dark variant when enabled. Unlike updatePicons, it neither resets requestCount
	   * nor clears stored picons, and it fires the start event unconditionally.
	   */
	  public void downloadPicons(Map<String, String> picons, Context context, int maxProgress, DatabaseHelper databaseHelper) {
	    	AppSettings.log("Downloading picons...", false, false, false);

	        AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_START", maxProgress);

	        int count = 0 ;

	      Map<String, String> piconList = AppSettings.buildPngMap(AppSettings.getInstanceWithContext(context).loadInternetFileList());
	      long max_picon_width = 0;
	      for (Map.Entry<String, String> lineup : picons.entrySet()){

	          // Fired before the increment, so the reported counts run from 0 to size minus 1.
	          // Entries with no logo or bitmap still advance the count.
	          AppSettings.getInstanceWithContext(context).firePropertyChange("PROGRESS_PICON_COUNT", count);

	          // The lookup key is the service name (the map value), not the reference.
	          String fname = AppSettings.findLogo(piconList, lineup.getValue());
	          if (fname != null){

	        	  Bitmap pp = AppSettings.getInstanceWithContext(context).loadPicon(fname, false);
	              if (pp !=null){
	                  // savePicon's return value is treated as the stored width.
	                  long max_width = databaseHelper.savePicon(lineup.getKey(), pp);
	                  if (max_width > max_picon_width)
	                      max_picon_width = max_width;

	                  // The dark copy is stored under the key plus "_DARK", and only when
	                  // dreamPlayerAlt is off and the dark-theme setting is on, which it is by
	                  // default.
	                  if (!AppSettings.getInstance().dreamPlayerAlt && ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("picon_darktheme"), true)){
	                      pp = AppSettings.getInstanceWithContext(context).loadPicon(fname, true);
	                      if (pp !=null)
	                          databaseHelper.storePicon(lineup.getKey()+"_DARK", pp, true);
	                  }

	                  // Counts only picons whose bitmap loaded. The counter is static, so all
	                  // instances share it.
	                  requestCount++;

	              }

	          }

	          count++;


	      }

	      // The stored width only grows: with 220 stored and a largest width of 200 in this run,
	      // 220 is kept.
	      if (max_picon_width > ProfilePreferences.initialize(context).getPrefs().getLong(ProfilePreferences.initialize(context).resolveKey("maxPiconWidth"), 0))
	          ProfilePreferences.initialize(context).setLongPref("maxPiconWidth", max_picon_width);


	    }

	  public boolean isPowerOn(){
	    	// Stays true when the request throws or the reply isn't exactly one tag with a name,
	    	// so an unknown state reads as powered on.
	    	boolean result = true;
	        try
	        {
	        	// Uses the active profile through requestWithParser, while getStandbyState takes
	        	// an explicit profile id.
	        	List<?> list = requestWithParser("/web/powerstate", new StandbyHandler("e2powerstate"));
	        	if (list != null && list.size() == 1){
	    			if (((Tag) list.get(0)).name != null){
	            		// Only the text "true", in any letter case, gives true; any other text
	            		// gives false.
	            		result  = Boolean.valueOf(((Tag) list.get(0)).name.trim()).booleanValue();
	            	}
	    		}
	        }
	        catch (Exception e) {
	        }

	        return result;

	    }

	  /**
	   * The macAddress argument is looked up as an IP address in the ARP table, and the MAC found
	   * there, or null, is what isKnownMac checks. The host-name check uses address.getHostName,
	   * which may perform a reverse DNS lookup. Either check passing gives true.
	   */
	  public boolean matchesDevice(String macAddress, InetAddress address) {

	    	macAddress = lookupMacAddress(macAddress);
	    	AppSettings.log("Mac: " + macAddress + " Host: " + address.getHostName(), false, false, false);
	            return (getInstance().isKnownMac(macAddress) || getInstance().isDreamboxOrVu(address.getHostName()));
	  }

	/**
	 * Sends a remote-control key: a key code such as 116 (power) or 352 (OK), as a long press
	 * when longPress is set. With ascii set, command is a typed character and its character code
	 * is sent instead. lastMessage holds the receiver's reply text.
	 */
	public boolean sendRequest(String command, boolean longPress, boolean ascii) {
		// In ascii mode only the first character is sent, as its decimal char code, so "A" sends
		// command=65; an empty command then throws.
		String url = "/web/remotecontrol?command=" + (ascii ? String.valueOf((int) command.charAt(0)) : urlEncode(command));
		// longPress takes precedence: with both flags set, the char code is sent with type=long.
		if (longPress)
			url = url + "&type=long";
		else if (ascii)
			url = url + "&type=ascii";
		List<?> result = requestWithParser(url, new ResultHandler("e2remotecontrol"));
		if (result != null && result.size() == 1) {
			lastMessage = ((StateInfo) result.get(0)).stateText;
			AppSettings.log("Remote control " + command + " -> " + lastMessage, false, false, false);
			return ((StateInfo) result.get(0)).state;
		}
		return false;
	}

	/**
	 * Shows text on the TV screen. type 0 asks a yes/no question (its answer is read from
	 * web/messageanswer), 1 is an info, 2 a warning and 3 an error; timeout is in seconds.
	 */
	public boolean sendMessage(String text, int type, int timeout) {
		// Example: ("Hi", 1, 5) requests "/web/message?text=Hi&type=1&timeout=5".
		String url = "/web/message?text=" + urlEncode(text) + "&type=" + type + "&timeout=" + timeout;
		List<?> result = requestWithParser(url, new StateHandler("e2simplexmlresult"));
		if (result != null && result.size() == 1) {
			lastMessage = ((StateInfo) result.get(0)).stateText;
			AppSettings.log("Message sent: " + text + " -> " + lastMessage, false, false, false);
			return ((StateInfo) result.get(0)).state;
		}
		return false;
	}

	/**
	 * Creates the folder name inside parent over FTP. False when FTP is disabled or cannot
	 * connect, or the server refuses the folder.
	 */
	public boolean createFolder(String parent, String name) {
		if (!parent.endsWith("/"))
			parent = parent + "/";
		FTPClient ftpClient = openFtpConnection(true);
		if (ftpClient == null)
			return false;
		try {
			// name is appended to parent without encoding; whether nested paths are accepted is up
			// to the FTP server.
			boolean created = ftpClient.makeDirectory(parent + name);
			AppSettings.log("Create folder " + parent + name + ": " + created, false, false, false);
			return created;
		} catch (IOException e) {
			setLastError(e.getMessage());
			return false;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException ignored) {
			}
		}
	}

}
