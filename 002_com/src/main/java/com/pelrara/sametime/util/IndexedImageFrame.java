package com.pelrara.sametime.util;

import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * This class extends the <code>BaseImageResource</code> class and implements
 * an image whose pixels are indexed using an indexed color model.
 */
public class IndexedImageFrame extends BaseImageResource
{

    /** <code>IndexColorModel</code> containing the color model of the image */
    private IndexColorModel colorModel;
    
    /** Width of image. */
    private short width;
    /** Height of image. */
    private short height;
    /** Number of bits per image pixel. */
    private byte bitsPerPixel;
    /** Number of color planes. */
    private byte colorPlanes;
    /** Compression type. */
    private byte compression;
    /** Special flags. */
    private byte flags;
    /**
     * Byte count of the pixel data that follows the header, as read from the stream.
     */
    private int dataSize;
    private boolean loaded;
    
    /** <code>Image</code> containing the image data */
    private Image image = null;

    private static final byte FLAG_ON = (byte)1;
    private static final byte FLAG_OFF = (byte)0;
    private static final byte STATE_ON = (byte)1;
    private static final byte STATE_OFF = (byte)0;
    
    private static final boolean ENABLE_CACHE = false;
    
    private static final boolean ENABLE_LOGGING = false;
    
    public synchronized void readFrame( DataInputStream dis ) throws IOException
    {
        readHeader( dis );
        skipPixels( dis );
        // Set last, so a failed read leaves loaded false and getImage keeps returning null.
        loaded = true;
    }
    
    /**
     * Subclasses may override this to change how many pixel bytes skipPixels consumes.
     */
    protected int getPixelDataSize()
    {
        return dataSize;
    }


    /**
     * Returns the height of referent image.
     * 
     * @return the image height, in pixels
     */
    public synchronized int getHeight()
    {
        return (int) height;
    }

    /**
     * Returns the width of referent image.
     * 
     * @return the image width, in pixels
     */
    public synchronized int getWidth()
    {
        return (int) width;
    }

    /**
     * Returns the referent <code>Image</code> object. Creates a <code>SizedImage</code>
     * of this frame's size once the frame has been read, if this has not been done already.
     * 
     * @return the referent <code>Image</code>, or null if the frame has not been read
     */
    public synchronized Image getImage()
    {
        // The image is created lazily and kept until clearImage, after which the next call builds
        // a new one.
        if ( image == null && loaded )
        {
            image = new SizedImage( width, height );
        }
        return image;
    }
    
    public synchronized int getImageBytes()
    {
        // Multiplies width by bits before dividing by 8, so sub-byte pixels are counted exactly
        // per image; a 10 x 3 frame at 4 bits gives 3 * 40 / 8 = 15.
        return ((int)height) * (width * bitsPerPixel) / 8;
    }
    
    /**
     * Reads a frame header/pallette from the given input stream.
     * 
     * @param dis the stream to read header from
     * @exception IOException if an I/O error occurs
     */
    public void readHeader( DataInputStream dis ) throws IOException
    {
        width = dis.readShort();
        height = dis.readShort();
        bitsPerPixel = dis.readByte();
        colorPlanes = dis.readByte();
        compression = dis.readByte();
        flags = dis.readByte();
        dataSize = dis.readInt();
        // A negative bitsPerPixel also passes this test and makes the shift count wrap, since only
        // the low five bits of the count are used.
        if( bitsPerPixel <= 8 )
        {
            int n = 1 << bitsPerPixel;
            if( bitsPerPixel > 1 )
            {
                // The palette entries are skipped, not kept.
                int paletteSize = n * 4;
                int r = dis.skipBytes( paletteSize );
                if( r != paletteSize )
                {
                    throw new IOException( "Ran out of data reading pallette." );
                }
            }
        }
    }
    
    public void skipPixels( DataInputStream dis ) throws IOException
    {
        int size = getPixelDataSize();
        // The pixel data is skipped, not decoded, so loaded only means the stream was consumed
        // past this frame.
        int r = dis.skipBytes( size );
        if( r != size )
        {
            throw new EOFException( "Ran out of data reading image pixels." );
        }
    }
    
    public synchronized void clearImage()
    {
        this.image = null;
    }
    
    /**
     * Constructs an empty frame with null colorModel and zero size.
     * 
     * @param type passed to the <code>BaseImageResource</code> constructor.
     */
    public IndexedImageFrame( String type )
    {
        super( type );
        
        this.colorModel = null;
        this.width = (short)0;
        this.height = (short)0;
        this.bitsPerPixel = (byte)0;
        this.colorPlanes = (byte)0;
        this.compression = (byte)0;
        this.flags = (byte)0;
        this.dataSize = 0;
        this.loaded = false;
    }


}
