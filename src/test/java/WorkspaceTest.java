/*
 * Drives the real sketch through SketchHarness with simulated keys, clicks and frames, and checks
 * the help overlay, guided tours, help-sequence listeners, the About and notification dialogs, the
 * slider calculator, the error indicator, delayed events and window resizing. One sketch instance
 * is shared by every test, so @Order fixes their sequence and each test tidies what it opened, for
 * example with a closing Esc. Code that reads pixels or changes widgets goes through
 * SketchHarness.run. After each test, nothingThrown checks that the harness recorded no failure.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** The workspace services: help overview and tours, dialogs, calculator, error indicator, delayed events, resize. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkspaceTest
{
  static SunPathProjections sketch;
  static SunPathProjections.ajmGui gui;
  /**
   * Last URL passed to the overridden link; volatile so a write made on another thread is visible
   * to the asserting test thread.
   */
  static volatile String linked = null;

  /** The real sketch, with link() recorded instead of opening a browser. */
  @BeforeAll
  static void start() throws Exception
  {
    // An anonymous subclass replaces link so About's link label can be checked through linked
    // instead of opening a browser.
    sketch = SketchHarness.start(new SunPathProjections()
    {
      @Override
      public void link(String url) { linked = url; }
    });
    gui = sketch.gui;
  }

  /**
   * Runs after every test, so an exception caught by the harness fails the test that caused it
   * rather than a later one.
   */
  @AfterEach
  void nothingThrown()
  {
    assertNull(SketchHarness.failure);
  }

  static void help(String caption) throws Exception
  {
    // Opens the Help menu from its button and picks the item with this caption.
    SketchHarness.choose(gui.buttonHelp, gui.menuHelp, caption);
  }

  /**
   * Read fresh on every call rather than cached, because the active workspace is a field of gui.
   */
  static libGui.GWorkspace ws() { return gui.ActiveWorkspace; }

  /** Advances the running tour by a click, checking the step shown first. */
  static void advance(int expectedIndex) throws Exception
  {
    // Checking the index before each click proves that every earlier click advanced exactly one
    // step.
    assertEquals(expectedIndex, ws().m_pHelpSequence.m_iIndex, "the step shown");
    SketchHarness.click(sketch.width / 2, sketch.height / 2, 1);
  }

  @Test
  @Order(1)
  void overviewShowsEveryCaptionUntilAClick() throws Exception
  {
    // Key code 112 is sent as a CODED key; the assertion expects it to act as F1.
    SketchHarness.key(112, (char)PApplet.CODED, 0);
    assertTrue(gui.menuHelp.isVisible(), "F1 opens the Help menu");
    // Item 0 of the Help menu turns on the caption overview.
    SketchHarness.click(gui.menuHelp.getItemExtents(0));
    assertTrue(ws().m_bShowHelpInfo);
    // Collects every widget under the workspace and counts the showing ones that have help info.
    // At each target position it reads the pixel and compares only RGB, since the mask 0xffffff
    // drops alpha, against the tooltip text colour.
    int[] found = SketchHarness.run(() -> {
      List<libGui.GBaseWidget<?>> all = new ArrayList<>();
      ws().collectWidgets(ws(), all);
      int n = 0, dots = 0;
      for (libGui.GBaseWidget<?> w : all)
        if (w.m_pHelpInfo != null && w.isShowing())
        {
          n++;
          libGui.GPoint p = w.m_pHelpInfo.getTargetPosition();
          if ((sketch.get(p.x, p.y) & 0xffffff) == (gui.DefaultColorScheme.TextToolTip & 0xffffff))
            dots++;
        }
      return new int[] { n, dots };
    });
    // Needs at least 10 captions and allows one target pixel to miss the colour: with 12 captions,
    // 11 matches still pass.
    assertTrue(found[0] >= 10 && found[1] >= found[0] - 1, "a tracker line ends at each widget: " + found[1] + " of " + found[0]);
    // While the overview is up, a click on Options must only close the overview and must not open
    // the menu.
    SketchHarness.click(gui.buttonOptions.Extents);
    assertFalse(ws().m_bShowHelpInfo, "a click dismisses it");
    assertFalse(gui.menuOptions.isVisible(), "and goes no further");
    SketchHarness.key('O', 'o', KeyEvent.CTRL);
    assertTrue(ws().m_bShowHelpInfo, "Ctrl+O");
    SketchHarness.key(' ', ' ', 0);
    assertFalse(ws().m_bShowHelpInfo, "a key dismisses it");
  }

  @Test
  @Order(2)
  void toursShowTheirStepsRunTheirListenersAndEnd() throws Exception
  {
    // This tour has three steps (indices 0 to 2), and the sequence goes inactive after the third
    // click.
    help("What Does This App Do?");
    for (int i = 0; i < 3; i++)
      advance(i);
    assertFalse(ws().m_pHelpSequence.isActive());

    // Chosen twice so the test proves a second choice replaces the steps: the count stays at 5
    // instead of growing to 10.
    for (int run = 0; run < 2; run++)
    {
      help("How-To: Change the Date/Time");
      assertEquals(5, ws().m_pHelpSequence.m_aItems.size(), "chosen again, it runs once");
      advance(0);
      // Step 0's listener selects tab 4, the clock, and shows the slider.
      assertEquals(4, gui.tablistInteractive.getSelectedItemIndex(), "the clock tab is selected");
      assertTrue(gui.sliderInteractive.isVisible());
      advance(1);
      advance(2);
      advance(3);
      libGui.GSimpleCalculator calc = gui.getActiveSimpleCalculator();
      assertTrue(calc != null && calc.m_pTarget == gui.sliderInteractive, "the calculator is shown over the slider");
      // Samples the calculator key at index 15, 5 px inside its corner. That pixel must carry the
      // key's pressed colour, so the dim layer of the tour is not drawn over it.
      libGui.GExtents ok = calc.getKeyExtents(15);
      int pressed = calc.getValidColorScheme().BackgroundPressed;
      int px = SketchHarness.run(() -> sketch.get(ok.Left + 5, ok.Top + 5));
      // Compares the blue, green and red bytes (shifts 0, 8 and 16) with a tolerance of 8 each and
      // leaves alpha out; at shift 8, for example, the green bytes of both colours must differ by
      // at most 8.
      for (int shift = 0; shift < 24; shift += 8)
        assertEquals((pressed >> shift) & 0xff, (px >> shift) & 0xff, 8, "the step's widget is drawn above the dimming");
      advance(4);
      assertNull(gui.getActiveSimpleCalculator(), "and hidden again");
      assertFalse(ws().m_pHelpSequence.isActive());
    }

    // This tour shows the information panel as soon as it starts, selects tab 6 at step 1, shows
    // the map after step 3 and hides it again after the last step.
    help("How-To: Change the Site Location");
    assertTrue(gui.panelInformation.isVisible());
    advance(0);
    advance(1);
    assertEquals(6, gui.tablistInteractive.getSelectedItemIndex(), "the latitude tab is selected");
    advance(2);
    advance(3);
    assertTrue(gui.panelWorldMap.isVisible(), "the map panel is shown");
    advance(4);
    advance(5);
    assertFalse(gui.panelWorldMap.isVisible());

    // After the last step this tour must leave no popup and no map, and Options must respond
    // again, so nothing from the tour holds the input.
    help("How-To: Increase Location Accuracy");
    advance(0);
    advance(1);
    assertTrue(gui.panelWorldMap.isVisible());
    advance(2);
    assertTrue(gui.menuMapFactor.isVisible(), "the precision menu is open");
    advance(3);
    assertFalse(gui.menuMapFactor.isVisible());
    advance(4);
    advance(5);
    assertFalse(ws().m_pHelpSequence.isActive());
    assertFalse(gui.panelWorldMap.isVisible());
    assertNull(ws().getActivePopup());
    SketchHarness.click(gui.buttonOptions.Extents);
    assertTrue(gui.menuOptions.isVisible(), "the widgets answer again");
    // Esc closes the Options menu opened by the check above.
    SketchHarness.key(27, (char)27, 0);
  }

  @Test
  @Order(3)
  void helpSequenceShowsHidesInOrderAndEmptiesWhenDone() throws Exception
  {
    // The listener logs each show and hide call with its index and returns true.
    List<String> log = new ArrayList<>();
    libGui.GHelpEventListener l = new libGui.GHelpEventListener()
    {
      public boolean handleShow(libGui.GBaseHelpItem item, int index) { log.add("show" + index); return true; }
      public boolean handleHide(libGui.GBaseHelpItem item, int index) { log.add("hide" + index); return true; }
    };
    // Three steps at one target are queued and started in a single harness call, before any input
    // arrives.
    SketchHarness.run(() -> {
      for (int i = 0; i < 3; i++)
        ws().getHelpSequence().add(gui.new GHelpItem().setCaption("step " + i).setTargetPoint(100, 100).setEventListener(l));
      ws().getHelpSequence().start();
    });
    // A space, a click and an Enter each close one step and open the next; the third input ends
    // the sequence, giving six log entries.
    SketchHarness.key(' ', ' ', 0);
    SketchHarness.click(10, 300, 1);
    SketchHarness.key(10, '\n', 0);
    assertEquals(List.of("show0", "hide0", "show1", "hide1", "show2", "hide2"), log, "a key or click hides one step, then shows the next");
    assertFalse(ws().m_pHelpSequence.isActive());
    // A finished sequence is emptied, so the steps added next are numbered from 0 again.
    assertTrue(ws().m_pHelpSequence.m_aItems.isEmpty());
    log.clear();
    SketchHarness.run(() -> {
      ws().getHelpSequence().add(gui.new GHelpItem().setCaption("again").setEventListener(l));
      ws().getHelpSequence().add(gui.new GHelpItem().setCaption("again").setEventListener(l));
      ws().getHelpSequence().start();
    });
    // Of the two new steps only the first is shown, because Esc hides it and ends the run.
    SketchHarness.key(27, (char)27, 0);
    assertEquals(List.of("show0", "hide0"), log, "only the new steps; Esc hides the current one and ends");
    assertFalse(ws().m_pHelpSequence.isActive());
  }

  @Test
  @Order(4)
  void aboutPanelIsCentredLinksAndClosesOnAPress() throws Exception
  {
    // Ctrl+A opens About. The checks below want it centred within 2 px on both axes.
    SketchHarness.key('A', 'a', KeyEvent.CTRL);
    libGui.GBaseWidget<?> about = ws().getActiveDialog();
    assertSame(gui.panelAbout, about);
    assertEquals(sketch.width / 2, about.Extents.getCenterX(), 2);
    assertEquals(sketch.height / 2, about.Extents.getCenterY(), 2);
    assertTrue(about.getCaption().contains(libSys.getAppTitle()), "the title");
    assertSame(about, gui.imageAbout.m_pParent);
    assertTrue(about.Extents.contains(gui.imageAbout.Extents.Left, gui.imageAbout.Extents.Top), "the image");
    libGui.GBaseWidget<?> label = null;
    for (libGui.GBaseWidget<?> w : gui.panelAbout.m_aChildren)
      if (w.getCaption().startsWith(libSys.getCopyright()))
        label = w;
    assertNotNull(label, "the copyright line");
    SketchHarness.click(label.Extents);
    assertEquals("http://app-author.example/", linked, "the link label calls link");
    // A press on the image, a child of the panel, closes the dialog as a press on the panel itself
    // would.
    SketchHarness.click(gui.imageAbout.Extents);
    assertNull(ws().getActiveDialog(), "a press on the panel closes it");
  }

  static void option(String caption) throws Exception
  {
    SketchHarness.choose(gui.buttonOptions, gui.menuOptions, caption);
  }

  @Test
  @Order(5)
  void largeButtonsOptionOpensTheNotificationCentred() throws Exception
  {
    // The finally block removes the large_buttons preference even when an assertion fails.
    try
    {
      option("Use Large Buttons");
      libGui.GBaseWidget<?> note = ws().getActiveDialog();
      assertSame(gui.panelNotification, note);
      assertEquals(sketch.width / 2, note.Extents.getCenterX(), 2);
      assertEquals(sketch.height / 2, note.Extents.getCenterY(), 2);
      // A press outside the notification closes it and is consumed, so the Options menu stays
      // shut.
      SketchHarness.click(gui.buttonOptions.Extents);
      assertNull(ws().getActiveDialog(), "a press outside closes it");
      assertFalse(gui.menuOptions.isVisible(), "and goes no further");
    }
    finally
    {
      libSys.UserPrefs.getPrefs().remove("large_buttons");
    }
  }

  /**
   * Sends an ordinary click, then posts press, release and click with a click count of 2, giving
   * the pair a double click is made of.
   */
  static void doubleClick(int x, int y) throws Exception
  {
    SketchHarness.click(x, y, 1);
    for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK })
      SketchHarness.post(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 2));
  }

  @Test
  @Order(6)
  void doubleClickOnTheSliderOpensTheCalculator() throws Exception
  {
    // Selecting tab 4 sets the slider to control the time; the double click lands on the slider's
    // thumb.
    SketchHarness.click(gui.tablistInteractive.getItemExtents(4));
    libGui.GPoint thumb = gui.sliderInteractive.getPositionAtCurrentValue();
    doubleClick(thumb.x, thumb.y);
    libGui.GSimpleCalculator calc = gui.getActiveSimpleCalculator();
    assertTrue(calc != null && calc.m_pTarget == gui.sliderInteractive);
    // The digits of 14:30 are typed and Enter commits them; 14 h + 30/60 = 14.5 h, the value both
    // the sun model and the slider must then hold.
    for (char c : "14:30".toCharArray())
      SketchHarness.key(c, c, 0);
    SketchHarness.key(10, '\n', 0);
    assertNull(gui.getActiveSimpleCalculator());
    assertEquals(14.5, gui.SunPos.getLocalTime(), 1e-3, "the typed time reaches the sun position");
    assertEquals(14.5f, gui.sliderInteractive.getValue(), 1e-3);
    // Two more openings check that Esc and a click outside both close the calculator without
    // committing, so the time stays 14.5.
    doubleClick(thumb.x, thumb.y);
    assertNotNull(gui.getActiveSimpleCalculator());
    SketchHarness.key(27, (char)27, 0);
    assertNull(gui.getActiveSimpleCalculator(), "Esc closes it");
    doubleClick(thumb.x, thumb.y);
    assertNotNull(gui.getActiveSimpleCalculator());
    SketchHarness.click(sketch.width / 2, sketch.height / 2, 1);
    assertNull(gui.getActiveSimpleCalculator(), "a click outside closes it");
    assertEquals(14.5, gui.SunPos.getLocalTime(), 1e-3);
  }

  @Test
  @Order(7)
  void refusedTimeZoneShowsTheErrorAtTheEditor() throws Exception
  {
    // 'L' shows the map panel with the time-zone editor; the 'L' at the end of the test hides it
    // again.
    SketchHarness.key('L', 'l', 0);
    assertTrue(gui.panelWorldMap.isVisible() && gui.editTZ.isShowing());
    double tz = gui.SunPos.getTimeZone();
    // The value is set without notifying and VALUE_CHANGED is then fired by hand, so the zone of
    // -12 reaches the listener that refuses it. Two frames let the indicator draw.
    SketchHarness.run(() -> {
      gui.editTZ.setValueWithoutNotifying(-12);
      gui.editTZ.invokeActionHandler(libVars.ACTION.VALUE_CHANGED);
    });
    SketchHarness.frames(2);
    assertTrue(ws().getErrorIndicator().isVisible());
    assertSame(gui.editTZ, ws().getErrorIndicator().m_pWidget);
    assertTrue(ws().getErrorIndicator().m_sMessage.startsWith("Sorry"));
    libGui.GExtents e = gui.editTZ.Extents;
    int red = gui.editTZ.getValidColorScheme().ColorError;
    // Counts error-colour pixels in a band 60 rows below the editor and 40 px wider on each side;
    // more than 200 means a message box is drawn there.
    int found = SketchHarness.run(() -> {
      int n = 0;
      for (int y = e.Bottom; y < e.Bottom + 60; y++)
        for (int x = e.Left - 40; x < e.Right + 40; x++)
          n += ((sketch.get(x, y) & 0xffffff) == (red & 0xffffff)) ? 1 : 0;
      return n;
    });
    assertTrue(found > 200, "the message box is drawn below the editor");
    // The refused zone changes neither the sun model nor the editor, which holds the previous
    // zone.
    assertEquals(tz, gui.SunPos.getTimeZone(), 1e-6);
    assertEquals(tz, gui.editTZ.getValue(), 1e-6);
    SketchHarness.key(' ', ' ', 0);
    assertFalse(ws().getErrorIndicator().isVisible(), "the next input hides it");
    SketchHarness.key('L', 'l', 0);
  }

  /** Wraps a widget's event listener to record what reaches it and when. */
  static List<String> record(libGui.GBaseWidget<?> w, String name)
  {
    // Each event is logged as name, event and time in ms, separated by spaces, then passed to the
    // previous listener; with no previous listener it returns false.
    List<String> log = new ArrayList<>();
    libGui.GWidgetEventListener old = w.m_pEventListener;
    w.setEventListener(new libGui.GWidgetEventListener()
    {
      public boolean handleEvent(libVars.EVENT e)
      {
        log.add(name + " " + e + " " + System.currentTimeMillis());
        return old != null && old.handleEvent(e);
      }
    });
    return log;
  }

  /** Counts frames until the log has an entry (bounded: about 3 s at 30 fps), then a few more. */
  static void waitFor(List<String> log) throws Exception
  {
    // Stops waiting at 100 frames even if nothing arrives. The extra 10 frames give a late second
    // event time to show up in the log.
    for (int i = 0; i < 100 && log.isEmpty(); i++)
      SketchHarness.frames(1);
    SketchHarness.frames(10);
  }

  @Test
  @Order(8)
  void xEditorChangesReachItsListenerOnceAfterTheLast() throws Exception
  {
    // Selects an object so the hot-spot X editor has a value to change.
    SketchHarness.run(() -> gui.SelectionManager.selectObject("FACE:001", 6));
    SketchHarness.frames(2);
    List<String> log = record(gui.editHotSpotX, "x");
    // Three changes of +50, each timed at the moment it is made.
    long[] at = new long[3];
    for (int i = 0; i < 3; i++)
    {
      at[i] = SketchHarness.run(() -> {
        gui.editHotSpotX.setValueWithoutNotifying(gui.editHotSpotX.getValue() + 50);
        gui.editHotSpotX.invokeActionHandler(libVars.ACTION.VALUE_CHANGED);
        return System.currentTimeMillis();
      });
    }
    waitFor(log);
    // a change more than 500 ms after the previous one (a slow frame) lets the pending event fire
    int expected = 1;
    for (int i = 1; i < 3; i++)
      expected += (at[i] - at[i - 1] >= 500) ? 1 : 0;
    assertEquals(expected, log.size(), "one event for a quick run of changes: " + log);
    assertTrue(log.get(0).startsWith("x POINTER_CLICKED"));
    // Field 2 of the entry is its timestamp, which must be at least 500 ms after the third change.
    assertTrue(Long.parseLong(log.get(log.size() - 1).split(" ")[2]) - at[2] >= 500, "500 ms after the last change");
    SketchHarness.key(27, (char)27, 0);
  }

  @Test
  @Order(9)
  void delayedEventReplacesOnlyTheSameEventOfTheSameWidget() throws Exception
  {
    // Two new labels, wrapped by record, so their events can be told apart.
    libGui.GLabel a = gui.new GLabel("a"), b = gui.new GLabel("b");
    List<String> la = record(a, "a"), lb = record(b, "b");
    SketchHarness.run(() -> {
      // The two identical clicks for a are merged into one. a's press is a different event and b
      // is a different widget, so both remain.
      ws().addOrReplaceDelayedEvent(a, libVars.EVENT.POINTER_CLICKED, 300);
      ws().addOrReplaceDelayedEvent(a, libVars.EVENT.POINTER_CLICKED, 300);
      ws().addOrReplaceDelayedEvent(a, libVars.EVENT.POINTER_PRESSED, 300);
      ws().addOrReplaceDelayedEvent(b, libVars.EVENT.POINTER_CLICKED, 300);
    });
    waitFor(lb);
    List<String> all = new ArrayList<>(la);
    all.addAll(lb);
    // Strips the trailing timestamp so only the name and the event are compared.
    all.replaceAll(s -> s.substring(0, s.lastIndexOf(' ')));
    assertEquals(List.of("a POINTER_CLICKED", "a POINTER_PRESSED", "b POINTER_CLICKED"), all);
  }

  @Test
  @Order(10)
  void resizeLaysTheWidgetsOutForTheNewSize() throws Exception
  {
    // The old size is kept so the finally block can restore it whatever fails.
    int w0 = sketch.width, h0 = sketch.height;
    try
    {
      sketch.getSurface().setSize(800, 360);
      // Waits up to 100 frames for the new height to appear, then 3 more frames for the layout to
      // follow.
      for (int i = 0; i < 100 && sketch.height != 360; i++)
        SketchHarness.frames(1);
      SketchHarness.frames(3);
      assertEquals(360, ws().Extents.Bottom);
      assertTrue(gui.tablistInteractive.m_bScrollable, "the tab list scrolls on a short window");
      assertTrue(gui.tablistInteractive.Extents.Bottom <= 360 && gui.tablistInteractive.Extents.Right <= 800);
      assertTrue(gui.sliderInteractive.Extents.Right <= gui.tablistInteractive.Extents.Left);
      assertTrue(gui.sliderInteractive.Extents.Bottom < 360);
      // The Help button's right edge must lie within the last 20 px, between 780 and 800.
      assertTrue(gui.buttonHelp.Extents.Right <= 800 && gui.buttonHelp.Extents.Right > 780, "the top-right buttons follow the edge");
      assertTrue(gui.buttonComponents.Extents.Bottom <= 360 && gui.buttonComponents.Extents.Bottom > 340);
      assertTrue(gui.panelWorldMap.Extents.Bottom < gui.buttonMap.Extents.Top);
      assertTrue(gui.panelLineStyle.Extents.Bottom < gui.buttonLineStyle.Extents.Top);
      assertTrue(gui.sliderAnimation.Extents.Right <= gui.buttonViewSelector.Extents.Left
        || gui.sliderAnimation.Extents.Top > gui.buttonPlay.Extents.Bottom, "the animation slider fits");
    }
    finally
    {
      sketch.getSurface().setSize(w0, h0);
      for (int i = 0; i < 100 && sketch.height != h0; i++)
        SketchHarness.frames(1);
      SketchHarness.frames(3);
    }
    // Back at the old size, the tab list must stop scrolling and the workspace must fill the old
    // height again.
    assertFalse(gui.tablistInteractive.m_bScrollable, "back to a fitted tab list");
    assertEquals(h0, ws().Extents.Bottom);
  }
}
