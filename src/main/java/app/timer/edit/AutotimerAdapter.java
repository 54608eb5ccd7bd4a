/*
 * Lists autotimer rules in a RecyclerView by reading them from the app database and drawing one
 * row per rule. queryCursor fetches the rows and publishes their count. getCursorColumns resolves
 * every column position for a cursor, and createItem casts those positions back to turn each row
 * into a SearchCriteria, so both must be given the same cursor. onBindViewHolder fills an
 * AutotimerViewHolder from that item: its name, search text, enabled icon and, for linked rules, a
 * button that opens a search for the rule's timers. Taps and long presses go to ItemClickListener
 * and ItemLongClickListener, which open the editor or toggle selection through this adapter.
 */
package app.timer.edit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.autotimer.edit.SearchCriteria;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.epg.search.MultiSearchPager;
import app.util.MessageUtils;

import java.util.Collections;

public class AutotimerAdapter extends EventListAdapter<AutotimerAdapter.AutotimerViewHolder> implements EpgView {
    // 各フィールドのインデックスをまとめて一括参照するためのクラス
    public class ColumnIndices implements EmptyMarker {
        /**
         * Each field holds the cursor position of the column whose name it lower-cases, except
         * overrideAlternative, which reads overridealtern. They are filled by getCursorColumns so
         * createItem needs no name lookups per row.
         */
        public int aid;
        public int title;
        public int match;
        public int enabled;
        public int after;
        public int afterEvent;
        public int before;
        public int counter;
        public int counterFormat;
        public int encoding;
        public int timerFrom;
        public int lastActivation;
        public int lastBegin;
        public int left;
        public int location;
        public int maxDuration;
        public int offset;
        public int overrideAlternative;
        public int searchCase;
        public int searchType;
        public int series;
        public int timerTo;
        public int vps;
        public int searchDuplicateDesc;
        public int avoidDuplicate;
        public int justPlay;
        public int endTime;
        public int serviceRefs;
        public int bouquets;
        public int exclude;
        public int include;
        public int link;
        public int tags;
    }

    public final int layoutId;
    public final Context context5;
    /**
     * Width cap for both row labels: the screen width minus 100dp converted to pixels. If 100dp is
     * 300px on a 1080px-wide screen, the labels stop at 780px.
     */
    public final int maxTextWidth;
    /**
     * Both title colors are resolved from the theme once here and reused on every bind: enabled
     * rules use titleColor, disabled ones titleColorDisabled.
     */
    public int titleColor;
    public int titleColorDisabled;

