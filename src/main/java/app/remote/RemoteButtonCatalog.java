/*
 * Builds the ordered list of remote-control commands that RemoteControlAdapter walks to wire its
 * on-screen buttons. Each entry pairs a label with a key code string and three integer resource
 * positions, where 0 means the button has none. Named buttons take their labels from string
 * resources and digits use literal text. The order of the add calls carries through to the order
 * of the adapter's items.
 */
package app.remote;

import android.content.Context;
import android.content.res.Resources;

import de.zenrotec.tvh.player.R;

import app.data.Reminder;

import java.util.ArrayList;
import java.util.List;

// Remote control buttons with their key codes, theme attributes, view ids and drawables
public class RemoteButtonCatalog {
    /**
     * Filled completely in the constructor and never cleared here, so callers read it in insertion
     * order. The reference is final, but the list itself is mutable and exposed.
     */
    public final List<Reminder> buttons = new ArrayList<>();

    /**
     * Needs a Context only to resolve label strings. They are read once here, so labels follow the
     * resources' locale at construction time and do not update later.
     */
    public RemoteButtonCatalog(Context context) {
        Resources r = context.getResources();

        // Key codes are passed as decimal strings, not ints. The four colour buttons pass 0 in the
        // third position and carry only a view id and a drawable.
        buttons.add(new Reminder(r.getString(R.string.rc_red),        "398", 0,                              R.id.imageButtonRCRed,      R.drawable.card_red));
        buttons.add(new Reminder(r.getString(R.string.rc_green),      "399", 0,                              R.id.imageButtonRCGreen,    R.drawable.card_green));
        buttons.add(new Reminder(r.getString(R.string.rc_yellow),     "400", 0,                              R.id.imageButtonRCYellow,   R.drawable.card_yellow));
        buttons.add(new Reminder(r.getString(R.string.rc_blue),       "401", 0,                              R.id.imageButtonRCBlue,     R.drawable.card_blue));
        // Transport and navigation entries carry a theme attribute, so their third argument is
        // nonzero. Entries such as menu and info below pass 0 there.
        buttons.add(new Reminder(r.getString(R.string.rc_rewind),     "165", R.attr.remote_button_rewind,   R.id.imageButtonRCRewind,   R.drawable.ic_fast_rewind_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_forward),    "163", R.attr.remote_button_forward,  R.id.imageButtonRCForw,     R.drawable.ic_fast_forward_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_play),       "164", R.attr.remote_button_play,     R.id.imageButtonRCPlay,     R.drawable.ic_play_arrow_white_48dp));
        // Pause is the only entry with 0 in the view-id position, and the adapter skips a zero
        // view id, so no on-screen button is wired for it.
        buttons.add(new Reminder(r.getString(R.string.rc_pause),      "119", R.attr.remote_button_pause,    0,                        R.drawable.ic_pause_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_stop),       "128", R.attr.remote_button_stop,     R.id.imageButtonRCStop,     R.drawable.ic_stop_white_48dp));
        // Menu has no drawable; the adapter gives its button a rendered text bitmap instead.
        buttons.add(new Reminder(r.getString(R.string.rc_menu),       "139", 0,                              R.id.imageButtonRCMenu,     0));
        buttons.add(new Reminder(r.getString(R.string.rc_info),       "358", 0,                              R.id.imageButtonRCInfo,     0));
        buttons.add(new Reminder(r.getString(R.string.rc_up),         "103", R.attr.remote_button_up,       R.id.imageButtonRCTop,      R.drawable.ic_keyboard_arrow_up_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_left),       "105", R.attr.remote_button_left,     R.id.imageButtonRCLeft,     R.drawable.ic_keyboard_arrow_left_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_right),      "106", R.attr.remote_button_right,    R.id.imageButtonRCRight,    R.drawable.ic_keyboard_arrow_right_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_down),       "108", R.attr.remote_button_down,     R.id.imageButtonRCDown,     R.drawable.ic_keyboard_arrow_down_white_48dp));
        // OK has a theme attribute but no drawable, so its image is the text bitmap the adapter
        // renders.
        buttons.add(new Reminder(r.getString(R.string.rc_ok),         "352", R.attr.remote_button_ok,       R.id.imageButtonRCOK,       0));
        buttons.add(new Reminder(r.getString(R.string.rc_help),       "138", 0,                              R.id.imageButtonRCHelp,     0));
        buttons.add(new Reminder(r.getString(R.string.rc_exit),       "174", 0,                              R.id.imageButtonRCExit,     0));
        buttons.add(new Reminder(r.getString(R.string.rc_bqup),       "402", R.attr.remote_button_bqup,     R.id.imageButtonRCBqUp,     R.drawable.ic_file_upload_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_bqdown),     "403", R.attr.remote_button_bqdown,   R.id.imageButtonRCBqDown,   R.drawable.ic_file_download_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_volup),      "115", R.attr.remote_button_louder,   R.id.imageButtonRCVolUp,    R.drawable.ic_volume_up_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_voldown),    "114", R.attr.remote_button_quieter,  R.id.imageButtonRCVolDown,  R.drawable.ic_volume_down_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_video),      "393", 0,                              R.id.imageButtonRCVideo,    0));
        buttons.add(new Reminder(r.getString(R.string.rc_audio),      "392", 0,                              R.id.imageButtonRCAudio,    0));
        buttons.add(new Reminder(r.getString(R.string.rc_prev),       "412", R.attr.remote_button_back,     R.id.imageButtonRCBack,     R.drawable.ic_skip_previous_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_next),       "407", R.attr.remote_button_next,     R.id.imageButtonRCSkip,     R.drawable.ic_skip_next_white_48dp));
        // Record has neither attribute nor drawable; the adapter draws its label in the recording
        // colour rather than the normal text colour.
        buttons.add(new Reminder(r.getString(R.string.rc_record),     "167", 0,                              R.id.imageButtonRCRecord,   0));
        buttons.add(new Reminder(r.getString(R.string.rc_mute),       "113", R.attr.remote_button_mute,     R.id.imageButtonRCMute,     R.drawable.ic_volume_off_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_power),      "116", R.attr.remote_button_power,    R.id.imageButtonRCPower,    R.drawable.ic_settings_power_white_48dp));
        buttons.add(new Reminder(r.getString(R.string.rc_tv),         "377", 0,                              R.id.imageButtonRCTV,       0));
        buttons.add(new Reminder(r.getString(R.string.rc_radio),      "385", 0,                              R.id.imageButtonRCRadio,    0));
        buttons.add(new Reminder(r.getString(R.string.rc_videotext),  "388", 0,                              R.id.imageButtonRCVideoText,0));

        // Digits
        buttons.add(new Reminder("0", "11", 0, R.id.imageButtonRC0, 0));
        // Digits use literal labels. For 1 to 9 the key code is the digit plus one ("1" gives "2",
        // "9" gives "10"), while 0 takes "11".
        buttons.add(new Reminder("1", "2",  0, R.id.imageButtonRC1, 0));
        buttons.add(new Reminder("2", "3",  0, R.id.imageButtonRC2, 0));
        buttons.add(new Reminder("3", "4",  0, R.id.imageButtonRC3, 0));
        buttons.add(new Reminder("4", "5",  0, R.id.imageButtonRC4, 0));
        buttons.add(new Reminder("5", "6",  0, R.id.imageButtonRC5, 0));
        buttons.add(new Reminder("6", "7",  0, R.id.imageButtonRC6, 0));
        buttons.add(new Reminder("7", "8",  0, R.id.imageButtonRC7, 0));
        buttons.add(new Reminder("8", "9",  0, R.id.imageButtonRC8, 0));
        // Digits have no attribute or drawable, so the adapter sizes them from buttonHeight alone
        // and gives them rendered text images.
        buttons.add(new Reminder("9", "10", 0, R.id.imageButtonRC9, 0));
    }
}
