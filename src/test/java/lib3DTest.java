/*
 * Checks lib3D's view, picking, snapping, colour and formatting helpers on models built without a
 * running sketch. model() builds a single box and fits the view to it. apply() pushes the view
 * onto one off-screen 800 × 600 PGraphics3D made on first use, and toCanvas then maps model points
 * to pixels. Each test builds its own model, so only the canvas is shared between tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.opengl.PGraphics3D;

/** The rules under the camera, picking and display features, on a model with an off-screen canvas (no running sketch). */
class lib3DTest
{
  static final float PI = PApplet.PI;

  /** A model holding one box (-1000..1000, -1000..1000, 0..2000), viewed on an 800 × 600 canvas. */
  static lib3D model()
  {
    // A lib3D with no parent.
    lib3D m = new lib3D(null);
    lib3D.Geometry3D box = m.Scene.addChildAsGeometry3D();
    // Vertices 0–3 lie at z 0 and vertices 4–7 at z 2000. x is -1000 for 0, 1, 4 and 5, and y is
    // 1000 when i % 4 is 1 or 2. For example, i = 6 gives (1000, 1000, 2000), the corner the pick
    // test expects.
    for (int i = 0; i < 8; i++) {
      box.addVertex((i == 0 || i == 1 || i == 4 || i == 5) ? -1000 : 1000, (i % 4 == 1 || i % 4 == 2) ? 1000 : -1000, (i < 4) ? 0 : 2000);
    }
    // Facet 0 keeps the listed order of the bottom vertices; each of the other five is reversed
    // after it is added.
    box.addFacet(17, 0, 1, 2, 3);
    box.addFacet(17, 4, 5, 6, 7).reverse();
    box.addFacet(17, 1, 5, 4, 0).reverse();
    box.addFacet(17, 2, 6, 5, 1).reverse();
    box.addFacet(17, 3, 7, 6, 2).reverse();
    box.addFacet(17, 0, 4, 7, 3).reverse();
    m.initialiseModelInView(true);
    return m;
  }

  static PGraphics3D canvas = null;

  /**
   * The canvas is created once with a bare PApplet as parent and reused by every test.
   */
  static void apply(lib3D m)
  {
    if (canvas == null) {
      canvas = new PGraphics3D();
      canvas.setParent(new PApplet());
      canvas.setSize(800, 600);
    }
    m.View.apply(canvas);
  }

  static PVector toCanvas(lib3D m, float x, float y, float z)
  {
    PVector p = new PVector();
    m.View.modelToCanvas(new PVector(x, y, z), p);
    return p;
  }

  @Test
  void anglesWrapAndTheCameraAngleStepsBack()
  {
    // 3π/2 wraps to -π/2 and -3π/2 to π/2, while ±π are returned unchanged.
    assertEquals(-PI / 2, libVars.wrapAngleAtPI(3 * PI / 2), 1e-5);
    assertEquals(PI / 2, libVars.wrapAngleAtPI(-3 * PI / 2), 1e-5);
    assertEquals(-PI, libVars.wrapAngleAtPI(-PI), "-pi stays: the flat chart's left edge");
    assertEquals(PI, libVars.wrapAngleAtPI(PI), "pi stays: the flat chart's right edge");
    lib3D m = model();
    // Passing current - 90° as the increment leaves the angle at current - (current - 90°) = 90°.
    m.View.incrementCameraAngle(m.View.getCameraAngle() - PApplet.radians(90));
    assertEquals(90, PApplet.degrees(m.View.getCameraAngle()), 1e-3, "angle = current - d");
  }

  @Test
  void knownPointsAndZoomOnTheCanvas()
  {
    lib3D m = model();
    m.View.setView(libVars.VIEW.Plan, 0, 0, 1);
    apply(m);
    PVector c = toCanvas(m, 0, 0, 500), east = toCanvas(m, 1000, 0, 500), north = toCanvas(m, 0, 1000, 500);
    assertEquals(400, c.x, 0.5, "the fitted target is the centre");
    assertEquals(300, c.y, 0.5);
    assertTrue(east.x > c.x + 10 && Math.abs(east.y - c.y) < 0.5, "east is to the right");
    assertTrue(north.y < c.y - 10 && Math.abs(north.x - c.x) < 0.5, "north is up");
    float d1 = east.x - c.x;
    // With zoom 2, the offset of the east point from the centre must be 2 × d1; if d1 is 120 px,
    // the point lands at 400 + 240.
    m.View.setCameraZoomFactor(2);
    apply(m);
    assertEquals(2 * d1, toCanvas(m, 1000, 0, 500).x - 400, 0.5, "zoom 2 shows twice as large");

    m.View.setView(libVars.VIEW.Persp, -PI / 4, PI / 4, 1);
    apply(m);
    // This loop uses bit 0 for x, bit 1 for y and bit 2 for z, an order unlike model()'s vertex
    // list, but it still covers all eight corners.
    for (int i = 0; i < 8; i++) {
      PVector p = toCanvas(m, (i & 1) == 0 ? -1000 : 1000, (i & 2) == 0 ? -1000 : 1000, (i & 4) == 0 ? 0 : 2000);
      assertTrue(p.x > 0 && p.x < 800 && p.y > 0 && p.y < 600, "the fit at zoom 1 shows every corner");
    }
    // A point 100 units along m_pDir from m_pEye, which must map to negative canvas coordinates.
    PVector behind = PVector.add(m.View.m_pEye, PVector.mult(m.View.m_pDir, 100));
    PVector p = new PVector();
    m.View.modelToCanvas(behind, p);
    assertTrue(p.x < 0 && p.y < 0, "behind the camera");
  }

