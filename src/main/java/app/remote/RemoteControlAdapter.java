/*
 * Sets up the remote-control screen inside an already inflated view, entirely in the
 * RemoteControlAdapter constructor. A button height is derived from the screen height. Each
 * catalog command whose button exists in the view gets click and long-click listeners that queue a
 * RemoteButtonTask followed by an ActiveServiceInfoTask. Text buttons get label bitmaps drawn by
 * renderLabel, and an optional fit preference forces a uniform height and width afterwards. The
 * wired buttons, in catalog order, become the adapter's items, and getView hands back those same
 * instances.
 */
package app.remote;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.app.Activity;

import androidx.core.content.res.ResourcesCompat;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Reminder;
import app.enigma2.AppSettings;
import app.task.ActiveServiceInfoTask;
import app.task.RemoteButtonTask;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class RemoteControlAdapter extends BaseAdapter {

    /**
     * Built for each adapter; its order decides which buttons are wired and the order in which
     * buttonViews is filled.
     */
    public final RemoteButtonCatalog catalog;
    /**
     * Pixel height shared by the wired buttons. It starts from a fraction of the screen height, is
     * floored at 100, and can only grow afterwards as larger drawables are met in the wiring loop.
     */
    public int buttonHeight = 0;

    /**
     * Holds the buttons that received listeners, in catalog order. Commands without a view id or
     * missing from the view are left out, so positions do not match catalog indices.
     */
    public final List<ImageButton> buttonViews;

    /**
     * Expects view to be the inflated remote layout. When the fit preference is on, the view must
     * contain the four colour buttons.
     */
    public RemoteControlAdapter(final Activity activity, View view) {
        ProfilePreferences prefs = ProfilePreferences.initialize(activity);
        String fitRemoteKey = prefs.resolveKey("remotecontrol_fit");
        // The preference key is resolved through the profile before reading, and a missing value
        // means fitting is off.
        boolean fitRemoteButtons = prefs.getPrefs().getBoolean(fitRemoteKey, false);
        // Landscape is detected only by whether the landscape table exists in the given view, not
        // by device orientation.
        boolean landscapeLayout = view.findViewById(R.id.tableLayoutMainLandscape) != null;

        int screenHeight = AppSettings.getInstanceWithContext(activity).getScreenHeight();
        if (landscapeLayout) {
            // Landscape allows for seven rows and portrait for eleven. Integer division happens
            // first, so the BigDecimal step receives a whole number. Example: a 1920 px portrait
            // screen gives 1920/11 = 174, then 174 - 21 - 1 = 152. A 1080 px landscape height
            // gives 154, then 154 - 19 - 1 = 134.
            buttonHeight = BigDecimal.valueOf((int) (screenHeight / 7)).setScale(2, RoundingMode.HALF_UP).intValue();
            buttonHeight = buttonHeight - (buttonHeight / 8) - 1;
        } else {
            buttonHeight = BigDecimal.valueOf((int) (screenHeight / 11)).setScale(2, RoundingMode.HALF_UP).intValue();
            buttonHeight = buttonHeight - (buttonHeight / 8) - 1;
        }

        // Small screens get at least 100 px. For example, 720 px portrait gives 65 - 8 - 1 = 56,
        // which is raised to 100.
        if (buttonHeight < 100)
            buttonHeight = 100;

        buttonViews = new ArrayList<>();
        catalog = new RemoteButtonCatalog(activity);


        if (fitRemoteButtons) {

            // The four colour buttons share one size rule, and the red button alone decides it.
            final ImageButton redButton = view.findViewById(R.id.imageButtonRCRed);
            final ImageButton greenButton = view.findViewById(R.id.imageButtonRCGreen);
            final ImageButton blueButton = view.findViewById(R.id.imageButtonRCBlue);
            final ImageButton yellowButton = view.findViewById(R.id.imageButtonRCYellow);

            // getHeight is 0 until the view has been laid out, so these buttons shrink to
            // buttonHeight only when the view was measured before this constructor ran.
            if (redButton.getHeight() > buttonHeight) {
                redButton.setScaleType(ScaleType.FIT_CENTER);
                redButton.getLayoutParams().height = buttonHeight;
                greenButton.setScaleType(ScaleType.FIT_CENTER);
                greenButton.getLayoutParams().height = buttonHeight;
                blueButton.setScaleType(ScaleType.FIT_CENTER);
                blueButton.getLayoutParams().height = buttonHeight;
                yellowButton.setScaleType(ScaleType.FIT_CENTER);
                yellowButton.getLayoutParams().height = buttonHeight;
            }
        }

        for (final Reminder command : catalog.buttons) {
            // repeatCount is used as a view id here, and 0 marks a command with no button.
            if (command.repeatCount == 0)
                continue;

            final ImageButton imageButton = view.findViewById(command.repeatCount);
            // Skips ids the given layout does not contain, so one catalog can serve layouts with
            // different button sets.
            if (imageButton == null)
                continue;

            // Narrow buttons in landscape
            if (landscapeLayout)
                imageButton.getLayoutParams().width = 50;

            if (imageButton.getDrawable() != null) {
                // The drawable's bounds plus 10 px can raise the shared height, and the raise
                // persists. Later buttons and the final fit pass use the larger value, while
                // buttons wired earlier keep the smaller minimum. Example: buttonHeight 134 with a
                // 144 px drawable becomes 154.
                int imgHeight = imageButton.getDrawable().getBounds().height() + 10;
                if (buttonHeight < imgHeight)
                    buttonHeight = imgHeight;

                // Minimum height applies whether or not fitting is on; the fit flag only adds a
                // fixed height and centred scaling.
                imageButton.setMinimumHeight(buttonHeight);

                if (fitRemoteButtons) {
                    imageButton.getLayoutParams().height = buttonHeight;
                    imageButton.setScaleType(ScaleType.FIT_CENTER);
                }

            } else {
                // Buttons without a drawable yet, such as the text buttons whose bitmaps are set
                // further down, get the current height without changing it.
                imageButton.setMinimumHeight(buttonHeight);

                if (fitRemoteButtons) {
                    imageButton.getLayoutParams().height = buttonHeight;
                    imageButton.setScaleType(ScaleType.FIT_CENTER);
                }
            }

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageButton buttonToUse = null;
                    // Colour buttons keep their background and pass no button to the task. Every
                    // other button switches to the active theme background and is handed to the
                    // task along with the command.
                    if (imageButton.getId() == R.id.imageButtonRCRed || imageButton.getId() == R.id.imageButtonRCGreen || imageButton.getId() == R.id.imageButtonRCBlue || imageButton.getId() == R.id.imageButtonRCYellow)
                        buttonToUse = null;
                    else {
                        imageButton.setBackgroundDrawable(AppSettings.getInstanceWithContext(activity).getThemeDrawable(R.attr.remote_button_active));
                        buttonToUse = imageButton;

                    }

                    // The command is queued at HIGH priority, then an active-service refresh at
                    // NORMAL, in that order.
                    RemoteButtonTask task = new RemoteButtonTask(MessageUtils.startBuilder("RC command ").append(command.serviceRef).toString(), Task.Priority.HIGH, command, buttonToUse);
                    TaskManager.getInstance(activity).addTask(task);
                    TaskManager.getInstance(activity).addTask(new ActiveServiceInfoTask("Active service info", Task.Priority.NORMAL));
                }
            });

            // Long press mirrors the click but uses the task constructor with the extra true flag,
            // and it queues the service refresh at HIGH.
            imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ImageButton buttonToUse = null;
                    if (imageButton.getId() == R.id.imageButtonRCRed || imageButton.getId() == R.id.imageButtonRCGreen || imageButton.getId() == R.id.imageButtonRCBlue || imageButton.getId() == R.id.imageButtonRCYellow)
                        buttonToUse = null;
                    else {
                        imageButton.setBackgroundDrawable(AppSettings.getInstanceWithContext(activity).getThemeDrawable(R.attr.remote_button_active));
                        buttonToUse = imageButton;

                    }

                    RemoteButtonTask task = new RemoteButtonTask(MessageUtils.startBuilder("RC command LONG").append(command.serviceRef).toString(), Task.Priority.HIGH, command, true, buttonToUse);
                    TaskManager.getInstance(activity).addTask(task);

                    TaskManager.getInstance(activity).addTask(new ActiveServiceInfoTask("Active service info", Task.Priority.HIGH));
                    // Returning true consumes the long press, so Android does not also deliver a
                    // click and the command is not sent twice.
                    return true;
                }
            });
            // Only buttons that reach this point become adapter items.
            buttonViews.add(imageButton);
        }

        // Set up the image buttons
        final Typeface typeface = ResourcesCompat.getFont(activity, R.font.opensans_semibold);
        // Colours come from theme attributes. Record uses the timeline recording colour instead of
        // the remote text colour.
        final int remoteTextColor = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.color_remote_text);
        final int recordingColor = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.color_timeline_record);

        // Sizes are converted from dp to px. remoteTextSize is passed only as renderLabel's
        // height, so every label bitmap is 48 dp tall.
        final int remoteTextSize = AppSettings.dpToPx(48);
        final int remoteTextSizeSmall = AppSettings.dpToPx(24);
        final int remoteTextSizeBig = AppSettings.dpToPx(35);
        final int remoteTextSizeSmaller = AppSettings.dpToPx(16);

        // Label bitmap widths are a fifth of the screen width for word buttons and a sixth for
        // digits and short words. For example, 1080 px gives 216 and 180.
        int maxWidthMid = (int) (AppSettings.getInstanceWithContext(activity).getScreenWidth() / 5);
        int maxWidthSmall = (int) (AppSettings.getInstanceWithContext(activity).getScreenWidth() / 6);

        // Landscape uses a tenth of the width for both; for example, 1920 px gives 192.
        if (landscapeLayout) {
            maxWidthMid = (int) (AppSettings.getInstanceWithContext(activity).getScreenWidth() / 10);
            maxWidthSmall = (int) (AppSettings.getInstanceWithContext(activity).getScreenWidth() / 10);
        }


        ((ImageButton) view.findViewById(R.id.imageButtonRCMenu)).setImageBitmap(renderLabel(activity.getString(R.string.rc_menu), remoteTextColor, typeface, maxWidthMid, remoteTextSizeSmall, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCInfo)).setImageBitmap(renderLabel(activity.getString(R.string.rc_info), remoteTextColor, typeface, maxWidthMid, remoteTextSizeSmall, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCHelp)).setImageBitmap(renderLabel(activity.getString(R.string.rc_help), remoteTextColor, typeface, maxWidthMid, remoteTextSizeSmall, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCOK)).setImageBitmap(renderLabel(activity.getString(R.string.rc_ok), remoteTextColor, typeface, maxWidthMid, remoteTextSizeSmall, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCExit)).setImageBitmap(renderLabel(activity.getString(R.string.rc_exit), remoteTextColor, typeface, maxWidthMid, remoteTextSizeSmall, remoteTextSize));

        ((ImageButton) view.findViewById(R.id.imageButtonRC1)).setImageBitmap(renderLabel("1", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC2)).setImageBitmap(renderLabel("2", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC3)).setImageBitmap(renderLabel("3", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC4)).setImageBitmap(renderLabel("4", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC5)).setImageBitmap(renderLabel("5", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC6)).setImageBitmap(renderLabel("6", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC7)).setImageBitmap(renderLabel("7", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC8)).setImageBitmap(renderLabel("8", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC9)).setImageBitmap(renderLabel("9", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRC0)).setImageBitmap(renderLabel("0", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeBig, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCVideo)).setImageBitmap(renderLabel("PVR", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeSmaller, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCTV)).setImageBitmap(renderLabel("TV", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeSmaller, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCAudio)).setImageBitmap(renderLabel("Audio", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeSmaller, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCVideoText)).setImageBitmap(renderLabel("Text", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeSmaller, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCRadio)).setImageBitmap(renderLabel("Radio", remoteTextColor, typeface, maxWidthSmall, remoteTextSizeSmaller, remoteTextSize));
        ((ImageButton) view.findViewById(R.id.imageButtonRCRecord)).setImageBitmap(renderLabel("Record", recordingColor, typeface, maxWidthSmall, remoteTextSizeSmaller, remoteTextSize));

        // Runs after all heights are known. Every wired button gets the final, possibly raised,
        // buttonHeight and a 50 px width. This also narrows portrait buttons and evens out those
        // wired before the height grew.
        if (fitRemoteButtons) {
            for (final Reminder command : catalog.buttons) {
                if (command.repeatCount == 0)
                    continue;

                final ImageButton imageButton = view.findViewById(command.repeatCount);
                if (imageButton == null)
                    continue;

                imageButton.getLayoutParams().height = buttonHeight;
                imageButton.getLayoutParams().width = 50;
                imageButton.setScaleType(ScaleType.FIT_CENTER);

            }
        }

    }

    /**
     * Every item reports id 0, so ids do not distinguish buttons.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Draws text centred and wrapped into a transparent ARGB bitmap of maxWidth by height pixels.
     * Returns null if the bitmap cannot be allocated, and the callers pass that result straight to
     * setImageBitmap.
     */
    public final android.graphics.Bitmap renderLabel(String text, int textColor, Typeface style, int maxWidth, int textSize, int height) {

        android.graphics.Paint paint = new android.graphics.Paint();

        android.graphics.Bitmap bitmap = null;

        try {
            bitmap = android.graphics.Bitmap.createBitmap(maxWidth, height, android.graphics.Bitmap.Config.ARGB_8888);

            // Text size must be set before the TextPaint copy is made, because TextPaint(paint)
            // copies the paint's attributes at that moment.
            paint.setTextSize(textSize);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            android.text.TextPaint textPaint = new android.text.TextPaint(paint);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(style);
            textPaint.setColor(textColor);
            paint.setTypeface(style);


            // Lines wrap at maxWidth. The 0.8 multiplier tightens the spacing of multi-line
            // labels, and font padding is excluded.
            android.text.StaticLayout staticLayout = new android.text.StaticLayout(
                    text,
                    textPaint,
                    maxWidth,
                    android.text.Layout.Alignment.ALIGN_CENTER,
                    0.8f,
                    1.0f,
                    false);

            canvas.save();
            // Shifts the text block down so one line sits near the vertical middle, less 10 px.
            // Example: height 144 and textSize 105 (48 dp and 35 dp at density 3) give 72 - 52 -
            // 10 = 10.
            canvas.translate(0, (height / 2 - (textSize / 2)) - 10);
            // The clip is set after the translate, so it uses the shifted coordinates.
            canvas.clipRect(new Rect(0, 0, maxWidth, height));
            staticLayout.draw(canvas);
            canvas.restore();
            canvas.drawBitmap(bitmap, 0, 0, paint);

            return bitmap;
        } catch (final OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        // Items are the prebuilt buttons, so the count is fixed once construction ends.
        return buttonViews.size();
    }

    @Override
    public Object getItem(int position) {
        return buttonViews.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the same wired button each time and ignores convertView. The buttons are the
        // ones found in the layout passed to the constructor.
        return buttonViews.get(position);
    }
}
