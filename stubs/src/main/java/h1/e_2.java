/*
 * Stand-in for Media3's CuesWithTiming: a list of cues with a start time and a duration.
 */
package h1;

import java.util.List;

public final class e_2 {
  public final List cues;
  public final long startTimeUs;
  public final long durationUs;

  public e_2(List cues, long startTimeUs, long durationUs) {
    this.cues = cues;
    this.startTimeUs = startTimeUs;
    this.durationUs = durationUs;
  }
}
