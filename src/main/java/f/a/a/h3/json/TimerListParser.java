/*
 * Parses a timer list object into TimerModels. Each element of the "timers" array goes through
 * parseTimer, which maps known keys to fields or setters and skips the rest. Seeing any vpsplugin
 * key sets hasVpsPlugin, which parse does not reset, so it stays true for later calls on the same
 * instance. The reader is closed in a finally block, and the timers read before a failure are
 * returned.
 */
package f.a.a.h3.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.enigma2.AppSettings;
import app.timer.edit.TimerModel;
import app.util.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class TimerListParser extends BaseJsonParser {

	/**
	 * Set true by parseTimer when a timer carries any vpsplugin_ key.
	 */
	public boolean hasVpsPlugin = false;

	@Override
	public List<?> parse(JsonReader reader) {
		List<TimerModel> timers = new ArrayList<TimerModel>();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (JsonToken.NAME.equals(reader.peek())) {
					String name = reader.nextName();
					if ("timers".equals(name)) {
						try {
							reader.beginArray();
							while (reader.hasNext()) {
								TimerModel timer = parseTimer(reader);
								timers.add(timer);
							}
							reader.endArray();
						} catch (Exception ex) {
							// A failure inside the array keeps the timers read so far.
							reader.skipValue();
						}
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception ex) {
			AppSettings.logError("JSON Exception Complete", ex);
		} finally {
			// Closing runs whether or not parsing failed, and a close error is only logged.
			try {
				reader.close();
			} catch (Exception ex) {
				AppSettings.log("JSON Exception Closing Reader", false, false, false);
			}
		}
		return timers;
	}

	/**
	 * Consumes one timer object. The reader must sit on its opening brace, and the endObject after
	 * the loop needs the loop to have reached the closing one.
	 */
	public TimerModel parseTimer(JsonReader reader) throws IOException {
		String name;
		TimerModel timer = new TimerModel();
		reader.beginObject();
		try {
			while (reader.hasNext()) {
				if (JsonToken.NAME.equals(reader.peek())) {
					name = reader.nextName();
					try {
						if ("eit".equals(name)) {
							timer.channel = readStringValue(reader);
						} else if ("disabled".equals(name)) {
							timer.setMode(readStringValue(reader));
						} else if ("begin".equals(name)) {
							timer.setStart(readStringValue(reader));
						} else if ("end".equals(name)) {
							timer.setStop(readStringValue(reader));
						} else if ("startprepare".equals(name)) {
							String timeStamp = readStringValue(reader);
							try {
								// startprepare is read as seconds and scaled to milliseconds, so
								// "60" becomes a Date 60000 ms after the epoch; an empty or
								// non-numeric value throws here and leaves created as it was.
								Date date = new Date(Long.parseLong(timeStamp) * 1000);
								timer.created = date;
							} catch (Exception ignore) {
							}
						} else if ("justplay".equals(name)) {
							timer.setDays(readStringValue(reader));
						} else if ("afterevent".equals(name)) {
							timer.setOffsetBefore(readStringValue(reader));
						} else if ("duration".equals(name)) {
							timer.setDurationMinutes(readStringValue(reader));
						} else if ("name".equals(name)) {
							timer.setTitle(readStringValue(reader));
						} else if ("description".equals(name)) {
							timer.setShortDescription(readStringValue(reader));
						} else if ("descriptionextended".equals(name)) {
							timer.setSummary(readStringValue(reader));
						} else if ("servicename".equals(name)) {
							timer.setDirectory(readStringValue(reader));
						} else if ("servicereference".equals(name)) {
							// Both servicereference and serviceref write channelKey, so whichever
							// comes later in the object wins.
							timer.channelKey = readStringValue(reader);
						} else if ("serviceref".equals(name)) {
							timer.channelKey = readStringValue(reader);
						} else if ("dirname".equals(name)) {
							timer.setFolder(readStringValue(reader));
						} else if ("tags".equals(name)) {
							timer.notes = readStringValue(reader);
						} else if ("filename".equals(name)) {
							timer.status = readStringValue(reader);
						} else if ("nextactivation".equals(name)) {
							timer.recordingType = readStringValue(reader);
						} else if ("firsttryprepare".equals(name)) {
							// firsttryprepare and cancled go through readBooleanAsString, giving
							// "True" or "False" for boolean and number tokens.
							timer.genre = readBooleanAsString(reader);
						} else if ("state".equals(name)) {
							timer.setPriority(readStringValue(reader));
						} else if ("repeated".equals(name)) {
							timer.setRetention(readStringValue(reader));
						} else if ("dontsave".equals(name)) {
							timer.setAccessLevel(readStringValue(reader));
						} else if ("cancled".equals(name)) {
							timer.sourceUri = readBooleanAsString(reader);
						} else if ("toggledisabled".equals(name)) {
							timer.setTimerId(readStringValue(reader));
						} else if ("toggledisabledimg".equals(name)) {
							timer.uri = readStringValue(reader);
						} else if ("always_zap".equals(name)) {
							timer.setOffsetAfter(readStringValue(reader));
						} else if ("logentries".equals(name)) {
							try {
								// logentries is an array of arrays. Every value in the inner
								// arrays is checked, and the last one containing the AutoTimer
								// marker ends up in comment.
								reader.beginArray();
								while (reader.hasNext()) {
									reader.beginArray();
									while (reader.hasNext()) {
										String entry = readStringValue(reader);
										if (entry != null && entry.contains("[AutoTimer] Try to add new timer")) {
											timer.comment = entry;
										}
									}
									reader.endArray();
								}
								reader.endArray();
							} catch (Exception ex) {
								// This error is logged here, so the per-field catch and its
								// skipValue do not run for it.
								AppSettings.logError("Error reading logentries", ex);
							}
						} else if ("vpsplugin_enabled".equals(name)) {
							// The flag is set before the value is read, so it stays set even if
							// that read fails.
							hasVpsPlugin = true;
							timer.setEnabled(readBooleanAsString(reader));
						} else if ("vpsplugin_overwrite".equals(name)) {
							hasVpsPlugin = true;
							timer.setFullDay(readBooleanAsString(reader));
						} else if ("vpsplugin_time".equals(name)) {
							hasVpsPlugin = true;
							timer.setScheduled(readStringValue(reader));
						} else {
							reader.skipValue();
						}
					} catch (Exception ex) {
						// A field whose read throws is logged with its name, and skipValue is
						// called so the loop can continue.
						AppSettings.log("JSON Exception: " + name + " " + ex.getMessage(), false, false, false);
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}
			}
		} catch (Exception e) {
			MessageUtils.appendExceptionAndReport(e, MessageUtils.startBuilder("JSON Exception HasNext: "), false, false, false);
		}
		reader.endObject();
		return timer;
	}
}
