/*
 * Computes the sun's altitude, azimuth, declination, equation of time, sunrise and sunset for one
 * site on a day of a 365-day year at a local clock time. Every setter stores its inputs and then
 * calls update, which recomputes all cached outputs at once, so the getters only read fields and
 * always match the last set call. setSite normalises latitude, longitude and zone before any
 * calculation. update turns day and clock time into a fractional year, feeds it to the series
 * functions, and maps clock time to hour angle through the site's solar offset. GenericYear maps
 * day numbers to months for date strings and month stepping.
 */
import java.util.Locale;

import processing.core.PApplet;

//----------------------------------------------------------------------------------------------
//	SUN POSITION FOR A SITE, DAY AND LOCAL CLOCK TIME IN A GENERIC 365-DAY YEAR
//----------------------------------------------------------------------------------------------
/**
 * Sun position by the closed-form NOAA method (Spencer's Fourier series on the fractional year).
 * Angles are radians unless the name says degrees; times are hours; east and north are positive.
 */
public class libSolar
{
  static final double TWO_PI = 2.0 * Math.PI;

  /** The largest allowed difference between a time zone and the site's mean solar time, in hours. */
  static final double MAX_ZONE_OFFSET = 3.0;

  /** The largest allowed time zone, in hours either side of UTC. */
  static final double MAX_ZONE = 13.0;

  protected PApplet m_pParent = null;
  protected String m_sSiteName = "";

  /**
   * Inputs: latitude and longitude in radians, zone in hours, day 1..365 and local clock hours;
   * every change to them is followed by update.
   */
  protected double m_dLatitude = 0.0;
  protected double m_dLongitude = 0.0;
  protected double m_dTimeZone = 0.0;
  protected int m_iDayOfTheYear = 80;
  protected double m_dLocalTime = 10.0;

  /**
   * Outputs written only by update; m_dEquationOfTime is taken at the current time, while
   * m_dDayEquationOfTime is taken at local noon and drives sunrise, sunset and solar-to-local
   * conversion.
   */
  protected double m_dDeclination = 0.0;
  protected double m_dEquationOfTime = 0.0;
  protected double m_dSunAltitude = 0.0;
  protected double m_dSunAzimuth = 0.0;
  protected double m_dDayEquationOfTime = 0.0;
  protected double m_dSunrise = 6.0;
  protected double m_dSunset = 18.0;

  /** A site given in degrees, with its time zone in hours; starts on day 80 at 10:00. */
  public libSolar(PApplet parent, String siteName, double latDeg, double lngDeg, double tzHours)
  {
    m_pParent = parent;
    m_sSiteName = siteName;
    // Degrees become radians here because setSite and all fields work in radians; update must
    // follow, or the outputs would keep their field defaults.
    setSite(Math.toRadians(latDeg), Math.toRadians(lngDeg), tzHours);
    update();
  }

  /** A calculator at latitude and longitude 0, zone 0, day 80 at 10:00; the parent may be null. */
  public libSolar(PApplet parent)
  {
    m_pParent = parent;
    // The inputs keep their field defaults, so update fills the outputs for latitude 0, longitude
    // 0 and zone 0.
    update();
  }

  //--------------------------------------------------------------------------------------------
  //  LOCATION AND TIME ZONE
  //--------------------------------------------------------------------------------------------

  public void setLocation(double latRad, double lngRad)
  {
    // The current zone is passed back in, so it stays if it still fits the new longitude;
    // otherwise setSite picks one.
    setSite(latRad, lngRad, m_dTimeZone);
    update();
  }

  /** The zone is given as its meridian in radians (120 degrees = +8 hours), rounded to the second. */
  public void setLocation(double latRad, double lngRad, double tzMeridianRad)
  {
    // Example: 0.5 rad is 28.6479 degrees, /15 gives 1.909859 h, ×3600 gives 6875.49 s, rounded to
    // 6875 s, so the zone is 1.909722 h.
    setSite(latRad, lngRad, Math.round(Math.toDegrees(tzMeridianRad) / 15.0 * 3600.0) / 3600.0);
    update();
  }

