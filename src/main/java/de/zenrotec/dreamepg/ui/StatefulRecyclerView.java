/*
 * Saves the layout manager's scroll state along with the view's own state, and reapplies it when
 * an adapter is set. Saving returns a Bundle holding both parts. It also stores the layout manager
 * state in a static map, keyed by the adapter's header and the view id. A restored layout state is
 * held in pendingLayoutState until setAdapter runs. If nothing is held, setAdapter falls back to
 * the map entry for the current key. With saveState false, no layout manager state is saved or
 * applied.
 */
package de.zenrotec.dreamepg.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.epg.list.EpgView;

import java.util.HashMap;
import java.util.Map;

public final class StatefulRecyclerView extends RecyclerView
{
    /**
     * Static, so entries outlive individual views and are shared by every instance in the process;
     * entries are never removed here.
     */
    public static Map<String, Parcelable> savedStates = new HashMap<>();
    public Parcelable pendingLayoutState;

    public boolean saveState = true;

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Key for savedStates: with an adapter, the EpgView header joined to the view id (header
     * "News" and id 42 give "News_42"); without one, "StatefulRecyclerView_42".
     */
    private String getUniqueId()
    {
        if (getAdapter() != null)
            return ((EpgView)getAdapter()).getHeader() + "_" + getId();
        else {
            return StatefulRecyclerView.class.getSimpleName() + "_" + this.getId();
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state)
    {
        if (state instanceof Bundle && saveState)
        {
            // The layout manager's scroll state is passed ourselves

            Bundle bundle = (Bundle) state;
            // Not applied here; setAdapter passes it to the layout manager and then clears it.
            pendingLayoutState = bundle.getParcelable("layout-manager-state");

            super.onRestoreInstanceState(bundle.getParcelable("super-state"));
        }
        else
        {
            // With saving off, a Bundle from onSaveInstanceState still wraps the view's state
            // under "super-state", so it is unwrapped; any other state is passed through
            // unchanged.
            super.onRestoreInstanceState(state instanceof Bundle ? ((Bundle) state).getParcelable("super-state") : state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();

        if (saveState) {
            bundle.putParcelable("super-state", super.onSaveInstanceState());

            if (this.getLayoutManager() != null) {
                savedStates.put(getUniqueId(), this.getLayoutManager().onSaveInstanceState());

                // Reads back the entry it has just stored, so the bundle and the map refer to the
                // same state object.
                bundle.putParcelable("layout-manager-state", savedStates.get(getUniqueId()));
            }
        } else {
            // The super call still runs, but its result is dropped, so the returned Bundle is
            // empty.
            super.onSaveInstanceState();
        }

        return bundle;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter)
    {
        super.setAdapter(adapter);

        // super.setAdapter has already run, so getUniqueId builds its key from the new adapter's
        // header.
        if (saveState) {
            if (pendingLayoutState != null)
            {
                if (this.getLayoutManager() != null)
                    this.getLayoutManager().onRestoreInstanceState(pendingLayoutState);

                pendingLayoutState = null;
            }
            else if (savedStates.get(getUniqueId()) != null) {
                if (this.getLayoutManager() != null) {
                    this.getLayoutManager().onRestoreInstanceState(savedStates.get(getUniqueId()));
                }
            }
        }
    }

    public void setSaveState(boolean saveState) {
        this.saveState = saveState;
    }


}
