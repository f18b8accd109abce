/*
 * Builds and runs a widget interface on a Processing sketch. libGui registers itself with the
 * PApplet for pre, mouse and key callbacks and keeps a tree of widgets rooted at a canvas-sized
 * GWorkspace; drawing happens only when a redraw counter, an animation, a help overlay or a
 * pending tooltip asks for frames. Each input event is copied into the shared ActiveEvent and
 * routed in a fixed order through help overlays, pointer capture, the modal dialog, the calculator
 * and open popups before it reaches widgets, shortcuts or the optional lib3D model. Widgets read
 * ActiveEvent instead of taking event arguments, and focus, capture and hover live on the outer
 * object, so every inner class shares that state. setSize belongs in the sketch's settings()
 * before the constructor runs, and drawIfRequired must be called from draw() once per frame.
 */
import static processing.core.PConstants.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

//----------------------------------------------------------------------------------------------
//	GUI: WORKSPACE, EVENTS, WIDGETS AND HELP
//----------------------------------------------------------------------------------------------
public class libGui extends libVars
{
  /**
   * Remembered by setSize and by every constructor so the no-argument constructor can find the
   * sketch; the most recently constructed libGui wins.
   */
  private static PApplet s_pApplet = null;
  /**
   * Renderer handed to size(); also the answer usingOpenGL falls back to when no applet is
   * attached.
   */
  private static final String RENDERER = P3D;
  /**
   * Chosen in setSize from the large_buttons preference and copied into each instance by the
   * constructor, so setSize has to run first for a high density to take effect.
   */
  private static PixelDensity s_eDensity = PixelDensity.DENSITY_MEDIUM;

  protected PApplet m_pApplet = null;
  /**
   * The canvas every widget draws on: the canvas passed to the constructor, or the applet's own g
   * when none was given.
   */
  protected PGraphics m_pGraphics = null;
  /**
   * Optional 3D model: when set it draws the frame behind the widgets and receives the pointer
   * events that no widget takes.
   */
  protected lib3D m_pModel3D = null;
  protected GSystemEventListener m_pSystemListener = null;
  protected PixelDensity m_eDensity = PixelDensity.DENSITY_MEDIUM;
  /**
   * When true under an OpenGL renderer, line drawing and widget borders are shifted by half a
   * pixel (beginLineDrawing, drawBackground).
   */
  protected boolean m_bLineDrawingOffset = false;

  /**
   * The single event record widgets read while an event is dispatched; every mouse or key event
   * overwrites it, so its pointer fields keep the last pointer position during key dispatch too.
   */
  public GActiveEvent ActiveEvent = new GActiveEvent();
  public GLookAndFeel LookAndFeel = new GLookAndFeel();
  public GColorScheme DefaultColorScheme = new GColorScheme();
  public GFont TextFontNormal = null;
  public GFont TextFontBold = null;
  public GFont TextFontSmall = null;
  public GWorkspace ActiveWorkspace = null;

  /**
   * Frames still to draw. It starts at 1 so the first drawIfRequired call draws; redraw raises it
   * and each drawn frame lowers it by one.
   */
  protected int m_iRedrawCounter = 1;
  /**
   * Canvas size last seen by drawIfRequired; the -1 start values force a handleResize on the first
   * frame.
   */
  protected int m_iLastWidth = -1, m_iLastHeight = -1;
  /**
   * Focus receives keys first, Captured receives the drags and the release after it took a press,
   * and Hover is the widget under the pointer, used for tooltips and synthetic exit events.
   */
  protected GBaseWidget<?> m_pFocus = null, m_pCaptured = null, m_pHover = null;
  /**
   * True while a press went to the 3D model, so the drags, release and click of that gesture go
   * there as well.
   */
  protected boolean m_bModelCaptured = false;
  /**
   * Kept in registration order; fireShortcuts tries them in that order and the first handled one
   * wins.
   */
  protected List<GShortcut> m_aShortcuts = new ArrayList<GShortcut>();

  //--------------------------------------------------------------------------------------------
  //  CONSTRUCTION AND SIZE
  //--------------------------------------------------------------------------------------------

  public libGui(PApplet parent, PGraphics canvas)
  {
    m_pApplet = parent;
    // A null canvas falls back to the applet's main graphics.
    m_pGraphics = (canvas != null) ? canvas : parent.g;
    // Remembers the sketch so later no-argument constructions reuse it.
    s_pApplet = parent;
    // The density must be set before the fonts are made, because loadAppropriateFontSizes scales
    // every size by it.
    m_eDensity = s_eDensity;
    // Default faces at the density's sizes; the application may call this again with its own faces
    // later.
    loadAppropriateFontSizes(null, null, null, null);
    ActiveWorkspace = new GWorkspace();
    // The workspace starts at the window size; drawIfRequired calls handleResize whenever the
    // canvas size changes afterwards.
    ActiveWorkspace.setExtents(0, 0, parent.width, parent.height);
    // Processing calls these public methods by name: mouseEvent and keyEvent for input, pre before
    // each draw() to deliver due delayed events.
    parent.registerMethod("mouseEvent", this);
    parent.registerMethod("keyEvent", this);
    parent.registerMethod("pre", this);
    // Any exception from the surface calls is swallowed, so a surface that cannot be resized or
    // retitled leaves construction intact.
    try
    {
      parent.getSurface().setResizable(true);
      if (libSys.getAppTitle().length() > 0)
        parent.getSurface().setTitle(libSys.getAppTitle());
    }
    catch (Exception e)
    {
    }
  }

  public libGui()
  {
    // Reuses the sketch remembered by setSize or an earlier constructor; only without one is a
    // bare PApplet created.
    this(s_pApplet != null ? s_pApplet : new PApplet(), s_pApplet != null ? s_pApplet.g : null);
  }

  /** Called from settings(): sizes the window to the display with the 3D renderer. */
  public static void setSize(PApplet app)
  {
    s_pApplet = app;
    int large = 0;
    // The preference is read only when the preference store opens; otherwise the medium density is
    // used.
    if (libSys.UserPrefs.open())
      large = libSys.UserPrefs.getInt("large_buttons", 0);
    // Displays reported smaller than 640x480 are treated as that size, so the computed window
    // never falls below the minimum.
    int dw = Math.max(640, app.displayWidth), dh = Math.max(480, app.displayHeight);
    s_eDensity = (large == 1) ? PixelDensity.DENSITY_HIGH : PixelDensity.DENSITY_MEDIUM;
    // Width is 80% of the display but at least 1024, capped at the display width minus 80.
    // Example: 1920 gives min(1840, max(1024, 1536)) = 1536; 1280 gives min(1200, 1024) = 1024.
    int w = Math.min(dw - 80, Math.max(1024, (int)(dw * 0.8f)));
    // Height follows the same rule with a floor of 700 and a margin of 120: a 1080 display gives
    // min(960, max(700, 864)) = 864.
    int h = Math.min(dh - 120, Math.max(700, (int)(dh * 0.8f)));
    // Clearing the low bit makes the size even (1537 becomes 1536); the 640x480 floor is applied
    // again afterwards.
    w = Math.max(640, w & ~1);
    h = Math.max(480, h & ~1);
    // size() is only allowed inside settings(), which is why this method is static and runs before
    // any libGui exists.
    app.size(w, h, RENDERER);
    // Four-sample antialiasing for the whole sketch.
    app.smooth(4);
  }

  public PGraphics getGraphicsCanvas() { return m_pGraphics; }

  public void setModel3D(lib3D model)
  {
    // The redraw makes the next frame draw the model behind the widgets.
    m_pModel3D = model;
    refreshDisplay();
  }

  public void setSystemEventListener(GSystemEventListener listener) { m_pSystemListener = listener; }

  public GColorScheme getDefaultColors() { return DefaultColorScheme; }

  public PixelDensity getPixelDensity() { return m_eDensity; }

  public boolean isAndroidMode() { return false; }

  public boolean usingOpenGL()
  {
    // Processing's P3D and P2D are both OpenGL renderers; the answer decides the half-pixel
    // offset, the depth-test hint, canvas flushes and key-code translation.
    String r = (m_pApplet != null) ? m_pApplet.sketchRenderer() : RENDERER;
    return P3D.equals(r) || P2D.equals(r);
  }

  public boolean usingLargeHiResDisplay()
  {
    // True at XHIGH density or above, or on any display taller than 1600 px whatever the density.
    return m_eDensity.toIndex() >= PixelDensity.DENSITY_XHIGH.toIndex() || getDisplayHeight() > 1600;
  }

  public int getDisplayHeight() { return (m_pApplet != null) ? m_pApplet.displayHeight : 0; }

  protected float getDensityScale()
  {
    // Multiplier for every size derived from density; MEDIUM and any value not listed map to 1.
    switch (m_eDensity)
    {
      case DENSITY_LOW: return 0.75f;
      case DENSITY_HIGH: return 1.5f;
      case DENSITY_XHIGH: return 2.0f;
      case DENSITY_XXHIGH: return 3.0f;
      default: return 1.0f;
    }
  }

  /**
   * Base size of buttons, rows and tabs: 30 px at MEDIUM, 45 at HIGH.
   */
  public int getAppropriateItemSize() { return Math.round(30 * getDensityScale()); }

  /**
   * 5 px at MEDIUM and 8 at HIGH (7.5 rounds up); used for gaps, paddings and shape heights.
   */
  public int getAppropriatePointSize() { return Math.round(5 * getDensityScale()); }

  /**
   * Pointer movement before a press counts as a drag: 4 px at MEDIUM, 6 at HIGH.
   */
  public int getAppropriateDragThreshold() { return Math.round(4 * getDensityScale()); }

  public void setLineDrawingOffset(boolean on)
  {
    m_bLineDrawingOffset = on;
    // Redraws so borders move to or from the half-pixel position at once.
    refreshDisplay();
  }

  /** Loads PREFIX + item size + EXT from data/, or a blank image of that size when missing. */
  public PImage loadAppropriateImageSize(String prefix, String ext)
  {
    // The density-matched size is tried first, then a fixed list of common sizes in order, so the
    // first file that exists wins even when its size differs. Example: prefix "btn", ext ".png"
    // and size 45 try btn45.png, btn24.png, btn30.png and so on.
    int size = getAppropriateItemSize();
    int[] sizes = { size, 24, 30, 32, 36, 40, 45, 48, 60, 64, 72, 90, 96 };
    for (int s : sizes)
    {
      PImage img = tryLoadImage(prefix + s + ext);
      if (img != null)
        return img;
    }
    // Last file candidate: the name with no size at all.
    PImage img = tryLoadImage(prefix + ext);
    if (img != null)
      return img;
    // Callers never receive null; a transparent square of the item size stands in.
    return blankImage(size, size);
  }

  protected PImage tryLoadImage(String name)
  {
    // Without a sketch there is no loader, so every lookup reports not found.
    if (m_pApplet == null)
      return null;
    try
    {
      // The input stream only tests whether the file exists in the sketch's data paths.
      java.io.InputStream in = m_pApplet.createInput(name);
      if (in == null)
        in = libGui.class.getResourceAsStream("/data/" + name);
      if (in == null)
        return null;
      // The probe stream is closed before the real load opens the file again.
      in.close();
      PImage img = m_pApplet.loadImage(name);
      if (img == null)
      {
        java.net.URL url = libGui.class.getResource("/data/" + name);
        if (url != null)
          img = m_pApplet.loadImage(url.toString());
      }
      // An image of zero width counts as a failure, so callers fall through to their next
      // candidate.
      return (img != null && img.width > 0) ? img : null;
    }
    catch (Exception e)
    {
      // Any I/O or decoding exception is reported as not found.
      return null;
    }
  }

  /** fill() that keeps a fully transparent colour transparent (Processing reads 0x00000000..0x000000ff as grey). */
  protected static void fillColor(PGraphics c, int argb)
  {
    // The top byte is alpha: 0x00ff0000 gives noFill, 0x80ff0000 fills a half-transparent red.
    if ((argb >>> 24) == 0)
      c.noFill();
    else
      c.fill(argb);
  }

  protected PImage blankImage(int w, int h)
  {
    // Sizes are clamped to at least 1 px; without a sketch a detached PImage is built.
    PImage img = (m_pApplet != null) ? m_pApplet.createImage(Math.max(1, w), Math.max(1, h), ARGB) : new PImage(Math.max(1, w), Math.max(1, h), ARGB);
    img.loadPixels();
    // Every pixel becomes 0, fully transparent in ARGB, so isBlankGlyph reports the image as
    // blank.
    java.util.Arrays.fill(img.pixels, 0);
    img.updatePixels();
    return img;
  }

  /** Creates the UI fonts at the density's sizes with createFont: normal, bold and the small annotation font (small; smallAlt names the same face). */
  public void loadAppropriateFontSizes(String normal, String bold, String small, String smallAlt)
  {
    // Normal and bold are 12 pt times the density scale and small is 11: at HIGH that gives 18 and
    // 17 (16.5 rounds up).
    float s = getDensityScale();
    TextFontNormal = new GFont(faceOf(normal, "SansSerif"), Math.round(12 * s));
    TextFontBold = new GFont(faceOf(bold, "SansSerif.bold"), Math.round(12 * s));
    TextFontSmall = new GFont(faceOf(small, "SansSerif"), Math.round(11 * s));
  }

  private String faceOf(String prefix, String def)
  {
    // A null or empty prefix keeps the default logical font.
    if (prefix == null || prefix.length() == 0)
      return def;
    // A trailing "-" is dropped, then a trailing "MT": "ArialMT-" becomes "ArialMT" and then
    // "Arial".
    String name = prefix.endsWith("-") ? prefix.substring(0, prefix.length() - 1) : prefix;
    if (name.endsWith("MT"))
      name = name.substring(0, name.length() - 2);
    // Installed fonts are matched case-insensitively, also with the installed name's spaces
    // removed, so "ArialBold" matches an installed "Arial Bold".
    String[] names = PFont.list();
    for (String f : names)
      if (f.equalsIgnoreCase(name) || f.replace(" ", "").equalsIgnoreCase(name))
        return f;
    // Arial's metric twins keep the captions the widths the layout was made for
    if (name.startsWith("Arial"))
    {
      // Only a bold style carries over to the substitute face: "Arial-BoldMT" becomes
      // "Arial-Bold", which contains "Bold", so each candidate is looked up with " Bold" appended.
      String style = name.contains("Bold") ? " Bold" : "";
      for (String twin : new String[] { "Liberation Sans", "Arimo", "Nimbus Sans", "Helvetica" })
        for (String f : names)
          if (f.equalsIgnoreCase(twin + style))
            return f;
    }
    // No installed match: the logical default face is used.
    return def;
  }

  //--------------------------------------------------------------------------------------------
  //  FORMATTING AND COLOUR HELPERS
  //--------------------------------------------------------------------------------------------

  /** Encodes a shortcut "c with modifier" (e.g. 17 = Ctrl) as (modifier << 16) | key code. */
  public int key(char c, int modifierKeyCode)
  {
    // Example: key('s', 17) = (17 << 16) | 'S' = 0x110053. Any value of at least 0x10000 is what
    // GShortcut.matches treats as a modifier combination.
    return (modifierKeyCode << 16) | keyCodeOf(c);
  }

  protected static int keyCodeOf(char c)
  {
    // Lowercase letters map to the uppercase key code: 'a' (97) becomes 65.
    if (c >= 'a' && c <= 'z')
      return c - 32;
    // Shifted symbols map to the unshifted key that types them, e.g. '{' to '['; every other
    // character is its own code.
    switch (c)
    {
      case '}': return ']';
      case '{': return '[';
      case ')': return '0';
      case '!': return '1';
      case '+': return '=';
      case '_': return '-';
      case '>': return '.';
      case '<': return ',';
      case '?': return '/';
      default: return c;
    }
  }

  public static String getDegMinSecString(float degrees, libVars.LOCATION_ANGLE_TYPE type)
  {
    char hemi;
    // Zero and positive angles are reported as N or E.
    if (type == LOCATION_ANGLE_TYPE.Latitude)
      hemi = (degrees < 0) ? 'S' : 'N';
    else
      hemi = (degrees < 0) ? 'W' : 'E';
    // Rounding once to whole seconds and then splitting means 59.9999 seconds carry into the
    // minute instead of printing 60. Example: 12.5 degrees is 45000 s, printed as 12°30'00".
    long total = Math.round(Math.abs(degrees) * 3600.0);
    long d = total / 3600, m = (total / 60) % 60, s = total % 60;
    return String.format("%d\u00b0%02d'%02d\" %c", d, m, s, hemi);
  }

  public int getContrastingTextColor(int background, int light, int dark)
  {
    // Luma with the 0.299/0.587/0.114 weights; below 140 of 255 counts as dark and gets the light
    // colour. Example: ColorError 0xffd03030 gives 62 + 28 + 5 = 95, so white text.
    int r = (background >> 16) & 0xff, g = (background >> 8) & 0xff, b = background & 0xff;
    float lum = 0.299f * r + 0.587f * g + 0.114f * b;
    return (lum < 140) ? light : dark;
  }

  private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  /**
   * A non-leap year, so <?date> never shows 29 Feb.
   */
  private static final int[] MONTH_DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  /** printf formats plus the tokens <?time>, <?date>, <?feet> and <?pi> (see formatValue(float,String,float)). */
  public String formatValue(float value, String format)
  {
    // The default resolution of 0.1 gives <?pi> one decimal.
    return formatValue(value, format, 0.1f);
  }

  public String formatValue(float value, String format, float snap)
  {
    // A null or empty format shows the value with one decimal.
    if (format == null || format.length() == 0)
      return String.format("%.1f", value);
    // Only the first <?token> is replaced; the text before and after it is kept verbatim.
    int i = format.indexOf("<?");
    if (i < 0)
    {
      // Plain printf formats go straight to String.format; a pattern that does not accept a float
      // throws, and the raw format text is shown instead.
      try
      {
        return String.format(format, value);
      }
      catch (Exception e)
      {
        return format;
      }
    }
    int j = format.indexOf('>', i);
    // An unterminated token is shown as written.
    if (j < 0)
      return format;
    String token = format.substring(i + 2, j), pre = format.substring(0, i), post = format.substring(j + 1);
    String text;
    if (token.equals("time"))
    {
      // The value is hours, wrapped into [0, 24) so -1 gives 23. Example: 13.75 gives 825 minutes,
      // shown as 13:45.
      float h = value % 24f;
      if (h < 0)
        h += 24f;
      int minutes = Math.round(h * 60f);
      // The "% 24" keeps 23.999 h, which rounds to 1440 minutes, at 00:00 rather than 24:00.
      text = String.format("%02d:%02d", (minutes / 60) % 24, minutes % 60);
    }
    else if (token.equals("date"))
    {
      int day = Math.round(value);
      // The value is a 1-based day of the year; day - 1 is wrapped into 0..364, so 366 is 1 Jan
      // again. Example: 45 gives index 44; after January's 31 days, 13 remains, shown as "14 Feb".
      day = ((day - 1) % 365 + 365) % 365;
      int month = 0;
      while (day >= MONTH_DAYS[month])
        day -= MONTH_DAYS[month++];
      text = (day + 1) + " " + MONTHS[month];
    }
    else if (token.equals("feet"))
    {
      // The value is millimetres (25.4 per inch); the magnitude is rounded to sixteenths of an
      // inch and the sign is put back at the end. Example: 1000 mm is 39.37 in, 630 sixteenths, 3
      // ft and 54 sixteenths, that is 3 in and 6/16, shown as 3' 3 3/8".
      double inches = Math.abs(value) / 25.4;
      long sixteenths = Math.round(inches * 16.0);
      long feet = sixteenths / (12 * 16);
      sixteenths -= feet * 12 * 16;
      long whole = sixteenths / 16, frac = sixteenths % 16;
      String fr = "";
      if (frac > 0)
      {
        long num = frac, den = 16;
        // Halving while the numerator is even reduces n/16; frac > 0 guarantees the loop ends.
        while (num % 2 == 0)
        {
          num /= 2;
          den /= 2;
        }
        fr = " " + num + "/" + den;
      }
      text = ((value < 0) ? "-" : "") + feet + "' " + whole + fr + "\"";
    }
    else if (token.equals("pi"))
    {
      // The value is degrees, wrapped into [-180, 180]: 270 gives -90 and -200 gives 160.
      float a = value % 360f;
      if (a > 180f)
        a -= 360f;
      else if (a < -180f)
        a += 360f;
      int decimals = 0;
      float s = Math.abs(snap);
      // Decimals are the number of times the resolution is multiplied by 10 to reach about 1,
      // capped at 6: 0.1 gives 1, 0.05 gives 2, 1 or 0 gives 0; the 0.999 threshold absorbs float
      // error.
      while (s > 0 && s < 0.999f && decimals < 6)
      {
        s *= 10f;
        decimals++;
      }
      text = String.format("%." + decimals + "f", a);
    }
    else
      text = String.format("%.2f", value);
    return pre + text + post;
  }

  //--------------------------------------------------------------------------------------------
  //  REDRAW, RESIZE AND WIDGET MANAGEMENT
  //--------------------------------------------------------------------------------------------

  /** Keep drawing for at least frames more frames (redraw(0) = one frame). */
  public void redraw(int frames)
  {
    // Never lowers a pending count. redraw(1) sets at least 2, which drawIfRequired turns into two
    // drawn frames; redraw(0) gives one.
    m_iRedrawCounter = Math.max(m_iRedrawCounter, frames + 1);
  }

  public void refreshDisplay()
  {
    redraw(0);
  }

  public boolean handleResize(int canvasWidth, int canvasHeight)
  {
    if (ActiveWorkspace != null)
    {
      // The root is resized directly and relaid out; open popups are then re-anchored to their
      // buttons and the dialog is placed again, since both sit at absolute positions the layout
      // does not move.
      ActiveWorkspace.Extents.set(0, 0, canvasWidth, canvasHeight);
      ActiveWorkspace.updateLayout(false);
      for (GBaseWidget<?> p : ActiveWorkspace.m_aPopups)
        if (p.m_pParentButton != null)
          p.m_pParentButton.alignAsDropDown(p);
      if (ActiveWorkspace.m_pDialog != null)
        ActiveWorkspace.placeDialog(ActiveWorkspace.m_pDialog, ActiveWorkspace.m_pDialog.m_eAlign);
    }
    refreshDisplay();
    return true;
  }

  public void clearWidgets()
  {
    GWorkspace ws = ActiveWorkspace;
    // Drops every widget reference the workspace and the dispatcher hold, shortcuts included,
    // because shortcuts point at widgets.
    ws.m_aChildren.clear();
    ws.m_aPopups.clear();
    ws.m_aDelayed.clear();
    ws.m_pDialog = null;
    ws.m_pCalculator = null;
    ws.m_pHelpSequence.clear();
    ws.m_bShowHelpInfo = false;
    m_aShortcuts.clear();
    // Focus, capture and hover are cleared so no removed widget keeps receiving input.
    m_pFocus = m_pCaptured = m_pHover = null;
    refreshDisplay();
  }

  public void setSystemFocus(GBaseWidget<?> widget)
  {
    // dispatchKeyEvent offers keys to this widget first; null clears the focus.
    m_pFocus = widget;
    refreshDisplay();
  }

  //--------------------------------------------------------------------------------------------
  //  SMALL TYPES
  //--------------------------------------------------------------------------------------------

  public static class GPoint
  {
    /**
     * Canvas pixel coordinates.
     */
    public int x = 0, y = 0;

    public GPoint() { }
    public GPoint(int x, int y) { this.x = x; this.y = y; }
  }

  /** An absolute canvas rectangle. */
  public static class GExtents
  {
    /**
     * Right and Bottom are exclusive (see contains), so a width of Right - Left pixels.
     */
    public int Left = 0, Top = 0, Right = 0, Bottom = 0;

    public int getWidth() { return Right - Left; }
    public int getHeight() { return Bottom - Top; }
    public int getCenterX() { return (Left + Right) / 2; }
    public int getCenterY() { return (Top + Bottom) / 2; }
    public boolean contains(int x, int y) { return x >= Left && x < Right && y >= Top && y < Bottom; }

    public void set(int l, int t, int r, int b)
    {
      // Swapped corners are normalised: set(10, 0, 0, 5) gives Left 0, Top 0, Right 10, Bottom 5.
      Left = Math.min(l, r);
      Right = Math.max(l, r);
      Top = Math.min(t, b);
      Bottom = Math.max(t, b);
    }
  }

  public static class GColorScheme
  {
    /**
     * All colours are ARGB with alpha in the top byte, so 0xe0f4f4f4 below is a slightly
     * translucent light grey.
     */
    public int TextNormal = 0xff202020, TextPressed = 0xffffffff, TextDisabled = 0xff909090, TextHover = 0xff000000,
      TextFocus = 0xff000000, TextToolTip = 0xff202020, TextHilite = 0xffffffff;
    public int Background = 0xffe8e8e8, BackgroundNormal = 0xe0f4f4f4, BackgroundPressed = 0xff537abd,
      BackgroundDisabled = 0xc0e0e0e0, BackgroundHover = 0xffdde6f5, BackgroundFocus = 0xffffffff, BackgroundToolTip = 0xf0ffffe0;
    public int BorderNormal = 0xffa0a0a0, BorderPressed = 0xff3a5a94, BorderDisabled = 0xffc0c0c0, BorderHover = 0xff537abd,
      BorderFocus = 0xff537abd, BorderToolTip = 0xff808080;
    public int ColorRaised = 0xffffffff, ColorLowered = 0xff808080, ColorShadow = 0x40000000, ColorError = 0xffd03030;
  }

  /** Handler of a widget's user action; true = handled. */
  public static abstract class GActionHandler
  {
    /**
     * Set by setActionHandler and again just before every handleAction call, so one handler shared
     * by several widgets or items can tell setChecked which one to update.
     */
    Object m_pHandlerSource = null;

    public abstract boolean handleAction(ACTION action);

    /** Sets the checked state of the widget or item this handler is attached to, silently. */
    public void setChecked(boolean c)
    {
      // Sources that are not GCheckable are ignored.
      if (m_pHandlerSource instanceof GCheckable)
        ((GCheckable)m_pHandlerSource).setCheckedWithoutNotifying(c);
    }
  }

  /** Listener of a widget's events; true = consumed. */
  public static abstract class GWidgetEventListener
  {
    public abstract boolean handleEvent(EVENT event);
  }

  /** Anything whose checked state a GActionHandler can set (widgets, list items). */
  public interface GCheckable
  {
    void setCheckedWithoutNotifying(boolean c);
  }

  /** Application hooks: unhandled keys and the start of each drawn frame. */
  public static class GSystemEventListener
  {
    /**
     * Receives only key presses that no dialog, focused widget, calculator, popup or shortcut
     * consumed; dispatchKeyEvent does not use the return value.
     */
    public boolean manageKeyEvent(int keyCode) { return false; }

    /**
     * Called at the start of each drawn frame, before the model or the background is drawn.
     */
    public void managePreDraw(PGraphics canvas) { }
  }

  /** A keyboard shortcut: a character, a key code or a key(c, modifier) code. */
  protected class GShortcut
  {
    /**
     * Non-zero for a character shortcut; then m_iCode is 0.
     */
    char m_cChar;
    /**
     * A plain key code, or a key(c, modifier) value when at least 0x10000.
     */
    int m_iCode;
    /**
     * Gates the shortcut on the widget's enabled state and is closed afterwards when it is an open
     * popup.
     */
    GBaseWidget<?> m_pWidget;
    /**
     * Handed to the handler as its source, so setChecked inside the handler reaches it.
     */
    Object m_pSource;
    GActionHandler m_pHandler;

    boolean matches(boolean exact)
    {
      // A combination matches only in the exact pass, when the low 16 bits equal the key code and
      // the high bits name a modifier that is held, so Ctrl+S can win over a plain S shortcut.
      int code = ActiveEvent.getKeyCode();
      if (m_iCode >= 0x10000)
        return exact && code == (m_iCode & 0xffff) && ActiveEvent.isModifierKeyPressed(m_iCode >>> 16);
      // The exact pass ignores plain shortcuts; the second pass handles them.
      if (exact)
        return false;
      // Character shortcuts match the typed character, its key code, or the same letter in the
      // other case, so 's' also fires for 'S'.
      if (m_cChar != 0)
        return ActiveEvent.getKey() == m_cChar || code == keyCodeOf(m_cChar)
          || Character.toUpperCase(ActiveEvent.getKey()) == Character.toUpperCase(m_cChar);
      // Code-only shortcuts compare the key code alone, whatever modifiers are held.
      return code == m_iCode;
    }
  }

  /**
   * Registers a shortcut for a widget (source = the widget or one of its items, whose checked
   * state the handler's setChecked sets). c != 0: a character; otherwise code is a key code or a
   * key(c, modifier) code. Shortcuts fire with ACTION.KEY_PRESSED even while the widget is hidden.
   */
  protected void addShortcut(GBaseWidget<?> widget, Object source, char c, int code, GActionHandler h)
  {
    // Several shortcuts may share a widget or a key; each is a separate entry.
    GShortcut s = new GShortcut();
    s.m_pWidget = widget;
    s.m_pSource = source;
    s.m_cChar = c;
    s.m_iCode = code;
    s.m_pHandler = h;
    m_aShortcuts.add(s);
  }

  /** Calls h with the source set, so that setChecked inside the handler reaches the source. */
  protected boolean callActionHandler(GActionHandler h, Object source, ACTION action)
  {
    if (h == null)
      return false;
    // Must be set before handleAction because setChecked inside the handler reads it.
    h.m_pHandlerSource = source;
    boolean handled = h.handleAction(action);
    // Redraws whether or not the handler reported handling, since it may have changed any widget.
    refreshDisplay();
    return handled;
  }

  protected boolean fireShortcuts()
  {
    // Pass 0 tries only modifier combinations and pass 1 only plain characters and codes; the
    // first handler returning true ends the search.
    for (int pass = 0; pass < 2; pass++)
    {
      // Iterates over a copy because a handler may add or clear shortcuts, for example through
      // clearWidgets.
      for (GShortcut s : new ArrayList<GShortcut>(m_aShortcuts))
      {
        if (!s.matches(pass == 0))
          continue;
        // A disabled widget's shortcuts are skipped; hidden widgets still fire theirs.
        if (s.m_pWidget != null && !s.m_pWidget.isEnabled())
          continue;
        if (callActionHandler(s.m_pHandler, s.m_pSource, ACTION.KEY_PRESSED))
        {
          // When the shortcut belongs to an open popup, such as the key of a menu item, the popup
          // closes as a click on the item would close it.
          if (s.m_pWidget != null && s.m_pWidget.m_pParentButton != null && s.m_pWidget.isVisible())
            ActiveWorkspace.closePopup(s.m_pWidget);
          return true;
        }
      }
    }
    // No shortcut took the key; dispatchKeyEvent then passes it to the system listener.
    return false;
  }

  //--------------------------------------------------------------------------------------------
  //  EVENT STATE
  //--------------------------------------------------------------------------------------------

  /** The event being dispatched, plus the pointer and modifier state. */
  public class GActiveEvent
  {
    /**
     * Event type of the last pointer or key event; pointer handlers switch on it.
     */
    EVENT m_eType = EVENT.POINTER_MOVED;
    int m_iKeyCode = 0, m_iButton = 0, m_iWheel = 0;
    char m_cKey = 0;
    /**
     * Prev is the pointer position of the previous pointer event and Press the position at the
     * last press; the drag and delta getters are derived from them.
     */
    int m_iX = 0, m_iY = 0, m_iPrevX = 0, m_iPrevY = 0, m_iPressX = 0, m_iPressY = 0;
    boolean m_bShift, m_bControl, m_bAlt, m_bMeta;

    public EVENT getEventType() { return m_eType; }
    public int getKeyCode() { return m_iKeyCode; }
    public char getKey() { return m_cKey; }
    public int getPointerX() { return m_iX; }
    public int getPointerY() { return m_iY; }
    public int getWheelCount() { return m_iWheel; }
    /**
     * Measured from the last press, not from the previous event.
     */
    public int getPointerDragDistanceX() { return m_iX - m_iPressX; }
    public int getPointerDragDistanceY() { return m_iY - m_iPressY; }