  /** Copies the site, zone, day and time of another calculator. */
  public void setLocation(libSolar other)
  {
    // Fields are copied directly, with no clamping or zone check; the site name and parent are not
    // copied.
    m_dLatitude = other.m_dLatitude;
    m_dLongitude = other.m_dLongitude;
    m_dTimeZone = other.m_dTimeZone;
    m_iDayOfTheYear = other.m_iDayOfTheYear;
    m_dLocalTime = other.m_dLocalTime;
    update();
  }

  public double getLatitude() { return m_dLatitude; }

  public double getLongitude() { return m_dLongitude; }

  public double getLatitudeInDegrees() { return Math.toDegrees(m_dLatitude); }

  public double getLongitudeInDegrees() { return Math.toDegrees(m_dLongitude); }

  public boolean isSouthernHemisphere() { return m_dLatitude < 0.0; }

  public double getTimeZone() { return m_dTimeZone; }

  /** Sets the zone in hours if it suits the longitude; otherwise keeps the old one and returns false. */
  public boolean setTimeZone(double tzHours)
  {
    // A rejected zone leaves every field untouched, so update is skipped.
    if (!isValidTimeZone(tzHours, m_dLongitude)) return false;
    m_dTimeZone = tzHours;
    update();
    return true;
  }

  public String getTimeZoneString()
  {
    // Locale.ROOT keeps '.' as the decimal mark in any default locale; 5.5 gives "+5.5" and -3
    // gives "-3.0".
    return String.format(Locale.ROOT, "%+.1f", m_dTimeZone);
  }

  /** True when |tz| <= 13 h and tz is within 3 h of the mean solar time at the longitude. */
  static boolean isValidTimeZone(double tzHours, double lngRad)
  {
    // Example: at longitude 116.4° mean solar time is 7.76 h; zone 8 differs by 0.24 and passes,
    // zone 12 differs by 4.24 and fails. wrapHours lets zones cross the date line: 179° (11.93 h)
    // with zone -12 gives -23.93, which wraps to 0.07 and passes.
    return (Math.abs(tzHours) <= MAX_ZONE)
        && (Math.abs(wrapHours(tzHours - Math.toDegrees(lngRad) / 15.0)) <= MAX_ZONE_OFFSET);
  }

  /** Clamps the latitude, wraps the longitude and keeps the zone if valid, else the nearest one. */
  private void setSite(double latRad, double lngRad, double tzHours)
  {
    // The longitude must be wrapped before the zone checks below, because they measure the zone
    // against it.
    m_dLatitude = Math.max(-0.5 * Math.PI, Math.min(0.5 * Math.PI, latRad));
    m_dLongitude = wrapAngle(lngRad);
    // A rejected zone falls back to the current one if that still fits; otherwise it becomes the
    // whole-hour zone nearest the longitude, e.g. 116.4° / 15 = 7.76 rounds to 8. That zone is at
    // most 0.5 h off, so it always passes.
    if (isValidTimeZone(tzHours, m_dLongitude)) m_dTimeZone = tzHours;
    else if (!isValidTimeZone(m_dTimeZone, m_dLongitude)) m_dTimeZone = Math.round(Math.toDegrees(m_dLongitude) / 15.0);
  }

  //--------------------------------------------------------------------------------------------
  //  DAY AND TIME
  //--------------------------------------------------------------------------------------------

  /** Sets the day (wrapped into 1..365) and keeps the local time. */
  public void setDayOfTheYear(int day)
  {
    // floorMod keeps any int, negative too, in 1..365: day 0 gives 365, day -1 gives 364 and day
    // 366 gives 1.
    m_iDayOfTheYear = Math.floorMod(day - 1, 365) + 1;
    update();
  }

