/*
 * Holds a Processing 3D model view: a list of polygon geometries, an orbiting camera, display
 * settings, ray picking and draggable hot-spot gizmos, all as inner classes that read the outer
 * object's canvas, camera and settings. Each frame, draw() fits the camera once, advances the
 * camera tween, paints the background and grid, and applies the view. It then renders shadows and
 * several style passes per child before the hot spots, and finally resets the canvas for 2D
 * drawing. Pointer events arrive through handlePointerEvent, go to the hot spots first and
 * otherwise orbit, pan or zoom the camera. Projection, picking rays and screen-size conversions
 * all use the matrices and eye stored by ViewCamera.apply during the last draw, so they reflect
 * the view of the previous frame.
 */
import java.util.*;
import processing.core.*;
import processing.opengl.PGL;
import processing.opengl.PGraphicsOpenGL;
import static processing.core.PConstants.*;

//----------------------------------------------------------------------------------------------
//	3D MODEL: scene, camera, display settings, picking and hot spots (Z up, X east, Y north)
//----------------------------------------------------------------------------------------------
public class lib3D extends libVars
{
  public static final PVector Z_Axis = new PVector(0, 0, 1);

  /** Screen pixels at normal density that one GUI point of the model's relative sizes stands for. */
  protected static final float POINT_PIXELS = 8f;
  /** Font size that model-space text is drawn at before it is scaled to model units. */
  protected static final float TEXT_BASE = 24f;
  protected static final float SLIDER_UNIT = 100f;

  /**
   * May be null: then the canvas is null too, every drawing method returns early, redraw() does
   * nothing and densityScale() is 1.
   */
  protected libGui m_pGui;
  protected PGraphics m_pCanvas;

  public final SceneGraph Scene;
  public final ViewCamera View;
  public final DefaultDisplaySettings DisplaySettings;
  public final HotSpotRegistry HotSpotManager;
  public final PickSelection Selection;

  /**
   * Null and duplicate listeners are refused on add, and draw() iterates over copies, so a
   * listener may add or remove listeners while it runs.
   */
  protected List<IBeginDrawEventListener> m_pBeginDrawListeners = new ArrayList<IBeginDrawEventListener>();
  protected List<IEndDrawEventListener> m_pEndDrawListeners = new ArrayList<IEndDrawEventListener>();
  /**
   * Every hot spot adds itself here in its constructor, so draw() refreshes the canvas position of
   * each one, whether or not it was also added to HotSpotManager.
   */
  protected List<BaseHotSpot3D<?>> m_pAllHotSpots = new ArrayList<BaseHotSpot3D<?>>();
  /**
   * Geometries that get a textured ground quad under their extents, but only while a diffuse
   * shadow texture is set.
   */
  protected List<BaseGeometry3D> m_pDiffuseShadows = new ArrayList<BaseGeometry3D>();
  protected PImage m_pDiffuseShadowTexture = null;
  /**
   * The seed advances once every m_iSketchinessRefreshRate frames, counted by m_iSketchFrame; a
   * rate of 0 keeps the seed and with it the sketch jitter fixed.
   */
  protected int m_iSketchinessRefreshRate = 0, m_iSketchFrame = 0, m_iSketchSeed = 1;
  /**
   * m_bFitted stays false until the first initialiseModelInView, which draw() calls on its first
   * frame; m_bDepthTestOff records whether some code turned the depth test off since the last push
   * or frame start.
   */
  protected boolean m_bFitted = false, m_bDepthTestOff = false;
  /**
   * One entry per pushStyle: the depth-off flag at the time of the push, restored by popStyle and
   * cleared at the end of each frame.
   */
  protected Deque<Boolean> m_pDepthStack = new ArrayDeque<Boolean>();
  /**
   * The last pointer position is kept for pickSelect; the previous position is used to turn drags
   * into deltas.
   */
  protected int m_iPointerX, m_iPointerY, m_iLastX, m_iLastY;
  /**
   * Set once a drag has orbited or panned, so that the release ending it is consumed instead of
   * reaching the hot spots.
   */
  protected boolean m_bNavigating = false;
  /**
   * The same box object is handed to the hot spots by reference, so later recomputations into it
   * are seen by them without another updateExtents call.
   */
  protected BoundingBox3D m_pSceneExtents = new BoundingBox3D();

  public lib3D(libGui gui)
  {
    m_pGui = gui;
    // The canvas is fetched once here; every drawing method goes through getGraphicsCanvas, which
    // returns this stored reference.
    m_pCanvas = (gui != null) ? gui.getGraphicsCanvas() : null;
    Scene = new SceneGraph();
    View = new ViewCamera();
    DisplaySettings = new DefaultDisplaySettings();
    HotSpotManager = new HotSpotRegistry();
    Selection = new PickSelection();
  }

  public libGui getParentGui() { return m_pGui; }

  public PGraphics getGraphicsCanvas() { return m_pCanvas; }

  /**
   * Both adders ignore null and keep each listener at most once; listeners run in the order added.
   */
  public void addBeginDrawEventListener(IBeginDrawEventListener l) { if (l != null && !m_pBeginDrawListeners.contains(l)) m_pBeginDrawListeners.add(l); }
  public void addEndDrawEventListener(IEndDrawEventListener l) { if (l != null && !m_pEndDrawListeners.contains(l)) m_pEndDrawListeners.add(l); }

  public HotSpotPolar3D createHotSpotPolar3D() { return new HotSpotPolar3D(); }
  public HotSpot3D createHotSpot3D() { return new HotSpot3D(); }

  public IGeometry getById(String id)
  {
    if (id == null) return null;
    // Linear search over the top-level children only; the first child with an equal id wins, and a
    // null id never matches.
    for (BaseGeometry3D g : Scene.m_pChildren)
      if (id.equals(g.m_sId)) return g;
    return null;
  }

  /** Updates every child, recomputes the scene extents and fits the camera to them. */
  public void initialiseModelInView(boolean force)
  {
    // Iterates over a copy because update() fires geometry listeners that may add or remove
    // children.
    for (BaseGeometry3D g : new ArrayList<BaseGeometry3D>(Scene.m_pChildren)) g.update(true);
    calcSceneExtents(m_pSceneExtents);
    // The hot spots receive the scene box so that a fixed arrow size can be capped by its largest
    // dimension.
    HotSpotManager.updateExtents(m_pSceneExtents);
    // Fitting before setting m_bFitted makes fitTo clear the pan on the first fit; later refits
    // keep the view in place.
    View.fitTo(m_pSceneExtents);
    m_bFitted = true;
    redraw();
  }

  /** The union of the visible children's extents (all children if none is visible). */
  protected BoundingBox3D calcSceneExtents(BoundingBox3D box)
  {
    box.reset();
    // Only visible children count, so hiding geometry can shrink the box.
    for (BaseGeometry3D g : Scene.m_pChildren)
      if (g.isVisible()) box.include(g.getExtents());
    // When no visible child has extents, all children are used instead, so a fully hidden scene
    // still frames its geometry.
    if (box.isEmpty())
      for (BaseGeometry3D g : Scene.m_pChildren) box.include(g.getExtents());
    // With no geometry at all, a fallback box of 2000 by 2000 in plan and 1000 high gives the
    // camera and grid something to fit.
    if (box.isEmpty()) { box.update(-1000, -1000, 0); box.update(1000, 1000, 1000); }
    return box;
  }

  public void setDiffuseShadowTexture(PImage img) { m_pDiffuseShadowTexture = img; redraw(); }
  public PImage getDiffuseShadowTexture() { return m_pDiffuseShadowTexture; }
  /**
   * Only Geometry3D instances can be added, nulls and duplicates are ignored, and there is no
   * remover.
   */
  public void addDiffuseGroundShadow(Geometry3D g) { if (g != null && !m_pDiffuseShadows.contains(g)) m_pDiffuseShadows.add(g); }

  /**
   * Negative rates are clamped to 0, which stops the seed changes and the continuous redraws that
   * draw() requests while the rate is above 0.
   */
  public void setSketchinessRefreshRate(int frames) { m_iSketchinessRefreshRate = Math.max(0, frames); redraw(); }
  public int getSketchinessRefreshRate() { return m_iSketchinessRefreshRate; }

  public void canvasStrokeWeight(float w) { PGraphics c = getGraphicsCanvas(); if (c != null) c.strokeWeight(w); }

  public void pushStyle()
  {
    PGraphics c = getGraphicsCanvas();
    if (c != null) c.pushStyle();
    // Recording the depth flag lets popStyle re-enable the depth test that drawing inside the pair
    // turned off.
    m_pDepthStack.push(m_bDepthTestOff);
  }

  public void popStyle()
  {
    PGraphics c = getGraphicsCanvas();
    if (c != null) c.popStyle();
    // An unmatched pop counts as if depth testing was on at the push.
    boolean wasOff = m_pDepthStack.isEmpty() ? false : m_pDepthStack.pop();
    // The test is re-enabled only if it was turned off inside the pair and was on before it; if it
    // was already off at the push, it stays off.
    if (m_bDepthTestOff && !wasOff && c != null) c.hint(ENABLE_DEPTH_TEST);
    m_bDepthTestOff = wasOff;
  }

  public void disableDepthTest()
  {
    PGraphics c = getGraphicsCanvas();
    // The flag is set even without a canvas, so a following popStyle or the end of draw() restores
    // a consistent state.
    if (c != null) c.hint(DISABLE_DEPTH_TEST);
    m_bDepthTestOff = true;
  }

  public void drawSphere3D(PVector centre, float size)
  {
    PGraphics c = getGraphicsCanvas();
    if (c == null || centre == null) return;
    c.pushStyle();
    c.noStroke();
    c.sphereDetail(16);
    c.pushMatrix();
    c.translate(centre.x, centre.y, centre.z);
    // The size is used as the radius, and its sign is ignored.
    c.sphere(Math.abs(size));
    c.popMatrix();
    c.popStyle();
  }

  /** Text at a model point, facing the viewer (or flat when the text does not follow the view), in the current stroke colour. */
  public void drawText3D(String s, float x, float y, float z, float dx, float dy, int alignX, int alignY, boolean scaled)
  {
    PGraphics c = getGraphicsCanvas();
    if (c == null || s == null) return;
    DefaultDisplaySettings ds = DisplaySettings;
    PVector p = new PVector(x, y, z);
    // Base size in pixels: the relative text size times 12 times the density scale, for example
    // 1.25 × 12 × 1 = 15 pixels.
    float size = Math.abs(ds.m_fDimensionTextSize3D) * 12f * densityScale();
    // With readability on, the pixel-to-model conversion is taken at the text itself, so text
    // keeps its screen size at any depth; otherwise it is taken at the target, so nearer text
    // looks larger.
    float upp = ds.m_bDimensionTextReadability ? View.unitsPerPixelAt(p) : View.unitsPerPixelAt(View.m_pTarget);
    // Units per pixel scale with 1/zoom, so multiplying by zoom makes positive sizes
    // zoom-independent in model units; the text then grows and shrinks with the model. A negative
    // size skips this and keeps a fixed screen size.
    if (ds.m_fDimensionTextSize3D > 0 && scaled) upp *= View.m_fZoom;
    // Converts pixels to model units: 15 pixels at 2 units per pixel gives text 30 units high.
    size *= upp;
    c.pushMatrix();
    c.translate(x, y, z);
    // The matrix maps the text's x to the camera's right, y to the negated up (canvas text runs
    // y-down) and z to the view direction, so the text faces the viewer. The other branch flips y
    // so the text lies readable in the XY plane seen from above.
    if (ds.m_bDimensionTextFollowsView)
    {
      PVector r = View.m_pRight, u = View.m_pUp, d = View.m_pDir;
      c.applyMatrix(r.x, -u.x, d.x, 0, r.y, -u.y, d.y, 0, r.z, -u.z, d.z, 0, 0, 0, 0, 1);
    }
    else
      c.scale(1, -1, 1);
    drawTextAt(c, s, dx, dy, alignX, alignY, size);
    c.popMatrix();
  }

  /** Text flat in the XY plane of the current canvas matrix, at a model-unit size times the relative dimension text size. */
  public void drawFixedText3D(String s, float x, float y, float z, float dx, float dy, int alignX, int alignY, float size)
  {
    PGraphics c = getGraphicsCanvas();
    if (c == null || s == null) return;
    c.pushMatrix();
    c.translate(x, y, z);
    c.scale(1, -1, 1);
    // The relative text size multiplies the given model-unit size, but never below a factor of
    // 0.1.
    drawTextAt(c, s, dx, dy, alignX, alignY, size * Math.max(0.1f, Math.abs(DisplaySettings.m_fDimensionTextSize3D)));
    c.popMatrix();
  }

  protected void drawTextAt(PGraphics c, String s, float dx, float dy, int alignX, int alignY, float size)
  {
    if (size <= 0) return;
    // Glyphs are always laid out at TEXT_BASE and then scaled by k. For example, a 30-unit size
    // gives k = 1.25.
    float k = size / TEXT_BASE;
    // Taken before pushStyle so the text is filled in whatever stroke colour the caller set, which
    // is how dimension labels get their text colour.
    int colour = c.strokeColor;
    c.pushStyle();
    c.scale(k);
    c.noStroke();
    c.fill(colour);
    c.textSize(TEXT_BASE);
    c.textAlign(alignX, alignY);
    // The offsets are divided by k because they are given in model units but applied inside the
    // scaled matrix.
    c.text(s, dx / k, dy / k);
    c.popStyle();
  }

  /** Model length shown as about one GUI point at the fitted framing (zoom 1). */
  public float getRelativePointSize() { return getZoomRelativePointSize() * View.m_fZoom; }

  /** Model length shown as about one GUI point at the current zoom and distance. */
  public float getZoomRelativePointSize() { return POINT_PIXELS * densityScale() * View.unitsPerPixelAt(View.m_pTarget); }

  /** Screen sizes grow with the display density, as the widgets do. */
  protected float densityScale() { return (m_pGui != null) ? m_pGui.getDensityScale() : 1; }

  /**
   * t is not clamped, so values outside 0..1 extrapolate; all three coordinates are computed
   * before set, so result may be a or b itself.
   */
  public static PVector interpolate3D(PVector a, PVector b, float t, PVector result)
  {
    if (result == null) result = new PVector();
    result.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    return result;
  }

  /**
   * Every state change in this file funnels through here to ask the GUI for further frames;
   * without a GUI it does nothing.
   */
  protected void redraw() { if (m_pGui != null) m_pGui.redraw(2); }

  protected static String formatLength(float mm, DefaultDisplaySettings ds)
  {
    // Imperial output is feet and inches rounded to the nearest sixteenth. For example, 1000 mm is
    // 39.37 inches, which gives 3 feet and round(3.37 × 16) / 16 = 3.375, shown as 3' 3.375".
    if (ds.m_bDimensionsAsImperial)
    {
      float inches = Math.abs(mm) / 25.4f;
      int feet = (int)Math.floor(inches / 12f);
      float rest = Math.round((inches - feet * 12f) * 16f) / 16f;
      // Rounding can reach 12 inches: 11.99 inches rounds to 192/16 = 12, which carries into the
      // feet and shows as 1' 0".
      if (rest >= 12f) { feet++; rest -= 12f; }
      // Whole inches print without a decimal point, and fractions print as the float's decimal
      // text, not as a fraction.
      String in = (rest == Math.floor(rest)) ? String.valueOf((int)rest) : String.valueOf(rest);
      return (mm < 0 ? "-" : "") + (feet > 0 ? feet + "' " : "") + in + "\"";
    }
    // The metric format comes from the settings; a format that does not accept one float falls
    // back to whole millimetres.
    try { return String.format(ds.m_sMetricFormat, mm); }
    catch (IllegalFormatException e) { return String.format("%.0f", mm); }
  }

  //--------------------------------------------------------------------------------------------
  //  FRAME DRAWING AND POINTER EVENTS (called by libGui)
  //--------------------------------------------------------------------------------------------

