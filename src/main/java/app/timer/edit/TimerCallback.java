/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package app.timer.edit;

public interface TimerCallback {
}
