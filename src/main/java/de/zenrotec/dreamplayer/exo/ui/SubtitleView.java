package de.zenrotec.dreamplayer.exo.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The subtitle view of the ExoPlayer engine (layout id exo_subtitles): ExoPlayer's own view, which
 * draws the cues with the user's caption style.
 */
public class SubtitleView extends com.google.android.exoplayer2.ui.SubtitleView {

    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
