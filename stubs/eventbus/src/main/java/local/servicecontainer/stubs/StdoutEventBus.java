/*
 * Stand-in for the event bus service, which carries events to other services and is not part of
 * this library. It writes each event it is sent as one JSON line to standard output.
 */
package local.servicecontainer.stubs;

import com.linkedin.container.eventbus.api.Event;
import com.linkedin.container.eventbus.api.EventBus;

import java.util.List;

import org.json.JSONObject;

public class StdoutEventBus implements EventBus
{
  public void sendEvent(Event event)
  {
    System.out.println(new JSONObject(event));
  }

  public void sendEvents(List<Event> events)
  {
    for (Event event : events)
    {
      sendEvent(event);
    }
  }
}
