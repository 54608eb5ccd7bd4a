/*
 * Stores app settings in the default SharedPreferences, with up to one copy of each key in
 * profileSpecificKeys per profile. resolveKey adds the "_<id>" suffix for the active profile, and
 * every typed getter and setter passes through it, so switching activeProfile switches which copy
 * they read and write. The profiles themselves are two comma-separated strings, "profile_keys"
 * (ids) and "profile_list" (names), kept aligned by position. initialize must run with a context
 * before getInstance is used, and each setter commits on its own fresh editor.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.tvh.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Holds the profile list, which profile is active, and typed get/set helpers. Keys in
 * profileSpecificKeys are stored once per profile. Every other key is shared by all profiles.
 */
public class ProfilePreferences {

    /**
     * Shared by all instances. initialize creates a new instance whenever this is null, even if an
     * instance already exists.
     */
    public static SharedPreferences prefs;

    // Preferences stored in the "nobackup" file
    public static SharedPreferences backupPrefs;

    /**
     * getInstance logs but still returns null until initialize has run, so callers get a
     * NullPointerException if they use it too early.
     */
    public static ProfilePreferences instance;
    
    // For profile handling
    public Context context;
    /**
     * Keys in this list get the suffix "_<id>" for any profile other than 0. Profile 0 uses the
     * bare key. A key missing from the list is shared across profiles.
     */
    public final List<String> profileSpecificKeys;
    /**
     * Id of the profile in use; 0 is the profile that reads the bare keys. It is written to
     * "active_profile" only by setActiveProfile and setActiveProfileByIndex.
     */
    public int activeProfile;
    /**
     * When true, getProfileNamesMarked adds no "active" label even if marking is requested.
     */
    public boolean activeMarkerEnabled;
    // Set when a player screen sends the user to the setup wizard
    public boolean wizardRequested;
    // Receiver-less mode: a profile that may only watch (no timer, stream or file actions)
    public boolean participateMode;

    /**
     * Get the active Prefs instance.
     *
     * @return The Prefs instance.
     */
    public static ProfilePreferences getInstance() {
        // Only logs here. The null is returned to the caller anyway.
        if (instance == null)
        	AppSettings.log("ERROR: Accessing null instance of Preferences. Init first", false, false, false);
        
        return instance;
    }
    

    /**
     * Creates the instance and registers the keys that are stored per profile.
     */
    public ProfilePreferences() {
        // The list is filled once here; resolveKey and the ForProfile readers use it to decide
        // whether to add a suffix.
        profileSpecificKeys = new ArrayList<String>();
        activeProfile = 0;
        activeMarkerEnabled = false;
        
        // For profile support
        profileSpecificKeys.add("edittext_host_internal");
        profileSpecificKeys.add("check_https_internal");
        profileSpecificKeys.add("edittext_port_internal");
        profileSpecificKeys.add("check_useauthentication_internal");
        profileSpecificKeys.add("edittext_user_internal");
        profileSpecificKeys.add("edittext_password_internal");
        profileSpecificKeys.add("edittext_host_ftp");
        profileSpecificKeys.add("edittext_portftp");
        profileSpecificKeys.add("edittext_user_ftp");
        profileSpecificKeys.add("edittext_password_ftp");
        profileSpecificKeys.add("edittext_host_streaming");
        profileSpecificKeys.add("edittext_port_streaming_service");
        profileSpecificKeys.add("edittext_port_streaming_movie");
        profileSpecificKeys.add("profile_name");
        profileSpecificKeys.add("streaming_disabled");
        profileSpecificKeys.add("ftp_disabled");
        profileSpecificKeys.add("profile_type");
        profileSpecificKeys.add("transcoding_enabled");
        profileSpecificKeys.add("transcoding_params_enabled");
        profileSpecificKeys.add("port_transcoding");
        profileSpecificKeys.add("transcoding_behaviour");  
        profileSpecificKeys.add("transcoding_framerate");
        profileSpecificKeys.add("transcoding_bitrate");
        profileSpecificKeys.add("transcoding_resolution");
        profileSpecificKeys.add("transcoding_codec");
        profileSpecificKeys.add("webif");
        profileSpecificKeys.add("autoswitch");
        profileSpecificKeys.add("check_https_stream");
        profileSpecificKeys.add("check_https_transcoding");
        profileSpecificKeys.add("transcoding_type");
        profileSpecificKeys.add("MAC");
        profileSpecificKeys.add("MAC_MANUAL");
        profileSpecificKeys.add("IP");
        profileSpecificKeys.add("tuner_count");
        profileSpecificKeys.add("check_useauthentication_stream");
        profileSpecificKeys.add("edittext_user_stream");
        profileSpecificKeys.add("edittext_password_stream");
        profileSpecificKeys.add("check_useauthentication_transcode");
        profileSpecificKeys.add("edittext_user_transcode");
        profileSpecificKeys.add("edittext_password_transcode");
        profileSpecificKeys.add("session_token");
        profileSpecificKeys.add("excluded_bouquets");
        profileSpecificKeys.add("devicemodel");
        profileSpecificKeys.add("tvhprofile");
        profileSpecificKeys.add("edittext_movie_dir");
        profileSpecificKeys.add("edittext_trash_dir");
        profileSpecificKeys.add("active_bq");
        profileSpecificKeys.add("timezone");
    }

