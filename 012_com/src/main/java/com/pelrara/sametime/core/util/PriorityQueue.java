package com.pelrara.sametime.core.util;

import java.util.Vector;

/**
 * A FIFO queue per priority level; getNext takes from the highest non-empty level first.
 */
public class PriorityQueue
{
   private Vector[] m_levels;
   private int m_maxSize;
   private int m_size = 0;

   /**
    * @param maxPriority the highest priority accepted; levels run from 0 to maxPriority
    */
   public PriorityQueue( int maxPriority )
   {
      this( maxPriority, Integer.MAX_VALUE );
   }

   /**
    * @param maxSize the most elements held at once; put throws when the queue is full
    */
   public PriorityQueue( int maxPriority, int maxSize )
   {
      // There is one Vector per level, so priorities run from 0 to maxPriority inclusive. A
      // priority above that, or a negative byte, throws ArrayIndexOutOfBoundsException in put.
      m_levels = new Vector[maxPriority + 1];
      for ( int i = 0; i < m_levels.length; i++ )
         m_levels[i] = new Vector();
      m_maxSize = maxSize;
   }

   public synchronized void put( Object element, byte priority )
   {
      // The check runs before adding, so with maxSize 3 the fourth put throws while three elements
      // are held.
      if ( m_size >= m_maxSize )
         throw new IllegalStateException( "PriorityQueue full: " + m_size );
      m_levels[priority].addElement( element );
      m_size++;
   }

   /**
    * @return the oldest element of the highest non-empty level, or null when empty
    */
   public synchronized Object getNext()
   {
      // The scan runs from the top level down, so a level is served only when all higher levels
      // are empty. Within a level the order is FIFO, because put appends and this takes index 0.
      for ( int i = m_levels.length - 1; i >= 0; i-- )
      {
         if ( !m_levels[i].isEmpty() )
         {
            Object element = m_levels[i].elementAt( 0 );
            m_levels[i].removeElementAt( 0 );
            m_size--;
            return element;
         }
      }
      return null;
   }

   public synchronized boolean isEmpty()
   {
      return m_size == 0;
   }
}
