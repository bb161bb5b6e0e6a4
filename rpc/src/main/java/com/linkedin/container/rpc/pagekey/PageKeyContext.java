package com.linkedin.container.rpc.pagekey;

/**
 * Holds the page key of the current context.
 *
 */
public interface PageKeyContext
{
  /**
   * Set the page key for this context.
   *
   * @param pageKey The page key to set
   */
  void setPageKey(String pageKey);

  /**
   * @return The current page key in the context
   */
  String getPageKey();
}
