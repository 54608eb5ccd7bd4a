/*
 * Covers the first start with its setup wizard, setting up from a receiver whose data has no
 * channel tags, and the drawer of the base MainActivity. The rule is built with false here, and on
 * first run the main activity finishes and starts the wizard. The tagless test copies the receiver
 * files to a temporary directory, empties their bouquets and starts a second ReceiverStub there.
 * It then steps the wizard to its web interface page and enters that stub's address and port.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import app.billing.MainActivity;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.epg.now.EpgNowFragment;
import de.zenrotec.dreamepg.WizardActivityPlayer;
import f.a.a.g3.wizard.WebInterfaceWizardFragment;
import stubs.receiver.ReceiverStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(false);

    @Test
    public void firstRunOpensTheWizardAtItsFirstPage() throws Exception {
        Activity main = StartProgram.launch();
        // The main activity hands over to the wizard and finishes; both facts are read from the
        // activity and its shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(WizardActivityPlayer.class.getName(), next.getComponent().getClassName());

        Activity wizard = Robolectric.buildActivity(WizardActivityPlayer.class, next).setup().get();
        // The wizard must start at page 0, where the language spinner and the import text are
        // checked next.
        assertEquals(0, ((ViewPager) wizard.findViewById(R.id.mi_pager)).getCurrentItem());
        assertTrue(wizard.findViewById(R.id.spinner_wizard_lang).isShown());
        assertTrue(StartProgram.shows(wizard.getWindow().getDecorView(), wizard.getString(R.string.import_settings)));
    }

    @Test
    public void wizardTakesTheChannelsOfATvheadendWithoutTagsAsOneGroup() throws Exception {
        // The stand-in with its channels but without channel tags.
        Path stub = Paths.get("stubs/receiver"), dir = Files.createTempDirectory("receiver");
        Files.copy(stub.resolve("stream.wav"), dir.resolve("stream.wav"));
        JsonObject data = JsonParser.parseString(Files.readString(stub.resolve("data.json"))).getAsJsonObject();
        // Replacing bouquets with an empty array removes the channel tags while the channels stay.
        data.add("bouquets", new JsonArray());
        Files.writeString(dir.resolve("data.json"), data.toString());
        System.setProperty("receiver.dir", dir.toString());
        ReceiverStub tagless = ReceiverStub.start(0);
        // Cleared as soon as this stub has started, so only this stub is given the copied
        // directory.
        System.clearProperty("receiver.dir");
        try {
            WizardActivityPlayer wizard = Robolectric.buildActivity(WizardActivityPlayer.class).setup().get();
            // At most 5 taps on Next to reach the web interface page; the loop stops as soon as
            // that page is current.
            for (int i = 0; i < 5 && !(wizard.getCurrentStep() instanceof WebInterfaceWizardFragment); i++) {
                // The data policy is accepted on its page.
                if (wizard.findViewById(R.id.checkBoxWizardDataPolicy) != null) {
                    ((CheckBox) wizard.findViewById(R.id.checkBoxWizardDataPolicy)).setChecked(true);
                }
                wizard.findViewById(R.id.mi_button_next).performClick();
                ShadowLooper.idleMainLooper();
            }
            ((EditText) wizard.findViewById(R.id.editTextWizardServer)).setText("127.0.0.1");
            ((EditText) wizard.findViewById(R.id.editTextWizardPort)).setText(String.valueOf(tagless.getHttpPort()));
            wizard.findViewById(R.id.mi_button_next).performClick();

            // Screens.await waits until the wizard has left the web interface page and tells
            // whether it did.
            assertTrue(Screens.await(wizard, () -> !(wizard.getCurrentStep() instanceof WebInterfaceWizardFragment)));
            List<ServiceList> groups = AppSettings.getInstance().getBouquets();
            // Without tags, all channels come back as one group, named with the
            // autotimer_no_services string.
            assertEquals(1, groups.size());
            assertEquals(wizard.getString(R.string.autotimer_no_services), groups.get(0).getChannelName());
        } finally {
            // Stopped in finally, so this extra stub does not outlive a failing test.
            tagless.stop();
        }
    }

    @Test
    public void baseMainActivityOpensWithItsOwnDrawer() {
        // setup_complete is set in the nobackup preferences, so the activity opens itself instead
        // of handing over to the wizard as on first run.
        RuntimeEnvironment.getApplication().getSharedPreferences("nobackup", 0).edit().putBoolean("setup_complete", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> items = StartProgram.drawerItems(activity);
        // The drawer must hold 19 entries; the English titles are compared directly, so Remote
        // control is at index 6 and the last three are Settings, Feedback and Help.
        assertEquals(19, items.size());
        assertEquals("Remote control", items.get(6));
        assertEquals(List.of("Settings", "Feedback", "Help"), items.subList(16, 19));
        // After setup, the current fragment must be EpgNowFragment.
        assertTrue(activity.getCurrentFragment() instanceof EpgNowFragment);
    }
}