    public AutotimerAdapter(Context context, int resource, Activity activity, DreamFragment listener,
                            RecyclerView recyclerView, String listName, DiffUtil.ItemCallback diffCallback, BaseEpgPagerAdapter pagerAdapter, int currentTabIndex) {
        super(activity, listener, recyclerView, diffCallback, pagerAdapter, currentTabIndex);
        this.layoutId = resource;
        this.listName = listName;
        this.context5 = context;
        this.maxTextWidth = (AppSettings.getInstance().getScreenWidth() - AppSettings.dpToPx(100));
        this.titleColor = AppSettings.getInstanceWithContext(context).getColor2(R.attr.color_text_title);
        this.titleColorDisabled = AppSettings.getInstanceWithContext(context).getColor2(R.attr.color_text_title_disabled);
        int desiredWidth = ProfilePreferences.initialize(context).getIntegerPref("picon_size", 0);
        // Runs last, after layoutId, context5, maxTextWidth and the colors are assigned, because
        // onBindViewHolder reads them for any row drawn from the loaded data.
        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public EmptyMarker getCursorColumns(Cursor cursor) {
        ColumnIndices indices = new ColumnIndices();
        indices.aid = cursor.getColumnIndexOrThrow("aid");
        indices.title = cursor.getColumnIndexOrThrow("title");
        indices.match = cursor.getColumnIndexOrThrow("match");
        indices.enabled = cursor.getColumnIndexOrThrow("enabled");
        indices.after = cursor.getColumnIndexOrThrow("after");
        indices.afterEvent = cursor.getColumnIndexOrThrow("afterevent");
        indices.before = cursor.getColumnIndexOrThrow("before");
        indices.counter = cursor.getColumnIndexOrThrow("counter");
        indices.counterFormat = cursor.getColumnIndexOrThrow("counterformat");
        indices.encoding = cursor.getColumnIndexOrThrow("encoding");
        indices.timerFrom = cursor.getColumnIndexOrThrow("timerfrom");
        indices.lastActivation = cursor.getColumnIndexOrThrow("lastactivation");
        indices.lastBegin = cursor.getColumnIndexOrThrow("lastbegin");
        indices.left = cursor.getColumnIndexOrThrow("left");
        indices.location = cursor.getColumnIndexOrThrow("location");
        indices.maxDuration = cursor.getColumnIndexOrThrow("maxduration");
        indices.offset = cursor.getColumnIndexOrThrow("offset");
        indices.overrideAlternative = cursor.getColumnIndexOrThrow("overridealtern");
        indices.searchCase = cursor.getColumnIndexOrThrow("searchcase");
        indices.searchType = cursor.getColumnIndexOrThrow("searchtype");
        indices.series = cursor.getColumnIndexOrThrow("series");
        indices.timerTo = cursor.getColumnIndexOrThrow("timerto");
        indices.vps = cursor.getColumnIndexOrThrow("vps");
        indices.searchDuplicateDesc = cursor.getColumnIndexOrThrow("searchduplicatedesc");
        indices.avoidDuplicate = cursor.getColumnIndexOrThrow("avoidduplicate");
        indices.justPlay = cursor.getColumnIndexOrThrow("justplay");
        indices.endTime = cursor.getColumnIndexOrThrow("endtime");
        indices.serviceRefs = cursor.getColumnIndexOrThrow("servicerefs");
        indices.bouquets = cursor.getColumnIndexOrThrow("bouquets");
        indices.exclude = cursor.getColumnIndexOrThrow("exclude");
        indices.include = cursor.getColumnIndexOrThrow("include");
        indices.link = cursor.getColumnIndexOrThrow("link");
        indices.tags = cursor.getColumnIndexOrThrow("tags");
        return indices;
    }

    @Override
    public Program createItem(Cursor cursor, EmptyMarker columns) {
        // The SearchCriteria fields do not share the column names; the trailing comments give each
        // source column, and sameEvent relies on aid landing in title2.
        ColumnIndices idx = (ColumnIndices) columns;
        SearchCriteria criteria = new SearchCriteria();

        criteria.title2 = cursor.getString(idx.aid);        // aid
        criteria.channel = cursor.getString(idx.title);     // title
        criteria.genre2 = cursor.getString(idx.match);          // match
        // Only a stored value of exactly 1 counts as enabled; 0, 2 or anything nullToZero maps to
        // 0 gives false. The same test derives unusedFlag from series and negated from justplay.
        criteria.enabled = nullToZero(cursor.getInt(idx.enabled)) == 1;  // enabled
        criteria.beginTime = cursor.getString(idx.after);            // after
        criteria.setTitleFilter(cursor.getString(idx.afterEvent));  // afterevent
        criteria.setEndTimeString(cursor.getString(idx.before));  // before
        criteria.setRepeatCount(cursor.getString(idx.counter));  // counter
        criteria.extraA = cursor.getString(idx.counterFormat); // counterformat
        criteria.charset = cursor.getString(idx.encoding);      // encoding
        criteria.description = cursor.getString(idx.timerFrom);    // timerfrom
        criteria.extraC = cursor.getString(idx.lastActivation); // lastactivation
        criteria.note = cursor.getString(idx.lastBegin);          // lastbegin
        criteria.extraB = cursor.getString(idx.left);          // left
        criteria.sortKey = cursor.getString(idx.location);      // location
        criteria.durationMinutes = nullToZero(cursor.getInt(idx.maxDuration));

        criteria.setTimeRange(cursor.getString(idx.offset));

        // overridealtern is text parsed into repeatMode. "3" gives 3, while null, "" or
        // non-numeric text such as "x" leave repeatMode as SearchCriteria starts it, the
        // NumberFormatException being swallowed.
        String repeatStr = cursor.getString(idx.overrideAlternative);      // overridealtern
        if (repeatStr != null) {
            try {
                if (repeatStr.length() > 0) {
                    criteria.repeatMode = Integer.parseInt(repeatStr);
                }
            } catch (Exception ignored) {}
        }

        criteria.caseMode = cursor.getString(idx.searchCase);     // searchcase
        criteria.matchMode = cursor.getString(idx.searchType);    // searchtype
        criteria.unusedFlag = nullToZero(cursor.getInt(idx.series)) == 1;  // series
        criteria.category2 = cursor.getString(idx.timerTo);       // timerto
        criteria.setAlwaysRecord(cursor.getString(idx.vps));    // vps
        criteria.offset = nullToZero(cursor.getInt(idx.searchDuplicateDesc));
        criteria.maxResults = nullToZero(cursor.getInt(idx.avoidDuplicate));
        criteria.negated = nullToZero(cursor.getInt(idx.justPlay)) == 1;
        criteria.version = nullToZero(cursor.getInt(idx.endTime));
        criteria.parseChannelIds(cursor.getString(idx.serviceRefs));
        String bouquets = cursor.getString(idx.bouquets);
        // A null or empty bouquets column empties weekdays. Otherwise the text is split on commas
        // and appended, so "a,b" adds "a" and "b", and because String.split drops trailing empty
        // pieces, "a,b," adds the same two.
        if (bouquets == null || bouquets.length() == 0) {
            criteria.weekdays.clear();
        } else {
            String[] parts = bouquets.split(",");
            Collections.addAll(criteria.weekdays, parts);
        }

        criteria.parseIncludeFilters(cursor.getString(idx.exclude));
        criteria.parseExcludeFilters(cursor.getString(idx.include));
        // The integer link column becomes locked; onBindViewHolder shows the link button only when
        // it is above 0.
        criteria.locked = cursor.getInt(idx.link);
        criteria.tag = cursor.getString(idx.tags);
        return criteria;
    }

    @Override
    public Cursor queryCursor() {
        // Each query also reports the row count under TIMER_COUNT_AUTOTIMER, so anything watching
        // that property sees the count from the latest query.
        Cursor cursor = AppSettings.getInstanceWithContext(context5).database.getAutoTimerCursor();
        AppSettings.getInstanceWithContext(context5).firePropertyChange("TIMER_COUNT_AUTOTIMER", cursor.getCount());
        return cursor;
    }

    @Override
    public void scrollTo(int position) {
        setChannelSelected(position, false);
        if (listener != null) {
            listener.savePositionFor(recyclerView, listName);
        }

        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public boolean isSelectionMode() {
        return true;
    }

    @Override
    public boolean sameEvent(Program a, Program b) {
        // When the base comparison fails, two items still count as the same rule if both are
        // non-null and their title2 (the aid column), channel name and genre are equal; a null
        // value on a gives false. For example, two rows with aid "7", name "News" and search text
        // "news" match even if their other settings differ. Both arguments are cast to
        // SearchCriteria, so any other Program type throws ClassCastException.
        if (!super.sameEvent(a, b)) {
            return a != null && b != null
                    && ((SearchCriteria) a).title2 != null
                    && ((SearchCriteria) a).title2.equals(((SearchCriteria) b).title2)
                    && a.getChannelName() != null
                    && a.getChannelName().equals(b.getChannelName())
                    && ((SearchCriteria) a).getGenre() != null
                    && ((SearchCriteria) a).getGenre().equals(((SearchCriteria) b).getGenre());
        }

        return true;
    }

    @Override
    public int getContextMenuRes() {
        return R.menu.menu_actionbar_autotimer;
    }

    @Override
    public int getEmptyTextRes() {
        return R.string.no_autotimer_empty;
    }

    @Override
    public String getDateText() {
        // getDateText and getChannelName return fixed resource labels, not values from any item.
        return context5.getString(R.string.prev_event_timer);
    }

    @Override
    public String getChannelName() {
        return context5.getString(R.string.next_event_timer);
    }

    @Override
    @NonNull
    public Program newEvent() {
        // Returns a SearchCriteria so the casts in onBindViewHolder and sameEvent also hold for
        // items made here.
        return new SearchCriteria();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, since RecyclerView adds
        // the view itself; this uses the inherited context, not context5.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new AutotimerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AutotimerViewHolder vh = (AutotimerViewHolder) holder;

        // The cast relies on every item being a SearchCriteria, as createItem and newEvent
        // both produce.
        SearchCriteria criteria = (SearchCriteria) getItemAtPosition(position, true);

        // Rows marked isNew get empty labels, and the method returns before width caps, colors,
        // listeners, link button and background are set.
        if (criteria.isNew) {
            vh.eventNameLabel.setText("");
            vh.eventTimeLabel.setText("");
            return;
        }

        vh.eventNameLabel.setMaxWidth(this.maxTextWidth);
        vh.eventTimeLabel.setMaxWidth(this.maxTextWidth);

        vh.eventNameLabel.setText(criteria.getChannelName());
        // The enabled flag picks both the title color and the status icon. The icon comes from the
        // theme of DreamFragment.mainActivity, so that activity must be set whenever rows are
        // bound.
        if (criteria.isEnabled()) {
            vh.eventNameLabel.setTextColor(this.titleColor);

            vh.statusButton.setImageDrawable(AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getThemeDrawable(R.attr.icon_autotimer_enabled));
        } else {
            vh.eventNameLabel.setTextColor(this.titleColorDisabled);

            vh.statusButton.setImageDrawable(AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getThemeDrawable(R.attr.icon_autotimer_disabled));
        }

        // The second label is the autotimer_search string followed directly by getGenre(), with no
        // separator added here.
        vh.eventTimeLabel.setText(DreamFragment.mainActivity.getResources().getString(R.string.autotimer_search) + criteria.getGenre());

        // Item全体にタップリスナー
        ItemClickListener clickListener = new ItemClickListener(this, criteria);
        // A new listener is made on every bind so it captures this row's criteria, replacing the
        // one left on a recycled view.
        holder.itemView.setOnClickListener(clickListener);

        // Item全体にロングタップリスナー
        ItemLongClickListener longClickListener = new ItemLongClickListener(this, criteria);
        holder.itemView.setOnLongClickListener(longClickListener);

        // Linked rules show the link button and hide placeHolderView, other rules get the reverse,
        // so a recycled row never keeps a stale button.
        if (criteria.locked > 0) {
            vh.linkButton.setVisibility(View.VISIBLE);
            vh.placeHolderView.setVisibility(View.GONE);

            vh.linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // refresh runs before the listener and mainActivity checks, so it happens even
                    // when no search opens.
                    refresh();
                    if (listener != null) {
                        if (DreamFragment.mainActivity == null) {
                            return;
                        }
                        // Resets the shared search window to its start before the search for
                        // this autotimer's timers ("Autotimer:<name>") opens on the timer tab.
                        app.epg.search.SearchFragment.currentPage = 0;
                        MultiSearchPager.epgSearchCount = 0;

                        DreamFragment.mainActivity.showSearchFragment(MessageUtils.startBuilder("Autotimer:").append(criteria.getChannelName()).toString(), 0);
                    }
                }
            });
        } else {
            vh.linkButton.setVisibility(View.GONE);
            vh.placeHolderView.setVisibility(View.VISIBLE);
        }

        updateItemBackground(holder.itemView, criteria);
    }

    @Override
    public void setDay(int offset) {
        // Not implemented for this event list
    }

    public class AutotimerViewHolder extends RecyclerView.ViewHolder {

        public final TextView eventNameLabel;
        public final TextView eventTimeLabel;
        public final ImageButton statusButton;
        public final ImageButton linkButton;
        public final View placeHolderView;

        public AutotimerViewHolder(@NonNull View itemView) {
            super(itemView);

            // findViewById returns null for an id missing from layoutId. onBindViewHolder uses the
            // five views kept here without null checks, so that layout must define them all.
            eventNameLabel = itemView.findViewById(R.id.eventNameLabel);
            eventTimeLabel = itemView.findViewById(R.id.eventTimeLabel);
            ImageButton logoButton = itemView.findViewById(R.id.imageButtonLogo);
            statusButton = itemView.findViewById(R.id.imageButtonStatus);
            linkButton = itemView.findViewById(R.id.imageButtonTimerLink);
            placeHolderView = itemView.findViewById(R.id.placeHolderView);
            Button buttonLogo = itemView.findViewById(R.id.buttonLogo);
        }
    }

}
