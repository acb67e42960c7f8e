/*
 * Rebuilds poll questions from data packets and delivers them to a visible question component,
 * while a watchdog thread reports when packets stop arriving. Each packet is a run of
 * length-prefixed UTF strings of the form key: value; renderData splits them and applyField turns
 * each into a QuestionAdapter setting or a Response field, starting from a fresh question per
 * packet. The first packet after start or after an idle report fires controller event 10; the
 * watchdog fires event 11 once 300 ticks of 200 ms pass with no packet. startStream starts the
 * watchdog and clearStreams stops it.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.questionanswer.Response;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Render a stream of poll questions. */
public class QuestionStreamRenderer extends StreamRenderer implements Runnable {
  private StreamQuestionComponent visibleComponent = null;
  private MediaControllerEventReceiver controller = null;
  private Thread watchdog = null;
  private boolean running = false;

  private QuestionAdapter question = null;
  private Hashtable responses = null;
  private int idleTicks = 0;
  /**
   * Starts true so the first packet fires event 10; the watchdog fires 11 only after a packet has
   * cleared it, so 10 and 11 alternate.
   */
  private boolean eventPending = true;

  private int sequence = 0;
  private int pendingIndex = 0;

  private static final int IDLE_LIMIT = 300;
  private static final int WATCHDOG_SLEEP_MS = 200;
  private static final int ACTIVE_FLAG = 0x01;

  private static Diagnostic log = Diagnostic.getDiagnostic(QuestionStreamRenderer.class.getName());

  /** Apply a single field to the current renderer state. */
  public void applyField(String k, String v) {
    // Created on any field, so a packet with only unrecognized keys still yields an empty
    // question.
    if (null == question) {
      SharedObjectProperties props = new SharedObjectProperties();
      question = new QuestionAdapter(props);
    }

    //  notify the QuestionAdapter
    if (0 == k.compareTo("SetId")) {
      // A value that is not an integer throws NumberFormatException out of this method and out of
      // renderData, which catches only IOException.
      int i = (new Integer(v)).intValue();
      question.setSetId(i);
    } else if (0 == k.compareTo("SetName")) {
    } else if (0 == k.compareTo("QuestionId")) {
      int i = new Integer(v).intValue();
      question.setQuestionId(i);
    } else if (0 == k.compareTo("QuestionType")) {
      int i = new Integer(v).intValue();
      question.setQuestionType(i);
    } else if (0 == k.compareTo("QuestionText")) {
      question.setText(v);
    } else if (0 == k.compareTo("UserCount")) {
      int i = new Integer(v).intValue();
      question.setUserCount(i);
    } else if (0 == k.compareTo("QuestionState")) {
      int i = new Integer(v).intValue();
      question.setQuestionState(i);
    } else if (0 == k.compareTo("AnswerCount")) {
      int i = new Integer(v).intValue();
      question.setAnswerCount(i);
    } else if (0 == k.compareTo("IsSummaryPosted")) {
      if (0 == v.compareTo("true")) {
        question.markSummaryPosted();
      }
    } else {
      int klen = k.length();

      // response keys have the form <field>_<response id>
      int sep = k.indexOf('_', 0);

      // E.g. RspText_3 sets the text of response "3"; every key sharing the id after the first
      // underscore fills the same Response, created on first sight.
      if (-1 != sep) {
        try {
          String rstr = k.substring(0,sep);
          String qids = k.substring(sep+1,klen);
          Response response = null;

          if (null == responses)
            responses = new Hashtable();

          if (responses.containsKey(qids))
            response = (Response)responses.get(qids);
          else {
            response = new Response();
            responses.put(qids,response);
          }

          if (0 == rstr.compareTo("RspText")) {
            response.setText(v);
          } else if (0 == rstr.compareTo("RspIsCorrect")) {
            if (0 == v.compareTo("true"))
              response.setCorrect(true);
            else
              response.setCorrect(false);
          } else if (0 == rstr.compareTo("RspAnswerCount")) {
            response.setVoteCount((new Integer(v)).intValue());
          } else {
            // FAIL - string is not supported... ignored
            log.info("(QSR) unsupported Q key response string  r:[" + rstr + "]");
          }
        } catch (Exception e) {
          // Any exception in this branch, such as a non-numeric vote count, is logged and the
          // field skipped.
          log.info("(QSR) conversion/parsing exception");
        }
      } else {
        log.info("(QSR) unsupported Q key string  k:[" + k + "]");
      }
    }
  }

  public void run() {
    try {
      while(running) {
        Thread.sleep(WATCHDOG_SLEEP_MS);

        // Re-checked after the sleep so a stop during it fires no event.
        if (! running) {
          return;
        }

        // 300 ticks of 200 ms is about 60 seconds; renderData sets idleTicks back to 0 on every
        // packet.
        if (false == eventPending && idleTicks >= IDLE_LIMIT) {
          eventPending = true;
          MediaControllerEvent eventObj = new MediaControllerEvent(11, controller);
          controller.onControllerEvent(eventObj);
          eventObj = null;
        }
        idleTicks++;
      }
    } catch (InterruptedException e) {}
  }

