package app.epg.magazine;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.data.Program;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;

/**
 * Dismisses the time dialog and moves the magazine view to the start time of the event
 * carried by the change event.
 */
public final class ScrollToDateRunnable implements Runnable {
	public final EpgMagazineFragment magazine;
	public final PropertyChangeEvent evt;

	public ScrollToDateRunnable(EpgMagazineFragment magazine, PropertyChangeEvent evt) {
		this.magazine = magazine;
		this.evt = evt;
	}

	@Override
	public final void run() {
		// The dialog is dismissed before scrolling; a null dialog is skipped.
		final BottomSheetDialogFragment timeDialog = magazine.timeDialog;
		if (timeDialog != null) {
			timeDialog.dismiss();
		}
		final Calendar cal = Calendar.getInstance();
		// The new value must be a Program, or the cast throws ClassCastException.
		cal.setTime(((Program) evt.getNewValue()).startTime);

		// For ratingCode 0 the start moves back half the visible span: 120 minutes puts 20:00 at
		// 19:00. Integer division makes 121 give 60.
		if (((Program) evt.getNewValue()).ratingCode == 0) {
			cal.add(Calendar.MINUTE, -magazine.magazineView.getVisibleMinutes() / 2);
		}
		magazine.magazineView.setCurrentDate(cal);
	}
}
