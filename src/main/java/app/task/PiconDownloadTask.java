/*
 * Describes a picon download for either a whole bouquet or a single channel and reports the
 * outcome. The bouquet constructors take the bouquet's shown items as the channel list. The
 * channel constructor builds a one-element list and leaves bouquet null. On execute, the shared
 * running flag is cleared and a success or failure event fires. The event's payload is the bouquet
 * when one is set, otherwise the channel.
 */
package app.task;

import android.app.Activity;

import app.data.EpgItem;
import app.data.ServiceList;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class PiconDownloadTask extends Task {

    /**
     * Shared by all instances and cleared in execute whatever the outcome.
     */
    public static boolean piconRunning = false;
    public final List<EpgItem> channels;
    public ServiceList bouquet = null;
    public EpgItem channel;
    public boolean reloadAll;
    /**
     * Loads the light picons of the picon server and stores them under the "_DARK" key.
     */
    public boolean darkVariant;

    public List<EpgItem> getChannels() {
        return channels;
    }
    public boolean getReloadAll() {
        return reloadAll;
    }
    public boolean isDarkVariant() {
        return darkVariant;
    }
    public PiconDownloadTask(String name, Priority priority, ServiceList bouquet) {
        super(name, priority);
        // The bouquet must be non-null, since its shown items are read right away.
        this.channels = bouquet.getShownItems();
        this.bouquet = bouquet;
    }

    @Override
    public void execute(Activity l) {
        piconRunning = false;
        if (this.isSuccessful()) {
            AppSettings.getInstanceWithContext(l).firePropertyChange("PICON_DOWNLOADED", this.bouquet == null ? channel : this.bouquet);
        } else {
            AppSettings.getInstanceWithContext(l).firePropertyChange("PICON_DOWNLOADED_FAILED", this.bouquet == null ? channel : this.bouquet);
        }
    }

    public PiconDownloadTask(String name, Priority priority, ServiceList bouquet, boolean reloadAll) {
        super(name, priority);
        this.channels = bouquet.getShownItems();
        this.bouquet = bouquet;
        this.reloadAll = reloadAll;
    }

    public PiconDownloadTask(String name, Priority priority, EpgItem channel) {
        super(name, priority);
        this.channels = new ArrayList<>();
        this.channel = channel;
        // The channel is added even when null, so the list always has exactly one entry.
        this.channels.add(channel);
    }

}
