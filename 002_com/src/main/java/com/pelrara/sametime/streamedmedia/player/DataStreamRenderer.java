package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.zip.Inflater;

/**
 * Display manager class for native Sametime graphics stream.
 *
 * @see StreamRenderer
 */
public class DataStreamRenderer extends StreamRenderer implements Runnable {
    private ScaledImageCanvas displayComponent = null;   // physical component - repaints
    private static final int FLAG_VALUE_4A = 4;
    private static final int FLAG_VALUE_3A = 3;
    private static final int FLAG_VALUE_2A = 2;
    private static final int FLAG_VALUE_1A = 1;
    private static final int FLAG_VALUE_0A = 0;
    private static final int FLAG_VALUE_2B = 2;
    private static final int FLAG_VALUE_1B = 1;
    private static final int FLAG_VALUE_18A = 18;
    private static final int FLAG_VALUE_17A = 17;
    private static final int FLAG_VALUE_16A = 16;
    private static final int FLAG_VALUE_14A = 14;
    private static final int FLAG_VALUE_10A = 10;
    private static final int FLAG_VALUE_8A = 8;
    private static final int FLAG_VALUE_6A = 6;
    private static final int FLAG_VALUE_4B = 4;
    private static final int FLAG_VALUE_2C = 2;
    private static final int FLAG_VALUE_0B = 0;
    private static final int FLAG_VALUE_0C = 0;
    private static final int FLAG_VALUE_2D = 2;
    private static final int FLAG_VALUE_1C = 1;
    private static final int FLAG_VALUE_0D = 0;
    private static final int FLAG_VALUE_2E = 2;
    private static final int FLAG_VALUE_10B = 10;
    private static final int FLAG_VALUE_10C = 10;
    private static final int FLAG_VALUE_9A = 9;
    private static final int FLAG_VALUE_8B = 8;
    private static final int FLAG_VALUE_6B = 6;
    private static final int FLAG_VALUE_4C = 4;
    private static final int FLAG_VALUE_2F = 2;
    private static final int FLAG_VALUE_0E = 0;
    private static final int FLAG_VALUE_0F = 0;
    private static final int FLAG_VALUE_4D = 4;
    private static final int FLAG_VALUE_3B = 3;
    private static final int FLAG_VALUE_2G = 2;
    private static final int FLAG_VALUE_1D = 1;
    private static final int FLAG_VALUE_0G = 0;
    private static final int FLAG_VALUE_10D = 10;
    private static final int FLAG_VALUE_9B = 9;
    private static final int FLAG_VALUE_8C = 8;
    private static final int FLAG_VALUE_6C = 6;
    private static final int FLAG_VALUE_4E = 4;
    private static final int FLAG_VALUE_2H = 2;
    private static final int FLAG_VALUE_0H = 0;
    private static final int FLAG_VALUE_0I = 0;
    private static final int FLAG_VALUE_1E = 1;
    private static final int FLAG_VALUE_1F = 1;
    private static final int SLEEP_MS = 200;
    private boolean     imageReady = false;      // set once a frame header has been parsed
    private int         reservedFlag = 0;
    private int         compressionType = 0;     // type of compression used for the block
    private int         rowWidth = 0;            // width of a block row in pixels
    private int         remainingRows = 0;       // rows in the current block
    private int         startColumn = 0;         // left position of the block
    private int         startRow = 0;            // top row of the block
    private int         blockLength = 0;         // size of the incoming block data
    private byte[]      blockData = null;        // block data for render processing
    private byte[]      prerollBuffer = null;    // buffers a frame header split over packets
    private int         prerollLength = 0;       // total size of the buffered frame header
    private int         prerollOffset = 0;
    private int         bytesReceived = 0;
    private int         writeOffset = 0;
    private boolean     blockReady = true;
    private Inflater    inflater = null;         // inflates compressed blocks
    private byte[]      decompressBuffer = null; // holds up to 32 decompressed rows
    private int         imageWidth = 0;
    private int         imageHeight = 0;
    private int         redMask = 0;
    private int         greenMask = 0;
    private int         blueMask = 0;
    private int         bytesPerPixel = 0;
    private int         imageFormat = 0; 
    private int         streamNumber = -1;
    private int         keyFrameId = 0;
    private int         lastSeq = 0;
    private int         pendingFrameCount   = 0;
    private int         reservedCounter = 0;
    private Thread      watchdogThread = null;   // this class runs as a thread
    /**
     * Receives event 10 when data arrives after a quiet period and event 11 on a timeout or a
     * revoke.
     */
    private MediaEventHandler controller = null;         // controller listener object
    private boolean     running = false;
    private static Diagnostic  log = Diagnostic.getLogger (DataStreamRenderer.class.getName());
    private int         idleTicks = 0;           // clock tick counter
    private boolean     watchdogFired = true;    // do not fire every n seconds !
    private final static int             WATCHDOG_THRESHOLD = 300; // about 60 secs. without data from sender
    private static final int             STREAM_TYPE = 1;
    private Object      pixelArray = null;       // either an (int[]) or (byte[]), depending on the colorModel
    private int         pixelBufferSize = 0;     // number of bytes for decompressing
    private IndexColorModel       indexColorModel = null;    // for 1 byte-per-pixel values
    private DirectColorModel      directColorModel = null;   // for 2,3,or 4 byte-per-pixel values
    private MemoryImageSource     imageSource = null;        // object that produces pixels for the Image
    private Image       image = null;              // the image produced from all of the info above
    private byte[]      paletteRed = null;         // for 1 byte-per-pixel pallette colors
    private byte[]      paletteGreen = null;
    private byte[]      paletteBlue = null;
    private Toolkit     toolkit = null;
    private int         paletteChecksum = 0;      // used to see if it changed or not
/**
 * <P> The watchdog thread's run method. If no data has arrived
 * for about 60 seconds, a stream timeout event is fired to
 * the controller.
 * </P>
 */
    public void run() {
        MediaControllerEvent evt = null;

        try {
            while (running) {
                Thread.sleep (SLEEP_MS);

                if (!running) return;  // stop was requested while sleeping

                if (false == watchdogFired) {
                    if (idleTicks >= WATCHDOG_THRESHOLD) {             
                        watchdogFired = true;
                        evt = new MediaControllerEvent (11, controller);
                        controller.onMediaEvent (evt);
                        evt = null;
                    }
                }

                idleTicks++;
            }
        } catch (InterruptedException sleepFailed) {}
    }

