/*
 * Shows a screenshot fetched from the Enigma2 receiver and saves it as a PNG when the image is
 * tapped. A ScreenshotLoadTask fetches the bitmap in the background into the shared screenshot
 * field; onPostExecute shows it, hides the text view and fires REFRESH_FINISHED. The fragment
 * listens to AppSettings property events and fetches a new screenshot when view settings change.
 * It removes itself as a listener when its view is destroyed.
 */
package app.screenshot;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class ScreenshotFragment extends DreamFragment implements PropertyChangeListener {

    /**
     * Written by the background task and read by the UI thread for display and saving; it stays
     * null until a fetch succeeds.
     */
    public Bitmap screenshot = null;

    public View rootView = null;

    public ScreenshotLoadTask screenshotTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and removed in onDestroyView, so both calls belong to the lifetime of
        // the view.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        rootView = inflater.inflate(R.layout.fragment_control_screenshot, container, false);

        ImageView imageViewScreenshot = rootView.findViewById(R.id.imageViewScreenshot);

        if (imageViewScreenshot != null) {

            imageViewScreenshot.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {
                                                           saveScreenshot();
                                                       }
                                                   }
            );


        }

        // Only this first task is kept in the field, and it is the one onDestroyView can cancel.
        screenshotTask = new ScreenshotLoadTask(this);
        screenshotTask.execute();

        attachScrollListeners(rootView, null, null, null);

        return rootView;
    }


    @Override
    public void refreshData() {


        // While a new screenshot loads, the old image is hidden and the text view is shown;
        // onPostExecute switches them back.
        ImageView imageViewScreenshot = rootView.findViewById(R.id.imageViewScreenshot);
        if (imageViewScreenshot != null && screenshot != null) {
            imageViewScreenshot.setVisibility(View.GONE);
        }

        TextView textViewScreenshot = rootView.findViewById(R.id.textViewScreenshot);

        if (textViewScreenshot != null) {
            textViewScreenshot.setVisibility(View.VISIBLE);
        }

        new ScreenshotLoadTask(this).execute();

    }

    @Override
    public void refreshActionBar() {

    }


    @Override
    public View getContentView() {
        return rootView;
    }


    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_screenshot);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }


    public class ScreenshotLoadTask extends AsyncTask<String, Void, Boolean> {

        public final ScreenshotFragment owner;

        public ScreenshotLoadTask(ScreenshotFragment owner) {
            this.owner = owner;
        }

        @Override
        public Boolean doInBackground(String... server) {

            // Both options are read through a profile-resolved key and default to true when unset.
            // The width passed to the receiver is the device display width in pixels.
            AppSettings settings = AppSettings.getInstanceWithContext(mainActivity);

            Point displaySize = settings.getDisplaySize(mainActivity);

            int width = displaySize.x;

            ProfilePreferences prefs = ProfilePreferences.getInstance();
            String profileKey = prefs.resolveKey("check_screen_video_screenshot");
            boolean mVideo = prefs.getPrefs().getBoolean(profileKey, true);

            ProfilePreferences prefs2 = ProfilePreferences.getInstance();
            String profileKey2 = prefs2.resolveKey("check_screen_osd_screenshot");
            boolean mOsd = prefs2.getPrefs().getBoolean(profileKey2, true);


            screenshot = Enigma2Client.getInstance().getScreenshot(mVideo, mOsd, width, 1);

            // When the first request returns nothing, it is retried once with 0 as the last
            // argument. If that also fails, screenshot stays null and onPostExecute leaves the
            // image hidden.
            if (screenshot == null) {
                AppSettings.log("Received empty screenshot", false, false, false);
                //Fallback
                screenshot = Enigma2Client.getInstance().getScreenshot(mVideo, mOsd, width, 0);
            } else {
                AppSettings.log("Received screenshot", false, false, false);
            }

            // The result is unused; onPostExecute reads the bitmap from the owner instead.
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {

            TextView textViewScreenshot = owner.rootView.findViewById(R.id.textViewScreenshot);
            if (textViewScreenshot != null) {
                textViewScreenshot.setVisibility(View.GONE);
            }

            ImageView imageViewScreenshot = owner.rootView.findViewById(R.id.imageViewScreenshot);

            if (imageViewScreenshot != null && owner.screenshot != null) {
                imageViewScreenshot.setVisibility(View.VISIBLE);
                imageViewScreenshot.setImageBitmap(owner.screenshot);
            }


            // Fired even when no screenshot arrived, so listeners know that the refresh ended.
            AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", ScreenshotFragment.class.toString());

        }
    }


    @Override
    public void onDestroyView() {

        try {

            // Interrupts the stored fetch if it is still running. Any exception during
            // cancellation is ignored so that cleanup continues.
            if (screenshotTask != null && !screenshotTask.isCancelled()) {

                getClass().toString();
                screenshotTask.cancel(true);

            }

        } catch (Exception e) {

        }

        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);

        super.onDestroyView();
    }

    @Override
    public void propertyChange(PropertyChangeEvent changeEvent) {
        String event = changeEvent.getPropertyName();

        if ("VIEWSETTINGS_CHANGED".equals(event)) {

            // Only refreshes when the current fragment is of this type, and always on the UI
            // thread.
            if (isSameFragmentType()) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                });
            }
        }
    }


    @Override
    public List<Program> getEvents() {
        return new ArrayList<Program>();
    }

    @Override
    public Program getCurrentEvent() {
        return null;
    }


    /**
     * Writes the current bitmap as a full-quality PNG into media/screenshots under external
     * storage, then shows the full path in a toast. It does nothing if no screenshot has been
     * loaded yet.
     */
    public void saveScreenshot() {


        AppSettings settings = AppSettings.getInstanceWithContext(mainActivity);

        // Storage permission is only requested here; the code does not wait for the user's answer
        // before writing.
        settings.requestStoragePermission(mainActivity);

        File dir;
        String fileName;
        try {


            if (screenshot == null) {
                return;
            }

            long time = GregorianCalendar.getInstance().getTimeInMillis();


            File root = android.os.Environment.getExternalStorageDirectory();


            dir = new File(String.format("%s%s%s",
                    root.getAbsolutePath(), File.separator, "media/screenshots"));

            // The name is a fixed prefix plus the current time in milliseconds, so saves made in
            // different milliseconds do not overwrite each other.
            fileName = String.format(
                    "dreamEPG_Screenshot_%s.%s", time, "png");

        } catch (Exception e) {
            AppSettings.log(e.getMessage(), false, false, false);
            return;
        }

        try {

            // Missing parent directories are created before the file is written.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, fileName);
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();


            Toast.makeText(mainActivity,
                    getActivityResources().getString(R.string.screenshot_saved) + " " + dir.getAbsolutePath() + "/" + fileName,
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // Errors while writing the file are ignored
        }

    }


}
