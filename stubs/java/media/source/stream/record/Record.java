// Stand-in for the event-record library's Record (media.source.stream.record): the values an event
// carries, by Key, collected by a Builder.
package media.source.stream.record;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Record {
    private final Map<Key, String> values;

    private Record(Map<Key, String> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public String get(Key key) {
        return values.get(key);
    }

    public static final class Builder {
        private final Map<Key, String> values = new HashMap<>();

        public Builder put(Key key, String value) {
            values.put(key, value);
            return this;
        }

        public Record build() {
            return new Record(values);
        }
    }
}
