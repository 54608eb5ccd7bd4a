/*
 * Parses an autotimer listing into SearchCriteria objects, reading the count from "total" rather
 * than "totalCount" and each entry through readEntry. readEntry keeps three fields: "uuid" goes
 * into title2, "title" into channel, and "enabled" into enabled; everything else is skipped.
 * Unlike the sibling handlers, field errors are reported through logError together with the
 * exception. A top-level failure still returns the entries read up to that point.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.autotimer.edit.SearchCriteria;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimerListHandler extends BaseJsonParser
{
   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<SearchCriteria> autotimerList = new ArrayList<>();
      // Stays -1 when no "total" key is read.
      int total = -1;

      try
      {
         reader.beginObject();

         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();
               if ("total".equals(name))
               {
                  total = Integer.parseInt(readStringValue(reader));
               } else if ("entries".equals(name))
               {
                  try
                  {
                     reader.beginArray();
                     while (reader.hasNext())
                     {
                        autotimerList.add(readEntry(reader));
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
      return new PagedList(autotimerList, total);
   }

   public SearchCriteria readEntry(JsonReader reader) throws IOException
   {
      SearchCriteria sc = new SearchCriteria();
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
                     // The JSON "uuid" is stored in title2, and the JSON "title" in channel.
                     sc.title2 = readStringValue(reader);
                  } else if ("enabled".equals(name))
                  {
                     // enabled is false only for the exact string "False". Any other value, such
                     // as "false" or "0", leaves it true.
                     sc.enabled = !readBooleanAsString(reader).equals("False");
                  } else if ("title".equals(name))
                  {
                     sc.channel = readStringValue(reader);
                  } else
                  {
                     reader.skipValue();
                  }
               } catch (Exception e)
               {
                  AppSettings.logError("JSON Exception: " + name + " " + e.getMessage(), e);
                  reader.skipValue();
               }
            } else
            {
               reader.skipValue();
            }
         }
      } catch (Exception e)
      {
         AppSettings.logError("JSON Exception HasNext: " + e.getMessage(), e);
      }
      reader.endObject();
      return sc;
   }
}
