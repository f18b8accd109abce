/*
 * Checks libSolar's sun position, sunrise and sunset, time-zone rule, month stepping and strings
 * against known values. The site is fixed by the constructor in degrees (-32, 116, zone 8), while
 * setLocation takes radians, which is why DEG is used for every setLocation call.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class libSolarTest
{
  private static final double DEG = Math.PI / 180.0;

  private static libSolar perth()
  {
    return new libSolar(null, "Perth", -32.0, 116.0, 8.0);
  }

  @Test
  void declinationAndEquationOfTime()
  {
    libSolar sun = perth();
    // Days 172 and 355 must give declinations of +23.44° and -23.44°, each within 0.1°.
    sun.setDayOfTheYear(172, 12.0);
    assertEquals(23.44, sun.getDeclinationInDegrees(), 0.1);
    sun.setDayOfTheYear(355, 12.0);
    assertEquals(-23.44, sun.getDeclinationInDegrees(), 0.1);

    sun.setDayOfTheYear(42, 12.0);
    // The equation of time comes back in hours, so × 60 gives minutes: about -14.2 on day 42 and
    // +16.4 on day 307.
    assertEquals(-14.2, sun.getEquationOfTime() * 60.0, 0.5);
    sun.setDayOfTheYear(307, 12.0);
    assertEquals(16.4, sun.getEquationOfTime() * 60.0, 0.5);
  }

  @Test
  void noonAltitudeAndDayLength()
  {
    libSolar sun = perth();
    sun.setDayOfTheYear(100, 12.0);
    // Solar 12:00 is converted to local time. The expected altitude is 90 − |lat − decl|; with a
    // declination of 7.5, for example, that is 90 − 39.5 = 50.5.
    double noon = sun.convertSolarTimeToLocalTime(12.0);
    sun.setTime(noon);
    double expected = 90.0 - Math.abs(-32.0 - sun.getDeclinationInDegrees());
    assertEquals(expected, sun.getSunAltitudeInDegrees(), 0.01);
    assertEquals(0.0, sun.getSunAzimuthCWFromNorth(), 0.01, "sun due north at noon in Perth");
    assertEquals(Math.PI / 2, sun.getSunAzimuthCCWFromX(), 0.01);

    double rise = sun.getSunriseTime(), set = sun.getSunsetTime();
    assertTrue(0.0 < rise && rise < noon && noon < set && set < 24.0);
    // Sunrise and sunset must lie symmetrically about solar noon, to within 1e-9 h.
    assertEquals(noon, (rise + set) / 2.0, 1.0e-9);
    sun.setTime(rise);
    assertEquals(0.0, sun.getSunAltitude(), 0.002);
    assertTrue(sun.getSunAzimuthCWFromNorth() > 0.0, "rises in the east");
    sun.setTime(set);
    assertTrue(sun.getSunAzimuthCWFromNorth() < 0.0, "sets in the west");
  }

  @Test
  void polarDayAndNight()
  {
    libSolar sun = new libSolar(null);
    sun.setLocation(80.0 * DEG, 0.0);
    sun.setDayOfTheYear(172, 12.0);
    // At 80° north in June the sun never sets, so 0 and 24 come back. In December both times equal
    // noon and the altitude stays below zero.
    assertEquals(0.0, sun.getSunriseTime());
    assertEquals(24.0, sun.getSunsetTime());

    sun.setDayOfTheYear(355, 12.0);
    double noon = sun.convertSolarTimeToLocalTime(12.0);
    assertEquals(noon, sun.getSunriseTime(), 1.0e-12);
    assertEquals(noon, sun.getSunsetTime(), 1.0e-12);
    assertTrue(sun.getSunAltitude() < 0.0);

    sun.setLocation(90.0 * DEG, 0.0);
    // At the pole itself the results must stay finite.
    assertTrue(Double.isFinite(sun.getSunriseTime()) && Double.isFinite(sun.getSunAzimuthCWFromNorth()));
  }

  @Test
  void timeZoneRule()
  {
    libSolar sun = perth();
    // A refused zone returns false and keeps the zone already set.
    assertTrue(sun.setTimeZone(9.5));
    assertEquals(9.5, sun.getTimeZone());
    assertFalse(sun.setTimeZone(2.0));
    assertEquals(9.5, sun.getTimeZone());
    assertFalse(sun.setTimeZone(13.5));
    assertEquals(9.5, sun.getTimeZone());

    // Moving the site keeps a zone that is still valid. Otherwise the nearest zone is used, which
    // the test expects to be -1 at 10° west.
    sun.setLocation(-32.0 * DEG, 100.0 * DEG);
    assertEquals(9.5, sun.getTimeZone(), "still valid, kept");
    sun.setLocation(51.5 * DEG, -10.0 * DEG);
    assertEquals(-1.0, sun.getTimeZone(), "invalid, nearest zone");
    sun.setLocation(40.0 * DEG, 179.0 * DEG);
    assertTrue(sun.setTimeZone(-12.0), "zone difference wraps at the date line");

    // The third argument gives the zone meridian: 120° / 15° = 8 hours.
    sun.setLocation(-32.0 * DEG, 116.0 * DEG, 120.0 * DEG);
    assertEquals(8.0, sun.getTimeZone(), 1.0e-9);
  }

  @Test
  void incrementMonth()
  {
    // Steps by whole months and may leave 1–365: 360 goes to 391 and 1 to -30. 141 + 31 = 172
    // forward and 90 − 31 = 59 back.
    assertEquals(59, libSolar.GenericYear.incrementMonth(31, true));
    assertEquals(391, libSolar.GenericYear.incrementMonth(360, true));
    assertEquals(1, libSolar.GenericYear.incrementMonth(32, false));
    assertEquals(172, libSolar.GenericYear.incrementMonth(141, true));
    assertEquals(59, libSolar.GenericYear.incrementMonth(90, false));
    assertEquals(-30, libSolar.GenericYear.incrementMonth(1, false));
  }

  @Test
  void strings()
  {
    libSolar sun = perth();
    // 13.5 h + 7 min is 13:37. 24.0 stays "24:00", and 10.4 h is 10 h plus 0.4 × 60 = 24 min.
    sun.setDayOfTheYear(172, 13.5 + 7.0 / 60.0);
    assertEquals("21 Jun", sun.getDateString());
    assertEquals("13:37", sun.getTimeString());
    assertEquals("06:05", sun.getTimeString(6.0 + 5.0 / 60.0));
    assertEquals("24:00", sun.getTimeString(24.0));
    assertEquals("+8.0", sun.getTimeZoneString());
    assertEquals("10 hrs 24 mins", sun.getDurationString(10.4));
    sun.setDayOfTheYear(1);
    assertEquals("1 Jan", sun.getDateString());
    sun.setDayOfTheYear(365);
    assertEquals("31 Dec", sun.getDateString());
    // Day 79 is 31 + 28 + 20, 20 Mar, so the year counted has 28 days in February.
    sun.setDayOfTheYear(79);
    assertEquals("20 Mar", sun.getDateString());
  }
}
