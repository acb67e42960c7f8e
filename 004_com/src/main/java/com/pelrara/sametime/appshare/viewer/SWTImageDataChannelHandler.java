package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Receives image data over the application share image data channel,
 * decompresses it and hands it to the share controller for repainting. Also
 * decodes cursor updates, whose rows arrive bottom up.
 */
public class SWTImageDataChannelHandler implements STChannelListener, STAppShareVersion, ImageDataChannelHandler {

    private STChannel ImageData_Channel = null; // channel carrying the image data

    private STChannel Host_Channel = null; // channel to the sharing host

    /**
     * Receives size, cursor, keyframe and repaint notifications; shutdown sets it to null.
     */
    private STAppShareController AppShare_Controller = null;

    /**
     * One Inflater for the whole session, so a zlib stream can span many deflate sub-packets; it
     * is reset in allocateImageMemory when the header flag asks and in decompressData after a
     * non-deflate sub-packet.
     */
    private Inflater Data_Inflater = null;

    /**
     * Full-frame index buffer of Image_Width * Image_Height bytes, allocated only for depths of 8
     * bits or less; every 8-bit region is also copied here so a palette change can repaint the
     * whole window.
     */
    private Object Bitmap_Data = null;

    /**
     * Per-sub-packet pixel buffer of Block_Width * Block_Height * Bytes_Per_Pixel bytes,
     * reallocated in decodeDataPacketHeader for every sub-packet and wrapped by Small_ImageData.
     */
    private Object Small_Bitmap_Data = null;

    /**
     * A value of 0 means no block is in transfer, which is the only state in which flow-test,
     * cursor and minimized messages are recognised.
     */
    private int Current_Data_Block_Offset = 0; // per block

    /**
     * Expected length of the next block, taken from the last 6-byte size message; data chunks are
     * dropped while it is 0 or negative.
     */
    private int Size_Of_Buffer = 0; // per block

    private int Block_Count = 0; // blocks processed

    /**
     * Colour masks from header bytes 17 to 28, read big-endian, used for the direct palette when
     * depth is above 8 bits.
     */
    private int Red_Pixel_Mask = 0;

    private int Green_Pixel_Mask = 0;

    private int Blue_Pixel_Mask = 0;

    /**
     * Values from the latest header; they become the current ones only in allocateImageMemory,
     * which compares them with the old ones to detect a size or depth change.
     */
    private int New_Bits_Per_Pixel = 0; // PassedIn

    private int Bits_Per_Pixel = 0;

    private int Image_Width = 0;

    private int New_Image_Width = 0; // PassedIn

    private int Image_Height = 0;

    private int New_Image_Height = 0; // PassedIn

    private int Small_Width = 0;
    
    private int Small_Height = 0;

    /**
     * Set from header byte 16 and read once per header by allocateImageMemory.
     */
    private boolean Reset_Inflater_Flag = false;

    /**
     * True after an uncompressed or image-file sub-packet, so the next deflate sub-packet starts
     * with a reset inflater.
     */
    private boolean Reset_Required_On_Next_Pass = false;

    /**
     * 256-colour palette filled from the header and used to build Index_Palette_Model.
     */
    private RGB RGB_Pixels[] = null;

    /**
     * False until dataSyncSignalReceived is called; while false, flow-test messages are not
     * echoed.
     */
    private boolean Flow_Test_Ack_Enabled = false;

    /**
     * Set by each header so that the first following data block runs allocateImageMemory exactly
     * once.
     */
    private boolean First_Image_Data_Block = false;

    /**
     * Cleared at the start of processHeader and set only after a header parses fully;
     * allocateImageMemory also clears it for depths above 32, and data blocks are skipped while it
     * is false.
     */
    private boolean Valid_Header_Received = false;

    /**
     * Set when header byte 6 is 0; decides whether direct-colour pixels are reordered in
     * moveDataToBitmap.
     */
    private boolean Byte_Reversal_Required = false;

    /**
     * Set when a sub-packet fails to decode and stays set, so later data blocks are skipped, until
     * allocateImageMemory runs after a header carrying the reset flag.
     */
    private boolean Decompression_Error = false;

    /**
     * Reassembly buffer of Size_Of_Buffer bytes; it is the received array itself when a whole
     * block arrives in one message.
     */
    private byte[] Current_Data_Block_In_Transfer = null;

    /**
     * Message types recognised by the first byte of a message, and only while no block is in
     * transfer.
     */
    public static final int FLOW_TEST = 0x11; // decimal 17

    /**
     * Single-byte message sent on the host channel by sendConfirm.
     */
    public static final int PRIVATE_JOIN_CONFIRM = 0x09;

    public static final int CURSOR_POINTS = 0x13; // decimal 19

    public static final int CURSOR_POINTS2 = 0x33; // decimal 51
    
    public static final int MINIMIZED = 0x14; // decimal 20

    /**
     * Sub-packet types decoded as whole image files by SWT; types 16 (none) and 17 (deflate) carry
     * raw pixels and are handled in decompressData.
     */
    private static final int JPEG_FORMAT = 18;

    private static final int PNG_FORMAT = 19;

    private static final int GIF_FORMAT = 20;

    /**
     * Read position inside the block given to processData; decodeDataPacketHeader moves it past
     * the 21-byte sub-packet header and processData then adds Block_Length.
     */
    private int Data_Packet_Offset = 0;

    /**
     * This and the following block fields describe the current sub-packet and are all read
     * big-endian by decodeDataPacketHeader.
     */
    private int Block_Length = 0;

    private int Block_Height = 0;

    private int Block_X_Offset = 0;

    private int Block_Y_Offset = 0;

    private int Block_Width = 0;

    private int Compression_Type = 0;