    /** Movement since the previous pointer event along the dominant axis (down/right positive). */
    public int getPointerDelta()
    {
      // Example: dx 3 and dy -7 give -7 (upward); ties go to dy.
      int dx = m_iX - m_iPrevX, dy = m_iY - m_iPrevY;
      return (Math.abs(dx) > Math.abs(dy)) ? dx : dy;
    }

    public boolean isModifierKeyPressed(int vkCode)
    {
      // Takes Processing's SHIFT, CONTROL and ALT key codes, and 157 for the meta flag; any other
      // code reports false.
      switch (vkCode)
      {
        case SHIFT: return m_bShift;
        case CONTROL: return m_bControl;
        case ALT: return m_bAlt;
        case 157: return m_bMeta;
        default: return false;
      }
    }

    public boolean isControlKeyPressed() { return m_bControl; }
    /**
     * Every type other than the two key types counts as a pointer event, so the result follows the
     * last event of either kind.
     */
    public boolean isPointerEvent() { return m_eType != EVENT.KEY_PRESSED && m_eType != EVENT.KEY_RELEASED; }
  }

  //--------------------------------------------------------------------------------------------
  //  LOOK AND FEEL AND FONTS
  //--------------------------------------------------------------------------------------------

  public class GLookAndFeel
  {
    /**
     * Full opening angle of architectural arrow heads, 30 degrees by default; each barb uses half
     * of it.
     */
    float m_fHeadAngle = (float)(Math.PI / 6);

    /** Starts crisp 2D lines: saves the style and applies the half-pixel offset under OpenGL. */
    public void beginLineDrawing()
    {
      PGraphics c = getGraphicsCanvas();
      // Style and matrix are both saved, so endLineDrawing must pair with every call and pops them
      // in reverse order.
      c.pushStyle();
      c.pushMatrix();
      // The half-pixel shift puts 1 px strokes on pixel centres so they cover one pixel row;
      // non-OpenGL renderers are left unshifted.
      if (m_bLineDrawingOffset && usingOpenGL())
        c.translate(0.5f, 0.5f);
    }

    public void endLineDrawing()
    {
      PGraphics c = getGraphicsCanvas();
      // Pops in the reverse order of beginLineDrawing.
      c.popMatrix();
      c.popStyle();
    }

    /** The angle of architectural arrow heads (drawArrowPointer takes the head and its size per call). */
    public void setArrowHeadStyle(ARROW_HEAD head, float angleRad, float sizeFactor) { m_fHeadAngle = angleRad; }

    /**
     * Leader from (x1,y1) via (x2,y2) to the target (x3,y3) with the current stroke. gap: the
     * line stops this far short of the target; headSize: the arrow head length.
     */
    public void drawArrowPointer(int x1, int y1, int x2, int y2, int x3, int y3, int gap, int headSize, ARROW_STYLE style, ARROW_HEAD head)
    {
      PGraphics c = getGraphicsCanvas();
      // The polyline vertices, ending at the point where the leader stops short of the target.
      List<float[]> pts = new ArrayList<float[]>();
      pts.add(new float[] { x1, y1 });
      // The bend point is skipped when it equals the start, so no zero-length segment is drawn.
      if (x2 != x1 || y2 != y1)
        pts.add(new float[] { x2, y2 });
      float[] last = pts.get(pts.size() - 1);
      // Linear45deg inserts a knee so the last leg runs at exactly 45 degrees. Example: from (0,0)
      // to (100,40), d = 40, the knee is (60,0) and the leg from (60,0) to (100,40) is diagonal.
      if (style == ARROW_STYLE.Linear45deg)
      {
        float dx = x3 - last[0], dy = y3 - last[1];
        float d = Math.min(Math.abs(dx), Math.abs(dy));
        float kx = last[0] + Math.signum(dx) * (Math.abs(dx) - d), ky = last[1] + Math.signum(dy) * (Math.abs(dy) - d);
        if (Math.abs(dx) >= Math.abs(dy))
          pts.add(new float[] { kx, last[1] });
        else
          pts.add(new float[] { last[0], ky });
      }
      float[] from = pts.get(pts.size() - 1);
      float dx = x3 - from[0], dy = y3 - from[1];
      float len = (float)Math.sqrt(dx * dx + dy * dy);
      // A target closer than 1 px gives no direction, so nothing is drawn.
      if (len < 1)
        return;
      float ux = dx / len, uy = dy / len;
      // The gap is capped at len - 1 so the leader never ends at or beyond its own start point.
      float ex = x3 - ux * Math.min(gap, len - 1), ey = y3 - uy * Math.min(gap, len - 1);
      pts.add(new float[] { ex, ey });
      for (int i = 1; i < pts.size(); i++)
        c.line(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
      // Heads are at least 2 px long.
      float s = Math.max(2, headSize);
      // Barb half-angle: half the configured angle for architectural heads, 22.5 degrees for every
      // other head.
      float a = (head == ARROW_HEAD.Architectural) ? m_fHeadAngle / 2 : (float)(Math.PI / 8);
      float bx = (float)Math.cos(a), by = (float)Math.sin(a);
      // The backward unit vector is rotated by +a and -a to get the two barb ends. Example:
      // pointing right with s 10 and a 15 degrees, the barbs end 9.66 px back and 2.59 px to
      // either side.
      float lx = ex - s * (ux * bx - uy * by), ly = ey - s * (uy * bx + ux * by);
      float rx = ex - s * (ux * bx + uy * by), ry = ey - s * (uy * bx - ux * by);
      // Architectural heads are two open strokes; other heads are filled triangles.
      if (head == ARROW_HEAD.Architectural)
      {
        c.line(ex, ey, lx, ly);
        c.line(ex, ey, rx, ry);
      }
      else
      {
        c.pushStyle();
        // The fill takes the stroke colour so the head matches the leader; the surrounding push
        // and pop keep that fill from leaking.
        c.fill(c.strokeColor);
        c.triangle(ex, ey, lx, ly, rx, ry);
        c.popStyle();
      }
    }
  }

  /** A UI font made with createFont. */
  public class GFont
  {
    /**
     * Null when no sketch was attached; apply then falls back to textSize.
     */
    PFont m_pFont = null;
    int m_iSize = 13;

    public GFont(String face, int size)
    {
      // Sizes below 6 are raised to 6.
      m_iSize = Math.max(6, size);
      if (face != null && m_pApplet != null)
        m_pFont = m_pApplet.createFont(face, m_iSize, true);
    }

    public int getSize() { return m_iSize; }
    /**
     * 1.3 times the size: 12 pt gives 16 px (15.6 rounds up).
     */
    public int getLineHeight() { return Math.round(m_iSize * 1.3f); }

    public void apply(PGraphics c)
    {
      if (m_pFont != null)
        c.textFont(m_pFont, m_iSize);
      else
        c.textSize(m_iSize);
    }

    public int getTextWidth(String text)
    {
      // Measures on the shared canvas inside push and pop, so the canvas keeps whatever font it
      // had.
      PGraphics c = getGraphicsCanvas();
      if (c == null || text == null)
        return 0;
      c.pushStyle();
      apply(c);
      float w = 0;
      // Multi-line text measures its widest line; a leading "\b" bold marker is not measured,
      // though the line is still measured in this font rather than the bold one.
      for (String line : text.split("\n", -1))
        w = Math.max(w, c.textWidth(line.startsWith("\b") ? line.substring(1) : line));
      c.popStyle();
      // Rounded up so a fractional width never clips the last glyph.
      return (int)Math.ceil(w);
    }

    /** A callout box with multi-line text pointing at (x,y): TOP puts the box below, BOTTOM above. */
    public void drawArrowBox(String text, int x, int y, int bgColor, int textColor, int vAlign)
    {
      PGraphics c = getGraphicsCanvas();
      if (c == null || text == null)
        return;
      String[] lines = text.split("\n", -1);
      // Padding is a third and the arrow half of the font size, at least 3 and 4 px: a 12 pt font
      // gives 4 and 6.
      int lh = getLineHeight(), pad = Math.max(3, m_iSize / 3), arrow = Math.max(4, m_iSize / 2);
      int w = getTextWidth(text) + 2 * pad, h = lines.length * lh + 2 * pad;
      // The box is centred on x but kept within the canvas width; a box wider than the canvas
      // starts at 0.
      int l = Math.max(0, Math.min(c.width - w, x - w / 2));
      // TOP places the box below the point with the arrow pointing up at (x, y); any other value
      // places it above.
      int t = (vAlign == TOP) ? y + arrow : y - arrow - h;
      c.pushStyle();
      c.noStroke();
      c.fill(bgColor);
      c.rect(l, t, w, h, 3);
      // The triangle's base reaches one pixel into the box so the arrow joins the box edge.
      if (vAlign == TOP)
        c.triangle(x, y, x - arrow, y + arrow + 1, x + arrow, y + arrow + 1);
      else
        c.triangle(x, y, x - arrow, y - arrow - 1, x + arrow, y - arrow - 1);
      // The text is laid out in the padded interior with the normal multi-line rules.
      drawText(c, text, l + pad, t + pad, l + w - pad, t + h - pad, LEFT, TOP, textColor);
      c.popStyle();
    }
  }

  /** Draws multi-line text in a box; a line starting with "\b" is bold. */
  public void drawText(PGraphics c, String text, int l, int t, int r, int b, int hAlign, int vAlign, int color)
  {
    // Null or empty text, or no canvas, draws nothing.
    if (c == null || text == null || text.length() == 0)
      return;
    String[] lines = text.split("\n", -1);
    // A "\b" at the very start makes every line bold, not just the first.
    boolean allBold = text.startsWith("\b");
    // Line height always comes from the normal font, even for bold lines, so mixed text keeps an
    // even pitch.
    int lh = TextFontNormal.getLineHeight();
    int total = lines.length * lh;
    float y;
    // The whole block is placed at the top, at the bottom, or centred; centred text taller than
    // the box starts above t.
    if (vAlign == TOP)
      y = t;
    else if (vAlign == BOTTOM)
      y = b - total;
    else
      y = (t + b - total) / 2f;
    c.pushStyle();
    c.fill(color);
    for (String line : lines)
    {
      boolean bold = allBold || line.startsWith("\b");
      if (line.startsWith("\b"))
        line = line.substring(1);
      // Bold lines fall back to the normal font when no bold font exists.
      GFont f = (bold && TextFontBold != null) ? TextFontBold : TextFontNormal;
      f.apply(c);
      // Each line is centred vertically in its lh-high slot; any hAlign other than LEFT or RIGHT
      // centres horizontally.
      c.textAlign(hAlign == RIGHT ? RIGHT : (hAlign == LEFT ? LEFT : CENTER), CENTER);
      float x = (hAlign == RIGHT) ? r : (hAlign == LEFT ? l : (l + r) / 2f);
      // The -1 raises the glyphs one pixel within their slot.
      c.text(line, x, y + lh / 2f - 1);
      y += lh;
    }
    c.popStyle();
  }

  /**
   * Measured in the normal font.
   */
  public int getTextWidth(String text) { return TextFontNormal.getTextWidth(text); }

  //--------------------------------------------------------------------------------------------
  //  WIDGET BASE
  //--------------------------------------------------------------------------------------------

  /**
   * Root of every widget (self-bound: every fluent setter returns getThis()). draw() draws the
   * background and then drawContents(); handlePointerEvent() and handleKeyEvent() read ActiveEvent
   * and return true when they consume it. A widget linked to a parent button is a popup.
   */
  public abstract class GBaseWidget<T extends GBaseWidget<T>> implements GCheckable
  {
    /**
     * Absolute canvas coordinates, not relative to the parent; moving a container moves its
     * children through offsetChildren.
     */
    public GExtents Extents = new GExtents();
    /**
     * Null for the workspace and for widgets never added; detach clears it.
     */
    protected GBaseContainer<?> m_pParent = null;
    /**
     * InLayout: placed by the parent's flow layout. FixedWidth and FixedHeight: the flow keeps
     * that dimension instead of stretching it.
     */
    protected boolean m_bInLayout = false, m_bFixedWidth = false, m_bFixedHeight = false;
    /**
     * m_eAlign is the edge group in an Alignment layout, or for a popup the side of its button;
     * m_eContentAlign places content inside the widget.
     */
    protected ALIGN m_eAlign = ALIGN.None, m_eContentAlign = ALIGN.Center;
    /**
     * Extra offset applied after alignment, both in layouts and for popups.
     */
    protected int m_iAlignDX = 0, m_iAlignDY = 0;
    protected boolean m_bVisible = true, m_bEnabled = true, m_bPressed = false, m_bHover = false, m_bChecked = false;
    protected boolean m_bShowBackground = true;
    protected String m_sCaption = "", m_sDescription = "";
    /**
     * Processing alignment constants (LEFT, CENTER, RIGHT, TOP, BOTTOM) plus a pixel shift of the
     * caption.
     */
    protected int m_iCaptionAlignH = CENTER, m_iCaptionAlignV = CENTER, m_iCaptionDX = 0, m_iCaptionDY = 0;
    protected GGlyph m_pGlyph = null;
    protected int m_iGlyphAlignH = CENTER, m_iGlyphAlignV = CENTER, m_iGlyphDX = 0, m_iGlyphDY = 0;
    /**
     * Margins lie outside the widget and are honoured by the parent's layout; paddings lie inside
     * and shrink the caption or child area.
     */
    protected int m_iMarginLeft = 0, m_iMarginTop = 0, m_iMarginRight = 0, m_iMarginBottom = 0;
    protected int m_iPadLeft = 0, m_iPadTop = 0, m_iPadRight = 0, m_iPadBottom = 0;
    /**
     * Grid placement; -1 means the next cell in grid order. Spans are at least 1.
     */
    protected int m_iCellCol = -1, m_iCellRow = -1, m_iCellColSpan = 1, m_iCellRowSpan = 1;
    protected GActionHandler m_pActionHandler = null;
    protected GWidgetEventListener m_pEventListener = null;
    protected GHelpInfo m_pHelpInfo = null;
    /**
     * Non-null makes this widget a popup: it starts hidden, is drawn and hit-tested by the
     * workspace above everything, and is left out of flow layouts.
     */
    protected GBaseButton<?> m_pParentButton = null;
    protected LINK_STYLE m_eLinkStyle = LINK_STYLE.None;

    protected GBaseWidget()
    {
      // Starts as a square of one item size at the origin; placing or layout moves it.
      int s = getAppropriateItemSize();
      Extents.set(0, 0, s, s);
    }

    /**
     * Lets the fluent setters on this generic base return the concrete subclass type.
     */
    protected abstract T getThis();

    //  geometry

    public int getWidth() { return Extents.getWidth(); }
    public int getHeight() { return Extents.getHeight(); }
    public int getLeft() { return Extents.Left; }
    public int getTop() { return Extents.Top; }
    public int getRight() { return Extents.Right; }

    /** Sets the rectangle without telling the parent (layouts use this). */
    protected void placeAt(int l, int t, int r, int b)
    {
      // Children are shifted by the move of the top-left corner before Extents changes, so they
      // keep their relative places; only a real size change then lets a container lay out again.
      // Example: (0,0,30,30) to (10,5,40,35) moves children by (10,5) and skips the relayout.
      int dx = Math.min(l, r) - Extents.Left, dy = Math.min(t, b) - Extents.Top;
      boolean resized = (Math.abs(r - l) != getWidth()) || (Math.abs(b - t) != getHeight());
      offsetChildren(dx, dy);
      Extents.set(l, t, r, b);
      if (resized)
        handleSizeChanged();
    }

    /** Moves the children (containers) by dx, dy. */
    protected void offsetChildren(int dx, int dy) { }

    /** Called after the size changed (containers lay out again). */
    protected void handleSizeChanged() { }

    protected void offsetBy(int dx, int dy)
    {
      // A pure translation, children included; nothing is relaid out.
      if (dx == 0 && dy == 0)
        return;
      offsetChildren(dx, dy);
      Extents.Left += dx;
      Extents.Right += dx;
      Extents.Top += dy;
      Extents.Bottom += dy;
    }

    /** Re-runs the parent's layout when this widget is laid out by it. */
    protected void notifyParentLayout()
    {
      // Widgets placed at a fixed rectangle and popups do not trigger the parent's layout; only
      // flow children do.
      if (m_pParent != null && m_bInLayout && m_pParentButton == null)
        m_pParent.updateLayout(false);
      refreshDisplay();
    }

    public T setSize(int w, int h)
    {
      // Both dimensions become fixed so flow layouts keep them; negative sizes become 0 and the
      // top-left stays put.
      m_bFixedWidth = m_bFixedHeight = true;
      placeAt(Extents.Left, Extents.Top, Extents.Left + Math.max(0, w), Extents.Top + Math.max(0, h));
      notifyParentLayout();
      return getThis();
    }

    public T setWidth(int w)
    {
      m_bFixedWidth = true;
      // Only the width becomes fixed; a flow layout may still stretch the height.
      placeAt(Extents.Left, Extents.Top, Extents.Left + Math.max(0, w), Extents.Bottom);
      notifyParentLayout();
      return getThis();
    }

    public T setHeight(int h)
    {
      m_bFixedHeight = true;
      // Only the height becomes fixed; a column layout may still stretch the width.
      placeAt(Extents.Left, Extents.Top, Extents.Right, Extents.Top + Math.max(0, h));
      notifyParentLayout();
      return getThis();
    }

    public T setPos(int x, int y)
    {
      // Translates from the current top-left, children included; the parent is not relaid out, so
      // a later layout may move a flow child again.
      offsetBy(x - Extents.Left, y - Extents.Top);
      refreshDisplay();
      return getThis();
    }

    public T moveTo(int x, int y) { return setPos(x, y); }

    public T setExtents(int l, int t, int r, int b)
    {
      // An absolute canvas rectangle; unlike setSize the parent's layout is not rerun.
      m_bFixedWidth = m_bFixedHeight = true;
      placeAt(l, t, r, b);
      refreshDisplay();
      return getThis();
    }

    public T setMargin(int horizontal, int vertical)
    {
      // Margins are read by the parent's layout, hence the relayout.
      m_iMarginLeft = m_iMarginRight = horizontal;
      m_iMarginTop = m_iMarginBottom = vertical;
      notifyParentLayout();
      return getThis();
    }

    public T setMarginTop(int px) { m_iMarginTop = px; notifyParentLayout(); return getThis(); }
    public T setMarginBottom(int px) { m_iMarginBottom = px; notifyParentLayout(); return getThis(); }

    public T setPadding(int px)
    {
      // Padding is inside the widget, so a container lays its children out again through
      // handleSizeChanged.
      m_iPadLeft = m_iPadTop = m_iPadRight = m_iPadBottom = px;
      handleSizeChanged();
      return getThis();
    }

    public T setPaddingRight(int px) { m_iPadRight = px; handleSizeChanged(); return getThis(); }
    public int getPaddingTop() { return m_iPadTop; }
    public int getPaddingBottom() { return m_iPadBottom; }

    public T setLayoutCell(int col, int row, int colSpan, int rowSpan)
    {
      m_iCellCol = col;
      m_iCellRow = row;
      // Spans below 1 become 1; the parent's grid layout picks the change up at once.
      m_iCellColSpan = Math.max(1, colSpan);
      m_iCellRowSpan = Math.max(1, rowSpan);
      notifyParentLayout();
      return getThis();
    }

    //  parent

    protected void detach()
    {
      // Only leaves the parent's child list; popup lists, focus and shortcuts are untouched.
      if (m_pParent != null)
        m_pParent.m_aChildren.remove(this);
      m_pParent = null;
    }

    public T addTo(GBaseContainer<?> parent, ALIGN align)
    {
      // A widget is never in two child lists: it leaves its old parent before joining this one.
      detach();
      m_pParent = parent;
      // Joins the flow layout, so the parent places it at once.
      m_bInLayout = true;
      m_eAlign = (align == null) ? ALIGN.None : align;
      parent.m_aChildren.add(this);
      parent.updateLayout(false);
      refreshDisplay();
      return getThis();
    }

    /** Adds at a rectangle relative to the parent's top-left. */
    public T addTo(GBaseContainer<?> parent, int l, int t, int r, int b)
    {
      detach();
      m_pParent = parent;
      // Outside the flow: l, t, r, b are relative to the parent's current top-left and become
      // absolute here, so the child follows later moves of the parent.
      m_bInLayout = false;
      m_bFixedWidth = m_bFixedHeight = true;
      parent.m_aChildren.add(this);
      placeAt(parent.Extents.Left + l, parent.Extents.Top + t, parent.Extents.Left + r, parent.Extents.Top + b);
      refreshDisplay();
      return getThis();
    }

    public boolean isDescendantOf(GBaseWidget<?> w)
    {
      // Includes the widget itself. Only m_pParent links are followed, never popup-to-button
      // links.
      for (GBaseWidget<?> p = this; p != null; p = p.m_pParent)
        if (p == w)
          return true;
      return false;
    }

    //  visibility and state

    public boolean isVisible() { return m_bVisible; }

    /** Visible, and so are its parents (popups: open). */
    public boolean isShowing()
    {
      // A hidden ancestor hides the widget even when its own flag is set.
      for (GBaseWidget<?> p = this; p != null; p = p.m_pParent)
        if (!p.m_bVisible)
          return false;
      return true;
    }

    public T show()
    {
      // A closed popup opens through the workspace, which aligns it to its button and closes
      // unrelated popups.
      if (m_pParentButton != null && !m_bVisible)
      {
        ActiveWorkspace.openPopup(this);
        return getThis();
      }
      return setShown(true);
    }

    public T hide()
    {
      // An open popup closes through the workspace, which also closes any popup opened from inside
      // it.
      if (m_pParentButton != null && m_bVisible)
      {
        ActiveWorkspace.closePopup(this);
        return getThis();
      }
      return setShown(false);
    }

    public T setVisible(boolean v) { return v ? show() : hide(); }

    /** Changes the visible flag and fires ITEM_SHOWN / ITEM_HIDDEN on a change. */
    protected T setShown(boolean v)
    {
      // No change, no event: ITEM_SHOWN and ITEM_HIDDEN fire once per actual change.
      if (m_bVisible == v)
        return getThis();
      m_bVisible = v;
      if (!v)
      {
        // A hidden widget cannot stay pressed or hovered, and capture held by it or a child is
        // dropped so drags stop going to something invisible.
        m_bPressed = m_bHover = false;
        if (m_pCaptured != null && m_pCaptured.isDescendantOf(this))
          m_pCaptured = null;
        // Hiding the dialog clears it, so the dispatcher stops treating input as modal.
        if (ActiveWorkspace != null && ActiveWorkspace.m_pDialog == this)
          ActiveWorkspace.m_pDialog = null;
      }
      fireEvent(v ? EVENT.ITEM_SHOWN : EVENT.ITEM_HIDDEN);
      refreshDisplay();
      return getThis();
    }

    public T setEnabled(boolean e)
    {
      m_bEnabled = e;
      // Disabling ends a press in progress.
      if (!e)
        m_bPressed = false;
      refreshDisplay();
      return getThis();
    }

    public T disable() { return setEnabled(false); }
    public boolean isEnabled() { return m_bEnabled; }

    /**
     * The tooltip text; null becomes empty, which shows no tooltip.
     */
    public T setDescription(String s) { m_sDescription = (s == null) ? "" : s; return getThis(); }
    public String getDescription() { return m_sDescription; }

    /**
     * Null becomes empty; nothing is relaid out, so the widget keeps its size.
     */
    public T setCaption(String s) { m_sCaption = (s == null) ? "" : s; refreshDisplay(); return getThis(); }
    public String getCaption() { return m_sCaption; }

    public T setCaptionAlignment(int h, int v) { return setCaptionAlignment(h, v, m_iCaptionDX, m_iCaptionDY); }

    public T setCaptionAlignment(int h, int v, int dx, int dy)
    {
      m_iCaptionAlignH = h;
      m_iCaptionAlignV = v;
      m_iCaptionDX = dx;
      m_iCaptionDY = dy;
      refreshDisplay();
      return getThis();
    }

    public T setCaptionOffset(int dx, int dy) { m_iCaptionDX = dx; m_iCaptionDY = dy; refreshDisplay(); return getThis(); }

    public T setAlignment(ALIGN a) { return setAlignment(a, 0, 0); }

    /** Popup: side of the parent button it opens on; otherwise the alignment group in the parent. */
    public T setAlignment(ALIGN a, int dx, int dy)
    {
      m_eAlign = (a == null) ? ALIGN.None : a;
      m_iAlignDX = dx;
      m_iAlignDY = dy;
      // A visible popup is re-aligned at once; a hidden one picks up the alignment when it opens.
      if (m_pParentButton != null)
      {
        if (m_bVisible)
          m_pParentButton.alignAsDropDown(this);
      }
      else
        notifyParentLayout();
      return getThis();
    }

    public T setAlignContent(ALIGN a) { m_eContentAlign = (a == null) ? ALIGN.Center : a; refreshDisplay(); return getThis(); }

    public T showBackground(boolean b) { m_bShowBackground = b; refreshDisplay(); return getThis(); }

    public boolean isPressed() { return m_bPressed; }
    /**
     * Focus is one reference on the outer object, shared by every widget.
     */
    public boolean hasFocus() { return m_pFocus == this; }
    public boolean isChecked() { return m_bChecked; }

    public T setChecked(boolean c)
    {
      // Goes through setCheckedWithoutNotifying so subclass overrides apply, such as radio buttons
      // unchecking their group.
      setCheckedWithoutNotifying(c);
      return getThis();
    }

    public void setCheckedWithoutNotifying(boolean c)
    {
      // No handler is called; this is the path GActionHandler.setChecked takes too.
      m_bChecked = c;
      refreshDisplay();
    }

    public boolean isPointerInside()
    {
      // Uses the last event's pointer position, so it also answers during key dispatch.
      return Extents.contains(ActiveEvent.getPointerX(), ActiveEvent.getPointerY());
    }

    //  popup link

    /** Makes this widget the popup of button b (it starts hidden). */
    protected void linkToParentButton(GBaseButton<?> b, LINK_STYLE style)
    {
      // The link is two-way: the button's m_pPopup points back, so the button looks pressed while
      // the popup is open and invokePopup can find it.
      m_pParentButton = b;
      m_eLinkStyle = (style == null) ? LINK_STYLE.None : style;
      if (b != null)
        b.m_pPopup = this;
      // Popups start closed; the flag is cleared directly, so no ITEM_HIDDEN fires.
      if (m_bVisible)
      {
        m_bVisible = false;
        ActiveWorkspace.m_aPopups.remove(this);
      }
      // The widget just left the flow (isInFlow), so the parent lays out without it.
      if (m_pParent != null)
        m_pParent.updateLayout(false);
    }

    /** Runs before a popup is positioned and shown (fit the size here). */
    protected void onPopupOpening() { }

    //  handlers and help

    public T setActionHandler(GActionHandler h) { m_pActionHandler = h; if (h != null) h.m_pHandlerSource = this; return getThis(); }

    /**
     * Also registers a character shortcut that calls the same handler with KEY_PRESSED.
     */
    public T setActionHandler(char key, GActionHandler h)
    {
      setActionHandler(h);
      addShortcut(this, this, key, 0, h);
      return getThis();
    }

    /**
     * Also registers a key-code shortcut; a key(c, modifier) value makes it a combination.
     */
    public T setActionHandler(int keyCode, GActionHandler h)
    {
      setActionHandler(h);
      addShortcut(this, this, (char)0, keyCode, h);
      return getThis();
    }

    /**
     * A character and a key code are registered as two separate shortcut entries.
     */
    public T setActionHandler(char key, int keyCode, GActionHandler h)
    {
      setActionHandler(h);
      addShortcut(this, this, key, 0, h);
      addShortcut(this, this, (char)0, keyCode, h);
      return getThis();
    }

    /**
     * This widget becomes the handler's source for the call.
     */
    public boolean invokeActionHandler(ACTION a) { return callActionHandler(m_pActionHandler, this, a); }

    public T setEventListener(GWidgetEventListener l) { m_pEventListener = l; return getThis(); }

    /** Passes an event to the event listener; true = consumed. */
    public boolean fireEvent(EVENT e)
    {
      // Every event redraws, even when there is no listener.
      refreshDisplay();
      // Without a listener nothing is consumed.
      return (m_pEventListener != null) && m_pEventListener.handleEvent(e);
    }

    public T setHelpInfo(GHelpInfo info)
    {
      m_pHelpInfo = info;
      // The info points back at this widget so its leader targets it.
      if (info != null)
        info.m_pTargetWidget = this;
      return getThis();
    }

    public T setHelpInfo(ALIGN target, ALIGN tracker, int dx, int dy) { return setHelpInfo(null, target, tracker, dx, dy); }

    /**
     * A null caption makes the help show the widget's description.
     */
    public T setHelpInfo(String caption, ALIGN target, ALIGN tracker, int dx, int dy)
    {
      GHelpInfo info = new GHelpInfo();
      info.setCaption(caption);
      info.setTargetAlignment(target, 0, 0);
      info.setTrackerAlignment(tracker, 0, 0);
      info.setCaptionDistance(dx, dy);
      return setHelpInfo(info);
    }

    //  colours

    public GColorScheme getValidColorScheme() { return DefaultColorScheme; }

    /** Drawn as pressed (pressed, checked, or its popup open). */
    protected boolean isDrawnPressed() { return m_bPressed || m_bChecked; }

    /** Containers and lists draw in the normal (or disabled) colours only. */
    protected boolean hasStateColors() { return true; }

    /** Popups (menus, popup panels, the calculator) are drawn nearly opaque. */
    protected boolean isPopup() { return m_pParentButton != null; }

    /** The colour for the widget's current state: disabled, pressed, hover, focus or normal. */
    protected int stateColor(int disabled, int pressed, int hover, int focus, int normal)
    {
      // Priority: disabled, then pressed or checked, hover, focus and normal; widgets without
      // state colours only distinguish disabled from normal. Example: a checked button under the
      // pointer shows the pressed colour.
      if (!m_bEnabled) return disabled;
      if (!hasStateColors()) return normal;
      if (isDrawnPressed()) return pressed;
      if (m_bHover) return hover;
      if (hasFocus()) return focus;
      return normal;
    }

    public int getTextColor()
    {
      GColorScheme s = getValidColorScheme();
      return stateColor(s.TextDisabled, s.TextPressed, s.TextHover, s.TextFocus, s.TextNormal);
    }

    public int getBackgroundColor()
    {
      GColorScheme s = getValidColorScheme();
      int c = stateColor(s.BackgroundDisabled, s.BackgroundPressed, s.BackgroundHover, s.BackgroundFocus, s.BackgroundNormal);
      // Enabled popups run the colour through transparentColor with an alpha of at least 0xe8,
      // keeping any higher alpha the scheme already has.
      return (isPopup() && m_bEnabled) ? transparentColor(c, Math.max(0xe8, c >>> 24)) : c;
    }

    public int getBorderColor()
    {
      GColorScheme s = getValidColorScheme();
      return stateColor(s.BorderDisabled, s.BorderPressed, s.BorderHover, s.BorderFocus, s.BorderNormal);
    }

    //  drawing

    public void draw()
    {
      // A hidden widget draws nothing, children included.
      if (!m_bVisible)
        return;
      PGraphics c = getGraphicsCanvas();
      if (c == null)
        return;
      // Push and pop around the whole widget let drawContents change the style freely.
      c.pushStyle();
      if (m_bShowBackground)
        drawBackground(c);
      drawContents();
      c.popStyle();
    }

    /** Background and border in the state colours. */
    protected void drawBackground(PGraphics c)
    {
      c.pushStyle();
      fillColor(c, getBackgroundColor());
      c.stroke(getBorderColor());
      c.strokeWeight(1);
      // The same half-pixel offset as beginLineDrawing; width and height minus 1 keep the 1 px
      // border inside Extents.
      float o = (m_bLineDrawingOffset && usingOpenGL()) ? 0.5f : 0f;
      c.rect(Extents.Left + o, Extents.Top + o, getWidth() - 1, getHeight() - 1, 3);
      c.popStyle();
    }

    /** The inner content: by default the glyph and the caption. */
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      drawGlyph(c, m_pGlyph);
      drawCaption(c);
    }

