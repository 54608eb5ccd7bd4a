/*
 * Reads a server info object and returns a one-element list holding a TextHolder whose text is the
 * "api_version" value. "sw_version" and "name" are read and discarded, and every other key is
 * skipped.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.enigma2.AppSettings;

import java.util.Collections;
import java.util.List;

public class VersionInfoHandler extends BaseJsonParser
{
   @Override
   public List<?> parse(JsonReader reader)
   {

      TextHolder result = new TextHolder();
      try
      {
         reader.beginObject();

         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();
               if ("sw_version".equals(name))
               {
                  readStringValue(reader);
               } else if ("api_version".equals(name))
               {
                  String value = readStringValue(reader);
                  result.text = value;
               } else if ("name".equals(name))
               {
                  readStringValue(reader);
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
         // Only a fixed message is logged; the exception itself is not passed on.
         AppSettings.log("JSON Exception", false, false, false);
      }
      // The list holds one element even when parsing fails, and in that case the TextHolder keeps
      // the text it was created with.
      return Collections.singletonList(result);
   }


}
