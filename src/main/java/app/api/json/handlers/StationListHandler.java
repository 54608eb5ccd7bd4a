/*
 * Parses a station listing into EpgItem objects and, while doing so, files each station under the
 * ServiceList channels passed to the constructor. parse returns the stations as a PagedList with
 * "totalCount" as total. readStation maps the fields, and for the "tags" array it adds the station
 * to each given channel whose uuid equals one of the tags. The channels list is state that parse
 * changes, so the target channels must be in it before parse is called. Errors are logged and
 * skipped per field, as in the other handlers.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.data.EpgItem;
import app.data.ServiceList;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StationListHandler extends BaseJsonParser
{
   /**
    * readStation calls addItem on these channels, so the ServiceList objects the caller passed in
    * are changed.
    */
   public final List<ServiceList> channels;

   public StationListHandler(List<ServiceList> channels)
   {
      this.channels = channels;
   }

   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<EpgItem> subserviceList = new ArrayList<>();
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
                        subserviceList.add(readStation(reader));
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
      return new PagedList(subserviceList, total);
   }

   public EpgItem readStation(JsonReader reader) throws IOException
   {

      EpgItem station = new EpgItem();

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
                     station.setServiceRef(readStringValue(reader));
                  } else if ("name".equals(name))
                  {
                     station.setServiceName(readStringValue(reader));
                  } else if ("icon_public_url".equals(name))
                  {
                     station.piconUrl = readStringValue(reader);
                  } else if ("enabled".equals(name))
                  {
                     // visible is true only when the returned string equals "true" ignoring case.
                     station.visible = "true".equalsIgnoreCase(readBooleanAsString(reader));
                  } else if ("number".equals(name))
                  {
                     String s = readStringValue(reader);
                     // "number" is kept both as the integer sortIndex and as the original text, so
                     // "12" gives sortIndex 12 and numberText "12". A non-numeric value throws
                     // before numberText is set, and the catch below logs it.
                     station.sortIndex = Integer.valueOf(s);
                     station.numberText = s;
                  } else if ("tags".equals(name))
                  {
                     ArrayList<String> tags = new ArrayList<>();
                     try
                     {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                           // Tags that are not strings are skipped, so they never match a channel.
                           if (JsonToken.STRING.equals(reader.peek()))
                           {
                              tags.add(readStringValue(reader));
                           } else
                           {
                              reader.skipValue();
                           }
                        }

                        reader.endArray();

                        // add subservice to tag service
                        for (String tag : tags)
                        {
                           // For each tag, the break stops at the first channel with that uuid. A
                           // station whose tags name two channels is added to both, and a tag
                           // listed twice adds it twice.
                           for (ServiceList channel : channels)
                           {
                              if (channel.uuid.equals(tag))
                              {
                                 channel.addItem(station);
                                 break;
                              }
                           }
                        }

                     } catch (Exception e)
                     {
                        // If the tag array fails to read, the station joins no channel, because
                        // matching runs only after endArray.
                        reader.skipValue();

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
      return station;
   }

}
