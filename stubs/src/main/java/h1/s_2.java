/*
 * Stand-in for Media3's SubtitleParser: c parses a slice of data into cues for the output, d gives
 * the cue replacement behaviour.
 */
package h1;

import l0.g_2;

public interface s_2 {
  void c(byte[] data, int offset, int length, b_2 outputOptions, g_2 output);

  int d();

  /** Output options of a parse; the project's parser reads none. */
  final class b_2 {}
}
