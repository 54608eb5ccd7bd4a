/*
 * Runs the app's background work as named Task objects, which pass through addTask and are then
 * run on worker threads. addTask drops any task whose name is already queued, then sends it by
 * type and priority into one of five CopyOnWriteArrayList queues, or straight to a one-off
 * high-priority runner. Each queue has a start method, guarded by a running flag, that launches an
 * AsyncTask runner. The runner repeatedly takes the head, calls executeTask, removes the task by
 * name and fires TASK_COMPLETED_DO_AFTER. When the queue is empty it clears the flag and calls the
 * start method again, so tasks that arrived meanwhile still run. executeTask is one long
 * instanceof chain that turns each task class into calls on AppSettings, Enigma2Client, the
 * database and notifications, recording success and message on the task. propertyChange,
 * registered in the constructors, then runs each finished task's execute and onFinish callbacks.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.billing.DownloadService;
import app.billing.DownloadUtil;
import app.billing.LicenseChecker;
import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.bigbitmap.BigBitmapTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.FutureTarget;
import app.data.DiskInfo;
import app.data.EpgDownloadResult;
import app.data.EpgItem;
import app.data.Folder;
import app.data.PathHistory;
import app.data.Program;
import app.data.Progress;
import app.data.ServerInfo;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.enigma.parser.EpgHandler2;
import app.timer.edit.TimerModel;
import app.database.DatabaseHelper;
import app.widget.prime.PrimeWidgetProvider;
import org.apache.commons.lang3.time.FastDateFormat;

public class TaskManager implements PropertyChangeListener {
	/**
	 * Shared singleton used by getInstance and getInstanceForContext. It is created on the first
	 * call and afterwards only has its activity and context replaced by non-null arguments.
	 */
	public static TaskManager instance;
	/**
	 * Fetched lazily by startNotification or the StatusUpdateTask branch. Until one of those has
	 * run, cancelNotification does nothing and updateNotification's notify fails inside its own
	 * catch.
	 */
	public static NotificationManager notificationManager;
	/**
	 * Running counter for notification ids. Move, copy and download branches read it, add one and
	 * store it back, so each of their notifications gets an id of its own.
	 */
	public static int notificationId;
	/**
	 * Lets only one snackbar show at a time. SnackbarTaskRunner sets it before running a
	 * SnackbarTask and polls it every 500 ms. The UI-thread code clears it when the snackbar is
	 * dismissed, when the layout view is missing, or when showing throws.
	 */
	public static boolean snackbarShowing;
	/**
	 * Passed to each StatusUpdateTask built in the NotificationTask branch, where it becomes that
	 * task's notification id and so its progress value. It grows by one per service queued.
	 */
	public static int progressId;

	/**
	 * Last runners started by startMoveTasks and startParallelTasks. Nothing in this class reads
	 * them back.
	 */
	public MoveTaskRunner moveRunner;
	public ParallelTaskExecutor parallelExecutor;

	/**
	 * Main ordered queue. Its head stays in the list while it runs and is removed by name
	 * afterwards, so it still counts for the duplicate check and for countTasksOfClass. addTask
	 * decides where new entries go.
	 */
	public final CopyOnWriteArrayList<Task> backgroundTasks = new CopyOnWriteArrayList<Task>();
	/**
	 * Serial queue for BACKGROUND_MOVE tasks, worked by MoveTaskRunner on the shared AsyncTask
	 * pool.
	 */
	public final CopyOnWriteArrayList<Task> moveTasks = new CopyOnWriteArrayList<Task>();
	/**
	 * Serial queue for BACKGROUND_CUSTOM tasks, worked by CustomTaskRunner.
	 */
	public final CopyOnWriteArrayList<Task> customTasks = new CopyOnWriteArrayList<Task>();
	/**
	 * Queue for every SnackbarTask, whatever its priority, worked one at a time and paced by
	 * snackbarShowing.
	 */
	public final CopyOnWriteArrayList<Task> snackbarTasks = new CopyOnWriteArrayList<Task>();
	/**
	 * Queue for BACKGROUND_PARALLEL tasks. ParallelTaskExecutor runs up to two of them at once.
	 */
	public final CopyOnWriteArrayList<Task> parallelTasks = new CopyOnWriteArrayList<Task>();

	/**
	 * Each flag is set by its start method and cleared in the runner's onPostExecute. While it is
	 * set, another start call does not launch a second runner on the same queue.
	 */
	public boolean backgroundRunning = false;
	public boolean moveRunning = false;
	public boolean parallelRunning = false;
	public boolean customRunning = false;
	public boolean snackbarRunning = false;

	/**
	 * Null when the manager was built from a plain Context. The executeTask branches that show
	 * dialogs, snackbars or file notifications call methods on it directly.
	 */
	public Activity activity;
	/**
	 * Set by both constructors and replaced by getInstanceForContext. Runners and propertyChange
	 * fall back to it when activity is null.
	 */
	public Context context;

	/**
	 * Counts queued move and background tasks whose Class.toString() equals clazz, so clazz must
	 * be in that form, e.g. MovieMoveTask.class.toString(). Tasks leave their queue only after they
	 * finish, so the running one is counted.
	 */
	public static int countTasksOfClass(Activity activity, String clazz) {
		TaskManager instance = TaskManager.getInstance(activity);
		int result = 0;

		for (int i = 0; i < instance.moveTasks.size(); i++) {
			if (instance.moveTasks.get(i).getClass().toString().equals(clazz)) {
				result++;
			}
		}

		for (int i = 0; i < instance.backgroundTasks.size(); i++) {
			if (instance.backgroundTasks.get(i).getClass().toString().equals(clazz)) {
				result++;
			}
		}

		return result;
	}

	/**
	 * Runs one task on the calling thread and returns when it is done. Only the first instanceof
	 * branch that matches runs, so a new task class has to go where no earlier check already
	 * matches it. Results go into the task through setSuccessful and setMessage, and many branches
	 * copy Enigma2Client's last message right after the call it describes. parallel is passed on
	 * to the update calls. taskManager can be null and is used only by the NoOpTask branch. Any
	 * exception is caught and logged, and the duration is always logged.
	 */
	public static void executeTask(final Task task, Context context, final Activity activity, boolean parallel, TaskManager taskManager) {
		// Priorities for the follow-up tasks that some branches queue through addTask.
		Task.Priority normal = Task.Priority.NORMAL;
		Task.Priority background = Task.Priority.BACKGROUND;
		long start = new Date().getTime();

		try {
			// A forced DataUpdateTask announces a single-service update. An unforced one first
			// advances BackgroundService.channelIndex and announces a regular one. Both then run
			// the same updateEventList call with the task's flags.
			if (task instanceof DataUpdateTask) {
				if (((DataUpdateTask) task).getForce()) {
					AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_SERVICE_SINGLE", ((DataUpdateTask) task).getChannel());
				} else {
					BackgroundService.channelIndex++;
					AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_SERVICE", ((DataUpdateTask) task).getChannel());
				}
				task.setSuccessful(AppSettings.getInstanceWithContext(context).updateEventList(task.getName(), ((DataUpdateTask) task).getChannel(), ((DataUpdateTask) task).getFullUpdate(),
						((DataUpdateTask) task).getBackground(), parallel, ((DataUpdateTask) task).getReload(), ((DataUpdateTask) task).getForce()));
			} else if (task instanceof BouquetChangeAction) {
				// The profile from getActiveProfileIfOther decides where the bouquets are saved.
				// The list is then refreshed so views see the saved data.
				int profile = ProfilePreferences.initialize(activity).getActiveProfileIfOther();
				AppSettings.getInstanceWithContext(context).saveBouquets(profile, ((BouquetChangeAction) task).isForced(), false, null);
				AppSettings.getInstanceWithContext(context).refreshBouquets(true);
			} else if (task instanceof BouquetRefreshAction) {
				int profile = ProfilePreferences.initialize(activity).getActiveProfileIfOther();
				AppSettings.getInstanceWithContext(context).updateBouquetServices(profile, ((BouquetRefreshAction) task).getBouquet());
			} else if (task instanceof UpdateStatusTask) {
				// Records the end time, formatted with the weekday date-time format, and an OK
				// status in the profile preferences.
				ProfilePreferences.initialize(activity).setStringPref("updateStatusEnd", DatabaseHelper.getWeekdayDateTimeFormat().format(new Date()));
				ProfilePreferences.initialize(activity).setStringPref("updateStatus", "OK");
			} else if (task instanceof ServiceEventsTask) {
				// A single-service event load: not full, not background and without reload, but
				// always forced.
				task.setSuccessful(AppSettings.getInstanceWithContext(context).updateEventList(task.getName(), ((ServiceEventsTask) task).getService(), false, false, parallel, false, true));
			} else if (task instanceof SearchRequestTask) {
				AppSettings.getInstanceWithContext(context).executeSearch(context);
			} else if (task instanceof DatabaseOptimizeTask) {
				AppSettings.getInstanceWithContext(activity).database.optimize();
			} else if (task instanceof EpgUpdateTask) {
				ServiceList obj = ((EpgUpdateTask) task).getBouquet();
				AppSettings.logDebug("EPGNowNext for " + obj.getChannelName());
				// Placeholder text for events without details. It stays empty when both activity
				// and context are null.
				String noDetails = "";

				if (activity != null) {
					noDetails = activity.getString(R.string.no_details);
				} else if (context != null) {
					noDetails = context.getString(R.string.no_details);
				}

				// A null result counts as no data. A list, even an empty one, is saved and
				// announced.
				List<Program> result = Enigma2Client.getInstance().getNowNextEvents(obj);

				if (result != null) {
					AppSettings.logDebug("EPGNowNext size " + result.size() + " for " + obj.getChannelName());

					// Services inside alternatives are saved under the reference found in any
					// bouquet, so the events attach to a service the bouquet lists know. Refs with
					// no match keep their original value.
					for (Program p : result) {
						String servRef = p.getServiceRef();
						if (servRef != null && servRef.contains("alternatives")) {
							// Find ref in current bouquet list and replace it here
							EpgItem en = AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(servRef);
							if (en != null) {
								p.setServiceRef(en.getServiceRef());
							}
						}
					}

					AppSettings.logDebug("EPGNowNext save for " + obj.getChannelName());

					// The last flag is true when either dreamPlayerAlt or autoUpdateEnabled is
					// set. The event fires only after saving, so listeners read the stored events.
					AppSettings.getInstanceWithContext(context).database.saveNowEvents(result, obj, noDetails, AppSettings.dreamPlayerAlt || AppSettings.autoUpdateEnabled);
					AppSettings.logDebug("EPGNowNext propertychange for " + obj.getChannelName());
					AppSettings.getInstanceWithContext(context).firePropertyChange("EVENTLIST_NOW_NEXT", obj);
				} else {
					// Ignore if refresh is still running
					if (AppSettings.getInstanceWithContext(context).isRefreshing()) {
						AppSettings.getInstanceWithContext(context).firePropertyChange("EVENTLIST_NOW_NEXT", obj);
					} else {
						AppSettings.logDebug("Empty resultlist for " + obj.getChannelName());
					}
				}
			} else if (task instanceof MovieDirTask) {
				AppSettings.getInstanceWithContext(context).database.saveMovieDirs(AppSettings.getInstanceWithContext(context).getMovieDir(false));
			} else if (task instanceof SearchCompletedTask) {
				// Waits 200 ms on the worker thread before announcing that the search has
				// completed.
				Thread.sleep(200);
				AppSettings.getInstanceWithContext(activity).firePropertyChange("SEARCH_COMPLETED", 0);
			} else if (task instanceof SilentAction) {
				// Rescans only expanded folders. For a folder node, every expanded entry of its
				// flattened children is scanned, while the node itself is not. Errors are logged
				// here and do not reach the outer catch.
				try {
					AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_OTHER", context.getString(R.string.movielocations));
					Iterator<?> iterator = ((List<?>) AppSettings.getInstanceWithContext(context).buildFileTree(false)[0]).iterator();
					boolean added = false;
					while (iterator.hasNext()) {
						Folder folder = (Folder) iterator.next();
						if (folder.isFolder()) {
							for (Folder subFolder : (ArrayList<Folder>) (ArrayList) folder.flattenChildren(folder)) {
								if (subFolder.isExpanded()) {
									// The |= keeps added true once any scan reports more than zero
									// new entries. The two refresh events then fire once at the
									// end rather than once per folder.
									added |= AppSettings.getInstanceWithContext(context).scanLocation(subFolder.getPath()) > 0;
								}
							}
						} else if (folder.isExpanded()) {
							added |= AppSettings.getInstanceWithContext(context).scanLocation(folder.getPath()) > 0;
						}
					}
					if (added) {
						AppSettings.getInstanceWithContext(context).firePropertyChange("LOCATIONS_ADDED", null);
						AppSettings.getInstanceWithContext(context).firePropertyChange("MOVIE_LOCATION_CURSOR_REFRESH", null);
					}
				} catch (Exception ex) {
					AppSettings.logError("Exception", ex);
				}
			} else if (task instanceof RecordingsUpdateTask) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_movies));

				// Give UI time to update
				Thread.sleep(300);

				// With showNotification every movie location is updated and the finished callback
				// is passed along. Otherwise only the task's group is saved.
				if (((RecordingsUpdateTask) task).getShowNotification()) {
					AppSettings.getInstanceWithContext(context).updateAllMovieLocations(((RecordingsUpdateTask) task).getFinished());
				} else {
					AppSettings.getInstanceWithContext(context).saveMovieList(((RecordingsUpdateTask) task).getGroup(), parallel);
				}
			} else if (task instanceof EpgDownloadTask) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("EPG_DOWNLOAD_START", task.getName());

				// Prefers the activity as context for the download and falls back to the plain
				// context.
				Context downloadContext = activity == null ? context : activity;

				// A null channel and forceDownload false make downloadEpg match against the IPTV
				// channel-name maps. EPG_DOWNLOAD_STOP always carries the result, including a
				// failure with count 0.
				EpgDownloadResult result = downloadEpg(((EpgDownloadTask) task).getUrl(), downloadContext, null, false);
				AppSettings.getInstanceWithContext(context).firePropertyChange("EPG_DOWNLOAD_STOP", result);
			} else if (task instanceof PiconReloadTask) {
				// Picons are deleted before reloading unless both only_missingpicons and picon_fix
				// are true. With the defaults (true and false) the condition is !true || !false,
				// which is true, so everything is deleted.
				if (!ProfilePreferences.initialize(activity).getBooleanPref("only_missingpicons", true) || !ProfilePreferences.initialize(activity).getBooleanPref("picon_fix", false)) {
					AppSettings.getInstanceWithContext(activity).deleteAllPicons();
				}

				AppSettings.getInstanceWithContext(activity).resetPicons();
				AppSettings.getInstanceWithContext(activity).loadPicons(true);
			} else if (task instanceof PiconDownloadTask) {
				PiconDownloadTask piconTask = (PiconDownloadTask) task;
				boolean backgroundMode;

				// When the app is neither busy nor refreshing, the picon server list is loaded and
				// used as a fallback source. Otherwise only a request for at most one channel goes
				// on, using custom URLs alone. A null or longer channel list fails at once.
				if (!AppSettings.getInstanceWithContext(context).isBusy() && !AppSettings.getInstanceWithContext(context).isRefreshing()) {
					backgroundMode = true;
				} else {
					if (piconTask.getChannels() == null || piconTask.getChannels().size() > 1) {
						task.setSuccessful(false);
						return;
					}
					backgroundMode = false;
				}

				PiconDownloadTask.piconRunning = true;

				Map<String, String> pngMap;
				if (backgroundMode) {
					pngMap = AppSettings.buildPngMap(AppSettings.getInstanceWithContext(activity).loadInternetFileList());
				} else {
					pngMap = null;
				}

				int loaded = 0;
				int maxResult = 0;

				for (EpgItem en : piconTask.getChannels()) {
					String piconUrl;
					String piconName;
					// The server's file list is searched by service name. The folder is phone, or
					// phone_light for the dark variant, and is replaced by tv whenever AppSettings
					// reports a limited device.
					if (pngMap != null && (piconName = AppSettings.findLogo(pngMap, en.getServiceName())) != null) {
						String folder = "phone";
						if (piconTask.isDarkVariant()) {
							folder = "phone_light";
						}
						if (AppSettings.instance != null && AppSettings.getInstance().isLimited()) {
							folder = "tv";
						}
						piconUrl = "http://picons.example/images/picons/2.0/" + folder + "/" + piconName;
					} else {
						piconUrl = null;
					}
					String customUrl = en.piconUrl;
					AppSettings.getInstanceWithContext(context).isRefreshing();

					// Prefer the picon URL of the service, then the picon server
					Bitmap bitmap = null;
					if (customUrl != null && customUrl.trim().length() > 0) {
						try {
							// Glide's submit().get() blocks this worker thread until the bitmap is
							// loaded or the load fails. Any failure leaves bitmap null, so the
							// server URL is tried next.
							BaseRequestOptions requestOptions = Glide.with(activity).asBitmap();
							bitmap = (Bitmap) ((FutureTarget) ((RequestBuilder) requestOptions.transform(new BigBitmapTransformation(220))).load(customUrl).submit()).get();
						} catch (Exception ex) {
							bitmap = null;
						}
					}
					// The server picon is tried only when the service's own picon URL produced no
					// bitmap.
					if (bitmap == null && piconUrl != null && piconUrl.trim().length() > 0) {
						try {
							BaseRequestOptions requestOptions = Glide.with(activity).asBitmap();
							bitmap = (Bitmap) ((FutureTarget) ((RequestBuilder) requestOptions.transform(new BigBitmapTransformation(220))).load(piconUrl).submit()).get();
						} catch (Exception ex) {
						}
					}

					if (bitmap != null) {
						// loaded counts every bitmap received, even one whose storePicon call then
						// throws. The task is therefore successful as soon as any download worked.
						loaded++;
						try {
							String key = en.getServiceRef();
							if (piconTask.isDarkVariant()) {
								// The dark variant is stored under the service ref with a _DARK
								// suffix, so light and dark picons of one service are kept apart.
								key = key + "_DARK";
							}
							int saved = AppSettings.getInstanceWithContext(activity).database.storePicon(key, bitmap, false);
							if (saved > maxResult) {
								maxResult = saved;
							}
						} catch (Exception ex) {
							AppSettings.logError("Glide: Exception download " + customUrl, ex);
						}
					}
				}
				task.setSuccessful(loaded > 0);
			} else if (task instanceof EmptyAction) {
				// SIGNAL_INFO_AVAILABLE fires only when exactly one status entry comes back. A
				// null, empty or longer list stays silent.
				List<Progress> result = Enigma2Client.getInstance().getSignalStatus(null);

				// Send resulting info
				if (result != null && result.size() == 1) {
					AppSettings.getInstanceWithContext(activity).firePropertyChange("SIGNAL_INFO_AVAILABLE", result.get(0));
				}
			} else if (task instanceof TimerCleanupTask) {
				// Cleans up on the receiver first and then deletes the expired timers locally, so
				// the later event shows both changes.
				Enigma2Client.getInstance().cleanupTimers();
				AppSettings.getInstanceWithContext(activity).database.deleteExpiredTimers();
				AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_FINISHED_DELETED", null);
			} else if (task instanceof SnackCreatedAction) {
				// On success a forced bouquet refresh is queued under a fixed name. Because
				// addTask drops names already queued, several quick bouquet edits share one
				// waiting refresh.
				if (Enigma2Client.getInstance().addBouquet(((SnackCreatedAction) task).getText(), ((SnackCreatedAction) task).isEnabled())) {
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update svc", background, true));
					task.setSuccessful(true);
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof ProviderReloadTask) {
				AppSettings.getInstanceWithContext(context).database.saveProviders(Enigma2Client.getInstance().getProviders(false), ProfilePreferences.initialize(activity).getActiveProfileIfOther());
			} else if (task instanceof SnackDeletedAction) {
				if (Enigma2Client.getInstance().removeBouquet(((SnackDeletedAction) task).getText(), ((SnackDeletedAction) task).isTvChannel())) {
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update svc", background, true));
					task.setSuccessful(true);
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof ServiceMoveTask) {
				ServiceMoveTask act = (ServiceMoveTask) task;
				// The local database is reordered only after the receiver accepted the move, so
				// the stored order matches the receiver's.
				if (Enigma2Client.getInstance().moveService(act.getBouquet().getServiceRef(), act.getService().getServiceRef(), act.getIndex(), act.isTv())) {
					task.setSuccessful(true);
					AppSettings.getInstanceWithContext(activity).database.reorderServices(act.getService(), act.getBouquet(), act.getIndex(), ProfilePreferences.initialize(activity).getActiveProfileIfOther());
					AppSettings.getInstanceWithContext(activity).firePropertyChange("BOUQUET_SERVICE_LIST_CHANGED", null);
					AppSettings.getInstanceWithContext(activity).refreshBouquets(false);
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof ContactTask) {
				ContactTask contactTask = (ContactTask) task;
				// The task's own activity wins over the manager's. With logs the mail intent is
				// started from this worker thread; without logs ContactSupportTask runs on that
				// activity's UI thread.
				Activity targetActivity = activity;
				if (contactTask.getActivity() != null) {
					targetActivity = contactTask.getActivity();
				}
				if (contactTask.getIncludeLogs()) {
					sendSupportEmail(contactTask, targetActivity, null);
				} else {
					targetActivity.runOnUiThread(new ContactSupportTask(targetActivity, contactTask));
				}
			} else if (task instanceof ServiceAddTask) {
				ServiceAddTask act = (ServiceAddTask) task;
				// Queues a bouquet refresh named "Bouquet update", which is separate from the
				// "svc" refresh queued by the snack actions, so one of each can wait at the same
				// time.
				if (Enigma2Client.getInstance().addServiceToBouquet(act.getBouquetRef(), act.getServiceRef(), true)) {
					task.setSuccessful(true);
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update", background, true));
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof PlaylistEditAction) {
				PlaylistEditAction act = (PlaylistEditAction) task;
				// Without a service ref (title) the bouquet itself, whose ref is id, is renamed
				if (Enigma2Client.getInstance().renameService(act.getPath(), act.getTitle() == null ? null : act.getId(), act.getTitle() == null ? act.getId() : act.getTitle(), act.getExtra(), act.isReady())) {
					task.setSuccessful(true);
					// A bouquet rename updates the stored bouquet, announces the new bouquet data
					// and queues a refresh. A service rename only updates the stored service and
					// announces the changed list.
					if (act.getTitle() == null) {
						AppSettings.getInstanceWithContext(activity).database.renameBouquet(act.getId(), act.getPath(), ProfilePreferences.initialize(activity).getActiveProfileIfOther());
						AppSettings.getInstanceWithContext(activity).firePropertyChange("BOUQUET_DATA_AVAILABLE", null);
						TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update", background, true));
					} else {
						AppSettings.getInstanceWithContext(activity).database.renameService(act.getTitle(), act.getCount(), act.getPath(), ProfilePreferences.initialize(activity).getActiveProfileIfOther());
						AppSettings.getInstanceWithContext(activity).firePropertyChange("BOUQUET_SERVICE_LIST_CHANGED", null);
					}
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof ServiceEditAction) {
				ServiceEditAction act = (ServiceEditAction) task;
				// After the receiver removes the service, the local row is deleted by number and
				// path and a bouquet refresh is queued.
				if (Enigma2Client.getInstance().removeService(act.getTitle(), act.getPath(), act.isTv())) {
					task.setSuccessful(true);
					AppSettings.getInstanceWithContext(activity).database.deleteService(act.getNumber(), act.getPath(), ProfilePreferences.initialize(activity).getActiveProfileIfOther());
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update", background, true));
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof BouquetServiceAction) {
				BouquetServiceAction act = (BouquetServiceAction) task;
				// Works like ServiceMoveTask, but getActive is passed in the position of the TV
				// flag and the bouquets are not refreshed afterwards.
				if (Enigma2Client.getInstance().moveService(act.getBouquet().getServiceRef(), act.getService().getServiceRef(), act.getIndex(), act.getActive())) {
					task.setSuccessful(true);
					AppSettings.getInstanceWithContext(activity).database.reorderServices(act.getService(), act.getBouquet(), act.getIndex(), ProfilePreferences.initialize(activity).getActiveProfileIfOther());
					AppSettings.getInstanceWithContext(activity).firePropertyChange("BOUQUET_SERVICE_LIST_CHANGED", null);
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof TvEditAction) {
				TvEditAction act = (TvEditAction) task;
				// Title and message go where ServiceAddTask passes the bouquet ref and the service
				// ref. On success the list is asked to scroll down before the bouquet refresh is
				// queued.
				if (Enigma2Client.getInstance().addServiceToBouquet(act.getTitle(), act.getMessage(), act.isTvChannel())) {
					task.setSuccessful(true);
					AppSettings.getInstanceWithContext(activity).firePropertyChange("BOUQUET_SERVICE_LIST_SCROLL_DOWN", 10);
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update", background, true));
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof NotificationTask) {
				NotificationTask notificationTask = (NotificationTask) task;

				// Split the update process into single services
				List<EpgItem> entries = AppSettings.getInstanceWithContext(context).findBouquetServices(notificationTask.getItem().getServiceRef());

				if (entries != null) {
					int i = 0;
					for (EpgItem en : entries) {
						TaskManager.getInstanceForContext(context).addTask(new StatusUpdateTask("Status Update EPG_" + en.getServiceName(), normal, en.getServiceName(), notificationTask.getBuilder(), progressId));
						TaskManager.getInstanceForContext(context).addTask(new DataUpdateTask("EPG_" + en.getServiceName(), normal, en, notificationTask.isPersistent(), notificationTask.isDismissible(), notificationTask.isOngoing(), false, false));
						i++;
						progressId++;

						// The check comes after the service has been queued and i counted, so a
						// count of 2 stops after the third service. A count of 0 or less queues
						// them all.
						if (notificationTask.getCount() > 0 && i > notificationTask.getCount()) {
							break;
						}
					}
					// The search request is NORMAL too, so it is inserted after the updates just
					// queued and runs once they are done.
					TaskManager.getInstanceForContext(context).addTask(new SearchRequestTask("SearchRequest", normal));

					if (notificationTask.isPersistent()) {
						TaskManager.getInstanceForContext(context).addTask(new ZapAction("Zap", normal, entries.get(0)));
					}
				}
			} else if (task instanceof SnackbarTask) {
				final SnackbarTask snackbarTask = (SnackbarTask) task;
				// Only posts the snackbar to the UI thread and returns. snackbarShowing stays true
				// until the snackbar is dismissed, which holds SnackbarTaskRunner back from the
				// next one.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (snackbarTask.view.findViewById(R.id.mainLayoutView) != null) {
								AppSettings.log("Taskmanager: Showing snackbar", false, false, false);
								Snackbar snackbar = Snackbar.make(snackbarTask.view.findViewById(R.id.mainLayoutView), snackbarTask.key, Snackbar.LENGTH_LONG);
								// The explicit 5000 ms duration replaces the LENGTH_LONG given to
								// make.
								snackbar.setDuration(5000);
								snackbar.setActionTextColor(-256);
								snackbar.getView().setBackgroundColor(AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorPrimaryDarkCustom));
								String actionText = snackbarTask.label;
								if (actionText != null) {
									snackbar.setAction(actionText, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// The action button fires the property named by the
											// task's value field, so callers choose what the
											// button does.
											AppSettings.getInstanceWithContext(activity).firePropertyChange(snackbarTask.value, null);
										}
									});
								}
								snackbar.setCallback(new Snackbar.Callback() {
									@Override
									public void onDismissed(Snackbar snackbar, int event) {
										super.onDismissed(snackbar, event);
										TaskManager.snackbarShowing = false;
										AppSettings.log("Taskmanager: Dismissing snackbar", false, false, false);
									}
								});
								snackbar.show();
							} else {
								// Clearing the flag when the layout view is missing or showing
								// throws keeps the runner from waiting forever for a dismissal
								// that never comes.
								TaskManager.snackbarShowing = false;
							}
						} catch (Exception ex) {
							TaskManager.snackbarShowing = false;
						}
					}
				});
			} else if (task instanceof NoOpTask) {
				// Empties the background queue, including this running task. The runner's later
				// removal by name then finds nothing to remove. The reload and events that follow
				// rebuild every list for the new receiver profile.
				taskManager.cancelAll();

				// Reset ui
				AppSettings.getInstanceWithContext(activity).refreshBouquets(true);
				AppSettings.getInstanceWithContext(activity).database.getBouquets(ProfilePreferences.initialize(activity).getActiveProfileIfOther(), false, false);
				AppSettings.getInstanceWithContext(activity).firePropertyChange("BOUQUET_DATA_CHANGED", null);
				AppSettings.getInstanceWithContext(activity).refreshTimers();

				AppSettings.getInstanceWithContext(activity).firePropertyChange("LOCATIONS_CHANGED", null);
				AppSettings.getInstanceWithContext(activity).firePropertyChange("MOVIE_DATA_AVAILABLE", null);
				AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_DATA_AVAILABLE", null);
				AppSettings.getInstanceWithContext(activity).firePropertyChange("AUTOTIMER_DATA_AVAILABLE", null);

				// Set before PROFILE_CHANGED_RECEIVERSWITCH fires, so listeners of that event
				// already see the flag.
				DreamFragment.bouquetChanged = true;
				AppSettings.getInstanceWithContext(activity).firePropertyChange("PROFILE_CHANGED_RECEIVERSWITCH", null);
			} else if (task instanceof TimerUpdateTask) {
				// In timer mode no progress text is announced and the update is never run in
				// parallel mode. Outside timer mode the text is also skipped while the DVB player
				// is active.
				boolean in = ((TimerUpdateTask) task).timerMode;

				if (!in && !AppSettings.getInstanceWithContext(activity).dvbPlayerActive) {
					AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_timer));
				}
				task.setSuccessful(AppSettings.getInstanceWithContext(context).updateTimerList(parallel && !in, in));
			} else if (task instanceof TagCacheTask) {
				AppSettings.getInstanceWithContext(context).database.clearTagCache();
			} else if (task instanceof MessageSendTask) {
				// The recipient field holds the text, index the message type and count the timeout
				task.setSuccessful(Enigma2Client.getInstance().sendMessage(((MessageSendTask) task).getRecipient(), ((MessageSendTask) task).getIndex(), ((MessageSendTask) task).getCount()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TagsUpdateTask) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_tags));
				AppSettings.getInstanceWithContext(context).updateTags();
			} else if (task instanceof GenericTask) {
				// The device info is fired even when loadDeviceInfo returns null, so listeners
				// must handle a null value.
				AppSettings.getInstanceWithContext(context).firePropertyChange("DEVICE_INFO_AVAILABLE", Enigma2Client.getInstance().loadDeviceInfo());
			} else if (task instanceof PlainTask) {
				// An explicit broadcast to the widget provider with the refresh action, so only
				// that receiver gets it.
				Intent intent = new Intent(context, PrimeWidgetProvider.class);
				intent.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
				context.sendBroadcast(intent);
			} else if (task instanceof AutoTimerRefreshAction) {
				task.setSuccessful(AppSettings.getInstanceWithContext(context).updateAutoTimerList(parallel));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof MovieUpdateTask) {
				task.setSuccessful(Enigma2Client.getInstance().updateMovie(((MovieUpdateTask) task).getMovie().extra, ((MovieUpdateTask) task).getMovie().extraInfo,
						((MovieUpdateTask) task).getMovie().getChannelName(), ((MovieUpdateTask) task).getTitle(), null, false, false));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof CommandTask) {
				task.setSuccessful(Enigma2Client.getInstance().sendRequest(((CommandTask) task).getCommand(), false, false));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof ExtendedCommandTask) {
				task.setSuccessful(Enigma2Client.getInstance().sendRequest(((ExtendedCommandTask) task).getCommand(), ((ExtendedCommandTask) task).isFirstOption(),
						((ExtendedCommandTask) task).isSecondOption()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof ConnectionCheckTask) {
				// The reachable host string is both the success test and the message. null means
				// no host answered.
				String message = Enigma2Client.getInstance().getReachableHost();
				task.setSuccessful(message != null);
				task.setMessage(message);
			} else if (task instanceof MovieMoveTask) {
				// Each move gets a new notification id. remaining counts the queued
				// MovieMoveTasks, including this running one, so with three queued the title ends
				// in " (3 …remaining)". With one there is no suffix.
				int id = notificationId + 1;
				notificationId = id;
				String title = ((MovieMoveTask) task).getMovie().getTitle();
				int remaining = countTasksOfClass(activity, MovieMoveTask.class.toString());
				String remainingText = remaining > 1 ? " (" + remaining + " " + activity.getString(R.string.remaining) + ")" : "";
				NotificationCompat.Builder builder = createNotification(activity, id, activity.getString(R.string.move_file_title) + remainingText, title,
						R.drawable.ic_input_white_18dp, false, false, activity, false);
				// Blocks until the receiver reports the move. The same notification then shows the
				// success or failure text with a check or cross icon.
				task.setSuccessful(Enigma2Client.getInstance().moveFile(((MovieMoveTask) task).getSourcePath(), ((MovieMoveTask) task).getDestName(), ((MovieMoveTask) task).getId()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
				String successText = activity.getString(R.string.move_file_success) + ": " + title;
				updateNotification(builder, id, !task.isSuccessful() ? activity.getString(R.string.move_file_failed) + ": " + title : successText, title,
						task.isSuccessful() ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp);
			} else if (task instanceof MovieRenameTask) {
				// Same flow as the move above but for copies, with the copy strings and icon and
				// the task's length passed to copyFile.
				int id = notificationId + 1;
				notificationId = id;
				String title = ((MovieRenameTask) task).getMovie().getTitle();
				int remaining = countTasksOfClass(activity, MovieRenameTask.class.toString());
				String remainingText = remaining > 1 ? " (" + remaining + " " + activity.getString(R.string.remaining) + ")" : "";
				NotificationCompat.Builder builder = createNotification(activity, id, activity.getString(R.string.copy_file_title) + remainingText, title,
						R.drawable.ic_content_copy_white_24dp, false, false, activity, false);
				task.setSuccessful(Enigma2Client.getInstance().copyFile(((MovieRenameTask) task).getPath(), ((MovieRenameTask) task).getName2(), ((MovieRenameTask) task).getLength()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
				String successText = activity.getString(R.string.copy_file_success) + ": " + title;
				updateNotification(builder, id, !task.isSuccessful() ? activity.getString(R.string.copy_file_failed) + ": " + title : successText, title,
						task.isSuccessful() ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp);
			} else if (task instanceof MovieTagsAction) {
				// source is the movie's path, tags its name and title the tag text
				MovieTagsAction act = (MovieTagsAction) task;
				task.setSuccessful(Enigma2Client.getInstance().updateMovie(act.getSource(), act.getTags(), null, null, act.getTitle(), act.isAdded(), act.isRemoved()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
				// The tag list is refreshed after every tag change, whether the update succeeded
				// or not.
				TaskManager.getInstance(activity).addTask(new TagsUpdateTask("Update tags", normal));
			} else if (task instanceof MovieRenameAction) {
				// oldPath is the movie's reference, newPath its file and newTitle the old name
				MovieRenameAction act = (MovieRenameAction) task;
				// Without a new name nothing is sent, and the task keeps whatever success state it
				// already had. On a send the message is set to an empty string rather than the
				// client's last message.
				if (act.getNewName() != null && act.getNewName().length() > 0) {
					task.setSuccessful(Enigma2Client.getInstance().updateMovie(act.getNewPath(), act.getOldPath(), act.getNewTitle(), act.getNewName(), null, false, false));
					task.setMessage("");
				}
			} else if (task instanceof MovieDeleteAction) {
				task.setSuccessful(Enigma2Client.getInstance().deleteRecording(((MovieDeleteAction) task).getRef()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof NoopAction) {
				// Fires VPS_CHECK with whatever checkOpenWebif returns for the activity.
				AppSettings.getInstanceWithContext(context).firePropertyChange("VPS_CHECK", Enigma2Client.getInstance().checkOpenWebif(activity));
			} else if (task instanceof CoverUpdateTask) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_START_OTHER", context.getString(R.string.upd_cover));
				AppSettings.getInstanceWithContext(context).updateCovers(null);
			} else if (task instanceof DatabaseSaveTask) {
				AppSettings.getInstanceWithContext(context).database.saveSearchEvents(((DatabaseSaveTask) task).getEntries(), null);
			} else if (task instanceof ZapAction) {
				task.setSuccessful(Enigma2Client.getInstance().zapToService(((ZapAction) task).getService()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TimerEditTask) {
				// The old timer is passed so the receiver can replace it. TimerAddTask passes null
				// and creates a new one.
				task.setSuccessful(Enigma2Client.getInstance().saveTimer(((TimerEditTask) task).getTimer(), context, ((TimerEditTask) task).getOldTimer(), false, false));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TimerToggleTask) {
				// Toggling goes through AppSettings, but the message is read from Enigma2Client
				// afterwards.
				task.setSuccessful(AppSettings.getInstanceWithContext(context).toggleTimer(((TimerToggleTask) task).getTimer()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TimerAddTask) {
				task.setSuccessful(Enigma2Client.getInstance().saveTimer(((TimerAddTask) task).getTimer(), context, null, false, false));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TimerCreateTask) {
				task.setSuccessful(AppSettings.getInstanceWithContext(context).createTimer(((TimerCreateTask) task).getEvent(), activity, ((TimerCreateTask) task).getService(),
						((TimerCreateTask) task).getLocation(), ((TimerCreateTask) task).getTags()));
			} else if (task instanceof ServiceReloadTask) {
				AppSettings.getInstanceWithContext(context).refreshBouquets(true);
			} else if (task instanceof PathFlagAction) {
				try {
					if (((PathFlagAction) task).getLocked()) {
						// Locked mode removes stored locations the receiver no longer lists.
						// buildFileTree returns the folders at index 0 and the known paths at
						// index 1.
						Object[] locations = AppSettings.getInstanceWithContext(context).buildFileTree(false);
						List<Folder> folders = (List<Folder>) locations[0];
						List<String> knownPaths = (List<String>) locations[1];
						List<String> foundPaths = new ArrayList<String>();
						List<String> deletedPaths = new ArrayList<String>();
						for (Folder folder : folders) {
							PathHistory listing = Enigma2Client.getInstance().loadFtpLocations(folder.getPath(),
									ProfilePreferences.initialize(context).getBooleanPref("follow_symlinks", false),
									ProfilePreferences.initialize(context).getBooleanPref("include_subdirs", true));
							// A null listing, for example when a folder cannot be read, counts its
							// own path as found, so that folder is not deleted because of the
							// failed read.
							if (listing != null) {
								foundPaths.addAll(listing.getPathHistory());
								continue;
							}
							foundPaths.add(folder.getPath());
						}
						for (String path : knownPaths) {
							// A known path is kept when it is found as is or in the form
							// PathHistory.withTrailingSlash gives it, so a difference in the
							// trailing slash alone does not delete it.
							if (!foundPaths.contains(path) && !foundPaths.contains(PathHistory.withTrailingSlash(path, false))) {
								deletedPaths.add(path);
							}
						}
						if (deletedPaths.size() > 0) {
							AppSettings.logDebug("Deleting " + deletedPaths.size() + " locations.");
							AppSettings.getInstanceWithContext(context).database.deleteLocationsByTitle(deletedPaths);
						}
						// The event carries the number of deleted paths, 0 when nothing was
						// missing.
						AppSettings.getInstanceWithContext(context).firePropertyChange("LOCATIONS_FOLDER_DELETE_FINISHED", deletedPaths.size());
					} else {
						// In unlocked mode the flag wipes all stored locations before the single
						// path is rescanned. The event then carries AppSettings.scannedLocations.
						if (((PathFlagAction) task).getFlag()) {
							AppSettings.getInstanceWithContext(context).database.clearLocations();
						}
						AppSettings.getInstanceWithContext(context).scanLocation(((PathFlagAction) task).getPath());
						AppSettings.getInstanceWithContext(context).firePropertyChange("LOCATIONS_FOLDER_FINISHED", AppSettings.scannedLocations);
					}
				} catch (Exception ex) {
					// On any error the finished event still fires, with null, so listeners waiting
					// for it can stop.
					AppSettings.getInstanceWithContext(context).firePropertyChange("LOCATIONS_FOLDER_FINISHED", null);
				}
			} else if (task instanceof LocationsChangedTask) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("LOCATIONS_CHANGED", null);
			} else if (task instanceof PlayServiceTask) {
				task.setSuccessful(Enigma2Client.getInstance().playService(((PlayServiceTask) task).getServiceRef()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof PlayEntryTask) {
				task.setSuccessful(Enigma2Client.getInstance().playService(((PlayEntryTask) task).getService().getServiceRef()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof CountFlagAction) {
				int requestedWidth = ((CountFlagAction) task).getCount();
				// Example: a height of 1080 gives 540 × 16/9 = 960, so a requested 1280 becomes
				// 960. A height of 2400 gives 2133, which the 1920 cap lowers. A smaller request
				// passes unchanged.
				int screenHeight = AppSettings.getInstanceWithContext(activity).getDisplayHeight(true, null, activity);

				// Limit the width to a 16:9 picture of half the screen height
				int maxWidth = (int) (screenHeight / 2.0 * 1.7777777777777777);
				if (maxWidth > 1920) {
					maxWidth = 1920;
				}
				int width = requestedWidth > maxWidth ? maxWidth : requestedWidth;
				AppSettings.getInstanceWithContext(context).firePropertyChange("ACTIVE_SCREENSHOT", Enigma2Client.getInstance().getScreenshot(((CountFlagAction) task).isFlag(), ((CountFlagAction) task).isEnabled(), width, 1));
			} else if (task instanceof ActiveServiceInfoTask) {
				// When the active reference is found in any bouquet, both that bouquet entry's ref
				// and the active ref go to the lookup. Otherwise the active ref is looked up
				// alone.
				String serviceRef = AppSettings.getInstanceWithContext(context).getActiveServiceRef(false);
				EpgItem service = AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(serviceRef);
				Program event;
				if (service != null) {
					AppSettings.logDebug("Active service: " + service.getServiceName());
					event = AppSettings.getInstanceWithContext(context).database.getNowPlayingServiceEvent(service.getServiceRef(), serviceRef, context.getString(R.string.no_details));
				} else {
					AppSettings.logDebug("Active service empty: " + serviceRef);
					event = AppSettings.getInstanceWithContext(context).database.getNowPlayingServiceEvent(serviceRef, null, context.getString(R.string.no_details));
				}
				AppSettings.getInstanceWithContext(context).firePropertyChange("ACTIVE_EVENT_INFORMATION", event);
			} else if (task instanceof StreamTask) {
				StreamTask act = (StreamTask) task;
				// StreamTask, PlaybackTask and PlaybackOptionsTask share playStream. Only the
				// options variant passes its options flag, and the entry variants also pass the
				// entry itself.
				task.setSuccessful(Enigma2Client.getInstance().playStream(activity, act.getService().getServiceRef(), null, false, act.getService().getServiceName(), null));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof PlaybackTask) {
				PlaybackTask act = (PlaybackTask) task;
				task.setSuccessful(Enigma2Client.getInstance().playStream(activity, act.getEntry().getServiceRef(), null, false, act.getEntry().getChannelName(), act.getEntry()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof PlaybackOptionsTask) {
				PlaybackOptionsTask act = (PlaybackOptionsTask) task;
				task.setSuccessful(Enigma2Client.getInstance().playStream(activity, act.getEntry().getServiceRef(), null, act.getOptions(), act.getEntry().getChannelName(), act.getEntry()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TimerDeleteTask) {
				TimerModel timer = AppSettings.getInstanceWithContext(context).findMatchingTimer(((TimerDeleteTask) task).getTimer());
				// Local timers, kept with the unset priority, count as deleted without contacting
				// the receiver.
				if (timer != null && timer.isPriorityUnset()) {
					task.setSuccessful(true);
				} else {
					task.setSuccessful(Enigma2Client.getInstance().deleteTimer(((TimerDeleteTask) task).getTimer()));
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof TimerRemoveTask) {
				task.setSuccessful(Enigma2Client.getInstance().deleteTimer(((TimerRemoveTask) task).getTimer()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TimerCleanTask) {
				task.setSuccessful(Enigma2Client.getInstance().deleteTimer(((TimerCleanTask) task).getTimer()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof NotificationShowTask) {
				Context notificationContext = activity == null ? context : activity;
				// Shows notification 0 with no title or text. Through createNotification's
				// argument order it gets a progress bar at 0 of 100 and no tap intent.
				createNotification(notificationContext, 0, null, null, R.drawable.ic_swap_vertical_circle_white_24dp, false, false, activity, true);
			} else if (task instanceof ValueTask) {
				// The task's value is used as the id of the notification to cancel.
				cancelNotification(((ValueTask) task).getValue());
			} else if (task instanceof NotificationStartTask) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("NOTIFICATION_START", null);
			} else if (task instanceof ServiceBindAction) {
				AppSettings.logDebug("BackgroundService: stop notification");
				// stopForeground(true) also removes the service's notification. Without a service
				// reference nothing is stopped.
				if (((ServiceBindAction) task).getService() != null) {
					((ServiceBindAction) task).getService().stopForeground(true);
				}
			} else if (task instanceof FreeSpaceAction) {
				// The loaded device info is stored on the task, which succeeds exactly when info
				// was returned.
				ServerInfo info = Enigma2Client.getInstance().loadDeviceInfo();
				((FreeSpaceAction) task).setSpace(info);
				task.setSuccessful(info != null);
			} else if (task instanceof SimpleAction) {
				// The movie_freespace threshold is stored as text. A non-numeric value makes
				// valueOf throw, the outer catch logs it and the task is not marked successful.
				Integer minFree = Integer.valueOf(ProfilePreferences.getInstance().getStringPref("movie_freespace", "10"));
				ServerInfo info = Enigma2Client.getInstance().loadDeviceInfo();
				if (info != null && info.getLinks() != null) {
					int id = 1892;
					for (DiskInfo disk : info.getLinks()) {
						// Example: with threshold 10 a disk reporting 4 gets a notification, while
						// 12 or -1 does not. Each warning takes the next id, so several low disks
						// show side by side.
						if (disk.getSizeGb() < minFree.intValue() && disk.getSizeGb() != -1) {
							PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, MainActivity.class), 0);
							Notification notification = new NotificationCompat.Builder(activity, "default")
									.setContentTitle(activity.getString(R.string.outofdiskspace))
									.setContentText(disk.getType() + " " + disk.getSizeText() + " / " + disk.getLabel())
									.setSmallIcon(R.drawable.ic_launcher_grey)
									.setAutoCancel(true)
									.setContentIntent(pendingIntent).build();
							((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
							id++;
						}
					}
				}
				task.setSuccessful(true);
			} else if (task instanceof StatusUpdateTask) {
				try {
					// The title becomes the stored update status. The task's notification id
					// serves as progress out of 100 on the shared builder, and every status update
					// is posted under the same id, so each replaces the last.
					ProfilePreferences.initialize(activity == null ? context : activity).setStringPref("updateStatus", ((StatusUpdateTask) task).getTitle());
					NotificationCompat.Builder builder = ((StatusUpdateTask) task).getBuilder();
					builder.setProgress(100, ((StatusUpdateTask) task).getNotificationId(), false);
					builder.setContentText(((StatusUpdateTask) task).getTitle());
					if (notificationManager == null) {
						notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					}
					notificationManager.notify(1000, builder.build());
				} catch (Exception ex) {
				}
			} else if (task instanceof LocalDownloadTask) {
				// mimeType holds the file's path on the receiver
				AppSettings.downloadCancelled = false;
				notificationId++;
				// With a target Uri the file is written here through the content resolver while a
				// wake lock is held. Without one the download is handed to a service through an
				// intent.
				if (((LocalDownloadTask) task).getUri() != null) {
					AppSettings.getInstanceWithContext(context).acquireWakeLock(context, true, true);
					try {
						AppSettings.downloadCancelled = false;
						OutputStream stream = activity.getContentResolver().openOutputStream(((LocalDownloadTask) task).getUri());
						int id = notificationId + 1;
						notificationId = id;
						String fileName = ((LocalDownloadTask) task).getFileName();
						// Shows only the last path segment: "/media/hdd/a.ts" becomes "a.ts". A
						// name without a slash, or null, is used as is.
						String shortName = fileName != null && fileName.contains("/") ? fileName.substring(fileName.lastIndexOf("/") + 1) : fileName;
						NotificationCompat.Builder builder = createNotification(activity, id, activity.getString(R.string.downloading_file), shortName,
								R.drawable.ic_save_white_24dp, false, true, activity, true);
						// downloadFile receives the notification builder, id and shared manager,
						// so it can advance the same notification that is then turned into the
						// result below.
						task.setSuccessful(new DownloadUtil().downloadFile(activity, ((LocalDownloadTask) task).getMimeType(), null, ((LocalDownloadTask) task).getFileName(), builder,
								notificationManager, id, ((LocalDownloadTask) task).getSize(), stream));
						task.setMessage(DownloadUtil.lastError);
						int icon = task.isSuccessful() ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
						String resultText = activity.getString(R.string.download_ok_title) + ": " + ((LocalDownloadTask) task).getFileName();
						if (!task.isSuccessful()) {
							resultText = activity.getString(R.string.download_failed_title) + ": " + ((LocalDownloadTask) task).getFileName() + " - " + DownloadUtil.lastError;
						}
						updateNotification(builder, id, resultText, ((LocalDownloadTask) task).getFileName(), icon);
						if (!task.isSuccessful()) {
							// A failure is also shown as a dialog on the UI thread, with the same
							// text and DownloadUtil's last error.
							showDownloadFailedDialog(activity, resultText);
						}
					} catch (Exception ex) {
						AppSettings.logError("DownloadFileTaskService", ex);
					} finally {
						// The wake lock is released in finally, so it is also released when
						// opening the stream or downloading throws.
						AppSettings.getInstanceWithContext(context).releaseWakeLock();
					}
				} else {
					// The service gets all values as string extras. SIZE and ID are turned into
					// strings by concatenation, and getActivityClass picks the service class.
					Class<?> activityClass = getActivityClass(activity);
					Intent intent = new Intent(context, activityClass);
					intent.putExtra("URI", ((LocalDownloadTask) task).getMimeType());
					intent.putExtra("DIRECTORY", ((LocalDownloadTask) task).getDirectory());
					intent.putExtra("FILENAME", ((LocalDownloadTask) task).getFileName());
					intent.putExtra("SIZE", "" + ((LocalDownloadTask) task).getSize());
					intent.putExtra("ID", "" + notificationId);
					AppSettings.getInstanceWithContext(activity).startDownloadService(activity, intent);
				}
			} else if (task instanceof LicenseCheckTask) {
				String packageName = activity.getPackageName();
				// The package name is chosen by the first matching AppSettings variant check;
				// otherwise the installed package name is used.
				if (AppSettings.getInstanceWithContext(context).isHuaweiPlayer()) {
					packageName = "de.zenrotec.player.huawei";
				} else if (AppSettings.getInstanceWithContext(context).isHuawei()) {
					packageName = "de.zenrotec.dreamepg.huawei";
				} else if (AppSettings.getInstanceWithContext(context).isAmazon()) {
					packageName = "de.zenrotec.dreamepg.amazon";
				}
				LicenseChecker.getInstance().checkLicense(packageName, ((LicenseCheckTask) task).isPaid());
			} else if (task instanceof StreamDownloadTask) {
				AppSettings.downloadCancelled = false;
				notificationId++;
				// The target class depends on the activity, as for local downloads
				Intent intent = new Intent(context, getActivityClass(activity));
				// The stream download service is started with empty file extras, a size of "0" and
				// the next notification id.
				intent.putExtra("URI", (String) null);
				intent.putExtra("DIRECTORY", (String) null);
				intent.putExtra("FILENAME", (String) null);
				intent.putExtra("SIZE", "0");
				intent.putExtra("ID", "" + notificationId);
				AppSettings.getInstanceWithContext(context).startDownloadService(context, intent);
			} else if (task instanceof RemoteDownloadTask) {
				// Works like the local download with a Uri, but with the remote URL and path and
				// no output stream. Without a catch here, errors reach the outer catch after
				// finally has released the wake lock.
				AppSettings.getInstanceWithContext(context).acquireWakeLock(context, true, true);
				try {
					AppSettings.downloadCancelled = false;
					int id = notificationId + 1;
					notificationId = id;
					String fileName = ((RemoteDownloadTask) task).getTitle();
					String shortName = fileName != null && fileName.contains("/") ? fileName.substring(fileName.lastIndexOf("/") + 1) : fileName;
					NotificationCompat.Builder builder = createNotification(activity, id, activity.getString(R.string.downloading_file), shortName,
							R.drawable.ic_save_white_24dp, false, true, activity, true);
					task.setSuccessful(new DownloadUtil().downloadFile(activity, ((RemoteDownloadTask) task).getUrl(), ((RemoteDownloadTask) task).getPath(), ((RemoteDownloadTask) task).getTitle(), builder,
							notificationManager, id, ((RemoteDownloadTask) task).getSize(), null));
					task.setMessage(DownloadUtil.lastError);
					int icon = task.isSuccessful() ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
					String resultText = activity.getString(R.string.download_ok_title) + ": " + ((RemoteDownloadTask) task).getTitle();
					if (!task.isSuccessful()) {
						resultText = activity.getString(R.string.download_failed_title) + ": " + ((RemoteDownloadTask) task).getTitle() + " - " + DownloadUtil.lastError;
					}
					updateNotification(builder, id, resultText, ((RemoteDownloadTask) task).getTitle(), icon);
					if (!task.isSuccessful()) {
						showDownloadFailedDialog(activity, resultText);
					}
				} finally {
					AppSettings.getInstanceWithContext(context).releaseWakeLock();
				}
			} else if (task instanceof ServerDownloadTask) {
				AppSettings.getInstanceWithContext(context).acquireWakeLock(context, true, true);
				try {
					AppSettings.downloadCancelled = false;
					int id = notificationId + 1;
					notificationId = id;
					// Calls startNotification directly. Its positional flags are autoCancel false,
					// downloadIntent true and ongoing true, with no activity class given.
					NotificationCompat.Builder builder = startNotification(activity, id, activity.getString(R.string.downloading_file), null,
							R.drawable.ic_save_white_24dp, false, true, true, null);
					DownloadUtil downloadUtil = new DownloadUtil();
					task.setSuccessful(downloadUtil.downloadFromServer(activity, null, null, null, builder, notificationManager, id, 0L, null, true));
					task.setMessage(DownloadUtil.lastError);
					int icon = task.isSuccessful() ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
					String resultText = activity.getString(R.string.download_ok_title) + ": " + (String) null;
					if (!task.isSuccessful()) {
						resultText = activity.getString(R.string.download_failed_title) + ": " + (String) null + " - " + DownloadUtil.lastError;
					}
					// The final text is set and the notification cancelled right away, so no
					// result notification remains for this task.
					updateNotification(builder, id, resultText, null, icon);
					cancelNotification(id);
				} finally {
					AppSettings.getInstanceWithContext(context).releaseWakeLock();
				}
			} else if (task instanceof AutoTimerTask) {
				task.setSuccessful(Enigma2Client.getInstance().saveAutotimer(((AutoTimerTask) task).getAutoTimer(), null));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof AutoTimerChangeTask) {
				task.setSuccessful(Enigma2Client.getInstance().saveAutotimer(((AutoTimerChangeTask) task).getAutoTimer(), ((AutoTimerChangeTask) task).getOldAutoTimer()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof AutoTimerDeleteTask) {
				task.setSuccessful(Enigma2Client.getInstance().removeAutotimer(((AutoTimerDeleteTask) task).getAutoTimer()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof ParseAutoTimerTask) {
				// A successful parse answers with the text the task shows
				String result = Enigma2Client.getInstance().parseAutotimers();
				task.setSuccessful(result != null);
				// On failure the client's last message takes the place of the parse text.
				task.setMessage(result != null ? result : Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof TagsTask) {
				task.setSuccessful(Enigma2Client.getInstance().saveMovieTags(((TagsTask) task).getTags()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof FolderCreateTask) {
				task.setSuccessful(Enigma2Client.getInstance().createFolder(((FolderCreateTask) task).getFolder(), ((FolderCreateTask) task).getName3()));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof PowerTask) {
				PowerTask act = (PowerTask) task;
				// A MAC address asks for wake-on-LAN; otherwise command is the receiver's power state code
				if (act.getMac() != null && act.getMac().length() > 0) {
					task.setSuccessful(Enigma2Client.getInstance().sendWakeOnLan(act.getHost(), act.getMac()));
				} else {
					// The command is an index into PowerAction.values(). An index out of range
					// throws, which the outer catch logs. Success means setPowerState returned a
					// result.
					task.setSuccessful(Enigma2Client.getInstance().setPowerState(Enigma2Client.PowerAction.values()[act.getCommand()]) != null);
				}
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof LocalPlayTask) {
				// extra holds the recording's file
				Program program = ((LocalPlayTask) task).getProgram();
				task.setSuccessful(Enigma2Client.getInstance().playStreamOnReceiver(program.extra, program.getChannelName(), activity));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof BouquetRenameAction) {
				// newName is the marker's text and path the service it is put before
				BouquetRenameAction act = (BouquetRenameAction) task;
				if (Enigma2Client.getInstance().addMarker(act.getBouquet(), act.getNewName(), act.getPath())) {
					task.setSuccessful(true);
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update", background, true));
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof BouquetOrderAction) {
				// order is the new position; hidden is set for TV bouquets
				BouquetOrderAction act = (BouquetOrderAction) task;
				if (Enigma2Client.getInstance().moveBouquet(act.getBouquet().getServiceRef(), act.getOrder(), act.isHidden())) {
					task.setSuccessful(true);
					TaskManager.getInstance(activity).addTask(new BouquetChangeAction("Bouquet update", background, true));
				} else {
					task.setSuccessful(false);
					task.setMessage(Enigma2Client.getInstance().getLastMessage());
				}
			} else if (task instanceof MovieMoveFileTask) {
				// Moves a file without an id and without any notification, unlike MovieMoveTask.
				task.setSuccessful(Enigma2Client.getInstance().moveFile(((MovieMoveFileTask) task).getSourcePath(), ((MovieMoveFileTask) task).getDestName(), null));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof NowPlayingTask) {
				NowPlayingTask act = (NowPlayingTask) task;
				// without a channel the service that the receiver shows is streamed
				String ref = act.getChannel() != null ? act.getChannel().getServiceRef() : AppSettings.getInstanceWithContext(context).getActiveServiceRef(false);
				// The shown name falls back to the service ref when no channel is given.
				task.setSuccessful(Enigma2Client.getInstance().playStream(activity, ref, null, act.transcode, act.getChannel() != null ? act.getChannel().getServiceName() : ref, act.getProgram()));
			} else if (task instanceof RemoteButtonTask) {
				RemoteButtonTask act = (RemoteButtonTask) task;
				// A button carries its key code in title, and enabled marks a long press. Without a
				// button, label holds a typed character.
				if (act.getRemote() != null) {
					task.setSuccessful(Enigma2Client.getInstance().sendRequest(act.getRemote().title, act.isEnabled(), false));
				} else {
					task.setSuccessful(Enigma2Client.getInstance().sendRequest(act.getLabel(), false, true));
				}
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			} else if (task instanceof StreamFailedTask) {
				// streamName is the recording's file, url the channel name and retryEnabled asks
				// for transcoding
				StreamFailedTask act = (StreamFailedTask) task;
				task.setSuccessful(Enigma2Client.getInstance().playStream(activity, act.getProgram() != null ? act.getProgram().getServiceRef() : null, act.getStreamName(),
						act.getRetryEnabled(), act.getUrl(), act.getProgram()));
			} else if (task instanceof AndroidTvStreamTask) {
				// title is the Android TV device and the message the recording's path; without a
				// recording the channel is streamed
				AndroidTvStreamTask act = (AndroidTvStreamTask) task;
				task.setSuccessful(Enigma2Client.getInstance().streamToAndroidTv(act.getTitle(), act.getChannel() != null ? act.getChannel().getServiceRef() : null, act.getMessage(),
						act.getProgram()));
			} else if (task instanceof PlainAction) {
				// Rebuilds the movie groups in the database.
				AppSettings.getInstanceWithContext(context).database.updateMovieGroups();
			} else if (task instanceof PathTask) {
				// Stores the task's path in the search history.
				AppSettings.getInstanceWithContext(context).database.insertSearchHistory(((PathTask) task).getPath());
			} else if (task instanceof TimerAddedTask) {
				// The timer is converted with toRecording before it is saved as a new timer.
				task.setSuccessful(Enigma2Client.getInstance().saveTimer(((TimerAddedTask) task).getTimer().toRecording(), context, null, false, false));
				task.setMessage(Enigma2Client.getInstance().getLastMessage());
			}
		} catch (Exception ex) {
			// A task that throws keeps whatever success and message it had before the failure,
			// usually its defaults.
			AppSettings.logError("Executing task failed: " + task.getName(), ex);
		} finally {
			// Whole seconds by integer division: 1999 ms is logged as 1.
			long duration = (new Date().getTime() - start) / 1000L;
			AppSettings.logDebug("Executing task finished: " + task.getName() + " [Duration: " + duration + "]");
		}
	}

	/**
	 * Posted to the UI thread because this method is called from worker threads. A failing show,
	 * for instance on a finishing activity, is ignored.
	 */
	private static void showDownloadFailedDialog(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());
				dialogBuilder.setTitle(R.string.download_failed_title);
				dialogBuilder.setMessage(message);
				dialogBuilder.setNegativeButton(R.string.close, null);
				Dialog dialog = dialogBuilder.create();
				try {
					dialog.show();
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Registers with AppSettings so that TASK_COMPLETED_DO_AFTER reaches propertyChange. Every new
	 * instance adds one more listener.
	 */
	public TaskManager(Context context) {
		this.context = context;
		TaskManager.snackbarShowing = false;
		AppSettings.getInstanceWithContext(context).addPropertyListener(this);
	}

	/**
	 * Uses the activity as both activity and context.
	 */
	public TaskManager(Activity activity) {
		this.activity = activity;
		this.context = activity;
		TaskManager.snackbarShowing = false;
		AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
	}

	/**
	 * Creates the singleton on first use. After that a non-null activity replaces the stored one
	 * and null leaves it, so the last known activity stays in use.
	 */
	public static TaskManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new TaskManager(activity);
		}

		if (activity != null) {
			instance.activity = activity;
		}
		return instance;
	}

	/**
	 * Always replaces the context when it is non-null, and the activity only when the context is
	 * an Activity. A plain Context keeps the earlier activity.
	 */
	public static TaskManager getInstanceForContext(Context context) {
		if (instance == null) {
			instance = new TaskManager(context);
		}

		if (context != null) {
			instance.context = context;
		}

		if (context != null && context instanceof Activity) {
			instance.activity = (Activity) context;
		}
		return instance;
	}

	/**
	 * Fetches an XMLTV-style guide, stores it as epg.xml in the app's files directory, parses it
	 * (gzipped or plain) with EpgHandler2 and deletes the file. The result holds epg.finish()'s
	 * count, or 0 with the client's last message on failure.
	 */
	public static EpgDownloadResult downloadEpg(String url, Context context, String channel, boolean forceDownload) {
		InputStream inputStream = null;

		AppSettings.log("EPG: Downloading EPG from URL: " + url, false, false, false);

		AppSettings settings = AppSettings.getInstanceWithContext(context);
		// forceDownload matches against the service maps, otherwise against the IPTV channel
		// names. The true and false arguments select the two maps handed to the handler.
		Map<String, List<String>> profileHashMap = forceDownload ? settings.database.getServiceMap(true) : settings.database.getIptvChannelNames(true);
		Map<String, List<String>> locationHashMap = forceDownload ? AppSettings.getInstanceWithContext(context).database.getServiceMap(false)
				: AppSettings.getInstanceWithContext(context).database.getIptvChannelNames(false);

		Enigma2Client instance = Enigma2Client.getInstance();

		Integer ret = null;
		EpgHandler2 epg = new EpgHandler2("programme", profileHashMap, locationHashMap, channel, context);

		try {
			// Cleared first, so a failure message comes from this download only.
			instance.lastMessage = null;

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 10 s to connect and 15 minutes to read, so large guides have time to arrive.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(900000);

			int responseCode = conn.getResponseCode();

			// HttpURLConnection does not follow a redirect that changes protocol, so one 3xx with
			// a Location header is opened by hand. A further redirect ends in the non-200 branch.
			if (responseCode >= 300 && responseCode < 400) {
				String newUrl = conn.getHeaderField("Location");
				if (newUrl != null) {
					AppSettings.log("Using alternative URL: " + url, false, false, false);

					conn = (HttpURLConnection) new URL(newUrl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(900000);
					responseCode = conn.getResponseCode();
				}
			}

			if (responseCode == 200) {
				byte[] buffer = new byte[4096];
				int length;

				inputStream = new BufferedInputStream(conn.getInputStream());

				// An older file is deleted before the new download is written.
				File downloadedFile = new File(context.getFilesDir().getAbsolutePath() + "/epg.xml");
				if (downloadedFile.exists()) {
					downloadedFile.delete();
				}

				OutputStream output = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/epg.xml");

				while (-1 != (length = inputStream.read(buffer))) {
					output.write(buffer, 0, length);
				}
				inputStream.close();

				// The saved file is read back in full before parsing, so the connection is not
				// held open during parsing.
				inputStream = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/epg.xml");

				// The SAX parser belongs to Enigma2Client and is shared. Parsers that lack a
				// feature throw, and that is ignored.
				XMLReader xr = instance.saxParser.getXMLReader();
				// Do not resolve external entities of the downloaded document
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				} catch (Exception ex) {
				}
				try {
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ex) {
				}
				InputSource input;
				// The GZIPInputStream constructor reads the header and throws when it is missing.
				// The file is then reopened, because the failed attempt already consumed bytes
				// from the first stream.
				try {
					// XML-gzipped files
					GZIPInputStream giz = new GZIPInputStream(inputStream);
					input = new InputSource(giz);
					AppSettings.log("Received file", false, false, false);
				} catch (Exception ex) {
					AppSettings.log("Not a zip file. Trying without.", false, false, false);
					// Plain xml files
					inputStream.close();
					inputStream = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/epg.xml");

					input = new InputSource(inputStream);
				}

				xr.setContentHandler(epg);
				try {
					try {
						xr.parse(input);
						// finish is called even after a parse error, so the programmes read before
						// the error are still kept. Only a failing finish makes the result null.
						ret = epg.finish();
					} catch (Exception ex) {
						AppSettings.logError("Exception in downloadEPGAndSave 1", ex);
						try {
							ret = epg.finish();
						} catch (Exception ex2) {
							ret = null;
						}
					}
				} finally {
					// The connection is closed and the temporary file deleted whether parsing
					// succeeded or failed.
					conn.disconnect();
					try {
						inputStream.close();
						File epgFile = new File(context.getFilesDir().getAbsolutePath() + "/epg.xml");
						if (epgFile.exists()) {
							epgFile.delete();
						}
					} catch (Exception ex) {
					}
				}
			} else {
				AppSettings.log("Unexpected response code: " + responseCode + " for " + url, false, false, false);
			}
		} catch (Exception e) {
			ret = null;
			AppSettings.logError("Exception in downloadEPGAndSave 2", e);
			instance.lastMessage = e.getMessage();
		}

		// Any non-null count, 0 included, counts as success and fires EPG_SINGLE_DATA_AVAILABLE.
		if (ret != null) {
			AppSettings.getInstanceWithContext(context).firePropertyChange("EPG_SINGLE_DATA_AVAILABLE", null);
			AppSettings.getInstanceWithContext(context).firePropertyChange("EPG_SINGLE_DATA_AVAILABLE", null);
			return new EpgDownloadResult(ret, null);
		} else {
			AppSettings.log("Download failed " + url, false, false, false);
			return new EpgDownloadResult(0, Enigma2Client.getInstance().lastMessage);
		}
	}

	/**
	 * Does nothing until notificationManager has been fetched, and ignores errors.
	 */
	public static void cancelNotification(int id) {
		try {
			if (notificationManager != null) {
				notificationManager.cancel(id);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Worker for snackbarTasks on a pool of its own. It blocks between tasks until snackbarShowing
	 * is cleared on the UI thread.
	 */
	public static class SnackbarTaskRunner extends AsyncTask<Void, Void, Void> {
		public final List<Task> completed = new ArrayList<Task>();
		public final TaskManager taskManager;

		public SnackbarTaskRunner(TaskManager taskManager) {
			this.taskManager = taskManager;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (taskManager.snackbarTasks.size() > 0) {
				// Show one snackbar at a time
				while (TaskManager.snackbarShowing) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				// Set before executeTask, because the UI-thread code it posts may clear the flag
				// at any time after that.
				TaskManager.snackbarShowing = true;
				final Task task = taskManager.snackbarTasks.get(0);
				TaskManager.executeTask(task, taskManager.context, taskManager.activity, true, taskManager);
				completed.add(task);
				// Remove task from list
				for (int i = 0; i < taskManager.snackbarTasks.size(); i++) {
					if (taskManager.snackbarTasks.get(i).name.equals(task.name)) {
						taskManager.snackbarTasks.remove(i);
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: Stopped processing snackbar tasks", false, false, false);
			taskManager.snackbarRunning = false;
			// onPostExecute runs on the main thread. Calling start again picks up tasks added
			// between the loop's last check and the flag being cleared.
			taskManager.startSnackbarTasks();
		}
	}

	/**
	 * Serial worker for customTasks. It reports each finished task with TASK_COMPLETED_DO_AFTER,
	 * sent through the activity's AppSettings when there is one.
	 */
	public static class CustomTaskRunner extends AsyncTask<Void, Void, Void> {
		public final List<Task> completed = new ArrayList<Task>();
		public final TaskManager taskManager;

		public CustomTaskRunner(TaskManager taskManager) {
			this.taskManager = taskManager;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			while (taskManager.customTasks.size() > 0) {
				final Task task = taskManager.customTasks.get(0);
				TaskManager.executeTask(task, taskManager.context, taskManager.activity, true, taskManager);
				completed.add(task);
				// Remove task from list
				for (int i = 0; i < taskManager.customTasks.size(); i++) {
					if (taskManager.customTasks.get(i).name.equals(task.name)) {
						taskManager.customTasks.remove(i);
						break;
					}
				}

				if (taskManager.activity != null) {
					AppSettings.getInstanceWithContext(taskManager.activity).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
				} else {
					AppSettings.getInstanceWithContext(taskManager.context).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: Stopped processing background custom tasks", false, false, false);
			taskManager.customRunning = false;
			taskManager.startCustomTasks();
		}
	}

	/**
	 * Runs one parallel task. Its onPostExecute, on the main thread, takes it out of the
	 * executor's running list, which frees a slot in ParallelTaskExecutor's wait loop.
	 */
	public static class ParallelTaskRunner extends AsyncTask<Void, Void, Void> {
		public final Task task;
		public final Activity activity;
		public final ParallelTaskExecutor executor;

		public ParallelTaskRunner(ParallelTaskExecutor executor, Task task, Activity activity) {
			this.task = task;
			this.activity = activity;
			this.executor = executor;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			AppSettings.log("Taskmanager: UpdateAsyncParallelInnerTask: Execute 1", false, false, false);
			// The activity serves as both context and activity, and no task manager is passed. The
			// NoOpTask branch calls the manager, so that task has to go through one of
			// the other queues.
			executeTask(task, activity, activity, true, null);
			AppSettings.log("Taskmanager: UpdateAsyncParallelInnerTask: Execute 2", false, false, false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: onParallelTaskCompleted", false, false, false);
			executor.running.remove(this);
			executor.completed.add(task);
			TaskManager taskManager = executor.taskManager;
			if (taskManager.activity != null) {
				AppSettings.getInstanceWithContext(taskManager.activity).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
			} else {
				AppSettings.getInstanceWithContext(taskManager.context).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
			}
		}
	}

	/**
	 * Dispatcher for parallelTasks. It starts a ParallelTaskRunner per task on a new three-thread
	 * pool and pauses while two runners are active, so at most two parallel tasks run at once.
	 */
	public static class ParallelTaskExecutor extends AsyncTask<Void, Void, Void> {
		public final List<Task> completed = new ArrayList<Task>();
		public List<ParallelTaskRunner> running = new CopyOnWriteArrayList<TaskManager.ParallelTaskRunner>();
		public final TaskManager taskManager;

		public ParallelTaskExecutor(TaskManager taskManager) {
			this.taskManager = taskManager;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			while (taskManager.parallelTasks.size() > 0) {
				final Task task = taskManager.parallelTasks.get(0);

				// Run as asynctask for parallelism
				ParallelTaskRunner runner = new ParallelTaskRunner(this, task, taskManager.activity);
				running.add(runner);
				// Every runner gets a fresh pool, so runners never wait on each other's threads.
				runner.executeOnExecutor(newRunnerPool(3, 3));

				// Polls every second. Slots free only when a runner's onPostExecute removes it on
				// the main thread.
				while (running.size() >= 2) {
					AppSettings.log("Waiting for parallel task queue size " + running.size(), false, false, false);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				// Remove task from list
				for (int i = 0; i < taskManager.parallelTasks.size(); i++) {
					if (taskManager.parallelTasks.get(i).name.equals(task.name)) {
						taskManager.parallelTasks.remove(i);
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: Stopped processing background parallel tasks", false, false, false);
			taskManager.parallelRunning = false;
			taskManager.startParallelTasks();
		}
	}

	/**
	 * Serial worker for moveTasks. While a task runs it stays at the head, so countTasksOfClass
	 * counts it.
	 */
	public static class MoveTaskRunner extends AsyncTask<Void, Void, Void> {
		public final List<Task> completed = new ArrayList<Task>();
		public final TaskManager taskManager;

		public MoveTaskRunner(TaskManager taskManager) {
			this.taskManager = taskManager;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			while (taskManager.moveTasks.size() > 0) {
				final Task task = taskManager.moveTasks.get(0);
				TaskManager.executeTask(task, taskManager.context, taskManager.activity, true, taskManager);
				completed.add(task);
				// Remove task from list
				for (int i = 0; i < taskManager.moveTasks.size(); i++) {
					if (taskManager.moveTasks.get(i).name.equals(task.name)) {
						taskManager.moveTasks.remove(i);
						break;
					}
				}

				if (taskManager.activity != null) {
					AppSettings.getInstanceWithContext(taskManager.activity).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
				} else {
					AppSettings.getInstanceWithContext(taskManager.context).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: Stopped processing background move tasks", false, false, false);
			taskManager.moveRunning = false;
			taskManager.startMoveTasks();
		}
	}

	/**
	 * Runs a single HIGH task outside every queue. The duplicate check never sees it, so the same
	 * name can run several times at once.
	 */
	public static class HighPriorityTaskRunner extends AsyncTask<Void, Void, Void> {
		public final List<Task> completed = new ArrayList<Task>();
		public final TaskManager taskManager;
		public final Task task;

		public HighPriorityTaskRunner(TaskManager taskManager, Task task) {
			this.taskManager = taskManager;
			this.task = task;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			TaskManager.executeTask(task, taskManager.context, taskManager.activity, true, taskManager);
			completed.add(task);
			return null;
		}

		/**
		 * Calls execute and onFinish directly rather than through TASK_COMPLETED_DO_AFTER. Each
		 * callback is skipped, with an error log, when its activity or context is missing.
		 */
		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: Stopped high prio task " + task.name, false, false, false);
			for (Task doTask : completed) {
				if (taskManager.activity != null) {
					doTask.execute(taskManager.activity);
				} else {
					AppSettings.log("ERROR: doAfterTask. activity is empty", false, false, false);
				}

				if (taskManager.context != null) {
					doTask.onFinish(taskManager.context);
				} else {
					AppSettings.log("ERROR: doAfterTask. context is empty", false, false, false);
				}
			}
		}
	}

	/**
	 * Serial worker for backgroundTasks. Any exception ends the loop silently, and onPostExecute
	 * then starts a new runner if tasks remain.
	 */
	public static class BackgroundTaskRunner extends AsyncTask<Void, Void, Void> {
		public final List<Task> completed = new ArrayList<Task>();
		public final TaskManager taskManager;

		public BackgroundTaskRunner(TaskManager taskManager) {
			this.taskManager = taskManager;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				while (taskManager.backgroundTasks.size() > 0) {
					final Task task = taskManager.backgroundTasks.get(0);
					TaskManager.executeTask(task, taskManager.context, taskManager.activity, true, taskManager);
					completed.add(task);
					// Remove task from list
					for (int i = 0; i < taskManager.backgroundTasks.size(); i++) {
						// Removal by name, rather than removing index 0, stays correct when
						// addTask has inserted a NORMAL_BEFORE task in front of the running one.
						if (taskManager.backgroundTasks.get(i).name.equals(task.name)) {
							taskManager.backgroundTasks.remove(i);
							break;
						}
					}

					if (taskManager.activity != null) {
						AppSettings.getInstanceWithContext(taskManager.activity).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
					} else {
						AppSettings.getInstanceWithContext(taskManager.context).firePropertyChange("TASK_COMPLETED_DO_AFTER", task);
					}
				}
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppSettings.log("Taskmanager: Stopped processing tasks", false, false, false);
			taskManager.backgroundRunning = false;
			taskManager.startBackgroundTasks();
		}
	}

	/**
	 * A MainActivity chooses the download class itself; any other activity, or null, gets
	 * DownloadService.
	 */
	public static Class<?> getActivityClass(Activity activity) {
		if (activity instanceof MainActivity) {
			return ((MainActivity) activity).getDownloadClass();
		} else {
			return DownloadService.class;
		}
	}

	/**
	 * The arguments are reordered: this method's ongoing becomes startNotification's
	 * downloadIntent and its downloadIntent becomes ongoing. A MainActivity supplies the class
	 * that the tap intent opens.
	 */
	public static NotificationCompat.Builder createNotification(Context context, int id, String title, String text, int iconID, boolean autoCancel, boolean ongoing, Activity activity, boolean downloadIntent) {
		return startNotification(context, id, title, text, iconID, autoCancel, ongoing, downloadIntent,
				activity instanceof MainActivity ? ((MainActivity) activity).getActivityClass() : MainActivity.class);
	}

	/**
	 * Posts the notification at once on the "default" channel and returns the builder so callers
	 * can update it. It returns null after any exception, and updateNotification's catch then
	 * absorbs the null.
	 */
	public static NotificationCompat.Builder startNotification(Context context, int id, String title, String text, int iconID, boolean autoCancel, boolean downloadIntent, boolean ongoing, Class activityClass) {
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

			builder.setContentTitle(title).setContentText(text).setSmallIcon(iconID);
			builder.setTicker(title);
			builder.setAutoCancel(autoCancel);

			// The tap intent carries DOWNLOAD, the id and a timestamp as INTENTID, and opens the
			// activity on top of its parent stack.
			if (downloadIntent) {
				Intent intent = new Intent(context, activityClass);
				intent.putExtra("DOWNLOAD", downloadIntent);
				intent.putExtra("ID", id);

				FastDateFormat dateFormat = DatabaseHelper.getDateTimeFormat();
				Date date = new Date();
				intent.putExtra("INTENTID", dateFormat.format(date));
				intent.setAction("DOWNLOAD");

				// Navigating back from the activity leads out of the application to the home screen
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(activityClass);
				stackBuilder.addNextIntent(intent);

				builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
			}

			// ongoing gives a determinate bar at 0 of 100, which the download code can advance.
			// Otherwise an indeterminate bar is shown.
			if (ongoing) {
				builder.setProgress(100, 0, false);
			} else {
				builder.setProgress(0, 0, true);
			}

			notificationManager.notify(id, builder.build());
			return builder;
		} catch (Exception ex) {
			AppSettings.logError("Exception startNotification", ex);
			return null;
		}
	}

	/**
	 * Turns a progress notification into a final one: the bar is removed, the tap intent dropped
	 * and auto-cancel set. Errors, including a null builder or manager, are ignored.
	 */
	public static void updateNotification(NotificationCompat.Builder builder, int id, String title, String text, int iconID) {
		try {
			builder.setProgress(0, 0, false);
			builder.setContentTitle(title).setContentText(text);
			builder.setSmallIcon(iconID);
			builder.setTicker(title);
			builder.setContentIntent(null);
			builder.setAutoCancel(true);

			notificationManager.notify(id, builder.build());
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds a support mail and lets the user choose the app. The subject is prefixed with app
	 * name, version, app type and a store-variant tag. If that lookup fails, the subject stays as
	 * the task gave it.
	 */
	public static void sendSupportEmail(ContactTask task, Activity activity, String additionalInfo) {
		try {
			String subject = task.subject;
			try {
				String versionText = activity.getString(R.string.app_name) + " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + " " + activity.getResources().getString(R.string.app_type);
				if (AppSettings.getInstanceWithContext(activity).isAmazon()) {
					versionText += " (Amazon)";
				} else if (AppSettings.getInstanceWithContext(activity).isHuawei()) {
					versionText += " (Huawei)";
				}
				if (subject != null) {
					subject = versionText + " " + subject;
				} else {
					subject = versionText;
				}
			} catch (Exception ex) {
			}

			String body = task.details;
			if (body == null) {
				body = "";
			}
			// Extra information goes on top, separated from the task's details by a newline.
			if (additionalInfo != null) {
				body = additionalInfo + "\n" + body;
			}

			AppSettings.log("Sending to support: " + body, false, false, false);
			Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
			selectorIntent.setData(Uri.parse("mailto:support@mail.example"));

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);

			// Add file attachment
			File attachment = task.attachment;
			if (attachment != null) {
				// A file: URI may not leave the app, so the mail app reads the file through the
				// app's FileProvider.
				emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", attachment));
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			// The mailto selector limits the chooser to mail apps, while the ACTION_SEND intent
			// still carries subject, body and attachment.
			emailIntent.setSelector(selectorIntent);
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.menu_support)));
		} catch (Exception ex) {
		}
	}

	/**
	 * Entry point for every queued task. A name that is already waiting or running in any queue
	 * makes the call return silently, so a task's name is its identity. HIGH tasks do not pass
	 * through the queues at all.
	 */
	public void addTask(Task task) {
		try {
			// Check for duplicate in every queue
			List<Task> queued = new ArrayList<Task>(backgroundTasks);
			queued.addAll(moveTasks);
			queued.addAll(customTasks);
			queued.addAll(snackbarTasks);
			queued.addAll(parallelTasks);
			for (Task entry : queued) {
				if (entry.name.equals(task.name)) {
					return;
				}
			}

			if (task instanceof SnackbarTask) {
				AppSettings.log("TaskManager: Executing snackbar task " + task.name, false, false, false);
				snackbarTasks.add(task);
				startSnackbarTasks();
			} else if (Task.Priority.REALTIME.equals(task.priority)) {
				AppSettings.log("ERROR: TaskManager: Use executeRealTimeTask", false, false, false);
			} else {
				if (Task.Priority.HIGH.equals(task.priority)) {
					// Execute along with UI task
					AppSettings.log("TaskManager: Executing high prio task " + task.name, false, false, false);
					new HighPriorityTaskRunner(this, task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return;
				}
				if (Task.Priority.BACKGROUND_MOVE.equals(task.priority)) {
					// Execute only one at a time without UI task
					AppSettings.log("TaskManager: Executing background move task " + task.name, false, false, false);
					moveTasks.add(task);
					startMoveTasks();
					return;
				}
				if (Task.Priority.BACKGROUND_CUSTOM.equals(task.priority)) {
					// Execute only one at a time without UI task
					AppSettings.log("TaskManager: Executing background custom task " + task.name, false, false, false);
					customTasks.add(task);
					startCustomTasks();
					return;
				}
				if (Task.Priority.BACKGROUND.equals(task.priority)) {
					AppSettings.log("Taskmanager: Adding task " + task.name + " at position " + (backgroundTasks.size() + 1) + " (LAST) with prio " + task.priority, false, false, false);
					backgroundTasks.add(task);
				} else if (Task.Priority.NORMAL_BEFORE.equals(task.priority)) {
					AppSettings.log("Taskmanager: Adding task " + task.name + " at FIRST position with prio " + task.priority, false, false, false);
					// Goes to index 0, in front of the running head. The runner removes the head
					// by name, so the new task runs next. Example: [B1 running, B2] becomes [N,
					// B1, B2], and after B1 finishes N runs.
					backgroundTasks.add(0, task);
				} else if (!Task.Priority.BACKGROUND_PARALLEL.equals(task.priority)) {
					boolean added = false;
					// Insert before the first task that does not have normal priority
					for (int i = 0; i < backgroundTasks.size(); i++) {
						if (backgroundTasks.size() > i && !Task.Priority.NORMAL.equals(backgroundTasks.get(i).priority)) {
							AppSettings.log("Taskmanager: Adding task " + task.name + " at position " + i + " with prio " + task.priority, false, false, false);
							backgroundTasks.add(i, task);
							added = true;
							break;
						}
					}
					if (!added) {
						AppSettings.log("Taskmanager: Adding task " + task.name + " at position " + (backgroundTasks.size() + 1) + " (LAST2) with prio " + task.priority, false, false, false);
						backgroundTasks.add(task);
					}
				} else {
					AppSettings.log("Taskmanager: Adding parallel task " + task.name + " at position " + (backgroundTasks.size() + 1) + " with prio " + task.priority, false, false, false);
					parallelTasks.add(task);
					startParallelTasks();
				}
			}

			// Start background tasks, if not already running
			startBackgroundTasks();
		} catch (Exception ex) {
			AppSettings.log("Exception adding tasks", false, false, false);
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the main thread.
	 */
	public void addTaskDelayed(final Task task, int millis) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				addTask(task);
			}
		}, millis);
	}

	public void cancelAll() {
		AppSettings.log("Taskmanager: Cancelling all", false, false, false);
		// Iterating backwards keeps each removal from shifting entries not yet visited.
		// ServiceBindAction entries survive so the foreground service can still be stopped. The
		// other queues are not touched.
		for (int i = backgroundTasks.size() - 1; i >= 0; i--) {
			if (!(backgroundTasks.get(i) instanceof ServiceBindAction)) {
				backgroundTasks.remove(i);
			}
		}
		// Clearing the flag lets the next addTask start a new background runner.
		// DATA_UPDATE_FINISHED tells listeners the update has ended.
		backgroundRunning = false;
		AppSettings.getInstanceWithContext(context).firePropertyChange("DATA_UPDATE_FINISHED", null);
	}

	/**
	 * A pool of its own for one AsyncTask: one core thread, at most maxThreads, a fair queue of
	 * queueSize, and threads that end after one idle minute, so a pool that is never shut down
	 * keeps no thread alive.
	 */
	public static ThreadPoolExecutor newRunnerPool(int maxThreads, int queueSize) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, maxThreads, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(queueSize, true));
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * Called from addTask and from the runner's onPostExecute. The flag is set before the runner
	 * starts, so a second call in between does not start another.
	 */
	public final void startCustomTasks() {
		if (!customRunning && customTasks.size() > 0) {
			customRunning = true;
			AppSettings.log("Taskmanager: Start processing background custom tasks", false, false, false);
			new CustomTaskRunner(this).executeOnExecutor(newRunnerPool(2, 2));
		}
	}

	public final void startMoveTasks() {
		if (!moveRunning && moveTasks.size() > 0) {
			moveRunning = true;
			AppSettings.log("Taskmanager: Start processing background move tasks", false, false, false);
			moveRunner = new MoveTaskRunner(this);
			// Move runners use the shared AsyncTask pool, unlike the other queues, which get small
			// pools of their own.
			moveRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public final void startParallelTasks() {
		if (!parallelRunning && parallelTasks.size() > 0) {
			parallelRunning = true;
			AppSettings.log("Taskmanager: Start processing background parallel tasks", false, false, false);
			parallelExecutor = new ParallelTaskExecutor(this);
			parallelExecutor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Handles completions reported by the queue runners. With an activity, execute and then
	 * onFinish run on its UI thread. Without one, only onFinish runs, on the thread that fired the
	 * event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("TASK_COMPLETED_DO_AFTER".equals(evt.getPropertyName())) {
			final Task task = (Task) evt.getNewValue();

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						task.execute(TaskManager.this.activity);
						task.onFinish(TaskManager.this.context);
					}
				});
			} else {
				if (context != null) {
					task.onFinish(context);
				}
			}
		}
	}

	public final void startSnackbarTasks() {
		if (!snackbarRunning && snackbarTasks.size() > 0) {
			snackbarRunning = true;
			AppSettings.log("Taskmanager: Start processing snackbar tasks", false, false, false);
			new SnackbarTaskRunner(this).executeOnExecutor(newRunnerPool(2, 2));
		}
	}

	public final void startBackgroundTasks() {
		if (!backgroundRunning && backgroundTasks.size() > 0) {
			backgroundRunning = true;
			AppSettings.log("Taskmanager: Start processing tasks", false, false, false);
			new BackgroundTaskRunner(this).executeOnExecutor(newRunnerPool(2, 2));
		}
	}

	/**
	 * Removes the first task with this name from the background and move queues only.
	 * CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop does not throw.
	 */
	public void removeTask(String taskName) {
		for (Task task : backgroundTasks) {
			if (taskName.equals(task.name)) {
				backgroundTasks.remove(task);
				break;
			}
		}
		for (Task task : moveTasks) {
			if (taskName.equals(task.name)) {
				moveTasks.remove(task);
				break;
			}
		}
	}
}
