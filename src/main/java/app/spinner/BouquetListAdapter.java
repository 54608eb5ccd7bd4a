/*
 * Loads bouquet groups from AppSettings in a background task that the constructor starts. On the
 * UI thread, the task then refills the adapter with the group names and keeps the matching
 * ServiceList objects in channels. The adapter stays empty until the task finishes.
 */
package app.spinner;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import app.data.ServiceList;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class BouquetListAdapter extends ArrayAdapter<String> {
	
	/**
	 * Kept parallel to channels, so index i in both lists refers to the same bouquet.
	 */
	public List<String> channelNames = new ArrayList<String>();
	public List<ServiceList> channels = new ArrayList<ServiceList>();
	
	public static class BouquetLoadTask extends AsyncTask<Void, Void, Void> {
		
		public final Context context;
		public final BouquetListAdapter adapter;
		public List<ServiceList> loadedBouquets;
		
		public BouquetLoadTask(final BouquetListAdapter adapter, final Context context) {
			this.context = context;
			this.adapter = adapter;
		}

		@Override
		public void onPreExecute() {                    
			
		}

		@Override
		public Void doInBackground(final Void... arg0) {
			// Runs off the UI thread; the result is read only in onPostExecute.
			loadedBouquets = AppSettings.getInstanceWithContext(context).getBouquets();
			return null;
		}

		@Override
		public void onPostExecute(final Void result) {
			
			// Update adapter data
			adapter.clear();
			
			// When loading returns null, the displayed items stay cleared but channels and
			// channelNames keep their previous contents.
			if (loadedBouquets != null) {
				adapter.channels.clear();
				adapter.channelNames.clear();
				
			      for (ServiceList b : loadedBouquets) {
			    	  adapter.channelNames.add(b.groupName);
			    	  adapter.channels.add(b);
			      }
			      	
				// Names are added only after both lists are rebuilt, so adapter position i matches
				// channels.get(i).
				adapter.addAll(adapter.channelNames);
				
			} 

			adapter.notifyDataSetChanged();

		}

	}
	
	public BouquetListAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);
		
		(new BouquetLoadTask(this, this.getContext())).execute();
		
	}
}
