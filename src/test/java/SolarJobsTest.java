/*
 * Checks what the started sketch draws on its sun path chart and shows in its information panel
 * and date menu, first at the default site and then after the day, clock and latitude move.
 * Expected sun positions come from a separate libSolar given the same site as gui.SunPos. They are
 * turned into chart coordinates and then canvas points, and a point counts as drawn when any pixel
 * within r pixels passes a colour test. The tests run in Order sequence on one sketch, each
 * starting from the day and clock the previous one left.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.IntPredicate;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PVector;
import processing.event.KeyEvent;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SolarJobsTest
{
  static SunPathProjections sketch;
  static SunPathProjections.ajmGui gui;

  /**
   * 0xD02020 (208, 32, 32) passes RED, and 0xFFFF40 (255, 255, 64) passes YELLOW.
   */
  static final IntPredicate RED = c -> red(c) > 150 && green(c) < 110 && red(c) > blue(c) + 50;
  static final IntPredicate YELLOW = c -> red(c) > 230 && green(c) > 230 && blue(c) < 90;

  static int red(int c) { return (c >> 16) & 0xff; }
  static int green(int c) { return (c >> 8) & 0xff; }
  static int blue(int c) { return c & 0xff; }

  @BeforeAll
  static void start() throws Exception
  {
    // Removes stored settings before the start, so the program opens with its defaults.
    Preferences.userRoot().node("/performativedesign/javatools/sunpath_projections").removeNode();
    sketch = SketchHarness.start();
    gui = sketch.gui;
  }

  /** The share of chart points of the sun, at the days and clock hours, with a pixel of the colour within r pixels. */
  static double drawnShare(int[] days, double[] hours, int r, IntPredicate color) throws Exception
  {
    // A separate calculator given the site of gui.SunPos, so setting its day and hour never moves
    // the sketch's own sun.
    libSolar sun = new libSolar(null);
    sun.setLocation(gui.SunPos);
    int n = 0, hits = 0;
    for (int day : days)
      for (double hour : hours)
      {
        sun.setDayOfTheYear(day, hour);
        n++;
        // The azimuth, clockwise from north, and the altitude give a chart model point, which
        // drawnAt projects to the canvas.
        if (drawnAt(gui.SunPath.chartCoordinates((float)sun.getSunAzimuthCWFromNorth(), (float)sun.getSunAltitude(), null), r, color))
          hits++;
      }
    // The share of sampled points hit: 33 hits of 53 give about 0.62, and empty arrays give 0/0,
    // NaN.
    return hits / (double)n;
  }

  /** The share of the day's path, sunrise to sunset in quarter hours, drawn in red. */
  static double redAlong(int day) throws Exception
  {
    libSolar sun = new libSolar(null);
    sun.setLocation(gui.SunPos);
    sun.setDayOfTheYear(day, 12.0);
    // Quarter hours strictly between sunrise and sunset, leaving out the horizon ends: sunrise 6.0
    // and sunset 18.0 give 48 - 1 = 47 points, 6.25 to 17.75.
    double[] hours = new double[(int)((sun.getSunsetTime() - sun.getSunriseTime()) * 4) - 1];
    for (int i = 0; i < hours.length; i++)
      hours[i] = sun.getSunriseTime() + 0.25 * (i + 1);
    return drawnShare(new int[] { day }, hours, 2, RED);
  }

  static boolean drawnAt(PVector model, int r, IntPredicate color) throws Exception
  {
    PVector p = new PVector();
    gui.Model.View.modelToCanvas(model, p);
    return SketchHarness.run(() -> {
      // An inclusive square 2r + 1 pixels on a side, so r = 2 tests 25 pixels; it stops at the
      // first match.
      for (int y = (int)p.y - r; y <= (int)p.y + r; y++)
        for (int x = (int)p.x - r; x <= (int)p.x + r; x++)
          if (color.test(sketch.get(x, y))) return true;
      return false;
    });
  }

  static void ctrl(char c) throws Exception
  {
    SketchHarness.key(c, c, KeyEvent.CTRL);
    // 40 frames pass after each shortcut before the test reads the result.
    SketchHarness.frames(40);
  }

  static String label(int i) { return gui.labelsInfo[i].getCaption(); }

  @Test
  @Order(1)
  void startShowsPerthChartOnDay80() throws Exception
  {
    SketchHarness.frames(3);
    assertEquals(-32.0, gui.SunPos.getLatitudeInDegrees(), 1e-9);
    assertEquals(116.0, gui.SunPos.getLongitudeInDegrees(), 1e-9);
    assertEquals(8.0, gui.SunPos.getTimeZone());
    assertEquals(80, gui.SunPos.getDayOfTheYear());
    int[] days = new int[53];
    // Days 1, 8, ... 365, once a week, each at 12:00 on the clock.
    for (int i = 0; i < 53; i++) days[i] = 1 + 7 * i;
    double noon = drawnShare(days, new double[] { 12.0 }, 2, YELLOW);
    assertTrue(noon > 0.6, "the noon analemma passes where the sun is at 12:00 (labels and later lines cover some): " + noon);
    // Only the current day's path is red: day 80 must be mostly red and day 172 mostly not.
    assertTrue(redAlong(80) > 0.8 && redAlong(172) < 0.3, "today's path is drawn");
    assertTrue(drawnAt(gui.SunPath.m_pCachedSunPosition, 1, RED), "the sun is drawn");
  }

  @Test
  @Order(2)
  void infoPanelShowsTheSiteInDecimalOrDms() throws Exception
  {
    // The panel starts shown, so the first i hides it.
    SketchHarness.key('I', 'i', 0);
    assertFalse(gui.panelInformation.isVisible());
    // Ctrl+1 moves to day 355, which labels 3 and 6 confirm.
    ctrl('1');
    SketchHarness.key('I', 'i', 0);
    assertTrue(gui.panelInformation.isVisible());
    libSolar sun = gui.SunPos;
    assertTrue(label(0).endsWith("Latitude:  -32.0\u00b0") && label(1).endsWith("Longitude:  116.0\u00b0"), label(0) + label(1));
    assertTrue(label(2).endsWith("+8.0 hrs"), label(2));
    assertTrue(label(3).endsWith("21 Dec, " + sun.getTimeString()), label(3));
    assertTrue(label(4).endsWith(String.format("%.3f\u00b0", sun.getSunAzimuthCWFromNorthInDegrees())), label(4));
    assertTrue(label(5).endsWith(String.format("%.3f\u00b0", sun.getSunAltitudeInDegrees())), label(5));
    assertTrue(label(6).endsWith(" 355"), label(6));
    assertTrue(label(7).matches(".*  [0-9]\\.[0-9]{3} mins"), "late December: sun ahead of the clock " + label(7));
    assertTrue(label(8).contains("-23.4"), label(8));
    assertTrue(label(9).contains("14 hrs"), label(9));
    assertTrue(label(10).endsWith(sun.getTimeString(sun.getSunriseTime())) && label(11).endsWith(sun.getTimeString(sun.getSunsetTime())));

    // Imperial units also show the site in degrees, minutes and seconds with a hemisphere letter;
    // i twice closes and reopens the panel before the labels are read.
    SketchHarness.run(() -> { gui.toggleDimImperial.setChecked(true); gui.toggleDimImperial.invokeActionHandler(libVars.ACTION.POINTER_CLICKED); });
    SketchHarness.key('I', 'i', 0);
    SketchHarness.key('I', 'i', 0);
    assertTrue(label(0).endsWith("32\u00b000'00\" S") && label(1).endsWith("116\u00b000'00\" E"), label(0) + label(1));
    SketchHarness.run(() -> { gui.toggleDimImperial.setChecked(false); gui.toggleDimImperial.invokeActionHandler(libVars.ACTION.POINTER_CLICKED); });
  }

  @Test
  @Order(3)
  void dateTimeMenuMovesDayAndClock() throws Exception
  {
    // Key code 117 with no key char opens the date and time menu.
    SketchHarness.key(117, (char)0xffff, 0);
    assertTrue(gui.menuDateTime.isVisible());
    libSolar sun = gui.SunPos;
    // At this southern site the winter solstice item gives day 172's date, and after the latitude
    // change below it gives day 355's.
    assertEquals("Winter Solstice (21 Jun)", gui.menuDateTime.getItem(3).m_sCaption);
    assertEquals("Sunrise (" + sun.getTimeString(sun.getSunriseTime()) + ")", gui.menuDateTime.getItem(6).m_sCaption);
    assertEquals("Solar Noon (" + sun.getTimeString(sun.convertSolarTimeToLocalTime(12.0)) + ")", gui.menuDateTime.getItem(8).m_sCaption);
    assertEquals("Sunset (" + sun.getTimeString(sun.getSunsetTime()) + ")", gui.menuDateTime.getItem(9).m_sCaption);
    SketchHarness.key(27, (char)27, 0);

    // Ctrl+3 jumps to that solstice, day 172, and Ctrl+8 sets the clock to sunset, where the
    // altitude is near 0.
    ctrl('3');
    assertEquals(172, sun.getDayOfTheYear());
    ctrl('8');
    assertEquals(sun.getSunsetTime(), sun.getLocalTime(), 0.02);
    assertEquals(0.0, sun.getSunAltitudeInDegrees(), 0.3);
    assertTrue(redAlong(172) > 0.7 && redAlong(80) < 0.3, "the chart shows the new day's path");
    assertTrue(drawnAt(gui.SunPath.m_pCachedSunPosition, 1, RED), "the sun is drawn at sunset");

    SketchHarness.run(() -> { gui.editLat.setValueWithoutNotifying(51.5f); gui.editLat.invokeActionHandler(libVars.ACTION.VALUE_CHANGED); });
    SketchHarness.key(117, (char)0xffff, 0);
    assertEquals("Winter Solstice (21 Dec)", gui.menuDateTime.getItem(3).m_sCaption);
    SketchHarness.key(27, (char)27, 0);
    ctrl('3');
    assertEquals(355, sun.getDayOfTheYear());
  }
}
