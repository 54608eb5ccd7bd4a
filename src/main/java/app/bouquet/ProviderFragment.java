/*
 * Shows two lists side by side: providers on one side and the services of the clicked provider on
 * the other, each with its own quick-search field that filters its adapter. Progress bars and list
 * visibility are switched in `propertyChange`, which reacts to events fired through the
 * `AppSettings` instance. The fragment registers for those events in `onCreateView` and removes
 * itself in `onDestroyView`. Services ticked in the list are kept in the static
 * `ServiceListAdapter.selectedServices` map. `addSelectedServices` turns each entry into a queued
 * `TvEditAction` against the current bouquet.
 */
package app.bouquet;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;

import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.task.Task;
import app.task.TaskManager;
import app.task.TvEditAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ProviderFragment extends DreamFragment implements PropertyChangeListener {

	public ListView favsList;
	public boolean radioMode = false;
	public ServiceListAdapter servicesAdapter;
	public ProviderAdapter providersAdapter;
	public View rootView;
	/**
	 * Static, so it outlives a fragment instance; it holds the provider item last clicked, which
	 * `propertyChange` reloads when provider data becomes available again.
	 */
	public static EpgItem selectedService = null;

	/**
	 * Clears the shared static selection map, so each new instance starts with no services ticked.
	 */
	public ProviderFragment() {
		ServiceListAdapter.selectedServices.clear();
	}

	@Override
	public void refreshActionBar() {}

	@Override
	public void refreshData() {
		// Sends the class name as the new value of `REFRESH_FINISHED`; `onResume` calls this each
		// time the fragment comes back to the front.
		AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", this.getClass().toString());
	}

	/**
	 * Hides the provider list and shows its progress bar until a `PROVIDER_INFO_AVAILABLE` event
	 * reverses both. It also sets `favsList`, which `propertyChange` later uses to check the first
	 * row.
	 */
	public void loadProviders() {
		favsList = rootView.findViewById(R.id.listViewProviders);
		favsList.setVisibility(View.GONE);
		rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.VISIBLE);
		providersAdapter = new ProviderAdapter(mainActivity, R.layout.listitem_provider, mainActivity, this, favsList, radioMode, pagerAdapter, 0);
		favsList.setAdapter(providersAdapter);
	}

	@Override
	public List<Program> getEvents() {
		return new ArrayList<>();
	}

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.prov_addservices);
	}

	public DreamFragment getBaseFragment() {
		throw null;
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public Program getCurrentEvent() {
		return null;
	}

	public String getEmptySubtitle() {
		throw null;
	}

	public int getServiceLayoutRes() {
		// The check-box row layout is used for every service adapter this fragment builds, in both
		// `loadServices` and `propertyChange`.
		return (R.layout.listitem_service_check);
	}

	public boolean isMultiSelect() {
		// Passed to `ServiceListAdapter` so that several services can be ticked at once.
		return true;
	}

	/**
	 * Queues one task per key of the selection map, all aimed at the bouquet from `getBouquet()`.
	 * The last argument is true whenever more than one is selected: with 3 ticked, all 3 tasks get
	 * true, with 1 it is false. An empty map queues nothing and only logs 0.
	 */
	public void addSelectedServices() {
		AppSettings.log("Selected services to add: " + ServiceListAdapter.selectedServices.size(), false, false, false);
		for (String ref : ServiceListAdapter.selectedServices.keySet()) {
			TvEditAction task = new TvEditAction("Add service " + ref, Task.Priority.NORMAL, getBouquet().getServiceRef(), ref, getBouquet().groupName, getBouquet().name, ServiceListAdapter.selectedServices.size() > 1);
			TaskManager.getInstance(mainActivity).addTask(task);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered before the view exists; `onDestroyView` removes the listener again, so events
		// stop once the view is gone.
		AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_provider_all, container, false);

		final EditText quickSearch = rootView.findViewById(R.id.editTextQuickSearch);
		quickSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// `providersAdapter` is replaced on each `loadProviders` call; any exception while
				// filtering is swallowed, so typing never crashes the screen.
				try {
					if (quickSearch != null && quickSearch.getText() != null) {
						providersAdapter.setFilter(quickSearch.getText().toString());
					}
				} catch (Exception ex) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final EditText quickSearch2 = rootView.findViewById(R.id.editTextQuickSearch2);
		quickSearch2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// `servicesAdapter` stays null until a provider is clicked or provider data
				// arrives, so typing before then throws. The empty catch swallows that exception
				// and the text is simply not applied.
				try {
					if (quickSearch2 != null && quickSearch2.getText() != null) {
						servicesAdapter.setFilter(quickSearch2.getText().toString());
					}
				} catch (Exception ex) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Must run after inflation because it looks up the provider list inside `rootView`.
		loadProviders();

		final ListView serviceList = rootView.findViewById(R.id.listViewServices);
		// Click on service
		serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				if (serviceList.getItemAtPosition(position) instanceof EpgItem) {
					final EpgItem item = (EpgItem) serviceList.getItemAtPosition(position);

					if (item == null) {
						return;
					}

				}
			}
		});

		final ListView providerView = rootView.findViewById(R.id.listViewProviders);
		// Click on provider
		providerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The service list stays hidden behind its progress bar until a
				// `PROVIDER_SERVICES_AVAILABLE` event shows it again.
				rootView.findViewById(R.id.progressBarLoadingServices).setVisibility(View.VISIBLE);
				serviceList.setVisibility(View.GONE);
				// The provider list is cursor-backed, so the clicked row is turned into an
				// `EpgItem` by the adapter before it is stored and loaded.
				EpgItem epgItem = (EpgItem) providersAdapter.readEvent((Cursor) providerView.getItemAtPosition(position), null);

				selectedService = epgItem;
				loadServices(epgItem);
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Removes this fragment straight from the listener collection, undoing the registration
		// made in `onCreateView`.
		AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Builds a new service adapter for the given provider item and attaches it to the service
	 * list.
	 */
	public void loadServices(EpgItem epgItem) {
		ListView serviceList = rootView.findViewById(R.id.listViewServices);
		boolean tv = false;
		// Only the one fixed reference that matches the current mode (TV or radio) sets `tv`; a
		// reference from the other mode, or any other reference, leaves it false.
		if ((radioMode == false && "1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name".equals(epgItem.getServiceRef())) || (radioMode == true && "1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name".equals(epgItem.getServiceRef()))) {
			tv = true;
		}
		// When `tv` is set, the adapter receives null instead of the provider item; otherwise it
		// receives the item itself.
		servicesAdapter = new ServiceListAdapter(mainActivity, getServiceLayoutRes(), mainActivity, this, serviceList, (tv == true ? null : epgItem), radioMode, isMultiSelect(), false, pagerAdapter, 0);
		serviceList.setAdapter(servicesAdapter);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// While waiting, only the empty-view row is shown: both lists, both progress bars and the
		// top row are hidden.
		if ("PROVIDER_WAIT".equals(e.getPropertyName())) {
			rootView.findViewById(R.id.tableRowEmptyView).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.progressBarLoadingServices).setVisibility(View.GONE);
			rootView.findViewById(R.id.listViewServices).setVisibility(View.GONE);
			rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.GONE);
			rootView.findViewById(R.id.listViewProviders).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowTop).setVisibility(View.GONE);
		} else if ("PROVIDER_INFO_AVAILABLE".equals(e.getPropertyName())) {
			rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.GONE);
			rootView.findViewById(R.id.listViewProviders).setVisibility(View.VISIBLE);
			((TableRow) rootView.findViewById(R.id.tableRowEmptyView)).setVisibility(View.GONE);
			((TableRow) rootView.findViewById(R.id.tableRowTop)).setVisibility(View.VISIBLE);

			// Services are reloaded only when the event's new value is the empty string. In that
			// case the first provider row is checked, and the previously clicked provider is
			// reloaded if there is one; otherwise an adapter with no provider is built.
			if (e.getNewValue().equals("")) {
				favsList.setItemChecked(0, true);
				final ListView serviceList = rootView.findViewById(R.id.listViewServices);
				if (selectedService != null) {
					loadServices(selectedService);
				} else {
					servicesAdapter = new ServiceListAdapter(mainActivity, getServiceLayoutRes(), mainActivity, this, serviceList, null, radioMode, isMultiSelect(), false, pagerAdapter, 0);
					serviceList.setAdapter(servicesAdapter);
				}
			}
		} else if ("PROVIDER_SERVICES_AVAILABLE".equals(e.getPropertyName())) {
			rootView.findViewById(R.id.progressBarLoadingServices).setVisibility(View.GONE);
			rootView.findViewById(R.id.listViewServices).setVisibility(View.VISIBLE);
		} else if ("PROVIDER_RELOAD".equals(e.getPropertyName())) {
			rootView.findViewById(R.id.tableRowTop).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowEmptyView).setVisibility(View.GONE);
			loadProviders();
		}
	}
}
