/*
 * Turns a shared-screen stream arriving on a conference channel into image regions, size changes
 * and cursor snapshots for an AppShareController. Each data event goes to handleMessage. A 6-byte
 * packet announces a buffer size, and the packets that follow are appended into d until that size
 * is reached. Short command packets arriving between buffers are handled directly. A complete
 * buffer whose first byte is 0 is a header: processHeader parses it into pending Current_* fields,
 * palette and masks. The first complete data buffer after a header (first byte 1) runs
 * reconfigureDisplay to apply those values. processData then walks the buffer's blocks through
 * readBlockHeader, decodeBlock and transferBlock, and sends each block to the listener. The pixel
 * buffers, image sources, inflater and flags are instance fields shared by all of these steps, so
 * the order of calls matters.
 */
package com.pelrara.sametime.appshare.channel;

import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.zip.Inflater;

/**
 * Registered with the channel as a member, so channel events reach it through onChannelEvent.
 */
public class ScreenShareDecoder implements AppShareConstants, ChannelEventListener {
	/**
	 * Receives every decoded result: session id, frame-rate signal, sizes, image regions and
	 * cursor snapshots.
	 */
	private AppShareController listener;

	/**
	 * Outgoing channel used by sendFlowTest and sendConfirm; when it is null those sends are
	 * skipped and only logged.
	 */
	private Channel hostChannel;
	/**
	 * Channel this decoder joins and listens on; release and a failed join in the constructor set
	 * it to null.
	 */
	private Channel channel = null;

    /**
     * Command codes are compared with the first payload byte in handleMessage, and only while no
     * buffer is partly assembled (OFFSET 0).
     */
    public static final int CMD_APP_MINIMIZED           = 0X14;
    public static final int CMD_CURSOR                  = 0X33;
    public static final int CMD_DATA_ACK                = 0X13;
    public static final int CMD_FLOW_TEST               = 0X11;
    /**
     * The single byte that sendConfirm sends.
     */
    public static final int CMD_CONFIRM                 = 0x09;

	/**
	 * One logger shared by all instances, created once in the static initializer.
	 */
	private static Diagnostic log = null;

	private int mode = 0;

	static {
		log = Diagnostic
				.getDiagnostic("ImageDataChannelHandler1");
	}

	/**
	 * Copies the block that decodeBlock left in RIB into pixels, the block-sized buffer behind
	 * Image_Block and Image_Strip. For palette depths it also copies the block into the full-frame
	 * bitmap. It relies on readBlockHeader having sized RIB and pixels for the current block.
	 */
	private void transferBlock() {

		int line;
		int xpixel;
		int i;

		int source_offset;
		int target_offset;
		int pixels_offset;

		// At palette depths each pixel is a single byte, so whole rows can be moved with
		// arraycopy.
		if (Bits_Per_Pixel <= 8) {
			/*
			 * 1 Byte index into Color Map, no RBG/RGB order issues
			 */

			source_offset = 0;

			// Row-major index of the block's top-left pixel in the frame; for example Image_Width
			// 800 with a block at x=16, y=10 gives 10*800+16 = 8016.
			target_offset = (Block_Y_Offset * Image_Width + Block_X_Offset);
			pixels_offset = 0;

			for (line = 0; line < Block_Height; line++) {

				// bitmap keeps the whole frame current, so reconfigureDisplay can redraw
				// everything with a new palette.
				System.arraycopy(RIB, source_offset, (byte[]) bitmap,
						target_offset, Block_Width);

				System.arraycopy(RIB, source_offset, (byte[]) pixels,
						pixels_offset, Block_Width);

				// Source rows in RIB are packed at Block_Width bytes. The frame index moves one
				// full frame row, and pixels moves by Block_Stride, which can exceed Block_Width
				// when a buffer from an earlier, wider block is reused.
				source_offset += Block_Width;

				target_offset += Image_Width;
				pixels_offset += Block_Stride;

			} /* end |for| loop "line" */

		} /* end if (Byte_Per_Pixel == 1) */

		else {

			/*
			 * Lets handle Little Endian first..
			 */

			source_offset = 0;

			target_offset = 0;
			xpixel = 0;
			line = 0;

			// Big_Endian is true when header byte 6 was 0; in this branch each pixel's bytes are
			// assembled least significant byte first.
			if (true == Big_Endian) {

				// Two bytes per pixel; for example the bytes 0x34, 0x12 become 0x1234. Each byte
				// is masked so sign extension cannot leak into higher bits.
				if (Bytes_Per_Pixel <= 2) {
					try {
						for (line = 0; line < Block_Height; line++) {

							for (xpixel = 0; xpixel < Block_Width; xpixel++) {

								i = (RIB[source_offset++] & 0x000000FF)
										+ ((RIB[source_offset++] << 8) & 0x0000FF00);

								((int[]) pixels)[target_offset + xpixel] = i;

							} /* end |for| loop "xpixel" */

							// Only the row start moves by the stride; xpixel indexes within the
							// row.
							target_offset += Block_Stride;

						} /* end |for| loop "line" */
					} catch (Exception e) {
						// After an exception the loop stops, the rest of the block keeps its old
						// pixels, and the diagnostic values are logged. processData still sends
						// the block.
						log.error("REV 2-byte 16-bit transfer", e);
						log.info("line:" + line);
						log.info("Block_Height:" + Block_Height);
						log.info("xpixel:" + xpixel);
						log.info("Block_Width:" + Block_Width);
						log.info("source_offset:" + source_offset);
						log.info("Block_X_Offset:" + Block_X_Offset);
						log.info("Block_Y_Offset:" + Block_Y_Offset);
						log.info("Image_Width:" + Image_Width);
						log.info("Image_Height:" + Image_Height);
						log.info("RIB.length:" + RIB.length);
					}

				} /* end if (Byte_Per_Pixel == 2) */

				else if (Bytes_Per_Pixel <= 3) {
					try {
						for (line = 0; line < Block_Height; line++) {

							for (xpixel = 0; xpixel < Block_Width; xpixel++) {

								// Three bytes per pixel; for example 0x56, 0x34, 0x12 become
								// 0x123456.
								i = (RIB[source_offset++] & 0x000000FF)
										+ ((RIB[source_offset++] << 8) & 0x0000FF00)
										+ ((RIB[source_offset++] << 16) & 0x00FF0000);

								((int[]) pixels)[target_offset + xpixel] = i;

							} /* end |for| loop "xpixel" */

							target_offset += Block_Stride;

						} /* end |for| loop "line" */
					} catch (Exception e) {
						log.error("REV 3-byte 24-bit transfer", e);
						log.info("line:" + line);
						log.info("Block_Height:" + Block_Height);
						log.info("xpixel:" + xpixel);
						log.info("Block_Width:" + Block_Width);
						log.info("source_offset:" + source_offset);
						log.info("Block_X_Offset:" + Block_X_Offset);
						log.info("Block_Y_Offset:" + Block_Y_Offset);
						log.info("Image_Width:" + Image_Width);
						log.info("Image_Height:" + Image_Height);
						log.info("RIB.length:" + RIB.length);
					}
				} /* end if (Byte_Per_Pixel == 3) */

				else if (Bytes_Per_Pixel <= 4) {
					try {
						for (line = 0; line < Block_Height; line++) {

							for (xpixel = 0; xpixel < Block_Width; xpixel++) {

								// Four bytes per pixel; when the top byte is 0x80 or more the int
								// is negative, which the DirectColorModel masks still decode
								// correctly.
								i = (RIB[source_offset++] & 0x000000FF)
										+ ((RIB[source_offset++] << 8) & 0x0000FF00)
										+ ((RIB[source_offset++] << 16) & 0x00FF0000)
										+ ((RIB[source_offset++] << 24) & 0xFF000000);

								((int[]) pixels)[target_offset + xpixel] = i;

							} /* end |for| loop "xpixel" */

							target_offset += Block_Stride;

						} /* end |for| loop "line" */
					} catch (Exception e) {
						log.error("REV 4-byte 32-bit transfer", e);
						log.info("line:" + line);
						log.info("Block_Height:" + Block_Height);
						log.info("xpixel:" + xpixel);
						log.info("Block_Width:" + Block_Width);
						log.info("source_offset:" + source_offset);
						log.info("Block_X_Offset:" + Block_X_Offset);
						log.info("Block_Y_Offset:" + Block_Y_Offset);
						log.info("Image_Width:" + Image_Width);
						log.info("Image_Height:" + Image_Height);
						log.info("RIB.length:" + RIB.length);
					}
				} /* end if (Byte_Per_Pixel == 4) */

			} /* end |if| Intel byte order */

			else { /* Motorola byte order */
				// The opposite byte order: bytes are assembled most significant first, for any
				// Bytes_Per_Pixel (0x12, 0x34 gives 0x1234). This loop has no catch of its own, so
				// an index error reaches processData, which abandons the rest of the packet.
				log.detail("**NO** BYTE REVERSAL REQUIRED!");
				for (line = 0; line < Block_Height; line++) {
					for (xpixel = 0; xpixel < Block_Width; xpixel++) {
						i = 0;
						for (int b = 0; b < Bytes_Per_Pixel; b++) {
							i = (i << 8) | (RIB[source_offset++] & 0x000000FF);
						}
						((int[]) pixels)[target_offset + xpixel] = i;
					} /* end |for| loop "xpixel" */
					target_offset += Block_Stride;
				} /* end |for| loop "line" */
			} /* end |else| Motorola byte order */

		} /* end else NOT Byte_Per_Pixel == 1 */

	} /* end |transferBlock| */

