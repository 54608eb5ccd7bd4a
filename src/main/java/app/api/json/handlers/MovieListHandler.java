/*
 * Parses a recordings listing into EpgEvent objects: "entries" elements go through readMovie, and
 * the count is taken from either "totalCount" or "total". readMovie maps each recording field onto
 * EpgEvent, several of them to fields whose names differ from the JSON key. The nested "title" and
 * "description" objects are read by taking only their first member. Per-field errors are logged
 * and skipped, so a movie is still produced. A failure while walking the array is logged and stops
 * reading further entries. The PagedList is returned even after a top-level exception and holds
 * the movies parsed up to that point.
 */
package app.api.json.handlers;

import android.util.JsonReader;
import android.util.JsonToken;

import f.a.a.h3.json.BaseJsonParser;
import app.data.EpgEvent;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MovieListHandler extends BaseJsonParser
{

   @Override
   public List<?> parse(JsonReader reader)
   {
      ArrayList<EpgEvent> movieList = new ArrayList<EpgEvent>();
      int total = -1;

      try
      {

         reader.beginObject();

         while (reader.hasNext())
         {
            if (JsonToken.NAME.equals(reader.peek()))
            {
               String name = reader.nextName();

               // If both keys appear, the one that comes last in the object sets total.
               if ("totalCount".equals(name) || "total".equals(name))
               {
                  total = Integer.parseInt(readStringValue(reader));
               } else if ("entries".equals(name))
               {
                  try
                  {
                     reader.beginArray();

                     while (reader.hasNext())
                     {
                        movieList.add(readMovie(reader));
                     }

                     reader.endArray();
                  } catch (Exception e)
                  {
                     // Unlike the sibling handlers, a failure in the array is logged before the
                     // value is skipped.
                     AppSettings.logError("Exception in JSONMovieHandler", e);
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
      return new PagedList(movieList, total);


   }

   public EpgEvent readMovie(JsonReader reader) throws IOException
   {

      EpgEvent movie = new EpgEvent();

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
                     // The uuid goes into fileName, while the "filename" field is stored in
                     // filePath.
                     movie.fileName = readStringValue(reader);
                  } else if ("enabled".equals(name))
                  {
                     reader.skipValue();
                  } else if ("start".equals(name))
                  {
                     // The start time is kept as the raw string, with no conversion to a number or
                     // date.
                     movie.startTimestamp = readStringValue(reader);

                  } else if ("duration".equals(name))
                  {
                     // Tvheadend sends seconds; cachedDuration holds minutes. A non-numeric
                     // duration is logged by the outer catch, and cachedDuration keeps its value.
                     movie.cachedDuration = Integer.valueOf(readStringValue(reader)) / 60;

                  } else if ("channelname".equals(name))
                  {
                     // The "channelname" text goes into subtitle, while "channel" below is stored
                     // unchanged in channel.
                     movie.setSubtitle(readStringValue(reader));

                  } else if ("channel".equals(name))
                  {
                     movie.channel = readStringValue(reader);
                  } else if ("playposition".equals(name))
                  {
                     reader.skipValue();
                  } else if ("filename".equals(name))
                  {
                     movie.filePath = readStringValue(reader);

                  } else if ("filesize".equals(name))
                  {
                     movie.fileSize = readStringValue(reader);
                  } else if ("content_type".equals(name))
                  {
                     try
                     {
                        // A blank content_type leaves channelNumber unset. A non-numeric one is
                        // logged by its own catch, so no skipValue follows and the loop moves on
                        // to the next name.
                        String content = readStringValue(reader);
                        if (content != null && content.length() > 0)
                        {
                           movie.channelNumber = Integer.valueOf(content);
                        }
                     } catch (Exception e)
                     {
                        AppSettings.logError("Exception in JSONMovieHandler content_type", e);
                     }
                  } else if ("title".equals(name))
                  {
                     // "title" is an object, and only the value of its first member is used,
                     // whatever its key; the remaining members are read and dropped. For example,
                     // {"eng":"News","ger":"Nachrichten"} gives the title "News", and an empty
                     // object leaves the title unset.
                     reader.beginObject();
                     if (reader.hasNext() && JsonToken.NAME.equals(reader.peek()))
                     {
                        reader.nextName();
                        movie.setTitle(readStringValue(reader));

                        while (reader.hasNext() && JsonToken.NAME.equals(reader.peek()))
                        {
                           reader.nextName();
                           readStringValue(reader);
                        }
                     }
                     reader.endObject();

                  } else if ("description".equals(name))
                  {
                     reader.beginObject();
                     if (reader.hasNext() && JsonToken.NAME.equals(reader.peek()))
                     {
                        reader.nextName();
                        // The first member of the "description" object is passed to setEndTime,
                        // and the rest are read and dropped as for "title".
                        movie.setEndTime(readStringValue(reader));

                        while (reader.hasNext() && JsonToken.NAME.equals(reader.peek()))
                        {
                           reader.nextName();
                           readStringValue(reader);
                        }
                     }
                     reader.endObject();
                  } else
                  {
                     reader.skipValue();
                  }
               } catch (Exception e)
               {
                  // there can be errors, but continue creating a movie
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
      return movie;
   }

}
