package f.a.a.g3.wizard;

import android.content.DialogInterface;
import android.view.View;

/**
 * Listens for selection of the next step in the wizard
 */
public class WizardNextListener implements DialogInterface.OnClickListener {

    public final StreamingWizardPage wizard;

    public WizardNextListener(StreamingWizardPage wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        View rootView = StreamingWizardPage.rootView;
        // Advances whichever dialog button was pressed.
        wizard.navigateNext();
    }
}
