/*
 * Reads a flat object with "message" and "result" into one StateInfo and returns it as a
 * single-element list, even when parsing fails partway.
 */
package f.a.a.h3.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.enigma.parser.StateInfo;
import app.enigma2.AppSettings;

import java.util.Collections;
import java.util.List;

public class MessageResultParser extends BaseJsonParser {
	@Override
	public List<?> parse(JsonReader reader) {
		StateInfo state = new StateInfo();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				// Other names consume only the name; their value then shows up as a non-name
				// token, and the else branch skips it.
				if (JsonToken.NAME.equals(reader.peek())) {
					String name = reader.nextName();
					if ("message".equals(name)) {
						state.stateText = readStringValue(reader);
					} else if ("result".equals(name)) {
						state.setState(readBooleanAsString(reader));
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (Exception ex) {
			AppSettings.log("JSON Exception", false, false, false);
		}
		return Collections.singletonList(state);
	}
}
