package app.data;

import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of services
 *
 */
public class ServiceList extends Program {
	
	public String groupName;
	/**
	 * Items shown, up to maxShown
	 */
	public final List<EpgItem> shownItems = new ArrayList<>();

	/**
	 * Shown items which are not hidden
	 */
	public final List<EpgItem> plainItems = new ArrayList<>();

	/**
	 * All items added, including those beyond maxShown
	 */
	public final List<EpgItem> allItems = new ArrayList<>();
	
	public int position;

	/**
	 * Id of the bouquet in the database (column bouquetid)
	 */
	public String bouquetId;

	/**
	 * Tvheadend channel tag: its uuid, the channelTag that requests send, and its name
	 */
	public String uuid;
	public String channelTag;
	public String name;

	public void setUuid(String uuid) {
		this.uuid = uuid;
		channelTag = uuid;
	}
	
	public boolean visible = true;
	
	public boolean loaded = false;
	
	public final int maxShown;
	
	/**
	 * maxShown caps shownItems and plainItems; allItems keeps every item added.
	 */
	public ServiceList(int max) {
		this.maxShown = max;
	}
	
	/**
	 * Set when the name starts with "Radio:"
	 */
	public boolean radio2 = false;
	

	public int count = 0;
	
	@Override
	public String getChannelName() {
		return groupName;
	}


	@Override
	public void setChannelName(String channelName) {
		// The name is HTML-unescaped before the prefix check, and this setter never clears radio2
		// once set.
		groupName = unescapeHtml(channelName);
		name = groupName;
		title = groupName;
		if(groupName.startsWith("Radio:"))
			radio2 = true;
	}

	
	/**
	 * Adds an item to the group
	 * @param item
	 */
	public void addItem(EpgItem item) {
		// Set even when the item falls beyond maxShown, so getShownItems will not load from the
		// database afterwards.
		loaded = true;
		if(shownItems.size() < maxShown) {
			// Only items within the cap get the group name stamped on them.
			item.bouquetName = this.groupName;
			shownItems.add(item);

			if(!item.hidden) {
				plainItems.add(item);
			}
		}

		allItems.add(item);
	}
	
	public void setItems(List<EpgItem> items) {
		// Set here too so that an empty list still counts as loaded.
		loaded = true;
		// Clearing first makes the maxShown cap count from zero for the new items.
		shownItems.clear();
		plainItems.clear();
		allItems.clear();
		for(EpgItem item:items) {
			addItem(item);
		}
	}

	public boolean containsItem(EpgItem item) {
		// Goes through getShownItems, so this may load from the database; only shown items are
		// matched, by service reference.
		List<EpgItem> items = getShownItems();
		
		for(EpgItem candidate:items) {
			if(candidate.getServiceRef().equals(item.getServiceRef()))
				return true;
		}
		
		return false;
	}
	
	public EpgItem getItem(int idx) {
		getShownItems();
		
		// idx counts only non-hidden items; an index past the end gives null.
		if(plainItems.size() > idx)
			return plainItems.get(idx);
		
		return null;
	}
	
	public int indexOfItem(EpgItem serviceOffset) {
		if(serviceOffset != null) {
			int idx = 0;
			// Unlike getItem, this does not load on demand and searches plainItems as they stand.
			for(EpgItem epg: plainItems) {
				if(epg == null)
					AppSettings.log("ERROR: svc was null", false, false, false);
				if(serviceOffset.getServiceRef() == null) 
					AppSettings.log("ERROR: serviceref was null", false, false, false);
				if(epg.getServiceRef() == null) 
					AppSettings.log("ERROR: svcref was null", false, false, false);
				if(serviceOffset.getServiceRef().equals(epg.getServiceRef()))
					return idx;
				
				idx++;
			}
		}
		return -1;
	}

	public List<EpgItem> getShownItems() {
		//Load the items on demand
		if(!loaded)
			loadItems();
		
		return shownItems;
	}

	public List<EpgItem> getPlainItems() {
		getShownItems();
		return plainItems;
	}
	
	
	public void loadItems() {
		List<EpgItem> newItems;
		
		String sort = AppSettings.getInstance().isBusy() ? "pos" : "_id";
		
		newItems = AppSettings.getInstance().database.getServicesForBouquet(0, false, sort, this);
		
		setItems(newItems);	
	}

	
	public boolean isRadio2() {
		return radio2;
	}

}
