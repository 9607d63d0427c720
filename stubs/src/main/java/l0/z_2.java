/*
 * Stand-in for Media3's ParsableByteArray; each member hands on to media3-common's class.
 */
package l0;

import androidx.media3.common.util.ParsableByteArray;

public class z_2 {
  public final ParsableByteArray array = new ParsableByteArray();

  /** Bytes left to read. */
  public int a() {
    return array.bytesLeft();
  }

  public byte[] e() {
    return array.getData();
  }

  public int f() {
    return array.getPosition();
  }

  public int g() {
    return array.limit();
  }

  public int j() {
    return array.peekUnsignedByte();
  }

  public void l(byte[] buffer, int offset, int length) {
    array.readBytes(buffer, offset, length);
  }

  /** Resets to a zeroed array of at least limit bytes, with that limit. */
  public void P(int limit) {
    array.reset(limit);
  }

  public void R(byte[] data, int limit) {
    array.reset(data, limit);
  }

  public void T(int position) {
    array.setPosition(position);
  }

  public void U(int count) {
    array.skipBytes(count);
  }

  public int G() {
    return array.readUnsignedByte();
  }

  public int J() {
    return array.readUnsignedInt24();
  }

  public int M() {
    return array.readUnsignedShort();
  }
}
