/*
 * Builds PGS subtitle streams byte by byte and checks what PgsDecoder makes of them: placement,
 * palette colours, run-length pixels, rejection of broken input, and compressed input. Each test
 * chains section() and object() calls onto the shared out stream, usually in the order
 * presentation (22), palette (20), object (21) and end (128). decode() then hands the bytes to a
 * new decoder and collects its cues, and pixels() reads a cue's bitmap back as ARGB ints in row
 * order.
 */
package subtitle;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgsDecoderTest {
  static final int[] PRESENTATION = {1, 144, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 50};
  /**
   * Two leading bytes, then five-byte entries of index, three colour bytes and alpha; entry 1
   * (128,128,128) gives GREY, and entry 2 (all 0) gives GREEN with red and blue clamped at 0.
   */
  static final int[] PALETTE = {0, 0, 1, 128, 128, 128, 255, 2, 0, 0, 0, 255};
  static final int GREY = 0xFF808080, GREEN = 0xFF008700, CLEAR = 0;

  final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * Type byte, payload length as two big-endian bytes, then each int's low byte; returning this
   * lets sections chain.
   */
  PgsDecoderTest section(int type, int... payload) {
    out.write(type);
    out.write(payload.length >> 8);
    out.write(payload.length);
    Arrays.stream(payload).forEach(out::write);
    return this;
  }

  /** A width x height object whose run-length data is split after split bytes, then the end section. */
  PgsDecoderTest object(int width, int height, int split, int... rle) {
    // Object id 1, version 0, flag 0x80 for the first fragment, a three-byte data length of
    // rle.length + 4 counting width and height, then width and height; each of these values is
    // written as one byte, so they must stay below 256.
    int[] first = {0, 1, 0, 0x80, 0, 0, rle.length + 4, 0, width, 0, height};
    section(21, concat(first, Arrays.copyOf(rle, split)));
    // Flag 0x40 marks the fragment holding the rest of rle; because split can cut a run between
    // its bytes, the decoder must join the fragments first.
    return section(21, concat(new int[] {0, 1, 0, 0x40}, Arrays.copyOfRange(rle, split, rle.length)));
  }

  static int[] concat(int[] a, int[] b) {
    int[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  static List<Cue> decode(byte[] data) {
    List<Cue> cues = new ArrayList<>();
    new PgsDecoder().parse(data, 0, data.length, null, timed -> cues.addAll(timed.cues));
    return cues;
  }

  static int[] pixels(Cue cue) {
    int[] pixels = new int[cue.bitmap.getWidth() * cue.bitmap.getHeight()];
    cue.bitmap.getPixels(pixels, 0, cue.bitmap.getWidth(), 0, 0, cue.bitmap.getWidth(), cue.bitmap.getHeight());
    return pixels;
  }

  @Test
  public void decodesDisplaySetIntoPlacedImageCue() {
    // The rle gives colour 1, colour 2, a run of 2 in colour 1, then 0 0 adding nothing and a run
    // of 4 in colour 0, which fills 4 x 2; size is 4/400 = 0.01 and bitmapHeight 2/200.
    section(22, PRESENTATION).section(20, PALETTE).object(4, 2, 3, 1, 2, 0, 0x82, 1, 0, 0, 0, 4).section(128);
    Cue cue = decode(out.toByteArray()).get(0);
    assertEquals(0.25f, cue.position, 0);
    assertEquals(0.25f, cue.line, 0);
    assertEquals(0.01f, cue.size, 1e-6);
    assertEquals(0.01f, cue.bitmapHeight, 1e-6);
    assertEquals(Arrays.toString(new int[] {GREY, GREEN, GREY, GREY, CLEAR, CLEAR, CLEAR, CLEAR}),
        Arrays.toString(pixels(cue)));
  }

  @Test
  public void paletteConvertsYCrCbAndClamps() {
    PgsDecoder.Frame frame = new PgsDecoder.Frame();
    ParsableByteArray data = new ParsableByteArray();
    byte[] entries = {0, 0, 1, (byte) 255, (byte) 255, (byte) 255, 127, 2, 0, 0, 0, 0};
    data.reset(entries, entries.length);
    frame.parsePalette(data, entries.length);
    // Y, Cr and Cb of 255 with alpha 127 give 0x7FFF78FF: red and blue are clamped at 0xFF and
    // green lands at 0x78; entry 2's alpha of 0 keeps its colour bits.
    assertEquals(0x7FFF78FF, frame.colors[1]);
    assertEquals(0x00008700, frame.colors[2]);
  }

  @Test
  public void runLengthFormsFillPixels() {
    // single pixel; short run in colour 0; long run (2 pixels) in palette colour 2; run clamped at the end
    section(22, PRESENTATION).section(20, PALETTE)
        .object(6, 1, 2, 1, 0, 1, 0, 0xC0, 2, 2, 0, 0x83, 1).section(128);
    // In a run's second byte, bit 0x80 means a colour byte follows and bit 0x40 means a second
    // length byte follows; the final run of 3 is cut to the 2 pixels left.
    assertEquals(Arrays.toString(new int[] {GREY, CLEAR, GREEN, GREEN, GREY, GREY}),
        Arrays.toString(pixels(decode(out.toByteArray()).get(0))));
  }

  @Test
  public void incompleteInputGivesNoCue() {
    int[] rle = {0, 0x88, 1};
    // This declares 7 bytes of object data but sends only a first fragment holding one rle byte.
    byte[] missingFragment = section(22, PRESENTATION).section(20, PALETTE)
        .section(21, 0, 1, 0, 0x80, 0, 0, rle.length + 4, 0, 8, 0, 1, 0).section(128).out.toByteArray();
    assertEquals(0, decode(missingFragment).size());
    out.reset();
    // With 11 bytes, 9 remain after the two leading ones, which is not a whole number of five-byte
    // entries.
    byte[] badPalette = section(22, PRESENTATION).section(20, Arrays.copyOf(PALETTE, 11))
        .object(8, 1, 1, rle).section(128).out.toByteArray();
    assertEquals(0, decode(badPalette).size());
    out.reset();
    section(22, PRESENTATION).section(20, PALETTE).object(8, 1, 1, rle);
    // The end section claims 9 payload bytes but none follow, and the valid display set before it
    // then yields no cue either.
    byte[] overlong = concat(out.toByteArray(), new byte[] {(byte) 128, 0, 9});
    assertEquals(0, decode(overlong).size());
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  @Test
  public void compressedInputGivesSameCue() {
    byte[] plain = section(22, PRESENTATION).section(20, PALETTE).object(4, 1, 2, 0, 0x84, 2).section(128).out.toByteArray();
    Deflater deflater = new Deflater();
    deflater.setInput(plain);
    deflater.finish();
    byte[] buffer = new byte[512];
    byte[] compressed = Arrays.copyOf(buffer, deflater.deflate(buffer));
    // 0x78 opens a zlib header, which confirms that the input really is compressed before the two
    // decodes are compared.
    assertEquals(0x78, compressed[0]);
    assertEquals(Arrays.toString(pixels(decode(plain).get(0))), Arrays.toString(pixels(decode(compressed).get(0))));
    assertEquals(GREEN, pixels(decode(compressed).get(0))[3]);
  }
}
