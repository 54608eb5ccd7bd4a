/*
 * Shares playback logic among player back ends that implement the ExoPlayer Player interface,
 * leaving decoding, track lists and surface sizing to subclasses through abstract methods.
 * prepareMedia records the URL and, for .m3u links on back ends other than ExoVideoPlayer, starts
 * a PlaylistBuildTask that downloads and parses the list in the background. When that task
 * finishes, it swaps mediaUrl for the chosen entry and raises M3U_EVENT_CHANGED. stopAndRelease
 * either releases at once (ExoVideoPlayer) or runs a StopTask whose completion calls onReleased
 * and raises RELEASE_COMPLETE. The track name helpers, findAudioTrack and updateAspectRatio read
 * subclass state and dereference context, displayInfo and logger, so those must be set before they
 * run.
 */
package app.media.player;

import android.content.Context;
import android.os.AsyncTask;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import app.media.source.ExoVideoPlayer;
import app.decoder.VlcPlayer;
import app.task.TaskManager;

import com.google.android.exoplayer2.Player;

import de.zenrotec.tvh.player.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Behaviour forks on instanceof checks against ExoVideoPlayer and VlcPlayer throughout this class,
 * so any other subclass always takes the generic branch of each check.
 */
public abstract class PlayerBase implements Player {

    // Shared by all player instances
    public static Map<String, Float> savedPositions = new HashMap<String, Float>();

    /**
     * Resolves an .m3u URL to one MediaInfo entry off the UI thread: doInBackground normalises the
     * URL, downloads it through entryState and parses it, and onPostExecute hands the entry back
     * to owner on the UI thread. A cancelled AsyncTask skips onPostExecute, so a replaced task
     * never overwrites owner.mediaUrl.
     */
    public static class PlaylistBuildTask extends AsyncTask<Void, Void, Void> {

        public final PlayerBase owner;
        /**
         * Loader filled by this task; it is the owner's playbackState at creation, and since
         * prepareMedia may give the owner a new loader later, this task keeps writing to its own.
         */
        public final PlaylistLoader entryState;

        public String sourceUrl;
        /**
         * The cookie argument of prepareMedia; passed to the parser and used as the label of every
         * entry built here.
         */
        public String headerValue;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs those two in that
         * order.
         */
        public MediaInfo playlistEntry;

        public PlaylistBuildTask(PlayerBase owner, PlaylistLoader entryState, String sourceUrl, String headerValue) {
            this.owner = owner;
            this.entryState = entryState;
            this.sourceUrl = sourceUrl;
            this.headerValue = headerValue;
        }

        @Override
        public void onPreExecute() {
            // nothing to prepare
        }

