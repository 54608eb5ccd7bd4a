/*
 * Runnable that asks the fragment's magazine view to redraw immediately.
 */
package app.epg.magazine;

import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;

/**
 * Refreshes the magazine view if it exists.
 */
public final class MagazineRefreshRunnable implements Runnable {
	public final EpgMagazineFragment magazine;

	public MagazineRefreshRunnable(EpgMagazineFragment magazine) {
		this.magazine = magazine;
	}

	@Override
	public final void run() {
		// The field is copied to a local first, so the null check and the refreshNow call act on
		// the same view object.
		final DreamMagazineView magazineView = magazine.magazineView;
		if (magazineView != null) {
			magazineView.refreshNow();
		}
	}
}