	/**
	 * Fills RIB with the raw bytes of the current block, reading Block_Data_Length bytes at
	 * Data_Packet_Offset. It does not advance the offset; processData does that after the block is
	 * sent.
	 */
	private void decodeBlock(byte[] data_packet) {

		if (Compression_Type == 17) { /* ZLIB */

			try {

				// Compressed blocks are inflated as one continuing zlib stream across blocks and
				// packets. The stream restarts only here, after an uncompressed block has set the
				// flag, or in reconfigureDisplay when a header requests it.
				if (true == Inflater_Dirty) {
					MY_INFLATER.reset();
					Inflater_Dirty = false;
				} /* end |if| need to call |end| */

				MY_INFLATER.setInput(data_packet, Data_Packet_Offset,
						Block_Data_Length);

				// Output is written from RIB index 0; readBlockHeader has made RIB at least
				// Block_Width*Block_Height*Bytes_Per_Pixel long.
				MY_INFLATER.inflate(RIB, 0, RIB.length);

			} /* end |try| */

			catch (Exception e) {
				log.error("GENERAL INFLATE DECOMP EXCEPTION", e);
				log.info("error happened " + Packet_Counter
						+ " compressed buffers after last HEADER");
				log.info("Image_Width: " + Image_Width);
				log.info("Image_Height: " + Image_Height);
				log.info("Bits_Per_Pixel: " + Bits_Per_Pixel);
				log.info("data_packet.length: " + data_packet.length);
				log.info("Data_Packet_Offset: " + Data_Packet_Offset);
				log.info("RIB.length: " + RIB.length);
				// The flag makes processData return now, and handleMessage then skips every later
				// data buffer until reconfigureDisplay clears it.
				Inflate_Fail = true;
				return;
			} /* end |catch| */

		} /* end |if| ZLIB */

		else if (Compression_Type == 16) { /* no compression */
			// Ensures the next ZLIB block starts a fresh stream instead of continuing the previous
			// one.
			Inflater_Dirty = true;

			System.arraycopy(data_packet, Data_Packet_Offset, RIB, 0,
					Block_Data_Length);

		} /* end |else if| no compression */

		else {
			// An unknown type leaves RIB as it was, and processData still transfers and sends the
			// block.
			log.info("UNKNOWN COMPRESSION");
		}

	} /* end |decodeBlock| */

