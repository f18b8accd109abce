//----------------------------------------------------------------------------------------------
//	SHARED ENUMS AND STATIC HELPERS (the base of libGui and lib3D)
//----------------------------------------------------------------------------------------------
public class libVars
{
  public enum ALIGN { None, TopLeft, TopCenter, TopRight, CenterLeft, Center, CenterRight, BottomLeft, BottomCenter, BottomRight }

  public enum EVENT { POINTER_PRESSED, POINTER_RELEASED, POINTER_CLICKED, POINTER_DOUBLE_CLICKED, POINTER_DRAGGED, POINTER_MOVED,
                      POINTER_WHEEL, POINTER_ENTERED, POINTER_EXITED, KEY_PRESSED, KEY_RELEASED, ITEM_SHOWN, ITEM_HIDDEN }

  public enum ACTION { POINTER_CLICKED, KEY_PRESSED, VALUE_CHANGED }

  public enum LAYOUT { Alignment, Column, Row, Grid }

  public enum LISTITEM_TYPE { Selectable, Separator, Title }

  public enum LINK_STYLE { None, Outline }

  public enum ARROW_STYLE { Linear, Linear45deg }

  public enum ARROW_HEAD { Triangle, Architectural }

  public enum VIEW { Persp, Axon, Plan, Left, Right, Front, Rear }

  public enum RENDER_MODE { Shadow, Silhouette, Surface, DraftOutline, Transparent, Sketch, Outline }

  public enum RENDER_COLOR { None, Default }

  public enum HOTSPOT_STATUS { Normal, Hover, Pressed, Moving, Moved }

  public enum GEOM_FILTER { Facets, Edges, Vertices }

  public enum LOCATION_ANGLE_TYPE { Latitude, Longitude }

  public enum PixelDensity
  {
    /**
     * The index is the declaration position, so reordering the constants changes every index.
     */
    DENSITY_LOW, DENSITY_MEDIUM, DENSITY_HIGH, DENSITY_XHIGH, DENSITY_XXHIGH;

    public int toIndex() { return ordinal(); }
  }

  /**
   * The look of an arrow pointer: style, head size, offset from its target and gap.
   */
  public static class ArrowPointerStyle
  {
    public ARROW_STYLE Style = ARROW_STYLE.Linear;
    /**
     * Plain public fields; each setter returns this so calls can chain.
     */
    public int Size = 8, Offset = 0, Gap = 0;

    public ArrowPointerStyle() { }

    public ArrowPointerStyle setStyle(ARROW_STYLE style) { Style = style; return this; }
    public ArrowPointerStyle setSize(int size) { Size = size; return this; }
    public ArrowPointerStyle setOffset(int offset) { Offset = offset; return this; }
    public ArrowPointerStyle setGap(int gap) { Gap = gap; return this; }
  }

  //--------------------------------------------------------------------------------------------
  //  STATIC HELPERS
  //--------------------------------------------------------------------------------------------

  public static int snapTo(int value, int step)
  {
    // Rounds to the nearest multiple of step, with halves rounding up, and step 0 returns the
    // value unchanged. E.g. 7 and step 5: 1.4 gives 1, so the result is 5; 8 gives 1.6, rounded to
    // 2, so the result is 10; -12 gives -2.4, so the result is -10.
    return (step == 0) ? value : Math.round((float)value / step) * step;
  }

  public static float snapTo(float value, float step)
  {
    // Math.round(float) returns an int, so value / step beyond the int range saturates before the
    // multiply.
    return (step == 0) ? value : Math.round(value / step) * step;
  }

  public static float wrapAngleAtPI(float angle)
  {
    float twoPI = (float)(2.0 * Math.PI);
    // % keeps the sign of angle, giving (-2π, 2π), and one shift then lands in [-π, π]; e.g. 4 rad
    // becomes 4 - 6.283 = -2.283.
    angle %= twoPI;
    if (angle > twoPI / 2) angle -= twoPI;
    else if (angle < -twoPI / 2) angle += twoPI;
    return angle;
  }

  public static int interpolateColor(int c1, int c2, float t)
  {
    int result = 0;
    // Blends each 8-bit channel, alpha included, separately at shifts 0, 8, 16 and 24; t 0 gives
    // c1 and t 1 gives c2. Channels 0x00 and 0xff at t 0.5 give 127.5, which rounds to 0x80. The &
    // 0xff keeps a t outside 0..1 from spilling into the next channel.
    for (int shift = 0; shift < 32; shift += 8) {
      int a = (c1 >>> shift) & 0xff, b = (c2 >>> shift) & 0xff;
      result |= (Math.round(a + (b - a) * t) & 0xff) << shift;
    }
    return result;
  }

  public static int transparentColor(int argb, int alpha)
  {
    // Keeps the RGB bits and replaces alpha with the low 8 bits of alpha; e.g. 0xFF336699 with 128
    // gives 0x80336699.
    return (argb & 0x00ffffff) | ((alpha & 0xff) << 24);
  }

  public static boolean veryClose(float a, float b, float tolerance)
  {
    // The bound is inclusive, and NaN on either side gives false.
    return Math.abs(a - b) <= tolerance;
  }

  public static boolean veryClose(float a, float b)
  {
    return veryClose(a, b, 1.0e-5f);
  }

  public static float interpolate(float a, float b, float t)
  {
    return a + (b - a) * t;
  }

  public static double degreesToRadians(double degrees)
  {
    return degrees * Math.PI / 180.0;
  }
}
