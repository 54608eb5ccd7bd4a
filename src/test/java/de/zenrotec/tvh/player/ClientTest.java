/*
 * Exercises the receiver client that Enigma2Client.getInstance returns, checking that it is the
 * Tvheadend implementation and that each call maps the rule's receiver answers to the app's data
 * classes. Writing calls are checked by reading back through the client, or through the files
 * under the receiver's root. Two tests point the internal port at a closed port to force the
 * fallback path and the error message.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import app.autotimer.edit.SearchCriteria;
import app.billing.ProfilePreferences;
import app.data.EpgEvent;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.enigma2.Enigma2Client;
import app.enigma2.TvheadendProvider;
import app.timer.edit.TimerModel;

/** The receiver client as the Application installs it, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    @Rule
    public ReceiverRule rule = new ReceiverRule(true);

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every test goes through the singleton, so the instanceof check guards them all.
     */
    private Enigma2Client client() {
        Enigma2Client client = Enigma2Client.getInstance();
        assertTrue(client instanceof TvheadendProvider);
        return client;
    }

    private ServiceList favourites() {
        // Looks the bouquet up by groupName rather than position; the AssertionError names the
        // missing bouquet.
        for (ServiceList group : client().getBouquets(context, false)) {
            if ("Favourites".equals(group.groupName)) return group;
        }
        throw new AssertionError("no Favourites bouquet");
    }

    @Test
    public void bouquetsWithTheirServices() {
        assertEquals(3, client().getBouquets(context, false).size());
        ServiceList favourites = favourites();
        assertEquals(3, favourites.getShownItems().size());
        assertEquals("Das Erste HD", favourites.getShownItems().get(0).description);
        assertEquals("ch1", favourites.getShownItems().get(0).getServiceRef());
    }

    @Test
    public void epgOfOneChannelAndNowNext() {
        EpgItem first = favourites().getShownItems().get(0);
        List<Program> events = client().getEventList(first, false, false);
        assertEquals(3, events.size());
        assertEquals("Tagesschau extra", events.get(0).getChannelName());
        // The first event carries a linked program, which must be the one titled Tatort.
        assertEquals("Tatort", events.get(0).linkedProgram.getChannelName());

        List<Program> now = client().getNowNextEvents(favourites());
        assertEquals(3, now.size());
        assertEquals("heute", now.get(1).getChannelName());
    }

    @Test
    public void timerAddedListedDeleted() {
        // The second service's second event.
        Program sport = client().getEventList(favourites().getShownItems().get(1), false, false).get(1);
        assertEquals("Sportstudio", sport.getChannelName());
        assertTrue(client().saveTimer(sport, context, null, false, false));
        assertEquals(1, countTimers("Sportstudio"));
        assertTrue(client().deleteTimer(sport));
        assertEquals(0, countTimers("Sportstudio"));
    }

    private int countTimers(String title) {
        int n = 0;
        for (TimerModel timer : client().getTimers(false, false)) {
            // Counts only timers of that title whose priority field is 2, so other timers of the
            // same title are left out.
            if (title.equals(timer.title) && timer.priority == 2) n++;
        }
        return n;
    }

    @Test
    public void recordingsThenOneDeleted() {
        List<EpgEvent> movies = client().getMovies(null, false);
        // Two recordings, one per directory, in this order; deleting the first by file name leaves
        // one.
        assertEquals(2, movies.size());
        EpgEvent tatort = movies.get(0);
        assertEquals("Tatort", tatort.title);
        assertEquals("/media/hdd/movie", tatort.location);
        assertEquals("/media/hdd/movie/series", movies.get(1).location);
        assertTrue(client().deleteRecording(tatort.fileName));
        assertEquals(1, client().getMovies(null, false).size());
    }

    @Test
    public void autotimerListed() {
        // The no-argument getTimers lists autotimers, read back as SearchCriteria.
        List<?> autotimers = client().getTimers();
        assertEquals(1, autotimers.size());
        assertEquals("Tatort", ((SearchCriteria) autotimers.get(0)).channel);
    }

    @Test
    public void deviceInfo() {
        ServerInfo info = client().loadDeviceInfo();
        assertNotNull(info);
        assertEquals("19", info.ip);
    }

    @Test
    public void tagsChangedOverFtpAndRecordingCopiedOverSsh() throws Exception {
        String movie = "/media/hdd/movie/20240101 2015 - Das Erste HD - Tatort.ts";
        Path root = rule.receiver.getRoot();
        // Without an answer from the web API, the tags are written into the .meta file over FTP.
        ProfilePreferences.getInstance().setStringPref("edittext_port_internal", String.valueOf(freePort()));
        // The service reference is the recording's path behind a fixed prefix.
        assertTrue(client().updateMovie(movie, "1:0:0:0:0:0:0:0:0:0:" + movie, null, null, "Crime", true, false));
        // Line index 4 of the .meta file holds the tags: the existing Movie plus the new Crime.
        assertEquals("Movie Crime", Files.readAllLines(root.resolve(movie.substring(1) + ".meta")).get(4));

        // The copy is given the source size; both the recording and its .meta must appear in the
        // target directory.
        assertTrue(client().copyFile(movie, "/media/hdd/movie/series/", Files.size(root.resolve(movie.substring(1)))));
        assertTrue(Files.exists(root.resolve("media/hdd/movie/series/20240101 2015 - Das Erste HD - Tatort.ts")));
        assertTrue(Files.exists(root.resolve("media/hdd/movie/series/20240101 2015 - Das Erste HD - Tatort.ts.meta")));
    }

    @Test
    public void requestToAClosedPortSetsTheError() throws Exception {
        ProfilePreferences.getInstance().setStringPref("edittext_port_internal", String.valueOf(freePort()));
        assertNull(client().loadDeviceInfo());
        // lastMessage holds the exception's class and message joined by a space.
        assertEquals("class java.net.ConnectException Connection refused", client().lastMessage);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket closes on return, so nothing
        // listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
