package app.epg.magazine;

/**
 * Clears any highlighted selection and refreshes the magazine view.
 */
public final class ClearSelectionRunnable implements Runnable {
	public final EpgMagazineFragment magazine;

	public ClearSelectionRunnable(EpgMagazineFragment magazine) {
		this.magazine = magazine;
	}

	@Override
	public final void run() {
		final EpgMagazineFragment m = magazine;

		// State is reset and the selection cleared before refreshNow, so the redraw sees both.
		m.resetState();
		m.magazineView.setSelectedEvent(null);
		m.magazineView.refreshNow();
	}
}
