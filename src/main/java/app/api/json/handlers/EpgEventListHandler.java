/*
 * Parses an EPG event listing: the "entries" array becomes a list of Program objects and
 * "totalCount" becomes the PagedList total. readEvent maps each JSON field onto a Program,
 * converting "start" and "stop" from seconds to Date, and turns the first genre code into a
 * sortIndex through the genre table returned by AppSettings. After reading, parse links events:
 * the "nextEventId" that readEvent stores in category is matched against the "eventId" it stores
 * in title, and the match becomes linkedProgram. Field-level errors are logged and skipped, so a
 * malformed field does not drop the whole event.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.data.Program;
import app.data.SizeSpec;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpgEventListHandler extends BaseJsonParser
{
   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<Program> eventList = new ArrayList<>();
      // Stays -1 when no "totalCount" is read, and the PagedList reports that -1.
      int total = -1;

      try
      {
         reader.beginObject();

         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();
               if ("totalCount".equals(name))
               {
                  total = Integer.parseInt(readStringValue(reader));
               } else if ("entries".equals(name))
               {
                  try
                  {
                     reader.beginArray();
                     while (reader.hasNext())
                     {
                        eventList.add(readEvent(reader));
                     }
                     reader.endArray();
                  } catch (Exception e)
                  {
                     reader.skipValue();
                  }
               } else
               {
                  reader.skipValue();
               }
            } else
            {
               reader.skipValue();
            }
         }
         reader.endObject();
         reader.close();

      } catch (Exception e)
      {
         AppSettings.logError("JSON Exception Complete ", e);
      }
      // link each event to the event whose id matches its next event id
      for (Program p : eventList)
      {
         // Runs even if parsing stopped early, over whatever events were collected. Every event is
         // compared with every other, so the cost grows with the square of the list size. For
         // example, an event whose category is "42" links to the first event whose title is "42".
         String category = p.category;
         Program lp = null;
         for (Program input : eventList)
         {
            // Events with a null title are passed over. A null category never matches, because
            // equals(null) is false, so linkedProgram is set to null.
            if (input.title != null && input.title.equals(category))
            {
               lp = input;
               break;
            }
         }
         p.linkedProgram = lp;
      }
      return new PagedList(eventList, total);
   }

   public Program readEvent(JsonReader reader) throws IOException
   {
      Program event = new Program();
      reader.beginObject();
      String name = "";
      try
      {
         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               name = reader.nextName();
               try
               {
                  if ("eventId".equals(name))
                  {
                     // The event id is kept in title, and the JSON "title" goes through
                     // setChannelName; the linking pass in parse relies on title holding the id.
                     event.title = readStringValue(reader);
                  } else if ("channelName".equals(name))
                  {
                     event.setServiceName(readStringValue(reader));
                  } else if ("channelUuid".equals(name))
                  {
                     event.setServiceRef(readStringValue(reader));
                  } else if ("title".equals(name))
                  {
                     event.setChannelName(readStringValue(reader));
                  } else if ("summary".equals(name))
                  {
                     event.setDescription1(readCleanString(reader).trim());
                  } else if ("description".equals(name))
                  {
                     event.setDescription2(readCleanString(reader).trim());
                  } else if ("nextEventId".equals(name))
                  {
                     // store linked program in category field
                     event.category = readStringValue(reader);
                  } else if ("start".equals(name))
                  {
                     // Seconds are multiplied by 1000 as a long to get milliseconds, so 1700000000
                     // becomes 1700000000000.
                     long millis = Long.valueOf(readStringValue(reader)) * 1000;
                     event.startTime = new Date(millis);
                     event.startMinute = event.floorToMinute(event.startTime);
                     // If "stop" comes before "start" in the JSON, setEndTime runs first and
                     // updateEndTime runs afterwards, so the order of the keys decides which call
                     // runs last.
                     event.updateEndTime();
                  } else if ("stop".equals(name))
                  {
                     long millis = Long.valueOf(readStringValue(reader)) * 1000;
                     event.setEndTime(new Date(millis));
                  } else if ("genre".equals(name))
                  {
                     ArrayList<Integer> values = new ArrayList<>();
                     try
                     {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                           // Brackets and spaces are stripped, so "[3]" and " 3 " both parse to 3;
                           // a value that is empty after stripping is ignored.
                           String value = readCleanString(reader).replace("[", "").replace("]", "").trim();
                           if (value.length() > 0)
                              values.add(Integer.valueOf(value));
                        }
                        reader.endArray();
                     } catch (Exception e)
                     {
                        // If one element fails, the codes collected before it are kept and used
                        // below.
                        reader.skipValue();
                     }

                     // Only the first genre code is used. Each SizeSpec whose values contain it
                     // sets sortIndex to that spec's min, and the loop does not break, so the last
                     // matching spec wins. For example, code 3 with specs {min 1, values [2,3]}
                     // and {min 5, values [3]} gives sortIndex 5.
                     if (values.size() > 0)
                     {
                        for (SizeSpec spec : AppSettings.getInstance().getGenres(false))
                        {
                           boolean includes = false;
                           for (Integer val : spec.values)
                           {
                              if (val.intValue() == values.get(0).intValue())
                              {
                                 includes = true;
                                 break;
                              }
                           }

                           if (includes)
                              event.sortIndex = spec.min;
                        }
                     } else
                     {
                        // An empty or unreadable genre array sets sortIndex to null.
                        event.sortIndex = null;
                     }
                  } else
                  {
                     reader.skipValue();
                  }
               } catch (Exception e)
               {
                  AppSettings.log("JSON Exception: " + name + " " + e.getMessage(), false, false, false);
                  reader.skipValue();
               }
            } else
            {
               reader.skipValue();
            }
         }
      } catch (Exception e)
      {
         AppSettings.log("JSON Exception HasNext: " + e.getMessage(), false, false, false);
      }
      reader.endObject();
      return event;
   }

}
