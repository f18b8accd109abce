/*
 * Exercises each control of the interface twice: once by synthetic pointer events aimed at a
 * widget's extents or a list row, and once by its keyboard shortcut. Each time it checks both the
 * model value and the widget showing it. The tests run in their @Order against the sketch that
 * SketchHarness.start() returns. Later tests rely on earlier ones putting things back, which is
 * why several end by restoring the site to -32, 116 or by toggling a setting a second time. The
 * last two tests call the formatting and slider code directly inside SketchHarness.run.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.MouseEvent;

/** Each control of the interface, used with the pointer and its shortcut. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WidgetsTest
{
  /**
   * Processing's key value for a coded key; with it, the code argument is a
   * java.awt.event.KeyEvent code. Codes 114 to 120 are F3 to F9, and 37 to 40 are the arrow keys.
   */
  static final char CODED = 0xffff;
  static SunPathProjections sketch;
  static SunPathProjections.ajmGui gui;

  static void start() throws Exception
  {
    sketch = SketchHarness.start();
    gui = sketch.gui;
  }

  static void click(libGui.GBaseWidget<?> w) throws Exception
  {
    SketchHarness.click(w.Extents);
  }

  static void clickItem(libGui.GBaseWidget<?> list, int i) throws Exception
  {
    SketchHarness.click(list.getItemExtents(i));
  }

  static void key(int code, char c) throws Exception { SketchHarness.key(code, c, 0); }

  /**
   * Moves, presses, drags through the midpoint, drags to the end and releases, so the widget sees
   * the pointer arrive first and then two drag steps.
   */
  static void drag(int x0, int y0, int x1, int y1) throws Exception
  {
    SketchHarness.mouse(MouseEvent.MOVE, x0, y0, 0, 0);
    SketchHarness.mouse(MouseEvent.PRESS, x0, y0, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, (x0 + x1) / 2, (y0 + y1) / 2, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.DRAG, x1, y1, PApplet.LEFT, 1);
    SketchHarness.mouse(MouseEvent.RELEASE, x1, y1, PApplet.LEFT, 1);
  }

  /**
   * Passes when the popup's top is at most one pixel above the button's bottom and its left edge
   * lies within two pixels of the button's.
   */
  static void assertBelow(libGui.GBaseWidget<?> popup, libGui.GBaseWidget<?> button)
  {
    assertTrue(popup.isVisible(), "the popup opens");
    assertTrue(popup.Extents.Top >= button.Extents.Bottom - 1 && Math.abs(popup.Extents.Left - button.Extents.Left) <= 2,
      "under its button");
  }

  @Test
  @Order(1)
  void diagramMenuShortcutsAndTabList() throws Exception
  {
    start();
    click(gui.buttonDiagram);
    assertBelow(gui.menuDiagram, gui.buttonDiagram);
    // Row 1 is the Polar Diagram; choosing it closes the menu and also updates the button glyph
    // and the tab list.
    clickItem(gui.menuDiagram, 1);
    assertEquals(1, gui.SunPath.getDiagramType(), "Polar Diagram");
    assertFalse(gui.menuDiagram.isVisible());
    assertSame(gui.menuDiagram.getItemImage(1), gui.buttonDiagram.getGlyph(), "the button shows the polar glyph");
    assertEquals(1, gui.tablistDiagram.getSelectedItemIndex());
    // The first F4 opens the menu; a second F4 while it is open steps the diagram from 1 to 2
    // instead of closing it.
    key(115, CODED);
    assertTrue(gui.menuDiagram.isVisible(), "F4 opens the menu");
    key(115, CODED);
    assertEquals(2, gui.SunPath.getDiagramType(), "F4 steps while it is open");
    click(gui.buttonDiagram);
    assertFalse(gui.menuDiagram.isVisible(), "a click on its button closes it");
    // From 2, A steps to 3 and then wraps to 0, so there are four diagram types; Q from 0 wraps
    // back to 3.
    key('A', 'a');
    assertEquals(3, gui.SunPath.getDiagramType());
    key('A', 'a');
    assertEquals(0, gui.SunPath.getDiagramType(), "A wraps");
    key('Q', 'q');
    assertEquals(3, gui.SunPath.getDiagramType(), "Q steps back");
    // Tab 0 puts diagram type 0 back for later tests.
    clickItem(gui.tablistDiagram, 0);
    assertEquals(0, gui.SunPath.getDiagramType());
    assertSame(gui.menuDiagram.getItemImage(0), gui.buttonDiagram.getGlyph());
  }

  @Test
  @Order(2)
  void altitudeMenuShortcutsAndTabList() throws Exception
  {
    start();
    // F5 opens the altitude menu; row 3 is Waldram.
    key(116, CODED);
    assertBelow(gui.menuAltitude, gui.buttonAltitude);
    clickItem(gui.menuAltitude, 3);
    assertEquals(3, gui.SunPath.getAltitudeProjection(), "Waldram");
    assertFalse(gui.menuAltitude.isVisible());
    assertEquals(3, gui.tablistAltitude.getSelectedItemIndex());
    // S from 3 wraps to 0 and W from 0 goes back to 3, the same four-step cycle as the diagram
    // keys.
    key('S', 's');
    assertEquals(0, gui.SunPath.getAltitudeProjection(), "S wraps");
    key('W', 'w');
    assertEquals(3, gui.SunPath.getAltitudeProjection(), "W steps back");
    clickItem(gui.tablistAltitude, 2);
    assertEquals(2, gui.SunPath.getAltitudeProjection());
    click(gui.buttonAltitude);
    key(27, (char)27);
    assertFalse(gui.menuAltitude.isVisible(), "Esc closes the menu");
  }

  @Test
  @Order(3)
  void animateMenuPlayButtonSpeedAndEsc() throws Exception
  {
    start();
    // F7 opens the animate menu; row 0 animates the time of day and shows the play button,
    // checked, and the speed slider.
    key(118, CODED);
    assertBelow(gui.menuAnimate, gui.buttonAnimate);
    clickItem(gui.menuAnimate, 0);
    assertTrue(gui.SunPath.isAnimating(0), "time of day animates");
    assertTrue(gui.buttonPlay.isVisible() && gui.sliderAnimation.isVisible() && gui.buttonPlay.isChecked());
    double t = gui.SunPos.getLocalTime();
    SketchHarness.frames(4);
    assertNotEquals(t, gui.SunPos.getLocalTime(), 1e-6);
    key(']', ']');
    assertFalse(gui.SunPath.isAnimating(), "] pauses");
    assertFalse(gui.buttonPlay.isChecked());
    key(']', ']');
    assertTrue(gui.SunPath.isAnimating(), "] resumes");
    click(gui.buttonPlay);
    assertFalse(gui.SunPath.isAnimating(), "the play button pauses");
    libGui.GExtents e = gui.sliderAnimation.Extents;
    // A click 3 pixels in from the right edge lands on the slider's + button, stepping the speed
    // to 6.
    SketchHarness.click(e.Right - 3, e.getCenterY());
    assertEquals(6, gui.sliderAnimation.getValue(), 0.001, "its + button steps the speed");
    key(118, CODED);
    // Row 5, Clear Animations, hides the play controls, so row 1 is chosen after reopening to test
    // Esc on a running day animation.
    clickItem(gui.menuAnimate, 5);
    assertFalse(gui.buttonPlay.isVisible() || gui.sliderAnimation.isVisible(), "Clear Animations hides them");
    key(118, CODED);
    clickItem(gui.menuAnimate, 1);
    assertTrue(gui.SunPath.isAnimating(1), "day of the year animates");
    key(27, (char)27);
    assertFalse(gui.SunPath.isAnimating() || gui.buttonPlay.isVisible(), "Esc cancels");
  }

  @Test
  @Order(4)
  void interactiveTabsSetTheSliderWhichDrivesTheSunPath() throws Exception
  {
    start();
    libGui.GTabList tabs = gui.tablistInteractive;
    // Each row holds a tab index, the expected slider caption, a minimum and a maximum; clicking a
    // tab sets up the one shared slider for that quantity.
    String[][] expect = { { "4", "Local\nTime", "0", "24" }, { "5", "Date", "1", "365" }, { "6", "Site\nLatitude", "-90", "90" },
      { "7", "Site\nLongitude", "-180", "180" }, { "2", "Shading\nRadius", "0", "25000" } };
    for (String[] x : expect) {
      clickItem(tabs, Integer.parseInt(x[0]));
      libGui.GBaseSlider<?> s = gui.sliderInteractive;
      assertTrue(s.isVisible());
      assertEquals(x[1], s.getCaption());
      assertEquals(Float.parseFloat(x[2]), s.m_fMin);
      assertEquals(Float.parseFloat(x[3]), s.m_fMax);
    }
    clickItem(tabs, 5);
    libGui.GTouchSlider date = gui.touchSliderInteractive;
    // Masking with 0xff gives the blue channel of the ARGB pixel. One sample sits 4 pixels above
    // the scale's bottom; the other sits at day 195, m_iScaleBottom - 195 × m_fScaleRatio. At
    // latitude -32 the bottom is summer, so it must be at least 10 less blue.
    int[] blue = SketchHarness.run(() -> { sketch.loadPixels(); int x = date.Extents.getCenterX();
      return new int[] { sketch.get(x, date.m_iScaleBottom - 4) & 0xff, sketch.get(x, date.m_iScaleBottom - (int)(195 * date.m_fScaleRatio)) & 0xff }; });
    assertTrue(blue[0] + 10 < blue[1], "the southern date scale: yellow summer at the bottom, blue winter at day 195");
    clickItem(tabs, 4);
    assertEquals((float)gui.SunPos.getLocalTime(), gui.sliderInteractive.getValue(), 0.01f, "the value is the time");
    libGui.GExtents e = gui.sliderInteractive.Extents;
    double t = gui.SunPos.getLocalTime();
    // A 40-pixel drag upward must advance the time by more than half an hour.
    drag(e.getCenterX(), e.getCenterY(), e.getCenterX(), e.getCenterY() - 40);
    assertTrue(gui.SunPos.getLocalTime() > t + 0.5, "dragging up moves the time on");
    t = gui.SunPos.getLocalTime();
    // One wheel step must stay under 0.1 h; 5 minutes is 5 / 60 ≈ 0.083 h.
    SketchHarness.mouse(MouseEvent.WHEEL, e.getCenterX(), e.getCenterY(), 0, -1);
    assertTrue(gui.SunPos.getLocalTime() > t && gui.SunPos.getLocalTime() < t + 0.1, "the wheel steps 5 minutes");
    t = gui.SunPos.getLocalTime();
    // Key 40, the down arrow, takes the same 5 minutes off.
    key(40, CODED);
    assertEquals(t - 5 / 60.0, gui.SunPos.getLocalTime(), 0.01, "so does the arrow key");
    // Tab 0 first hides the slider; each further click then toggles the list between collapsed,
    // under half height, and its full height h.
    clickItem(tabs, 0);
    assertFalse(gui.sliderInteractive.isVisible(), "the top tab hides the slider");
    int h = tabs.getHeight();
    clickItem(tabs, 0);
    assertTrue(tabs.getHeight() < h / 2, "then collapses the list");
    clickItem(tabs, 0);
    assertEquals(h, tabs.getHeight(), "and expands it");

    // Tab 6 is Site Latitude. The Options item iMenuItemOptionsCmds + 2 swaps the touch slider for
    // a spinner, after which sliderInteractive refers to the spinner.
    clickItem(tabs, 6);
    key('O', 'o');
    clickItem(gui.menuOptions, gui.iMenuItemOptionsCmds + 2);
    assertSame(gui.spinnerInteractive, gui.sliderInteractive, "Use Relative Thumb Slider");
    assertTrue(gui.spinnerInteractive.isVisible() && !gui.touchSliderInteractive.isVisible());
    assertTrue(gui.menuOptions.getItemChecked(gui.iMenuItemOptionsCmds + 2));
    e = gui.spinnerInteractive.Extents;
    // A click 5 pixels below the top hits the spinner's top button: -32 + 5 = -27 lands on the
    // 5-degree grid at -25. The up arrow then adds 1.
    SketchHarness.click(e.getCenterX(), e.Top + 5);
    assertEquals(-25, gui.SunPos.getLatitudeInDegrees(), 0.01, "its top button: +5 on the 5-degree grid");
    key(38, CODED);
    assertEquals(-24, gui.SunPos.getLatitudeInDegrees(), 0.01, "the up key: +1");
    // Toggling the item again returns to the touch slider, and the site is put back to -32, 116
    // for the map test.
    key('O', 'o');
    clickItem(gui.menuOptions, gui.iMenuItemOptionsCmds + 2);
    assertSame(gui.touchSliderInteractive, gui.sliderInteractive);
    SketchHarness.run(() -> gui.setLocation(PApplet.radians(-32), PApplet.radians(116)));
  }

  @Test
  @Order(5)
  void locationMapMovesTheSite() throws Exception
  {
    start();
    key(119, CODED);
    libGui.GPanel map = gui.panelWorldMap;
    assertTrue(map.isVisible() && map.Extents.Bottom <= gui.buttonMap.Extents.Top, "the map opens above its button");
    assertTrue(gui.buttonMap.isChecked());
    libGui.GExtents e = gui.imageWorldMap.Extents;
    // Places the marker for latitude -32, longitude 116 on the map image. x = Left + (116 + 180) /
    // 360 of the width, and y = Bottom − (−32 + 90) / 180 of the height.
    int x = e.Left + Math.round((116 + 180) / 360f * e.getWidth()), y = e.Bottom - Math.round((-32 + 90) / 180f * e.getHeight());
    // Dragging by 1/18 of the width and height moves 360 / 18 = 20 degrees east and 180 / 18 = 10
    // degrees south, giving 136 and -42.
    drag(x, y, x + e.getWidth() / 18, y + e.getHeight() / 18);
    assertEquals(136, gui.SunPos.getLongitudeInDegrees(), 0.6, "dragging the marker");
    assertEquals(-42, gui.SunPos.getLatitudeInDegrees(), 0.6);
    // The up and right arrows each step half a degree.
    key(38, CODED);
    key(39, CODED);
    assertEquals(-41.5, gui.SunPos.getLatitudeInDegrees(), 0.6, "arrow keys step");
    assertEquals(136.5, gui.SunPos.getLongitudeInDegrees(), 0.6);
    libGui.GExtents le = gui.editLat.Extents;
    // The right end of the latitude box is its + button, which steps the value and the site
    // together.
    SketchHarness.click(le.Right - 3, le.getCenterY());
    assertEquals(gui.editLat.getValue(), gui.SunPos.getLatitudeInDegrees(), 0.01, "the + button");
    // A click near the left edge starts text entry; the typed characters and Enter (10) set 12.5.
    SketchHarness.click(le.Left + 10, le.getCenterY());
    for (char c : "12.5".toCharArray()) {
      key(c, c);
    }
    key(10, (char)10);
    assertEquals(12.5, gui.SunPos.getLatitudeInDegrees(), 0.01, "a typed latitude");
    assertTrue(map.isVisible());

    // Menu row 3 sets the caption 0.001, a drag factor of 0.0005 and three decimals in the
    // latitude text; row 0 goes back to one decimal.
    click(gui.buttonMapFactor);
    clickItem(gui.menuMapFactor, 3);
    assertEquals("0.001", gui.buttonMapFactor.getCaption());
    assertEquals(0.0005f, gui.m_fMapDragFactor);
    assertEquals("12.500\u00b0", gui.editLat.getValueText());
    clickItem(gui.menuMapFactor, 0);
    assertEquals("12.5\u00b0", gui.editLat.getValueText());
    int w = gui.imageWorldMap.getWidth();
    // The size button swaps in a smaller map image and panel that still hold the factor button. A
    // second click swaps back before L closes the map.
    click(gui.buttonMapSize);
    assertTrue(gui.imageWorldMap.getWidth() < w && map.getWidth() < w, "the size button swaps the map");
    assertTrue(map.Extents.contains(gui.buttonMapFactor.Extents.Left, gui.buttonMapFactor.Extents.Top));
    click(gui.buttonMapSize);
    key('L', 'l');
    assertFalse(map.isVisible() || gui.buttonMap.isChecked());
    SketchHarness.run(() -> gui.setLocation(PApplet.radians(-32), PApplet.radians(116)));
  }

  @Test
  @Order(6)
  void lineStylePanel() throws Exception
  {
    start();
    // F9 opens the line style panel; Dotted is path style 2 and Solid Line is style 0.
    key(120, CODED);
    assertTrue(gui.panelLineStyle.isVisible());
    click(gui.radioDotted);
    assertEquals(2, gui.SunPath.getPathStyle());
    assertTrue(gui.radioDotted.isChecked() && !gui.radioSolidLine.isChecked());
    boolean different = gui.SunPath.getShowCurrentSunPathDifferent();
    click(gui.toggleSunPathDifferent);
    assertEquals(!different, gui.SunPath.getShowCurrentSunPathDifferent());
    assertEquals(!different, gui.toggleSunPathDifferent.isChecked());
    libGui.GExtents e = gui.sliderMinutesPerDot.Extents;
    float minutes = gui.sliderMinutesPerDot.getValue();
    // Dragging a quarter of the track to the right must add more than 20 minutes per dot, and the
    // path's hours per dot equals the slider value / 60.
    drag(e.getCenterX(), e.getCenterY(), e.getCenterX() + e.getWidth() / 4, e.getCenterY());
    assertTrue(gui.sliderMinutesPerDot.getValue() > minutes + 20);
    assertEquals(gui.sliderMinutesPerDot.getValue() / 60, gui.SunPath.getHoursPerDot(), 0.001);
    float days = gui.sliderDaysPerDot.getValue();
    e = gui.sliderDaysPerDot.Extents;
    SketchHarness.click(e.Right - 3, e.getCenterY());
    assertEquals(days + 1, gui.SunPath.getDaysPerDot(), 0.001, "a click right of the bar steps up");
    click(gui.radioSolidLine);
    assertEquals(0, gui.SunPath.getPathStyle());
    key(27, (char)27);
    assertFalse(gui.panelLineStyle.isVisible());
  }

  @Test
  @Order(7)
  void componentsListShowsAndHidesParts() throws Exception
  {
    start();
    key('C', 'c');
    assertTrue(gui.panelComponents.isVisible());
    // Row 4 turns off the monthly lines and row 1 the current sun position, leaving the panel
    // open; clicking both again turns them back on.
    clickItem(gui.listComponents, 4);
    assertFalse(gui.SunPath.getShowMonthlyLines());
    assertFalse(gui.listComponents.getItemChecked(4));
    assertTrue(gui.panelComponents.isVisible(), "the list stays open");
    clickItem(gui.listComponents, 1);
    assertFalse(gui.SunPath.getShowCurrentSunPos());
    clickItem(gui.listComponents, 4);
    clickItem(gui.listComponents, 1);
    assertTrue(gui.SunPath.getShowMonthlyLines() && gui.SunPath.getShowCurrentSunPos());
    key(27, (char)27);
    assertFalse(gui.panelComponents.isVisible());
  }

  @Test
  @Order(8)
  void viewPanelButtonsAndSliders() throws Exception
  {
    start();
    lib3D.ViewCamera view = gui.Model.View;
    // V opens the view panel, which must reach down to its lowest row, the slow-down button.
    key('V', 'v');
    libGui.GPanel panel = gui.panelViewSelector;
    assertTrue(panel.isVisible());
    assertTrue(panel.Extents.Bottom >= gui.buttonSlowDown.Extents.Bottom, "the panel holds all its rows");
    libGui.GExtents e = gui.sliderViewAzi.Extents;
    // A click at the middle of the azimuth track sets a value within 1.5 of 0, which the camera
    // takes on directly.
    SketchHarness.click(e.getCenterX(), e.getCenterY());
    float v = gui.sliderViewAzi.getValue();
    assertEquals(0, v, 1.5, "a press on the middle of the azimuth track");
    assertEquals(v, PApplet.degrees(view.getCameraAzimuth()), 0.01);
    // The + button adds 1 and lands on a whole degree (Math.round). The wheel with count -2 then
    // adds 2 more, reaching v + 3, and the left arrow takes 1 off, leaving v + 2.
    SketchHarness.click(e.Right - 3, e.getCenterY());
    assertEquals(Math.round(v + 1), PApplet.degrees(view.getCameraAzimuth()), 0.01, "its + button");
    SketchHarness.mouse(MouseEvent.WHEEL, e.getCenterX() + 40, e.getCenterY(), 0, -2);
    assertEquals(Math.round(v + 3), gui.sliderViewAzi.getValue(), 0.01, "the wheel");
    key(37, CODED);
    assertEquals(Math.round(v + 2), PApplet.degrees(view.getCameraAzimuth()), 0.01, "the arrow keys");
    float angle = PApplet.degrees(view.getCameraAngle()), alt = PApplet.degrees(view.getCameraAltitude());
    e = gui.sliderViewAngle.Extents;
    // The angle's - button and the altitude's + button each move 1 degree onto a whole number.
    SketchHarness.click(e.Left + 3, e.getCenterY());
    assertEquals(Math.round(angle - 1), PApplet.degrees(view.getCameraAngle()), 0.01, "the angle's - button");
    e = gui.sliderViewAlt.Extents;
    SketchHarness.click(e.Right - 3, e.getCenterY());
    assertEquals(Math.round(alt + 1), PApplet.degrees(view.getCameraAltitude()), 0.01);
    float zoom = gui.sliderViewZoom.getValue();
    e = gui.sliderViewZoom.Extents;
    SketchHarness.click(e.Right - 3, e.getCenterY());
    // The zoom slider shows the factor minus 1: from a slider value of 0.2, the + button gives
    // 0.21 and a camera factor of 1.21.
    assertEquals(1 + Math.round((zoom + 0.01f) * 100) / 100f, view.getCameraZoomFactor(), 0.0005f);

    // Each toggle is clicked twice so it is left as found; for slow-down, the test only checks
    // that the tween increment drops below 0.05.
    click(gui.buttonAutoRotate);
    assertTrue(view.getAutoRotate() && gui.buttonAutoRotate.isChecked());
    click(gui.buttonAutoRotate);
    assertFalse(view.getAutoRotate() || gui.buttonAutoRotate.isChecked());
    click(gui.buttonSlowDown);
    assertTrue(view.getTweenIncrement() < 0.05f && gui.buttonSlowDown.isChecked());
    click(gui.buttonSlowDown);
    assertFalse(gui.buttonSlowDown.isChecked());
    click(gui.buttonViewPlan);
    SketchHarness.frames(15);
    assertTrue(view.isPlanView());
    click(gui.buttonViewReset);
    assertEquals(libVars.VIEW.Persp, view.getCameraViewType());
    key('V', 'v');
    assertFalse(panel.isVisible());
  }

  @Test
  @Order(9)
  void displayPanelPagesAndControls() throws Exception
  {
    start();
    key('D', 'd');
    libGui.GTabPanel panel = gui.panelDisplay;
    assertTrue(panel.isVisible());
    assertEquals(4, panel.m_aPages.size());
    // Clicks the four page tabs from last to first, leaving page 0 selected, and checks that only
    // the chosen page shows.
    for (int i = 3; i >= 0; i--) {
      libGui.GExtents tab = panel.getTabExtents(i);
      SketchHarness.click(tab.getCenterX(), tab.getCenterY());
      assertEquals(i, panel.m_iSelectedPage);
      for (int k = 0; k < 4; k++) {
        assertEquals(k == i, panel.m_aPages.get(k).isShowing());
      }
    }
    // Toggling the ground grid also enables or disables its size slider; a grid that was on is
    // switched back on.
    boolean grid = gui.Model.DisplaySettings.getGroundGrid();
    click(gui.toggleGndGrid);
    assertEquals(!grid, gui.Model.DisplaySettings.getGroundGrid());
    assertEquals(!grid, gui.toggleGndGrid.isChecked());
    assertEquals(!grid, gui.sliderGndGrid.isEnabled(), "the grid's controls follow its check box");
    if (grid) {
      click(gui.toggleGndGrid);
    }
    libGui.GColorScheme scheme = gui.getDefaultColors();
    // Disabled directly to check that the slider is drawn in the disabled text colour and that a
    // click leaves its value unchanged.
    SketchHarness.run(() -> gui.sliderGndGridSecondLines.setEnabled(false));
    assertEquals(scheme.TextDisabled, gui.sliderGndGridSecondLines.getTextColor(), "drawn disabled");
    float lines = gui.sliderGndGridSecondLines.getValue();
    click(gui.sliderGndGridSecondLines);
    assertEquals(lines, gui.sliderGndGridSecondLines.getValue(), "and takes no input");
    SketchHarness.run(() -> gui.updateDisplayPanelItems());
    libGui.GExtents e = gui.sliderGndGrid.Extents;
    SketchHarness.click(e.Right - 3, e.getCenterY());
    // The ground grid size in the settings is the slider value times the point size.
    assertEquals(gui.sliderGndGrid.getValue() * gui.Model.DisplaySettings.getPointSize(), gui.Model.DisplaySettings.getGroundGridSize(), 0.01);
    key('D', 'd');
    assertFalse(panel.isVisible());
  }

  @Test
  @Order(10)
  void optionsItemsActAndShowTheirTicks() throws Exception
  {
    start();
    int calc = gui.iMenuItemOptionsCalc, cmds = gui.iMenuItemOptionsCmds;
    // F3 opens the options menu; item iMenuItemOptionsCalc is toggled by a click and back by M, so
    // it ends as it began.
    key(114, CODED);
    assertBelow(gui.menuOptions, gui.buttonOptions);
    boolean match = gui.menuOptions.getItemChecked(calc);
    clickItem(gui.menuOptions, calc);
    assertEquals(!match, gui.menuOptions.getItemChecked(calc), "M item");
    key('M', 'm');
    boolean north = gui.SunPath.getMatchChartToHemisphere();
    key('N', 'n');
    assertEquals(!north, gui.SunPath.getMatchChartToHemisphere());
    boolean cube = gui.ShadedObject.isVisible();
    key('B', 'b');
    assertEquals(!cube, gui.ShadedObject.isVisible());
    key('B', 'b');
    key('I', 'i');
    assertFalse(gui.panelInformation.isVisible());
    // After reopening, the ticks must match the state: calc as at the start, calc + 1 showing the
    // flipped hemisphere setting, and cmds off while the panel is hidden.
    key('O', 'o');
    assertEquals(match, gui.menuOptions.getItemChecked(calc));
    assertEquals(!north, gui.menuOptions.getItemChecked(calc + 1));
    assertFalse(gui.menuOptions.getItemChecked(cmds), "ticks follow the state");
    clickItem(gui.menuOptions, cmds);
    assertTrue(gui.panelInformation.isVisible());
    key('O', 'o');
    // Item cmds + 1 toggles left-handed display and is ticked while it is on; the second click and
    // N put both settings back.
    clickItem(gui.menuOptions, cmds + 1);
    assertTrue(gui.Model.DisplaySettings.getLeftHanded());
    key('O', 'o');
    assertTrue(gui.menuOptions.getItemChecked(cmds + 1));
    clickItem(gui.menuOptions, cmds + 1);
    assertFalse(gui.Model.DisplaySettings.getLeftHanded());
    key('N', 'n');
    // Moving the site to 10, 20 lets item iMenuItemOptionsPref + 1 show that factory settings
    // restore latitude -32.
    SketchHarness.run(() -> gui.setLocation(PApplet.radians(10), PApplet.radians(20)));
    key('O', 'o');
    clickItem(gui.menuOptions, gui.iMenuItemOptionsPref + 1);
    assertEquals(-32, gui.SunPos.getLatitudeInDegrees(), 0.01, "factory settings");
    assertFalse(gui.menuOptions.isVisible());
    assertNull(SketchHarness.failure);
  }

  @Test
  @Order(11)
  void valueFormats() throws Exception
  {
    start();
    // 6.5 h is 06:30. 23.999 h is 23 h 59.94 min, whose minutes round to 60 and carry, giving
    // 24:00, shown as 00:00.
    assertEquals("06:30", gui.formatValue(6.5f, "<?time>"));
    assertEquals("00:00", gui.formatValue(23.999f, "<?time>"), "minutes carry into the hour");
    assertEquals("Sunrise 05:01", gui.formatValue(5 + 1 / 60f, "Sunrise <?time>"));
    assertEquals("1 Jan", gui.formatValue(1, "<?date>"));
    // Day 172 is 21 Jun: January to May hold 31 + 28 + 31 + 30 + 31 = 151 days, and 172 − 151 =
    // 21.
    assertEquals("21 Jun", gui.formatValue(172, "<?date>"));
    assertEquals("31 Dec", gui.formatValue(365, "<?date>"));
    // 190 wraps to 190 − 360 = -170 and prints one decimal because the step is 0.1; a step of 1
    // prints none.
    assertEquals("-170.0\u00b0", gui.formatValue(190, "<?pi>\u00b0", 0.1f), "wrapped into \u00b1180");
    assertEquals("45\u00b0", gui.formatValue(45, "<?pi>\u00b0", 1));
    // With a step of 1/16 inch, 1000 mm is 39.37 in, or 3 ft 3.37 in, which rounds to 3 6/16 = 3
    // 3/8; -304.8 mm is exactly -1 ft.
    assertEquals("3' 3 3/8\"", gui.formatValue(1000, "<?feet>", 25.4f / 16));
    assertEquals("-1' 0\"", gui.formatValue(-304.8f, "<?feet>", 25.4f / 16));
    assertEquals("12.5%", gui.formatValue(12.5f, "%.1f%%"));
    assertEquals("7", gui.formatValue(7.2f, "%.0f"));
  }

  @Test
  @Order(12)
  void sliderRangeSnapAndWrap() throws Exception
  {
    start();
    SketchHarness.run(() -> {
      libGui.GSlider s = gui.new GSlider();
      // Starts at 170 in the range -180 to 180, with steps of 1 and 5 and a snap of 0.1, as the
      // rounding of 12.34 to 12.3 below shows.
      s.setValueRange(170, -180, 180).setValueIncrements(1, 5, true).setFormat("A: ", "%.1f", 0.1f);
      // Without wrap, 500 clamps to 180; with wrap, 190 becomes 190 − 360 = -170.
      s.setValueWithoutNotifying(500);
      assertEquals(180, s.getValue(), "clamped without wrap");
      s.setWrapAtLimits(true);
      s.setValueWithoutNotifying(190);
      assertEquals(-170, s.getValue(), 0.001, "wrapped");
      s.setValueWithoutNotifying(178.3f);
      // PlusLarge: 178.3 + 5 = 183.3 lands on the multiple 185, which wraps to -175.
      s.applyIncrement(libGui.INCREMENT_BUTTON.PlusLarge);
      assertEquals(-175, s.getValue(), 0.001, "a large step lands on its multiple and wraps");
      s.changeValue(12.34f);
      assertEquals(12.3f, s.getValue(), 0.0001, "user values round to the snap");
      // With ±Float.MAX_VALUE bounds, MinusSmall takes 0 to -1; with min = max = 0, the value
      // stays at 0.
      s.setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE);
      s.applyIncrement(libGui.INCREMENT_BUTTON.MinusSmall);
      assertEquals(-1, s.getValue(), "an unbounded range steps");
      s.setValueRange(0, 0, 0);
      assertEquals(0, s.getValue(), "an empty range holds its value");
      // The day range 1 to 365 wraps 365 + 1 to 1, and the time range 0 to 24 wraps 24.5 to 0.5,
      // shown as 00:30.
      s.setWrapAtLimits(true).setValueRange(365, 1, 365).setValueFormat("<?date>", 1);
      s.applyIncrement(libGui.INCREMENT_BUTTON.PlusSmall);
      assertEquals(1, s.getValue(), "day 365 steps on to day 1");
      s.setValueRange(23.9f, 0, 24).setValueFormat("<?time>", 1 / 60f);
      s.changeValue(24.5f);
      assertEquals(0.5f, s.getValue(), 0.01f, "a time wraps past midnight");
      assertEquals("00:30", s.getValueText());
    });
  }
}
