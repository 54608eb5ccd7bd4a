/*
 * Reads a list of storage locations. readStorage reduces each object in "entries" to the string
 * under its "storage" key, and parse returns the strings in a PagedList with "totalCount" as
 * total. Other keys are skipped at both levels.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHandler extends BaseJsonParser
{
   @Override
   public List<?> parse(JsonReader reader)
   {
      // A raw list holding the strings returned by readStorage.
      ArrayList list = new ArrayList();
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
                        String s = readStorage(reader);
                        list.add(s);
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
      return new PagedList(list, total);
   }


   public String readStorage(JsonReader reader) throws IOException
   {
      reader.beginObject();
      // An entry without "storage" still adds a value to the list, the empty string.
      String result = "";

      try
      {
         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();

               try
               {
                  if ("storage".equals(name))
                  {
                     String value = readStringValue(reader);
                     // remove trailing slash
                     if (value != null && value.endsWith("/"))
                        value = value.substring(0, value.length() - 1);
                     // Only one trailing slash is removed: "/media/hdd/" becomes "/media/hdd", and
                     // "/" becomes the empty string.
                     result = value;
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
      return result;
   }


}
