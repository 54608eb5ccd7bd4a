/*
 * First wizard slide, which shows a welcome layout whose title text comes from a string resource.
 * It also registers with AppSettings as a property listener that ignores every event.
 */
package f.a.a.g3.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.ui.base.BaseFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class WelcomeStep extends BaseFragment implements PropertyChangeListener {
    public static final int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.getInstanceWithContext(getWizardActivity()).addPropertyListener(this);
    }

    /**
     * Overrides view creation without calling super: it inflates the same layout that getLayoutId
     * returns and sets the text of the android.R.id.title view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(de.zenrotec.tvh.player.R.layout.wizard_tv_00_welcome, container, false);

        TextView description = (TextView) view.findViewById(android.R.id.title);
        description.setText(getResourcesSafe().getString(de.zenrotec.tvh.player.R.string.androidtv_setup));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.wizard_tv_00_welcome;
    }

    /**
     * Events from AppSettings are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
