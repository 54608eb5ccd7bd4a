/*
 * Shows a live chart of signal quality for the service the receiver is tuned to, and lets the user
 * zap to another service using a bouquet spinner and a service spinner. A Timer queues "Signal"
 * tasks into TaskManager. Readings come back as AppSettings property events, and propertyChange
 * passes them to updateChart, which appends one point per line on the UI thread. A zap disables
 * both spinners until a later event enables them again, and suppressZap keeps selections made by
 * code from starting a zap. onCreateView registers the listener and starts the timer, and
 * onDestroyView removes the listener and cancels the timer.
 */
package app.signal;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.Program;
import app.data.Progress;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.spinner.BouquetSpinnerAdapter;
import app.spinner.ServiceSpinnerAdapter;
import app.task.EmptyAction;
import app.task.PowerTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.ZapAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignalFragment extends DreamFragment implements PropertyChangeListener
	{

	/**
	 * Static, so the selection outlives a recreated fragment. Spinner position 0 is never mapped
	 * to a bouquet: position p means bouquets index p - 1, so the default 1 is the first bouquet.
	 */
	public static int lastBouquetPosition=1;
	/**
	 * Null when no refresh is scheduled. onDestroyView and standby set it back to null, and
	 * POWER_TASK_FINISHED restarts refreshing only when it is null.
	 */
	public Timer refreshTimer;

	public LineChart chart;
	public Spinner bouquetSpinner;
	public Spinner serviceSpinner;

	public BouquetSpinnerAdapter bouquetAdapter;
	public ServiceSpinnerAdapter serviceAdapter;
	/**
	 * True while the service spinner is being moved by code, so its listener does not queue a
	 * ZapAction. It starts true in onCreateView and is cleared once SPINNER_SERVICE_DATA_AVAILABLE
	 * arrives.
	 */
	public boolean suppressZap;
	public View rootView;

	public View getContentView()
		{
		return rootView;
		}

	@Override
	public String getTitle()
		{
		return mainActivity.getString(R.string.actionbar_signal);
		}

	/**
	 * Stoesst das Aktualisieren der Signaldaten an
	 * 
	 */
	public void refreshData()
		{
		// Queues one signal request and fires REFRESH_FINISHED right away, without waiting for the
		// task to run.
		Task t = new EmptyAction("Signal", Task.Priority.NORMAL);

		TaskManager.getInstance(mainActivity).addTask(t);

		AppSettings.getInstanceWithContext(mainActivity).firePropertyChange(
				"REFRESH_FINISHED", SignalFragment.class.toString());
		}

	/**
	 * Startet das autorefresh der Component
	 * 
	 */
	public void startAutoRefresh(int interval)
		{
		// A running timer is cancelled first so that two timers never queue Signal tasks side by
		// side. A cancelled Timer cannot be rescheduled, so a new one is created each time.
		if (refreshTimer != null)
			{
			refreshTimer.cancel();
			}
		refreshTimer = new Timer();
		TimerTask m = new TimerTask()
			{
				// Runs on the Timer's background thread and only queues work while
				// isSameFragmentType returns true.
				public void run()
					{
					if (isSameFragmentType())
						{
						AppSettings.log("Signal autorefresh triggered", false, false,
								false);
						Task t = new EmptyAction("Signal", Task.Priority.NORMAL);
						TaskManager.getInstance(mainActivity).addTask(t);
						}
					}
			};

		// interval sets only the first delay, and the period is fixed at 1000 ms. For example,
		// 3000 from onCreateView gives a first request after 3 s and then one every second.
		refreshTimer.schedule(m, interval, 1000);
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
		{
		// Register settings listener
		AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

		rootView = inflater.inflate(R.layout.fragment_signal, container, false);

		// Spinner
		bouquetSpinner = (Spinner) rootView.findViewById(R.id.spinner_bouquet);
		bouquetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				public void onItemSelected(AdapterView<?> parent, View v, int position,
						long arg3)
					{
					// Position 0 is ignored. The guard below needs at least position bouquets, so
					// position 3 needs a list of 3 or more to read index 2.
					if (mainActivity != null && position > 0)
						{
						List<ServiceList> bouquets = AppSettings.getInstanceWithContext(
								mainActivity).getBouquets();
						if (bouquets.size() >= (position))
							{
							setBouquet(bouquets.get(position - 1));
							}

						// Persist last position
						if (position != lastBouquetPosition)
							{
							if (position > 0)
								{
								// Stop refresh
								if (refreshTimer != null)
									{
									// Stops polling and drops queued Signal tasks so that readings
									// for the old service don't arrive during the zap.
									refreshTimer.cancel();
									}
								TaskManager.getInstance(mainActivity).removeTask("Signal");

								lastBouquetPosition = position;

								AppSettings.getInstanceWithContext(mainActivity)
										.firePropertyChange("SIGNAL_BOUQUET_SELECTED",
												bouquets.get(position - 1));

								// Zap to the first service of the bouquet
								if (bouquets.get(position - 1).getShownItems().size() > 0)
									{
									EpgItem service = (EpgItem) bouquets.get(position - 1)
											.getShownItems().get(0);
									// Both spinners stay disabled during the zap, and a later
									// propertyChange event enables them again.
									bouquetSpinner.setEnabled(false);
									serviceSpinner.setEnabled(false);

									// Zap to new channel
									Task t = new ZapAction("Zap",
											Task.Priority.NORMAL, service, false);

									TaskManager.getInstance(mainActivity).addTask(t);
									}

								// Refresh, fast
								startAutoRefresh(1000);
								}
							}
						}
					}

				public void onNothingSelected(AdapterView<?> arg0)
					{
					}
			});

		// Spinner 2
		suppressZap = true;

		serviceSpinner = (Spinner) rootView.findViewById(R.id.spinner_services);
		// A user pick looks the service up by id across all bouquets. Polling is then stopped, a
		// zap is queued, and polling restarts after 1 s, as in the bouquet path.
		serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View v, int position,
						long arg3)
					{
					// Skips selections set in code, including the ones from
					// SIGNAL_SERVICE_SELECTED and the first fill of the adapter.
					if (!suppressZap)
						{
						EpgItem selectedService = AppSettings.getInstanceWithContext(
								mainActivity).findServiceAnyBouquet(
								serviceAdapter.getServiceId(position));

						if (selectedService != null)
							{
							// Stop refresh
							if (refreshTimer != null)
								{
								refreshTimer.cancel();
								}
							TaskManager.getInstance(mainActivity).removeTask("Signal");

							bouquetSpinner.setEnabled(false);
							serviceSpinner.setEnabled(false);

							// Zap to new channel
							Task t = new ZapAction("Zap",
									Task.Priority.NORMAL, selectedService, false);

							TaskManager.getInstance(mainActivity).addTask(t);

							// Refresh, fast
							startAutoRefresh(1000);
							}
						}
					}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
					{
					}
			});

		bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, mainActivity, R.layout.custom_spinner, true);
		serviceAdapter = new ServiceSpinnerAdapter(serviceSpinner, mainActivity, mainActivity, R.layout.custom_spinner, this, false);

		// Spinner init
		if (bouquetAdapter != null)
			{
			bouquetSpinner.setAdapter(bouquetAdapter);
			}

		if (serviceAdapter != null)
			{
			serviceSpinner.setAdapter(serviceAdapter);
			}

		// Chart start
		chart = (LineChart) rootView.findViewById(R.id.chart_signal);
		// The description text shows the current service name, which updateChart sets on each
		// reading. Touch is off, so the user cannot drag or highlight the chart.
		chart.setDescription("");
		chart.setDescriptionTextSize(20);
		chart.setDescriptionColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTextMain));
		chart.setHighlightEnabled(true);
		chart.setTouchEnabled(false);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(true);
		chart.setDrawGridBackground(false);
		chart.setPinchZoom(false);
		chart.setBackgroundColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_background_signal));

		// Empty data
		chart.setNoDataText("");
		// An empty LineData is set so that updateChart finds non-null data and creates its three
		// data sets on the first call.
		LineData data = new LineData();
		data.setValueTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTextMain));
		chart.setData(data);

		Typeface font = ResourcesCompat.getFont(mainActivity,
				R.font.opensans_semibold);

		// get the legend (only possible after setting data)
		Legend l = chart.getLegend();
		l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
		l.setForm(Legend.LegendForm.LINE);
		l.setTypeface(font);
		l.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTextMain));

		XAxis xl = chart.getXAxis();
		xl.setTypeface(font);
		xl.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTextMain));
		xl.setDrawGridLines(false);
		xl.setAvoidFirstLastClipping(true);
		xl.setSpaceBetweenLabels(5);
		xl.setEnabled(true);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTypeface(font);
		leftAxis.setTextColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorTextMain));
		// Values are percentages, so the left axis is fixed to 0 through 100. The right axis is
		// hidden.
		leftAxis.setAxisMaxValue(100f);
		leftAxis.setAxisMinValue(0f);
		leftAxis.setStartAtZero(true);
		leftAxis.setDrawGridLines(true);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		// Init the chart with some dummy values
		Progress p = new Progress();
		p.setPercentA("0");
		p.setPercentB("0");
		p.setPercentC("0");

		updateChart(p);
		updateChart(p);

		// The first real request comes 3 s after the view is built.
		startAutoRefresh(3000);

		return rootView;
		}

	@Override
	public void onDestroyView()
		{
		// Disconnect settings listener
		AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
		if (refreshTimer != null)
			{
			refreshTimer.cancel();
			refreshTimer = null;
			}
		super.onDestroyView();
		}

	/**
	 * Adds one reading to the chart. Data sets 0, 1 and 2 are AGC, SNR and BER, created once in
	 * that order so the addEntry indices match. AGC is drawn from percentC, SNR from percentA and
	 * BER from percentB. The spinners are also made to follow the tuned service.
	 */
	public void updateChart(final Progress progress)
		{
		mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
					{
					LineData data = chart.getData();
					chart.setDescription(progress.serviceName);

					if (data != null)
						{
						LineDataSet set1 = (LineDataSet) data.getDataSetByIndex(0);
						LineDataSet set2 = (LineDataSet) data.getDataSetByIndex(1);
						LineDataSet set3 = (LineDataSet) data.getDataSetByIndex(2);

						if (set1 == null)
							{
							set1 = new LineDataSet(null, "AGC");
							set1.setAxisDependency(YAxis.AxisDependency.LEFT);
							set1.setDrawCubic(true);
							set1.setDrawFilled(false);
							set1.setCubicIntensity(0.2f);
							set1.setDrawCircles(false);
							set1.setColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_timeline_divider));
							set1.setLineWidth(2.0f);
							set1.setFillAlpha(65);
							set1.setValueTextColor(Color.BLACK);
							set1.setValueTextSize(9.0f);
							set1.setDrawValues(false);

							data.addDataSet(set1);
							}

						if (set2 == null)
							{
							set2 = new LineDataSet(null, "SNR");
							set2.setDrawCubic(true);
							set2.setDrawFilled(true);
							set2.setCubicIntensity(0.2f);
							set2.setDrawCircles(false);
							set2.setColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_timeline_fav));
							set2.setLineWidth(3.0f);
							set2.setCircleSize(5.0f);
							set2.setFillAlpha(65);
							set2.setValueTextColor(Color.BLACK);
							set2.setValueTextSize(9.0f);
							set2.setDrawValues(false);

							data.addDataSet(set2);
							}

						if (set3 == null)
							{
							set3 = new LineDataSet(null, "BER");
							set3.setAxisDependency(YAxis.AxisDependency.LEFT);
							set3.setDrawCubic(true);
							set3.setDrawFilled(false);
							set3.setCubicIntensity(0.2f);
							set3.setDrawCircles(false);
							set3.setColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_timeline_current));
							set3.setLineWidth(2.0f);
							set3.setFillAlpha(65);
							set3.setValueTextColor(Color.BLACK);
							set3.setValueTextSize(9.0f);
							set3.setDrawValues(false);

							data.addDataSet(set3);
							}

						// The SNR fill colour follows percentA: below 50 is error, 50 to 69 is
						// warning, and 70 or more is ok. For example, 65 is drawn in the warning
						// colour.
						if (progress.percentA < 50)
							{
							set2.setFillColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_signal_error));
							}
						else if (progress.percentA < 70)
							{
							set2.setFillColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_signal_warning));
							}
						else
							{
							set2.setFillColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_signal_ok));
							}

						set2.setLabel("SNR " + progress.percentA + " %");
						set1.setLabel("AGC " + progress.percentC + " %");
						set3.setLabel("BER " + progress.percentB + " %");

						// Set the xLabels
						String xLabel = "";
						// One empty x label is added per reading so the x value count keeps pace
						// with the entries. Each entry's x index is the set's count before the
						// add, so the third reading lands at x = 2.
						data.addXValue(xLabel);

						data.addEntry(new Entry(Float.valueOf(progress.percentC).floatValue(), set1.getEntryCount()), 0);
						data.addEntry(new Entry(Float.valueOf(progress.percentA).floatValue(), set2.getEntryCount()), 1);
						data.addEntry(new Entry(Float.valueOf(progress.percentB).floatValue(), set3.getEntryCount()), 2);

						// let the chart know it's data has changed
						chart.notifyDataSetChanged();

						// The view shows 10 x values, and moving to count - 11 keeps the newest
						// ones in sight. After 25 readings the view starts at x = 14.
						chart.setVisibleXRange(10f, 10f);
						// Jump if data is outside
						chart.moveViewToX(
								data.getXValCount() - 11);
						chart.invalidate();

						// Find bouquet
						EpgItem s = AppSettings.getInstanceWithContext(mainActivity).findServiceByName(progress.serviceName);

						if (s != null)
							{
							ServiceList b = AppSettings.getInstanceWithContext(mainActivity).findBouquetForService(s);

							// Change bouquet, but prevent update
							int position = bouquetAdapter.indexOfItem(b.groupName);
							if (bouquetSpinner.getSelectedItemPosition() != (position) && bouquetSpinner.isEnabled())
								{
								AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("SIGNAL_BOUQUET_SELECTED", b);
								}
							if (serviceSpinner.isEnabled())
								{
								AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("SIGNAL_SERVICE_SELECTED", s);
								}
							}
						}
					}
			});
		}

	@Override
	public void onResume()
		{
		super.onResume();
		// Asks for a reading as soon as the screen comes back, without waiting for the timer.
		refreshData();
		}

	/**
	 * Events may arrive off the UI thread, so every view change goes through runOnUiThread. Any
	 * exception is only logged.
	 */
	public void propertyChange(final PropertyChangeEvent event)
		{
		try
			{
			if ("SPINNER_SERVICE_DATA_AVAILABLE".equals(event.getPropertyName()))
				{
				// The service list is loaded, so user picks on the service spinner may zap from
				// now on.
				suppressZap = false;

				mainActivity.runOnUiThread(new Runnable()
					{
						public void run()
							{
							bouquetSpinner.setEnabled(true);
							serviceSpinner.setEnabled(true);
							}
					});
				}
			else if ("SIGNAL_BOUQUET_SELECTED".equals(event
					.getPropertyName()))
				{
				final ServiceList bouquet = (ServiceList) event.getNewValue();
				setBouquet(bouquet);

				mainActivity.runOnUiThread(new Runnable()
					{
						public void run()
							{
							bouquetSpinner.setEnabled(true);
							serviceSpinner.setEnabled(true);

							// Select the correct bouquet position
							int position = bouquetAdapter.indexOfItem(bouquet.groupName);
							// Storing the position before setSelection makes the bouquet listener
							// see no change, so no zap is started. A fresh service adapter then
							// replaces the old one for this bouquet.
							lastBouquetPosition = position;
							bouquetSpinner.setSelection(position);

							serviceAdapter = new ServiceSpinnerAdapter(serviceSpinner, mainActivity, mainActivity, R.layout.custom_spinner, SignalFragment.this, false);
							serviceSpinner.setAdapter(serviceAdapter);
							}
					});
				}
			else if ("SIGNAL_SERVICE_SELECTED".equals(event.getPropertyName()))
				{
				// Blocks zapping while the selection is moved. The service is matched by comparing
				// each adapter item with its description. If nothing matches, position 0 is
				// chosen.
				suppressZap = true;
				mainActivity.runOnUiThread(new Runnable()
					{
						public void run()
							{
							// Select the current service
							Spinner v = serviceSpinner;
							ServiceSpinnerAdapter a = serviceAdapter;
							EpgItem s = (EpgItem) event.getNewValue();
							String temp = s.description;
							int position = 0;
							for (int i = 0; i < a.getCount(); i++)
								{
								// Compare string to instance
								if (a.getItem(i).equals(temp))
									{
									position = i;
									break;
									}
								}
							v.setSelection(position);
							suppressZap = false;

							// Unlock
							bouquetSpinner.setEnabled(true);
							serviceSpinner.setEnabled(true);
							}
					});
				}
			else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName()))
				{
				mainActivity.runOnUiThread(new Runnable()
					{
						public void run()
							{
							// Last bouquet
							if (bouquetSpinner.getCount() > lastBouquetPosition)
								{
								bouquetSpinner.setSelection(lastBouquetPosition);
								}
							bouquetSpinner.setEnabled(true);
							serviceSpinner.setEnabled(true);
							}
					});
				}
			else if ("POWER_TASK_FINISHED".equals(event.getPropertyName()))
				{
				// A power task can bring the device out of standby. Polling restarts only if it
				// was stopped, so a running timer is not reset.
				if (refreshTimer == null)
					{
					startAutoRefresh(1000);
					}
				}
			else if ("SIGNAL_INFO_AVAILABLE".equals(event.getPropertyName()))
				{
				final Progress input = (Progress) event.getNewValue();

				// In standby, polling stops and a dialog asks whether to start the device.
				// Choosing yes queues a PowerTask and polls again after 1 s. Choosing no leaves
				// polling stopped until a later POWER_TASK_FINISHED event.
				if (input.standby)
					{
					if (refreshTimer != null)
						{
						refreshTimer.cancel();
						refreshTimer = null;
						}
					mainActivity.runOnUiThread(new Runnable()
						{
							public void run()
								{
								chart.setDescription("Standby");
								Context context = mainActivity;
								int theme = AppSettings.getInstanceWithContext(mainActivity).getAlertDialogTheme();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context, theme);

								builder.setTitle(R.string.start_device);
								builder.setMessage(R.string.standby_signal);
								builder.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener()
											{
												public void onClick(
														DialogInterface dialog,
														int which)
													{
													Task t = new PowerTask("Wakeup", Task.Priority.NORMAL, 0);
													TaskManager.getInstance(mainActivity).addTask(t);
													startAutoRefresh(1000);
													}
											});

								builder.setNegativeButton(R.string.no,
										null);

								AlertDialog alert = builder.create();
								// Any exception thrown by show is ignored.
								try {
									alert.show();
								} catch(Exception e) {}
								}
						});
					}
				else
					{
					updateChart(input);
					}
				}
			// Runs after every event, including names not handled above, so both spinners end up
			// enabled.
			mainActivity.runOnUiThread(new Runnable()
			{
				public void run()
	          {
		          bouquetSpinner.setEnabled(true);

		          serviceSpinner.setEnabled(true);
	          }
	      });
			}
		catch (Exception e)
			{
			AppSettings.log("Exception in propertyChange FragmentSignal", false, false, false);
			}
		}

	/**
	 * Returns the bouquet for lastBouquetPosition, or the first bouquet if that position is out of
	 * range, or null if there are none. For example, position 4 with 2 bouquets returns the first
	 * one.
	 */
	public ServiceList getBouquet()
		{
		List<ServiceList> b = AppSettings.getInstanceWithContext(mainActivity).getBouquets();
		if (b != null && b.size() > (lastBouquetPosition - 1) && lastBouquetPosition > 0)
			{
			return b.get(lastBouquetPosition - 1);
			}
		else
			{
			if (b != null && b.size() > 0)
				{
				return b.get(0);
				}
			else
				{
				return null;
				}
			}
		}

	/**
	 * This screen shows no program list, so an empty list is returned.
	 */
	public List<Program> getEvents()
		{
		return new ArrayList<Program>();
		}

	/**
	 * No event is tied to the signal view, so null is returned.
	 */
	public Program getCurrentEvent()
		{
		return null;
		}

	/**
	 * Leaves the action bar as it is.
	 */
	public void refreshActionBar() {
	}


	}
