package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Random;

/**
 * Only primarySource is ever created by these constructors; secondarySource stays null.
 */
public class UdpStreamReceiver extends StreamSource {
  /**
   * The caller's port for multicast, or for unicast the port that was bound.
   */
  public int port = 0;

  private final static int MAX_ATTEMPTS = 10;

  // a static reference to the diagnostic object
  private static Diagnostic log = Diagnostic.getDiagnostic(UdpStreamReceiver.class.getName());

// method clossing all the UDPStreamSource objects
  public void close() {
    if(primarySource != null) {
      ((UdpStreamSource)primarySource).close();
    }
    if(secondarySource != null) {
      ((UdpStreamSource)secondarySource).close();
    }
  }

// a getter method for the current port
  public int getPort() {
    return port;
  }

// the main constructor for multicast channel pair
  public UdpStreamReceiver(String multicastGroupAddress,int port,int bufferSize,Integer tag,int priority,BroadcastComponent handler) throws com.pelrara.sametime.streamedmedia.StreamedMediaException {
    // The caller's port is used as given. If creation fails, both sources are null and
    // StreamedMediaException is thrown.
    this.port = port;
	// Multicast makes a single attempt with no retry.
	try {
      primarySource = new UdpStreamSource(multicastGroupAddress,port,bufferSize,tag,priority,handler); 
    } catch(Exception e) {
            // The cause is not passed on; only the message below reaches the caller.
            log.info("STUDPStreamSourcePair: unable to create multicast stream sources");
      primarySource = null;
      secondarySource = null;
                  throw new com.pelrara.sametime.streamedmedia.StreamedMediaException("Unable to create multicast STUDPStreamSourcePair");
    }

  }

// the main constructor for unicast channel pair
  public UdpStreamReceiver(int bufferSize,Integer tag,int priority,BroadcastComponent handler) throws com.pelrara.sametime.streamedmedia.StreamedMediaException {
    // Up to MAX_ATTEMPTS, 10, random ports are tried.
    int retries = 0;
    boolean foundGoodPortPair = false;

    // Example: nextFloat() 0.5 gives 8191 + 49152 = 57343, masked to the even port 57342. The
    // results always fall between 49152 and 65532.
    Random random = new Random(System.currentTimeMillis());

    // Look for an even port number in the range 49152-65532
    while ((retries < MAX_ATTEMPTS) && (foundGoodPortPair == false)) {
      // Get an even random number between 49152 and 65532
      port = ((int) (random.nextFloat() * 16382.0) + 49152) & 0xfffe;
      try {
        // Attempt to construct the first socket using the random port #
        primarySource = new UdpStreamSource(port,bufferSize,tag,priority,handler); 
      } catch(Exception e) {
        log.info("STUDPStreamSourcePair: unable to create unicast stream sources");
        primarySource = null;
        secondarySource = null;
        // A bind failure on one port costs one of the MAX_ATTEMPTS tries; a new random port is
        // picked next time round.
        retries++;
        continue;
      }
      // Leaves the loop with retries below MAX_ATTEMPTS.
      foundGoodPortPair = true;
    } 
    // The count reaches MAX_ATTEMPTS only when every try failed. On success, port holds the port
    // that was bound.
    if (retries == MAX_ATTEMPTS) {
      // port still holds the last port tried, and primarySource is null.
      log.info("STUDPStreamSourcePair: retries exhausted");
                  throw new com.pelrara.sametime.streamedmedia.StreamedMediaException("Unable to create unicast STUDPStreamSourcePair");
    }
  }

}