    public void clearStreams() {
        super.clearStreams();

        if (null != displayComponent) {
            displayComponent.disposeVideoBuffers();
            displayComponent = null;
        }

        if (watchdogThread != null) {
            try {
                running = false;
                watchdogThread.join();
                watchdogThread = null;
            } catch (InterruptedException exit) {}
        }
    }

    public void setVisibleComponent (Component comp) {
        displayComponent = (ScaledImageCanvas)comp;
        // The size stays 0 x 0 until the first frame header has been parsed.
        if (null != displayComponent)
            displayComponent.setFrameSize (imageWidth, imageHeight);
    }

    public void resetStream() {
        imageReady = false;
        imageWidth = 0;
        imageHeight = 0;

        if (null != displayComponent)
            displayComponent.setFrameSize (imageWidth, imageHeight);
    }

    /**
     * Converts up to 32 rows of little-endian pixel bytes into pixelArray. Row ix starts at ix *
     * imageWidth, column 0. Rows must not exceed 32, and rowWidth must not exceed imageWidth.
     */
    public void renderPixelData (byte[] blockData, int bytesOffset, int startRow, int rows) {

        if (1 == imageFormat) {
            for (int ix = 0; ix < rows; ix++) {
                int offset = ix * imageWidth;

                for (int iy = 0; iy < rowWidth; iy++) {
                    int source = (int)blockData[bytesOffset++] & 0xFF;
                    ((byte[])pixelArray)[offset++] = (byte)source;
                }
            }
        } else if (2 == imageFormat) {
            for (int ix = 0; ix < rows; ix++) {
                int offset = ix * (imageWidth);

                for (int iy = 0; iy < rowWidth; iy++) {
                    int c0 = blockData[bytesOffset++];
                    int c1 = blockData[bytesOffset++];
                    // Two bytes with c0 low: 0x34, 0x12 give 0x1234. The masks undo sign extension
                    // of the bytes.
                    int source = (c1 << 8 & 0xFF00) + (c0 & 0xFF);
                    ((int[])pixelArray)[offset++] = source;
                }
            }
        } else if (3 == imageFormat) {
            for (int ix = 0; ix < rows; ix++) {
                int offset = ix * (imageWidth);

                for (int iy = 0; iy < rowWidth; iy++) {
                    int c0 = blockData[bytesOffset++];
                    int c1 = blockData[bytesOffset++];
                    int c2 = blockData[bytesOffset++];
                    // Three bytes fill the low 24 bits, and the top byte stays 0.
                    int source = (c2 << 16 & 0xFF0000) + (c1 << 8 & 0xFF00) + (c0 & 0xFF);
                    ((int[])pixelArray)[offset++] = source;    // no alpha channel
                }
            }
        } else if (4 == imageFormat) {
            for (int ix = 0; ix < rows; ix++) {
                int offset = ix * (imageWidth);

                for (int iy = 0; iy < rowWidth; iy++) {
                    int c0 = blockData[bytesOffset++];
                    int c1 = blockData[bytesOffset++];
                    int c2 = blockData[bytesOffset++];
                    int c3 = blockData[bytesOffset++];
                    // Four bytes, with c3 in the top 8 bits.
                    int source = (c3 << 24 & 0xFF000000) + (c2 << 16 & 0xFF0000) + (c1 << 8 & 0xFF00) + (c0 & 0xFF);
                    ((int[])pixelArray)[offset++] = source;
                }
            }
        }

        if (null != displayComponent) {
            // Flushing drops cached pixels so the next draw rebuilds from the updated pixelArray.
            image.flush();
            // startRow here is the parameter, the target row of this strip, not the block field.
            displayComponent.drawRegion (startColumn, startRow, rowWidth, rows, image);
        }
    }

