package com.pelrara.sametime.placessa;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.comparch.STSession;

/**
 * An activity of a place that this server application provides: the place asked for it over
 * its channel, and the application accepts or declines it through the ActivityService.
 */
public class MyActivity extends Activity {

  private Channel m_channel;

  MyActivity(STSession session, Place place, Integer memberId, int activityType, byte[] status, Channel channel) {
    // Activity gets null and true here; the channel the place asked over is kept only in this
    // subclass.
    super(session, place, memberId, activityType, status, null, true);
    m_channel = channel;
  }

  Channel getChannel() {
    return m_channel;
  }

  /**
   * Writes the inherited m_adder field; callable only from this package.
   */
  void setAdder(PlaceMember adder) {
    m_adder = adder;
  }
}
