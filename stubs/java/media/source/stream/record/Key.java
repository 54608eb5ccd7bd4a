// Stand-in for the event-record library's Key (media.source.stream.record): names one value of a
// Record; keys are compared by identity.
package media.source.stream.record;

public final class Key {
}
