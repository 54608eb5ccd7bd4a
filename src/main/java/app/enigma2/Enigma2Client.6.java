package app.enigma2;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.tvh.player.R;

import app.Prefs;
import app.data.EpgItem;
import app.data.Observer;
import app.data.ServerInfo;
import app.data.Tag;
import app.enigma.parser.BaseXmlHandler;
import app.enigma.parser.ServiceRefHandler;
import app.enigma.parser.StandbyHandler;
import f.a.a.h3.json.BaseJsonParser;
import h.a.a.b.e.c_2;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class Enigma2Client extends Object {
	public boolean connected = false;


	public enum PowerAction {TOGGLE_STANDBY, DEEPSTANDBY, REBOOT, RESTART_GUI, WAKEUP, STANDBY}

	public ServerInfo settings;
	public static Enigma2Client instance;
	public static int requestCount;
	public static String currentDir = "";
	public Resources resources;
	public List<String> hosts;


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
			boolean useHttps = Prefs.getInstance().getBooleanForProfile("check_https_internal", false, profileId);
			boolean useauthentication = Prefs.getInstance().getBooleanForProfile("check_useauthentication_internal", false, profileId);
			String user = Prefs.getInstance().getStringForProfile("edittext_user_internal", "", profileId);
			String pass = Prefs.getInstance().getStringForProfile("edittext_password_internal", "", profileId);
			String host = Prefs.getInstance().getStringForProfile("edittext_host_internal", "", profileId);
			String port = Prefs.getInstance().getStringForProfile("edittext_port_internal", "", profileId);
			String sessionSid = Prefs.getInstance().getStringForProfile("session_token", "", profileId);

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
			Prefs pref = Prefs.getInstance();
			boolean useHttps = pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
			String user = Prefs.getInstance().getStringPref("edittext_user_internal", "");
			String pass = Prefs.getInstance().getStringPref("edittext_password_internal", "");
			String host = Prefs.getInstance().getStringPref("edittext_host_internal", "");
			String port = Prefs.getInstance().getStringPref("edittext_port_internal", "");
			boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
			String sessionSid = Prefs.getInstance().getStringPref("session_token", "");
			// Neither parser is set, so the result depends only on how executeRequest handles a
			// raw response.
			return executeRequest(path, null, useHttps, user, pass, host, port, null, useauthentication, sessionSid, 5000, 90000);
		}


	public List<EpgItem> getProviders(boolean isRadio) {
		AppSettings.log("Get providers", false, false, false);

		String path = isRadio
				? "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20FROM%20PROVIDERS%20ORDER%20BY%20name"
				: "/web/getservices?sRef=1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		List<EpgItem> services = (List<EpgItem>) requestWithParser(path, new ServiceRefHandler("e2service"));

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


	public List<EpgItem> getAllServices() {
		List<EpgItem> result = new ArrayList<>();

		// Providers
		for (EpgItem giTag : getProviders(false)) {
			giTag.isProvider = true;
			result.add(giTag);
		}
		for (EpgItem giTag : getProviders(true)) {
			giTag.isProvider = true;
			giTag.isRadio = true;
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
			giTag.isRadio = true;
			result.add(giTag);
		}

		return result;
	}

		public List<?> requestWithParser(String path, BaseXmlHandler parser) {
			Prefs pref = Prefs.getInstance();
			boolean useHttps = pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
			String user = Prefs.getInstance().getStringPref("edittext_user_internal", "");
			String pass = Prefs.getInstance().getStringPref("edittext_password_internal", "");
			String host = Prefs.getInstance().getStringPref("edittext_host_internal", "");
			String port = Prefs.getInstance().getStringPref("edittext_port_internal", "");
			boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
			String sessionSid = Prefs.getInstance().getStringPref("session_token", "");
			return executeRequest(path, parser, useHttps, user, pass, host, port, null, useauthentication, sessionSid, 5000, 90000);
		}

		public final Bitmap getSafeBitmap(InputStream is, c_2 ftpConn, String url, int width, boolean crop, int imageHeight) throws IOException {
			Bitmap b;
			try {
				// First decode with inJustDecodeBounds=true to check dimensions

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				if (options.outWidth > width) {
					// Target height keeps the aspect ratio with integer division, e.g. 1920x1080
					// at width 400 gives 1920/400 = 4 and 1080/4 = 270; outWidth > width here, so
					// the divisor is at least 1.
					options.inSampleSize = calculateSampleSize(options, width, options.outHeight / (options.outWidth / width), crop, imageHeight);

					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					// The bounds-only decode reads the stream, so a fresh stream for url is
					// fetched from ftpConn before the real decode.
					ftpConn.t();
					is.close();
					is = ftpConn.y(url);
					b = BitmapFactory.decodeStream(is, null, options);
				} else {
					options.inJustDecodeBounds = false;
					ftpConn.t();
					is.close();
					is = ftpConn.y(url);
					b = BitmapFactory.decodeStream(is, null, options);
				}
				// A null bitmap is retried once on a newly fetched stream with the same options.
				if (b == null) {
					AppSettings.log("Error in getSafeBitmap, result was null, using fallback " + url, false, false, false);
					ftpConn.t();
					is.close();
					is = ftpConn.y(url);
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


		public List<?> requestBouquets(String path, BaseJsonParser parser) {
			Prefs pref = Prefs.getInstance();
			boolean useHttps = pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
			String user = Prefs.getInstance().getStringPref("edittext_user_internal", "");
			String pass = Prefs.getInstance().getStringPref("edittext_password_internal", "");
			String host = Prefs.getInstance().getStringPref("edittext_host_internal", "");
			String port = Prefs.getInstance().getStringPref("edittext_port_internal", "");
			boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
			String sessionSid = Prefs.getInstance().getStringPref("session_token", "");
			return executeRequest(path, null, useHttps, user, pass, host, port, parser, useauthentication, sessionSid, 5000, 90000);
		}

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

					Prefs pref = Prefs.getInstance();
					pref.getPrefs().getBoolean(pref.resolveKey("check_https_internal"), false);
					String baseUrl = getInternalUrl();
					String sessionSid = Prefs.getInstance().getStringPref("session_token", "");
					boolean useauthentication = pref.getPrefs().getBoolean(pref.resolveKey("check_useauthentication_internal"), false);
					String username = Prefs.getInstance().getStringPref("edittext_user_internal", "");
					String password = Prefs.getInstance().getStringPref("edittext_password_internal", "");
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
}