  /** Draws the whole 3D frame, then restores the canvas for the 2D widgets. */
  public void draw()
  {
    PGraphics c = getGraphicsCanvas();
    if (c == null) return;
    // The first frame fits the camera to the scene before anything is projected.
    if (!m_bFitted) initialiseModelInView(true);
    // Advances the tween or auto-rotation before apply(), so this frame already shows the new
    // angles.
    View.update();
    if (m_iSketchinessRefreshRate > 0 && ++m_iSketchFrame >= m_iSketchinessRefreshRate) { m_iSketchFrame = 0; m_iSketchSeed++; }
    // These states change the picture every frame, so another frame is requested while any of them
    // lasts.
    if (View.isAnimating() || View.getAutoRotate() || m_iSketchinessRefreshRate > 0) redraw();
    DefaultDisplaySettings ds = DisplaySettings;

    c.pushStyle();
    c.background(ds.m_iBackgroundColor);
    // The flat grid is screen-space graph paper drawn before the camera is applied, so it lies
    // behind everything.
    if (ds.m_bGroundGrid && ds.m_bGroundGrid2D) drawFlatGrid(c);
    c.hint(ENABLE_DEPTH_TEST);
    // Each frame starts with depth testing on, whatever the previous frame left.
    m_bDepthTestOff = false;
    View.apply(c);
    // Front faces must be set after apply(), because the x mirror applied there reverses the
    // winding.
    setFrontFace(c, PGL.CCW);
    // Begin-draw listeners see the camera applied but no lights, so what they draw is unlit.
    for (IBeginDrawEventListener l : new ArrayList<IBeginDrawEventListener>(m_pBeginDrawListeners)) l.handleBeginDraw(this, c);

    // Grid and shadows are drawn unlit so their colours are exact.
    c.noLights();
    // The box is recomputed every frame, so hiding or moving geometry moves the grid and shadows
    // with it.
    BoundingBox3D box = calcSceneExtents(new BoundingBox3D());
    if (ds.m_bGroundGrid && !ds.m_bGroundGrid2D) drawGroundGrid(c, box);
    drawShadows(c, box);

    if (ds.m_bUseLights)
    {
      // Standard lighting uses Processing's defaults; otherwise an ambient light and one
      // directional light from the sun vector are set up.
      if (ds.m_bUseStandardLighting) c.lights();
      else
      {
        int a = ds.m_iAmbientLightValue;
        c.ambientLight(a, a, a);
        PVector s = ds.m_pLightVector;
        // The direct light fades as the sun crosses the horizon: altitude -0.1 gives 0, 0 gives
        // half and 0.1 or more gives full strength.
        float dim = PApplet.constrain((ds.m_fLightAltitude + 0.1f) / 0.2f, 0, 1);
        float d = ds.m_iDirectLightValue * dim;
        // The light travels from the sun towards the scene, hence the negated vector; no
        // directional light is added once it has faded out.
        if (d > 0) c.directionalLight(d, d, d, -s.x, -s.y, -s.z);
      }
    }
    // Passes run over one copy of the child list, so listeners fired during drawing cannot change
    // which children a frame shows.
    List<BaseGeometry3D> children = new ArrayList<BaseGeometry3D>(Scene.m_pChildren);
    // The wide silhouette goes first so later passes draw over its inner half.
    if (ds.m_bShowSilhouette) drawPass(children, RENDER_MODE.Silhouette);
    // Opaque surfaces are drawn only without global transparency; otherwise the transparent pass
    // after the outlines replaces them, so outlines stay visible through the surfaces.
    if (ds.m_iGlobalTransparency <= 0) drawPass(children, RENDER_MODE.Surface);
    drawPass(children, RENDER_MODE.Outline);
    if (ds.m_iGlobalTransparency > 0) drawPass(children, RENDER_MODE.Transparent);
    if (ds.m_bShowDraftOutline) drawPass(children, RENDER_MODE.DraftOutline);
    if (ds.m_bShowSketchLines) drawPass(children, RENDER_MODE.Sketch);
    // Lights are switched off before the end-draw listeners and hot spots, which draw unlit.
    c.noLights();

    for (IEndDrawEventListener l : new ArrayList<IEndDrawEventListener>(m_pEndDrawListeners)) l.handleEndDraw(this, c);

    // Canvas positions are refreshed for every hot spot built, but only hot spots added to
    // HotSpotManager are drawn.
    for (BaseHotSpot3D<?> h : m_pAllHotSpots) h.updateCanvasPosition();
    for (IHotSpot3D h : new ArrayList<IHotSpot3D>(HotSpotManager.m_pHotSpots))
    {
      if (!h.isVisible()) continue;
      h.drawModelPosition();
      h.drawArrows();
    }
    // A gizmo or pass may leave the depth test off; it is turned back on and the style stack is
    // emptied so the next frame starts clean.
    if (m_bDepthTestOff) c.hint(ENABLE_DEPTH_TEST);
    m_pDepthStack.clear();
    m_bDepthTestOff = false;

    c.popStyle();
    c.noLights();
    // The reset to clockwise front faces, the default camera and perspective, and the disabled
    // depth test prepare the canvas for 2D widgets drawn after this method.
    setFrontFace(c, PGL.CW);
    c.camera();
    c.perspective();
    c.hint(DISABLE_DEPTH_TEST);
  }

  /** The view mirrors x, which turns the winding round: without CCW front faces the lights would shade the back side. */
  protected void setFrontFace(PGraphics c, int dir)
  {
    // Only OpenGL canvases have a face winding to set; the flush makes geometry batched so far
    // render with the old winding before it changes.
    if (!(c instanceof PGraphicsOpenGL)) return;
    ((PGraphicsOpenGL)c).flush();
    ((PGraphicsOpenGL)c).pgl.frontFace(dir);
  }

  /** Each child draws the pass over a base style: filled surfaces, or unfilled lines. */
  protected void drawPass(List<BaseGeometry3D> children, RENDER_MODE mode)
  {
    PGraphics c = getGraphicsCanvas();
    DefaultDisplaySettings ds = DisplaySettings;
    for (BaseGeometry3D g : children)
    {
      if (!g.isVisible()) continue;
      // Each child gets its own style push and pop, so colours or weights set by one child cannot
      // leak into the next.
      c.pushStyle();
      // Surface and transparent passes get a filled, unstroked base; every other pass gets
      // unfilled lines in the outline colour and weight.
      if (mode == RENDER_MODE.Surface || mode == RENDER_MODE.Transparent) { c.noStroke(); c.fill(ds.m_iSurfaceColor); }
      else { c.noFill(); c.stroke(ds.m_iOutlineColor); c.strokeWeight(ds.m_fStrokeWeight); }
      g.draw(mode, RENDER_COLOR.Default);
      c.popStyle();
    }
  }

  /** The grid as flat graph paper behind the model: screen lines at the grid spacing seen at the target, through the target. */
  protected void drawFlatGrid(PGraphics c)
  {
    DefaultDisplaySettings ds = DisplaySettings;
    // Grid spacing in pixels comes from the units per pixel at the target, so the paper matches
    // the model's scale at the target's depth.
    float upp = View.unitsPerPixelAt(View.m_pTarget);
    if (ds.m_fGroundGridSize <= 0 || upp <= 0) return;
    // per is the number of secondary lines plus one: 3 secondaries give 4 steps per major cell,
    // and negative counts act as 0.
    int per = Math.max(0, ds.m_iGroundGridSecondaryLines) + 1;
    // For example, grid size 1000 at 5 units per pixel gives a 200-pixel cell and a 50-pixel step.
    float size = ds.m_fGroundGridSize / upp, step = size / per;
    // Steps under 6 pixels drop the secondary lines: at 50 units per pixel the cell is 20 pixels,
    // so the step becomes 20 with only major lines.
    if (step < 6) { per = 1; step = size; }
    // Still under 6 pixels, the step keeps doubling: a 2-pixel cell becomes 4 and then 8. From
    // then on, every line is major.
    while (step < 6) { step *= 2; size = step; }
    PVector o = new PVector();
    View.modelToCanvas(View.m_pTarget, o);
    // Lines pass through the target's canvas point, or through the canvas centre when the target
    // projects off screen or behind the camera.
    if (o.x < 0 || o.y < 0 || o.x > c.width || o.y > c.height) o.set(c.width / 2f, c.height / 2f);
    // Minor lines use the major colour through transparentColor with half its alpha.
    int major = ds.m_iGroundGridColor, minor = transparentColor(major, ((major >>> 24) & 0xff) / 2);
    c.pushStyle();
    c.hint(DISABLE_DEPTH_TEST);
    c.noFill();
    c.strokeWeight(1);
    // Line indices run from the left edge to the right edge relative to the origin; index
    // multiples of per are the major lines.
    int first = (int)Math.floor(-o.x / step), last = (int)Math.ceil((c.width - o.x) / step);
    for (int i = first; i <= last; i++)
    {
      c.stroke((i % per == 0) ? major : minor);
      c.line(o.x + i * step, 0, o.x + i * step, c.height);
    }
    first = (int)Math.floor(-o.y / step);
    last = (int)Math.ceil((c.height - o.y) / step);
    for (int i = first; i <= last; i++)
    {
      c.stroke((i % per == 0) ? major : minor);
      c.line(0, o.y + i * step, c.width, o.y + i * step);
    }
    c.hint(ENABLE_DEPTH_TEST);
    c.popStyle();
  }

  protected void drawGroundGrid(PGraphics c, BoundingBox3D box)
  {
    DefaultDisplaySettings ds = DisplaySettings;
    // The grid lies in model space under the scene box, at its lowest z plus the height setting.
    float size = ds.m_fGroundGridSize;
    if (size <= 0 || box.isEmpty()) return;
    int per = Math.max(0, ds.m_iGroundGridSecondaryLines) + 1;
    float pad = Math.max(0, ds.m_fGroundGridPadding);
    // Bounds are widened by the padding and then rounded outwards to whole cells. For example, x
    // from -1234 to 3456 with 1000 cells gives lines from -2000 to 4000.
    float x0 = (float)Math.floor((box.m_pMin.x - pad) / size) * size, x1 = (float)Math.ceil((box.m_pMax.x + pad) / size) * size;
    float y0 = (float)Math.floor((box.m_pMin.y - pad) / size) * size, y1 = (float)Math.ceil((box.m_pMax.y + pad) / size) * size;
    float z = box.m_pMin.z + ds.m_fGroundGridHeight;
    // lines closer than a few pixels at the target would only blur: drop secondary lines, then thin the primaries
    float minStep = 6 * View.unitsPerPixelAt(View.m_pTarget);
    if (size / per < minStep) per = 1;
    float step = size / per;
    while (step < minStep || Math.max(x1 - x0, y1 - y0) / step > 1500) step *= 2;
    // After doubling, the start is realigned to the new step so lines stay on multiples of it.
    x0 = (float)Math.floor(x0 / step) * step;
    y0 = (float)Math.floor(y0 / step) * step;
    int major = ds.m_iGroundGridColor, minor = transparentColor(major, ((major >>> 24) & 0xff) / 2);
    c.pushStyle();
    c.noFill();
    c.strokeWeight(1);
    c.beginShape(LINES);
    for (float x = x0; x <= x1 + step * 0.5f; x += step)
    {
      // A line is major when it lies within 1% of a step from a multiple of the cell size, which
      // tolerates float drift from the repeated additions.
      c.stroke((Math.abs(x - Math.round(x / size) * size) < step * 0.01f) ? major : minor);
      c.vertex(x, y0, z);
      c.vertex(x, y1, z);
    }
    for (float y = y0; y <= y1 + step * 0.5f; y += step)
    {
      c.stroke((Math.abs(y - Math.round(y / size) * size) < step * 0.01f) ? major : minor);
      c.vertex(x0, y, z);
      c.vertex(x1, y, z);
    }
    c.endShape();
    c.popStyle();
  }

  protected void drawShadows(PGraphics c, BoundingBox3D box)
  {
    DefaultDisplaySettings ds = DisplaySettings;
    // With an empty box the shadows fall on z = 0; otherwise they fall just under the lowest point
    // of the scene.
    float ground = box.isEmpty() ? 0 : box.m_pMin.z;
    c.pushStyle();
    c.noStroke();
    if (m_pDiffuseShadowTexture != null)
    {
      c.textureMode(NORMAL);
      // no depth writes, so the hard shadow drawn next blends over it instead of fighting it
      c.hint(DISABLE_DEPTH_MASK);
      for (BaseGeometry3D g : m_pDiffuseShadows)
      {
        if (!g.isVisible() || g.getExtents().isEmpty()) continue;
        BoundingBox3D e = g.getExtents();
        // Each diffuse quad extends 35% of the larger plan size beyond the extents on every side.
        // For example, a 10000 by 6000 footprint gets a 17000 by 13000 quad.
        float m = 0.35f * Math.max(e.m_pMax.x - e.m_pMin.x, e.m_pMax.y - e.m_pMin.y);
        // Placed one unit under the geometry's own base so it does not fight with a floor face at
        // that height.
        float z = e.m_pMin.z - 1;
        c.beginShape(QUADS);
        c.texture(m_pDiffuseShadowTexture);
        c.vertex(e.m_pMin.x - m, e.m_pMin.y - m, z, 0, 0);
        c.vertex(e.m_pMax.x + m, e.m_pMin.y - m, z, 1, 0);
        c.vertex(e.m_pMax.x + m, e.m_pMax.y + m, z, 1, 1);
        c.vertex(e.m_pMin.x - m, e.m_pMax.y + m, z, 0, 1);
        c.endShape();
      }
      c.hint(ENABLE_DEPTH_MASK);
    }
    PVector s = ds.m_pLightVector;
    // Hard shadows are drawn only while the sun stands above the horizon; a z near 0 would make
    // the flattening matrix blow up.
    if (ds.m_bGroundShadows && s.z > 0.01f)
    {
      // Two units under the ground, below the diffuse quads, so the flattened geometry does not
      // flicker against a floor face.
      PMatrix3D flatten = shadowMatrix(s, ground - 2);
      c.fill(ds.m_iGroundShadowColor);
      for (BaseGeometry3D g : Scene.m_pChildren)
      {
        if (!g.isVisible()) continue;
        c.pushMatrix();
        c.applyMatrix(flatten);
        // RENDER_COLOR.None keeps the shadow fill set above instead of the geometry's own colours.
        g.draw(RENDER_MODE.Shadow, RENDER_COLOR.None);
        c.popMatrix();
      }
    }
    c.popStyle();
  }

  /** Flattens points onto the plane z = z0 along the light vector (towards the sun); a tiny z scale keeps it invertible. */
  protected static PMatrix3D shadowMatrix(PVector light, float z0)
  {
    // Each point moves along the light by its height above z0: x' = x - ax(z - z0). For example,
    // with light (0.6, 0, 0.8), z0 = 0 and point (0, 0, 100), ax is 0.75, so the point lands at x
    // = -75 with z squeezed to 0.01.
    float ax = light.x / light.z, ay = light.y / light.z, k = 0.0001f;
    return new PMatrix3D(1, 0, -ax, ax * z0, 0, 1, -ay, ay * z0, 0, 0, k, z0 * (1 - k), 0, 0, 0, 1);
  }

  /** Canvas pointer events that no widget took: hot spots first, then view navigation. */
  public boolean handlePointerEvent(EVENT event, int button, int x, int y)
  {
    m_iPointerX = x;
    m_iPointerY = y;
    // A press starts a fresh gesture: the drag delta is measured from here and the navigation flag
    // is cleared.
    if (event == EVENT.POINTER_PRESSED) { m_iLastX = x; m_iLastY = y; m_bNavigating = false; }
    // the release that ends an orbit or pan belongs to the navigation, not to a pick
    if (event == EVENT.POINTER_RELEASED && m_bNavigating) { m_bNavigating = false; return true; }
    // Hot spots take precedence; navigation sees the event only when no hot spot used it.
    boolean used = HotSpotManager.dispatch(event, button, x, y);
    if (!used) used = navigate(event, button, x, y);
    // The last position is updated after dispatch so navigate() measured the delta from the
    // previous event.
    if (event == EVENT.POINTER_DRAGGED || event == EVENT.POINTER_MOVED) { m_iLastX = x; m_iLastY = y; }
    if (used) redraw();
    return used;
  }