    /**
     * Decode target for raw and deflate sub-packets; it grows to the largest block seen and never
     * shrinks, so it can be longer than the current block.
     */
    private byte Region_Image_Buffer[] = null;

    /**
     * Stays 0 after a header with a depth above 32; decodeDataPacketHeader sizes its buffers with
     * it.
     */
    private int Bytes_Per_Pixel = 0; // size of pixels in image buffer

    /**
     * Built from RGB_Pixels for depths of 8 bits or less.
     */
    private PaletteData Index_Palette_Model = null;

    /**
     * Built from the three header masks for deeper images.
     */
    private PaletteData Direct_Palette_Model = null;

    /**
     * Cursor palette from init: indices 0 to 254 are black and 255 is white, so T and B both draw
     * black but index 0 is also marked transparent.
     */
    private PaletteData Cursor_Index_Palette_Model = null;

    /**
     * Image handed to the controller for the latest sub-packet, either decoded from a JPEG, PNG or
     * GIF payload or wrapped around Small_Bitmap_Data.
     */
    private ImageData Small_ImageData = null;

    /**
     * Variant built when the region is taller than 32 rows; it uses the same Small_Bitmap_Data
     * array.
     */
    private ImageData Small_ImageData32 = null;

    /**
     * Full-window index image built for a palette-only repaint and dropped right after.
     */
    private ImageData Palette_ImageData = null;

    /**
     * Last decoded cursor shape; a cursor message without a new shape sends this one again.
     */
    private ImageData Cursor_ImageData = null;

    /**
     * Pointer position and, below, hotspot and size from the last cursor message, each an unsigned
     * 16-bit value.
     */
    private int Cursor_X_Coordinate = 0;

    private int Cursor_Y_Coordinate = 0;

    private int Current_Cursor_Width = 0;

    private int Current_Cursor_Height = 0;

    private int Current_Hot_X = 0;

    private int Current_Hot_Y = 0;

    /**
     * Holds the byte[] of palette indices for the current cursor shape, one byte per pixel.
     */
    private Object Current_Cursor = null;

    byte[] Raw_Image_Data = null; // compressed image bytes passed along with repaint requests

    /**
     * Palette indices written into cursor pixels; Cursor_Index_Palette_Model gives the colour each
     * one draws.
     */
    private static final byte W = (byte) 0xFF; // white (-1)

    private static final byte B = (byte) 0x01; // black (1)

    private static final byte T = (byte) 0x00; // transparent (0)

    private final Logger logger = Logger.getLogger(SWTImageDataChannelHandler.class.getName());

    /**
     * Incremented once for each flow-test message received.
     */
    private int flowTestCounter = 1;
    
    /**
     * Time in milliseconds of the most recent message on the image channel.
     */
    private long lastDataTime = 0;

