package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.misc.Util;
import com.pelrara.sametime.util.ProxyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues HTTP requests and sends them one at a time, in order, on a single worker thread started
 * by the constructor; responses and errors go to the listener.
 */
public class HttpRequestQueue
{
  private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("HttpRequestQueue");
  /**
   * One shared exception instance, so callers can compare against it by identity; its stack trace
   * points at class loading, not the failing call.
   */
  public static final IOException QueueLimitExceeded = new IOException("queue limit exceeded");

  private HttpRequestListener listener = null;

  // request queue 
  private List queue = new ArrayList();
  private boolean stopped = false;
  /**
   * Limit on the total payload bytes waiting in the queue; 0 or less means no limit. It does not
   * count the number of requests.
   */
  private long maxQueue = 0L;

  // HTTP stuff
  private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
  /**
   * Shared read buffer and byteStream are used only by the worker thread, so a single instance of
   * each is enough.
   */
  private byte byteBuffer[] = new byte[1024];

  // maximum bytes shown in hex dumps
  private static final int MAX_HEX_DUMP = 128;

  //===================================================================

  // ctor
  public HttpRequestQueue( HttpRequestListener listener, String name )
  {
    // Delegates with maxQueue 0, which means the queue is unbounded.
    this( listener, name, 0L );
  }

  public HttpRequestQueue( HttpRequestListener listener, String name, long maxQueue )
  {
    super();

    // save settings
    this.listener = listener;
    this.maxQueue = maxQueue;

    // create thread to process requests and start it
    new Thread(name)
    {
      public void run()
      {
        processRequests();
      }
    }.start();
  }

  // stop processing
  public synchronized void stop()
  {
    diagnostics.traceOutput(5, "stop:");

    // Clearing the listener here means a worker still running must not reach the listener
    // afterwards; it checks stopped before every callback.
    stopped = true;
    listener = null;

    synchronized (queue)
    {
      // Wakes the worker if it is blocked in getRequest so it can see stopped; getRequest then
      // returns null and the loop ends.
      queue.notify();
    }
  }

  public void addRequest( URL url, byte data[], Object context ) throws IOException
  {
    diagnostics.traceOutput(10, "addRequest: queue " + url + ", " + ((data != null)? data.length : 0) + " bytes");
    synchronized (queue)
    {
      // check if over max queue size
      if (maxQueue > 0L)
      {
        // The limit counts payload bytes already queued plus this request. For example, with
        // maxQueue 1000, 900 bytes queued and a 200 byte request, 1100 > 1000 and the add is
        // rejected. Requests with a null payload count as 0 bytes and are always accepted.
        long queueSize = size();
        int length = (data != null) ? data.length : 0;

        // are we over the limit?
        if ((queueSize + length) > maxQueue)
        {
          diagnostics.errorOutput("addRequest: queue limit exceeded: " + (queueSize + length) + " > " + maxQueue);
          throw QueueLimitExceeded;
        }
      }

      // add to queue and notify request thread
      queue.add(new Object[] {url, data, context});
      queue.notify();
    }
  }

  public void addRequest( URL url, byte data[] ) throws IOException
  {
    addRequest( url, data, null );
  }

  /**
   * Sums payload bytes rather than request count; only the worker thread shrinks this total, by
   * dequeuing.
   */
  private long size()
  {
    long queueSize = 0;

    synchronized (queue)
    {
      // sum all requests in the queue
      for (int i = 0; i < queue.size(); i++)
      {
        // each entry is an array of objects
        Object request[] = (Object []) queue.get(i);
        byte data[] = (byte []) request[1];
        if (data != null)
        {
          queueSize += data.length;
        }
      }
    }
    return queueSize;
  }

  public int pending()
  {
    int size = 0;
    synchronized (queue)
    {
      // count requests in the queue
      size = queue.size();
    }
    return size;
  }

  // get the next request from the queue - wait
  private Object[] getRequest() throws InterruptedException
  {
    Object message = null;

    // get next message from queue
    synchronized (queue)
    {
      // wait for queue to have requests
      if (queue.isEmpty())
      {
        try
        {
          // wait for message
          diagnostics.traceOutput(10, "getRequest: waiting for request");
          queue.wait();
          diagnostics.traceOutput(10, "getRequest: request received");
        }
        catch (InterruptedException e)
        {
          // throw to outer loop
          throw e;
        }
      }

      // anything in the queue?
      if (queue.size() > 0)
      {
        // remove first available message
        message = queue.remove(0);
      }

      // output url and bytes content
      if ((STDiagnostics.getLogLevel() >= 10) && (message != null) && (((Object [])message).length == 2))
      {
        URL url = (URL) ((Object [])message)[0];
        byte data[] = (byte []) ((Object [])message)[1];
        diagnostics.traceOutput("getRequest: dequeue " + url + ", " + ((data != null)? data.length : 0) + " bytes");
      }
    }
    return (Object [])message;
  }

