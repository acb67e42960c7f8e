/*
 * Receives screen-share image data from a conference channel, reassembles it into blocks and turns
 * each block into pixel buffers, cursor updates and repaint events on the controller. Each
 * incoming packet goes from handleChannelEvent to processImageDataChannelData, which treats it as
 * a block-size announcement, a flow-test echo, a cursor update, a minimized notice or a fragment
 * of the current block. A completed block whose first byte is 0 goes to processHeader; one whose
 * first byte is 1 goes to allocateImageMemory (first data block after a header only) and then to
 * processData, which runs decodeDataPacketHeader, decompressData and moveDataToBitmap for each
 * region. All parsing state lives in instance fields shared by these methods, so init must run
 * first, a size packet must precede its fragments, and a header must precede the data blocks it
 * describes.
 */
package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.zip.Inflater;

/**
 * AWTImageDataChannelHandler
 *
 * This object has two primary areas of responsibilities, 
 *   receiving and moving image data from the ImageData Channel to the
 * image buffer helping to maintain and update image data in a buffer
 */
public class AWTImageDataChannelHandler implements STChannelListener, STAppShareVersion, ImageDataChannelHandler
{

  /**
   * Static, so every handler instance writes to the same diagnostics stream.
   */
  private static STDiagnostics Diagnostics1 = STDiagnostics.createDiagnostics("ImageDataChannelHandler1");

  // *** header - common
  private STChannel ImageData_Channel = null;
  /**
   * Used only for outgoing confirm and flow-test echo packets; when null those sends are skipped
   * with a log message.
   */
  private STChannel Host_Channel = null;
  /**
   * Target of every size, cursor, repaint and error event; shutdown sets it to null.
   */
  private STAppShareController AppShare_Controller = null;
  /**
   * Width now in effect; allocateImageMemory compares it with New_Image_Width to detect a geometry
   * change.
   */
  private int Image_Width = 0;
  private int New_Image_Width = 0; // holds new width until allocate done
  private int Image_Height = 0;
  private int New_Image_Height = 0; // ditto
  /**
   * Row stride of Small_Bitmap_Data; decodeDataPacketHeader resets it to the current region width
   * for every region.
   */
  private int Small_Width = 0; //** for small data buffers
  private int Small_Height = 0; //**
  /**
   * Copied from header byte 16 and acted on later in allocateImageMemory, where it resets the
   * inflater and clears Decompression_Error.
   */
  private boolean Reset_Inflater_Flag = false;
  // set after an uncompressed block so the inflater is reset before the next compressed one
  private boolean Reset_Required_On_Next_Pass = false;
  /**
   * Counts data blocks since the last header; it appears only in the inflate failure log.
   */
  private int Block_Count = 0;
  /**
   * Expected byte length of the block being assembled, taken from the last 6-byte packet; zero or
   * negative makes data fragments be dropped.
   */
  private int Size_Of_Buffer = 0;
  /**
   * Stays false until dataSyncSignalReceived runs; until then flow-test packets are received but
   * not echoed.
   */
  private boolean Flow_Test_Ack_Enabled = false;
  /**
   * Either a freshly allocated reassembly array or, for a block that arrives in one packet, the
   * received array itself.
   */
  private byte[] Current_Data_Block_In_Transfer = null;
  /**
   * Bytes collected so far for the current block; zero means no block is in progress, which is
   * also the condition for recognising control packets.
   */
  private int Current_Data_Block_Offset = 0;
  private Object Bitmap_Data = null; /* Either an array of bytes or ints */
  private Object Small_Bitmap_Data = null;
  private Object Bitmap_Image = null; /* for BIG images (>32x32 and deltas) */
  private Object Bitmap_Image32 = null; /* for SMALL images */
  private Object Palette_Image = null;
  /**
   * Depth in effect; New_Bits_Per_Pixel is copied into it only in allocateImageMemory.
   */
  private int Bits_Per_Pixel = 0;
  private int New_Bits_Per_Pixel = 0; // holds new depth until allocate done
  /**
   * Derived from Bits_Per_Pixel in allocateImageMemory: up to 8 bits gives 1, up to 16 gives 2, up
   * to 24 gives 3, up to 32 gives 4.
   */
  private int Bytes_Per_Pixel = 0;
  /**
   * Filled from the header palette, which arrives as blue, green, red and a pad byte per entry.
   */
  private byte[] Red_Pixels = null; /* holds current palette values... */
  private byte[] Green_Pixels = null;
  private byte[] Blue_Pixels = null;
  private Object Index_Color_Model = null;
  private Object Direct_Color_Model = null;
  private Object Palette_Memory_Image_Source = null;
  private Object Small_Memory_Image_Source = null;
  private Object Small_Memory_Image_Source32 = null;

  // used by processHeader method...
  private int Red_Pixel_Mask = 0;
  private int Green_Pixel_Mask = 0;
  private int Blue_Pixel_Mask = 0;
  // used by processData, decompressData, and moveDatatoBitmap
  private Inflater Data_Inflater = null;
  /**
   * Holds one decoded region; it is replaced only when a region needs more bytes than it has, so
   * it never shrinks.
   */
  private byte[] Region_Image_Buffer = null;
  // used by processData
  private boolean Byte_Reversal_Required = false;
  // used to prevent image_data from corruption
  private boolean Valid_Header_Received = false;
  // set when a header has been processed, cleared after buffer allocation
  private boolean First_Image_Data_Block = false;
  // triggered during decompressData...
  private boolean Decompression_Error = false;
  // from decode data region header:
  private int Data_Packet_Offset = 0;
  /**
   * 17 selects zlib inflation and 16 a plain copy in decompressData; any other value is logged.
   */
  private int Compression_Type = 0;
  private int Block_Length = 0;
  private int Block_X_Offset = 0;
  private int Block_Y_Offset = 0;
  private int Block_Width = 0;
  private int Block_Height = 0;
  // cursor coordinates -- both x and y is valid with commands 1 and 2
  private int Cursor_X_Coordinate = 0;
  private int Cursor_Y_Coordinate = 0;
  /*
   * Monochrome cursor pixel values: W = -1, B = 1, T = 0 (transparent)
   */
  private static final byte W = (byte)0xFF, B = 0x01, T = 0x0;
  private Object Cursor_Memory_Image_Source = null;
  private Object Cursor_Index_Color_Model = null;
  private Object Cursor_Direct_Color_Model = null;
  /**
   * Shape and hot spot come only from command 2 and are kept, so later command 1 packets still
   * subtract the last hot spot.
   */
  private int Current_Cursor_Width = 0;
  private int Current_Cursor_Height = 0;
  private int Current_Hot_X = 0;
  private int Current_Hot_Y = 0;
  private Object Current_Cursor = null;

