package com.pelrara.sametime.tunnelsocket;

import java.util.Date;

/**
 * Small package-wide trace bookmark class
 */

public class TraceRecord {
    long id = 0;
    long timestamp = 0;               // Timestamp of the last update
    static long idCounter = 0;
    static final Object counterLock = new Object( );  // Lock for idCounter

    Thread thread = null;
    String traceContext = null;        // Trace Object Context
    String traceInfo = null;           // User information string 



    ///////////////////////////////////////////////////////////////
    // toString ( )
    ///////////////////////////////////////////////////////////////
    // Formats a trace record for print-out
    public String toString( ) {
        StringBuffer sb = new StringBuffer( "" );
        Date d = new Date( timestamp );

        // Add Information to the Buffer
        sb.append( "-- ID#: " + id + "\r\n" );
        // Date.toString has no milliseconds, so they are appended separately: a timestamp ending
        // in 1234 shows "(234)".
        sb.append( "-- Date: " + d.toString( ) + " (" + ( timestamp % 1000 ) + ")" + "\r\n" );
        // thread is set by the constructor, so after normal construction it is never null here.
        sb.append( "-- Thread: " + thread.toString( ) + "\r\n" );
        sb.append( "-- Trace Context: " + traceContext + "\r\n" );
        sb.append( "-- Trace Info: " + traceInfo );
        return sb.toString( );
    }


    ///////////////////////////////////////////////////////////////
    // setTraceInfo ( String )
    ///////////////////////////////////////////////////////////////
    void setTraceInfo( String info ) {
        // If in High Mode, Add ID
        if ( PollConfig.getReportLevel( ) >= 3 ) {
            // At trace level 3 or above every update takes a fresh global ID, so records can be
            // put in order. Below that the ID stays at its construction value.
            synchronized ( counterLock ) { 
                // idCounter is static and shared by all records, so it is incremented under
                // counterLock.
                id = ++idCounter;      
            }
        }

        // Set Other Parameters
        timestamp = System.currentTimeMillis( );
        thread = Thread.currentThread( );       
        traceInfo = info; 
    }


    ///////////////////////////////////////////////////////////////
    // setTraceContext ( String )
    ///////////////////////////////////////////////////////////////
    void setTraceContext( String context ) {
        // If in High Mode, Add ID
        if ( PollConfig.getReportLevel( ) >= 3 ) {
            synchronized ( counterLock ) { 
                id = ++idCounter;      
            }
        }

        // Set Other Parameters
        timestamp = System.currentTimeMillis( );
        thread = Thread.currentThread( );       
        traceContext = context; 
        // A new context resets the info so the previous step's text is not shown under the wrong
        // context.
        traceInfo = "-set context-";
    }


    ///////////////////////////////////////////////////////////////
    // TraceRecord ( )
    ///////////////////////////////////////////////////////////////
    // Constructor
    TraceRecord( ) {
        timestamp = 0;               // Timestamp of the last update

        thread = null;
        traceContext = null;        // Trace Object Context
        traceInfo = null;           // User information string 

        // Every record gets a unique ID when constructed, whatever the trace level.
        synchronized ( counterLock ) { 
            id = ++idCounter;      
        }
        timestamp = System.currentTimeMillis( );
        thread = Thread.currentThread( );       
        traceContext = "-none-"; 
        traceInfo = "-constructed-";
    }

}
