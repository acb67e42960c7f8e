/*
 * Receives shared-screen traffic from a conference channel, rebuilds each size-announced block
 * from one or more packets, and routes it by its first byte: a header block stages image geometry,
 * pixel masks and a palette, while an image block is split into sub-packets that are inflated or
 * copied into pixel buffers before the controller is asked to repaint. Short control packets
 * update or hide the remote cursor, are echoed back as flow tests, or are only logged. The
 * reassembly state (Size_Of_Buffer, Current_Data_Block_Offset) and the staged New_* header values
 * are shared across calls. A header must arrive before image blocks are drawn, because
 * allocateImageMemory commits the staged values on the first image block after each header. Flow
 * tests are echoed only after dataSyncSignalReceived has been called.
 */
package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.zip.Inflater;

/**
 * Registered as a listener on the image channel; every decoding step runs from handleChannelEvent
 * on whatever thread delivers channel events, and the instance fields carry state from one packet
 * to the next.
 */
public class STImageDataChannelHandler implements STChannelListener, STAppShareVersion 
{


    /**
     * These values match literals used elsewhere in this class: 9 is the byte sendConfirm sends,
     * and 17, 51 and 20 are the first-byte codes tested in processImageDataChannelData.
     */
    public static final int PRIVATE_JOIN_CONFIRM     =   9;
    public static final int FLOW_TEST                =  17;
    public static final int CURSOR_POINTS            =  19;
    public static final int CURSOR_POINTS2           =  51;
    public static final int MINIMIZED                =  20;

    private static final int JPEG_FORMAT             =  18;
    private static final int PNG_FORMAT              =  19;
    private static final int GIF_FORMAT              =  20;

    /**
     * One diagnostics sink, created once when the class loads and shared by every handler
     * instance.
     */
    private static STDiagnostics Diagnostics1 = null;
    static {
        Diagnostics1 = STDiagnostics.createDiagnostics("ImageDataChannelHandler1");
    }

    /**
     * The constructor stores its channel_to_host argument here and channel_to_dhh in Host_Channel;
     * this channel is the one joined and listened to, while Host_Channel carries outgoing replies.
     */
    private STChannel               ImageData_Channel               =   null;
    /**
     * May be null; sendConfirm and sendFlowTest then log a notice and send nothing.
     */
    private STChannel               Host_Channel                    =   null;
    private STAppShareController    AppShare_Controller             =   null;

    /**
     * Committed image size; the New_ values are staged by processHeader and copied here by
     * allocateImageMemory only when the size or depth differs.
     */
    private int                     Image_Width                     =   0;
    private int                     New_Image_Width                 =   0;
    private int                     Image_Height                    =   0;
    private int                     New_Image_Height                =   0;

    /**
     * Row stride and height of Small_Bitmap_Data. Small_Width is set to the current block width on
     * every sub-packet, while Small_Height changes only when that buffer is reallocated.
     */
    private int                     Small_Width                     =   0;
    private int                     Small_Height                    =   0;

    /**
     * Taken from header byte 16 and applied in allocateImageMemory; Reset_Required_On_Next_Pass is
     * set after an uncompressed sub-packet so the next compressed one starts a fresh inflater
     * stream.
     */
    private boolean                 Reset_Inflater_Flag             =   false;
    private boolean                 Reset_Required_On_Next_Pass     =   false;

    /**
     * Block_Count counts image blocks since the last header and is used only in inflate error
     * logs; Size_Of_Buffer is the length from the most recent 6-byte announcement.
     */
    private int                     Block_Count                     =   0;
    private int                     Size_Of_Buffer                  =   0;

    /**
     * Stays false until dataSyncSignalReceived, so flow-test packets arriving before the sync
     * signal get no reply.
     */
    private boolean                 Flow_Test_Ack_Enabled           =   false;

    /**
     * Reassembly buffer and fill level. An offset of 0 means no block is in progress, which is the
     * only time control packets are recognised.
     */
    private byte[]                  Current_Data_Block_In_Transfer  =   null;
    private int                     Current_Data_Block_Offset       =   0;

    /**
     * Full-frame pixels, allocated only for depths of 8 bits or less.
     */
    private Object                  Bitmap_Data                     =   null;
    /**
     * Per-sub-packet scratch buffer: byte[] when a pixel is one byte, int[] otherwise; code casts
     * it to whichever type matches Bytes_Per_Pixel.
     */
    private Object                  Small_Bitmap_Data               =   null;

    private Object                  Bitmap_Image                    =   null;
    private Object                  Bitmap_Image32                  =   null;
    private Object                  Palette_Image                   =   null;


    /**
     * Bits_Per_Pixel is the committed depth and New_Bits_Per_Pixel the staged one from header byte
     * 7; Bytes_Per_Pixel is derived from the committed depth in allocateImageMemory.
     */
    private int                     Bits_Per_Pixel                  =   0;
    private int                     New_Bits_Per_Pixel              =   0;
    private int                     Bytes_Per_Pixel                 =   0;

    /**
     * Palette entries filled by processHeader when the header carries 256 palette entries.
     */
    private byte[]                  Red_Pixels                      =   new byte[256];
    private byte[]                  Green_Pixels                    =   new byte[256];
    private byte[]                  Blue_Pixels                     =   new byte[256];

    private Object                  Index_Color_Model               =   null;
    private Object                  Direct_Color_Model              =   null;

    private Object                  Palette_Memory_Image_Source     =   null;
    private Object                  Small_Memory_Image_Source       =   null;
    private Object                  Small_Memory_Image_Source32     =   null;

    /**
     * Big-endian 32-bit masks read from header bytes 17 to 28.
     */
    private int                     Red_Pixel_Mask                  =   0;
    private int                     Green_Pixel_Mask                =   0;
    private int                     Blue_Pixel_Mask                 =   0;

    /**
     * Keeps its state across sub-packets and blocks, so consecutive compressed sub-packets are
     * decoded as one continuous deflate stream until a reset.
     */
    private Inflater                Data_Inflater                   =   null;

    /**
     * Holds one sub-packet's decoded pixels; it is only ever replaced by a larger array, never
     * shrunk.
     */
    private byte[]                  Region_Image_Buffer             =   null;