  public void clearStreams() {
    super.clearStreams();
    if (null != visibleComponent) {
      visibleComponent.shutdown();
      visibleComponent = null;
    }

    // Clearing running lets the watchdog leave within one 200 ms sleep; join then waits for it.
    if (watchdog != null) {
      try {
        running = false;
        watchdog.join();
        watchdog = null;
      } catch (InterruptedException e) {}
    }
  }

  public void setVisibleComponent(Component component) {
    // A component of another type throws ClassCastException; null is accepted and only logged.
    visibleComponent = (StreamQuestionComponent)component;

    if (null == visibleComponent) {
      log.debug("(QSR) setVisibleComponent - SQC is null");
    }
  }

  /** Parse a packet of question fields and pass the question to the visible component. */
  protected synchronized void renderData(byte type, boolean last, Long timestamp, int sequence,
                            long delta, byte[] data, int offset, int length) {
    if (true == super.enabled)
      return;

    // The expected number wraps from 65535 to 0; a gap is reported unless the stored number is 0,
    // and diff may be negative, e.g. expecting 10 and receiving 7 gives -3.
    int expectedSeq = this.sequence + 1;
    if (65536 == expectedSeq)
      expectedSeq = 0;

    if (sequence != expectedSeq && 0 != this.sequence) {
      int diff = sequence-expectedSeq;

      log.info("--------------------<SEQ # ERROR>--------------------");
      log.info(" expecting:" + expectedSeq + " received:" + sequence + " -- delta:" + diff);

      if (null != visibleComponent)
        visibleComponent.notifyDataLoss(diff);
    }

    this.sequence = sequence;

    // Each packet describes a whole question, so the previous packet's state is dropped.
    question = null;
    responses = null;

    try {
      int fldptr = offset;
      while (fldptr + 2 <= offset + length) {
        // get the length of the field string
        int strlen = ((data[fldptr] << 8) & 0xff00) + (data[fldptr+1] & 0x00ff);

        if (fldptr + 2 + strlen > offset + length) {
          log.info("(QSR) field length exceeds packet length...");
          break;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data,fldptr,strlen+2);
        DataInputStream dataStream = new DataInputStream(byteStream);
        String fstring = dataStream.readUTF();
        fldptr += strlen + 2;

        // field string has the form <key>: <value>

        int sep = fstring.indexOf(':',0);

        if (-1 == sep)
        {
          log.info("(QSR) separation token not found...");
          break;
        }

        String fk, fl;

        // Get the field key
        try {
          fk = fstring.substring(0,sep);
        } catch (Exception e) {
          log.info("(QSR) A substring exception...");
          break;
        }

        // Get the field value
        try {
          // sep+2 skips the colon and one following character, so "SetId: 7" gives key SetId and
          // value 7; a string ending at the colon throws here and stops parsing.
          fl = fstring.substring(sep+2,fstring.length());
        } catch (Exception e) {
          log.info("(QSR) B substring exception...");
          break;
        }

        applyField(fk,fl);
      } // while

    } catch (IOException e) {
      log.info("(QSR) Error: " + e.getMessage());
    }

    // Every packet counts as activity for the watchdog, even one whose parsing stopped early.
    idleTicks = 0;
    if (true == eventPending) {
      eventPending = false;
      MediaControllerEvent eventObj = new MediaControllerEvent(10, controller);
      controller.onControllerEvent(eventObj);
      eventObj = null;
    }

    if (null != visibleComponent && null != question) {
      // add all the responses to the question
      if (null != responses) {
        Vector initOrderedResponses = new Vector();
        Response current = null;
        Enumeration e = responses.elements();

        // reverse the enumeration order
        while (e.hasMoreElements()) {
          // Inserting at index 0 reverses the Hashtable's enumeration order before the responses
          // are added.
          initOrderedResponses.insertElementAt(e.nextElement(),0);
        }

        for (int i = 0; i < initOrderedResponses.size(); i++) {
          current = (Response)initOrderedResponses.elementAt(i);
          question.addResponse(current);
        }
      }

      visibleComponent.notifyQuestion(question);

      if (responses != null) {
        responses.clear();
      }
    } else {
      log.info("(QSR) object is null... not sending");
    }
  }

  public void startStream(int streamId) {
    // Later calls reconfigure but reuse the running watchdog.
    super.configure(streamId, 200, 1);

    if (null == watchdog) {
      running = true;
      watchdog = new Thread(this);
      watchdog.setName("QuestionStreamRenderer - Stream Watchdog");
      watchdog.start();
    }
  }

  public QuestionStreamRenderer(MediaControllerEventReceiver controller) {
    this.controller = controller;
  }
}
