/*
 * Switches the player's channel list to the bouquet named by the tapped filter label and marks
 * that label as the active one. The label text is both the bouquet lookup key and the value
 * compared against every filter label.
 */
package app.billing;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.enigma2.AppSettings;
import app.livetv.EpgNowNextAdapter;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

/**
 * Listener for the selection of the filter in the player
 */
public class ChannelFilterClickListener implements View.OnClickListener {
    public final TextView textView;
    public final PlayerVideoActivity activity;
    public final ListView listView;

    public ChannelFilterClickListener(PlayerVideoActivity activity, TextView textView, ListView listView) {
        this.activity = activity;
        this.textView = textView;
        this.listView = listView;
    }

    @Override
    public void onClick(final View v) {
        String currentEventName = textView.getText().toString();

        // The adapter gets a null cursor and empty from/to mappings, plus the bouquet found by the
        // label text.
        EpgNowNextAdapter entryAdapter = new EpgNowNextAdapter(activity, R.layout.listitem_channellist, null, new String[]{}, new int[]{}, 0, activity,
                activity, listView, AppSettings.getInstanceWithContext(activity).findBouquetByName(currentEventName), null, true, "ChannelList");

        listView.setAdapter(entryAdapter);

        // Every label whose text equals the tapped one turns bold and all others go back to
        // normal, so the previously chosen filter loses its highlight.
        for (TextView tv2 : activity.textViews) {
            if (currentEventName.equals(tv2.getText().toString())) {
                tv2.setTypeface(Typeface.create(tv2.getTypeface(), Typeface.BOLD));
            } else {
                tv2.setTypeface(Typeface.create(tv2.getTypeface(), Typeface.NORMAL));
            }
        }
    }
}