  protected boolean navigate(EVENT event, int button, int x, int y)
  {
    if (event == EVENT.POINTER_DRAGGED)
    {
      // A drag without movement still counts as used, so it does not reach anything else.
      float dx = x - m_iLastX, dy = y - m_iLastY;
      if (dx == 0 && dy == 0) return true;
      boolean shift = m_pGui != null && m_pGui.ActiveEvent.isModifierKeyPressed(SHIFT);
      // The right or centre button, or Shift with any button, pans; a plain left drag orbits at
      // 0.01 radians per pixel, so 100 pixels turn about one radian.
      if (button == RIGHT || button == CENTER || shift) View.pan(dx, dy);
      else View.orbit(-dx * 0.01f, dy * 0.01f);
      View.setModified(true);
      m_bNavigating = true;
      return true;
    }
    if (event == EVENT.POINTER_WHEEL)
    {
      int count = (m_pGui != null) ? m_pGui.ActiveEvent.getWheelCount() : 0;
      if (count == 0) return false;
      // Each wheel step divides the zoom by 1.1 for positive counts and multiplies it for negative
      // ones. For example, 2 steps give zoom / 1.21, which moves the camera away.
      View.setCameraZoomFactor(View.getCameraZoomFactor() * (float)Math.pow(1.1, -count));
      View.setModified(true);
      return true;
    }
    return false;
  }

  //--------------------------------------------------------------------------------------------
  //  INTERFACES
  //--------------------------------------------------------------------------------------------

  public interface IBeginDrawEventListener { void handleBeginDraw(lib3D model, PGraphics canvas); }

  public interface IEndDrawEventListener { void handleEndDraw(lib3D model, PGraphics canvas); }

  /**
   * Called by geometry on update(), once with true before the extents are recomputed and once with
   * false after.
   */
  public interface IGeometryEventListener { void handleUpdate(IGeometry geomInst, boolean bBeforeChange); }

  /**
   * What the scene and picking need from a piece of geometry; draw returns false when nothing was
   * drawn.
   */
  public interface IGeometry
  {
    BoundingBox3D getExtents();
    void update(boolean recalculate);
    void getGeometricCenter(PVector result);
    PVector getSurfaceNormal(PVector result);
    boolean isPlanar();
    void moveBy(float dx, float dy, float dz);
    boolean draw(RENDER_MODE mode, RENDER_COLOR colour);
  }

  /**
   * The contract HotSpotManager dispatches events to and draw() renders; handlePointerEvent
   * returns true when the hot spot consumed the event.
   */
  public interface IHotSpot3D
  {
    boolean isEnabled();
    boolean isVisible();
    HOTSPOT_STATUS getStatus();
    void updateExtents(BoundingBox3D extents);
    PVector getModelPosition();
    PVector getPreviousModelPosition();
    PVector getCanvasPosition();
    boolean moveBy(PVector d);
    boolean moveTo(PVector p);
    PVector calcMovementVector();
    void initialise();
    boolean handlePointerEvent(EVENT e, int button, int x, int y);
    void drawModelPosition();
    void drawArrows();
  }

  //--------------------------------------------------------------------------------------------
  //  SCENE
  //--------------------------------------------------------------------------------------------

  public class SceneGraph
  {
    /**
     * Draw order follows this list, and getById returns the first match in it.
     */
    protected List<BaseGeometry3D> m_pChildren = new ArrayList<BaseGeometry3D>();

    public void addChild(BaseGeometry3D g)
    {
      if (g == null || m_pChildren.contains(g)) return;
      m_pChildren.add(g);
      // Updating on add computes the extents and notifies the geometry's listeners before the next
      // frame.
      g.update(true);
      redraw();
    }

    public Geometry3D addChildAsGeometry3D()
    {
      // Unlike addChild, this adds an empty geometry without update or redraw; the caller fills it
      // and then calls update.
      Geometry3D g = new Geometry3D();
      m_pChildren.add(g);
      return g;
    }

    public Geometry3D getChildAsGeometry3D(int i)
    {
      if (i < 0 || i >= m_pChildren.size()) return null;
      BaseGeometry3D g = m_pChildren.get(i);
      // Null for an index out of range or a child of another type.
      return (g instanceof Geometry3D) ? (Geometry3D)g : null;
    }

    public void updateChildren(boolean recalc)
    {
      // Iterates over a copy because the update listeners may change the children.
      for (BaseGeometry3D g : new ArrayList<BaseGeometry3D>(m_pChildren)) g.update(recalc);
      redraw();
    }
  }

  //--------------------------------------------------------------------------------------------
  //  VIEW (the camera orbiting a target; azimuth CCW from +X, altitude above the XY plane)
  //--------------------------------------------------------------------------------------------

  public class ViewCamera
  {
    protected VIEW m_eType = VIEW.Persp;
    /**
     * Azimuth and altitude are in radians; zoom divides the fitted camera distance, so 1.2 starts
     * 20% closer than an exact fit; m_fAngle is the chosen perspective field of view.
     */
    protected float m_fAzimuth = -QUARTER_PI, m_fAltitude = QUARTER_PI, m_fZoom = 1.2f, m_fAngle = PI / 3;
    /**
     * The projection angle actually in use: the field of view in perspective, 0 for parallel
     * views, and in between while tweening.
     */
    protected float m_fProjAngle = PI / 3;
    /**
     * The angles of the last free view, restored when a free view is requested with both angles 0.
     */
    protected float m_fLastAzimuth = -QUARTER_PI, m_fLastAltitude = QUARTER_PI;
    protected float m_fAutoFitZoom = 1.2f, m_fHeightOffset = 0, m_fTweenIncrement = 0.075f;
    protected boolean m_bAutoRotate = false, m_bTweening = false;
    protected float m_fTweenProgress = 0;
    /**
     * Tween endpoints as azimuth, altitude, zoom and projection angle; the pan is tweened
     * separately from m_pPanFrom towards zero.
     */
    protected float[] m_pFrom = new float[4], m_pTo = new float[4];
    /**
     * Offset of the target from the fitted centre, cleared by view changes and resets.
     */
    protected PVector m_pPan = new PVector(), m_pPanFrom = new PVector();
    protected BoundingBox3D m_pFitBox = new BoundingBox3D();
    protected PVector m_pFitTarget = new PVector();
    // per-frame values
    protected PMatrix3D m_pProjModelView = new PMatrix3D(), m_pInverse = new PMatrix3D();
    /**
     * Computed by apply(): m_pDir points from the target towards the eye, and m_pRight and m_pUp
     * span the screen plane.
     */
    protected PVector m_pEye = new PVector(0, 0, 1000), m_pTarget = new PVector();
    protected PVector m_pRight = new PVector(1, 0, 0), m_pUp = new PVector(0, 1, 0), m_pDir = new PVector(0, 0, 1);
    protected boolean m_bOrtho = false;
    /**
     * Half the visible height in model units (at the target in perspective) and the tangent of
     * half the projection angle; unitsPerPixelAt builds on both.
     */
    protected float m_fHalfHeight = 1000, m_fTanHalf = (float)Math.tan(PI / 6);
    protected int m_iWidth = 1, m_iHeight = 1;

    public ViewCamera()
    {
      // The same fallback box calcSceneExtents uses, so apply() has something to fit before the
      // first fitTo.
      m_pFitBox.update(-1000, -1000, 0);
      m_pFitBox.update(1000, 1000, 1000);
    }

    public void setView(VIEW v, float azimuth, float altitude, float zoom)
    {
      // Angles are resolved before storeAnglesOnLeaving so that restoring the last free angles
      // reads them before they are overwritten.
      float[] a = resolveAngles(v, azimuth, altitude);
      storeAnglesOnLeaving(v);
      m_bTweening = false;
      m_eType = v;
      m_fAzimuth = a[0];
      m_fAltitude = a[1];
      // A zoom of 0 or less keeps the current zoom.
      if (zoom > 0) m_fZoom = zoom;
      m_fProjAngle = projAngleFor(v);
      m_pPan.set(0, 0, 0);
      redraw();
    }

    public void animateTo(VIEW v, float azimuth, float altitude, float zoom)
    {
      float[] a = resolveAngles(v, azimuth, altitude);
      storeAnglesOnLeaving(v);
      startTween(v, a[0], a[1], zoom);
    }

    public void animateTo(VIEW v, float zoom)
    {
      // A free target keeps the current angles, so only zoom and projection tween; an axis view
      // gets its fixed angles.
      float[] a = isFree(v) ? new float[] { m_fAzimuth, m_fAltitude } : resolveAngles(v, 0, 0);
      storeAnglesOnLeaving(v);
      startTween(v, a[0], a[1], zoom);
    }

    protected void startTween(VIEW v, float az, float alt, float zoom)
    {
      m_pFrom[0] = m_fAzimuth; m_pFrom[1] = m_fAltitude; m_pFrom[2] = m_fZoom; m_pFrom[3] = m_fProjAngle;
      // The target is the current azimuth plus the wrapped difference, so the tween starts from
      // the current value and turns the short way round; update() wraps the final value.
      m_pTo[0] = m_fAzimuth + wrapAngleAtPI(az - m_fAzimuth);
      m_pTo[1] = alt;
      // A zoom of 0 or less keeps the current zoom, as in setView.
      m_pTo[2] = (zoom > 0) ? zoom : m_fZoom;
      m_pTo[3] = projAngleFor(v);
      m_pPanFrom.set(m_pPan);
      m_eType = v;
      m_fTweenProgress = 0;
      m_bTweening = true;
      // An increment of 0 or less jumps straight to the end: update() then runs with progress 1
      // and finishes the tween in the same call.
      if (m_fTweenIncrement <= 0) { m_fTweenProgress = 1; update(); }
      redraw();
    }

    /** Advances the tween and auto-rotation by one frame. */
    protected void update()
    {
      if (m_bTweening)
      {
        // At least 0.001 per frame, so the tween always ends. The default 0.075 takes 14 frames.
        m_fTweenProgress = Math.min(1, m_fTweenProgress + Math.max(m_fTweenIncrement, 0.001f));
        // Cosine easing: progress 0, 0.5 and 1 give 0, 0.5 and 1, with slow starts and ends.
        float e = (1 - (float)Math.cos(PI * m_fTweenProgress)) / 2;
        m_fAzimuth = interpolate(m_pFrom[0], m_pTo[0], e);
        m_fAltitude = interpolate(m_pFrom[1], m_pTo[1], e);
        m_fZoom = interpolate(m_pFrom[2], m_pTo[2], e);
        m_fProjAngle = interpolate(m_pFrom[3], m_pTo[3], e);
        // The pan eases towards zero along with the angles, so a view change recentres on the
        // fitted target.
        interpolate3D(m_pPanFrom, new PVector(), e, m_pPan);
        if (m_fTweenProgress >= 1)
        {
          m_bTweening = false;
          m_fAzimuth = wrapAngleAtPI(m_pTo[0]);
        }
      }
      else if (m_bAutoRotate)
      {
        // Auto-rotation turns an axis view into a free one first; a plan view stays plan and just
        // turns about Z, 0.005 radians per frame.
        freeAngles(false);
        m_fAzimuth = wrapAngleAtPI(m_fAzimuth + 0.005f);
      }
    }

    protected float[] resolveAngles(VIEW v, float az, float alt)
    {
      switch (v)
      {
        // Axis views ignore the requested angles, and each has its fixed azimuth and altitude.
        case Plan: return new float[] { -HALF_PI, HALF_PI };
        case Front: return new float[] { -HALF_PI, 0 };
        case Rear: return new float[] { HALF_PI, 0 };
        case Left: return new float[] { PI, 0 };
        case Right: return new float[] { 0, 0 };
        default:
          // Exactly 0 and 0 for a free view means restore the last stored free angles.
          if (az == 0 && alt == 0) return new float[] { m_fLastAzimuth, m_fLastAltitude };
          return new float[] { az, alt };
      }
    }

    protected void storeAnglesOnLeaving(VIEW v)
    {
      // Saved only when going from a free view to an axis view, so the angles seen before the
      // first axis view are the ones restored later.
      if (isFree(m_eType) && !isFree(v)) { m_fLastAzimuth = m_fAzimuth; m_fLastAltitude = m_fAltitude; }
    }

    /** The views whose angles are free (the others look along an axis). */
    protected boolean isFree(VIEW v) { return v == VIEW.Persp || v == VIEW.Axon; }

    /**
     * Only Persp uses the field of view; every other view is parallel with projection angle 0.
     */
    protected float projAngleFor(VIEW v) { return (v == VIEW.Persp) ? m_fAngle : 0; }

    /** Stops a running tween where it is, with the projection of its target type. */
    protected void stopTween()
    {
      if (!m_bTweening) return;
      m_bTweening = false;
      m_fProjAngle = projAngleFor(m_eType);
    }

    /** A free angle change turns the axis views into a parallel 3D view (a plan may still turn about Z). */
    protected void freeAngles(boolean altitude)
    {
      stopTween();
      // An azimuth-only change leaves a plan view as plan, so it can turn about Z.
      if (m_eType == VIEW.Plan && !altitude) return;
      // Any other change to an axis view turns it into Axon, which stays parallel.
      if (!isFree(m_eType)) m_eType = VIEW.Axon;
    }

    protected void orbit(float dAz, float dAlt)
    {
      // Only a vertical component counts as an altitude change, so a horizontal drag keeps a plan
      // view.
      freeAngles(dAlt != 0);
      m_fAzimuth = wrapAngleAtPI(m_fAzimuth + dAz);
      // Altitude is wrapped, not clamped, so orbiting over the top continues past the vertical.
      m_fAltitude = wrapAngleAtPI(m_fAltitude + dAlt);
    }

    protected void pan(float dx, float dy)
    {
      stopTween();
      // Pixels are converted at the target's depth, so the target moves with the pointer.
      float upp = unitsPerPixelAt(m_pTarget);
      m_pPan.add(PVector.mult(m_pRight, -dx * upp));
      m_pPan.add(PVector.mult(m_pUp, dy * upp));
    }

    public void reset()
    {
      m_bTweening = false;
      m_bAutoRotate = false;
      m_eType = VIEW.Persp;
      m_fAzimuth = m_fLastAzimuth = -QUARTER_PI;
      m_fAltitude = m_fLastAltitude = QUARTER_PI;
      m_fAngle = m_fProjAngle = PI / 3;
      // The zoom returns to the auto-fit factor, not to the initial 1.2.
      m_fZoom = m_fAutoFitZoom;
      m_pPan.set(0, 0, 0);
      redraw();
    }

    public boolean isAnimating() { return m_bTweening; }
    public boolean isPlanView() { return m_eType == VIEW.Plan; }
    public VIEW getCameraViewType() { return m_eType; }

    public float getCameraAzimuth() { return m_fAzimuth; }
    public void setCameraAzimuth(float rad) { freeAngles(false); m_fAzimuth = rad; redraw(); }
    public float getCameraAltitude() { return m_fAltitude; }
    public void setCameraAltitude(float rad) { freeAngles(true); m_fAltitude = rad; redraw(); }
    public float getCameraZoomFactor() { return m_fZoom; }
    /**
     * Zoom is floored at 0.01, which keeps the camera distance in apply() finite.
     */
    public void setCameraZoomFactor(float f) { stopTween(); m_fZoom = Math.max(0.01f, f); redraw(); }
    public float getCameraAngle() { return m_fAngle; }

    public void setCameraAngle(float rad)
    {
      // Limited to 20 through 120 degrees; outside a perspective view, or during a tween, only the
      // stored angle changes.
      m_fAngle = PApplet.constrain(rad, PApplet.radians(20), PApplet.radians(120));
      if (m_eType == VIEW.Persp && !m_bTweening) m_fProjAngle = m_fAngle;
      redraw();
    }

    public void incrementCameraAngle(float d) { setCameraAngle(m_fAngle - d); }
    public void setLastStoredAngles(float azimuth, float altitude) { m_fLastAzimuth = azimuth; m_fLastAltitude = altitude; }
    /** Nothing refits the view on its own after the first frame, so a user change only needs a redraw. */
    public void setModified(boolean b) { if (b) redraw(); }
    public void setAutoRotate(boolean on) { m_bAutoRotate = on; redraw(); }
    public boolean getAutoRotate() { return m_bAutoRotate; }
    public void setTweenIncrement(float f) { m_fTweenIncrement = f; }
    public float getTweenIncrement() { return m_fTweenIncrement; }
    public void setAutoFitZoomFactor(float f) { if (f > 0) m_fAutoFitZoom = f; }
    /**
     * Refits to the last fitted box only after the first fit, keeping the on-screen target through
     * the pan.
     */
    public void setCameraHeightOffset(float f) { m_fHeightOffset = f; if (m_bFitted) fitTo(m_pFitBox); }

