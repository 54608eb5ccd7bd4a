/*
 * Glide request listener for a channel logo in an EventListAdapter row. If the image fails, the
 * row falls back to text: a short title, the channel name on the action button, or a sized logo
 * view. If the image loads, the logo is shown, click handlers and widths are set, and the drawable
 * is saved as a bitmap in the database. Widths are always either largeWidth or smallWidth plus the
 * owner's iconWidth.
 */
package app.epg.list;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.data.Program;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.task.PiconDownloadTask;

/**
 * Raw RequestListener type, so resources arrive as Object and onResourceReady casts them.
 */
public class LogoLoadListener implements RequestListener {

    public final String title;
    public final TextView titleView;
    public final ImageButton logoView;
    public final String channelName;
    public final Button actionButton;
    public final int largeWidth;
    public final int smallWidth;
    public final boolean withAction;
    public final TextView infoView;
    public final String programId;
    public final Program item;
    public final boolean selected;
    public final EventListAdapter owner;

    public LogoLoadListener(final EventListAdapter owner, final String title, final TextView titleView, final ImageButton logoView, final String channelName, final Button actionButton, final int largeWidth, final int smallWidth, final boolean withAction, final String programId, final Program item, final boolean selected, final TextView infoView) {
        this.owner = owner;
        this.title = title;
        this.titleView = titleView;
        this.logoView = logoView;
        this.channelName = channelName;
        this.actionButton = actionButton;
        this.largeWidth = largeWidth;
        this.smallWidth = smallWidth;
        this.withAction = withAction;
        this.programId = programId;
        this.item = item;
        this.selected = selected;
        this.infoView = infoView;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean firstResource) {
        if (titleView != null) {
            // The failed logo is hidden and the title takes its place. Its width depends on
            // wideColumns, for example 100 + 40 = 140 when largeWidth is 100 and iconWidth is 40.
            logoView.setVisibility(View.GONE);
            owner.setShortTitle(channelName, actionButton, titleView, largeWidth, smallWidth);
            if (owner.wideColumns) {
                titleView.getLayoutParams().width = largeWidth + owner.iconWidth;
            } else {
                titleView.getLayoutParams().width = smallWidth + owner.iconWidth;
            }
        } else if (actionButton != null) {
            actionButton.setText(channelName);
            actionButton.setVisibility(View.VISIBLE);
            if (withAction) {
                // Same action as LogoClickListener, created inline because there is no loaded logo
                // to attach it to.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (programId != null) {
                            owner.refresh();
                            owner.handleItemClick(programId, false);
                        }
                    }
                });
                actionButton.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (programId != null) {
                            owner.refresh();
                            owner.handleItemClick(programId, true);
                        }
                        return true;
                    }
                });
            }
        } else {
            // With neither a title view nor an action button, the logo view stays visible and is
            // given the column width.
            logoView.setVisibility(View.VISIBLE);
            if (owner.wideColumns) {
                logoView.getLayoutParams().width = largeWidth + owner.iconWidth;
            } else {
                logoView.getLayoutParams().width = smallWidth + owner.iconWidth;
            }
        }
        // Returning false lets Glide carry on with its normal failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        // The cast assumes the request loads a Drawable; any other resource type throws here.
        Drawable d = (Drawable) resource;
        logoView.setVisibility(View.VISIBLE);
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
        // Logo clicks go through the logo listeners, which read programId and owner from this
        // object.
        if (withAction) {
            logoView.setOnClickListener(new LogoClickListener(this));
            logoView.setOnLongClickListener(new LogoLongClickListener(this));
        }

        if (infoView != null) {
            // Only iconBackgroundMode 2 changes the info text colour; other modes leave it as it
            // is.
            if (owner.iconBackgroundMode == 2) {
                infoView.setTextColor(owner.pickerDarkTextColor);
            }
        }
        // Widths here follow the large-picon setting, not wideColumns as in onLoadFailed.
        if (AppSettings.getInstanceWithContext(owner.context).isLargePiconWidth()) {
            logoView.getLayoutParams().width = largeWidth + owner.iconWidth;
            if (infoView != null) {
                infoView.getLayoutParams().width = largeWidth + owner.iconWidth;
            }
            if (titleView != null) {
                titleView.getLayoutParams().width = largeWidth + owner.iconWidth;
            }
        } else {
            logoView.getLayoutParams().width = smallWidth + owner.iconWidth;
            if (infoView != null) {
                infoView.getLayoutParams().width = smallWidth + owner.iconWidth;
            }
            if (titleView != null) {
                titleView.getLayoutParams().width = smallWidth + owner.iconWidth;
            }
        }

        // Store the loaded icon in the database unless a picon download is running
        if (!PiconDownloadTask.piconRunning) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();

            // only results of proper dimensions
            if (w > 0 && h > 0) {

                DatabaseHelper helper = AppSettings.getInstanceWithContext(owner.context).database;
                // The picon is stored under the program id, not under the channel name.
                final String cName = programId;
                // Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap so it can
                // be passed to storePicon.
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                d.setBounds(0, 0, w, h);
                d.draw(canvas);

                helper.storePicon(cName, b, false);
            }
        }
        // Returning false lets Glide still put the drawable into the target.
        return false;
    }


}