    /**
     * Sets up the classes internals and attempts to join the imagedata channel.
     * 
     * @param aShareControl
     *            references the main share controller object
     * @param IDataChannel
     *            references the channel used to distribute images
     * @param HostChannel
     *            references the channel to the host
     * @param hostId
     *            not used
     */
    @Override
    public void init(STAppShareController aShareControl, STChannel IDataChannel, STChannel HostChannel, int hostId) {
        // Stores the collaborators, prepares palettes and the inflater, joins the image channel
        // and only then sends the join confirmation to the host.
        this.AppShare_Controller = aShareControl;
        this.ImageData_Channel = IDataChannel;
        this.Host_Channel = HostChannel;
        // Filled by processHeader; 256 slots because the header palette always has 256 entries.
        RGB_Pixels = new RGB[256];
        RGB[] rgb = new RGB[256];
        // Every entry but the last is black and entry 255 is white, matching the cursor byte
        // values B (1) and W (0xFF); entry 0 doubles as the transparent index.
        for (int i = 0; i < rgb.length - 1; i++)
            rgb[i] = new RGB(0, 0, 0);
        rgb[255] = new RGB(255, 255, 255);
        Cursor_Index_Palette_Model = new PaletteData(rgb);
        // Created once; later resets reuse this instance rather than replacing it.
        this.Data_Inflater = new Inflater();
        try {
            ImageData_Channel.addChannelListener(this);
            ImageData_Channel.join();
        }
        catch (Exception joinE) {
            // On a join failure the listener is removed, the channel reference cleared and
            // shutdown called, and the method returns before sendConfirm, so no confirmation
            // reaches the host.
            joinE.printStackTrace();
            ImageData_Channel.removeChannelListener(this);
            ImageData_Channel = null;
            shutdown();
            return;
        }
        // Reached only when addChannelListener and join both completed without an exception.
        sendConfirm();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Method called by the system when a relavent event happens on the
     * imagedata channel. Controls the initial join into the channel and calls
     * sub methods for other events.
     * 
     * @param stcevent
     *            references the event in question
     */
    @Override
    public void handleChannelEvent(STChannelEvent stcevent) {
        // Only event type 303 carries data; 300, 301 and 302 are just logged and any other type is
        // ignored.
        switch (stcevent.getEventType()) {
        case 300:
            logger.info("Channel Join Success");
            break;
        case 301:
            logger.severe("Channel join failed");
            break;
        case 302:
            logger.info("Channel leave indication");
            break;
        case 303:
            processImageDataChannelData(stcevent.getChannelData());
            break;
        default:
        }
    }

    /**
     * Interpret the data sent over the channel.
     * 
     * @param data
     *            is the data from the channel.
     */
    private void processImageDataChannelData(STChannelData data) {
        // Dispatch order matters: any 6-byte message is taken as a size message, even mid-block,
        // while flow-test, cursor and minimized messages are recognised by their first byte only
        // when no block is in transfer; everything else is block data.
        byte[] raw_data = data.getData();
        int raw_size = raw_data.length;
        lastDataTime = System.currentTimeMillis();
        if (6 == raw_size) {
            // Buffer size is little-endian in bytes 2 to 5; bytes 0x10, 0x27, 0x00, 0x00 give
            // 0x2710 = 10000. Setting the offset to 0 discards any partly received block.
            Size_Of_Buffer = ((raw_data[5] << 24) & 0xFF000000);
            Size_Of_Buffer += ((raw_data[4] << 16) & 0x00FF0000);
            Size_Of_Buffer += ((raw_data[3] << 8) & 0x0000FF00);
            Size_Of_Buffer += (raw_data[2] & 0x000000FF);
            Current_Data_Block_Offset = 0;
        }
        else if ((FLOW_TEST == raw_data[0]) && (0 == Current_Data_Block_Offset)) {
            // The whole message is echoed back unchanged, and only if acknowledgement has been
            // enabled.
            sendFlowTest(raw_data);
            flowTestCounter++;
        }
        else if ((raw_data[0] == CURSOR_POINTS2) && (0 == Current_Data_Block_Offset)) {
            // Type 0 hides the pointer and returns; any other type updates the position, and type
            // 2 also carries a new shape.
            byte pointerType = raw_data[1];
            switch (pointerType) {
            case 0: // no pointer
                AppShare_Controller.fireSetCursor(0, null, 0, 0);
                return;
            default: // 2 carries a new cursor shape
                break;
            }
            // Length checks before indexing: 6 bytes hold type and position, and a new shape needs
            // at least 15 bytes for hotspot, size and format.
            if (raw_size < 6 || (2 == pointerType && raw_size < 15)) {
                return;
            }
            // Values are unsigned 16-bit big-endian pairs; bytes 0x01, 0x2C give 300.
            Cursor_X_Coordinate = (raw_data[2] << 8) & 0xFF00;
            Cursor_X_Coordinate += raw_data[3] & 0x00FF;
            Cursor_Y_Coordinate = (raw_data[4] << 8) & 0xFF00;
            Cursor_Y_Coordinate += raw_data[5] & 0x00FF;
            if (2 == pointerType) {
                Current_Hot_X = (raw_data[6] << 8) & 0xFF00;
                Current_Hot_X += raw_data[7] & 0x00FF;
                Current_Hot_Y = (raw_data[8] << 8) & 0xFF00;
                Current_Hot_Y += raw_data[9] & 0x00FF;
                Current_Cursor_Width = (raw_data[10] << 8) & 0xFF00;
                Current_Cursor_Width += raw_data[11] & 0x00FF;
                Current_Cursor_Height = (raw_data[12] << 8) & 0xFF00;
                Current_Cursor_Height += raw_data[13] & 0x00FF;

                if (0 == raw_data[14]) { // 1bpp cursor: two bit planes, rows stored bottom up
                    // skump is the bytes per row of one bit plane (width / 8) and skina the bytes
                    // of a whole plane; for a 32 x 32 cursor these are 4 and 128, and the message
                    // must then hold at least 17 + 256 = 273 bytes.
                    int skump = Current_Cursor_Width >> 3;
                    int skina = skump * Current_Cursor_Height;
                    if (raw_size < 17 + 2 * skina) {
                        return;
                    }
                    // One byte per pixel, filled row by row from the top.
                    Current_Cursor = new byte[Current_Cursor_Width * Current_Cursor_Height];
                    int cursor_idx = 0;
                    for (int j = 0; j < Current_Cursor_Height; j++) {
                        // Output row j reads plane row Height - 1 - j, so the bottom-up rows come
                        // out top down; for height 32 and skump 4, output row 0 starts at 17 + 31
                        // * 4 = 141.
                        int i = 17 + ((Current_Cursor_Height - 1 - j) * skump);
                        for (int m = 0; m < skump; m++) {
                            byte primary_pixs = raw_data[i];
                            // The second plane sits skina bytes after the first at the same
                            // position, because i already includes the 17-byte offset.
                            byte shifted = raw_data[skina + i];
                            // Each bit, most significant first, is mapped from the pair of planes:
                            // both set gives B, only the first set gives W, only the second set
                            // gives T, and neither set gives B.
                            if ((primary_pixs & 0x80) != 0) {
                                if ((shifted & 0x80) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x80) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            // The same two-plane rule repeats for each remaining bit down to bit
                            // 0, each step writing the next pixel.
                            if ((primary_pixs & 0x40) != 0) {
                                if ((shifted & 0x40) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x40) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            if ((primary_pixs & 0x20) != 0) {
                                if ((shifted & 0x20) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x20) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            if ((primary_pixs & 0x10) != 0) {
                                if ((shifted & 0x10) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x10) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            if ((primary_pixs & 0x08) != 0) {
                                if ((shifted & 0x08) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x08) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            if ((primary_pixs & 0x04) != 0) {
                                if ((shifted & 0x04) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x04) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            if ((primary_pixs & 0x02) != 0) {
                                if ((shifted & 0x02) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x02) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            // Last bit of the byte; afterwards i moves to the next byte of both
                            // planes.
                            if ((primary_pixs & 0x01) != 0) {
                                if ((shifted & 0x01) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = W;
                                }
                            }
                            else {
                                if ((shifted & 0x01) != 0) {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = T;
                                }
                                else {
                                    ((byte[]) Current_Cursor)[cursor_idx++] = B;
                                }
                            }
                            // Moves along the current row only; the next row recomputes i with the
                            // bottom-up formula.
                            i++;
                        }
                    }
                    // 8-bit indexed image with scanline pad 1, so each row is exactly
                    // Current_Cursor_Width bytes with no padding.
                    Cursor_ImageData = new ImageData(
                            Current_Cursor_Width,
                            Current_Cursor_Height, 
                            8,
                            Cursor_Index_Palette_Model,
                            1,
                            (byte[]) Current_Cursor);
                    // Index 0, written for T pixels, is drawn as transparent.
                    Cursor_ImageData.transparentPixel = 0;
                }
            }
            // The image is placed so its hotspot lands on the pointer: pointer (100, 50) with
            // hotspot (5, 3) is drawn at (95, 47). A message without a new shape passes the last
            // Cursor_ImageData, which is null before any shape has arrived.
            AppShare_Controller.fireSetCursor(
                    1, 
                    Cursor_ImageData, 
                    Cursor_X_Coordinate - Current_Hot_X, 
                    Cursor_Y_Coordinate - Current_Hot_Y);
        }
        else if ((MINIMIZED == raw_data[0]) && (0 == Current_Data_Block_Offset)) {
            // minimized notifications are ignored
        }
        else {
            // No size message yet, so the chunk cannot be placed and is dropped.
            if (Size_Of_Buffer <= 0) {
                return;
            }
            // A chunk that passes the expected size by exactly one byte has that last byte
            // dropped; with size 1000 and 600 bytes received, a 401-byte chunk contributes 400.
            if ((Current_Data_Block_Offset + raw_size) == (Size_Of_Buffer + 1)) {
                raw_size -= 1;
            }
            // A block that arrives whole in one message is used in place without a copy.
            if ((0 == Current_Data_Block_Offset) && (raw_size == Size_Of_Buffer)) {
                Current_Data_Block_In_Transfer = raw_data;
            }
            else {
                // allocate memory only once per block
                if (0 == Current_Data_Block_Offset) {
                    try {
                        Current_Data_Block_In_Transfer = new byte[Size_Of_Buffer];
                    }
                    catch (Exception sharExcept) {
                        sharExcept.printStackTrace();
                    }
                }
                try {
                    // Appends the chunk at the current offset into the buffer allocated when the
                    // block started.
                    System.arraycopy(raw_data, 0, Current_Data_Block_In_Transfer, Current_Data_Block_Offset,
                            raw_size);
                }
                catch (Exception sharExcept) {
                    sharExcept.printStackTrace();
                }
            }
            // The block counts as complete only when the offset equals Size_Of_Buffer exactly.
            Current_Data_Block_Offset += raw_size;

            if (Current_Data_Block_Offset == Size_Of_Buffer) {
                // A complete block is routed by its first byte: 0 is a frame header, 1 is pixel
                // data, and anything else is discarded.
                if (0 == Current_Data_Block_In_Transfer[0]) { // message type %0x00
                    processHeader(Current_Data_Block_In_Transfer);
                    First_Image_Data_Block = true;
                    Block_Count = 0;
                }
                else if (0x01 == Current_Data_Block_In_Transfer[0]) {
                    // Buffers are checked and reallocated only for the first data block after each
                    // header, using the values that header recorded.
                    if (First_Image_Data_Block) {
                        allocateImageMemory();
                        First_Image_Data_Block = false;
                    }
                    // Data blocks are skipped until a valid header arrives and while a decode
                    // error is pending.
                    if (Valid_Header_Received && !Decompression_Error) {
                        Block_Count++;
                        processData(Current_Data_Block_In_Transfer);
                    }
                }
                // Ready for the next block; Size_Of_Buffer is kept, so a following block of the
                // same size needs no new size message.
                Current_Data_Block_Offset = 0;
            }
        }
    }

    /**
     * Sends the private confirm packet over the channel
     */
    @Override
    public void sendConfirm() {
        // Does nothing after shutdown or when no host channel was supplied.
        if (Host_Channel == null) {
            return;
        }
        byte[] confirm = new byte[1];
        confirm[0] = PRIVATE_JOIN_CONFIRM;
        try {
            // Sent with type byte 2, the same type used for flow-test echoes.
            Host_Channel.sendData((byte) 2, confirm);
        }
        catch (Exception useless) {
            useless.printStackTrace();
        }
    }

    /**
     * Sends data tests over the channel.
     * 
     * @param write
     *            references the data to send.
     */
    @Override
    public void sendFlowTest(byte[] write) {
        if (Host_Channel == null) {
            return;
        }
        // Echo stays off until dataSyncSignalReceived has been called at least once.
        if (Flow_Test_Ack_Enabled) {
            try {
                Host_Channel.sendData((byte) 2, write);
            }
            catch (Exception useless) {
                System.err.println("BGIMDCH Exception occurred in sendFlowTest");
                useless.printStackTrace();
            }
        }
    }

    @Override
    public void dataSyncSignalReceived(int syncSignal) {
        // The sync value is ignored; any call enables flow-test echoes from then on.
        Flow_Test_Ack_Enabled = true;
    }

    /**
     * Decodes the header information sent over the channel, this information is
     * used later for setting up decompressors and decoders.
     * 
     * @param header
     *            header is the raw data to decode.
     */
    @Override
    public synchronized void processHeader(byte[] header) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(), "processHeader");
        }
        // Set true only at the end, so an early return or exception below leaves the header
        // invalid and data blocks skipped.
        Valid_Header_Received = false; // assume the worse

        // Keyframe number, big-endian bytes 2 to 5, passed to the controller even if the rest of
        // the header is rejected.
        int current_key_frame = ((header[2] << 24) & 0xFF000000) + ((header[3] << 16) & 0x00FF0000)
                + ((header[4] << 8) & 0x0000FF00) + (header[5] & 0x000000FF);
        AppShare_Controller.setCurrentKeyframe(current_key_frame);

        // Byte 6 value 0 asks for byte reversal and 1 for none; any other value keeps the previous
        // setting.
        if (0 == header[6]) {
            Byte_Reversal_Required = true;
        }
        else {
            if (0x01 == header[6])
                Byte_Reversal_Required = false;
        }

        // Depth is stored before the size checks, so it changes even for a header rejected below.
        New_Bits_Per_Pixel = header[7];
        // Width and height are unsigned 16-bit big-endian, so only a value of 0 is rejected here.
        int image_size = ((header[8] << 8) & 0xFF00) + (header[9] & 0x00FF);
        if (0 >= image_size)
            return;
        New_Image_Width = image_size;
        image_size = ((header[10] << 8) & 0xFF00) + (header[11] & 0x00FF);
        if (0 >= image_size)
            return;
        New_Image_Height = image_size;

        // Bytes 12 to 15 are not read; a non-zero byte 16 asks for an inflater reset.
        if (header[16] != 0) { // reset inflator
            Reset_Inflater_Flag = true;
        }
        else {
            Reset_Inflater_Flag = false;
        }
        // Each mask is a big-endian 32-bit value; bytes 0x00, 0xFF, 0x00, 0x00 give 0x00FF0000.
        Red_Pixel_Mask = (header[17] << 24) & 0xFF000000;
        Red_Pixel_Mask += (header[18] << 16) & 0x00FF0000;
        Red_Pixel_Mask += (header[19] << 8) & 0x0000FF00;
        Red_Pixel_Mask += header[20] & 0x000000FF;
        Green_Pixel_Mask = (header[21] << 24) & 0xFF000000;
        Green_Pixel_Mask += (header[22] << 16) & 0x00FF0000;
        Green_Pixel_Mask += (header[23] << 8) & 0x0000FF00;
        Green_Pixel_Mask += header[24] & 0x000000FF;
        Blue_Pixel_Mask = (header[25] << 24) & 0xFF000000;
        Blue_Pixel_Mask += (header[26] << 16) & 0x00FF0000;
        Blue_Pixel_Mask += (header[27] << 8) & 0x0000FF00;
        Blue_Pixel_Mask += header[28] & 0x000000FF;
        // A header longer than 29 bytes carries 256 four-byte entries in blue, green, red, padding
        // order, 29 + 1024 = 1053 bytes in all; without them the previous palette stays.
        if (header.length > 29) {
            int p = 29; // jump to palette data
            int b, g, r;
            for (int i = 0; i < 256; i++) { // always 256 colors
                b = header[p++] & 0xFF;
                g = header[p++] & 0xFF;
                r = header[p++] & 0xFF;
                RGB_Pixels[i] = new RGB(r, g, b);
                p++; // skip padding byte
            }
        }
        Valid_Header_Received = true;
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "processHeader");
        }
    }

    /*
     * Allocate memory for the image if size mismatch is found or if it is first
     * time.
     */
    private synchronized void allocateImageMemory() {
        if(logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(),"allocateImageMemory");
        }
        // Compared against the size last allocated, so the controller hears of a new size before
        // buffers change.
        if (Image_Width != New_Image_Width || Image_Height != New_Image_Height) {
            AppShare_Controller.fireImageSize(New_Image_Width, New_Image_Height);
        }

        // reset the inflater when the header asked for it
        if (Reset_Inflater_Flag) {
            // Only place the decode error flag is cleared, so recovery from a failed sub-packet
            // needs a header with the reset flag.
            Decompression_Error = false;
            Data_Inflater.reset();
        }

        // Dimensions are not changed so do not reallocate memory
        if (Image_Width == New_Image_Width && Image_Height == New_Image_Height
                && Bits_Per_Pixel == New_Bits_Per_Pixel) {

            // if bits per pixel is same and it is 8 then set up the palette
            // info and other data
            if (New_Bits_Per_Pixel == Bits_Per_Pixel && 8 == Bits_Per_Pixel) {

                // Same size and depth at 8 bits: only the palette may have changed, so a new
                // palette model is built and, once both buffers exist, the whole frame is
                // repainted from Bitmap_Data with it.
                Index_Palette_Model = new PaletteData(RGB_Pixels);
                if (Small_Bitmap_Data != null && Bitmap_Data != null) { 
                    Palette_ImageData = new ImageData(Image_Width, Image_Height, Bits_Per_Pixel, Index_Palette_Model, 1, (byte[]) Bitmap_Data);
                    // repaint the whole window with the new palette
                    AppShare_Controller.fireRepaintRequest(0, 0, Image_Width, Image_Height, Palette_ImageData);
                    Palette_ImageData= null;
                }
            }
        }
        else {
            // A depth change drops the region buffer; decodeDataPacketHeader allocates a new one
            // per sub-packet.
            if (Bits_Per_Pixel != New_Bits_Per_Pixel) {
                Small_Bitmap_Data = null;
            }
            Image_Width = New_Image_Width;
            Image_Height = New_Image_Height;
            Bits_Per_Pixel = New_Bits_Per_Pixel;

            // 8 bits or less give 1 byte, up to 16 give 2, up to 24 give 3, up to 32 give 4; a
            // larger depth rejects the header and returns with the old buffers and sizes already
            // updated.
            if (Bits_Per_Pixel <= 8) {
                Bytes_Per_Pixel = 1;
            }
            else {
                if (Bits_Per_Pixel <= 16) {
                    Bytes_Per_Pixel = 2;
                }
                else {
                    if (Bits_Per_Pixel <= 24) {
                        Bytes_Per_Pixel = 3;
                    }
                    else {
                        if (Bits_Per_Pixel <= 32) {
                            Bytes_Per_Pixel = 4;
                        }
                        else {
                            Bytes_Per_Pixel = 0;
                            Valid_Header_Received = false;
                            return;
                        }
                    }
                }
            }

            // 1 byte per pixel
            if (Bits_Per_Pixel <= 8) {
                try {
                    // Full-frame index buffer, 1024 x 768 giving 786432 bytes; an OutOfMemoryError
                    // is not an Exception, so it reaches the Throwable branch, which clears the
                    // buffer and returns.
                    Bitmap_Data = (Object) new byte[Image_Height * Image_Width];
                }
                catch (Exception useless) {
                    useless.printStackTrace();
                }
                catch (Throwable comTrouble) {
                    comTrouble.printStackTrace();
                    Bitmap_Data = null;
                    return;
                }
                Index_Palette_Model = new PaletteData(RGB_Pixels);
            }
            else {
                // Deeper images keep no full-frame copy and use a direct palette built from the
                // header masks.
                Direct_Palette_Model = new PaletteData(Red_Pixel_Mask, Green_Pixel_Mask,
                        Blue_Pixel_Mask);
            }
        }
        if(logger.isLoggable(Level.FINEST)){
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "allocateImageMemory");
        }
    }

    /**
     * Called from processImageDataChannelData only after we have received enough data
     * to paint the screen.
     * 
     * @param data
     *            is the raw data we are using.
     */
    @Override
    public void processData(byte[] data) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(), "processData");
        }
        int datalen = data.length;
        // Offset 5 skips the block header; each sub-packet then has a 21-byte header followed by
        // Block_Length bytes of payload.
        Data_Packet_Offset = 5; // skip the block header
        
        try {
            // Sub-packets are handled strictly in order because the three helpers pass their
            // results to each other through fields.
            while (Data_Packet_Offset < datalen) {
                decodeDataPacketHeader(data);
                decompressData(data);
                // A failed decode ends the block, and its remaining sub-packets are not painted.
                if (Decompression_Error) {
                    break;
                }
                moveDataToBitmap();
                // Raw and deflate regions under 32 rows whose Small_Height exceeds 32 are sent
                // with the 32-row variant; all other regions, including every JPEG, PNG or GIF
                // one, use Small_ImageData.
                if ((Block_Height < 32) && (Small_Height > 32) &&
                        ((JPEG_FORMAT != Compression_Type) && 
                         (PNG_FORMAT != Compression_Type) && 
                         (GIF_FORMAT != Compression_Type))) {
                    AppShare_Controller.fireRepaintRequest(
                            Block_X_Offset,
                            Block_Y_Offset,
                            Block_Width,
                            Block_Height,
                            Small_ImageData32,
                            Raw_Image_Data);
                }
                else {                
                    AppShare_Controller.fireRepaintRequest(
                            Block_X_Offset,
                            Block_Y_Offset,
                            Block_Width,
                            Block_Height,
                            Small_ImageData,
                            Raw_Image_Data);
                }
                // The header was already skipped, so adding the payload length lands on the next
                // sub-packet; a payload at 26 of length 400 puts the next header at 426.
                Data_Packet_Offset += Block_Length;
            }
        }
        catch (Exception nativeExcept) {
            // Any exception, including the IllegalArgumentException from header validation, ends
            // this block; the next block starts again at offset 5.
            nativeExcept.printStackTrace();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "processData");
        }
    }
    
    /**
     * Removes the listener and calls leave on the channel.
     */
    @Override
    public void shutdown() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(), "shutdown");
        }
        // Leaves before removing the listener; a failure is printed and teardown continues.
        if (ImageData_Channel != null) {
            try {
                ImageData_Channel.leave();
                ImageData_Channel.removeChannelListener(this);
            }
            catch (Exception useless) {
                System.err.println("BGIDCH Exception occurred in shutdown");
                useless.printStackTrace();
            }
        }
        // From here on sendConfirm and sendFlowTest return early because Host_Channel is null.
        AppShare_Controller = null;
        ImageData_Channel = null;
        Host_Channel = null;
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "shutdown");
        }
    }

    /**
     * Decodes the header from the Data and puts the right information into
     * internal variables.
     * 
     * @param header
     *            references the header data to decode.
     */
    private void decodeDataPacketHeader(byte[] header) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(), "decodeDataPacketHeader");
        }
        // Layout from the current offset: 1 type byte, then length, x, y, width and height as
        // big-endian 32-bit values, 21 bytes in all.
        Compression_Type = header[Data_Packet_Offset++];
        Block_Length = (header[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_Length += (header[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_Length += (header[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_Length += header[Data_Packet_Offset++] & 0x000000FF;
        Block_X_Offset = (header[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_X_Offset += (header[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_X_Offset += (header[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_X_Offset += header[Data_Packet_Offset++] & 0x000000FF;
        Block_Y_Offset = ((header[Data_Packet_Offset++] << 24) & 0xFF000000);
        Block_Y_Offset += ((header[Data_Packet_Offset++] << 16) & 0x00FF0000);
        Block_Y_Offset += ((header[Data_Packet_Offset++] << 8) & 0x0000FF00);
        Block_Y_Offset += (header[Data_Packet_Offset++] & 0x000000FF);
        Block_Width = ((header[Data_Packet_Offset++] << 24) & 0xFF000000);
        Block_Width += ((header[Data_Packet_Offset++] << 16) & 0x00FF0000);
        Block_Width += ((header[Data_Packet_Offset++] << 8) & 0x0000FF00);
        Block_Width += (header[Data_Packet_Offset++] & 0x000000FF);
        Block_Height = ((header[Data_Packet_Offset++] << 24) & 0xFF000000);
        Block_Height += ((header[Data_Packet_Offset++] << 16) & 0x00FF0000);
        Block_Height += ((header[Data_Packet_Offset++] << 8) & 0x0000FF00);
        Block_Height += (header[Data_Packet_Offset++] & 0x000000FF);
        // Rejects a payload longer than the rest of the block, negative values, a rectangle
        // outside the frame and a buffer size beyond int; in a frame 800 wide, x = 780 with width
        // 40 fails because 40 > 800 - 780 = 20.
        if (Block_Length < 0 || Block_Length > header.length - Data_Packet_Offset
                || Block_X_Offset < 0 || Block_Y_Offset < 0 || Block_Width < 0 || Block_Height < 0
                || Block_Width > Image_Width - Block_X_Offset
                || Block_Height > Image_Height - Block_Y_Offset
                || (long) Block_Width * Block_Height * Math.max(Bytes_Per_Pixel, 1) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid data packet header");
        }
        int partialBlockTest = Block_Width * Block_Height;

        // Only raw and deflate sub-packets need the decode buffer; image-file payloads are decoded
        // by SWT on their own.
        if ((JPEG_FORMAT != Compression_Type) && 
            (PNG_FORMAT != Compression_Type) && 
            (GIF_FORMAT != Compression_Type)) {
            if (Region_Image_Buffer == null) {
                Region_Image_Buffer = new byte[Block_Width * Block_Height
                        * Bytes_Per_Pixel];
            }
            else {
                // grow the buffer only when needed
                if (Region_Image_Buffer.length < Block_Width * Block_Height
                        * Bytes_Per_Pixel) {
                    Region_Image_Buffer = new byte[Block_Width * Block_Height
                            * Bytes_Per_Pixel];
                }
            }
        }
        // Both branches give Block_Width * Block_Height * Bytes_Per_Pixel bytes in a fresh array
        // for every sub-packet.
        if (1 == Bytes_Per_Pixel) {
            Small_Bitmap_Data = new byte[partialBlockTest];
            Small_Width = Block_Width;
            Small_Height = Block_Height;
        }
        else {
            Small_Bitmap_Data = new byte[partialBlockTest * Bytes_Per_Pixel];
            Small_Width = Block_Width;
            Small_Height = Block_Height;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "decodeDataPacketHeader");
        }
    }

    private void decompressData(byte[] data) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(), "decompressData");
        }
        // JPEG, PNG and GIF payloads are whole image files; they also force an inflater reset
        // before the next deflate sub-packet.
        if ((JPEG_FORMAT == Compression_Type) || 
            (PNG_FORMAT == Compression_Type) || 
            (GIF_FORMAT == Compression_Type)) {
            Reset_Required_On_Next_Pass = true;
            getCompressionFormat(Compression_Type);
            try {
                // Raw_Image_Data keeps a copy of the encoded bytes, from the payload start to the
                // end of the block, for the repaint request.
                ByteArrayInputStream image_istream =
                    new ByteArrayInputStream(data, Data_Packet_Offset, (data.length - Data_Packet_Offset));
                Raw_Image_Data = new byte[data.length - Data_Packet_Offset];
                for (int pngPix = 0; pngPix < Raw_Image_Data.length; pngPix++)
                    Raw_Image_Data[pngPix] = data[pngPix + Data_Packet_Offset];
                Small_ImageData = new ImageData(image_istream);
            }
            catch (Exception decompression) {
                decompression.printStackTrace();
                // Ends this block and, until a resetting header arrives, all later data blocks.
                Decompression_Error = true;
            }
        }
        else {
            if (17 == Compression_Type) { // Compression_Deflater
                try {
                    // Consecutive deflate sub-packets continue one zlib stream; the inflater is
                    // reset only after a raw or image sub-packet or when a header asked for it.
                    if (Reset_Required_On_Next_Pass) {
                        Data_Inflater.reset();
                        Reset_Required_On_Next_Pass = false;
                    }
                    // Feeds exactly this payload and inflates into the whole decode buffer; only
                    // the first Block_Width * Block_Height * Bytes_Per_Pixel bytes are read
                    // afterwards.
                    Data_Inflater.setInput(data, Data_Packet_Offset, Block_Length);
                    Data_Inflater.inflate(Region_Image_Buffer, 0,
                                     Region_Image_Buffer.length);
                } // inflater
                catch (Exception ooops) {
                    ooops.printStackTrace();
                    Decompression_Error = true;
                }
            } // compression deflator
            else {
                // Uncompressed payload is copied as is; a type other than 16 or 17 leaves the
                // decode buffer as it was.
                if (16 == Compression_Type) { // Compression none
                    Reset_Required_On_Next_Pass = true;
                    System.arraycopy(data, Data_Packet_Offset, Region_Image_Buffer, 0, Block_Length);
                } // Compression_None
            } // else
        } // else
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "decompressData");
        }
    }

    private String getCompressionFormat(int format_val) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(SWTImageDataChannelHandler.class.getName(), "getCompressionFormat");
        }
        String format = null;

        // Maps the three image types to file extensions; any other value gives null.
        switch (format_val) {
        case JPEG_FORMAT:
            format = "jpg";
            break;
        case PNG_FORMAT:
            format = "png";
            break;
        case GIF_FORMAT:
            format = "gif";
            break;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(SWTImageDataChannelHandler.class.getName(), "getCompressionFormat");
        }
        return format;
    }

    private void moveDataToBitmap() {
        int i, j, m, o, g;
        // Only raw and deflate regions are copied; image-file regions were decoded straight into
        // Small_ImageData.
        if ((JPEG_FORMAT != Compression_Type) && 
                (PNG_FORMAT != Compression_Type) && 
                (GIF_FORMAT != Compression_Type)) {
            if (Bits_Per_Pixel <= 8) { // use byte array
                // Each row goes to the full frame at y * Image_Width + x, stepping one frame width
                // per row, and to the region buffer stepping Small_Width; in a frame 800 wide, a
                // block at (10, 20) has rows starting at 16010, 16810 and so on.
                for (j = 0, m = 0, o = Block_Y_Offset * Image_Width + Block_X_Offset, g = 0; j < Block_Height; j++) {
                    System.arraycopy(Region_Image_Buffer, m, (byte[]) Bitmap_Data, o, Block_Width);
                    System.arraycopy(Region_Image_Buffer, m, (byte[]) Small_Bitmap_Data, g, Block_Width);
                    m += Block_Width;
                    o += Image_Width;
                    g += Small_Width;
                }
                // Scanline pad 1 means rows are packed with no padding, matching the copy above.
                Small_ImageData = new ImageData(
                        Small_Width,
                        Small_Height, 
                        Bits_Per_Pixel,
                        Index_Palette_Model,
                        1,
                        (byte[]) Small_Bitmap_Data);
                // The 32-row variant uses the same pixel array and covers only its first 32 rows.
                if (Small_Height > 32) {
                    Small_ImageData32 = new ImageData(
                            Small_Width,
                            32, 
                            Bits_Per_Pixel,
                            Index_Palette_Model,
                            1,
                            (byte[]) Small_Bitmap_Data);
                }
            } // if BitsPerPixel
            else { // direct color bitmaps
                int raw_pixel = 0;
                // With reversal, pixels are rewritten one by one at the same position; without it
                // the bytes are copied in bulk.
                if (Byte_Reversal_Required) { // need byte reversal
                    // Two-byte pixels are copied in their received order.
                    if (Bytes_Per_Pixel <= 2) { // 2 bytes per pixel
                        try {
                            for (j = 0; j < Block_Height; j++) {
                                for (i = 0; i < Block_Width; i++) {
                                    ((byte[]) Small_Bitmap_Data)[raw_pixel] = Region_Image_Buffer[raw_pixel++];
                                    ((byte[]) Small_Bitmap_Data)[raw_pixel] = Region_Image_Buffer[raw_pixel++];
                                }
                            }
                        }
                        catch (Exception ooops) {
                            ooops.printStackTrace();
                        }
                    } // 2 bytes per pixel
                    else {
                        // Three-byte pixels are reversed: received bytes a, b, c are stored as c,
                        // b, a.
                        if (Bytes_Per_Pixel <= 3) { // 3 bytes per pixel
                            try {
                                byte[] wdata = new byte[3];
                                for (j = 0; j < Block_Height; j++) {
                                    for (i = 0; i < Block_Width; i++) {
                                        wdata[0] = (byte) (Region_Image_Buffer[raw_pixel++] & 0xff);
                                        wdata[1] = (byte) (Region_Image_Buffer[raw_pixel++] & 0xff);
                                        wdata[2] = (byte) (Region_Image_Buffer[raw_pixel++] & 0xff);
                                        ((byte[]) Small_Bitmap_Data)[raw_pixel - 3] = wdata[2];
                                        ((byte[]) Small_Bitmap_Data)[raw_pixel - 2] = wdata[1];
                                        ((byte[]) Small_Bitmap_Data)[raw_pixel - 1] = wdata[0];
                                    }
                                }
                            }
                            catch (Exception ooops) {
                                ooops.printStackTrace();
                            }
                        } // 3 bytes per pixel
                        else { // 4 bytes per pixel
                            // Four-byte pixels likewise: a, b, c, d become d, c, b, a.
                            if (Bytes_Per_Pixel <= 4) {
                                try {
                                    byte[] wdata = new byte[4];
                                    for (j = 0; j < Block_Height; j++) {
                                        for (i = 0; i < Block_Width; i++) {
                                            wdata[0] = Region_Image_Buffer[raw_pixel++];
                                            wdata[1] = Region_Image_Buffer[raw_pixel++];
                                            wdata[2] = Region_Image_Buffer[raw_pixel++];
                                            wdata[3] = Region_Image_Buffer[raw_pixel++];
                                            ((byte[]) Small_Bitmap_Data)[raw_pixel - 4] = wdata[3];
                                            ((byte[]) Small_Bitmap_Data)[raw_pixel - 3] = wdata[2];
                                            ((byte[]) Small_Bitmap_Data)[raw_pixel - 2] = wdata[1];
                                            ((byte[]) Small_Bitmap_Data)[raw_pixel - 1] = wdata[0];
                                        }
                                    }
                                }
                                catch (Exception ooops) {
                                    ooops.printStackTrace();
                                }
                            } // 4 bytes per pixel
                        } // else
                    } // else
                } // byte_reversal_required
                else {
                    // Copies only as many bytes as the region needs, since the decode buffer may
                    // be larger.
                    System.arraycopy(Region_Image_Buffer, 0, (byte[]) Small_Bitmap_Data, 0,
                            ((byte[]) Small_Bitmap_Data).length);
                }
                // Direct-colour image whose header masks decide which bits of each pixel are red,
                // green and blue.
                Small_ImageData = new ImageData(
                        Small_Width,
                        Small_Height, 
                        Bits_Per_Pixel,
                        Direct_Palette_Model,
                        1,
                        (byte[]) Small_Bitmap_Data);
                if (Small_Height > 32) {
                    // Unlike the indexed case, this variant keeps the full region height.
                    Small_ImageData32 = new ImageData(
                            Small_Width,
                            Small_Height, 
                            Bits_Per_Pixel,
                            Direct_Palette_Model,
                            1,
                            (byte[]) Small_Bitmap_Data);
                }
            } // else
            if (logger.isLoggable(Level.FINEST)) {
                logger.exiting(SWTImageDataChannelHandler.class.getName(), "moveDataToBitmap");
            }
        } // if not jpeg_format
    }

}
