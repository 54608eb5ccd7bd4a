/*
 * Collects uuid strings from the "uuid" key of a JSON object, accepting either an array of strings
 * or a single string, and returns them in a PagedList with total -1. Other keys are skipped.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.enigma2.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class UuidListHandler extends BaseJsonParser
{

   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<String> result = new ArrayList<>();

      try
      {
         reader.beginObject();
         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();
               // could be an array of strings or a single string
               if ("uuid".equals(name))
               {
                  try
                  {
                     // When the value is a single string, beginArray throws and the catch reads it
                     // as one value, so "uuid":"abc" gives ["abc"] and "uuid":["a","b"] gives
                     // ["a","b"]. If neither read works, the value is skipped.
                     reader.beginArray();
                     while (reader.hasNext())
                     {
                        result.add(readStringValue(reader));
                     }
                     reader.endArray();
                  } catch (Exception e)
                  {
                     try
                     {
                        result.add(readStringValue(reader));
                     } catch (Exception e2)
                     {
                        reader.skipValue();
                     }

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
      return new PagedList(result, -1);
   }


}