    /** The target sits at the box centre in plan, raised by the height offset (a fraction of the largest box size). */
    protected void fitTo(BoundingBox3D box)
    {
      // Copies the box unless it is already the stored one, so a refit with m_pFitBox itself is
      // allowed.
      if (box != m_pFitBox) { m_pFitBox.reset(); m_pFitBox.include(box); }
      PVector mn = m_pFitBox.m_pMin, mx = m_pFitBox.m_pMax;
      float size = Math.max(mx.x - mn.x, Math.max(mx.y - mn.y, mx.z - mn.z));
      // The height is clamped into the box. For example, z from 0 to 3000 with size 10000 and
      // offset 0.1 puts the target at 1000.
      float z = PApplet.constrain(mn.z + m_fHeightOffset * size, mn.z, mx.z);
      // a refit keeps the view where it is: the pan takes up the difference until the next view change clears it
      PVector old = PVector.add(m_pFitTarget, m_pPan);
      m_pFitTarget.set((mn.x + mx.x) / 2, (mn.y + mx.y) / 2, z);
      // Before the first fit, the pan is simply cleared.
      if (m_bFitted) m_pPan.set(PVector.sub(old, m_pFitTarget));
      else m_pPan.set(0, 0, 0);
    }

    /** Sets the projection and camera on the canvas and stores the matrices for the frame. */
    protected void apply(PGraphics c)
    {
      m_iWidth = Math.max(1, c.width);
      m_iHeight = Math.max(1, c.height);
      float aspect = m_iWidth / (float)m_iHeight;
      float ca = (float)Math.cos(m_fAltitude), sa = (float)Math.sin(m_fAltitude);
      float cz = (float)Math.cos(m_fAzimuth), sz = (float)Math.sin(m_fAzimuth);
      // The direction from the target to the eye: altitude π/2 gives (0, 0, 1), looking straight
      // down.
      m_pDir.set(ca * cz, ca * sz, sa);
      m_pUp.set(-sa * cz, -sa * sz, ca);
      // Right is up × dir, which completes the camera basis used for text facing and panning.
      PVector.cross(m_pUp, m_pDir, m_pRight);
      m_pTarget.set(m_pFitTarget);
      m_pTarget.add(m_pPan);

      // fit the bounding sphere of the fitted box round the target (a parallel view is the limit of a narrow perspective)
      boolean persp = m_fProjAngle > 0.01f;
      float rad = 1;
      PVector k = new PVector();
      for (int i = 0; i < 8; i++)
      {
        k.set((i & 1) == 0 ? m_pFitBox.m_pMin.x : m_pFitBox.m_pMax.x, (i & 2) == 0 ? m_pFitBox.m_pMin.y : m_pFitBox.m_pMax.y,
              (i & 4) == 0 ? m_pFitBox.m_pMin.z : m_pFitBox.m_pMax.z);
        // The radius is the farthest fit-box corner from the target, at least 1; panning away from
        // the box centre therefore enlarges it.
        rad = Math.max(rad, PVector.dist(k, m_pTarget));
      }
      float zoom = Math.max(m_fZoom, 0.01f);
      // A parallel view still uses a tiny angle here, so the formulas stay finite.
      float half = Math.max(m_fProjAngle, 0.01f) / 2, ty = (float)Math.tan(half);
      // The tighter of the vertical and horizontal half angles decides the fit. For example, 60°
      // at aspect 1.5 gives 30° vertically against 40.9° horizontally, so 30° is used.
      float halfMin = Math.min(half, (float)Math.atan(ty * aspect));
      // The depth range around the target covers the bounding sphere plus the grid padding twice
      // over.
      float reach = (rad + Math.max(0, DisplaySettings.m_fGroundGridPadding)) * 2f;
      m_bOrtho = !persp;
      m_fTanHalf = ty;
      if (persp)
      {
        // Distance at which the sphere just fills the tighter half angle: radius 1000 at 30° gives
        // 2000 at zoom 1 and 1000 at zoom 2.
        float dist = rad / (float)Math.sin(halfMin) / zoom;
        m_pEye.set(PVector.add(m_pTarget, PVector.mult(m_pDir, dist)));
        // Near is kept at least 1 unit and at least far/10000, which limits the depth range and
        // with it z-fighting.
        float far = dist + reach, near = Math.max(Math.max(dist - reach, far / 10000f), 1f);
        c.perspective(m_fProjAngle, aspect, near, far);
        m_fHalfHeight = dist * ty;
      }
      else
      {
        // On a portrait canvas the half height grows by 1/aspect, so the sphere still fits the
        // width.
        m_fHalfHeight = rad / Math.min(1, aspect) / zoom;
        // The eye sits outside the sphere, so near 1 and far 2 × reach enclose the scene.
        m_pEye.set(PVector.add(m_pTarget, PVector.mult(m_pDir, reach)));
        c.ortho(-m_fHalfHeight * aspect, m_fHalfHeight * aspect, -m_fHalfHeight, m_fHalfHeight, 1f, reach * 2);
      }
      // The negated up vector pairs with the x mirror below to give the on-screen orientation.
      c.camera(m_pEye.x, m_pEye.y, m_pEye.z, m_pTarget.x, m_pTarget.y, m_pTarget.z, -m_pUp.x, -m_pUp.y, -m_pUp.z);
      if (c instanceof PGraphicsOpenGL)
      {
        PGraphicsOpenGL pg = (PGraphicsOpenGL)c;
        // Processing's screen is y-down: mirror x so that the right-handed model is not shown mirrored
        pg.applyProjection(-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        // The combined matrix and its inverse are stored only for OpenGL canvases; otherwise they
        // keep their previous values, and projection and picking use those.
        m_pProjModelView.set(pg.projection);
        m_pProjModelView.apply(pg.modelview);
        m_pInverse.set(m_pProjModelView);
        m_pInverse.invert();
      }
    }

    /** Projects a model point to canvas pixels; z is the depth. A point behind the camera gives -1s and false. */
    public boolean modelToCanvas(PVector model, PVector out)
    {
      if (model == null || out == null) return false;
      float[] v = new float[4];
      m_pProjModelView.mult(new float[] { model.x, model.y, model.z, 1 }, v);
      // A clip-space w at or below zero means the point is at or behind the eye.
      if (v[3] <= 1e-6f) { out.set(-1, -1, -1); return false; }
      // NDC is mapped to pixels with y flipped: NDC (0, 0) lands at the canvas centre, and z keeps
      // the NDC depth.
      out.set(m_iWidth * (1 + v[0] / v[3]) / 2, m_iHeight * (1 - v[1] / v[3]) / 2, v[2] / v[3]);
      return true;
    }

    /** The model point on the near (ndcZ -1) or far (+1) plane under a canvas pixel. */
    protected PVector canvasToModel(float x, float y, float ndcZ)
    {
      float[] v = new float[4];
      // Pixels are converted back to NDC with the same y flip as modelToCanvas.
      m_pInverse.mult(new float[] { 2 * x / m_iWidth - 1, 1 - 2 * y / m_iHeight, ndcZ, 1 }, v);
      // A near-zero w is replaced by a tiny value to avoid division by zero.
      float w = (Math.abs(v[3]) < 1e-12f) ? 1e-12f : v[3];
      return new PVector(v[0] / w, v[1] / w, v[2] / w);
    }

    protected HitTestRay3D createRay(float x, float y)
    {
      PVector a = canvasToModel(x, y, -1), b = canvasToModel(x, y, 1);
      PVector d = PVector.sub(b, a);
      // If near and far unproject to the same point, the ray falls back to the viewing direction,
      // which is the negated m_pDir.
      if (d.magSq() < 1e-12f) d.set(PVector.mult(m_pDir, -1));
      d.normalize();
      return new HitTestRay3D(a, d, x, y);
    }

    /** Model units per canvas pixel at a model point. */
    protected float unitsPerPixelAt(PVector p)
    {
      // A parallel view has the same scale at every depth; a null point is treated like that.
      if (m_bOrtho || p == null) return 2 * m_fHalfHeight / m_iHeight;
      float depth = Math.max(PVector.sub(m_pEye, p).dot(m_pDir), 1e-3f);
      // Depth along the view axis, at least 0.001. For example, depth 2000, tan 30° = 0.577 and a
      // height of 800 give about 2.89 units per pixel.
      return 2 * depth * m_fTanHalf / m_iHeight;
    }

    /** True if a facet with this centroid and normal faces the camera. */
    protected boolean facesCamera(PVector centroid, PVector normal)
    {
      // In a parallel view every facet is seen along m_pDir; in perspective, the direction to the
      // eye depends on the facet's centroid.
      PVector toEye = m_bOrtho ? m_pDir : PVector.sub(m_pEye, centroid);
      return toEye.dot(normal) > 0;
    }
  }

  //--------------------------------------------------------------------------------------------
  //  DISPLAY SETTINGS
  //--------------------------------------------------------------------------------------------

  public class DefaultDisplaySettings
  {
    protected int m_iWindowColor = 0xff648bce, m_iSurfaceColor = 0xffdddddd, m_iGroundGridColor = 0x30888888;
    protected int m_iDraftOutlineColor = 0x40888888, m_iOutlineColor = 0xff333333, m_iGroundShadowColor = 0xff404040;
    protected int m_iBackgroundColor = 0xff537abd, m_iBackgroundColorDay = 0xff537abd, m_iBackgroundColorNight = 0xff32496f, m_iBackgroundColorDusk = 0xff426297;
    protected int m_iDimensionColor = 0xffffffff, m_iDimensionTextColor = 0xccaabbdd, m_iHiliteColor = 0xffff0000, m_iCursorColor = 0xaaeeeeee;
    protected boolean m_bUseLights = true, m_bUseStandardLighting = false;
    /**
     * Light values range over 0 to 255 through their setters; a global transparency of 0 selects
     * the opaque surface pass in draw().
     */
    protected int m_iAmbientLightValue = 255, m_iDirectLightValue = 192, m_iGlobalTransparency = 0;
    /**
     * A unit vector pointing towards the sun; its z must exceed 0.01 for ground shadows to be
     * drawn.
     */
    protected PVector m_pLightVector = new PVector(0, 0, 1);
    /**
     * Kept apart from the vector because it drives the light dimming and the day and night
     * background.
     */
    protected float m_fLightAltitude = HALF_PI;
    protected boolean m_bBetterOpacity = false, m_bDepthSort = false;
    protected boolean m_bShowSilhouette = true, m_bShowDraftOutline = false, m_bDraftOutlinesOnTop = false, m_bShowSketchLines = false;
    protected int m_iSilhouetteStrokeWeight = 5;
    protected float m_fStrokeWeight = 1, m_fDraftOutlineExtension = 250, m_fSketchSegmentSize = 500, m_fSketchLineJitter = 35;
    protected boolean m_bGroundGrid = true, m_bGroundGrid2D = false, m_bGroundShadows = true;
    /**
     * The grid size is one major cell in model units; padding widens the grid and the camera depth
     * range; the height lifts the grid above the scene's lowest point.
     */
    protected float m_fGroundGridSize = 1000, m_fGroundGridPadding = 0, m_fGroundGridHeight = 0;
    protected int m_iGroundGridSecondaryLines = 3;
    protected boolean m_bDimensionTextReadability = false, m_bDimensionTextFollowsView = true, m_bDimensionTick = true, m_bDimensionsAsImperial = false;
    /**
     * The sign matters: positive sizes scale with the model when zooming, negative ones keep their
     * screen size.
     */
    protected float m_fDimensionTextSize3D = 1.25f;
    /**
     * Applied with String.format to a float length in millimetres.
     */
    protected String m_sMetricFormat = "%.0f";
    protected boolean m_bLeftHanded = false;

    public void setWindowColor(int c) { m_iWindowColor = c; }
    public void setSurfaceColor(int c) { m_iSurfaceColor = c; redraw(); }
    public void setGroundGridColor(int c) { m_iGroundGridColor = c; redraw(); }
    public void setDraftOutlineColor(int c) { m_iDraftOutlineColor = c; redraw(); }
    public int getDraftOutlineColor() { return m_iDraftOutlineColor; }
    public void setOutlineColor(int c) { m_iOutlineColor = c; redraw(); }
    public void setGroundShadowColor(int c) { m_iGroundShadowColor = c; redraw(); }
    public void setBackgroundColor(int c) { m_iBackgroundColor = c; redraw(); }
    public int getBackgroundColor() { return m_iBackgroundColor; }
    public void setBackgroundColorDay(int c) { m_iBackgroundColorDay = c; }
    public int getBackgroundColorDay() { return m_iBackgroundColorDay; }
    public void setBackgroundColorNight(int c) { m_iBackgroundColorNight = c; }
    public void setBackgroundColorDusk(int c) { m_iBackgroundColorDusk = c; }
    public void setDimensionColor(int c) { m_iDimensionColor = c; redraw(); }
    public int getDimensionColor() { return m_iDimensionColor; }
    public void setDimensionTextColor(int c) { m_iDimensionTextColor = c; redraw(); }
    public int getDimensionTextColor() { return m_iDimensionTextColor; }
    public void setHiliteColor(int c) { m_iHiliteColor = c; redraw(); }
    public int getHiliteColor() { return m_iHiliteColor; }
    public void setCursorColor(int c) { m_iCursorColor = c; redraw(); }
    public int getCursorColor() { return m_iCursorColor; }

    public void setUseLights(boolean b) { m_bUseLights = b; redraw(); }
    public boolean getUseLights() { return m_bUseLights; }
    public void setUseStandardLighting(boolean b) { m_bUseStandardLighting = b; redraw(); }
    public void setAmbientLightValue(int v) { m_iAmbientLightValue = PApplet.constrain(v, 0, 255); redraw(); }
    public int getAmbientLightValue() { return m_iAmbientLightValue; }
    public void setDirectLightValue(int v) { m_iDirectLightValue = PApplet.constrain(v, 0, 255); redraw(); }
    public int getDirectLightValue() { return m_iDirectLightValue; }

    /** The sun direction (azimuth CCW from +X, altitude), used by the directional light and the ground shadows. */
    public void setDirectLightVector(float azimuthCCWFromX, float altitude)
    {
      m_fLightAltitude = altitude;
      float ca = (float)Math.cos(altitude);
      // For example, azimuth 0 and altitude 30° give (0.866, 0, 0.5).
      m_pLightVector.set(ca * (float)Math.cos(azimuthCCWFromX), ca * (float)Math.sin(azimuthCCWFromX), (float)Math.sin(altitude));
      redraw();
    }

    /** Day above the horizon, dusk around it, night well below. */
    public void updateSimulatedNightAndDayFromDirectLightVector()
    {
      float a = m_fLightAltitude;
      // Between the thresholds the colours are blended with interpolateColor. For example,
      // altitude 0.025 gives factor 0.075 / 0.15 = 0.5, halfway from dusk to day.
      if (a >= 0.1f) m_iBackgroundColor = m_iBackgroundColorDay;
      else if (a >= -0.05f) m_iBackgroundColor = interpolateColor(m_iBackgroundColorDusk, m_iBackgroundColorDay, (a + 0.05f) / 0.15f);
      else if (a >= -0.3f) m_iBackgroundColor = interpolateColor(m_iBackgroundColorNight, m_iBackgroundColorDusk, (a + 0.3f) / 0.25f);
      else m_iBackgroundColor = m_iBackgroundColorNight;
      redraw();
    }

    /**
     * Any value above 0 switches surfaces to the transparent pass drawn after the outlines.
     */
    public void setGlobalTransparency(int v) { m_iGlobalTransparency = PApplet.constrain(v, 0, 255); redraw(); }
    public int getGlobalTransparency() { return m_iGlobalTransparency; }
    public void setBetterOpacity(boolean b) { m_bBetterOpacity = b; redraw(); }
    public void setDepthSort(boolean b) { m_bDepthSort = b; redraw(); }

    public void setShowSilhouette(boolean b) { m_bShowSilhouette = b; redraw(); }
    public boolean getShowSilhouette() { return m_bShowSilhouette; }
    public void setSilhouetteStrokeWeight(int w) { m_iSilhouetteStrokeWeight = w; redraw(); }
    public int getSilhouetteStrokeWeight() { return m_iSilhouetteStrokeWeight; }
    public void setStrokeWeight(float w) { m_fStrokeWeight = w; redraw(); }
    public float getStrokeWeight() { return m_fStrokeWeight; }
    public void setShowDraftOutline(boolean b) { m_bShowDraftOutline = b; redraw(); }
    public boolean getShowDraftOutline() { return m_bShowDraftOutline; }
    public void setDraftOutlinesOnTop(boolean b) { m_bDraftOutlinesOnTop = b; redraw(); }
    public boolean getDraftOutlinesOnTop() { return m_bDraftOutlinesOnTop; }
    public void setDraftOutlineExtension(float f) { m_fDraftOutlineExtension = f; redraw(); }
    public float getDraftOutlineExtension() { return m_fDraftOutlineExtension; }
    public void setShowSketchLines(boolean b) { m_bShowSketchLines = b; redraw(); }
    public boolean getShowSketchLines() { return m_bShowSketchLines; }
    public void setSketchSegmentSize(float f) { m_fSketchSegmentSize = f; redraw(); }
    public float getSketchSegmentSize() { return m_fSketchSegmentSize; }
    public void setSketchLineJitter(float f) { m_fSketchLineJitter = f; redraw(); }
    public float getSketchLineJitter() { return m_fSketchLineJitter; }

