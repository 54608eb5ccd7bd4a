// Stand-in for the event-record library's DeliveryCallback (media.source.stream.delivery): takes a
// built Record.
package media.source.stream.delivery;

import media.source.stream.record.Record;

public interface DeliveryCallback {
    void deliver(Record record);
}