    /**
     * Initializes the internal instance with the given context.
     *
     * @return The Prefs instance.
     */
    public static ProfilePreferences initialize(final Context context) {

        // The stored active profile is reapplied only when the instance or prefs is rebuilt. A
        // later call with a new context keeps the existing instance.
        if (instance == null || prefs == null) {
            instance = new ProfilePreferences();
            if (context != null) {
                instance.context = context;
                // The default file holds the profile data. backupPrefs is set only when a context
                // is given.
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                backupPrefs = context.getSharedPreferences("nobackup", Context.MODE_PRIVATE);
            }

            // prefs is still null only when context was null, so of these fallbacks only the
            // mainActivity and wizard branches can supply a context.
            if (prefs == null) {
            	AppSettings.log("ERROR: sharedPrefs ist null", false, false, false);
                if (context != null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                else if (instance.context != null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(instance.context);
                else if (DreamFragment.mainActivity != null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(DreamFragment.mainActivity);
                else if (WizardActivityMaterial.instance != null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(WizardActivityMaterial.instance);
            } else {
            	// Get active profile ID
            	int profileId = prefs.getInt("active_profile", 0);
            	AppSettings.log("setActiveProfileByID" + prefs.getInt("active_profile", 0), false, false, false);
            	// getInstance already returns the instance built above. setActiveProfile also
            	// writes the id back to "active_profile".
            	ProfilePreferences.getInstance().setActiveProfile(profileId);
            }       
        }

        // The first non-null context is kept. Later contexts do not replace it.
        if (instance.context == null) {
            instance.context = context;
        }
        
        return instance;
    }
    
    /**
     * Sets the active profile by ID
     */
    public void setActiveProfile(int id) {
    	// The id is not checked against profile_keys. An unknown id makes getActiveProfileName
    	// fall back to the first name.
    	activeProfile = id;
    	
    	// Writes through the editor of the shared instance; this is the same object whenever this
    	// is the current instance.
    	SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
		editor.putInt("active_profile", activeProfile);
		// commit writes synchronously, so the new id is on disk before the log line runs.
		editor.commit();
		
		AppSettings.log("Profile active ID: " + id, false, false, false);
    }
    
    /**
     * Returns the profile id by position in the profile key list
     */
    public int getProfileKeyAt(int position) {
    	// A bad index or a non-numeric entry gives 0, which is the profile that uses the bare
    	// keys.
    	try {
    		// With keys "0,2,5", position 1 returns 2.
    		return Integer.valueOf(getProfileKeys().get(position));
    	} catch (Exception e) {
    		return 0;
    	}
    }

	/**
     * Sets the active profile by index
     */
    public void setActiveProfileByIndex(int index) {
    	// Unlike getProfileKeyAt, this throws on a bad index or a non-numeric key.
    	activeProfile = Integer.valueOf(getProfileKeys().get(index));
    	
    	SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
		editor.putInt("active_profile", activeProfile);
		editor.commit();
		
		AppSettings.log("Profile active: " + index, false, false, false);
    }
    
    /**
     * Creates an empty profile id
     */
    public int createProfileId() {
		// The new id is the highest numeric key plus one, starting from at least 1. For keys
		// "0,2,5" it returns 6. For "0" alone it returns 2.
		int nextId = 1;
		
		// Integer.valueOf throws NumberFormatException on a non-numeric entry, and that exception
		// reaches the caller.
		for (String id : getProfileKeys())
			if (Integer.valueOf(id) > nextId)
				nextId = Integer.valueOf(id);
		
		nextId++;
		
		
		// Delete all data for this profile
		SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();

		// This clears any values left under the new suffix so the profile starts empty. It does
		// not add the id to the lists; addProfile does that.
		for (String key : profileSpecificKeys) {
	        // With nextId 6, "edittext_host_internal_6" and every other listed key with suffix 6
	        // are removed.
	        String newKey = key + "_" + nextId;
	        editor.remove(newKey);
		}
        editor.commit();
		return nextId;
    }
    
    /**
     * Changes a profile
     */
    public void renameProfile(int id, String name) {
    	// profile_list and profile_keys are parallel: the name at position n belongs to the key at
    	// position n.
    	List<String> profileNames = getProfileNames();
    	List<String> profileKeys = getProfileKeys();
    	
    	String profileNameList = "";
    	String profileKeyList = "";
    	
    	// Find and update the entry
    	int keyIndex = 0;
    	for (String testkey: profileKeys) {
    		// Ids are compared as strings, so the stored key must match id's decimal text exactly.
    		if (testkey.equals(id + "")) {
    			// Commas are stripped because the stored lists are comma-separated. If the id is
    			// not found, both lists are written back unchanged.
    			String cleanName = name.replace(",", "");
    			// A name that is empty after the commas are removed is replaced by the default
    			// profile name.
    			profileNames.set(keyIndex, cleanName.length() > 0 ? cleanName : context.getString(R.string.profile_default));
    		}
    		keyIndex++;
    	}
    
    	// Build name list
    	for (String profileName: profileNames) {
    		if (profileNameList.length() == 0)
    			profileNameList = profileName;
    		else
    			profileNameList = profileNameList + "," + profileName;
    	}

    	// Build key list
    	for (String profileKey: profileKeys) {
    		if (profileKeyList.length() == 0)
    			profileKeyList = profileKey;
    		else
    			profileKeyList = profileKeyList + "," + profileKey;
    	}
    		
    	// Store profile lists
		SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
		// Both lists are rewritten in one commit so that names and keys stay aligned.
		editor.putString("profile_list", profileNameList);
		editor.putString("profile_keys", profileKeyList);
		editor.commit();
		
		AppSettings.log("Profile saved changed: " + id + "/" + name, false, false, false);
		
		// Refresh profile list
		AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_LIST_CHANGED", null);
    }
    
    /**
     * Adds a profile
     */
    public void addProfile(int id, String name) {
    	List<String> profileNames = getProfileNames();
    	List<String> profileKeys = getProfileKeys();
    	
    	String profileNameList = "";
    	String profileKeyList = "";
    	
    	// Add entry
    	profileKeys.add(id + "");
    	// Keys and names are appended together to keep both lists aligned by position. An existing
    	// id is not checked for.
    	String cleanName = name.replace(",", "");
    	// The same blank-name rule as renameProfile applies here.
    	profileNames.add(cleanName.length() > 0 ? cleanName : context.getString(R.string.profile_default));
    	
    	// Build name list
    	for (String profileName: profileNames) {
    		if (profileNameList.length() == 0)
    			profileNameList = profileName;
    		else
    			profileNameList = profileNameList + "," + profileName;
    	}

    	// Build key list
    	for (String profileKey: profileKeys) {
    		if (profileKeyList.length() == 0)
    			profileKeyList = profileKey;
    		else
    			profileKeyList = profileKeyList + "," + profileKey;
    	}
    		
    	// Store profile lists
		SharedPreferences.Editor editor = ProfilePreferences.getInstance().getEditor();
		editor.putString("profile_list", profileNameList);
		editor.putString("profile_keys", profileKeyList);
		editor.commit();
		
		AppSettings.log("Profile saved: " + id + "/" + name, false, false, false);
		
		// Refresh profile list
		AppSettings.getInstanceWithContext(context).firePropertyChange("PROFILE_LIST_CHANGED", null);
    }

    /**
     * Returns the key list of the profiles
     */
    public List<String> getProfileKeys() {
     	List<String> keys = new ArrayList<String>();
    	// Load profile lists
		String names = getPrefs().getString("profile_keys", "0");
        // With no stored value this yields ["0"]. A string made only of commas splits to an empty
        // array, which is caught just below.
        String[] tempList = names.split(",");
        // Any non-empty stored text, even "", yields at least one entry, so only a string of
        // commas reaches this fallback.
        if (tempList.length == 0)
        	tempList = new String[]{"0"};
        Collections.addAll(keys, tempList);

    	return keys;
    }
    
    /**
     * Returns the name of the profile with the given id
     */
    public String getProfileNameById(int id) {
    	// An id missing from the key list gives index -1, and get then throws
    	// IndexOutOfBoundsException.
    	return getProfileNames().get(getProfileKeys().indexOf(id + ""));
    }
    
    /**
     * Returns a list with all profile names
     */
    public List<String> getProfileNames() {
    	return getProfileNamesMarked(false);
    }

    /**
     * Sets the active profile marker flag
     */
    public void setActiveMarkerEnabled(boolean activeMarkerEnabled) {
    	this.activeMarkerEnabled = activeMarkerEnabled;
    }
    
    /**
     * Returns the active profile marker flag
     */
    public boolean isActiveMarkerEnabled() {
    	return activeMarkerEnabled;
    }
    
    /**
     * Returns a list with all profile names and
     * marks the active profile
     */
    public List<String> getProfileNamesMarked(boolean marked) {
    	List<String> names = new ArrayList<String>();
    	
    	// This returns null rather than an empty list. getProfileNames and getActiveProfileName
    	// pass that null on to their callers.
    	if (getPrefs() == null) {
    		AppSettings.log("SharedPrefs is null", false, false, false);
    		return null;
    	}
    	
    	// Load profile lists
        String rawPrefs = getPrefs().getString("profile_list", context.getString(R.string.profile_default));
        String[] tempList = rawPrefs.split(",");
        // Like getProfileKeys, an empty split result is replaced by one default name so index 0
        // always exists.
        if (tempList.length == 0)
        	tempList = new String[]{context.getString(R.string.profile_default)};
        
        if (marked) {
	        for (int i = 0; i < tempList.length; i++) {
	        	// The "active" label is added only when marking is requested and
	        	// activeMarkerEnabled is false. Every entry whose text equals the active name gets
	        	// the label.
	        	if (tempList[i].equals(getActiveProfileName()) && !activeMarkerEnabled) {
	        		tempList[i] = tempList[i] + " " + context.getString(R.string.profile_active);
	        	}
	        }
        }
        Collections.addAll(names, tempList);
    			
    	return names;
    }
    
    /**
     * Returns the active profile name
     */
    public String getActiveProfileName() {
    	String activeProfileName = "";
    	String activeProfileId = activeProfile + "";
    	
    	int index = getProfileKeys().indexOf(activeProfileId);
    	// An active id missing from profile_keys falls back to the first profile name.
    	if (index < 0)
    		index = 0;
    	
    	// If profile_list holds fewer names than profile_keys holds ids, an index past the names
    	// throws IndexOutOfBoundsException.
    	activeProfileName = getProfileNames().get(index);
    	
    	return activeProfileName;
    }
    
    /**
     * Returns the ID of the active profile
     */
    public int getActiveProfile() {
    	return activeProfile;
    }
    

    /**
     * Returns the ID of the active profile
     * @return the active profile if the profile type is "Other", otherwise 0
     */
    public int getActiveProfileIfOther() {
    	
    	// "profile_type" is profile-specific, so this reads the value for the active profile.
    	String profileType = getStringPref("profile_type", "");
    	
    	// The comparison is exact and case-sensitive; any other type, or an empty one, gives 0.
    	if (profileType.equals("Other"))
    		return activeProfile;
    	else
    		return 0;
    }
    
    /**
     * Get a preference access to shared prefs must be initialized first.
     *
     * @return The shared preferences.
     */
    public SharedPreferences getPrefs() {
    	// Lazily reloads from the kept context. This fails if initialize was never given a
    	// context.
    	if (prefs == null) {
    		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	}
    	
        return prefs;
    }


    /**
     * The key is resolved against the active profile first, so profile-specific keys read the
     * active profile's copy.
     */
    public String getStringPref(final String key,
                                final String defaultValue) {
    	
    	// The key is resolved first so that a profile-specific key reads the active profile's copy
    	// and not the bare one.
    	String newKey = resolveKey(key);
    	
    	
        // Fall back to an integer value if the preference was stored as one
        try {
            // getString throws ClassCastException when the key holds a value of another type; the
            // catch below handles the int case.
            return getPrefs().getString(newKey, defaultValue);  
        }
        catch(ClassCastException cce) {
        	// Integer.MAX_VALUE marks "no int stored". A stored value of MAX_VALUE is therefore
        	// also reported as defaultValue.
        	int paramInt = getPrefs().getInt(newKey, Integer.MAX_VALUE);
        	if( paramInt == Integer.MAX_VALUE)
        		return defaultValue;
        	return String.valueOf(paramInt);
        }
    }
    
    /**
     * Returns a string preference for the given profile
     */
    public String getStringForProfile(final String key,
            final String defaultValue, int profile) {

    	String newKey = key;
    	
		// Uses the profile passed in rather than the active one. Profile 0 reads the bare key.
		if(profile != 0 && profileSpecificKeys.indexOf(key) >= 0)
			newKey = key + "_" + profile;
		
		
		// Fall back to an integer value if the preference was stored as one
	    try {
	        return getPrefs().getString(newKey, defaultValue);  
	    }
	    catch(ClassCastException cce) {
	    	int paramInt = getPrefs().getInt(newKey, Integer.MAX_VALUE);
	    	if(paramInt == Integer.MAX_VALUE)
	    		return defaultValue;
	    	return String.valueOf(paramInt);
	    }
    }

    
    public void setLongPref(final String key, final long value) {
    	
    	// Resolved like the getters, so a listed key is written under the active profile's suffix.
    	String newKey = resolveKey(key);
    	
        final SharedPreferences.Editor editor = ProfilePreferences.getInstance()
        		.getEditor();

        editor.putLong(newKey, value);
        // commit writes synchronously, so a read right after this sees the new value.
        editor.commit();
    }
    

    public long getLongPref(final String key, final long defaultValue) {
    	
    	String newKey = resolveKey(key);
    	
        // Unlike the string getters, there is no type fallback; a value of another type makes
        // getLong throw.
        return getPrefs().getLong(newKey, defaultValue);
    }

    
    public void setIntPref(final String key, final int value) {
    	
    	String newKey = resolveKey(key);
    	
        final SharedPreferences.Editor editor = ProfilePreferences.getInstance()
                .getEditor();

        editor.putInt(newKey, value);
        editor.commit();
    }


    public int getIntPref(final String key,
                          final int defaultValue) {
    	
    	String newKey = resolveKey(key);
    	
    	
        // Read as string first, then fall back to an integer value
    	try {
    		// Values kept as strings are parsed first. Example: "8001" becomes 8001. A non-numeric
    		// string, or a value stored as an int, falls through to getInt.
    		return Integer.valueOf(getPrefs().getString(newKey, defaultValue + ""));
    	}
    	catch(Exception e) {
    		try {
    			return getPrefs().getInt(newKey, defaultValue);
    		}
    		catch(Exception e1) {
    			// Reached when the value is neither a numeric string nor an int, for example a
    			// boolean.
    			return defaultValue;
    		}
    	}
    }

    /**
     * Gets an integer preference but handles the case if the preference has previously been stored as a string.  Converts to integer
     * after retrieving from shared prefs if necessary
     *
     * @param key The key used to store the preference
     * @param defaultValue Returned if there is no preference already stored
     * @return An integer preference
     */
    public Integer getIntegerPref(String key, int defaultValue)
    {
    	// Uses the same string-then-int fallback as getIntPref but returns a boxed Integer.
    	String newKey = resolveKey(key);
    	
        // Read as string first, then fall back to an integer value
    	try {
    		return Integer.valueOf(getPrefs().getString(newKey, defaultValue + ""));
    	}
    	catch(Exception e) {
    		try {
    			return getPrefs().getInt(newKey, defaultValue);
    		}
    		catch(Exception e1) {
    			return defaultValue;
    		}
    	}
    }
    
    public void setStringPref(final String key,
                              final String value) {
    	String newKey = resolveKey(key);
    	
        final SharedPreferences.Editor editor = ProfilePreferences.getInstance()
                .getEditor();

        // The value is stored as a string; getIntPref can still read it back if it is numeric.
        editor.putString(newKey, value);
        editor.commit();
    }
    
    /**
     * Sets the given string value for all profiles
     */
    public void setStringForAllProfiles(final String key,
            final String value) {
    	
    	// The suffix is applied for every listed id other than 0, and only when key is in
    	// profileSpecificKeys. Each profile commits separately.
    	List<String> keys = getProfileKeys();
    	
    	for (String profileKey: keys) {
		    	String newKey = key;
		    	if (!profileKey.equals("0") && profileSpecificKeys.indexOf(key) >= 0)
		    		newKey = key + "_" + profileKey;
		    	
		        final SharedPreferences.Editor editor = ProfilePreferences.getInstance()
		                .getEditor();
		
		        editor.putString(newKey, value);
		        editor.commit();
    	}
    }


    public void setBooleanPref(final String key, final boolean value) {
    	// A value written here for a listed key applies only to the active profile.
    	String newKey = resolveKey(key);

        final SharedPreferences.Editor editor = ProfilePreferences.getInstance()
                .getEditor();

        editor.putBoolean(newKey, value);
        editor.commit();
    }


    public boolean getBooleanPref(final String key,
                                  final boolean defaultValue) {    	
    	String newKey = resolveKey(key);
    	    	
        // getBoolean throws ClassCastException if the key holds a value of another type.
        return getPrefs().getBoolean(newKey, defaultValue);
    }
    
    public boolean getBooleanForProfile(final String key,
            final boolean defaultValue, int profile) {    
    	// Same rule as getStringForProfile: the suffix depends on the given profile, not on
    	// activeProfile.
    	String newKey = key;
    	
		if(profile != 0 && profileSpecificKeys.indexOf(key) >= 0)
			newKey = key + "_" + profile;
    	
        return getPrefs().getBoolean(newKey, defaultValue);
    }
    
    
    public void setStringSetPref(final String key,
                              final Set<String> value) {
    	
    	String newKey = resolveKey(key);
    	    	
        final SharedPreferences.Editor editor = ProfilePreferences.getInstance()
                .getEditor();

        // putStringSet stores the set under the resolved key; the set should not be changed after
        // this call.
        editor.putStringSet(newKey, value);
        editor.commit();
    }


    public void removePref(final String key) {
    	
    	// Only the active profile's copy of a listed key is removed; the other profiles keep
    	// theirs.
    	String newKey = resolveKey(key);
    	
        final SharedPreferences.Editor editor = ProfilePreferences
                .getInstance().getEditor();

        editor.remove(newKey);
        editor.commit();
    }

    /**
     * Gives access to the SharedPreferences.Editor to edit the store.
     */
    public SharedPreferences.Editor getEditor() {
        // Each call returns a new editor. Changes apply only after commit on that same editor.
        return getPrefs().edit();
    }
    

    /**
     * Returns the key for the active profile
     * @param key the preference key
     */
    public String resolveKey(String key) {
    	String newKey = key;
    	
    	// Example: with active profile 3, "edittext_host_internal" becomes
    	// "edittext_host_internal_3", while "check_usepicons" stays unchanged.
    	if (activeProfile != 0 && profileSpecificKeys.indexOf(key) >= 0) 
            newKey = key + "_" + activeProfile;
    	
    	return newKey;
    }
   
}