    public void setGroundGrid(boolean b) { m_bGroundGrid = b; redraw(); }
    public boolean getGroundGrid() { return m_bGroundGrid; }
    public void setGroundGrid2D(boolean b) { m_bGroundGrid2D = b; redraw(); }
    public boolean getGroundGrid2D() { return m_bGroundGrid2D; }
    public void setGroundGridSize(float f) { m_fGroundGridSize = f; redraw(); }
    public float getGroundGridSize() { return m_fGroundGridSize; }
    public void setGroundGridSecondaryLines(int n) { m_iGroundGridSecondaryLines = n; redraw(); }
    public int getGroundGridSecondaryLines() { return m_iGroundGridSecondaryLines; }
    public void setGroundGridPadding(float f) { m_fGroundGridPadding = f; redraw(); }
    public void setGroundGridHeight(float f) { m_fGroundGridHeight = f; redraw(); }
    public void setGroundShadows(boolean b) { m_bGroundShadows = b; redraw(); }
    public boolean getGroundShadows() { return m_bGroundShadows; }

    public void setDimensionTextReadbility(boolean b) { m_bDimensionTextReadability = b; redraw(); }
    public boolean getDimensionTextReadbility() { return m_bDimensionTextReadability; }
    public void setDimensionTextFollowsView(boolean b) { m_bDimensionTextFollowsView = b; redraw(); }
    public boolean getDimensionTextFollowsView() { return m_bDimensionTextFollowsView; }
    public void setDimensionTextSize3D(float f) { m_fDimensionTextSize3D = f; redraw(); }
    public float getDimensionTextSize3D() { return m_fDimensionTextSize3D; }
    public void setDimensionTick(boolean b) { m_bDimensionTick = b; redraw(); }
    public boolean getDimensionTick() { return m_bDimensionTick; }
    public void setDimensionsAsImperial(boolean b) { m_bDimensionsAsImperial = b; redraw(); }
    public boolean getDimensionsAsImperial() { return m_bDimensionsAsImperial; }
    /**
     * Null is ignored; a format that does not take one float is handled by formatLength's
     * fallback.
     */
    public void setDimensionMetricFormat(String f) { if (f != null) m_sMetricFormat = f; redraw(); }

    public void setLeftHanded(boolean b) { m_bLeftHanded = b; redraw(); }
    public boolean getLeftHanded() { return m_bLeftHanded; }
    /** The model-unit reference length that the percent sliders scale: 100 mm maps the default draft extension 250 to 25 %. */
    public float getPointSize() { return SLIDER_UNIT; }
  }

  //--------------------------------------------------------------------------------------------
  //  GEOMETRY
  //--------------------------------------------------------------------------------------------

  public static class Vertex3D extends PVector
  {
    public Vertex3D(float x, float y, float z) { super(x, y, z); }

    /**
     * Moves in place, so every facet and edge sharing this vertex moves with it.
     */
    public void moveBy(float dx, float dy, float dz) { x += dx; y += dy; z += dz; }
  }