  @Test
  void tweenEndsOnTheTargetAndReturnsToTheStoredAngles()
  {
    lib3D m = model();
    m.View.setView(libVars.VIEW.Persp, -0.5f, 0.6f, 1.2f);
    // The tween takes 14 updates: it still runs after 13 and ends on the 14th at exactly the plan
    // angles and zoom.
    m.View.animateTo(libVars.VIEW.Plan, 0, 0, 1.1f);
    assertTrue(m.View.isPlanView() && m.View.isAnimating());
    for (int i = 0; i < 13; i++) {
      m.View.update();
    }
    assertTrue(m.View.isAnimating());
    m.View.update();
    assertFalse(m.View.isAnimating());
    assertEquals(-PI / 2, m.View.getCameraAzimuth(), 1e-6);
    assertEquals(PI / 2, m.View.getCameraAltitude(), 1e-6);
    assertEquals(1.1f, m.View.getCameraZoomFactor(), 1e-6);
    // Although animateTo is given azimuth and altitude 0, the view returns to the -0.5 and 0.6
    // stored before the plan view.
    m.View.animateTo(libVars.VIEW.Persp, 0, 0, 1.2f);
    for (int i = 0; i < 14; i++) {
      m.View.update();
    }
    assertEquals(-0.5f, m.View.getCameraAzimuth(), 1e-5);
    assertEquals(0.6f, m.View.getCameraAltitude(), 1e-5);
  }

  @Test
  void rayPicksFacetEdgeVertexOrNothing()
  {
    lib3D m = model();
    m.View.setView(libVars.VIEW.Plan, 0, 0, 1);
    apply(m);
    lib3D.Geometry3D box = m.Scene.getChildAsGeometry3D(0);
    // Three points on the top face (z 2000): inside it, on its east edge at x 1000, and at vertex
    // 6.
    PVector mid = toCanvas(m, 300, 200, 2000), edge = toCanvas(m, 1000, 200, 2000), corner = toCanvas(m, 1000, 1000, 2000);

    m.m_iPointerX = (int)mid.x;
    m.m_iPointerY = (int)mid.y;
    m.Selection.setGeometryFilters(libVars.GEOM_FILTER.Facets);
    // A ray through the top face also crosses the bottom, so two facet hits come back sorted by
    // distance, the top (facet 1) first.
    assertEquals(2, m.Selection.pickSelect(), "top and bottom");
    assertSame(box.getFacet(1), m.Selection.getHitResult(0).m_pHitFacet, "the nearer, top facet first");
    assertSame(box, m.Selection.getHitResult(0).m_pHitGeometry);
    assertTrue(m.Selection.getHitResult(0).m_fDistance < m.Selection.getHitResult(1).m_fDistance);

    m.m_iPointerX = Math.round(edge.x);
    m.m_iPointerY = Math.round(edge.y);
    m.Selection.setGeometryFilters(libVars.GEOM_FILTER.Edges);
    assertTrue(m.Selection.pickSelect() > 0);
    PVector p = new PVector();
    m.Selection.getHitResult(0).m_pHitEdge.getMidPoint(p);
    // Vertices 6 (1000, 1000, 2000) and 7 (1000, -1000, 2000) have the midpoint (1000, 0, 2000).
    assertEquals(new PVector(1000, 0, 2000), p, "the top east edge");

    m.m_iPointerX = Math.round(corner.x);
    m.m_iPointerY = Math.round(corner.y);
    m.Selection.setGeometryFilters(libVars.GEOM_FILTER.Facets, libVars.GEOM_FILTER.Edges, libVars.GEOM_FILTER.Vertices);
    m.Selection.pickSelect();
    assertSame(box.VertexList.get(6), m.Selection.getHitResult(0).m_pHitVertex, "the vertex wins over its edges and facets");

    // Pixel (5, 5) misses the box, so nothing is hit and result 0 is null.
    m.m_iPointerX = 5;
    m.m_iPointerY = 5;
    assertEquals(0, m.Selection.pickSelect());
    assertNull(m.Selection.getHitResult(0));
  }

