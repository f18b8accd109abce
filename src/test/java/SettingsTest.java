/*
 * Checks four things about the settings the program stores: a saved set comes back after a
 * restart, a factory reset clears it now and at the next start, the large-buttons option applies
 * only after a restart, and UserPrefs writes and reads each value type. restart() starts a new
 * SunPathProjections through SketchHarness, which stops and hides the old one, and then replaces
 * gui. Values read before a restart therefore belong to the old program and are compared with the
 * new one. The tests run in Order sequence, and whatever one test stores is what the next start
 * reads.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.event.KeyEvent;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest
{
  static SunPathProjections.ajmGui gui;

  @BeforeAll
  static void start() throws Exception
  {
    // The first start in the JVM also removes the stored settings node, so the class begins from
    // factory defaults.
    gui = SketchHarness.start().gui;
  }

  /** Quits the running sketch and starts the program again. */
  static void restart() throws Exception
  {
    gui = SketchHarness.start(new SunPathProjections()).gui;
  }

  static void key(char c, int modifiers) throws Exception
  {
    SketchHarness.key(Character.toUpperCase(c), c, modifiers);
  }

  static Object field(String name) throws Exception
  {
    // getDeclaredField finds only fields declared on gui's own class, not on a superclass;
    // setAccessible lets a private field be read.
    java.lang.reflect.Field f = gui.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(gui);
  }

  static void option(String caption) throws Exception
  {
    // Opens the Options menu and clicks the first item whose caption starts with the text.
    SketchHarness.choose(gui.buttonOptions, gui.menuOptions, caption);
  }

  @Test
  @Order(1)
  void savedSettingsAreBackAtTheNextStart() throws Exception
  {
    SketchHarness.run(() -> {
      gui.editLat.setValueWithoutNotifying(51.5f);
      gui.editLat.invokeActionHandler(libVars.ACTION.VALUE_CHANGED);
      gui.editLng.setValueWithoutNotifying(-10f);
      gui.editLng.invokeActionHandler(libVars.ACTION.VALUE_CHANGED);
    });
    // Ctrl+3 moves the day (to 355 at this northern latitude, as asserted below) and Ctrl+8 moves
    // the clock; 40 frames pass after each before the next step.
    key('3', KeyEvent.CTRL);
    SketchHarness.frames(40);
    key('8', KeyEvent.CTRL);
    SketchHarness.frames(40);
    SketchHarness.run(() -> gui.buttonSlowDown.invokeActionHandler(libVars.ACTION.POINTER_CLICKED));
    // The steps above leave m_bMatchViewToDiagram set, and after the restart it is asserted false,
    // so it is not carried over.
    assertTrue((Boolean)field("m_bMatchViewToDiagram"));
    key('m', 0);
    // Clicking the tab's centre selects tab 5, which must come back after the restart with the day
    // on the slider.
    libGui.GExtents tab = gui.tablistInteractive.getItemExtents(5);
    SketchHarness.click(tab.getCenterX(), tab.getCenterY());
    option("Configure for Left-Handed");
    // i hides the information panel, as asserted below.
    key('i', 0);
    SketchHarness.run(() -> {
      // The grid is flipped from whatever it was, so the check after the restart compares with the
      // value read here rather than a fixed one.
      gui.toggleGndGrid.setChecked(!gui.toggleGndGrid.isChecked());
      gui.toggleGndGrid.invokeActionHandler(libVars.ACTION.POINTER_CLICKED);
      gui.toggleDimImperial.setChecked(true);
      gui.toggleDimImperial.invokeActionHandler(libVars.ACTION.POINTER_CLICKED);
    });
    libSolar sun = gui.SunPos;
    // Read before saving; these are what the new program must show.
    double lat = sun.getLatitudeInDegrees(), lng = sun.getLongitudeInDegrees(), tz = sun.getTimeZone(), time = sun.getLocalTime();
    int day = sun.getDayOfTheYear();
    float tween = gui.Model.View.getTweenIncrement();
    boolean grid = gui.Model.DisplaySettings.getGroundGrid();
    assertEquals(355, day);
    assertEquals(-1.0, tz);
    assertTrue(gui.Model.DisplaySettings.getLeftHanded() && !gui.panelInformation.isVisible());
    option("Save Current Settings");

    restart();
    sun = gui.SunPos;
    assertEquals(lat, sun.getLatitudeInDegrees(), 1e-9);
    assertEquals(lng, sun.getLongitudeInDegrees(), 1e-9);
    assertEquals(tz, sun.getTimeZone());
    assertEquals(day, sun.getDayOfTheYear());
    // The clock is compared to within 0.02 h, unlike the exact fields around it.
    assertEquals(time, sun.getLocalTime(), 0.02);
    assertEquals(tween, gui.Model.View.getTweenIncrement());
    assertEquals(5, gui.tablistInteractive.getSelectedItemIndex());
    assertEquals(day, gui.sliderInteractive.getValue(), 0.5, "the date slider shows the restored day");
    assertTrue(gui.Model.DisplaySettings.getLeftHanded() && !gui.panelInformation.isVisible());
    assertEquals(grid, gui.Model.DisplaySettings.getGroundGrid());
    assertTrue(gui.Model.DisplaySettings.getDimensionsAsImperial());
    assertFalse((Boolean)field("m_bMatchViewToDiagram"));
  }

  @Test
  @Order(2)
  void factorySettingsResetNowAndAtTheNextStart() throws Exception
  {
    // Moves the camera and the sun path first, so the reset has something to undo.
    SketchHarness.run(() -> { gui.Model.View.setCameraAzimuth(1.0f); gui.SunPath.setRadius(9000); });
    option("Return to Factory Settings");
    SketchHarness.frames(5);
    libSolar sun = gui.SunPos;
    assertEquals(-32.0, sun.getLatitudeInDegrees(), 1e-5);
    assertEquals(116.0, sun.getLongitudeInDegrees(), 1e-5);
    assertEquals(8.0, sun.getTimeZone(), "the zone of -1 h does not suit Perth: the nearest is taken");
    assertEquals(80, sun.getDayOfTheYear());
    assertEquals(12.0, sun.getLocalTime(), 1e-6);
    assertEquals(15000f, gui.SunPath.getRadius());
    assertEquals(0f, gui.SunPath.getCenter().mag());
    assertEquals(-Math.PI / 4, gui.Model.View.getCameraAzimuth(), 1e-6);
    // The reset leaves valid_preferences false in the stored node, so the next start ignores
    // whatever the node holds.
    assertFalse(Preferences.userRoot().node(SketchHarness.NODE).getBoolean("valid_preferences", false));

    restart();
    assertEquals(80, gui.SunPos.getDayOfTheYear());
    // After a start the clock is 10.0, while the reset itself set 12.0.
    assertEquals(10.0, gui.SunPos.getLocalTime());
    assertEquals(8.0, gui.SunPos.getTimeZone());
    assertTrue(gui.panelInformation.isVisible() && !gui.Model.DisplaySettings.getLeftHanded());
    assertFalse(gui.Model.DisplaySettings.getDimensionsAsImperial());
  }

  @Test
  @Order(3)
  void largeButtonsTakeEffectAtTheNextStart() throws Exception
  {
    int item = gui.getAppropriateItemSize(), font = gui.TextFontNormal.getLineHeight(), button = gui.buttonOptions.getHeight();
    option("Use Large Buttons");
    // The option only shows a notification, which Esc closes.
    assertSame(gui.panelNotification, gui.ActiveWorkspace.getActiveDialog());
    key((char)27, 0);
    assertEquals(item, gui.getAppropriateItemSize(), "nothing changes before the next start");

    restart();
    assertTrue(gui.getAppropriateItemSize() > item, "larger items");
    assertTrue(gui.TextFontNormal.getLineHeight() > font, "larger fonts");
    assertTrue(gui.buttonOptions.getHeight() > button, "larger buttons");
    SketchHarness.click(gui.buttonOptions.Extents);
    // The item at iMenuItemOptionsCmds + 3 is ticked after the restart, showing the stored option.
    assertTrue(gui.menuOptions.getItemChecked(gui.iMenuItemOptionsCmds + 3), "the item shows its tick");
    key((char)27, 0);

    // Choosing it again turns it off, and only the next restart brings back the normal sizes.
    option("Use Large Buttons");
    key((char)27, 0);
    restart();
    assertEquals(item, gui.getAppropriateItemSize(), "back to the normal size");
    assertEquals(button, gui.buttonOptions.getHeight());
  }

  @Test
  @Order(4)
  void storedTypesReadBackWithDefaults() throws Exception
  {
    // Points UserPrefs at a node of its own so the program's settings stay untouched; the finally
    // block restores the program's path and key name.
    libSys.UserPrefs.setPath("/sunpath_tests/");
    libSys.UserPrefs.setKeyName("types");
    try
    {
      assertTrue(libSys.UserPrefs.open() && libSys.UserPrefs.edit());
      // Clearing the node means every get below returns its default.
      libSys.UserPrefs.getPrefs().clear();
      assertTrue(libSys.UserPrefs.getBoolean("b", true));
      assertEquals(7, libSys.UserPrefs.getInt("i", 7));
      assertEquals(1.5f, libSys.UserPrefs.getFloat("f", 1.5f));
      assertEquals(-2.25, libSys.UserPrefs.getDouble("d", -2.25));

      libSys.UserPrefs.putBoolean("b", false);
      libSys.UserPrefs.putInt("i", -3);
      libSys.UserPrefs.putFloat("f", 0.1f);
      // A double that differs from 116.0 only in its last bits, so only a full double round trip
      // reads it back equal.
      libSys.UserPrefs.putDouble("d", 116.00000000000001);
      // flush writes the values to the backing store before they are read back.
      libSys.UserPrefs.getPrefs().flush();
      libSys.UserPrefs.setKeyName("types");
      assertFalse(libSys.UserPrefs.getBoolean("b", true));
      assertEquals(-3, libSys.UserPrefs.getInt("i", 7));
      assertEquals(0.1f, libSys.UserPrefs.getFloat("f", 1.5f));
      assertEquals(116.00000000000001, libSys.UserPrefs.getDouble("d", 0));
      // The node path is the set path followed by the key name.
      assertEquals(Preferences.userRoot().node("/sunpath_tests/types"), libSys.UserPrefs.getPrefs());
      assertEquals(1.5f, libSys.UserPrefs.getFloat("i-absent", 1.5f));
    }
    finally
    {
      // These join to SketchHarness.NODE, the node the program reads at start.
      libSys.UserPrefs.setPath("/performativedesign/javatools/");
      libSys.UserPrefs.setKeyName("sunpath_projections");
    }

    // A stored set not marked valid is ignored at the start: the program keeps its defaults.
    libSys.UserPrefs.putDouble("site_latitude", 10.0);
    libSys.UserPrefs.putFloat("day_of_year", 200f);
    libSys.UserPrefs.putBoolean("valid_preferences", false);
    libSys.UserPrefs.getPrefs().flush();
    // A fresh start must keep latitude -32 and day 80 rather than the stored 10 and 200.
    restart();
    assertEquals(-32.0, gui.SunPos.getLatitudeInDegrees(), 1e-9);
    assertEquals(80, gui.SunPos.getDayOfTheYear());
  }
}
