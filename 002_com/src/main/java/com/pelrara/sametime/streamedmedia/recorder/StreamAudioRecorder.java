/*
 * Captures audio from a native device, packetizes it as G.711 or G.723.1 RTP, optionally encrypts
 * each packet, and pushes it to an RTP sink from a dedicated worker thread. openRecorder opens a
 * device, builds the packetizer, starts the VU and statistics timers and launches the worker;
 * closeRecorder stops the worker, stops the timers and closes the device. The worker, pauseStream
 * and resumeStream coordinate through the lock object and the paused, shutdown and resync flags.
 * actionPerformed serves both timers, and state changes, pauses, gain and voice activity reach
 * listeners through snapshot copies of the listener vectors.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.RtpPacket;
import com.pelrara.sametime.streamedmedia.RecorderSinkListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.TimerManager;
import com.pelrara.sametime.util.VmPrivilegeSupport;

public class StreamAudioRecorder
  implements Runnable, java.awt.event.ActionListener, AudioController
{ public void run()
  { com.pelrara.sametime.streamedmedia.event.AudioControllerEvent audio_controller_event = null;
    // run is the worker loop started by openRecorder; the two voice events are built once and
    // reused for every voice transition.
    com.pelrara.sametime.streamedmedia.event.AudioControllerEvent voice_activation_event =
        new com.pelrara.sametime.streamedmedia.event.AudioControllerEvent(ACE_VOICE_ACTIVATION_DETECTED, this);
    com.pelrara.sametime.streamedmedia.event.AudioControllerEvent voice_deactivation_event =
        new com.pelrara.sametime.streamedmedia.event.AudioControllerEvent(ACE_VOICE_DEACTIVATION_DETECTED, this);
    // When netscapeDetected is set, privileges are enabled reflectively for this thread; any
    // failure is only printed and the loop still runs.
    if (com.pelrara.sametime.util.VmPrivilegeSupport.netscapeDetected)
    try
    { com.pelrara.sametime.util.VmPrivilegeSupport.enablePrivilegeMethod.
      invoke(com.pelrara.sametime.util.VmPrivilegeSupport.privilegeManagerClass,
             com.pelrara.sametime.util.VmPrivilegeSupport.capabilityArgs);
    }
    catch(Exception ex)
    { System.out.println("30Capabilities exception caught " + ex);
    }
    // Appends the native thread ID to the thread name so log lines can be matched to the native
    // thread.
    Thread.currentThread().setName(Thread.currentThread().getName() + " : " + NativeRuntime.getMyThreadID());
    log.trace("run(): " + thread.getName() + " has started");
    // The worker holds lock for the whole loop and releases it only inside lock.wait() or on exit,
    // so code that synchronizes on lock blocks until the worker is paused-waiting or gone.
    synchronized (lock)
    { while (!shutdown)
      { if (paused)
        { try
          { lock.wait();
            // Waking from a pause leaves a gap in the audio, so the next read is asked to resync;
            // if closeRecorder caused the wake-up, the loop ends without reading.
            if (!shutdown)
            { resync = true;
            } else
            { break;
            }
          }
          catch (InterruptedException e)
          { log.info("run(): Exception: " + e);
          }
        }
        try
        { RtpPacket rtp_packet;
          // resync is passed once and then cleared, and a successful read also resets the failure
          // count used by the StreamedMediaException handler.
          rtp_packet = packetizer.readPacket(resync);
          resync = false;
          resyncCount = 0;
          // Packets with an empty payload are not sent, but the voice check below still runs;
          // vuLevel keeps the highest peak seen since the VU timer last reset it.
          if (rtp_packet.getPayloadLength() != 0)
          { if (cipher != null)
            { rtp_packet = encryptPacket(rtp_packet);
            }
            rtpSink.onData(rtp_packet.getBuffer(), rtp_packet.getLength());
            if (vuLevel < silenceDetector.getVuPeak())
            { vuLevel = silenceDetector.getVuPeak();
            }
          }
          // Only a change between voice and silence produces an event; for example, with silent
          // false and no voice detected, one deactivation event is sent and silent becomes true,
          // and later silent iterations hit continue.
          if (!silent && !silenceDetector.isVoiceDetected())
          { audio_controller_event = voice_deactivation_event;
            silent = true;
          } else
          if (silent && silenceDetector.isVoiceDetected())
          { audio_controller_event = voice_activation_event;
            silent = false;
          } else
          { continue;
          }
          deliverAudioEvent(audio_controller_event);
        }
        catch (com.pelrara.sametime.streamedmedia.StreamedMediaException ex)
        { if (resyncCount++ > MAX_RESYNCS)
          { log.trace("run(): Exception: " + ex);
            log.trace("run(): Shutting down audio recorder to catch exception");
            shutdown = true;
          } else
          { log.trace("run(): Audio Recorder StreamedMediaException received: resyncing!!!!!!");
            resync = true;
          }
        }
        catch (Exception e)
        { e.printStackTrace();
          log.info("run(): Exception" + e);
          log.info("run(): Shutting down audio recorder to catch exception");
          shutdown = true;
          state = STATE_ERROR;
          com.pelrara.sametime.streamedmedia.event.MediaControllerEvent state_event =
              new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STATE_CHANGE, this);
          state_event.setComponentState(state);
          deliverMediaEvent(state_event);
        }
      }
    }
    log.trace("run(): " + thread.getName() + " has exited");
  }

  /**
   * Returns the compressor instance number from audioDevice.open, with 0 meaning nothing opened,
   * and sets selectedDevice only on success. A null device list or any exception gives 0.
   */
  private int openDevice()
  {  int instance_count;

     instance_count=0;
     try
     { if(devices!=null)
       {  for(int index1=0; index1<devices.length; index1++)
          { if(devices[index1].isPreferredDevice())
            { instance_count=(audioDevice.open(devices[index1]));
              if(instance_count != 0)
              { selectedDevice=devices[index1];
              }
              // The loop stops at the first preferred device whether or not it opened, so at most
              // one preferred device is tried.
              break;
            }
          }
          // Fallback: each non-preferred device is tried in list order until one opens; for
          // devices [A, B preferred, C] with B failing, A and then C are tried.
          if(instance_count == 0)
          { for(int index=0; index<devices.length; index++)
            { if(!devices[index].isPreferredDevice())
              { instance_count=(audioDevice.open(devices[index]));
                if(instance_count != 0)
                { selectedDevice=devices[index];
                  break;
                }
              }
            }
          }
       }
     }
     catch(Exception e)
     { e.printStackTrace();
     }
     return instance_count;
  }
  
    /**
     * Builds a new packet rather than changing the input: the 12-byte RTP header copied unchanged,
     * then the cipher's current 8-byte IV, then the encrypted payload. A 172-byte packet has a
     * 160-byte payload; if transform returns 168 bytes, the result is 12 + 8 + 168 = 188 bytes.
     */
    RtpPacket encryptPacket(RtpPacket aRtpPacket)
    { RtpPacket encrypted_packet = null;
      byte[] source_payload = null;
      byte[] dest_payload = null;
      // The IV is copied before transform runs, so the packet carries the IV the cipher held when
      // this packet's encryption began.
      byte[] iv = new byte[8];
      int packetLength = 0;
      int payloadLength = 0;

      payloadLength = aRtpPacket.getLength() - 12;
      source_payload = new byte[payloadLength];      
      // copy the iv into a new buffer
      System.arraycopy(cipher.getIv(),0,iv,0,8);
      // copy the payload into a new buffer
      System.arraycopy(aRtpPacket.getBuffer(), 12, source_payload, 0, payloadLength);
      source_payload = cipher.transform(source_payload);
      packetLength = source_payload.length + 12 + iv.length;
      dest_payload = new byte[packetLength];
      encrypted_packet = new RtpPacket(dest_payload);      
      encrypted_packet.setLength(packetLength);
      // copy the RTP header into the new packet
      System.arraycopy(aRtpPacket.getBuffer(), 0, dest_payload, 0, 12);
      // copy the iv into the new packet
      System.arraycopy(iv, 0, dest_payload, 12, iv.length);
      // copy the encrypted payload into the new packet
      System.arraycopy(source_payload, 0, dest_payload, 12+iv.length, source_payload.length);
      return encrypted_packet;
    }


  /**
   * Both timers use this object as their listener, so the event source decides the action: vuTimer
   * sends a VU level, and any other source sends final statistics.
   */
  public void actionPerformed(java.awt.event.ActionEvent event)
  { if(VmPrivilegeSupport.netscapeDetected)
    { try
      {  VmPrivilegeSupport.enablePrivilegeMethod.
                      invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
      }
      catch(Exception ex)
      {  System.out.println("30Capabilities exception caught " + ex);
      }
    }
    // A paused or VU-disabled recorder reports 0, and vuLevel is cleared on every tick so each
    // report is the peak over one interval; vuEvent is one reused object.
    if (vuTimer == event.getSource())
    { if (!paused && vuEnabled)
       vuEvent.setVUValue(vuLevel);
      else
       vuEvent.setVUValue(0);
      vuLevel = 0;
      deliverAudioEvent(vuEvent);
    } else
      try
      { if (packetSink != null)
        { RtpStatistics stats = packetizer.getFinalStatistics();
          packetSink.onData(stats.getBuffer(), stats.getLength());
        }
      }
      catch(Exception e)
      { e.printStackTrace();
      }
  }

  private static Diagnostic log = null;

  static
  { log = Diagnostic.getDiagnostic("STAudioRecorder");
    log.setEnabledIfUnfiltered(true);
  }

        /**
         * Starts in STATE_VIRGIN with resync set so the first read resyncs, and queries the device
         * list once here. vuUpdateRate keeps its default 0, so the VU timer does not run until a
         * nonzero rate is set.
         */
        public StreamAudioRecorder(NativeAudioDevice aAudioDevice, TimerManager timerManager)
    { state = STATE_VIRGIN;
        audioListeners = new java.util.Vector();
        mediaListeners = new java.util.Vector();
        lock = new Object();
        resync = true;
        vuEnabled = true;
        packetizerType = 1;
        devices=null;        
        vuEvent=new com.pelrara.sametime.streamedmedia.event.AudioControllerEvent(ACE_VU_LEVEL,this);
        resyncCount=0;
        this.mediaStream = timerManager;
        audioDevice = aAudioDevice;
        // This settings object is also handed to each packetizer, which overwrites its buffer and
        // format, so the silence settings below and the packetizer share one object.
        silenceDetector  = new AudioCompressorSettings();
        devices=(audioDevice.getDeviceInfo());
    }

    /**
     * Forwards to the device only when the device and both device infos are non-null; otherwise
     * the call is ignored.
     */
    public void setEchoCancel(boolean echoCancellationOn, AudioDeviceInfo audioInDevice, AudioDeviceInfo audioOutDevice)
    {
      if (null != audioDevice && null != audioInDevice && null != audioOutDevice) {
        audioDevice.setEchoCancelState(echoCancellationOn
                                   , audioInDevice
                                       , audioOutDevice);
      }
    }
    
    public void disableVU()
    { vuEnabled = false;
    }
    public void enableVU()
    { vuEnabled = true;
    }


    /**
     * Read only when openRecorder builds a packetizer, so a new value takes effect at the next
     * open.
     */
    public int getFramesPerPacket()
    {
       return framesPerPacket;
    }
    public void setFramesPerPacket(int fpp)
    { log.trace("setFramesPerPacket: " + fpp);
      framesPerPacket = fpp;
    }
  /**
   * The silence, VU-level and gain accessors below delegate to the shared AudioCompressorSettings
   * object.
   */
  public int getSilenceSuppressionSensitivity()
  {   return silenceDetector.getSensitivityFactor();
  }

  public void setSilenceSuppressionSensitivity(int newValue)
  {  silenceDetector.setSensitivityFactor(newValue);
  }

  public boolean isSilenceSuppressed()
  {   return silenceDetector.isSilenceSuppression();
  }

  public void setSilenceSuppressionOff2()
   {
      log.trace("setSilenceSuppressionOff()");
      silenceDetector.setSilenceSuppression(false);
   }

   public void setSilenceSuppressionOn2()
   {
       log.trace("setSilenceSuppressionOn()");
       silenceDetector.setSilenceSuppression(true);
   }

   /**
    * Works only in STATE_OPEN; in the shown code, exception code 0 marks an invalid state and code
    * 1 an invalid argument or format.
    */
   public void showConfigDialog() throws com.pelrara.sametime.streamedmedia.StreamedMediaException
   { if(state==STATE_OPEN)
     { 
        log.trace("showConfigDialog()");
        audioDevice.showAudioConfigDialog(selectedDevice);
     }
     else
     { throw new com.pelrara.sametime.streamedmedia.StreamedMediaException(0);
     }
  }

  /**
   * The listener vector is cloned under its own monitor and delivery happens outside it, so
   * listeners added or removed during delivery do not affect this pass.
   */
  protected void deliverMediaEvent(com.pelrara.sametime.streamedmedia.event.MediaControllerEvent mce)
  {java.util.Vector tmp = null;
   synchronized(mediaListeners)
   { tmp = (java.util.Vector) mediaListeners.clone();
   }
   int end =  tmp.size();
   for(int ii = 0; ii < end; ii++)
   { mce.deliver((com.pelrara.sametime.streamedmedia.event.MediaControllerListener) tmp.elementAt(ii));
   }
  }

  protected void deliverAudioEvent(com.pelrara.sametime.streamedmedia.event.AudioControllerEvent ace)
  {java.util.Vector tmp = null;
   synchronized(audioListeners)
   { tmp = (java.util.Vector) audioListeners.clone();
   }
   final int size =  tmp.size();
   for(int ii = 0; ii < size; ii++)
   { ace.deliver((com.pelrara.sametime.streamedmedia.event.AudioControllerListener) tmp.elementAt(ii));
   }
  }
        public synchronized void removeMediaControllerListener(com.pelrara.sametime.streamedmedia.event.MediaControllerListener mcl)
           { mediaListeners.removeElement(mcl);
           }

       /**
        * A newly added listener immediately gets the current state and then a paused or resumed
        * event, sent only to it.
        */
       public synchronized void addMediaControllerListener(com.pelrara.sametime.streamedmedia.event.MediaControllerListener mcl)
    {com.pelrara.sametime.streamedmedia.event.MediaControllerEvent mce;
     mediaListeners.addElement(mcl);
     mce = new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STATE_CHANGE,this);
     mce.setComponentState(state);
     mce.deliver(mcl);
     if(paused)
     { mce = new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STREAM_PAUSED,this);
     }
     else
     {mce = new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STREAM_RESUMED,this);
     }
     mce.deliver(mcl);
    }

    public synchronized void removeAudioControllerListener(com.pelrara.sametime.streamedmedia.event.AudioControllerListener acl)
           { audioListeners.removeElement(acl);
           }

    public synchronized void addAudioControllerListener(com.pelrara.sametime.streamedmedia.event.AudioControllerListener acl)
           { audioListeners.addElement(acl);
           }

   public int getVUUpdateRate()
   { return vuUpdateRate;
   }

   /**
    * Before the first open vuTimer is null, so the rate is only stored and applied by
    * openRecorder; afterwards the running timer is updated and restarted when not paused and the
    * rate is nonzero.
    */
   public synchronized void setVUUpdateRate(int rate)
   { vuUpdateRate = rate;
     if(vuTimer != null)
     { vuTimer.setInterval(vuUpdateRate);
       if(!paused && vuUpdateRate != 0)
       vuTimer.start();
     }
   }     
     
   public int  getNumberOfVULevels()
    { return silenceDetector.getVuLevels();
    }

    public void setNumberOfVULevels(int newValue)
    { log.trace("setNumberOfVULevels: " +  newValue);
      silenceDetector.setVuLevels(newValue);
    }

    public  double getGain()
    {return silenceDetector.getGain();
    }

    /**
     * The gain is stored first, then audio listeners are told the new value.
     */
    public void setGain(double newValue)
    { silenceDetector.setGain(newValue);
      com.pelrara.sametime.streamedmedia.event.AudioControllerEvent ce
                          = new com.pelrara.sametime.streamedmedia.event.AudioControllerEvent(ACE_GAIN_CHANGE,this);
      ce.setGain(newValue);
      deliverAudioEvent(ce);
    }

    public boolean isStreamPaused()
    {return paused;
    }

    public boolean isMonitorPaused()
    {return false;
    }

    public synchronized void resumeMonitor()
    { return;
    }

    public synchronized void pauseMonitor()
    { return;
    }     
    
    /**
     * Clearing paused and calling notifyAll under lock wakes the worker from lock.wait(); the VU
     * timer restarts only for a nonzero rate.
     */
    public synchronized  void resumeStream()
    {
       if(paused)
       { 
          synchronized(lock)
          { paused=false;
            lock.notifyAll();
            log.trace("resumeStream: Stream is resumed");
          }
          if((vuTimer != null) && (vuUpdateRate != 0))
          {  vuTimer.start();
          }
          if(monitorTimer != null)
          {  monitorTimer.start();
          }
          deliverMediaEvent(new MediaControllerEvent(MCE_STREAM_RESUMED,this));
       }
    }
    
   /**
    * Timers stop before paused is set, so no VU or statistics tick runs while the stream is
    * paused.
    */
   public synchronized void pauseStream()
   {
      if(!paused)
      { if(vuTimer != null)
        { vuTimer.stop();
        }
        if(monitorTimer != null)
        {  monitorTimer.stop();
        }
        paused=true;

        // While the worker runs, entering this block waits until it reaches lock.wait() or exits,
        // since it holds lock otherwise.
        synchronized(lock)
        { log.trace("pauseStream: Stream is paused");
        }
        deliverMediaEvent(new MediaControllerEvent(MCE_STREAM_PAUSED,this));
        // A zero VU level is sent so meters drop at once instead of keeping the last peak.
        vuEvent.setVUValue(0);
        deliverAudioEvent(vuEvent);
      }
   }
    
    
    public synchronized void RAPresumeStream(boolean seek_iframe)
    {}
    public synchronized void RAPpauseStream()
    {}
    public synchronized void RAPflushStream()
    {}       
   
   public int getState()
  { return state;
  }
    
  /**
   * Acts in STATE_OPEN, or in STATE_ERROR while a worker thread exists; a STATE_ERROR with no
   * thread is left as is.
   */
  public synchronized void closeRecorder()
  { if(state==STATE_OPEN || (state==STATE_ERROR && thread!=null))
    { if(thread!=null)
      { log.trace("close: closing audio recorder");
        // shutdown is set before notifyAll so a paused worker breaks out on waking, and join waits
        // for the loop to finish before the device is closed.
        shutdown = true;
        synchronized(lock)
        { lock.notifyAll();
        }
        try
        { thread.join();
        }
        catch(InterruptedException e)
        { log.info("shutdown(): Exception: "+e);
        }
        thread = null;
      } 
      if(vuTimer != null)
      { vuTimer.stop();
      }      
      if(monitorTimer!=null)
      { monitorTimer.stop();
      }
      try
      { audioDevice.close(selectedDevice,silenceDetector.getCompressorInstanceNumber());
      }
      catch(Exception e)
      {  log.info("close: Failed due to exception: " + e);
         e.printStackTrace();
      }
      // The state returns to STATE_VIRGIN even if closing the device failed, so openRecorder can
      // be called again.
      state = STATE_VIRGIN;
      MediaControllerEvent state_event = new MediaControllerEvent(MCE_STATE_CHANGE,this);
      state_event.setComponentState(state);
      deliverMediaEvent(state_event);
     }     
  }

    /**
     * Requires an RTP sink and STATE_VIRGIN, otherwise it only logs. A null audio_device lets
     * openDevice pick one, and the return value is selectedDevice, which stays null if nothing
     * could be chosen.
     */
    public synchronized AudioDeviceInfo openRecorder(AudioDeviceInfo audio_device,
                                                     int compressionFormat,
                                                     int initSeqNo)
    { int compressor_instance;
      compressor_instance = 0;
      if(rtpSink!= null && state==STATE_VIRGIN)
      { try
        { log.trace("open: opening audio recorder");
          packetizerType=compressionFormat;
          selectedDevice=audio_device;
          if(selectedDevice==null)
          {compressor_instance=(openDevice());
          }
          else
          {compressor_instance=(audioDevice.open(selectedDevice));
          }
          // A compressor instance of 0 means the device did not open, and the recorder moves to
          // STATE_ERROR.
          if(compressor_instance!=0)
          { switch(compressionFormat)
            { case RTP_AUDIO_G7231: packetizer=new G7231Packetizer(silenceDetector,audioDevice, selectedDevice, framesPerPacket,initSeqNo);
                                    break;
              case RTP_AUDIO_PCMU_8K: packetizer=new G711Packetizer(silenceDetector,audioDevice, selectedDevice, framesPerPacket,initSeqNo);
                                      break;

              // An unknown format throws code 1, which the catch below turns into STATE_ERROR.
              default: throw new StreamedMediaException(1);
            }
            silenceDetector.setCompressorInstanceNumber(compressor_instance);
            // Both timers are created once and reused across later opens; only their interval and
            // start state are refreshed.
            if(vuTimer==null)
            { vuTimer=new ScheduledTimer(vuUpdateRate, this,this.mediaStream);
              vuTimer.setRecurring(true);
            }
            vuTimer.setInterval(vuUpdateRate);
            if(!paused && vuUpdateRate != 0)
            vuTimer.start();

            if(monitorTimer==null)
            { monitorTimer=new ScheduledTimer(AUDIO_MONITOR_INTERVAL, this,this.mediaStream);
              monitorTimer.setRecurring(true);
            }
            if (!paused)
               monitorTimer.start();
            // shutdown must be cleared before starting the thread, or a worker started after an
            // earlier close would exit at once.
            this.shutdown=false;
            thread=new Thread(this, "STAudioRecorder");
            thread.start();
            thread.setPriority(Thread.MAX_PRIORITY);
            // Starting as not silent means the first silent iteration reports voice deactivation.
            silent = false;
            state=STATE_OPEN;
            com.pelrara.sametime.streamedmedia.event.MediaControllerEvent state_event =
               new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STATE_CHANGE, this);
            state_event.setComponentState(state);
            deliverMediaEvent(state_event);
          }
          else
          { log.info("open failed: Compressor Instance is 0");
            state = STATE_ERROR;
            com.pelrara.sametime.streamedmedia.event.MediaControllerEvent state_event =
               new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STATE_CHANGE, this);
            state_event.setComponentState(state);
            deliverMediaEvent(state_event);
          }
        }
        catch(Exception e)
        { log.info("open: Failed due to exception: " + e);
          state = STATE_ERROR;
          com.pelrara.sametime.streamedmedia.event.MediaControllerEvent state_event =
              new com.pelrara.sametime.streamedmedia.event.MediaControllerEvent(MCE_STATE_CHANGE, this);
          state_event.setComponentState(state);
          deliverMediaEvent(state_event);
        }
      }
      else
      if(rtpSink == null)
      { log.info("open: No RTP stream sink");
      }
      else
      { log.info("open: Failed due to invalid state");
      }
      return selectedDevice;
    }

    /**
     * The key can be set only while the recorder is not open, and each call builds and initializes
     * a new cipher; a null or empty key throws code 1. The transformation name passed is ignored
     * by getInstance.
     */
    public void setEncryptionKey(byte[] aKey) throws StreamedMediaException
    { if(state!=STATE_OPEN)
      { log.trace("setEncryptionKey: setting encryption key");
        if(aKey != null && aKey.length > 0)
        { cipher=MediaCipher.getInstance("RC2/CBC/PKCS5Padding");
          cipher.init(MediaCipher.MODE_ENCRYPT, aKey);
        }
        else
        { throw new StreamedMediaException(1);
        }
      }
      else
      { throw new StreamedMediaException(0);
      }
    }

    /**
     * Each sink setter accepts a new sink when the recorder is paused or not open; an open,
     * running recorder throws code 0.
     */
    public void setConfigSink(PlayerSinkListener aConfigSink) throws StreamedMediaException
    { if(paused || state!=STATE_OPEN)
      { configSink=aConfigSink;
      }
      else
      { throw new StreamedMediaException(0);
      }
    }
    public void setPacketSink(RecorderSinkListener aPacketSink) throws StreamedMediaException
    { if(paused || state!=STATE_OPEN)
      { packetSink=aPacketSink;
      }
      else
      { throw new StreamedMediaException(0);
      }
    }

    public void setRtpSink(RecorderSinkListener aRtpSink) throws StreamedMediaException
    { if(paused || state!=STATE_OPEN)
      { rtpSink=aRtpSink;
      }
      else
      { throw new StreamedMediaException(0);
      }
    }
    
    /**
     * The worker thread, null when none is running.
     */
    private Thread thread;
    /**
     * Set by closeRecorder or by the worker on a fatal error; the worker checks it at the top of
     * each loop and after waking.
     */
    private boolean shutdown;
    private boolean paused;
    private Object lock;
    /**
     * Asks the next readPacket to resync; set at construction, after a pause and after a
     * recoverable read failure.
     */
    private boolean resync;
    private boolean vuEnabled;    
    private RecorderSinkListener rtpSink;
    private RecorderSinkListener packetSink;
    private PlayerSinkListener configSink;
    private RtpPacketizer packetizer;
    private int packetizerType;
    /**
     * Highest VU peak since the last VU timer tick.
     */
    private int vuLevel;
    private MediaCipher cipher;
    private com.pelrara.sametime.streamedmedia.event.AudioControllerEvent vuEvent;        
    private com.pelrara.sametime.streamedmedia.AudioDeviceInfo[] devices;        
    /**
     * Consecutive read failures, compared against MAX_RESYNCS.
     */
    private int resyncCount;
    /**
     * Format codes accepted by openRecorder's compressionFormat.
     */
    private static final int RTP_AUDIO_PCMU_8K    = 0;
    private static final int RTP_AUDIO_G7231      = 1;
    
