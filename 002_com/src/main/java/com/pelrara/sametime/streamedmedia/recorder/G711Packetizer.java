/*
 * Sets up an AudioRecorder to send G.711 PCMU audio as RTP. The constructor overwrites the given
 * settings object's buffer, format, offset and length, builds an RtpPacket over that buffer with
 * payload type 0 (PCMU in the standard RTP audio profile), and seeds the timestamp, sequence
 * number, SSRC and statistics fields that the inherited packetizing code works from.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.RtpPacket;

/**
  *  
  *  The Packetizer class responsible for converting G.711 audio data
  *  into RTP data.
  *
  */ 
public class G711Packetizer extends AudioRecorder
{
          /**
           * Copied into the inherited bitRate field by the constructor.
           */
          private int sampleRate  = 8000;
         
          public G711Packetizer(AudioCompressorSettings silenceDetector,NativeAudioDevice audioDevice, AudioDeviceInfo audio_device, int Frames_PerPkt, int init_seq_no)
          { this.settings=silenceDetector;
            bufferSource=audioDevice;
            deviceInfo= audio_device;
            bufferSize=PAYLOAD_BYTES;
            baseTimestamp=20;
            bitRate=sampleRate;
            // The buffer is a 12-byte area before the payload (matching offset 12 below) plus 160
            // payload bytes per frame, so Frames_PerPkt = 3 gives 12 + 480 = 492 bytes.
            settings.setCompressedData( new byte[12+PAYLOAD_BYTES*Frames_PerPkt]);
            settings.setFormat(0);
            settings.setTimeStamp(0L);
            settings.setOffset(12);
            settings.setLength(PAYLOAD_BYTES);
            packet=new RtpPacket(settings.getCompressedData());
            packet.setPayloadType(0);
            packet.setLength(0);
            // The first RTP timestamp is random and rtpTimestamp starts equal to it, while
            // timestampOffset records the wall-clock milliseconds at construction.
            lastTimestamp=Math.abs((long)(Math.random()*(TWO_TO_32-1)));
            rtpTimestamp=lastTimestamp;
            this.timestampOffset=System.currentTimeMillis();
            packet.setVersion(1);
            packet.setSsrc(Math.abs((int)(Math.random()*(TWO_TO_16-1))));
            packet.setSequence(init_seq_no);
            timeBase=-1;
            samplesPerPacket=PACKET_SAMPLES;
            buffersPerChunk=Frames_PerPkt;
            log.trace("STG711Packetizer: Frames_Per_Packet: " + buffersPerChunk);
            timestamp=0;
            stats=new RtpStatistics();
            stats.setSentPackets(0);
            stats.setSentOctets(0);
            stats.setRtpTimestamp(0);
            stats.setSsrc(packet.getSsrc());
         }
         
          public void reset()
          {
          }
         
        private static Diagnostic log = null;

        static
        { log = Diagnostic.getDiagnostic("STG711Packetizer");
          log.setEnabledIfUnfiltered(true);
        }
        
        /**
         * 160 samples at 8000 samples per second is 20 ms, matching baseTimestamp 20, and at one
         * byte per G.711 sample the payload is also 160 bytes.
         */
        private static final int PACKET_SAMPLES = 160;
        private static final int PAYLOAD_BYTES = 160;

} // ======================== end of class ========================