    /**
     * Set when header byte 6 is 0; moveDataToBitmap writes multi-byte pixels into
     * Small_Bitmap_Data only in that case.
     */
    private boolean                 Byte_Reversal_Required          =   false;

    /**
     * Cleared at the start of processHeader and set only when the header passes every check; image
     * blocks are ignored while it is false.
     */
    private boolean                 Valid_Header_Received           =   false;

    /**
     * Makes allocateImageMemory run once for the first image block after each header.
     */
    private boolean                 First_Image_Data_Block          =   false;

    /**
     * Once set, every later image block is skipped until a header with a nonzero reset byte
     * reaches allocateImageMemory.
     */
    private boolean                 Decompression_Error             =   false;

    /**
     * Filled by decodeDataPacketHeader for the current sub-packet; Data_Packet_Offset is the read
     * cursor into the block and advances past each sub-packet header and payload.
     */
    private int                     Data_Packet_Offset              =   0;
    private int                     Compression_Type                =   0;
    private int                     Block_Length                    =   0;
    private int                     Block_X_Offset                  =   0;
    private int                     Block_Y_Offset                  =   0;
    private int                     Block_Width                     =   0;
    private int                     Block_Height                    =   0;

    /**
     * Pointer position from the most recent cursor packet, as 16-bit unsigned values.
     */
    private int                     Cursor_X_Coordinate             =   0;
    private int                     Cursor_Y_Coordinate             =   0;

    /**
     * Pixel values written into a monochrome cursor: W is -1, T is 0, and the decoder writes the
     * literal 1, equal to B, for the remaining cases.
     */
    private static final byte    W   =   -1;
    private static final byte    B   =   1;
    private static final byte    T   =   0;

    private Object                  Cursor_Memory_Image_Source      =   null;
    private Object                  Cursor_Index_Color_Model        =   null;
    private Object                  Cursor_Direct_Color_Model       =   null;

    /**
     * Shape and hot spot of the last cursor shape received; a position-only packet reuses these.
     * Current_Cursor holds a byte[] for a monochrome shape or an int[] for a color one.
     */
    private int                     Current_Cursor_Width            =   0;
    private int                     Current_Cursor_Height           =   0;
    private int                     Current_Hot_X                   =   0;
    private int                     Current_Hot_Y                   =   0;
    private Object                  Current_Cursor                  =   null;


    /**
     * Stores the controller and channels, creates the inflater, registers as listener and joins
     * the image channel. If registering or joining throws, the listener is removed, the channel
     * reference cleared, shutdown called and no confirm sent; otherwise a confirm goes to
     * Host_Channel.
     */
    public STImageDataChannelHandler(STAppShareController controller,
                                    STChannel channel_to_host,
                                    STChannel channel_to_dhh,
                                    int new_session)
    {
        byte[] unused_palette  =   new byte[256];
        unused_palette [    0   ]   =   0;
        unused_palette [    1   ]   =   0;
        unused_palette [  255 ]     =   -1;


        AppShare_Controller = controller;
        ImageData_Channel = channel_to_host;
        Host_Channel = channel_to_dhh;
        // A missing Host_Channel is only logged; the handler still joins and decodes, it just
        // cannot reply.
        if (Host_Channel == null)
        {
            Diagnostics1.notifyOutput("Host_Channel is NULL in constructor!");
        }

        Data_Inflater               =   new Inflater();

        try
        {
            // The listener is added before joining, which is why the failure path has to remove it
            // again.
            ImageData_Channel.addChannelListener(this);
            ImageData_Channel.join();
        }
        catch (Exception eJoinFailed)
        {
            Diagnostics1.exceptionOutput("Constructor", eJoinFailed);
            ImageData_Channel.removeChannelListener(this);
            ImageData_Channel = null;
            // ImageData_Channel is already null here, so shutdown skips the leave call and only
            // drops the remaining references.
            shutdown();
            return;
        }
        // Reached only when the join succeeded.
        sendConfirm();
    }

