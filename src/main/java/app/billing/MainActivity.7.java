package app.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.tvh.player.R;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.magazine.EpgMagazineFragment;
import app.epg.now.EpgNowFragment;
import app.epg.search.SearchRequestEditFragment;
import app.epg.search.SearchRequestFragment;
import app.epg.single.EpgSingleFragment;
import app.epg.timeline.EpgTimelineFragment;
import app.autotimer.edit.PendingState;
import app.bouquet.BouquetBaseFragment;
import app.listeners.MoviesFragment;
import app.timer.edit.TimerEditFragment;
import app.timer.edit.TimerFragment;
import app.ui.detail.EventDetailFragment;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener {

    public static boolean addServicesVisible = false;
    /**
     * Static, so the stack is shared by every instance of this activity and survives recreation.
     */
    public static List<DreamFragment> fragmentStack = new ArrayList<DreamFragment>();

    public static int currentTab;
    
    public static DreamFragment currentFragment;
    public static int lastRequestCode = 0;
    public static String downloadPath;
    public ActionBarDrawerToggle drawerToggle;
    public Spinner profileSpinner;
    public NavigationView navigationView;
    public static int drawerItemIndex = 0;
    public static int drawerState = 0;
    public String currentQuery;
    public boolean searchIntentPending;
    public boolean isResumed;
    
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer toggle may be absent, so it is synced only when set.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is passed on as a change event, so listeners can tell which request
        // finished.
        AppSettings.getInstanceWithContext(this).firePropertyChange("PERMISSION_REQUEST_FINISHED", requestCode);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    	AppSettings.log("MainActivity.onRestoreInstance " + this, false, false, false);
        super.onRestoreInstanceState(savedInstanceState);

        boolean multiPane = false;
        // A layout with a detail container is treated as multi-pane.
        if (findViewById(R.id.fragmentDetail) != null)
            multiPane = true;

        if (!multiPane) {
            // single-pane layout: hide the separator
            if (findViewById(R.id.separatorview) != null)
                ((View)findViewById(R.id.separatorview)).setVisibility(View.GONE);
            // In a single-pane layout the add-services view is not shown, so its flag is reset.
            addServicesVisible = false;
        }

    	AppSettings.log("MainActivity.AfterOnRestoreInstance " + this, false, false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        isResumed = true;
        
        // A pending search intent skips this refresh for exactly one resume, and the flag is
        // cleared.
        if (!searchIntentPending) {
            try {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setSubtitle(null);

                // The running flag is reset before a new check is scheduled for one second later.
                ProfileSwitcher.checkRunning = false;
                navigationView.setCheckedItem(getDrawerIdForPosition(drawerItemIndex));
                ProfileSwitcher.getInstance(this).scheduleDelayedCheck(1000);


                handleWidgetIntent(getIntent());
                if (!AppSettings.autoZap && !checkSetupComplete())
                    startWizard();
            } catch (Exception e) {
                AppSettings.log("onResume() Exception", false, false, false);
            }
        }
        else
            this.searchIntentPending = false;

        // remember the current time zone and reload it on the database when it has changed
        AppSettings settings = AppSettings.getInstanceWithContext(this);
        String timeZoneId = AppSettings.currentTimeZoneId;
        // The first resume only records the zone; a later change of the default zone reloads it on
        // the database.
        if (timeZoneId == null)
            AppSettings.currentTimeZoneId = TimeZone.getDefault().getID();
        else if (!timeZoneId.equals(TimeZone.getDefault().getID())) {
            AppSettings.currentTimeZoneId = TimeZone.getDefault().getID();
            settings.database.loadTimeZone();
        }

        // currentQuery holds the theme id that was active when it was last recorded.
        if (currentQuery == null)
            currentQuery = AppSettings.getInstanceWithContext(this).getThemeId(this);

        Prefs prefs = Prefs.initialize(this);
        String autoThemeKey = prefs.resolveKey("auto_theme");
        // Auto theme defaults to on when the preference is unset.
        if (prefs.getPrefs().getBoolean(autoThemeKey, true) && !currentQuery.equals(AppSettings.getInstanceWithContext(this).getThemeId(this))) {
            AppSettings.log("UI: Theme changed", false, false, false);

            currentQuery = AppSettings.getInstanceWithContext(this).getThemeId(this);
            
            AppSettings.getInstanceWithContext(this).clearCaches2();
            // The fragment stack is static and outlives this activity, so it is emptied before
            // recreate() together with the caches.
            fragmentStack.clear();
            AppSettings.getInstanceWithContext(this).firePropertyChange("CLEAR_LIST_CACHE", null);
            AppSettings.getInstanceWithContext(this).firePropertyChange("VIEWSETTINGS_CHANGED", null);
            recreate();
        }
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String logMessage = "MainActivity.onSaveInstanceState " + this;
        
        EpgNowFragment.needsBouquetReload = false;
        
        boolean b = EpgTimelineFragment.pendingEventFlag;
        boolean c = EpgMagazineFragment.pendingDetail;
        
        // Checked after the super call, so the tab index is written only when a bundle exists.
        if (outState == null) return;
        outState.putInt("tabIndex", currentTab);
        
        if (currentFragment != null) {
        	// The list position is saved before any branch below, so it is kept even when a branch
        	// returns early.
        	currentFragment.saveListPosition();
        
        	// the single EPG is either shown or stacked below the current fragment
        	boolean stashed = currentFragment instanceof EpgSingleFragment;
        	// The single EPG counts as active both when it is the current fragment and when it
        	// sits anywhere in the stack below it.
        	if (!stashed && fragmentStack != null) {
	            for (DreamFragment fragment : fragmentStack) {
	            	if (fragment instanceof EpgSingleFragment) {
	            		stashed = true;
	            		break;
	            	}
	            }
        	}

        	// Edit screens flag their unsaved input so it can be saved; the timer editor copies
        	// its view values into the timer only after the flag is set.
        	if (stashed == false) {
	            	if (currentFragment instanceof TimerEditFragment) {
	            		TimerEditFragment.markForSave = true;
	            		((TimerEditFragment)currentFragment).syncTimerFromViews();
	            	}
	            	else if (currentFragment instanceof BouquetBaseFragment) {
	            		int scopeByTimer = BouquetBaseFragment.DEFAULT_MODE;
                                ((BouquetBaseFragment)currentFragment).loadBouquets();
	            	}
	            	else if (currentFragment instanceof PendingState) {
	                    PendingState.markForSave = true;
	                    ((PendingState)currentFragment).updateUi();
	                }
	            	else if (currentFragment instanceof SearchRequestEditFragment) {
	                    SearchRequestEditFragment.markForSave = true;
	                }
	            	else {
                        // The flag is reused for each stack search in turn, so it is reset before
                        // every search.
                        stashed = false;
                        
                        if (fragmentStack != null)
                            for (DreamFragment fragment : fragmentStack)
                                if (fragment instanceof EpgNowFragment) {
                                    stashed = true;
                                    break;
                                }
                        if (stashed == true) {
                            if (currentFragment instanceof EventDetailFragment) {
                                EpgNowFragment.needsServiceReload = true;
                                EpgNowFragment.pendingTimeSlot = currentFragment.getCurrentEvent();
                            }
                            // When the Now EPG is in the stack, its pending state is the only one
                            // stashed; nothing further in this method runs.
                            return;
                        }

                        // The timeline EPG handles this when it is current or when
                        // hasFragmentInStack() is true; a detail view above it stashes its event
                        // for the timeline.
                        if (hasFragmentInStack() == true || currentFragment instanceof EpgTimelineFragment) {
                            if (currentFragment instanceof EventDetailFragment) {
                                EpgTimelineFragment.pendingEventFlag = true;
                                EpgTimelineFragment.pendingEvent = currentFragment.getCurrentEvent();
                            } else {
                                boolean v =  currentFragment instanceof EpgTimelineFragment;
                            }
                        }
                        else
                        if (hasFragmentInStack() == true || currentFragment instanceof EpgMagazineFragment) {
                            if (currentFragment instanceof EventDetailFragment) {
                                EpgMagazineFragment.pendingDetail = true;
                                EpgMagazineFragment.pendingEvent = currentFragment.getCurrentEvent();
                            } else {
                                boolean v =  currentFragment instanceof EpgTimelineFragment;
                            }
                        }
                        else {
                            stashed = false;
                            if (fragmentStack != null)
                                for (DreamFragment fragment : fragmentStack)
                                    if (fragment instanceof TimerFragment) {
                                        stashed = true;
                                        break;
                                    }

                            if (stashed == true) {
                                if (currentFragment instanceof EventDetailFragment) {
                                    TimerFragment.hasPendingTimer = true;
                                    TimerFragment.pendingTimer = currentFragment.getCurrentEvent();
                                }
                            } else {
                                stashed = false;
                                if (fragmentStack != null)
                                    for (DreamFragment fragment : fragmentStack)
                                        if (fragment instanceof MoviesFragment) {
                                            stashed = true;
                                            break;
                                        }

                                if (stashed == true) {
                                    if (currentFragment instanceof EventDetailFragment) {
                                        MoviesFragment.reloadPending = true;
                                        MoviesFragment.pendingFolder = currentFragment.getCurrentEvent();
                                    }
                                } else {
                                    stashed = false;
                                    if (fragmentStack != null)
                                        for (DreamFragment fragment : fragmentStack)
                                            if (fragment instanceof SearchRequestFragment) {
                                                stashed = true;
                                                break;
                                            }

                                    if (stashed == true) {

                                        if (currentFragment instanceof SearchRequestFragment)
                                            SearchRequestFragment.skipNextRefresh = true;

                                    }

                                }
                            }
                        }
                    }
        	}
        	else {
	            	// While the single EPG is active, only its bouquet is restored; a detail view
	            	// on top stashes its event so the EPG can return to it.
	            	EpgNowFragment.needsBouquetReload = true;

                    b = EpgTimelineFragment.pendingEventFlag;
                    c = EpgMagazineFragment.pendingDetail;
	            	if (currentFragment instanceof EventDetailFragment) {
	            		EpgSingleFragment.pendingBouquetRestore = true;
	            		EpgSingleFragment.pendingBouquet = currentFragment.getCurrentEvent();
	            	}
        	}
        }
        else {
    		// With no current fragment, it is looked up by the current tag in the fragment
    		// manager.
    		currentFragment = (DreamFragment) this.getFragmentManager().findFragmentByTag(getCurrentTag());
    		boolean v = currentFragment instanceof EpgTimelineFragment;
        }
    }

    /**
     * Removes and returns the last fragment of the stack. In a multi-pane layout the
     * fragment below it is removed and returned as well, unless applyToDetail is set.
     * 
     * @return the removed fragment, or null if the stack is empty
     */
    public final DreamFragment popFragment(boolean applyToDetail) {
        // Returns null and leaves the stack unchanged when it is empty.
        DreamFragment popFragment = null;
        boolean hasDetailView = false;
        
        if (fragmentStack.size() > 0) {
            popFragment = fragmentStack.get(fragmentStack.size() - 1);
            fragmentStack.remove(fragmentStack.size() - 1);
            
            if (applyToDetail == false) {
                // check if we have a multi-pane layout
                View detail = findViewById(R.id.fragmentDetail);
                if (detail != null) {
                    hasDetailView = true;
                }
                
                // In a multi-pane layout the top entry is the detail pane, so the entry below it
                // is popped too. Example: stack [A, B, C] removes C and B and returns B. With one
                // entry, only that entry is removed and returned.
                if (hasDetailView && fragmentStack.size() > 0) {
                    // we need to pop the event fragment
                    popFragment = fragmentStack.get(fragmentStack.size() - 1);
                    fragmentStack.remove(fragmentStack.size() - 1);
                }
            }
            if (popFragment != null)
                popFragment.toString();
        }
        
        return popFragment;
    }
    
}
