import java.util.BitSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SunPathProjections extends PApplet {

	////////////////////////////////////////////////////////////////////////////
	/// VARIABLES
	////////////////////////////////////////////////////////////////////////////
	ajmGui gui = null;

	
	////////////////////////////////////////////////////////////////////////////
	/// CLASS ajmSunPath
	////////////////////////////////////////////////////////////////////////////
	public class ajmSunPath 
		extends lib3D.Geometry3D 
		implements lib3D.IBeginDrawEventListener, lib3D.IEndDrawEventListener
	{
		protected libSolar m_pWorkingSunPos		= new libSolar(null);
		protected boolean m_bUpdateRequired 	= true;
		protected float m_fRadius 		= 250.0f;
		protected PVector m_pCenter 	= null;
		protected PVector m_pCanvasPosition 	= new PVector();
		protected int m_iDiagramType 		= 0;
		protected int m_iAltitudeProjection	= 0;
		protected int m_iPathStyle 			= 0;
		protected float m_fSunSize 		= -1.5f;
		protected float m_fDotSize 		= 5.0f;
		protected float m_fHoursPerDot 	= 0.25f; // every 15 minutes
		protected int	m_iDaysPerDot 		= 7;
		protected BitSet m_pDisplayOptions = new BitSet(11);
		/**
		 * Bits 0 to 3 animate time, date, latitude and longitude, as used in handleEndDraw.
		 */
		protected BitSet m_pAnimations = new BitSet(4);
		protected BitSet m_pPreviousAnimations = null;
		protected double m_dLocationIncrement 	= radians(0.5f);
		/**
		 * The sign of this value is the current north/south direction. setAnimationSpeed and the
		 * latitude bounce keep that sign.
		 */
		protected double m_dLatitudeIncrement 	= -radians(0.5f);
		protected double m_dTimeIncrement 		= 1.0f / 12.0f;
		protected float m_fDateIncrement = 1.0f; // increase by one day every time
		protected lib3D m_pModel = null;
		protected PGraphics m_pCanvas					= null;
		protected boolean m_bIsHovering = false;
		protected float m_pTrigTableSin[] 		= null;
		protected float m_pTrigTableCos[] 		= null;
		protected PVector m_pOuterCircleVertices[] = null;
		protected PVector m_pInnerCircleVertices[] = null;
		protected PVector m_pTickMarkVertices[] 	= null;
		protected float m_fOuterRadiusFactor 	= 1.025f;
		protected float m_fTickMarkFactor 		= 1.05f;
		protected PVector m_pCachedSunPosition 	= new PVector();
		protected boolean m_bIsTweening = false;
		protected float m_fTweenProgress = 0.0f;
		protected float m_fTweenEasingValue = 0.0f;
		protected int m_iTweenAltitudeProjectionFrom = -1;
		protected int m_iTweenDiagramTypeFrom = -1;


		public void updateWorkingSunPos(libSolar solPos) {
			m_pWorkingSunPos.setLocation(solPos);
		}
		
		public boolean isUpdateRequired() { return(m_bUpdateRequired); }

		public void setUpdateRequired(boolean required) {
			m_bUpdateRequired = required;
		}

		public float getRadius() { return(m_fRadius); }

		public ajmSunPath setRadius(float radii) {
			// Radii under 50 are raised to 50. The update flag makes the next begin-draw rebuild
			// the vertices.
			if (radii < 50f)
				radii = 50f;
			m_fRadius = radii;
			m_bUpdateRequired = true;
			return(this);
		}
		
		public PVector getCenter() { return(m_pCenter); }
		
		public ajmSunPath setCenter(PVector center) {
			m_pCenter.set(center);
			m_bUpdateRequired = true;
			return(this);
		}
		
		public ajmSunPath setCenter(float x, float y, float z) {
			m_pCenter.set(x, y, z);
			m_bUpdateRequired = true;
			return(this);
		}
		
		public PVector getCanvasPosition() { return(m_pCanvasPosition); }
		
		public int getDiagramType() { return(m_iDiagramType); }

		public ajmSunPath setDiagramType(int mapping) {
			if (m_iDiagramType != mapping) {
				// record the previous settings 
				// to use as the starting point for any tweening
				m_iTweenDiagramTypeFrom = m_iDiagramType;
				m_iTweenAltitudeProjectionFrom = m_iAltitudeProjection;
				// Progress starts one increment in, not at zero. A change made mid-tween restarts
				// from the stored settings, not from the half-blended picture.
				m_fTweenProgress = m_pModel.View.getTweenIncrement();
				// and set the new diagram type
				m_iDiagramType = mapping;	
				m_bIsTweening = true;
			} 
			return(this);
		}

		public int getAltitudeProjection() { return(m_iAltitudeProjection); }

		public ajmSunPath setAltitudeProjection(int projection) {
			if (m_iAltitudeProjection != projection) {
				// record the previous settings 
				// to use as the starting point for any tweening
				m_iTweenDiagramTypeFrom = m_iDiagramType;
				m_iTweenAltitudeProjectionFrom = m_iAltitudeProjection;
				m_fTweenProgress = m_pModel.View.getTweenIncrement();
				// and set the new projection
				m_iAltitudeProjection = projection;	
				m_bIsTweening = true;
			} 
			return(this);
		}
		
		public int getPathStyle() { return(m_iPathStyle); }

		public ajmSunPath setPathStyle(int style) {
			m_iPathStyle = style;
			return(this);
		}
		
		public float getSunSize() { 
			// A negative size is a multiplier of the zoom-relative point size: the default -1.5
			// draws 1.5 times that size.
			if (m_fSunSize < 0.0f) {
				return(-m_fSunSize * m_pModel.getZoomRelativePointSize());
			} else {
				return(m_fSunSize);
			}
		}

		public ajmSunPath setSunSize(float newSize) {
			m_fSunSize = newSize;
			return(this);
		}

		public float getDotSize() { return(m_fDotSize); }

		public ajmSunPath setDotSize(float newSize) {
			m_fDotSize = constrain(newSize, 0.1f, 20.0f);
			return(this);
		}

		public float getHoursPerDot() { return(m_fHoursPerDot); }

		public ajmSunPath setHoursPerDot(float hours) {
			// The lower bound is one minute in hours, so dots fall every 1 minute to 2 hours.
			m_fHoursPerDot = constrain(hours, 0.016666666f, 2.0f);
			return(this);
		}

		public float getDaysPerDot() { return(m_iDaysPerDot); }

		public ajmSunPath setDaysPerDot(int days) {
			// The date interval is limited to 1 to 31 days.
			m_iDaysPerDot = constrain(days, 1, 31);
			return(this);
		}

		public boolean getShowCurrentSunPos() { 
			return(m_pDisplayOptions.get(1)); 
		}

		public ajmSunPath setShowCurrentSunPos(boolean state) {
			m_pDisplayOptions.set(1, state);
			return(this);
		}

		public boolean getShowCurrentSunPath() { 
			return(m_pDisplayOptions.get(2)); 
		}

		public ajmSunPath setShowCurrentSunPath(boolean state) {
			m_pDisplayOptions.set(2, state);
			return(this);
		}

		public boolean getShowAnalemmaLines() { 
			return(m_pDisplayOptions.get(3)); 
		}

		public ajmSunPath setShowAnalemmaLines(boolean state) {
			m_pDisplayOptions.set(3, state);
			return(this);
		}

		public boolean getShowMonthlyLines() { 
			return(m_pDisplayOptions.get(4)); 
		}

		public ajmSunPath setShowMonthlyLines(boolean state) {
			m_pDisplayOptions.set(4, state);
			return(this);
		}

		public boolean getShowMonthNames() { 
			return(m_pDisplayOptions.get(5)); 
		}

		public ajmSunPath setShowMonthNames(boolean state) {
			m_pDisplayOptions.set(5, state);
			return(this);
		}

		public boolean getShowChartBorder() { 
			return(m_pDisplayOptions.get(6)); 
		}

		public ajmSunPath setShowChartBorder(boolean state) {
			m_pDisplayOptions.set(6, state);
			return(this);
		}
		
		public boolean getShowChartLines() { 
			return(m_pDisplayOptions.get(7)); 
		}

		public ajmSunPath setShowChartLines(boolean state) {
			m_pDisplayOptions.set(7, state);
			return(this);
		}

		public boolean getShowDayAndNight() { 
			return(m_pDisplayOptions.get(8)); 
		}

		public ajmSunPath setShowDayAndNight(boolean state) {
			m_pDisplayOptions.set(8, state);
			return(this);
		}
		
		public boolean getShowCurrentSunPathDifferent() { 
			return(m_pDisplayOptions.get(9)); 
		}

		public ajmSunPath setShowCurrentSunPathDifferent(boolean state) {
			m_pDisplayOptions.set(9, state);
			return(this);
		}
		
		public boolean getMatchChartToHemisphere() { 
			return(m_pDisplayOptions.get(10)); 
		}

		public ajmSunPath setMatchChartToHemisphere(boolean state) {
			m_pDisplayOptions.set(10, state);
			return(this);
		}
		
		/**
		 * For example, speed 15 moves the location 1.5 degrees, the time 1 hour and the date 3
		 * days per frame. Speed 1 gives 0.1 degrees, 4 minutes and 0.2 days.
		 */
		public ajmSunPath setAnimationSpeed(float speed) {
			speed = constrain(speed, 1.0f, 100.0f);
			// the location animation speed is expressed as a multiple of 0.1 degrees
			// (minimum 0.1 degree)
			m_dLocationIncrement = max(
					radians(0.1f),
					radians(speed * 0.1f)
					);
			// if the current increment is negative 
			// make sure to leave it that way!
			if (m_dLatitudeIncrement < 0.0)
				m_dLatitudeIncrement = -m_dLocationIncrement;
			else
				m_dLatitudeIncrement = m_dLocationIncrement;
			// the time animation speed is 4 minutes * speed level (minimum 0.1 minute)
			m_dTimeIncrement = max(0.0016666667f, speed / 15.0f);
			// the date animation speed is a fifth of a day times the speed level
			// (minimum 0.05 days)
			m_fDateIncrement = max(1.0f / 20.0f, speed / 5.0f);
			return(this);
		}
		
		public boolean isAnimating() { return(!m_pAnimations.isEmpty()); }
		
		public boolean isAnimating(int parameter) {
			if ((parameter >= 0) && (parameter < 4))
				return(m_pAnimations.get(parameter));
			return(false);
		}
		
		public boolean setAnimating(int parameter, boolean state) {
			if ((parameter >= 0) && (parameter < 4)) {
				m_pAnimations.set(parameter, state);
				return(true);
			}
			return(false);
		}
		
		public void toggleAnimating(int parameter) {
			if ((parameter >= 0) && (parameter < 4)) {
				m_pAnimations.flip(parameter);
			}
		}
		
		/**
		 * The saved set is only replaced when something is running, so a second cancel keeps the
		 * first saved set.
		 */
		public void cancelAnimation() {
			if (isAnimating())
				m_pPreviousAnimations = (BitSet) m_pAnimations.clone();
			m_pAnimations.clear();
		}

		/**
		 * With nothing saved, restarting falls back to animating the time (bit 0).
		 */
		public void restartAnimation() {
			if ((m_pPreviousAnimations == null) || (m_pPreviousAnimations.isEmpty()))
				setAnimating(0, true);
			else
				for (int i = 0; i < 4; i++)
					m_pAnimations.set(i, m_pPreviousAnimations.get(i));
		}

		/**
		 * This returns true on any change of hover state, including leaving, so callers redraw
		 * once when the cursor exits. The hit box is 25 by 25 pixels around the canvas position. A
		 * negative position means the point is not on the canvas.
		 */
		public boolean isMouseOver() {
			boolean result = false;
			int radii = 12;
			// only test when we're drawn on the canvas
			if ((m_pCanvasPosition.x >= 0) && (m_pCanvasPosition.y >= 0)) {
				// are we inside a boundary of a specified number of pixels?
				result = (mouseX >= m_pCanvasPosition.x - radii)
						&& (mouseX <= m_pCanvasPosition.x + radii)
						&& (mouseY >= m_pCanvasPosition.y - radii)
						&& (mouseY <= m_pCanvasPosition.y + radii);
			}

			// has our hover-state changed since the last call?
			if (result != m_bIsHovering) {
				// yes! update state and return true
				m_bIsHovering = result;
				if (m_bIsHovering) {
					cursor(HAND);
				} else {
					cursor(ARROW);
				}
				return(true);
			} else
				// no, we're not interested!
				return(result);
		}
		
		public ajmSunPath(lib3D model, float x, float y, float z, float radii) {
			// Geometry3D is an inner class of lib3D, so model becomes its enclosing instance
			// through this qualified super call.
			model.super();
			if (model == null) {
				throw new NullPointerException("ERROR: ajmSunPath "
						+ "cannot have a null model object.");
			}
			m_pModel = model;
			m_pCanvas = m_pModel.getGraphicsCanvas();
			m_pModel.addBeginDrawEventListener(this);
			m_pModel.addEndDrawEventListener(this);
			// m_pCenter stays null until here, and setCenter, setRadius and initialiseArrays all
			// read it, so this must come first.
			m_pCenter = addVertex(x, y, z);
			setRadius(radii);
			// turn on some options by default
			m_pDisplayOptions.set(1, true);
			m_pDisplayOptions.set(2, true);
			m_pDisplayOptions.set(4, true);
			m_pDisplayOptions.set(3, true);
			m_pDisplayOptions.set(5, true);
			m_pDisplayOptions.set(6, true);
			m_pDisplayOptions.set(7, true);
			// This must follow setRadius because the vertex arrays are built from the radius at
			// the time of the call.
			initialiseArrays();
		}
		
		@Override
		public void handleBeginDraw(lib3D model, PGraphics canvas) {
			if (m_bIsTweening) {
				m_fTweenProgress += m_pModel.View.getTweenIncrement();
				// Sine ease-in-out: progress 0 gives 0, 0.5 gives 0.5 and 1 gives 1, so the change
				// starts and ends slowly.
				m_fTweenEasingValue = (1 + sin(-HALF_PI + (m_fTweenProgress * PI)))/2.0f;
				// Progress is a float sum of increments, so it may never equal 1 exactly. On
				// finishing, the "from" values are set to the current ones so the chart draws as
				// if no tween were running.
				if (m_fTweenProgress > 0.999f) {
					m_iTweenDiagramTypeFrom = m_iDiagramType;
					m_iTweenAltitudeProjectionFrom = m_iAltitudeProjection;
					m_fTweenEasingValue = 0.0f;
					m_fTweenProgress = 0.0f;
					m_bIsTweening = false;
				}
			}
			if (m_bUpdateRequired)
				updatePosition();
			// transform the position in model space into a canvas position
			m_pModel.View.modelToCanvas(m_pCenter, this.m_pCanvasPosition);
			// cache a value for the sun's current projected position to speed up drawing
			chartCoordinates((float) gui.SunPos.getSunAzimuthCWFromNorth(), (float) gui.SunPos.getSunAltitude(),
					m_pCachedSunPosition);
		}

		@Override
		public void handleEndDraw(lib3D model, PGraphics canvas) {
			// Requesting redraws keeps frames coming until the tween finishes.
			if (m_bIsTweening)
				gui.redraw(2);
			if (isAnimating()) {
				// update the sun time settings if we're animating it
				if (isAnimating(0) || isAnimating(1)) {
					double time = gui.SunPos.getLocalTime();
					if (isAnimating(0)) {
						time += m_dTimeIncrement;
						// Time restarts at 0 rather than carrying the overshoot. When date and
						// time both animate, the date advances one whole day only at this wrap.
						if (time > 24.0) {
							if (isAnimating(1))
								gui.dayOfYear += 1.0f;
							time = 0.0;
						}
					} else if (isAnimating(1))
						gui.dayOfYear += m_fDateIncrement;
					gui.setDateTime(gui.dayOfYear, time);
				}
				// update the observer location if it's animating
				if ((isAnimating(2)) || (isAnimating(3))) {
					double latitude = gui.SunPos.getLatitude();
					double longitude = gui.SunPos.getLongitude();
					if (isAnimating(2)) {
						// latitudes are animated as degree increments
						// but if we've reached an extent, the latitude
						// should switch from north to south (or vice versa).
						double extent = 1.5620696544647217; // about 89.5 degrees
						// At the extent, latitude is clamped and the direction reverses, so it
						// bounces between the poles instead of passing them.
						if (latitude > extent) {
							m_dLatitudeIncrement = -m_dLocationIncrement;
							latitude = extent;
						}
						if (latitude <= -extent) {
							m_dLatitudeIncrement = m_dLocationIncrement;
							latitude = -extent;
						}
						latitude += m_dLatitudeIncrement;
					}
					if (isAnimating(3)) {
						// longitudes are animated as degree increments
						// and wrapped back into the range -PI to PI
						longitude += 2.0 * m_dLocationIncrement;
						longitude = lib3D.wrapAngleAtPI((float)longitude);
					}
					gui.setLocation(latitude, longitude);
				} 
				// make sure we update display at the end of the animation sequence
				gui.redraw(2);
			}
		}

		@Override
		public void update(boolean recalculate) {
			// Extents are reset before the base update so stale bounds from a former radius or
			// center are dropped. The box runs from the chart plane up to one radius above it.
			m_pExtents.reset();
			super.update(recalculate);
			// include the chart's extents in the model space
			m_pExtents.update(m_pCenter.x + m_fRadius, m_pCenter.y + m_fRadius, 
					m_pCenter.z + m_fRadius);
			m_pExtents.update(m_pCenter.x - m_fRadius, m_pCenter.y - m_fRadius, 
					m_pCenter.z);
		}
		
		/**
		 * The chart never reports a hit, so ray picking passes through it.
		 */
		@Override
		public int intersect(lib3D.HitTestRay3D ray3D) { return (0); } 

		@Override
		public int select(lib3D.HitTestRay3D ray3D) {	return(0); }
		
		@Override
		public PVector getSurfaceNormal(PVector result) {
			// The chart lies in the XY plane, so the normal is always the Z axis. A caller's
			// vector is reused when given.
			if (result == null)
				result = new PVector();
			result.set(lib3D.Z_Axis);
			return(result);
		}

		@Override
		public boolean draw(libVars.RENDER_MODE renderMode, libVars.RENDER_COLOR colourMode) {
			if (!isVisible())
				return (false);
			// the render modes are matched by their position in the enumeration
			switch (renderMode.ordinal()) {
			case 2:
			case 4:
				// The sun sphere is a filled shape, so it is skipped when no colour mode is set.
				if (colourMode != libVars.RENDER_COLOR.None)
					drawSurface();
				break;
			case 6:
				drawOutline();
				break;

			default:
				break;
			}
			return (true);
		}

		@Override
		protected void drawOutline() {
			// various and sundry configurable lines...
			m_pCanvas.pushStyle();
			// solstice lines: yellow, extended width
			if (getShowMonthlyLines()) {
				m_pCanvas.stroke(0xFFFFFF00);
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight() + 0.5f);
				drawDailySunPathLine(172, m_iPathStyle);
				drawDailySunPathLine(354, m_iPathStyle);
				// draw the monthly lines in between: dimmed, standard width
				m_pCanvas.stroke(0x88FFDD00);
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight());
				// d takes 324, 294, 264, 234, 204 and 174, all between the two solstice lines.
				for (int d = 324; d > 172; d -= 30) {
					drawDailySunPathLine(d, m_iPathStyle);
				}
			}
			if (getShowAnalemmaLines()) {
				// Both limits start at noon and are widened to the earliest sunrise and latest
				// sunset of either solstice. The loop excludes stopHr.
				int startHr = 12;
				int stopHr = 12;
				if (getShowDayAndNight()) {
					// show the lines for every hour of the day and night
					startHr = 0;
					stopHr = 24;
				} else {
					// otherwise cover the earliest sunrise and latest sunset of both solstices
					m_pWorkingSunPos.setDayOfTheYear(172, 12.0);
					if (Math.floor(m_pWorkingSunPos.getSunriseTime()) < startHr)
						startHr = (int) Math.floor(m_pWorkingSunPos.getSunriseTime());
					if (Math.ceil(m_pWorkingSunPos.getSunsetTime()) > stopHr)
						stopHr = (int) Math.ceil(m_pWorkingSunPos.getSunsetTime());
					m_pWorkingSunPos.setDayOfTheYear(355, 12.0);
					if (Math.floor(m_pWorkingSunPos.getSunriseTime()) < startHr)
						startHr = (int) Math.floor(m_pWorkingSunPos.getSunriseTime());
					if (Math.ceil(m_pWorkingSunPos.getSunsetTime()) > stopHr)
						stopHr = (int) Math.ceil(m_pWorkingSunPos.getSunsetTime());
				}
				m_pCanvas.stroke(0x88FFDD00);
				// Noon is skipped here and drawn last so the yellow line lies on top of the
				// others.
				for (int hr = startHr; hr < stopHr; hr++) {
					if (hr != 12.0f)
						drawHourlySunPathLine(hr, m_iPathStyle);
				}
				// draw the midday (12 pm) line in yellow
				m_pCanvas.stroke(0xFFFFFF00);
				drawHourlySunPathLine(12.0f, m_iPathStyle);
			}

			// draw the current sunpath
			if (getShowCurrentSunPath()) {
				int style = m_iPathStyle;
				m_pCanvas.stroke(m_pModel.DisplaySettings.getHiliteColor());
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight() + 0.5f);
				if (getShowCurrentSunPathDifferent()) {
					// toggle the path style
					style = ((m_iPathStyle != 0) ? 0 : 2);
				}
				drawDailySunPathLine(gui.SunPos.getDayOfTheYear(), style);
			}
			// draw the chart border, outer and inner lines, tick-marks etc.
			drawDiagramLines();

			m_pCanvas.popStyle();
		}

		@Override
		protected void drawSurface() {
			// The sun is drawn only at or above the horizon, unless night hours are shown.
			if (getShowCurrentSunPos() && (getShowDayAndNight() || (gui.SunPos.getSunAltitude() >= 0.0))) {
				m_pCanvas.fill(m_pModel.DisplaySettings.getHiliteColor());
				// draw the current sun position
				m_pModel.drawSphere3D(m_pCachedSunPosition, getSunSize());
			}
		}

		protected void initialiseArrays() {
			float phi = 0.0f;
			// 72 steps of TWO_PI/72 give 5 degrees each. Adding HALF_PI makes index 0 the +Y point
			// of the circle.
			float phiFactor = (TWO_PI / 72.0f);
			float outerRadius = (m_fOuterRadiusFactor * m_fRadius);
			float tickRadius = (m_fTickMarkFactor * m_fRadius);

			// pre-compute sin and cos of 5 degree increments
			m_pTrigTableSin = new float[72];
			m_pTrigTableCos = new float[72];
			m_pOuterCircleVertices = new PVector[72];
			m_pInnerCircleVertices = new PVector[72];
			m_pTickMarkVertices = new PVector[72];

			for (int p = 0; p < 72; p++) {
				// start at the top of the unit circle and move counterclockwise
				float angle = phi + HALF_PI;
				m_pTrigTableSin[p] = sin(angle);
				m_pTrigTableCos[p] = cos(angle);
				// compute 3D points projected onto the XY plane
				m_pOuterCircleVertices[p] = new PVector(
						m_pCenter.x + (outerRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (outerRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pInnerCircleVertices[p] = new PVector(
						m_pCenter.x + (m_fRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (m_fRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pTickMarkVertices[p] = new PVector(
						m_pCenter.x + (tickRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (tickRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				// continue in 5 degree increments
				phi += phiFactor;
			}
			m_bUpdateRequired = false;
		}

		/**
		 * This reuses the PVectors allocated by initialiseArrays, so that must have run first.
		 * Only positions change; the trig tables stay fixed.
		 */
		public void updatePosition() {
			float outerRadius = (m_fOuterRadiusFactor * m_fRadius);
			float tickRadius = (m_fTickMarkFactor * m_fRadius);

			for (int p = 0; p < 72; p++) {
				// recompute 3D points projected onto the XY plane
				m_pOuterCircleVertices[p].set(
						m_pCenter.x + (outerRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (outerRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pInnerCircleVertices[p].set(
						m_pCenter.x + (m_fRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (m_fRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pTickMarkVertices[p].set(
						m_pCenter.x + (tickRadius * m_pTrigTableCos[p]),
						m_pCenter.y + (tickRadius * m_pTrigTableSin[p]), 
						m_pCenter.z);
			}
			m_bUpdateRequired = false;
		}
		
		/**
		 * Projection 0 returns the altitude unchanged. The other projections build a cosine and
		 * return its acos. For projection 1, altitude 0 gives 0 and altitude HALF_PI gives
		 * HALF_PI.
		 */
		protected float projectedAltitude(int projection, float altitudeInRadians) {
			float cosine = 0.0f;
			switch (projection) {
			case 1:
				cosine = ((HALF_PI - altitudeInRadians) / HALF_PI);
				break;
			case 2:
				cosine = (cos(altitudeInRadians) / (1.0f + sin(altitudeInRadians)));
				break;
			case 3:
				cosine = (1 - cos(HALF_PI - altitudeInRadians));
				break;
			case 4:
				// below about atan(0.1) the projected value runs off the chart
				if (altitudeInRadians < 0.09966865f)
					return(0.0f);
				else
					cosine = (tan(HALF_PI - altitudeInRadians) * 0.1f);
				break;
			default:
				return(altitudeInRadians);
			}
			// Values outside [-1, 1] are handled here because acos would return NaN for them.
			if (cosine >= 1.0f)
				return(0.0f);
			if (cosine <= -1.0f)
				return(-PI);
			return(acos(cosine));
		}
		
		protected float projectedRadius(int mapping, int projection, float altitudeInRadians) {
			// non-trigonometric mappings calculate radius directly, not through an angle,
			// so we return 1 and rely on the altitude calculation to give us a radius factor.
			if (mapping == 3)
				return(1.0f);
			return(cos(altitudeInRadians));
		}
	}
	
}
