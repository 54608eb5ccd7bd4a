/*
 * Lists recorded movies from a local database cursor in a RecyclerView, one row per movie or per
 * group of movies. The constructor reads profile preferences such as progress display, virtual
 * folders, picon size, channel-name display, cover list and sort order, then can load the first
 * page. queryCursor picks a query from listMode and publishes each result's row count and total
 * size as a property-change event. getCursorColumns resolves the column indexes once into a
 * ColumnIndexes marker, which createItem uses to turn each row into a Program that
 * onBindViewHolder renders. With virtual folders on, opening a grouped row sets folderFilter and
 * reloads the list, and closeVirtualFolder clears the filter and reloads again.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProfilePreferences;
import app.data.PathHistory;
import app.data.Program;
import app.data.Score;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.epg.search.EpgSearchAdapter;
import app.timer.edit.TimerModel;
import app.util.MessageUtils;

import de.zenrotec.tvh.player.R;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

public class MovieListAdapter extends EventListAdapter<MovieListAdapter.MovieViewHolder> implements EpgView {
    public final String noDescText;
    public final Context adapterContext;
    public final String updatesText;
    /**
     * Read from the "picon_size" preference with a default of 0, and passed to computeIconWidth
     * for every logo, cover and filmstrip width set in onBindViewHolder.
     */
    public final Integer piconSize;
    public final boolean showProgress;
    public final String virtualFolderText;
    public final boolean hideEmpty;
    public final boolean showChannelName;
    public final int itemLayoutId;
    public String searchQuery = null;
    /**
     * Holds the id of the recycler view passed to the constructor, so that id chooses the query: 0
     * is the trash directory, 1 is all movies, 2 is the default movie directory or a search when
     * searchQuery is set, and any higher value indexes the loaded path history at listMode - 2.
     */
    public int listMode;
    public boolean searchRecursive;
    public String filterText;
    /**
     * Null lists every movie. openEvent sets it to a grouped title with its episode info stripped,
     * so the next query shows only that virtual folder.
     */
    public String folderFilter;
    /**
     * Thirty dp converted to pixels. It is used as the placeholder width whenever the progress bar
     * is visible.
     */
    public int groupSize;
    public boolean showCovers;
    public Program searchItem;
    /**
     * Static, so every instance shares one sort order. A value of -1 means it has not been read
     * yet, and setDay can overwrite it for all lists.
     */
    public static int sortOrder = -1;
    public boolean virtualFolders = true;
    /**
     * Fallback row image used when a movie has neither a shown cover nor a picon.
     */
    public  Bitmap filmstripBitmap;
    /**
     * When true, createItem decodes cover blobs and getPageSize uses the smaller cover-list page
     * sizes.
     */
    public boolean showCoverList;


    /**
     * The item layout decides which optional views exist, and the holder and binding code check
     * several of those views for null.
     */
    public MovieListAdapter(final Context context, final int itemLayoutId, final Activity activity, DreamFragment fragment, View recyclerView, String query, final Program searchItem, final boolean searchRecursive, final boolean showCovers, String ln, boolean loadFirstPage, DiffUtil.ItemCallback<Program> diff, boolean scrolltoBottom, boolean hideEmpty, BaseEpgPagerAdapter epgAdapter, int currentDay) {
        super(activity, fragment, (RecyclerView) recyclerView, diff, epgAdapter, currentDay);
        listName = ln;
        this.searchQuery = query;
        this.itemLayoutId = itemLayoutId;
        this.searchItem = searchItem;
        this.searchRecursive = searchRecursive;
        this.showCovers = showCovers;
        this.adapterContext = context;
        this.listMode = recyclerView.getId();
        this.hideEmpty = hideEmpty;
        // Each preference below is read with its own default, so a profile without a stored value
        // still yields a value: progress on, virtual folders on, channel name off and cover list
        // off.
        groupSize = AppSettings.dpToPx(30);

        noDescText = context.getString(R.string.no_desc);
        updatesText = context.getString(R.string.upd_movies);
        virtualFolderText =  context.getString(R.string.virtual_folder);
        ProfilePreferences prefs = ProfilePreferences.initialize(context);
        String rawKey = prefs.resolveKey("check_show_progress");
        SharedPreferences sp = prefs.getPrefs();
        showProgress = sp.getBoolean(rawKey, true);

        prefs = ProfilePreferences.initialize(context);
        rawKey = prefs.resolveKey("virtual_folder");
        sp = prefs.getPrefs();
        virtualFolders = sp.getBoolean(rawKey, true);

        piconSize = ProfilePreferences.initialize(context).getIntegerPref("picon_size", 0);

        prefs = ProfilePreferences.initialize(context);
        rawKey = prefs.resolveKey("show_channel_name");
        sp = prefs.getPrefs();
        showChannelName = sp.getBoolean(rawKey, false);
        // A large picon width selects the larger filmstrip attribute, so the fallback image
        // matches the wider logo column.
        int filemStripId = R.attr.filmstrip;
        if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
            filemStripId = R.attr.filmstrip_large;
        // The theme's filmstrip drawable is decoded once here and passed to tintBitmap with the
        // theme's colorFilmstrip and white. Every row without a picon then reuses this single
        // bitmap.
        filmstripBitmap = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).tintBitmap(BitmapFactory.decodeResource(this.context.getResources(), AppSettings.getInstanceWithContext(this.context).getThemeResourceId(filemStripId)), AppSettings.getInstanceWithContext(this.context).resolveColor(R.attr.colorFilmstrip, DreamFragment.mainActivity), Color.WHITE);

        // Unlike the reads above, this one uses getInstance instead of initialize with the
        // context.
        prefs = ProfilePreferences.getInstance();
        rawKey = prefs.resolveKey("check_show_cover_list");
        sp = prefs.getPrefs();
        showCoverList = sp.getBoolean(rawKey, false);

        // Only the first adapter created reads "movie_sort". A stored value that is not a number,
        // or any other failure here, falls back to 3, the same as the default.
        if (sortOrder == -1) {
            try {
                String sSortOrder = ProfilePreferences.initialize(context).getStringPref("movie_sort", "3");
                sortOrder = Integer.valueOf(sSortOrder);
            } catch (Exception e) {
                sortOrder = 3;
            }
        }

        this.listMode = recyclerView.getId();
        // When loadFirstPage is false, nothing is queried until a caller triggers a load, for
        // example through scrollTo.
        if (loadFirstPage) {
            loadFirstVisiblePage(null, null, scrolltoBottom);
        }
    }

    /**
     * Resolves every column once per cursor so createItem does not look names up for each row. Any
     * missing required column throws IllegalArgumentException. Only "groupCount" is optional:
     * getColumnIndex returns -1 for it, and createItem checks for that.
     */
    @Override
    public EmptyMarker getCursorColumns(Cursor cursor) {
        ColumnIndexes indexes = new ColumnIndexes();
        // The index of "_id" is not kept, but the call still fails when the cursor lacks that
        // column.
        cursor.getColumnIndexOrThrow("_id");
        indexes.titleIndex = cursor.getColumnIndexOrThrow("title");
        indexes.fileIndex = cursor.getColumnIndexOrThrow("file");
        indexes.sizeIndex = cursor.getColumnIndexOrThrow("size");

        indexes.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        indexes.serviceRefFileIndex = cursor.getColumnIndexOrThrow("servicereffile");
        indexes.lengthIndex = cursor.getColumnIndexOrThrow("length");
        indexes.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        indexes.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        indexes.descriptionExtIndex = cursor.getColumnIndexOrThrow("descriptionext");
        indexes.locationIndex = cursor.getColumnIndexOrThrow("location");
        indexes.timeIndex = cursor.getColumnIndexOrThrow("time");
        indexes.coverIndex = cursor.getColumnIndexOrThrow("cover");
        indexes.pidIndex = cursor.getColumnIndexOrThrow("pid");
        indexes.seenIndex = cursor.getColumnIndexOrThrow("seen");
        indexes.groupCountIndex = cursor.getColumnIndex("groupCount");
        indexes.tagsIndex = cursor.getColumnIndexOrThrow("tags");
        return indexes;
    }

    /**
     * Maps one row onto Program fields whose names differ from the columns: title goes to
     * channelName, file to extra, servicereffile to extraInfo, size to timestamp, tags to details,
     * seen to priority and groupCount to channelNumber. sameEvent and onBindViewHolder read the
     * values back through these fields.
     */
    @Override
    public Program createItem(Cursor cursor, EmptyMarker markerData) {
        Program program = new Program();
        ColumnIndexes indexes = (ColumnIndexes) markerData;
        try {
            program.setStartTime(parseStart(cursor.getString(indexes.timeIndex)));
        } catch (ParseException e) {
            // The start time stays unset if it cannot be parsed
        }

        program.setChannelName(cursor.getString(indexes.titleIndex));
        program.setDescription1(cursor.getString(indexes.descriptionIndex));
        program.setDescription2(cursor.getString(indexes.descriptionExtIndex));
        program.linkedProgram = null;
        program.setServiceName(cursor.getString(indexes.serviceNameIndex));
        program.setServiceRef(cursor.getString(indexes.serviceRefIndex));
        try {
            program.setStartTime(parseStart(cursor.getString(indexes.timeIndex)));
        } catch (ParseException e) {
            // The start time stays unset if it cannot be parsed
        }

        // The length column is in seconds. The end time is updated only after both the start time
        // and the duration have been set.
        program.durationSeconds = cursor.getInt(indexes.lengthIndex);
        program.updateEndTime();

        program.setBaseUrl(cursor.getString(indexes.locationIndex));
        program.extra = cursor.getString(indexes.fileIndex);
        program.extraInfo = cursor.getString(indexes.serviceRefFileIndex);
        program.timestamp = cursor.getLong(indexes.sizeIndex);
        program.details = cursor.getString(indexes.tagsIndex);

        // The seen value is stored as priority, and onBindViewHolder draws it as progress against
        // the length in whole minutes.
        program.setPriority(cursor.getInt(indexes.seenIndex));

        program.pid = cursor.getInt(indexes.pidIndex);
        // When the cursor has no groupCount column, channelNumber keeps the value it had on the
        // new Program, and the grouped-row branches test channelNumber > 1.
        if (indexes.groupCountIndex >= 0)
            program.channelNumber = cursor.getInt(indexes.groupCountIndex);

        // Covers are decoded only in cover-list mode. An empty blob is skipped, and BitmapFactory
        // returns null for data it cannot decode, so icon stays null and the row falls back to a
        // picon or the filmstrip.
        if (showCoverList) {
            byte[] coverData = cursor.getBlob(indexes.coverIndex);
            if (coverData != null && coverData.length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(coverData);
                program.icon = BitmapFactory.decodeStream(in);
            }
        }
        // Set last, after every field above has been filled from the row.
        program.setRatingCode(program.computeHash());
        return program;
    }

    /**
     * Every branch publishes a Score whose rank is the row count and whose value is totalMovieSize
     * of the cursor. The property name tells listeners which list the numbers belong to. Any
     * exception is logged, and the method then returns whatever cursor had been assigned, possibly
     * null.
     */
    @Override
    public Cursor  queryCursor() {
        Cursor cursor = null;
        final Context context = this.context;
        try {
            if (this.listMode == 0) {
                // In this mode the query is limited to the trash directory.
                cursor = AppSettings.getInstanceWithContext(context).database.queryMoviesGrouped(AppSettings.getInstanceWithContext(context).getTrashDir(true),sortOrder,filterText, virtualFolders, folderFilter);
                Score s = new Score();
                s.rank = cursor.getCount();
                s.value = AppSettings.getInstanceWithContext(context).database.totalMovieSize(cursor);
                AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIES_COUNT_TRASH", s);
            }
            else if (this.listMode == 1) {
                // Movies
                cursor = AppSettings.getInstanceWithContext(context).database.queryMoviesGrouped(null,sortOrder, filterText, virtualFolders, folderFilter);
                Score s = new Score();
                s.rank = cursor.getCount();
                s.value = AppSettings.getInstanceWithContext(context).database.totalMovieSize(cursor);
                AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIES_COUNT_ALL", s);
            }
            else if (this.listMode == 2 && this.searchQuery == null) {
                // Movies
                cursor = AppSettings.getInstanceWithContext(context).database.queryMoviesGrouped(AppSettings.getInstanceWithContext(context).getMovieDir(true),sortOrder, filterText, virtualFolders, folderFilter);
                Score s = new Score();
                s.rank = cursor.getCount();
                s.value = AppSettings.getInstanceWithContext(context).database.totalMovieSize(cursor);
                AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIES_COUNT_DEFAULT", s);
            } else if (this.listMode == 2 && this.searchQuery != null) {
                // Movie Search
                cursor = AppSettings.getInstanceWithContext(context).database.queryMovieSearch(this.searchQuery,searchItem, this.searchRecursive, EpgSearchAdapter.fullText, sortOrder, EpgSearchAdapter.detectDuplicates);
                Score s = new Score();
                s.rank = cursor.getCount();
                s.value = AppSettings.getInstanceWithContext(context).database.totalMovieSize(cursor);
                AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIE_SEARCH_COUNT", s);
            } else {

                // Ids above 2 map to history entries. For example, listMode 4 uses entry 2 and
                // needs at least three entries. Otherwise no query runs and the method returns
                // null.
                PathHistory pathHistory = AppSettings.getInstanceWithContext(context).loadFiles(true, false, null);
                if (pathHistory.pathHistory.size() > listMode - 2) {
                    String locText = pathHistory.pathHistory.get(listMode - 2);
                    // Movies of another location
                    cursor = AppSettings.getInstanceWithContext(context).database.queryMoviesGrouped(locText,sortOrder,filterText, virtualFolders, folderFilter);
                    Score s = new Score();
                    s.rank = cursor.getCount();
                    s.value = AppSettings.getInstanceWithContext(context).database.totalMovieSize(cursor);
                    // Here count carries the history index, so listeners can tell which location
                    // the totals belong to.
                    s.count = listMode - 2;
                    AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIES_COUNT_OTHER", s);
                }

            }
        } catch (Exception e) {
                AppSettings.logError("Error in MovieRecyclerViewAdapter",e);
        } 
        return cursor;
    }

    /**
     * In cover-list mode, pages are 20 items when smallPages is set and 10 otherwise, because each
     * row decodes a bitmap. Otherwise the base page size applies.
     */
    @Override
    public int getPageSize() {
        if (showCoverList) {
            return smallPages ? 20 : 10;
        }
        else
            return super.getPageSize();
    }

    /**
     * A row counting more than one movie, with virtual folders on, opens as a folder. The stripped
     * title becomes the filter, the list reloads through scrollTo, and a chip offering to close
     * the folder is requested. Any other row opens the detail view.
     */
    @Override
    public void openEvent(Program content) {
        if (content.channelNumber > 1 && virtualFolders) {
            String prefix = AppSettings.stripEpisodeInfo(content.channelName);
            this.folderFilter = prefix;
            scrollTo(this.listMode);
            AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("SHOW_BOTTOM_CHIP", DreamFragment.mainActivity.getString(R.string.close_virtual_folder) );
        } else
            listener.showDetailView(DreamFragment.mainActivity, content, recyclerView, listName,false,false);
    }

    /**
     * Marks the position as selected without further action, then reloads from the first visible
     * page so filter and sort changes take effect.
     */
    @Override
    public void scrollTo(int position) {
        this.setChannelSelected(position, false);
        loadFirstVisiblePage(null,null,false);
    }

    /**
     * If the base comparison fails, two rows still count as the same movie when file, title, whole
     * minutes of length and size all match. For example, 3599 s and 3540 s both give 59 minutes.
     */
    @Override
    public boolean sameEvent(Program newProgram, Program oldProgram) {

        if (super.sameEvent(newProgram,oldProgram))
            return true;
        else {
            // A null file or title on the new row makes the rows differ, so the size comparison is
            // reached only with both set.
            if (newProgram.extra != null && newProgram.extra.equals(oldProgram.extra) && newProgram.getChannelName() != null && newProgram.getChannelName().equals(oldProgram.getChannelName()) && (newProgram.durationSeconds / 60) == (oldProgram.durationSeconds / 60)) {
                // Same file, title and length: also compare the size
                if (newProgram.timestamp.equals(oldProgram.timestamp))
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
    }

    /**
     * Supplies the movie wording for the previous-item label in place of the base adapter's event
     * label.
     */
    @Override
    public String getDateText() {
        return adapterContext.getString(R.string.prev_event_movie);
    }

    /**
     * Supplies the movie wording for the next-item label in place of the channel name.
     */
    @Override
    public String getChannelName() {
        return adapterContext.getString(R.string.next_event_movie);
    }

    /**
     * Setting a query makes list mode 2 run a movie search on the next query, and null returns it
     * to the default directory.
     */
    @Override
    public void setFilter(String s) {
        this.searchQuery = s;
    }

    /**
     * Recycled holders keep earlier state, so each branch below sets text, visibility, listeners
     * and sizes again for this row.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderN, int position) {
        MovieViewHolder holder = (MovieViewHolder) holderN;
        Program currentEvent = getItemAtPosition(position,true);

        // A row marked new is a placeholder: its labels are cleared, its images and optional views
        // are hidden, and it gets no listeners.
        if (currentEvent.isNew) {
            holder.eventNameLabel.setText("");
            holder.eventTimeLabel.setText("");
            holder.eventAfterLabel.setText("");
            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(View.GONE);
            }
            holder.logoImageButton.setVisibility(View.GONE);
            holder.logoButton.setVisibility(View.GONE);
            holder.channelNameLabel.setVisibility(View.GONE);
            if (holder.movieLocationLabel != null)
                holder.movieLocationLabel.setVisibility(View.GONE);
            return;
        }

        // Custom sizes apply only when a text size is configured, and -1 means none. The title
        // uses one size and both secondary labels use the code size.
        if (getTextSizeDp() != -1) {
           holder.eventNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeDp());
           holder.eventAfterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
           holder.eventTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
        }
        int pid = Integer.valueOf( currentEvent.pid);
        // A pid of 1 marks a movie whose move is still pending. Such a row loses its click and
        // long-click listeners, is greyed out and shows a wait message in its time label.
        boolean movePending = pid == 1 ? true : false;
        if(!movePending) {
            setItemClickListeners(holder.itemView, currentEvent);

        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
        updateItemBackground(holder.itemView, currentEvent);
        // A grouped row shows the shared title prefix and "<count> <updates text>" followed by a
        // newline, so the size appended below lands on a second line.
        if (currentEvent.channelNumber > 1 && virtualFolders) {
            String prefix = AppSettings.stripEpisodeInfo(currentEvent.channelName);
            holder.eventNameLabel.setText(prefix != null ? prefix : "");
            holder.eventAfterLabel.setText(currentEvent.channelNumber + " " + updatesText + "\n");
        } else
            holder.eventNameLabel.setText(currentEvent.getChannelName() != null ? currentEvent.getChannelName() : "");
        Date filmDate = null;
        String sizeText = "";

        try {
            filmDate = currentEvent.startTime;
            String filmDateS = AppSettings.getInstanceWithContext(this.adapterContext).formatDisplayDate(filmDate,false,false,false,true, false)
                    + " " + DatabaseHelper.getTimeFormat().format(filmDate);
            // The size column is in bytes and is shown in GiB with one decimal place. For example,
            // 1610612736 bytes gives "1.5 GB". 1024^3 still fits in an int before the division.
            double size = Double.valueOf(currentEvent.timestamp);
            DecimalFormat df = new DecimalFormat("#0.0");
            double oneGigabyte = 1024 * 1024 * 1024;
            double sizeGb = size / oneGigabyte;
            String sSize = df.format(sizeGb) + " GB";

            String lengthMin = (currentEvent.durationSeconds / 60) + " " + this.adapterContext.getString(R.string.minutes_short);

            // Grouped rows show only the size and the virtual-folder label. Single movies of at
            // least one minute show "date (90 min / 1.5 GB)", and shorter ones show "date (1.5
            // GB)".
            if (currentEvent.channelNumber > 1 && virtualFolders) {
                sizeText = sSize;
                holder.eventAfterLabel.setText(holder.eventAfterLabel.getText().toString() + sizeText);
                holder.eventTimeLabel.setText(virtualFolderText);
            } else if ((currentEvent.durationSeconds / 60) > 0 && (!virtualFolders || currentEvent.channelNumber < 2)) {
                sizeText = lengthMin + " / " + sSize;
                holder.eventTimeLabel.setText(filmDateS + " (" + sizeText + ")");
            } else {
                sizeText = sSize;
                holder.eventTimeLabel.setText(filmDateS + " (" + sizeText + ")");
            }

            // Failures while showing the progress do not affect the time label
            try {
                // The progress bar's own failures are caught separately, so they leave the time
                // label already set above.
                Integer progress = currentEvent.priority;
                if (holder.progressBar != null) {
                    // The bar is hidden when progress display is off or the seen value is 0. With
                    // virtual folders on, it is also hidden for every row whose channelNumber is
                    // not exactly 1.
                    if (!showProgress || progress == 0 || (virtualFolders && currentEvent.channelNumber != 1)) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.placeHolderView.getLayoutParams().width = 0;
                    } else {
                        // The maximum is the length in whole minutes, so the seen value is drawn
                        // on that same scale.
                        holder.progressBar.setMax((int)(currentEvent.durationSeconds / 60));
                        holder.progressBar.setProgress((int)progress);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.placeHolderView.getLayoutParams().width = groupSize;
                    }
                }
            } catch (Exception e) {
            }
        } catch(Exception e) {
            // Any failure while building the date, size or length text replaces the time label
            // with the "unknown" text.
            holder.eventTimeLabel.setText(R.string.unknown);
        }
        ImageButton addButton = holder.timerButton;
        boolean timerFound = false;
        // Load timer status
        if (addButton != null) {
            // Grouped rows reuse the timer button to show their count: 2 to 9 have their own
            // icons, and any larger count uses the "9+" icon. Tapping it goes through
            // ItemClickListener.
            if (currentEvent.channelNumber > 1 && virtualFolders) {
                int timerImage;
                switch (currentEvent.channelNumber) {
                    case 2:
                        timerImage = R.attr.icon_multiple_2;
                        break;
                    case 3:
                        timerImage = R.attr.icon_multiple_3;
                        break;
                    case 4:
                        timerImage = R.attr.icon_multiple_4;
                        break;
                    case 5:
                        timerImage = R.attr.icon_multiple_5;
                        break;
                    case 6:
                        timerImage = R.attr.icon_multiple_6;
                        break;
                    case 7:
                        timerImage = R.attr.icon_multiple_7;
                        break;
                    case 8:
                        timerImage = R.attr.icon_multiple_8;
                        break;
                    case 9:
                        timerImage = R.attr.icon_multiple_9;
                        break;
                    default:
                        timerImage = R.attr.icon_multiple_9_plus;
                        break;
                }
                addButton.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(timerImage));
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new ItemClickListener(this, currentEvent));
                timerFound = true;
            } else {
                timerFound = false;
                // A matching timer gets an icon when it is running now, when its days field is 1
                // or when its priority is unset. In search mode every row is passed to
                // setupTimerIcon, which decides from the same data. Otherwise the button is
                // hidden.
                TimerModel foundTimer = AppSettings.getInstanceWithContext(context).findMatchingTimer(currentEvent);

                Date now = AppSettings.getAdjustedDate();
                boolean isTimerActive = (foundTimer != null) && foundTimer.start.getTime() < now.getTime() && foundTimer.stop.getTime() > now.getTime();
                if (isTimerActive || (foundTimer != null && foundTimer.days == 1) || (foundTimer != null && foundTimer.isPriorityUnset())) {
                    timerFound = setupTimerIcon(addButton, currentEvent, isTimerActive);
                } else if (searchQuery != null && searchQuery.length() > 0) {
                    timerFound = setupTimerIcon(addButton, currentEvent, isTimerActive);
                }
                else
                    addButton.setVisibility(View.GONE);
            }
        }

        // The placeholder shows only when no timer or count icon is shown, so that column keeps
        // its width either way.
        if (holder.placeHolderView != null)
            holder.placeHolderView.setVisibility((!timerFound ? View.VISIBLE : View.GONE));

        // A decoded cover takes the logo slot. The width follows the picon setting, and the height
        // fills the row, except in search mode, where it is fixed at 135 or 60 pixels because
        // layout parameters are in pixels.
        if (showCoverList && currentEvent.icon != null) {
            holder.channelNameLabel.setVisibility(View.GONE);
            holder.logoImageButton.setImageBitmap(currentEvent.icon);
            holder.logoButton.setVisibility(View.GONE);
            holder.logoImageButton.setVisibility(View.VISIBLE);
            if (AppSettings.getInstanceWithContext(adapterContext).isLargePiconWidth()) {
                holder.logoImageButton.getLayoutParams().width = EventListAdapter.computeIconWidth(piconSize, true, smallPages) + iconWidth;
                if (this.listMode == 2 && this.searchQuery != null)
                    holder.logoImageButton.getLayoutParams().height = (100 + 35);
                else
                    holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else {
                holder.logoImageButton.getLayoutParams().width = EventListAdapter.computeIconWidth(piconSize, false, smallPages) + iconWidth;
                if (this.listMode == 2 && this.searchQuery != null)
                    holder.logoImageButton.getLayoutParams().height = (50 + 10);
                else
                    holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            holder.logoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else { // Picon

            // The picon key is the service reference, or one derived from the service name when
            // the reference is null. An empty or unknown key falls through to the filmstrip image.
            String picon = currentEvent.getServiceRef() != null ? currentEvent.getServiceRef() : AppSettings.getInstanceWithContext(adapterContext).getServiceIdFromRef(currentEvent.getServiceName());
            if (picon != null && picon.length() != 0 && AppSettings.getInstanceWithContext(adapterContext).hasPicon(picon)) {
                if (AppSettings.getInstanceWithContext(adapterContext).isLargePiconWidth())
                    holder.logoImageButton.getLayoutParams().width = EventListAdapter.computeIconWidth(piconSize, true, smallPages) + iconWidth;
                else
                    holder.logoImageButton.getLayoutParams().width = EventListAdapter.computeIconWidth(piconSize, false, smallPages) + iconWidth;
                holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                // The inverse of showCovers is passed here, together with the channel-name
                // setting, so the shared helper decides how the logo and name are shown.
                setupTitleAndButtons(currentEvent.getServiceRef(), currentEvent.getServiceName(), holder.logoImageButton, holder.logoButton, position, !showCovers, currentEvent, false, holder.channelNameLabel, false,this.showChannelName, piconSize, smallPages);
            } else {
                holder.logoImageButton.setImageBitmap(this.filmstripBitmap);
                if (AppSettings.getInstanceWithContext(adapterContext).isLargePiconWidth()) {
                    holder.logoImageButton.getLayoutParams().width = EventListAdapter.computeIconWidth(piconSize, true, smallPages) + iconWidth;
                    holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                else {
                    holder.logoImageButton.getLayoutParams().width = EventListAdapter.computeIconWidth(piconSize, false, smallPages) + iconWidth;
                    holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                holder.logoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.logoButton.setVisibility(View.GONE);
                holder.logoImageButton.setVisibility(View.VISIBLE);
                holder.channelNameLabel.setVisibility(View.GONE);
            }
        }

        // Both descriptions are joined and cut to 200 characters. Grouped rows keep the count and
        // size text set earlier instead.
        String fullDesc = AppSettings.combineAndTruncate(currentEvent.description1, currentEvent.description2, 200, false);
        if (fullDesc.length() == 0)
            fullDesc = noDescText;
        if (currentEvent.channelNumber < 2 || !virtualFolders)
            holder.eventAfterLabel.setText(fullDesc);

        holder.infoRow.setVisibility(View.VISIBLE);
        setLayoutBackground(holder.leftLayout);
        // Colors are set on every bind, so a recycled row that once showed a pending move returns
        // to the normal colors.
        if(movePending == true) {
            holder.eventNameLabel.setTextColor(AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getColor2(R.attr.color_text_title_disabled));
            holder.eventTimeLabel.setText(R.string.wait_movie_move);
            holder.eventAfterLabel.setTextColor(AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getColor2(R.attr.color_text_title_disabled));
        } else {
            holder.eventNameLabel.setTextColor(AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getColor2(R.attr.colorTextMain));
            holder.eventAfterLabel.setTextColor(AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getColor2(R.attr.colorTextDescription));
        }
        // Layouts with a location label show the prefixed location there. Other layouts, in search
        // mode only, replace the time label with date, location and size on one line.
        if (holder.movieLocationLabel != null) {
            String location = buildLocation(this.adapterContext, currentEvent.baseUrl, true);
            holder.movieLocationLabel.setText(location);
            holder.movieLocationLabel.setVisibility(View.VISIBLE);
        } else {
            if (this.listMode == 2 && this.searchQuery != null)
                holder.eventTimeLabel.setText(AppSettings.getInstanceWithContext(adapterContext).formatDate(filmDate, true) + " /" + buildLocation(this.adapterContext, currentEvent.baseUrl, false) + " / " + sizeText);
        }
    }

    /**
     * Caches the row's views. findViewById returns null for any id the inflated layout lacks,
     * which is why the binding code checks several of these fields before using them.
     */
    public class MovieViewHolder extends RecyclerView.ViewHolder {
        public TextView eventNameLabel;
        public TextView eventTimeLabel;
        public TextView movieLocationLabel;
        public TextView eventAfterLabel;
        public ImageButton logoImageButton;
        public Button logoButton;
        public LinearLayout leftLayout;
        public ProgressBar progressBar;
        public TableRow infoRow;
        public View placeHolderView;
        public final TextView channelNameLabel;
        public final ImageButton timerButton;

        public MovieViewHolder(@NonNull View view) {
            super(view);
            this.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
            this.eventTimeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
            this.movieLocationLabel = (TextView) view.findViewById(R.id.movieLocation);
            this.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
            this.logoImageButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
            this.logoButton = (Button) view.findViewById(R.id.buttonLogo);
            this.leftLayout = (LinearLayout) view.findViewById(R.id.layoutLeft);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBarMovie);
            this.infoRow = (TableRow) view.findViewById(R.id.tableRowInfoText);
            this.placeHolderView = view.findViewById(R.id.placeHolderView);
            channelNameLabel = (TextView) view.findViewById(R.id.channelName);
            timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MovieViewHolder(LayoutInflater.from(context).inflate(itemLayoutId, parent, false));
    }

    /**
     * The day value is reused as the sort order. Because sortOrder is static, this changes the
     * order for every movie list.
     */
    @Override
    public void setDay(int day) {
        sortOrder = day;
    }

    /**
     * Turns a stored location into display text. The movie directory is removed, so an empty
     * remainder shows the default-location label, ".Trash" shows the trash label and any other
     * path is shown relative to the movie directory. A null location yields only the label, or an
     * empty string when prefix is false.
     */
    public String buildLocation(Context context, String location, boolean prefix) {
        String locationText = prefix ? context.getString(R.string.movielocation) : "";
        if (location != null) {

            if (location.startsWith(AppSettings.getInstanceWithContext(context).getMovieDir(true)))
                location = location.replace(AppSettings.getInstanceWithContext(context).getMovieDir(true), "");
            if (location.length() == 0)
                location = context.getString(R.string.location_default);
            else if (location.equals(".Trash"))
                location = context.getString(R.string.trash);

            locationText = MessageUtils.concatThree(locationText, " ", location);
            // A single trailing slash is dropped. For example, "archive/" below the movie
            // directory is shown as "<label> archive".
            if (locationText.endsWith("/"))
                locationText = locationText.substring(0, locationText.length() - 1);
        }
        return locationText;
    }

    public String getFilterText() {
        return this.filterText;
    }

    /**
     * Clearing the filter shows every movie again. The close chip is dismissed, and the view is
     * refreshed before the first page reloads.
     */
    public void closeVirtualFolder() {
        this.folderFilter = null;
        AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("CLOSE_BOTTOM_CHIP", null);
        refreshView();
        loadFirstVisiblePage(null, null, false);
    }

    /**
     * Lists that hide empty results return false here, which tells the base adapter not to reuse
     * the current cursor.
     */
    @Override
    public boolean isCursorReusable() {
        return !hideEmpty;
    }

    @Override
    public int getContextMenuRes() {
        return R.menu.menu_actionbar_movie;
    }

    @Override
    public int getEmptyTextRes() {
        return R.string.no_movies_found;
    }

    /**
     * Returns true in every case.
     */
    @Override
    public boolean isSelectionMode() {
        return true;
    }
    /**
     * Per-cursor column positions produced by getCursorColumns and cast back in createItem.
     * groupCountIndex is -1 when the query has no groupCount column, and every other index is
     * valid because its lookup would have thrown otherwise.
     */
    public class ColumnIndexes implements EmptyMarker {
        public int titleIndex;
        public int fileIndex;
        public int sizeIndex;
        public int serviceRefIndex;
        public int serviceRefFileIndex;
        public int lengthIndex;
        public int serviceNameIndex;
        public int descriptionIndex;
        public int descriptionExtIndex;
        public int locationIndex;
        public int timeIndex;
        public int coverIndex;
        public int pidIndex;
        public int seenIndex;
        public int groupCountIndex;
        public int tagsIndex;
    }

}
