/*
 * Shows a ServiceList's channels as a grid of image buttons, each showing a stored picon bitmap
 * or, failing that, the channel description drawn into a bitmap. The constructor sizes the grid
 * from the screen width and stores the sizes, font, backgrounds and selected id in static fields,
 * so all PiconAdapter instances share the latest values. PiconLoadTask does no background work;
 * its onPostExecute hands over the channel list, attaches the adapter to the grid and fires
 * "PICON_ADAPTER_LOADED". Clicks go to PiconClickListener, and selection is tracked by service
 * reference.
 */
package app.spinner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.ServiceList;
import app.enigma2.AppSettings;

import java.util.concurrent.CopyOnWriteArrayList;

public class PiconAdapter extends BaseAdapter {
	/**
	 * doInBackground returns at once, so the task only moves the attaching of the adapter to a
	 * later UI-thread callback.
	 */
	public static class PiconLoadTask extends AsyncTask<Void, Void, Void> {
		public final PiconAdapter adapter;
		public final CopyOnWriteArrayList<EpgItem> channels;

		public PiconLoadTask(final PiconAdapter adapter, final Context context, final boolean addSeparators,
				final CopyOnWriteArrayList<EpgItem> channels, final Activity activity) {
			this.adapter = adapter;
			this.channels = channels;

		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(final Void... arg0) {
			return null;
		}

		@Override
		public void onPostExecute(final Void result) {
			// Sets the list built in the constructor just before the grid first uses this adapter.
			adapter.channels = this.channels;
			adapter.gridView.setAdapter(adapter);
			adapter.gridView.invalidateViews();
			AppSettings.getInstanceWithContext(adapter.activity).firePropertyChange("PICON_ADAPTER_LOADED", null);
		}

	}

	public static Drawable activeBackground;
	/**
	 * Recomputed by every constructor and clamped to the range 3 to 7.
	 */
	public static int columnCount = 5;
	public static Drawable inactiveBackground;
	public static int itemHeight;
	public static int itemWidth;
	public static Typeface labelFont;
	/**
	 * Service reference of the highlighted channel; it is static, so it is shared across instances
	 * and is also set by PiconClickListener.
	 */
	public static String selectedId;
	public static int textSize;

	public static Bitmap createTextPicon(final String pText, final int textColor, final boolean large,
			final Typeface tf, final int w, final int textSize) {
		// Height comes from the static itemHeight, with a 0.8 line-spacing multiplier plus 1 extra
		// and no font padding.
		return drawText(null, pText, textColor, tf, w, itemHeight, textSize, 0.8f, 1f, false);
	}

	/**
	 * Draws centred, wrapped text into a new width by height ARGB bitmap, with a null text treated
	 * as empty; returns null if memory runs out.
	 */
	public static Bitmap drawText(final Bitmap inputBitmap, final String pText, final int textColor, final Typeface tf,
			final int width, final int height, final int textSize, final float lineSpacingMultiplier,
			final float lineSpacingExtra, final boolean includePad) {
		final Paint paint = new Paint();
		try {
			final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			paint.setTextSize(textSize);

			final Canvas myCanvas = new Canvas(b);
			final TextPaint textPaint = new TextPaint(paint);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(tf);
			textPaint.setColor(textColor);
			paint.setTypeface(tf);

			String s = pText;
			if (s == null) {
				s = "";
			}
			final StaticLayout myStaticLayout = new StaticLayout(s, textPaint, width, Layout.Alignment.ALIGN_CENTER,
					lineSpacingMultiplier, lineSpacingExtra, includePad);

			myCanvas.save();
			// Moves the text so its first line sits near the vertical middle: height 90 and
			// textSize 20 translate down by 90/2 - 20/2 - 3 = 32 px, using integer division.
			myCanvas.translate(0, height / 2 - textSize / 2 - 3);
			// Lines that run past the height are clipped at the bitmap's edge.
			myCanvas.clipRect(new Rect(0, 0, width, height));
			myStaticLayout.draw(myCanvas);
			myCanvas.restore();
			myCanvas.drawBitmap(b, 0, 0, paint);

			return b;
		} catch (final OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * getCount and getView read this list; the load task replaces it rather than changing it in
	 * place.
	 */
	public CopyOnWriteArrayList<EpgItem> channels = new CopyOnWriteArrayList<EpgItem>();

	public final GridView gridView;

	public Activity activity;

	public final boolean loadPicons;

	/**
	 * Read from the "check_usepicons" profile preference, which defaults to true; when it is
	 * false, every button shows generated text.
	 */
	public final boolean picconsEnabled;
	public final boolean largeLayout;

	public final int titleColor;

	public PiconAdapter(final Activity context, final ServiceList servicelist, final boolean loadPicons,
			final GridView gridView) {
		super();
		this.gridView = gridView;
		activity = context;
		this.loadPicons = loadPicons;

		final ProfilePreferences preferences = ProfilePreferences.initialize(context);
		final String picConKey = preferences.resolveKey("check_usepicons");
		final SharedPreferences pMgr = preferences.getPrefs();
		picconsEnabled = pMgr.getBoolean(picConKey, true);

		largeLayout = AppSettings.getInstanceWithContext(context).isLargePiconWidth();

		titleColor = AppSettings.getInstanceWithContext(context).getColor2(R.attr.color_text_title);

		// A placeholder that is overwritten below once itemWidth is known.
		textSize = 20;

		labelFont = ResourcesCompat.getFont(context, R.font.opensans_semibold);

		int defaultItemSize = 200;
		if (AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
			defaultItemSize = 300;
		}

		// Example: a 1920 px screen with 200 px items gives 9 columns, cut to 7; with 300 px items
		// it gives 6. A 500 px screen gives 2, raised to 3.
		columnCount = AppSettings.getInstanceWithContext(context).getScreenWidth() / defaultItemSize;
		if (columnCount > 7) {
			columnCount = 7;
		}

		if (columnCount < 3) {
			columnCount = 3;
		}

		gridView.setNumColumns(columnCount);

		// Example: with 1920 px and 7 columns, each cell is 274 px minus 15 dp converted to
		// pixels.
		itemWidth = AppSettings.getInstanceWithContext(context).getScreenWidth() / columnCount - AppSettings.dpToPx(15);

		// Example: itemWidth 250 gives text size 25; itemWidth 150 gives 15, which is raised to
		// 20.
		textSize = itemWidth / 10;
		if (textSize < 20) {
			textSize = 20;
		}

		activeBackground = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.picon_button_active);
		inactiveBackground = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.picon_button);

		// The height does not depend on the width: 90 px, or 160 px in the large layout.
		itemHeight = 90;

		if (AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
			itemHeight = 160;
		}

		// With a null servicelist, no channels are copied and no load task runs, so this
		// constructor never attaches the adapter to the grid.
		if (servicelist != null) {
			channels = new CopyOnWriteArrayList<EpgItem>();
			// The return value is ignored; the loop then copies the shownItems field.
			servicelist.getShownItems();
			for (final EpgItem epg : servicelist.shownItems) {
				channels.add(epg);
			}

			(new PiconLoadTask(this, context, loadPicons, channels, context)).execute();
		}
	}

