/*
 * Decodes an H.263-style video bitstream into YUV frames and, when asked, into RGB pixels. decode
 * passes the byte buffer to decodeFrame again and again. Each call finds the next 22-bit start
 * code and parses a picture or GOB header. It then walks the macroblock rows through the VLC
 * readers, dequantisation, an 8x8 integer inverse transform and half-pel motion compensation,
 * writing straight into curFrame. One bit reader (bitBuffer, bitCount, inputData, bytePos) serves
 * every parsing method, so reads must follow the bitstream order exactly. Two frames swap roles at
 * each picture header, so the previous picture becomes the reference, and a finished picture may
 * be deblocked before decode converts it to RGB.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.VideoSink;

import java.awt.Point;

public class H263Decoder implements VideoSink {
	private YuvRgbConverter converter;
	/**
	 * Bit reservoir: the low bitCount bits are the unread stream, most significant first;
	 * refillBits shifts new bytes in from the right.
	 */
	long bitBuffer;
	private int bitCount;
	private byte[] inputData;
	/**
	 * Index of the next byte of inputData to load; decode passes it back to decodeFrame so parsing
	 * resumes where the reservoir left off.
	 */
	protected int bytePos;
	/**
	 * Indexed by value + 128: indices below 128 give 0, 128..383 give the value and higher ones
	 * give 255, so inputs from -128 to 383 are clamped to 0..255.
	 */
	private static final int[] clampTable = new int[512];
	/**
	 * Indexed by a value masked with 0x3ff: 0..255 pass through, 256..511 give 255, and 512..1023,
	 * where -512..-1 land after masking, give 0.
	 */
	private static final int[] saturateTable = new int[1024];
	/**
	 * Variable-length code tables filled in the static block and indexed by leading stream bits;
	 * each Code entry is the decoded value and the matching Len entry is the number of bits to
	 * consume.
	 */
	private static final int[] tcoefLenA = new int[120];
	private static final int[] tcoefCodeA = new int[120];
	private static final int[] tcoefLenB = new int[96];
	private static final int[] tcoefCodeB = new int[96];
	private static final int[] tcoefLenC = new int[112];
	private static final int[] tcoefCodeC = new int[112];
	private static final int[] chromaLenTable = new int[256];
	private static final int[] chromaCodeTable = new int[256];
	private static final int[] chromaRunLen = new int[256];
	private static final int[] chromaRunCode = new int[256];
	private static final int[] mbTypeLen = new int[64];
	private static final int[] mbTypeCode = new int[64];
	private static final int[] dcVlcLen = new int[512];
	private static final int[] dcVlcCode = new int[512];
	private static final int[] mvdLen = new int[64];
	private static final int[] mvdCode = new int[64];
	/**
	 * Maps a coefficient's position in the zigzag scan to its raster index in an 8x8 block.
	 */
	private static final int[] zigzagScan = new int[64];
	/**
	 * Deblocking threshold per quantizer, indexed by quantizer - 1.
	 */
	private static final int[] deblockStrength = new int[31];
	/**
	 * Per-position factor that each dequantised coefficient is multiplied by before the inverse
	 * transform.
	 */
	private static final int[] dequantTable = {512, 710, 669, 602, 512, 402, 277, 141, 710, 985, 928, 835, 710, 558,
			384, 196, 669, 928, 874, 787, 669, 526, 362, 185, 602, 835, 787, 708, 602, 473, 326, 166, 512, 710, 669,
			602, 512, 402, 277, 141, 402, 558, 526, 473, 402, 316, 218, 111, 277, 384, 362, 326, 277, 218, 150, 76,
			141, 196, 185, 166, 141, 111, 76, 39};
	/**
	 * clipRange[q + remapIdx[code]] applies a quantizer step and keeps the result in 1..31.
	 */
	private static final int[] clipRange = new int[36];
	/**
	 * dequantScale[q][|level|] = q * (2|level| + 1), clipped to -2048..2047, with 0 for level 0.
	 */
	private static final int[][] dequantScale = new int[32][128];
	/**
	 * With clipRange's offset of 2, the two-bit codes 0, 1, 2, 3 change the quantizer by -1, -2,
	 * +1, +2.
	 */
	private static final int[] remapIdx = {1, 0, 3, 4};
	private int spareP;
	/**
	 * Half-pel motion vectors of the row above and of the row being decoded, indexed by macroblock
	 * column; decodePictureGobs swaps the two arrays after each row.
	 */
	private Point[] mvPrevious;
	private Point[] mvCurrent;
	private int[] scratchB;
	private int[] scratchA;
	/**
	 * Per-macroblock mode of the last picture: 0 skipped, 1 motion-compensated, 2 coded from DC
	 * and coefficients; the deblocking filters read it.
	 */
	private static final int[] blockMode = new int[2048];
	/**
	 * Start offset of each macroblock row, filled by setFormat: mbRowOffset in luma, lumaRowOffset
	 * in chroma, chromaOffsetV and chromaOffsetU in scratchFrame's padded luma and chroma.
	 */
	private static final int[] chromaOffsetU = new int[36];
	private static final int[] chromaOffsetV = new int[36];
	private static final int[] lumaRowOffset = new int[36];
	private static final int[] mbRowOffset = new int[36];
	/**
	 * Running positions of the current macroblock; lumaPos and chromaPtr address curFrame and
	 * refFrame, refLumaPtr and lumaPtr address scratchFrame, and each macroblock advances them by
	 * 16 luma or 8 chroma samples.
	 */
	private int lumaPtr;
	private int refLumaPtr;
	private int chromaPtr;
	private int lumaPos;
	/**
	 * True while decoding the first macroblock row after a header, when there is no row above for
	 * vector prediction.
	 */
	private boolean firstPass;
	/**
	 * Number of macroblock rows, height / 16.
	 */
	private int gobCount;
	private int mbCol;
	private int mbCols;
	private int mbRowStart;
	private int mbIndex;
	/**
	 * Reference copied with a replicated 16-pixel border, read instead of refFrame when pbMode is
	 * set so vectors may point outside the picture.
	 */
	private YuvFrame scratchFrame;
	private YuvFrame refFrame;
	private long frameTime;
	private boolean wideFormat;
	/**
	 * Set once a picture header is parsed; GOB headers are rejected before that, and it is cleared
	 * when a picture completes.
	 */
	private boolean headerSeen;
	/**
	 * 1 after the last macroblock row of a picture is decoded, else 0; decodeFrame returns it.
	 */
	protected int frameDone;
	private int[] rgbOut;
	private YuvFrame curFrame;
	/**
	 * Row lengths of the motion-compensation source planes: width + 32 and half that for the
	 * padded scratchFrame, otherwise width and width / 2.
	 */
	private int chromaStride;
	private int lumaStride;
	/**
	 * Half-pel flags and whole-pixel offsets of the current vector, set for luma in
	 * motionCompensate and then rewritten for chroma.
	 */
	private int halfY;
	private int halfX;
	private int blockY;
	private int blockX;
	private int height;
	/**
	 * Offset from a macroblock's top luma blocks to its bottom ones: 8 rows of width.
	 */
	private int rowStride8;
	private int chromaWidth;
	private int width;
	private int scanIndex;
	/**
	 * Per-block data for inverseDct8, for four luma blocks and then two chroma blocks: destination
	 * stride, destination offset, destination plane and coefficient buffer.
	 */
	private int[] blockStride;
	private int[] blockPtrs;
	private int[][] predBlocks = new int[6][];
	private int[][] coeffBlocks;
	private int codingMode;
	private int gobNumber;
	/**
	 * Current quantizer; quantizer steps keep it in 1..31 through clipRange.
	 */
	private int quantizer;
	private int advancedMode;
	/**
	 * Source format the tables and frames are sized for; 9 matches no three-bit format, so the
	 * next picture header calls setFormat.
	 */
	private int formatCode;
	private int postFilterFlag;
	/**
	 * When nonzero, selects the padded scratchFrame reference and the wider vector range in
	 * wrapMotion.
	 */
	private int pbMode;
	/**
	 * 0 sends a picture to decodeInterGobs and any other value to decodePictureGobs.
	 */
	private int pictureType;
	private int pictureHeader;
	private int formatId;
	private int sourceFormat;
	private int spareK;
	/**
	 * Temporal references of the previous and current picture headers.
	 */
	public int prevTemporalRef;
	public int temporalRef;
	/**
	 * Fixed-point multipliers for the inverse transform; each product is shifted right by 8.
	 */
	private static final int cosC1 = 669;
	private static final int cosC2 = 473;
	private static final int cosC3 = 362;
	private static final int cosC4 = 277;
	private static final int threeConst = 3;
	private static final int twoConst = 2;
	private static final int oneConst = 1;
	private static final int sixConst = 6;
	private static final int nineConst = 9;
	private static final int maxSixBit = 63;
	private static final int maxSixBitMinus = 62;
	private static final int fortyNine = 49;
	private static final int thirtyThree = 33;
	private static final int thirtyTwo = 32;
	private static final int escapeCode = 7167;
	private static final int noneSentinel = -1;
	private static final int noneSentinelB = -1;
	private static final int oneConstB = 1;
	private static final int zeroConst = 0;
	private static final boolean debugFlag = false;
	public static final String COPYRIGHT = "(c) Copyright Example Vendor 1997-1999.";

	static {
		// Builds the zigzag order by walking anti-diagonals for the first 32 positions and filling
		// position 63 - k with 63 - p by symmetry: the scan starts 0, 1, 8, 16, 9, 2 and ends 55,
		// 62, 63.
		int y = 0;
		int x = 0;
		int dir = oneConstB;
		for (int k = 0; k < 32; k++) {
			int p = (y * 8) + x;
			zigzagScan[k] = p;
			zigzagScan[63 - k] = 63 - p;
			// Steps along a diagonal, up-right while dir is 1 and down-left while it is -1;
			// crossing the left or top edge turns the walk around.
			y -= dir;
			x += dir;
			if (x < 0) {
				dir = oneConstB;
				x = 0;
			}
			if (y < 0) {
				dir = noneSentinelB;
				y = 0;
			}
		}
		for (int i = 0; i < 1024; i++) {
			saturateTable[i] = i < 256 ? i : i < 512 ? 255 : 0;
		}
		for (int i = 0; i < dequantScale.length; i++) {
			for (int j = 0; j < dequantScale[i].length; j++) {
				if (j == 0) {
					dequantScale[i][j] = 0;
				} else {
					// Example: q 4 and level 2 give 4 * 5 = 20.
					int v = i * ((2 * j) + oneConstB);
					dequantScale[i][j] = v < -2048 ? -2048 : v > 2047 ? 2047 : v;
				}
			}
		}
		for (int i = 0; i < clipRange.length; i++) {
			int v = i - twoConst;
			clipRange[i] = v < oneConstB ? oneConstB : v > 31 ? 31 : v;
		}
		// Index 0 keeps code 0 and length 0.
		for (int i = oneConstB; i < mvdCode.length; i++) {
			mvdCode[i] = i <= 3 ? 64 + i : i <= 7 ? 64 : i <= 31 ? 48 + (i / 8) : 48;
			mvdLen[i] = i <= 3 ? 6 : i <= 7 ? 4 : i <= 31 ? 3 : oneConstB;
		}
		for (int i = oneConstB; i < dcVlcCode.length; i++) {
			dcVlcCode[i] = i <= oneConstB ? noneSentinelB : i <= 4 ? 69 - i : i <= 5 ? 19 : i <= 9 ? 53 - (i / 2) : i <= 11 ? 35 : i <= 15 ? 51 : i <= 19 ? 34 : i <= 23 ? 33 : i <= 27 ? 18 : i <= 31 ? 17 : i <= 39 ? 64 : i <= 47 ? 3 : i <= 63 ? 48 : i <= 95 ? 2 : i <= 127 ? oneConstB : i <= 191 ? 32 : i < 256 ? 16 : 0;
			dcVlcLen[i] = i <= 5 ? nineConst : i <= 11 ? 8 : i <= 31 ? 7 : i <= 47 ? sixConst : i <= 63 ? 5 : i <= 127 ? 4 : i <= 255 ? 3 : oneConstB;
		}
		for (int i = 2; i < mbTypeCode.length; i++) {
			mbTypeCode[i] = i <= 2 ? 105 : i <= 3 ? 150 : i <= 5 ? 135 : i <= 7 ? 75 : i <= nineConst ? 45 : i <= 11 ? 30 : i <= 15 ? 15 : i <= 19 ? 195 : i <= 23 ? 165 : i <= 27 ? 225 : i <= 31 ? 90 : i <= 35 ? 210 : i <= 39 ? 60 : i <= 43 ? 180 : i <= 47 ? 120 : 240;
			mbTypeLen[i] = i <= 3 ? sixConst : i <= 11 ? 5 : i <= 47 ? 4 : twoConst;
		}
		for (int i = sixConst; i < chromaRunCode.length; i++) {
			chromaRunCode[i] = i <= 11 ? (10 - (i / 2)) * (1 - ((i & 1) * 2)) : i <= 15 ? 4 * (1 - (i & 2)) : i <= 31 ? 3 * (1 - (((i >> 3) & 1) * 2)) : i <= 63 ? twoConst * (1 - (((i >> 4) & 1) * 2)) : i < 128 ? oneConstB - (((i >> 5) & 1) * 2) : 0;
			chromaRunLen[i] = i <= 11 ? 8 : i <= 15 ? 7 : i <= 31 ? 5 : i <= 63 ? 4 : i <= 127 ? threeConst : oneConstB;
		}
		for (int i = 0; i < chromaCodeTable.length; i++) {
			chromaCodeTable[i] = i < 5 ? 0 : i == 5 ? -32 : i <= 7 ? 31 * (1 - ((i & 1) * 2)) : i <= 31 ? (32 - (i >> 2)) * (1 - (((i >> oneConstB) & 1) * 2)) : i <= 143 ? (28 - (i >> 3)) * (1 - (((i >> twoConst) & 1) * 2)) : (19 - (i >> 4)) * (1 - (((i >> threeConst) & 1) * 2));
			chromaLenTable[i] = i <= 4 ? 5 : i <= 7 ? 13 : i <= 31 ? 12 : i <= 143 ? 11 : i <= 191 ? 10 : 5;
		}
		for (int i = 0; i < tcoefCodeC.length; i++) {
			tcoefCodeC[i] = i <= 3 ? 4225 - (i * 16) : i <= 6 ? 257 - (i * 16) : i <= 7 ? 4 : i <= 15 ? 4225 - ((i / 2) * 16) : i <= 23 ? 273 - ((i / 2) * 16) : i <= 25 ? 18 : i <= 27 ? 3 : i <= 39 ? 193 - ((i / 4) * 16) : i <= 47 ? 4097 : i <= 79 ? 1 : i <= 95 ? 17 : i <= 103 ? 33 : twoConst;
			tcoefLenC[i] = i <= 7 ? 7 : i <= 27 ? 6 : i <= 39 ? 5 : i <= 47 ? 4 : i <= 79 ? twoConst : i <= 95 ? threeConst : 4;
		}
		for (int i = 0; i < tcoefCodeB.length; i++) {
			tcoefCodeB[i] = i <= oneConstB ? nineConst - i : i <= 17 ? 4497 - ((i / 2) * 16) : i <= 19 ? 4098 : i <= 35 ? 513 - ((i / 2) * 16) : i <= 39 ? 354 - ((i / 2) * 16) : i <= 43 ? 27 - (i / 2) : i <= 75 ? 4529 - ((i / 4) * 16) : i <= 83 ? 529 - ((i / 4) * 16) : i <= 91 ? 349 - ((i / 4) * 15) : 5;
			tcoefLenB[i] = i <= oneConstB ? 10 : i <= 43 ? nineConst : 8;
		}
		for (int i = 0; i < tcoefCodeA.length; i++) {
			tcoefCodeA[i] = i <= 3 ? 4114 - ((i / 2) * 15) : i <= 7 ? 13 - (i / 2) : i <= 23 ? 4577 - ((i / 4) * 16) : i <= 43 ? 242 - ((i / 4) * 16) : i <= 51 ? 227 - ((i / 4) * 16) : i <= 55 ? 20 : i <= 59 ? ((i / 2) * nineConst) - 240 : i <= 63 ? ((i / 2) * 16) - 111 : i <= 71 ? (((i / 2) * 16) + 4049) : i <= 72 ? 22 : i <= 73 ? 36 : i <= 74 ? 67 : i <= 75 ? 83 : i <= 76 ? 99 : i <= 77 ? 162 : i <= 78 ? 401 : i <= 79 ? 417 : i <= 87 ? ((i * 16) + 3345) : 7167;
			tcoefLenA[i] = i <= 7 ? 11 : i <= 55 ? 10 : i <= 71 ? 11 : i <= 87 ? 12 : sixConst;
		}
		// Example: quantizer 10 reads index 9, which gives (9 + 1) >> 1 = 5.
		for (int l = 0; l < 31; l++) {
			deblockStrength[l] = l < sixConst ? (l >> 1) + oneConstB : l < nineConst ? 4 : l < 13 ? (l + oneConstB) >> 1 : ((l + twoConst) / 3) + twoConst;
		}
		for (int m = 0; m < 512; m++) {
			clampTable[m] = m < 128 ? 0 : m < 384 ? m - 128 : 255;
		}
	}

	/**
	 * Drops the decoder's references to its frames, vector arrays and scratch buffers.
	 */
	public void finalize() {
		this.curFrame = null;
		this.refFrame = null;
		this.scratchFrame = null;
		this.mvCurrent = null;
		this.mvPrevious = null;
		this.scratchA = null;
		this.scratchB = null;
	}

	/**
	 * Returns the picture type that decodeFrame stored in the current frame.
	 */
	public int getImageType() {
		return this.curFrame.frameIndex;
	}

	public int getImageHeight() {
		return this.curFrame.height;
	}

	public int getImageWidth() {
		return this.curFrame.width;
	}

	/**
	 * Copies the RGB pixels that decode wrote into the current frame's alphaPlane into rgbOut,
	 * which setFormat sizes to width * height; it is meaningful after decode returns 1.
	 */
	public int[] getRGBFrame() {
		System.arraycopy(this.curFrame.alphaPlane, 0, this.rgbOut, 0, this.width * this.height);
		return this.rgbOut;
	}

	/**
	 * Inverse-transforms the 64 coefficients in src with fixed-point butterflies, first down each
	 * column in place and then along each row into dst at dstOff, with dstStride per row. Row
	 * results are rounded and shifted right by 12, so a lone DC of 128 << 12 gives 128 in every
	 * pixel. mode != 0 stores the saturated result and mode 0 adds it to the prediction already in
	 * dst. src is overwritten with intermediate and final values.
	 */
	private final void inverseDct8(int[] src, int[] dst, int dstOff, int dstStride, int mode) {
		// Pointers to rows 1..7 of the current column; each starts one short, so the increments in
		// the loop land on column col.
		int row1 = 7;
		int row2 = 15;
		int row3 = 23;
		int row4 = 31;
		int row5 = 39;
		int row6 = 47;
		int row7 = 55;
		int col = -1;
		// column pass, in place
		while (col < 7) {
			col++;
			int s0 = src[col];
			row1++;
			int s1 = src[row1];
			row2++;
			int s2 = src[row2];
			row3++;
			int s3 = src[row3];
			row4++;
			int s4 = src[row4];
			row5++;
			int s5 = src[row5];
			row6++;
			int s6 = src[row6];
			row7++;
			int s7 = src[row7];
			// A column with no AC terms outputs its DC in every row, so the butterfly is skipped.
			if ((s1 | s2 | s3 | s4 | s5 | s6 | s7) == 0) {
				src[row7] = s0;
				src[row6] = s0;
				src[row5] = s0;
				src[row4] = s0;
				src[row3] = s0;
				src[row2] = s0;
				src[row1] = s0;
				continue;
			}
			// The even part comes from rows 0, 2, 4, 6 and the odd part from rows 1, 3, 5, 7;
			// outputs k and 7 - k are the sum and difference of the same terms.
			int t0 = s0 + s4;
			int t1 = s0 - s4;
			int t2 = s2 + s6;
			int t3 = ((cosC3 * (s2 - s6)) >> 8) - t2;
			int even0 = t0 + t2;
			int even1 = t0 - t2;
			int even2 = t1 + t3;
			int even3 = t1 - t3;
			int t4 = s5 + s3;
			int t5 = s5 - s3;
			int t6 = s1 + s7;
			int t7 = s1 - s7;
			int odd0 = t6 + t4;
			int odd1 = (cosC3 * (t6 - t4)) >> 8;
			int rot = (cosC2 * (t5 + t7)) >> 8;
			int odd2 = ((cosC4 * t7) >> 8) - rot;
			int odd3 = ((-cosC1 * t5) >> 8) + rot - odd0;
			int odd4 = odd1 - odd3;
			int odd5 = odd2 + odd4;
			src[col] = even0 + odd0;
			src[row1] = even2 + odd3;
			src[row2] = even3 + odd4;
			src[row3] = even1 - odd5;
			src[row4] = even1 + odd5;
			src[row5] = even3 - odd4;
			src[row6] = even2 - odd3;
			src[row7] = even0 - odd0;
		}
		// row pass, written to the destination plane (mode != 0 stores, mode 0 adds to the prediction)
		int pos = 0;
		int[] sat = saturateTable;
		for (int row = 0; row < 8; row++) {
			int p0 = pos++;
			int s0 = src[p0];
			int p1 = pos++;
			int s1 = src[p1];
			int p2 = pos++;
			int s2 = src[p2];
			int p3 = pos++;
			int s3 = src[p3];
			int p4 = pos++;
			int s4 = src[p4];
			int p5 = pos++;
			int s5 = src[p5];
			int p6 = pos++;
			int s6 = src[p6];
			int p7 = pos++;
			int s7 = src[p7];
			// A row with only a DC term fills all eight outputs with one rounded value.
			if ((s1 | s2 | s3 | s4 | s5 | s6 | s7) == 0) {
				int dc = (s0 + 2048) >> 12;
				src[p7] = dc;
				src[p6] = dc;
				src[p5] = dc;
				src[p4] = dc;
				src[p3] = dc;
				src[p2] = dc;
				src[p1] = dc;
				src[p0] = dc;
				if (mode != 0) {
					// Masking with 0x3ff folds -512..511 onto saturateTable, so negatives read 0
					// and values over 255 read 255.
					int saturate = sat[0x3ff & dc];
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
					dst[dstOff++] = saturate;
				} else {
					// The left index is evaluated before dstOff++ on the right, so each statement
					// reads, updates and writes the same pixel and then moves on; + binds tighter
					// than &, so the sum is what gets masked.
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + dc];
				}
			} else {
				int t0 = s0 + s4;
				int t1 = s0 - s4;
				int t2 = s2 + s6;
				int t3 = ((cosC3 * (s2 - s6)) >> 8) - t2;
				// 2048 is half of the 4096 divisor, so the >> 12 below rounds to nearest.
				int even0 = t0 + t2 + 2048;
				int even1 = t0 - t2 + 2048;
				int even2 = t1 + t3 + 2048;
				int even3 = t1 - t3 + 2048;
				int t4 = s5 + s3;
				int t5 = s5 - s3;
				int t6 = s1 + s7;
				int t7 = s1 - s7;
				int odd0 = t6 + t4;
				int odd1 = (cosC3 * (t6 - t4)) >> 8;
				int rot = (cosC2 * (t5 + t7)) >> 8;
				int odd2 = ((cosC4 * t7) >> 8) - rot;
				int odd3 = ((-cosC1 * t5) >> 8) + rot - odd0;
				int odd4 = odd1 - odd3;
				int odd5 = odd2 + odd4;
				if (mode != 0) {
					dst[dstOff++] = sat[0x3ff & (src[p0] = (even0 + odd0) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p1] = (even2 + odd3) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p2] = (even3 + odd4) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p3] = (even1 - odd5) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p4] = (even1 + odd5) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p5] = (even3 - odd4) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p6] = (even2 - odd3) >> 12)];
					dst[dstOff++] = sat[0x3ff & (src[p7] = (even0 - odd0) >> 12)];
				} else {
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p0] = (even0 + odd0) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p1] = (even2 + odd3) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p2] = (even3 + odd4) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p3] = (even1 - odd5) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p4] = (even1 + odd5) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p5] = (even3 - odd4) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p6] = (even2 - odd3) >> 12)];
					dst[dstOff] = sat[0x3ff & dst[dstOff++] + (src[p7] = (even0 - odd0) >> 12)];
				}
			}
			// Moves from the end of the 8 written pixels to the start of the next row in dst.
			dstOff += dstStride - 8;
		}
	}

	/**
	 * Detects a start code ahead: when the next 16 bits are zero it slides forward up to 7 bits
	 * looking for the 17-bit prefix 0...01. It returns 1 without consuming the prefix, leaving it
	 * for decodeFrame, or 0 after having skipped those bits.
	 */
	private final int readPictureEnd() {
		if (peekBits(16) == 0) {
			int cnt = 0;
			int bits;
			for (int tries = 0; (bits = peekBits(17)) != 1 && tries < 7; tries++) {
				if (cnt++ > 30000) {
					System.out.println("loop exceed HHH");
					break;
				}
				skipBits(1);
			}
			if (bits == 1) {
				return 1;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Builds an 8x8 chroma prediction that is half-pel in both directions: each output is the
	 * rounded mean of a 2x2 source neighbourhood, (a + b + c + d + 2) >> 2. It reads a 9x9 area
	 * with rows chromaStride apart and writes rows chromaWidth apart.
	 */
	private final void downsampleBlock8(int[] src, int srcOffset, int[] dst, int dstOffset) {
		int top = srcOffset;
		int bottom = srcOffset + this.chromaStride;
		// The last write of each row does not advance dstOffset, hence 7 rather than 8.
		int colRem = this.chromaWidth - 7;
		// After eight reads with ++ and a ninth without, top and bottom sit at column 8, so this
		// reaches column 0 of the next row.
		int skip = this.chromaStride - 8;
		for (int row = 0; row < 8; row++) {
			int pix0 = src[top++];
			int pix1 = src[top++];
			int pix2 = src[top++];
			int pix3 = src[top++];
			int pix4 = src[top++];
			int pix5 = src[top++];
			int pix6 = src[top++];
			int pix7 = src[top++];
			int pix8 = src[top];
			int pix02 = src[bottom++];
			int pix12 = src[bottom++];
			int pix22 = src[bottom++];
			int pix32 = src[bottom++];
			int pix42 = src[bottom++];
			int pix52 = src[bottom++];
			int pix62 = src[bottom++];
			int pix72 = src[bottom++];
			int pix82 = src[bottom];
			dst[dstOffset++] = (pix0 + pix1 + pix02 + pix12 + 2) >> 2;
			dst[dstOffset++] = (pix1 + pix2 + pix12 + pix22 + 2) >> 2;
			dst[dstOffset++] = (pix2 + pix3 + pix22 + pix32 + 2) >> 2;
			dst[dstOffset++] = (pix3 + pix4 + pix32 + pix42 + 2) >> 2;
			dst[dstOffset++] = (pix4 + pix5 + pix42 + pix52 + 2) >> 2;
			dst[dstOffset++] = (pix5 + pix6 + pix52 + pix62 + 2) >> 2;
			dst[dstOffset++] = (pix6 + pix7 + pix62 + pix72 + 2) >> 2;
			dst[dstOffset] = (pix7 + pix8 + pix72 + pix82 + 2) >> 2;
			dstOffset += colRem;
			top += skip;
			bottom += skip;
		}
	}

	/**
	 * One-direction half-pel prediction: each output is the rounded mean of a pixel and its
	 * neighbour at (xOff, yOff), which motionCompensate passes as (1, 0) or (0, 1).
	 */
	private final void averageBlock8(int[] src, int srcBase, int[] dst, int dstBase, int xOff, int yOff) {
		int srcR = srcBase;
		int srcC = srcBase + yOff * this.chromaStride + xOff;
		int dstIdx = dstBase;
		int wRem = this.chromaWidth - 8;
		int sRem = this.chromaStride - 8;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				dst[dstIdx++] = (src[srcR++] + src[srcC++] + 1) >> 1;
			}
			dstIdx += wRem;
			srcR += sRem;
			srcC += sRem;
		}
	}

	/**
	 * Whole-pixel 8x8 copy; the source advances by chromaStride and the destination by
	 * chromaWidth, which differ only when reading the padded scratchFrame.
	 */
	private final void copyBlock8(int[] src, int srcOffset, int[] dst, int dstOffset) {
		int w = this.chromaWidth;
		int s = this.chromaStride;
		for (int i = 0; i < 8; i++) {
			System.arraycopy(src, srcOffset, dst, dstOffset, 8);
			dstOffset += w;
			srcOffset += s;
		}
	}

	/**
	 * Luma counterpart of downsampleBlock8: 16x16 outputs, each the rounded mean of a 2x2 source
	 * neighbourhood, for vectors that are half-pel in both directions.
	 */
	private final void smoothBlock16(int[] src, int srcBase, int[] dst, int dstBase) {
		int top = srcBase;
		int bottom = srcBase + this.lumaStride;
		// 15 because the last pixel of each row is written without advancing dstBase.
		int wRem = this.width - 15;
		int sRem = this.lumaStride - 16;
		for (int i = 0; i < 16; i++) {
			int a0 = src[top++];
			int a1 = src[top++];
			int a2 = src[top++];
			int a3 = src[top++];
			int a4 = src[top++];
			int a5 = src[top++];
			int a6 = src[top++];
			int a7 = src[top++];
			int a8 = src[top++];
			int a9 = src[top++];
			int a10 = src[top++];
			int a11 = src[top++];
			int a12 = src[top++];
			int a13 = src[top++];
			int a14 = src[top++];
			int a15 = src[top++];
			int a16 = src[top];
			int b0 = src[bottom++];
			int b1 = src[bottom++];
			int b2 = src[bottom++];
			int b3 = src[bottom++];
			int b4 = src[bottom++];
			int b5 = src[bottom++];
			int b6 = src[bottom++];
			int b7 = src[bottom++];
			int b8 = src[bottom++];
			int b9 = src[bottom++];
			int b10 = src[bottom++];
			int b11 = src[bottom++];
			int b12 = src[bottom++];
			int b13 = src[bottom++];
			int b14 = src[bottom++];
			int b15 = src[bottom++];
			int b16 = src[bottom];
			dst[dstBase++] = (a0 + a1 + b0 + b1 + 2) >> 2;
			dst[dstBase++] = (a1 + a2 + b1 + b2 + 2) >> 2;
			dst[dstBase++] = (a2 + a3 + b2 + b3 + 2) >> 2;
			dst[dstBase++] = (a3 + a4 + b3 + b4 + 2) >> 2;
			dst[dstBase++] = (a4 + a5 + b4 + b5 + 2) >> 2;
			dst[dstBase++] = (a5 + a6 + b5 + b6 + 2) >> 2;
			dst[dstBase++] = (a6 + a7 + b6 + b7 + 2) >> 2;
			dst[dstBase++] = (a7 + a8 + b7 + b8 + 2) >> 2;
			dst[dstBase++] = (a8 + a9 + b8 + b9 + 2) >> 2;
			dst[dstBase++] = (a9 + a10 + b9 + b10 + 2) >> 2;
			dst[dstBase++] = (a10 + a11 + b10 + b11 + 2) >> 2;
			dst[dstBase++] = (a11 + a12 + b11 + b12 + 2) >> 2;
			dst[dstBase++] = (a12 + a13 + b12 + b13 + 2) >> 2;
			dst[dstBase++] = (a13 + a14 + b13 + b14 + 2) >> 2;
			dst[dstBase++] = (a14 + a15 + b14 + b15 + 2) >> 2;
			dst[dstBase] = (a15 + a16 + b15 + b16 + 2) >> 2;
			dstBase += wRem;
			top += sRem;
			bottom += sRem;
		}
	}

	/**
	 * Luma counterpart of averageBlock8 for a whole 16x16 macroblock.
	 */
	private final void averageBlock16(int[] src, int srcOffset, int[] dst, int dstOffset, int xOff, int yOff) {
		int srcR = srcOffset;
		int srcC = srcOffset + yOff * this.lumaStride + xOff;
		int w = this.width;
		int s = this.lumaStride;
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				dst[dstOffset + j] = (src[srcR + j] + src[srcC + j] + 1) >> 1;
			}
			dstOffset += w;
			srcR += s;
			srcC += s;
		}
	}

	/**
	 * Whole-pixel 16x16 copy, also used for skipped macroblocks; the source stride is lumaStride
	 * and the destination stride is width.
	 */
	private final void copyBlock16(int[] src, int srcOffset, int[] dst, int dstOffset) {
		int w = this.width;
		int s = this.lumaStride;
		for (int i = 0; i < 16; i++) {
			System.arraycopy(src, srcOffset, dst, dstOffset, 16);
			dstOffset += w;
			srcOffset += s;
		}
	}

	/**
	 * Adds a decoded difference to its predictor, both in half-pels. With pbMode 0 the sum wraps
	 * into -32..31: predictor 30 and delta 5 give (131 & 63) - 32 = -29. Otherwise predictors of
	 * 33 or more keep the sum in 0..63, predictors of -32 or less keep its negation in 0..63, and
	 * all others take the plain sum.
	 */
	private final int wrapMotion(int delta, int predictor) {
		if (this.pbMode == 0) {
			return ((delta + predictor + 96) & 63) - 32;
		} else if (predictor >= 33) {
			return (delta + predictor) & 63;
		} else if (predictor <= -32) {
			return -((-(delta + predictor)) & 63);
		} else {
			return delta + predictor;
		}
	}

	/**
	 * Reads the horizontal and vertical differences and adds them to a predictor. On the first row
	 * after a header only the left neighbour is used; later rows take the component-wise median of
	 * the left, above (mvPrevious) and above-right vectors. Neighbours outside the picture count
	 * as zero, and skipped or DC-coded macroblocks store (0, 0), so they also predict zero.
	 */
	private final void predictMv() {
		// Column of the macroblock within its row, the index into both vector arrays.
		int selfBx = this.mbIndex - this.mbRowStart;
		// Both differences are consumed here, horizontal first, before any predictor is chosen.
		int mvd1 = readMotionCode();
		int mvd2 = readMotionCode();
		int lx;
		int ly;
		if (selfBx == 0) {
			lx = 0;
			ly = 0;
		} else {
			lx = this.mvCurrent[selfBx - 1].x;
			ly = this.mvCurrent[selfBx - 1].y;
		}
		if (this.firstPass) {
			this.mvCurrent[selfBx].x = wrapMotion(mvd1, lx);
			this.mvCurrent[selfBx].y = wrapMotion(mvd2, ly);
			return;
		}
		int x = this.mvPrevious[selfBx].x;
		int y = this.mvPrevious[selfBx].y;
		int rx;
		int ry;
		if (selfBx + 1 == this.mbCols) {
			rx = 0;
			ry = 0;
		} else {
			rx = this.mvPrevious[selfBx + 1].x;
			ry = this.mvPrevious[selfBx + 1].y;
		}
		// median of the left, above and above-right predictors
		int mi = lx >= x ? x >= rx ? x : lx >= rx ? rx : lx : lx >= rx ? lx : x >= rx ? rx : x;
		// Example for x: left 2, above 5 and above-right 3 give the median 3; this line does the
		// same for the vertical components.
		int ma = ly >= y ? y >= ry ? y : ly >= ry ? ry : ly : ly >= ry ? ly : y >= ry ? ry : y;
		this.mvCurrent[selfBx].x = wrapMotion(mvd1, mi);
		this.mvCurrent[selfBx].y = wrapMotion(mvd2, ma);
	}

	/**
	 * Writes the prediction for the current macroblock into curFrame, using mvCurrent[mbCol]. Luma
	 * uses the vector directly, with its low bit choosing half-pel interpolation; chroma uses half
	 * of it. With pbMode set the source is the bordered scratchFrame, otherwise refFrame.
	 */
	private final void motionCompensate() {
		int xp = this.mvCurrent[this.mbCol].x;
		int yp = this.mvCurrent[this.mbCol].y;
		// At the left and right macroblock columns, and at the top and bottom rows below, a
		// component beyond ±32 half-pels is limited to 32, the 16-pixel border that padFrame adds.
		if (xp < -32 && this.mbCol == 0) {
			xp = -32;
		} else if (xp > 32 && this.mbCol == this.mbCols - 1) {
			xp = 32;
		}
		// Splits the vector into whole pixels and a half-pel flag; the arithmetic shift floors, so
		// -5 gives blockX -3 and halfX 1, that is -2.5.
		this.blockX = xp >> 1;
		this.halfX = xp & 1;
		if (yp < -32 && this.gobNumber == 0) {
			yp = -32;
		} else if (yp > 32 && this.gobNumber == this.gobCount - 1) {
			yp = 32;
		}
		this.blockY = yp >> 1;
		this.halfY = yp & 1;
		int[] dstLuma = this.curFrame.lumaPlane;
		int da = this.lumaPos;
		int[] srcLuma;
		int sa;
		if (this.pbMode != 0) {
			srcLuma = this.scratchFrame.lumaPlane;
			// scratchFrame offsets include the border, so this macroblock sits at refLumaPtr there
			// rather than at lumaPos.
			sa = this.refLumaPtr + this.blockY * this.lumaStride + this.blockX;
		} else {
			srcLuma = this.refFrame.lumaPlane;
			sa = this.lumaPos + this.blockY * this.width + this.blockX;
		}
		if (this.halfX != 0 && this.halfY != 0) {
			smoothBlock16(srcLuma, sa, dstLuma, da);
		} else if (this.halfX == 0 && this.halfY == 0) {
			copyBlock16(srcLuma, sa, dstLuma, da);
		} else {
			averageBlock16(srcLuma, sa, dstLuma, da, this.halfX, this.halfY);
		}
		// Chroma vector: the luma whole-pixel part is halved, and the half-pel flag is set if the
		// luma flag was set or the dropped bit was 1. Example: 7 half-pels gives luma 3 plus a
		// half, then chroma 1 plus a half.
		this.halfX |= this.blockX & 1;
		this.blockX >>= 1;
		this.halfY |= this.blockY & 1;
		this.blockY >>= 1;
		int[] dst1 = this.curFrame.chromaU;
		int chromaDa = this.chromaPtr;
		int[] dst2 = this.curFrame.chromaV;
		int[] src11;
		int chromaSa;
		int[] src21;
		if (this.pbMode != 0) {
			src11 = this.scratchFrame.chromaU;
			chromaSa = this.lumaPtr + this.blockY * this.chromaStride + this.blockX;
			src21 = this.scratchFrame.chromaV;
		} else {
			src11 = this.refFrame.chromaU;
			// Unpadded chroma rows are chromaWidth long, which equals chromaStride when pbMode is
			// 0.
			chromaSa = this.chromaPtr + this.blockY * this.chromaWidth + this.blockX;
			src21 = this.refFrame.chromaV;
		}
		if (this.halfX != 0 && this.halfY != 0) {
			downsampleBlock8(src11, chromaSa, dst1, chromaDa);
			downsampleBlock8(src21, chromaSa, dst2, chromaDa);
		} else if (this.halfX == 0 && this.halfY == 0) {
			copyBlock8(src11, chromaSa, dst1, chromaDa);
			copyBlock8(src21, chromaSa, dst2, chromaDa);
		} else {
			averageBlock8(src11, chromaSa, dst1, chromaDa, this.halfX, this.halfY);
			averageBlock8(src21, chromaSa, dst2, chromaDa, this.halfX, this.halfY);
		}
	}

	/**
	 * Copies a w x h plane into the middle of out, whose rows are owidth long, and fills a border
	 * pad samples wide on every side, corners included, by repeating the nearest edge pixel. The
	 * order matters: the rows go first, then their left and right borders, then the top and bottom
	 * border rows copied from the first and last padded rows. Example: 176x144 luma with pad 16
	 * and owidth 208 fills 208 x 176 samples.
	 */
	public void padFrame(int[] in, int[] out, int w, int h, int owidth, int pad) {
		int iLen = w * h;
		int oLen = owidth * (h + (pad << 1));
		int oTemp = owidth * pad;
		int iRead = 0;
		// The first picture sample goes pad rows down and pad columns in.
		int oWrite = oTemp + pad;
		while (iRead < iLen) {
			System.arraycopy(in, iRead, out, oWrite, w);
			iRead += w;
			oWrite += owidth;
		}
		int oTemp2 = oTemp;
		int iRead2 = 0;
		// Fills each inner row's left border with its first pixel and its right border with its
		// last pixel.
		while (oTemp2 < oLen - oTemp) {
			for (int i = 0; i < pad; i++) {
				out[oTemp2 + i] = in[iRead2];
				out[oTemp2 + w + pad + i] = in[(iRead2 + w) - 1];
			}
			oTemp2 += owidth;
			iRead2 += w;
		}
		// Top border rows take their corners from the first inner row's left and right borders.
		for (int i = 0; i < oTemp; i += owidth) {
			System.arraycopy(out, oTemp, out, i, pad);
			System.arraycopy(out, oTemp + w + pad, out, i + w + pad, pad);
		}
		// Bottom border rows take their corners from the last inner row's borders.
		for (int i = oLen - oTemp; i < oLen; i += owidth) {
			System.arraycopy(out, (oLen - oTemp) - owidth, out, i, pad);
			System.arraycopy(out, (oLen - oTemp) - pad, out, i + w + pad, pad);
		}
		// The middle of every top and bottom border row is copied from the first or last inner
		// row.
		for (int i = pad; i < pad + oTemp; i += owidth) {
			System.arraycopy(out, oTemp + pad, out, i, w);
			System.arraycopy(out, ((oLen - oTemp) - owidth) + pad, out, i + oLen - oTemp, w);
		}
	}

	/**
	 * Decodes one motion vector difference from a 13-bit window: windows of 192 or more use the
	 * chromaRun tables indexed by their top 8 bits, the rest use chromaCodeTable and
	 * chromaLenTable indexed by all 13. Only the code's own length is consumed.
	 */
	private final int readMotionCode() {
		int ret = peekBits(13);
		int value;
		int len;
		if (ret >= 192) {
			int idx = ret >> 5;
			value = chromaRunCode[idx];
			len = chromaRunLen[idx];
		} else {
			value = chromaCodeTable[ret];
			len = chromaLenTable[ret];
		}
		skipBits(len);
		return value;
	}

	/**
	 * Reads the code that decodePictureGobs splits into a type (value >> 4) and two chroma
	 * coded-block bits (value & 3); -1 marks stuffing.
	 */
	private final int readCoefRun() {
		int ret = peekBits(9);
		int ret2 = dcVlcCode[ret];
		skipBits(dcVlcLen[ret]);
		return ret2;
	}

	/**
	 * Decodes a code from a 6-bit window; callers take the four luma coded-block flags from either
	 * its high or its low nibble.
	 */
	private final int readCbp() {
		int ret = peekBits(6);
		int ret2 = mbTypeCode[ret];
		skipBits(mbTypeLen[ret]);
		return ret2;
	}

	/**
	 * Reads the per-macroblock code for decodeInterGobs from a 9-bit window. The pattern 000000001
	 * is consumed as stuffing and reported as -1; otherwise the window's top six bits index the
	 * tables.
	 */
	private final int readMbType() {
		int ret = peekBits(9);
		if (ret == 1) {
			skipBits(9);
			return -1;
		}
		int idx = ret >> 3;
		int ret2 = mvdCode[idx];
		skipBits(mvdLen[idx]);
		return ret2;
	}

	/**
	 * Decodes the run-length coefficients of block index from scan position k (1 for DC-coded
	 * blocks, whose DC is already in place, 0 for residual blocks) until a code marked last. Each
	 * code gives last, run and level: run positions are skipped in zigzag order, and the level is
	 * dequantised, scaled by dequantTable and stored in coeffBlocks[index].
	 */
	private final void readBlockCoefs(int k, int index) {
		int[] zz = zigzagScan;
		int[] dq = dequantTable;
		int[][] ds = dequantScale;
		int[] co = this.coeffBlocks[index];
		int[] c2Table = tcoefCodeC;
		int[] cLenTable = tcoefLenC;
		int[] bTable = tcoefCodeB;
		int[] bLenTable = tcoefLenB;
		int[] aTable = tcoefCodeA;
		int[] aLenTable = tcoefLenA;
		// Positions from k on start at zero, since only nonzero coefficients are coded.
		for (int os = k; os < 64; os++) {
			co[os] = 0;
		}
		int mv = k - 1;
		int cnt = 0;
		while (true) {
			int g = peekBits(13);
			int code;
			int len;
			// Windows of 1024 and up use the C tables by their top 7 bits, 256..1023 use the B
			// tables by their top 10 bits, and smaller ones use the A tables by their top 12 bits.
			if (g >= 1024) {
				int ndb = (g >> 6) - 16;
				code = c2Table[ndb];
				len = cLenTable[ndb];
			} else if (g >= 256) {
				int ndb2 = (g >> 3) - 32;
				code = bTable[ndb2];
				len = bLenTable[ndb2];
			} else {
				int ndb3 = (g >> 1) - 8;
				code = aTable[ndb3];
				len = aLenTable[ndb3];
			}
			// The bit after the code is the level's sign, so len + 1 bits are consumed.
			skipBits(len + 1);
			int level;
			int run;
			int last;
			if (code != 7167) {
				// Packed entry: bits 0..3 are the level's magnitude, bits 4..9 the run and bit 12
				// last; the sign is the window bit just after the len-bit code.
				level = ((g >> (12 - len)) & 1) != 0 ? -(code & 15) : code & 15;
				run = (code >> 4) & 63;
				last = code & 4096;
			} else {
				// escape: 15-bit fixed-length last/run/level
				int escapeBits = readBits(15);
				// Bits 0..7 are a signed level, 8..13 the run and bit 14 last; for example 0x4105
				// gives last, run 1, level 5.
				level = (escapeBits << 24) >> 24;
				run = (escapeBits >> 8) & 63;
				last = escapeBits & 16384;
			}
			// Advances run + 1 scan positions past the previous coefficient, so the first code
			// lands at k + run.
			mv = (mv + run + 1) & 63;
			int arrow = zz[mv];
			if (level != 0) {
				int zg = level < 0 ? 1 : 0;
				int p = Math.abs(level);
				// Odd quantizer: ±q(2|L| + 1); even: the magnitude is one less. Example: q 4 and
				// level -2 give 1 - 20 = -19 before the dequantTable factor.
				if ((this.quantizer & 1) != 0) {
					co[arrow] = dq[arrow] * (zg != 0 ? -ds[this.quantizer][p] : ds[this.quantizer][p]);
				} else {
					co[arrow] = dq[arrow] * (zg != 0 ? 1 - ds[this.quantizer][p] : ds[this.quantizer][p] - 1);
				}
			}
			if (last != 0) {
				break;
			}
			if (cnt++ > 500000) {
				System.out.println("loop exceed GGG");
				break;
			}
		}
		this.scanIndex = mv;
	}

	/**
	 * Decodes macroblock rows from gobNumber on until a start code or the last row. Each
	 * macroblock is skipped (copied from the reference), DC-coded (mode 2) or motion-compensated
	 * with an added residual (mode 1). Row positions come from setFormat's offset tables, and
	 * blockMode records each macroblock's kind for deblocking.
	 */
	private final void decodePictureGobs() {
		int skipped = 0;
		int kb = 0;
		int[] cl = clipRange;
		// Set at every call, so the first row after any header predicts vectors from the left
		// only.
		this.firstPass = true;
		int tstCnt3 = 0;
		int tstCnt2 = 0;
		while (tstCnt3++ <= 30000) {
			this.mbRowStart = this.gobNumber * this.mbCols;
			this.lumaPos = mbRowOffset[this.gobNumber];
			this.chromaPtr = lumaRowOffset[this.gobNumber];
			this.refLumaPtr = chromaOffsetV[this.gobNumber];
			this.lumaPtr = chromaOffsetU[this.gobNumber];
			this.mbIndex = this.mbRowStart;
			int rowEnd = this.mbRowStart + this.mbCols;
			while (this.mbIndex < rowEnd) {
				this.mbCol = this.mbIndex - this.mbRowStart;
				// After each stuffing code, which readCoefRun reports as -1, the skip bit is read
				// again.
				do {
					if (tstCnt2++ > 30000) {
						System.out.println("loop exceed EEE");
						break;
					}
					skipped = readBits(1);
					if (skipped != 0) {
						// skipped macroblock: copy from the reference
						if (this.pbMode != 0) {
							// Padded reference: refLumaPtr and lumaPtr address this macroblock in
							// scratchFrame.
							copyBlock16(this.scratchFrame.lumaPlane, this.refLumaPtr, this.curFrame.lumaPlane, this.lumaPos);
							copyBlock8(this.scratchFrame.chromaU, this.lumaPtr, this.curFrame.chromaU, this.chromaPtr);
							copyBlock8(this.scratchFrame.chromaV, this.lumaPtr, this.curFrame.chromaV, this.chromaPtr);
						} else {
							copyBlock16(this.refFrame.lumaPlane, this.lumaPos, this.curFrame.lumaPlane, this.lumaPos);
							copyBlock8(this.refFrame.chromaU, this.chromaPtr, this.curFrame.chromaU, this.chromaPtr);
							copyBlock8(this.refFrame.chromaV, this.chromaPtr, this.curFrame.chromaV, this.chromaPtr);
						}
						this.mvCurrent[this.mbCol].x = 0;
						this.mvCurrent[this.mbCol].y = 0;
						// Pointers advance here because the code after the loop advances them only
						// for coded macroblocks.
						this.lumaPos += 16;
						this.chromaPtr += 8;
						this.refLumaPtr += 16;
						this.lumaPtr += 8;
						break;
					}
					kb = readCoefRun();
				} while (kb == -1);
				if (skipped == 0) {
					int mbType = kb >> 4;
					// Offsets of the four 8x8 luma blocks (top-left, top-right, bottom-left,
					// bottom-right) and of this macroblock in the chroma planes; predBlocks sends
					// block 4 to chromaV and block 5 to chromaU.
					this.blockPtrs[0] = this.lumaPos;
					this.blockPtrs[1] = this.blockPtrs[0] + 8;
					this.blockPtrs[2] = this.blockPtrs[0] + this.rowStride8;
					this.blockPtrs[3] = this.blockPtrs[2] + 8;
					this.blockPtrs[4] = this.chromaPtr;
					this.blockPtrs[5] = this.chromaPtr;
					// Types 3 and 4 carry a DC value per block, and type 4 also carries a
					// quantizer step.
					if (mbType >= 3) {
						blockMode[this.mbIndex] = 2;
						int cp = readCbp() >> 4;
						if (mbType == 4) {
							// The two-bit step is peeked and then skipped; example: quantizer 10
							// and code 2 read clipRange[13] = 11.
							this.quantizer = cl[this.quantizer + remapIdx[peekBits(2)]];
							skipBits(2);
						}
						// Six coded-block flags: bits 5..2 for luma blocks 0..3 and bits 1..0 for
						// the chroma blocks. Example: cp 1010 and chroma bits 01 give 101001,
						// coding blocks 0, 2 and 5; each pass tests bit 5 and then shifts left.
						int cbp = (cp << 2) | (kb & 3);
						for (int b = 0; b < 6; b++) {
							// The 8-bit DC becomes the flat block value after the transform; 255
							// is read as 128.
							int dc = readBits(8);
							if (dc == 255) {
								dc = 128;
							}
							this.coeffBlocks[b][0] = dc << 12;
							if ((cbp & 32) != 0) {
								readBlockCoefs(1, b);
							}
							// Mode 1 stores the block outright, so DC-coded blocks need no
							// prediction.
							inverseDct8(this.coeffBlocks[b], this.predBlocks[b], this.blockPtrs[b], this.blockStride[b], 1);
							cbp <<= 1;
						}
						this.mvCurrent[this.mbCol].x = 0;
						this.mvCurrent[this.mbCol].y = 0;
					} else {
						blockMode[this.mbIndex] = 1;
						// The whole code is kept, so its low nibble supplies the luma flags,
						// whereas the DC-coded branch uses the high nibble.
						int cp = readCbp();
						if (mbType == 1) {
							this.quantizer = cl[this.quantizer + remapIdx[peekBits(2)]];
							skipBits(2);
						}
						// Bitstream order is quantizer step, then vector differences; the
						// prediction must be in curFrame before the residuals below are added to
						// it.
						predictMv();
						motionCompensate();
						int cbp = (cp << 2) | (kb & 3);
						for (int b = 0; b < 6; b++) {
							if ((cbp & 32) != 0) {
								// Blocks without a flag keep the prediction unchanged.
								readBlockCoefs(0, b);
								inverseDct8(this.coeffBlocks[b], this.predBlocks[b], this.blockPtrs[b], this.blockStride[b], 0);
							}
							cbp <<= 1;
						}
					}
					this.lumaPos += 16;
					this.chromaPtr += 8;
					this.refLumaPtr += 16;
					this.lumaPtr += 8;
				} else {
					blockMode[this.mbIndex] = 0;
				}
				this.mbIndex++;
			}
			// The finished row's vectors become the row above for the next row.
			Point[] pt = this.mvCurrent;
			this.mvCurrent = this.mvPrevious;
			this.mvPrevious = pt;
			this.gobNumber++;
			this.firstPass = false;
			// Stops at a start code, leaving it for decodeFrame, or after the last row.
			if (readPictureEnd() != 0 || this.gobNumber >= this.gobCount) {
				return;
			}
		}
		System.out.println("loop exceed FFF");
	}

	/**
	 * Decodes macroblock rows in which every macroblock carries a DC value per block plus optional
	 * coefficients, stored without prediction. It takes the type and chroma flags from readMbType
	 * and the luma flags from the high nibble of readCbp. It uses the same row offsets and
	 * start-code check as decodePictureGobs but leaves the vectors and the padded pointers
	 * untouched.
	 */
	private final void decodeInterGobs() {
		int mb = 0;
		int[] cl = clipRange;
		int tstCnt3 = 0;
		int tstCnt2 = 0;
		while (tstCnt3++ <= 30000) {
			this.mbRowStart = this.gobNumber * this.mbCols;
			this.lumaPos = mbRowOffset[this.gobNumber];
			this.chromaPtr = lumaRowOffset[this.gobNumber];
			this.mbIndex = this.mbRowStart;
			int rowEnd = this.mbRowStart + this.mbCols;
			while (this.mbIndex < rowEnd) {
				do {
					if (tstCnt2++ > 30000) {
						System.out.println("loop exceed DDD");
						break;
					}
					mb = readMbType();
				} while (mb == -1);
				// Type 4 adds a quantizer step.
				int p = mb >> 4;
				int cp = readCbp() >> 4;
				if (p == 4) {
					this.quantizer = cl[this.quantizer + remapIdx[peekBits(2)]];
					skipBits(2);
				}
				// Every macroblock here is recorded as coded for the deblocking filters.
				blockMode[this.mbIndex] = 2;
				this.blockPtrs[0] = this.lumaPos;
				this.blockPtrs[1] = this.blockPtrs[0] + 8;
				this.blockPtrs[2] = this.blockPtrs[0] + this.rowStride8;
				this.blockPtrs[3] = this.blockPtrs[2] + 8;
				this.blockPtrs[4] = this.chromaPtr;
				this.blockPtrs[5] = this.chromaPtr;
				int cbp = (cp << 2) | (mb & 3);
				for (int b = 0; b < 6; b++) {
					int dc = readBits(8);
					if (dc == 255) {
						dc = 128;
					}
					this.coeffBlocks[b][0] = dc << 12;
					if ((cbp & 32) != 0) {
						readBlockCoefs(1, b);
					}
					inverseDct8(this.coeffBlocks[b], this.predBlocks[b], this.blockPtrs[b], this.blockStride[b], 1);
					cbp <<= 1;
				}
				this.lumaPos += 16;
				this.chromaPtr += 8;
				this.mbIndex++;
			}
			this.gobNumber++;
			if (readPictureEnd() != 0 || this.gobNumber >= this.gobCount) {
				return;
			}
		}
		System.out.println("loop exceed CCC");
	}

	/**
	 * Smooths vertical block edges at every 8th column of plane p1, which is width >> s by height
	 * >> s (s is 0 for luma and 1 for chroma). In each row it adjusts two pixels on each side of
	 * the edge, but only where one of the two blockMode entries computed from the row and column
	 * is positive.
	 */
	private final void deblockHorizontal(int[] p1, int s) {
		int xN = this.width >> s;
		int yN = this.height >> s;
		for (int i = 8; i < xN; i += 8) {
			int p = i >> (4 - s);
			int p2 = (i + ((s - 1) << 3)) >> 4;
			int lptr = i;
			int j = 0;
			while (j < yN) {
				int m0 = j >> (4 - s);
				if (blockMode[(m0 + 1) * (p + 1)] > 0 || blockMode[(m0 + 1) * (p2 + 1)] > 0) {
					// d = (A - 4B + 4C - D) / 8 for the pixels A, B | C, D across the edge. st
					// follows d up to the strength S, falls to 2S - |d| between S and 2S and is 0
					// beyond, so large steps are kept; example: S 4 and d 6 give st 2.
					int d = (p1[lptr - 2] - (p1[lptr - 1] << 2) + (p1[lptr] << 2) - p1[lptr + 1]) >> 3;
					int st = (d < 0 ? -1 : 1)
							* Math.max(0, Math.abs(d) - Math.max(0, (Math.abs(d) - deblockStrength[this.quantizer - 1]) << 1));
					// m is a quarter of A - D, limited to half of st, and moves the outer pixels;
					// the inner pair moves by st and is clamped to 0..255 through clampTable.
					int m = Math.min(Math.abs(st >> 1), Math.max(-Math.abs(st >> 1), (p1[lptr - 2] - p1[lptr + 1]) >> 2));
					p1[lptr + 1] = p1[lptr + 1] + m;
					p1[lptr] = clampTable[(p1[lptr] - st) + 128];
					p1[lptr - 1] = clampTable[(p1[lptr - 1] + st) + 128];
					p1[lptr - 2] = p1[lptr - 2] - m;
				}
				j++;
				lptr += xN;
			}
		}
	}

	/**
	 * Applies deblockHorizontal's filter across horizontal edges at every 8th row, with neighbours
	 * one row, xN samples, apart.
	 */
	private final void deblockVertical(int[] p1, int s) {
		int xN = this.width >> s;
		int yN = this.height >> s;
		for (int i = 8; i < yN; i += 8) {
			int p = i >> (4 - s);
			int p2 = (i + ((s - 1) << 3)) >> 4;
			int lptr = i * xN;
			int j = 0;
			while (j < xN) {
				int m0 = j >> (4 - s);
				if (blockMode[(p + 1) * (m0 + 1)] > 0 || blockMode[(p2 + 1) * (m0 + 1)] > 0) {
					int d = (p1[lptr - (xN << 1)] - (p1[lptr - xN] << 2) + (p1[lptr] << 2) - p1[lptr + xN]) >> 3;
					int st = (d < 0 ? -1 : 1)
							* Math.max(0, Math.abs(d) - Math.max(0, (Math.abs(d) - deblockStrength[this.quantizer - 1]) << 1));
					int m = Math.min(Math.abs(st >> 1),
							Math.max(-Math.abs(st >> 1), (p1[lptr - (xN << 1)] - p1[lptr + xN]) >> 2));
					p1[lptr + xN] = p1[lptr + xN] + m;
					p1[lptr] = clampTable[(p1[lptr] - st) + 128];
					p1[lptr - xN] = clampTable[(p1[lptr - xN] + st) + 128];
					p1[lptr - (xN << 1)] = p1[lptr - (xN << 1)] - m;
				}
				j++;
				lptr++;
			}
		}
	}

	/**
	 * Parses the extended picture type used when the format field is 7. An update field of 1
	 * brings a new source format, pbMode and postFilterFlag; other values keep the old ones, or
	 * fail with 2 if no size is known yet. Custom format 6 gives width (n + 1) * 4 and height n *
	 * 4, and a new size sets formatCode to 9 so decodeFrame calls setFormat. Returns 2 if the size
	 * exceeds the tables, else 1.
	 */
	private final int readPlusHeader() {
		int k = readBits(3);
		if (k == 1) {
			this.sourceFormat = readBits(3);
			readBits(1);
			this.pbMode = readBits(1);
			// Only the lowest of these four bits is kept.
			this.postFilterFlag = readBits(4) & 1;
			readBits(9);
		} else if (this.width == 0) {
			return twoConst;
		}
		this.pictureType = readBits(3);
		readBits(6);
		this.advancedMode = readBits(1);
		if (this.advancedMode != 0) {
			readBits(2);
		}
		if (this.sourceFormat == 6 && k == 1) {
			readBits(4);
			int customWidth = (readBits(9) + 1) << 2;
			readBits(1);
			int customHeight = readBits(9) << 2;
			if (!fitsFrameTables(customWidth, customHeight)) {
				return twoConst;
			}
			if (customWidth != this.width) {
				this.formatCode = nineConst;
				this.width = customWidth;
			}
			if (customHeight != this.height) {
				this.formatCode = nineConst;
				this.height = customHeight;
			}
		}
		return 1;
	}

	/**
	 * True if the offset tables (36 rows), the vector arrays (88 columns) and blockMode (2048
	 * entries) can hold a w x h picture in 16x16 macroblocks.
	 */
	private final boolean fitsFrameTables(int w, int h) {
		int rows = h >> 4;
		int cols = w >> 4;
		return rows <= mbRowOffset.length && cols <= this.mvCurrent.length && rows * cols <= blockMode.length;
	}

	/**
	 * Decodes from offset through one picture or run of GOBs. Returns 1 when the picture's last
	 * row is done, 0 when more data is needed or on code 63, 2 on an unsupported or invalid
	 * header, and 3 for a GOB before any picture header. The 22 bits read after the 17-bit prefix
	 * end in a 5-bit number: 32 starts a picture, 33..62 start a GOB of that number and 63 ends
	 * decoding.
	 */
	public int decodeFrame(byte[] cdata, int offset) {
		setInput(cdata, offset);
		int cnt = 0;
		// Slides bit by bit until the next 17 bits are 0...01.
		while (peekBits(17) != 1) {
			skipBits(1);
			if (cnt++ > 30000) {
				System.out.println("loop exceed ZZZ");
				break;
			}
		}
		int picStart = readBits(22);
		if (picStart != 32 && picStart != 63 && !this.headerSeen) {
			return 3;
		}
		if (picStart == 32) {
			this.headerSeen = true;
		} else if (picStart == 63) {
			return 0;
		}
		int cnt2 = 0;
		if (picStart == 63) {
			while (peekBits(17) != 1) {
				skipBits(1);
				if (cnt2++ > 30000) {
					System.out.println("loop exceed YYY");
					break;
				}
			}
			picStart = readBits(22);
		}
		if (picStart != 32 && !this.headerSeen) {
			return 0;
		}
		if (picStart == 32) {
			this.headerSeen = true;
			// Eight bits of temporal reference, then eight bits whose low three give the format; 7
			// means the extended header follows.
			int j = readBits(8);
			this.pictureHeader = readBits(8);
			this.formatId = this.pictureHeader & 7;
			if (this.formatId == 7) {
				int stat = readPlusHeader();
				if (stat == 2) {
					return stat;
				}
			} else {
				this.sourceFormat = this.formatId;
				// Five option bits: bit 4 picks the decoding path, bit 3 sets pbMode, and any of
				// the low three rejects the picture.
				this.pictureHeader = readBits(5);
				if ((this.pictureHeader & 7) != 0) {
					return 2;
				}
				this.pictureType = (this.pictureHeader >> 4) & 1;
				this.pbMode = (this.pictureHeader & 8) >> 3;
			}
			this.prevTemporalRef = this.temporalRef;
			this.temporalRef = j;
			this.quantizer = readBits(5);
			if (this.formatId != 7) {
				this.advancedMode = readBits(1);
				if (this.advancedMode != 0) {
					readBits(2);
				}
			}
			// A set extra-information bit is rejected.
			if (readBits(1) == 1) {
				return 2;
			}
			// setFormat allocates new frames, so a change of size discards the previous reference.
			if (this.sourceFormat != this.formatCode) {
				int stat2 = setFormat(this.sourceFormat, this.pbMode);
				if (stat2 == 2) {
					return stat2;
				}
			}
			// The previous picture becomes refFrame and the new one is decoded over the older
			// buffer; skipped and predicted macroblocks read from refFrame.
			YuvFrame tmp = this.curFrame;
			this.curFrame = this.refFrame;
			this.refFrame = tmp;
			this.predBlocks[0] = this.curFrame.lumaPlane;
			this.predBlocks[1] = this.curFrame.lumaPlane;
			this.predBlocks[2] = this.curFrame.lumaPlane;
			this.predBlocks[3] = this.curFrame.lumaPlane;
			this.predBlocks[4] = this.curFrame.chromaV;
			this.predBlocks[5] = this.curFrame.chromaU;
			this.curFrame.frameIndex = this.pictureType;
			if (this.pictureType == 0) {
				this.gobNumber = 0;
				decodeInterGobs();
			} else {
				// The bordered copy is rebuilt from the new reference at each picture, so vectors
				// may reach 16 pixels past the edges.
				if (this.pbMode == 1) {
					if (this.scratchFrame == null) {
						this.scratchFrame = new YuvFrame(this.width + 32, this.height + 32);
					}
					this.lumaStride = this.width + 32;
					this.chromaStride = this.lumaStride >> 1;
					padFrame(this.refFrame.lumaPlane, this.scratchFrame.lumaPlane, this.width, this.height, this.lumaStride, 16);
					padFrame(this.refFrame.chromaV, this.scratchFrame.chromaV, this.chromaWidth, this.height >> 1, this.chromaStride, 8);
					padFrame(this.refFrame.chromaU, this.scratchFrame.chromaU, this.chromaWidth, this.height >> 1, this.chromaStride, 8);
				} else {
					this.lumaStride = this.width;
					this.chromaStride = this.lumaStride >> 1;
				}
				this.gobNumber = 0;
				decodePictureGobs();
			}
		} else {
			if (picStart < 33 || picStart > 62) {
				return 2;
			}
			// GOB header: the low five bits give the row to resume at, then come the optional two
			// bits, two bits kept in codingMode and a new quantizer; the last picture header's
			// type picks the decoding path.
			int s = picStart & 0x1f;
			if (s != this.gobNumber) {
				this.gobNumber = s;
			}
			if (this.advancedMode != 0) {
				skipBits(2);
			}
			this.codingMode = readBits(2);
			this.quantizer = readBits(5);
			if (this.pictureType == 0) {
				decodeInterGobs();
			} else {
				decodePictureGobs();
			}
		}
		// All rows are done: the picture is complete, the next GOB needs a fresh picture header,
		// and with postFilterFlag set each plane has its horizontal edges filtered before its
		// vertical ones.
		if (this.gobNumber == this.gobCount) {
			this.frameDone = 1;
			this.headerSeen = false;
			if (this.postFilterFlag == 1) {
				deblockVertical(this.curFrame.lumaPlane, 0);
				deblockHorizontal(this.curFrame.lumaPlane, 0);
				deblockVertical(this.curFrame.chromaV, 1);
				deblockHorizontal(this.curFrame.chromaV, 1);
				deblockVertical(this.curFrame.chromaU, 1);
				deblockHorizontal(this.curFrame.chromaU, 1);
			}
		} else {
			this.frameDone = 0;
		}
		return this.frameDone;
	}

	/**
	 * With advance set, calls decodeFrame from bytePos until it returns a nonzero status and
	 * returns that; otherwise decodes once at offset.
	 */
	public int decodeFrameSync(byte[] data, int offset, boolean advance) {
		int st = 0;
		if (advance) {
			this.frameDone = 0;
			this.bytePos = offset;
			int cnt = 0;
			do {
				if (st != 0) {
					return st;
				}
				st = decodeFrame(data, this.bytePos);
			} while (cnt++ <= 30000);
			System.out.println("loop exceed BBB");
			return 0;
		}
		st = decodeFrame(data, offset);
		return st;
	}

	/**
	 * Decodes from offset until bytePos reaches end or a call returns 2, treating an exception as
	 * status 0. If the last status is 1, it converts the current frame to RGB in its alphaPlane.
	 */
	public int decode(byte[] data, int offset, int end, int miscData) {
		int state = 1;
		this.bytePos = offset;
		// Discards bits left buffered, so reading starts exactly at offset.
		this.bitCount = 0;
		int cnt = 0;
		while (this.bytePos < end) {
			try {
				// Passing bytePos back resumes after the bytes already loaded into the reservoir,
				// so its remaining bits stay in sequence.
				state = decodeFrame(data, this.bytePos);
				if (state == 2) {
					break;
				}
			} catch (Exception e) {
				state = 0;
			}
			if (cnt++ > 30000) {
				System.out.println("loop exceed AAA");
				state = 0;
				break;
			}
		}
		if (state == 1) {
			YuvRgbConverter.yuvToRgb(this.curFrame.lumaPlane, this.curFrame.chromaV, this.curFrame.chromaU, this.curFrame.alphaPlane, this.curFrame.width, this.curFrame.height, this.curFrame.width, this.curFrame.height, 255, 0);
		}
		return state;
	}

	/**
	 * Sets the picture size for format 1, 2 or 3 (format 6 keeps the size from readPlusHeader) and
	 * returns 2 for any other format. It then recomputes the row offset tables and allocates new
	 * frames and the RGB buffer. Example for 176x144: 9 rows of 11 macroblocks, mbRowOffset[1] =
	 * 2816 and lumaRowOffset[1] = 704.
	 */
	private final int setFormat(int format, int pbMode) {
		switch (format) {
			case 1:
				this.width = 128;
				this.height = 96;
				break;
			case 2:
				this.width = 176;
				this.height = 144;
				break;
			case 3:
				this.width = 352;
				this.height = 288;
				break;
			case 6:
				break;
			default:
				System.out.println(new StringBuffer().append("H263Decoder: default unknown format? f:").append(format).toString());
				return 2;
		}
		this.gobCount = this.height >> 4;
		this.mbCols = this.width >> 4;
		for (int i = 0; i < this.gobCount; i++) {
			mbRowOffset[i] = (this.width << 4) * i;
			lumaRowOffset[i] = (this.width << 2) * i;
			// scratchFrame offsets step over a 16-row top border and 16 columns, with rows width +
			// 32 long; chroma uses 8 and width / 2 + 16. Example for width 176: chromaOffsetV[0] =
			// 16 + 208 * 16 = 3344. These tables are static, so every instance shares them.
			chromaOffsetV[i] = 16 + (((32 + this.width) << 4) * (i + 1));
			chromaOffsetU[i] = 8 + (((16 + (this.width >> 1)) << 3) * (i + 1));
		}
		this.chromaWidth = this.width >> 1;
		this.rowStride8 = this.width << 3;
		this.curFrame = new YuvFrame(this.width, this.height);
		this.refFrame = new YuvFrame(this.width, this.height);
		this.rgbOut = new int[this.width * this.height];
		this.blockStride[0] = this.width;
		this.blockStride[1] = this.width;
		this.blockStride[2] = this.width;
		this.blockStride[3] = this.width;
		this.blockStride[4] = this.chromaWidth;
		this.blockStride[5] = this.chromaWidth;
		if (pbMode == 1) {
			this.lumaStride = this.width + 32;
			this.chromaStride = this.lumaStride >> 1;
			this.scratchFrame = new YuvFrame(this.width + 32, this.height + 32);
		} else {
			this.lumaStride = this.width;
			this.chromaStride = this.lumaStride >> 1;
			this.scratchFrame = null;
		}
		this.formatCode = format;
		return 0;
	}

	public YuvFrame getCurrentFrame() {
		return this.curFrame;
	}

	/**
	 * Appends up to four bytes to the reservoir, stopping at the end of inputData.
	 */
	private void refillBits() {
		for (int i = 0; i < 4 && this.bytePos < this.inputData.length; i++) {
			this.bitBuffer <<= 8;
			this.bitBuffer |= (long) (this.inputData[this.bytePos++] & 255);
			this.bitCount += 8;
		}
	}

	/**
	 * Returns the next n bits and consumes them; any refill happens inside peekBits, before the
	 * read.
	 */
	private int readBits(int n) {
		int rightShift = peekBits(n);
		this.bitCount -= n;
		return rightShift;
	}

	/**
	 * Consumes n bits, usually after peekBits has loaded them, and refills if the count goes
	 * negative.
	 */
	private void skipBits(int n) {
		this.bitCount -= n;
		if (this.bitCount < 0) {
			refillBits();
		}
	}

	/**
	 * Returns the next n bits without consuming them, with n at most 22 in this class. Shifting
	 * left by 64 - bitCount drops consumed bits, and the unsigned right shift keeps the top n. A
	 * refill adds up to 32 bits when fewer than n remain, so the count stays well below 64.
	 */
	private int peekBits(int n) {
		if (this.bitCount < n) {
			refillBits();
		}
		return (int) ((this.bitBuffer << (64 - this.bitCount)) >>> (64 - n));
	}

	private int getBytePos() {
		return this.bytePos;
	}

	private void setInput(byte[] inbuf, int offset) {
		this.inputData = inbuf;
		this.bytePos = offset;
	}

	public void close() {
	}

	/**
	 * Drops buffered bits, so the next read starts at bytePos.
	 */
	public void resetBitBuffer() {
		this.bitCount = 0;
	}

	/**
	 * Allocates coefficient buffers and vector arrays for up to 88 macroblock columns; setFormat
	 * allocates the frames on the first picture header, which formatCode 9 forces.
	 */
	public H263Decoder(boolean wideFormat) {
		this.blockPtrs = new int[6];
		this.headerSeen = false;
		this.frameTime = 0L;
		this.bitCount = 0;
		this.bitBuffer = 0L;
		this.converter = new YuvRgbConverter();
		this.wideFormat = wideFormat;
		this.formatCode = nineConst;
		this.headerSeen = false;
		this.temporalRef = 0;
		this.prevTemporalRef = 0;
		this.coeffBlocks = new int[6][64];
		this.blockStride = new int[6];
		this.mvCurrent = new Point[88];
		this.mvPrevious = new Point[88];
		for (int i = 0; i < 88; i++) {
			this.mvCurrent[i] = new Point(0, 0);
			this.mvPrevious[i] = new Point(0, 0);
		}
		this.scratchA = new int[22];
		this.scratchB = new int[22];
	}
}