  /**
   * Sent as the single byte of the confirm packet.
   */
  public static final int PRIVATE_JOIN_CONFIRM = 9;
  /**
   * First byte of a flow-test packet; the whole packet is echoed back.
   */
  public static final int FLOW_TEST = 17;
  public static final int CURSOR_POINTS = 19;
  /**
   * First byte of a cursor packet, which this class decodes.
   */
  public static final int CURSOR_POINTS2 = 51;
  /**
   * First byte of a minimized notice, which is only logged.
   */
  public static final int MINIMIZED = 20;

  /**
   * Must run before any channel event: it sets up palettes, the inflater and channel references,
   * then registers and joins. If registration or join throws, it undoes the listener, nulls the
   * channel so shutdown skips leave, shuts down and returns without confirming; otherwise it sends
   * the join confirm.
   */
  public void init(STAppShareController appShare_controller, STChannel image_data_channel, STChannel v5_client_channel, int view_detection_method)
  {
    byte[] b = new byte[256];

    /*
     * The first and last palette entries in the general case are known to
     * always be zero and 255 and this is necessary for correct operation.
     * Others are updated with PALETTE_DELTA or PALETTE_AVAILABLE
     * attributes.
     */
    b[0] = T;
    b[1] = T;
    b[255] = W;

    // All three arrays hold 256 entries so the header palette loop can fill every index.
    Red_Pixels = new byte[256];
    Green_Pixels = new byte[256];
    Blue_Pixels = new byte[256];

    AppShare_Controller = appShare_controller;
    ImageData_Channel = image_data_channel;
    // A null host channel is allowed; it only disables confirm and flow-test echoes.
    Host_Channel = v5_client_channel;
    if (null == Host_Channel)
      Diagnostics1.notifyOutput("Host_Channel is NULL in constructor!");

    Data_Inflater = new Inflater();

    // Add a STChannelListener and join the STChannel so that we can
    // receive color data.

    try
    {
      // The listener is added before join so no data delivered right after joining is missed.
      ImageData_Channel.addChannelListener(this);
      ImageData_Channel.join();
    }
    catch(Exception e)
    {
      Diagnostics1.exceptionOutput("Constructor", e);
      ImageData_Channel.removeChannelListener(this);
      ImageData_Channel = null;
      shutdown();
      return;
    }
    // Reached only after a successful join.
    sendConfirm();
  } //*/** end init

  protected void finalize() throws Throwable
  { // Override finalize in java.lang.Object
    // Only image references are cleared here; channels and the inflater are released by shutdown.
    super.finalize();

    if(Bitmap_Image != null)
      Bitmap_Image = null;
    if(Bitmap_Image32 != null)
      Bitmap_Image32 = null;
    if(Palette_Image != null)
      Palette_Image = null;
  } // end finalize

  /**
   * Here's the event handler for STChannelEvents.
   */
  public void handleChannelEvent(STChannelEvent ev)
  {

    // Type 303 carries data and 301 reports a failed join; every other type is ignored.
    switch(ev.getEventType())
    {

    case 303: // channel data received

      STChannelData rcvData = ev.getChannelData();
      // Decoding runs on the thread that delivers the event.
      processImageDataChannelData(rcvData);
      break;

    case 301: // channel join failed

      Diagnostics1.notifyOutput("CHANNEL_JOIN_FAILED");
      break;

    default:
      break;
    }
  }

  /**
   * here's the decoder for image data channel data
   */