    /** The area left for the caption once the glyph is placed at the left or right. */
    protected int[] getCaptionArea()
    {
      // 3 px inset plus padding on each side.
      int l = Extents.Left + 3 + m_iPadLeft, r = Extents.Right - 3 - m_iPadRight;
      // With both a glyph and a caption, the glyph's side is taken away: a 16 px glyph at LEFT
      // with no offset moves the left edge right by 18.
      if (m_pGlyph != null && m_sCaption.length() > 0)
      {
        if (m_iGlyphAlignH == LEFT)
          l += m_pGlyph.getVisibleWidth() + m_iGlyphDX + 2;
        else if (m_iGlyphAlignH == RIGHT)
          r -= m_pGlyph.getVisibleWidth() - m_iGlyphDX + 2;
      }
      return new int[] { l, Extents.Top + m_iPadTop, r, Extents.Bottom - m_iPadBottom };
    }

    protected void drawCaption(PGraphics c)
    {
      if (m_sCaption.length() == 0)
        return;
      // The caption box is this area shifted by the caption offset and trimmed a pixel at the top
      // and bottom.
      int[] a = getCaptionArea();
      // a button's one-line caption wider than the button is shortened with "..." rather than drawn past it
      String s = (this instanceof GBaseButton && m_sCaption.indexOf('\n') < 0) ? fitTextWidth(m_sCaption, a[2] - a[0] + 3, TextFontNormal) : m_sCaption;
      drawText(c, s, a[0] + m_iCaptionDX, a[1] + m_iCaptionDY + 1, a[2] + m_iCaptionDX, a[3] + m_iCaptionDY - 1,
        m_iCaptionAlignH, m_iCaptionAlignV, getTextColor());
    }

    /** Frame index of a multi-state glyph: 0 normal, 1 hover, 2 checked, 3 disabled. */
    protected int getGlyphState()
    {
      // The frame index order matches GGlyph's vertical state strip.
      if (!m_bEnabled) return 3;
      if (isDrawnPressed()) return 2;
      if (m_bHover) return 1;
      return 0;
    }

    protected void drawGlyph(PGraphics c, GGlyph g)
    {
      if (g == null)
        return;
      // 3 px inset from the aligned edge, or centred; the glyph offset applies afterwards.
      int w = g.getVisibleWidth(), h = g.getVisibleHeight();
      int x, y;
      if (m_iGlyphAlignH == LEFT) x = Extents.Left + 3;
      else if (m_iGlyphAlignH == RIGHT) x = Extents.Right - 3 - w;
      else x = Extents.getCenterX() - w / 2;
      if (m_iGlyphAlignV == TOP) y = Extents.Top + 3;
      else if (m_iGlyphAlignV == BOTTOM) y = Extents.Bottom - 3 - h;
      else y = Extents.getCenterY() - h / 2;
      g.draw(c, x + m_iGlyphDX, y + m_iGlyphDY, getGlyphState());
    }

    //  input

    /** Pointer input from ActiveEvent; true = consumed. */
    public boolean handlePointerEvent()
    {
      if (!m_bVisible || !m_bEnabled)
      {
        // Hidden or disabled: any press ends and the event passes on to the parent.
        m_bPressed = false;
        return false;
      }
      EVENT e = ActiveEvent.getEventType();
      boolean inside = isPointerInside();
      switch (e)
      {
        case POINTER_PRESSED:
          // A press outside is not ours.
          if (!inside)
            return false;
          m_bHover = true;
          // A listener that consumes the press stops the pressed state and handlePressed, so no
          // click follows.
          if (fireEvent(e))
            return true;
          m_bPressed = true;
          handlePressed();
          return true;
        case POINTER_RELEASED:
          // A release without our press is consumed only over this widget, so it does not reach
          // whatever lies beneath.
          if (!m_bPressed)
            return inside;
          m_bPressed = false;
          if (fireEvent(e))
            return true;
          // A click needs press and release both inside; releasing outside cancels it.
          if (inside)
            handleClicked();
          return true;
        case POINTER_DRAGGED:
          // After our press every drag is ours, even outside, so the pressed look stays until
          // release.
          if (m_bPressed)
          {
            fireEvent(e);
            return true;
          }
          return inside;
        case POINTER_MOVED:
          // Redraws only when the hover state flips.
          if (m_bHover != inside)
            refreshDisplay();
          m_bHover = inside;
          if (inside)
            fireEvent(e);
          return inside;
        case POINTER_EXITED:
          // Exit is never consumed, so the parents see it as well.
          m_bHover = false;
          fireEvent(e);
          return false;
        default:
          // Wheel, click and double-click go to the listener when inside and are consumed there.
          if (inside)
            fireEvent(e);
          return inside;
      }
    }

    /** A press inside that the event listener did not consume. */
    protected void handlePressed() { }

    /** A click (release inside after a press): fires the action handler. */
    protected void handleClicked()
    {
      // The handler receives POINTER_CLICKED with this widget as source.
      invokeActionHandler(ACTION.POINTER_CLICKED);
    }

    /** Key input from ActiveEvent while focused (or as the open popup); true = consumed. */
    public boolean handleKeyEvent() { return false; }

    /** Canvas rectangle of item i (lists override), or null. */
    public GExtents getItemExtents(int i) { return null; }

    /** The topmost visible widget at (x, y) in this subtree, or null. */
    public GBaseWidget<?> findWidgetAt(int x, int y)
    {
      // Leaf widgets answer for themselves; containers override this to search their children.
      return (m_bVisible && Extents.contains(x, y)) ? this : null;
    }
  }

  //--------------------------------------------------------------------------------------------
  //  CONTAINERS
  //--------------------------------------------------------------------------------------------

  /**
   * A widget with children. Children added with addTo(c, ALIGN) join the layout flow
   * (LAYOUT.Column / Row / Grid / Alignment); addTo(c, l, t, r, b) and addChild place them at a
   * rectangle relative to the container. drawContents() draws the title (getTitleHeight()) and
   * the children; popups among the children are drawn by the workspace while open.
   */
  public abstract class GBaseContainer<T extends GBaseContainer<T>> extends GBaseWidget<T>
  {
    /**
     * Drawing follows list order; hit testing walks it backwards, so the last-added child is on
     * top.
     */
    protected List<GBaseWidget<?>> m_aChildren = new ArrayList<GBaseWidget<?>>();
    protected LAYOUT m_eLayout = LAYOUT.Column;
    /**
     * Column and Row: children per column or row before wrapping, 0 meaning no wrap. Grid: the
     * column count.
     */
    protected int m_iLayoutCount = 0;
    protected int m_iLayoutSpacing = getAppropriatePointSize();
    /**
     * m_bLayingOut stops a layout from restarting itself through child resizes; m_bAutoFit makes
     * the height always follow the content.
     */
    protected boolean m_bLayingOut = false, m_bAutoFit = false;

    protected GBaseContainer(String caption)
    {
      super();
      // Null becomes empty, which means no title strip.
      m_sCaption = (caption == null) ? "" : caption;
    }

    public T setLayoutStrategy(LAYOUT layout, int count, boolean flag)
    {
      m_eLayout = layout;
      m_iLayoutCount = count;
      // Changing strategy lays the children out again at once.
      updateLayout(false);
      return getThis();
    }

    public T setLayoutSpacing(int px) { m_iLayoutSpacing = px; updateLayout(false); return getThis(); }
    public int getLayoutSpacing() { return m_iLayoutSpacing; }

    public void addChild(GBaseWidget<?> w, int x, int y)
    {
      // x and y are relative to the container; the widget keeps its current size.
      w.addTo(this, x, y, x + w.getWidth(), y + w.getHeight());
    }

    public void addChild(GBaseWidget<?> w, int l, int t, int r, int b) { w.addTo(this, l, t, r, b); }

    public void addChildToLayout(GBaseWidget<?> w, int width, int height)
    {
      // The size is fixed before joining the flow so the layout keeps it; TopLeft only matters for
      // Alignment layouts.
      w.setSize(width, height);
      w.addTo(this, ALIGN.TopLeft);
    }

    /** Height of the title strip at the top (0 = none). */
    protected int getTitleHeight() { return 0; }

    @Override
    protected void offsetChildren(int dx, int dy)
    {
      // offsetBy recurses, so grandchildren move too.
      for (GBaseWidget<?> w : m_aChildren)
        w.offsetBy(dx, dy);
    }

    @Override
    protected void handleSizeChanged() { updateLayout(false); }

    /** Lays out the flow children again (recursively); fit = also fit the height to the content. */
    public void updateLayout(boolean fit)
    {
      // Re-entry guard: placeAt, handleSizeChanged and notifyParentLayout can all lead back here
      // while a layout is running.
      if (m_bLayingOut)
        return;
      m_bLayingOut = true;
      try
      {
        int bottom = layoutChildren();
        // With fit or auto-fit the bottom snaps to the content, growing or shrinking; Alignment
        // layouts never resize since their children are pinned to edges.
        if ((fit || m_bAutoFit) && bottom > 0 && m_eLayout != LAYOUT.Alignment)
          Extents.Bottom = bottom + m_iPadBottom;
        else if (bottom + m_iPadBottom > Extents.Bottom && m_eLayout != LAYOUT.Alignment)
        {
          // a flow layout grows to hold its children, so they draw on its background and get the pointer
          Extents.Bottom = bottom + m_iPadBottom;
          // Our height grew, so the parent may need to place us again.
          notifyParentLayout();
        }
        // Nested containers outside the flow are never placed by layoutChildren, so they lay out
        // here; with fit, every nested container refits.
        for (GBaseWidget<?> w : m_aChildren)
          if (w instanceof GBaseContainer && (fit || !w.m_bInLayout))
            ((GBaseContainer<?>)w).updateLayout(fit);
      }
      finally
      {
        // The guard drops even when a layout throws.
        m_bLayingOut = false;
      }
      // One redraw after the whole layout, not one per child.
      refreshDisplay();
    }

    /**
     * Children at fixed rectangles and popups are never moved by the flow.
     */
    protected boolean isInFlow(GBaseWidget<?> w) { return w.m_bInLayout && w.m_pParentButton == null; }

    /** Places the flow children; returns the bottom of the content (0 if none). */
    protected int layoutChildren()
    {
      // Only flow children are placed; the rest keep their positions.
      List<GBaseWidget<?>> flow = new ArrayList<GBaseWidget<?>>();
      for (GBaseWidget<?> w : m_aChildren)
        if (isInFlow(w))
          flow.add(w);
      // No flow children: 0 tells updateLayout there is nothing to fit.
      if (flow.isEmpty())
        return 0;
      // The content box lies inside the padding and below the title strip.
      int l = Extents.Left + m_iPadLeft, t = Extents.Top + m_iPadTop + getTitleHeight();
      int r = Extents.Right - m_iPadRight, b = Extents.Bottom - m_iPadBottom;
      int sp = m_iLayoutSpacing;
      // bottom starts at the content top and grows with each placed child.
      int bottom = t;
      if (m_eLayout == LAYOUT.Alignment)
        layoutAlignment(flow, l, t, r, b, sp);
      else if (m_eLayout == LAYOUT.Grid)
      {
        // Columns share the inner width equally after the gaps. Example: 300 px, 3 columns and
        // spacing 5 give (300 - 10) / 3 = 96 px.
        int cols = Math.max(1, m_iLayoutCount);
        int cw = Math.max(1, (r - l - (cols - 1) * sp) / cols);
        List<Integer> rowHeights = new ArrayList<Integer>();
        int col = 0, row = 0;
        int[][] cells = new int[flow.size()][];
        for (int i = 0; i < flow.size(); i++)
        {
          GBaseWidget<?> w = flow.get(i);
          // A child with an explicit cell moves the cursor there; children without one continue
          // after it.
          if (w.m_iCellCol >= 0)
          {
            col = w.m_iCellCol;
            row = Math.max(0, w.m_iCellRow);
          }
          cells[i] = new int[] { col, row };
          while (rowHeights.size() <= row)
            rowHeights.add(0);
          // A row is as tall as its tallest fixed-height child that spans one row; spanning
          // children do not size rows.
          if (w.m_bFixedHeight && w.m_iCellRowSpan == 1)
            rowHeights.set(row, Math.max(rowHeights.get(row), w.getHeight()));
          // The cursor advances by the column span and wraps when the row is full.
          col += w.m_iCellColSpan;
          if (col >= cols)
          {
            col = 0;
            row++;
          }
        }
        int[] rowTop = new int[rowHeights.size() + 1];
        rowTop[0] = t;
        for (int i = 0; i < rowHeights.size(); i++)
        {
          // Rows with no fixed-height child get one item size.
          if (rowHeights.get(i) == 0)
            rowHeights.set(i, getAppropriateItemSize());
          // rowTop[i + 1] includes the gap after row i, so the last entry is the content bottom
          // plus one gap.
          rowTop[i + 1] = rowTop[i] + rowHeights.get(i) + sp;
        }
        for (int i = 0; i < flow.size(); i++)
        {
          GBaseWidget<?> w = flow.get(i);
          int c0 = cells[i][0], r0 = cells[i][1];
          // A row span is clamped to the last row.
          int r1 = Math.min(rowHeights.size(), r0 + w.m_iCellRowSpan);
          // A span covers its cells and the gaps between them: span 2 with cw 96 and sp 5 is 197
          // px wide before margins.
          int x0 = l + c0 * (cw + sp) + w.m_iMarginLeft, x1 = l + (c0 + w.m_iCellColSpan) * (cw + sp) - sp - w.m_iMarginRight;
          // The trailing gap is subtracted to get the cell's bottom.
          int y0 = rowTop[r0] + w.m_iMarginTop, y1 = rowTop[r1] - sp - w.m_iMarginBottom;
          w.placeAt(x0, y0, x1, y1);
          bottom = Math.max(bottom, y1 + w.m_iMarginBottom);
        }
      }
      else if (m_eLayout == LAYOUT.Row)
      {
        int x = l, y = t, lineH = 0, n = 0;
        for (GBaseWidget<?> w : flow)
        {
          // Children without a fixed height stretch to the full content height; widths are always
          // kept.
          int h = w.m_bFixedHeight ? w.getHeight() : Math.max(1, b - t - w.m_iMarginTop - w.m_iMarginBottom);
          // After m_iLayoutCount children a new line starts below the tallest child of the current
          // one.
          if (m_iLayoutCount > 0 && n == m_iLayoutCount)
          {
            x = l;
            y += lineH + sp;
            lineH = n = 0;
          }
          x += w.m_iMarginLeft;
          w.placeAt(x, y + w.m_iMarginTop, x + w.getWidth(), y + w.m_iMarginTop + h);
          x += w.getWidth() + w.m_iMarginRight + sp;
          lineH = Math.max(lineH, h + w.m_iMarginTop + w.m_iMarginBottom);
          n++;
        }
        // The bottom is the top of the last line plus its tallest child.
        bottom = y + lineH;
      }
      else
      {
        int x = l, y = t, colW = 0, n = 0;
        for (GBaseWidget<?> w : flow)
        {
          // After m_iLayoutCount children a new column starts to the right of the widest child so
          // far.
          if (m_iLayoutCount > 0 && n == m_iLayoutCount)
          {
            y = t;
            x += colW + sp;
            colW = n = 0;
          }
          y += w.m_iMarginTop;
          // Children without a fixed width stretch to the right content edge measured from the
          // current column, so later columns are narrower.
          int ww = w.m_bFixedWidth ? w.getWidth() : Math.max(1, r - x - w.m_iMarginLeft - w.m_iMarginRight);
          w.placeAt(x + w.m_iMarginLeft, y, x + w.m_iMarginLeft + ww, y + w.getHeight());
          y += w.getHeight() + w.m_iMarginBottom;
          bottom = Math.max(bottom, y);
          // The gap is added after the bottom is recorded, so the last child's gap is not counted.
          y += sp;
          colW = Math.max(colW, ww + w.m_iMarginLeft + w.m_iMarginRight);
          n++;
        }
      }
      return bottom;
    }

    /** Edge groups: each ALIGN group flows along its edge in insertion order, spacing sp. */
    protected void layoutAlignment(List<GBaseWidget<?>> flow, int l, int t, int r, int b, int sp)
    {
      // The whole box is inset by the spacing so edge groups keep a gap from the border.
      l += sp;
      t += sp;
      r -= sp;
      b -= sp;
      // Groups are visited in ALIGN declaration order; each group flows on its own, so different
      // groups may overlap.
      for (ALIGN a : ALIGN.values())
      {
        if (a == ALIGN.None)
          continue;
        List<GBaseWidget<?>> group = new ArrayList<GBaseWidget<?>>();
        for (GBaseWidget<?> w : flow)
          if (w.m_eAlign == a)
            group.add(w);
        if (group.isEmpty())
          continue;
        // The three middle-row alignments stack vertically; the top and bottom ones run
        // horizontally.
        boolean vertical = (a == ALIGN.CenterLeft || a == ALIGN.CenterRight || a == ALIGN.Center);
        int total = 0;
        for (GBaseWidget<?> w : group)
          total += (vertical ? w.getHeight() + w.m_iMarginTop + w.m_iMarginBottom : w.getWidth() + w.m_iMarginLeft + w.m_iMarginRight);
        // Total main-axis length of the group with the gaps between members.
        total += sp * (group.size() - 1);
        if (vertical)
        {
          // Vertical groups are centred: a 400 px box with total 100 starts at 150.
          int y = (t + b - total) / 2;
          for (GBaseWidget<?> w : group)
          {
            y += w.m_iMarginTop;
            // Across the axis each member hugs the left or right edge or is centred on its own.
            int x = (a == ALIGN.CenterLeft) ? l + w.m_iMarginLeft
              : (a == ALIGN.CenterRight) ? r - w.m_iMarginRight - w.getWidth() : (l + r - w.getWidth()) / 2;
            // The align offset moves only this member; the running cursor ignores it.
            w.placeAt(x + w.m_iAlignDX, y + w.m_iAlignDY, x + w.m_iAlignDX + w.getWidth(), y + w.m_iAlignDY + w.getHeight());
            y += w.getHeight() + w.m_iMarginBottom + sp;
          }
        }
        else
        {
          int x;
          // Left groups start at the left edge, right groups end at the right edge, centre groups
          // are centred.
          if (a == ALIGN.TopLeft || a == ALIGN.BottomLeft)
            x = l;
          else if (a == ALIGN.TopRight || a == ALIGN.BottomRight)
            x = r - total;
          else
            x = (l + r - total) / 2;
          for (GBaseWidget<?> w : group)
          {
            x += w.m_iMarginLeft;
            // Members of the top alignments sit at the top edge, the others at the bottom edge.
            int y = (a == ALIGN.TopLeft || a == ALIGN.TopCenter || a == ALIGN.TopRight) ? t + w.m_iMarginTop : b - w.m_iMarginBottom - w.getHeight();
            w.placeAt(x + w.m_iAlignDX, y + w.m_iAlignDY, x + w.m_iAlignDX + w.getWidth(), y + w.m_iAlignDY + w.getHeight());
            x += w.getWidth() + w.m_iMarginRight + sp;
          }
        }
      }
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      drawTitle(c);
      // Children are drawn from a copy in list order; popups are skipped because the workspace
      // draws them above everything.
      for (GBaseWidget<?> w : new ArrayList<GBaseWidget<?>>(m_aChildren))
        if (w.m_bVisible && w.m_pParentButton == null)
          w.draw();
    }

    /** Draws the caption as a title strip when getTitleHeight() > 0. */
    protected void drawTitle(PGraphics c)
    {
      int th = getTitleHeight();
      if (th <= 0 || m_sCaption.length() == 0)
        return;
      // The title is drawn in the strip's height, indented 2 px, in the normal text colour.
      drawText(c, m_sCaption, Extents.Left + m_iPadLeft + 2, Extents.Top + m_iPadTop, Extents.Right - m_iPadRight,
        Extents.Top + m_iPadTop + th, LEFT, CENTER, getValidColorScheme().TextNormal);
    }

    @Override
    protected boolean hasStateColors() { return false; }

    @Override
    public GBaseWidget<?> findWidgetAt(int x, int y)
    {
      // A point outside this container or a hidden container yields nothing.
      if (!m_bVisible || !Extents.contains(x, y))
        return null;
      // Children are searched from the top down.
      for (int i = m_aChildren.size() - 1; i >= 0; i--)
      {
        GBaseWidget<?> w = m_aChildren.get(i);
        // Popups are hit-tested by the workspace from its popup list.
        if (w.m_pParentButton != null)
          continue;
        GBaseWidget<?> hit = w.findWidgetAt(x, y);
        if (hit != null)
          return hit;
      }
      // A point on the container but on no child returns the container itself.
      return this;
    }

    /** Containers only block the pointer where they draw a background. */
    @Override
    public boolean handlePointerEvent()
    {
      // Containers without a background let the pointer through, except while they hold a press,
      // so that press can finish.
      if (!m_bShowBackground && !m_bPressed)
        return false;
      return super.handlePointerEvent();
    }

    /** Makes this container the popup of button b (it starts hidden). */
    public T setParentButton(GButton b, LINK_STYLE style)
    {
      // Same as linkToParentButton, returning the concrete type.
      linkToParentButton(b, style);
      return getThis();
    }
  }

  public class GContainer extends GBaseContainer<GContainer>
  {
    public GContainer(String caption)
    {
      super(caption);
      // No background, so the container is transparent to the pointer.
      m_bShowBackground = false;
    }

    @Override
    protected GContainer getThis() { return this; }
  }

  /** A panel with background and border; a non-empty caption is drawn as a title at the top. */
  public class GPanel extends GBaseContainer<GPanel>
  {
    public GPanel() { this(""); }

    public GPanel(String caption) { super(caption); }

    @Override
    protected GPanel getThis() { return this; }

    /**
     * Line height plus 4: 20 px at 12 pt; no caption, no strip.
     */
    @Override
    protected int getTitleHeight() { return (m_sCaption.length() > 0) ? TextFontNormal.getLineHeight() + 4 : 0; }
  }

  /** A titled information panel; a click on its title fires its action handler. */
  public class GInfoPanel extends GBaseContainer<GInfoPanel>
  {
    public GInfoPanel(String title)
    {
      super(title);
      // Auto-fit keeps the height tracking the content.
      m_bAutoFit = true;
    }

    @Override
    protected GInfoPanel getThis() { return this; }

    /** Showing or hiding the panel fires its action handler (VALUE_CHANGED). */
    @Override
    protected GInfoPanel setShown(boolean v)
    {
      // Shows and hides, through show, hide or popups, reach the handler as VALUE_CHANGED, only on
      // an actual change.
      boolean changed = (m_bVisible != v);
      super.setShown(v);
      if (changed)
        invokeActionHandler(ACTION.VALUE_CHANGED);
      return getThis();
    }

    @Override
    protected int getTitleHeight() { return (m_sCaption.length() > 0) ? TextFontNormal.getLineHeight() + 4 : 0; }

    @Override
    protected void handleClicked()
    {
      int y = ActiveEvent.getPointerY();
      // Only clicks on the title strip call the handler; clicks below it do nothing.
      if (y < Extents.Top + m_iPadTop + getTitleHeight())
        invokeActionHandler(ACTION.POINTER_CLICKED);
    }

    @Override
    protected void drawTitle(PGraphics c)
    {
      int th = getTitleHeight();
      if (th <= 0)
        return;
      c.pushStyle();
      c.stroke(getValidColorScheme().BorderNormal);
      // A separator line along the bottom of the title strip.
      int y = Extents.Top + m_iPadTop + th - 1;
      c.line(Extents.Left + m_iPadLeft, y, Extents.Right - m_iPadRight, y);
      c.popStyle();
      super.drawTitle(c);
    }
  }

  /** A panel with a row of tabs, one per page (GContainer); a click on a tab shows its page. */
  public class GTabPanel extends GBaseContainer<GTabPanel>
  {
    /**
     * Pages are also in m_aChildren, for drawing and hit testing, but outside the flow.
     */
    protected List<GContainer> m_aPages = new ArrayList<GContainer>();
    /**
     * The tab height includes the arrow below the tabs; -1 means no page yet.
     */
    protected int m_iSelectedPage = -1, m_iTabHeight = 0, m_iArrowSize = 6;

    public GTabPanel(String caption)
    {
      super(caption);
      m_iTabHeight = getAppropriateItemSize();
    }

    @Override
    protected GTabPanel getThis() { return this; }

    public GTabPanel setArrowSize(int px) { m_iArrowSize = px; refreshDisplay(); return getThis(); }

    public GTabPanel setTabHeight(int px) { m_iTabHeight = px; updatePanelTabs(); return getThis(); }

    public void addPage(GContainer page)
    {
      // Pages stay out of layoutChildren because m_bInLayout is false; updatePanelTabs places
      // them.
      page.detach();
      page.m_pParent = this;
      page.m_bInLayout = false;
      m_aChildren.add(page);
      m_aPages.add(page);
      // The first page added becomes the selected one.
      if (m_iSelectedPage < 0)
        m_iSelectedPage = 0;
      updatePanelTabs();
    }

    public void setSelectedPage(int i)
    {
      // Out-of-range indexes are ignored.
      if (i < 0 || i >= m_aPages.size())
        return;
      m_iSelectedPage = i;
      updatePanelTabs();
      // Fires even when the page was already selected.
      invokeActionHandler(ACTION.VALUE_CHANGED);
    }

    /** Recomputes the page extents below the tab row and shows the selected page only. */
    public void updatePanelTabs()
    {
      // Pages fill the area below the tab row.
      int top = Extents.Top + m_iPadTop + m_iTabHeight;
      for (int i = 0; i < m_aPages.size(); i++)
      {
        GContainer p = m_aPages.get(i);
        // Visibility is set directly, so pages fire no ITEM_SHOWN or ITEM_HIDDEN.
        p.m_bVisible = (i == m_iSelectedPage);
        // The max keeps a page from a negative height when the panel is shorter than its tab row.
        p.placeAt(Extents.Left + m_iPadLeft, top, Extents.Right - m_iPadRight, Math.max(top, Extents.Bottom - m_iPadBottom));
        p.updateLayout(false);
      }
      refreshDisplay();
    }

    @Override
    protected void handleSizeChanged() { updatePanelTabs(); }

    /** Lays out the pages; fit = the height follows the tallest page's content. */
    @Override
    public void updateLayout(boolean fit)
    {
      // The normal layout first, then the pages are placed below the tabs.
      super.updateLayout(fit);
      updatePanelTabs();
      if (fit && !m_aPages.isEmpty())
      {
        int bottom = 0;
        for (GContainer p : m_aPages)
        {
          // Each page's guard is raised while it is measured, so a child that resizes and notifies
          // its page cannot start a nested layout of it.
          p.m_bLayingOut = true;
          bottom = Math.max(bottom, p.layoutChildren() + p.m_iPadBottom);
          p.m_bLayingOut = false;
        }
        if (bottom > 0)
        {
          // The panel's bottom becomes the tallest page's content plus padding, and the pages are
          // placed again to match.
          Extents.Bottom = bottom + m_iPadBottom;
          updatePanelTabs();
        }
      }
    }

    /** Over a tab: that page's description (the tab tooltip). */
    @Override
    public String getDescription()
    {
      // Over a tab, that page's description becomes the tooltip.
      for (int i = 0; i < m_aPages.size(); i++)
        if (getTabExtents(i).contains(ActiveEvent.getPointerX(), ActiveEvent.getPointerY()))
          return m_aPages.get(i).getDescription();
      return super.getDescription();
    }

    protected GExtents getTabExtents(int i)
    {
      GExtents e = new GExtents();
      // Tabs share the inner width equally; n of at least 1 avoids a division by zero.
      int n = Math.max(1, m_aPages.size());
      int w = (getWidth() - m_iPadLeft - m_iPadRight) / n;
      int l = Extents.Left + m_iPadLeft + i * w;
      // The arrow height is subtracted so the arrow fits below the tab. Example: tab height 30 and
      // arrow 6 give 24 px tabs.
      e.set(l, Extents.Top + m_iPadTop, l + w, Extents.Top + m_iPadTop + m_iTabHeight - m_iArrowSize);
      return e;
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      GColorScheme s = getValidColorScheme();
      int mx = ActiveEvent.getPointerX(), my = ActiveEvent.getPointerY();
      for (int i = 0; i < m_aPages.size(); i++)
      {
        GExtents e = getTabExtents(i);
        boolean sel = (i == m_iSelectedPage), hover = e.contains(mx, my);
        c.pushStyle();
        c.fill(sel ? s.BackgroundPressed : (hover ? s.BackgroundHover : s.BackgroundNormal));
        c.stroke(sel ? s.BorderPressed : s.BorderNormal);
        c.rect(e.Left + 1, e.Top + 1, e.getWidth() - 2, e.getHeight() - 2, 3);
        if (sel)
        {
          c.noStroke();
          int cx = e.getCenterX();
          // An arrow under the selected tab, in its fill, points down at the page.
          c.triangle(cx - m_iArrowSize, e.Bottom - 1, cx + m_iArrowSize, e.Bottom - 1, cx, e.Bottom + m_iArrowSize - 1);
        }
        c.popStyle();
        // Page captions are the tab labels.
        drawText(c, m_aPages.get(i).getCaption(), e.Left, e.Top, e.Right, e.Bottom, CENTER, CENTER, sel ? s.TextPressed : s.TextNormal);
      }
      super.drawContents();
    }

    @Override
    public boolean handlePointerEvent()
    {
      // A press on a tab selects its page and is consumed, so the panel itself never becomes
      // pressed.
      if (m_bVisible && m_bEnabled && ActiveEvent.getEventType() == EVENT.POINTER_PRESSED)
        for (int i = 0; i < m_aPages.size(); i++)
          if (getTabExtents(i).contains(ActiveEvent.getPointerX(), ActiveEvent.getPointerY()))
          {
            setSelectedPage(i);
            return true;
          }
      // Any move inside redraws so the tab hover colour follows the pointer.
      if (m_bVisible && ActiveEvent.getEventType() == EVENT.POINTER_MOVED && isPointerInside())
        refreshDisplay();
      return super.handlePointerEvent();
    }
  }

  //--------------------------------------------------------------------------------------------
  //  BUTTONS
  //--------------------------------------------------------------------------------------------

  /** Base of the buttons: glyph, caption, checked state, auto-toggle and a popup to invoke. */
  public abstract class GBaseButton<T extends GBaseButton<T>> extends GBaseWidget<T>
  {
    /**
     * When true a click flips m_bChecked before the handler runs.
     */
    protected boolean m_bAutoToggle = false;
    /**
     * The popup opened by invokePopup; while it is visible the button draws pressed.
     */
    protected GBaseWidget<?> m_pPopup = null;

    protected GBaseButton() { super(); }

    public T setAutoToggle(boolean b) { m_bAutoToggle = b; return getThis(); }

    public T setGlyph(GGlyph g) { m_pGlyph = g; refreshDisplay(); return getThis(); }

    public T setGlyph(GGlyph g, int h, int v, int dx, int dy)
    {
      m_pGlyph = g;
      return setGlyphAlignment(h, v, dx, dy);
    }

    public T setGlyphAlignment(int h, int v, int dx, int dy)
    {
      m_iGlyphAlignH = h;
      m_iGlyphAlignV = v;
      m_iGlyphDX = dx;
      m_iGlyphDY = dy;
      refreshDisplay();
      return getThis();
    }

    public GGlyph getGlyph() { return m_pGlyph; }

    /** Size of the check or radio indicator drawn at the left (0 = a push button). */
    protected int getIndicatorSize() { return 0; }

    /** Draws the indicator in the square (x, y, d) with the box colours set. */
    protected void drawIndicator(PGraphics c, int x, int y, int d, GColorScheme s) { }

    @Override
    protected boolean isDrawnPressed()
    {
      // Check boxes and radio buttons show their state with the indicator, so only an active press
      // darkens them; push buttons also look pressed while checked or while their popup is open.
      if (getIndicatorSize() > 0)
        return m_bPressed;
      return super.isDrawnPressed() || (m_pPopup != null && m_pPopup.isVisible());
    }

