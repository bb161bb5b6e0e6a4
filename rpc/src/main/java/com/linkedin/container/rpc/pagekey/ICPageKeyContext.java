/*
 * Stores a page key as a one-way value under IC_KEY in the IC that the finder reports as current
 * at each call, so reads and writes always act on that IC and no key is held by this object. The
 * nested Config lets the finder be injected through ICFinderAware, and its getter fails through
 * getRequired when no finder was set.
 */
package com.linkedin.container.rpc.pagekey;

import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.api.ICFinderAware;

import static org.xeril.util.config.ConfigHelper.getRequired;

/**
 * This class is a PageKeyContext backed by an IC.
 * Currently it's stored in a "one-way" variable.
 */
public class ICPageKeyContext implements PageKeyContext
{
   public static final String IC_KEY = "rpc.pageKey";

   private final ICFinder _icFinder;

   @SuppressWarnings("unused")
   public ICPageKeyContext(Config config)
   {
      this(config.getIcFinder());
   }

   public ICPageKeyContext(ICFinder icFinder)
   {
      _icFinder = icFinder;
   }

   // From PageKeyContext
   @Override
   public void setPageKey(String key)
   {
      // A null key clears the entry instead of storing null.
      if (key != null)
      {
         _icFinder.findCurrent().setOneWayValue(IC_KEY, key);
      }
      else
      {
         _icFinder.findCurrent().clearOneWayValue(IC_KEY);
      }
   }

   // From PageKeyContext
   @Override
   public String getPageKey()
   {
      return _icFinder.findCurrent().getOneWayValue(IC_KEY);
   }

   public static class Config implements ICFinderAware
   {
      private ICFinder _icFinder;

      public ICFinder getIcFinder()
      {
         return getRequired(_icFinder);
      }

      public void setIcFinder(ICFinder icFinder)
      {
         _icFinder = icFinder;
      }
   }
}
