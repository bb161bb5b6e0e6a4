/*
 * Stand-in for the container util library's tracker listener, which no registry serves.
 */
package com.linkedin.util;

public interface CallTrackerListener
{
  /**
   * Called when the tracker closes a snap interval, or with isReset() true when it is reset.
   */
  void onSnap(SnapEvent event);

  class SnapEvent
  {
    private final CallTrackerStats _stats;
    private final boolean _reset;

    public SnapEvent(CallTrackerStats stats, boolean reset)
    {
      _stats = stats;
      _reset = reset;
    }

    public CallTrackerStats getStats()
    {
      return _stats;
    }

    public boolean isReset()
    {
      return _reset;
    }
  }
}
