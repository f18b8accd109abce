import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SunPathProjections extends PApplet {

  ajmGui gui = null;
  
  public class ajmSunPath extends lib3D.Geometry3D
    implements 
      lib3D.IBeginDrawEventListener,
      lib3D.IEndDrawEventListener {
    protected libSolar m_pWorkingSunPos = new libSolar( null ); // Not the live object - a working copy
    protected float m_fRadius = 250; // Radius of the sun path to be generated
    protected PVector m_pCenter = null; // Center coordinate to the sun path...center of the chart

    protected int m_iDiagramType = 0;
    protected int m_iAltitudeProjection = 0;
    
    protected float m_fDotSize = 5.0f;
    protected float m_fHoursPerDot = 0.25f;
    protected int m_iDaysPerDot = 7;
    
    protected PGraphics m_pCanvas = null;

    protected boolean m_bIsTweening = false;
    protected float m_fTweenEasingValue = 0; // 0 to 1.0 where 0 = From and 1.0 = To
    /**
     * -1 matches none of the diagram types tested in the draw methods.
     */
    protected int m_iTweenAltitudeProjectionFrom = -1;
    protected int m_iTweenDiagramTypeFrom = -1;

    /**
     * Height factor above the chart plane. It is linear in altitude (1 at the zenith) for
     * projection 1 on mappings 2 and 3, 0 on mappings 1 and 2 otherwise, and sin(altitude) for the
     * rest.
     */
    protected float projectedHeight( int mapping, int projection, float altitudeInRadians ) {
      if ( (projection == 1)
            && ((mapping == 3) || (mapping == 2)) ) {
        return altitudeInRadians / HALF_PI;
      } else if ( (mapping == 2) || (mapping == 1) ) {
        return 0;
      }
      return sin( altitudeInRadians );
    }

    protected boolean checkForSouthernHemisphere() {
      return getMatchChartToHemisphere() ? true : gui.SunPos.isSouthernHemisphere();
    }
    
    /**
     * Compute the XYZ coordinate at the specified azimuth/altitude angles.
     * @param mapping Diagram type value.
     * @param projection Altitude projection value.
     * @param azimuth Azimuth in radians.
     * @param altitude Altitude in radians.
     * @param result Pass-in result or null.
     * @return XYZ coordinate at the specified azimuth/altitude angles.
     */
    protected PVector chartCoordinates( int mapping, int projection, float azimuth, float altitude, PVector result ) {
      if ( result == null )
        result = new PVector();
      if( mapping == 2 ) {
        // Flat chart: azimuth runs along x, altitude along y
        float r = 2.0f * m_fRadius;
        // In the northern hemisphere the azimuth is turned by PI before wrapping, so south
        // (azimuth PI) lands at the centre x.
        if( !checkForSouthernHemisphere() )
          azimuth += PI;
        azimuth = lib3D.wrapAngleAtPI( azimuth );
        if ( projection != 1 )
          altitude = projectedAltitude( projection, altitude );
        // With radius 250, r is 500 and an azimuth of PI/2 lands 500 * 1.3333 * 0.25, or about
        // 166.7, right of centre.
        result.x = m_pCenter.x + (r * 1.3333333f) * (azimuth / TWO_PI);
        // With projection 1, altitude 0 lands at center.y - radius and HALF_PI at center.y +
        // radius. intersectWithGroundPlane uses that same horizon line.
        if ( projection == 1 )
          result.y = m_pCenter.y + (r * (altitude / HALF_PI)) - m_fRadius;
        else
          result.y = m_pCenter.y + (r * sin( altitude )) - m_fRadius;
        result.z = m_pCenter.z;
      } else {
        // Mapping 3 with projection 1 keeps the raw altitude, because projectedHeight then scales
        // it linearly itself.
        if ( !((mapping == 3) && (projection == 1)) )
          altitude = projectedAltitude( projection, altitude );
        float r = projectedRadius( mapping, projection, altitude ) * m_fRadius;
        float h = projectedHeight( mapping, projection, altitude ) * m_fRadius;
        result.x = m_pCenter.x + r * sin( azimuth );
        result.y = m_pCenter.y + r * cos( azimuth );
        result.z = m_pCenter.z + h;
      }
      return result;
    }

    /**
     * Compute and return the XYZ coordinate at the specified azimuth/altitude angles. This function is the
     * same as its overloaded partner except that this version accounts for cross-fading between two
     * different diagram types and/or two different altitude projections. If no cross-fading is in effect
     * this method reduces to the overloaded partner.
     * @param azimuth Azimuth in radians.
     * @param altitude Altitude in radians.
     * @param result Pass-in result or null.
     * @return XYZ coordinate at the specified azimuth/altitude angles.
     */
    protected PVector chartCoordinates( float azimuth, float altitude, PVector result ) {
      if ( m_bIsTweening ) {
        // Each endpoint gets its own vector; passing result to both would let the second call
        // overwrite the first.
        PVector to = chartCoordinates( m_iDiagramType, m_iAltitudeProjection, azimuth, altitude, null );
        PVector from = chartCoordinates( m_iTweenDiagramTypeFrom, m_iTweenAltitudeProjectionFrom, azimuth, altitude, null );

        return lib3D.interpolate3D( from, to, m_fTweenEasingValue, result );
      } else {
        return chartCoordinates( m_iDiagramType, m_iAltitudeProjection, azimuth, altitude, result );
      }
    }

    /**
     * Emit a vertex at the point where the line from p1 to p2 crosses the horizon plane, so that
     * paths can be cut where the sun altitude changes sign.
     * @param p1 First point of the segment.
     * @param p2 Second point of the segment.
     */
    protected void intersectWithGroundPlane( PVector p1, PVector p2 ) {
      // t stays 0 when both points share that coordinate, so p1 itself is emitted. t is not
      // clamped to 0..1.
      float t = 0;
      PVector pt = new PVector();
      // While tweening, the crossing is always taken on the z plane, even when one side is the
      // flat chart, whose horizon is y = center.y - radius.
      boolean flatHorizon = !m_bIsTweening && (m_iDiagramType == 2);
      if ( flatHorizon ) {
        if ( p2.y != p1.y )
          t = (-p1.y + (m_pCenter.y - m_fRadius)) / (p2.y - p1.y);
      } else {
        if ( p2.z != p1.z )
          t = (-p1.z + m_pCenter.z) / (p2.z - p1.z);
      }
      pt.x = t * ( p2.x - p1.x ) + p1.x;
      pt.y = t * ( p2.y - p1.y ) + p1.y;
      pt.z = t * ( p2.z - p1.z ) + p1.z;
      m_pCanvas.vertex( pt.x, pt.y, pt.z );
    }

    /**
     * Style 1 draws separate segments with vertices paired, style 2 draws dots of m_fDotSize, and
     * anything else draws a connected path.
     */
    protected void beginShape( int pathStyle ) {
      switch (pathStyle) {
      case 1:
        m_pCanvas.beginShape( LINES );
        break;
      case 2:
        m_pCanvas.beginShape( POINTS );
        m_pCanvas.strokeWeight( m_fDotSize );
        break;
      default:
        m_pCanvas.beginShape();
      }
    }

    /**
     * Emits only the interior vertices between two samples, in ceil(segments) equal steps of
     * azimuth and altitude; the caller emits the endpoints. Nothing is emitted for segments <= 1.
     */
    protected void subdivideSunPathSegment( 
      float segments, 
      float startAzi, 
      float stopAzi, 
      float startAlt, 
      float stopAlt
      ) {
      if ( segments > 1 ) {
        float range = abs( stopAzi - startAzi );
        // The floor bounds the number of steps when the span is tiny.
        float aziInc = max( 0.001f, range / ceil( segments ) );
        float altInc = (stopAlt - startAlt) / ceil( segments );
        PVector pt = new PVector();
        if ( stopAzi >= startAzi ) {
          for ( float azi = startAzi + aziInc; azi < stopAzi; azi += aziInc ) {
            // startAlt is advanced before use, so the first vertex is already one altitude step
            // in.
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        } else {
          for ( float azi = startAzi - aziInc; azi > stopAzi; azi -= aziInc ) {
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        }
      }
    }
    /**
     * Days whose sun altitude at 12:00 is negative are skipped entirely. altitudeAtNoon is also
     * used to choose the step size below.
     */
    protected void drawDailySunPathLine( int dayIndex, int pathStyle ) {
      PVector pt = new PVector();
      // Plain paths use a fixed 15-minute step; dotted and dashed styles use m_fHoursPerDot.
      float inc = (pathStyle != 0) ? m_fHoursPerDot : 0.25f;
      float altitudeAtNoon = 0;
      float halfInc = inc * 0.5f;
      m_pWorkingSunPos.setDayOfTheYear( dayIndex, 12.0d );
      if ( (altitudeAtNoon = (float) m_pWorkingSunPos.getSunAltitude()) < 0 ) {
        return; // sun never rises on this day
      }

      beginShape( pathStyle );
      // The full 24 hours go into one shape, including the part below the horizon.
      if ( getShowDayAndNight() ) {
        for ( float hr = 0; hr <= 24.0f; hr += inc ) {
          m_pWorkingSunPos.setTime( hr );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          m_pCanvas.vertex( pt.x, pt.y, pt.z );
        } 
      } else {
        if ( pathStyle == 1 && (m_iDiagramType != 3)  ) {
          float sunrise = (float) m_pWorkingSunPos.getSunriseTime(); 
          float solarNoon = (float) m_pWorkingSunPos.convertSolarTimeToLocalTime( 12.0 );
          float sunset = (float) m_pWorkingSunPos.getSunsetTime();

          // Draw the path from noon back to sunrise
          for ( float hr = solarNoon - (1.0f / 3600.0f); hr > sunrise; hr -= inc ) {
            m_pWorkingSunPos.setTime( hr );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
          m_pWorkingSunPos.setTime( sunrise );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          (this.m_pCanvas).vertex( pt.x, pt.y, pt.z );
          (this.m_pCanvas).endShape();

          // Draw the path after noon 
          beginShape( pathStyle );
          for ( float hr = solarNoon + inc; hr < sunset; hr += inc ) {
            m_pWorkingSunPos.setTime( hr );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            (this.m_pCanvas).vertex( pt.x, pt.y, pt.z );
          }
          m_pWorkingSunPos.setTime( sunset );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          (this.m_pCanvas).vertex( pt.x, pt.y, pt.z );
        } else {
          if ( (pathStyle != 2) && (m_iDiagramType == 2 || m_iTweenDiagramTypeFrom == 2) ) {
            // This chart type has a discontinuity where the wrapped azimuth jumps across the chart, so the shape
            // is ended and restarted there.
            float solarNoon = (float) m_pWorkingSunPos.convertSolarTimeToLocalTime( 12.0 );
            float sunrise = (float) m_pWorkingSunPos.getSunriseTime();
            // Start and stop are snapped to the step grid and widened by one step if snapping
            // moved them inside daylight. Samples outside daylight are clamped to sunrise or
            // sunset, and the loop stops after the first sample at sunset.
            float startTime = lib3D.snapTo( sunrise, inc );
            float sunset = (float) m_pWorkingSunPos.getSunsetTime();
            float stopTime = lib3D.snapTo( sunset, inc );
            PVector lastPt = new PVector();
            boolean adjustInc = (m_iAltitudeProjection == 1);
            float x = m_pCenter.x;
            float x1 = m_pCenter.x;
            float xThreshold = 1.5f * m_fRadius;
            float threshold = radians( 72.0f );
            float originalInc = inc;

            // Ensure we draw all parts of the day
            if ( startTime > sunrise )
              startTime -= inc;
            if ( stopTime < sunset )
              stopTime += inc;
            int count = 0;
            for ( float hr = startTime; hr < stopTime; hr += inc ) {
              m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
              float alt = (float) m_pWorkingSunPos.getSunAltitude();
              chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), alt, pt );
          
              // With the linear projection, above 72° the step shrinks linearly to about one
              // minute at the zenith, where the azimuth turns fastest.
              if ( adjustInc ) {
                if ( alt > threshold )
                  inc = map( alt, threshold, HALF_PI, originalInc, 0.0166666f );
                else 
                  inc = originalInc;
              }
          
              // A full turn of azimuth spans 2.667 * radius in x (about 667 for radius 250). A
              // jump above 1.5 * radius (375) between consecutive samples is taken as the wrap,
              // and the shape is restarted rather than drawn across the chart.
              if ( count++ > 0 ) {
                float diff = pt.x - lastPt.x;
                if ( diff < -xThreshold ) {
                  // Chart coordinates crossed the azimuth wrap-around boundary
                  m_pCanvas.endShape();
                  beginShape( pathStyle );
                } else if ( diff > xThreshold ) {
                  // Chart coordinates crossed the azimuth wrap-around boundary
                  m_pCanvas.endShape();
                  beginShape( pathStyle );
                }
              }
              m_pCanvas.vertex( pt.x, pt.y, pt.z );
              lastPt.set( pt );
              if ( hr >= sunset )
                break;
            }
            // Sunset is always appended, possibly repeating the last sample.
            m_pWorkingSunPos.setTime( sunset );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          } else if ( (pathStyle != 2) && (m_iDiagramType == 2 || m_iDiagramType == 3 || 
            m_iTweenDiagramTypeFrom == 2 || m_iTweenDiagramTypeFrom == 3) ) {
            float sunrise = (float) m_pWorkingSunPos.getSunriseTime();
            float startTime = lib3D.snapTo( sunrise, inc );
            float sunset = (float) m_pWorkingSunPos.getSunsetTime();
            float stopTime = lib3D.snapTo( sunset + inc, inc );
            float threshold = radians( 100 );
            float azimuthThreshold = radians( 10 ); // Larger azimuth jumps are subdivided into 5 degree steps
            float altThreshold = radians( 80 );
            float altThreshold2 = radians( 30 );
            float lastAlt = 0, lastAzi = 0;
            float originalInc = inc;
            // Horizon refinement applies only when the noon altitude exceeds 45° and the
            // projection is above 1.
            boolean adjustInc = (altitudeAtNoon > radians( 45 )) && (m_iAltitudeProjection > 1);

            // Ensure start and stop times include regions outside of what the sun is doing
            if ( startTime > sunrise )
              startTime -= inc;
            if ( stopTime < sunset )
              stopTime += inc;
            int count = 0; // Sample number
            for ( float hr = startTime; hr < stopTime; hr += inc ) {
              // Stay within the range of sunrise and sunset
              m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
              float azi = (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth();
              float alt = (float) m_pWorkingSunPos.getSunAltitude();
              chartCoordinates( azi, alt, pt );
              if ( count++ > 0 ) {
                // A jump from above HALF_PI to below -HALF_PI, or back, crosses the wrap and is
                // unwrapped by TWO_PI before measuring. For example, 170° then -170° gives 20°,
                // split into four 5° pieces (PI/36).
                if ( (azi < -HALF_PI) && (lastAzi > HALF_PI) ) {
                  float diff = ( azi + TWO_PI ) - lastAzi;
                  if ( diff > azimuthThreshold ) {
                    subdivideSunPathSegment( diff / (PI / 36.0f), lastAzi, azi + TWO_PI, lastAlt, alt );
                  }
                } else if ( (azi > HALF_PI) && (lastAzi < -HALF_PI) ) {
                  float diff = azi - (lastAzi + TWO_PI);
                  if ( diff > azimuthThreshold ) {
                    subdivideSunPathSegment( diff / (PI / 36.0f), lastAzi + TWO_PI, azi, lastAlt, alt );
                  }
                } else {
                  float diff = abs( azi - lastAzi );
                  if ( diff > azimuthThreshold ) {
                    // didn't cross the wrap-around, so just use the altitude and azimuth
                    subdivideSunPathSegment( diff / (PI / 36.0f), lastAzi, azi, lastAlt, alt );
                  }
                }
              }
              m_pCanvas.vertex( pt.x, pt.y, pt.z );

              // Use a finer time step near the zenith and, where enabled, near the horizon
              if ( alt > altThreshold ) {
                inc = map( alt, altThreshold, HALF_PI, originalInc, 0.0166666f );
              } else {
                if ( adjustInc && alt < altThreshold2 )
                  inc = map( alt, 0, altThreshold2, 0.05f, originalInc );
                else
                  inc = originalInc;
              }
              lastAzi = azi;
              lastAlt = alt;
              if ( hr >= sunset )
                break;
            }
            // Ensure we connect to the final point on most paths
            m_pWorkingSunPos.setTime( sunset );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          } else {
            float sunrise = (float) m_pWorkingSunPos.getSunriseTime(); 
            float startTime = lib3D.snapTo( sunrise - halfInc, inc );
            float sunset = (float) m_pWorkingSunPos.getSunsetTime();
            float stopTime = lib3D.snapTo( sunset + inc + halfInc, inc );
            // Only plain paths on diagram type 0 with a nonzero projection refine near the
            // horizon. Below 20° the step drops linearly to 1/20 h (3 minutes) at altitude 0;
            // otherwise it is 0.25 h.
            boolean adjustInc = (pathStyle == 0) && 
              (m_iDiagramType == 0 || m_iTweenDiagramTypeFrom == 0) &&
              (m_iAltitudeProjection != 0); 
            if ( adjustInc ) {
              float threshold = radians( 20 );
              for ( float hr = startTime; hr < stopTime; hr += inc ) {
                m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
                float alt = (float) m_pWorkingSunPos.getSunAltitude();
                chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), alt, pt );
                (this.m_pCanvas).vertex( pt.x, pt.y, pt.z );

                if ( alt < threshold ) {
                  inc = map( alt, 0, threshold, 1.0f / 20.0f, 0.25f );
                } else {
                  inc = 0.25f;
                }
              }
            } else {
              for ( float hr = startTime; hr < stopTime; hr += inc ) {
                m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
                chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
                (this.m_pCanvas).vertex( pt.x, pt.y, pt.z );
              }
            }
          }
        } // end else
      }
      m_pCanvas.endShape();
    }

    /**
     * Like subdivideSunPathSegment, but for LINES shapes: each sub-step is emitted as its own pair
     * of previous point and new point. pt is updated in place, so on return it holds the last
     * interior point, and the caller emits that as the start of the closing pair.
     */
    protected void subdivideHourlySunPathSegment( 
      float segments, 
      PVector pt, 
      float startAzi, 
      float stopAzi, 
      float startAlt, 
      float stopAlt
      ) {
      if ( (segments > 1) && (pt != null) ) {
        float range = abs( stopAzi - startAzi );
        float aziInc = max( 0.001f, range / ceil( segments ) );
        float altInc = (stopAlt - startAlt) / ceil( segments );
        if ( stopAzi >= startAzi ) {
          for ( float azi = startAzi + aziInc; azi < stopAzi; azi += aziInc ) {
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        } else {
          for ( float azi = startAzi - aziInc; azi > stopAzi; azi -= aziInc ) {
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        }
      }
    }

    /**
     * Generate and draw the line that the sun traces over the year at the given time of day - i.e. 12:00, 13:00, etc.
     * @param time Time of day in hours.
     * @param pathStyle Style used to draw the path.
     */
    protected void drawHourlySunPathLine( float time, int pathStyle ) {
      PVector pt = new PVector();
      // Plain paths sample weekly; styled paths use m_iDaysPerDot.
      int inc = (pathStyle != 0) ? m_iDaysPerDot : 7;
      
      if ( getShowDayAndNight() ) {
        beginShape( pathStyle );
        // Going one step past day 365 and mapping it back to day 1 closes the loop. With inc 7 the
        // days are 1, 8, ..., 365 and then 1 again.
        int stopDay = 365 + inc;
        for ( int dayIndex = 1; dayIndex < stopDay; dayIndex += inc ) {
          if ( dayIndex > 365 )
            m_pWorkingSunPos.setDayOfTheYear( 1, time );
          else
            m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          m_pCanvas.vertex( pt.x, pt.y, pt.z );
        }
        m_pCanvas.endShape();
      } else {
        // Dashed style on types 2 and 3: a dash joins each even-numbered sample to the one before.
        // It is skipped when the azimuth jumps more than threshold or the sun is at or below
        // 1.0e-5 rad.
        if ( (pathStyle == 1) && (m_iDiagramType == 2 || m_iDiagramType == 3) ) {
          PVector lastpt = new PVector();
          float threshold = (m_iDiagramType == 2) ? HALF_PI : 0.349f; // about 20 degrees of azimuth change otherwise
          float lastAzi = 0;

          m_pCanvas.beginShape( LINES );
          int count = 1;
          for ( int dayIndex = 1; dayIndex <= 365; dayIndex += inc ) {
            m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
            float azi = (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth();
            chartCoordinates( azi, (float) m_pWorkingSunPos.getSunAltitude(), pt );
            if ( (count++ % 2 == 0) && (abs( azi - lastAzi ) <= threshold) && (m_pWorkingSunPos.getSunAltitude() > 1.0e-5f) ) {
              m_pCanvas.vertex( lastpt.x, lastpt.y, lastpt.z );
              m_pCanvas.vertex( pt.x, pt.y, pt.z );
            }
            lastpt.set( pt );
            lastAzi = azi;
          }
          m_pCanvas.endShape();
        } else {
          if ( (pathStyle != 2) && (m_iDiagramType == 2 || m_iDiagramType == 3 ||
               m_iTweenDiagramTypeFrom == 2 || m_iTweenDiagramTypeFrom == 3 )) {
            // The azimuth wraps around on these chart types, so large azimuth jumps are unwrapped and
            // long segments are subdivided.
            int aboveHorizon = -1;
            PVector lastpt = new PVector();
            // Spans longer than this are split into 2.5° steps (PI/72).
            float threshold = ((m_iDiagramType == 3) || (m_iTweenDiagramTypeFrom == 3)) ? PI / 36.0f :
              HALF_PI; // maximum azimuth change before a segment is subdivided
            float deg270 = 3.0f * HALF_PI;
            float tau = TWO_PI;
            float lastAzi = 0, lastAlt = 0;

            m_pCanvas.beginShape( LINES );
            int stopDay = 365 + inc;
            for ( int dayIndex = 1; dayIndex < stopDay; dayIndex += inc ) {
              if ( dayIndex > 365 )
                m_pWorkingSunPos.setDayOfTheYear( 1, time );
              else
                m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
              float azi = (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth();
              float alt = (float) m_pWorkingSunPos.getSunAltitude();
              chartCoordinates( azi, alt, pt );
              float diff = abs( azi - lastAzi );
              // Pairs whose azimuths lie beyond ±270° on opposite sides are unwrapped by a full
              // turn. Pairs still 270° or more apart are not joined, and the first day is never
              // joined.
              if ( diff > deg270 ) {
                if ( (azi < -deg270) && (lastAzi > deg270) )
                  azi += tau;
                if ( (azi > deg270) && (lastAzi < -deg270) )
                  azi -= tau;
                diff = abs( azi - lastAzi );
              }
              // Avoid connecting the start point to the end point 
              if ( dayIndex > 1 && diff < (3.0f * HALF_PI) ) {
                // aboveHorizon is -1 before any sample, 1 after one above the horizon and 0 after
                // one below. Every branch emits an even number of vertices, as LINES requires: a
                // rise starts at the ground crossing and a set ends there.
                if ( m_pWorkingSunPos.getSunAltitude() > 1.0e-5f ) {
                  if ( aboveHorizon == 0 ) {
                    intersectWithGroundPlane( lastpt, pt );
                  } else {
                    // Check angular distance between points and subdivide if needed.
                    if ( diff > threshold ) {
                      subdivideHourlySunPathSegment( diff / (PI / 72.0f), lastpt, lastAzi, azi, lastAlt, alt );
                    }
                    // lastpt may have been advanced by the subdivision above, so this pair runs
                    // from the last interior point to pt instead of repeating the whole span.
                    m_pCanvas.vertex( lastpt.x, lastpt.y, lastpt.z );
                  }
                  m_pCanvas.vertex( pt.x, pt.y, pt.z );
                  aboveHorizon = 1;
                } else {
                  if ( aboveHorizon == 1 ) {
                    m_pCanvas.vertex( lastpt.x, lastpt.y, lastpt.z );
                    intersectWithGroundPlane( pt, lastpt );
                  }
                  aboveHorizon = 0;
                }
              }
              lastpt.set( pt );
              lastAzi = azi;
              lastAlt = alt;
            }
            m_pCanvas.endShape();
          } else {
            int aboveHorizon = -1;
            PVector lastpt = new PVector();

            beginShape( pathStyle );
            int stopDay = 365 + inc;
            for ( int dayIndex = 1; dayIndex < stopDay; dayIndex += inc ) {
              if ( dayIndex > 365 )
                m_pWorkingSunPos.setDayOfTheYear( 1, time );
              else
                m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
              chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
              // Altitudes at or below 1.0e-5 rad count as below the horizon.
              if ( m_pWorkingSunPos.getSunAltitude() > 1.0e-5f ) {
                // Rising again restarts the shape (except for dots) so the part below the horizon
                // is not bridged; the new run starts at the ground crossing.
                if ( aboveHorizon == 0 ) {
                  // Transitioned from underneath horizon to above horizon.
                  if ( pathStyle != 2 ) {
                    m_pCanvas.endShape();
                    beginShape( pathStyle );
                  }
                  intersectWithGroundPlane( lastpt, pt );
                }
                m_pCanvas.vertex( pt.x, pt.y, pt.z );
                aboveHorizon = 1;
              } else {
                if ( aboveHorizon == 1 )
                  intersectWithGroundPlane( lastpt, pt );
                aboveHorizon = 0;
              }
              lastpt.set( pt );
            }
            m_pCanvas.endShape();
          }
        }
      }
    }
  }
}