        /**
         * Runs on the executor's worker thread, so the owner callbacks made here (onInfo, logger)
         * are also made off the UI thread.
         */
        @Override
        public Void doInBackground(Void... voids) {
            owner.logger.onTitleChanged("M3U: Build list for " + sourceUrl);
            PlaylistLoader state = entryState;
            String url = sourceUrl;
            String fallbackLabel = headerValue;
            // Points the loader's logger at the owner and restarts at the first entry, so
            // getCurrentEntry below counts from zero.
            state.logger = owner;
            state.index = 0;

            this.owner.onInfo("Decoding M3U: " + url);

            // Emptied before downloading so a failed load leaves no entries from an earlier list.
            state.entries.clear();

            // Only URLs with these prefixes or embedded markers get the decoding below; anything
            // else is used as given.
            boolean isRemoteStream = url != null && (url.startsWith("4097")
                    || url.startsWith("http")
                    || url.startsWith("rts")
                    || url.startsWith("rtm")
                    || url.contains(":http")
                    || url.contains(":rts"));

            if (isRemoteStream && url != null) {
                try {
                    String original;
                    if (url.startsWith("4097")) {
                        // Drops the first 23 characters of a URL that starts with "4097" and
                        // URL-decodes the rest; other remote URLs are decoded whole.
                        original = url.substring(23);

                        original = URLDecoder.decode(original, "UTF-8");

                    } else {
                        original = URLDecoder.decode(url, "UTF-8");

                    }
                    if (original.contains(":http")) {
                        original = original.substring(original.indexOf(":http") + 1);
                    } else if (original.contains(":rts")) {
                        original = original.substring(original.indexOf(":rts") + 1);
                    }

                    if (original.contains(".ts:")) {
                        original = original.substring(0, original.lastIndexOf(".ts:") + 3);
                    }

                    url = original;

                } catch (Exception e) {
                    // A decoding failure is only logged; url keeps the value it had before the
                    // try.
                    this.owner.onInfo("getIPTVURL Error" + e.getMessage());
                }
            }

            // Cut off anything behind a ':' that follows the playlist name
            if (url.lastIndexOf(":") > url.toLowerCase().lastIndexOf(".m3u")) {
                url = url.substring(0, url.lastIndexOf(":"));
            }

            InputStream stream = null;
            MediaInfo picked = null;
            try {
                // A null stream is handled by the else branch below, while a thrown exception goes
                // to the catch.
                stream = state.downloadFile(url);
                if (stream != null) {
                    M3uParser parser = new M3uParser();
                    // The parsed list replaces the loader's list object; headerValue is passed as
                    // the parser's label argument.
                    state.entries = parser.parse(stream, null, null, fallbackLabel);

                    // When the parser reports a media sequence, the list becomes a single entry
                    // pointing at the playlist URL itself, so that URL is what gets played rather
                    // than an item from it.
                    if (parser.mediaSequenceFound) {
                        state.entries.clear();
                        MediaInfo entry = new MediaInfo();

                        entry.fallbackLabel = fallbackLabel;
                        entry.displayName = fallbackLabel;
                        entry.eventDescription = url;
                        state.entries.add(entry);
                    }
                } else {
                    this.owner.logger.error("Exception buildM3UListAndGetFirstEntry empty result");
                    // Advances the loader index after an empty download; picked stays null, so
                    // getCurrentEntry below is still asked.
                    state.index++;
                }
            } catch (Exception e) {
                this.owner.logger.error("Exception buildM3UListAndGetFirstEntry 1 " + e.getMessage());
                // On an exception the URL itself becomes the entry and getCurrentEntry is not
                // consulted.
                picked = new MediaInfo();
                picked.fallbackLabel = fallbackLabel;
                picked.eventDescription = url;
            } finally {
                // Closed on success and failure alike; errors from close are ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        /* ignore */
                    }
                }
            }

            // Only ask the loader for an entry if loading did not fail
            if (picked == null) {
                // Takes the loader's entry at its current index; when there is none an entry built
                // from the URL is used, so picked is non-null after this block.
                picked = state.getCurrentEntry();
                if (picked == null) {
                    this.owner.logger.onTitleChanged("M3U Using fallback " + url);
                    MediaInfo fallback = new MediaInfo();
                    fallback.fallbackLabel = fallbackLabel;
                    fallback.eventDescription = url;
                    picked = fallback;
                }
            }
            playlistEntry = picked;

