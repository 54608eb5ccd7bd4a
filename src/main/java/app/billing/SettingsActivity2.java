/*
 * A PreferenceActivity that uses AppCompat by sending its content-view, menu-inflater, title,
 * configuration and lifecycle calls to a lazily created AppCompatDelegate. It shows the headers
 * from pref_headers through its own HeaderAdapter, whatever adapter the framework passes in. The
 * header list and the selected index are static fields shared by the activity and the adapter.
 * onHeaderClick records the index and invalidates the headers, and getView then tints the icon and
 * title of that row when highlighting is on. Highlighting is on only when the activity reports a
 * multi-pane layout.
 */
package app.billing;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatDelegate;

import app.enigma2.AppSettings;
import de.zenrotec.tvh.player.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class SettingsActivity2 extends PreferenceActivity
{
    /**
     * Binds header rows into a given layout and reuses rows through a ViewHolder kept in each
     * view's tag.
     */
    public static class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header>
    {

        @Override
        public int getCount()
        {
            // Any exception from the base count is logged and reported as 0, so the list shows no
            // rows instead of crashing.
            try
            {
                return super.getCount();
            }
            catch(Exception exception)
            {
                AppSettings.log("getCount() was null", false, false, false);
                return 0;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup)
        {
            ViewHolder viewholder;
            // A row is inflated only when no recycled view is passed in. A recycled view carries
            // its ViewHolder in the tag set here, so findViewById runs once per row view.
            if(view == null)
            {
                view = inflater.inflate(layoutRes, viewgroup, false);
                viewholder = new ViewHolder();
                viewholder.icon = (ImageView)view.findViewById(R.id.preference_header_list_item_icon);
                viewholder.title = (TextView)view.findViewById(R.id.preference_header_list_item_title);
                viewholder.summary = (TextView)view.findViewById(R.id.preference_header_list_item_summary);
                view.setTag(viewholder);
            } else
            {
                viewholder = (ViewHolder)view.getTag();
            }
            PreferenceActivity.Header header = getItem(i);
            if(header != null)
            {
                try
                {
                    // With icons on, an iconRes of 0 hides the icon. Otherwise the icon is shown,
                    // and both its tint and the title colour are set in both branches, so a
                    // recycled row does not keep the selected colouring.
                    if(showIcons)
                        if(header.iconRes == 0)
                        {
                            viewholder.icon.setVisibility(View.GONE);
                        } else
                        {
                            viewholder.icon.setVisibility(View.VISIBLE);
                            viewholder.icon.setImageResource(header.iconRes);
                            if(SettingsActivity2.selectedHeaderIndex == i && highlightSelected)
                            {
                                viewholder.icon.setColorFilter(AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.colorSettingsIconSelected));
                                viewholder.title.setTextColor(AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.colorSettingsIconSelected));
                            } else
                            {
                                viewholder.icon.setColorFilter(AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.colorSettingsIcon));
                                viewholder.title.setTextColor(AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.colorTextMain));
                            }
                        }
                    else
                        viewholder.icon.setImageResource(header.iconRes);
                    viewholder.title.setText(header.getTitle(getContext().getResources()));
                    CharSequence charsequence = header.getSummary(getContext().getResources());
                    // TextUtils.isEmpty is true for null as well as "", and then the summary is
                    // hidden so a recycled row shows no stale text.
                    if(!TextUtils.isEmpty(charsequence))
                    {
                        viewholder.summary.setVisibility(View.VISIBLE);
                        viewholder.summary.setText(charsequence);
                    } else
                    {
                        viewholder.summary.setVisibility(View.GONE);
                    }
                }
                catch(Exception exception)
                {
                    // Binding errors are logged, and the partly bound row is still returned.
                    AppSettings.logError("Exception", exception);
                }
            }
            return view;
        }

        public LayoutInflater inflater;
        public int layoutRes;
        /**
         * Set from onIsMultiPane() in setListAdapter, so the selected row is coloured only in the
         * two-pane layout.
         */
        public final boolean highlightSelected;
        public boolean showIcons;


        /**
         * Passes 0 as the resource id because getView inflates layoutRes itself. flag sets
         * showIcons and flag1 sets highlightSelected.
         */
        public HeaderAdapter(Context context, List<Header> list, int i, boolean flag, boolean flag1)
        {
            super(context, 0, list);
            inflater = (LayoutInflater)context.getSystemService("layout_inflater");
            layoutRes = i;
            showIcons = flag;
            highlightSelected = flag1;
        }

        public static class ViewHolder
        {

            public ImageView icon;
            public TextView title;
            public TextView summary;


            public ViewHolder()
            {
            }
        }
    }


    public SettingsActivity2()
    {
    }

    /**
     * Creates the delegate on first use with no callback. Every override below goes through this
     * getter, so it works even if called before onCreate.
     */
    public final AppCompatDelegate getDelegate()
    {
        if(delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }

    @Override
    public void addContentView(View view, android.view.ViewGroup.LayoutParams layoutparams)
    {
        getDelegate().addContentView(view, layoutparams);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> list)
    {
        // The loaded list is also stored in the static headers field, so setListAdapter wraps the
        // same list.
        loadHeadersFromResource(R.xml.pref_headers, list);
        headers = list;
        // Tints the title by writing its mTextColor field through reflection. If the view or the
        // field is missing, the title keeps its default colour.
        View titleView = findViewById(android.R.id.title);
        if(titleView != null)
            try
            {
                // Tint the title text via reflection
                Field field = titleView.getClass().getDeclaredField("mTextColor");
                field.setAccessible(true);
                field.setInt(titleView, AppSettings.getInstanceWithContext(this).getColor2(R.attr.color_text_title));
                return;
            }
            catch(Exception exception) { }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // installViewFactory has to run before super.onCreate so that layouts inflated during
        // creation get AppCompat views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        // A fresh start resets the selection to the first header. On recreation the static index
        // keeps the earlier choice.
        if(bundle == null)
            selectedHeaderIndex = 0;
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int i)
    {
        super.onHeaderClick(header, i);
        // The index is stored before invalidateHeaders so the rebuilt list highlights the clicked
        // row.
        selectedHeaderIndex = i;
        invalidateHeaders();
    }

    @Override
    public void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence charsequence, int i)
    {
        super.onTitleChanged(charsequence, i);
        // Forwards the title to the delegate so the AppCompat action bar shows it too.
        getDelegate().setTitle(charsequence);
    }

    @Override
    public void setContentView(@LayoutRes int i)
    {
        getDelegate().setContentView(i);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams layoutparams)
    {
        getDelegate().setContentView(view, layoutparams);
    }

    @Override
    public void setListAdapter(ListAdapter listadapter)
    {
        try
        {
            // The adapter passed in is ignored. Headers are built here if none exist yet, with an
            // empty list as the fallback, so HeaderAdapter never gets null.
            if(headers == null)
            {
                onBuildHeaders(headers);
                if(headers == null)
                    headers = new ArrayList<Header>();
            }
            super.setListAdapter(new HeaderAdapter(this, headers, R.layout.pref_header_item, true, onIsMultiPane()));
        }
        catch(Exception exception)
        {
            // On failure the error is only logged, and the list keeps whatever adapter it had
            // before.
            AppSettings.logError("Error on setListAdapter", exception);
        }
    }

    /**
     * Static, so the list built by one instance is what setListAdapter wraps in later instances
     * until it is rebuilt.
     */
    public static List<PreferenceActivity.Header> headers = null;
    public AppCompatDelegate delegate;
    /**
     * Read by HeaderAdapter.getView and shared by all instances. It changes only in onHeaderClick
     * and on a fresh onCreate.
     */
    public static int selectedHeaderIndex = 0;
}
