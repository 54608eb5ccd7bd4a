/*
 * Robolectric tests of how the app starts, each run with a ReceiverRule built with false. The
 * first starts the program through StartProgram.launch and expects that activity to finish and
 * hand over to WizardActivityPlayer. It then builds the wizard from the captured intent and checks
 * the wizard's first page. The second stores setup_complete before building MainActivity directly,
 * then checks its navigation drawer and the screen it opens on.
 */
package de.zenrotec.tvh.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.billing.MainActivity;
import app.epg.now.EpgNowFragment;
import de.zenrotec.dreamepg.WizardActivityPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public ReceiverRule receiver = new ReceiverRule(false);

    @Test
    public void firstRunOpensTheWizardAtItsFirstPage() throws Exception {
        Activity main = StartProgram.launch();
        // Takes the intent of the activity that the launched one started, so that the wizard below
        // can be built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(WizardActivityPlayer.class.getName(), next.getComponent().getClassName());

        // Building the wizard from the captured intent gives it whatever extras the starting
        // activity put in; setup() takes it through create, start and resume so its views exist.
        Activity wizard = Robolectric.buildActivity(WizardActivityPlayer.class, next).setup().get();
        assertEquals(0, ((ViewPager) wizard.findViewById(R.id.mi_pager)).getCurrentItem());
        assertTrue(wizard.findViewById(R.id.spinner_wizard_lang).isShown());
        assertTrue(StartProgram.shows(wizard.getWindow().getDecorView(), wizard.getString(R.string.import_settings)));
    }

    @Test
    public void baseMainActivityOpensWithItsOwnDrawer() {
        // commit() writes synchronously, so the flag is already stored when the activity below is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("nobackup", 0).edit().putBoolean("setup_complete", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> items = StartProgram.drawerItems(activity);
        assertEquals(19, items.size());
        assertEquals("Remote control", items.get(6));
        // With 19 items, subList(16, 19) is the last three, so the drawer must end with these
        // three entries.
        assertEquals(List.of("Settings", "Feedback", "Help"), items.subList(16, 19));
        assertTrue(activity.getCurrentFragment() instanceof EpgNowFragment);
    }
}
