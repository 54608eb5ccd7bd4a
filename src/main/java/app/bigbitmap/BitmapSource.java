/*
 * Identifies a service; LocalBitmapFetcher looks up its picon by getServiceRef.
 */
package app.bigbitmap;

public interface BitmapSource {
  String getServiceName();
  String getServiceRef();
}
