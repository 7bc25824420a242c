/*
 * Fakes the presence session for tests: connect and stopRCSSession each start a thread that waits
 * about one second and then reports the connection as opened or closed to the listener registered
 * through addAggregatedEventListener. The other calls do nothing or return fixed values. The
 * listener must be registered before connect or stopRCSSession runs its thread, since the threads
 * call mEl without a null check.
 */
package com.dalvato.service.rcs;

import com.dalvato.presence.IConnectionConfiguration;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPException;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic Simple manager implementation for unit tests
 * 
 */
public class TestSimpleManager extends AbstractSimpleManager
{

  private IMPAggregatedEventListener mEl;

  @Override
  public void addAggregatedEventListener(IMPAggregatedEventListener a_El)
  {
    mEl = a_El;
  }

  @Override
  public void discoverPresence(String a_Uri) throws IMPException
  {
  }

  @Override
  public void setSimplePresence(String entity, String overridingWillingness,
			long overridingWillingnessUntil, String statusIconUri,
			String statusIconEtag, String homepage, String note,
			Map<String, String> activities) {
  }

  @Override
  public String talk(String to, String text, String room)
  {
    return "";
  }

  @Override
  public void connect(IConnectionConfiguration conf,
			String username, String privateId, String password, String res,
			String conferenceServer, Map<String, Object> configParameters)
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          // An interrupted sleep is ignored and the event is still sent, only sooner.
          Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }
        mEl.stateChanged(IMPAggregatedEventListener.EventType.CONNECTION_OPENED.intValue(), null, null);
      }
    }.start();
  }

  @Override
  public void stopRCSSession()
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }
        mEl.stateChanged(IMPAggregatedEventListener.EventType.CONNECTION_CLOSED.intValue(), null, null);
      }
    }.start();
  }

  @Override
  public Map<String, Object> getContext()
  {
    // A new one-entry map on each call, so a caller can change it without affecting later calls.
    Map<String, Object> ctx = new HashMap<String, Object>(1);
    ctx.put("lastPublishedSipEtag", "coucou");
    return ctx;
  }

  @Override
  public void setDisplayName(String dname)
  {
  }

  @Override
  public String joinRoom(String id, String nickname, String room, boolean instantMuc, boolean createRoom)
  {
    return null;
  }
}
