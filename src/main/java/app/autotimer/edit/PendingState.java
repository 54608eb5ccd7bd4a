/*
 * Edits one autotimer held in static fields that must be filled before the view is built.
 * onCreateView copies criteria into the title, match and enabled views and into each picker row,
 * choosing each picker's index from the stored string. updateUi copies the text fields and the
 * switch back into criteria, and isConsistent and getTimerForSave both call it first, so they
 * always see the current input. The location row writes straight into criteria.sortKey through
 * setPath.
 */
package app.autotimer.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.Program;
import app.dialog.DreamFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The autotimer editor. DreamFragment.showAutoTimerEditor fills the static hand-off values before
 * this fragment is created; onCreateView reads criteria, so it must be set by then. The pickers
 * write straight into criteria, and updateUi copies the text fields and the switch into it, so
 * criteria is what the preview dialog saves.
 */
public class PendingState extends AutoTimerEditBase {

    /**
     * The autotimer being edited.
     */
    public static SearchCriteria criteria;
    /**
     * The autotimer as it was when the editor opened; a change is sent against it.
     */
    public static SearchCriteria defaultTimer;
    /**
     * True when criteria is a new autotimer.
     */
    public static boolean pendingNew;
    /**
     * Set when the activity state is saved with this editor open, so the next screen reopens it
     * with criteria and pendingNew.
     */
    public static boolean pending;

    /**
     * True when the editor was opened on a copy of an existing autotimer, which is saved as a new
     * one.
     */
    public boolean copy;

    /**
     * Stays null until onCreateView has inflated the layout. updateUi returns early while it is
     * null, so nothing is copied before the view exists.
     */
    public View rootView;

    /**
     * The same list is reused for every check and returned by reference from getConsistencyErrors,
     * so a later isConsistent call changes what an earlier caller holds.
     */
    public List<String> errors = new ArrayList<String>();

    @Override
    public SearchCriteria getAutoTimer() {
        return criteria;
    }

    /**
     * Reports pendingNew, so this is true while the editor holds a new autotimer.
     */
    @Override
    public boolean isEditMode() {
        return pendingNew;
    }

    public boolean isPending() {
        return pendingNew;
    }

    public boolean isDirty() {
        return copy;
    }

    /**
     * Copies the title, match and enabled views into criteria. Does nothing before the view
     * exists.
     */
    public void updateUi() {
        if (rootView == null) {
            return;
        }
        // Trimming turns a title made only of spaces into an empty string, which isConsistent then
        // rejects.
        String title = ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString().trim();
        // The list shows the channel name, while the receiver and the database read the title.
        criteria.title = title;
        criteria.setChannelName(title);
        criteria.setGenre(((EditText) rootView.findViewById(R.id.editTextMatch)).getText().toString().trim());
        criteria.setEnabled(((Switch) rootView.findViewById(R.id.switchAutotimerEnabled)).isChecked());
    }

    public SearchCriteria getTimerForSave() {
        // Copies the views first, so the returned object holds the latest input. It is the static
        // criteria itself, not a separate object.
        updateUi();
        return criteria;
    }

    /**
     * Title and match must not be blank. The messages stay in errors for getConsistencyErrors.
     */
    public boolean isConsistent() {
        updateUi();
        // Cleared so that messages from an earlier check do not stay in the list after the input
        // has been corrected.
        errors.clear();

        // Each message is the field label with any colon removed, followed by the shared "empty"
        // text.
        if (criteria.title == null || criteria.title.length() == 0)
            errors.add(getActivityResources().getString(R.string.title).replace(":", "") + " " + getActivityResources().getString(R.string.autotimer_consistency_empty));

        if (criteria.getGenre() == null || criteria.getGenre().length() == 0)
            errors.add(getActivityResources().getString(R.string.autotimer_search).replace(":", "") + " " + getActivityResources().getString(R.string.autotimer_consistency_empty));

        return errors.size() == 0;
    }

    public List<String> getConsistencyErrors() {
        return errors;
    }

