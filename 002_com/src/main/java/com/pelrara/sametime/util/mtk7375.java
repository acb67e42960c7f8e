/*
 * Decodes an indexed-colour image resource from a stream and builds an AWT Image from it on
 * demand. decode reads a fixed header, an optional palette and then compressedSize bytes of pixel
 * data, which are kept in compressedData. getImage builds the Image the first time it is needed.
 * It inflates the data when the compression byte is 1, unpacks 1-, 2- and 4-bit pixels to one byte
 * each and pairs them with the palette's IndexColorModel. flush drops the Image but keeps the
 * compressed bytes, so a later getImage rebuilds it; before decode, getImage returns null.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * <p>Common image-related routines are defined in this class</p>
 */
public class mtk7375
{
	/**
	 * Logs under the fully qualified class name, looked up through loadClass.
	 */
	private static final Diagnostic   log                             =   Diagnostic.getDiagnostic( loadClass("com.pelrara.sametime.util.mtk7375").getName());

    private Image image = null;

    private static final byte	      FLAG_ONE                        = (byte)1;
    private static final byte	      FLAG_ZERO                       = (byte)0;
    private static final byte	      MODE_ONE                        = (byte)1;
    private static final byte	      MODE_ZERO                       = (byte)0;
    private static final boolean      SKIP_PALETTE                    =   false;
    private static final boolean      FORCE_REBUILD                   =   false;

    /**
     * Header fields, set only by readHeader; as shorts, width and height limit each side to 32767
     * pixels.
     */
    private short width                                               =   0;
    private short height                                              =   0;
    private byte  depth                                               =   0;
    private byte  interlaced                                          =   0;
    private byte  padding                                             =   0;
    private byte  compression                                         =   0;
    private int   compressedSize                                      =   0;
    private ByteArrayOutputStream byteBuffer                          =   null;
    private DataOutputStream      outputStream                        =   null;
    private IndexColorModel       colorModel                          =   null;

    private int                   bufferSize                          =   0;
    private int                   bufferOffset                        =   0;
    private String                name                                =   null;
    private byte[]                compressedData                      =   null;

    
    public synchronized int getHeight()
    {
        return height;
    }
    
    public synchronized int getWidth()
    {
        return width;
    }

    public synchronized void flush()
    {
        log.detail( "Flush image " + getName() );
        
        if ( image != null)
        {
            image.flush();
            image = null;
        }
        // Also requests collection and finalization, so released pixel memory can be reclaimed
        // sooner.
        System.gc();
        System.runFinalization();
    }

    public synchronized Image getImage()
    {
        // Rebuilt lazily from the kept bytes, including after flush.
        if ( image == null && compressedData != null )
            buildImage( compressedData );

        return image;
    }

    public void readHeader( DataInputStream input ) throws IOException
    {
        // The header is twelve big-endian bytes: width and height as shorts, then the depth,
        // interlaced, padding and compression bytes, then a four-byte compressed size.
        this.width               = input.readShort();
        this.height              = input.readShort();
        this.depth               = input.readByte();
        this.interlaced          = input.readByte();
        this.padding             = input.readByte();
        this.compression         = input.readByte();
        this.compressedSize      = input.readInt();

        log.detail( toString() );

        // Rejecting negative sizes and zero depth here keeps the array sizes later derived from
        // them valid.
        if ( width < 0 || height < 0 || depth < 1 || compressedSize < 0 )
            throw new IOException( "Invalid image header for " + getName() );

        // The product is taken in long arithmetic, so the limit check itself cannot overflow. For
        // example, 100 x 50 at depth 4 needs 2500 bytes.
        if ( ((long)height * ((long)width * depth)) / 8 > Integer.MAX_VALUE )
            throw new IOException( "Image dimensions too large for " + getName() );

        // Only depths up to 8 get a colour model. The palette has 2 to the depth entries, so depth
        // 8 gives 256 entries and 1024 palette bytes.
        if ( depth <= 8 ) {
            int colors = (1 << depth);
            byte[] r = new byte[colors];
            byte[] g = new byte[colors];
            byte[] b = new byte[colors];

            // Depth 1 reads no palette bytes from the stream.
            if ( depth == 1 )
            {
                // Black and white uses a fixed palette.
                r[0] = (byte)0;
                g[0] = (byte)0;
                b[0] = (byte)0;
                r[1] = (byte)-1;
                g[1] = (byte)-1;
                b[1] = (byte)-1;
            }
            else
            {
                // Palette entries are stored as blue, green, red and one unused byte.
                try
                {
                    // A read failure is logged, and decoding continues with the remaining entries
                    // left at zero.
                    for ( int i = 0; i < colors; i++ )
                    {
                        b[i] = input.readByte();
                        g[i] = input.readByte();
                        r[i] = input.readByte();
                        input.skipBytes(1);
                    }
                }
                catch ( EOFException eof )
                {
                    log.error("decode: EOFException caught extracting pallette info",eof);
                }
                catch ( IOException e )
                {
                    log.error("decode: IOExection caught extracting pallette info",e);
                }
            }

            try
            {
                colorModel = new IndexColorModel( depth, colors, r, g, b );
            }
            catch ( ArrayIndexOutOfBoundsException e )
            {
            	log.error( "decode: ArrayIndexOutOfBoundsException caught", e );
            }
        }
    }

