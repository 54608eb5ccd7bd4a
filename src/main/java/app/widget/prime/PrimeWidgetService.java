/*
 * Hands the widget host a new PrimeWidgetFactory for each widget intent, built with the
 * application context.
 */
package app.widget.prime;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class PrimeWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new PrimeWidgetFactory(this.getApplicationContext(), intent);
    }
}
