/*
 * Does a media player's part for PgsDecoder under Robolectric: builds one PGS display set
 * (presentation, palette, an object split over two fragments, end), passes it to the decoder plain
 * and zlib-compressed, and prints the cues it gets back.
 */
package subtitle;

import android.graphics.Bitmap;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgsDecoderExample {

  static void section(ByteArrayOutputStream out, int type, int... payload) {
    out.write(type);
    out.write(payload.length >> 8);
    out.write(payload.length);
    for (int b : payload) {
      out.write(b);
    }
  }

  /** A 6x3 bitmap at (160, 90) on a 640x360 plane, in two colours over transparent. */
  static byte[] displaySet() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    section(out, 22, 640 >> 8, 640 & 255, 360 >> 8, 360 & 255, 0x10, 0, 0, 0, 0x80, 0, 0, 1, 1, 0, 0,
        0, 160, 0, 90);
    // Palette: entry 1 white (Y 235), entry 2 red (Y 82, Cr 240, Cb 90).
    section(out, 20, 0, 0, 1, 235, 128, 128, 255, 2, 82, 240, 90, 255);
    // Rows: 6 white | 2 transparent, 2 red, 2 white | 1 red, then 5 red; 00 00 ends each row.
    int[] rle = {0, 0x86, 1, 0, 0, 0, 2, 0, 0x82, 2, 1, 1, 0, 0, 2, 0, 0x85, 2, 0, 0};
    int split = 8;
    int[] first = new int[11 + split];
    int[] header = {0, 1, 0, 0x80, 0, 0, rle.length + 4, 0, 6, 0, 3};
    System.arraycopy(header, 0, first, 0, 11);
    System.arraycopy(rle, 0, first, 11, split);
    section(out, 21, first);
    int[] second = new int[4 + rle.length - split];
    second[3] = 0x40;
    System.arraycopy(rle, split, second, 4, rle.length - split);
    section(out, 21, second);
    section(out, 128);
    return out.toByteArray();
  }

  static void decode(String label, byte[] data) {
    new PgsDecoder().parse(data, 0, data.length, SubtitleParser.OutputOptions.allCues(), timed -> {
      System.out.println(label + " (" + data.length + " bytes): " + timed.cues.size() + " cue(s)");
      Cue cue = timed.cues.get(0);
      Bitmap bitmap = cue.bitmap;
      System.out.println("  position " + cue.position + ", line " + cue.line + ", size " + cue.size
          + ", bitmap height " + cue.bitmapHeight + ", bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
      System.out.println("  pixels (0,0) #" + Integer.toHexString(bitmap.getPixel(0, 0))
          + ", (0,1) #" + Integer.toHexString(bitmap.getPixel(0, 1))
          + ", (2,1) #" + Integer.toHexString(bitmap.getPixel(2, 1))
          + ", (5,2) #" + Integer.toHexString(bitmap.getPixel(5, 2)));
    });
  }

  @Test
  public void run() {
    byte[] plain = displaySet();
    decode("plain", plain);

    Deflater deflater = new Deflater();
    deflater.setInput(plain);
    deflater.finish();
    byte[] buffer = new byte[1024];
    byte[] compressed = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
    decode("zlib", compressed);
  }
}
