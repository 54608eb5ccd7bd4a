/*
 * Turns a movie list object into EpgEvents. Each element of "movies" is read by parseMovie, and
 * "directory" is kept on the parser and copied into every event's location once the object is
 * done. The directory and hasDirectory fields stay on the instance after parse returns. Failures
 * are logged, and the events read so far are still returned.
 */
package f.a.a.h3.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.data.EpgEvent;
import app.data.Program;
import app.enigma2.AppSettings;
import app.util.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MovieListParser extends BaseJsonParser {
	/**
	 * Left as it was when the input has no "directory" name; on a fresh parser that means every
	 * event gets a null location.
	 */
	public String directory;
	public boolean hasDirectory = false;

	@Override
	public List<?> parse(JsonReader reader) {
		List<EpgEvent> epgEvents = new ArrayList<EpgEvent>();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (JsonToken.NAME.equals(reader.peek())) {
					String name = reader.nextName();
					if ("movies".equals(name)) {
						try {
							reader.beginArray();
							while (reader.hasNext()) {
								EpgEvent movie = parseMovie(reader);
								epgEvents.add(movie);
							}
							reader.endArray();
						} catch (Exception ex) {
							// If reading a movie fails, the movies added before the failure stay
							// in the list.
							reader.skipValue();
						}
					} else if ("directory".equals(name)) {
						directory = readStringValue(reader);
						hasDirectory = true;
					} else {
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (Exception ex) {
			AppSettings.logError("JSON Exception Complete ", ex);
		}
		// The directory may follow the movies, so it is applied once the whole object has been read
		for (EpgEvent event : epgEvents) {
			event.location = directory;
		}
		return epgEvents;
	}

	/**
	 * Consumes one movie object and copies its known keys into an EpgEvent; the reader must sit on
	 * that object's opening brace.
	 */
	public EpgEvent parseMovie(JsonReader reader) throws IOException {
		String name;
		EpgEvent movie = new EpgEvent();
		reader.beginObject();
		try {
			while (reader.hasNext()) {
				if (JsonToken.NAME.equals(reader.peek())) {
					name = reader.nextName();
					try {
						if ("eventname".equals(name)) {
							movie.setTitle(readStringValue(reader));
						} else if ("serviceref".equals(name)) {
							movie.serviceRef = readStringValue(reader);
						} else if ("servicename".equals(name)) {
							movie.setSubtitle(readStringValue(reader));
						} else if ("description".equals(name)) {
							movie.setEndTime(readStringValue(reader));
						} else if ("descriptionExtended".equals(name)) {
							// Only this field is HTML-unescaped; the others keep the raw text.
							movie.description = Program.unescapeHtml(readStringValue(reader));
						} else if ("recordingtime".equals(name)) {
							movie.startTimestamp = readStringValue(reader);
						} else if ("length".equals(name)) {
							movie.durationText = readStringValue(reader);
						} else if ("filename".equals(name)) {
							movie.fileName = readStringValue(reader);
						} else if ("tags".equals(name)) {
							movie.tags = readStringValue(reader);
						} else if ("filesize".equals(name)) {
							movie.fileSize = readStringValue(reader);
						} else if ("lastseen".equals(name)) {
							movie.ratingText = readStringValue(reader);
						} else {
							reader.skipValue();
						}
					} catch (Exception ex) {
						// A field whose read throws is logged with its name, then skipValue is
						// called so the loop can go on.
						AppSettings.log("JSON Exception: " + name + " " + ex.getMessage(), false, false, false);
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}
			}
		} catch (Exception ex) {
			MessageUtils.appendExceptionAndReport(ex, MessageUtils.startBuilder("JSON Exception HasNext: "), false, false, false);
		}
		// endObject sits outside the try, so if the loop stopped before the closing brace, the
		// exception reaches the array loop in parse.
		reader.endObject();
		return movie;
	}
}