  public class BoundingBox3D
  {
    /**
     * Starts inverted, min at +MAX and max at -MAX, so the first update sets both corners.
     */
    public PVector m_pMin = new PVector(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    public PVector m_pMax = new PVector(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

    public void reset()
    {
      m_pMin.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
      m_pMax.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    /**
     * Only x is checked: update() always sets all three axes together, so x alone tells whether
     * any point was added.
     */
    public boolean isEmpty() { return m_pMin.x > m_pMax.x; }

    public void update(float x, float y, float z)
    {
      m_pMin.set(Math.min(m_pMin.x, x), Math.min(m_pMin.y, y), Math.min(m_pMin.z, z));
      m_pMax.set(Math.max(m_pMax.x, x), Math.max(m_pMax.y, y), Math.max(m_pMax.z, z));
    }

    public void include(BoundingBox3D b)
    {
      // Empty boxes are skipped, so they never widen the result.
      if (b == null || b.isEmpty()) return;
      update(b.m_pMin.x, b.m_pMin.y, b.m_pMin.z);
      update(b.m_pMax.x, b.m_pMax.y, b.m_pMax.z);
    }

    /** Overall X, Y and Z dimension lines with labels. */
    public void drawDimensions(boolean flag) { drawBoxDimensions(this); }
  }

  /** Dimension lines along the front, right and vertical edges of a box. */
  protected void drawBoxDimensions(BoundingBox3D box)
  {
    PGraphics c = getGraphicsCanvas();
    // Without a canvas, or for an empty box, nothing is drawn.
    if (c == null || box.isEmpty()) return;
    PVector mn = box.m_pMin, mx = box.m_pMax;
    DefaultDisplaySettings ds = DisplaySettings;
    // The offset is 2.5 GUI points converted to model units at the target, so the dimension lines
    // keep a steady screen gap when zooming.
    float o = 2.5f * getZoomRelativePointSize();
    c.pushStyle();
    c.noFill();
    c.strokeWeight(Math.max(1, ds.m_fStrokeWeight));
    // X is measured along the front edge at minimum y and offset further towards -y; sizes under
    // 0.001 are skipped.
    if (mx.x - mn.x > 1e-3f)
      drawDimensionLine(c, new PVector(mn.x, mn.y, mn.z), new PVector(mx.x, mn.y, mn.z), new PVector(0, -o, 0));
    // Y runs along the right edge at maximum x, offset towards +x.
    if (mx.y - mn.y > 1e-3f)
      drawDimensionLine(c, new PVector(mx.x, mn.y, mn.z), new PVector(mx.x, mx.y, mn.z), new PVector(o, 0, 0));
    // Z stands at the minimum corner, offset diagonally out towards -x and -y.
    if (mx.z - mn.z > 1e-3f)
      drawDimensionLine(c, new PVector(mn.x, mn.y, mn.z), new PVector(mn.x, mn.y, mx.z), new PVector(-o * 0.7f, -o * 0.7f, 0));
    c.popStyle();
  }

  protected void drawDimensionLine(PGraphics c, PVector a, PVector b, PVector off)
  {
    DefaultDisplaySettings ds = DisplaySettings;
    // The dimension line runs parallel to a-b, displaced by the offset.
    PVector a1 = PVector.add(a, off), b1 = PVector.add(b, off);
    PVector ext = PVector.mult(off, 0.25f);
    c.stroke(ds.m_iDimensionColor);
    c.beginShape(LINES);
    // Extension lines run from each measured point to a quarter of the offset beyond the dimension
    // line.
    c.vertex(a.x, a.y, a.z); c.vertex(a1.x + ext.x, a1.y + ext.y, a1.z + ext.z);
    c.vertex(b.x, b.y, b.z); c.vertex(b1.x + ext.x, b1.y + ext.y, b1.z + ext.z);
    c.vertex(a1.x, a1.y, a1.z); c.vertex(b1.x, b1.y, b1.z);
    if (ds.m_bDimensionTick)
    {
      PVector dir = PVector.sub(b1, a1).normalize(), n = off.copy().normalize();
      // The ticks lie along the sum of the line direction and the offset direction. For
      // perpendicular directions that is 45°, with half-length 0.3 × √2 times the offset length.
      PVector t = PVector.add(dir, n).mult(0.3f * off.mag());
      c.vertex(a1.x - t.x, a1.y - t.y, a1.z - t.z); c.vertex(a1.x + t.x, a1.y + t.y, a1.z + t.z);
      c.vertex(b1.x - t.x, b1.y - t.y, b1.z - t.z); c.vertex(b1.x + t.x, b1.y + t.y, b1.z + t.z);
    }
    c.endShape();
    if (!ds.m_bDimensionTick)
    {
      c.fill(ds.m_iDimensionColor);
      // Without ticks, spheres of radius 0.16 times the offset length mark the ends.
      drawSphere3D(a1, 0.16f * off.mag());
      drawSphere3D(b1, 0.16f * off.mag());
      c.noFill();
    }
    // The label sits at the midpoint, pushed a further 35% of the offset outwards.
    PVector m = PVector.add(a1, b1).mult(0.5f).add(PVector.mult(off, 0.35f));
    c.stroke(ds.m_iDimensionTextColor);
    // The text colour is set as the stroke because drawTextAt fills text in the stroke colour; the
    // label shows the true 3D distance a-b.
    drawText3D(formatLength(PVector.dist(a, b), ds), m.x, m.y, m.z, 0, 0, CENTER, CENTER, true);
  }

  /** A facet: references to the geometry's shared vertices. */
  public class Shape3D
  {
    /**
     * Holds references to vertices in the owner's VertexList, so moving one vertex changes every
     * facet that uses it.
     */
    protected List<Vertex3D> m_pVertices = new ArrayList<Vertex3D>();
    protected boolean m_bPositionLocked = false;

    /**
     * Reversing the order flips the Newell normal, which decides lighting, facing and the
     * silhouette.
     */
    public Shape3D reverse() { Collections.reverse(m_pVertices); return this; }

    public void getGeometricCenter(PVector result) { centroid(m_pVertices, result); }

    /** Unit normal by Newell's method (right-hand rule over the vertex order). */
    public PVector getSurfaceNormal(PVector result)
    {
      if (result == null) result = new PVector();
      newell(m_pVertices, result);
      // A degenerate polygon keeps its zero normal instead of becoming NaN.
      if (result.magSq() > 0) result.normalize();
      return result;
    }

    public boolean isPlanar()
    {
      PVector n = getSurfaceNormal(null), c = new PVector();
      getGeometricCenter(c);
      return coplanar(m_pVertices, c, n);
    }

    public void moveBy(float dx, float dy, float dz)
    {
      // distinct() keeps a vertex listed twice in a facet from moving twice.
      for (Vertex3D v : distinct(m_pVertices)) v.moveBy(dx, dy, dz);
    }

    public boolean getShapePositionLocked() { return m_bPositionLocked; }

    public void drawSurface()
    {
      PGraphics c = getGraphicsCanvas();
      PVector n = getSurfaceNormal(null);
      c.beginShape();
      // One normal for the whole polygon, so non-planar facets are shaded flat.
      c.normal(n.x, n.y, n.z);
      for (Vertex3D v : m_pVertices) c.vertex(v.x, v.y, v.z);
      c.endShape(CLOSE);
    }

    public void drawOutline()
    {
      PGraphics c = getGraphicsCanvas();
      c.beginShape();
      for (Vertex3D v : m_pVertices) c.vertex(v.x, v.y, v.z);
      c.endShape(CLOSE);
    }
  }

  /** An edge between two shared vertices, with up to two adjacent facets. */
  public class Edge3D
  {
    protected Vertex3D m_pA, m_pB;
    protected Shape3D m_pFacetA, m_pFacetB;

    public Edge3D(Vertex3D a, Vertex3D b) { m_pA = a; m_pB = b; }

    public void getMidPoint(PVector result) { result.set((m_pA.x + m_pB.x) / 2, (m_pA.y + m_pB.y) / 2, (m_pA.z + m_pB.z) / 2); }

    /**
     * If both ends are the same vertex, it moves only once.
     */
    public void moveBy(float dx, float dy, float dz) { m_pA.moveBy(dx, dy, dz); if (m_pB != m_pA) m_pB.moveBy(dx, dy, dz); }

    /** Two vertex calls only: the caller wraps them in its own shape. */
    public void drawOutline()
    {
      PGraphics c = getGraphicsCanvas();
      c.vertex(m_pA.x, m_pA.y, m_pA.z);
      c.vertex(m_pB.x, m_pB.y, m_pB.z);
    }
  }

  protected static void centroid(List<? extends PVector> pts, PVector result)
  {
    result.set(0, 0, 0);
    // An empty list leaves the result at zero instead of dividing by zero.
    if (pts.isEmpty()) return;
    for (PVector p : pts) result.add(p);
    result.div(pts.size());
  }

  /**
   * Newell's sum gives a normal whose length is twice the polygon's area. For example, the square
   * (0,0), (1,0), (1,1), (0,1) in XY gives (0, 0, 2).
   */
  protected static void newell(List<? extends PVector> pts, PVector n)
  {
    n.set(0, 0, 0);
    int count = pts.size();
    for (int i = 0; i < count; i++)
    {
      PVector a = pts.get(i), b = pts.get((i + 1) % count);
      n.x += (a.y - b.y) * (a.z + b.z);
      n.y += (a.z - b.z) * (a.x + b.x);
      n.z += (a.x - b.x) * (a.y + b.y);
    }
  }

  protected static boolean coplanar(List<? extends PVector> pts, PVector c, PVector n)
  {
    // A zero normal, as for fewer than three distinct points, counts as planar.
    if (n.magSq() < 1e-12f) return true;
    float size = 0;
    for (PVector p : pts) size = Math.max(size, PVector.dist(p, c));
    // The tolerance is 0.0001 of the point spread, at least 0.0001. For example, points up to 5000
    // from the centre allow 0.5 out of plane.
    float tol = Math.max(1e-4f, size * 1e-4f);
    for (PVector p : pts) if (Math.abs(PVector.sub(p, c).dot(n)) > tol) return false;
    return true;
  }

  /**
   * Compares by identity, not equals, and keeps the first occurrence in order; the nested loop is
   * quadratic in the list length.
   */
  protected static <V> List<V> distinct(List<V> list)
  {
    List<V> out = new ArrayList<V>();
    for (V v : list)
    {
      boolean seen = false;
      for (V w : out) if (w == v) { seen = true; break; }
      if (!seen) out.add(v);
    }
    return out;
  }

  /** Base of the model geometry: shared vertices, facets, derived edges, extents and listeners. */
  public abstract class BaseGeometry3D implements IGeometry
  {
    /**
     * Public and shared by the facets; direct edits need an update() to refresh the extents and a
     * setVisible or redraw to repaint.
     */
    public List<Vertex3D> VertexList = new ArrayList<Vertex3D>();
    protected List<Shape3D> m_pFacets = new ArrayList<Shape3D>();
    protected List<Edge3D> m_pEdges = new ArrayList<Edge3D>();
    /**
     * Cleared by addFacet; getEdges rebuilds the list when asked while it is false.
     */
    protected boolean m_bEdgesValid = true;
    protected List<IGeometryEventListener> m_pListeners = new ArrayList<IGeometryEventListener>();
    protected BoundingBox3D m_pExtents = new BoundingBox3D();
    protected boolean m_bVisible = true, m_bSelectable = true;
    /**
     * Matched by lib3D.getById.
     */
    protected String m_sId = null;

    public int getVertexCount() { return VertexList.size(); }
    public BoundingBox3D getExtents() { return m_pExtents; }
    public void setVisible(boolean b) { if (b != m_bVisible) { m_bVisible = b; redraw(); } }
    public boolean isVisible() { return m_bVisible; }
    public void setSelectable(boolean b) { m_bSelectable = b; }
    public boolean isSelectable() { return m_bSelectable; }
    public void addGeometryEventListener(IGeometryEventListener l) { if (l != null) m_pListeners.add(l); }
    public void clearGeometryEventListeners() { m_pListeners.clear(); }

    public Shape3D getFacet(int i) { return (i >= 0 && i < m_pFacets.size()) ? m_pFacets.get(i) : null; }

    protected List<Edge3D> getEdges()
    {
      if (m_bEdgesValid) return m_pEdges;
      m_pEdges.clear();
      for (Shape3D f : m_pFacets)
      {
        // Every facet contributes its closing edge too, from the last vertex back to the first.
        int n = f.m_pVertices.size();
        for (int i = 0; i < n; i++)
        {
          Vertex3D a = f.m_pVertices.get(i), b = f.m_pVertices.get((i + 1) % n);
          // A vertex repeated in a row would give a zero-length edge, so it is skipped.
          if (a == b) continue;
          Edge3D found = null;
          for (Edge3D e : m_pEdges)
            if ((e.m_pA == a && e.m_pB == b) || (e.m_pA == b && e.m_pB == a)) { found = e; break; }
          // The first facet becomes facet A and the second different facet B; any further facets
          // on that edge are not recorded.
          if (found == null) { found = new Edge3D(a, b); found.m_pFacetA = f; m_pEdges.add(found); }
          else if (found.m_pFacetB == null && found.m_pFacetA != f) found.m_pFacetB = f;
        }
      }
      m_bEdgesValid = true;
      return m_pEdges;
    }

    /** Fires the listeners (before), recomputes the extents from the vertices, then fires them again (after). */
    public void update(boolean recalculate)
    {
      // Listeners are called on copies, so they may add or remove listeners.
      for (IGeometryEventListener l : new ArrayList<IGeometryEventListener>(m_pListeners)) l.handleUpdate(this, true);
      calcExtents();
      if (!m_pListeners.isEmpty())
      {
        for (IGeometryEventListener l : new ArrayList<IGeometryEventListener>(m_pListeners)) l.handleUpdate(this, false);
        // The extents are recomputed again because after-listeners may move vertices.
        calcExtents();
      }
    }

    protected void calcExtents()
    {
      m_pExtents.reset();
      for (Vertex3D v : VertexList) m_pExtents.update(v.x, v.y, v.z);
    }

    public void getGeometricCenter(PVector result) { centroid(VertexList, result); }

    /** The area-weighted sum of the facet normals, normalised (zero for a closed solid). */
    public PVector getSurfaceNormal(PVector result)
    {
      if (result == null) result = new PVector();
      result.set(0, 0, 0);
      PVector n = new PVector();
      // The Newell vectors are twice each facet's area, so their sum is weighted by area.
      for (Shape3D f : m_pFacets) { newell(f.m_pVertices, n); result.add(n); }
      if (result.mag() > 1e-6f) result.normalize();
      else result.set(0, 0, 0);
      return result;
    }

    public boolean isPlanar()
    {
      PVector n = new PVector(), c = new PVector();
      // Only the first facet's normal is tested against all vertices; without facets the zero
      // normal makes the geometry count as planar.
      if (!m_pFacets.isEmpty()) m_pFacets.get(0).getSurfaceNormal(n);
      getGeometricCenter(c);
      return coplanar(VertexList, c, n);
    }

    public void moveBy(float dx, float dy, float dz) { for (Vertex3D v : VertexList) v.moveBy(dx, dy, dz); }

    public void drawVertexNumbers(Shape3D facetOrNull)
    {
      PGraphics c = getGraphicsCanvas();
      if (c == null) return;
      c.pushStyle();
      c.stroke(DisplaySettings.m_iDimensionTextColor);
      for (int i = 0; i < VertexList.size(); i++)
      {
        Vertex3D v = VertexList.get(i);
        // Indices are positions in VertexList, so the same vertex shows the same number in every
        // facet.
        if (facetOrNull == null || facetOrNull.m_pVertices.contains(v))
          drawText3D(" " + i, v.x, v.y, v.z, 0, 0, LEFT, BOTTOM, true);
      }
      c.popStyle();
    }
  }

  /** Polygon-facet geometry; the sun path subclasses it. */
  public class Geometry3D extends BaseGeometry3D
  {
    public PVector addVertex(float x, float y, float z)
    {
      Vertex3D v = new Vertex3D(x, y, z);
      VertexList.add(v);
      // The extents grow as vertices are added, but setVertex does not update them; an update()
      // call does.
      m_pExtents.update(x, y, z);
      return v;
    }

    /** Every facet is drawn as one closed polygon, so the shape kind (always QUADS) changes nothing. */
    public Shape3D addFacet(int kind, int... vertexIndices)
    {
      Shape3D f = new Shape3D();
      for (int i : vertexIndices)
        if (i >= 0 && i < VertexList.size()) f.m_pVertices.add(VertexList.get(i));
      m_pFacets.add(f);
      m_bEdgesValid = false;
      return f;
    }

    public void setVertex(int i, float x, float y, float z)
    {
      // Moves the shared vertex in place, changing every facet that uses it.
      if (i >= 0 && i < VertexList.size()) VertexList.get(i).set(x, y, z);
    }

    /** Counts the facets the ray passes through. */
    public int intersect(HitTestRay3D ray)
    {
      int n = 0;
      // Counts facets crossed in front of the ray origin, at any distance.
      for (Shape3D f : m_pFacets) if (rayFacetDistance(ray, f) > 0) n++;
      return n;
    }

    /** Adds pick records under the selection's filters; returns how many were added. */
    public int select(HitTestRay3D ray)
    {
      // Hits from several children collect on the same ray, so only this call's additions are
      // counted.
      int before = ray.m_pHits.size();
      float radius = HotSpotManager.getSelectionRadius();
      PVector cp = new PVector();
      if (Selection.m_bVertices)
      {
        for (Vertex3D v : VertexList)
        {
          View.modelToCanvas(v, cp);
          // Points behind the camera come back as -1 and are skipped, as are points left of or
          // above the canvas.
          if (cp.x < 0 || cp.y < 0) continue;
          if (PApplet.dist(cp.x, cp.y, ray.m_fPointerX, ray.m_fPointerY) <= radius)
            ray.addHit(this, null, null, v, PVector.sub(v, ray.m_pOrigin).dot(ray.m_pDirection), 2);
        }
      }
      if (Selection.m_bEdges)
      {
        PVector ca = new PVector(), cb = new PVector();
        for (Edge3D e : getEdges())
        {
          View.modelToCanvas(e.m_pA, ca);
          View.modelToCanvas(e.m_pB, cb);
          if (ca.x < 0 || ca.y < 0 || cb.x < 0 || cb.y < 0) continue;
          float sx = cb.x - ca.x, sy = cb.y - ca.y, len2 = sx * sx + sy * sy;
          // t is the pointer's closest position on the projected edge, clamped to its ends; a
          // near-zero-length edge uses its start.
          float t = (len2 < 1e-6f) ? 0 : PApplet.constrain(((ray.m_fPointerX - ca.x) * sx + (ray.m_fPointerY - ca.y) * sy) / len2, 0, 1);
          if (PApplet.dist(ca.x + sx * t, ca.y + sy * t, ray.m_fPointerX, ray.m_fPointerY) <= radius)
          {
            // The hit point interpolates in model space with the screen t, which is approximate
            // under perspective but only drives sorting.
            PVector p = interpolate3D(e.m_pA, e.m_pB, t, null);
            ray.addHit(this, null, e, null, PVector.sub(p, ray.m_pOrigin).dot(ray.m_pDirection), 1);
          }
        }
      }
      if (Selection.m_bFacets)
      {
        for (Shape3D f : m_pFacets)
        {
          float d = rayFacetDistance(ray, f);
          // Facets get priority 0, so a vertex or edge near the same depth sorts first.
          if (d > 0) ray.addHit(this, f, null, null, d, 0);
        }
      }
      return ray.m_pHits.size() - before;
    }

    /** Distance along the ray to the facet, or -1 if the ray misses it. */
    protected float rayFacetDistance(HitTestRay3D ray, Shape3D f)
    {
      // Fewer than three vertices cannot bound an area.
      if (f.m_pVertices.size() < 3) return -1;
      PVector n = f.getSurfaceNormal(null), c = new PVector();
      f.getGeometricCenter(c);
      float denom = ray.m_pDirection.dot(n);
      // A ray running parallel to the facet plane misses.
      if (Math.abs(denom) < 1e-9f) return -1;
      // The plane passes through the centroid with the Newell normal.
      float t = PVector.sub(c, ray.m_pOrigin).dot(n) / denom;
      // Hits at or behind the origin do not count.
      if (t <= 0) return -1;
      PVector p = PVector.add(ray.m_pOrigin, PVector.mult(ray.m_pDirection, t));
      // crossing test in the plane that drops the dominant normal axis
      float ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
      // Dropping the largest normal component keeps the projected polygon from collapsing: 0 tests
      // in (y, z), 1 in (x, z) and 2 in (x, y).
      int drop = (ax > ay && ax > az) ? 0 : (ay > az ? 1 : 2);
      boolean inside = false;
      int count = f.m_pVertices.size();
      for (int i = 0, j = count - 1; i < count; j = i++)
      {
        PVector a = f.m_pVertices.get(i), b = f.m_pVertices.get(j);
        float au = (drop == 0) ? a.y : a.x, av = (drop == 2) ? a.y : a.z;
        float bu = (drop == 0) ? b.y : b.x, bv = (drop == 2) ? b.y : b.z;
        float pu = (drop == 0) ? p.y : p.x, pv = (drop == 2) ? p.y : p.z;
        // The even-odd rule flips once for each edge that crosses the horizontal line through the
        // point to its right.
        if (((av > pv) != (bv > pv)) && (pu < (bu - au) * (pv - av) / (bv - av) + au)) inside = !inside;
      }
      return inside ? t : -1;
    }

    /** Draws one render pass; RENDER_COLOR.None keeps the caller's fill and stroke. */
    public boolean draw(RENDER_MODE mode, RENDER_COLOR colour)
    {
      if (!isVisible()) return false;
      PGraphics c = getGraphicsCanvas();
      if (c == null) return false;
      DefaultDisplaySettings ds = DisplaySettings;
      // Any colour other than None makes the geometry set its own pass style, overriding what the
      // caller set.
      boolean own = (colour != RENDER_COLOR.None);
      c.pushStyle();
      switch (mode)
      {
        case Shadow:
          if (own) { c.noStroke(); c.fill(ds.m_iGroundShadowColor); }
          drawSurface();
          break;
        case Surface:
          if (own) { c.noStroke(); c.fill(ds.m_iSurfaceColor); }
          drawSurface();
          break;
        case Transparent:
          if (own)
          {
            c.noStroke();
            // Global transparency is taken off the surface colour's alpha. For example, 255 - 100
            // leaves 155, and it is floored at 0.
            int alpha = ((ds.m_iSurfaceColor >>> 24) & 0xff) - ds.m_iGlobalTransparency;
            c.fill(transparentColor(ds.m_iSurfaceColor, Math.max(0, alpha)));
          }
          // With better opacity, transparent faces do not write depth, so faces behind them are
          // not hidden by draw order.
          if (ds.m_bBetterOpacity) c.hint(DISABLE_DEPTH_MASK);
          drawSurface();
          if (ds.m_bBetterOpacity) c.hint(ENABLE_DEPTH_MASK);
          break;
        case Outline:
          if (own) { c.noFill(); c.stroke(ds.m_iOutlineColor); canvasStrokeWeight(ds.m_fStrokeWeight); }
          drawOutline();
          break;
        case Silhouette:
          if (own) { c.noFill(); c.stroke(ds.m_iOutlineColor); canvasStrokeWeight(ds.m_iSilhouetteStrokeWeight); }
          drawSilhouette();
          break;
        case DraftOutline:
          if (own) { c.noFill(); c.stroke(ds.m_iDraftOutlineColor); canvasStrokeWeight(1); }
          drawDraftOutline();
          break;
        case Sketch:
          if (own) { c.noFill(); c.stroke(transparentColor(ds.m_iOutlineColor, 0x99)); canvasStrokeWeight(ds.m_fStrokeWeight); }
          drawSketchLines();
          break;
      }
      c.popStyle();
      return true;
    }

    protected void drawSurface()
    {
      List<Shape3D> facets = m_pFacets;
      // Sorting happens only when depth sorting is on and surfaces are transparent; otherwise
      // facets keep their insertion order.
      if (DisplaySettings.m_bDepthSort && DisplaySettings.m_iGlobalTransparency > 0)
      {
        facets = new ArrayList<Shape3D>(m_pFacets);
        final PVector eye = View.m_pEye;
        Collections.sort(facets, new Comparator<Shape3D>()
        {
          public int compare(Shape3D a, Shape3D b)
          {
            PVector ca = new PVector(), cb = new PVector();
            a.getGeometricCenter(ca);
            b.getGeometricCenter(cb);
            // Comparing b to a sorts far to near, so nearer transparent facets blend over farther
            // ones.
            return Float.compare(PVector.dist(cb, eye), PVector.dist(ca, eye));
          }
        });
      }
      for (Shape3D f : facets) f.drawSurface();
    }

    protected void drawOutline()
    {
      PGraphics c = getGraphicsCanvas();
      // One LINES shape holds every edge, since Edge3D.drawOutline emits just its two vertices.
      c.beginShape(LINES);
      for (Edge3D e : getEdges()) e.drawOutline();
      c.endShape();
    }

    /** Edges between a facet that faces the camera and one that does not (or open edges). */
    protected void drawSilhouette()
    {
      PGraphics c = getGraphicsCanvas();
      PVector n = new PVector(), m = new PVector();
      c.beginShape(LINES);
      for (Edge3D e : getEdges())
      {
        // An open edge counts as facing the other way from its single facet, so open borders are
        // always drawn.
        boolean fa = facing(e.m_pFacetA, n, m), fb = (e.m_pFacetB == null) ? !fa : facing(e.m_pFacetB, n, m);
        if (fa != fb) e.drawOutline();
      }
      c.endShape();
    }

    protected boolean facing(Shape3D f, PVector n, PVector m)
    {
      if (f == null) return false;
      f.getSurfaceNormal(n);
      f.getGeometricCenter(m);
      return View.facesCamera(m, n);
    }

    protected void drawDraftOutline()
    {
      PGraphics c = getGraphicsCanvas();
      float ext = DisplaySettings.m_fDraftOutlineExtension;
      boolean top = DisplaySettings.m_bDraftOutlinesOnTop;
      // On top, the depth test is off while the draft lines are drawn.
      if (top) c.hint(DISABLE_DEPTH_TEST);
      c.beginShape(LINES);
      for (Edge3D e : getEdges())
      {
        PVector d = PVector.sub(e.m_pB, e.m_pA);
        if (d.magSq() < 1e-12f) continue;
        // Each edge is lengthened by the extension at both ends, beyond its vertices.
        d.normalize().mult(ext);
        c.vertex(e.m_pA.x - d.x, e.m_pA.y - d.y, e.m_pA.z - d.z);
        c.vertex(e.m_pB.x + d.x, e.m_pB.y + d.y, e.m_pB.z + d.z);
      }
      c.endShape();
      // The test is re-enabled only if no enclosing style had turned it off, so an outer
      // disableDepthTest stays in force.
      if (top && !m_bDepthTestOff) c.hint(ENABLE_DEPTH_TEST);
    }

    /** Edges broken into segments whose ends are jittered; the jitter changes with the sketchiness seed. */
    protected void drawSketchLines()
    {
      PGraphics c = getGraphicsCanvas();
      float seg = Math.max(1, DisplaySettings.m_fSketchSegmentSize), jit = DisplaySettings.m_fSketchLineJitter;
      List<Edge3D> edges = getEdges();
      c.beginShape(LINES);
      for (int i = 0; i < edges.size(); i++)
      {
        Edge3D e = edges.get(i);
        // The seed mixes the sketch seed, the edge index and this object's identity hash, so each
        // edge keeps the same jitter until the sketch seed advances.
        Random rnd = new Random(m_iSketchSeed * 7919L + i * 104729L + System.identityHashCode(this));
        float len = PVector.dist(e.m_pA, e.m_pB);
        // The segment count is ceil(length / segment size), from 1 to 400. For example, 1200 at
        // 500 gives 3.
        int n = PApplet.constrain((int)Math.ceil(len / seg), 1, 400);
        for (int k = 0; k < n; k++)
        {
          // Each segment overlaps its neighbours by 0.15 of a segment, clamped at the edge ends:
          // with 3 segments the middle one runs from t = 0.283 to 0.717.
          PVector a = interpolate3D(e.m_pA, e.m_pB, Math.max(0, (k - 0.15f) / n), null);
          PVector b = interpolate3D(e.m_pA, e.m_pB, Math.min(1, (k + 1.15f) / n), null);
          c.vertex(a.x + jitter(rnd, jit), a.y + jitter(rnd, jit), a.z + jitter(rnd, jit));
          c.vertex(b.x + jitter(rnd, jit), b.y + jitter(rnd, jit), b.z + jitter(rnd, jit));
        }
      }
      c.endShape();
    }

    /**
     * A uniform offset from -amount up to amount.
     */
    protected float jitter(Random r, float amount) { return (r.nextFloat() * 2 - 1) * amount; }

    /** Dimension lines over the outer extents of the whole geometry (null) or of one facet. */
    public void drawOuterDimensions(Shape3D facetOrNull)
    {
      BoundingBox3D b = new BoundingBox3D();
      // The box is built from the points directly, not from m_pExtents, so it matches the current
      // vertices even after setVertex.
      List<? extends PVector> pts = (facetOrNull != null) ? facetOrNull.m_pVertices : VertexList;
      for (PVector v : pts) b.update(v.x, v.y, v.z);
      drawBoxDimensions(b);
    }
  }

  //--------------------------------------------------------------------------------------------
  //  PICKING
  //--------------------------------------------------------------------------------------------

  public class HitTestRay3D
  {
    /**
     * The origin is on the near plane and the direction is normalised by createRay; the pointer
     * pixel is kept for screen-space vertex and edge tests.
     */
    public PVector m_pOrigin, m_pDirection;
    public float m_fPointerX, m_fPointerY;
    public List<HitTestResult3D> m_pHits = new ArrayList<HitTestResult3D>();

    public HitTestRay3D(PVector origin, PVector direction, float px, float py)
    {
      m_pOrigin = origin;
      m_pDirection = direction;
      m_fPointerX = px;
      m_fPointerY = py;
    }

    protected void addHit(IGeometry g, Shape3D f, Edge3D e, Vertex3D v, float distance, int priority)
    {
      HitTestResult3D h = new HitTestResult3D();
      h.m_pHitGeometry = g;
      h.m_pHitFacet = f;
      h.m_pHitEdge = e;
      h.m_pHitVertex = v;
      // The distance is along the ray from the near plane; the key subtracts the pick radius in
      // model units per priority level. For example, a radius of 16 pixels at 2 units per pixel
      // pulls a vertex forward 64 units and an edge 32.
      h.m_fDistance = distance;
      // vertices and edges win over the facet they lie on
      h.m_fSortKey = distance - priority * HotSpotManager.getSelectionRadius() * View.unitsPerPixelAt(PVector.add(m_pOrigin, PVector.mult(m_pDirection, distance)));
      m_pHits.add(h);
    }
  }

  public class HitTestResult3D
  {
    public IGeometry m_pHitGeometry = null;
    public Shape3D m_pHitFacet = null;
    public Edge3D m_pHitEdge = null;
    public Vertex3D m_pHitVertex = null;
    public float m_fDistance = 0;
    /**
     * Only the sort in pickSelect uses this; callers read m_fDistance.
     */
    protected float m_fSortKey = 0;
  }

  public class PickSelection
  {
    protected List<HitTestResult3D> m_pHits = new ArrayList<HitTestResult3D>();
    /**
     * By default only facets are picked.
     */
    protected boolean m_bFacets = true, m_bEdges = false, m_bVertices = false;

    public void setGeometryFilters(GEOM_FILTER... filters)
    {
      // All filters are cleared first, so an empty call disables picking altogether.
      m_bFacets = m_bEdges = m_bVertices = false;
      for (GEOM_FILTER f : filters)
      {
        if (f == GEOM_FILTER.Facets) m_bFacets = true;
        else if (f == GEOM_FILTER.Edges) m_bEdges = true;
        else if (f == GEOM_FILTER.Vertices) m_bVertices = true;
      }
    }

    /** Casts a ray through the pointer, collects the hits of the visible, selectable children, nearest first. */
    public int pickSelect()
    {
      // Uses the pointer from the last handlePointerEvent and the matrices of the last drawn
      // frame.
      HitTestRay3D ray = View.createRay(m_iPointerX, m_iPointerY);
      for (BaseGeometry3D g : Scene.m_pChildren)
        if (g.isVisible() && g.isSelectable() && g instanceof Geometry3D) ((Geometry3D)g).select(ray);
      Collections.sort(ray.m_pHits, new Comparator<HitTestResult3D>()
      {
        public int compare(HitTestResult3D a, HitTestResult3D b) { return Float.compare(a.m_fSortKey, b.m_fSortKey); }
      });
      // Replaces the previous result list; an empty pick leaves zero hits.
      m_pHits = ray.m_pHits;
      return m_pHits.size();
    }

    public int getHitCount() { return m_pHits.size(); }

    public HitTestResult3D getHitResult(int i) { return (i >= 0 && i < m_pHits.size()) ? m_pHits.get(i) : null; }
  }

  //--------------------------------------------------------------------------------------------
  //  HOT SPOTS
  //--------------------------------------------------------------------------------------------

  public class HotSpotRegistry
  {
    protected List<IHotSpot3D> m_pHotSpots = new ArrayList<IHotSpot3D>();
    protected IHotSpot3D m_pActive = null;
    /**
     * A negative arrow size is relative: -1.5 means 1.5 × 6 = 9 GUI points at the target. The snap
     * is in model units.
     */
    protected float m_fAxisArrowSize = -1.5f, m_fCoordinateSnap = 50f;

    public void add(IHotSpot3D h) { if (h != null && !m_pHotSpots.contains(h)) m_pHotSpots.add(h); }
    public IHotSpot3D getActiveHotSpot() { return m_pActive; }
    public void setActiveHotSpot(IHotSpot3D h) { m_pActive = h; redraw(); }
    public boolean hasActiveHotSpot() { return m_pActive != null; }
    public boolean isActiveHotSpot(IHotSpot3D h) { return h != null && h == m_pActive; }

    /** Handles engaged by the current drag: 1 for a move along one axis or the vector, 2 for a plane move or a rotation. */
    public int getActiveAxisArrows()
    {
      // 0 when no BaseHotSpot3D drag is active.
      return (m_pActive instanceof BaseHotSpot3D) ? ((BaseHotSpot3D<?>)m_pActive).getEngagedAxes() : 0;
    }

    public void setAxisArrowSize(float s) { m_fAxisArrowSize = s; }
    public void setCoordinateSnap(float s) { m_fCoordinateSnap = s; }
    public float getCoordinateSnap() { return m_fCoordinateSnap; }
    /** Pick tolerance in canvas pixels: two GUI points, three on touch screens. */
    public float getSelectionRadius()
    {
      if (m_pGui == null) return 10f;
      // Two GUI points, three on Android, scaled by the GUI's point size.
      return (m_pGui.isAndroidMode() ? 3 : 2) * m_pGui.getAppropriatePointSize();
    }

    /** Arrow length in model units: a negative size is a multiple of the zoom-relative point size. */
    protected float getArrowLength()
    {
      // A positive size is used directly in model units; BaseHotSpot3D.arrowLength may cap it
      // further.
      return (m_fAxisArrowSize < 0) ? -m_fAxisArrowSize * 6f * getZoomRelativePointSize() : m_fAxisArrowSize;
    }

    protected void updateExtents(BoundingBox3D box)
    {
      for (IHotSpot3D h : m_pHotSpots) h.updateExtents(box);
      // Hot spots built but not registered also receive the box, so their arrow caps work too.
      for (BaseHotSpot3D<?> h : m_pAllHotSpots) h.updateExtents(box);
    }

    /** Every registered hot spot sees the event (it decides itself whether it is visible or enabled). */
    protected boolean dispatch(EVENT e, int button, int x, int y)
    {
      // Dispatch stops at the first hot spot that uses the event, in registration order; iterating
      // a copy lets handlers register or remove hot spots.
      for (IHotSpot3D h : new ArrayList<IHotSpot3D>(m_pHotSpots))
        if (h.handlePointerEvent(e, button, x, y)) return true;
      return false;
    }
  }

  public class HotSpotEventHandler
  {
    /**
     * The defaults ignore status changes and accept every position; subclasses override either.
     */
    public void handleStatusChanged(IHotSpot3D hotSpot, HOTSPOT_STATUS oldStatus, HOTSPOT_STATUS newStatus) { }

    /**
     * Returning false vetoes the move, and a changed newValue replaces the requested position.
     */
    public boolean handlePositionChanging(IHotSpot3D hotSpot, PVector newValue) { return true; }
  }

  /** A draggable handle of a hot spot: an arrow along a direction, a centre plane handle or a rotation ball. */
  protected static class Handle
  {
    /**
     * AXIS slides along m_pDirection, PLANE slides in the horizontal plane, TILT aims the vector
     * and TURN changes its azimuth.
     */
    static final int AXIS = 0, PLANE = 1, TILT = 2, TURN = 3;
    int m_iType, m_iColor;
    PVector m_pDirection;
    /**
     * World-axis handles snap the resulting coordinates; others snap only the distance moved along
     * the direction.
     */
    boolean m_bWorldAxis;

    Handle(int type, PVector dir, int colour, boolean worldAxis) { m_iType = type; m_pDirection = dir; m_iColor = colour; m_bWorldAxis = worldAxis; }
  }

  public abstract class BaseHotSpot3D<T extends BaseHotSpot3D<T>> implements IHotSpot3D
  {
    /**
     * The canvas position starts at -1, like an off-screen point, until the first update.
     */
    protected PVector m_pModelPosition = new PVector(), m_pPreviousPosition = new PVector(), m_pCanvasPosition = new PVector(-1, -1, -1);
    protected boolean m_bVisible = true, m_bEnabled = true, m_bShowOnlySelectedArrowOnMove = true;
    protected HOTSPOT_STATUS m_eStatus = HOTSPOT_STATUS.Normal;
    protected HotSpotEventHandler m_pHandler = null;
    /**
     * A reference to the scene box shared by the registry, or null before the first updateExtents.
     */
    protected BoundingBox3D m_pExtents = null;
    protected List<Handle> m_pHandles = new ArrayList<Handle>();
    /**
     * m_pEngaged is the handle under the current drag, m_pHover the one under a moving pointer.
     */
    protected Handle m_pEngaged = null, m_pHover = null;
    // drag state
    protected PVector m_pDragStart = new PVector(), m_pDragHit = new PVector();
    /**
     * The axis parameter at the press and the arrow length frozen for the drag, so the gizmo does
     * not resize while zooming mid-drag.
     */
    protected float m_fDragParam = 0, m_fDragLength = 0;

    /**
     * Registration here only lets draw() refresh the canvas position; events and drawing also need
     * HotSpotManager.add.
     */
    protected BaseHotSpot3D() { m_pAllHotSpots.add(this); }

    /**
     * Returns the concrete type so the setters can be chained.
     */
    protected abstract T getThis();
    /** Rebuilds the handle list for the current settings. */
    protected abstract void layoutHandles();

    public T setModelPosition(PVector p) { if (p != null) m_pModelPosition.set(p); return getThis(); }
    public T setShowOnlySelectedArrowOnMove(boolean b) { m_bShowOnlySelectedArrowOnMove = b; return getThis(); }
    public T setVisible(boolean b) { if (b != m_bVisible) { m_bVisible = b; redraw(); } return getThis(); }
    public T setEnabled(boolean b) { m_bEnabled = b; return getThis(); }
    public T setEventHandler(HotSpotEventHandler h) { m_pHandler = h; return getThis(); }

    public boolean isVisible() { return m_bVisible; }
    public boolean isEnabled() { return m_bEnabled; }
    public HOTSPOT_STATUS getStatus() { return m_eStatus; }
    public void updateExtents(BoundingBox3D e) { m_pExtents = e; }
    public PVector getModelPosition() { return m_pModelPosition; }
    public PVector getPreviousModelPosition() { return m_pPreviousPosition; }
    public PVector getCanvasPosition() { return m_pCanvasPosition; }
    public PVector calcMovementVector() { return PVector.sub(m_pModelPosition, m_pPreviousPosition); }

    public void initialise()
    {
      // The current position becomes the baseline for calcMovementVector.
      m_pPreviousPosition.set(m_pModelPosition);
      m_pEngaged = null;
      m_pHover = null;
      layoutHandles();
      setStatus(HOTSPOT_STATUS.Normal);
      updateCanvasPosition();
      redraw();
    }

    /** Asks the handler (which may rewrite p); the position takes p if the handler agrees. */
    public boolean moveTo(PVector p)
    {
      if (p == null) return false;
      // The handler works on a copy, so a veto leaves the caller's point unchanged.
      PVector value = p.copy();
      if (m_pHandler != null && !m_pHandler.handlePositionChanging(this, value)) return false;
      // The returned flag compares each coordinate with veryClose, so tiny float changes count as
      // no movement, although the position is still written.
      boolean moved = !veryClose(value.x, m_pModelPosition.x) || !veryClose(value.y, m_pModelPosition.y) || !veryClose(value.z, m_pModelPosition.z);
      m_pModelPosition.set(value);
      // The final value is written back into p, so callers see the handler's rewrite.
      p.set(value);
      redraw();
      return moved;
    }

    /**
     * The move is relative to the current position, which the handler may still rewrite.
     */
    public boolean moveBy(PVector d) { return (d != null) && moveTo(PVector.add(m_pModelPosition, d)); }

    protected void setStatus(HOTSPOT_STATUS s)
    {
      // Repeated statuses are filtered out, so the handler hears only real changes.
      if (s == m_eStatus) return;
      HOTSPOT_STATUS old = m_eStatus;
      m_eStatus = s;
      if (m_pHandler != null) m_pHandler.handleStatusChanged(this, old, s);
    }

    protected int getEngagedAxes()
    {
      if (m_pEngaged == null) return 0;
      // An axis arrow counts as one engaged axis; the plane and rotation handles count as two.
      return (m_pEngaged.m_iType == Handle.AXIS) ? 1 : 2;
    }

    /**
     * Uses the matrices from the last apply(), so it is called after the view is set each frame.
     */
    protected void updateCanvasPosition() { View.modelToCanvas(m_pModelPosition, m_pCanvasPosition); }

    protected float arrowLength()
    {
      // A fixed positive size is capped by the largest dimension of the scene box, so arrows never
      // outgrow the model.
      float len = HotSpotManager.getArrowLength();
      if (HotSpotManager.m_fAxisArrowSize > 0 && m_pExtents != null && !m_pExtents.isEmpty())
      {
        PVector mn = m_pExtents.m_pMin, mx = m_pExtents.m_pMax;
        len = Math.min(len, Math.max(mx.x - mn.x, Math.max(mx.y - mn.y, mx.z - mn.z)));
      }
      // A floor of 0.001 keeps handle positions distinct from the gizmo centre.
      return Math.max(len, 1e-3f);
    }

    /** The model point that a handle is grabbed at (the arrow runs from the position to here). */
    protected PVector handleEnd(Handle h, float len)
    {
      // The plane handle sits on the position itself.
      if (h.m_iType == Handle.PLANE) return m_pModelPosition.copy();
      // Axis arrows reach the full length, the tilt ball 1.3 times it and the turn ball 0.75.
      float f = (h.m_iType == Handle.AXIS) ? 1f : (h.m_iType == Handle.TILT ? 1.3f : 0.75f);
      return PVector.add(m_pModelPosition, PVector.mult(h.m_pDirection, len * f));
    }

    /** The handle under a canvas pixel, or null. */
    protected Handle handleAt(float x, float y)
    {
      float len = arrowLength(), radius = HotSpotManager.getSelectionRadius(), best = Float.MAX_VALUE;
      Handle found = null;
      PVector a = new PVector(), b = new PVector();
      // A position behind the camera has no handles to hit.
      if (!View.modelToCanvas(m_pModelPosition, a)) return null;
      for (Handle h : m_pHandles)
      {
        View.modelToCanvas(handleEnd(h, len), b);
        float d;
        if (h.m_iType == Handle.AXIS)
        {
          float sx = b.x - a.x, sy = b.y - a.y, len2 = sx * sx + sy * sy;
          // The pointer's projection is clamped to the outer 80% of the arrow, leaving the inner
          // fifth near the centre to the plane handle.
          float t = (len2 < 1e-6f) ? 0 : PApplet.constrain(((x - a.x) * sx + (y - a.y) * sy) / len2, 0.2f, 1);
          d = PApplet.dist(a.x + sx * t, a.y + sy * t, x, y);
        }
        else
          d = PApplet.dist(b.x, b.y, x, y) - ((h.m_iType == Handle.PLANE) ? 4 : 2);
        // Ball and box handles get a few extra pixels of reach; the nearest handle within the pick
        // radius wins.
        if (d <= radius && d < best) { best = d; found = h; }
      }
      return found;
    }

    public boolean handlePointerEvent(EVENT e, int button, int x, int y)
    {
      // Hidden or disabled hot spots pass every event on.
      if (!m_bVisible || !m_bEnabled) return false;
      switch (e)
      {
        case POINTER_MOVED:
        {
          Handle h = handleAt(x, y);
          if (h != m_pHover) { m_pHover = h; redraw(); }
          // Hovering changes the status only when no drag is in progress; the move event is never
          // consumed, so other hot spots still see it.
          if (m_pEngaged == null) setStatus(h != null ? HOTSPOT_STATUS.Hover : HOTSPOT_STATUS.Normal);
          return false;
        }
        case POINTER_PRESSED:
        {
          // Only the left button grabs a handle; other buttons fall through to navigation.
          if (button != LEFT) return false;
          Handle h = handleAt(x, y);
          if (h == null) return false;
          m_pEngaged = h;
          m_pDragStart.set(m_pModelPosition);
          m_fDragLength = arrowLength();
          // The start position and handle reference are recorded first, because beginDrag and
          // every later dragTo measure from them.
          beginDrag(h, View.createRay(x, y));
          setStatus(HOTSPOT_STATUS.Pressed);
          redraw();
          return true;
        }
        case POINTER_DRAGGED:
        {
          if (m_pEngaged == null) return false;
          // Every drag event reports Moving, but setStatus notifies only on the first one.
          setStatus(HOTSPOT_STATUS.Moving);
          dragTo(m_pEngaged, View.createRay(x, y));
          return true;
        }
        case POINTER_RELEASED:
        {
          if (m_pEngaged == null) return false;
          m_pEngaged = null;
          // The handler sees Moved and then Normal on every release that ends a drag.
          setStatus(HOTSPOT_STATUS.Moved);
          setStatus(HOTSPOT_STATUS.Normal);
          redraw();
          return true;
        }
        default:
          return false;
      }
    }

    protected void beginDrag(Handle h, HitTestRay3D ray)
    {
      // Drags are relative: the axis parameter or plane hit at the press is subtracted from later
      // ones, so grabbing off-centre does not jump the gizmo.
      if (h.m_iType == Handle.AXIS) m_fDragParam = axisParam(m_pDragStart, h.m_pDirection, ray);
      else if (h.m_iType == Handle.PLANE) { PVector p = planeHit(m_pDragStart.z, ray); if (p != null) m_pDragHit.set(p); }
    }

    /** Moves along the engaged axis or plane, snapped to the coordinate snap. */
    protected void dragTo(Handle h, HitTestRay3D ray)
    {
      // Each step recomputes from the position at the press, so snapping errors do not accumulate
      // over a drag.
      float snap = HotSpotManager.m_fCoordinateSnap;
      PVector p = m_pDragStart.copy();
      if (h.m_iType == Handle.AXIS)
      {
        float t = axisParam(m_pDragStart, h.m_pDirection, ray);
        // NaN means the ray runs parallel to the axis; that drag step is ignored.
        if (Float.isNaN(t)) return;
        float delta = t - m_fDragParam;
        if (h.m_bWorldAxis)
        {
          p.add(PVector.mult(h.m_pDirection, delta));
          // Snaps only the coordinates the direction mainly runs along, for world axes such as (1,
          // 0, 0).
          if (Math.abs(h.m_pDirection.x) > 0.5f) p.x = snapTo(p.x, snap);
          if (Math.abs(h.m_pDirection.y) > 0.5f) p.y = snapTo(p.y, snap);
          if (Math.abs(h.m_pDirection.z) > 0.5f) p.z = snapTo(p.z, snap);
        }
        else
          p.add(PVector.mult(h.m_pDirection, snapTo(delta, snap)));
      }
      else
      {
        // The plane stays at the starting z, so plane moves never change the height.
        PVector hit = planeHit(m_pDragStart.z, ray);
        if (hit == null) return;
        p.add(PVector.sub(hit, m_pDragHit));
        p.x = snapTo(p.x, snap);
        p.y = snapTo(p.y, snap);
      }
      // All moves go through moveTo, so the handler can veto or rewrite every step.
      moveTo(p);
    }

    /** Parameter along the axis line (through o, unit a) of its closest point to the ray. */
    protected float axisParam(PVector o, PVector a, HitTestRay3D ray)
    {
      // Both directions are unit vectors; r runs from the axis origin to the ray origin.
      PVector w = ray.m_pDirection, r = PVector.sub(ray.m_pOrigin, o);
      // den is 1 - cos² of the angle between the lines, which reaches 0 when they are parallel.
      float aw = a.dot(w), den = 1 - aw * aw;
      if (den < 1e-6f) return Float.NaN;
      // For example, the x axis through the origin and a ray from (5, -10, 0) along +y give aw = 0
      // and t = 5, where the ray crosses x = 5.
      return (r.dot(a) - aw * r.dot(w)) / den;
    }

    protected PVector planeHit(float z, HitTestRay3D ray)
    {
      PVector w = ray.m_pDirection;
      // A ray parallel to the horizontal plane never meets it.
      if (Math.abs(w.z) < 1e-6f) return null;
      float s = (z - ray.m_pOrigin.z) / w.z;
      // Planes behind the ray origin give null.
      if (s <= 0) return null;
      return PVector.add(ray.m_pOrigin, PVector.mult(w, s));
    }

    /** The gizmo body at the position. */
    public void drawModelPosition()
    {
      PGraphics c = getGraphicsCanvas();
      if (c == null || !m_bVisible) return;
      // lib3D's pushStyle records the depth state, so popStyle can restore the depth test turned
      // off below.
      pushStyle();
      // The gizmo is drawn without depth testing, so the model never hides it.
      disableDepthTest();
      c.noLights();
      c.fill(m_bEnabled ? DisplaySettings.m_iCursorColor : 0x88888888);
      // The sphere radius is 6% of the arrow length, so it scales with the arrows.
      drawSphere3D(m_pModelPosition, 0.06f * arrowLength());
      popStyle();
    }

    /** The draggable handles; the engaged or hovered one is highlighted. */
    public void drawArrows()
    {
      PGraphics c = getGraphicsCanvas();
      if (c == null || !m_bVisible) return;
      // During a drag the length frozen at the press is used.
      float len = (m_pEngaged != null) ? m_fDragLength : arrowLength();
      pushStyle();
      disableDepthTest();
      c.noLights();
      for (Handle h : m_pHandles)
      {
        // While dragging, by default only the engaged handle stays visible.
        if (m_pEngaged != null && m_bShowOnlySelectedArrowOnMove && h != m_pEngaged) continue;
        // The engaged handle is highlighted; a hovered one only while nothing is engaged.
        int colour = (h == m_pEngaged || (m_pEngaged == null && h == m_pHover)) ? 0xffffee00 : h.m_iColor;
        // Disabled gizmos draw every handle translucent.
        if (!m_bEnabled) colour = transparentColor(colour, 0x66);
        PVector end = handleEnd(h, len);
        if (h.m_iType == Handle.AXIS) drawArrow(c, m_pModelPosition, end, colour, len);
        else
        {
          c.fill(colour);
          c.noStroke();
          if (h.m_iType == Handle.PLANE) drawBox(c, end, len * 0.09f);
          else
          {
            c.stroke(colour);
            canvasStrokeWeight(1.5f);
            c.line(m_pModelPosition.x, m_pModelPosition.y, m_pModelPosition.z, end.x, end.y, end.z);
            c.noStroke();
            drawSphere3D(end, len * 0.07f);
          }
        }
      }
      popStyle();
    }

    protected void drawArrow(PGraphics c, PVector from, PVector to, int colour, float len)
    {
      // A zero-length arrow is not drawn.
      PVector d = PVector.sub(to, from);
      if (d.magSq() < 1e-12f) return;
      d.normalize();
      // The head is the last 22% of the length, so the shaft stops where the cone begins.
      PVector base = PVector.sub(to, PVector.mult(d, len * 0.22f));
      c.stroke(colour);
      canvasStrokeWeight(3);
      c.line(from.x, from.y, from.z, base.x, base.y, base.z);
      // cone head
      PVector p = Math.abs(d.z) < 0.9f ? new PVector(0, 0, 1) : new PVector(1, 0, 0);
      // s and t span the cone's base circle at right angles to the arrow; p is any axis not nearly
      // parallel to d.
      PVector s = d.cross(p).normalize(), t = d.cross(s).normalize();
      // The cone radius is 7% of the arrow length.
      float r = len * 0.07f;
      c.noStroke();
      c.fill(colour);
      c.beginShape(TRIANGLES);
      for (int i = 0; i < 12; i++)
      {
        float a0 = TWO_PI * i / 12, a1 = TWO_PI * (i + 1) / 12;
        PVector q0 = PVector.add(base, PVector.add(PVector.mult(s, r * (float)Math.cos(a0)), PVector.mult(t, r * (float)Math.sin(a0))));
        PVector q1 = PVector.add(base, PVector.add(PVector.mult(s, r * (float)Math.cos(a1)), PVector.mult(t, r * (float)Math.sin(a1))));
        // Twelve side triangles meet at the tip, and twelve more, wound the other way, close the
        // base.
        c.vertex(to.x, to.y, to.z); c.vertex(q0.x, q0.y, q0.z); c.vertex(q1.x, q1.y, q1.z);
        c.vertex(base.x, base.y, base.z); c.vertex(q1.x, q1.y, q1.z); c.vertex(q0.x, q0.y, q0.z);
      }
      c.endShape();
    }

    protected void drawBox(PGraphics c, PVector at, float size)
    {
      c.pushMatrix();
      c.translate(at.x, at.y, at.z);
      // A cube of the given edge length centred on the point.
      c.box(size);
      c.popMatrix();
    }
  }

  /** An XYZ move gizmo: three axis arrows and a centre handle for moves in the ground plane. */
  public class HotSpot3D extends BaseHotSpot3D<HotSpot3D>
  {
    public HotSpot3D() { layoutHandles(); }

    protected HotSpot3D getThis() { return this; }

    protected void layoutHandles()
    {
      // For left-handed users the x arrow points towards -X; the snapping tests in dragTo use the
      // absolute direction, so they still apply.
      float side = DisplaySettings.m_bLeftHanded ? -1 : 1;
      m_pHandles.clear();
      m_pHandles.add(new Handle(Handle.AXIS, new PVector(side, 0, 0), 0xffdd3333, true));
      m_pHandles.add(new Handle(Handle.AXIS, new PVector(0, 1, 0), 0xff33bb33, true));
      m_pHandles.add(new Handle(Handle.AXIS, new PVector(0, 0, 1), 0xff3377ff, true));
      m_pHandles.add(new Handle(Handle.PLANE, new PVector(), 0xffeeeeee, true));
    }
  }

  /** A polar gizmo: an arrow along a vector, plus (when editable) handles that turn it in altitude and azimuth. */
  public class HotSpotPolar3D extends BaseHotSpot3D<HotSpotPolar3D>
  {
    protected boolean m_bEditable = false;
    /**
     * The vector is kept unit length; m_pInitialVector is the reference for the relative angles.
     */
    protected PVector m_pVector = new PVector(0, 0, 1), m_pInitialVector = new PVector(0, 0, 1);

    public HotSpotPolar3D() { layoutHandles(); }

    protected HotSpotPolar3D getThis() { return this; }

    public HotSpotPolar3D setIsEditable(boolean b) { m_bEditable = b; layoutHandles(); redraw(); return this; }
    public boolean getIsEditable() { return m_bEditable; }

    public void setVector(PVector v)
    {
      // Null and zero vectors are ignored, so the vector can always be normalised.
      if (v == null || v.magSq() < 1e-12f) return;
      m_pVector.set(v);
      m_pVector.normalize();
      layoutHandles();
      redraw();
    }

    public void initialise()
    {
      // Stored before the base initialise, so the relative angles read 0 right after.
      m_pInitialVector.set(m_pVector);
      super.initialise();
    }

    /**
     * The azimuth difference is wrapped; altitude needs no wrapping because asin stays within
     * ±π/2.
     */
    public float getRelativeAzimuthAngle() { return wrapAngleAtPI(azimuthOf(m_pVector) - azimuthOf(m_pInitialVector)); }
    public float getRelativeAltitudeAngle() { return altitudeOf(m_pVector) - altitudeOf(m_pInitialVector); }
    public float getAbsoluteAzimuthAngle() { return azimuthOf(m_pVector); }
    public float getAbsoluteAltitudeAngle() { return altitudeOf(m_pVector); }

    /**
     * A vertical vector has no defined azimuth, so 0 is returned instead of atan2 noise.
     */
    protected float azimuthOf(PVector v) { return (Math.abs(v.x) < 1e-9f && Math.abs(v.y) < 1e-9f) ? 0 : (float)Math.atan2(v.y, v.x); }
    /**
     * z is clamped because rounding can push a unit vector's z slightly past ±1, which would make
     * asin return NaN.
     */
    protected float altitudeOf(PVector v) { return (float)Math.asin(PApplet.constrain(v.z, -1, 1)); }

    /** Horizontal direction at right angles to the vector (mirrored for left-handed users). */
    protected PVector sideDirection()
    {
      // 90° clockwise from the vector's azimuth for right-handed users and counter-clockwise for
      // left-handed ones.
      float az = azimuthOf(m_pVector) + (DisplaySettings.m_bLeftHanded ? HALF_PI : -HALF_PI);
      return new PVector((float)Math.cos(az), (float)Math.sin(az), 0);
    }

    protected void layoutHandles()
    {
      m_pHandles.clear();
      // The axis arrow moves the position along the vector without snapping coordinates; the
      // rotation handles exist only while editable.
      m_pHandles.add(new Handle(Handle.AXIS, m_pVector.copy(), 0xffff8800, false));
      if (m_bEditable)
      {
        m_pHandles.add(new Handle(Handle.TILT, m_pVector.copy(), 0xffff44aa, false));
        m_pHandles.add(new Handle(Handle.TURN, sideDirection(), 0xff44ccff, false));
      }
    }

    protected void dragTo(Handle h, HitTestRay3D ray)
    {
      // Rotation handles change the vector only; moveTo with the unchanged position still consults
      // the handler and requests a redraw.
      if (h.m_iType == Handle.AXIS) super.dragTo(h, ray);
      else { rotateTo(h, ray); moveTo(m_pModelPosition.copy()); }
    }

    /** TILT points the vector at the pointer on a sphere round the position; TURN changes the azimuth only. Both snap to 1 degree. */
    protected void rotateTo(Handle h, HitTestRay3D ray)
    {
      PVector o = m_pModelPosition, w = ray.m_pDirection;
      float az = azimuthOf(m_pVector), alt = altitudeOf(m_pVector), step = PApplet.radians(1);
      if (h.m_iType == Handle.TILT)
      {
        // The tilt sphere is centred on the position, with the tilt ball's radius from handleEnd
        // at the drag length.
        float r = m_fDragLength * 1.3f;
        PVector oc = PVector.sub(ray.m_pOrigin, o);
        float b = oc.dot(w), c = oc.dot(oc) - r * r, disc = b * b - c;
        // The nearer of the ray's two crossings of the sphere is used; when the ray misses, -b is
        // the ray's closest point to the centre, so the vector still points towards the pointer.
        float s = (disc >= 0) ? (-b - (float)Math.sqrt(disc)) : -b;
        PVector p = PVector.add(ray.m_pOrigin, PVector.mult(w, s)).sub(o);
        if (p.magSq() < 1e-12f) return;
        p.normalize();
        az = azimuthOf(p);
        alt = altitudeOf(p);
      }
      else
      {
        PVector p = planeHit(o.z, ray);
        if (p == null) return;
        // The angle to the pointer on the horizontal plane through the position is turned back by
        // the side offset, so the turn ball follows the pointer.
        az = (float)Math.atan2(p.y - o.y, p.x - o.x) - (DisplaySettings.m_bLeftHanded ? HALF_PI : -HALF_PI);
      }
      az = snapTo(az, step);
      // Both angles snap to whole degrees. TURN keeps the current altitude, which snaps as well.
      alt = snapTo(alt, step);
      float ca = (float)Math.cos(alt);
      m_pVector.set(ca * (float)Math.cos(az), ca * (float)Math.sin(az), (float)Math.sin(alt));
      // Directions are updated in place rather than by rebuilding the handles, so m_pEngaged stays
      // valid during the drag.
      for (Handle k : m_pHandles)
      {
        if (k.m_iType == Handle.TURN) k.m_pDirection.set(sideDirection());
        else k.m_pDirection.set(m_pVector);
      }
    }
  }
}
