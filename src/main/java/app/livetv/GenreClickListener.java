/*
 * Click handler that opens a genre selection sheet from the live TV fragment. Each click creates a
 * new sheet, stores it in genreSheet, sets the fragment as its genres target with the key
 * GENRE_SELECTED, and shows it through the main activity's fragment manager.
 */
package app.livetv;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.GenreSelectionSheet;

public final class GenreClickListener implements View.OnClickListener {
    public final LiveTvFragment tvFragment;

    @Override
    public final void onClick(View view) {
        LiveTvFragment fragment = tvFragment;
        GenreSelectionSheet sheet = new GenreSelectionSheet();
        // The show call below reads the tag through fragment.genreSheet, so this must be set
        // first.
        fragment.genreSheet = sheet;
        sheet.genres = fragment;
        sheet.selectedGenre = "GENRE_SELECTED";
        sheet.show(DreamFragment.mainActivity.getSupportFragmentManager(), fragment.genreSheet.getTag());
    }

    public GenreClickListener(LiveTvFragment tvFragment) {
        this.tvFragment = tvFragment;
    }
}
