/*
 * Parses a JSON object whose "entries" array holds channel objects into ServiceList items, and
 * returns them as a PagedList together with the "totalCount" value. parse walks the top-level
 * names, hands each array element to readChannel, and skips every other key and any token that is
 * not a name. readChannel fills one ServiceList per object and copies "uuid" into both uuid and
 * serviceRef. A failure inside one field is logged and that value skipped, so a partly bad entry
 * still yields an object. A failure at the top level ends parsing, and the channels already
 * collected are still returned.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.data.ServiceList;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChannelListHandler extends BaseJsonParser
{

   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<ServiceList> channelList = new ArrayList<>();
      // Stays -1 when the object has no "totalCount" or parsing fails before it is read, and the
      // PagedList reports that -1.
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
                        channelList.add(readChannel(reader));
                     }
                     reader.endArray();
                  } catch (Exception e)
                  {
                     // If an entry throws partway, this skipValue runs from wherever that entry
                     // stopped; channels added before it stay in the list.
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
      // Runs both on success and after a logged exception, so callers get a possibly partial list
      // rather than an error.
      return new PagedList(channelList, total);
   }

   public ServiceList readChannel(JsonReader reader) throws IOException
   {
      ServiceList channel = new ServiceList(AppSettings.getInstance().getMaxServices());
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
                  if ("uuid".equals(name))
                  {
                     String value = readStringValue(reader);
                     channel.setUuid(value);
                     // The same value goes through setUuid and is also written straight to uuid
                     // and serviceRef, so code reading either field sees it.
                     channel.uuid = value;
                     channel.serviceRef = value;
                  } else if ("name".equals(name))
                  {
                     String s = readStringValue(reader);
                     channel.setChannelName(s);
                     channel.name = s;
                  } else if ("enabled".equals(name))
                  {
                     // visible is true only when the returned string equals "true" ignoring case;
                     // any other string gives false.
                     channel.visible = "true".equalsIgnoreCase(readBooleanAsString(reader));
                  } else if ("index".equals(name))
                  {
                     // A non-numeric "index" throws NumberFormatException, which the catch below
                     // logs, and count keeps its earlier value.
                     channel.count = Integer.valueOf(readStringValue(reader));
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
      // Runs after the loop even when the loop was left through the catch above.
      reader.endObject();
      return channel;
   }

}
