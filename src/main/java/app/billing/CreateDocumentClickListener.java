/*
 * Opens the system create-document picker for a video file and proposes the last path segment of
 * the stored file name as its default title.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public final class CreateDocumentClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String fileName;

    public CreateDocumentClickListener(MainActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = this.activity;
        String fileName = this.fileName;
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.setType("video/*");
        // Only the part after the last slash is offered, e.g. "rec/news.ts" becomes "news.ts"; a
        // name without a slash is used unchanged.
        intent.putExtra("android.intent.extra.TITLE", fileName.contains("/") ? fileName.substring(fileName.lastIndexOf("/") + 1) : fileName);
        // The chosen location comes back to the activity's onActivityResult under request code 43.
        activity.startActivityForResult(intent, 43);
    }
}