	/**
	 * Every button gets the static cell size, so all grid cells share one size.
	 */
	public final View createButton() {
		final ImageButton imageButton = new ImageButton(activity);
		imageButton.setMinimumHeight(itemHeight);
		imageButton.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
		return imageButton;
	}

	/**
	 * The image, background and click listener are all set on every call, because getView rebinds
	 * recycled buttons.
	 */
	public final void bindButton(final ImageButton btn, final EpgItem channel) {

		// Set picon or generated text image

		if (picconsEnabled
				&& AppSettings.getInstanceWithContext(activity).hasPicon(channel.getServiceRef())) {

			// The database can still return null after hasPicon succeeds; the text picon is then
			// used in its place.
			Bitmap picon = AppSettings.getInstanceWithContext(activity).database.getPicon(channel.getServiceRef(), false);
			if (picon == null) {
				picon = createTextPicon(channel.description, titleColor, largeLayout, labelFont,
						itemWidth, textSize);
				btn.setImageBitmap(picon);
			}

			// Only picons wider than the cell switch to FIT_CENTER scaling.
			if (picon.getWidth() > itemWidth) {
				btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			btn.setImageBitmap(picon);
		} else {
			final Bitmap b = createTextPicon(channel.description, titleColor, largeLayout, labelFont,
					itemWidth, textSize);
			btn.setImageBitmap(b);
		}

		// Set correct background
		if (channel.getServiceRef().equals(selectedId)) {
			btn.setBackgroundDrawable(activeBackground);
		} else {
			btn.setBackgroundDrawable(inactiveBackground);
		}

		// Handle click events
		btn.setOnClickListener(new PiconClickListener(this, channel));
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	/**
	 * Returns a new, unbound button rather than the channel at that position.
	 */
	@Override
	public Object getItem(final int arg0) {
		return createButton();
	}

	@Override
	public long getItemId(final int arg0) {
		// The position doubles as the item id.
		return arg0;
	}

	@Override
	public View getView(final int pos, final View convertView, final ViewGroup arg2) {
		// A recycled view is rebound to the channel at pos, replacing whatever it showed before.
		if (convertView != null) {
			bindButton((ImageButton) convertView, channels.get(pos));
			return convertView;
		} else {
			final ImageButton imageButton2 = (ImageButton) createButton();
			bindButton((ImageButton) imageButton2, channels.get(pos));
			return imageButton2;
		}
	}

	/**
	 * Set the current selected channel in the adapter
	 */
	public void setSelectedChannel(final EpgItem epgitem) {
		// A null item clears the highlight; invalidateViews redraws every cell, so both the old
		// and the new selection update.
		if (epgitem != null) {
			selectedId = epgitem.getServiceRef();
		} else {
			selectedId = null;
		}
		gridView.invalidateViews();
	}
}
