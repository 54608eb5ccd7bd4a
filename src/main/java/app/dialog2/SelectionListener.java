/*
 * A callback that receives a list of chosen SearchFilter entries together with an integer config
 * type.
 */
package app.dialog2;

import app.autotimer.edit.SearchFilter;

import java.util.List;

public interface SelectionListener
{
	public void onItemsSelected(List<SearchFilter> filters, int configType);
}