  public void setDayOfTheYear(int day, double localHours)
  {
    m_iDayOfTheYear = Math.floorMod(day - 1, 365) + 1;
    // The time is neither wrapped nor clamped; values outside 0..24 still yield a position, since
    // fractionalYear and the hour angle take them as they are.
    m_dLocalTime = localHours;
    update();
  }

  /** Sets the local clock time in hours and keeps the day. */
  public void setTime(double localHours)
  {
    m_dLocalTime = localHours;
    update();
  }

  public int getDayOfTheYear() { return m_iDayOfTheYear; }

  /** The local clock time exactly as set. */
  public double getLocalTime() { return m_dLocalTime; }

  //--------------------------------------------------------------------------------------------
  //  SUN POSITION
  //--------------------------------------------------------------------------------------------

  /** Radians clockwise from north, in (-PI, PI]. */
  public double getSunAzimuthCWFromNorth() { return m_dSunAzimuth; }

  public double getSunAzimuthCWFromNorthInDegrees() { return Math.toDegrees(m_dSunAzimuth); }

  /** Radians counter-clockwise from +X (east), in (-PI, PI]. */
  public double getSunAzimuthCCWFromX() { return wrapAngle(0.5 * Math.PI - m_dSunAzimuth); }

  /** Radians above the horizon (negative below). */
  public double getSunAltitude() { return m_dSunAltitude; }

  public double getSunAltitudeInDegrees() { return Math.toDegrees(m_dSunAltitude); }

  /** Apparent minus mean solar time, in hours, for the current day and time. */
  public double getEquationOfTime() { return m_dEquationOfTime; }

  public double getDeclinationInDegrees() { return Math.toDegrees(m_dDeclination); }

  /** Local clock hours; 0 when the sun never sets, solar noon when it never rises. */
  public double getSunriseTime() { return m_dSunrise; }

  /** Local clock hours; 24 when the sun never sets, solar noon when it never rises. */
  public double getSunsetTime() { return m_dSunset; }

  /** Converts true solar hours (12 = solar noon) to local clock hours on the current day. */
  public double convertSolarTimeToLocalTime(double solarHours)
  {
    // Inverts the hour-angle relation in update (solar = clock + equation of time + offset), using
    // the day's equation of time from local noon rather than from the given hour. Example: offset
    // -0.24 h and equation 0.1 h turn solar 12 into 12 - 0.1 + 0.24 = 12.14.
    return solarHours - m_dDayEquationOfTime - solarOffset();
  }

  //--------------------------------------------------------------------------------------------
  //  STRINGS
  //--------------------------------------------------------------------------------------------

  /** The current day, e.g. "21 Jun". */
  public String getDateString()
  {
    // getMonth gives the last month starting on or before the day; e.g. day 172 falls in Jun
    // (start 152), so 172 - 152 + 1 = 21.
    int month = GenericYear.getMonth(m_iDayOfTheYear);
    return (m_iDayOfTheYear - GenericYear.MONTH_START[month] + 1) + " " + GenericYear.MONTH_NAMES[month];
  }

  /** The current local time as "HH:MM". */
  public String getTimeString()
  {
    return getTimeString(m_dLocalTime);
  }

  /** Local hours as a 24-hour "HH:MM", rounded to the minute and kept within 00:00..24:00. */
  public String getTimeString(double localHours)
  {
    // The minutes are clamped to 0..1440, so negative hours print "00:00", and 23.999 h (1439.94,
    // rounded to 1440) or 24.2 h print "24:00".
    long minutes = Math.max(0, Math.min(24 * 60, Math.round(localHours * 60.0)));
    return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
  }

  /** A duration such as "10 hrs 24 mins". */
  public String getDurationString(double hours)
  {
    // Negative durations print as "0 hrs 0 mins"; 10.4 h is 624 minutes, which gives "10 hrs 24
    // mins".
    long minutes = Math.max(0, Math.round(hours * 60.0));
    return (minutes / 60) + " hrs " + (minutes % 60) + " mins";
  }