    /**
     * Drops the image references after the superclass finalizer has run.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (Bitmap_Image != null)
            Bitmap_Image  =  null;
        if (Bitmap_Image32 != null)
            Bitmap_Image32  =  null;
        if (Palette_Image != null)
            Palette_Image     =  null;
    }

    /**
     * Only the two event types below are acted on; every other type is ignored.
     */
    public void handleChannelEvent(STChannelEvent ev)
    {

        switch(ev.getEventType())
        {
            // channel join failed
            case 301:
                Diagnostics1.notifyOutput("CHANNEL_JOIN_FAILED");
                break;

            // data received on the channel
            case 303:
                processImageDataChannelData(ev.getChannelData());
                break;
            default:
                break;
        }
    }
    /**
     * Classifies each packet in a fixed order: a 6-byte packet is always a size announcement
     * whatever its first byte; the first-byte codes 17, 51 and 20 are control packets only when no
     * block is in progress; anything else is payload for the announced block.
     */
    private void processImageDataChannelData(STChannelData data)
    {
        byte[]                  data_array                      =   data.getData();

        int                     data_length                     =   data_array.length;


        // a 6-byte packet announces the size of the next data block
        if (6 == data_length)
        {
            // The size is little-endian in bytes 2 to 5, and bytes 0 and 1 are not read. Each byte
            // is masked after shifting to undo sign extension: bytes 2..5 of 0x40, 0x0D, 0x00,
            // 0x00 give 0x0D40 = 3392.
            Size_Of_Buffer   =  (data_array[5] << 24) & 0xFF000000;
            Size_Of_Buffer  +=  (data_array[4] << 16) & 0x00FF0000;
            Size_Of_Buffer  +=  (data_array[3] << 8) & 0x0000FF00;
            Size_Of_Buffer  +=  (data_array[2]) & 0x000000FF;

            // An out-of-range size is only logged and kept; a size of zero or less makes the
            // payload branch below drop every following payload packet.
            if ((Size_Of_Buffer > 200000) || (Size_Of_Buffer <= 0))
            {
                Diagnostics1.errorOutput("Size_of_Buffer is " + Size_Of_Buffer);
            }


            // Any partly assembled block is abandoned when a new announcement arrives.
            Current_Data_Block_Offset = 0;
        }
        else if ((17 == data_array[0]) && (Current_Data_Block_Offset ==0))
        {
            // The whole packet, including its leading 17, is sent back unchanged.
            sendFlowTest(data_array);
        }
        else if ((51 == data_array [0]) && (Current_Data_Block_Offset ==0))
        {
            // Control byte 0 hides the cursor and returns at once; 1 moves it; 2 moves it and
            // carries a new shape; any other value is logged and then handled like a move.
            byte cursor_control             =   data_array [1];


            switch (cursor_control)
            {
                case 0x00:
                    AppShare_Controller.fireSetCursor(0, null, 0,0);
                    return;
                case 0x01:
                case 0x02:
                    break;

                default:
                    Diagnostics1.errorOutput (
                         "invalid cursor_control CMND! " + cursor_control);
            }

            // Big-endian unsigned 16-bit coordinates in bytes 2 to 5; bytes 0x01, 0x2C give 300.
            Cursor_X_Coordinate   =  (data_array [2] << 8) & 0x0000FF00;
            Cursor_X_Coordinate  +=  (data_array [3]) & 0x000000FF;

            Cursor_Y_Coordinate   =  (data_array [4] << 8) & 0x0000FF00;
            Cursor_Y_Coordinate  +=  (data_array [5]) & 0x000000FF;

            // a new cursor shape follows the position
            if (2 == cursor_control)
            {

                // Bytes 6 to 13 hold hot spot and size as big-endian 16-bit values, byte 14
                // chooses monochrome (0) or color, bytes 15 and 16 are not read, and mask data
                // starts at byte 17.
                Current_Hot_X   =  (data_array [6] << 8) & 0x0000FF00;
                Current_Hot_X  +=  (data_array [7]) & 0x000000FF;

                Current_Hot_Y   =  (data_array [8] << 8) & 0x0000FF00;
                Current_Hot_Y  +=  (data_array [9]) & 0x000000FF;

                Current_Cursor_Width   =  (data_array [10] << 8) & 0x0000FF00;
                Current_Cursor_Width  +=  (data_array [11]) & 0x000000FF;

                Current_Cursor_Height   =  (data_array [12] << 8) & 0x0000FF00;
                Current_Cursor_Height  +=  (data_array [13]) & 0x000000FF;

                if (0 == data_array [14] )
                {
                    // monochrome cursor: AND mask followed by XOR mask, rows stored bottom-up
                    Current_Cursor = new byte [ Current_Cursor_Width * Current_Cursor_Height];
                    // For a 32x32 shape, bytes_per_row is 4 and data_jump is 128, so output row 0
                    // reads its mask byte at 17 + 31*4 = 141 and the matching second-mask byte at
                    // 128 + 141 = 269.
                    int dst_idx = 0;
                    byte mask_byte, data_byte;

                    // Only whole bytes are read, eight pixels each; a width of 20 gives 2 bytes
                    // and 16 pixels per row.
                    int bytes_per_row = Current_Cursor_Width >> 3;
                    int data_jump = bytes_per_row * Current_Cursor_Height;
                    int src_row = 0;

                    int mask_temp_row = 0;
                    for (int row = 0; row < Current_Cursor_Height; ++row)
                    {
                        mask_temp_row = 17 + ((Current_Cursor_Height - 1- row) * bytes_per_row);
                        src_row = mask_temp_row;

                        for (int col = 0; col < bytes_per_row; ++col)
                        {
                            mask_byte = data_array [src_row];
                            data_byte = data_array [data_jump + src_row];


                            // Bits are read from 128 down to 1, giving one pixel each from left to
                            // right. Mask 1 with data 1 gives 1, mask 1 with data 0 gives W, mask
                            // 0 with data 1 gives T, and mask 0 with data 0 gives 1; the same
                            // table repeats for each lower bit.
                            if (0 != (mask_byte & 128))
                            {
                                if ( 0 != (data_byte & 128))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 128))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 64))
                            {
                                if ( 0 != (data_byte & 64))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 64))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 32))
                            {
                                if ( 0 != (data_byte & 32))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 32))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 16))
                            {
                                if ( 0 != (data_byte & 16))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 16))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 8))
                            {
                                if ( 0 != (data_byte & 8))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 8))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 4))
                            {
                                if ( 0 != (data_byte & 4))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 4))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 2))
                            {
                                if ( 0 != (data_byte & 2))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 2))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            if (0 != (mask_byte & 1))
                            {
                                if ( 0 != (data_byte & 1))
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = W;
                            }
                            else
                            {
                                if ( 0 != (data_byte & 1))
                                    ((byte[]) Current_Cursor) [dst_idx++] = T;
                                else
                                    ((byte[]) Current_Cursor) [dst_idx++] = 1;
                            }

                            // One mask byte has produced eight output pixels, so the source moves
                            // on one byte while dst_idx has advanced by eight.
                            src_row++;
                        }
                    }
                }
                else
                {

                    // color cursor: AND mask followed by 24-bit BGR pixels; masked-out pixels lose their alpha
                    Current_Cursor = new int    [ Current_Cursor_Width * Current_Cursor_Height];
                    // For a 32x32 shape the 128 mask bytes occupy 17 to 144 and pixel data starts
                    // at 145 with 96 bytes per row; output row 0 reads mask byte 141 and pixel row
                    // 31 at 145 + 31*96 = 3121.
                    byte mask_bytex;
                    int r,g,b;
                    int dst_idx = 0;
                    int bytes_per_row = Current_Cursor_Width >> 3;
                    int src_row = 0;

                    int mask_temp_row = 0;
                    int data_temp_row = 0;



                    for (int row = 0; row < Current_Cursor_Height; ++row)
                    {
                        mask_temp_row = 17 + ((Current_Cursor_Height - 1- row) * bytes_per_row);
                        // Pixel rows are also read bottom-up, each row being width * 3 bytes after
                        // the whole mask area.
                        data_temp_row = ((bytes_per_row * Current_Cursor_Height) + 17) + ((Current_Cursor_Height - 1 - row) * (Current_Cursor_Width *3));
                        src_row = mask_temp_row;


                        for (int col = 0; col < bytes_per_row; ++col)
                        {

                            mask_bytex = data_array [src_row];





                            // Pixels are stored blue, green, red and packed as 0x00RRGGBB. A clear
                            // mask bit subtracts 0x01000000, which with 32-bit wraparound sets the
                            // top byte to 0xFF: blue 0x10, green 0x20, red 0x30 give 0x00302010
                            // with the bit set and 0xFF302010 with it clear.
                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;

                            if (0 == (mask_bytex & 128))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 64))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 32))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 16))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 8))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 4))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 2))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;

                            r = data_array [data_temp_row+2] << 16 & 0x00FF0000;
                            g = data_array [data_temp_row+1] << 8  & 0x0000FF00;
                            b = data_array [data_temp_row]   & 0xFF;
                            data_temp_row += 3;
                            if (0 == (mask_bytex & 1))
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + (b-0x01000000);
                            else
                                ((int[]) Current_Cursor) [dst_idx++] = (r+g) + b;


                            // Eight pixels consumed per mask byte, so data_temp_row has moved 24
                            // bytes while src_row moves one.
                            src_row++;
                        }

                    }

                }
            }


            // The position passed is the shape's top-left corner: pointer 300,200 with hot spot
            // 8,8 gives 292,192. For control byte 1 the hot spot from the last shape packet is
            // used.
            AppShare_Controller.fireSetCursor(1, Cursor_Memory_Image_Source,
                                Cursor_X_Coordinate - Current_Hot_X, Cursor_Y_Coordinate - Current_Hot_Y);
        }
        else if ((20 == data_array[0]) && (Current_Data_Block_Offset == 0))
        {
           // Only logged; the packet is otherwise ignored.
           Diagnostics1.notifyOutput(10, "Tx/Host application is minimized...");
        }
        else
        {
            // Payload arriving before any positive size announcement is dropped.
            if (Size_Of_Buffer <= 0)
            {
                return;
            }

            // A packet that overshoots the block by exactly one byte has that byte left out: with
            // size 1000 and 600 bytes held, a 401-byte packet contributes 400.
            if ((Current_Data_Block_Offset+data_length) == (Size_Of_Buffer+1))
            {
                data_length  =   (data_length - 1);
            }

            // A block that arrives in a single packet reuses the received array instead of copying
            // it.
            if ((Current_Data_Block_Offset == 0) && (data_length == Size_Of_Buffer))
            {
                Current_Data_Block_In_Transfer  =   data_array;
            }
            else
            {
                if (Current_Data_Block_Offset  ==  0)
                {
                    try
                    {
                        // A fresh array sized to the announcement is made at the start of each
                        // multi-packet block, so earlier blocks are never overwritten.
                        Current_Data_Block_In_Transfer  =   new byte[ Size_Of_Buffer ];
                    }
                    catch (Exception eAllocate)
                    {
                        Diagnostics1.exceptionOutput("Allocation FAILURE SOB:" + Size_Of_Buffer, eAllocate);
                    }
                }

                // A copy that does not fit, for example a packet larger than the space left, is
                // logged and the offset still advances by the packet length.
                try
                {
                     System.arraycopy(data_array, 0, Current_Data_Block_In_Transfer, Current_Data_Block_Offset, data_length);
                }
                catch (Exception e)
                {
                    Diagnostics1.errorOutput("data_array.length:" + data_array.length);
                    Diagnostics1.errorOutput("data_length:" + data_length);
                    Diagnostics1.errorOutput("OFFSET:" + Current_Data_Block_Offset);
                    Diagnostics1.errorOutput("d.length:" + Current_Data_Block_In_Transfer.length);
                    Diagnostics1.errorOutput("SOB:" + Size_Of_Buffer);
                    Diagnostics1.exceptionOutput("array copy", e);
                }
            }

            // The block completes only when the fill level equals the announced size exactly; if
            // it passes that size, nothing completes until the next announcement resets the
            // offset.
            Current_Data_Block_Offset  +=  data_length;
            if (Current_Data_Block_Offset == Size_Of_Buffer)
            {
                // Byte 0 of a finished block selects its kind: 0 is a header, 1 is image data, and
                // any other value is discarded.
                if (Current_Data_Block_In_Transfer [0] == 0)
                {
                    processHeader(Current_Data_Block_In_Transfer);
                    First_Image_Data_Block     =   true;
                    Block_Count              =   0;
                }
                else if (1 == Current_Data_Block_In_Transfer [0])
                {
                    // The first image block after a header commits the staged geometry and may
                    // reallocate the frame buffer, followed by a garbage collection request.
                    if (First_Image_Data_Block)
                    {
                        allocateImageMemory();
                        First_Image_Data_Block     =   false;
                        System.gc();
                    }

                    // Image data is decoded only after an accepted header and while no inflate
                    // error is pending.
                    if ((Valid_Header_Received) && (!Decompression_Error))
                    {
                        Block_Count++;
                        processData(Current_Data_Block_In_Transfer);
                    }
                }
                // Ready for the next announced block.
                Current_Data_Block_Offset  =   0;
            }
        }
    }



    /**
     * Sends a one-byte message with value 9 on Host_Channel using type byte 2; a send failure is
     * logged and not retried.
     */
    public void sendConfirm()
    {
        if (Host_Channel == null)
        {
            Diagnostics1.notifyOutput(10, "sendConfirm suppressed - HC is NULL!");
        }
        else
        {
            byte[]  confirm_message =   new byte[1];
            confirm_message[0] = 9;

            try
            {
                Host_Channel.sendData((byte) 2, confirm_message);
            }
            catch (Exception e)
            {
               Diagnostics1.exceptionOutput("sendConfirm", e);
            }
        }
    }



    /**
     * Replies only after dataSyncSignalReceived; before that, or when Host_Channel is null, the
     * flow test gets no answer.
     */
    public void sendFlowTest(byte [] confirm_message)
    {
        if (Host_Channel == null)
        {
            Diagnostics1.notifyOutput(10, "sendFlowTest suppressed - HC is NULL!");
        }
        else
        {
            if (Flow_Test_Ack_Enabled == true)
            {
                try
                {
                    Host_Channel.sendData((byte) 2, confirm_message);
                }
                catch (Exception e)
                {
                    Diagnostics1.exceptionOutput("sendFlowTest", e);
                }
            }
        }
    }

    /**
     * Any call enables flow-test replies; which_buffer only changes the logged text, with 0, 1 and
     * other values logged differently.
     */
    public void dataSyncSignalReceived(int which_buffer)
    {
        Flow_Test_Ack_Enabled = true;

        if (which_buffer == 0)
        {
            Diagnostics1.notifyOutput(10, "Sync Rx'd -- Speed pool is FAST!");
        }
        else if (1 == which_buffer)
        {
            Diagnostics1.notifyOutput(10, "Sync Rx'd -- Speed pool is SLOW!");
        }
        else
        {
            Diagnostics1.notifyOutput(10, "Sync Rx'd -- Speed pool is ???!");
        }
    }
    /**
     * Parses a header block: byte 1 version, 2-5 keyframe, 6 byte order, 7 depth, 8-11 size, 12-15
     * read into locals, 16 inflater reset, 17-28 masks, then an optional 256-entry palette.
     * Synchronized with allocateImageMemory so staged values are not read half-written. Clearing
     * the valid flag first means any early return leaves image blocks blocked until a good header
     * arrives.
     */
    public synchronized void processHeader(byte[] header)
    {
        Valid_Header_Received = false;

        // only protocol version 3 is accepted
        if (3 != header [1])
        {
            // A version above 3 raises error event 1 and one below 3 raises error event 2; in both
            // cases nothing else is read.
            if (header [1] > 3)
            {
                AppShare_Controller.fireErrorEvent(1);
            }
            else
            {
                AppShare_Controller.fireErrorEvent(2);
            }
            return;
        }






        // Big-endian 32-bit value forwarded to the controller before the remaining fields are
        // checked, so it is applied even if the header is later rejected.
        int lastKeyframe = (header[2] << 24) & 0xFF000000;
        lastKeyframe += (header[3] << 16) & 0x00FF0000;
        lastKeyframe += (header[4] << 8) & 0x0000ff00;
        lastKeyframe += header[5] & 0xFF;

        AppShare_Controller.setCurrentKeyframe(lastKeyframe);

        // Byte order 0 requires reversal and 1 does not; any other value rejects the header before
        // the depth or size are staged.
        if (header [6] == 0)
        {
            Byte_Reversal_Required   =   true;
        }
        else if (1 == header [6])
        {
             Diagnostics1.notifyOutput(10, "$$$$$ processHeader: BYTE ORDER - MOTOROLA FLAVOR");
             Byte_Reversal_Required   =   false;
        }
        else
        {
             Diagnostics1.notifyOutput(10, "$$$$$ processHeader: invalid BYTE ORDER ERROR!");
             return;
        }



        // A signed byte with no range check here; allocateImageMemory rejects depths above 32.
        New_Bits_Per_Pixel =   header[7];

        // Big-endian unsigned 16-bit, so 0x04, 0x00 gives 1024; the masking keeps it non-negative,
        // leaving zero as the only rejected value.
        int     image_width        =   ((header[8]<<8) & 0x0000FF00) + (header[9] & 0xFF);
        if (image_width <= 0)
        {
            Diagnostics1.notifyOutput(10, "$$$$$ processHeader: invalid IMAGE_WIDTH:" + image_width);
            return;
        }
        New_Image_Width     =   image_width;

        int     image_height       =   ((header[10]<<8) & 0x0000FF00) + (header[11] & 0xFF);
        if (image_height <= 0)
        {
            Diagnostics1.notifyOutput("STDiagnostics.LOG_LEVEL_DEBUG,$$$$$ processHeader: invalid IMAGE_HEIGHT:" + image_height);
            return;
        }
        New_Image_Height    =   image_height;

        byte    reboot_session_code     =   header [12];
        byte    reboot_startup_code     =   header [13];
        byte    new_aux_port_id         =   header [14];
        byte    new_userdef_port_id     =   header [15];


        // Any nonzero value asks for an inflater reset when the geometry is next committed.
        if (header [16] != 0)
        {
            Reset_Inflater_Flag   =   true;
        }
        else
        {
            Reset_Inflater_Flag   =   false;
        }

        // Each mask is a big-endian 32-bit value; bytes 00 FF 00 00 give 0x00FF0000.
        Red_Pixel_Mask       =   (header [17] << 24) & 0xFF000000;
        Red_Pixel_Mask      +=   (header [18] << 16) & 0x00FF0000;
        Red_Pixel_Mask      +=   (header [19] << 8) & 0x0000FF00;
        Red_Pixel_Mask      +=   (header [20]) & 0x000000FF;
        Green_Pixel_Mask     =   (header [21] << 24) & 0xFF000000;
        Green_Pixel_Mask    +=   (header [22] << 16) & 0x00FF0000;
        Green_Pixel_Mask    +=   (header [23] << 8) & 0x0000FF00;
        Green_Pixel_Mask    +=   (header [24]) & 0x000000FF;
        Blue_Pixel_Mask      =   (header [25] << 24) & 0xFF000000;
        Blue_Pixel_Mask     +=   (header [26] << 16) & 0x00FF0000;
        Blue_Pixel_Mask     +=   (header [27] << 8) & 0x0000FF00;
        Blue_Pixel_Mask     +=   (header [28]) & 0x000000FF;

        // optional palette of 256 BGRx entries
        if (header.length > 29)
        {
            // Each palette entry takes four bytes in blue, green, red order with the fourth
            // skipped, so entry 1 reads blue from byte 33, green from 34, red from 35 and skips
            // 36; all 256 entries need bytes 29 to 1052.
            int     temp_header_offset  =   29;
            for (int tpack = 0; tpack < 256; tpack++)
            {
                Blue_Pixels [ tpack ]    =   header [temp_header_offset++];
                Green_Pixels [ tpack ]   =   header [temp_header_offset++];
                Red_Pixels [ tpack ]     =   header [temp_header_offset++];
                temp_header_offset++;
            }
        }

        Valid_Header_Received   = true;
    }
    /**
     * Commits the staged header values on the first image block after a header. Reports a size
     * change, applies a requested inflater reset, recomputes bytes per pixel and reallocates the
     * 8-bit frame only when size or depth changed, then triggers a full repaint for 8-bit images.
     */
    private synchronized void allocateImageMemory()
    {
        // The size event fires only when width or height really changes, not for a depth change
        // alone.
        if ((Image_Width != New_Image_Width) || (Image_Height != New_Image_Height))
            AppShare_Controller.fireImageSize(New_Image_Width, New_Image_Height);


        // This reset is the only place the inflate error flag is cleared, so recovery from a bad
        // compressed stream needs a header with byte 16 set.
        if (Reset_Inflater_Flag)
        {
            Decompression_Error = false;
            Data_Inflater.reset();
        }

        if ((Image_Width == New_Image_Width) && (Image_Height == New_Image_Height)
                && (Bits_Per_Pixel == New_Bits_Per_Pixel))
        {
            // Same geometry: no reallocation, and the controller is sent a null image source.
            AppShare_Controller.fireMemoryImageSource(null);
        }
        else
        {

            if (Bits_Per_Pixel != New_Bits_Per_Pixel)
            {
                Diagnostics1.notifyOutput(10, "Tx/Host is sending " + New_Bits_Per_Pixel + " Bits Per Pixel");
                // Dropping the scratch buffer makes decodeDataPacketHeader reallocate it with the
                // element type the new depth needs, byte[] or int[], so the casts in
                // moveDataToBitmap match.
                Small_Bitmap_Data   =  null;
            }

            Image_Width               =   New_Image_Width;
            Image_Height              =   New_Image_Height;
            Bits_Per_Pixel              =   New_Bits_Per_Pixel;

            // Depths 1-8 give 1 byte per pixel, 9-16 give 2, 17-24 give 3 and 25-32 give 4; zero
            // or negative values also give 1. Above 32 the header is marked invalid and allocation
            // stops.
            if (Bits_Per_Pixel <=  8)
            {
                Bytes_Per_Pixel   =   1;
            }
            else
            {
                if (Bits_Per_Pixel <=  16)
                {
                    Bytes_Per_Pixel   =   2;
                }
                else
                {
                    if (Bits_Per_Pixel <=  24)
                    {
                        Bytes_Per_Pixel   =   3;
                    }
                    else
                    {
                        if (Bits_Per_Pixel <=  32)
                        {
                            Bytes_Per_Pixel = 4;
                        }
                        else
                        {
                            Bytes_Per_Pixel   =   0;
                            Diagnostics1.errorOutput("Bits_Per_Pixel is too high!");
                            Valid_Header_Received = false;
                            return;
                        }
                    }
                }
            }

            if (Bits_Per_Pixel <=  8)
            {
                try
                {
                    // One byte per pixel: a 1024x768 image needs 786432 bytes.
                    Bitmap_Data =   new byte[Image_Height * Image_Width];
                }
                catch (Exception eOOM)
                {
                    Diagnostics1.notifyOutput("Bitmap Data allocation failed trying to allocate " + (Image_Height * Image_Width) + " bytes!");
                    Bitmap_Data =   null;
                }
                catch (Throwable eOOM)
                {
                    Diagnostics1.notifyOutput("Bitmap Data allocation failed trying to allocate " + (Image_Height * Image_Width) + " bytes!");
                    Bitmap_Data =   null;
                    return;
                }
            }
        }


        // After the commit above the two depths are always equal, so this fires for every 8-bit
        // image with a frame buffer, requesting a full-frame repaint and then dropping the palette
        // image references.
        if (    (New_Bits_Per_Pixel == Bits_Per_Pixel)
            &&  ((8) == Bits_Per_Pixel)
            &&  (Bitmap_Data != null) )
        {
                AppShare_Controller.fireRepaintRequest(0, 0, Image_Width, Image_Height, Palette_Image);
                Palette_Image                  =   null;
                Palette_Memory_Image_Source    =   null;                    
        }

    }


    /**
     * Walks the sub-packets in an image block starting at byte 5; bytes 1 to 4 are not read here.
     * Each sub-packet is a 21-byte header then Block_Length bytes of payload, which is decoded,
     * stored and reported for repaint. A rejected sub-packet header throws, is logged below, and
     * ends processing of the rest of the block.
     */
    public void processData(byte[] data_buffer)
    {
        int                     data_length             =   data_buffer.length;

        Data_Packet_Offset     =   5;

        try
        {
            while (Data_Packet_Offset < data_length)
            {
                decodeDataPacketHeader(data_buffer);

                decompressData(data_buffer);
                // An inflate failure stops this block immediately; the flag also makes the caller
                // skip later blocks.
                if (Decompression_Error) return;

                moveDataToBitmap();

                // Picks which image reference goes with the repaint request: Bitmap_Image32 when
                // the block is shorter than 32 rows and the scratch height exceeds 32, otherwise
                // Bitmap_Image.
                if ((Block_Height < 32) && (Small_Height) > 32)
                {
                   AppShare_Controller.fireRepaintRequest(Block_X_Offset, Block_Y_Offset, Block_Width, Block_Height, Bitmap_Image32);
                }
                else
                    AppShare_Controller.fireRepaintRequest(Block_X_Offset, Block_Y_Offset, Block_Width, Block_Height, Bitmap_Image);


                // decodeDataPacketHeader has already moved past the 21 header bytes, so adding the
                // payload length lands on the next sub-packet.
                Data_Packet_Offset     +=   Block_Length;
            }
         }
         catch (Exception e)
         {
             Diagnostics1.exceptionOutput("General exception in processData..", e);
         }
    }

    /**
     * Leaves the channel and unregisters, ignoring any error, then drops the channels, controller,
     * inflater, buffers and palettes. Also called from the constructor when joining fails.
     */
    public void shutdown()
    {
        if (ImageData_Channel != null)
        {
            try
            {
                ImageData_Channel.leave();
                ImageData_Channel.removeChannelListener(this);
            }
            catch (Exception e)
            {
            }
        }

        Region_Image_Buffer             =   null;
        AppShare_Controller             =   null;
        ImageData_Channel               =   null;
        Host_Channel                    =   null;

        Bitmap_Data                     =   null;

        Index_Color_Model               =   null;
        Direct_Color_Model              =   null;

        Data_Inflater                   =   null;

        Red_Pixels                      =   null;
        Green_Pixels                    =   null;
        Blue_Pixels                     =   null;
    }




    /**
     * Reads a one-byte compression type and five big-endian 32-bit values: payload length, x, y,
     * width and height. Long arithmetic lets the bounds test avoid int overflow: in a 1024-wide
     * image a block at x 1000 with width 32 ends at 1032 and is rejected.
     */
    private void decodeDataPacketHeader(byte[] data_buffer)
    {
        Compression_Type                =  data_buffer[Data_Packet_Offset++];
        Block_Length                     =  (data_buffer[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_Length                    +=  (data_buffer[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_Length                    +=  (data_buffer[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_Length                    +=  (data_buffer[Data_Packet_Offset++]) & 0x000000FF;

        Block_X_Offset                   =  (data_buffer[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_X_Offset                  +=  (data_buffer[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_X_Offset                  +=  (data_buffer[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_X_Offset                  +=  (data_buffer[Data_Packet_Offset++]) & 0x000000FF;


        Block_Y_Offset                   =  (data_buffer[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_Y_Offset                  +=  (data_buffer[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_Y_Offset                  +=  (data_buffer[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_Y_Offset                  +=  (data_buffer[Data_Packet_Offset++]) & 0x000000FF;

        Block_Width                     =   (data_buffer[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_Width                     +=  (data_buffer[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_Width                     +=  (data_buffer[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_Width                     +=  (data_buffer[Data_Packet_Offset++]) & 0x000000FF;

        Block_Height                   =   (data_buffer[Data_Packet_Offset++] << 24) & 0xFF000000;
        Block_Height                  +=   (data_buffer[Data_Packet_Offset++] << 16) & 0x00FF0000;
        Block_Height                  +=   (data_buffer[Data_Packet_Offset++] << 8) & 0x0000FF00;
        Block_Height                  +=   (data_buffer[Data_Packet_Offset++]) & 0x000000FF;

        if ((Block_Width < 0) || (Block_Height < 0)
                || (Block_X_Offset < 0) || (Block_Y_Offset < 0)
                || ((long) Block_X_Offset + Block_Width > Image_Width)
                || ((long) Block_Y_Offset + Block_Height > Image_Height)
                || ((long) Block_Width * Block_Height * Bytes_Per_Pixel > Integer.MAX_VALUE))
        {
            throw new IllegalArgumentException("invalid block " + Block_X_Offset + "," + Block_Y_Offset
                                               + " " + Block_Width + "x" + Block_Height);
        }

        // The payload must fit in the bytes remaining after this 21-byte header, so the copy and
        // inflate calls never read past the block.
        if ((Block_Length < 0) || (Block_Length > data_buffer.length - Data_Packet_Offset))
        {
            throw new IllegalArgumentException("invalid block length " + Block_Length);
        }

        // Small_Width follows the current block width so each row is stored with that block's
        // stride.
        int pixels = Block_Width * Block_Height;
        Small_Width = Block_Width;


        // 64x32 pixels at 2 bytes each need 4096 bytes; a smaller existing buffer is replaced, a
        // larger one reused.
        if ((Region_Image_Buffer == null)
        || (Region_Image_Buffer.length < (Block_Width * Block_Height * Bytes_Per_Pixel)))
            Region_Image_Buffer    =   new byte[(Block_Width * Block_Height * Bytes_Per_Pixel)];


        if (1 == Bytes_Per_Pixel)
        {
            // Reallocated only when too small for this block, so Small_Height records the height
            // of the block that last forced a larger buffer.
            if ((Small_Bitmap_Data == null) || (((byte[]) Small_Bitmap_Data).length < pixels))
            {
                 Small_Bitmap_Data = new byte[pixels];
                 Small_Width = Block_Width;
                 Small_Height = Block_Height;
            }
        }
        else
        {
            if ((Small_Bitmap_Data == null) || (((int []) Small_Bitmap_Data).length < pixels))
            {
                Diagnostics1.notifyOutput(10, "REALLOC ints - " + pixels);

                Small_Bitmap_Data = new int[pixels];

                Small_Width = Block_Width;
                Small_Height = Block_Height;
            }
        }
    }


    private void decompressData(byte[] data_buffer)
    {
        // 17 = deflate-compressed block, 16 = uncompressed block
        if (17 == Compression_Type)
        {
            try
            {
                // Restarts the deflate stream when an uncompressed sub-packet came in between.
                if (Reset_Required_On_Next_Pass)
                {
                    Data_Inflater.reset();
                    Reset_Required_On_Next_Pass = false;
                }

                // Feeds exactly this sub-packet's payload; output is capped at the whole region
                // buffer, which may be larger than the block because that buffer only grows.
                Data_Inflater.setInput(data_buffer, Data_Packet_Offset, Block_Length);
                Data_Inflater.inflate(Region_Image_Buffer, 0, Region_Image_Buffer.length);
            }
            catch (Exception e)
            {
                Diagnostics1.exceptionOutput("GENERAL INFLATE DECOMP EXCEPTION", e);
                Diagnostics1.errorOutput("error happened " + Block_Count + " compressed buffers after last HEADER");
                Diagnostics1.errorOutput("Image_Width: " + Image_Width);
                Diagnostics1.errorOutput("Image_Height: " + Image_Height);
                Diagnostics1.errorOutput("Bits_Per_Pixel: " + Bits_Per_Pixel);
                Diagnostics1.errorOutput("data_packet.length: " + data_buffer.length);
                Diagnostics1.errorOutput("Data_Packet_Offset: " + Data_Packet_Offset);
                Diagnostics1.errorOutput("RIB.length: " + Region_Image_Buffer.length);
                // Any inflate exception sets the flag checked by processData and by the block
                // router.
                Decompression_Error = true;
            }
        }
        else if (16 == Compression_Type)
        {
            // Raw pixels are copied as-is, and the next compressed sub-packet will begin with a
            // reset inflater.
            Reset_Required_On_Next_Pass = true;
            System.arraycopy(data_buffer, Data_Packet_Offset, Region_Image_Buffer, 0, Block_Length);
        }
        else
        {
            Diagnostics1.errorOutput("UNKNOWN COMPRESSION");
        }

    }

    /**
     * Copies one decoded sub-packet out of Region_Image_Buffer. At 8 bits or less each row goes
     * both into the full frame at its image position and into the scratch buffer; for deeper
     * pixels the bytes are assembled into ints in the scratch buffer only.
     */
    private void moveDataToBitmap()
    {
        if (Bits_Per_Pixel <= 8)
        {
            int     source_offset       =   0;
            // Image width 1024 and a block at 100,50 start at 50*1024 + 100 = 51300, and each
            // following row is 1024 further on.
            int     destination_offset  =   (Block_Y_Offset * Image_Width) + Block_X_Offset;
            int     small_destination_offset  =   0;

            for (int line = 0; line < Block_Height; line++)
            {
                System.arraycopy(Region_Image_Buffer, source_offset, (byte[]) Bitmap_Data, destination_offset, Block_Width);
                System.arraycopy(Region_Image_Buffer, source_offset, (byte[]) Small_Bitmap_Data, small_destination_offset, Block_Width);









                source_offset           +=   Block_Width;

                destination_offset    +=  Image_Width;
                // The scratch copy uses Small_Width as its stride, which equals the block width
                // for this sub-packet.
                small_destination_offset += Small_Width;
            }
        }
        else
        {

            int source_offset = 0;
            // The scratch buffer holds only the current block, so writing starts at its first
            // element instead of the block's image position.
            int destination_offset = 0;

            if (Byte_Reversal_Required)
            {

                int xpixel = 0;
                int line = 0;

                if (Bytes_Per_Pixel <= 2)
                {
                    try
                    {
                        for (line = 0; line < Block_Height; line++)
                        {
                            for (xpixel = 0; xpixel < Block_Width; xpixel++)
                            {
                                // Two bytes are read least significant first: 0x1F then 0x7C gives
                                // 0x7C1F.
                                int color = Region_Image_Buffer[source_offset++] & 0xFF;
                                color += (Region_Image_Buffer[source_offset++] << 8) & 0x0000FF00;
                                ((int[]) Small_Bitmap_Data) [ destination_offset + xpixel] = color;
                            }
                            // The next row starts one scratch stride further on; each row has
                            // consumed Block_Width * 2 source bytes.
                            destination_offset += Small_Width;
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failing row is logged with its position, and the rest of this block is
                        // not written.
                        Diagnostics1.exceptionOutput("REV 2-byte 16-bit transfer", ex);
                        Diagnostics1.errorOutput("line:" + line );
                        Diagnostics1.errorOutput("Block_Height:" + Block_Height);
                        Diagnostics1.errorOutput("xpixel:" + xpixel);
                        Diagnostics1.errorOutput("Block_Width:" + Block_Width);
                        Diagnostics1.errorOutput("source_offset:" + source_offset);
                        Diagnostics1.errorOutput("Block_X_Offset:" + Block_X_Offset);
                        Diagnostics1.errorOutput("Block_Y_Offset:" + Block_Y_Offset);
                        Diagnostics1.errorOutput("Image_Width:" + Image_Width);
                        Diagnostics1.errorOutput("Image_Height:" + Image_Height);
                        Diagnostics1.errorOutput("RIB.length:" + Region_Image_Buffer.length);
                    }
                }
                else if (Bytes_Per_Pixel <= 3)
                {
                    try
                    {
                        for (line = 0; line < Block_Height; line++)
                        {
                            for (xpixel = 0; xpixel < Block_Width; xpixel++)
                            {
                                // Three bytes least significant first: 0x10, 0x20, 0x30 give
                                // 0x00302010.
                                int color = Region_Image_Buffer[source_offset++] & 0xFF;
                                color += (Region_Image_Buffer[source_offset++] << 8) & 0x0000FF00;
                                color += (Region_Image_Buffer[source_offset++] << 16) & 0x00FF0000;
                                ((int[]) Small_Bitmap_Data) [ destination_offset + xpixel] = color;
                            }

                            destination_offset += Small_Width;
                        }
                    }
                    catch (Exception ex)
                    {
                        Diagnostics1.exceptionOutput("REV 3-byte 24-bit transfer", ex);
                        Diagnostics1.errorOutput("line:" + line );
                        Diagnostics1.errorOutput("Block_Height:" + Block_Height);
                        Diagnostics1.errorOutput("xpixel:" + xpixel);
                        Diagnostics1.errorOutput("Block_Width:" + Block_Width);
                        Diagnostics1.errorOutput("source_offset:" + source_offset);
                        Diagnostics1.errorOutput("Block_X_Offset:" + Block_X_Offset);
                        Diagnostics1.errorOutput("Block_Y_Offset:" + Block_Y_Offset);
                        Diagnostics1.errorOutput("Image_Width:" + Image_Width);
                        Diagnostics1.errorOutput("Image_Height:" + Image_Height);
                        Diagnostics1.errorOutput("RIB.length:" + Region_Image_Buffer.length);
                    }

                }
                else if (Bytes_Per_Pixel <= 4)
                {
                    try
                    {
                        for (line = 0; line < Block_Height; line++)
                        {
                            for (xpixel = 0; xpixel < Block_Width; xpixel++)
                            {
                                // Four bytes least significant first, so the fourth byte becomes
                                // the top byte of the int.
                                int color =  Region_Image_Buffer [ source_offset++ ] & 0xFF;
                                color += ((int) (Region_Image_Buffer [ source_offset++ ]) << 8) & 0x0000FF00;
                                color += ((int) (Region_Image_Buffer [source_offset++ ]) << 16) & 0x00FF0000;
                                color += ((int) (Region_Image_Buffer [source_offset++ ]) << 24) & 0xFF000000;
                                ((int[]) Small_Bitmap_Data) [ destination_offset + xpixel] = color;

                            }
                            destination_offset += Small_Width;
                        }
                    }
                    catch (Exception ex)
                    {
                        Diagnostics1.exceptionOutput("REV 4-byte 32-bit transfer", ex);
                        Diagnostics1.errorOutput("line:" + line );
                        Diagnostics1.errorOutput("Block_Height:" + Block_Height);
                        Diagnostics1.errorOutput("xpixel:" + xpixel);
                        Diagnostics1.errorOutput("Block_Width:" + Block_Width);
                        Diagnostics1.errorOutput("source_offset:" + source_offset);
                        Diagnostics1.errorOutput("Block_X_Offset:" + Block_X_Offset);
                        Diagnostics1.errorOutput("Block_Y_Offset:" + Block_Y_Offset);
                        Diagnostics1.errorOutput("Image_Width:" + Image_Width);
                        Diagnostics1.errorOutput("Image_Height:" + Image_Height);
                        Diagnostics1.errorOutput("RIB.length:" + Region_Image_Buffer.length);
                    }

                }
            }
            else
            {
                Diagnostics1.notifyOutput(10, "**NO** BYTE REVERSAL REQUIRED!");
            }
        }


    }
}
