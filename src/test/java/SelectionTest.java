/*
 * Picks the top face of the shaded cube in the running sketch and moves it in several ways: by
 * dragging its arrow, by typing into the hot-spot editors, by switching hot-spot tabs, by nudging
 * with keys and by dragging a slider, and finally resets everything to factory settings. The tests
 * run in Order sequence on one shared sketch. Each starts with selectTop, which clicks the top
 * face wherever the previous test left it, so later tests read the top height or m_pLastCenter
 * before acting rather than assume 6000. Every model point is projected to the canvas on the
 * animation thread before it is clicked.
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

/** Picking and editing the shaded cube, through the running sketch. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelectionTest
{
  static SunPathProjections sketch;
  static SunPathProjections.ajmGui gui;

  static PVector canvas(float x, float y, float z) throws Exception
  {
    return SketchHarness.run(() -> { PVector p = new PVector(); gui.Model.View.modelToCanvas(new PVector(x, y, z), p); return p; });
  }

  /**
   * The cube's extents: m_pMax.z is the height of the top face, m_pMin.z its base.
   */
  static lib3D.BoundingBox3D cube() { return gui.ShadedObject.getExtents(); }

  /**
   * A copy, so the returned point stays fixed if the hot spot moves later.
   */
  static PVector hotSpot() throws Exception { return SketchHarness.run(() -> gui.Model.HotSpotManager.getActiveHotSpot().getModelPosition().copy()); }

  /** Shows the cube (Options, B) close up and clicks the centre of its top face. */
  static void selectTop() throws Exception
  {
    // Only the first call starts the sketch, shows the cube with B and zooms in to 3; later calls
    // keep that view.
    if (sketch == null) {
      sketch = SketchHarness.start();
      gui = sketch.gui;
      SketchHarness.key('B', 'b', 0);
      SketchHarness.run(() -> gui.Model.View.setCameraZoomFactor(3));
    }
    // Clicks at the current top height, so it still hits the face after a test has raised or
    // lowered it.
    PVector top = canvas(0, 0, cube().m_pMax.z);
    SketchHarness.click((int)top.x, (int)top.y);
  }

  @Test
  @Order(1)
  void clickOnAFaceSelectsItAndOpensThePanel() throws Exception
  {
    selectTop();
    // Esc drops the selection so the pixel can be sampled without the highlight.
    SketchHarness.key(27, (char)27, 0);
    PVector top = canvas(0, 0, 6000);
    // A point 15 right and 5 down from the centre of the top face at its starting height, sampled
    // before and after selection.
    int x = (int)top.x + 15, y = (int)top.y + 5;
    int before = SketchHarness.run(() -> sketch.get(x, y));
    assertFalse(gui.panelSelection.isVisible());
    selectTop();
    assertTrue(gui.SelectionManager.hasSelection());
    assertSame(gui.ShadedObject.getFacet(1), gui.SelectionManager.getSelectedElement().getFacet(), "the top face");
    assertTrue(gui.panelSelection.isVisible() && gui.tablistHotSpotType.isVisible());
    // The top's normal points straight up, an altitude of 90 degrees.
    assertEquals(90, gui.editHotSpotY.getValue(), 0.01, "the altitude of its normal");
    int after = SketchHarness.run(() -> sketch.get(x, y));
    assertTrue(((after >> 16) & 0xff) > ((before >> 16) & 0xff) + 20, "highlighted in red");
  }

  @Test
  @Order(2)
  void draggingTheArrowMovesTheFaceAndKeepsTheBoxUpright() throws Exception
  {
    selectTop();
    PVector arrow = SketchHarness.run(() -> {
      lib3D.BaseHotSpot3D<?> h = (lib3D.BaseHotSpot3D<?>)gui.Model.HotSpotManager.getActiveHotSpot();
      PVector p = new PVector();
      // 60% of the arrow's length above the hot spot lands on the arrow itself, clear of the face
      // centre.
      gui.Model.View.modelToCanvas(PVector.add(h.getModelPosition(), new PVector(0, 0, h.arrowLength() * 0.6f)), p);
      return p;
    });
    int x = (int)arrow.x, y = (int)arrow.y;
    // A move first, then a press and two drags of 20 pixels upward each.
    SketchHarness.mouse(MouseEvent.MOVE, x, y, 0, 0);
    SketchHarness.mouse(MouseEvent.PRESS, x, y, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, x, y - 20, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, x, y - 40, PApplet.LEFT, 1);
    float raised = cube().m_pMax.z;
    assertTrue(raised > 6500, "the top went up: " + raised);
    // Positions snap to 50, the coordinate snap that imperialDimensionsSnapToAnInch checks.
    assertEquals(0, raised % 50, 0.01, "snapped");
    // The Z editor shows the displacement from 6000, the height when the face was selected.
    assertEquals(raised - 6000, gui.editHotSpotZ.getValue(), 0.01, "the editor follows");
    // A 200 pixel drag down would take the top below its base; it stops 100 above the base at 0,
    // and the hot spot follows.
    SketchHarness.mouse(MouseEvent.DRAG, x, y + 200, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.RELEASE, x, y + 200, PApplet.LEFT, 1);
    assertEquals(100, cube().m_pMax.z, 0.01, "the top stays 100 above the base");
    assertEquals(0, cube().m_pMin.z, 0.01, "nothing below ground");
    assertEquals(100, hotSpot().z, 0.01);
  }

  @Test
  @Order(3)
  void editorsAndTabsMoveTheFace() throws Exception
  {
    selectTop();
    // The top starts where the previous test left it, at 100 after the drag.
    float z0 = cube().m_pMax.z;
    SketchHarness.run(() -> gui.tablistHotSpotType.setSelectedItemIndex(2, true));
    assertTrue(gui.Model.HotSpotManager.getActiveHotSpot() instanceof lib3D.HotSpot3D, "3D tab");
    // On the 3D tab the editor value is an absolute height.
    SketchHarness.run(() -> { gui.editHotSpotZ.setValueWithoutNotifying(8000); gui.editHotSpotZ.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
    assertEquals(8000, cube().m_pMax.z, 0.01, "absolute Z");
    // buttonHotSpotRel switches the editors to values relative to the position at selection; the
    // second click below switches back.
    SketchHarness.click(gui.buttonHotSpotRel.Extents.getCenterX(), gui.buttonHotSpotRel.Extents.getCenterY());
    SketchHarness.run(() -> { gui.editHotSpotZ.setValueWithoutNotifying(1000); gui.editHotSpotZ.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
    // z0 + 1000 rather than 8000 + 1000: the reference is the height when the face was selected.
    assertEquals(z0 + 1000, cube().m_pMax.z, 0.01, "relative Z, from the position at selection");
    SketchHarness.click(gui.buttonHotSpotRel.Extents.getCenterX(), gui.buttonHotSpotRel.Extents.getCenterY());

    SketchHarness.run(() -> gui.tablistHotSpotType.setSelectedItemIndex(1, true));
    assertEquals(1, gui.SelectionManager.getHotSpotTypeIndex(), "polar tab");
    assertTrue(((lib3D.HotSpotPolar3D)gui.Model.HotSpotManager.getActiveHotSpot()).getIsEditable());
    // On the polar tab the Z editor gives a distance along the face normal from m_pLastCenter; the
    // top's normal is +z, so the height becomes reference + 500.
    float reference = gui.SelectionManager.m_pLastCenter.z;
    SketchHarness.run(() -> { gui.editHotSpotZ.setValueWithoutNotifying(500); gui.editHotSpotZ.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
    assertEquals(reference + 500, cube().m_pMax.z, 0.01, "displacement along the normal");
    // Tab 0 leaves the vector hot spot for the later tests.
    SketchHarness.run(() -> gui.tablistHotSpotType.setSelectedItemIndex(0, true));
    assertEquals(0, gui.SelectionManager.getHotSpotTypeIndex(), "vector tab");
  }

  @Test
  @Order(4)
  void keysNudgeAndEscClears() throws Exception
  {
    selectTop();
    float z = cube().m_pMax.z;
    // Z nudges the face up by one snap step of 50, and Shift+Z nudges it down.
    SketchHarness.key('Z', 'z', 0);
    assertEquals(z + 50, cube().m_pMax.z, 0.01);
    SketchHarness.key('Z', 'Z', Event.SHIFT);
    assertEquals(z, cube().m_pMax.z, 0.01, "Shift reverses");
    SketchHarness.key('X', 'x', 0);
    // X would move the top sideways, which the form check undoes, so the cube's side stays at
    // -3000.
    assertEquals(-3000, cube().m_pMin.x, 0.01, "the form check snaps a sideways move of the top back");
    float azimuth = gui.Model.View.getCameraAzimuth();
    // A press and a 40 pixel drag at (900, 650), a canvas point the test treats as empty, orbits
    // the camera.
    SketchHarness.mouse(MouseEvent.PRESS, 900, 650, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, 940, 650, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.RELEASE, 940, 650, PApplet.LEFT, 1);
    assertNotEquals(azimuth, gui.Model.View.getCameraAzimuth(), "an orbit");
    assertTrue(gui.SelectionManager.hasSelection(), "orbiting on empty canvas keeps the selection");
    SketchHarness.key(27, (char)27, 0);
    assertFalse(gui.SelectionManager.hasSelection());
    assertFalse(gui.Model.HotSpotManager.hasActiveHotSpot());
    assertFalse(gui.panelSelection.isVisible());
  }

  @Test
  @Order(5)
  void imperialDimensionsSnapToAnInch() throws Exception
  {
    selectTop();
    // Imperial dimensions change the coordinate snap to 25.4, one inch in millimetres, and Z then
    // nudges by that step.
    SketchHarness.run(() -> { gui.toggleDimImperial.setCheckedWithoutNotifying(true); gui.toggleDimImperial.invokeActionHandler(libVars.ACTION.POINTER_CLICKED); });
    assertEquals(25.4f, gui.Model.HotSpotManager.getCoordinateSnap(), 0.001);
    assertEquals(25.4f, gui.editHotSpotX.m_fSmallInc, 0.001, "the editors' steps follow");
    float z = cube().m_pMax.z;
    SketchHarness.key('Z', 'z', 0);
    assertEquals(z + 25.4f, cube().m_pMax.z, 0.01);
    // Turning it off again restores the metric snap of 50 for the tests after.
    SketchHarness.run(() -> { gui.toggleDimImperial.setCheckedWithoutNotifying(false); gui.toggleDimImperial.invokeActionHandler(libVars.ACTION.POINTER_CLICKED); });
    assertEquals(50, gui.Model.HotSpotManager.getCoordinateSnap(), 0.001);
  }

  @Test
  @Order(6)
  void moveSelectionSliderMovesTheFaceAlongItsNormal() throws Exception
  {
    selectTop();
    float reference = gui.SelectionManager.m_pLastCenter.z;
    // Tab 1 makes the slider move the selection along its normal; 1500 is measured from
    // m_pLastCenter, not added to the current height.
    SketchHarness.run(() -> gui.tablistInteractive.setSelectedItemIndex(1, true));
    SketchHarness.run(() -> { gui.sliderInteractive.setValueWithoutNotifying(1500); gui.sliderInteractive.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
    assertEquals(reference + 1500, cube().m_pMax.z, 0.01);
    assertEquals(reference + 1500, gui.SelectionManager.getHotSpot().getModelPosition().z, 0.01);
  }

  @Test
  @Order(7)
  void factorySettingsRestoreTheCube() throws Exception
  {
    selectTop();
    SketchHarness.key('Z', 'z', 0);
    SketchHarness.run(() -> {
      // Finds the factory reset item by caption prefix and calls its handler directly, without
      // opening the menu; the loop goes on after a match and would call every matching item.
      for (int i = 0; i < gui.menuOptions.getItemCount(); i++) {
        libGui.GListItem item = gui.menuOptions.getItem(i);
        if (item.m_sCaption.startsWith("Return to Factory")) {
          gui.callActionHandler(item.m_pHandler, item, libVars.ACTION.POINTER_CLICKED);
        }
      }
    });
    // The reset undoes the nudge and the earlier edits: x is back to -3000, y reaches 3000 and the
    // top is at 6000.
    assertEquals(-3000, cube().m_pMin.x, 0.01);
    assertEquals(3000, cube().m_pMax.y, 0.01);
    assertEquals(6000, cube().m_pMax.z, 0.01);
    assertFalse(gui.SelectionManager.hasSelection());
    // It also drops the selection and hides the cube.
    assertFalse(gui.ShadedObject.isVisible());
    SketchHarness.key('B', 'b', 0);
    assertTrue(gui.ShadedObject.isVisible(), "one B shows the cube again");
    assertNull(SketchHarness.failure);
  }
}
