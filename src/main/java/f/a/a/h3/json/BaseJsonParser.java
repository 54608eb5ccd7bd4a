/*
 * Base for streaming parsers over Android's JsonReader. Its helpers read the next value whatever
 * its token type and return it as a string, so subclasses can walk an object name by name and pass
 * each value to a model field or setter. Each subclass implements parse to consume the reader and
 * return a list.
 */
package f.a.a.h3.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.data.Observer;
import app.enigma2.AppSettings;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class BaseJsonParser implements Observer {

	// Values may come as boolean, number or string; anything else is read as "False"
	public String readBooleanAsString(JsonReader reader) throws IOException {
		String value = "False";
		if (JsonToken.BOOLEAN.equals(reader.peek())) {
			Boolean b = reader.nextBoolean();
			if (b) {
				value = "True";
			}
		} else if (JsonToken.NUMBER.equals(reader.peek())) {
			// nextInt makes only the number 1 count as true: 0 or 2 give "False", and a fraction
			// such as 1.5 throws.
			Integer b = reader.nextInt();
			if (b == 1) {
				value = "True";
			}
		} else if (JsonToken.STRING.equals(reader.peek())) {
			// Strings pass through unchanged, so "true" or "1" is returned as it is.
			value = reader.nextString();
		} else {
			reader.skipValue();
		}
		return value;
	}

	public String readStringValue(JsonReader reader) throws IOException {
		String value = "";
		if (JsonToken.STRING.equals(reader.peek())) {
			value = AppSettings.stripControlChars(reader.nextString());
		} else if (JsonToken.NUMBER.equals(reader.peek())) {
			value = AppSettings.stripControlChars(String.valueOf(reader.nextString()));
		} else if (JsonToken.NULL.equals(reader.peek())) {
			reader.skipValue();
		} else if (JsonToken.NAME.equals(reader.peek())) {
			value = AppSettings.stripControlChars(reader.nextName());
		} else if (JsonToken.BOOLEAN.equals(reader.peek())) {
			boolean b = reader.nextBoolean();
			// Booleans become lowercase "true" or "false" here, unlike the capitalised form that
			// readBooleanAsString returns.
			value = Boolean.valueOf(b).toString();
		} else {
			AppSettings.log("Unknown JSON type " + reader.peek(), false, false, false);
			reader.skipValue();
		}
		return value;
	}

	// Removes escaped quotes and literal "\n" sequences
	public String readCleanString(JsonReader reader) throws IOException {
		String tagString = readStringValue(reader);
		return (tagString == null ? "" : tagString).replace("\\\"", "\"").replace("\\n", "");
	}

	public abstract List<?> parse(JsonReader reader);
}
