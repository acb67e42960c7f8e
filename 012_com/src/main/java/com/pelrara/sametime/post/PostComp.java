/*
 * Sends and receives posts over the instant messaging service. Post types are registered both here
 * and with the IM service, and only registered types can be created or received. The IM service is
 * taken from the session at construction, or from componentLoaded if it was not yet loaded; either
 * way the one PostImServiceListener is attached. An incoming Im of a supported type gets the
 * shared m_imListener and waits in m_incomingMessages until its first data event of type 10 and
 * subtype 1. That data is then unpacked into a Post and a POSTED event goes to a snapshot of the
 * listener vector.
 */
package com.pelrara.sametime.post;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostComp extends STComp implements PostService {
	/**
	 * Copy on write: add and remove replace the whole Vector under the lock, so handlePosted can
	 * enumerate the current one without locking.
	 */
	private Vector m_postListeners = new Vector();
	/**
	 * Integer post types that were registered successfully with the IM service; createPost and
	 * imReceived check against it.
	 */
	private Vector m_postTypes = new Vector();
	private InstantMessagingService m_imService;
	/**
	 * Ims accepted by imReceived that have not yet delivered their data.
	 */
	private Vector m_incomingMessages = new Vector();
	private ImListener m_imListener;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.post");
	private PostImServiceListener m_postImServiceListener = null;
	
//*******************************************************************************
// Methods below this point are part of the PostComp and PostService interfaces
//*******************************************************************************
public PostComp (STSession session) throws DuplicateObjectException
  {
  super("com.pelrara.sametime.post.PostComp", session);

  // register with component architecture
  session.registerComponent(getName(), this);

  // May be null if the IM component is not loaded yet; componentLoaded then supplies it.
  m_imService = (InstantMessagingService)session.getCompApi("com.pelrara.sametime.im.ImComp");

  if (m_imService != null) addImServiceListener();

  // create im listener
  createImListener();
  }


protected void start () 
  {
  if (m_logger.isLoggable(Level.FINER))
    {
    m_logger.logp(Level.FINER, getClass().getName(), "start", this + " Started");
    }
  }




protected void stop ()
  {
  super.stop();

  // Uses the same listener instance that addImServiceListener attached, so the IM service can
  // match it for removal.
  m_imService.removeImServiceListener(m_postImServiceListener);
  m_imService = null;
  
  if (m_logger.isLoggable(Level.FINER))
    {
    m_logger.logp(Level.FINER, getClass().getName(), "stop", this + " Stopped");
    }
  }
  
  

protected void componentLoaded (STCompApi compApi)
  {
  // Only the first IM service found is kept; later loads are ignored while one is held.
  if (m_imService == null)
    {
    if (compApi instanceof InstantMessagingService)
      {
      // retrieve the imService
      m_imService = (InstantMessagingService)compApi;

      // add im service listener for incoming datas
      addImServiceListener();
      }
    }
  }
  


public synchronized void addPostServiceListener(PostServiceListener l) 
  {
  Vector postListeners = (Vector)m_postListeners.clone();
  postListeners.addElement(l);
  m_postListeners = postListeners;
  }
 


public synchronized void removePostServiceListener(PostServiceListener l) 
  {
  Vector postListeners = (Vector)m_postListeners.clone();
  postListeners.removeElement(l);
  m_postListeners = postListeners;
  }
 

public Post createPost(int postType) 
  { 
  // Defaults: empty title and body, options -1, no payload, no recipients, not encrypted.
  return createPost(postType, "", "", -1, null, null, false);
  }
 


public Post createPost (int postType,
                        String title,
                        String body,
                        int postOptions,
                        byte[] payload,
                        STUser[] recipients,
                        boolean sendEncrypted) 
 {
 // Returns null rather than a Post when the type was never registered through registerPostType.
 if (!isTypeSupported(postType)) return null;
 
 return new Post(postType, title, body, postOptions, payload, recipients, m_imService, sendEncrypted);
 }




public Post createPost (int postType,
                        String title,
                        String body,
                        int postOptions,
                        byte[] payload,
                        STUser[] recipients) 
{
 return createPost(postType, title, body, postOptions, payload, recipients, false);
}



  
public int registerPostType (int postType)
  {
  // -2147471356: post type already registered
  if (m_postTypes.contains(new Integer(postType))) return -2147471356;

  int retCode = m_imService.registerImType(postType);
  // Only 0 records the type locally; one specific IM error is turned into the already-registered
  // code, and every other result becomes Integer.MIN_VALUE.
  switch (retCode)
    {
    case 0:
    	m_postTypes.addElement(new Integer(postType));
      break;
    
    case -2147475452:
      retCode = -2147471356;
      break;
    
    default:
        retCode = Integer.MIN_VALUE;
        break;
    }

  return retCode;
  }




public int unregisterPostType (int postType)
{
 // -2147471355: post type not registered
 if (!m_postTypes.removeElement(new Integer(postType)))
  {
  return -2147471355;
  }
  
 // unregister the type
 int retCode = m_imService.unregisterImType(postType);
 
 // As in registerPostType, 0 passes through, one IM error becomes the not-registered code and
 // anything else becomes Integer.MIN_VALUE.
 switch (retCode)
  {
  case 0:
   break;
  case -2147475451:
	  retCode = -2147471355;
   break;

  default:
	  retCode = Integer.MIN_VALUE;
   break;
  }
 
 return retCode;
 }

  
  
  
//*******************************************************************************
// All methods below this point are private to the Post component
//*******************************************************************************
private void imReceived (ImEvent e) 
  {
  Im im = e.getIm();

  // only add types we support
  if (!isTypeSupported(im.getType()))
    {
    return;
    }
  
  // add the imListener for data events
  im.addImListener(m_imListener);

  // since the im listener will only receive datas, we need to cache the 
  // im and wait for those message receipts so we know what datas belong
  // with what ims.
  m_incomingMessages.addElement(im);
  }



  
private void dataReceived (ImEvent e)
  {
  // filter deliveries: data type 10, sub type 1
  if ((e.getDataType() != 10) || 
      (e.getDataSubType() != 1))
    {
    return;
    }

  // only handle ims that are still waiting for their data
  if (m_incomingMessages.removeElement(e.getIm())) 
    {
    // get incoming message
    handlePosted(e.getIm(), e.getData());
    }
  }



 
private boolean isTypeSupported (int type) 
  {
  return m_postTypes.contains(new Integer(type));
  }
  


  
private void handlePosted (Im im, byte[] data)
  {
  // Expected body layout: one marked block holding title, content, an int of options and a byte
  // array payload, read in that order.
  NdrInputStream ndrStream = new NdrInputStream(data);
  
  try
    {
    // unpack the body of a post
    ndrStream.loadMark();
    String title = ndrStream.readUTF();
    String content = ndrStream.readUTF();
    int postOptions = ndrStream.readInt();
    byte[] payload = ndrStream.readBytes();
    ndrStream.skipMarks();

    Post post = new Post(im, title, content, postOptions, payload);

    // fire the post event
    Enumeration listeners = m_postListeners.elements();
    PostEvent postEvent = new PostEvent(this, PostEvent.POSTED, post);
    while (listeners.hasMoreElements()) 
      {
      PostServiceListener l = (PostServiceListener)listeners.nextElement();
      l.posted(postEvent);
      }
    }
  catch (IOException e)
    {
    e.printStackTrace();
    }
  }


private void addImServiceListener() {
	// Created once and reused, so stop removes the same instance that was added.
	if (m_postImServiceListener == null)
	    {
	    // the inner listener forwards received ims to this component
	    m_postImServiceListener = new PostImServiceListener();
	    }
	  m_imService.addImServiceListener(m_postImServiceListener);
}

private class PostImServiceListener implements ImServiceListener
  {
  public void imReceived (ImEvent e)
    {
    PostComp.this.imReceived(e);
    }
  }  
  
  
private void createImListener() {
	// Only dataReceived is overridden; other IM callbacks keep the adapter's behaviour.
	m_imListener = new ImAdapter()
	  {
	  public void dataReceived (ImEvent e)
	    {
	    PostComp.this.dataReceived(e);
	    }
	  };
}
  
}   // end class definition
