/*
 * Stand-in for Media3's Util: p is constrainValue, v0 inflates zlib input into output; both hand
 * on to media3-common.
 */
package l0;

import androidx.media3.common.util.Util;

import java.util.zip.Inflater;

public class K_2 {
  public static int p(int value, int min, int max) {
    return Util.constrainValue(value, min, max);
  }

  public static boolean v0(z_2 input, z_2 output, Inflater inflater) {
    return Util.inflate(input.array, output.array, inflater);
  }
}