    /**
     * Renders the current block in strips of 32 rows to match pixelArray. For example, 70 rows
     * give strips of 32, 32 and 6.
     */
    public void decodeBlock() {
        int byteCount = 0;
        
        if (0 == compressionType) {  // zero is uncompressed pixel data
            int rowsRemaining = remainingRows;
            int bytesOffset = 0;
            int rendering_row = 0;
            int rendering_cnt = 0;
            rendering_row = startRow;
            
            while (rowsRemaining > 0) {
                // track how many rows to process and the number of bytes involved
                if (rowsRemaining >= 32) {
                    rendering_cnt = 32;
                    rowsRemaining -= 32;
                } else {
                    rendering_cnt = rowsRemaining;
                    rowsRemaining = 0;
                }
                
                byteCount = rendering_cnt * rowWidth * bytesPerPixel;
                renderPixelData (blockData, bytesOffset, rendering_row, rendering_cnt);
                rendering_row += rendering_cnt;
                // Only the uncompressed path advances through blockData. The compressed path
                // refills decompressBuffer from index 0 for each strip.
                bytesOffset += byteCount;
            }
        } else if (1 == compressionType) {  // one is deflate compressed data, inflated 32 lines at a time
            try {
                // The inflater keeps its state across blocks unless a block header sets flag bit
                // 0. Until then, consecutive blocks continue one deflate stream.
                inflater.setInput (blockData, 0, blockLength);
            } catch (Exception e) {
                log.info ("DSR: LZ77 **ERROR** on setInput...");
                imageReady = false; return;
            }

            int rowsRemaining = remainingRows;
            int bytesOffset = 0;
            int rendering_row = 0;
            int rendering_cnt = 0;
            rendering_row = startRow;

            while (rowsRemaining > 0) {
                // track how many rows to process and the number of bytes involved
                if (rowsRemaining >= 32) {
                    rendering_cnt = 32;
                    rowsRemaining -= 32;
                } else {
                    rendering_cnt = rowsRemaining;
                    rowsRemaining = 0;
                }

                byteCount = rendering_cnt * rowWidth * bytesPerPixel;

                try {
                    // A short inflate is only logged. The strip is still drawn from whatever
                    // decompressBuffer holds.
                    if (inflater.inflate (decompressBuffer, 0, byteCount) != byteCount) {
                        log.info ("DSR: DECOMP mismatch occurred...");
                    }
                } catch (Exception e) {
                    log.info ("DSR: LZ77 **ERROR** on inflate...");
                    imageReady = false; return;
                }

                renderPixelData (decompressBuffer, bytesOffset, rendering_row, rendering_cnt);
                rendering_row += rendering_cnt;
            }
        } else {
            log.info ("DSR: COMP TYPE not supported yet... T:" + compressionType);
        }
    }