  @Test
  void snapAndFormCheck()
  {
    // Rounds to the nearest multiple: 174.9 / 50 = 3.498 gives 150, 175.1 / 50 = 3.502 gives 200,
    // and 80 / 25.4 = 3.15 gives 3 × 25.4 = 76.2.
    assertEquals(150, libVars.snapTo(174.9f, 50), 1e-4);
    assertEquals(200, libVars.snapTo(175.1f, 50), 1e-4);
    assertEquals(76.2f, libVars.snapTo(80, 25.4f), 1e-3);

    lib3D m = model();
    lib3D.Geometry3D box = m.Scene.getChildAsGeometry3D(0);
    // CheckModelForm01 is an inner class, so it needs an instance of SunPathProjections to be
    // created.
    box.addGeometryEventListener(new SunPathProjections().new CheckModelForm01());
    // This move alone would leave the top 50 above the base; the listener's update must leave it
    // at 100 and the walls at x 1000.
    box.getFacet(1).moveBy(300, 0, -1950);
    box.update(true);
    assertEquals(100, box.getExtents().m_pMax.z, 1e-3, "the top stays 100 above the base");
    assertEquals(1000, box.getExtents().m_pMax.x, 1e-3, "the walls snap back upright");
    // The base is lowered by 500, but its z must stay at 0.
    box.getFacet(0).moveBy(0, 0, -500);
    box.update(true);
    assertEquals(0, box.getExtents().m_pMin.z, 1e-3, "nothing below ground");
  }

  @Test
  void coloursAndShadowProjection()
  {
    // Halfway between channels 0x00 and 0xff gives 0x80, and the equal alphas of 0x30 are kept. At
    // 0.4 toward black, red 0x53 = 83 becomes 83 × 0.6 = 49.8, which appears as 0x32 = 50.
    assertEquals(0x30808080, libVars.interpolateColor(0x30000000, 0x30ffffff, 0.5f), "alpha kept");
    assertEquals(0xff537abd, libVars.interpolateColor(0xff537abd, 0xff000000, 0));
    assertEquals(0xff324971, libVars.interpolateColor(0xff537abd, 0xff000000, 0.4f));
    // Only the alpha byte is replaced; the RGB bytes stay as they were.
    assertEquals(0x20123456, libVars.transparentColor(0xff123456, 0x20));

    lib3D m = new lib3D(null);
    // With the light at 45°, tan 45° = 1, so a point 1000 up casts its shadow 1000 west onto plane
    // 0.
    m.DisplaySettings.setDirectLightVector(0, PI / 4);
    PMatrix3D flatten = lib3D.shadowMatrix(m.DisplaySettings.m_pLightVector, 0);
    PVector shadow = flatten.mult(new PVector(0, 0, 1000), null);
    assertEquals(-1000, shadow.x, 0.5, "the sun in the east at 45 degrees casts to the west");
    assertEquals(0, shadow.y, 0.5);
    assertEquals(0, shadow.z, 0.5);
  }

  @Test
  void dimensionStrings()
  {
    // Lengths are in millimetres. 304.8 mm is exactly 12 inches, shown as 1' 0". 6000 / 25.4 =
    // 236.22 inches, that is 19 feet and 8.22 inches, expected as 8.25. 25.4 mm shows only 1".
    lib3D.DefaultDisplaySettings ds = new lib3D(null).DisplaySettings;
    assertEquals("6000", lib3D.formatLength(6000, ds));
    ds.setDimensionMetricFormat("%.2f");
    assertEquals("1234.57", lib3D.formatLength(1234.567f, ds));
    ds.setDimensionsAsImperial(true);
    assertEquals("1' 0\"", lib3D.formatLength(304.8f, ds));
    assertEquals("19' 8.25\"", lib3D.formatLength(6000, ds));
    assertEquals("1\"", lib3D.formatLength(25.4f, ds));
  }

  @Test
  void skyFromTheSunsAltitude()
  {
    lib3D.DefaultDisplaySettings ds = new lib3D(null).DisplaySettings;
    ds.setBackgroundColorDay(0xff537abd);
    ds.setBackgroundColorDusk(0xff426297);
    ds.setBackgroundColorNight(0xff324970);
    // Sun altitudes of 30°, -3° and -25° must give the day colour, a colour that is neither day
    // nor night, and the night colour.
    ds.setDirectLightVector(1, PApplet.radians(30));
    ds.updateSimulatedNightAndDayFromDirectLightVector();
    assertEquals(0xff537abd, ds.getBackgroundColor(), "day");
    ds.setDirectLightVector(1, PApplet.radians(-3));
    ds.updateSimulatedNightAndDayFromDirectLightVector();
    int dusk = ds.getBackgroundColor();
    assertTrue(dusk != 0xff537abd && dusk != 0xff324970, "dusk near the horizon");
    ds.setDirectLightVector(1, PApplet.radians(-25));
    ds.updateSimulatedNightAndDayFromDirectLightVector();
    assertEquals(0xff324970, ds.getBackgroundColor(), "night");
  }
}
