/*
 * Stand-in for Media3's Cue and its Builder: a bitmap cue with its position, line, anchors, size
 * and bitmap height, as fractions of the viewport.
 */
package k0;

import android.graphics.Bitmap;

public final class a_2 {
  public final Bitmap bitmap;
  public final float position;
  public final int positionAnchor;
  public final float line;
  public final int lineType;
  public final int lineAnchor;
  public final float size;
  public final float bitmapHeight;

  public a_2(b_2 builder) {
    this.bitmap = builder.bitmap;
    this.position = builder.position;
    this.positionAnchor = builder.positionAnchor;
    this.line = builder.line;
    this.lineType = builder.lineType;
    this.lineAnchor = builder.lineAnchor;
    this.size = builder.size;
    this.bitmapHeight = builder.bitmapHeight;
  }

  /** Builds a cue: f bitmap, k position, l position anchor, h line, i line anchor, n size, g bitmap height. */
  public static final class b_2 {
    public Bitmap bitmap;
    public float position;
    public int positionAnchor;
    public float line;
    public int lineType;
    public int lineAnchor;
    public float size;
    public float bitmapHeight;

    public b_2 f(Bitmap bitmap) {
      this.bitmap = bitmap;
      return this;
    }

    public b_2 k(float position) {
      this.position = position;
      return this;
    }

    public b_2 l(int positionAnchor) {
      this.positionAnchor = positionAnchor;
      return this;
    }

    public b_2 h(float line, int lineType) {
      this.line = line;
      this.lineType = lineType;
      return this;
    }

    public b_2 i(int lineAnchor) {
      this.lineAnchor = lineAnchor;
      return this;
    }

    public b_2 n(float size) {
      this.size = size;
      return this;
    }

    public b_2 g(float bitmapHeight) {
      this.bitmapHeight = bitmapHeight;
      return this;
    }

    public a_2 a() {
      return new a_2(this);
    }
  }
}