    @Override
    public int getTextColor()
    {
      // Indicator buttons keep normal text, since they never draw the pressed background behind
      // it.
      if (getIndicatorSize() > 0)
        return m_bEnabled ? getValidColorScheme().TextNormal : getValidColorScheme().TextDisabled;
      return super.getTextColor();
    }

    @Override
    protected int[] getCaptionArea()
    {
      int[] a = super.getCaptionArea();
      // The indicator's width plus a 4 px gap is reserved at the left when no glyph takes that
      // place.
      if (m_pGlyph == null && getIndicatorSize() > 0)
        a[0] += getIndicatorSize() + 4;
      return a;
    }

    /** The glyph, or the indicator where there is no visible glyph, and the caption. */
    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      int d = getIndicatorSize();
      // A blank placeholder glyph still gets the drawn indicator.
      if (d > 0 && (m_pGlyph == null || isBlankGlyph(m_pGlyph)))
      {
        GColorScheme s = getValidColorScheme();
        c.pushStyle();
        // The indicator box is filled with the hover colour under the pointer and the focus colour
        // otherwise.
        c.fill(m_bHover ? s.BackgroundHover : s.BackgroundFocus);
        c.stroke(m_bEnabled ? s.BorderNormal : s.BorderDisabled);
        drawIndicator(c, Extents.Left + 3, Extents.getCenterY() - d / 2, d, s);
        c.popStyle();
      }
      else
        drawGlyph(c, m_pGlyph);
      drawCaption(c);
    }

    @Override
    protected void handleClicked()
    {
      // The toggle happens before the handler, so the handler sees the new state.
      if (m_bAutoToggle)
        m_bChecked = !m_bChecked;
      invokeActionHandler(ACTION.POINTER_CLICKED);
    }

    public void invokePopup() { invokePopupPanel(m_pPopup); }

    /** Opens the popup panel (or menu) against this button, or closes it if open. */
    public void invokePopupPanel(GBaseWidget<?> panel)
    {
      if (panel == null)
        return;
      // A panel that is not linked yet is linked to this button on first use.
      if (panel.m_pParentButton == null)
        panel.linkToParentButton(this, LINK_STYLE.None);
      // The popup whose own button took this press counts as open: the press left it open, so the
      // click closes it instead of opening it again.
      if (panel.isVisible() || panel == m_pOwnerPressPopup)
        panel.hide();
      else
        ActiveWorkspace.openPopup(panel);
    }

