package app.data;

/**
 * The receiver's tuner state, sent as the value of the TUNER_INFO event. Nothing reads its
 * content yet.
 */
public class TunerInfo {
}
