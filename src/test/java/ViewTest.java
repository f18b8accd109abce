/*
 * Drives the camera of a running sketch through keys, pointer events and direct calls, then reads
 * back its view type, azimuth, altitude, angle and zoom. The four tests run in their @Order and
 * share one sketch created by start(), so each test begins from the camera state the previous one
 * left. Several tests call setView first to pin that state down. Animated changes are finished by
 * waiting 15 frames before the end state is checked.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.Event;
import processing.event.MouseEvent;

/** The camera controls, through the running sketch. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewTest
{
  /**
   * Set once by start() and reused by every test; view is the sketch's camera.
   */
  static SunPathProjections sketch;
  static lib3D.ViewCamera view;

  /**
   * Wraps through libVars.wrapAngleAtPI before converting, so the assertions can compare signed
   * degrees such as -45 and -90.
   */
  static float deg(float rad) { return PApplet.degrees(libVars.wrapAngleAtPI(rad)); }

  static void start() throws Exception
  {
    if (sketch == null) {
      sketch = SketchHarness.start();
      view = sketch.gui.Model.View;
      // saved preferences of an earlier run may differ from the defaults these tests count on
      java.lang.reflect.Field match = sketch.gui.getClass().getDeclaredField("m_bMatchViewToDiagram");
      match.setAccessible(true);
      match.setBoolean(sketch.gui, true);
      // Each animated change below is given 15 frames, and 1 / 0.075 ≈ 13.3 tween steps fit within
      // them.
      SketchHarness.run(() -> view.setTweenIncrement(0.075f));
    }
  }

  /**
   * Posts the press, release and click of the left button with Ctrl held, at the widget's centre
   * and with one timestamp; the view buttons take Ctrl as a jump with no tween.
   */
  static void ctrlClick(libGui.GBaseWidget<?> w) throws Exception
  {
    int x = w.Extents.getCenterX(), y = w.Extents.getCenterY();
    long now = System.currentTimeMillis();
    SketchHarness.post(new MouseEvent(null, now, MouseEvent.PRESS, Event.CTRL, x, y, PApplet.LEFT, 1));
    SketchHarness.post(new MouseEvent(null, now, MouseEvent.RELEASE, Event.CTRL, x, y, PApplet.LEFT, 1));
    SketchHarness.post(new MouseEvent(null, now, MouseEvent.CLICK, Event.CTRL, x, y, PApplet.LEFT, 1));
  }

  @Test
  @Order(1)
  void startsInPerspectiveFillingTheWindow() throws Exception
  {
    start();
    assertEquals(libVars.VIEW.Persp, view.getCameraViewType());
    assertEquals(-45, deg(view.getCameraAzimuth()), 0.01);
    assertEquals(45, deg(view.getCameraAltitude()), 0.01);
    // Projects 16 points of the chart's horizontal circle of radius r to the canvas, plus the
    // point r above its centre on the last pass (i == 16), keeping min x, min y, max x and max y.
    // The bounds start at ±Float.MAX_VALUE so the first point sets them.
    float[] rect = SketchHarness.run(() -> {
      PVector c = sketch.gui.SunPath.getCenter(), p = new PVector();
      float r = sketch.gui.SunPath.getRadius();
      float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
      for (int i = 0; i <= 16; i++) {
        float a = i * PApplet.TWO_PI / 16;
        view.modelToCanvas((i == 16) ? new PVector(c.x, c.y, c.z + r) : new PVector(c.x + r * PApplet.cos(a), c.y + r * PApplet.sin(a), c.z), p);
        b[0] = Math.min(b[0], p.x); b[1] = Math.min(b[1], p.y); b[2] = Math.max(b[2], p.x); b[3] = Math.max(b[3], p.y);
      }
      return b;
    });
    int w = sketch.width, h = sketch.height;
    assertTrue(rect[0] > 0 && rect[1] > 0 && rect[2] < w && rect[3] < h, "the chart lies inside the window");
    assertTrue(rect[3] - rect[1] > 0.55f * h, "the chart fills the window's height: " + rect[1] + ".." + rect[3]);
    assertEquals(w / 2, (rect[0] + rect[2]) / 2, 0.05 * w, "the chart is centred");
  }

  @Test
  @Order(2)
  void viewPanelAnimatesJumpsRefitsAndResets() throws Exception
  {
    start();
    SketchHarness.key('4', '4', 0);
    // Checked straight after the key with no frames waited, so the altitude is caught mid-tween
    // between 45 and 90.
    assertTrue(view.isAnimating() && view.isPlanView(), "4 starts the tween to plan");
    float alt = deg(view.getCameraAltitude());
    assertTrue(alt > 45 && alt < 90, "half way up: " + alt);
    SketchHarness.frames(15);
    assertFalse(view.isAnimating());
    assertEquals(90, deg(view.getCameraAltitude()), 0.01);
    assertEquals(-90, deg(view.getCameraAzimuth()), 0.01, "north is up");

    SketchHarness.key('6', '6', 0);
    SketchHarness.frames(15);
    assertEquals(libVars.VIEW.Front, view.getCameraViewType());
    assertEquals(0, deg(view.getCameraAltitude()), 0.01);

    // Opens the view panel so the Right button can be clicked.
    SketchHarness.click(sketch.gui.buttonViewSelector.Extents.getCenterX(), sketch.gui.buttonViewSelector.Extents.getCenterY());
    ctrlClick(sketch.gui.buttonViewRight);
    assertFalse(view.isAnimating(), "Ctrl jumps");
    assertEquals(libVars.VIEW.Right, view.getCameraViewType());
    assertEquals(0, deg(view.getCameraAzimuth()), 0.01);

    // Zoom is moved off its fitted value first, so the refit back to 1.2 shows.
    SketchHarness.run(() -> view.setCameraZoomFactor(3));
    SketchHarness.key('F', 'F', Event.CTRL);
    SketchHarness.frames(15);
    assertEquals(1.2f, view.getCameraZoomFactor(), 0.001, "Ctrl+F refits");
    assertEquals(libVars.VIEW.Right, view.getCameraViewType());

    // A camera angle of 100 degrees gives the reset something to restore; it returns to 60.
    SketchHarness.run(() -> view.setCameraAngle(PApplet.radians(100)));
    SketchHarness.click(sketch.gui.buttonViewReset.Extents.getCenterX(), sketch.gui.buttonViewReset.Extents.getCenterY());
    assertEquals(libVars.VIEW.Persp, view.getCameraViewType());
    assertEquals(-45, deg(view.getCameraAzimuth()), 0.01);
    assertEquals(60, PApplet.degrees(view.getCameraAngle()), 0.01);

    // the View panel's extents do not reach its lower rows yet (libGui), so call the button's handler
    SketchHarness.run(() -> sketch.gui.buttonAutoRotate.invokeActionHandler(libVars.ACTION.POINTER_CLICKED));
    // Three frames must turn the azimuth at least half a degree past its -45 start.
    SketchHarness.frames(3);
    assertTrue(view.getAutoRotate() && deg(view.getCameraAzimuth()) > -44.5, "Auto-Rotate turns the view");
    SketchHarness.key(27, (char)27, 0);
    SketchHarness.key(27, (char)27, 0);
    assertFalse(view.getAutoRotate(), "until Esc (the first closes the panel)");
  }

  @Test
  @Order(3)
  void polarDiagramMatchesPlanViewAndBack() throws Exception
  {
    start();
    // Selecting tab 0 sets diagram type 0, so A steps to exactly 1, the polar diagram.
    SketchHarness.run(() -> sketch.gui.tablistDiagram.setSelectedItemIndex(0, true));
    SketchHarness.run(() -> view.setView(libVars.VIEW.Persp, PApplet.radians(-30), PApplet.radians(40), 1.2f));
    SketchHarness.key('A', 'a', 0);
    assertEquals(1, sketch.gui.SunPath.getDiagramType());
    assertTrue(view.isAnimating() && view.isPlanView());
    SketchHarness.frames(15);
    assertEquals(90, deg(view.getCameraAltitude()), 0.01);
    // The plan view that matches the polar diagram uses zoom 1.1, not the 1.2 set above.
    assertEquals(1.1f, view.getCameraZoomFactor(), 0.001);
    SketchHarness.key('Q', 'q', 0);
    assertEquals(0, sketch.gui.SunPath.getDiagramType());
    SketchHarness.frames(15);
    assertEquals(libVars.VIEW.Persp, view.getCameraViewType());
    assertEquals(-30, deg(view.getCameraAzimuth()), 0.01, "back to the angles it left");
    assertEquals(40, deg(view.getCameraAltitude()), 0.01);
  }

  @Test
  @Order(4)
  void dragOrbitsAndWheelZooms() throws Exception
  {
    start();
    // Resets to the default angles so the drag starts from azimuth -45 and altitude 45.
    SketchHarness.run(() -> view.setView(libVars.VIEW.Persp, PApplet.radians(-45), PApplet.radians(45), 1.2f));
    SketchHarness.mouse(MouseEvent.MOVE, 150, 650, 0, 0);
    // The two drags move the pointer 100 pixels right and 20 down in total before the release.
    SketchHarness.mouse(MouseEvent.PRESS, 150, 650, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, 200, 660, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, 250, 670, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.RELEASE, 250, 670, PApplet.LEFT, 1);
    assertTrue(deg(view.getCameraAzimuth()) < -60, "dragging right turns the camera left");
    assertTrue(deg(view.getCameraAltitude()) > 50, "dragging down raises the camera");
    // A wheel count of -2 at the same point must take the zoom from 1.2 to above 1.3.
    SketchHarness.mouse(MouseEvent.WHEEL, 150, 650, 0, -2);
    assertTrue(view.getCameraZoomFactor() > 1.3f, "the wheel zooms in");
    assertNull(SketchHarness.failure);
  }
}
