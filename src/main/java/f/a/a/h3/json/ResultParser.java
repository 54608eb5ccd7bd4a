/*
 * Reads an object whose "Result" array holds a boolean-like state followed by a text into one
 * StateInfo, returned as a single-element list; values under other names are skipped.
 */
package f.a.a.h3.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.enigma.parser.StateInfo;
import app.util.MessageUtils;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class ResultParser extends BaseJsonParser {
	@Override
	public List<?> parse(JsonReader reader) {
		StateInfo state = new StateInfo();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (JsonToken.NAME.equals(reader.peek())) {
					String name = reader.nextName();
					if ("Result".equals(name)) {
						try {
							reader.beginArray();
							// Each pass reads one pair and overwrites the last, so [true, "ok",
							// false, "no"] leaves state "False" and text "no".
							while (reader.hasNext()) {
								state.setState(readBooleanAsString(reader));
								state.stateText = readStringValue(reader);
							}
							reader.endArray();
						} catch (Exception ex) {
							reader.skipValue();
						}
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (Exception ex) {
			MessageUtils.appendExceptionAndReport(ex, MessageUtils.startBuilder("JSON Exception:"), false, false, false);
		}
		return Collections.singletonList(state);
	}
}
