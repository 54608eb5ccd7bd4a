/*
 * Builds the video player screen around a player field it inherits: the overlay controls, popup
 * menus and touch gestures are set up here, while track, aspect, volume and brightness storage are
 * left to subclass hooks. onCreate wires every button and the seek bar, then starts playback.
 * setNowPlaying stores the current item's times and live flag, redraws the info bar and ends in
 * updateSeekBar. Overlays are hidden through hideOverlays and brought back through showTopMenuBar
 * and updatePlayPauseButtons, while a HideControlsTask counts down in the background and posts the
 * hide back to the UI thread. Several handlers cast this activity to PlayerVideoActivity, so they
 * only work when it runs as that subclass.
 */
package app.media.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.sdsmdg.harjot.crollerTest.Croller;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PlayerSettingsActivity;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

import app.billing.AdManager;
import app.billing.AddTimerClickListener;
import app.billing.EmptyDialogClickListener;
import app.billing.ChannelFilterClickListener;
import app.billing.DeleteTimerClickListener;
import app.billing.EndDateClickListener;
import app.billing.EndTimeClickListener;
import app.billing.HideChannelListClickListener;
import app.dialog2.PremiumDialog;
import app.billing.ProfilePreferences;
import app.billing.SleepTimerMenuListener;

import app.cast.CastControlDialog;
import app.data.ServiceList;
import app.data.TimeRange;
import app.data.Program;
import app.data.EpgItem;
import app.enigma2.AppSettings;
import app.database.DatabaseHelper;
import app.livetv.EpgNowNextAdapter;
import app.decoder.HwDecoderDetector;
import app.task.TaskManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.time.FastDateFormat;

abstract public class PlayerBaseActivity extends BasePlayerActivity {

    // CONSTANTS
    public static final int NO_FLAG = 0;

    // DATA
    public Date startTime, endTime;
    /**
     * When set, updateSeekBar drives the draggable seek bar from the player and setNowPlaying
     * shows the skip button bar. When clear, the read-only progress bar follows startTime and
     * endTime, and the service prev/next bar is used instead.
     */
    public boolean isLive;
    /**
     * Program text for the info panel. setNowPlaying turns null into an empty string, and
     * updateSeekBar hides the info icon while the text is blank.
     */
    public String description;

    /**
     * Tracks whether the top bar is up. onTouchEvent reads it on finger release to choose between
     * hiding the overlays and showing them.
     */
    public boolean controlsVisible = true;

    // MISC
    public int seekPosition = 0;

    /**
     * The pending auto-hide countdown, or null. Cancelling it before it ends keeps the controls
     * up, because a cancelled AsyncTask does not run onPostExecute.
     */
    public HideControlsTask hideTask = null;
    /**
     * Raised while a popup, panel or seek drag holds the controls open, and lowered when that
     * ends.
     */
    public boolean keepControlsShown = false;

    /**
     * Shared calendar that the seek bar listener rewrites on each drag step to format the chosen
     * second.
     */
    public Calendar cal = GregorianCalendar.getInstance();


    /**
     * Gets every touch first in onTouchEvent. When it consumes an event, such as a fling that
     * onFling handles, the rest of onTouchEvent's handling is skipped for that event.
     */
    public final GestureDetector detector = new GestureDetector(new SwipeGestureListener());
    /**
     * Reference point of a vertical swipe. downY moves to the current position after each
     * adjustment step, so every further 30 px of travel gives one more step.
     */
    public float downX = 0, downY = 0;
    /**
     * Set once a vertical swipe has shown the swipe indicators. In modes 1 to 4 the first
     * qualifying move only sets it, and the finger release clears it and hides the indicators.
     */
    public boolean swiping;
    /**
     * Brightness indicator, whichever side it sits on. It is null in mode 3, which has no
     * brightness indicator.
     */
    public View rightSwipeView;
    /**
     * Volume indicator, whichever side it sits on. applySwipeMode assigns it, and onTouchEvent
     * sets its top margin from the volume level. It is null in mode 4.
     */
    public View leftSwipeView;
    /**
     * Swipe mode code. "-1" toggles playback on each vertical step, "1" to "4" pick volume or
     * brightness per screen half, and "0" reaches the swipe branch without matching any action.
     */
    public String swipeMode = "-1";
    /**
     * Last cutout read by updateDisplayCutout. When it is not null, adjustCutoutMargins subtracts
     * its safe insets from the video width.
     */
    public DisplayCutout displayCutout;

    /**
     * Current aspect choice, equal to an item id of the aspect menu, 0 to 9. It is also handed to
     * the player and, on menu dismiss, may be stored as the channel default or the global
     * preference.
     */
    public int aspectMode = 0;

    /**
     * While set, vertical swipes and flings do nothing. The lock button sets it, and a long press
     * on unlock clears it.
     */
    public boolean locked = false;

    /**
     * Duration of the playing movie in seconds, as setNowPlaying receives it. 0 means unknown,
     * and the seek bar then works in percent.
     */
    public int bufferSeconds;

    /**
     * dft formats program start and end times as hours and minutes. dft2 formats playback
     * positions with seconds.
     */
    public FastDateFormat dft = FastDateFormat.getInstance("HH:mm");
    public FastDateFormat dft2 = FastDateFormat.getInstance("HH:mm:ss");


    /**
     * Hooks the concrete player supplies. The call sites here show the expected scales:
     * getVolumeLevel runs 0 to 15, or 30 with audio boost, and getBrightnessLevel runs 0 to 10. A
     * negative level makes the settings panel fall back to a default. applyAspectChoice,
     * applyAudioTrack and applySubtitleTrack receive -1 to clear a channel default.
     */
    public abstract boolean hasServiceList();

    public abstract boolean hasDefaultAudioSet();

    public abstract boolean hasDefaultSubtitleSet();

    public abstract int getDefaultAudioTrack();

    public abstract int getDefaultSubtitleTrack();

    public abstract boolean isCasting();

    public abstract void applyAspectChoice(int itemId);

    public abstract void showLockedControls();

    public abstract void refreshTitleLayout();

    public abstract void setVolumeLevel(int i);

    public abstract int getVolumeLevel();

    public abstract void setBrightnessLevel(float f);

    public abstract int getBrightnessLevel();

    public abstract void togglePlayback();

    public abstract void applySubtitleTrack(int menuitem);

    public abstract void applyAudioTrack(int menuitem);

    public abstract void reportProblem(String notifyText);

    public abstract boolean isHardwareDecoding();

    public abstract int getDefaultAspect();

    public abstract boolean isCastAvailable();

    public abstract void playInBackground(boolean useCommand);

    public abstract View getInfoView();

    public abstract void initBouquetList();

    /**
     * Receives the delay dial's index and returns the number shown in the dial's label.
     */
    public abstract int formatDelay(int startValue);

    /**
     * Called whenever the overlay label or button bar is shown. The base version does nothing.
     */
    public void onOverlayShown() {
    }

    /**
     * The settings panel. updateSettingsOrientation casts it to LinearLayout, so the layout must
     * use that type.
     */
    public View getSettingsLayout() {
        return findViewById(R.id.settingsLayout);
    }

    public void hideSettingsPanel() {
        getSettingsLayout().setVisibility(View.GONE);
    }

    /**
     * Steps the window brightness by add, clamps the sum to 0.01 to 1, hands it to
     * setBrightnessLevel and shows the result in the overlay label.
     */
    public final void adjustBrightness(float add) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float curBrightnessValue = lp.screenBrightness;

        float brightness = Math.min(Math.max(curBrightnessValue + add, 0.01f), 1.0f);

        // -1 is WindowManager's marker for following the system brightness, so the first step
        // starts at 0.5 instead of adding to -1.
        if (curBrightnessValue == -1.0f) brightness = 0.5f;

        setBrightnessLevel(brightness);

        // The label shows tenths. For example, 0.55 rounds to 6, prints as "6.0" and is trimmed to
        // "BRT 6".
        float value = Math.round(brightness * 10.0f);