  // this is the request runnable method
  private void processRequests()
  {
    // Non-null request after an IOException with action 0 is kept and retried on the next pass
    // without dequeuing.
    Object request[] = null;

    diagnostics.traceOutput(5, "processRequests: started");

    // keep processing requests...
    while (!stopped)
    {
      // get the next request from the queue (wait)
      if (request == null)
      {
        try
        {
          request = getRequest();

          // woken without a request (e.g. stopped) - check the loop condition again
          if (request == null)
          {
            continue;
          }
        }
        catch (InterruptedException e)
        {
          if (STDiagnostics.getLogLevel() >= 5)
          {
            diagnostics.exceptionOutput("processRequests: EXCEPTION: " + e, e);
          }
          else
    {
            diagnostics.errorOutput("processRequests: EXCEPTION: " + e);
          }

          try
          {
            // request is always null in this handler, so this call throws a NullPointerException
            // and the catch below ends the loop; either way an interrupt stops the worker.
            listener.error(new IOException(e.getLocalizedMessage()), (URL)request[0], (byte[])request[1], request[2]);
            break;
          }
          catch (Exception ex)
          {
            if (STDiagnostics.getLogLevel() >= 5)
            {
              diagnostics.exceptionOutput("processRequests: EXCEPTION: " + ex, ex);
            }
            else
          {
            diagnostics.errorOutput("processRequests: EXCEPTION: " + ex);
            }
            break;
          }
        }
      }

      // process request
      try
      {
        // Proxy settings are enabled only around the request; if processRequest throws, they stay
        // on until the end of the loop disables them.
        if ( ProxyManager.isUsingProxy() )
        {
          ProxyManager.getProxyManager().enableProxySettings();
        }

        byte response[] = processRequest((URL) request[0], (byte []) request[1]);

        if ( ProxyManager.isUsingProxy() )
        {
          ProxyManager.getProxyManager().disableProxySettings();
        }

        // is processor stopped?
        if (stopped)
        {
          // don't deliver response
          continue;
        }

        // call listener with response data and context
        try
        {
          listener.complete(response, request[2]);
      }
      catch (Exception e)
      {
          if ( STDiagnostics.getLogLevel() >= 5 )
          {
            diagnostics.exceptionOutput("processRequests: EXCEPTION: " + e, e);
          }
          else
      {
            diagnostics.errorOutput("processRequests: EXCEPTION: " + e);
      }
      }

        // clear request
        request = null;
      }
      catch (IOException e)
      {
        if ( STDiagnostics.getLogLevel() >= 5 )
        {
          diagnostics.exceptionOutput("processRequests: EXCEPTION: " + e, e);
        }
        else
    {
          diagnostics.errorOutput("processRequests: EXCEPTION: " + e);
    }

        // is processor stopped?
        if (stopped)
        {
          // don't deliver error
          continue;
        }

        // call listener for action (resume, skip or abort)
        try
        {
          // The listener decides: 0 retries the same request, 1 drops it, 2 stops the worker. Any
          // other value keeps the request, which behaves like 0 and retries it.
          int action = listener.error(e, (URL) request[0], (byte []) request[1], request[2]);
          if (action == 2)
          {
            // can no longer continue - stop processor
            diagnostics.traceOutput("processRequests: abort");
            stopped = true;
            continue;
          }

          // resume or skip - continue processing
          switch (action)
        {
            case 0:
              // keep request and resume
              diagnostics.traceOutput("processRequests: resume");
          break;

            case 1:
              // clear request and skip
              request = null;
              diagnostics.traceOutput("processRequests: skip");
          break;
        }

        }
        catch (Exception e2)
        {
          if ( STDiagnostics.getLogLevel() >= 5 )
          {
            diagnostics.exceptionOutput("processRequests: EXCEPTION: " + e2, e2);
        }
        else
          {
            diagnostics.errorOutput("processRequests: EXCEPTION: " + e2);
          }

          // An exception from the error callback ends the worker, the same as an abort.
          break;
        }
      }
    }

    // can no longer continue - stop processor
    if ( ProxyManager.isUsingProxy() )
    {
      ProxyManager.getProxyManager().disableProxySettings();
    }

    // stop() also clears the listener and wakes any waiter, so a worker that ended on its own
    // leaves the queue in the stopped state.
    stop();
    diagnostics.traceOutput(5, "processRequests: stopped");
  }