    /**
     * The frame header starts at offset + 10 with a 2-byte size. Width, height, format and palette
     * size follow at +12, +14, +16 and +18. The palette or masks start at offset + 20 + 2 *
     * palette size.
     */
    public void parseFrameHeader (byte[] dataArray, int offset) {
        int readOffset = 10 + offset;
        int colorCheckSum = 0;

        int imgWidth     = readShort (dataArray, readOffset + 2);
        int imgHeight    = readShort (dataArray, readOffset + 4);
        int imgFormat    = readShort (dataArray, readOffset + 6);

        int palettesize  = readShort (dataArray, readOffset + 8);
        readOffset = palettesize * 2 + 20 + offset;   // skip the header and palette size entries

        if (1 == imgFormat) {   // 8 bit indexed
            // Allocated once and overwritten in place by every indexed header.
            if (null == paletteRed) {  // one time operation
                paletteRed = new byte[256];
                paletteGreen = new byte[256];
                paletteBlue = new byte[256];
            }

            // checksum of the palette, used to detect a palette change
            colorCheckSum = 0;

            // Sums the 768 signed palette bytes. Only a changed sum rebuilds the color model when
            // the geometry is unchanged.
            for (int ix = 0; ix < (256 * 3); ix++) {  // 768 bytes...
                int colorByte = dataArray[readOffset + ix];
                colorCheckSum += colorByte;
            }

            for (int ix = 0; ix < 256; ix++) {
                byte colorByte = dataArray[readOffset++];
                paletteRed[ix] = colorByte;
            }

            for (int ix = 0; ix < 256; ix++) {
                byte colorByte = dataArray[readOffset++];
                paletteGreen[ix] = colorByte;
            }

            for (int ix = 0; ix < 256; ix++) {
                byte colorByte = dataArray[readOffset++];
                paletteBlue[ix] = colorByte;
            }
        } else {  // higher bit depths carry color masks instead of a palette
            // Masks are read big-endian, unlike the little-endian pixel data. They are read even
            // for a format that the switch below rejects.
            redMask   = readInt (dataArray, readOffset);        // red ... 
            greenMask = readInt (dataArray, readOffset +4);     // green ... 
            blueMask  = readInt (dataArray, readOffset +8);     // blue ... 
        }

        switch (imgFormat) {
            case 1 :
                bytesPerPixel = 1; break;
            case 2 :
                bytesPerPixel = 2; break;
            case 3 :
                bytesPerPixel = 3; break;
            case 4 :
                bytesPerPixel = 4; break;
            // A rejected format leaves the current geometry as it was. It clears imageReady, so
            // block headers are ignored until a valid frame header arrives.
            default: {
                log.info ("DSR: **ERROR** - invalid image format... f:" + imgFormat);
                bytesPerPixel = 0;
                imageReady = false;
                return;
            }
        }   // rejects an invalid image format

        //  determine if the incoming frame differs from the current frame dimensions

        if ((imageWidth != imgWidth) || (imageHeight != imgHeight) || (imageFormat != imgFormat)) {
            imageWidth = imgWidth;
            imageHeight = imgHeight;
            imageFormat = imgFormat;

            if (null != displayComponent)
                displayComponent.setFrameSize (imageWidth, imageHeight);

            if (1 == bytesPerPixel) {
                // Each buffer holds a 32-row strip. For example, a width of 640 at 3 bytes per
                // pixel gives an int[20480] and a 61440-byte decompressBuffer.
                pixelArray       = new byte[32 * imageWidth];   // used to generate 32 lines at a time from any fmt 
                pixelBufferSize  = 32 * imageWidth * bytesPerPixel;
                decompressBuffer = new byte[pixelBufferSize];   // used for decompressing 
                paletteChecksum  = colorCheckSum;
                indexColorModel  = new IndexColorModel (8, 256, paletteRed, paletteGreen, paletteBlue);
                imageSource      = new MemoryImageSource (imageWidth, 32, indexColorModel,
                                                          (byte[])pixelArray, 0, imageWidth); 
            } else {
                pixelArray       = new int[32 * imageWidth];
                pixelBufferSize  = 32 * imageWidth * bytesPerPixel;
                decompressBuffer = new byte[pixelBufferSize];
                // Bits per pixel is bytesPerPixel * 8, for example 16 for format 2.
                directColorModel = new DirectColorModel (bytesPerPixel * 8, redMask, greenMask, blueMask);
                imageSource      = new MemoryImageSource (imageWidth, 32, directColorModel,
                                                          (int[])pixelArray, 0, imageWidth); 
            }

            image = toolkit.createImage (imageSource);
        } else {  //  same geometry; rebuild only if the palette changed
            // For an indexed frame with the same geometry, only a palette change recreates the
            // color model, source and image.
            if ((1 == imageFormat) && (colorCheckSum != paletteChecksum)) {
                paletteChecksum = colorCheckSum;
                indexColorModel = new IndexColorModel (8, 256, paletteRed, paletteGreen, paletteBlue);
                imageSource     = new MemoryImageSource (imageWidth, 32,
                                                         indexColorModel, (byte[])pixelArray, 0, imageWidth); 
                image           = toolkit.createImage (imageSource);
            }
        }

        imageReady = true;
    }

