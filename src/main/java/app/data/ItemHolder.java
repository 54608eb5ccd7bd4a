/*
 * Wraps a list of TimerModel items; the constructor stores the caller's list itself, replacing the
 * empty list made at declaration.
 */
package app.data;

import app.timer.edit.TimerModel;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {

    //Associated items
    public List<TimerModel> items = new ArrayList();

    public ItemHolder(final int limit, final boolean enabled, final List<TimerModel> items, boolean autolimitset, final boolean autolimit, final int textlimit, boolean forceUpdate) {
        this.items = items;
    }
}
