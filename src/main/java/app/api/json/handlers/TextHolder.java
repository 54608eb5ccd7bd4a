/*
 * Mutable holder for one public text string.
 */
package app.api.json.handlers;

public class TextHolder {

   public String text;
}
