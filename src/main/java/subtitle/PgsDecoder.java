/*
 * Decodes a buffer of bitmap subtitle sections into image cues. The decode entry point loads the
 * bytes into a reused buffer and inflates them first when they look zlib-compressed. It then calls
 * readNextSection repeatedly, and each section updates the shared Frame with its palette, object
 * bitmap or presentation geometry. A type-128 section turns the accumulated Frame into a cue and
 * resets it. Frame state is cleared at the start of every decode, so a cue only uses sections from
 * the same input.
 */
package subtitle;

import android.graphics.Bitmap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class PgsDecoder implements SubtitleParser {

    /**
     * Holds the input slice for the current decode and is refilled on each call rather than
     * reallocated.
     */
    public final ParsableByteArray buffer = new ParsableByteArray();

    /**
     * Receives inflated output, whose contents then replace buffer's.
     */
    public final ParsableByteArray inflatedBuffer = new ParsableByteArray();

    public final Frame frame = new Frame();

    /**
     * Created on the first compressed input and kept for later calls.
     */
    public Inflater inflater;

    /**
     * Collects the palette, run-length bitmap bytes and placement of one subtitle image; buildCue
     * needs all three before it yields a cue.
     */
    public static final class Frame {

        public final ParsableByteArray bitmapData = new ParsableByteArray();

        /**
         * ARGB colors indexed by palette entry index; entries the last palette section did not set
         * stay 0.
         */
        public final int[] colors = new int[256];

        public boolean colorsSet;

        public int planeWidth;

        public int planeHeight;

        public int bitmapX;

        public int bitmapY;

        public int bitmapWidth;

        public int bitmapHeight;

        public static void readPalette(Frame frame, ParsableByteArray data, int length) {
            frame.parsePalette(data, length);
        }

        public static void readObject(Frame frame, ParsableByteArray data, int length) {
            frame.parseObject(data, length);
        }

        public static void readPresentation(Frame frame, ParsableByteArray data, int length) {
            frame.parsePresentation(data, length);
        }

        public Cue buildCue() {
            int next;
            int runLength;
            int color;
            // Returns null unless plane and bitmap sizes are non-zero, a palette is set, and
            // bitmapData is non-empty with its position equal to its limit, meaning every fragment
            // from parseObject has been copied in.
            if (this.planeWidth == 0 || this.planeHeight == 0 || this.bitmapWidth == 0 || this.bitmapHeight == 0 || this.bitmapData.limit() == 0 || this.bitmapData.getPosition() != this.bitmapData.limit() || !this.colorsSet) {
                return null;
            }
            // Rewinds to the start, since parseObject left the position at the end of the copied
            // bytes.
            this.bitmapData.setPosition(0);
            int pixelCount = this.bitmapWidth * this.bitmapHeight;
            int[] argbPixels = new int[pixelCount];
            int index = 0;
            // Run-length encoded bitmap: a non-zero byte is a single pixel, a zero byte starts a run.
            while (index < pixelCount) {
                int colorIndex = this.bitmapData.readUnsignedByte();
                if (colorIndex != 0) {
                    next = index + 1;
                    argbPixels[index] = this.colors[colorIndex];
                } else {
                    int switchBits = this.bitmapData.readUnsignedByte();
                    // A zero after the zero marker advances no pixels, and the loop reads on at
                    // the same index.
                    if (switchBits == 0) {
                        continue;
                    }
                    // Bit 64 picks the length form: clear gives a 6-bit length, set joins the low
                    // 6 bits with the next value, e.g. switchBits 67 followed by 10 gives (3 << 8)
                    // | 10 = 778.
                    if ((switchBits & 64) == 0) {
                        runLength = switchBits & 63;
                    } else {
                        runLength = ((switchBits & 63) << 8) | this.bitmapData.readUnsignedByte();
                    }
                    // Bit 128 picks the color: clear uses colors[0], set reads a palette index.
                    if ((switchBits & 128) == 0) {
                        color = this.colors[0];
                    } else {
                        color = this.colors[this.bitmapData.readUnsignedByte()];
                    }
                    // Clamps the run to pixelCount so an overlong run cannot write past the array.
                    next = Math.min(runLength + index, pixelCount);
                    Arrays.fill(argbPixels, index, next, color);
                }
                index = next;
            }
            // Placement and size are given as fractions of the plane, e.g. bitmapX 480 on a
            // 1920-wide plane gives 0.25.
            return new Cue.Builder().setBitmap(Bitmap.createBitmap(argbPixels, this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888)).setPosition((float) this.bitmapX / this.planeWidth).setPositionAnchor(Cue.ANCHOR_TYPE_START).setLine((float) this.bitmapY / this.planeHeight, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_START).setSize((float) this.bitmapWidth / this.planeWidth).setBitmapHeight((float) this.bitmapHeight / this.planeHeight).build();
        }

        public void reset() {
            this.planeWidth = 0;
            this.planeHeight = 0;
            this.bitmapX = 0;
            this.bitmapY = 0;
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            this.bitmapData.reset(0);
            // colors itself is kept, but clearing colorsSet forces a new palette before the next
            // cue.
            this.colorsSet = false;
        }

        public final void parseObject(ParsableByteArray data, int length) {
            int totalLength;
            // Needs 4 bytes: three passed over by skipBytes(3) and one flag value.
            if (length < 4) {
                return;
            }
            data.skipBytes(3);
            int remaining = length - 4;
            // Flag bit 128 marks the first fragment, which carries total length and bitmap size;
            // later fragments only append.
            if ((data.readUnsignedByte() & 128) != 0) {
                // The first fragment's header takes 7 more bytes, hence length - 11; 4 of
                // totalLength are width and height, leaving totalLength - 4 bitmap bytes.
                if (remaining < 7 || (totalLength = data.readUnsignedInt24()) < 4) {
                    return;
                }
                this.bitmapWidth = data.readUnsignedShort();
                this.bitmapHeight = data.readUnsignedShort();
                this.bitmapData.reset(totalLength - 4);
                remaining = length - 11;
            }
            int position = this.bitmapData.getPosition();
            int limit = this.bitmapData.limit();
            if (position >= limit || remaining <= 0) {
                return;
            }
            // Copies no more than the section holds or the bitmap has room for, e.g. 89 remaining
            // with 50 slots left copies 50.
            int count = Math.min(remaining, limit - position);
            data.readBytes(this.bitmapData.getData(), position, count);
            // Advancing the position lets the next fragment append and lets buildCue check
            // completeness.
            this.bitmapData.setPosition(position + count);
        }

        public final void parsePresentation(ParsableByteArray data, int length) {
            // Shorter sections are ignored, keeping the previous geometry.
            if (length < 19) {
                return;
            }
            this.planeWidth = data.readUnsignedShort();
            this.planeHeight = data.readUnsignedShort();
            data.skipBytes(11);
            this.bitmapX = data.readUnsignedShort();
            this.bitmapY = data.readUnsignedShort();
        }

        public final void parsePalette(ParsableByteArray data, int length) {
            // Accepts 2 header bytes plus whole 5-byte entries, e.g. length 12 gives 2 entries.
            if (length % 5 != 2) {
                return;
            }
            data.skipBytes(2);
            // Clears old colors so indexes missing from this palette become 0, fully transparent.
            Arrays.fill(this.colors, 0);
            int entryCount = length / 5;
            for (int entry = 0; entry < entryCount; entry++) {
                int index = data.readUnsignedByte();
                int y = data.readUnsignedByte();
                int cr = data.readUnsignedByte();
                int cb = data.readUnsignedByte();
                int alpha = data.readUnsignedByte();
                double luma = y;
                // Chroma is centered at 128: Y, Cr and Cb all 128 give 128 in every channel, a mid
                // gray; each channel goes through Util.constrainValue with bounds 0 and 255, with alpha
                // in the top byte.
                double crOffset = cr - 128;
                double cbOffset = cb - 128;
                // YCrCb palette entry converted to ARGB
                this.colors[index] = (alpha << 24) | (Util.constrainValue((int) ((1.402d * crOffset) + luma), 0, 255) << 16) | (Util.constrainValue((int) ((luma - (0.34414d * cbOffset)) - (crOffset * 0.71414d)), 0, 255) << 8) | Util.constrainValue((int) (luma + (cbOffset * 1.772d)), 0, 255);
            }
            this.colorsSet = true;
        }
    }

    /**
     * Reads a section type and length, dispatches it, then always moves data to the section's end,
     * so a parser that reads less or returns early causes no misalignment.
     */
    public static Cue readNextSection(ParsableByteArray data, Frame frame) {
        Cue cue = null;
        int limit = data.limit();
        int sectionType = data.readUnsignedByte();
        int sectionLength = data.readUnsignedShort();
        int nextSectionPosition = data.getPosition() + sectionLength;
        // A section claiming more bytes than remain moves data to its limit and yields no cue.
        if (nextSectionPosition > limit) {
            data.setPosition(limit);
            return null;
        }
        if (sectionType != 128) {
            switch (sectionType) {
                case 20:
                    Frame.readPalette(frame, data, sectionLength);
                    break;
                case 21:
                    Frame.readObject(frame, data, sectionLength);
                    break;
                case 22:
                    Frame.readPresentation(frame, data, sectionLength);
                    break;
            }
        } else {
            // Resets even when buildCue returns null, so an incomplete image never leaks into the
            // next.
            cue = frame.buildCue();
            frame.reset();
        }
        data.setPosition(nextSectionPosition);
        return cue;
    }

    public final void maybeInflateData(ParsableByteArray data) {
        // Data starting with 0x78 is zlib-compressed.
        if (data.bytesLeft() <= 0 || data.peekUnsignedByte() != 120) {
            return;
        }
        if (this.inflater == null) {
            this.inflater = new Inflater();
        }
        // Only when Util.inflate returns true does buffer take the inflated contents; otherwise the
        // original bytes are parsed.
        if (Util.inflate(data, this.inflatedBuffer, this.inflater)) {
            data.reset(this.inflatedBuffer.getData(), this.inflatedBuffer.limit());
        }
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }

    @Override
    public void parse(byte[] data, int offset, int length, SubtitleParser.OutputOptions outputOptions,
            Consumer<CuesWithTiming> output) {
        // The limit is offset + length and the position offset, so parsing covers exactly the
        // given slice.
        this.buffer.reset(data, length + offset);
        this.buffer.setPosition(offset);
        maybeInflateData(this.buffer);
        this.frame.reset();
        ArrayList cues = new ArrayList<>();
        // Sections are read while bytesLeft() reports at least 3; cues are kept in the order their
        // type-128 sections appear.
        while (this.buffer.bytesLeft() >= 3) {
            Cue cue = readNextSection(this.buffer, this.frame);
            if (cue != null) {
                cues.add(cue);
            }
        }
        output.accept(new CuesWithTiming(cues, C.TIME_UNSET, C.TIME_UNSET));
    }
}
