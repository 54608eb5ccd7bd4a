/*
 * Runnable that hides the activity's bottom chip with GONE, so it takes no layout space, and
 * clears its click listener so the hidden chip holds no handler.
 */
package app.billing;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.tvh.player.R;

public final class HideChipRunnable implements Runnable {
    public final MainActivity activity;

    public HideChipRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppCompatActivity target = this.activity;
        target.findViewById(R.id.bottomChip).setVisibility(View.GONE);
        target.findViewById(R.id.bottomChip).setOnClickListener(null);
    }
}
