/*
 * Abstract base for bouquet fragments that react to property changes and supply their own bouquet
 * loading.
 */
package app.bouquet;

import java.beans.PropertyChangeListener;

import app.dialog.DreamFragment;

public abstract class BouquetBaseFragment extends DreamFragment implements PropertyChangeListener {
    public static final int DEFAULT_MODE = 0;

    public abstract void loadBouquets();
}