  private void processImageDataChannelData(STChannelData rcvData)
  {

    // Packets are told apart first by length and then by first byte; the first byte counts only
    // between blocks.
    byte[] data_array = rcvData.getData();
    int data_length = data_array.length;

    // Any 6-byte packet is a size announcement, even in the middle of a block, and it drops the
    // partial block by zeroing the offset. Bytes 2 to 5 form a little-endian size: bytes 0x10,
    // 0x27, 0x00, 0x00 give 0x2710, which is 10000.
    if(6 == data_length)
    /* check SOB inclusive of sync bit... */
    {

      // *****************************************************
      Size_Of_Buffer = (data_array[5] << 24) & 0xFF000000;
      Size_Of_Buffer += (data_array[4] << 16) & 0x00FF0000;
      Size_Of_Buffer += (data_array[3] << 8) & 0x0000FF00;
      Size_Of_Buffer += (data_array[2]) & 0x000000FF;
      // *****************************************************

      if((Size_Of_Buffer > 200000) || (Size_Of_Buffer == 0))
        // 200000 equals pseudo 'disk full' condition...
        Diagnostics1.errorOutput("Size_of_Buffer is " + Size_Of_Buffer);
      Current_Data_Block_Offset = 0;
    }
    else if((AWTImageDataChannelHandler.FLOW_TEST == (data_array[0])) && (0 == Current_Data_Block_Offset))
    {

      // The whole received packet is sent back unchanged.
      sendFlowTest(data_array);
    }
    else if((AWTImageDataChannelHandler.CURSOR_POINTS2 == (data_array[0])) && (0 == Current_Data_Block_Offset))
    {

      /* this needs to be processed BEFORE modifications to the image are made... */

      byte cursor_command = data_array[1];
      // Command 0 hides the cursor and returns; 1 moves it; 2 moves it and supplies a new shape.
      // An unknown command is logged and still parsed as a move.
      switch(cursor_command)
      {
      case 0:
        AppShare_Controller.fireSetCursor(0, null, 0, 0); // fire
        // NULL_CURSOR
        // event
        return;

      case 1:
        break;

      case 2:
        break;

      default:
        Diagnostics1.errorOutput("invalid cursor_control CMND! " + cursor_command);
        break;
      } // end switch

      // Big-endian 16-bit: bytes 0x01, 0x2C give 300.
      Cursor_X_Coordinate = ((data_array[2] << 8) & 0xFF00);
      Cursor_X_Coordinate += (data_array[3]) & 0xFF;

      Cursor_Y_Coordinate = ((data_array[4] << 8) & 0xFF00);
      Cursor_Y_Coordinate += (data_array[5]) & 0xFF;

      // Command 2 layout: hot spot X and Y in bytes 6 to 9, width and height in bytes 10 to 13,
      // mode in byte 14, and mask data from byte 17.
      if(2 == cursor_command)
      {

        Current_Hot_X = ((data_array[6] << 8) & 0xFF00);
        Current_Hot_X += (data_array[7]) & 0xFF;

        Current_Hot_Y = ((data_array[8] << 8) & 0xFF00);
        Current_Hot_Y += (data_array[9]) & 0xFF;

        Current_Cursor_Width = ((data_array[10] << 8) & 0xFF00);
        Current_Cursor_Width += (data_array[11]) & 0xFF;

        Current_Cursor_Height = ((data_array[12] << 8) & 0xFF00);
        Current_Cursor_Height += (data_array[13]) & 0xFF;

        if(0 == data_array[14]) // monochrome mode
        {

          // Monochrome shape: one palette-index byte per pixel.
          Current_Cursor = new byte[(Current_Cursor_Width * Current_Cursor_Height)];

          int pixel_pointer = 0;
          byte and_byte, xor_byte;
          // Each mask row is width/8 bytes and yields eight pixels per byte; width 32 gives 4
          // bytes and 32 pixels per row.
          int bytes_per_row = Current_Cursor_Width >> 3;
          // The XOR mask follows the AND mask, which is bytes_per_row × height long: 4 × 32 = 128
          // bytes for a 32×32 cursor.
          int drib_offset = (bytes_per_row * Current_Cursor_Height);
          int mask_offset = 0;

          for(int row = 0; row < Current_Cursor_Height; row++)
          {

            // Mask rows are stored bottom-up, so output row 0 reads the last stored row: for
            // height 32 and 4 bytes per row that is 31 × 4 + 17 = 141.
            mask_offset = (Current_Cursor_Height - row - 1) * bytes_per_row;
            mask_offset += 17; // just past mode byte

            for(int col = 0; col < bytes_per_row; col++)
            {

              // Mapping per bit pair: AND 1 with XOR 1 gives B, AND 1 with XOR 0 gives W, AND 0
              // with XOR 1 gives T, AND 0 with XOR 0 gives B.
              and_byte = data_array[mask_offset];
              xor_byte = data_array[drib_offset + mask_offset];

              /*
               * Each AND/XOR bit pair is mapped to a byte based
               * palette index (W, B or T).
               */

              if(0 != (and_byte & 0x80))
                if(0 != (xor_byte & 0x80))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x80))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              // The same mapping repeats for bits 0x40 down to 0x01, most significant first, so
              // each byte pair gives eight pixels left to right.
              if(0 != (and_byte & 0x40))
                if(0 != (xor_byte & 0x40))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x40))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              if(0 != (and_byte & 0x20))
                if(0 != (xor_byte & 0x20))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x20))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              if(0 != (and_byte & 0x10))
                if(0 != (xor_byte & 0x10))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x10))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              if(0 != (and_byte & 0x8))
                if(0 != (xor_byte & 0x8))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x8))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              if(0 != (and_byte & 0x4))
                if(0 != (xor_byte & 0x4))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x4))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              if(0 != (and_byte & 0x2))
                if(0 != (xor_byte & 0x2))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x2))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              if(0 != (and_byte & 0x1))
                if(0 != (xor_byte & 0x1))
                  ((byte[])Current_Cursor)[pixel_pointer++] = B;
                else
                  ((byte[])Current_Cursor)[pixel_pointer++] = W;
              else if(0 != (xor_byte & 0x1))
                ((byte[])Current_Cursor)[pixel_pointer++] = T;
              else
                ((byte[])Current_Cursor)[pixel_pointer++] = B;

              // Next byte of the same row; the row's start is recomputed from the row number on
              // the next row.
              mask_offset++;

            } // end for col
          } // end for row
        } // end if monochrome...
        else
        // 8,15,16,24,32 bit dribs...
        {

          // Colour shape: one int per pixel holding alpha and 24-bit RGB.
          Current_Cursor = new int[(Current_Cursor_Width * Current_Cursor_Height)];

          int pixel_pointer = 0;
          byte and_byte;
          int bytes_per_row = Current_Cursor_Width >> 3;
          int drib_offset = (bytes_per_row * Current_Cursor_Height);
          int mask_offset = 0;
          int int_temp;

          for(int row = 0; row < Current_Cursor_Height; row++)
          {

            mask_offset = (Current_Cursor_Height - row - 1) * bytes_per_row;
            mask_offset += 17; // just past mode byte

            // Colour data begins after the AND mask at offset 17, three bytes per pixel, rows
            // bottom-up: for 32×32, row 0 starts at 128 + 17 + 31 × 96 = 3121.
            int drib_offset2 = drib_offset + (17 + (Current_Cursor_Height - row - 1) * (Current_Cursor_Width * 3));

            for(int col = 0; col < bytes_per_row; col++)
            {

              // Only the AND mask is read in this mode; it decides which pixels become opaque.
              and_byte = data_array[mask_offset]; // get
              // AND
              // byte

              // pixel 0:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              // Bytes arrive as blue, green, red: 0x10, 0x20, 0x30 give 0x302010.
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              // The high byte is zero here, so subtracting 0x01000000 gives 0xFF302010 from
              // 0x302010: opaque with RGB unchanged. A set AND bit leaves alpha 0, so that pixel
              // is transparent.
              if(0 == (and_byte & 0x80))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 1:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              // Bits 0x40 down to 0x01 repeat the same rule for the next seven pixels of this mask
              // byte.
              if(0 == (and_byte & 0x40))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 2:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              if(0 == (and_byte & 0x20))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 3:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              if(0 == (and_byte & 0x10))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 4:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              if(0 == (and_byte & 0x8))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 5:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              if(0 == (and_byte & 0x4))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 6:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              if(0 == (and_byte & 0x2))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              // pixel 7:
              int_temp = (data_array[drib_offset2 + 2] << 16) & 0x00FF0000;
              int_temp += (data_array[drib_offset2 + 1] << 8) & 0x0000FF00;
              int_temp += (data_array[drib_offset2]) & 0x000000FF;
              drib_offset2 += 3;

              if(0 == (and_byte & 0x1))
                int_temp = (int_temp - 0x01000000); // set
              // high
              // byte
              // to
              // 0xFF
              ((int[])Current_Cursor)[pixel_pointer++] = int_temp;

              mask_offset++; // next AND mask byte...
            } // end for col
          } // end for row
        } // end else 8,15,16,24,32 bit dribs...
      } // end if 2 == cursor_command...

      // Position is adjusted by the hot spot: x 300 with hot spot X 5 gives 295.
      AppShare_Controller.fireSetCursor(1, Cursor_Memory_Image_Source,
        Cursor_X_Coordinate - Current_Hot_X, Cursor_Y_Coordinate - Current_Hot_Y);
    }
    else if((AWTImageDataChannelHandler.MINIMIZED == (data_array[0])) && (0 == Current_Data_Block_Offset))
    {

      // Only logged; the image is left as it is.
      Diagnostics1.notifyOutput(10, "Tx/Host application is minimized...");
    }
    else if(0 >= Size_Of_Buffer) // ignore data packets if SOB is zero or less...
      return;
    else
    // otherwise collect the image data packet and process the completed block
    {

      // A fragment that would overshoot the announced size by exactly one carries a trailing sync
      // byte, which is dropped: with size 1000, offset 800 and a 201-byte fragment, only 200 bytes
      // count.
      if(((Current_Data_Block_Offset) + data_length) == (Size_Of_Buffer + 1)) /*
       * strip
       * off
       * sync
       * byte...
       */
        data_length--;

      // A whole block in one packet is used in place, with no copy; its array may be one byte
      // longer than Size_Of_Buffer because of the dropped sync byte.
      if((0 == Current_Data_Block_Offset) && (data_length == Size_Of_Buffer))
      {

        Current_Data_Block_In_Transfer = data_array; // use the received block
        // directly...
      } // end if one data block....
      else
      {

        // The first of several fragments allocates a block of the announced size.
        if(0 == Current_Data_Block_Offset) // first one -- allocate buffer...
          try
          {
            Current_Data_Block_In_Transfer = new byte[Size_Of_Buffer];
          }
          catch(Exception e)
          {
            Diagnostics1.exceptionOutput("Allocation FAILURE " + "SOB:" + Size_Of_Buffer, e);
          }

        try
        {
          // A copy failure is only logged; the offset below still advances by the fragment length.
          System.arraycopy(data_array, 0, Current_Data_Block_In_Transfer, Current_Data_Block_Offset, data_length);
        }
        catch(Exception e)
        {
          Diagnostics1.errorOutput("data_array.length:" + data_array.length);
          Diagnostics1.errorOutput("data_length:" + data_length);
          Diagnostics1.errorOutput("OFFSET:" + Current_Data_Block_Offset);
          Diagnostics1.errorOutput("d.length:" + Current_Data_Block_In_Transfer.length);
          Diagnostics1.errorOutput("SOB:" + Size_Of_Buffer);
          Diagnostics1.exceptionOutput("array copy", e);
        }
      } // end else multiple data blocks....

      Current_Data_Block_Offset += data_length;
      // The block is complete only on an exact match; an offset that runs past the size stays
      // incomplete until the next size packet resets it.
      if(Current_Data_Block_Offset == Size_Of_Buffer)
      {

        // Byte 0 of a completed block picks its kind: 0 is a header, 1 is image data, and anything
        // else is dropped.
        if(0 == (Current_Data_Block_In_Transfer[0])) // header
        {

          processHeader(Current_Data_Block_In_Transfer);
          // Buffer allocation is deferred to the next data block, so a header alone never touches
          // the image buffers.
          First_Image_Data_Block = true; // flag set for first image
          // data block...
          Block_Count = 0;
        }
        else if(1 == Current_Data_Block_In_Transfer[0]) // image
        // data
        {

          if(true == First_Image_Data_Block) // allocate buffers.
          {

            allocateImageMemory();
            First_Image_Data_Block = false;
            // A collection is requested right after buffers may have been replaced.
            System.gc();
          }

          // With no valid header, or after an inflate failure, data blocks are skipped and only
          // counted in the reassembly logic.
          if((true == Valid_Header_Received) && (false == Decompression_Error))
          {

            Block_Count++;
            processData(Current_Data_Block_In_Transfer);
          }
        }
        // Size_Of_Buffer is kept, so the next block is expected at the same size unless a new
        // 6-byte packet arrives.
        Current_Data_Block_Offset = 0; // turn reset back on
      } // end if a complete transfer
    }
  } // end processImageDataChannelData(STChannelData rcvData)

  /**
   * Sends a packet of data to the Host, confirming an incoming view change.
   */

  public void sendConfirm()
  {

    // The confirm is skipped and logged when there is no host channel.
    if(null == Host_Channel)
    {
      Diagnostics1.notifyOutput(10, "sendConfirm suppressed - HC is NULL!");
      return;
    }

    byte[] conf_data = new byte[1];

    conf_data[0] = PRIVATE_JOIN_CONFIRM;

    try
    {

      // Sent with the same first argument, 2, that sendFlowTest uses.
      Host_Channel.sendData((byte)2, conf_data);
    }
    catch(Exception e)
    {
      Diagnostics1.exceptionOutput("sendConfirm", e);
    }
  } // end sendConfirm method...

  /**
   * Sends a packet of data to the Host, echoing incoming flow test packet.
   */
  public void sendFlowTest(byte[] data2echo)
  {

    if(null == Host_Channel)
    {
      Diagnostics1.notifyOutput(10, "sendFlowTest suppressed - HC is NULL!");
      return;
    }

    // Echoes only after a sync signal has enabled them; before that the packet is dropped
    // silently.
    if(true == Flow_Test_Ack_Enabled)
      try
      {

        Host_Channel.sendData((byte)2, data2echo); // sync code is in zero byte...
      }
      catch(Exception e)
      {
        Diagnostics1.exceptionOutput("sendFlowTest", e);
      }
  } // end sendFlowTest method...

  /**
   * Any value enables flow-test echoes; 0 and 1 only change the log text.
   */
  public void dataSyncSignalReceived(int atmosphere)
  {
    Flow_Test_Ack_Enabled = true;
    if(0 == atmosphere)
    {
      Diagnostics1.notifyOutput(10, "Sync Rx'd -- Speed pool is FAST!");
    }
    else if(1 == atmosphere)
    {
      Diagnostics1.notifyOutput(10, "Sync Rx'd -- Speed pool is SLOW!");
    }
    else
    {
      Diagnostics1.notifyOutput(10, "Sync Rx'd -- Speed pool is ???!");
    }
  }

  /**
   * Interprets a header packet and stores the image parameters it contains.
   */
  public synchronized void processHeader(byte[] data)
  {

    // Cleared first, so every early return below leaves data blocks ignored until a later header
    // passes all checks.
    Valid_Header_Received = false;

    int delta;
    // Byte 1 must be 3; a higher value fires error 1 and a lower one error 2.
    if(3 != data[1])
    {
      // send AppShare ImagePro error - unsupported image processing
      // version
      if(data[1] > 3)
        AppShare_Controller.fireErrorEvent(1);
      else
        AppShare_Controller.fireErrorEvent(2);

      return;
    }
    // *****************************************************
    delta = ((data[2] << 24) & 0xFF000000);
    delta += ((data[3] << 16) & 0x00FF0000);
    delta += ((data[4] << 8) & 0x0000FF00);
    delta += (data[5]) & 0x000000FF;
    AppShare_Controller.setCurrentKeyframe(delta);
    // *****************************************************

    if(0 == data[6])
      Byte_Reversal_Required = true; // LITTLE ENDIAN
    else if(1 == data[6])
    {

      Diagnostics1.notifyOutput(10, "$$$$$ processHeader: BYTE ORDER - MOTOROLA FLAVOR");
      Byte_Reversal_Required = false;
      // BIG ENDIAN
    }
    else
    {
      // error occurred.
      Diagnostics1.notifyOutput(10, "$$$$$ processHeader: invalid BYTE ORDER ERROR!");

      // we want to return and continue without allocating
      return;
    }

    New_Bits_Per_Pixel = data[7]; // PIXEL_SIZE

    // Width is 16-bit big-endian and cannot be negative after masking, so only zero is rejected:
    // 0x04, 0x00 give 1024.
    delta = ((data[8] << 8) & 0xFF00);
    delta += (data[9]) & 0xFF;
    if(delta > 0)
      New_Image_Width = delta; // WIDTH
    else
    {
      Diagnostics1.notifyOutput(10, "$$$$$ processHeader: invalid IMAGE_WIDTH:" + delta);
      return;
    }

    delta = ((data[10] << 8) & 0xFF00);
    delta += (data[11]) & 0xFF;
    if(delta > 0)
      New_Image_Height = delta; // HEIGHT
    else
    {
      Diagnostics1.notifyOutput("STDiagnostics.LOG_LEVEL_DEBUG,$$$$$ processHeader: invalid IMAGE_HEIGHT:" + delta);
      return;
    }

    // --- Points Per Inch ---
    byte PointsPerInchHighByte = data[12];
    byte PointsPerInchLowByte = data[13];
    byte AspectRatioHighByte = data[14]; // UKNOWN -- NOT USED
    byte AspectRatioLowByte = data[15]; // UKNOWN -- NOT USED

    // A nonzero byte 16 asks allocateImageMemory to reset the inflater.
    if(0 != data[16])
      Reset_Inflater_Flag = true;
    else
      Reset_Inflater_Flag = false;

    // Extract the (DIB-packed representation) RGB color masks,
    // according to how the frame buffer lays out the 16, 24, or 32
    // bits per data_pixel.

    Red_Pixel_Mask = ((data[17] << 24) & 0xFF000000);
    Red_Pixel_Mask += ((data[18] << 16) & 0x00FF0000);
    Red_Pixel_Mask += ((data[19] << 8) & 0x0000FF00);
    Red_Pixel_Mask += (data[20]) & 0x000000FF;

    Green_Pixel_Mask = ((data[21] << 24) & 0xFF000000);
    Green_Pixel_Mask += ((data[22] << 16) & 0x00FF0000);
    Green_Pixel_Mask += ((data[23] << 8) & 0x0000FF00);
    Green_Pixel_Mask += (data[24]) & 0x000000FF;

    Blue_Pixel_Mask = ((data[25] << 24) & 0xFF000000);
    Blue_Pixel_Mask += ((data[26] << 16) & 0x00FF0000);
    Blue_Pixel_Mask += ((data[27] << 8) & 0x0000FF00);
    Blue_Pixel_Mask += (data[28]) & 0x000000FF;

    // The palette is 256 entries of blue, green, red and pad, 1024 bytes from byte 29, so a block
    // with a palette needs at least 1053 bytes.
    if(data.length > 29) // there is a palette
    {

      int bick = 29;
      for(int col = 0; col < 256; col++)
      {
        Blue_Pixels[col] = data[bick++];
        Green_Pixels[col] = data[bick++];
        Red_Pixels[col] = data[bick++];
        bick++; // strip off pad_byte
      }

    } // if there is "extra" data... (palette for 8-bit)

    // Reached only when version, byte order, width and height all passed.
    Valid_Header_Received = true;
  } // end of processHeader method...

  /**
   * Allocates memory for the image, if necessary (i.e., for a first
   * serialization or on screen size/depth/color change).
   */
  private synchronized void allocateImageMemory()
  {

    // The size event fires before any buffer work, whether or not depth also changed.
    if((Image_Width != (New_Image_Width)) || (Image_Height != (New_Image_Height)))
    {

      AppShare_Controller.fireImageSize(New_Image_Width, New_Image_Height);
    }

    // This is the only place Decompression_Error is cleared.
    if(Reset_Inflater_Flag)
    {

      Decompression_Error = false;
      Data_Inflater.reset();
    }

    // Unchanged geometry and depth keep the existing buffers and fire a null image source instead.
    if((Image_Width == (New_Image_Width)) && (Image_Height == (New_Image_Height)) && (Bits_Per_Pixel == New_Bits_Per_Pixel))
    {
      AppShare_Controller.fireMemoryImageSource(null);
    }
    else
    {

      // A depth change drops the small buffer so decodeDataPacketHeader reallocates it with the
      // right element type: byte for 1 byte per pixel, int otherwise.
      if(Bits_Per_Pixel != (New_Bits_Per_Pixel)) // bit depth changed
      {
        Diagnostics1.notifyOutput(10, "Tx/Host is sending " + New_Bits_Per_Pixel + " Bits Per Pixel");

        Small_Bitmap_Data = null;
      }

      // The new values are committed before the depth check, so an unsupported depth is still
      // recorded when the method returns below.
      Image_Width = New_Image_Width;
      Image_Height = New_Image_Height;
      Bits_Per_Pixel = New_Bits_Per_Pixel;

      // Example: 15 bits gives 2 bytes per pixel and 24 bits gives 3.
      if(Bits_Per_Pixel <= 8)
        Bytes_Per_Pixel = 1;
      else if(Bits_Per_Pixel <= 16)
        Bytes_Per_Pixel = 2;
      else if(Bits_Per_Pixel <= 24)
        Bytes_Per_Pixel = 3;
      else if(Bits_Per_Pixel <= 32)
        Bytes_Per_Pixel = 4;
      else
      {
        Bytes_Per_Pixel = 0;
        Diagnostics1.errorOutput("Bits_Per_Pixel is too high!");
        Valid_Header_Received = false;
        return;
      }

      // Only depths up to 8 bits get a full-frame buffer; deeper pixels go only to
      // Small_Bitmap_Data.
      if(Bits_Per_Pixel <= 8)
        try
        {
          Bitmap_Data = new byte[Image_Height * Image_Width];
        }
        catch(Exception e)
        {

          Diagnostics1.notifyOutput("Bitmap Data allocation failed trying to allocate " + (Image_Height * Image_Width) + " bytes!");
          Bitmap_Data = null;
        }
        catch(Throwable e)
        {
          Diagnostics1.notifyOutput("Bitmap Data allocation failed trying to allocate " + (Image_Height * Image_Width) + " bytes!");
          Bitmap_Data = null;
          return;
        }
    } // end if depth or image size change...

    // After the assignments above the two depths are equal, so this runs for any 8-bit image with
    // a frame buffer: it asks for a full-frame repaint with Palette_Image and then clears the
    // palette image references.
    if((New_Bits_Per_Pixel == Bits_Per_Pixel) && (8 == Bits_Per_Pixel) && (null != Bitmap_Data))
    {
      AppShare_Controller.fireRepaintRequest(0, 0, Image_Width, Image_Height, Palette_Image);
      Palette_Image = null;
      Palette_Memory_Image_Source = null;
    } // end if palette flip...

  } // end allocateImageMemory

  /**
   * Processes data packet.
   */
  public void processData(byte[] data_packet)
  {

    // A data block holds a sequence of regions, each a 21-byte header followed by Block_Length
    // payload bytes.
    int packet_length = data_packet.length;
    Data_Packet_Offset = 5; // "skip sync byte, MTI, and packet byte count..."

    try
    {

      while(Data_Packet_Offset < packet_length)
      {

        decodeDataPacketHeader(data_packet);
        decompressData(data_packet);

        // An inflate failure abandons the rest of this block; the caller then skips later blocks
        // until the flag is cleared.
        if(Decompression_Error)
          return;

        moveDataToBitmap();

        // Which image is named in the repaint depends on this region's height and Small_Height,
        // which records the height of the region that last grew the small buffer.
        if((Block_Height < 32) && (Small_Height > 32))
          AppShare_Controller.fireRepaintRequest(Block_X_Offset, Block_Y_Offset, Block_Width, Block_Height, Bitmap_Image32);
        else
          AppShare_Controller.fireRepaintRequest(Block_X_Offset, Block_Y_Offset, Block_Width, Block_Height, Bitmap_Image);

        // The region header was already skipped in decodeDataPacketHeader; this step skips the
        // payload.
        Data_Packet_Offset += (Block_Length);
      }
    }
    catch(Exception e)
    {
      // This also catches the IllegalArgumentException from the region bounds check, which ends
      // the block.
      Diagnostics1.exceptionOutput("General exception in processData..", e);
    }
  } // end processData ()...

  /**
   * Performs internal cleanup and releases for garbage collection all handles
   * that this handler may contain.
   */

  public void shutdown()
  {

    // Leave is attempted before removing the listener; failures are ignored so the references
    // below are still cleared.
    if(null != ImageData_Channel)
    {
      try
      {
        ImageData_Channel.leave();
        ImageData_Channel.removeChannelListener(this); // all good manners
      }
      catch(Exception ignored)
      {
      }
    }

    // After these fields are nulled, no method that uses the controller, channels, inflater or
    // palettes can run.
    Region_Image_Buffer = null;
    AppShare_Controller = null;
    ImageData_Channel = null;
    Host_Channel = null;
    Bitmap_Data = null;
    Index_Color_Model = null;
    Direct_Color_Model = null;
    Data_Inflater = null;
    Red_Pixels = null;
    Green_Pixels = null;
    Blue_Pixels = null;
  } // end of shutdown method here

  /**
   * Reads the header of the next data region and sizes the buffers for it.
   */
  private void decodeDataPacketHeader(byte[] data_packet)
  {

    // Region header: 1 byte compression type, then five 32-bit big-endian values: length, x, y,
    // width and height.
    Compression_Type = data_packet[Data_Packet_Offset++];

    int delta;

    delta = ((data_packet[Data_Packet_Offset++] << 24) & 0xFF000000);
    delta += ((data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000);
    delta += ((data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00);
    delta += (data_packet[Data_Packet_Offset++]) & 0x000000FF;
    Block_Length = delta;

    delta = ((data_packet[Data_Packet_Offset++] << 24) & 0xFF000000);
    delta += ((data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000);
    delta += ((data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00);
    delta += (data_packet[Data_Packet_Offset++]) & 0x000000FF;
    Block_X_Offset = delta;

    delta = ((data_packet[Data_Packet_Offset++] << 24) & 0xFF000000);
    delta += ((data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000);
    delta += ((data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00);
    delta += (data_packet[Data_Packet_Offset++]) & 0x000000FF;
    Block_Y_Offset = delta;

    delta = ((data_packet[Data_Packet_Offset++] << 24) & 0xFF000000);
    delta += ((data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000);
    delta += ((data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00);
    delta += (data_packet[Data_Packet_Offset++]) & 0x000000FF;
    Block_Width = delta;

    delta = ((data_packet[Data_Packet_Offset++] << 24) & 0xFF000000);
    delta += ((data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000);
    delta += ((data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00);
    delta += (data_packet[Data_Packet_Offset++]) & 0x000000FF;
    Block_Height = delta;

    // The region must lie within the packet and within the current image.
    if((Block_Length < 0) || (Block_Length > (data_packet.length - Data_Packet_Offset))
      || (Block_X_Offset < 0) || (Block_Y_Offset < 0) || (Block_Width < 0) || (Block_Height < 0)
      || (Block_Width > (Image_Width - Block_X_Offset)) || (Block_Height > (Image_Height - Block_Y_Offset))
      || (((long)Block_Width * (long)Block_Height * (long)Math.max(Bytes_Per_Pixel, 1)) > Integer.MAX_VALUE))
    {
      throw new IllegalArgumentException("invalid data region - length:" + Block_Length + " x:" + Block_X_Offset + " y:" + Block_Y_Offset
        + " w:" + Block_Width + " h:" + Block_Height);
    }

    // Now allocate the proper size bitmap buffer (as an optimization
    // for AWT...)
    delta = Block_Width * Block_Height;
    // Set for every region, so the row stride used in moveDataToBitmap equals the current block
    // width even when no buffer is reallocated.
    Small_Width = Block_Width;

    // Grows only: a 100×50 region at 2 bytes per pixel needs 10000 bytes, and a later smaller
    // region reuses that array.
    if((null == Region_Image_Buffer) || (Region_Image_Buffer.length < (Block_Width * Block_Height * (Bytes_Per_Pixel))))
      Region_Image_Buffer = new byte[(Block_Width * Block_Height * (Bytes_Per_Pixel))];

    // The element type follows the depth: byte for 1 byte per pixel, int otherwise, matching the
    // casts in moveDataToBitmap.
    if(1 == Bytes_Per_Pixel)
    {

      if((null == Small_Bitmap_Data) || (((byte[])Small_Bitmap_Data).length < delta))
      {

        // Small_Height changes only when the buffer grows, so it keeps the height of the region
        // that caused the last growth.
        Small_Bitmap_Data = new byte[delta];
        Small_Width = Block_Width;
        Small_Height = Block_Height;
      }
    }
    else
    {

      if((null == Small_Bitmap_Data) || (((int[])Small_Bitmap_Data).length < (delta)))
      {

        Diagnostics1.notifyOutput(10, "REALLOC ints - " + (delta));
        Small_Bitmap_Data = new int[(delta)];
        Small_Width = Block_Width;
        Small_Height = Block_Height;
      }
    }

  } // end decodeDataPacketHeader( )

  /**
   * Inflate using Java's zip decompressor or copies image data unmodified
   * into uncompressedImageBuffer
   */
  private void decompressData(byte[] data_packet)
  {

    // Type 17 inflates into the whole region buffer; because the stream state persists, each
    // compressed region continues the previous one.
    if(17 == Compression_Type) // compress = Zip/Inflate
    {

      try
      {

        // A plain-copy region in between marks the stream for a reset before the next compressed
        // region.
        if(Reset_Required_On_Next_Pass)
        {

          Data_Inflater.reset();
          Reset_Required_On_Next_Pass = false;
        }

        Data_Inflater.setInput(data_packet, Data_Packet_Offset, Block_Length);
        // Output is capped at the buffer length, and the count of bytes produced is not checked.
        Data_Inflater.inflate(Region_Image_Buffer, 0, Region_Image_Buffer.length);
      }
      catch(Exception e)
      {
        Diagnostics1.exceptionOutput("GENERAL INFLATE DECOMP EXCEPTION", e);
        Diagnostics1.errorOutput("error happened " + Block_Count + " compressed buffers after last HEADER");
        Diagnostics1.errorOutput("Image_Width: " + Image_Width);
        Diagnostics1.errorOutput("Image_Height: " + Image_Height);
        Diagnostics1.errorOutput("Bits_Per_Pixel: " + Bits_Per_Pixel);
        Diagnostics1.errorOutput("data_packet.length: " + data_packet.length);
        Diagnostics1.errorOutput("Data_Packet_Offset: " + Data_Packet_Offset);
        Diagnostics1.errorOutput("RIB.length: " + Region_Image_Buffer.length);
        Decompression_Error = true;
      }
    } // end if will handle zlib/inflate/deflate decompression...
    else if(16 == Compression_Type)
    {

      // A raw payload longer than the region buffer makes arraycopy throw, which ends the block in
      // processData.
      Reset_Required_On_Next_Pass = true;

      System.arraycopy(data_packet, Data_Packet_Offset, Region_Image_Buffer, 0, Block_Length);
    }
    else
    {
      // The region buffer is left as it was, and the region is still moved and repainted by
      // processData.
      Diagnostics1.errorOutput("UNKNOWN COMPRESSION");
    }
  } // end decompressData ( )

  /**
   * Copies data from its buffer to the WxH rectangle in the Bitmap Buffer
   * starting at X,Y.
   */
  private void moveDataToBitmap()
  {
    // Writes the decoded region into the pixel buffers, with a different path for indexed and for
    // deeper pixels.
    int source_offset = 0;

    int xpixel = 0;
    int line = 0;

    // Deeper than 8 bits: pixels go into the int small buffer from index 0 at stride Small_Width,
    // relative to the region and not to its place in the frame.
    if(Bits_Per_Pixel > 8)
    {
      source_offset = 0;
      int dest_offset = 0; // *** keep
      if(Byte_Reversal_Required)
      {

        // Two bytes, low byte first: 0x1F, 0x7C give 0x7C1F.
        if(Bytes_Per_Pixel <= 2)
          try
          {
            for(line = 0; line < Block_Height; line++)
            {
              for(xpixel = 0; xpixel < Block_Width; xpixel++)
              {
                // LITTLE_ENDIAN
                int datum = (Region_Image_Buffer[source_offset++] & 0xFF);
                datum += (Region_Image_Buffer[source_offset++] << 8) & 0xFF00;
                ((int[])Small_Bitmap_Data)[dest_offset + xpixel] = datum;
              }
              dest_offset += Small_Width;
            }
          }
          catch(Exception e)
          {
            Diagnostics1.exceptionOutput("REV 2-byte 16-bit transfer", e);
            Diagnostics1.errorOutput("line:" + line);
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
        else if(Bytes_Per_Pixel <= 3)
          try
          {
            // Three bytes, low first: 0x01, 0x02, 0x03 give 0x030201.
            for(line = 0; line < Block_Height; line++)
            {
              for(xpixel = 0; xpixel < Block_Width; xpixel++)
              {
                // LITTLE_ENDIAN
                int barco = (Region_Image_Buffer[source_offset++] & 0xFF);
                barco += (Region_Image_Buffer[source_offset++] << 8) & 0xFF00;
                barco += (Region_Image_Buffer[source_offset++] << 16) & 0xFF0000;
                ((int[])Small_Bitmap_Data)[dest_offset + xpixel] = barco;
              }
              dest_offset += Small_Width;
            }
          }
          catch(Exception e)
          {
            Diagnostics1.exceptionOutput("REV 3-byte 24-bit transfer", e);
            Diagnostics1.errorOutput("line:" + line);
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
        else if(Bytes_Per_Pixel <= 4)
          try
          {
            // Four bytes, low first, with the last byte landing in bits 24 to 31.
            for(line = 0; line < Block_Height; line++)
            {
              for(xpixel = 0; xpixel < Block_Width; xpixel++)
              {
                // LITTLE_ENDIAN
                int ctamputr = (Region_Image_Buffer[source_offset++] & 0xFF);
                ctamputr += (Region_Image_Buffer[source_offset++] << 8) & 0xFF00;
                ctamputr += (Region_Image_Buffer[source_offset++] << 16) & 0xFF0000;
                ctamputr += (Region_Image_Buffer[source_offset++] << 24) & 0xFF000000;
                ((int[])Small_Bitmap_Data)[dest_offset + xpixel] = ctamputr;
              }
              dest_offset += Small_Width;
            }
          }
          catch(Exception e)
          {
            Diagnostics1.exceptionOutput("REV 4-byte 32-bit transfer", e);
            Diagnostics1.errorOutput("line:" + line);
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
      } // end if byte reversal necessary...
      else
      {
        // Big-endian data over 8 bits is only logged; no pixels are copied.
        Diagnostics1.notifyOutput(10, "**NO** BYTE REVERSAL REQUIRED!");
      } // end no transposition...

    } // end if greater than 8-bit depth
    else
    {

      source_offset = 0;
      // The full-frame start is y × Image_Width + x: in an 800-wide image, x 10 and y 20 give
      // 16010.
      int destination_offset = ((Block_Y_Offset) * (Image_Width)) + (Block_X_Offset);

      int small_source = 0;
      for(int bline = 0; bline < Block_Height; bline++)
      {

        // COPY THE ENTIRE LINE WITH ARRAY COPY()
        System.arraycopy(Region_Image_Buffer, source_offset, (byte[])Bitmap_Data, destination_offset, Block_Width);
        // The same row also goes into the small buffer, stacked at stride Small_Width from index
        // 0.
        System.arraycopy(Region_Image_Buffer, source_offset, ((byte[])Small_Bitmap_Data), small_source, Block_Width);

        source_offset += Block_Width;
        destination_offset += Image_Width;
        small_source += Small_Width;

      } // end for each line (in the source data)...
    } // end if less than or equal to 8-bit depth
  }

} // end ImageDataChannelHandler class here