    /**
     * Shows the choice at index in the view and hands the choices to listener.
     */
    public void setupChoice(int viewId, String[] choices, int index, View.OnClickListener listener) {
        // index must lie inside choices; an index past the end throws
        // ArrayIndexOutOfBoundsException.
        TextView view = findTextView(viewId);
        view.setText(choices[index]);
        view.setOnClickListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_autotimer_edit, container, false);

        ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).setText(criteria.getChannelName());
        // Needs rootView assigned above, because it looks up the match field through it.
        setupMatchField();
        ((Switch) rootView.findViewById(R.id.switchAutotimerEnabled)).setChecked(criteria.isEnabled());

        // Each index is the position of the stored value in the picker's choices.
        String mode = criteria.getMatchMode();
        String[] types = getActivityResources().getStringArray(R.array.autotimer_values_searchtype);
        // Calling equals on the literal also handles a null mode. "exact" gives 1, "description"
        // gives 2, and anything else, null included, gives 0.
        setupChoice(R.id.textViewSearchType, types, "exact".equals(mode) ? 1 : "description".equals(mode) ? 2 : 0,
                new SearchTypeClickListener(this, types, findTextView(R.id.textViewSearchType)));

        String[] cases = getActivityResources().getStringArray(R.array.autotimer_values_searchcase);
        // Only "sensitive" selects the first choice; every other value selects the second.
        setupChoice(R.id.textViewSearchCase, cases, "sensitive".equals(criteria.getCaseMode()) ? 0 : 1,
                new SearchCaseClickListener(this, cases, findTextView(R.id.textViewSearchCase)));

        String[] encodings = getActivityResources().getStringArray(R.array.autotimer_values_encoding);
        // "UTF-8" selects the second choice; any other charset, or null, selects the first.
        setupChoice(R.id.textViewEncoding, encodings, "UTF-8".equals(criteria.getCharset()) ? 1 : 0,
                new EncodingClickListener(this, encodings, findTextView(R.id.textViewEncoding)));

        // The after-event choice is read from getTitleFilter. Both "shutdown" and "deepstandby"
        // map to index 2, and an unknown value or null falls back to index 0.
        String after = criteria.getTitleFilter();
        String[] afterEvents = getActivityResources().getStringArray(R.array.autotimer_values_afterevent);
        int afterIndex = 0;
        if ("standby".equals(after))
            afterIndex = 1;
        else if ("shutdown".equals(after) || "deepstandby".equals(after))
            afterIndex = 2;
        else if ("none".equals(after))
            afterIndex = 3;
        else if ("auto".equals(after))
            afterIndex = 4;
        setupChoice(R.id.textViewAfter, afterEvents, afterIndex,
                new AfterEventClickListener(this, afterEvents, findTextView(R.id.textViewAfter)));

        String[] recordTypes = getActivityResources().getStringArray(R.array.autotimer_values_recordtype);
        // A negated autotimer shows the second record type.
        setupChoice(R.id.textViewType, recordTypes, criteria.negated ? 1 : 0,
                new RecordTypeClickListener(this, recordTypes, findTextView(R.id.textViewType)));

        TextView textViewTags = findTextView(R.id.textViewTags);
        // getTags must not be null here. A tag string made only of spaces shows the "no tags"
        // label instead of the raw value.
        if (criteria.getTags().trim().length() == 0)
            textViewTags.setText(R.string.no_tags_selected);
        else
            textViewTags.setText(criteria.getTags());
        textViewTags.setOnClickListener(new TagsClickListener(this));

        // setPath both fills the location label and writes the value back to criteria.sortKey, so
        // the stored path stays as it was loaded.
        setPath(criteria.getSortKey());
        findTextView(R.id.textViewLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordingPathDialog();
            }
        });

        setupServicesField();
        setupBouquetsField();
        setupTimeSpanField();
        setupDateField();
        setupFilterFields();

        return rootView;
    }

    @Override
    public String getPath() {
        return criteria.getSortKey();
    }

    /**
     * Stores the location that saveAutotimer sends; an empty one shows the default location label.
     */
    @Override
    public void setPath(String path) {
        TextView tv = findTextView(R.id.textViewLocation);
        // A path that normalizes to an empty string also shows the default label.
        if (path == null || path.length() == 0 || normalizePath(path).length() == 0) {
            tv.setText(R.string.location_default_long);
        } else {
            tv.setText(normalizePath(path));
        }
        // The raw path is stored, not the normalized text that is shown.
        criteria.sortKey = path;
    }

    @Override
    public void onServiceSelected(EpgItem service) {
    }

    @Override
    public String getTitle() {
        return DreamFragment.mainActivity.getString(R.string.autotimer_edit);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void refreshActionBar() {
    }

    @Override
    public void refreshData() {
    }

    /**
     * The editor has no current event, so this is always null.
     */
    @Override
    public Program getCurrentEvent() {
        return null;
    }

    /**
     * Empty, so a delete from the editor only removes defaultTimer.
     */
    @Override
    public List<Program> getEvents() {
        return new ArrayList<Program>();
    }
}