  //--------------------------------------------------------------------------------------------
  //  CALCULATION
  //--------------------------------------------------------------------------------------------

  /** Site longitude minus zone meridian, in hours, wrapped into [-12, 12). */
  private double solarOffset()
  {
    // Positive when the site lies east of its zone meridian: 116.4° in zone 8 gives 7.76 - 8 =
    // -0.24 h. The wrap keeps sites across the date line near their zone, so 179° in zone -12
    // gives 23.93, which wraps to -0.07.
    return wrapHours(Math.toDegrees(m_dLongitude) / 15.0 - m_dTimeZone);
  }

  /** Fractional year in radians at a local clock time (taken as UTC, so the instant is right). */
  private double fractionalYear(double localHours)
  {
    // Subtracting the zone turns clock hours into UTC hours, and the -12 counts from noon: day 1
    // at 12:00 UTC gives 0, and day 172 at 12:00 in zone 0 gives 2π × 171/365 ≈ 2.944 rad.
    return TWO_PI / 365.0 * (m_iDayOfTheYear - 1 + (localHours - m_dTimeZone - 12.0) / 24.0);
  }

  /** Equation of time in hours. */
  static double equationOfTime(double g)
  {
    // The series is periodic in g, so a g pushed past 2π by unwrapped times repeats the year.
    return 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
        - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g)) / 60.0;
  }

  /** Declination in radians. */
  static double declination(double g)
  {
    // Returns radians directly; update calls it once at local noon for the day length and once at
    // the current time for the position.
    return 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
        - 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
        - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
  }

  /**
   * Recomputes every output field from the inputs and must run after any input change. Sunrise and
   * sunset use one declination taken at local clock noon for the whole day, while the position
   * uses values at the exact current time.
   */
  private void update()
  {
    double sinLat = Math.sin(m_dLatitude), cosLat = Math.cos(m_dLatitude);
    double offset = solarOffset();

    // Sunrise and sunset for the day, from the values at local clock noon.
    double noonYear = fractionalYear(12.0);
    double noonDecl = declination(noonYear);
    m_dDayEquationOfTime = equationOfTime(noonYear);
    // The hour angle is zero where clock + equation of time + offset = 12; e.g. an equation of 0.1
    // h and an offset of -0.24 h give 12.14.
    double solarNoon = 12.0 - m_dDayEquationOfTime - offset;
    // den is zero at a pole, since cos lat = 0 there. The sign of sin lat × sin decl alone then
    // picks polar day (-2) or polar night (+2), and the division is skipped.
    double den = cosLat * Math.cos(noonDecl);
    double cosH0 = (Math.abs(den) < 1.0e-12) ? ((sinLat * Math.sin(noonDecl) > 0.0) ? -2.0 : 2.0)
                                             : -sinLat * Math.sin(noonDecl) / den;
    // cosH0 >= 1 means the sun stays below the horizon all day, so both times collapse to solar
    // noon. cosH0 <= -1 means it never sets, giving 0 and 24.
    if (cosH0 >= 1.0)
    {
      m_dSunrise = m_dSunset = Math.max(0.0, Math.min(24.0, solarNoon));
    }
    else if (cosH0 <= -1.0)
    {
      m_dSunrise = 0.0;
      m_dSunset = 24.0;
    }
    else
    {
      // Half the day length at 15° per hour; e.g. cosH0 = 0 gives 90°, which is 6 h, so solar noon
      // 12.14 yields 6.14 and 18.14. The clamps cut off times that would fall on a neighbouring
      // day.
      double halfDay = Math.toDegrees(Math.acos(cosH0)) / 15.0;
      m_dSunrise = Math.max(0.0, Math.min(24.0, solarNoon - halfDay));
      m_dSunset = Math.max(0.0, Math.min(24.0, solarNoon + halfDay));
    }

    // Position at the current day and time.
    double g = fractionalYear(m_dLocalTime);
    m_dDeclination = declination(g);
    m_dEquationOfTime = equationOfTime(g);
    // Zero at solar noon and 15° per hour after it; e.g. 15:00 with equation 0.1 h and offset
    // -0.24 h gives 2.86 h, which is 42.9°.
    double hourAngle = Math.toRadians((m_dLocalTime + m_dEquationOfTime + offset - 12.0) * 15.0);
    double sinDecl = Math.sin(m_dDeclination), cosDecl = Math.cos(m_dDeclination);
    double cosH = Math.cos(hourAngle);
    // The clamp keeps rounding error from pushing asin outside [-1, 1], which would return NaN.
    m_dSunAltitude = Math.asin(Math.max(-1.0, Math.min(1.0, sinLat * sinDecl + cosLat * cosDecl * cosH)));
    // atan2 measures from south with west positive; adding PI makes it clockwise from north, and
    // wrapAngle brings it into (-PI, PI].
    m_dSunAzimuth = wrapAngle(Math.atan2(Math.sin(hourAngle), cosH * sinLat - Math.tan(m_dDeclination) * cosLat) + Math.PI);
  }

  /** Wraps an angle into (-PI, PI]. */
  static double wrapAngle(double a)
  {
    // IEEEremainder returns a value in [-PI, PI], so only -PI must move, to PI; e.g. 3PI/2 becomes
    // -PI/2.
    a = Math.IEEEremainder(a, TWO_PI);
    return (a <= -Math.PI) ? a + TWO_PI : a;
  }

  /** Wraps hours into [-12, 12). */
  static double wrapHours(double h)
  {
    // floor keeps negative inputs in range too: 13 gives -11, and both 12 and -12 give -12.
    return h - 24.0 * Math.floor((h + 12.0) / 24.0);
  }

  //--------------------------------------------------------------------------------------------
  //  GENERIC YEAR
  //--------------------------------------------------------------------------------------------

  /** A non-leap 365-day year: day 1 = 1 Jan, 172 = 21 Jun, 355 = 21 Dec. */
  public static class GenericYear
  {
    static final int[] MONTH_LENGTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Each entry is 1 plus the sum of the earlier MONTH_LENGTH values, so the two tables must
     * change together.
     */
    static final int[] MONTH_START = { 1, 32, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
    static final String[] MONTH_NAMES = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /** The month index 0..11 of a day 1..365. */
    static int getMonth(int day)
    {
      // Scans down from December to the first month starting on or before the day; a day below 1
      // stops at January.
      int month = 11;
      while (month > 0 && day < MONTH_START[month]) month--;
      return month;
    }

    /**
     * The same day of the month one month later or earlier, clamped to that month's length
     * (31 Jan -> 28 Feb). The result is not wrapped: 26 Dec forward gives 391.
     */
    public static int incrementMonth(int day, boolean forward)
    {
      // d is the day wrapped into 1..365 and dayOfMonth is zero-based; day - d carries the whole
      // years of an unwrapped input into the result.
      int d = Math.floorMod(day - 1, 365) + 1;
      int month = getMonth(d);
      int dayOfMonth = d - MONTH_START[month];
      int target = forward ? month + 1 : month - 1;
      int t = Math.floorMod(target, 12);
      // floorDiv counts a year crossed: target 12 is January of the next year (+365) and -1 is
      // December of the previous year (-365).
      int start = MONTH_START[t] + 365 * Math.floorDiv(target, 12);
      // Example: 31 Jan has dayOfMonth 30; forward, min(30, 27) + 32 = 59 = 28 Feb. Backward from
      // day 15, the result is -30 + 14 = -16, which wraps to 349 = 15 Dec.
      return day - d + start + Math.min(dayOfMonth, MONTH_LENGTH[t] - 1);
    }
  }
}