    /** Places the popup against this button by its alignment and offset, kept on the canvas. */
    public void alignAsDropDown(GBaseWidget<?> p)
    {
      if (p == null)
        return;
      // With no alignment a popup opens below the button, left edges aligned.
      ALIGN a = (p.m_eAlign == ALIGN.None) ? ALIGN.BottomLeft : p.m_eAlign;
      int w = p.getWidth(), h = p.getHeight(), x, y;
      GExtents b = Extents;
      switch (a)
      {
        case TopLeft: x = b.Left; y = b.Top - h; break;
        case TopCenter: x = b.getCenterX() - w / 2; y = b.Top - h; break;
        case TopRight: x = b.Right - w; y = b.Top - h; break;
        case CenterLeft: x = b.Left - w; y = b.getCenterY() - h / 2; break;
        case CenterRight: x = b.Right; y = b.getCenterY() - h / 2; break;
        case Center: x = b.getCenterX() - w / 2; y = b.getCenterY() - h / 2; break;
        case BottomCenter: x = b.getCenterX() - w / 2; y = b.Bottom; break;
        case BottomRight: x = b.Right - w; y = b.Bottom; break;
        default: x = b.Left; y = b.Bottom; break;
      }
      x += p.m_iAlignDX;
      y += p.m_iAlignDY;
      GExtents ws = ActiveWorkspace.Extents;
      // Kept inside the workspace; a popup larger than the workspace is pinned to its left or top
      // edge.
      x = Math.max(ws.Left, Math.min(ws.Right - w, x));
      y = Math.max(ws.Top, Math.min(ws.Bottom - h, y));
      // Moving with offsetBy carries the popup's children along.
      p.offsetBy(x - p.Extents.Left, y - p.Extents.Top);
      // Containers lay out their content at the new place.
      if (p instanceof GBaseContainer)
        ((GBaseContainer<?>)p).updateLayout(false);
      refreshDisplay();
    }
  }

  public class GButton extends GBaseButton<GButton>
  {
    public GButton() { super(); }
    /**
     * Null becomes an empty caption.
     */
    public GButton(String caption) { super(); m_sCaption = (caption == null) ? "" : caption; }
    public GButton(GGlyph glyph) { super(); m_pGlyph = glyph; }

    @Override
    protected GButton getThis() { return this; }
  }

  /** A check box: the glyph (or a drawn box) at the left shows the checked state. */
  public class GCheckBox extends GBaseButton<GCheckBox>
  {
    public GCheckBox(String caption) { this(null, caption); }

    public GCheckBox(GGlyph checkGlyph, String caption)
    {
      super();
      m_pGlyph = checkGlyph;
      m_sCaption = (caption == null) ? "" : caption;
      // Clicking toggles the check; no background is drawn and caption and glyph sit at the left.
      m_bAutoToggle = true;
      m_bShowBackground = false;
      m_iCaptionAlignH = LEFT;
      m_iGlyphAlignH = LEFT;
    }

    @Override
    protected GCheckBox getThis() { return this; }

    @Override
    protected int getGlyphState()
    {
      if (!m_bEnabled) return 3;
      // A checked box shows frame 2 even under the pointer.
      return m_bChecked ? 2 : (m_bHover ? 1 : 0);
    }

    /**
     * Font size plus 2, capped at the height minus 6 and at least 8: a 12 pt font in a 30 px box
     * gives 14.
     */
    @Override
    protected int getIndicatorSize() { return Math.max(8, Math.min(getHeight() - 6, TextFontNormal.getSize() + 2)); }

    @Override
    protected void drawIndicator(PGraphics c, int x, int y, int d, GColorScheme s)
    {
      c.rect(x, y, d, d, 2);
      if (m_bChecked)
      {
        c.stroke(m_bEnabled ? s.BorderPressed : s.BorderDisabled);
        c.strokeWeight(2);
        // The tick is two strokes at fixed fractions of the box.
        c.line(x + d * 0.2f, y + d * 0.5f, x + d * 0.42f, y + d * 0.75f);
        c.line(x + d * 0.42f, y + d * 0.75f, x + d * 0.8f, y + d * 0.25f);
      }
    }
  }

  /** A radio button: a click checks it and unchecks the rest of its group. */
  public class GRadioButton extends GBaseButton<GRadioButton>
  {
    /**
     * Every member references the same list object, so checking one can reach all the others.
     */
    protected List<GRadioButton> m_aGroup = null;

    public GRadioButton(String caption)
    {
      super();
      m_sCaption = (caption == null) ? "" : caption;
      m_bShowBackground = false;
      m_iCaptionAlignH = LEFT;
      // A new button leads a group of its own.
      m_aGroup = new ArrayList<GRadioButton>();
      m_aGroup.add(this);
    }

    @Override
    protected GRadioButton getThis() { return this; }

    /** Joins the leader's group; null = this button leads its own group. */
    public GRadioButton setGroup(GRadioButton leader)
    {
      // null or the button itself leaves the grouping unchanged.
      if (leader == null || leader == this)
        return getThis();
      // The button leaves its current list and joins the leader's list once.
      m_aGroup.remove(this);
      m_aGroup = leader.m_aGroup;
      if (!m_aGroup.contains(this))
        m_aGroup.add(this);
      return getThis();
    }

    @Override
    public void setCheckedWithoutNotifying(boolean c)
    {
      // Checking clears every member, this one included, and then sets this one; unchecking
      // touches only this button.
      if (c)
        for (GRadioButton r : m_aGroup)
          r.m_bChecked = false;
      m_bChecked = c;
      refreshDisplay();
    }

    @Override
    protected void handleClicked()
    {
      // Clicking an already checked button keeps it checked and still calls the handler.
      setCheckedWithoutNotifying(true);
      invokeActionHandler(ACTION.POINTER_CLICKED);
    }

    @Override
    protected int getIndicatorSize() { return TextFontNormal.getSize() + 2; }

    @Override
    protected void drawIndicator(PGraphics c, int x, int y, int d, GColorScheme s)
    {
      // The outer ring, then a dot of half the diameter when checked.
      c.ellipse(x + d / 2, y + d / 2, d, d);
      if (m_bChecked)
      {
        c.noStroke();
        c.fill(m_bEnabled ? s.BackgroundPressed : s.BorderDisabled);
        c.ellipse(x + d / 2, y + d / 2, d * 0.5f, d * 0.5f);
      }
    }
  }

  //--------------------------------------------------------------------------------------------
  //  LABELS, SHAPES AND IMAGES
  //--------------------------------------------------------------------------------------------

  /** Static multi-line text; clickable labels fire their action handler. */
  public class GLabel extends GBaseWidget<GLabel>
  {
    /**
     * Normal text colour; disabled and hovered clickable labels use scheme colours instead.
     */
    protected int m_iTextColor;
    protected boolean m_bClickable = false;

    public GLabel() { this(""); }

    public GLabel(String caption) { this(caption, DefaultColorScheme.TextNormal, LEFT, CENTER); }

    public GLabel(String caption, int textColor, int hAlign, int vAlign)
    {
      super();
      m_sCaption = (caption == null) ? "" : caption;
      m_iTextColor = textColor;
      m_iCaptionAlignH = hAlign;
      m_iCaptionAlignV = vAlign;
      m_bShowBackground = false;
      // Sized to the text: widest line plus 8 and lines times line height plus 4, but never
      // narrower than the default item width. Example: two lines at 16 px make it 36 px high.
      int lines = m_sCaption.split("\n", -1).length;
      placeAt(0, 0, Math.max(getWidth(), getTextWidth(m_sCaption) + 8), lines * TextFontNormal.getLineHeight() + 4);
    }

    @Override
    protected GLabel getThis() { return this; }

    public GLabel setColor(int argb) { m_iTextColor = argb; refreshDisplay(); return getThis(); }

    public GLabel setClickable(boolean b) { m_bClickable = b; return getThis(); }

    @Override
    public int getTextColor()
    {
      if (!m_bEnabled)
        return getValidColorScheme().TextDisabled;
      // A hovered clickable label uses the hover border colour, like a link.
      if (m_bClickable && m_bHover)
        return getValidColorScheme().BorderHover;
      return m_iTextColor;
    }

    @Override
    public void drawContents()
    {
      super.drawContents();
      if (m_bClickable && m_bHover)
      {
        PGraphics c = getGraphicsCanvas();
        int[] a = getCaptionArea();
        // The underline spans the first line's measured width, placed by the caption alignment.
        int w = getTextWidth(m_sCaption), x = (m_iCaptionAlignH == LEFT) ? a[0] : (m_iCaptionAlignH == RIGHT ? a[2] - w : (a[0] + a[2] - w) / 2);
        // Under the first line for TOP alignment, otherwise just under the vertical centre; never
        // below the widget's last row.
        int y = Math.min(Extents.Bottom - 1, (m_iCaptionAlignV == TOP) ? a[1] + TextFontNormal.getLineHeight() : Extents.getCenterY() + TextFontNormal.getSize() / 2 + 1);
        c.pushStyle();
        c.stroke(getTextColor());
        c.line(x + m_iCaptionDX, y + m_iCaptionDY, x + w + m_iCaptionDX, y + m_iCaptionDY);
        c.popStyle();
      }
    }

    @Override
    public boolean handlePointerEvent()
    {
      // Non-clickable labels pass presses and other events to their listener but never consume
      // them, so the pointer reaches what is under them; moves and exits are not passed on.
      if (!m_bClickable)
      {
        EVENT e = ActiveEvent.getEventType();
        if (m_bVisible && isPointerInside() && e != EVENT.POINTER_MOVED && e != EVENT.POINTER_EXITED)
          fireEvent(e);
        return false;
      }
      boolean r = super.handlePointerEvent();
      // The hand cursor shows while a clickable label is hovered and the arrow comes back on a
      // move or exit.
      if (m_bHover)
        m_pApplet.cursor(HAND);
      else if (ActiveEvent.getEventType() == EVENT.POINTER_EXITED || ActiveEvent.getEventType() == EVENT.POINTER_MOVED)
        m_pApplet.cursor(ARROW);
      return r;
    }
  }

  /** A drawn primitive; LINE (4) is a horizontal rule placed by setAlignContent. */
  public class GShape extends GBaseWidget<GShape>
  {
    /**
     * A Processing shape constant: LINE, ELLIPSE, or anything else for a rectangle.
     */
    protected int m_iKind;
    /**
     * null uses the scheme's normal border colour.
     */
    protected Integer m_iStrokeColor = null;

    public GShape(int kind)
    {
      super();
      m_iKind = kind;
      m_bShowBackground = false;
      // One point size high by default.
      placeAt(0, 0, getWidth(), getAppropriatePointSize());
    }

    @Override
    protected GShape getThis() { return this; }

    public GShape setStrokeColor(int argb) { m_iStrokeColor = argb; refreshDisplay(); return getThis(); }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      c.pushStyle();
      c.stroke((m_iStrokeColor != null) ? m_iStrokeColor : getValidColorScheme().BorderNormal);
      c.strokeWeight(1);
      c.noFill();
      if (m_iKind == LINE)
      {
        int y;
        // The line's height follows the content alignment: the top, the bottom, or the middle for
        // anything else.
        switch (m_eContentAlign)
        {
          case TopLeft: case TopCenter: case TopRight: y = Extents.Top; break;
          case BottomLeft: case BottomCenter: case BottomRight: y = Extents.Bottom; break;
          default: y = Extents.getCenterY(); break;
        }
        c.line(Extents.Left, y, Extents.Right, y);
      }
      else if (m_iKind == ELLIPSE)
        c.ellipse(Extents.getCenterX(), Extents.getCenterY(), getWidth(), getHeight());
      else
        c.rect(Extents.Left, Extents.Top, getWidth(), getHeight());
      c.popStyle();
    }

    /**
     * Shapes never take the pointer.
     */
    @Override
    public boolean handlePointerEvent() { return false; }
  }

  /** An icon image, optionally a vertical strip of state frames, scalable. */
  public class GGlyph
  {
    /**
     * One image holding m_iStates frames stacked vertically.
     */
    protected PImage m_pImage;
    /**
     * The margin is a transparent border trimmed from each frame before drawing.
     */
    protected int m_iStates = 1, m_iMargin = 0;
    /**
     * Multiplies the visible size; resize accumulates into it.
     */
    protected float m_fScale = 1.0f;

    /**
     * A null image becomes a 1x1 blank so no method has to handle null.
     */
    public GGlyph(PImage img) { m_pImage = (img != null) ? img : blankImage(1, 1); }

    /** (image, 0, 0): the whole image as one state; otherwise the ints are the states and the margin. */
    public GGlyph(PImage img, int states, int margin)
    {
      this(img);
      m_iStates = Math.max(1, states);
      m_iMargin = Math.max(0, margin);
    }

    public GGlyph(GGlyph other)
    {
      // The copy shares the same PImage; the frame cache is rebuilt on first use.
      m_pImage = other.m_pImage;
      m_iStates = other.m_iStates;
      m_iMargin = other.m_iMargin;
      m_fScale = other.m_fScale;
    }

    /**
     * Changing the frame layout discards the cached frames.
     */
    public GGlyph setVerticalStateCount(int n) { m_iStates = Math.max(1, n); m_aFrames = null; return this; }

    public GGlyph setTransparentMargin(int px) { m_iMargin = Math.max(0, px); m_aFrames = null; return this; }

    /**
     * Factors multiply: resize(2) twice gives four times the size. Non-positive factors are
     * ignored.
     */
    public void resize(float factor) { if (factor > 0) m_fScale *= factor; }

    public PImage getImage() { return m_pImage; }

    /**
     * Integer division: a 96 px strip of 4 states gives 24 px frames.
     */
    protected int getFrameHeight() { return m_pImage.height / m_iStates; }

    /**
     * Example: 32 px wide with margin 2 at scale 1.5 gives (32 - 4) * 1.5 = 42.
     */
    public int getVisibleWidth() { return Math.round((m_pImage.width - 2 * m_iMargin) * m_fScale); }
    public int getVisibleHeight() { return Math.round((getFrameHeight() - 2 * m_iMargin) * m_fScale); }

    /** Draws frame state (clamped to the frames present) with its top-left at (x, y). */
    public void draw(PGraphics c, int x, int y, int state)
    {
      drawScaled(c, x, y, getVisibleWidth(), getVisibleHeight(), state);
    }

    public void drawScaled(PGraphics c, int x, int y, int w, int h, int state)
    {
      // No canvas or an empty target size draws nothing.
      if (c == null || w <= 0 || h <= 0)
        return;
      // The state is clamped to the frames present, so state 3 on a one-frame glyph shows frame 0.
      PImage frame = getFrame(Math.max(0, Math.min(m_iStates - 1, state)));
      c.pushStyle();
      c.imageMode(CORNER);
      // noTint keeps a tint left on the canvas from colouring the icon.
      c.noTint();
      c.image(frame, x, y, w, h);
      c.popStyle();
    }

    protected PImage[] m_aFrames = null;

    /** Frame i without the transparent margin (cached). */
    protected PImage getFrame(int i)
    {
      // A single frame with no margin is the image itself and needs no copy.
      if (m_iStates == 1 && m_iMargin == 0)
        return m_pImage;
      // The cache is reallocated when the state count changed.
      if (m_aFrames == null || m_aFrames.length != m_iStates)
        m_aFrames = new PImage[m_iStates];
      if (m_aFrames[i] == null)
      {
        int fh = getFrameHeight();
        // Copies the frame without its margin; width and height are at least 1.
        m_aFrames[i] = m_pImage.get(m_iMargin, i * fh + m_iMargin, Math.max(1, m_pImage.width - 2 * m_iMargin), Math.max(1, fh - 2 * m_iMargin));
      }
      return m_aFrames[i];
    }
  }

  /** Image widget: draws its glyph scaled into the extents. */
  public abstract class GBaseImage<T extends GBaseImage<T>> extends GBaseWidget<T>
  {
    protected GBaseImage(GGlyph img)
    {
      super();
      m_pGlyph = img;
      m_bShowBackground = false;
      // The widget takes the glyph's visible size.
      if (img != null)
        placeAt(0, 0, img.getVisibleWidth(), img.getVisibleHeight());
    }

    public void setImage(GGlyph g, boolean resize)
    {
      m_pGlyph = g;
      // Resizing goes through setSize, which fixes the size and relays out the parent.
      if (resize && g != null)
        setSize(g.getVisibleWidth(), g.getVisibleHeight());
      refreshDisplay();
    }

    @Override
    public void drawContents()
    {
      // The glyph's first frame is stretched to the widget, whatever its own size.
      if (m_pGlyph != null)
        m_pGlyph.drawScaled(getGraphicsCanvas(), Extents.Left, Extents.Top, getWidth(), getHeight(), 0);
    }
  }

  public class GImage extends GBaseImage<GImage>
  {
    public GImage(String file)
    {
      // A missing file gives a blank image of 4 by 2 item sizes.
      super(new GGlyph(loadImageOrBlank(file)));
    }

    @Override
    protected GImage getThis() { return this; }

    /** A plain image takes the pointer only when it has a handler or listener. */
    @Override
    public boolean handlePointerEvent()
    {
      // A plain image lets the pointer through to what lies beneath.
      if (m_pActionHandler == null && m_pEventListener == null)
        return false;
      return super.handlePointerEvent();
    }

    public void resize(float factor)
    {
      // The glyph's scale and the widget's size change together.
      if (m_pGlyph != null && factor > 0)
      {
        m_pGlyph.resize(factor);
        setSize(m_pGlyph.getVisibleWidth(), m_pGlyph.getVisibleHeight());
      }
    }
  }

  protected PImage loadImageOrBlank(String file)
  {
    PImage img = tryLoadImage(file);
    // 120 by 60 px at the medium density.
    return (img != null) ? img : blankImage(getAppropriateItemSize() * 4, getAppropriateItemSize() * 2);
  }

  //--------------------------------------------------------------------------------------------
  //  HELP
  //--------------------------------------------------------------------------------------------

  /** Callbacks of a help item; each returns true by default. */
  public static class GHelpEventListener
  {
    /**
     * GHelpSequence calls these without using the return values.
     */
    public boolean handleShow(GBaseHelpItem item, int index) { return true; }
    public boolean handleDraw(GBaseHelpItem item, int index) { return true; }
    public boolean handleHide(GBaseHelpItem item, int index) { return true; }
  }

  /** A caption box with a leader line to a target: a widget (or one of its items), a live PVector or a point. */
  public class GBaseHelpItem
  {
    /**
     * The highlight widget is drawn again above the dimmed canvas while its help item shows.
     */
    protected GBaseWidget<?> m_pTargetWidget = null, m_pHighlight = null;
    /**
     * With a target widget, the list item whose extents the leader points at; -1 means the whole
     * widget.
     */
    protected int m_iTargetItem = -1;
    /**
     * Read every frame, so moving the vector moves the leader.
     */
    protected PVector m_pTargetVector = null;
    protected GPoint m_pTargetPoint = null;
    protected ALIGN m_eTargetAlign = ALIGN.Center, m_eTrackerAlign = ALIGN.Center;
    protected int m_iTargetDX = 0, m_iTargetDY = 0, m_iTrackerDX = 0, m_iTrackerDY = 0;
    /**
     * The overshoot carries the leader that many pixels beyond the target.
     */
    protected int m_iCaptionDX = 0, m_iCaptionDY = 0, m_iOvershoot = 0;
    protected String m_sCaption = null;
    protected GHelpEventListener m_pListener = null;

    public GBaseHelpItem setCaptionDistance(int dx, int dy) { m_iCaptionDX = dx; m_iCaptionDY = dy; return this; }

    public GBaseHelpItem setTargetPoint(int x, int y)
    {
      // A point target replaces the widget and vector targets.
      m_pTargetPoint = new GPoint(x, y);
      m_pTargetWidget = null;
      m_pTargetVector = null;
      return this;
    }

    public GBaseHelpItem setTargetAlignment(ALIGN a, int dx, int dy)
    {
      m_eTargetAlign = (a == null) ? ALIGN.Center : a;
      m_iTargetDX = dx;
      m_iTargetDY = dy;
      return this;
    }

    public GBaseHelpItem setTrackerAlignment(ALIGN a, int dx, int dy)
    {
      m_eTrackerAlign = (a == null) ? ALIGN.Center : a;
      m_iTrackerDX = dx;
      m_iTrackerDY = dy;
      return this;
    }

    public GBaseHelpItem setCaption(String caption) { m_sCaption = caption; return this; }

    public String getCaption()
    {
      // An explicit caption wins; otherwise the target's description, and with no target an empty
      // string, which draw skips.
      if (m_sCaption != null)
        return m_sCaption;
      return (m_pTargetWidget != null) ? m_pTargetWidget.getDescription() : "";
    }

    /** The target rectangle (widget or item extents), or null for a point target. */
    protected GExtents getTargetExtents()
    {
      if (m_pTargetWidget == null)
        return null;
      // The item's extents are used when the widget reports them (lists do); otherwise the whole
      // widget.
      if (m_iTargetItem >= 0)
      {
        GExtents e = m_pTargetWidget.getItemExtents(m_iTargetItem);
        if (e != null)
          return e;
      }
      return m_pTargetWidget.Extents;
    }

    public GPoint getTargetPosition()
    {
      GPoint p = new GPoint();
      GExtents e = getTargetExtents();
      if (e != null)
      {
        GPoint a = alignPoint(e.Left, e.Top, e.Right, e.Bottom, m_eTargetAlign);
        p.x = a.x;
        p.y = a.y;
      }
      else if (m_pTargetVector != null)
      {
        p.x = Math.round(m_pTargetVector.x);
        p.y = Math.round(m_pTargetVector.y);
      }
      else if (m_pTargetPoint != null)
      {
        p.x = m_pTargetPoint.x;
        p.y = m_pTargetPoint.y;
      }
      // The target offset applies to every kind of target; with no target at all the result is
      // just the offset.
      p.x += m_iTargetDX;
      p.y += m_iTargetDY;
      return p;
    }

    /** Draws the leader and the caption box. */
    public void draw()
    {
      PGraphics c = getGraphicsCanvas();
      String text = getCaption();
      if (c == null || text == null || text.length() == 0)
        return;
      GPoint target = getTargetPosition();
      // The anchor is the target plus the caption distance and the tracker offset.
      int ax = target.x + m_iCaptionDX + m_iTrackerDX, ay = target.y + m_iCaptionDY + m_iTrackerDY;
      int pad = getAppropriatePointSize();
      int w = getTextWidth(text) + 2 * pad, h = text.split("\n", -1).length * TextFontNormal.getLineHeight() + 2 * pad;
      // The box's tracker-aligned point is put on the anchor: TopLeft puts its top-left there,
      // BottomRight its bottom-right.
      GPoint tl = alignPoint(0, 0, w, h, m_eTrackerAlign);
      int l = ax - tl.x, t = ay - tl.y;
      // The box is kept on the canvas.
      l = Math.max(0, Math.min(c.width - w, l));
      t = Math.max(0, Math.min(c.height - h, t));
      GColorScheme s = DefaultColorScheme;
      c.pushStyle();
      // The leader starts at the box point nearest the target (the target clamped into the box).
      float bx = Math.max(l, Math.min(l + w, target.x)), by = Math.max(t, Math.min(t + h, target.y));
      float dx = target.x - bx, dy = target.y - by, len = (float)Math.sqrt(dx * dx + dy * dy);
      // No leader when the target lies in the box or within 2 px of it.
      if (len > 2)
      {
        // The leader's end is pushed past the target by the overshoot and marked with a dot.
        float ex = target.x + dx / len * m_iOvershoot, ey = target.y + dy / len * m_iOvershoot;
        c.stroke(s.TextToolTip);
        c.strokeWeight(1.5f);
        c.line(bx, by, ex, ey);
        c.noStroke();
        c.fill(s.TextToolTip);
        c.ellipse(ex, ey, pad + 1, pad + 1);
      }
      c.stroke(s.BorderToolTip);
      c.strokeWeight(1);
      c.fill(s.BackgroundToolTip);
      c.rect(l, t, w, h, 4);
      c.popStyle();
      // The text is drawn after the box style is restored.
      drawText(c, text, l + pad, t + pad, l + w - pad, t + h - pad, LEFT, TOP, s.TextToolTip);
    }
  }

  /** The point of a rectangle named by an alignment. */
  protected GPoint alignPoint(int l, int t, int r, int b, ALIGN a)
  {
    // Starts at the centre using integer halves and moves to the named edges; None and Center stay
    // centred. Example: (0,0,10,10) with BottomRight gives (10,10).
    GPoint p = new GPoint((l + r) / 2, (t + b) / 2);
    switch (a)
    {
      case TopLeft: p.x = l; p.y = t; break;
      case TopCenter: p.y = t; break;
      case TopRight: p.x = r; p.y = t; break;
      case CenterLeft: p.x = l; break;
      case CenterRight: p.x = r; break;
      case BottomLeft: p.x = l; p.y = b; break;
      case BottomCenter: p.y = b; break;
      case BottomRight: p.x = r; p.y = b; break;
      default: break;
    }
    return p;
  }

  /** Per-widget help shown by the overview; the caption defaults to the widget's description. */
  public class GHelpInfo extends GBaseHelpItem
  {
    /**
     * Returns the subclass so chained calls keep their type.
     */
    @Override public GHelpInfo setCaptionDistance(int dx, int dy) { super.setCaptionDistance(dx, dy); return this; }
  }

  /** One step of a help sequence. */
  public class GHelpItem extends GBaseHelpItem
  {
    public GHelpItem() { }

    /**
     * The target is also highlighted above the dimming.
     */
    public GHelpItem(GBaseWidget<?> target) { m_pTargetWidget = m_pHighlight = target; }

    public GHelpItem(GBaseWidget<?> target, ALIGN targetAlign, String caption, ALIGN captionAlign, int dx, int dy)
    {
      m_pTargetWidget = m_pHighlight = target;
      setCaption(caption);
      setAlignment(targetAlign, captionAlign, dx, dy);
    }

    @Override public GHelpItem setTargetPoint(int x, int y) { super.setTargetPoint(x, y); return this; }
    @Override public GHelpItem setCaption(String caption) { super.setCaption(caption); return this; }

    /** The leader ends at targetAlign of the target; the caption's captionAlign point sits at target + (dx, dy). */
    public GHelpItem setAlignment(ALIGN targetAlign, ALIGN captionAlign, int dx, int dy)
    {
      // The caption distance becomes the offset from the target point to the caption's aligned
      // point.
      m_eTargetAlign = (targetAlign == null) ? ALIGN.Center : targetAlign;
      m_eTrackerAlign = (captionAlign == null) ? ALIGN.Center : captionAlign;
      m_iCaptionDX = dx;
      m_iCaptionDY = dy;
      return this;
    }

    public GHelpItem setTargetOvershoot(int px) { m_iOvershoot = px; return this; }

    public GHelpItem setTargetAlignmentOffset(int dx, int dy) { m_iTargetDX = dx; m_iTargetDY = dy; return this; }

    public GHelpItem setTargetVector2D(PVector p)
    {
      // A vector target replaces the widget and point targets.
      m_pTargetVector = p;
      m_pTargetWidget = null;
      m_pTargetPoint = null;
      return this;
    }

    public GHelpItem setTargetWidget(GBaseWidget<?> w) { return setTargetWidget(w, -1); }

    public GHelpItem setTargetWidget(GBaseWidget<?> w, int itemIndex)
    {
      // The widget becomes the highlight as well.
      m_pTargetWidget = m_pHighlight = w;
      m_iTargetItem = itemIndex;
      m_pTargetVector = null;
      m_pTargetPoint = null;
      return this;
    }

    public GHelpItem setEventListener(GHelpEventListener l) { m_pListener = l; return this; }
  }

  /** A run of help items shown one at a time. */
  public class GHelpSequence
  {
    protected List<GBaseHelpItem> m_aItems = new ArrayList<GBaseHelpItem>();
    /**
     * -1 means the sequence is inactive.
     */
    protected int m_iIndex = -1;

    public GHelpSequence add(GBaseHelpItem item)
    {
      // null items are ignored.
      if (item != null)
        m_aItems.add(item);
      return this;
    }

    public boolean isActive() { return m_iIndex >= 0; }

    public void clear()
    {
      m_aItems.clear();
      m_iIndex = -1;
    }

    public void start()
    {
      // An empty sequence does not start.
      if (m_aItems.isEmpty())
        return;
      // The help overview closes, since the dispatcher treats the two modes as exclusive.
      ActiveWorkspace.showHelpInformation(false);
      m_iIndex = 0;
      showCurrent();
    }

    protected GBaseHelpItem current() { return (m_iIndex >= 0 && m_iIndex < m_aItems.size()) ? m_aItems.get(m_iIndex) : null; }

    protected void showCurrent()
    {
      GBaseHelpItem item = current();
      if (item != null && item.m_pListener != null)
        item.m_pListener.handleShow(item, m_iIndex);
      // Two frames so the dimmed overlay appears at once.
      redraw(1);
    }

    protected void hideCurrent()
    {
      GBaseHelpItem item = current();
      if (item != null && item.m_pListener != null)
        item.m_pListener.handleHide(item, m_iIndex);
    }

    public void next()
    {
      hideCurrent();
      // Past the last item the sequence clears its items, so start() needs them added again.
      m_iIndex++;
      if (m_iIndex >= m_aItems.size())
        clear();
      else
        showCurrent();
      redraw(1);
    }

    public void cancel()
    {
      // The current item's listener is told it hides before the sequence empties.
      hideCurrent();
      clear();
      redraw(1);
    }

    public void draw(PGraphics c)
    {
      GBaseHelpItem item = current();
      if (item == null)
        return;
      // The canvas is dimmed, the highlighted widget is drawn above the dimming, then the
      // listener's drawing and the callout.
      dimCanvas(c);
      if (item.m_pHighlight != null && item.m_pHighlight.isShowing())
        item.m_pHighlight.draw();
      if (item.m_pListener != null)
        item.m_pListener.handleDraw(item, m_iIndex);
      item.draw();
      // While a sequence is active every frame asks for another.
      redraw(1);
    }
  }

  protected void dimCanvas(PGraphics c)
  {
    c.pushStyle();
    c.noStroke();
    // Half-transparent black over the whole canvas.
    c.fill(0x80000000);
    c.rect(0, 0, c.width, c.height);
    c.popStyle();
  }

  //--------------------------------------------------------------------------------------------
  //  ERROR INDICATOR AND DELAYED EVENTS
  //--------------------------------------------------------------------------------------------

  /** A message box that pops up against a widget and hides after a while or on the next input. */
  public class GErrorIndicator
  {
    /**
     * The side the box slides in from; None shows it in place.
     */
    protected ALIGN m_eAnimation = ALIGN.Center;
    protected GBaseWidget<?> m_pWidget = null;
    protected String m_sMessage = null;
    protected int m_iFrame = 0;
    /**
     * Shown for 120 drawn frames, two seconds at Processing's default 60 fps, sliding in over the
     * first 8.
     */
    protected static final int FRAMES_SHOWN = 120, FRAMES_ANIMATED = 8;

    public GErrorIndicator setPopupAnimation(ALIGN a) { m_eAnimation = (a == null) ? ALIGN.None : a; return this; }

    public void show(GBaseWidget<?> w, String message)
    {
      m_pWidget = w;
      m_sMessage = message;
      // Showing restarts the frame count.
      m_iFrame = 0;
      redraw(1);
    }

    public void hide()
    {
      // Redraws only when a message was visible.
      if (m_sMessage != null)
        refreshDisplay();
      m_sMessage = null;
      m_pWidget = null;
    }

    public boolean isVisible() { return m_sMessage != null; }

    public void draw(PGraphics c)
    {
      if (m_sMessage == null)
        return;
      // Counts drawn frames, not time; drawIfRequired keeps drawing while the message is visible.
      if (++m_iFrame > FRAMES_SHOWN)
      {
        hide();
        return;
      }
      GExtents e = (m_pWidget != null) ? m_pWidget.Extents : ActiveWorkspace.Extents;
      // Anchored below the centre of the widget, or of the workspace without one.
      int x = e.getCenterX(), y = e.Bottom;
      int vAlign = TOP;
      // Estimated box height: lines plus 20 px for padding and arrow.
      int h = m_sMessage.split("\n", -1).length * TextFontNormal.getLineHeight() + 20;
      // When the box would run off the bottom it goes above the widget, pointing down.
      if (y + h > c.height)
      {
        y = e.Top;
        vAlign = BOTTOM;
      }
      // Animation progress from 0 to 1 over the first 8 frames.
      float f = Math.min(1f, m_iFrame / (float)FRAMES_ANIMATED);
      if (m_eAnimation != ALIGN.None && f < 1f)
      {
        // The slide offset shrinks from three item sizes to 0: at frame 4 it is (1 - 0.5) * 3 * 30
        // = 45 px at the medium density.
        int d = Math.round((1f - f) * 3 * getAppropriateItemSize());
        // alignPoint on the square (-1,-1,1,1) yields a unit direction: TopLeft gives (-1,-1),
        // Center gives (0,0).
        GPoint dir = alignPoint(-1, -1, 1, 1, m_eAnimation);
        x += dir.x * d;
        y += dir.y * d;
      }
      GColorScheme s = (m_pWidget != null) ? m_pWidget.getValidColorScheme() : DefaultColorScheme;
      // The text colour contrasts with the error colour.
      TextFontNormal.drawArrowBox(m_sMessage, x, y, s.ColorError, getContrastingTextColor(s.ColorError, 0xffffffff, 0xff000000), vAlign);
      redraw(1);
    }
  }

  protected class GDelayedEvent
  {
    GBaseWidget<?> m_pWidget;
    EVENT m_eEvent;
    /**
     * Due time in milliseconds of the system clock.
     */
    long m_lDue;
  }

  //--------------------------------------------------------------------------------------------
  //  WORKSPACE
  //--------------------------------------------------------------------------------------------

  /** The canvas-sized root container: widgets, open popups, dialog, calculator and help. */
  public class GWorkspace extends GBaseContainer<GWorkspace>
  {
    /**
     * Open popups from bottom to top; the last one is the active popup.
     */
    protected List<GBaseWidget<?>> m_aPopups = new ArrayList<GBaseWidget<?>>();
    /**
     * Pending delayed events, delivered by pre() once due.
     */
    protected List<GDelayedEvent> m_aDelayed = new ArrayList<GDelayedEvent>();
    protected GBaseWidget<?> m_pDialog = null;
    /** The open calculator (null once it hides). */
    protected GSimpleCalculator m_pCalculator = null;
    /**
     * The help tour; always present, inactive when empty.
     */
    protected GHelpSequence m_pHelpSequence = new GHelpSequence();
    protected GErrorIndicator m_pErrorIndicator = new GErrorIndicator();
    /**
     * True while the help overview of every widget's help info is on.
     */
    protected boolean m_bShowHelpInfo = false;

    public GWorkspace()
    {
      super("");
      // Alignment layout: workspace children are pinned to window edges by their ALIGN group.
      m_eLayout = LAYOUT.Alignment;
      m_bShowBackground = false;
    }

    @Override
    protected GWorkspace getThis() { return this; }

    /**
     * The root never consumes, so unhandled events fall through to the model.
     */
    @Override
    public boolean handlePointerEvent() { return false; }

    @Override
    public void draw()
    {
      // No background and no visibility check: the root always draws its children.
      drawContents();
    }

    /** Opens a popup against its parent button; popups that do not contain that button close. */
    public void openPopup(GBaseWidget<?> p)
    {
      // Every open popup closes except p and the ones containing p's button, so opening a submenu
      // keeps its chain of parent popups open.
      for (int i = m_aPopups.size() - 1; i >= 0; i--)
      {
        GBaseWidget<?> q = m_aPopups.get(i);
        if (q != p && (p.m_pParentButton == null || !p.m_pParentButton.isDescendantOf(q)))
          closePopup(q);
      }
      // Order: let the popup fit itself, lay it out, align it to its button, move it to the top of
      // the list, then show it.
      p.onPopupOpening();
      if (p instanceof GBaseContainer)
        ((GBaseContainer<?>)p).updateLayout(false);
      if (p.m_pParentButton != null)
        p.m_pParentButton.alignAsDropDown(p);
      // Removing first keeps each popup in the list once, at the top.
      m_aPopups.remove(p);
      m_aPopups.add(p);
      p.setShown(true);
      refreshDisplay();
    }

    /** Closes a popup and every popup opened from inside it. */
    public void closePopup(GBaseWidget<?> p)
    {
      // Popups opened from inside p close first, recursively.
      for (GBaseWidget<?> q : new ArrayList<GBaseWidget<?>>(m_aPopups))
        if (q != p && q.m_pParentButton != null && q.m_pParentButton.isDescendantOf(p))
          closePopup(q);
      m_aPopups.remove(p);
      p.setShown(false);
      // Focus held inside the closed popup is dropped.
      if (m_pFocus != null && m_pFocus.isDescendantOf(p))
        m_pFocus = null;
      refreshDisplay();
    }

    public GBaseWidget<?> getActivePopup() { return m_aPopups.isEmpty() ? null : m_aPopups.get(m_aPopups.size() - 1); }

    public void cancelActivePopup()
    {
      GBaseWidget<?> p = getActivePopup();
      if (p != null)
        closePopup(p);
    }

    public void closeAllActivePopups()
    {
      // Closed from the top down, so children close before their parents.
      while (!m_aPopups.isEmpty())
        closePopup(m_aPopups.get(m_aPopups.size() - 1));
    }

    /** Shows a panel as a modal dialog, placed by its own alignment (or align) on the canvas. */
    public void setActiveDialog(GBaseWidget<?> panel, ALIGN align)
    {
      if (panel == null)
        return;
      // Any open popups close when a dialog opens.
      closeAllActivePopups();
      m_pDialog = panel;
      if (panel instanceof GBaseContainer)
        ((GBaseContainer<?>)panel).updateLayout(false);
      // The panel's own alignment wins over the argument.
      placeDialog(panel, (panel.m_eAlign != ALIGN.None) ? panel.m_eAlign : align);
      panel.setShown(true);
      refreshDisplay();
    }

    /**
     * A hidden dialog counts as none.
     */
    public GBaseWidget<?> getActiveDialog() { return (m_pDialog != null && m_pDialog.isVisible()) ? m_pDialog : null; }

    protected void placeDialog(GBaseWidget<?> panel, ALIGN align)
    {
      int w = panel.getWidth(), h = panel.getHeight(), sp = m_iLayoutSpacing;
      // The named point of the workspace, inset by the spacing, meets the same named point of the
      // panel: TopRight puts the panel's top-right corner one spacing from the window's top-right.
      GPoint p = alignPoint(Extents.Left + sp, Extents.Top + sp, Extents.Right - sp, Extents.Bottom - sp, (align == null) ? ALIGN.Center : align);
      GPoint o = alignPoint(0, 0, w, h, (align == null) ? ALIGN.Center : align);
      // The panel's own align offsets apply last.
      int x = p.x - o.x + panel.m_iAlignDX, y = p.y - o.y + panel.m_iAlignDY;
      panel.offsetBy(x - panel.Extents.Left, y - panel.Extents.Top);
    }

    public void showErrorIndicator(GBaseWidget<?> widget, String message) { m_pErrorIndicator.show(widget, message); }

    public GErrorIndicator getErrorIndicator() { return m_pErrorIndicator; }

    public void addOrReplaceDelayedEvent(GBaseWidget<?> widget, EVENT event, int delayMs)
    {
      // At most one pending entry per widget and event: adding again replaces the old one and
      // restarts the delay.
      for (Iterator<GDelayedEvent> it = m_aDelayed.iterator(); it.hasNext();)
      {
        GDelayedEvent d = it.next();
        if (d.m_pWidget == widget && d.m_eEvent == event)
          it.remove();
      }
      GDelayedEvent d = new GDelayedEvent();
      d.m_pWidget = widget;
      d.m_eEvent = event;
      // Negative delays count as 0, so the event fires on the next pre().
      d.m_lDue = System.currentTimeMillis() + Math.max(0, delayMs);
      m_aDelayed.add(d);
    }

    /** Delivers the delayed events that are due to their widgets' event listeners. */
    protected void fireDueDelayedEvents()
    {
      long now = System.currentTimeMillis();
      // A copy is iterated because a listener may add events while being notified.
      for (GDelayedEvent d : new ArrayList<GDelayedEvent>(m_aDelayed))
        if (d.m_lDue <= now)
        {
          m_aDelayed.remove(d);
          if (d.m_pWidget != null)
            d.m_pWidget.fireEvent(d.m_eEvent);
        }
    }

    public void showHelpInformation(boolean show)
    {
      m_bShowHelpInfo = show;
      refreshDisplay();
    }

    public GHelpSequence getHelpSequence() { return m_pHelpSequence; }

    /** Draws the help callouts of every showing widget. */
    protected void drawHelpInformation(PGraphics c)
    {
      dimCanvas(c);
      // Showing widgets with help info are collected, workspace first and then the open popups.
      List<GBaseWidget<?>> all = new ArrayList<GBaseWidget<?>>();
      collectWidgets(this, all);
      for (GBaseWidget<?> p : m_aPopups)
        collectWidgets(p, all);
      all.removeIf(w -> w.m_pHelpInfo == null || !w.isShowing());
      // They are drawn again above the dimming so each stands out.
      for (GBaseWidget<?> w : all)
        w.draw();
      for (GBaseWidget<?> w : all)
      {
        // Each info is aimed at its own widget before its callout draws.
        w.m_pHelpInfo.m_pTargetWidget = w;
        w.m_pHelpInfo.draw();
      }
    }

    protected void collectWidgets(GBaseWidget<?> w, List<GBaseWidget<?>> out)
    {
      // Hidden subtrees are skipped.
      if (!w.m_bVisible)
        return;
      out.add(w);
      if (w instanceof GBaseContainer)
        for (GBaseWidget<?> ch : ((GBaseContainer<?>)w).m_aChildren)
          if (ch.m_pParentButton == null)
            collectWidgets(ch, out);
    }

    /** The topmost widget under (x, y): calculator, popups, then the workspace children. */
    public GBaseWidget<?> findTopWidgetAt(int x, int y)
    {
      // Order: calculator, then popups from the top, then the workspace children.
      if (m_pCalculator != null)
      {
        GBaseWidget<?> w = m_pCalculator.findWidgetAt(x, y);
        if (w != null)
          return w;
      }
      for (int i = m_aPopups.size() - 1; i >= 0; i--)
      {
        GBaseWidget<?> w = m_aPopups.get(i).findWidgetAt(x, y);
        if (w != null)
          return w;
      }
      GBaseWidget<?> w = findWidgetAt(x, y);
      // The root itself counts as no hit, so empty space goes to the model.
      return (w == this) ? null : w;
    }

    /** Draws the open popups with their links, then the calculator. */
    protected void drawPopups(PGraphics c)
    {
      for (GBaseWidget<?> p : new ArrayList<GBaseWidget<?>>(m_aPopups))
      {
        if (!p.m_bVisible)
          continue;
        // Flushing before each popup lets its fill cover lines batched earlier under OpenGL.
        flushCanvas(c);
        p.draw();
        // The Outline link draws a ring around the button and the popup and two lines joining
        // them.
        if (p.m_eLinkStyle == LINK_STYLE.Outline && p.m_pParentButton != null)
        {
          GExtents b = p.m_pParentButton.Extents;
          c.pushStyle();
          c.noFill();
          c.stroke(p.getValidColorScheme().BorderFocus);
          c.strokeWeight(2);
          c.rect(b.Left, b.Top, b.getWidth() - 1, b.getHeight() - 1, 3);
          c.rect(p.Extents.Left, p.Extents.Top, p.getWidth() - 1, p.getHeight() - 1, 3);
          GExtents e = p.Extents;
          // The span the button and the popup share on each axis.
          int l = Math.max(b.Left, e.Left), r = Math.min(b.Right, e.Right) - 1;
          int t = Math.max(b.Top, e.Top), bt = Math.min(b.Bottom, e.Bottom) - 1;
          // Popup above or below the button: two vertical lines close the gap over the shared
          // horizontal span.
          if (r > l && (b.Top >= e.Bottom || b.Bottom <= e.Top))
          {
            int y0 = (b.Top >= e.Bottom) ? e.Bottom - 1 : b.Bottom - 1, y1 = (b.Top >= e.Bottom) ? b.Top : e.Top;
            c.line(l, y0, l, y1);
            c.line(r, y0, r, y1);
          }
          else if (bt > t && (b.Left >= e.Right || b.Right <= e.Left))
          {
            // Popup beside the button: two horizontal lines over the shared vertical span.
            int x0 = (b.Left >= e.Right) ? e.Right - 1 : b.Right - 1, x1 = (b.Left >= e.Right) ? b.Left : e.Left;
            c.line(x0, t, x1, t);
            c.line(x0, bt, x1, bt);
          }
          c.popStyle();
        }
      }
      // The calculator is drawn last, above every popup.
      if (m_pCalculator != null)
        m_pCalculator.draw();
    }
  }

  /** Renders what is batched so far: under OpenGL the batched lines would otherwise land on top of a later popup's fill. */
  protected void flushCanvas(PGraphics c)
  {
    if (c instanceof processing.opengl.PGraphicsOpenGL)
      ((processing.opengl.PGraphicsOpenGL)c).flush();
  }

  /** Opens the numeric-entry calculator over a value widget. */
  public void displaySimpleCalculator(GBaseValue<?> widget)
  {
    GWorkspace ws = ActiveWorkspace;
    // Only one calculator exists at a time; the old one hides first.
    if (ws.m_pCalculator != null)
      ws.m_pCalculator.hide();
    GSimpleCalculator calc = new GSimpleCalculator(widget);
    ws.m_pCalculator = calc;
    int w = calc.getWidth(), h = calc.getHeight();
    GExtents e = widget.Extents;
    // First choice: centred below the widget, one point size away.
    int x = e.getCenterX() - w / 2, y = e.Bottom + getAppropriatePointSize();
    // Running off the bottom moves it above the widget.
    if (y + h > ws.Extents.Bottom)
      y = e.Top - h - getAppropriatePointSize();
    // Running off the top as well puts it beside the widget: left when there is room, else right,
    // centred vertically.
    if (y < 0)
    {
      x = (e.Left > w + getAppropriatePointSize()) ? e.Left - w - getAppropriatePointSize() : e.Right + getAppropriatePointSize();
      y = e.getCenterY() - h / 2;
    }
    // Finally clamped to the workspace.
    x = Math.max(0, Math.min(ws.Extents.Right - w, x));
    y = Math.max(0, Math.min(ws.Extents.Bottom - h, y));
    calc.offsetBy(x - calc.Extents.Left, y - calc.Extents.Top);
    calc.updateLayout(false);
    // Showing gives it the focus, as GSimpleCalculator.setShown does.
    calc.setShown(true);
    refreshDisplay();
  }

  public GSimpleCalculator getActiveSimpleCalculator() { return ActiveWorkspace.m_pCalculator; }

  //--------------------------------------------------------------------------------------------
  //  EVENT DISPATCH
  //--------------------------------------------------------------------------------------------

  protected int m_iHoverFrame = 0;
  /**
   * Set when a press was used up (help closed, dialog dismissed); the release, drags and clicks of
   * the same gesture are dropped.
   */
  protected boolean m_bSwallowPointer = false;
  /** The open popup whose own button took the current press: that click closes it rather than opening it again. */
  protected GBaseWidget<?> m_pOwnerPressPopup = null;

  public void pre()
  {
    // Delayed events are delivered before each draw().
    if (ActiveWorkspace != null)
      ActiveWorkspace.fireDueDelayedEvents();
  }

  public void mouseEvent(MouseEvent e)
  {
    GActiveEvent a = ActiveEvent;
    // The previous position is saved before the new one overwrites it, for getPointerDelta.
    a.m_iPrevX = a.m_iX;
    a.m_iPrevY = a.m_iY;
    a.m_iX = e.getX();
    a.m_iY = e.getY();
    a.m_bShift = e.isShiftDown();
    a.m_bControl = e.isControlDown();
    a.m_bAlt = e.isAltDown();
    a.m_bMeta = e.isMetaDown();
    a.m_iButton = e.getButton();
    EVENT type;
    switch (e.getAction())
    {
      case MouseEvent.PRESS:
        type = EVENT.POINTER_PRESSED;
        // The press position is the base of every drag distance.
        a.m_iPressX = a.m_iX;
        a.m_iPressY = a.m_iY;
        break;
      case MouseEvent.RELEASE: type = EVENT.POINTER_RELEASED; break;
      // Processing's click count of 2 or more becomes a double click.
      case MouseEvent.CLICK: type = (e.getCount() >= 2) ? EVENT.POINTER_DOUBLE_CLICKED : EVENT.POINTER_CLICKED; break;
      case MouseEvent.DRAG: type = EVENT.POINTER_DRAGGED; break;
      case MouseEvent.WHEEL:
        type = EVENT.POINTER_WHEEL;
        // The wheel count's sign gives the direction.
        a.m_iWheel = e.getCount();
        break;
      case MouseEvent.ENTER: type = EVENT.POINTER_ENTERED; break;
      case MouseEvent.EXIT: type = EVENT.POINTER_EXITED; break;
      // Moves and any other action count as a plain move.
      default: type = EVENT.POINTER_MOVED; break;
    }
    a.m_eType = type;
    // Every pointer event restarts the tooltip delay.
    m_iHoverFrame = (m_pApplet != null) ? m_pApplet.frameCount : 0;
    // Every pointer event draws at least one frame.
    redraw(0);
    dispatchPointerEvent(type);
  }

  /** Sends the current pointer event to w, then to its parents, until one consumes it. */
  protected GBaseWidget<?> deliverPointerEvent(GBaseWidget<?> w, GBaseWidget<?> stop)
  {
    // Bubbles up the parent chain until a widget consumes the event.
    for (; w != null; w = w.m_pParent)
    {
      if (w.handlePointerEvent())
        return w;
      // Bubbling stops at the given stop widget (the dialog) and at a popup root, so events over a
      // popup never leak into the widgets it was added to.
      if (w == stop || w.m_pParentButton != null)
        break;
    }
    return null;
  }

  protected void sendExited(GBaseWidget<?> w)
  {
    if (w == null)
      return;
    // The event type is switched to EXITED for the call and restored, since the caller keeps
    // dispatching the original event.
    EVENT type = ActiveEvent.m_eType;
    ActiveEvent.m_eType = EVENT.POINTER_EXITED;
    w.handlePointerEvent();
    ActiveEvent.m_eType = type;
  }

  protected void dispatchPointerEvent(EVENT type)
  {
    GWorkspace ws = ActiveWorkspace;
    int x = ActiveEvent.m_iX, y = ActiveEvent.m_iY;
    boolean pressed = (type == EVENT.POINTER_PRESSED);
    if (pressed)
    {
      // A press hides the error message and ends any model capture and owner-press record left by
      // the previous gesture.
      ws.m_pErrorIndicator.hide();
      m_bModelCaptured = false;
      m_pOwnerPressPopup = null;
    }

    // help tour or overview: a press advances or closes it
    if (ws.m_pHelpSequence.isActive() || ws.m_bShowHelpInfo)
    {
      // Help tour or overview swallows all pointer input; only a press acts, and the rest of its
      // gesture is swallowed.
      if (pressed)
      {
        if (ws.m_pHelpSequence.isActive())
          ws.m_pHelpSequence.next();
        else
          ws.showHelpInformation(false);
        m_bSwallowPointer = true;
      }
      return;
    }
    if (m_bSwallowPointer)
    {
      // The drags, release and clicks of the swallowed gesture are dropped.
      if (type == EVENT.POINTER_RELEASED || type == EVENT.POINTER_DRAGGED || type == EVENT.POINTER_CLICKED || type == EVENT.POINTER_DOUBLE_CLICKED)
        return;
      // Any other event (a move, a new press, the wheel) ends the swallowing and is handled
      // normally.
      m_bSwallowPointer = false;
    }

    // capture: the widget (or model) that took the press gets the drags and the release
    if (m_pCaptured != null && (type == EVENT.POINTER_DRAGGED || type == EVENT.POINTER_RELEASED))
    {
      // Capture is cleared before the release is delivered, so the widget's handler already sees
      // no capture.
      GBaseWidget<?> w = m_pCaptured;
      if (type == EVENT.POINTER_RELEASED)
        m_pCaptured = null;
      w.handlePointerEvent();
      // Released outside the widget: it also gets an exit so its hover look clears.
      if (type == EVENT.POINTER_RELEASED && !w.isPointerInside())
        sendExited(w);
      return;
    }
    if (m_bModelCaptured && (type == EVENT.POINTER_DRAGGED || type == EVENT.POINTER_RELEASED || type == EVENT.POINTER_CLICKED
      || type == EVENT.POINTER_DOUBLE_CLICKED))
    {
      // A click or double click ends model capture; drags and the release keep it, and the next
      // press resets it anyway.
      if (type != EVENT.POINTER_DRAGGED && type != EVENT.POINTER_RELEASED)
        m_bModelCaptured = false;
      sendToModel(type);
      return;
    }

    // modal dialog
    GBaseWidget<?> dialog = ws.getActiveDialog();
    // A dialog is modal: only its own widgets are hit-tested.
    if (dialog != null)
    {
      GBaseWidget<?> hit = dialog.findWidgetAt(x, y);
      // A press outside the dialog hides it and goes no further.
      if (pressed && hit == null)
      {
        // a press outside closes it, and goes no further
        dialog.hide();
        m_bSwallowPointer = true;
        return;
      }
      updateHover(type, hit);
      // Bubbling stops at the dialog.
      GBaseWidget<?> taker = deliverPointerEvent(hit, dialog);
      // The widget taking the press captures the pointer.
      if (pressed && taker != null)
        m_pCaptured = taker;
      return;
    }

    // a press outside the calculator or the open popups closes them
    boolean closed = false;
    if (pressed)
    {
      // A press outside the calculator closes it.
      GBaseWidget<?> calc = ws.m_pCalculator;
      if (calc != null && !calc.Extents.contains(x, y))
      {
        calc.hide();
        closed = true;
      }
      // Open popups are checked from the top: the first one containing the pointer stops the loop,
      // leaving it and those below open.
      for (int i = ws.m_aPopups.size() - 1; i >= 0; i--)
      {
        GBaseWidget<?> p = ws.m_aPopups.get(i);
        if (p.Extents.contains(x, y))
          break;
        // A press on a popup's own button leaves the popup open and is recorded, so the button's
        // click closes it rather than opening it again.
        if (p.m_pParentButton != null && p.m_pParentButton.Extents.contains(x, y))
        {
          m_pOwnerPressPopup = p;
          break;
        }
        ws.closePopup(p);
        closed = true;
      }
    }

    // The hit is searched after the closes, so a press that closed a popup can still reach the
    // widget beneath.
    GBaseWidget<?> hit = ws.findTopWidgetAt(x, y);
    updateHover(type, hit);
    // Enter and exit of the window go only to the model; widgets got their exit through
    // updateHover.
    if (type == EVENT.POINTER_EXITED || type == EVENT.POINTER_ENTERED)
    {
      sendToModel(type);
      return;
    }
    // No stop widget: bubbling may reach the workspace root, which never consumes.
    GBaseWidget<?> taker = deliverPointerEvent(hit, null);
    if (taker != null)
    {
      // The widget taking the press captures the pointer.
      if (pressed)
        m_pCaptured = taker;
      return;
    }
    // a click whose press the model did not take (a widget did, or it closed a popup) stays off the model
    if (closed || type == EVENT.POINTER_CLICKED || type == EVENT.POINTER_DOUBLE_CLICKED)
      return;
    // A press nobody took goes to the model, which then captures the gesture.
    if (pressed)
      m_bModelCaptured = true;
    sendToModel(type);
  }

  protected void updateHover(EVENT type, GBaseWidget<?> hit)
  {
    // Leaving the window clears the hover.
    if (type == EVENT.POINTER_EXITED)
      hit = null;
    if (hit != m_pHover)
    {
      GBaseWidget<?> old = m_pHover;
      m_pHover = hit;
      // The old widget gets a synthetic exit so its hover look ends.
      sendExited(old);
      refreshDisplay();
    }
  }

  protected boolean sendToModel(EVENT type)
  {
    if (m_pModel3D == null)
      return false;
    // Without a model nothing is consumed.
    return m_pModel3D.handlePointerEvent(type, ActiveEvent.m_iButton, ActiveEvent.m_iX, ActiveEvent.m_iY);
  }

  /** AWT key code for a key code delivered by the renderer (NEWT codes differ under OpenGL). */
  protected int normalizeKeyCode(int code, char key)
  {
    // Non-OpenGL renderers deliver codes unchanged.
    if (!usingOpenGL())
      return code;
    // Coded keys under OpenGL are translated.
    if (key == CODED || key == 0)
    {
      // Codes 97 to 108 are raised by 15, so 97 becomes 112.
      if (code >= 97 && code <= 108)
        return code + 15;
      switch (code)
      {
        // These codes map to the AWT constants named here.
        case 11: return java.awt.event.KeyEvent.VK_PAGE_DOWN;
        case 2: return java.awt.event.KeyEvent.VK_HOME;
        case 3: return java.awt.event.KeyEvent.VK_END;
        case 26: return java.awt.event.KeyEvent.VK_INSERT;
        case 147: return java.awt.event.KeyEvent.VK_DELETE;
        default: return code;
      }
    }
    // Code 147 is mapped to VK_DELETE for uncoded keys as well.
    if (code == 147)
      return java.awt.event.KeyEvent.VK_DELETE;
    return code;
  }

  public void keyEvent(KeyEvent e)
  {
    // TYPE events are ignored; presses and releases carry everything needed.
    if (e.getAction() == KeyEvent.TYPE)
      return;
    GActiveEvent a = ActiveEvent;
    a.m_cKey = e.getKey();
    a.m_iKeyCode = normalizeKeyCode(e.getKeyCode(), e.getKey());
    a.m_bShift = e.isShiftDown();
    a.m_bControl = e.isControlDown();
    a.m_bAlt = e.isAltDown();
    a.m_bMeta = e.isMetaDown();
    a.m_eType = (e.getAction() == KeyEvent.PRESS) ? EVENT.KEY_PRESSED : EVENT.KEY_RELEASED;
    // Any key ends the owner-press record of the last pointer press.
    m_pOwnerPressPopup = null;
    // Clearing the applet's key stops Processing's default of closing the sketch on Esc.
    if (a.m_iKeyCode == ESC || e.getKey() == ESC)
      m_pApplet.key = 0;
    // Every key event draws at least one frame.
    redraw(0);
    dispatchKeyEvent(a.m_eType, a.m_iKeyCode);
  }

  protected void dispatchKeyEvent(EVENT type, int code)
  {
    GWorkspace ws = ActiveWorkspace;
    boolean pressed = (type == EVENT.KEY_PRESSED), esc = (code == ESC);
    // A key press hides the error message.
    if (pressed)
      ws.m_pErrorIndicator.hide();

    // An active tour takes every key: Esc cancels it and any other press except a lone Shift, Ctrl
    // or Alt advances it.
    if (ws.m_pHelpSequence.isActive())
    {
      if (pressed)
      {
        if (esc)
          ws.m_pHelpSequence.cancel();
        else if (code != SHIFT && code != CONTROL && code != ALT)
          ws.m_pHelpSequence.next();
      }
      return;
    }
    if (ws.m_bShowHelpInfo)
    {
      // The overview closes on any press.
      if (pressed)
        ws.showHelpInformation(false);
      return;
    }

    GBaseWidget<?> dialog = ws.getActiveDialog();
    if (dialog != null)
    {
      // The dialog gets keys first; Esc or Enter it does not handle closes it, and no key passes
      // beyond an active dialog.
      if (!dialog.handleKeyEvent() && pressed && (esc || code == ENTER))
        dialog.hide();
      return;
    }

    // Then the focused widget, when showing and enabled.
    if (m_pFocus != null && m_pFocus.isShowing() && m_pFocus.isEnabled() && m_pFocus.handleKeyEvent())
      return;

    // Then the calculator.
    if (ws.m_pCalculator != null && ws.m_pCalculator.handleKeyEvent())
      return;

    GBaseWidget<?> popup = ws.getActivePopup();
    if (popup != null)
    {
      // Then the active popup, unless it is the focus, which already had the key.
      if (popup != m_pFocus && popup.handleKeyEvent())
        return;
      // Esc closes the top popup only.
      if (pressed && esc)
      {
        ws.closePopup(popup);
        return;
      }
    }

    // Releases end here; shortcuts and the system listener act on presses only.
    if (!pressed)
      return;
    if (fireShortcuts())
      return;
    // Last of all, the application's own key handling.
    if (m_pSystemListener != null)
      m_pSystemListener.manageKeyEvent(code);
  }

  //--------------------------------------------------------------------------------------------
  //  DRAWING
  //--------------------------------------------------------------------------------------------

  public void drawIfRequired()
  {
    PApplet app = m_pApplet;
    // The size is checked on every call, even when nothing needs drawing, so resizes always relay
    // out.
    if (app.width != m_iLastWidth || app.height != m_iLastHeight)
    {
      m_iLastWidth = app.width;
      m_iLastHeight = app.height;
      handleResize(app.width, app.height);
      refreshDisplay();
    }
    GWorkspace ws = ActiveWorkspace;
    // Frames keep coming for TOOLTIP_FRAMES + 1 frames after the last pointer event, so the
    // tooltip appears without another event.
    boolean tooltipDue = (m_pHover != null && m_pCaptured == null && app.frameCount - m_iHoverFrame <= TOOLTIP_FRAMES + 1);
    // Nothing asks for a frame (counter, help, error message or pending tooltip): the call returns
    // and the canvas keeps the last frame.
    if (m_iRedrawCounter <= 0 && !ws.m_pHelpSequence.isActive() && !ws.m_bShowHelpInfo && !ws.m_pErrorIndicator.isVisible() && !tooltipDue)
      return;
    // Each drawn frame uses up one count.
    m_iRedrawCounter = Math.max(0, m_iRedrawCounter - 1);

    PGraphics c = m_pGraphics;
    // The application's hook runs before anything is drawn.
    if (m_pSystemListener != null)
      m_pSystemListener.managePreDraw(c);
    // The model draws the frame behind the widgets; without one the background colour clears it.
    if (m_pModel3D != null)
      m_pModel3D.draw();
    else
    {
      c.background(DefaultColorScheme.Background);
      // Depth testing is turned off so 2D widgets overdraw each other in drawing order.
      if (usingOpenGL())
        c.hint(DISABLE_DEPTH_TEST);
    }
    // Layers from back to front: widgets, popups and calculator, the dimmed dialog, tooltip, error
    // message, help overview, help tour.
    c.pushStyle();
    ws.draw();
    ws.drawPopups(c);
    GBaseWidget<?> dialog = ws.getActiveDialog();
    if (dialog != null)
    {
      // Flushing before the dim lets it cover everything drawn so far under OpenGL.
      flushCanvas(c);
      dimCanvas(c);
      dialog.draw();
    }
    flushCanvas(c);
    drawToolTip(c);
    ws.m_pErrorIndicator.draw(c);
    if (ws.m_bShowHelpInfo)
      ws.drawHelpInformation(c);
    ws.m_pHelpSequence.draw(c);
    c.popStyle();
  }

  /**
   * The tooltip delay in frames since the last pointer event, about a third of a second at 60 fps.
   */
  protected static final int TOOLTIP_FRAMES = 20;

  /** The hovered widget's description, after the pointer rested on it for a moment. */
  protected void drawToolTip(PGraphics c)
  {
    GBaseWidget<?> w = m_pHover;
    // No tooltip while a widget holds the pointer, for an empty description, or for a widget no
    // longer showing.
    if (w == null || m_pCaptured != null || w.getDescription().length() == 0 || !w.isShowing())
      return;
    // Help modes show their own callouts instead.
    if (ActiveWorkspace.m_pHelpSequence.isActive() || ActiveWorkspace.m_bShowHelpInfo)
      return;
    // Before the delay runs out, one more frame is requested so the check runs again.
    if (m_pApplet.frameCount - m_iHoverFrame < TOOLTIP_FRAMES)
    {
      redraw(1);
      return;
    }
    String text = w.getDescription();
    int pad = 4, lh = TextFontNormal.getLineHeight();
    int tw = getTextWidth(text) + 2 * pad, th = text.split("\n", -1).length * lh + 2 * pad;
    // Below and right of the pointer, flipped inside the canvas when it would run off.
    int x = ActiveEvent.m_iX + 12, y = ActiveEvent.m_iY + 20;
    if (x + tw > c.width)
      x = Math.max(0, c.width - tw);
    if (y + th > c.height)
      y = Math.max(0, ActiveEvent.m_iY - th - 4);
    GColorScheme s = DefaultColorScheme;
    c.pushStyle();
    c.fill(s.BackgroundToolTip);
    c.stroke(s.BorderToolTip);
    c.rect(x, y, tw, th, 3);
    c.popStyle();
    drawText(c, text, x + pad, y + pad, x + tw - pad, y + th - pad, LEFT, TOP, s.TextToolTip);
  }

  //--------------------------------------------------------------------------------------------
  //  LISTS, MENUS AND TAB LISTS
  //--------------------------------------------------------------------------------------------

  private java.util.Map<PImage, Boolean> m_mBlankImages = new java.util.HashMap<PImage, Boolean>();

  /** Whether a glyph's image has no visible pixel (placeholder art). */
  protected boolean isBlankGlyph(GGlyph g)
  {
    // No glyph counts as blank.
    if (g == null)
      return true;
    PImage img = g.getImage();
    // The scan result is cached per image, so pixels edited later are not seen.
    Boolean b = m_mBlankImages.get(img);
    if (b == null)
    {
      b = Boolean.TRUE;
      img.loadPixels();
      if (img.pixels != null)
        for (int p : img.pixels)
          if ((p >>> 24) > 16)
          {
            b = Boolean.FALSE;
            break;
          }
      m_mBlankImages.put(img, b);
    }
    return b;
  }

  /** Draws glyph g centred in the box, scaled down to fit; a checked blank glyph gets a drawn tick. */
  protected void drawGlyphInBox(PGraphics c, GGlyph g, int l, int t, int w, int h, int state, boolean ticked, int color)
  {
    if (g != null)
    {
      int gw = g.getVisibleWidth(), gh = g.getVisibleHeight();
      // The scale factor is at most 1, so glyphs shrink to fit but never grow. Example: a 40x20
      // glyph in a 20x20 box gets f 0.5 and is drawn 20x10, centred.
      float f = Math.min(1f, Math.min((float)w / Math.max(1, gw), (float)h / Math.max(1, gh)));
      int dw = Math.round(gw * f), dh = Math.round(gh * f);
      g.drawScaled(c, l + (w - dw) / 2, t + (h - dh) / 2, dw, dh, state);
    }
    // A checked item whose glyph is blank or missing gets a drawn tick instead.
    if (ticked && isBlankGlyph(g))
    {
      // The tick spans 60% of the smaller box side, with a stroke a sixth of that but at least 2
      // px.
      float s = Math.min(w, h) * 0.6f, x = l + w / 2f, y = t + h / 2f;
      c.pushStyle();
      c.noFill();
      c.stroke(color);
      c.strokeWeight(Math.max(2, s / 6));
      c.line(x - s / 2, y, x - s / 8, y + s / 3);
      c.line(x - s / 8, y + s / 3, x + s / 2, y - s / 3);
      c.popStyle();
    }
  }

  /** One line of text at (x, y) (y = vertical centre); "\b" at the start means bold. */
  protected void drawTextLine(PGraphics c, String s, float x, float y, int hAlign, int color, GFont f)
  {
    if (c == null || s == null || s.length() == 0)
      return;
    // A leading "\b" switches to bold, falling back to the given font without one.
    if (s.startsWith("\b"))
    {
      s = s.substring(1);
      if (TextFontBold != null)
        f = TextFontBold;
    }
    c.pushStyle();
    (f != null ? f : TextFontNormal).apply(c);
    c.fill(color);
    c.textAlign(hAlign, CENTER);
    // y is the vertical centre; the -1 raises the glyphs a pixel.
    c.text(s, x, y - 1);
    c.popStyle();
  }

  /** s shortened with "..." to at most maxWidth pixels in font f ("\b" = bold). */
  protected String fitTextWidth(String s, int maxWidth, GFont f)
  {
    // A bold marker is measured in the bold font and restored in front of the result.
    boolean bold = s.startsWith("\b");
    GFont font = (bold && TextFontBold != null) ? TextFontBold : f;
    String plain = bold ? s.substring(1) : s;
    // A non-positive maxWidth returns the text unchanged.
    if (maxWidth <= 0 || font.getTextWidth(plain) <= maxWidth)
      return s;
    int n = plain.length();
    // Characters are dropped from the end one at a time until the text plus "..." fits; the result
    // may be just "...".
    while (n > 0 && font.getTextWidth(plain.substring(0, n) + "...") > maxWidth)
      n--;
    return (bold ? "\b" : "") + plain.substring(0, n) + "...";
  }

  /** An item of a list, menu or tab list: the type returned by getLastItem(). */
  public class GListItem implements GCheckable
  {
    /**
     * The owning list; item shortcuts are registered against it.
     */
    protected GBaseList<?> m_pList;
    protected LISTITEM_TYPE m_eType;
    protected String m_sCaption = "", m_sShortcut = "", m_sDescription = "";
    protected GGlyph m_pGlyph;
    /**
     * The item's length along the list's main axis in pixels.
     */
    protected int m_iSize;
    protected boolean m_bChecked = false, m_bVisible = true;
    protected GActionHandler m_pHandler = null;

    protected GListItem(GBaseList<?> list, GGlyph g, String caption, LISTITEM_TYPE type, int size, String description)
    {
      m_pList = list;
      m_pGlyph = g;
      // A null type becomes Selectable; negative sizes become 0.
      m_eType = (type == null) ? LISTITEM_TYPE.Selectable : type;
      m_iSize = Math.max(0, size);
      m_sDescription = (description == null) ? "" : description;
      setCaptionText(caption);
    }

    /** Sets the caption; a "{X}" suffix becomes the shortcut hint ("^" = Ctrl). */
    protected void setCaptionText(String s)
    {
      s = (s == null) ? "" : s;
      // A "{X}" suffix becomes the shortcut hint: "Save {^S}" gives the caption "Save" and the
      // hint "Ctrl+S". The hint is only displayed; no shortcut is registered by it.
      int i = s.lastIndexOf('{');
      if (i >= 0 && s.endsWith("}"))
      {
        String k = s.substring(i + 1, s.length() - 1);
        m_sShortcut = k.startsWith("^") ? "Ctrl+" + k.substring(1) : k;
        // Spaces before the brace are trimmed from the caption.
        s = s.substring(0, i).replaceAll(" +$", "");
      }
      m_sCaption = s;
      refreshDisplay();
    }

    /**
     * Hidden items are not selectable, so keyboard moves and hover skip them.
     */
    public boolean isSelectable() { return m_eType == LISTITEM_TYPE.Selectable && m_bVisible; }

    public GListItem setActionHandler(GActionHandler h)
    {
      m_pHandler = h;
      // The item becomes the handler's source, so setChecked in the handler ticks this item.
      if (h != null)
        h.m_pHandlerSource = this;
      return this;
    }

    /** Handler plus a character shortcut that works while the menu is closed. */
    public GListItem setActionHandler(char key, GActionHandler h)
    {
      setActionHandler(h);
      // Registered against the list, so the list's enabled state gates the shortcut and an open
      // menu closes when it fires.
      addShortcut(m_pList, this, key, 0, h);
      return this;
    }

    /** Handler plus a key-code (or key(c, modifier)) shortcut. */
    public GListItem setActionHandler(int keyCode, GActionHandler h)
    {
      setActionHandler(h);
      addShortcut(m_pList, this, (char)0, keyCode, h);
      return this;
    }

    public GListItem setChecked(boolean c)
    {
      // Sets the tick without calling any handler.
      m_bChecked = c;
      refreshDisplay();
      return this;
    }

    public void setCheckedWithoutNotifying(boolean c) { setChecked(c); }
  }

  /**
   * Base of GList, GMenu and GTabList: items laid along the main axis (vertical by default),
   * hover/keyboard highlight (active item), single selection or multi-select ticks.
   */
  public abstract class GBaseList<T extends GBaseList<T>> extends GBaseWidget<T>
  {
    protected List<GListItem> m_aItems = new ArrayList<GListItem>();
    /**
     * Selected is the chosen item; Active is highlighted by hover or keys; HoverItem is under the
     * pointer, selectable or not; PressedItem is the item under the press, -1 once the press
     * turned into a scroll drag.
     */
    protected int m_iSelected = -1, m_iActive = -1, m_iHoverItem = -1, m_iPressedItem = -1;
    /**
     * Spacing between items; Scroll is the pixel offset along the main axis; PressScroll is the
     * scroll at the press.
     */
    protected int m_iSpacing = 0, m_iScroll = 0, m_iPressScroll = 0;
    protected boolean m_bHilightSelection = false, m_bMultiSelect = false, m_bVerticalList = true, m_bScrollable = false;

    protected GBaseList()
    {
      super();
      // 2 px inner padding by default.
      m_iPadLeft = m_iPadRight = m_iPadTop = m_iPadBottom = 2;
    }

    public int addItem(String caption, LISTITEM_TYPE type, int size) { return addItem(null, caption, type, size, ""); }

    public int addItem(GGlyph img, String caption, LISTITEM_TYPE type, int size) { return addItem(img, caption, type, size, ""); }

    public int addItem(GGlyph img, String caption, LISTITEM_TYPE type, int size, String description)
    {
      m_aItems.add(new GListItem(this, img, caption, type, size, description));
      handleItemsChanged();
      // Returns the new item's index.
      return m_aItems.size() - 1;
    }

    /** Runs after items were added, shown or hidden. */
    protected void handleItemsChanged() { refreshDisplay(); }

    public GListItem getLastItem() { return m_aItems.isEmpty() ? null : m_aItems.get(m_aItems.size() - 1); }

    public GListItem getItem(int i) { return (i >= 0 && i < m_aItems.size()) ? m_aItems.get(i) : null; }

    public int getItemCount() { return m_aItems.size(); }

    public int getSelectedItemIndex() { return m_iSelected; }

    /** Selects item i (-1 = none); notify fires the item's handler, else the list's. */
    public void setSelectedItemIndex(int i, boolean notify)
    {
      // Out-of-range indexes select nothing; the active highlight follows the selection.
      m_iSelected = (i >= 0 && i < m_aItems.size()) ? i : -1;
      m_iActive = m_iSelected;
      refreshDisplay();
      // With notify, the item's own handler runs, or the list's when it has none or nothing is
      // selected.
      if (notify)
        fireItemHandler(m_iSelected, ACTION.VALUE_CHANGED);
    }

    public int getActiveItemIndex() { return m_iActive; }

    public void setActiveItemIndex(int i)
    {
      // Out-of-range indexes clear the highlight.
      m_iActive = (i >= 0 && i < m_aItems.size()) ? i : -1;
      refreshDisplay();
    }

    /** The next selectable item after from, wrapping (forward false: the previous one). */
    public int getNextSelectableItem(int from, boolean forward)
    {
      // Wraps in either direction; an empty list or one without a selectable item returns from
      // unchanged.
      int n = m_aItems.size();
      for (int k = 1; k <= n; k++)
      {
        int i = forward ? from + k : from - k;
        // The double modulo wraps negatives: -1 becomes n - 1, so from -1 forward starts at item
        // 0.
        i = ((i % n) + n) % n;
        if (m_aItems.get(i).isSelectable())
          return i;
      }
      return from;
    }

    public void setItemCaption(int i, String caption)
    {
      GListItem it = getItem(i);
      if (it != null)
        it.setCaptionText(caption);
    }

    public void setItemCheckedWithoutNotifying(int i, boolean c)
    {
      GListItem it = getItem(i);
      if (it != null)
        it.setChecked(c);
    }

    public boolean getItemChecked(int i)
    {
      GListItem it = getItem(i);
      return (it != null) && it.m_bChecked;
    }

    public GGlyph getItemImage(int i)
    {
      GListItem it = getItem(i);
      return (it != null) ? it.m_pGlyph : null;
    }

    public void setItemImage(int i, GGlyph g)
    {
      GListItem it = getItem(i);
      if (it != null)
        it.m_pGlyph = g;
      refreshDisplay();
    }

    public void setItemVisible(int i, boolean v)
    {
      GListItem it = getItem(i);
      if (it == null || it.m_bVisible == v)
        return;
      it.m_bVisible = v;
      // Hiding the highlighted item clears the highlight.
      if (!v && m_iActive == i)
        m_iActive = -1;
      handleItemsChanged();
    }

    public T setHilightSelection(boolean b) { m_bHilightSelection = b; refreshDisplay(); return getThis(); }

    public T setAllowMultipleSelect(boolean b) { m_bMultiSelect = b; return getThis(); }

    //  geometry

    /** Main-axis length of the visible items with their spacing. */
    protected int getContentLength()
    {
      int len = 0, n = 0;
      for (GListItem it : m_aItems)
        if (it.m_bVisible)
        {
          len += it.m_iSize;
          n++;
        }
      // Hidden items take no room. Example: items of 30, 30 and 20 px with spacing 2 give 84.
      return len + Math.max(0, n - 1) * m_iSpacing;
    }

    protected int getAvailableLength()
    {
      // The length inside the padding along the main axis.
      return m_bVerticalList ? getHeight() - m_iPadTop - m_iPadBottom : getWidth() - m_iPadLeft - m_iPadRight;
    }

    /** Offset of the first item along the main axis (tab lists centre their items). */
    protected int getContentOffset() { return 0; }

    /**
     * Lists that are not scrollable never scroll.
     */
    protected int getMaxScroll() { return m_bScrollable ? Math.max(0, getContentLength() - getAvailableLength()) : 0; }

    @Override
    public GExtents getItemExtents(int i)
    {
      GListItem item = getItem(i);
      if (item == null || !item.m_bVisible)
        return null;
      // Position = start + content offset - scroll, plus the size and spacing of each visible item
      // before i.
      int pos = (m_bVerticalList ? Extents.Top + m_iPadTop : Extents.Left + m_iPadLeft) + getContentOffset() - m_iScroll;
      for (int k = 0; k < i; k++)
        if (m_aItems.get(k).m_bVisible)
          pos += m_aItems.get(k).m_iSize + m_iSpacing;
      GExtents e = new GExtents();
      // Across the main axis an item fills the padded width or height.
      if (m_bVerticalList)
        e.set(Extents.Left + m_iPadLeft, pos, Extents.Right - m_iPadRight, pos + item.m_iSize);
      else
        e.set(pos, Extents.Top + m_iPadTop, pos + item.m_iSize, Extents.Bottom - m_iPadBottom);
      return e;
    }

    /** The visible item at (x, y), or -1. */
    protected int getItemAt(int x, int y)
    {
      // A point outside the list hits nothing, even where a scrolled item reaches beyond the list.
      if (!Extents.contains(x, y))
        return -1;
      for (int i = 0; i < m_aItems.size(); i++)
      {
        GExtents e = getItemExtents(i);
        if (e != null && e.contains(x, y))
          return i;
      }
      return -1;
    }

    @Override
    public String getDescription()
    {
      // Over an item with a description, that text becomes the tooltip.
      GListItem it = getItem(m_iHoverItem);
      return (it != null && it.m_sDescription.length() > 0) ? it.m_sDescription : super.getDescription();
    }

    //  actions

    /** Fires item i's own handler, or the list's handler when it has none. */
    protected boolean fireItemHandler(int i, ACTION a)
    {
      GListItem it = getItem(i);
      // The item's own handler takes precedence, with the item as source.
      if (it != null && it.m_pHandler != null)
        return callActionHandler(it.m_pHandler, it, a);
      return callActionHandler(m_pActionHandler, this, a);
    }

    /** A click on item i: toggles its tick (multi-select) or selects it, then fires its handler. */
    protected void clickItem(int i)
    {
      GListItem it = getItem(i);
      if (it == null || !it.isSelectable())
        return;
      // Multi-select toggles the tick; single select sets the selection directly, and only
      // POINTER_CLICKED is fired.
      if (m_bMultiSelect)
        it.m_bChecked = !it.m_bChecked;
      else
        m_iSelected = i;
      m_iActive = i;
      // The handler's result decides what follows, e.g. whether a menu closes.
      handleItemAction(fireItemHandler(i, ACTION.POINTER_CLICKED));
    }

    /** After an item's handler ran (handled = its result); menus close. */
    protected void handleItemAction(boolean handled) { refreshDisplay(); }

    protected void scrollBy(int px)
    {
      // Clamped to [0, max scroll]; redraws only on a change.
      int s = Math.max(0, Math.min(getMaxScroll(), m_iScroll + px));
      if (s != m_iScroll)
      {
        m_iScroll = s;
        refreshDisplay();
      }
    }

    //  drawing

    @Override
    protected boolean hasStateColors() { return false; }

    /** Width of the glyph column of rows (0 when no item has a glyph). */
    protected int getGlyphColumnWidth()
    {
      // Glyph widths are capped at the item size, plus a 6 px gap: 24 px glyphs in 30 px rows give
      // 30.
      int w = 0;
      for (GListItem it : m_aItems)
        if (it.m_bVisible && it.m_pGlyph != null)
          w = Math.max(w, Math.min(it.m_pGlyph.getVisibleWidth(), it.m_iSize));
      return (w > 0) ? w + 6 : 0;
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      // The scroll is clamped again because items may have changed since the last frame.
      m_iScroll = Math.max(0, Math.min(getMaxScroll(), m_iScroll));
      boolean clip = getMaxScroll() > 0;
      // Clipping is only needed while items can overflow.
      if (clip)
        c.clip(Extents.Left, Extents.Top, getWidth(), getHeight());
      int gw = getGlyphColumnWidth();
      for (int i = 0; i < m_aItems.size(); i++)
      {
        GExtents e = getItemExtents(i);
        // Only items overlapping the widget are drawn.
        if (e != null && e.Bottom > Extents.Top && e.Top < Extents.Bottom && e.Right > Extents.Left && e.Left < Extents.Right)
          drawItem(c, i, m_aItems.get(i), e, gw);
      }
      if (clip)
      {
        c.noClip();
        drawScrollBar(c);
      }
    }

    /** Scroll bar in the right padding while the items do not fit. */
    protected void drawScrollBar(PGraphics c)
    {
      int len = getContentLength(), avail = Math.max(1, getAvailableLength());
      if (len <= avail)
        return;
      // The bar sits in the right padding, at least 3 px wide.
      int w = Math.max(3, m_iPadRight - 2), x = Extents.Right - w - 1;
      int t = Extents.Top + m_iPadTop, h = avail;
      // The thumb is proportional to the visible share, at least 10 px, and placed by the scroll
      // fraction. Example: 100 px visible of 400 gives a 25 px thumb; scroll 150 of 300 puts it 75
      // * 150 / 300 = 37 px down.
      int th = Math.max(10, h * avail / len), ty = t + (h - th) * m_iScroll / Math.max(1, len - avail);
      c.pushStyle();
      c.noStroke();
      c.fill(transparentColor(getValidColorScheme().BorderNormal, 80));
      c.rect(x, t, w, h, 2);
      c.fill(getValidColorScheme().BorderPressed);
      c.rect(x, ty, w, th, 2);
      c.popStyle();
    }

    /** A row: highlight, glyph (or tick), caption and right-aligned shortcut hint. */
    protected void drawItem(PGraphics c, int i, GListItem it, GExtents e, int gw)
    {
      GColorScheme s = getValidColorScheme();
      int cy = e.getCenterY();
      c.pushStyle();
      // Separators draw a line, or their caption with a line along the bottom.
      if (it.m_eType == LISTITEM_TYPE.Separator)
      {
        c.stroke(s.BorderNormal);
        if (it.m_sCaption.length() == 0)
          c.line(e.Left + 4, cy, e.Right - 4, cy);
        else
        {
          drawTextLine(c, it.m_sCaption, e.Left + 6, cy, LEFT, s.TextNormal, TextFontNormal);
          c.line(e.Left + 4, e.Bottom - 2, e.Right - 4, e.Bottom - 2);
        }
        c.popStyle();
        return;
      }
      // The selection is highlighted only with m_bHilightSelection, and only for Selectable items.
      boolean sel = m_bHilightSelection && i == m_iSelected && it.m_eType == LISTITEM_TYPE.Selectable;
      // The active highlight needs a selectable item in an enabled list.
      boolean act = (i == m_iActive) && it.isSelectable() && m_bEnabled;
      int text = s.TextNormal;
      if (sel || act)
      {
        c.noStroke();
        c.fill(sel ? s.BackgroundPressed : s.BackgroundHover);
        c.rect(e.Left, e.Top, e.getWidth(), e.getHeight(), 2);
        text = sel ? s.TextPressed : s.TextHover;
      }
      // Disabled text overrides any highlight colour.
      if (!m_bEnabled)
        text = s.TextDisabled;
      int x = e.Left + 4;
      if (gw > 0)
      {
        // Glyph frame: disabled, checked, active or normal.
        int state = !m_bEnabled ? 3 : (it.m_bChecked ? 2 : (act ? 1 : 0));
        drawGlyphInBox(c, it.m_pGlyph, x, e.Top + 2, gw - 6, e.getHeight() - 4, state, it.m_bChecked, text);
        x += gw;
      }
      else if (it.m_bChecked)
      {
        // Without a glyph column a checked item gets a tick in a square of the row height minus 4.
        int b = e.getHeight() - 4;
        drawGlyphInBox(c, null, x, e.Top + 2, b, b, 2, true, text);
        x += b + 4;
      }
      String caption = it.m_sCaption;
      // Title items are always bold.
      if (it.m_eType == LISTITEM_TYPE.Title && !caption.startsWith("\b"))
        caption = "\b" + caption;
      // Room kept at the right for the shortcut hint: its width plus 12, or 6 without one.
      int hint = (it.m_sShortcut.length() > 0) ? TextFontSmall.getTextWidth(it.m_sShortcut) + 12 : 6;
      // The caption is shortened with "..." to fit between the glyph and the hint.
      drawTextLine(c, fitTextWidth(caption, e.Right - hint - x - 2, TextFontNormal), x + 2, cy, LEFT, text, TextFontNormal);
      if (it.m_sShortcut.length() > 0)
        drawTextLine(c, it.m_sShortcut, e.Right - 6, cy, RIGHT, text, TextFontSmall);
      c.popStyle();
    }

    //  input

    /** Whether the active item stays when the pointer leaves (menus keep it for the keyboard). */
    protected boolean keepsActiveItem() { return false; }

    @Override
    public boolean handlePointerEvent()
    {
      if (!m_bVisible || !m_bEnabled)
      {
        m_bPressed = false;
        return false;
      }
      EVENT e = ActiveEvent.getEventType();
      boolean inside = isPointerInside();
      int hit = inside ? getItemAt(ActiveEvent.getPointerX(), ActiveEvent.getPointerY()) : -1;
      switch (e)
      {
        case POINTER_MOVED:
        case POINTER_DRAGGED:
        {
          // A press-drag on a scrollable list scrolls once it passes the drag threshold; the
          // pressed item is then forgotten so the release clicks nothing.
          if (m_bPressed && getMaxScroll() > 0)
          {
            int d = m_bVerticalList ? ActiveEvent.getPointerDragDistanceY() : ActiveEvent.getPointerDragDistanceX();
            if (Math.abs(d) >= getAppropriateDragThreshold())
              m_iPressedItem = -1;
            if (m_iPressedItem < 0)
              scrollBy(m_iPressScroll - d - m_iScroll);
          }
          m_bHover = inside;
          // The highlight follows the pointer onto selectable items; elsewhere menus keep it and
          // other lists clear it.
          int a = (hit >= 0 && m_aItems.get(hit).isSelectable()) ? hit : (keepsActiveItem() ? m_iActive : -1);
          if (a != m_iActive || hit != m_iHoverItem)
            refreshDisplay();
          m_iActive = a;
          m_iHoverItem = hit;
          if (inside || m_bPressed)
            fireEvent(e);
          // Consumed inside, and everywhere while the list holds a press.
          return inside || m_bPressed;
        }
        case POINTER_EXITED:
          m_iHoverItem = -1;
          if (!keepsActiveItem())
            m_iActive = -1;
          // The base handler then clears hover and notifies the listener.
          return super.handlePointerEvent();
        case POINTER_WHEEL:
          if (!inside)
            return false;
          // One wheel notch scrolls by the first selectable item's size, or 20 px without one; the
          // wheel is consumed inside even when nothing scrolls.
          if (getMaxScroll() > 0)
          {
            GListItem first = getItem(getNextSelectableItem(-1, true));
            scrollBy(ActiveEvent.getWheelCount() * ((first != null) ? first.m_iSize : 20));
          }
          return true;
        default:
          return super.handlePointerEvent();
      }
    }

    @Override
    protected void handlePressed()
    {
      // The pressed item and the scroll at the press are remembered for the click and the drag.
      m_iPressedItem = getItemAt(ActiveEvent.getPointerX(), ActiveEvent.getPointerY());
      m_iPressScroll = m_iScroll;
    }

    /** A release on the pressed item clicks it. */
    @Override
    protected void handleClicked()
    {
      int hit = getItemAt(ActiveEvent.getPointerX(), ActiveEvent.getPointerY());
      // A click needs press and release on the same item.
      if (hit >= 0 && hit == m_iPressedItem)
        clickItem(hit);
    }

    /** Arrow keys move the active item, Enter or Space clicks it. */
    @Override
    public boolean handleKeyEvent()
    {
      if (!m_bVisible || !m_bEnabled || ActiveEvent.getEventType() != EVENT.KEY_PRESSED || m_aItems.isEmpty())
        return false;
      int k = ActiveEvent.getKeyCode();
      // Up and Down move in vertical lists, Left and Right in horizontal ones.
      boolean back = (k == (m_bVerticalList ? UP : LEFT)), fwd = (k == (m_bVerticalList ? DOWN : RIGHT));
      if (back || fwd)
      {
        // With no highlight, forward picks the first selectable item and back starts at item 0 and
        // wraps to the last.
        m_iActive = getNextSelectableItem((m_iActive < 0 && back) ? 0 : m_iActive, fwd);
        refreshDisplay();
        return true;
      }
      // Enter or Space (32) clicks the highlighted item.
      if ((k == ENTER || k == 32) && m_iActive >= 0)
      {
        clickItem(m_iActive);
        return true;
      }
      return false;
    }
  }

  /** A vertical list drawn inside a panel. */
  public class GList extends GBaseList<GList>
  {
    public GList()
    {
      super();
      // A plain list has no padding.
      m_iPadLeft = m_iPadRight = m_iPadTop = m_iPadBottom = 0;
    }

    @Override
    protected GList getThis() { return this; }
  }

  /** A popup menu of a button: its height fits its items; an item whose handler returns true closes it. */
  public class GMenu extends GBaseList<GMenu>
  {
    public GMenu()
    {
      super();
      // 3 px above and below the items.
      m_iPadTop = m_iPadBottom = 3;
      // Menus start hidden until opened from their button.
      m_bVisible = false;
    }

    @Override
    protected GMenu getThis() { return this; }

    public GMenu setAsPopupMenu(GButton b) { return setAsPopupMenu(b, LINK_STYLE.None); }

    public GMenu setAsPopupMenu(GButton b, LINK_STYLE style)
    {
      linkToParentButton(b, style);
      // The height is fitted to the items once linked.
      fitToItems();
      return this;
    }

    protected void fitToItems()
    {
      // Only the height changes; the width stays as set.
      placeAt(Extents.Left, Extents.Top, Extents.Right, Extents.Top + getContentLength() + m_iPadTop + m_iPadBottom);
    }

    @Override
    protected void handleItemsChanged()
    {
      // An open menu is re-aligned after its height changed.
      fitToItems();
      if (m_bVisible && m_pParentButton != null)
        m_pParentButton.alignAsDropDown(this);
      refreshDisplay();
    }

    @Override
    protected void onPopupOpening()
    {
      fitToItems();
      // The keyboard highlight starts at the selected item.
      m_iActive = m_iSelected;
      m_iHoverItem = -1;
      m_bPressed = false;
    }

    @Override
    protected boolean keepsActiveItem() { return true; }

    @Override
    protected void handleItemAction(boolean handled)
    {
      // A handled item closes an open menu.
      if (handled && m_bVisible)
        hide();
      refreshDisplay();
    }
  }

  /** A row (or column) of tabs with glyphs; the selected tab points an arrow at its content. */
  public class GTabList extends GBaseList<GTabList>
  {
    /**
     * The arrow side is a Processing constant: TOP, BOTTOM, LEFT or RIGHT.
     */
    protected int m_iArrowAlign = BOTTOM, m_iArrowSize = 6;
    /**
     * When true, checkToResize sizes the list to its items.
     */
    protected boolean m_bFitToContents = false;

    public GTabList()
    {
      super();
      // Tabs run horizontally with the selection highlighted.
      m_bVerticalList = false;
      m_bHilightSelection = true;
    }

    @Override
    protected GTabList getThis() { return this; }

    /** Side of the selected tab's arrow: TOP, BOTTOM, LEFT or RIGHT. */
    public GTabList setArrowAlign(int side) { m_iArrowAlign = side; refreshDisplay(); return this; }

    public GTabList setArrowSize(int px) { m_iArrowSize = Math.max(0, px); refreshDisplay(); return this; }

    public GTabList setInternalSpacing(int px) { m_iSpacing = Math.max(0, px); refreshDisplay(); return this; }

    public GTabList setVertical(boolean v) { m_bVerticalList = v; m_iScroll = 0; refreshDisplay(); return this; }

    public GTabList setFitToContents(boolean b) { m_bFitToContents = b; return this; }

    public GTabList setScrollable(boolean b) { m_bScrollable = b; m_iScroll = 0; refreshDisplay(); return this; }

    /** With fit-to-contents, sizes the list to its visible items (the parent re-aligns it). */
    public void checkToResize()
    {
      if (m_bFitToContents)
      {
        int len = getContentLength();
        // setHeight and setWidth fix the size and let the parent re-align the list.
        if (m_bVerticalList)
          setHeight(len + m_iPadTop + m_iPadBottom);
        else
          setWidth(len + m_iPadLeft + m_iPadRight);
      }
      // The scroll is clamped to the new length.
      m_iScroll = Math.max(0, Math.min(getMaxScroll(), m_iScroll));
      refreshDisplay();
    }

    @Override
    protected int getContentOffset()
    {
      // Without overflow or scrolling, spare room shifts the tabs: horizontal lists go left for
      // the left alignments, right for the right ones and centre otherwise; vertical lists always
      // centre. Example: 300 px available, 200 used, CenterRight horizontal gives 100.
      int slack = getAvailableLength() - getContentLength();
      if (slack <= 0 || m_bScrollable)
        return 0;
      switch (m_eContentAlign)
      {
        case TopLeft: case CenterLeft: case BottomLeft: return m_bVerticalList ? slack / 2 : 0;
        case TopRight: case CenterRight: case BottomRight: return m_bVerticalList ? slack / 2 : slack;
        default: return slack / 2;
      }
    }

    @Override
    protected void drawItem(PGraphics c, int i, GListItem it, GExtents e, int gw)
    {
      GColorScheme s = getValidColorScheme();
      c.pushStyle();
      // Non-selectable items are dividers across the strip, with an optional small caption.
      if (it.m_eType != LISTITEM_TYPE.Selectable)
      {
        c.stroke(s.BorderNormal);
        if (m_bVerticalList)
          c.line(e.Left + 4, e.getCenterY(), e.Right - 4, e.getCenterY());
        else
          c.line(e.getCenterX(), e.Top + 4, e.getCenterX(), e.Bottom - 4);
        if (it.m_sCaption.length() > 0)
          drawTextLine(c, it.m_sCaption, e.getCenterX(), e.getCenterY(), CENTER, s.TextNormal, TextFontSmall);
        c.popStyle();
        return;
      }
      boolean sel = m_bHilightSelection && i == m_iSelected, hover = (i == m_iHoverItem) && m_bEnabled;
      int bg = sel ? s.BackgroundPressed : (hover ? s.BackgroundHover : s.BackgroundNormal);
      c.fill(bg);
      // Border priority: selected, checked, hovered, normal.
      c.stroke(sel ? s.BorderPressed : (it.m_bChecked ? s.BorderFocus : (hover ? s.BorderHover : s.BorderNormal)));
      // Checked tabs that are not selected get a 2 px border.
      c.strokeWeight(it.m_bChecked && !sel ? 2 : 1);
      c.rect(e.Left + 1, e.Top + 1, e.getWidth() - 2, e.getHeight() - 2, 3);
      // The selected tab's arrow, in its own fill, points to its content on the chosen side.
      if (sel && m_iArrowSize > 0)
      {
        int a = m_iArrowSize, cx = e.getCenterX(), cy = e.getCenterY();
        c.noStroke();
        c.fill(bg);
        if (m_iArrowAlign == TOP)
          c.triangle(cx - a, e.Top + 1, cx + a, e.Top + 1, cx, e.Top + 1 - a);
        else if (m_iArrowAlign == LEFT)
          c.triangle(e.Left + 1, cy - a, e.Left + 1, cy + a, e.Left + 1 - a, cy);
        else if (m_iArrowAlign == RIGHT)
          c.triangle(e.Right - 1, cy - a, e.Right - 1, cy + a, e.Right - 1 + a, cy);
        else
          c.triangle(cx - a, e.Bottom - 1, cx + a, e.Bottom - 1, cx, e.Bottom - 1 + a);
      }
      int text = !m_bEnabled ? s.TextDisabled : (sel ? s.TextPressed : s.TextNormal);
      // Glyph frame: disabled, selected or checked, hovered, normal.
      int state = !m_bEnabled ? 3 : (sel || it.m_bChecked ? 2 : (hover ? 1 : 0));
      // A caption takes a small-font line under the glyph.
      int capH = (it.m_sCaption.length() > 0) ? TextFontSmall.getLineHeight() : 0;
      if (it.m_pGlyph != null)
        drawGlyphInBox(c, it.m_pGlyph, e.Left + 3, e.Top + 3, e.getWidth() - 6, e.getHeight() - 6 - capH, state, false, text);
      if (capH > 0)
        drawTextLine(c, it.m_sCaption, e.getCenterX(), (it.m_pGlyph != null) ? e.Bottom - 3 - capH / 2 : e.getCenterY(), CENTER, text,
          TextFontSmall);
      c.popStyle();
    }
  }


  //--------------------------------------------------------------------------------------------
  //  VALUE WIDGETS
  //--------------------------------------------------------------------------------------------

  /** A step kind: increment buttons, keys and the wheel (GSpinner.getIncrementButton()). */
  public enum INCREMENT_BUTTON { None, PlusLarge, PlusSmall, MinusSmall, MinusLarge }

  /**
   * A float value in [min, max] (clamped, or wrapped with setWrapAtLimits), shown as caption +
   * formatted value. User changes snap to the resolution and fire VALUE_CHANGED; the
   * ...WithoutNotifying setters and setValueRange never call the handler.
   */
  public abstract class GBaseValue<T extends GBaseValue<T>> extends GBaseWidget<T>
  {
    /**
     * m_fSnap is the resolution user changes round to; 0 means none.
     */
    protected float m_fValue = 0, m_fMin = 0, m_fMax = 100, m_fSmallInc = 1, m_fLargeInc = 10, m_fSnap = 0;
    /**
     * Incremented: a step key is held down. ShowIncrementButtons turns the step buttons on.
     */
    protected boolean m_bSnapToIncrement = false, m_bWrap = false, m_bShowIncrementButtons = false, m_bIncremented = false;
    protected String m_sValueFormat = "%.1f";
    /**
     * The step button being pressed, None otherwise.
     */
    protected INCREMENT_BUTTON m_eHeld = INCREMENT_BUTTON.None;
    /**
     * Clock time of the next auto-repeat of the held step button.
     */
    protected long m_lRepeatTime = 0;
    /**
     * Value at the press; relative drags add to it.
     */
    protected float m_fPressValue = 0;
    /**
     * The press has moved past the drag threshold.
     */
    protected boolean m_bDragged = false;

    protected GBaseValue() { super(); }

    public float getValue() { return m_fValue; }

    public void setValueWithoutNotifying(float v)
    {
      // Limited to the range but not snapped; no handler call.
      v = limitValue(v);
      if (v != m_fValue)
      {
        m_fValue = v;
        refreshDisplay();
      }
    }

    public T setValueRange(float value, float min, float max)
    {
      // Swapped bounds are accepted; the value is limited to the new range.
      m_fMin = Math.min(min, max);
      m_fMax = Math.max(min, max);
      m_fValue = limitValue(value);
      refreshDisplay();
      return getThis();
    }

    /** Small and large steps; snap = stepped values land on multiples of the step. */
    public T setValueIncrements(float small, float large, boolean snap)
    {
      // Negative steps are made positive.
      m_fSmallInc = Math.abs(small);
      m_fLargeInc = Math.abs(large);
      m_bSnapToIncrement = snap;
      return getThis();
    }

    public T setFormat(String caption, String valueFormat, float snap)
    {
      m_sCaption = (caption == null) ? "" : caption;
      return setValueFormat(valueFormat, snap);
    }

    public T setValueFormat(String valueFormat)
    {
      m_sValueFormat = (valueFormat == null) ? "" : valueFormat;
      refreshDisplay();
      return getThis();
    }

    public T setValueFormat(String valueFormat, float snap)
    {
      // The snap also sets <?pi>'s decimals and the rounding of user changes.
      m_fSnap = Math.abs(snap);
      return setValueFormat(valueFormat);
    }

    public String getValueFormat() { return m_sValueFormat; }

    public T setValueSnap(float snap) { m_fSnap = Math.abs(snap); refreshDisplay(); return getThis(); }

    public T setShowIncrementButtons(boolean b) { m_bShowIncrementButtons = b; refreshDisplay(); return getThis(); }

    public T setWrapAtLimits(boolean b) { m_bWrap = b; return getThis(); }

    /** True while the value is being stepped (buttons held, keys down) or moving on. */
    public boolean getIncremented() { return (m_bIncremented && hasFocus()) || (m_eHeld != INCREMENT_BUTTON.None && m_bPressed); }

    /** Also true while a calculator over this widget is open or the value is being stepped. */
    @Override
    public boolean isChecked()
    {
      GSimpleCalculator calc = ActiveWorkspace.m_pCalculator;
      // A calculator open over this widget counts as well.
      return super.isChecked() || getIncremented() || (calc != null && calc.m_pTarget == this);
    }

    /** Clamps v into the range, or wraps it (discrete steps of 1 or more: max and min are neighbours). */
    protected float limitValue(float v)
    {
      // NaN leaves the value unchanged.
      if (Float.isNaN(v))
        return m_fValue;
      // Wrapping uses a period of max - min, plus the snap when it is a whole step of 1 or more:
      // with 0..359 and snap 1 the period is 360, so 360 becomes 0 and -1 becomes 359.
      if (m_bWrap && m_fMax > m_fMin && (v > m_fMax || v < m_fMin))
      {
        double period = (double)m_fMax - m_fMin + ((m_fSnap >= 1) ? m_fSnap : 0);
        double r = ((v - (double)m_fMin) % period + period) % period;
        return (float)(m_fMin + r);
      }
      // Otherwise the value is clamped.
      return Math.max(m_fMin, Math.min(m_fMax, v));
    }

    protected float roundToStep(float v, float step)
    {
      // Rounded in double to the nearest multiple of step: 7.3 with step 0.5 gives 7.5. A step of
      // 0 or less leaves v as is.
      return (step > 0) ? (float)(Math.round((double)v / step) * (double)step) : v;
    }

    /** A user change: snaps and limits v; fires VALUE_CHANGED when the value changed. */
    protected boolean changeValue(float v)
    {
      // Snapped first, then limited, so wrapping applies to the snapped value.
      v = limitValue(roundToStep(v, m_fSnap));
      // An unchanged value fires nothing.
      if (v == m_fValue)
        return false;
      m_fValue = v;
      invokeActionHandler(ACTION.VALUE_CHANGED);
      refreshDisplay();
      return true;
    }

    /** Sets v (limited) and fires VALUE_CHANGED, as a user change does. */
    protected void setValueNotifying(float v)
    {
      // Unlike changeValue this fires even when the value did not change and does not snap.
      m_fValue = limitValue(v);
      invokeActionHandler(ACTION.VALUE_CHANGED);
      refreshDisplay();
    }

    /** Sets a value entered by the user (calculator), rounded to the resolution. */
    public void commitValue(float v) { setValueNotifying(roundToStep(v, m_fSnap)); }

    /** Applies one step of kind b (±small, ±large). */
    protected void applyIncrement(INCREMENT_BUTTON b)
    {
      float inc;
      switch (b)
      {
        case PlusLarge: inc = m_fLargeInc; break;
        case PlusSmall: inc = m_fSmallInc; break;
        case MinusSmall: inc = -m_fSmallInc; break;
        case MinusLarge: inc = -m_fLargeInc; break;
        default: return;
      }
      float v = m_fValue + inc;
      // With snapping the sum lands on a multiple of the step: 7 + 5 = 12 becomes 10. changeValue
      // then rounds to the resolution.
      if (m_bSnapToIncrement)
        v = roundToStep(v, Math.abs(inc));
      changeValue(v);
    }

    protected INCREMENT_BUTTON largeIf(boolean large, boolean plus)
    {
      // Picks the step kind from a size flag and a direction flag.
      if (plus)
        return large ? INCREMENT_BUTTON.PlusLarge : INCREMENT_BUTTON.PlusSmall;
      return large ? INCREMENT_BUTTON.MinusLarge : INCREMENT_BUTTON.MinusSmall;
    }

    /** The increment button at (x, y), or None. */
    protected INCREMENT_BUTTON getIncrementButtonAt(int x, int y) { return INCREMENT_BUTTON.None; }

    /**
     * A resolution of 0 falls back to 0.1 for <?pi>'s decimals.
     */
    public String getValueText() { return formatValue(m_fValue, m_sValueFormat, (m_fSnap > 0) ? m_fSnap : 0.1f); }

    /** Position (0..1) of v in the range. */
    protected float getFraction(float v)
    {
      double range = (double)m_fMax - m_fMin;
      // A degenerate or infinite range puts the value in the middle. Example: 25 in 0..100 gives
      // 0.25.
      if (!(range > 0) || Double.isInfinite(range))
        return 0.5f;
      // Values outside the range clamp to 0 or 1.
      return (float)Math.max(0, Math.min(1, (v - (double)m_fMin) / range));
    }

    //  input

    protected void pointerPressed(int x, int y) { }
    /**
     * Subclasses turn drags into values here.
     */
    protected void pointerDragged(int x, int y) { }
    /**
     * Subclasses finish a press that was not on a step button here.
     */
    protected void pointerReleased(int x, int y, boolean inside) { }

    /** A press on an increment button steps (and repeats while held); elsewhere pointerPressed. */
    @Override
    protected void handlePressed()
    {
      int x = ActiveEvent.getPointerX(), y = ActiveEvent.getPointerY();
      m_bDragged = false;
      m_fPressValue = m_fValue;
      // A press gives the widget the focus so keys step it afterwards.
      setSystemFocus(this);
      INCREMENT_BUTTON b = getIncrementButtonAt(x, y);
      if (b != INCREMENT_BUTTON.None)
      {
        m_eHeld = b;
        // The first auto-repeat comes 400 ms after the press.
        m_lRepeatTime = System.currentTimeMillis() + 400;
        applyIncrement(b);
      }
      else
        pointerPressed(x, y);
    }

    @Override
    public boolean handlePointerEvent()
    {
      if (!m_bVisible || !m_bEnabled)
      {
        // Hidden or disabled: the press and any held step button end.
        m_bPressed = false;
        m_eHeld = INCREMENT_BUTTON.None;
        return false;
      }
      EVENT e = ActiveEvent.getEventType();
      boolean inside = isPointerInside();
      int x = ActiveEvent.getPointerX(), y = ActiveEvent.getPointerY();
      switch (e)
      {
        case POINTER_DRAGGED:
          if (!m_bPressed)
            return inside;
          if (m_eHeld == INCREMENT_BUTTON.None)
          {
            // The drag threshold compares the sum of both axis distances.
            if (Math.abs(ActiveEvent.getPointerDragDistanceX()) + Math.abs(ActiveEvent.getPointerDragDistanceY()) >= getAppropriateDragThreshold())
              m_bDragged = true;
            // Drags move the value only when the press was not on a step button.
            pointerDragged(x, y);
          }
          // Every drag during our press is reported and consumed.
          fireEvent(e);
          return true;
        case POINTER_RELEASED:
        {
          if (!m_bPressed)
            return inside;
          m_bPressed = false;
          // A release after a step-button press does not call pointerReleased.
          boolean held = (m_eHeld != INCREMENT_BUTTON.None);
          m_eHeld = INCREMENT_BUTTON.None;
          if (!held)
            pointerReleased(x, y, inside);
          fireEvent(e);
          return true;
        }
        case POINTER_DOUBLE_CLICKED:
          if (!inside)
            return false;
          // A double click off the step buttons opens the calculator unless the listener consumes
          // it.
          if (getIncrementButtonAt(x, y) == INCREMENT_BUTTON.None && !fireEvent(e))
            displaySimpleCalculator(this);
          return true;
        case POINTER_WHEEL:
        {
          if (!inside)
            return false;
          int n = ActiveEvent.getWheelCount();
          // A negative wheel count steps up and Shift makes the steps large; at most 10 steps per
          // event.
          INCREMENT_BUTTON b = largeIf(ActiveEvent.isModifierKeyPressed(SHIFT), n < 0);
          for (int k = 0; k < Math.min(10, Math.abs(n)); k++)
            applyIncrement(b);
          return true;
        }
        default:
          return super.handlePointerEvent();
      }
    }

    /** The step kind of a key: Up/Right and Down/Left = small (Shift: large), PageUp/PageDown = large. */
    protected INCREMENT_BUTTON getKeyIncrement(int k)
    {
      boolean shift = ActiveEvent.isModifierKeyPressed(SHIFT);
      switch (k)
      {
        case UP: case RIGHT: return largeIf(shift, true);
        case DOWN: case LEFT: return largeIf(shift, false);
        case java.awt.event.KeyEvent.VK_PAGE_UP: return INCREMENT_BUTTON.PlusLarge;
        case java.awt.event.KeyEvent.VK_PAGE_DOWN: return INCREMENT_BUTTON.MinusLarge;
        default: return INCREMENT_BUTTON.None;
      }
    }

    @Override
    public boolean handleKeyEvent()
    {
      if (!m_bVisible || !m_bEnabled)
        return false;
      INCREMENT_BUTTON b = getKeyIncrement(ActiveEvent.getKeyCode());
      if (b == INCREMENT_BUTTON.None)
        return false;
      // A press steps once and marks the key held; the release clears the mark. Both are consumed.
      if (ActiveEvent.getEventType() == EVENT.KEY_PRESSED)
      {
        m_bIncremented = true;
        applyIncrement(b);
      }
      else
      {
        m_bIncremented = false;
        refreshDisplay();
      }
      return true;
    }

    /** Per-frame motion (held increment buttons repeat); true while it needs more frames. */
    protected boolean animateValue()
    {
      if (m_eHeld == INCREMENT_BUTTON.None || !m_bPressed)
        return false;
      long now = System.currentTimeMillis();
      // While held, the step repeats every 80 ms, only while the pointer stays on the same button.
      if (now >= m_lRepeatTime && getIncrementButtonAt(ActiveEvent.getPointerX(), ActiveEvent.getPointerY()) == m_eHeld)
      {
        applyIncrement(m_eHeld);
        m_lRepeatTime = now + 80;
      }
      return true;
    }

    @Override
    public void draw()
    {
      // Animation runs before drawing so the frame shows the new value; redraw(1) keeps frames
      // coming.
      if (m_bVisible && animateValue())
        redraw(1);
      super.draw();
    }

    //  drawing

    @Override
    protected boolean isDrawnPressed() { return false; }

    /** A small push button with an arrow (up/down/left/right = 0..3), doubled for large steps. */
    protected void drawStepButton(PGraphics c, int l, int t, int w, int h, int dir, boolean twice, boolean pressed)
    {
      GColorScheme s = getValidColorScheme();
      c.pushStyle();
      c.stroke(m_bEnabled ? s.BorderNormal : s.BorderDisabled);
      fillColor(c, !m_bEnabled ? s.BackgroundDisabled : (pressed ? s.BackgroundPressed : s.BackgroundNormal));
      c.rect(l + 1, t + 1, w - 2, h - 2, 2);
      c.noStroke();
      c.fill(!m_bEnabled ? s.TextDisabled : (pressed ? s.TextPressed : s.TextNormal));
      // Arrow half-size is a fifth of the smaller side, at least 2 px.
      float a = Math.max(2, Math.min(w, h) / 5f), cx = l + w / 2f, cy = t + h / 2f;
      int n = twice ? 2 : 1;
      for (int k = 0; k < n; k++)
      {
        // Large-step buttons draw two arrows offset by 0.6 of that size either way.
        float o = (n == 1) ? 0 : (k == 0 ? -a * 0.6f : a * 0.6f);
        // 0 points up, 1 down, 2 left, anything else right.
        switch (dir)
        {
          case 0: c.triangle(cx - a, cy + o + a / 2, cx + a, cy + o + a / 2, cx, cy + o - a / 2); break;
          case 1: c.triangle(cx - a, cy + o - a / 2, cx + a, cy + o - a / 2, cx, cy + o + a / 2); break;
          case 2: c.triangle(cx + o + a / 2, cy - a, cx + o + a / 2, cy + a, cx + o - a / 2, cy); break;
          default: c.triangle(cx + o - a / 2, cy - a, cx + o - a / 2, cy + a, cx + o + a / 2, cy); break;
        }
      }
      c.popStyle();
    }
  }

  /** Numeric edit box: caption and value, ± buttons, drag sideways, typed entry (calculator). */
  public class GValueEditor extends GBaseValue<GValueEditor>
  {
    protected boolean m_bDimensionValue = false;

    public GValueEditor()
    {
      super();
      // Unbounded range by default.
      m_fMin = -Float.MAX_VALUE;
      m_fMax = Float.MAX_VALUE;
    }

    @Override
    protected GValueEditor getThis() { return this; }

    /** true: the value is a model length, shown in feet and inches when the model uses imperial units. */
    public GValueEditor setDimensionValue(boolean b) { m_bDimensionValue = b; refreshDisplay(); return this; }

    protected boolean isImperial()
    {
      // Imperial display needs a dimension value, a model with display settings, and those
      // settings asking for imperial units.
      return m_bDimensionValue && m_pModel3D != null && m_pModel3D.DisplaySettings != null
        && m_pModel3D.DisplaySettings.getDimensionsAsImperial();
    }

    /**
     * In imperial display the calculator parses entries as feet and inches.
     */
    @Override
    public String getValueFormat() { return isImperial() ? "<?feet>" : m_sValueFormat; }

    @Override
    public String getValueText()
    {
      // Feet and inches to the sixteenth of an inch.
      return isImperial() ? formatValue(m_fValue, "<?feet>", 25.4f / 16f) : super.getValueText();
    }

    @Override
    protected float roundToStep(float v, float step)
    {
      // In imperial display the value's own resolution becomes 1/16 inch (1.5875 mm); explicit
      // steps stay as given.
      return super.roundToStep(v, (isImperial() && step == m_fSnap) ? 25.4f / 16f : step);
    }

    /**
     * A button is as wide as the editor is high, but at most a fifth of its width.
     */
    protected int getButtonWidth() { return m_bShowIncrementButtons ? Math.min(getHeight(), getWidth() / 5) : 0; }

    @Override
    protected INCREMENT_BUTTON getIncrementButtonAt(int x, int y)
    {
      int bw = getButtonWidth();
      // Both buttons sit at the right end; the outer one steps up, Shift makes the step large.
      if (bw == 0 || !Extents.contains(x, y) || x < Extents.Right - 2 * bw)
        return INCREMENT_BUTTON.None;
      return largeIf(ActiveEvent.isModifierKeyPressed(SHIFT), x >= Extents.Right - bw);
    }

    @Override
    protected void pointerDragged(int x, int y)
    {
      if (m_bDragged)
        changeValue(m_fPressValue + Math.round(ActiveEvent.getPointerDragDistanceX() / 4f) * m_fSmallInc);
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      GColorScheme s = getValidColorScheme();
      // The field ends where the buttons begin.
      int bw = getButtonWidth(), r = Extents.Right - 2 * bw;
      c.pushStyle();
      fillColor(c, m_bEnabled ? s.BackgroundFocus : s.BackgroundDisabled);
      c.stroke(hasFocus() ? s.BorderFocus : s.BorderNormal);
      c.rect(Extents.Left + 2, Extents.Top + 2, r - Extents.Left - 4, getHeight() - 5, 2);
      c.popStyle();
      int text = m_bEnabled ? s.TextNormal : s.TextDisabled;
      int l = Extents.Left + 6 + m_iCaptionDX, cy = Extents.getCenterY() + m_iCaptionDY;
      String cap = m_sCaption;
      int lh = TextFontSmall.getLineHeight(), ln = TextFontNormal.getLineHeight();
      // A caption ending in a newline, with room for two lines, puts the small caption above the
      // value; otherwise the caption is at the left and the value at the right of one line.
      if (cap.endsWith("\n") && getHeight() >= lh + ln)
      {
        int top = Extents.Top + 2 + m_iCaptionDY;
        drawTextLine(c, cap.trim(), l, top + lh / 2f, LEFT, s.TextDisabled, TextFontSmall);
        drawTextLine(c, getValueText(), l, Math.min(top + lh + ln / 2, Extents.Bottom - 2 - ln / 2), LEFT, text, TextFontNormal);
      }
      else
      {
        if (cap.length() > 0)
          drawTextLine(c, cap.trim(), l, cy, LEFT, s.TextDisabled, TextFontSmall);
        drawTextLine(c, getValueText(), r - 6, cy, RIGHT, text, TextFontNormal);
      }
      if (bw > 0)
      {
        boolean minus = m_eHeld == INCREMENT_BUTTON.MinusSmall || m_eHeld == INCREMENT_BUTTON.MinusLarge;
        // The minus button lies left of the plus button; each shows pressed while its kind is
        // held.
        drawStepButton(c, r, Extents.Top, bw, getHeight(), 1, false, minus);
        drawStepButton(c, r + bw, Extents.Top, bw, getHeight(), 0, false, m_eHeld != INCREMENT_BUTTON.None && !minus);
      }
    }

    /** Digits, sign and point typed while focused open the calculator with that entry. */
    @Override
    public boolean handleKeyEvent()
    {
      // Arrow and page keys step first.
      if (super.handleKeyEvent())
        return true;
      if (!m_bVisible || !m_bEnabled || ActiveEvent.getEventType() != EVENT.KEY_PRESSED || ActiveEvent.isControlKeyPressed())
        return false;
      char k = ActiveEvent.getKey();
      // A digit, sign or point opens the calculator and types that first character.
      if ((k >= '0' && k <= '9') || k == '-' || k == '.')
      {
        displaySimpleCalculator(this);
        GSimpleCalculator calc = getActiveSimpleCalculator();
        if (calc != null)
          calc.typeKey(String.valueOf(k));
        return true;
      }
      // Enter opens the calculator with an empty entry.
      if (ActiveEvent.getKeyCode() == ENTER)
      {
        displaySimpleCalculator(this);
        return true;
      }
      return false;
    }
  }

  /**
   * Base of the sliders: ticks, momentum, hint, caption flag and orientation. getTrack() gives
   * the pixel positions of min and max along the main axis.
   */
  public abstract class GBaseSlider<T extends GBaseSlider<T>> extends GBaseValue<T>
  {
    /**
     * Velocity is in value units per millisecond; Last and Prev are the two newest drag samples.
     */
    protected float m_fTickMinor = 0, m_fTickMajor = 0, m_fVelocity = 0, m_fLastDragValue = 0, m_fPrevDragValue = 0;
    /**
     * ShowHint shows a value bubble while dragging; Momentum lets a fast drag coast after release.
     */
    protected boolean m_bShowTicks = false, m_bMomentum = false, m_bShowHint = false, m_bShowCaption = true, m_bVertical = false;
    protected boolean m_bMoving = false;
    protected int m_iTickSize = 0;
    /**
     * Clock times of the drag samples and of the last momentum frame.
     */
    protected long m_lLastDragTime = 0, m_lPrevDragTime = 0, m_lLastFrameTime = 0;

    protected GBaseSlider() { super(); }

    /** Tick marks every minor / major value unit (major ones longer). */
    public T setTickIncrements(float minor, float major, boolean show)
    {
      // Negative tick steps are made positive.
      m_fTickMinor = Math.abs(minor);
      m_fTickMajor = Math.abs(major);
      m_bShowTicks = show;
      refreshDisplay();
      return getThis();
    }

    public T setTickSize(int px) { m_iTickSize = Math.max(0, px); refreshDisplay(); return getThis(); }
    public T setHasMomentum(boolean b) { m_bMomentum = b; return getThis(); }
    public T setShowHint(boolean b) { m_bShowHint = b; return getThis(); }
    public T setShowCaption(boolean b) { m_bShowCaption = b; refreshDisplay(); return getThis(); }
    public T setVertical(boolean b) { m_bVertical = b; refreshDisplay(); return getThis(); }

    /**
     * Without an explicit size: two point sizes, at least 4 px, 10 at the medium density.
     */
    protected int getTickSize() { return (m_iTickSize > 0) ? m_iTickSize : Math.max(4, getAppropriatePointSize() * 2); }

    /** Pixel positions of min and max along the main axis. */
    protected abstract int[] getTrack();

    protected float valueToPos(float v)
    {
      int[] t = getTrack();
      // t[0] is the position of min; for vertical sliders it lies below t[1].
      return t[0] + getFraction(v) * (t[1] - t[0]);
    }

    protected float posToValue(int p)
    {
      int[] t = getTrack();
      // A zero-length track keeps the current value.
      if (t[1] == t[0])
        return m_fValue;
      // Positions outside the track clamp to the ends.
      float f = Math.max(0, Math.min(1, (float)(p - t[0]) / (t[1] - t[0])));
      return (float)(m_fMin + f * ((double)m_fMax - m_fMin));
    }

    /** Canvas point of the current-value marker. */
    public GPoint getPositionAtCurrentValue()
    {
      int p = Math.round(valueToPos(m_fValue));
      // The marker lies on the cross-axis centre.
      return m_bVertical ? new GPoint(Extents.getCenterX(), p) : new GPoint(p, Extents.getCenterY());
    }

    /**
     * Coasting after a release also counts as stepping.
     */
    @Override
    public boolean getIncremented() { return super.getIncremented() || m_bMoving; }

    /** A drag step: sets the value and keeps samples about 60 ms apart for the release velocity. */
    protected void dragTo(float v)
    {
      long now = System.currentTimeMillis();
      changeValue(v);
      // The older sample is replaced only after 60 ms, so the release velocity spans a measurable
      // interval instead of the last few milliseconds.
      if (now - m_lLastDragTime >= 60)
      {
        m_fPrevDragValue = m_fLastDragValue;
        m_lPrevDragTime = m_lLastDragTime;
        m_fLastDragValue = m_fValue;
        m_lLastDragTime = now;
      }
    }

    @Override
    protected void pointerPressed(int x, int y)
    {
      // A press stops coasting and resets both samples to now and the current value.
      m_bMoving = false;
      m_fVelocity = 0;
      m_lLastDragTime = m_lPrevDragTime = System.currentTimeMillis();
      m_fLastDragValue = m_fPrevDragValue = m_fValue;
    }

    /** With momentum, a fast drag keeps moving after the release and slows down. */
    @Override
    protected void pointerReleased(int x, int y, boolean inside)
    {
      long now = System.currentTimeMillis(), dt = now - m_lPrevDragTime;
      float dv = m_fValue - m_fPrevDragValue;
      // No coasting without momentum or a drag, for a stale sample older than 250 ms, or for a
      // jump over half the range.
      if (!m_bMomentum || !m_bDragged || dt <= 0 || dt > 250 || Math.abs(dv) > 0.5f * ((double)m_fMax - m_fMin))
        return;
      // Value units per millisecond since the older sample.
      m_fVelocity = dv / dt;
      // Coasting starts only if it would move more than the resolution in about 33 ms.
      if (Math.abs(m_fVelocity) * 33 > Math.max(m_fSnap, 1e-6f))
      {
        m_bMoving = true;
        m_lLastFrameTime = now;
        redraw(1);
      }
    }

    @Override
    protected boolean animateValue()
    {
      boolean more = super.animateValue();
      if (m_bMoving)
      {
        // A new press stops coasting.
        if (m_bPressed)
          m_bMoving = false;
        else
        {
          long now = System.currentTimeMillis();
          // The time step is clamped to 1..100 ms so a stalled frame cannot make a jump.
          float dt = Math.max(1, Math.min(100, now - m_lLastFrameTime));
          m_lLastFrameTime = now;
          float before = m_fValue;
          changeValue(m_fValue + m_fVelocity * dt);
          // Decay of 0.996 per millisecond: after 100 ms the velocity is about 67% of what it was.
          m_fVelocity *= (float)Math.pow(0.996, dt);
          // Coasting stops when the value stuck at a limit or the speed fell below the resolution
          // per 33 ms.
          if (m_fValue == before || Math.abs(m_fVelocity) * 33 < Math.max(m_fSnap, 1e-6f))
          {
            m_bMoving = false;
            refreshDisplay();
          }
        }
      }
      return more || m_bMoving;
    }

    @Override
    public boolean handleKeyEvent()
    {
      // Keys stop coasting.
      m_bMoving = false;
      return super.handleKeyEvent();
    }

    /** Ticks from the edge (dir = +1/-1 into the widget), major ticks majorLen long. */
    protected void drawTicks(PGraphics c, int edge, int dir, int majorLen, int color)
    {
      if (!m_bShowTicks || m_fTickMinor <= 0 && m_fTickMajor <= 0)
        return;
      int[] t = getTrack();
      double range = (double)m_fMax - m_fMin, px = Math.abs(t[1] - t[0]);
      if (!(range > 0) || Double.isInfinite(range))
        return;
      // Minor ticks are used only when at least 3 px apart, major ones otherwise, and none when
      // those are closer too. Example: 0..100 over 200 px with minor 1 and major 10 gives 2 px,
      // too dense, so major ticks 20 px apart.
      float step = (m_fTickMinor > 0 && px * m_fTickMinor / range >= 3) ? m_fTickMinor : m_fTickMajor;
      if (step <= 0 || px * step / range < 3)
        return;
      c.pushStyle();
      c.stroke(color);
      c.strokeWeight(1);
      // The first tick is the first multiple of the step at or above min; the small epsilons
      // absorb float error.
      for (double v = Math.ceil(m_fMin / step - 1e-4) * step; v <= m_fMax + step * 1e-4; v += step)
      {
        // A tick is major when it is a multiple of the major step.
        boolean major = m_fTickMajor > 0 && Math.abs(v / m_fTickMajor - Math.rint(v / m_fTickMajor)) < 1e-3;
        // Minor ticks are half the major length, at least 2 px.
        int len = major ? majorLen : Math.max(2, majorLen / 2);
        float p = valueToPos((float)v);
        if (m_bVertical)
          c.line(edge, p, edge + dir * len, p);
        else
          c.line(p, edge, p, edge + dir * len);
      }
      c.popStyle();
    }

    /** The current-value marker: a line from l to r at y and the value in a box. */
    protected void drawValueMarker(PGraphics c, int l, int r, int y)
    {
      GColorScheme s = getValidColorScheme();
      c.pushStyle();
      // The marker line uses the focus colour while pressed or focused.
      c.stroke(m_bEnabled ? (m_bPressed || hasFocus() ? s.BorderFocus : s.BorderPressed) : s.BorderDisabled);
      c.strokeWeight(2);
      c.line(l, y, r, y);
      String v = getValueText();
      // The value box is the text width plus 10, capped at the widget width minus 2.
      int lh = TextFontNormal.getLineHeight(), w = Math.min(getWidth() - 2, TextFontNormal.getTextWidth(v) + 10);
      c.noStroke();
      fillColor(c, m_bEnabled ? s.BackgroundPressed : s.BackgroundDisabled);
      c.rect(Extents.getCenterX() - w / 2, y - lh / 2, w, lh, 3);
      c.popStyle();
      drawTextLine(c, v, Extents.getCenterX(), y, CENTER, m_bEnabled ? s.TextPressed : s.TextDisabled, TextFontNormal);
    }

    /** The value bubble shown while dragging (setShowHint). */
    protected void drawHint(PGraphics c)
    {
      // The bubble shows only with setShowHint, while dragging or coasting.
      if (!m_bShowHint || !(m_bPressed && m_bDragged || m_bMoving))
        return;
      GPoint p = getPositionAtCurrentValue();
      GColorScheme s = getValidColorScheme();
      if (m_bVertical)
        TextFontNormal.drawArrowBox(getValueText(), Extents.Left, p.y, s.BackgroundToolTip, s.TextToolTip, BOTTOM);
      else
        TextFontNormal.drawArrowBox(getValueText(), p.x, Extents.Top, s.BackgroundToolTip, s.TextToolTip, BOTTOM);
    }
  }

  /** Horizontal slider: "caption + value" text, a track with ticks and a thumb, optional ± buttons. */
  public class GSlider extends GBaseSlider<GSlider>
  {
    public GSlider() { super(); }

    @Override
    protected GSlider getThis() { return this; }

    /**
     * Buttons are as wide as the slider is high, but at most a sixth of its width.
     */
    protected int getButtonWidth() { return m_bShowIncrementButtons ? Math.min(getHeight(), getWidth() / 6) : 0; }

    @Override
    protected int[] getTrack()
    {
      // The track lies between the buttons, inset by at least 4 px.
      int bw = getButtonWidth(), pad = Math.max(4, getAppropriatePointSize());
      return new int[] { Extents.Left + bw + pad, Extents.Right - bw - pad };
    }

    @Override
    protected INCREMENT_BUTTON getIncrementButtonAt(int x, int y)
    {
      int bw = getButtonWidth();
      if (bw == 0 || !Extents.contains(x, y))
        return INCREMENT_BUTTON.None;
      boolean large = ActiveEvent.isModifierKeyPressed(SHIFT);
      // Left button steps down, right button up; Shift makes the steps large.
      if (x < Extents.Left + bw)
        return largeIf(large, false);
      if (x >= Extents.Right - bw)
        return largeIf(large, true);
      return INCREMENT_BUTTON.None;
    }

    @Override
    protected void pointerPressed(int x, int y)
    {
      super.pointerPressed(x, y);
      // A press jumps the value to the pressed position.
      dragTo(posToValue(x));
    }

    @Override
    protected void pointerDragged(int x, int y) { dragTo(posToValue(x)); }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      GColorScheme s = getValidColorScheme();
      int bw = getButtonWidth(), h = getHeight();
      int[] t = getTrack();
      if (bw > 0)
      {
        boolean minus = m_eHeld == INCREMENT_BUTTON.MinusSmall || m_eHeld == INCREMENT_BUTTON.MinusLarge;
        boolean plus = m_eHeld == INCREMENT_BUTTON.PlusSmall || m_eHeld == INCREMENT_BUTTON.PlusLarge;
        drawStepButton(c, Extents.Left, Extents.Top, bw, h, 2, false, minus);
        drawStepButton(c, Extents.Right - bw, Extents.Top, bw, h, 3, false, plus);
      }
      // Ticks run along the edge away from the caption: the top edge when the caption is at the
      // bottom.
      int pos = Math.round(valueToPos(m_fValue)), tickEdge = (m_iCaptionAlignV == BOTTOM) ? Extents.Top + 2 : Extents.Bottom - 2;
      c.pushStyle();
      c.noStroke();
      c.fill(transparentColor(m_bEnabled ? s.BackgroundPressed : s.BorderDisabled, 60));
      // The filled part runs from min to the value.
      c.rect(t[0], Extents.Top + 3, pos - t[0], h - 6);
      c.stroke(m_bEnabled ? s.BorderNormal : s.BorderDisabled);
      c.line(t[0], tickEdge, t[1], tickEdge);
      c.popStyle();
      drawTicks(c, tickEdge, (tickEdge > Extents.getCenterY()) ? -1 : 1, Math.min(getTickSize(), h / 3),
        m_bEnabled ? s.BorderNormal : s.BorderDisabled);
      c.pushStyle();
      c.noStroke();
      c.fill(m_bEnabled ? (m_bPressed || hasFocus() ? s.BorderFocus : s.BorderPressed) : s.BorderDisabled);
      // A 4 px thumb at the value.
      c.rect(pos - 2, Extents.Top + 2, 4, h - 4, 1);
      c.popStyle();
      // Caption and formatted value as one string.
      String text = (m_bShowCaption ? m_sCaption : "") + getValueText();
      drawText(c, text, t[0] + m_iCaptionDX, Extents.Top + m_iCaptionDY + 1, t[1] + m_iCaptionDX, Extents.Bottom + m_iCaptionDY - 1,
        m_iCaptionAlignH, m_iCaptionAlignV, getTextColor());
      drawHint(c);
    }
  }

  /** A compact slider drawn like a button: caption, value and a fill bar; drag sideways or click a side. */
  public class GButtonSlider extends GBaseSlider<GButtonSlider>
  {
    public GButtonSlider(String caption)
    {
      super();
      m_sCaption = (caption == null) ? "" : caption;
    }

    public GButtonSlider(String caption, String valueFormat, float value, float min, float max, float snap)
    {
      // The format comes before the range, so the value is limited with the final range.
      this(caption);
      setValueFormat(valueFormat, snap);
      setValueRange(value, min, max);
    }

    public GButtonSlider(String caption, String valueFormat, float value, float min, float max, float snap, float small, float large, boolean snapToIncrement)
    {
      this(caption, valueFormat, value, min, max, snap);
      setValueIncrements(small, large, snapToIncrement);
    }

    @Override
    protected GButtonSlider getThis() { return this; }

    @Override
    protected int[] getTrack() { return new int[] { Extents.Left + 2, Extents.Right - 2 }; }

    @Override
    protected void pointerDragged(int x, int y)
    {
      int[] t = getTrack();
      if (m_bDragged && t[1] > t[0])
        dragTo((float)(m_fPressValue + ActiveEvent.getPointerDragDistanceX() * ((double)m_fMax - m_fMin) / (t[1] - t[0])));
    }

    /** A click without a drag steps toward the clicked side of the bar. */
    @Override
    protected void pointerReleased(int x, int y, boolean inside)
    {
      if (!m_bDragged && inside)
        applyIncrement(largeIf(ActiveEvent.isModifierKeyPressed(SHIFT), x > valueToPos(m_fValue)));
      else
        super.pointerReleased(x, y, inside);
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      GColorScheme s = getValidColorScheme();
      int pos = Math.round(valueToPos(m_fValue));
      c.pushStyle();
      c.noStroke();
      // The fill gets more opaque while pressed.
      c.fill(transparentColor(m_bEnabled ? s.BackgroundPressed : s.BorderDisabled, m_bPressed ? 110 : 70));
      c.rect(Extents.Left + 2, Extents.Top + 2, pos - Extents.Left - 2, getHeight() - 4, 2);
      c.popStyle();
      drawTicks(c, Extents.Bottom - 2, -1, Math.min(getTickSize(), getHeight() / 4), m_bEnabled ? s.BorderNormal : s.BorderDisabled);
      int text = getTextColor(), cy = Extents.getCenterY() + m_iCaptionDY;
      String v = getValueText();
      // Room for the caption: the width minus the value's width and the margins.
      int room = getWidth() - 18 - TextFontNormal.getTextWidth(v) - m_iCaptionDX;
      if (m_bShowCaption)
        drawTextLine(c, fitTextWidth(m_sCaption, room, TextFontNormal), Extents.Left + 6 + m_iCaptionDX, cy, LEFT, text, TextFontNormal);
      drawTextLine(c, v, Extents.Right - 6, cy, RIGHT, text, TextFontNormal);
      drawHint(c);
    }
  }

  /**
   * Vertical full-range scale (min at the bottom) with ticks on both sides and a value marker. A
   * drag anywhere moves the value relatively; press-and-hold above or below the marker scrolls
   * toward that point. Subclasses may draw behind the ticks in drawSliderBackground.
   */
  public class GTouchSlider extends GBaseSlider<GTouchSlider>
  {
    /**
     * The canvas of the current frame, stored for drawSliderBackground overrides.
     */
    protected PGraphics m_pCanvas = null;
    /**
     * Pixel bounds of the scale, recomputed from Extents before every use.
     */
    protected int m_iScaleLeft = 0, m_iScaleRight = 0, m_iScaleTop = 0, m_iScaleBottom = 0;
    /**
     * Pixels per value unit; 0 for a degenerate range.
     */
    protected float m_fScaleRatio = 0;
    /**
     * Press time, the base of the press-and-hold delay.
     */
    protected long m_lPressTime = 0;

    public GTouchSlider()
    {
      super();
      m_bVertical = true;
      m_iCaptionAlignH = LEFT;
      m_iCaptionAlignV = TOP;
    }

    @Override
    protected GTouchSlider getThis() { return this; }

    protected int getCaptionHeight()
    {
      // No caption shown means no caption height.
      if (!m_bShowCaption || m_sCaption.length() == 0)
        return 0;
      return m_sCaption.split("\n", -1).length * TextFontNormal.getLineHeight();
    }

    /** Recomputes the scale bounds and ratio from Extents. */
    protected void updateScale()
    {
      // Half a line plus 2 px is kept at each end so the marker's value box fits.
      int pad = Math.max(3, getAppropriatePointSize()), half = TextFontNormal.getLineHeight() / 2 + 2;
      m_iScaleLeft = Extents.Left + pad;
      m_iScaleRight = Extents.Right - pad;
      // The scale's top lies below the caption but never below its bottom.
      m_iScaleTop = Math.min(Extents.Bottom - pad - half, Extents.Top + pad + getCaptionHeight() + half);
      m_iScaleBottom = Extents.Bottom - pad - half;
      double range = (double)m_fMax - m_fMin;
      // Example: a 200 px scale over 0..50 gives 4 px per unit.
      m_fScaleRatio = (range > 0 && !Double.isInfinite(range)) ? (float)((m_iScaleBottom - m_iScaleTop) / range) : 0;
    }

    @Override
    protected int[] getTrack()
    {
      updateScale();
      // Bottom is min and top is max.
      return new int[] { m_iScaleBottom, m_iScaleTop };
    }

    /** Hook drawn after the scale is set up and before the ticks and marker. */
    protected void drawSliderBackground(int majorTickSize, int startPos) { }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      // Stored before the hook runs so subclasses can draw on it.
      m_pCanvas = c;
      updateScale();
      GColorScheme s = getValidColorScheme();
      // Major ticks reach at most a third of the scale width.
      int major = Math.min(getTickSize(), Math.max(2, (m_iScaleRight - m_iScaleLeft) / 3));
      c.pushStyle();
      drawSliderBackground(major, m_iScaleBottom);
      c.popStyle();
      int line = m_bEnabled ? s.BorderNormal : s.BorderDisabled;
      drawTicks(c, m_iScaleLeft, 1, major, line);
      drawTicks(c, m_iScaleRight, -1, major, line);
      c.pushStyle();
      c.stroke(line);
      c.line(m_iScaleLeft, m_iScaleTop, m_iScaleLeft, m_iScaleBottom);
      c.line(m_iScaleRight, m_iScaleTop, m_iScaleRight, m_iScaleBottom);
      c.popStyle();
      drawValueMarker(c, m_iScaleLeft, m_iScaleRight, Math.round(valueToPos(m_fValue)));
      if (getCaptionHeight() > 0)
        drawText(c, m_sCaption, Extents.Left + 4 + m_iCaptionDX, Extents.Top + 3 + m_iCaptionDY, Extents.Right - 4 + m_iCaptionDX,
          Extents.Top + 3 + m_iCaptionDY + getCaptionHeight(), m_iCaptionAlignH, TOP, getTextColor());
    }

    @Override
    protected void pointerPressed(int x, int y)
    {
      super.pointerPressed(x, y);
      m_lPressTime = System.currentTimeMillis();
    }

    /** Relative drag: the value moves with the pointer from wherever the drag starts. */
    @Override
    protected void pointerDragged(int x, int y)
    {
      updateScale();
      if (m_bDragged && m_fScaleRatio > 0)
        dragTo(m_fPressValue - ActiveEvent.getPointerDragDistanceY() / m_fScaleRatio);
    }

    /** Press-and-hold without a drag scrolls smoothly toward the pointer. */
    @Override
    protected boolean animateValue()
    {
      boolean more = super.animateValue();
      // Only a plain press held still moves the value here; drags and step buttons have their own
      // paths.
      if (!m_bPressed || m_bDragged || m_eHeld != INCREMENT_BUTTON.None)
        return more;
      // Holding for more than 250 ms starts the scroll toward the pointer.
      if (System.currentTimeMillis() - m_lPressTime > 250)
      {
        float target = posToValue(ActiveEvent.getPointerY()), d = target - m_fValue;
        // The step is 15% of the remaining distance but at least the resolution or a quarter small
        // step, so the move eases in. Example: 40 units away with small step 1 gives 6.
        float step = Math.max(Math.max(m_fSnap, m_fSmallInc * 0.25f), Math.abs(d) * 0.15f);
        if (Math.abs(d) > Math.max(m_fSnap, 1e-6f))
          changeValue((Math.abs(d) <= step) ? target : m_fValue + Math.signum(d) * step);
      }
      return true;
    }
  }

  /**
   * Vertical relative-thumb spinner: PlusLarge/PlusSmall buttons at the top, MinusSmall/MinusLarge
   * at the bottom and a drag area between. The increment listener may replace a step.
   */
  public class GSpinner extends GBaseSlider<GSpinner>
  {
    /**
     * Called before each step; returning true means it applied the step itself.
     */
    protected GWidgetEventListener m_pIncrementListener = null;
    /**
     * The step kind being applied; listeners read it through getIncrementButton.
     */
    protected INCREMENT_BUTTON m_eIncrement = INCREMENT_BUTTON.None;

    public GSpinner()
    {
      super();
      m_bVertical = true;
    }

    @Override
    protected GSpinner getThis() { return this; }

    /** Called before each step (button, key or wheel); true = it applied the step itself. */
    public GSpinner setIncrementEventListener(GWidgetEventListener l) { m_pIncrementListener = l; return this; }

    /** The kind of the step being applied. */
    public INCREMENT_BUTTON getIncrementButton() { return m_eIncrement; }

    public GSpinner updateValue(float v)
    {
      // Fires VALUE_CHANGED even when the value did not change.
      setValueNotifying(v);
      return this;
    }

    @Override
    protected void applyIncrement(INCREMENT_BUTTON b)
    {
      m_eIncrement = b;
      // The event type tells the listener whether the step came from the pointer or from a key.
      EVENT e = ActiveEvent.isPointerEvent() ? EVENT.POINTER_PRESSED : EVENT.KEY_PRESSED;
      if (m_pIncrementListener != null && m_pIncrementListener.handleEvent(e))
        return;
      // Without a listener, or when it declines, the normal step is applied.
      super.applyIncrement(b);
    }

    /**
     * Two thirds of the width, capped at an eighth of the height, at least 8 px; 0 without
     * buttons.
     */
    protected int getButtonHeight() { return m_bShowIncrementButtons ? Math.max(8, Math.min(getWidth() * 2 / 3, getHeight() / 8)) : 0; }

    /** Row of button b: 0 = PlusLarge at the top ... 3 = MinusLarge at the bottom. */
    protected GExtents getButtonExtents(INCREMENT_BUTTON b)
    {
      // Rows from the top: PlusLarge, PlusSmall, then MinusSmall and MinusLarge at the bottom.
      int h = getButtonHeight(), t;
      switch (b)
      {
        case PlusLarge: t = Extents.Top; break;
        case PlusSmall: t = Extents.Top + h; break;
        case MinusSmall: t = Extents.Bottom - 2 * h; break;
        default: t = Extents.Bottom - h; break;
      }
      GExtents e = new GExtents();
      e.set(Extents.Left, t, Extents.Right, t + h);
      return e;
    }

    @Override
    protected INCREMENT_BUTTON getIncrementButtonAt(int x, int y)
    {
      if (getButtonHeight() == 0 || !Extents.contains(x, y))
        return INCREMENT_BUTTON.None;
      for (INCREMENT_BUTTON b : INCREMENT_BUTTON.values())
        if (b != INCREMENT_BUTTON.None && getButtonExtents(b).contains(x, y))
          return b;
      return INCREMENT_BUTTON.None;
    }

    /** Pixels per value unit in the drag area (one small step = 6 px). */
    protected float getPixelsPerUnit()
    {
      // One small step is 6 px: a step of 0.5 gives 12 px per unit.
      float unit = (m_fSmallInc > 0) ? m_fSmallInc : ((m_fSnap > 0) ? m_fSnap : 1);
      return 6f / unit;
    }

    @Override
    protected int[] getTrack()
    {
      // cy is the centre of the drag area between the button rows.
      int h = getButtonHeight(), cy = (Extents.Top + 2 * h + Extents.Bottom - 2 * h) / 2;
      // Half the range in pixels.
      float half = (float)(((double)m_fMax - m_fMin) / 2 * getPixelsPerUnit());
      float f = getFraction(m_fValue);
      // The track is placed so the current value always sits at cy, with min below and max above.
      // Example: 0..10 with step 1 and value 5 puts min 30 px below cy and max 30 px above.
      return new int[] { Math.round(cy + 2 * half * f), Math.round(cy - 2 * half * (1 - f)) };
    }

    @Override
    public GPoint getPositionAtCurrentValue()
    {
      int h = getButtonHeight();
      // The marker stays fixed at the centre; the scale moves under it.
      return new GPoint(Extents.getCenterX(), (Extents.Top + 2 * h + Extents.Bottom - 2 * h) / 2);
    }

    @Override
    protected void pointerDragged(int x, int y)
    {
      if (m_bDragged)
        dragTo(m_fPressValue - ActiveEvent.getPointerDragDistanceY() / getPixelsPerUnit());
    }

    @Override
    protected void pointerReleased(int x, int y, boolean inside)
    {
      super.pointerReleased(x, y, inside);
      // The step kind is cleared when the press ends.
      m_eIncrement = INCREMENT_BUTTON.None;
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      GColorScheme s = getValidColorScheme();
      int h = getButtonHeight(), top = Extents.Top + 2 * h, bottom = Extents.Bottom - 2 * h;
      if (h > 0)
      {
        for (INCREMENT_BUTTON b : INCREMENT_BUTTON.values())
          if (b != INCREMENT_BUTTON.None)
          {
            boolean plus = (b == INCREMENT_BUTTON.PlusLarge || b == INCREMENT_BUTTON.PlusSmall);
            boolean large = (b == INCREMENT_BUTTON.PlusLarge || b == INCREMENT_BUTTON.MinusLarge);
            drawStepButton(c, Extents.Left, getButtonExtents(b).Top, getWidth(), h, plus ? 0 : 1, large, m_eHeld == b);
          }
      }
      int line = m_bEnabled ? s.BorderNormal : s.BorderDisabled;
      int major = Math.min(getTickSize(), Math.max(2, getWidth() / 3));
      if (bottom > top)
      {
        // Ticks are clipped to the drag area so they scroll past the fixed marker.
        c.clip(Extents.Left, top, getWidth(), bottom - top);
        drawTicks(c, Extents.Left + 2, 1, major, line);
        drawTicks(c, Extents.Right - 2, -1, major, line);
        c.noClip();
      }
      int cy = (top + bottom) / 2, lh = TextFontNormal.getLineHeight();
      // The value marker stays at the centre of the drag area.
      drawValueMarker(c, Extents.Left + 2, Extents.Right - 2, cy);
      if (m_bShowCaption && m_sCaption.length() > 0)
        drawText(c, m_sCaption, Extents.Left + 2, top + 2, Extents.Right - 2, cy - lh / 2 - 2, CENTER, BOTTOM, getTextColor());
    }
  }

  /**
   * The numeric-entry popup over a value widget: a display and a keypad. Typed or clicked digits
   * build the entry ("h:m" for times, "ft:in" for feet); Enter/OK sets the value through the
   * widget's handler; Esc, Cancel or a press outside closes it.
   */
  public class GSimpleCalculator extends GBaseContainer<GSimpleCalculator>
  {
    /**
     * A 4x4 keypad in row-major order; key i is in column i % 4 and row i / 4.
     */
    protected final String[] m_aKeys = { "7", "8", "9", "Del", "4", "5", "6", "C", "1", "2", "3", "+/-", "0", ".", ":", "OK" };
    /**
     * The value widget the entry is committed to.
     */
    protected GBaseValue<?> m_pTarget;
    /**
     * Typed text; while empty the display shows the target's current value.
     */
    protected String m_sEntry = "";
    /**
     * m_iPressedKey is the key under the press, -1 for none.
     */
    protected int m_iPressedKey = -1, m_iGap = 3, m_iKeySize = 30;
    /**
     * Set when the entry failed to parse; the display border turns to the error colour.
     */
    protected boolean m_bError = false;

    public GSimpleCalculator(GBaseValue<?> target)
    {
      // The title is the target's caption on one line, without a trailing colon: "Width:\n"
      // becomes "Width".
      super(target.getCaption().replace('\n', ' ').trim().replaceAll(":$", ""));
      m_pTarget = target;
      m_iKeySize = getAppropriateItemSize();
      m_iGap = Math.max(2, getAppropriatePointSize() / 2);
      // Four key columns and five rows, the display and four key rows, with gaps: 30 px keys and a
      // 2 px gap give 130 x 164.
      int w = 4 * m_iKeySize + 5 * m_iGap, h = 5 * m_iKeySize + 7 * m_iGap;
      placeAt(0, 0, w, h);
      // Hidden until displaySimpleCalculator shows it.
      m_bVisible = false;
    }

    @Override
    protected GSimpleCalculator getThis() { return this; }

    /**
     * Always drawn as a popup, with the nearly opaque background.
     */
    @Override
    protected boolean isPopup() { return true; }

    @Override
    protected GSimpleCalculator setShown(boolean v)
    {
      super.setShown(v);
      // Showing takes the focus so typed keys reach it.
      if (v)
        m_pFocus = this;
      else
      {
        // Hiding hands the focus back to the target when it is still showing.
        if (m_pFocus == this)
          m_pFocus = m_pTarget.isShowing() ? m_pTarget : null;
        // The workspace forgets this calculator once it hides.
        if (ActiveWorkspace.m_pCalculator == this)
          ActiveWorkspace.m_pCalculator = null;
      }
      return this;
    }

    protected GExtents getKeyExtents(int i)
    {
      // Keys start below the display, which takes two gaps and one key height.
      int l = Extents.Left + m_iGap + (i % 4) * (m_iKeySize + m_iGap);
      int t = Extents.Top + 2 * m_iGap + m_iKeySize + (i / 4) * (m_iKeySize + m_iGap);
      GExtents e = new GExtents();
      e.set(l, t, l + m_iKeySize, t + m_iKeySize);
      return e;
    }

    protected int getKeyAt(int x, int y)
    {
      for (int i = 0; i < m_aKeys.length; i++)
        if (getKeyExtents(i).contains(x, y))
          return i;
      return -1;
    }

    /** Applies a key label: digits, ".", ":", "+/-", "Del", "C" or "OK". */
    public void typeKey(String k)
    {
      // Any key clears the error mark.
      m_bError = false;
      if (k.equals("OK"))
      {
        commit();
        return;
      }
      if (k.equals("Del"))
        m_sEntry = m_sEntry.isEmpty() ? "" : m_sEntry.substring(0, m_sEntry.length() - 1);
      else if (k.equals("C"))
        m_sEntry = "";
      else if (k.equals("+/-") || k.equals("-"))
        m_sEntry = m_sEntry.startsWith("-") ? m_sEntry.substring(1) : "-" + m_sEntry;
      else if (m_sEntry.length() < 16)
        m_sEntry += k;
      refreshDisplay();
    }

    /** The entry as a value in the target's units (NaN if it does not parse). */
    protected float parseEntry()
    {
      String s = m_sEntry.trim();
      boolean neg = s.startsWith("-");
      if (neg)
        s = s.substring(1);
      if (s.isEmpty())
        return Float.NaN;
      // Feet mode applies when the target formats its value in feet and inches.
      boolean feet = m_pTarget.getValueFormat().contains("<?feet>");
      try
      {
        // Colon-separated parts are successive sub-units: "1:30" is 1.5 (sixtieths), and in feet
        // mode "5:6" is 5.5 ft.
        String[] parts = s.split(":", -1);
        double v = 0, div = 1;
        for (String p : parts)
        {
          // Empty parts count as 0, so ":30" is 0.5.
          v += (p.isEmpty() ? 0 : Double.parseDouble(p)) / div;
          div *= feet ? 12 : 60;
        }
        if (feet)
          v *= 304.8;
        return (float)(neg ? -v : v);
      }
      catch (NumberFormatException e)
      {
        return Float.NaN;
      }
    }

    protected void commit()
    {
      float v = parseEntry();
      if (Float.isNaN(v))
      {
        // An empty entry closes the calculator without a change; an entry that does not parse
        // stays open with the error mark.
        m_bError = !m_sEntry.isEmpty();
        if (!m_bError)
          hide();
        refreshDisplay();
        return;
      }
      // Hiding first means the target's handler runs with the calculator already closed.
      hide();
      m_pTarget.commitValue(v);
    }

    @Override
    public void drawContents()
    {
      PGraphics c = getGraphicsCanvas();
      GColorScheme s = getValidColorScheme();
      int l = Extents.Left + m_iGap, t = Extents.Top + m_iGap, r = Extents.Right - m_iGap, b = t + m_iKeySize;
      c.pushStyle();
      c.fill(s.BackgroundFocus);
      c.stroke(m_bError ? s.ColorError : s.BorderFocus);
      c.rect(l, t, r - l, b - t, 2);
      c.popStyle();
      // The title in the small font at the top left of the display.
      drawTextLine(c, m_sCaption, l + 4, t + TextFontSmall.getLineHeight() / 2f + 1, LEFT, s.TextDisabled, TextFontSmall);
      // The entry, or the target's current value greyed while nothing is typed.
      String shown = m_sEntry.isEmpty() ? m_pTarget.getValueText() : m_sEntry;
      int color = m_sEntry.isEmpty() ? s.TextDisabled : s.TextNormal;
      drawTextLine(c, shown, r - 4, b - TextFontNormal.getLineHeight() / 2f, RIGHT, color, TextFontNormal);
      int mx = ActiveEvent.getPointerX(), my = ActiveEvent.getPointerY();
      for (int i = 0; i < m_aKeys.length; i++)
      {
        GExtents e = getKeyExtents(i);
        boolean pressed = (i == m_iPressedKey), hover = e.contains(mx, my), ok = m_aKeys[i].equals("OK");
        c.pushStyle();
        c.stroke(s.BorderNormal);
        // OK is always drawn in the pressed colours.
        c.fill(pressed || ok ? s.BackgroundPressed : (hover ? s.BackgroundHover : s.BackgroundNormal));
        c.rect(e.Left, e.Top, m_iKeySize, m_iKeySize, 3);
        c.popStyle();
        drawTextLine(c, m_aKeys[i], e.getCenterX(), e.getCenterY(), CENTER, pressed || ok ? s.TextPressed : s.TextNormal, TextFontNormal);
      }
    }

    @Override
    public boolean handlePointerEvent()
    {
      if (!m_bVisible)
        return false;
      EVENT e = ActiveEvent.getEventType();
      int x = ActiveEvent.getPointerX(), y = ActiveEvent.getPointerY();
      boolean inside = isPointerInside();
      if (e == EVENT.POINTER_PRESSED)
      {
        // A press outside hides the calculator and passes on, so it can still reach what lies
        // beneath.
        if (!inside)
        {
          hide();
          return false;
        }
        m_bPressed = true;
        m_iPressedKey = getKeyAt(x, y);
        refreshDisplay();
        return true;
      }
      if (e == EVENT.POINTER_RELEASED && m_bPressed)
      {
        m_bPressed = false;
        int k = m_iPressedKey;
        m_iPressedKey = -1;
        // A key acts only when press and release land on the same key.
        if (k >= 0 && k == getKeyAt(x, y))
          typeKey(m_aKeys[k]);
        refreshDisplay();
        return true;
      }
      if (e == EVENT.POINTER_MOVED && inside)
        refreshDisplay();
      return inside || m_bPressed;
    }

    /** Digits, ".", ",", ":", "-", Backspace, Delete, Enter and Esc; every other key is swallowed. */
    @Override
    public boolean handleKeyEvent()
    {
      if (!m_bVisible)
        return false;
      // Releases are swallowed too, so nothing behind the calculator sees them.
      if (ActiveEvent.getEventType() != EVENT.KEY_PRESSED)
        return true;
      int code = ActiveEvent.getKeyCode();
      char k = ActiveEvent.getKey();
      // Esc closes, Enter commits, Backspace deletes one character and Delete clears the entry.
      if (code == ESC)
        hide();
      else if (code == ENTER)
        commit();
      else if (code == BACKSPACE)
        typeKey("Del");
      else if (code == DELETE)
        typeKey("C");
      else if (k >= '0' && k <= '9' || k == '.' || k == ':')
        typeKey(String.valueOf(k));
      else if (k == ',')
        typeKey(".");
      else if (k == '-')
        typeKey("-");
      return true;
    }
  }
}