  // process a single request
  private byte[] processRequest( URL url, byte[] data ) throws IOException
  {
    URLConnection connection = null;
    InputStream input = null;

    // start time for response timing
    long startTime = System.currentTimeMillis();

    // clear byte stream
    byteStream.reset();

    diagnostics.traceOutput(5, "processRequest: opening " + url);

    // open URL connection
    try
    {
      connection = url.openConnection();
    }
    catch (IOException e)
    {
      diagnostics.errorOutput("processRequest: error on " + url );
      diagnostics.errorOutput("processRequest: open error: EXCEPTION: " + e);
      throw e;
    }

    // set up authentication
    if ( ProxyManager.isUsingAuthentication() )
    {
      String base64 = ProxyManager.getProxyManager().getAuthenticationInformation();

      if ( base64 != null )
      {
        // The credentials go to the proxy; only a reverse proxy, which stands in for the server,
        // also gets them as Authorization.
        if ( ProxyManager.isUsingReverseProxy() )
        {
          connection.setRequestProperty("Authorization", "Basic " + base64 );
        }
        connection.setRequestProperty("Proxy-authorization", "Basic " + base64 );
      }

    }

    // set URL connection options
    connection.setAllowUserInteraction(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Pragma", "No-Cache");
    connection.setRequestProperty("Content-Type", "application/octet-stream");

    // anything to post?
    if ((data != null) && (data.length > 0))
    {
      // yup - open output stream
      connection.setDoOutput(true);
      OutputStream output = null;
      try
      {
        output = connection.getOutputStream();
      }
      catch (IOException e)
      {
        diagnostics.errorOutput("processRequest: error on " + url );
        diagnostics.errorOutput("processRequest: output error: EXCEPTION: " + e);
        throw e;
      }

      try
      {
        // post data buffer
        if ( STDiagnostics.getLogLevel() >= 10 )
        {
          diagnostics.traceOutput("processRequest: posting " + data.length + " bytes\n" + Util.hexDump(data, MAX_HEX_DUMP));
        }
        else
        {
          diagnostics.traceOutput(5, "processRequest: posting " + data.length + " bytes");
        }
        output.write(data);
        output.flush();
      }
      catch (IOException e)
      {
        diagnostics.errorOutput("processRequest: error on " + url );
        diagnostics.errorOutput("processRequest: write error: EXCEPTION: " + e);
        throw e;
      }
      finally
      {
        // close stream
        try
        {
          diagnostics.traceOutput(5, "processRequest: close output");
          output.close();
        }
        catch (IOException ex)
        {
          // ignored
        }
      }
    }

    // this may block...
    diagnostics.traceOutput(5, "processRequest: waiting for HTTP response");
    try
    {
      // open stream
      input = connection.getInputStream();
    }
    catch (IOException e)
    {
      diagnostics.errorOutput("processRequest: error on " + url);
      diagnostics.errorOutput("processRequest: input error: EXCEPTION: " + e);
      throw e;
    }

    diagnostics.traceOutput(5, "processRequest: HTTP response in " + (System.currentTimeMillis() - startTime) + " ms");

    try
    {
      // what is the content encoding?
      String encoding = connection.getHeaderField("Transfer-Encoding");

      // chunked encoding - usually we don't get a real content length
      if ((encoding != null) && (encoding.indexOf("chunked") != -1))
      {
        // read until we reach the end
        diagnostics.traceOutput(5, "processRequest: chunked encoding");
        int bytesRead = 0;
        while ((bytesRead = input.read(byteBuffer)) != -1)
        {
          // append read buffer
          byteStream.write(byteBuffer, 0, bytesRead);
        }
      }

      // content length known?
      else if (connection.getContentLength() > 0)
      {
        int contentLength = connection.getContentLength();

        diagnostics.traceOutput(5, "processRequest: " + contentLength + " byte content-length");

        // read until the content length is satisfied
        while (contentLength > 0)
        {
          try
          {
            int bytesRead = input.read(byteBuffer, 0, byteBuffer.length);

            // read() returning 0 or -1 before the length is met would loop forever or corrupt the
            // count, so it is treated as a closed stream.
            if (bytesRead < 1)
            {
              throw new IOException("stream closed: read() returned " + bytesRead);
            }

            // append read buffer
            byteStream.write(byteBuffer, 0, bytesRead);

            contentLength -= bytesRead;
          }
          catch (NullPointerException npe)
          {
            throw new IOException("stream closed: NPE on read()");
          }
        }
      }
      else
      {
        diagnostics.traceOutput(5, "processRequest: unknown content-length; read until EOF");

        // read until we reach the end
        int bytesRead = 0;
        while ((bytesRead = input.read(byteBuffer)) != -1)
        {
          // append read buffer
          byteStream.write(byteBuffer, 0, bytesRead);
        }
      }
    }
    catch (IOException e)
    {
      diagnostics.errorOutput("processRequest: read error: EXCEPTION: " + e);
      throw e;
    }
    finally
    {
      // close stream always
      try
      {
        diagnostics.traceOutput(5, "processRequest: close input");
        input.close();
      }
      catch (IOException ex)
      {
        // ignored
      }
    }

    // return response bytes
    byteStream.flush();

    if ( STDiagnostics.getLogLevel() >= 10 )
    {
      diagnostics.traceOutput("processRequest: " + byteStream.size() + " bytes received\n" + Util.getHeaders(connection) + "\n" + Util.hexDump( byteStream.toByteArray(), MAX_HEX_DUMP ) );
    }
    else
    {
      diagnostics.traceOutput(5, "processRequest: " + byteStream.size() + " bytes received");
    }

    // An empty body is reported as null, not as a zero-length array; listeners must accept null.
    return (byteStream.size() == 0 ? null : byteStream.toByteArray());
  }

}
