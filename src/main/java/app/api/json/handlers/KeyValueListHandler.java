/*
 * Reads an object whose "entries" array holds objects with "key" and "val" members, and returns
 * them as NameValue items in a PagedList. parse looks only at "entries" and skips every other
 * top-level key. readKeyValue puts "key" into name and "val" into value and skips any other
 * member. No count is read, so the returned total is always -1. An error in one field is logged
 * and skipped; an error outside the array ends parsing, and the pairs gathered so far are
 * returned.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KeyValueListHandler extends BaseJsonParser
{

   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<NameValue> eventList = new ArrayList<>();

      try
      {
         reader.beginObject();
         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();

               if ("entries".equals(name))
               {
                  try
                  {
                     reader.beginArray();
                     while (reader.hasNext())
                     {
                        eventList.add(readKeyValue(reader));
                     }
                     reader.endArray();
                  } catch (Exception e)
                  {
                     // A failing pair stops reading of the rest of the array, but the pairs added
                     // before it are kept.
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
      return new PagedList(eventList, -1);
   }

   public NameValue readKeyValue(JsonReader reader) throws IOException
   {
      // A pair without "key" or "val" keeps whatever the NameValue constructor leaves in that
      // field.
      NameValue nameVal = new NameValue();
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
                  if ("key".equals(name))
                  {
                     nameVal.name = readStringValue(reader);
                  } else if ("val".equals(name))
                  {
                     nameVal.value = readStringValue(reader);
                  } else
                  {
                     reader.skipValue();
                  }
               } catch (Exception e)
               {
                  // The name in the log is the member being read when the error happened.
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
      return nameVal;
   }

}
