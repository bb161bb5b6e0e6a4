/*
 * Stand-in for the container util library's call tracker, which no registry serves. Written from
 * its callers: it counts calls, errors and call durations over a snap interval, and hands the
 * figures of each finished interval to its listeners.
 */
package com.linkedin.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xeril.util.clock.Clock;
import org.xeril.util.clock.Timespan;

public class CallTracker
{
  private static final long ONE_SECOND = 1000L;
  private static final long NO_CALL = Long.MIN_VALUE;

  private final long _snapInterval;
  private final Clock _clock;
  private final List<CallTrackerListener> _listeners = new CopyOnWriteArrayList<CallTrackerListener>();

  private long _intervalStart;
  private long _callCount;
  private long _errorCount;
  private long _durationCount;
  private double _durationSum;
  private double _durationSquareSum;
  private long _lastStartTime;
  private final Deque<Long> _recentStartTimes = new ArrayDeque<Long>();
  private CallTrackerStats _stats;

  public CallTracker(Timespan snapInterval, Clock clock)
  {
    _snapInterval = snapInterval.getDurationInMilliseconds();
    _clock = clock;
    clear();
  }

  public void addListener(CallTrackerListener listener)
  {
    _listeners.add(listener);
  }

  public CallCompletion startCall()
  {
    final long startTime;
    synchronized (this)
    {
      startTime = _clock.currentTimeMillis();
      _callCount++;
      _lastStartTime = startTime;
      _recentStartTimes.addLast(startTime);
      dropStartsBefore(startTime - ONE_SECOND);
    }
    return new CallCompletion()
    {
      private boolean _ended;

      public void endCall()
      {
        end(false);
      }

      public void endCallWithError()
      {
        end(true);
      }

      private void end(boolean error)
      {
        synchronized (CallTracker.this)
        {
          if (_ended)
          {
            return;
          }
          _ended = true;
          if (error)
          {
            _errorCount++;
          }
          else
          {
            double duration = _clock.currentTimeMillis() - startTime;
            _durationCount++;
            _durationSum += duration;
            _durationSquareSum += duration * duration;
          }
        }
      }
    };
  }

  /**
   * The stats of the last finished interval; an interval that has run out is closed first.
   */
  public CallTrackerStats getStats()
  {
    CallTrackerStats stats;
    boolean snapped;
    synchronized (this)
    {
      snapped = snapIfDue();
      stats = _stats;
    }
    if (snapped)
    {
      notifyListeners(new CallTrackerListener.SnapEvent(stats, false));
    }
    return stats;
  }

  public void reset()
  {
    CallTrackerStats stats;
    synchronized (this)
    {
      clear();
      stats = _stats;
    }
    notifyListeners(new CallTrackerListener.SnapEvent(stats, true));
  }

  private void clear()
  {
    _stats = new ImmutableCallTrackerStats();
    _lastStartTime = NO_CALL;
    _recentStartTimes.clear();
    startInterval();
  }

  private void startInterval()
  {
    _intervalStart = _clock.currentTimeMillis();
    _callCount = 0;
    _errorCount = 0;
    _durationCount = 0;
    _durationSum = 0;
    _durationSquareSum = 0;
  }

  /**
   * Closes the interval if it has run out, and tells whether it did.
   */
  private boolean snapIfDue()
  {
    long now = _clock.currentTimeMillis();
    if (now - _intervalStart < _snapInterval)
    {
      return false;
    }
    dropStartsBefore(now - ONE_SECOND);
    double average = (_durationCount == 0) ? 0 : _durationSum / _durationCount;
    double variance = (_durationCount == 0) ? 0 : _durationSquareSum / _durationCount - average * average;
    _stats = new ImmutableCallTrackerStats(_callCount, _errorCount, average, Math.sqrt(Math.max(variance, 0)),
                                           _recentStartTimes.size(), (_lastStartTime == NO_CALL) ? 0 : now - _lastStartTime);
    startInterval();
    return true;
  }

  private void dropStartsBefore(long time)
  {
    while (!_recentStartTimes.isEmpty() && _recentStartTimes.peekFirst() < time)
    {
      _recentStartTimes.removeFirst();
    }
  }

  private void notifyListeners(CallTrackerListener.SnapEvent event)
  {
    for (CallTrackerListener listener : _listeners)
    {
      listener.onSnap(event);
    }
  }
}