    private final int readInt (byte[] bytes, int offset) {
        // Big-endian and signed. For example, bytes 00 00 01 00 give 256, and a set top bit gives
        // a negative value.
        int b3 = ((int)bytes[offset++] << 24) & 0xFF000000;
        int b2 = ((int)bytes[offset++] << 16) & 0x00FF0000;
        int b1 = ((int)bytes[offset++] << 8) & 0x0000FF00;
        int b0 = (int)bytes[offset] & 0xFF;
        return (b3 + b2 + b1 + b0);
    }

    private final int readShort (byte[] bytes, int offset) {
        // Big-endian and unsigned, in the range 0 to 65535.
        int b1 = (bytes[offset++] << 8) & 0xFF00;
        int b0 = bytes[offset] & 0xFF;
        return (b1 + b0);
    }
/**
 * <P> Handles incoming graphics stream data: frame headers,
 * block headers, block data and stream updates.
 * </P>
 *
 * @param  seq                  Sequence number, wraps at 64k.
 * @param  dataArray            Holds the packet bytes.
 * @param  offset               Offset into dataArray.
 * @param  length               Length of the packet in bytes.
 */
    protected synchronized void renderData (byte reservedFlag, boolean inSync, Long true_ts, 
                                            int seq, long markTime, 
                                            byte[] dataArray, int offset, int length) { 
        int sequenceErrors = 0;

        if (true == super.enabled)
            return;

        // The common header is 10 bytes of big-endian 16-bit fields: version, stream number, key
        // frame id, pending frame count and block type.
        if (length < 10) {
            log.info ("DSR: **ERROR** - packet size is less than required CBS...");
            return;
        }

        int readOffset = offset;  // start of the common block header

        // Only versions 0 and 1 are accepted.
        int version = readShort (dataArray, 0 + readOffset);
        if (version > 1) {
            log.info ("DataStreamRenderer: processPrerolledData - Unknown Version#:"
                + version + " -- expecting:" + 1);
            return;
        }

        int streamNumber  = readShort (dataArray, 2 + readOffset);
        int keyFrameId   = readShort (dataArray, 4 + readOffset);
        int pendingFrameCount = readShort (dataArray, 6 + readOffset);
        // Only the low byte of the type field is used.
        int blockType    = readShort (dataArray, 8 + readOffset) & 0xFF;

        // NOTE: (blockType=0) - frame header
        //     : (blockType=1) - continuation of a split frame header
        //     : (blockType=2) - block header
        //     : (blockType=3) - corresponding block data
        //     : (blockType=4) - stream update

        // remember the pending frame count while no image is ready
        if ((false == imageReady) && (0 != pendingFrameCount)) {
            if ((0 != blockType) && (1 != blockType)) {
                this.pendingFrameCount = pendingFrameCount;                
            }
        }

        int expectedSeq = lastSeq + 1;
        if (65536 == expectedSeq)
            expectedSeq = 0;

        // Any gap after the first packet clears imageReady. Block headers and data are then
        // dropped until a new frame header parses.
        if ((seq != expectedSeq) && (0 != lastSeq)) {   // if missed packet...
            // ERROR
            if (true == imageReady) {
                sequenceErrors = (seq - expectedSeq);   // spits out stats
                log.info ("<STATUS-MSG> **** [CONGESTION - SEQ number missing] e:"
                    + expectedSeq + " a:" + seq + " d:" + sequenceErrors);
            }
            imageReady = false;
        }

        lastSeq = seq;
        readOffset = 10 + offset;   // offset to start of bytes for type of stream...

        switch (blockType) {
            case 0: {   // frame header
                int BHB_SIZE = readShort (dataArray, readOffset + 0);

                //  a frame header larger than this packet is buffered until complete
                if (length - 10 < BHB_SIZE) {
                    prerollOffset = 10; prerollLength   = BHB_SIZE + 10 + 2;
                    prerollBuffer   = new byte[prerollLength];

                    try {
                        // prerollOffset is 10 here, so this copies length - 10 payload bytes.
                        System.arraycopy (dataArray, 10 + offset, prerollBuffer, prerollOffset, length - prerollOffset);
                    } catch (Exception e) { log.info ("DSR: AA arraycopy EXCEPTION..."); return; }

                    prerollOffset += (length - 10);             
                } else {
                    parseFrameHeader (dataArray, offset);
                }

                // Adopted at once, even while the header is still being buffered.
                this.streamNumber  = streamNumber;
                this.keyFrameId   = keyFrameId;
                break;
            } case 1: {   // frame header continuation
                // parse the frame header once all of its bytes have arrived
                try {
                    // A continuation with no buffered header, or one that overruns the buffer,
                    // makes this copy throw. The packet is then logged and dropped.
                    System.arraycopy (dataArray, 10 + offset, prerollBuffer, prerollOffset, length - 10);
                } catch (Exception e) { log.info ("DSR: BB arraycopy EXCEPTION..."); return; }

                prerollOffset += (length - 10);

                // The header is parsed only when the buffer is filled exactly.
                if (prerollOffset == prerollLength) {
                    parseFrameHeader (prerollBuffer, 0);
                    prerollBuffer = null;
                }
                break;
            } case 2: {   // block header
                // the block header must correctly target the most recent frame header sent                
                if (false == imageReady) return;   // can't process data without geom etc...

                if (streamNumber != this.streamNumber) {   // if this block header starts different stream
                    log.info ("GW_TYPE_BLOCK_HEADER - wrong stream number Rx'd e:" + this.streamNumber + " r:" + streamNumber);
                    imageReady = false;            // well don't use any previous image
                    return;
                }

                // The block header holds payload size, row width at +2, rows at +4, column at +6,
                // row at +8, a 4-byte length at +10, flags at +14 and compression at +16. That is
                // 18 bytes, hence the minimum below.
                int payloadSize   = readShort (dataArray, readOffset + 0);

                if (payloadSize < 18) {
                    log.info ("**ERROR** - packet size is less than required BHB... s:" + payloadSize);
                    return;
                }

                if (this.keyFrameId != keyFrameId) {
                    log.info ("GW_TYPE_BLOCK_HEADER - KF mismatch expecting:" + this.keyFrameId + " received:" + keyFrameId);
                    imageReady = false; return;
                }

                rowWidth = readShort (dataArray, readOffset + 2);
                remainingRows = readShort (dataArray, readOffset + 4);
                startColumn = readShort (dataArray, readOffset + 6);
                startRow = readShort (dataArray, readOffset + 8);
                blockLength = readInt (dataArray, readOffset + 10);

                // readInt is signed, so a length with the top bit set arrives negative.
                if (blockLength < 0) {
                    log.info ("**ERROR** - invalid block length... l:" + blockLength);
                    imageReady = false; return;
                }

                int blockFlags = readShort (dataArray, readOffset + 14);

                // Bit 0 starts a fresh deflate stream for this block.
                if (0 != (blockFlags & 1)) {
                     inflater.reset();    // flag 1 resets the inflater
                }

                compressionType = readShort (dataArray, readOffset + 16);

                // Bit 1 resizes the display to 0 x 0 and then back to the frame size.
                if (0 != ( blockFlags & 2)) {
                     if (null != displayComponent) {
                        displayComponent.setFrameSize (0, 0);
                        displayComponent.setFrameSize (imageWidth, imageHeight);
                     }
                }

                // next comes the data block; storage grows as its bytes arrive
                blockData = new byte[0];
                bytesReceived = 0;
                writeOffset = 0;
                blockReady = true;
                break;
            } case 3: {   // block data
                // Any block data packet counts as activity, even one dropped below.
                idleTicks = 0;              // reset because a message has arrived

                if (true == watchdogFired) {        // if the timeout has been reached
                    watchdogFired = false;          // just reset flag to indicate data has arrived
                    MediaControllerEvent evt = new MediaControllerEvent (10, controller);
                    controller.onMediaEvent (evt);  // and notify the controller
                    evt = null;
                }

                if ((true != blockReady) || (true != imageReady))
                    break;  // missing block header, missing frame data, or bad render state

                // the corresponding data block must target the previous block header
                if (this.keyFrameId != keyFrameId) {
                    log.info ("GW_TYPE_BLOCK_DATA - KF mismatch expecting:" + this.keyFrameId + " received:" + keyFrameId);
                    imageReady = false; return;
                }

                if (streamNumber != this.streamNumber) {   // if this block header starts different stream
                    log.info ("GW_TYPE_BLOCK_DATA - wrong stream number Rx'd e:" + this.streamNumber + " r:" + streamNumber);
                    imageReady = false;            // well don't use any previous image
                    return;
                }

                bytesReceived += (length - 10);
                try {
                    int needed = writeOffset + (length - 10);
                    // Data that would pass blockLength does not grow the array. The copy then
                    // throws and the packet is dropped.
                    if ((needed > blockData.length) && (needed <= blockLength)) {
                        byte[] grown = new byte[Math.min (blockLength, Math.max (needed, blockData.length * 2))];
                        System.arraycopy (blockData, 0, grown, 0, writeOffset);
                        blockData = grown;
                    }
                    System.arraycopy (dataArray, 10 + offset, blockData, writeOffset, length - 10);
                } catch (Exception e) { log.info ("DSR: CC arraycopy EXCEPTION..."); return; }
                writeOffset += (length - 10);

                // The block is decoded only when the byte count matches blockLength exactly.
                if (bytesReceived == blockLength) {
                    decodeBlock();
                    blockReady = true;
                    blockLength = 0;
                }
                break;
            } case 4: {   // stream update
                // An update with stream 0 after a nonzero stream clears the display size. Event 11
                // fires only when a display component is set.
                if ((0 == streamNumber) && (0 != this.streamNumber)) {  // if (REVOKE) UPDATE ARRIVES
                    this.streamNumber = 0;

                    imageWidth = 0; imageHeight = 0;
                    if (null != displayComponent) {
                        displayComponent.setFrameSize (imageWidth, imageHeight);
                        if (false == watchdogFired) {
                            watchdogFired = true;
                            MediaControllerEvent evt =
                                new MediaControllerEvent (11, controller);
                            controller.onMediaEvent (evt);
                            evt = null;
                        }
                    }

                    imageReady = false;
                }
                break;
            } default: {
                log.info ("**ERROR** - unknown COMMON BLOCK PktType:" + blockType);
                break;
            }
        }   // end blockType switch
    }

    public void start (int preroll) {
        super.configure (preroll, SLEEP_MS, STREAM_TYPE);

        // Must run before any frame header or compressed block, since parseFrameHeader uses the
        // toolkit and decodeBlock uses the inflater.
        inflater = new Inflater();
        toolkit = Toolkit.getDefaultToolkit();

        if (null == watchdogThread) {
            running = true;
            watchdogThread = new Thread (this);
            watchdogThread.setName ("DataStreamRenderer - Stream Watchdog");
            watchdogThread.start();
        }
    }

    public DataStreamRenderer (MediaEventHandler cont) {
        super();
        controller = cont;          // used by evt notification
    }
}