        TextView cText = (TextView) this.findViewById(R.id.progressTime);
        cText.setVisibility(View.VISIBLE);
        cText.bringToFront();
        cText.setText("BRT " + Float.valueOf(value).toString().replace(".0", ""));
    }

    /**
     * Prefers the resources lookup. The Lollipop branch runs only when getResources() returns
     * null, and in any other case the method returns null.
     */
    public Drawable getDrawableCompat(int id) {
        if (getResources() != null) {
            return getResources().getDrawable(id);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return getDrawable(id);
        }
        return null;
    }

    /**
     * Returns base plus twice value/max. For max 10, base 1 and value 5, the percentage is 0.5 and
     * the result is 2.0.
     */
    public float calculatePercentageOffset(int max, float base, int value) {
        float percentage = (float) value / max;
        AppSettings.log("Percentage " + percentage, false, false, false);
        return base + percentage + percentage;
    }

    /**
     * Hides the top buttons and switches to immersive mode. If the system UI call throws, the
     * failure is ignored so that the buttons below still hide.
     */
    public void hideTopMenuBar() {
        try {
            controlsVisible = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } catch (Exception e) {}

        ((ImageButton) findViewById(R.id.imageButtonBack)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.imageButtonMore)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.imageButtonAspect)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.imageButtonSettings)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.imageButtonPiP)).setVisibility(View.GONE);

        findViewById(R.id.menubar_top_background).setVisibility(View.GONE);
    }

    /**
     * Brings the top buttons back. The system UI flags drop the hide and fullscreen flags but keep
     * the stable layout ones, so the bars reappear over the video without resizing it. From
     * Lollipop on, the bars are made transparent.
     */
    public final void showTopMenuBar() {
        try {
            controlsVisible = true;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        ((ImageButton) findViewById(R.id.imageButtonBack)).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.imageButtonMore)).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.imageButtonAspect)).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.imageButtonSettings)).setVisibility(View.VISIBLE);

        ImageButton piButton = (ImageButton) findViewById(R.id.imageButtonPiP);

        // The PiP button doubles as the cast button. With cast available it shows the connected or
        // idle cast icon and the cast indicator follows isCasting; otherwise it shows the
        // picture-in-picture icon and the indicator is hidden.
        if (isCastAvailable()) {
            if (isCasting()) {
                piButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast_connected_white_24dp));
                findViewById(R.id.imageViewCast).setVisibility(View.VISIBLE);
            } else {
                piButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast));
                findViewById(R.id.imageViewCast).setVisibility(View.GONE);
            }
        } else {
            piButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_in_picture));
            findViewById(R.id.imageViewCast).setVisibility(View.GONE);
        }
        piButton.setVisibility(View.VISIBLE);
        findViewById(R.id.menubar_top_background).setVisibility(View.VISIBLE);

        // Raised last so the bar draws above the other overlays.
        findViewById(R.id.menubar_top).bringToFront();
    }

    /**
     * Restarts the countdown at a fixed 7 s, but only while a task reference exists; with hideTask
     * null nothing starts. keepControlsShown is raised around the cancel and lowered before the
     * new task runs.
     */
    public void restartAutoHide() {
        if (hideTask != null) {
            this.keepControlsShown = true;
            hideTask.cancel(true);

            int waitTime = 7000;
            hideTask = new HideControlsTask(this, waitTime);
            this.keepControlsShown = false;
            hideTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
        }
    }

    /**
     * Starts a fresh countdown from the autohide_time preference, given in seconds with a default
     * of 10, so 10 becomes 10000 ms. A value of 0 or less starts nothing after cancelling the old
     * task, which turns auto-hide off; hideTask then still refers to that cancelled task.
     */
    public void startAutoHide() {
        if (hideTask != null) hideTask.cancel(true);

        int waitTime = ProfilePreferences.initialize(this.getApplicationContext()).getIntPref("autohide_time", 10) * 1000;

        if (waitTime > 0) {
            hideTask = new HideControlsTask(this, waitTime);
            this.keepControlsShown = false;
            hideTask.executeOnExecutor(TaskManager.newRunnerPool(2, 2));
        }
    }

    public void hideChannelList() {
        findViewById(R.id.chanelListLayout).setVisibility(View.GONE);
    }

    /**
     * Hides every control layer unless casting, so the controls stay up while the video plays
     * elsewhere. force overrides the casting check, which the channel list uses.
     */
    public void hideOverlays(boolean force) {
        if (!isCasting() || force) {
            findViewById(R.id.menubar_top_lock).setVisibility(View.GONE);

            LinearLayout linearLayoutProgress = findViewById(R.id.progressBarLayout);
            linearLayoutProgress.setVisibility(View.GONE);

            RelativeLayout listButtonLayout = findViewById(R.id.channelListButtonLayout);
            listButtonLayout.setVisibility(View.GONE);

            FrameLayout buttonBarLayoutServices = findViewById(R.id.buttonBarLayoutServices);
            buttonBarLayoutServices.setVisibility(View.GONE);

            hideTopMenuBar();
            hideButtonBars();
            findViewById(R.id.adViewLayout).setVisibility(View.GONE);
            findViewById(R.id.progressTime).setVisibility(View.GONE);
        }
    }

    public void hideButtonBars() {
        findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
        findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
    }

    public void hideInfoPanel() {
        getInfoView().setVisibility(View.GONE);
    }

    /**
     * Recomputes the bar range, the position and the two time labels. With isLive set, the
     * draggable bar follows the player, falling back to percent when the player has no timestamp:
     * getPosition 0.42 gives progress 42 of 100. Otherwise the read-only bar shows program time:
     * start 20:00, end 21:30 and now 20:45 give max 5400 and progress 2700.
     */
    @SuppressLint("SetTextI18n")
    public void updateSeekBar() {

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ImageView iInfo = (ImageView) findViewById(R.id.imageInfo);

        // The info icon appears only when there is non-blank description text to show.
        if (iInfo != null) {
            if (description != null && description.trim().length() > 0) {
                iInfo.setVisibility(View.VISIBLE);
            } else {
                iInfo.setVisibility(View.GONE);
            }
        }

        int max = 0;
        int progress = 0;

        if (isLive) {
            max = (int) (this.getPositionMillis() / 1000);
            progress = this.player.getState();

            if (this.player != null && this.player.getTimestamp() <= 0) {
                progress = (int) (this.player.getPosition() * 100);
                max = 100;
            }

            seekBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            seekBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if (startTime != null && endTime != null) {
                max = (int) ((endTime.getTime() - startTime.getTime()) / 1000);
                progress = (int) ((new Date().getTime() - startTime.getTime()) / 1000);
            }
        }


        // Both bars get the same values; only the visible one matters.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        progressBar.setMax(max);
        progressBar.setProgress(progress);

        if (isLive) {
            // Live
            updateTimeLabels();
            // The remaining label shows midnight plus the whole minutes of getPositionMillis. For
            // example, 5400000 ms adds 90 minutes and shows 01:30 in the hour and minute fields.
            Calendar curCal = GregorianCalendar.getInstance();
            curCal.set(Calendar.HOUR_OF_DAY, 0);
            curCal.set(Calendar.MINUTE, 0);
            curCal.add(Calendar.MINUTE, (int) (getPositionMillis() / 1000 / 60));

            // A zero value means no length is known, so both labels fall back to percent.
            if (getPositionMillis() == 0) {
                TextView tvRemainingTime = (TextView) findViewById(R.id.textViewSeekTimeRemaining);
                tvRemainingTime.setText("100%");

                tvRemainingTime = (TextView) findViewById(R.id.textViewSeekTimePlayed);
                tvRemainingTime.setText(((int) (this.player.getPosition() * 100)) + "%");
            } else {
                TextView tvRemainingTime = (TextView) findViewById(R.id.textViewSeekTimeRemaining);
                tvRemainingTime.setText(dft2.format(curCal.getTime()));
            }
        } else {
            // Non Live
            Calendar curCal = GregorianCalendar.getInstance();
            curCal.set(Calendar.HOUR_OF_DAY, 0);
            curCal.set(Calendar.MINUTE, 0);
            curCal.add(Calendar.MINUTE, progress / 60);

            TextView tvPlayedTime = (TextView) findViewById(R.id.textViewSeekTimePlayed);

            // The played label shows the program start. Without a start time, it shows midnight
            // plus the elapsed minutes.
            if (startTime != null) {
                tvPlayedTime.setText(dft.format(startTime));
            } else {
                tvPlayedTime.setText(dft.format(curCal.getTime()));
            }

            curCal = GregorianCalendar.getInstance();
            curCal.set(Calendar.HOUR_OF_DAY, 0);
            curCal.set(Calendar.MINUTE, 0);
            curCal.add(Calendar.MINUTE, (max - progress) / 60);

            // An end time overrides the computed remaining minutes, so the right label shows when
            // the program ends rather than how much time is left.
            if (endTime != null) {
                curCal.setTime(endTime);
            }

            TextView tvRemainingTime = (TextView) findViewById(R.id.textViewSeekTimeRemaining);
            tvRemainingTime.setText(dft.format(curCal.getTime()));
        }
    }

    /**
     * Takes in a new item and redraws the info bar. Null titles and a null description become
     * empty strings, and a next title reading "null" is cleared, so the length checks below never
     * see null. bufferSeconds is also copied to the player's seekOffset. Call this after
     * setContentView, because it reaches views by id; it ends by refreshing the seek bar.
     */
    public void setNowPlaying(String title, String description, String nextTitle, Date startTime, Date endTime, Bitmap iconBitmap, boolean isLive, int bufferSeconds, boolean noPiconScaling, String noPiconText) {

        if (title == null)
            title = "";

        if (description == null)
            description = "";

        if (nextTitle == null)
            nextTitle = "";

        if (nextTitle.trim().equalsIgnoreCase("null"))
            nextTitle = "";

        this.startTime = startTime;
        this.endTime = endTime;
        this.isLive = isLive;

        this.bufferSeconds = bufferSeconds;

        if (this.player != null)
            this.player.seekOffset = bufferSeconds;

        this.description = description;

        TextView infoText = (TextView) findViewById(R.id.textViewTitle);
        infoText.setText(title);

        infoText = (TextView) findViewById(R.id.textViewTitleNext);
        infoText.setText(nextTitle);

        ImageView channelImageView = (ImageView) findViewById(R.id.imagePicon);
        Button channelImagePlaceholder = (Button) findViewById(R.id.buttonPicon);
        TextView channelImageText = (TextView) findViewById(R.id.piconPlaceholder);

        channelImageText.setVisibility(View.GONE);

        // Picon sizes are raw pixels set on the layout params: 220 by 180 when noPiconScaling is
        // set, 100 by 80 otherwise.
        if (noPiconScaling) {
            channelImageView.getLayoutParams().width = 220;
            channelImageView.getLayoutParams().height = 180;
            channelImagePlaceholder.getLayoutParams().width = 220;
            channelImageText.getLayoutParams().width = 220;
        } else {
            channelImageView.getLayoutParams().width = 100;
            channelImageView.getLayoutParams().height = 80;
            channelImagePlaceholder.getLayoutParams().width = 100;
            channelImageText.getLayoutParams().width = 100;
        }

        // Without a bitmap, the placeholder button carries noPiconText. With no text either,
        // neither the image nor the placeholder is shown.
        if (iconBitmap == null) {
            channelImageView.setVisibility(View.GONE);
            channelImagePlaceholder.setVisibility(View.VISIBLE);

            if (noPiconText == null || noPiconText.length() == 0) {
                channelImagePlaceholder.setVisibility(View.GONE);
            } else {
                channelImagePlaceholder.setText(noPiconText);
            }
        } else {
            channelImageView.setVisibility(View.VISIBLE);
            channelImagePlaceholder.setVisibility(View.GONE);

            channelImageView.setImageBitmap(iconBitmap);
        }

        // The next-title line appears only for non-live items that have a next title. When the
        // title is alone, it gets two lines.
        if (isLive || nextTitle.length() == 0) {
            findViewById(R.id.textViewTitleNext).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewTitle)).setMaxLines(2);
        } else {
            findViewById(R.id.textViewTitleNext).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewTitle)).setMaxLines(1);
        }

        if (isLive) {
            // Live
            findViewById(R.id.buttonBarLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);

            // The skip and play/pause listeners are rebound on each call, and then all five
            // buttons are hidden; updatePlayPauseButtons makes them visible again.
            ImageButton next = (ImageButton) findViewById(R.id.imageButtonPrev);
            next.setOnClickListener(new SkipBackLongClick(this));

            next = (ImageButton) findViewById(R.id.imageButtonPrev10);
            next.setOnClickListener(new SkipBackShortClick(this));

            next = (ImageButton) findViewById(R.id.imageButtonNext);
            next.setOnClickListener(new SkipForwardLongClick(this));

            next = (ImageButton) findViewById(R.id.imageButtonNext10);
            next.setOnClickListener(new SkipForwardShortClick(this));

            next = (ImageButton) findViewById(R.id.imageButtonPlayPause);
            next.setOnClickListener(new PlayPauseButtonListener(this, next));
            findViewById(R.id.imageButtonPlayPause).setVisibility(View.GONE);
            findViewById(R.id.imageButtonNext).setVisibility(View.GONE);
            findViewById(R.id.imageButtonPrev).setVisibility(View.GONE);
            findViewById(R.id.imageButtonNext10).setVisibility(View.GONE);
            findViewById(R.id.imageButtonPrev10).setVisibility(View.GONE);
        } else {
            //Non-live
            findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);

            // The service switcher appears only when there is a service list and the settings
            // panel is closed.
            if (hasServiceList() && !isSettingsVisible()) {
                findViewById(R.id.buttonBarLayoutServices).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
            }

            ImageButton b = (ImageButton) findViewById(R.id.imageButtonServicePrev);
            b.setOnClickListener(new SecondaryActionClick(this));

            b = (ImageButton) findViewById(R.id.imageButtonServiceNext);
            b.setOnClickListener(new PrimaryActionClick(this));
        }

        updateSeekBar();
    }

    public boolean isSettingsVisible() {
        return getSettingsLayout().getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the seek bars and titles to 350 px less than the value getDuration returns, so 1920
     * gives 1570. It then refreshes the cutout margins and the title layout, and re-orients the
     * settings panel if that panel is open.
     */
    public void updateLayoutWidths() {
        ProgressBar ps = (ProgressBar) findViewById(R.id.progressBar);
        SeekBar s = (SeekBar) findViewById(R.id.seekBar);

        int width = getDuration();

        s.getLayoutParams().width = width - 350;
        ps.getLayoutParams().width = width - 350;

        TextView t1 = (TextView) findViewById(R.id.textViewTitle);
        TextView t2 = (TextView) findViewById(R.id.textViewTitleNext);

        t1.setMaxWidth(width - 350);
        t2.setMaxWidth(width - 350);

        adjustCutoutMargins();

        refreshTitleLayout();

        if (getSettingsLayout().getVisibility() == View.VISIBLE) {
            updateSettingsOrientation();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The layout must be set before any findViewById call below.
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_player);
        PreferenceManager.getDefaultSharedPreferences(this);

        ((ImageButton) findViewById(R.id.imageButtonBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the topmost layer first: the channel list, then the info panel, then
                // settings. It leaves the activity only when none of these is open.
                if (findViewById(R.id.chanelListLayout).getVisibility() == View.VISIBLE) {
                    hideChannelList();
                } else if (getInfoView().getVisibility() == View.VISIBLE) {
                    hideInfoPanel();
                } else if (getSettingsLayout().getVisibility() == View.VISIBLE) {
                    hideSettingsPanel();
                } else {
                    finish();
                }
            }
        });

        final ImageButton moreButton = (ImageButton) findViewById(R.id.imageButtonMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is rebuilt on each tap, so its entries reflect the current cast,
                // premium and decoder state.
                final PopupMenu popupMenu = new PopupMenu(getApplicationContext(), moreButton);

                final String pipText = getResources().getString(R.string.show_pip);
                final boolean castAvailable = isCastAvailable();
                // The picture-in-picture entry appears only when cast is available, because the
                // top PiP button then acts as the cast button.
                if (castAvailable) {
                    popupMenu.getMenu().add(pipText);
                }
                final String backgroundText = getResources().getString(R.string.play_background);
                popupMenu.getMenu().add(backgroundText);

                // Holds the global toggle's state for the dismiss listener. A one-element array
                // lets the inner listeners write to it.
                final boolean[] globalDecoderChecked = {false};

                String decoder1 = getString(R.string.dec_1);
                String decoder2 = getString(R.string.dec_2);
                String decoder3 = getString(R.string.dec_3);
                String decoder4 = getString(R.string.dec_4);
                String decoder5 = getString(R.string.dec_5);
                String decoder6 = getString(R.string.dec_6);
                String decoder7 = getString(R.string.dec_7);

                // Item ids of the decoder entries follow this order
                final List<String> decoderNames = new ArrayList<>();
                decoderNames.add(decoder1);
                decoderNames.add(decoder5);
                decoderNames.add(decoder6);
                decoderNames.add(decoder2);
                decoderNames.add(decoder3);
                decoderNames.add(decoder4);
                decoderNames.add(decoder7);

                // Maps the current options to the decoder name to check. ExoPlayer takes
                // precedence; decoderMode 0 keeps decoder1; modes 1 to 5 pick decoder2, 3, 4, 5
                // and 6; any other mode checks nothing.
                String selectedDecoder = decoder1;
                if (options.useExoPlayer) {
                    selectedDecoder = decoder7;
                } else {
                    int decoderMode = options.decoderMode;
                    if (decoderMode != 0) {
                        if (decoderMode == 1) {
                            selectedDecoder = decoder2;
                        } else if (decoderMode == 2) {
                            selectedDecoder = decoder3;
                        } else if (decoderMode == 3) {
                            selectedDecoder = decoder4;
                        } else if (decoderMode == 4) {
                            selectedDecoder = decoder5;
                        } else if (decoderMode == 5) {
                            selectedDecoder = decoder6;
                        } else {
                            selectedDecoder = "";
                        }
                    }
                }

                // The decoder items get ids 0 to 6 in list order and form the single-choice group
                // 200.
                SubMenu decoderMenu = popupMenu.getMenu().addSubMenu(100, 100, 0, getString(R.string.decoder));
                int index = 0;
                for (String decoderName : decoderNames) {
                    decoderMenu.add(200, index, index, decoderName).setChecked(decoderName.equals(selectedDecoder));
                    index++;
                }
                decoderMenu.setGroupCheckable(200, true, true);

                // The global toggle is a collapsible action item. Tapping it fires the expand
                // callback, which flips the check mark, and returning false keeps the item from
                // expanding.
                MenuItem globalItem = decoderMenu.add(201, 2000, 2000, R.string.setting_global);
                decoderMenu.setGroupCheckable(201, true, false);
                globalItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                globalItem.setActionView(new View(getApplicationContext()));
                globalItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // The expanded state works as a switch for the checkbox
                        menuItem.setChecked(!menuItem.isChecked());
                        globalDecoderChecked[0] = menuItem.isChecked();
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return false;
                    }
                });

                final String[] moreEntries = getResources().getStringArray(R.array.spinner_menu_more);
                for (String entry : moreEntries) {
                    popupMenu.getMenu().add(entry);
                }
                popupMenu.getMenu().add(getString(R.string.report_problem));

                if (!AdManager.getInstance().isPremium()) {
                    popupMenu.getMenu().add(getString(R.string.remove_ads));
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Decoder choices are matched by title, and the item id is then mapped
                        // back to a mode, the inverse of the mapping above: id 6 selects
                        // ExoPlayer, 1 gives mode 4, 2 mode 5, 3 mode 1, 4 mode 2, 5 mode 3 and 0
                        // mode 0. For example, id 4 gives mode 2, and the menu then reopens with
                        // decoder3 checked.
                        if (decoderNames.contains(item.getTitle().toString())) {
                            options = getMediaItem();
                            if (item.getItemId() == 6) {
                                options.useExoPlayer = true;
                            } else {
                                options.useExoPlayer = false;
                                int itemId = item.getItemId();
                                int decoderMode = 5;
                                if (itemId == 1) {
                                    decoderMode = 4;
                                } else if (item.getItemId() != 2) {
                                    decoderMode = item.getItemId() == 3 ? 1
                                            : item.getItemId() == 4 ? 2 : item.getItemId() == 5 ? 3 : 0;
                                }
                                options.decoderMode = decoderMode;
                            }
                            options.customCodecSelector = isHardwareDecoding();
                            // The flag is set before the player is released, and the new decoder
                            // setting only takes effect through that release: RELEASE_COMPLETE
                            // restarts playback with options when playing is set.
                            playing = true;
                            player.stopAndRelease(true, false, false);
                            return false;
                        }

                        // Picture-in-picture and background play both go through playInBackground,
                        // with false and true respectively.
                        if (castAvailable && pipText.equals(item.getTitle())) {
                            playInBackground(false);
                            return false;
                        }

                        if (backgroundText.equals(item.getTitle())) {
                            playInBackground(true);
                            return false;
                        }

                        // Finds the tapped entry's index in the resource array. Titles not in the
                        // array end at its length and fall through to the report and remove-ads
                        // checks.
                        int position = 0;
                        for (int i = 0; i < moreEntries.length && !moreEntries[i].equals(item.getTitle()); i++) {
                            position++;
                        }

                        if (position == 0) {
                            try {
                                startActivity(new Intent(PlayerBaseActivity.this, PlayerSettingsActivity.class));
                            } catch (Exception e) {}
                        } else if (position == 1) {
                            // The sleep timer needs PlayerVideoActivity, so this entry only works
                            // when this activity is that subclass.
                            PlayerVideoActivity videoActivity = (PlayerVideoActivity) PlayerBaseActivity.this;
                            ImageButton button = (ImageButton) videoActivity.findViewById(R.id.imageButtonMore);
                            PopupMenu sleepMenu = new PopupMenu(videoActivity, button);
                            String[] sleepEntries = videoActivity.getResources().getStringArray(R.array.sleeptimer_menu);
                            for (String sleepEntry : sleepEntries) {
                                sleepMenu.getMenu().add(sleepEntry);
                            }
                            sleepMenu.setOnMenuItemClickListener(new SleepTimerMenuListener(videoActivity, sleepEntries));
                            sleepMenu.show();
                        } else if (getString(R.string.report_problem).equals(item.getTitle())) {
                            reportProblem("");
                        } else if (getString(R.string.remove_ads).equals(item.getTitle())) {
                            // The main activity is opened with the BUY action, and the player
                            // closes.
                            Intent intent = new Intent(PlayerBaseActivity.this, MainActivityPlayer.class);
                            intent.setAction("BUY");
                            startActivity(intent);
                            finish();
                        }
                        return false;
                    }
                });

                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // On dismiss, the controls may hide again. When the global toggle was
                        // checked, the options current at that moment are saved as the global
                        // player choice; for the internal player, the decoder mode is also saved
                        // as a string.
                        keepControlsShown = false;
                        if (globalDecoderChecked[0]) {
                            boolean useExoPlayer = options.useExoPlayer;
                            int decoderMode = options.decoderMode;
                            if (useExoPlayer) {
                                ProfilePreferences.initialize(PlayerBaseActivity.this).setStringPref("global_player", "EXO");
                            } else {
                                ProfilePreferences.initialize(PlayerBaseActivity.this).setStringPref("global_player", "Internal");
                                ProfilePreferences.initialize(PlayerBaseActivity.this).setStringPref("settings_hardware", String.valueOf(decoderMode));
                            }
                        }
                    }
                });

                // Held open while the menu is up; the dismiss listener lowers it again.
                keepControlsShown = true;
                popupMenu.show();
            }
        });

        final ImageButton aspectButton = (ImageButton) findViewById(R.id.imageButtonAspect);
        aspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Per-menu toggle states for the channel-default and global items, read on
                // dismiss.
                final boolean[] channelDefaultChecked = {false};
                final boolean[] globalAspectChecked = {false};

                restartAutoHide();

                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), aspectButton);
                // Item ids are aspect codes and differ from the display order: id 0 auto, 3 fill,
                // 7 fit, 8 and 9 their horizontal variants, 4 16:9, 5 4:3, 6 original, 1
                // horizontal and 2 vertical.
                popupMenu.getMenu().add(0, 0, 0, getString(R.string.aspect_auto));
                popupMenu.getMenu().add(0, 3, 1, getString(R.string.aspect_fill));
                popupMenu.getMenu().add(0, 7, 2, getString(R.string.aspect_fit));
                popupMenu.getMenu().add(0, 8, 3, getString(R.string.aspect_fill) + " (Horizontal)");
                popupMenu.getMenu().add(0, 9, 4, getString(R.string.aspect_fit) + " (Horizontal)");
                popupMenu.getMenu().add(0, 4, 5, getString(R.string.aspect_16_9));
                popupMenu.getMenu().add(0, 5, 6, getString(R.string.aspect_4_3));
                popupMenu.getMenu().add(0, 6, 7, getString(R.string.aspect_original));
                popupMenu.getMenu().add(0, 1, 8, getString(R.string.aspect_horizontal));
                popupMenu.getMenu().add(0, 2, 9, getString(R.string.aspect_vertical));
                popupMenu.getMenu().setGroupCheckable(0, true, true);

                // The channel-default item is offered only when isLive is false. It starts checked
                // when the current event's service has stored settings with a non-negative aspect
                // and aspectMode equals getDefaultAspect.
                if (!isLive) {
                    MenuItem channelItem = popupMenu.getMenu().add(1, 10, 10, getString(R.string.aspect_channel_default));
                    PlayerVideoActivity videoActivity = (PlayerVideoActivity) PlayerBaseActivity.this;

                    TimeRange channelSettings;
                    boolean hasChannelAspect;
                    if (PlayerVideoActivity.currentEvent != null
                            && (channelSettings = AppSettings.getInstanceWithContext(videoActivity)
                            .getServiceSettings(PlayerVideoActivity.currentEvent.getServiceRef())) != null
                            && channelSettings.aspect >= 0) {
                        hasChannelAspect = true;
                    } else {
                        hasChannelAspect = false;
                    }

                    channelItem.setChecked(hasChannelAspect && aspectMode == getDefaultAspect());
                    channelDefaultChecked[0] = channelItem.isChecked();
                    channelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    channelItem.setActionView(new View(getApplicationContext()));
                    channelItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem menuItem) {
                            // The expanded state works as a switch for the checkbox
                            menuItem.setChecked(!menuItem.isChecked());
                            channelDefaultChecked[0] = menuItem.isChecked();
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            return false;
                        }
                    });
                    popupMenu.getMenu().setGroupCheckable(1, true, false);
                }

                // The global item always starts unchecked.
                final MenuItem globalItem = popupMenu.getMenu().add(2, 11, 11, getString(R.string.setting_global));
                globalItem.setChecked(false);
                globalAspectChecked[0] = globalItem.isChecked();
                globalItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                globalItem.setActionView(new View(getApplicationContext()));
                globalItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // The expanded state works as a switch for the checkbox
                        menuItem.setChecked(!menuItem.isChecked());
                        globalAspectChecked[0] = menuItem.isChecked();
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return false;
                    }
                });
                popupMenu.getMenu().setGroupCheckable(2, true, false);

                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // On dismiss, for non-live items, a checked channel default stores
                        // aspectMode through applyAspectChoice and an unchecked one passes -1. A
                        // checked global item writes aspectMode to the aspect_ratio preference.
                        if (!isLive) {
                            if (channelDefaultChecked[0]) {
                                applyAspectChoice(aspectMode);
                            } else {
                                applyAspectChoice(-1);
                            }
                        }
                        if (globalAspectChecked[0]) {
                            globalItem.setChecked(false);
                            ProfilePreferences.initialize(getApplicationContext()).setIntPref("aspect_ratio", aspectMode);
                        }
                    }
                });

                // findItem returns null for ids outside the ten added above, so aspectMode must
                // hold one of 0 to 9 here.
                popupMenu.getMenu().findItem(aspectMode).setChecked(true);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Ids 10 and 11 are the toggles, which their expand listeners handle. Any
                        // other id becomes the new aspectMode.
                        if (item.getItemId() != 10 && item.getItemId() != 11) {
                            aspectMode = item.getItemId();
                            int mode = aspectMode;

                            hideButtonBars();
                            TextView cText = (TextView) findViewById(R.id.progressTime);
                            cText.setVisibility(View.VISIBLE);
                            cText.bringToFront();

                            // The label follows the menu's id-to-name mapping; an unmatched id
                            // keeps the auto label.
                            String label = getString(R.string.aspect_auto);
                            if (aspectMode == 1) {
                                label = getString(R.string.aspect_horizontal);
                            } else if (aspectMode == 2) {
                                label = getString(R.string.aspect_vertical);
                            } else if (aspectMode == 3) {
                                label = getString(R.string.aspect_fill);
                            } else if (aspectMode == 4) {
                                label = getString(R.string.aspect_16_9);
                            } else if (aspectMode == 5) {
                                label = getString(R.string.aspect_4_3);
                            } else if (aspectMode == 6) {
                                label = getString(R.string.aspect_original);
                            } else if (aspectMode == 7) {
                                label = getString(R.string.aspect_fit);
                            } else if (aspectMode == 9) {
                                label = getString(R.string.aspect_fit) + " (" + getString(R.string.horizontal) + ")";
                            } else if (aspectMode == 8) {
                                label = getString(R.string.aspect_fill) + " (" + getString(R.string.horizontal) + ")";
                            }

                            onOverlayShown();
                            cText.setText(label);
                            // The label then hides with the controls, and the player applies the
                            // new mode at once.
                            startAutoHide();

                            player.aspectMode = mode;
                            player.updateAspectRatio();
                        }
                        return false;
                    }
                });

                try {
                    popupMenu.show();
                } catch (Exception e) {}
            }
        });

        ((ImageView) findViewById(R.id.imageChannelUp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the channel list over the video. Overlays are forcibly hidden, the list
                // starts hidden while its adapter loads the current bouquet, and its height is
                // getCurrentIndex() minus 50 dp.
                PlayerVideoActivity videoActivity = (PlayerVideoActivity) PlayerBaseActivity.this;
                videoActivity.hideOverlays(true);

                ((ImageButton) videoActivity.findViewById(R.id.buttonChannelListClose)).setOnClickListener(new HideChannelListClickListener(videoActivity));

                ListView channelList = (ListView) videoActivity.findViewById(R.id.ListViewChannels);
                videoActivity.findViewById(R.id.chanelListLayout).setVisibility(View.VISIBLE);
                channelList.setVisibility(View.GONE);

                channelList.setAdapter(new EpgNowNextAdapter(videoActivity, R.layout.listitem_channellist, null, new String[0],
                        new int[0], 0, videoActivity, videoActivity, channelList,
                        AppSettings.getInstanceWithContext(videoActivity).findBouquetByName(PlayerVideoActivity.currentBouquetRef),
                        null, true, "ChannelList"));
                channelList.getLayoutParams().height = videoActivity.getCurrentIndex() - AppSettings.dpToPx(50);

                try {
                    // Scrolls to the current service's position in the bouquet; when no service
                    // matches, position ends at the service count. Any failure here, such as there
                    // being no current event, is swallowed and leaves the bouquet row untouched.
                    Iterator<EpgItem> iterator = AppSettings.getInstanceWithContext(videoActivity).findBouquetServices(PlayerVideoActivity.currentBouquetRef).iterator();
                    int position = 0;
                    boolean found = false;
                    while (iterator.hasNext()) {
                        if (iterator.next().getServiceRef().equals(PlayerVideoActivity.currentEvent.getServiceRef())) {
                            channelList.setSelectionFromTop(position, 0);
                            found = true;
                            break;
                        }
                        position++;
                    }
                    if (!found) {
                        channelList.setSelectionFromTop(position, 0);
                    }

                    LinearLayout bouquetLayout = (LinearLayout) videoActivity.findViewById(R.id.linearLayoutBouquetScroll);
                    // Bouquet labels from an earlier opening are removed before new ones are
                    // added, so repeated taps do not stack duplicates.
                    try {
                        for (TextView bouquetView : videoActivity.textViews) {
                            bouquetLayout.removeView(bouquetView);
                        }
                        videoActivity.textViews.clear();
                    } catch (Exception e) {}

                    // Adds one label per bouquet, bold for the current one; tapping a label
                    // filters the list.
                    for (ServiceList bouquet : AppSettings.getInstanceWithContext(videoActivity).getBouquets()) {
                        TextView bouquetView = new TextView(videoActivity);
                        bouquetView.setText(bouquet.getChannelName());
                        bouquetView.setTextColor(videoActivity.getResources().getColor(R.color.white));
                        bouquetView.setMaxLines(1);
                        bouquetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                        if (bouquet.getChannelName().equals(PlayerVideoActivity.currentBouquetRef)) {
                            bouquetView.setTypeface(null, Typeface.BOLD);
                        }
                        bouquetView.setOnClickListener(new ChannelFilterClickListener(videoActivity, bouquetView, channelList));
                        bouquetView.setPadding(0, 0, AppSettings.dpToPx(10), 0);
                        bouquetLayout.addView(bouquetView);
                        videoActivity.textViews.add(bouquetView);
                    }
                    bouquetLayout.getChildCount();
                } catch (Exception e) {}
            }
        });

        ImageButton recordButton = (ImageButton) findViewById(R.id.imageButtonRecord);
        if (recordButton != null) {
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerVideoActivity videoActivity = (PlayerVideoActivity) PlayerBaseActivity.this;
                    // Users without premium get the purchase dialog instead of the quick timer.
                    if (!AdManager.getInstance().isPremium()) {
                        PremiumDialog buyDialog = new PremiumDialog();
                        buyDialog.hostActivity = videoActivity;
                        try {
                            buyDialog.show(videoActivity.getFragmentManager(), "fragment_buy_dialog");
                        } catch (Exception e) {}
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(videoActivity);
                        View dialogView = videoActivity.getLayoutInflater().inflate(R.layout.fragment_dialog_quicktimer, null);
                        builder.setView(dialogView);

                        EditText titleText = (EditText) dialogView.findViewById(R.id.editTextTimerTitle);
                        Program program = PlayerVideoActivity.currentEvent;
                        // Prefills the timer title from the current event when that event has a
                        // non-empty title.
                        if (program != null && program.getTitle() != null && PlayerVideoActivity.currentEvent.getTitle().length() > 0) {
                            titleText.setText(PlayerVideoActivity.currentEvent.getTitle());
                        }

                        videoActivity.nowTimeView = (TextView) dialogView.findViewById(R.id.textViewEndTime);
                        videoActivity.nowTimeView.setOnClickListener(new EndTimeClickListener(videoActivity));
                        videoActivity.nextTimeView = (TextView) dialogView.findViewById(R.id.textViewEndDate);
                        videoActivity.nextTimeView.setOnClickListener(new EndDateClickListener(videoActivity));

                        // The default timer end is five minutes past the event's end, so 21:30
                        // becomes 21:35, or one hour from now when there is no event end.
                        // lastTimeDate holds this value, and the two labels below display it.
                        Program current = PlayerVideoActivity.currentEvent;
                        if (current != null && current.endTime != null) {
                            Calendar endCal = GregorianCalendar.getInstance();
                            endCal.setTime(PlayerVideoActivity.currentEvent.endTime);
                            endCal.add(Calendar.MINUTE, 5);
                            videoActivity.lastTimeDate = endCal.getTime();
                        } else {
                            Calendar endCal = GregorianCalendar.getInstance();
                            endCal.add(Calendar.HOUR, 1);
                            videoActivity.lastTimeDate = endCal.getTime();
                        }

                        videoActivity.nowTimeView.setText(DatabaseHelper.getTimeFormat().format(videoActivity.lastTimeDate) + " " + videoActivity.getString(R.string.oclock));
                        videoActivity.nextTimeView.setText(DatabaseHelper.getDateFormatDotted().format(videoActivity.lastTimeDate));

                        builder.setTitle(R.string.quick_timer_title);
                        builder.setMessage(R.string.quick_timer_msg);
                        builder.setPositiveButton(R.string.rc_record, new AddTimerClickListener(videoActivity, titleText));
                        builder.setNegativeButton(R.string.cancel, EmptyDialogClickListener.instance);
                        Dialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {}
                    }
                }
            });
        }

        ImageButton recordStopButton = (ImageButton) findViewById(R.id.imageButtonRecordStop);
        if (recordStopButton != null) {
            recordStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation before DeleteTimerClickListener acts; choosing No just
                    // closes the dialog.
                    PlayerVideoActivity videoActivity = (PlayerVideoActivity) PlayerBaseActivity.this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(videoActivity, AppSettings.getInstanceWithContext(videoActivity).getAlertDialogTheme());
                    builder.setTitle(R.string.timer_stop_title);
                    builder.setMessage(R.string.timer_stop_msg);
                    builder.setPositiveButton(R.string.yes, new DeleteTimerClickListener(videoActivity));
                    builder.setNegativeButton(R.string.no, null);
                    Dialog dialog = builder.create();
                    try {
                        dialog.show();
                    } catch (Exception e) {}
                }
            });
        }

        initBouquetList();

        ((ImageView) findViewById(R.id.imageInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the info panel. Opening it fills in the description, clears the other
                // overlays while leaving the top bar visible, and holds the controls open.
                if (getInfoView().getVisibility() == View.VISIBLE) {
                    hideInfoPanel();
                } else {
                    getInfoView().setVisibility(View.VISIBLE);
                    TextView descriptionView = (TextView) findViewById(R.id.textViewDetailsDescription);
                    descriptionView.setText(description);
                    hideOverlays(false);
                    hideButtonBars();
                    showTopMenuBar();
                    descriptionView.setOnClickListener(new ControlsHideOnClick(PlayerBaseActivity.this, descriptionView));
                    keepControlsShown = true;
                }
            }
        });

        ((ImageView) findViewById(R.id.imageLock)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lock bar is set visible both before and after hideOverlays, because
                // hideOverlays hides it when not casting; the second call shows it again. The
                // orientation is then frozen and the countdown started.
                findViewById(R.id.menubar_top_lock).setVisibility(View.VISIBLE);
                hideOverlays(false);
                hideButtonBars();
                locked = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                findViewById(R.id.menubar_top_lock).setVisibility(View.VISIBLE);
                startAutoHide();
            }
        });

        ((ImageButton) findViewById(R.id.imageButtonUnlock)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Unlocking needs a long press. It restores the orientation from the orientation
                // preference, whose default "-1" means full sensor.
                findViewById(R.id.menubar_top_lock).setVisibility(View.GONE);
                locked = false;
                showLockedControls();
                applyOrientation(ProfilePreferences.initialize(getApplicationContext()).getStringPref("orientation", "-1"));
                return true;
            }
        });

        ((ImageButton) findViewById(R.id.imageButtonSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the settings panel hides all other controls and sets up three dials:
                // brightness 0 to 10, defaulting to 5 when the level is negative; volume 0 to 15,
                // defaulting to 0; and audio delay as an index into the delay list. Pressing the
                // button again closes the panel.
                if (getSettingsLayout().getVisibility() != View.VISIBLE) {
                    updateSettingsOrientation();
                    getSettingsLayout().setVisibility(View.VISIBLE);
                    hideOverlays(false);
                    hideButtonBars();
                    hideTopMenuBar();
                    findViewById(R.id.buttonSettingsClose).setOnClickListener(new ToggleClick(PlayerBaseActivity.this));

                    Croller brightnessCroller = (Croller) findViewById(R.id.crollerBrightness);
                    Croller volumeCroller = (Croller) findViewById(R.id.crollerVolume);
                    Croller delayCroller = (Croller) findViewById(R.id.crollerAudioDelay);

                    brightnessCroller.setMin(0);
                    brightnessCroller.setMax(10);
                    if (getBrightnessLevel() >= 0) {
                        brightnessCroller.setProgress(getBrightnessLevel());
                    } else {
                        brightnessCroller.setProgress(5);
                    }
                    brightnessCroller.setLabel(getString(R.string.stg_brightness) + " (" + brightnessCroller.getProgress() + ")");

                    volumeCroller.setMin(0);
                    volumeCroller.setMax(15);
                    if (getVolumeLevel() >= 0) {
                        volumeCroller.setProgress(getVolumeLevel());
                    } else {
                        volumeCroller.setProgress(0);
                    }
                    volumeCroller.setLabel(getString(R.string.stg_volume) + " (" + volumeCroller.getProgress() + ")");

                    delayCroller.setMin(0);
                    // With min 0 and max equal to the list size, the delay dial has one more
                    // position than the list has entries.
                    delayCroller.setMax(((ArrayList<Integer>) AppSettings.getInstanceWithContext(PlayerBaseActivity.this).getAudioDelays()).size());

                    // The player delay is in microseconds, as libVLC keeps it, and becomes
                    // milliseconds, the unit of getAudioDelays. Example: 1500000 gives 1500.
                    long delaySeconds = player.getDuration2() / 1000;
                    ArrayList<Integer> delays = (ArrayList<Integer>) AppSettings.getInstanceWithContext(PlayerBaseActivity.this).getAudioDelays();
                    Iterator<Integer> iterator = delays.iterator();
                    int delayIndex = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            AppSettings.log("Delay not found: " + delaySeconds, false, false, false);
                            // A delay not found in the list selects the middle index; for example,
                            // 21 entries give index 10.
                            delayIndex = delays.size() / 2;
                            break;
                        }
                        if (iterator.next().equals((int) delaySeconds)) {
                            break;
                        }
                        delayIndex++;
                    }
                    delayCroller.setProgress(delayIndex);
                    delayCroller.setLabel(getString(R.string.stg_delay) + " (" + formatDelay(delayCroller.getProgress()) + ")");
                    delayCroller.setIsContinuous(true);

                    brightnessCroller.setOnProgressChangedListener(new BrightnessSeekListener(PlayerBaseActivity.this, brightnessCroller));
                    volumeCroller.setOnProgressChangedListener(new VolumeSeekListener(PlayerBaseActivity.this, volumeCroller));
                    delayCroller.setOnProgressChangedListener(new AudioDelaySeekListener(PlayerBaseActivity.this, delayCroller));

                    getSettingsLayout().bringToFront();
                    keepControlsShown = true;
                    return;
                }
                hideSettingsPanel();
            }
        });

        ((ImageButton) findViewById(R.id.imageButtonPiP)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With cast available, the button opens the cast controls when casting, or
                // otherwise a route chooser built from the merged selector. Without cast, it
                // starts picture-in-picture playback.
                if (isCastAvailable()) {
                    PlayerVideoActivity videoActivity = (PlayerVideoActivity) PlayerBaseActivity.this;
                    if (videoActivity.isCasting()) {
                        CastControlDialog castDialog = new CastControlDialog(videoActivity, AppSettings.getInstanceWithContext(videoActivity).getAlertDialogTheme());
                        castDialog.setVolumeControlEnabled(false);
                        try {
                            castDialog.show();
                        } catch (Exception e) {}
                    } else {
                        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(videoActivity);
                        dialog.setRouteSelector(CastDiscoveryManager.getInstance(videoActivity, videoActivity).castContext.getMergedSelector());
                        try {
                            dialog.show();
                        } catch (Exception e) {}
                    }
                } else {
                    playInBackground(false);
                }
            }
        });

        // These flag arrays live as long as the activity and are shared by the track menu's expand
        // and dismiss listeners.
        boolean[] audioDefaultChecked = {false};
        boolean[] subtitleDefaultChecked = {false};
        ImageButton tracksButton = (ImageButton) findViewById(R.id.imageButtonTracks);
        tracksButton.setOnClickListener(new TrackMenuClickListener(this, tracksButton, audioDefaultChecked, subtitleDefaultChecked));

        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label. With a known duration, progress counts seconds
                // and is set on the shared calendar, whose SECOND field rolls over, so 3725 shows
                // 01:02:05. With bufferSeconds 0, progress is a percent.
                if (fromUser) {
                    seekPosition = progress;
                    if (bufferSeconds > 0 && player != null) {
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, progress);
                        findViewById(R.id.progressTime).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.progressTime)).setText(dft2.format(cal.getTime()));
                        ((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText(dft2.format(cal.getTime()));
                    } else if (bufferSeconds == 0 && player != null) {
                        String percent = progress + "%";
                        ((TextView) findViewById(R.id.progressTime)).setText(percent);
                        ((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText(percent);
                    }
                }
            }

            // Dragging clears the label, hides the button bar so the label stays visible, and
            // holds the controls open.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AppSettings.log("Start seekbar touch", false, false, false);
                ((TextView) findViewById(R.id.progressTime)).setText("");
                findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
                findViewById(R.id.progressTime).setVisibility(View.VISIBLE);
                findViewById(R.id.progressTime).bringToFront();
                keepControlsShown = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Release applies the choice. In percent mode the progress goes to setVolume as a
                // 0 to 1 fraction, so 50 becomes 0.5; otherwise seekToPosition gets the chosen
                // second. The bars are then redrawn and the countdown restarted.
                if (player != null) {
                    if (bufferSeconds == 0) {
                        player.setVolume(seekPosition / 100.0f);
                    } else {
                        AppSettings.log("Setting position " + seekPosition, false, false, false);
                        player.seekToPosition(seekPosition);
                    }
                }
                findViewById(R.id.progressTime).setVisibility(View.GONE);
                keepControlsShown = false;
                updateSeekBar();
                restartAutoHide();
                if (isCasting()) {
                    updatePlayPauseButtons();
                }
            }
        });

        findViewById(R.id.progressTime).setVisibility(View.GONE);
        // Playback starts last, after every control has been wired.
        startPlayback(getMediaItem());

        // Stores an SDK_brand_platform string, built from two system properties, under the
        // hardware_device preference.
        String brand = HwDecoderDetector.getSystemProperty("ro.product.brand");
        String platform = HwDecoderDetector.getSystemProperty("ro.board.platform");
        String device = Build.VERSION.SDK_INT + "_" + brand + "_" + platform;
        ProfilePreferences.initialize(getApplicationContext()).setStringPref("hardware_device", device);
    }

    /**
     * Handles the touches the gesture detector does not consume and always reports the event as
     * handled. Touches are ignored while the settings panel is open.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!detector.onTouchEvent(event)) {
            if (isSettingsVisible()) {
                // Ignore ongoing swipe in settings layout
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }

                if (MotionEvent.ACTION_MOVE == event.getAction() && !locked) {

                    // A horizontal move of more than 100 px from the down point marks a horizontal
                    // gesture, which blocks the vertical handling below.
                    boolean horizontalHint = Math.abs(event.getX() - downX) > 100;

                    int topOffset = AppSettings.dpToPx(150);
                    int leftOffset = AppSettings.dpToPx(50);

                    ProfilePreferences prefs = ProfilePreferences.initialize(this);
                    int volume_max = 15;

                    // Audio boost doubles the volume scale to 30 steps for the indicator.
                    if (prefs.getPrefs().getBoolean(prefs.resolveKey("audio_boost"), false)) {
                        volume_max = 30;
                    }

                    // Only moves away from the edges count: 150 dp inside the top and bottom of
                    // getCurrentIndex(), and 50 dp inside the sides of getDuration().
                    if (event.getY() > topOffset && event.getX() > leftOffset &&
                            event.getY() < getCurrentIndex() - topOffset && event.getX() < getDuration() - leftOffset) {

                        if ((Math.abs(event.getY() - downY) > 30) && !horizontalHint && !isCasting()) {
                            int max = getCurrentIndex() - AppSettings.dpToPx(50);

                            // Modes 1 to 4 need swiping to be set first, so the first qualifying
                            // move only shows the indicators and hides the controls; adjustments
                            // start on the next move. Mode -1 toggles playback on every step.
                            if ("-1".equals(swipeMode) || "0".equals(swipeMode) || swiping) {
                                // Moving the finger up raises the value, and moving it down lowers
                                // it. The half of the screen the down point lies in picks the
                                // target: mode 1 puts volume left and brightness right, mode 2 the
                                // reverse, mode 3 volume on both halves and mode 4 brightness on
                                // both.
                                if (downY > event.getY()) {
                                    downY = event.getY();
                                    if (downX < getDuration() / 2.0f) {
                                        if ("-1".equals(swipeMode)) {
                                            togglePlayback();
                                        } else if ("1".equals(swipeMode) || "3".equals(swipeMode)) {
                                            adjustVolume(1);
                                        } else if ("2".equals(swipeMode) || "4".equals(swipeMode)) {
                                            adjustBrightness(0.05f);
                                        }
                                    } else {
                                        if ("-1".equals(swipeMode)) {
                                            togglePlayback();
                                        } else if ("1".equals(swipeMode) || "4".equals(swipeMode)) {
                                            adjustBrightness(0.05f);
                                        } else if ("2".equals(swipeMode) || "3".equals(swipeMode)) {
                                            adjustVolume(1);
                                        }
                                    }
                                } else {
                                    downY = event.getY();
                                    if (downX < getDuration() / 2.0f) {
                                        if ("-1".equals(swipeMode)) {
                                            togglePlayback();
                                        } else if ("1".equals(swipeMode) || "3".equals(swipeMode)) {
                                            adjustVolume(-1);
                                        } else if ("2".equals(swipeMode) || "4".equals(swipeMode)) {
                                            adjustBrightness(-0.05f);
                                        }
                                    } else {
                                        if ("-1".equals(swipeMode)) {
                                            togglePlayback();
                                        } else if ("1".equals(swipeMode) || "4".equals(swipeMode)) {
                                            adjustBrightness(-0.05f);
                                        } else if ("2".equals(swipeMode) || "3".equals(swipeMode)) {
                                            adjustVolume(-1);
                                        }
                                    }
                                }

                                // The indicator's top margin shrinks as the level rises. With max
                                // 1000 and 15 steps, step is 66, and level 10 gives a margin of
                                // 330.
                                if (leftSwipeView != null) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftSwipeView.getLayoutParams();
                                    int step = (max) / volume_max;
                                    int offset = step * (volume_max - getVolumeLevel());
                                    params.topMargin = offset;
                                    leftSwipeView.setLayoutParams(params);
                                }

                                // Brightness uses ten steps: max 1000 gives a step of 100, and
                                // level 6 gives a margin of 400.
                                if (rightSwipeView != null) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightSwipeView.getLayoutParams();
                                    int step = (int) ((max) / 10f);
                                    int offset = step * (10 - getBrightnessLevel());
                                    params.topMargin = offset;
                                    rightSwipeView.setLayoutParams(params);
                                }
                            } else {
                                swiping = true;
                                if (leftSwipeView != null) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftSwipeView.getLayoutParams();
                                    int step = (max) / volume_max;
                                    int offset = step * (volume_max - getVolumeLevel());
                                    params.topMargin = offset;
                                    leftSwipeView.setLayoutParams(params);
                                }

                                if (rightSwipeView != null) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightSwipeView.getLayoutParams();
                                    int step = (int) ((max) / 10f);
                                    int offset = step * (10 - getBrightnessLevel());
                                    params.topMargin = offset;
                                    rightSwipeView.setLayoutParams(params);
                                }

                                findViewById(R.id.swipecontrols).setVisibility(View.VISIBLE);

                                // Hide all controls
                                hideOverlays(false);
                            }
                        }
                    }
                }

                // Release closes the topmost layer: the channel list, else the info panel together
                // with the top bar, else the visible controls. With nothing shown, it either ends
                // a swipe by hiding the indicators or, for a plain tap, refreshes the bars and
                // shows the controls.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (findViewById(R.id.chanelListLayout).getVisibility() == View.VISIBLE) {
                        hideChannelList();
                    } else if (getInfoView().getVisibility() == View.VISIBLE) {
                        hideInfoPanel();
                        hideTopMenuBar();
                    } else if (controlsVisible) {
                        hideOverlays(false);
                    } else {
                        if (swiping) {
                            swiping = false;
                            findViewById(R.id.swipecontrols).setVisibility(View.GONE);
                            findViewById(R.id.progressTime).setVisibility(View.GONE);

                        } else {
                            updateSeekBar();
                            showLockedControls();
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Steps the volume up or down by one; any other value leaves the level unchanged but still
     * shows the label. Range limits are left to setVolumeLevel, and errors are swallowed.
     */
    public final void adjustVolume(int value) {
        try {
            int volLevel = getVolumeLevel();

            if (value == 1) {
                volLevel++;
            } else if (value == -1) {
                volLevel--;
            }

            setVolumeLevel(volLevel);

            TextView cText = (TextView) this.findViewById(R.id.progressTime);
            cText.setVisibility(View.VISIBLE);
            cText.bringToFront();
            cText.setText("VOL " + this.getVolumeLevel());
        } catch (Exception e) {
        }
    }

    /**
     * Maps the stored orientation code. "-1" and "AUTO" both follow the full sensor, and unknown
     * codes leave the orientation as it is.
     */
    public void applyOrientation(String orientation) {
        if ("-1".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if ("H".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("V".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("S".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else if ("AUTO".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Assigns the indicator views so that leftSwipeView always shows volume and rightSwipeView
     * brightness, whichever side each sits on; onTouchEvent relies on this. Modes 3 and 4 use a
     * single indicator on the left and hide the right layout. Other modes keep the views assigned
     * earlier.
     */
    public void applySwipeMode(String swipe) {

        swipeMode = swipe;
        findViewById(R.id.swipe_layout_right).setVisibility(View.VISIBLE);
        if ("1".equals(swipeMode)) {
            leftSwipeView = findViewById(R.id.swipe_left);
            rightSwipeView = findViewById(R.id.swipe_right);

            ((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_volume));
            ((TextView) findViewById(R.id.swipe_right_text)).setText(getString(R.string.stg_brightness));
        } else if ("2".equals(swipeMode)) {
            leftSwipeView = findViewById(R.id.swipe_right);
            rightSwipeView = findViewById(R.id.swipe_left);

            ((TextView) findViewById(R.id.swipe_right_text)).setText(getString(R.string.stg_volume));
            ((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_brightness));
        } else if ("3".equals(swipeMode)) {
            leftSwipeView = findViewById(R.id.swipe_left);
            rightSwipeView = null;
            findViewById(R.id.swipe_layout_right).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_volume));
        } else if ("4".equals(swipeMode)) {
            leftSwipeView = null;
            rightSwipeView = findViewById(R.id.swipe_left);
            findViewById(R.id.swipe_layout_right).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_brightness));
        }
    }

    /**
     * Sets the played label. When bufferSeconds is 0 and the player reports a timestamp, that
     * timestamp becomes the duration and the player's seekOffset. The position from getState is
     * set as seconds on a midnight calendar, so 3725 shows 01:02:05. Without a duration, the label
     * shows percent instead.
     */
    public void updateTimeLabels() {

        Calendar curCal = GregorianCalendar.getInstance();
        curCal.set(Calendar.HOUR_OF_DAY, 0);
        curCal.set(Calendar.MINUTE, 0);

        if (bufferSeconds == 0 && this.player.getTimestamp() != 0) {
            bufferSeconds = (int)this.player.getTimestamp();
            this.player.seekOffset = bufferSeconds;
            AppSettings.log("Fallback duration: " + bufferSeconds, false, false, false);
        }

        curCal.set(Calendar.SECOND, player.getState());

        if (bufferSeconds == 0) {
            TextView tvPlayedTime = (TextView) findViewById(R.id.textViewSeekTimePlayed);
            tvPlayedTime.setText(((int)(player.getPosition() * 100)) + "%");
        } else {
            TextView tvPlayedTime = (TextView) findViewById(R.id.textViewSeekTimePlayed);
            tvPlayedTime.setText(dft2.format(curCal.getTime()));
        }
    }

    /**
     * Shows the loading spinner in place of a menu.
     */
    @Override
    public void showMenu() {
        findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
    }

    /**
     * Lays the dials side by side in landscape and stacks them in portrait.
     */
    public void updateSettingsOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout) getSettingsLayout()).setOrientation(LinearLayout.HORIZONTAL);
        } else {
            ((LinearLayout) getSettingsLayout()).setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * The countdown is cancelled before the player is released, so the task stops polling the
     * player.
     */
    @Override
    public void onDestroy() {
        AppSettings.log("Videoplayer onDestroy()", false, false, false);

        if (hideTask != null) {
            hideTask.cancel(true);
            hideTask = null;
        }

        player.stopAndRelease(true, false, true);
        super.onDestroy();
    }

    /**
     * Leaving the screen stops and releases the player and finishes the activity. The exceptions
     * are casting and, from Android N, multi-window mode, where playback goes on.
     */
    @Override
    public void onPause() {
        AppSettings.log("Videoplayer onPause()", false, false, false);

        if (hideTask != null) {
            hideTask.cancel(true);
            hideTask = null;
        }

        if (!this.isCasting() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !this.isInMultiWindowMode())) {
            player.stopAndRelease(true, false, false);
            finish();
            super.onPause();
        } else {
            super.onPause();
        }
    }

    /**
     * Toggles the lock bar. Hiding it stops the countdown; showing it starts a countdown so the
     * bar disappears again.
     */
    public void toggleLock() {
        if (findViewById(R.id.menubar_top_lock).getVisibility() == View.VISIBLE) {
            findViewById(R.id.menubar_top_lock).setVisibility(View.GONE);

            if (hideTask != null) {
                hideTask.cancel(true);
                hideTask = null;
            }
        } else {
            findViewById(R.id.menubar_top_lock).setVisibility(View.VISIBLE);

            startAutoHide();
        }
    }

    /**
     * From Android P on, reads the cutout from the root insets, which can be null before the
     * window is attached, so failures are swallowed. Margins are adjusted only when some inset is
     * non-zero. This runs on attach and on every configuration change.
     */
    public void updateDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

                if (displayCutout != null && (displayCutout.getSafeInsetLeft() != 0 || displayCutout.getSafeInsetRight() != 0 ||
                        displayCutout.getSafeInsetTop() != 0 || displayCutout.getSafeInsetBottom() != 0)) {
                    adjustCutoutMargins();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Moves the service buttons clear of a cutout. The margin is how far the display width, after
     * cutout insets, exceeds the value getDuration returns; for example, 2400 against 2280 gives
     * 120. In multi-window mode the margin is 0.
     */
    public final void adjustCutoutMargins() {
        // Adjust layout margins for cutouts
        int width = getDuration();
        View mVideoView = (View) findViewById(R.id.player_surface_vlc);
        int videoWidth = AppSettings.getInstanceWithContext(this).getDisplayWidth(true, mVideoView, this);

        // Shrink video view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && displayCutout != null) {
            videoWidth = videoWidth - displayCutout.getSafeInsetRight() - displayCutout.getSafeInsetLeft() -
                    displayCutout.getSafeInsetTop() - displayCutout.getSafeInsetBottom();
        }

        // Reset in split screen mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInMultiWindowMode()) {
            videoWidth = width;
        }

        int rightMargin = 0;

        if (width < videoWidth) {
            rightMargin = videoWidth - width;
        }

        // Without a known rotation the margin goes to the next button
        boolean inverse = true;
        boolean inverse3 = false;

        // From N_MR1 on, the rotation decides the side: 90 degrees puts the margin right of the
        // next button, 270 puts it left of the previous button, and other rotations clear both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                int rotation = wm.getDefaultDisplay().getRotation();
                inverse = rotation == Surface.ROTATION_90;
                inverse3 = rotation == Surface.ROTATION_270;
            } catch (Exception e) {
            }
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButtonServiceNext);
        FrameLayout.LayoutParams paramsNext = (FrameLayout.LayoutParams) nextButton.getLayoutParams();
        ImageButton prevButton = (ImageButton) findViewById(R.id.imageButtonServicePrev);
        FrameLayout.LayoutParams paramsPrev = (FrameLayout.LayoutParams) prevButton.getLayoutParams();

        if (inverse) {
            paramsNext.rightMargin = rightMargin;
            paramsPrev.leftMargin = 0;
        } else if (inverse3) {
            paramsPrev.leftMargin = rightMargin;
            paramsNext.rightMargin = 0;
        } else {
            paramsNext.rightMargin = 0;
            paramsPrev.leftMargin = 0;
        }

        nextButton.invalidate();
        prevButton.invalidate();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplayCutout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateDisplayCutout();
    }

    /**
     * Handles horizontal flings longer than 100 px and faster than 100 px/s: a right fling calls
     * pausePlayback and a left fling calls stopPlayback on PlayerVideoActivity. Nothing is called
     * when there is no current event, the event is a separator or the screen is locked, yet such a
     * fling still returns true and is consumed.
     */
    public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            PlayerVideoActivity pva = (PlayerVideoActivity) PlayerBaseActivity.this;
                            Program program = PlayerVideoActivity.currentEvent;
                            if (program != null && !Program.isSeparator(program.getServiceRef(), program.getServiceName()) && !pva.locked) {
                                AppSettings.log("RIGHT - Prev channel", false, false, false);
                                pva.pausePlayback();
                            }
                        } else {
                            PlayerVideoActivity pva = (PlayerVideoActivity) PlayerBaseActivity.this;
                            Program program = PlayerVideoActivity.currentEvent;
                            if (program != null && !Program.isSeparator(program.getServiceRef(), program.getServiceName()) && !pva.locked) {
                                AppSettings.log("LEFT - Next channel", false, false, false);
                                pva.stopPlayback();
                            }
                        }
                        result = true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Updates the play/pause icon, treating a missing player or casting as playing, and shows the
     * five skip buttons that setNowPlaying hid. With isLive set, the skip bar is raised. Otherwise
     * the service bar shows only with a service list, the settings panel closed and no swipe in
     * progress.
     */
    public final void updatePlayPauseButtons() {
        boolean isPlaying = true;
        if (this.player != null) {
            isPlaying = player.isPlaying();
        }

        boolean casting = this.isCasting();

        ImageButton next = (ImageButton) findViewById(R.id.imageButtonPlayPause);

        if (isPlaying || casting) {
            next.setImageDrawable(getDrawableCompat(R.drawable.ic_pause));
        } else {
            next.setImageDrawable(getDrawableCompat(R.drawable.ic_play_arrow));
        }

        findViewById(R.id.imageButtonPlayPause).setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonPrev).setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonNext).setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonPrev10).setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonNext10).setVisibility(View.VISIBLE);

        if (this.isLive) {
            findViewById(R.id.buttonBarLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);

            findViewById(R.id.progressTime).bringToFront();
            findViewById(R.id.buttonBarLayout).bringToFront();

            if (!this.isCasting() && !this.swiping) {
                findViewById(R.id.progressTime).setVisibility(View.GONE);
                AppSettings.dpToPx(50);
                onOverlayShown();
            } else {
                findViewById(R.id.progressTime).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);

            if (hasServiceList() && !isSettingsVisible() && !swiping) {
                findViewById(R.id.buttonBarLayoutServices).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background countdown that hides the controls. It ticks every 500 ms, so 7000 ms gives 14
     * ticks, and it keeps ticking while a player exists and is not playing. With isLive set, each
     * tick posts a DeferredHideRunnable. cancel(true) interrupts the sleep and, as with any
     * cancelled AsyncTask, onPostExecute is skipped, so no hide happens.
     */
    public static class HideControlsTask extends AsyncTask<Void, Void, Void> {
        public final PlayerBaseActivity activity;
        public int remainingMillis;

        public HideControlsTask(PlayerBaseActivity a, int time) {
            AppSettings.log("AsyncTask: WaitAsyncTask START", false, false, false);
            activity = a;
            remainingMillis = time;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (remainingMillis > 0 || (activity.player != null && !activity.player.isPlaying())) {
                    Thread.sleep(500);
                    remainingMillis = remainingMillis - 500;

                    if (activity.isLive) {
                        activity.runOnUiThread(new DeferredHideRunnable(this));
                    }
                }
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * On normal completion, clears the activity's reference to the task and posts
         * ControlsAutoHideTask on the UI thread.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                AppSettings.log("AsyncTask: WaitAsyncTask STOP", false, false, false);

                if (activity.hideTask != null) {
                    activity.hideTask.cancel(true);
                }

                activity.hideTask = null;
                activity.runOnUiThread(new ControlsAutoHideTask(activity));
            } catch (Exception e) {}
        }
    }
}