            this.owner.logger.onTitleChanged("M3U: Build list finished, first entry: " + (playlistEntry != null ? playlistEntry.eventDescription : ""));
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns. Clearing owner.playlistTask marks
         * the build as done, and the entry's eventDescription becomes mediaUrl before
         * M3U_EVENT_CHANGED is raised and refreshUi runs, so listeners already see the resolved
         * URL.
         */
        @Override
        public void onPostExecute(Void result) {
            PlayerBase base = this.owner;
            MediaInfo entry = this.playlistEntry;
            base.onInfo("M3U: BuildM3UAsyncTask finished " + (entry != null ? entry.eventDescription : ""));
            base.playlistTask = null;
            base.playlistEntry = entry;

            if (entry != null) {
                base.mediaUrl = entry.eventDescription;
                base.notifyEvent(PlayerEvent.M3U_EVENT_CHANGED);
                base.refreshUi();
            }
        }
    }



    /**
     * Clears the playing and looping flags on a worker thread, then on the UI thread clears
     * owner.stopTaskRef, calls onReleased and raises RELEASE_COMPLETE, in that order.
     */
    public static class StopTask extends AsyncTask<Void, Void, Void> {

        public final PlayerBase owner;

        public StopTask(PlayerBase owner) {
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            // nothing to prepare
        }

        @Override
        public Void doInBackground(Void... voids) {
            // These two subclass calls run on the AsyncTask worker thread, not the UI thread.
            owner.setPlayingFlag(false);
            owner.setLooping(false);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            PlayerBase base = this.owner;
            base.onInfo("AsyncTask: StopAsyncTask FINISHED");
            // Cleared before onReleased and the event, so a stopAndRelease made by a
            // RELEASE_COMPLETE listener can start a new StopTask.
            base.stopTaskRef = null;
            base.onReleased();
            base.notifyEvent(PlayerEvent.RELEASE_COMPLETE);
        }
    }







    /**
     * Current media URL: set and trimmed by prepareMedia, replaced by the playlist entry's
     * eventDescription when a PlaylistBuildTask finishes, and used as the key in savedPositions.
     */
    public String mediaUrl;
    /**
     * Screen size source for isScreenWide and updateAspectRatio, both of which dereference it
     * without a null check.
     */
    public PlayerConfig displayInfo;
    /**
     * Receives info, title, state and volume callbacks; onInfo and notifyEvent call it without a
     * null check, so it must be set before either runs.
     */
    public PlayerListener logger;
    /**
     * Non-null while a StopTask is pending; while it is set, stopAndRelease does nothing for back
     * ends other than ExoVideoPlayer.
     */
    public StopTask stopTaskRef;
    /**
     * Non-null from the start of a playlist build until its onPostExecute; prepareMedia cancels it
     * before starting another.
     */
    public PlaylistBuildTask playlistTask;
    public Context context;
    public MediaInfo playlistEntry;
    /**
     * Loader handed to each PlaylistBuildTask; prepareMedia swaps in a new instance while a task
     * is still set.
     */
    public PlaylistLoader playbackState = new PlaylistLoader();
    /**
     * Scaling mode read by updateAspectRatio: 0 fits the video, 1 to 9 select its branches, and
     * any other non-zero value ends with neither side matched.
     */
    public int aspectMode = 0;
    /**
     * Set to the input URL when a playlist build starts and cleared on every non-replay start.
     */
    public String lastMediaPath;
    public String fallbackUrl;
    /**
     * Holds the resume argument of prepareMedia.
     */
    public boolean ignoreCache;
    public long lastPosition;
    /**
     * Start offset from prepareMedia or setSeekOffset; only stored in this class.
     */
    public int seekOffset;

    public PlayerBase(BasePlayerActivity activity) {
        if (activity != null) {
            WeakReference<BasePlayerActivity> ref = new WeakReference<>(activity);
        }
    }

    public void setSeekOffset(int value) {
        this.seekOffset = value;
    }

    /**
     * Records the URL and start options and decides whether a playlist must be resolved first.
     * Returns {replay, needPlaylist}; replay comes back true whenever a build was started, and
     * mediaUrl then still holds the playlist URL until the task's onPostExecute replaces it.
     */
    public boolean[] prepareMedia(String input, boolean replay, String cookie,
            boolean resume, int startOffset) {
        onInfo("Media URL: " + input + "/" + replay + "/" + cookie + "/" + resume + "/" + startOffset);
        this.mediaUrl = input;
        this.ignoreCache = resume;
        this.seekOffset = startOffset;

        // A fresh start empties the loader and forgets the last playlist; a replay keeps both, so
        // the loader's entries and index survive.
        if (!replay) {
            lastMediaPath = null;
            if (playlistTask != null) {
                // A running playlist task keeps its own loader; this start gets a new one.
                playbackState = new PlaylistLoader();
            }
            playbackState.entries.clear();
            playbackState.finished = false;
        }

        boolean needPlaylist = false;
        // Tested on the lowercased URL, so ".M3U8" also matches; ExoVideoPlayer never gets a
        // playlist task and only gets the trimming in the else branch.
        if (!replay && this.mediaUrl != null && this.mediaUrl.toLowerCase().contains(".m3u")) {
            if (!(this instanceof ExoVideoPlayer)) {
                needPlaylist = true;
            }
        }

        if (needPlaylist) {
            lastMediaPath = input;
            if (playlistTask != null) {
                // Interrupts the earlier build if it is still running; being cancelled, its
                // onPostExecute is skipped.
                playlistTask.cancel(true);
            }

            playlistTask = new PlaylistBuildTask(this, playbackState, this.mediaUrl, cookie);
            playlistTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
            // Reported as a replay because the URL to play is not known until the task finishes.
            replay = true;
        } else {
            if (this.mediaUrl == null || this.mediaUrl.length() == 0) {
                this.mediaUrl = input;
            }
            if (this.mediaUrl != null && this.mediaUrl.toLowerCase().contains(".ts:")) {
                this.mediaUrl = this.mediaUrl.substring(0, this.mediaUrl.toLowerCase().lastIndexOf(".ts:") + 3);
            }
            if (cookie != null && this.mediaUrl != null && this.mediaUrl.endsWith(":" + cookie)) {
                this.mediaUrl = this.mediaUrl.substring(0, this.mediaUrl.lastIndexOf(":" + cookie));
            }
        }

        boolean[] result = new boolean[]{replay, needPlaylist};
        PlayerConfig config = this.displayInfo;
        return result;
    }

    /**
     * ExoVideoPlayer is released synchronously and RELEASE_COMPLETE is raised before returning;
     * other back ends go through StopTask, which raises it later on the UI thread.
     * waitForCompletion only decides whether setLooping(isTvhLive) is applied, and on the StopTask
     * path only when abort is also true.
     */
    public void stopAndRelease(boolean waitForCompletion, boolean abort, boolean isTvhLive) {
        if (this instanceof ExoVideoPlayer) {
            setPlayingFlag(false);
            if (waitForCompletion) {
                setLooping(isTvhLive);
            }
            notifyEvent(PlayerEvent.RELEASE_COMPLETE);
            return;
        }
        // A call made while a StopTask is pending is ignored, so the first call's arguments decide
        // the outcome.
        if (stopTaskRef == null) {
            stopTaskRef = new StopTask(this);
            stopTaskRef.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
            if (abort) {
                // Waits up to about 3 seconds for StopTask.doInBackground to finish. After that it
                // continues whether or not the task has finished.
                try {
                    stopTaskRef.get(3000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) { /* ignore */ }
                // If the task finished within the wait, its setLooping(false) has already run and
                // this value is the one left in place.
                if (waitForCompletion) {
                    setLooping(isTvhLive);
                }
            }
        }
    }

    /**
     * Turns a raw audio track label into display text using localized strings from context; each
     * replacement is a case-sensitive substring swap applied left to right.
     */
    public String translateAudioName(String str) {
        if (str != null) {
            if (this instanceof ExoVideoPlayer) {
                // ExoVideoPlayer labels go through translateLanguageCodes, then two codec names
                // are spelled out.
                str = translateLanguageCodes(str)
                    .replace("mpeg-L2", "MPEG2")
                    .replace("ac3", "Dolby Digital AC3");
            } else {
                // "[NAR]" and "[nar]" are replaced before the brackets are stripped; with the
                // bracket removal earlier, "NAR" would stay untranslated. Example: "[NAR] German"
                // gives the impaired string, a space and the German string.
                str = str
                    .replace("clean effects - ", "")
                    .replace("German", context.getString(R.string.audio_german))
                    .replace("English", context.getString(R.string.audio_english))
                    .replace("French", context.getString(R.string.audio_french))
                    .replace("Polish", context.getString(R.string.audio_polish))
                    .replace("Portuguese", context.getString(R.string.audio_portuguese))
                    .replace("[NAR]", context.getString(R.string.audio_impaired))
                    .replace("[nar]", context.getString(R.string.audio_impaired))
                    .replace("Audio description for the visually impaired", context.getString(R.string.audio_impaired))
                    .replace("Disable", context.getString(R.string.disable_audio))
                    .replace("Track", context.getString(R.string.audio_track))
                    .replace("[", "")
                    .replace("]", "")
                    .replace("qab", context.getString(R.string.audio_track) + " 1")
                    .replace("qac", context.getString(R.string.audio_track) + " 2");
            }
        }
        return str;
    }

    /**
     * Returns the code of the audio track matching a language number, or -1. Numbers 1 to 13 map
     * to the name fragments below; any other number yields no fragments, so only the second pass
     * can return a track. With impaired true, tracks whose name contains "nar" or "impaired" are
     * passed over.
     */
    public int findAudioTrack(int index, boolean impaired) {
        ArrayList<String> tokens = new ArrayList<String>();
        if (index == 1) { // German
            tokens.add("german");
            tokens.add("deutsch");
            tokens.add("allem");
        } else if (index == 2) { // English
            tokens.add("english");
            tokens.add("englisch");
            tokens.add("anglais");
            tokens.add("orig");
            tokens.add("org");
            tokens.add("original");
        } else if (index == 3) { // French
            tokens.add("fran");
            tokens.add("fra");
            tokens.add("french");
        } else if (index == 4) { // Italian
            tokens.add("ita");
        } else if (index == 5) { // Finnish
            tokens.add("fin");
        } else if (index == 6) { // Polish
            tokens.add("pol");
        } else if (index == 7) { // Portuguese
            tokens.add("por");
        } else if (index == 8) { // Spanish
            tokens.add("span");
            tokens.add("es");
        } else if (index == 9) { // Czech
            tokens.add("ces");
            tokens.add("cze");
            tokens.add("cz");
        } else if (index == 10) { // Romanian
            tokens.add("ron");
            tokens.add("rum");
        } else if (index == 11) { // Russian
            tokens.add("rus");
            tokens.add("ru");
        } else if (index == 12) { // Norwegian
            tokens.add("nor");
            tokens.add("nno");
        } else if (index == 13) { // Hungarian
            tokens.add("hun");
            tokens.add("hu");
            tokens.add("hup");
        }

        // First pass: the first track in getAudioTracks order whose lowercased name contains any
        // fragment wins. Matching is by substring, so "es" for index 8 hits any name containing
        // those letters. Example: index 1 with tracks "English", "Deutsch" returns the second
        // track's code.
        for (CodeMessagePair track : getAudioTracks()) {
            if (track.message == null) {
                continue;
            }
            boolean match = false;
            for (String token : tokens) {
                if (track.message != null) {
                    if (track.message.toLowerCase().contains(token.toLowerCase())) {
                        match = true;
                    }
                }
                if (match) {
                    break;
                }
            }

            // A matching track is taken unless impaired is set and its name marks it as an
            // impaired or narrated track.
            if (match && (!impaired || (!track.message.toLowerCase().contains("nar")
                    && !track.message.toLowerCase().contains("impaired")))) {
                return track.code;
            }
        }

        // second pass
        if (impaired) {
            // Applies when the current track is an audio-description one: returns the first
            // ordinary track regardless of language, skipping the track at position 0.
            String currentName = getCurrentAudioName();
            if (currentName != null && (currentName.toLowerCase().contains("nar")
                    || currentName.toLowerCase().contains("audio description")
                    || currentName.toLowerCase().contains("impaired"))) {
                int localIndex = 0;
                for (CodeMessagePair track : getAudioTracks()) {
                    if (localIndex > 0 && track.message != null && (!track.message.toLowerCase().contains("nar")
                            && !track.message.toLowerCase().contains("impaired")
                            && !track.message.toLowerCase().contains("audio description"))) {
                        return track.code;
                    }
                    localIndex++;
                }
            }
        }

        // Reached when neither pass finds a track.
        return -1;
    }

    /**
     * PlaylistBuildTask calls this from its worker thread as well as the UI thread using it.
     */
    public void onInfo(String message) {
        logger.onInfo(message);
    }

    /**
     * For ExoVideoPlayer a label containing "(cea-608)" is replaced whole by the teletext string,
     * so the "(dvbsubs)" swap only changes other labels; the other path does case-sensitive swaps
     * in order, as translateAudioName does.
     */
    public String translateSubtitleName(String str) {
        if (str != null) {
            if (this instanceof ExoVideoPlayer) {
                str = translateLanguageCodes(str);
                if (str.contains("(cea-608)")) {
                    str = context.getString(R.string.teletext_subtitles);
                }
                str = str
                    .replace("(dvbsubs)", "DVB");
            } else {
                str = str
                    .replace("subtitles", context.getString(R.string.subtitles))
                    .replace("hearing impaired", context.getString(R.string.subtitles_hearingimpaired))
                    .replace("Disable", context.getString(R.string.disable_subtitles))
                    .replace("German", context.getString(R.string.audio_german))
                    .replace("English", context.getString(R.string.audio_english))
                    .replace("French", context.getString(R.string.audio_french))
                    .replace("Portuguese", context.getString(R.string.audio_portuguese))
                    .replace("Polish", context.getString(R.string.audio_polish));
            }
        }
        return str;
    }

    /**
     * Compares getScreenWidth() with the screenHeight field; a square screen counts as not wide.
     */
    public boolean isScreenWide() {
        return displayInfo.getScreenWidth() > displayInfo.screenHeight;
    }

    /**
     * Logs the event through onTitleChanged, then passes it to onStateChanged, both on the
     * caller's thread.
     */
    public void notifyEvent(PlayerEvent event) {
        String logMsg = "------- mediaPlayer EVENT: " + event + " ------------------";
        logger.onTitleChanged(logMsg);
        logger.onStateChanged(event);
    }

    /**
     * Each pattern includes its brackets, so "[de]" cannot match inside "[deu]". Matching is
     * case-sensitive, so "[DEU]" is left as is, and "[null]" is removed entirely.
     */
    public String translateLanguageCodes(String str) {
        return str
                .replace("[deu]", context.getString(R.string.audio_german))
                .replace("[de]", context.getString(R.string.audio_german))
                .replace("[ger]", context.getString(R.string.audio_german))
                .replace("[eng]", context.getString(R.string.audio_english))
                .replace("[en]", context.getString(R.string.audio_english))
                .replace("[nar]", context.getString(R.string.audio_impaired))
                .replace("[mis]", context.getString(R.string.audio_impaired))
                .replace("[mul]", context.getString(R.string.audio_multi))
                .replace("[fre]", context.getString(R.string.audio_french))
                .replace("[fr]", context.getString(R.string.audio_french))
                .replace("[fra]", context.getString(R.string.audio_french))
                .replace("[pol]", context.getString(R.string.audio_polish))
                .replace("[pl]", context.getString(R.string.audio_polish))
                .replace("[por]", context.getString(R.string.audio_portuguese))
                .replace("[pt]", context.getString(R.string.audio_portuguese))
                .replace("[spa]", context.getString(R.string.audio_spanish))
                .replace("[es]", context.getString(R.string.audio_spanish))
                .replace("[cze]", context.getString(R.string.audio_czech))
                .replace("[cz]", context.getString(R.string.audio_czech))
                .replace("[slo]", context.getString(R.string.audio_slovak))
                .replace("[sl]", context.getString(R.string.audio_slovak))
                .replace("[slk]", context.getString(R.string.audio_slovak))
                .replace("[fin]", context.getString(R.string.audio_finish))
                .replace("[fin]", context.getString(R.string.audio_finish))
                .replace("[fi]", context.getString(R.string.audio_finish))
                .replace("[null]", "");
    }

    /**
     * Sizes the video surface and overlay view from aspectMode, the screen size in displayInfo and
     * the video size and ratio from the subclass, then passes the resulting size to
     * applyDisplaySize or applyFullSize.
     */
    public void updateAspectRatio() {
        logger.onTitleChanged("ASPECT: Current Ratio: " + this.aspectMode);
        SurfaceView view = getSurfaceView();
        // Nothing is sized while the subclass has no surface.
        if (view == null) {
            return;
        }
        int displayWidth = getSurfaceWidth();
        int displayHeight = getSurfaceHeight();
        int screenWidth = this.displayInfo.getScreenWidth();
        int screenHeight = this.displayInfo.screenHeight;
        // Width over height: 1920x1080 gives about 1.78.
        double screenRatioValue = (double) screenWidth / screenHeight;
        // Treated as video width over height: dividing the screen width by it gives a height.
        double displayRatio = getDisplayRatio();
        logger.onTitleChanged("ASPECT: Display Aspect Ratio: " + screenRatioValue);
        logger.onTitleChanged("ASPECT: Display Screen Width: " + screenWidth);
        logger.onTitleChanged("ASPECT: Display Screen Height: " + screenHeight);
        logger.onTitleChanged("ASPECT: Display Width: " + displayWidth);
        logger.onTitleChanged("ASPECT: Display Height: " + displayHeight);

        boolean matchHeight;
        boolean matchWidth;
        // When the video already has the screen's exact size, both sides match the parent and
        // aspectMode is not consulted.
        if (displayWidth != screenWidth || displayHeight != screenHeight) {
            // Modes 8 and 9 apply only on a wide screen; otherwise they, like mode 0, take the fit
            // branch below.
            if (this.aspectMode != 0 && (isScreenWide()
                    || (this.aspectMode != 8 && this.aspectMode != 9))) {
                // Mode 1 fits the width: screen 1920x1080 with ratio 2.0 gives 1920x960.
                if (this.aspectMode == 1) {
                    displayHeight = (int) (screenWidth / displayRatio);
                    displayWidth = screenWidth;
                    matchWidth = false;
                    matchHeight = true;
                } else if (this.aspectMode == 2) {
                    // Mode 2 fits the height: screen 1920x1080 with ratio 1.5 gives 1620x1080.
                    displayWidth = (int) (screenHeight * displayRatio);
                    displayHeight = screenHeight;
                    matchWidth = true;
                    matchHeight = false;
                } else if (this.aspectMode == 3 || (isScreenWide() && this.aspectMode == 8)) {
                    // Mode 3, and mode 8 on a wide screen, fill the whole screen regardless of the
                    // video ratio.
                    displayWidth = screenWidth;
                    displayHeight = screenHeight;
                    matchWidth = true;
                    matchHeight = true;
                } else if (this.aspectMode == 4) {
                    // 16:9
                    if (screenRatioValue < 1.7777777777777777) {
                        // A screen narrower than 16:9 such as 1280x1024 gets 1280x720; a wider one
                        // keeps its height and gets height times 16/9 as width.
                        displayHeight = (int) (screenWidth / 1.7777777777777777);
                        displayWidth = screenWidth;
                        matchWidth = false;
                        matchHeight = true;
                    } else {
                        displayWidth = (int) (screenHeight * 1.7777777777777777);
                        displayHeight = screenHeight;
                        matchWidth = true;
                        matchHeight = false;
                    }
                } else if (this.aspectMode == 5) {
                    // 4:3
                    if (screenRatioValue < 1.3333333333333333) {
                        // Same scheme as mode 4 with 4:3; for VlcPlayer the computed side is
                        // replaced by the full screen side, so the box is the whole screen.
                        displayHeight = (int) (screenWidth / 1.3333333333333333);
                        if (this instanceof VlcPlayer) {
                            displayHeight = screenHeight;
                        }
                        displayWidth = screenWidth;
                        matchWidth = false;
                        matchHeight = true;
                    } else {
                        displayWidth = (int) (screenHeight * 1.3333333333333333);
                        if (this instanceof VlcPlayer) {
                            displayWidth = screenWidth;
                        }
                        displayHeight = screenHeight;
                        matchWidth = true;
                        matchHeight = false;
                    }
                } else if (this.aspectMode == 6) {
                    // Mode 6 keeps the video's own size with neither side matched.
                    displayWidth = getSurfaceWidth();
                    displayHeight = getSurfaceHeight();
                    matchWidth = false;
                    matchHeight = false;
                } else if (this.aspectMode == 7
                        || (this.aspectMode == 9 && isScreenWide())) {
                    // Mode 7, and mode 9 on a wide screen, match both sides and leave displayWidth
                    // and displayHeight at the video size; applyFullSize receives these at the
                    // end.
                    matchWidth = true;
                    matchHeight = true;
                } else {
                    // Any other non-zero mode leaves the video size with neither side matched.
                    matchWidth = false;
                    matchHeight = false;
                }
            } else {
                // Fit the video into the screen keeping its aspect ratio
                if (screenRatioValue < displayRatio) {
                    // Example: screen 1920x1080 with video ratio 2.35 takes this case and gets
                    // 1920x817; ratio 4/3 takes the other and gets 1440x1080.
                    matchWidth = false;
                    matchHeight = true;
                    displayHeight = (int) (screenWidth / displayRatio);
                    displayWidth = screenWidth;
                } else {
                    displayWidth = (int) (screenHeight * displayRatio);
                    matchWidth = true;
                    displayHeight = screenHeight;
                    matchHeight = false;
                }
            }
        } else {
            matchWidth = true;
            matchHeight = true;
        }

        // With a surface height of 0, every mode but 1 and 2 matches both sides and screenWidth
        // and screenHeight keep the screen size; otherwise they take the computed size, which the
        // layout and the final hook receive.
        if (getSurfaceHeight() == 0) {
            if (this.aspectMode != 1 && this.aspectMode != 2) {
                logger.onTitleChanged("Video height was 0. MatchXMatch");
                matchHeight = true;
                matchWidth = true;
            }
        } else {
            screenWidth = displayWidth;
            screenHeight = displayHeight;
        }

        // -1 is MATCH_PARENT and rule 13 with -1 is CENTER_IN_PARENT set to true; the overlay
        // view, if present, gets the same parameters so it stays aligned with the surface.
        if (matchHeight && matchWidth) {
            logger.onTitleChanged("ASPECT: Setting surface frame to MatchXMatch");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(13, -1);
            view.setLayoutParams(layoutParams);
            if (getOverlayView() != null) {
                getOverlayView().setLayoutParams(layoutParams);
            }
        } else if (matchHeight) {
            // Only matchHeight: width matches the parent and the height is the computed one, for
            // example 960 for mode 1 on 1920x1080 with ratio 2.0.
            logger.onTitleChanged("ASPECT: Setting surface frame to MatchX" + screenHeight);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, screenHeight);
            layoutParams2.addRule(13, -1);
            view.setLayoutParams(layoutParams2);
            if (getOverlayView() != null) {
                getOverlayView().setLayoutParams(layoutParams2);
            }
        } else if (matchWidth) {
            // Only matchWidth: height matches the parent and the width is the computed one.
            logger.onTitleChanged("ASPECT: Setting surface frame to " + screenWidth + "XMatch");
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(screenWidth, -1);
            layoutParams3.addRule(13, -1);
            view.setLayoutParams(layoutParams3);
            if (getOverlayView() != null) {
                getOverlayView().setLayoutParams(layoutParams3);
            }
        } else {
            // Neither matched: a fixed-size box, centred in the parent.
            logger.onTitleChanged("ASPECT: Setting surface frame to " + screenWidth + "x" + screenHeight);
            view.getLayoutParams().width = screenWidth;
            view.getLayoutParams().height = screenHeight;
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            layoutParams4.addRule(13, -1);
            view.setLayoutParams(layoutParams4);
            if (getOverlayView() != null) {
                getOverlayView().setLayoutParams(layoutParams4);
            }
        }

        // Same mode test as the mode 7 branch, choosing which subclass hook receives the final
        // size.
        if (this.aspectMode == 7 || (this.aspectMode == 9 && isScreenWide())) {
            applyFullSize(screenWidth, screenHeight);
        } else {
            applyDisplaySize(screenWidth, screenHeight);
        }
    }

    /**
     * Stores getPosition() in the static map under the current mediaUrl, replacing any earlier
     * value for that URL, and reports it through onVolumeChanged. getPosition is read three times,
     * so the logged, stored and reported values can differ if playback moves between reads; a null
     * mediaUrl goes under the HashMap's null key.
     */
    public void saveMoviePosition() {
        logger.onTitleChanged("POS: Saving movie position " + getPosition() + " for " + mediaUrl);
        savedPositions.put(mediaUrl, getPosition());
        logger.onVolumeChanged(getPosition());
    }

    public abstract void seekToPosition(int position);

    public abstract int getState();

    /**
     * Walked by both passes of findAudioTrack; order matters, since the first match wins and the
     * second pass skips position 0.
     */
    public abstract List<CodeMessagePair> getAudioTracks();

    public abstract List<CodeMessagePair> getSubtitleTracks();

    /**
     * Called by StopTask on its worker thread and directly by stopAndRelease for ExoVideoPlayer.
     */
    public abstract void setPlayingFlag(boolean playing);

    /**
     * Called by PlaylistBuildTask.onPostExecute after mediaUrl has been replaced.
     */
    public abstract void refreshUi();

    public abstract Integer getAudioTrackIndex();

    public abstract long getTimestamp();

    public abstract int getSubtitleTrackIndex();

    public abstract void setScale(int scale);

    /**
     * Returns a textual representation of the audio in the underlying media player
     */
    public abstract String getCurrentAudioName();

    /**
     * Returns the media title of the underlying media player
     */
    public abstract String getMediaTitle();

    public abstract boolean selectAudioTrack(int id);

    public abstract boolean selectSubtitleTrack(int id);

    public abstract void hideOverlay();

    /**
     * A return of 0 makes updateAspectRatio match both sides for every mode but 1 and 2.
     */
    public abstract int getSurfaceHeight();

    public abstract int getSurfaceWidth();

    /**
     * Read as width divided by height by updateAspectRatio.
     */
    public abstract double getDisplayRatio();

    public abstract int getVideoHeight();

    /**
     * StopTask passes false; stopAndRelease may afterwards pass isTvhLive.
     */
    public abstract void setLooping(boolean loop);

    public abstract void setTimestamp(long timestamp);

    public abstract void setAudioDelay(int delay);

    /**
     * Receives the final size from updateAspectRatio for every mode except 7 and wide-screen 9.
     */
    public abstract void applyDisplaySize(int width, int height);

    /**
     * Receives the final size for mode 7 and for mode 9 on a wide screen.
     */
    public abstract void applyFullSize(int width, int height);

    public abstract void init(Context context, PlayerConfig displayConfig, PlayerListener listener);

    /**
     * The value saveMoviePosition stores per URL.
     */
    public abstract float getPosition();

    public abstract long getDuration2();

    public abstract void pausePlayback();

    public abstract void resumePlayback();

    /**
     * May be null; updateAspectRatio then sizes only the surface.
     */
    public abstract View getOverlayView();

    /**
     * A null return makes updateAspectRatio return without changes.
     */
    public abstract SurfaceView getSurfaceView();

    public abstract void setMuted(boolean muted);

    public abstract boolean isMuted();

    public abstract void setVolume(float f);

    public abstract Integer getVolumeLevel();

    public abstract float getSpeed();

    /**
     * Called on the UI thread by StopTask.onPostExecute before RELEASE_COMPLETE is raised; the
     * ExoVideoPlayer path of stopAndRelease does not call it.
     */
    public abstract void onReleased();

    /**
     * Required by the Player interface and left to each subclass.
     */
    @Override
    public abstract boolean isPlaying();

    public abstract int getBufferPercent();

    /**
     * The buffer length in milliseconds, from settings_buffer.
     */
    public abstract int getBufferLength();

    public abstract boolean isBuffering();

    public abstract boolean isLoaded();

}
