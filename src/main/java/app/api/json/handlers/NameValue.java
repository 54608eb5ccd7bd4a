/*
 * Mutable pair of name and value strings with public fields.
 */
package app.api.json.handlers;

public class NameValue {

   public String name;
   public String value;

   public NameValue() {

   }

   public NameValue(String name, String value) {
      this.name = name;
      this.value = value;
   }

}
