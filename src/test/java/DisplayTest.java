/*
 * Turns display settings of the running sketch on and off and checks that the drawn frame changes
 * near the model point where each setting draws. All tests share one sketch started by start().
 * showCube shows and selects the cube only on its first call, so later tests reuse that view. Each
 * check takes the frame before a toggle and the frame after it, counts the pixels that differ in a
 * square around the projected point, then toggles back so the next test starts from the same
 * settings.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PVector;

/** Each page of the Display panel changes the frame where its settings draw. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DisplayTest
{
  /**
   * Set once by start() and shared by every test of the class, which run in Order sequence.
   */
  static SunPathProjections sketch;
  static SunPathProjections.ajmGui gui;

  static void start() throws Exception
  {
    if (sketch == null) {
      sketch = SketchHarness.start();
      gui = sketch.gui;
      SketchHarness.run(() -> gui.updateDisplayPanelItems());
    }
  }

  /** The cube shown close up with its south face selected. */
  static void showCube() throws Exception
  {
    start();
    // The cube stays shown between tests, so only the first call presses B, zooms in and clicks
    // the point at y = -3000 halfway up the 6000 high cube.
    if (!gui.ShadedObject.isVisible()) {
      SketchHarness.key('B', 'b', 0);
      SketchHarness.run(() -> gui.Model.View.setCameraZoomFactor(2.5f));
      // Projected after the zoom, since the canvas position depends on the camera.
      PVector face = canvas(new PVector(0, -3000, 3000));
      SketchHarness.click((int)face.x, (int)face.y);
    }
    assertTrue(gui.SelectionManager.hasSelection());
  }

  static PVector canvas(PVector model) throws Exception
  {
    return SketchHarness.run(() -> { PVector p = new PVector(); gui.Model.View.modelToCanvas(model, p); return p; });
  }

  static int[] frame() throws Exception
  {
    // loadPixels brings the pixels array up to the drawn frame; the clone keeps this frame fixed
    // while the sketch goes on drawing.
    return SketchHarness.run(() -> { sketch.loadPixels(); return sketch.pixels.clone(); });
  }

  /** Pixels that differ between two frames within r pixels of a model point. */
  static int changedNear(int[] a, int[] b, PVector model, int r) throws Exception
  {
    PVector p = canvas(model);
    int n = 0, w = sketch.width;
    // The window runs from p - r inclusive to p + r exclusive, clipped to the canvas: r = 6 gives
    // at most 12 by 12 = 144 pixels, and fewer near an edge.
    for (int y = Math.max(0, (int)p.y - r); y < Math.min(sketch.height, (int)p.y + r); y++) {
      for (int x = Math.max(0, (int)p.x - r); x < Math.min(w, (int)p.x + r); x++) {
        if (a[y * w + x] != b[y * w + x]) {
          n++;
        }
      }
    }
    return n;
  }

  /** Flips a check box through its handler, as a click does; returns the frame before. */
  static int[] toggle(libGui.GBaseWidget<?> box) throws Exception
  {
    int[] before = frame();
    SketchHarness.run(() -> { box.setCheckedWithoutNotifying(!box.isChecked()); box.invokeActionHandler(libVars.ACTION.POINTER_CLICKED); });
    // One frame lets the new state be drawn before the caller takes the after frame.
    SketchHarness.frames(1);
    return before;
  }

  @Test
  @Order(1)
  void skyTurnsFromDayToNightPastSunset() throws Exception
  {
    start();
    // The test relies on this canvas point showing only the background; tab 4 makes the slider set
    // the hour, which the three samples step through before, near and after sunset.
    int x = 620, y = 100;
    SketchHarness.run(() -> gui.tablistInteractive.setSelectedItemIndex(4, true));
    float[] times = { 16, 18.6f, 20 };
    int[] sky = new int[3];
    for (int i = 0; i < 3; i++) {
      float t = times[i];
      SketchHarness.run(() -> { gui.sliderInteractive.setValueWithoutNotifying(t); gui.sliderInteractive.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
      SketchHarness.frames(1);
      sky[i] = SketchHarness.run(() -> sketch.get(x, y));
    }
    lib3D.DefaultDisplaySettings ds = gui.Model.DisplaySettings;
    assertEquals(ds.getBackgroundColorDay(), sky[0], "day before sunset");
    assertTrue(brightness(sky[1]) < brightness(sky[0]) && brightness(sky[2]) < brightness(sky[1]), "dusk, then darker");
    assertEquals(ds.m_iBackgroundColorNight, sky[2], "night");
    // Puts the hour back to 10 so later tests draw against the day sky rather than at 20.
    SketchHarness.run(() -> { gui.sliderInteractive.setValueWithoutNotifying(10); gui.sliderInteractive.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
  }

  /**
   * Sum of the red, green and blue bytes, 0 to 765: 0xFF8000 gives 255 + 128 + 0 = 383.
   */
  static int brightness(int c) { return ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff); }

  @Test
  @Order(2)
  void displayPageShadowsAndGrid() throws Exception
  {
    showCube();
    PVector sun = gui.Model.DisplaySettings.m_pLightVector.copy();
    PVector corner = new PVector(-3000, -3000, 6000);
    // The top corner's shadow on the ground z = 0 lies along the light vector: corner minus sun
    // scaled by corner.z / sun.z, so with sun (1, 1, 2) the factor is 3000 and the shadow falls at
    // (-6000, -6000, 0).
    PVector shadow = PVector.sub(corner, PVector.mult(sun, corner.z / sun.z));
    int[] before = toggle(gui.toggleGroundShadows);
    assertTrue(changedNear(before, frame(), shadow, 6) > 20, "the shadow of the top corner goes");
    toggle(gui.toggleGroundShadows);
    before = toggle(gui.toggleGndGrid);
    assertTrue(changedNear(before, frame(), new PVector(0, 9000, -25), 30) > 20, "grid lines go");
    toggle(gui.toggleGndGrid);
  }

  @Test
  @Order(3)
  void objectPageLights() throws Exception
  {
    showCube();
    PVector eastFace = new PVector(3000, 0, 3000);
    int[] before = toggle(gui.toggleLights);
    // The window is 20 by 20 = 400 pixels, so more than half must change shade.
    assertTrue(changedNear(before, frame(), eastFace, 10) > 200, "the lit face changes shade");
    toggle(gui.toggleLights);
    before = toggle(gui.toggleSilhouette);
    assertTrue(changedNear(before, frame(), new PVector(3000, 3000, 6000), 6) > 5, "the silhouette corner");
    toggle(gui.toggleSilhouette);
  }

  @Test
  @Order(4)
  void sketchPageDraftingLines() throws Exception
  {
    showCube();
    // 150 above the top corner and so off the cube, where only a line running past the edge can
    // change pixels.
    PVector beyondTop = new PVector(3000, -3000, 6000 + 150);
    int[] before = toggle(gui.toggleDrafting);
    assertTrue(changedNear(before, frame(), beyondTop, 4) > 2, "the line past the corner");
    toggle(gui.toggleDrafting);
  }

  @Test
  @Order(5)
  void dimsPageImperial() throws Exception
  {
    showCube();
    int[] before = toggle(gui.toggleDimImperial);
    assertTrue(changedNear(before, frame(), new PVector(-3000, -3000, 0), 80) > 100, "the dimension text");
    toggle(gui.toggleDimImperial);
    // failure holds any exception that reached the default uncaught handler during the class,
    // including one on the animation thread.
    assertNull(SketchHarness.failure);
  }
}
