/*
 * An ArrayList that copies a parsed list and carries a total, which the handlers set to -1 when
 * they read none.
 */
package app.api.json.handlers;

import java.util.ArrayList;
import java.util.List;

public class PagedList extends ArrayList
{
   public int total;

   public PagedList(List<?> list, int total)
   {
      addAll(list);
      this.total = total;
   }

   @Override
   public Object get(int i)
   {
      Object result = super.get(i);
      return result;
   }

}