    public void readPixels( DataInputStream input ) throws IOException
    {
        // The byte array is the size of the compressed data.
        int remaining = getCompressedSize();
        // Reads exactly the declared count, looping because read may return fewer bytes. The
        // buffer starts at no more than 8 KB, so a large declared size is not allocated up front.
        // A stream that ends early raises EOFException, and a size of 0 leaves an empty array.
        ByteArrayOutputStream data = new ByteArrayOutputStream( Math.min( remaining, 8192 ) );
        byte[] chunk = new byte[8192];
        while ( remaining > 0 )
        {
            int count = input.read( chunk, 0, Math.min( remaining, chunk.length ) );
            if ( count < 0 )
                throw new EOFException();
            data.write( chunk, 0, count );
            remaining -= count;
        }
        compressedData = data.toByteArray();
    }

    protected void buildImage( byte[] imageBytes )
    {
        log.detail( "Build image " + getName() );

        MemoryImageSource imagesource = null;
        // Any other compression value, or a zero size, uses the bytes as stored.
        if ( compression == MODE_ONE && getCompressedSize() > 0 ) {
            // The output buffer is sized from the header, so data that inflates to fewer bytes
            // leaves trailing zeros. On a DataFormatException the error is logged and whatever was
            // produced is kept.
            byte uncompressed[] = new byte[getByteCount()];
            Inflater decompressor = new Inflater();
            decompressor.reset();
            decompressor.setInput( imageBytes, 0, getCompressedSize() );

            try
            {
                decompressor.inflate( uncompressed, 0, getByteCount() );
            }
            catch ( DataFormatException e )
            {
                log.error("decode: DataFormatException caught inflating bits",e);
            }
            imageBytes = uncompressed;
        }

        // Scanline stride equals width because unpackPixels yields one byte per pixel.
        imagesource = new MemoryImageSource( width, height, colorModel, unpackPixels( imageBytes ), 0, width );

        image = Toolkit.getDefaultToolkit().createImage( imagesource );
        if ( image == null )
            log.detail( "STImage: "+name+" is null!" );

    }

    private byte[] unpackPixels( byte[] packed )
    {
        // Other depths, such as 8, already hold one byte per pixel and pass through unchanged.
        if ( depth != 1 && depth != 2 && depth != 4 )
            return packed;

        int pixels = width * height;
        byte[] unpacked = new byte[pixels];
        int mask = (1 << depth) - 1;
        for ( int i = 0; i < pixels; i++ )
        {
            // Pixels are packed most significant bits first and run on across rows. At depth 4,
            // pixel 2 is the high nibble of byte 1 (shift 4) and pixel 3 is the low nibble (shift
            // 0).
            long bit = (long)i * depth;
            int index = (int)(bit / 8);
            // Short data ends the loop early and leaves the remaining pixels at index 0.
            if ( index >= packed.length )
                break;
            unpacked[i] = (byte)((packed[index] >> (8 - depth - (int)(bit % 8))) & mask);
        }
        return unpacked;
    }

    public synchronized int getByteCount()
    {
        // Packed size in bytes; for 100 x 50 at depth 4 this is 2500.
        return ((height * (width * depth)) / 8);
    }

    public String toString()
    {
        // One line per header field, each prefixed by the resource name.
        return name + ": Width = " + width + "\n" +
            name + ": Height = " + height + "\n" +
            name + ": Depth = " + depth + "\n" +
            name + ": Interlaced = " + interlaced + "\n" +
            name + ": Padding = " + padding + "\n" +
            name + ": Compression = " + compression + "\n" +
            name + ": Compressed_Size = " + compressedSize + "\n";
    }
    
    public String getName()
    {
        return name;
    }

    protected int getCompressedSize()
    {
        return compressedSize;
    }

    /**
     * Reads the header and the pixel data of this resource from the stream.
     */
    public synchronized void decode( DataInputStream input ) throws IOException
    {
        // Order matters: readHeader sets compressedSize and depth, which readPixels and later
        // buildImage rely on.
        readHeader( input );
        readPixels( input );

        log.detail( "STImage: "+name+" done decoding" );
    }

    public mtk7375( String name )
    {
        this.name = name;
    }

    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, so the method can be
     * used in the static field initializer.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
