/*
 * Turns a JSON object into a paged list of TimerModel entries. parse walks the top-level keys,
 * reading totalCount and passing each element of the entries array to parseEntry, and skips all
 * other keys. parseEntry copies known keys onto a new TimerModel and, after closing the object,
 * widens its start and stop by the extra minutes. parse logs failures instead of throwing, so
 * callers get the entries read before any error.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.enigma2.AppSettings;
import app.timer.edit.TimerModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventListParser extends BaseJsonParser {

   @Override
   public List<?> parse(JsonReader reader) {
      List<TimerModel> messages = new ArrayList<TimerModel>();
      // Stays -1 when totalCount is absent or the loop ends before reaching it.
      int totalCount = -1;
      try {
         reader.beginObject();
         while (reader.hasNext()) {

            JsonToken token = reader.peek();
            if (JsonToken.NAME.equals(token)) {

               String m = reader.nextName();

               if ("totalCount".equals(m)) {

                  // The count arrives as a string; a non-numeric value throws here, the outer
                  // catch ends the loop, and any keys after it, entries included, are lost.
                  totalCount = Integer.parseInt(readStringValue(reader));

               } else if ("entries".equals(m)) {
                  // A failure inside the array is handled here rather than by the outer catch, and
                  // skipValue is tried so keys after entries can still be read; entries already
                  // added stay in the list.
                  try {
                     reader.beginArray();
                     while (reader.hasNext()) {
                        messages.add(parseEntry(reader));
                     }

                     reader.endArray();
                  } catch (Exception e) {
                     reader.skipValue();
                  }
               } else {
                  reader.skipValue();
               }

            } else {
               reader.skipValue();
            }
         }
         reader.endObject();
         reader.close();
      } catch (Exception e) {
         // Any other failure ends parsing; the entries gathered so far are still returned.
         AppSettings.logError("JSON Exception Complete ", e);
      }

      return new PagedList(messages, totalCount);

   }

   /**
    * Reads one entry object, returning it even when some fields failed; a failure in the first
    * beginObject is not caught and goes to the caller.
    */
   public TimerModel parseEntry(JsonReader reader) throws IOException {
      TimerModel timerModel = new TimerModel();
      reader.beginObject();
      try {
         while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (JsonToken.NAME.equals(token)) {
               String m = reader.nextName();

               try {
                  if ("uuid".equals(m)) {

                     String uuid = readStringValue(reader);
                     timerModel.setFolder(uuid);

                  } else if ("enabled".equals(m)) {

                     String isEnabled = readBooleanAsString(reader);
                     boolean enabled = true;
                     // Only the exact string "False" disables the entry; any other text, such as
                     // "false", keeps it enabled.
                     if (isEnabled.equals("False")) {
                        enabled = false;
                     }

                     // mode holds the inverse of enabled, so it is 1 for a disabled entry.
                     timerModel.mode = enabled ? 0 : 1;

                  } else if ("start".equals(m)) {

                     String startTime = readStringValue(reader);
                     timerModel.setStart(startTime);

                  } else if ("stop".equals(m)) {

                     String stopTime = readStringValue(reader);
                     timerModel.setStop(stopTime);

                  } else if ("duration".equals(m)) {

                     // An unreadable duration is ignored without skipping
                     try {
                        String duration = readStringValue(reader);
                        // Round-tripping through Integer normalizes the text, e.g. "007" becomes 7
                        // and is stored as "7".
                        Integer d = Integer.valueOf(duration);
                        duration = String.valueOf(d);
                        timerModel.setDurationMinutes(duration);
                     } catch (Exception ignored) {
                     }
                  } else if ("channelname".equals(m)) {

                     String folder = readStringValue(reader);
                     timerModel.setDirectory(folder);

                  } else if ("channel".equals(m)) {

                     String channel = readStringValue(reader);
                     timerModel.channelKey = channel;

                  } else if ("status".equals(m)) {

                     // The status text goes into comment, while config_name below fills the status
                     // field.
                     String statusText = readStringValue(reader);
                     timerModel.comment = statusText;

                  } else if ("filesize".equals(m)) {
                     reader.skipValue();
                  } else if ("config_name".equals(m)) {

                     String typeName = readStringValue(reader);
                     timerModel.status = typeName;

                  } else if ("title".equals(m)) {

                     // The first member's value becomes the title whatever its key, e.g.
                     // {"a":"News","b":"Other"} gives "News"; the loop below reads and drops the
                     // rest.
                     reader.beginObject();
                     if (reader.hasNext()) {
                        token = reader.peek();
                        if (JsonToken.NAME.equals(token)) {

                           @SuppressWarnings("unused")
                           String titleT = reader.nextName();
                           String title = readStringValue(reader);
                           timerModel.setTitle(title);

                           // Remaining members are read as name and string pairs so endObject
                           // finds the object's end.
                           while (reader.hasNext()) {
                              @SuppressWarnings("unused")
                              String d = reader.nextName();
                              readStringValue(reader);
                           }

                        }
                     }
                     reader.endObject();

                  } else if ("description".equals(m)) {

                     // Nothing from description is stored: the first value is skipped and the rest
                     // are read and dropped.
                     reader.beginObject();
                     if (reader.hasNext()) {

                        token = reader.peek();
                        if (JsonToken.NAME.equals(token)) {

                           @SuppressWarnings("unused") String descriptionT = reader.nextName();
                           reader.skipValue();

                           while (reader.hasNext()) {
                              @SuppressWarnings("unused")
                              String d = reader.nextName();
                              readStringValue(reader);
                           }

                        }
                     }
                     reader.endObject();

                  } else if ("disp_subtitle".equals(m)) {

                     // Subtitle -> Short Description for UI
                     String desc = readStringValue(reader);
                     if (desc != null && desc.trim().length() > 0) {
                        // Existing short description text is kept after a space, e.g. new "A" over
                        // existing "B" gives "A B".
                        if (timerModel.shortDescription != null && timerModel.shortDescription.trim().length() > 0) {
                           desc = desc + " " + timerModel.shortDescription;
                        }
                        timerModel.setShortDescription(desc);
                     }

                  } else if ("disp_description".equals(m)) {

                     String desc = readStringValue(reader);
                     if (desc != null && desc.trim().length() > 0) {
                        if (timerModel.shortDescription != null && timerModel.shortDescription.trim().length() > 0) {
                           desc = desc + " " + timerModel.shortDescription;
                        }
                        timerModel.setShortDescription(desc);
                     }

                  } else if ("start_extra".equals(m)) {

                     String min = readStringValue(reader);
                     try {
                        // A non-numeric value leaves the field null, so start is not shifted;
                        // stop_extra below works the same way for stop.
                        timerModel.minimumLength = Integer.valueOf(min);
                     } catch (Exception ignored) {
                     }

                  } else if ("stop_extra".equals(m)) {

                     String max = readStringValue(reader);
                     try {
                        timerModel.maximumLength = Integer.valueOf(max);
                     } catch (Exception ignored) {
                     }

                  } else {

                     reader.skipValue();
                  }
               } catch (Exception e) {

                  // One bad field is logged with its key and its value skipped, so the entry's
                  // other fields are still read.
                  AppSettings.logError("JSON Exception: " + m + " " + e.getMessage(), e);
                  reader.skipValue();
               }

            } else {
               reader.skipValue();
            }
         }
      } catch (Exception e) {
         // A failure here ends the field loop, but the method still reaches endObject and the
         // shift below.
         AppSettings.logError("JSON Exception HasNext: " + e.getMessage(), e);
      }

      reader.endObject();

      // Widen start and stop by the extra minutes
      if (timerModel.minimumLength != null) {
         // The offset is in int milliseconds: 5 extra minutes gives 5 * 60 * 1000 = 300000 ms
         // earlier; above 35791 minutes the int product overflows.
         timerModel.start = new Date(timerModel.start.getTime() - timerModel.minimumLength * 60 * 1000);
         timerModel.startMillis = timerModel.roundToMinute(timerModel.start);
      }

      if (timerModel.maximumLength != null) {
         timerModel.stop = new Date(timerModel.stop.getTime() + timerModel.maximumLength * 60 * 1000);
         timerModel.stopMillis = timerModel.roundToMinute(timerModel.stop);
      }

      return timerModel;
   }

}
