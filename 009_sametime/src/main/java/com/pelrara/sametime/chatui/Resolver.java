/*
 * Resolves a batch of names through CommUI and reports back once. The constructor registers as a
 * listener and requests each name. Each reply fills the slot of its name, and when the countdown
 * reaches zero the listener is removed and the matches go to the ResolveListener in request order.
 * A failure for a listed name unregisters and reports that failure instead.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.commui.CommUIEvent;
import com.pelrara.sametime.commui.CommUIListener;
import com.pelrara.sametime.core.types.STUser;

class Resolver implements CommUIListener
{
    String[] m_namesToResolve;
    /**
     * Starts at the number of names; reaching zero triggers the completion report.
     */
    int m_repliesToReceive;
    /**
     * Parallel to m_namesToResolve: index i holds the user found for name i.
     */
    STUser[] m_matches;
    CommUI m_commui;
    ResolveListener m_listener;

    Resolver( String [] namesToResolve, CommUI commui, ResolveListener listener )
    {
	m_commui = commui;
	m_listener = listener;
	m_namesToResolve = namesToResolve;
	m_matches = new STUser[namesToResolve.length];
	m_repliesToReceive = namesToResolve.length;
	// Registered before the requests go out, so no reply is missed.
	m_commui.addCommUIListener( this );

	synchronized ( this ) {
	    for ( int i=0; i<namesToResolve.length; i++ ) {
		m_commui.resolve( namesToResolve[i] );
	    }
	}
    }


    public void resolved(CommUIEvent event)
    {
	STUser user = event.getUser();
	String name = event.getName();

	synchronized ( this ) {
	    for ( int i=0; i < m_namesToResolve.length; i++ ) {
		// Only the first equal name is filled per reply, because of the break.
		if ( name.equals( m_namesToResolve[i] ) ) {
		    m_matches[i] = user;
		    m_repliesToReceive--;
		    break;
		}
	    }
	}

	if ( m_repliesToReceive == 0 ) {
	    m_commui.removeCommUIListener( this );
	    m_listener.resolved( this, m_matches );
	}

    }


    public synchronized void resolveFailed(CommUIEvent event)
    {
	String name = event.getName();
	synchronized ( this ) {
	    for ( int i=0; i < m_namesToResolve.length; i++ ) {
		// With no break, a name listed twice reports its failure once per occurrence.
		if ( m_namesToResolve[i].equals( name ) ) {
		    m_commui.removeCommUIListener( this );
		    m_listener.resolveFailed( this, event.getReason() );
		}
	    }
	}
    }
}