	/**
	 * Parses a block header: one compression byte, then five big-endian 32-bit ints for data
	 * length, x, y, width and height. Together that is 21 bytes, after which Data_Packet_Offset
	 * points at the block data. It then validates the block and grows RIB and pixels when the
	 * block does not fit.
	 */
	private void readBlockHeader(byte[] data_packet) {

		Compression_Type = data_packet[Data_Packet_Offset++];
		// Big-endian assembly; for example the bytes 00 00 01 00 give 256.
		Block_Data_Length = (data_packet[Data_Packet_Offset++] << 24) & 0xFF000000;
		Block_Data_Length += (data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000;
		Block_Data_Length += (data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00;
		Block_Data_Length += (data_packet[Data_Packet_Offset++]) & 0x000000FF;

		Block_X_Offset = (data_packet[Data_Packet_Offset++] << 24) & 0xFF000000;
		Block_X_Offset += (data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000;
		Block_X_Offset += (data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00;
		Block_X_Offset += (data_packet[Data_Packet_Offset++]) & 0x000000FF;

		Block_Y_Offset = (data_packet[Data_Packet_Offset++] << 24) & 0xFF000000;
		Block_Y_Offset += (data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000;
		Block_Y_Offset += (data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00;
		Block_Y_Offset += (data_packet[Data_Packet_Offset++]) & 0x000000FF;

		Block_Width = (data_packet[Data_Packet_Offset++] << 24) & 0xFF000000;
		Block_Width += (data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000;
		Block_Width += (data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00;
		Block_Width += (data_packet[Data_Packet_Offset++]) & 0x000000FF;

		Block_Height = (data_packet[Data_Packet_Offset++] << 24) & 0xFF000000;
		Block_Height += (data_packet[Data_Packet_Offset++] << 16) & 0x00FF0000;
		Block_Height += (data_packet[Data_Packet_Offset++] << 8) & 0x0000FF00;
		Block_Height += (data_packet[Data_Packet_Offset++]) & 0x000000FF;

		// the block must lie inside the frame and its data inside the packet
		if (Block_Data_Length < 0
				|| Block_Data_Length > data_packet.length - Data_Packet_Offset
				|| Block_X_Offset < 0 || Block_Y_Offset < 0
				|| Block_Width < 0 || Block_Height < 0
				|| (long) Block_X_Offset + Block_Width > Image_Width
				|| (long) Block_Y_Offset + Block_Height > Image_Height
				|| (long) Block_Width * Block_Height * Bytes_Per_Pixel > Integer.MAX_VALUE) {
			// The long casts keep the sums from overflowing. For example, with Image_Width 800,
			// x=780 and w=32 give 812 and the block is rejected. processData catches the exception
			// and drops the remaining blocks of the packet.
			throw new IllegalArgumentException("invalid block header: x="
					+ Block_X_Offset + " y=" + Block_Y_Offset + " w="
					+ Block_Width + " h=" + Block_Height + " len="
					+ Block_Data_Length);
		}

		// check to see if I need to allocate any memory

		int i = Block_Width * Block_Height;

		// RIB only ever grows; an array from an earlier, larger block is reused.
		if (null == RIB
				|| RIB.length < (Block_Width * Block_Height * Bytes_Per_Pixel)) {

			RIB = new byte[Block_Width * Block_Height * Bytes_Per_Pixel];

		} /* end RIB_allocation |if| */

		// The element type of pixels follows the depth: byte[] palette indices for one byte,
		// packed int[] for more. reconfigureDisplay sets pixels to null on a depth change so the
		// cast below always matches.
		if (1 == Bytes_Per_Pixel) {
			// A new buffer is made only when the block does not fit the current stride and row
			// count. Otherwise the old one is kept; for example a 32x16 block after a 64x64 one
			// writes into a stride of 64.
			if (null == pixels || ((byte[]) pixels).length < i
					|| Block_Width > Block_Stride || Block_Height > Block_Rows) {

				pixels = new byte[i];
				Block_Stride = Block_Width;
				Block_Rows = Block_Height;

				// The source wraps pixels itself, so writes by transferBlock appear after
				// processData flushes Image_Block.
				MIS = new MemoryImageSource(Block_Stride, Block_Rows,
						indexColorModel, (byte[]) pixels, 0, Block_Stride);

				Image_Block = toolkit.createImage(MIS);

				// A second source covering only the first 32 rows of the same buffer, used by
				// processData for blocks shorter than 32 rows.
				if (Block_Rows > 32) {
					MIS2 = new MemoryImageSource(Block_Stride, 32,
							indexColorModel, (byte[]) pixels, 0, Block_Stride);

					Image_Strip = toolkit.createImage(MIS2);

				} /* end if strip */
			}

		} /* end if |Bytes_Per_Pixel == 1| */

		else {
			if (null == pixels || ((int[]) pixels).length < i
					|| Block_Width > Block_Stride || Block_Height > Block_Rows) {

				log.detail("REALLOC ints - " + i);

				pixels = new int[i];

				Block_Stride = Block_Width;
				Block_Rows = Block_Height;

				MIS = new MemoryImageSource(Block_Stride, Block_Rows,
						directColorModel, (int[]) pixels, 0, Block_Stride);

				Image_Block = toolkit.createImage(MIS);

				if (Block_Rows > 32) {
					MIS2 = new MemoryImageSource(Block_Stride, 32,
							directColorModel, (int[]) pixels, 0, Block_Stride);

					Image_Strip = toolkit.createImage(MIS2);

				} /* end if strip */
			}

		} /* end |else| Bytes_Per_Pixel > 1 */

	} /* end |readBlockHeader| */

	/**
	 * Leaves and unsubscribes from the channel, ignoring any error, then drops the buffers,
	 * models, inflater and listener. The constructor also calls it after a failed join.
	 */
	public void release() {
		if (channel != null) {
		    try  {
				channel.leave();
				channel.removeMember(this);
		    }
		    catch(Exception e) {
		    	// ignored
		    }
		}

		RIB = null;
		listener = null;
		channel = null;
		hostChannel = null;
		bitmap = null;
		indexColorModel = null;
		directColorModel = null;
		MY_INFLATER = null;
		reds = null;
		greens = null;
		blues = null;
	}

	/**
	 * Decodes every block of one complete image-data buffer and sends each to the listener. Blocks
	 * start after a 5-byte prefix, and the loop runs until the offset reaches the end of the
	 * buffer. A buffer of exactly 5 bytes contains no blocks.
	 */
	public void processData(byte[] data_packet) {
		int Size_of_Packet = data_packet.length;

		Data_Packet_Offset = 5;

		try {

			while (Data_Packet_Offset < Size_of_Packet) {

				readBlockHeader(data_packet);

				decodeBlock(data_packet);
				// A failed inflate drops the rest of this buffer; the flag stays set for later
				// buffers.
				if (true == Inflate_Fail) {
					return;
				}

				transferBlock();

				/* blit the data to the viewers */

				if (Block_Height < 32 && Block_Rows > 32) {
					// Flushing makes the image re-read the pixel buffer that transferBlock has
					// just changed.
					Image_Strip.flush();
					listener.sendImageRegion(Block_X_Offset,
							Block_Y_Offset, Block_Width, Block_Height,
							Image_Strip);

				} /* end if short block in a strip */

				else {

					Image_Block.flush();
					listener.sendImageRegion(Block_X_Offset, Block_Y_Offset,
							Block_Width, Block_Height, Image_Block);

				} /* end else */

				// Skips the block data to reach the next block header; a zero-length block still
				// advances by its 21 header bytes.
				Data_Packet_Offset += Block_Data_Length;

			} /* end |while| looping through the blocks */

		} /* end try */

		catch (Exception e) {
			// Any failure, such as a rejected block header or an index error, ends this buffer;
			// the next buffer starts again at offset 5.
			log.error("General exception in processData..", e);
		}
	} /* end |processData| */

	// apply the last received header to the display state
	private synchronized void reconfigureDisplay() {

		// The listener hears of a size change before any rebuilding; at this point Image_* still
		// holds the old values.
		if ((Image_Width != Current_Width)
				|| (Image_Height != Current_Height)) {
			listener.sendSize(Current_Width, Current_Height);
		}

		// A nonzero header byte 16 clears a decode failure and restarts the zlib stream; this is
		// the only place Inflate_Fail is cleared.
		if (true == Need_Inflate_End) {

			Inflate_Fail = false;

			MY_INFLATER.reset();

		}

		// check for change in size or Bits_Per_Pixel
		if ((Image_Width != Current_Width)
				|| (Image_Height != Current_Height)
				|| (Bits_Per_Pixel != Current_Bits_Per_Pixel)) {

			// On a depth change the local display facts are logged, and pixels is dropped so
			// readBlockHeader recreates it with the right element type.
			if (Bits_Per_Pixel != Current_Bits_Per_Pixel) {

				log.detail("Tx/Host is sending " + Current_Bits_Per_Pixel
						+ " Bits Per Pixel");

				ColorModel dcm = Toolkit.getDefaultToolkit().getColorModel();
				log.detail("Local Color Model pixel size is "
						+ dcm.getPixelSize());

				Dimension dimension = Toolkit.getDefaultToolkit()
						.getScreenSize();
				log.detail("Local Screen Size is (" + dimension.width + ","
						+ dimension.height + ")");

				pixels = null;
			}

			/* seen at least one header completely decoded */
			Image_Width = Current_Width;
			Image_Height = Current_Height;

			Bits_Per_Pixel = Current_Bits_Per_Pixel;

			// For example 15 bits gives 2 bytes, 24 gives 3 and 32 gives 4.
			if (Bits_Per_Pixel <= 8) {
				Bytes_Per_Pixel = 1;
			} // 8

			else if (Bits_Per_Pixel <= 16) {
				Bytes_Per_Pixel = 2;
			} // 16

			else if (Bits_Per_Pixel <= 24) {
				Bytes_Per_Pixel = 3;
			} // 24

			else if (Bits_Per_Pixel <= 32) {
				Bytes_Per_Pixel = 4;
			} // 32

			else {
				// Depths above 32 bits are refused: Header_Handled false makes handleMessage skip
				// data until the next valid header arrives.
				Bytes_Per_Pixel = 0;
				log.info("Bits_Per_Pixel is too high!");

				Header_Handled = false;
				return;
			}

			if (Bits_Per_Pixel <= 8) {
				try {
					// Full-frame index buffer for palette depths; for example 1024x768 needs
					// 786432 bytes.
					bitmap = new byte[Image_Height * Image_Width];
				} catch (Exception e) {
					log.detail("Bitmap Data allocation failed trying to allocate "
							+ (Image_Height * Image_Width) + " bytes!");
					bitmap = null;
				} catch (Throwable t) {
					// Throwable also covers OutOfMemoryError; on that path the method returns
					// before building the palette model.
					log.detail("Bitmap Data allocation failed trying to allocate "
							+ (Image_Height * Image_Width) + " bytes!");
					bitmap = null;
					return;
				}

				// 256-entry palette built from the colors read by processHeader.
				indexColorModel = new IndexColorModel(8, 256, reds, greens,
						blues);

				// Existing pixels are rewrapped with the new model; when pixels is null,
				// readBlockHeader builds the sources on the first block.
				if (null != pixels) {
					MIS = new MemoryImageSource(Block_Stride, Block_Rows,
							indexColorModel, (byte[]) pixels, 0, Block_Stride);

					Image_Block = toolkit.createImage(MIS);

					if (Block_Rows > 32) {
						MIS2 = new MemoryImageSource(Block_Stride,
								32, indexColorModel,
								(byte[]) pixels, 0, Block_Stride);

						Image_Strip = toolkit.createImage(MIS2);

					} /* end if strip */
				}

			} // 8 bit
			else {
				// Bit depth and channel masks both come from the header.
				directColorModel = new DirectColorModel(Current_Bits_Per_Pixel,
						RedMask, GreenMask, BlueMask);

				if (null != pixels) {

					MIS = new MemoryImageSource(Block_Stride, Block_Rows,
							directColorModel, (int[]) pixels, 0, Block_Stride);

					Image_Block = toolkit.createImage(MIS);

					if (Block_Rows > 32) {
						MIS2 = new MemoryImageSource(Block_Stride,
								32, directColorModel,
								(int[]) pixels, 0, Block_Stride);

						Image_Strip = toolkit.createImage(MIS2);

					} /* end if strip */
				}

			} // 32 bit or more

			// Passed once per size or depth change, after the models and sources are rebuilt.
			listener.sendImage((MemoryImageSource) null);
		}

		else if (8 == Bits_Per_Pixel) {
			// same size and depth: only the palette may have changed
			indexColorModel = new IndexColorModel(8, 256, reds, greens,
					blues);

			// Rebuilds the sources so later blocks use the new palette.
			if (null != pixels) {
				MIS = new MemoryImageSource(Block_Stride, Block_Rows,
						indexColorModel, (byte[]) pixels, 0, Block_Stride);

				Image_Block = toolkit.createImage(MIS);

				if (Block_Rows > 32) {
					MIS2 = new MemoryImageSource(Block_Stride,
							32, indexColorModel,
							(byte[]) pixels, 0, Block_Stride);

					Image_Strip = toolkit.createImage(MIS2);

				} /* end if strip */
			}

			// redraw the whole frame with the new palette
			if (null != bitmap) {
				// bitmap holds every palette block received so far, so the whole frame is resent
				// at (0,0) with the new colors and then released.
				Frame_MIS = new MemoryImageSource(Image_Width, Image_Height,
						indexColorModel, (byte[]) bitmap, 0, Image_Width);

				frame_image = toolkit.createImage(Frame_MIS);

				listener.sendImageRegion(0, 0, Image_Width, Image_Height,
						frame_image);

				frame_image = null;
				Frame_MIS = null;
			}
		}
	} /* end |reconfigureDisplay| */

	/**
	 * Parses a header buffer at fixed offsets into Current_* fields, masks, palette, byte order
	 * and the inflater-reset flag; display state is not touched. Header_Handled becomes true only
	 * when every check passes.
	 */
	public synchronized void processHeader(byte[] data_packet) {

		// Cleared first, so any early return leaves data buffers ignored until a valid header
		// arrives.
		Header_Handled = false;

		/*
		 * Major header decoding starts here!
		 */

		// check for protocol version
		if (3 != data_packet[1]) {
			// A protocol version other than 3 rejects the header: the listener receives 1 for a
			// higher version and 2 for a lower one.
			if (data_packet[1] > 3) {
				listener.sendFrameRate(1);
			} else {
				listener.sendFrameRate(2);
			}
			return;
		}

		int session_id;

		// Big-endian 32-bit id taken from bytes 2 to 5.
		session_id = (data_packet[2] << 24) & 0xFF000000;
		session_id += (data_packet[3] << 16) & 0x00FF0000;
		session_id += (data_packet[4] << 8) & 0x0000FF00;
		session_id += (data_packet[5]) & 0x000000FF;

		listener.setSessionId(session_id);

		// Byte 6 selects the byte order used in transferBlock: 0 sets Big_Endian, 1 clears it, and
		// any other value rejects the header.
		if (0 == data_packet[6]) {
			Big_Endian = true;
		} /* Intel flavor Little Endian */
		else if (1 == data_packet[6]) {
			log
					.detail("$$$$$ processHeader: BYTE ORDER - MOTOROLA FLAVOR");
			Big_Endian = false;
		} /* Motorola flavor Big Endian */
		else {
			log
					.detail("$$$$$ processHeader: invalid BYTE ORDER ERROR!");
			return;
		}

		Current_Bits_Per_Pixel = data_packet[7];

		int i;

		// Unsigned 16-bit big-endian value, so only 0 fails the check; for example the bytes 0x03,
		// 0x20 give 800.
		i = (data_packet[8] << 8) & 0x0000FF00;
		i += (data_packet[9]) & 0x000000FF;

		if (i <= 0) {
			log.detail("$$$$$ processHeader: invalid IMAGE_WIDTH:"
					+ i);
			return;
		} else {
			Current_Width = i;
		}

		i = (data_packet[10] << 8) & 0x0000FF00;
		i += (data_packet[11]) & 0x000000FF;

		if (i <= 0) {
			log.detail("$$$$$ processHeader: invalid IMAGE_HEIGHT:"
					+ i);
			return;
		} else {
			Current_Height = i;
		}

		// horizontal and vertical DPI, read but not used
		i = (data_packet[12] << 8) & 0x0000FF00;
		i += (data_packet[13]) & 0x000000FF;

		i = (data_packet[14] << 8) & 0x0000FF00;
		i += (data_packet[15]) & 0x000000FF;

		if (0 != data_packet[16]) {
			// A nonzero byte 16 makes reconfigureDisplay reset the inflater and clear
			// Inflate_Fail.
			Need_Inflate_End = true;
		} else {
			Need_Inflate_End = false;
		}

		// Three 32-bit big-endian channel masks at bytes 17 to 28, later passed to
		// DirectColorModel.
		RedMask = (data_packet[17] << 24) & 0xFF000000;
		RedMask += (data_packet[18] << 16) & 0x00FF0000;
		RedMask += (data_packet[19] << 8) & 0x0000FF00;
		RedMask += (data_packet[20]) & 0x000000FF;

		GreenMask = (data_packet[21] << 24) & 0xFF000000;
		GreenMask += (data_packet[22] << 16) & 0x00FF0000;
		GreenMask += (data_packet[23] << 8) & 0x0000FF00;
		GreenMask += (data_packet[24]) & 0x000000FF;

		BlueMask = (data_packet[25] << 24) & 0xFF000000;
		BlueMask += (data_packet[26] << 16) & 0x00FF0000;
		BlueMask += (data_packet[27] << 8) & 0x0000FF00;
		BlueMask += (data_packet[28]) & 0x000000FF;

		// Palette entries are four bytes each, in blue, green, red, unused order, read from offset
		// 29 through index 1052. A buffer longer than 29 bytes but shorter than that throws while
		// Header_Handled is still false.
		if (data_packet.length > 29) {
			int counter = 29;

			for (int j = 0; j < 256; j++) {
				blues[j] = data_packet[counter++];
				greens[j] = data_packet[counter++];
				reds[j] = data_packet[counter++];
				counter++;
			}
		}

		Header_Handled = true;
	} /* end| processHeader|*/

	/**
	 * Records that a sync arrived, which allows sendFlowTest to send; the pool value is only
	 * logged.
	 */
	public void handleSync(int pool) {
		SYNC_Received = true;

		if (0 == pool) {
			log.detail("Sync Rx'd -- Speed pool is FAST!");
		}

		else if (1 == pool) {
			log.detail("Sync Rx'd -- Speed pool is SLOW!");
		}

		else {
			log.detail("Sync Rx'd -- Speed pool is ???!");
		}
	} /* end handleSync |*/

	/**
	 * Echoes the received flow-test payload back on the host channel. Before a sync has been
	 * received the payload is dropped without logging.
	 */
	public void sendFlowTest(byte[] connectionBuffer) {

		if (null == hostChannel) {
			log.detail("sendFlowTest suppressed - HC is NULL!");
			return;
		}

		if (true == SYNC_Received) {

			try {
				hostChannel.sendData((byte) 2, connectionBuffer);

			} catch (Exception e) {
				log.error("sendFlowTest", e);
			}

		} /* end sync |if| */
	}

	/**
	 * Sends the one-byte confirm on the host channel; the constructor calls this after a
	 * successful join.
	 */
	public void sendConfirm() {

		if (null == hostChannel) {
			log.detail("sendConfirm suppressed - HC is NULL!");
			return;
		}

		byte[] buffer = new byte[1];
		buffer[0] = CMD_CONFIRM;

		try {
			hostChannel.sendData((byte) 2, buffer);

		} catch (Exception e) {
			log.error("sendConfirm", e);
		}
	}

	/**
	 * Handles one received payload according to assembly state. A 6-byte payload sets the buffer
	 * size and restarts assembly. Command payloads are recognised only between buffers, when
	 * OFFSET is 0. Anything else is appended to d, and a buffer that reaches SOB bytes is
	 * dispatched.
	 */
	private void handleMessage(ChannelDataEvent dataEvent) {
        int b;
        int y;

        byte[] data_array = dataEvent.getPayload();

        int data_length = data_array.length;

        // Any 6-byte payload counts as a size announcement, even mid-buffer, and the partly
        // assembled bytes are abandoned.
        if (6 == data_length) {

            /* size of buffer packet */

            SOB = (data_array[5] << 24) & 0xFF000000;
            SOB += (data_array[4] << 16) & 0x00FF0000;
            SOB += (data_array[3] << 8) & 0x0000FF00;
            SOB += (data_array[2]) & 0x000000FF;

            // Unusual sizes are only logged and still accepted.
            if (SOB > 200000 || SOB == 0) {
                log.info("Size_of_Buffer is " + SOB);
            }

            OFFSET = 0;
        } /* end if the length is 6 anticipate EXACTLY one new buffer |if| */

        else if ((ScreenShareDecoder.CMD_FLOW_TEST == data_array[0]) && (0 == OFFSET)) {

            sendFlowTest(data_array);

        } else if ((ScreenShareDecoder.CMD_CURSOR == data_array[0]) && (0 == OFFSET)) {
            // Control 0 hides the cursor. Control 1 moves it, reusing the last shape and hotspot.
            // Control 2 also carries a new shape. Any other value is logged, and the position is
            // still read and a snapshot sent.
            byte cursor_control = data_array[1];

            boolean do_snap = true;

            switch (cursor_control) {
            case 0:
                listener.sendSnapshot(0, null, 0, 0);
                do_snap = false;
                break;

            case 1:
                break;

            case 2:
                break;

            default:
                log.info("invalid cursor_control CMND! "
                        + cursor_control);
                break;

            } /* end |switch| */

            if (true == do_snap) {
                // Pointer position as 16-bit big-endian values.
                Mouse_Pointer_X = (data_array[2] << 8) & 0x0000FF00;
                Mouse_Pointer_X += (data_array[3]) & 0x000000FF;

                Mouse_Pointer_Y = (data_array[4] << 8) & 0x0000FF00;
                Mouse_Pointer_Y += (data_array[5]) & 0x000000FF;

                if (2 == cursor_control) {

                    Mouse_Hot_X = (data_array[6] << 8) & 0x0000FF00;
                    Mouse_Hot_X += (data_array[7]) & 0x000000FF;

                    Mouse_Hot_Y = (data_array[8] << 8) & 0x0000FF00;
                    Mouse_Hot_Y += (data_array[9]) & 0x000000FF;

                    Mouse_Pointer_Width = (data_array[10] << 8) & 0x0000FF00;
                    Mouse_Pointer_Width += (data_array[11]) & 0x000000FF;

                    Mouse_Pointer_Height = (data_array[12] << 8) & 0x0000FF00;
                    Mouse_Pointer_Height += (data_array[13]) & 0x000000FF;

                    // Shape data begins at byte 17; bytes 15 and 16 are not read.
                    int start_of_data = 17;
                    // Byte 14 selects the format: 0 means monochrome AND and XOR masks; any other
                    // value means an AND mask followed by 24-bit color.
                    int bits_per_pixel = data_array[14];

                    if (0 == bits_per_pixel) {
                        // One byte per pixel, holding indices into MCM_Index.
                        Mouse_Pointer_Image = new byte[Mouse_Pointer_Width
                                * Mouse_Pointer_Height];

                        int target_pixel_counter = 0;

                        int maskDataOffset;

                        // The XOR mask follows the AND mask, which has (width/8)*height bytes; for
                        // example a 32x32 cursor has 4 bytes per row, and the XOR mask starts 128
                        // bytes later.
                        maskDataOffset = (((Mouse_Pointer_Width >> 3) * Mouse_Pointer_Height));

                        int sR;
                        int anBits;
                        int XorBits;

                        y = 0;
                        int aW;

                        aW = (Mouse_Pointer_Width >> 3);

                        for (y = 0; y < Mouse_Pointer_Height; y++) {

                            // Source rows are stored bottom-up. For height 32, output row 0 reads
                            // source row 31, which starts at 17+31*4 = 141.
                            sR = start_of_data + (((Mouse_Pointer_Height - 1 - y) * (aW)));

                            for (b = 0; b < aW; b++) {
                                anBits = data_array[sR];
                                // sR already includes start_of_data, so adding the mask size lands
                                // on the matching XOR byte.
                                XorBits = data_array[maskDataOffset + sR];

                                // Bits are read most significant first, eight pixels per byte. AND
                                // 1 with XOR 1 gives INVERT, AND 1 with XOR 0 gives WHITE, AND 0
                                // with XOR 1 gives BLACK, and AND 0 with XOR 0 gives INVERT.
                                if (0 != (anBits & 0X80)) {
                                    if (0 != (XorBits & 0X80)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X80)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                // The same rule is repeated for each lower bit of the mask byte.
                                if (0 != (anBits & 0X40)) {
                                    if (0 != (XorBits & 0X40)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X40)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                if (0 != (anBits & 0X20)) {
                                    if (0 != (XorBits & 0X20)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X20)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                if (0 != (anBits & 0X10)) {
                                    if (0 != (XorBits & 0X10)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X10)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                if (0 != (anBits & 0X08)) {
                                    if (0 != (XorBits & 0X08)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X08)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                if (0 != (anBits & 0X04)) {
                                    if (0 != (XorBits & 0X04)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X04)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                if (0 != (anBits & 0X02)) {
                                    if (0 != (XorBits & 0X02)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X02)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                if (0 != (anBits & 0X01)) {
                                    if (0 != (XorBits & 0X01)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = WHITE;
                                    }
                                } else {
                                    if (0 != (XorBits & 0X01)) {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = BLACK;
                                    } else {
                                        ((byte[]) Mouse_Pointer_Image)[target_pixel_counter++] = INVERT;
                                    }
                                }

                                // Moves to the next mask byte; target_pixel_counter runs
                                // continuously across rows.
                                sR++;

                            }
                        } /* end |for| loop */

                        // Kept in a field so later move-only messages can resend the same shape.
                        MIS3 = new MemoryImageSource(Mouse_Pointer_Width, Mouse_Pointer_Height,
                                MCM_Index, (byte[]) Mouse_Pointer_Image, 0, Mouse_Pointer_Width);

                    } /* end if |0 == bits_per_pixel| */

                    else {

                        // Color cursor: one ARGB int per pixel, matching MCM.
                        Mouse_Pointer_Image = new int[Mouse_Pointer_Width
                                * Mouse_Pointer_Height];

                        int target_pixel_counter = 0;

                        int maskDataOffset;

                        // Color data follows the AND mask at 3 bytes per pixel, with rows also
                        // bottom-up.
                        maskDataOffset = (((Mouse_Pointer_Width >> 3) * Mouse_Pointer_Height));

                        int sR, sItd;
                        int anBits;

                        y = 0;
                        int aW = 0;
                        int nClr = 0;

                        aW = (Mouse_Pointer_Width >> 3);

                        for (y = 0; y < Mouse_Pointer_Height; y++) {
                            sR = start_of_data + (((Mouse_Pointer_Height - 1 - y) * (aW)));
                            // For a 32x32 cursor, output row 0 reads color row 31, which starts at
                            // 128+17+31*96 = 3121.
                            sItd = maskDataOffset + start_of_data
                                    + (((Mouse_Pointer_Height - 1 - y) * (Mouse_Pointer_Width * 3)));

                            for (b = 0; b < aW; b++) {

                                anBits = data_array[sR];

                                // Bytes at sItd, +1 and +2 become blue, green and red in a
                                // 0xRRGGBB value.
                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                // A clear AND bit makes the pixel opaque by adding alpha 0xFF; a
                                // set bit leaves alpha 0, which is transparent.
                                if (0 == (anBits & 0X80)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X40)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X20)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X10)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X08)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X04)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X02)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                nClr = (data_array[sItd + 2] << 16) & 0x00FF0000;
                                nClr += (data_array[sItd + 1] << 8) & 0x0000FF00;
                                nClr += (data_array[sItd]) & 0x000000FF;

                                sItd += 3;

                                if (0 == (anBits & 0X01)) {
                                    nClr += 0xFF000000;
                                }

                                ((int[]) Mouse_Pointer_Image)[target_pixel_counter++] = nClr;

                                // Each AND byte covers eight pixels, so sItd has moved 24 bytes by
                                // this point.
                                sR++;

                            } /* end |for| loop over byte run */

                        } /* end |for| loop over y */

                        MIS3 = new MemoryImageSource(Mouse_Pointer_Width, Mouse_Pointer_Height,
                                MCM, (int[]) Mouse_Pointer_Image, 0, Mouse_Pointer_Width);

                    } /* end |else| color cursor */

                } /* end if for 2 == Cursor_Control |if| */

                // The image is placed at the pointer minus the hotspot; for example pointer
                // (100,50) with hotspot (4,2) gives (96,48).
                listener.sendSnapshot(1, MIS3, Mouse_Pointer_X - Mouse_Hot_X,
                        Mouse_Pointer_Y - Mouse_Hot_Y);

            } /* end |if| true == do_snap */

        } else if ((ScreenShareDecoder.CMD_APP_MINIMIZED == data_array[0]) && (0 == OFFSET)) {
            // A minimized host application is only logged.
            log
                    .detail("Tx/Host application is minimized...");

        } else if (0 == SOB) {

            // no buffer size announced, ignore the packet
            return;

        } else { /* packet is part of an image data buffer */

            // For example, with SOB 1000 and OFFSET 900, a 101-byte packet is trimmed to 100.
            if ((OFFSET + data_length) == SOB + 1) {
                // one byte too many, remove the last byte
                data_length--;
            }

            // A buffer that arrives whole in one packet is used directly, without copying.
            if ((0 == OFFSET) && (data_length == SOB)) {

                d = data_array;

            } else {

                // The first fragment of a split buffer allocates d with SOB bytes.
                if (0 == OFFSET) {
                    try {
                        d = new byte[SOB];
                    } catch (Exception e) {
                        log.error("Allocation FAILURE SOB:" + SOB,
                                e);
                    }
                }

                try {
                    // If the copy fails, the values are logged and OFFSET still advances by
                    // data_length.
                    System.arraycopy(data_array, 0, d, OFFSET, data_length);
                } catch (Exception e) {
                    log.info("data_array.length:"
                            + data_array.length);
                    log
                            .info("data_length:" + data_length);
                    log.info("OFFSET:" + OFFSET);
                    log.info("d.length:" + d.length);
                    log.info("SOB:" + SOB);
                    log.error("array copy", e);
                }
            }

            OFFSET += data_length;

            // Once the buffer is complete, its first byte decides the handling; any value other
            // than 0 or 1 discards it.
            if (OFFSET == SOB) {

                // what kind of payload is it?

                if (0 == d[0]) {
                    // HEADER

                    processHeader(d);

                    // Applying the header waits until the first data buffer arrives.
                    Notify_Pending = true;

                    // Restarted per header; decodeBlock reports it when inflating fails.
                    Packet_Counter = 0;

                } /* end |if| HEADER */

                else if (1 == d[0]) { // image data

                    if (true == Notify_Pending) {
                        // Applied once per header, before any of that header's blocks are decoded.
                        reconfigureDisplay();

                        Notify_Pending = false;

                        // request a collection of garbage
                        System.gc();
                    }

                    // Data is decoded only after a valid header and while no inflate failure is
                    // pending.
                    if ((Header_Handled == true)
                            && (false == Inflate_Fail)) {

                        Packet_Counter++;

                        processData(d);
                    }

                } /* end |else if| is data */

                // SOB is kept, so the following packets assemble another buffer of the same size
                // unless a new 6-byte announcement arrives.
                OFFSET = 0;

            } /* end if OFFSET == SOB |if| */

        } /* end |else| packet is part of a larger one */

        return;

	}

	/**
	 * Only two event ids are acted on; received payloads go to handleMessage, and a failed join is
	 * only logged.
	 */
	public void onChannelEvent(ChannelEvent e) {
		switch (e.getChannelId()) {
			case 303 : /* data received */
				handleMessage(e.getPacket());
				break;
			case 301 : /* channel join failed */
				log.detail("CHANNEL_JOIN_FAILED");
				break;
			default :
		}
	} /* end |onChannelEvent| */

	/**
	 * Flushes any images still held when the object is collected.
	 */
	protected void finalize() throws Throwable {
		super.finalize();

		if (null != Image_Block) {
			Image_Block.flush();
			Image_Block = null;
		}

		if (null != Image_Strip) {
			Image_Strip.flush();
			Image_Strip = null;
		}

		if (null != frame_image) {
			frame_image.flush();
			frame_image = null;
		}

	}

	/**
	 * Default AWT toolkit, used to create images from the memory sources.
	 */
	private Toolkit toolkit;

	/**
	 * Builds the cursor color models and empty palette arrays, stores the links, and creates the
	 * inflater. It then joins the channel and sends a confirm. If joining fails, it releases
	 * everything and returns without confirming.
	 */
	public ScreenShareDecoder(AppShareController listener, Channel channel,
			Channel hostChannel, int mode) {

		/*
		 * set up the color maps
		 */

		byte[] mcm_plain = new byte[256]; /* palette for the mouse pointer */

		// black pixels at the low end

		mcm_plain[0] = 0;
		// Every entry not set here stays 0 in all three channels.
		mcm_plain[1] = 0;

		// white pixel at the high end
		mcm_plain[255] = (byte) 255;

		// set up the index color model for the mouse, index 0 is transparent
		MCM_Index = new IndexColorModel(8, 256, mcm_plain, mcm_plain, mcm_plain, 0);

		// 32-bit ARGB model with alpha in the top byte, matching the values built for color
		// cursors.
		MCM = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);

		// All zero until a header carrying a palette fills them.
		reds = new byte[256];
		greens = new byte[256];
		blues = new byte[256];

		toolkit = Toolkit.getDefaultToolkit();

		this.listener = listener;
		this.channel = channel;
		this.hostChannel = hostChannel;
		this.mode = mode;

		if (null == this.hostChannel) {
			log.detail("Host_Channel is NULL in constructor!");
		}

		// One inflater is used for the object's lifetime; decodeBlock and reconfigureDisplay reset
		// it.
		MY_INFLATER = new Inflater();
		try {
			// Registers as a member before joining, then joins the channel.
			this.channel.addMember(this);
			this.channel.join();		
		} catch (Exception e1) {
			log.error("Constructor", e1);
			// Dropping channel first keeps release from trying to leave it a second time.
			this.channel.removeMember(this);
			this.channel = null;			
			release();
			return;
		}

		// Reached only after a successful join.
		sendConfirm();

	} /* end |constructor| */

	/* note the current starting_point */
	private int Data_Packet_Offset;

	/* type of compression on a Block */
	private int Compression_Type;

	/* number of bytes of the Block data in the packet */
	private int Block_Data_Length;

	/* starting point of this Block inside the screen frame */
	private int Block_X_Offset;

	/* starting point of this Block inside the screen frame */
	private int Block_Y_Offset;

	/* width of block */
	private int Block_Width;

	/* height of block */
	private int Block_Height;

	/**
	 * Becomes true only after a fully valid header; handleMessage decodes data only while it is
	 * true.
	 */
	private boolean Header_Handled = false;

	/**
	 * Set from header byte 6; true selects least-significant-first assembly in transferBlock.
	 */
	private boolean Big_Endian = false;

	/* decoded data of the current Block */
	private byte[] RIB;

	/* used to decompress ZLIB compressed Blocks */
	private Inflater MY_INFLATER;

	/* bytes of the current buffer received so far */
	private int OFFSET;

	/* size of the incoming image data buffer */
	private int SOB;

	/**
	 * Frame width in effect for decoding, copied from Current_Width by reconfigureDisplay and used
	 * to bound blocks.
	 */
	private int Image_Width;

	private int Image_Height;

	private int Bits_Per_Pixel;

	/**
	 * 1 to 4, derived from Bits_Per_Pixel; 0 after a depth above 32.
	 */
	private int Bytes_Per_Pixel;

	/**
	 * Holds a full-frame image only during a palette redraw.
	 */
	private Image frame_image;

	/**
	 * View of only the first 32 rows of pixels.
	 */
	private Image Image_Strip;

	/**
	 * View of all of pixels, Block_Stride by Block_Rows.
	 */
	private Image Image_Block;

	/**
	 * Values from the last parsed header, waiting for reconfigureDisplay to apply them.
	 */
	private int Current_Width = 0;
	private int Current_Height = 0;
	private int Current_Bits_Per_Pixel;

	private byte[] reds;
	private byte[] greens;
	private byte[] blues;

	private IndexColorModel indexColorModel;

	private DirectColorModel directColorModel;

	/**
	 * Full-frame byte[] of palette indices, used only for depths of 8 bits or less.
	 */
	private Object bitmap;

	/**
	 * byte[] or int[] according to Bytes_Per_Pixel; MIS and MIS2 read it directly.
	 */
	private Object pixels;

	private MemoryImageSource MIS;

	private MemoryImageSource MIS2;

	/**
	 * Current cursor image source.
	 */
	private MemoryImageSource MIS3;

	private MemoryImageSource Frame_MIS;

	/**
	 * Row length of pixels, fixed when the buffer is allocated; it can be wider than the current
	 * block.
	 */
	private int Block_Stride = 0;

	/**
	 * Number of rows in pixels; 32 or fewer means Image_Strip is never used.
	 */
	private int Block_Rows = 0;

	/* a header arrived, the display must be reconfigured */
	private boolean Notify_Pending = false;

	/**
	 * Taken from header byte 16.
	 */
	private boolean Need_Inflate_End = false;

	/**
	 * Set by an uncompressed block; tells decodeBlock to reset the inflater before the next
	 * compressed one.
	 */
	private boolean Inflater_Dirty = false;

	/* number of packets processed since last header */
	private int Packet_Counter = 0;

	/* set once a sync has been received */
	private boolean SYNC_Received = false;

	/**
	 * Set when an inflate fails; blocks all data decoding until cleared in reconfigureDisplay.
	 */
	private boolean Inflate_Fail = false;

	/**
	 * Red channel mask from header bytes 17 to 20.
	 */
	private int RedMask;

	private int GreenMask;

	private int BlueMask;

	/**
	 * Indices into MCM_Index; WHITE, stored as -1, reads as index 255.
	 */
	private static final byte BLACK = 0;

	private static final byte INVERT = 1;

	private static final byte WHITE = -1;

	private int Mouse_Pointer_X;

	private int Mouse_Pointer_Y;

	private int Mouse_Hot_X;

	private int Mouse_Hot_Y;

	private int Mouse_Pointer_Width;

	private int Mouse_Pointer_Height;

	private int Old_Cursor_Control;

	/**
	 * byte[] for monochrome shapes, int[] for color ones.
	 */
	private Object Mouse_Pointer_Image;

	private IndexColorModel MCM_Index; // black and white CM

	private DirectColorModel MCM; // color CM

	/**
	 * The buffer being assembled; it may be the received payload array itself when the buffer
	 * arrived in a single packet.
	 */
	private byte[] d;
}