//----------------------------------------------------------------------------
// Audio Controller Event Variables
//----------------------------------------------------------------------------

  /**
   *  Vector of listeners to audio controller events.
   */
  private java.util.Vector audioListeners;
  /**
   *  Vector of listeners to media controller events.
   */
  private java.util.Vector mediaListeners;
  /**
   *  State of the audio recorder.
   */
  private int state;
  /**
   *  Whether silence is currently detected.
   */
  private boolean silent;
  /**
   * Timer used to send statistics to the packet sink
   */
  private com.pelrara.sametime.util.ScheduledTimer monitorTimer;

  /**
   * Timer used for vu meter
   */
  private com.pelrara.sametime.util.ScheduledTimer vuTimer;

  /**
   * Update Rate for vu timer
   */
   private int vuUpdateRate;
    /**
     * Timer manager handed to each ScheduledTimer.
     */
    private TimerManager mediaStream;
   
//----------------------------------------------------------------------------
// Audio Device Variables
//----------------------------------------------------------------------------

  /**
   *  Audio silence detector parameters.
   */
   private AudioCompressorSettings silenceDetector;
   /**
    *  Audio Device instance.
    *
    */
    private NativeAudioDevice audioDevice;
    /**
     * Selected audio device
     */
     private AudioDeviceInfo selectedDevice;

     /**
      * Event type codes for audio and media controller events.
      */
     static final int ACE_VU_LEVEL=2;
     static final int ACE_GAIN_CHANGE=1;
     static final int ACE_VOICE_ACTIVATION_DETECTED=3;
     static final int ACE_VOICE_DEACTIVATION_DETECTED=4;

     static final int MCE_STATE_CHANGE=1;
     static final int MCE_STREAM_PAUSED=2;
     static final int MCE_STREAM_RESUMED=3;

//----------------------------------------------------------------------------
// Recorder State Variables
//----------------------------------------------------------------------------

  private static final int STATE_VIRGIN = 0;
  /**
   * Recorder states: VIRGIN allows openRecorder, OPEN allows closeRecorder and showConfigDialog,
   * and ERROR is set by failed opens and fatal worker errors.
   */
  private static final int STATE_OPEN = 1;
  private static final int STATE_ERROR = 2;

  /**
   * The number of buffers to use in each unit of sending audio
   */
  private int framesPerPacket = 1;
  /**
   * Interval passed to the statistics monitor timer.
   */
  private static final int AUDIO_MONITOR_INTERVAL = 5000;

  /**
   * Failures beyond this count of consecutive resyncs stop the worker.
   */
  private static final int MAX_RESYNCS = 5;
}
