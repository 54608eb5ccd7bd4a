package app.enigma2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.data.ServerInfo;
import app.data.Tag;
import app.database.DatabaseHelper;
import app.enigma.parser.StandbyHandler;
import app.enigma.parser.StateHandler;
import app.enigma.parser.StateInfo;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class Enigma2Client {

	public boolean connected = false;
	public List<String> hosts;
	public ServerInfo settings;
	public String lastMessage = "Unknown";
	public static int requestCount = 0;

	public final boolean isHttpSuccess(int code) {
	        // Covers 200 to 299, so 204 passes and 301 does not.
	        return code >= 200 && code < 300;
	   }


	public boolean removeService(String line1, String line2, boolean flag){
		setLastError("");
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


	public boolean isHostReachable (String host){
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
			settings = this.fetchServerInfo(check_https_internal, user_internal, password_internal, host, port_internal);
			if (settings != null){
				reachable = true;
			}
		}

		return reachable;
	}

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

	          String fname = AppSettings.findLogo(piconList, lineup.getValue());
	          if (fname != null){

	        	  Bitmap pp = AppSettings.getInstanceWithContext(context).loadPicon(fname, false);
	              if (pp !=null){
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

	  public enum PowerAction {
	      	TOGGLE_STANDBY,
	      	DEEPSTANDBY,
	      	REBOOT,
	      	RESTART_GUI,
	      	WAKEUP,
	      	STANDBY
	  }

	  public boolean isPowerOn(){
	    	// Stays true when the request throws or the reply isn't exactly one tag with a name,
	    	// so an unknown state reads as powered on.
	    	boolean result = true;
	        try
	        {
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

	  public boolean matchesDevice(String macAddress, InetAddress address) {

	    	macAddress = lookupMacAddress(macAddress);
	    	AppSettings.log("Mac: " + macAddress + " Host: " + address.getHostName(), false, false, false);
	            return (getInstance().isKnownMac(macAddress) || getInstance().isDreamboxOrVu(address.getHostName()));
	  }

}
