import java.awt.event.KeyEvent;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

@SuppressWarnings("serial")
public class SunPathProjections extends PApplet {

	public class ajmGui extends libGui {

		// RELATED OBJECTS: Geometry, Graphics & Items
		public final /*Model*/ lib3D Model;
		public /*Selection*/ ajmSelection SelectionManager = null;
		public /*Sun-Path*/ ajmSunPath SunPath = null;
		public /*Sun-Position*/ libSolar SunPos = null;

		// USER-INTERFACE ITEMS
		// - Gui-Groups
		public GButton buttonPlay = null;
		public GSlider sliderAnimation = null;
		public GTabList tablistInteractive = null;
		/**
		 * Stays -1 until the menu items for the times are created.
		 */
		public GMenu menuDateTime = null;		public int iMenuItemTimes = -1;			// index of first of chunk of menu items for sunrise, solar-noon and sunset.
		public GPanel panelViewSelector = null;
		public GSlider sliderViewAzi = null;
		public GSlider sliderViewAlt = null;
		public GSlider sliderViewZoom = null;
		public GSlider sliderViewAngle = null;

		/**
		 * Values for m_iAnimateDateTime. 0 means no date/time animation is running.
		 */
		protected int ANIMATE_TO_SIGNIFICANT_DATE = 1;
		protected int ANIMATE_TO_SIGNIFICANT_TIME = 2;

		private int m_iAnimateDateTime = 0;					// flag to indicate currently animating date/time
		private float m_fAnimateDateTimeIncrement = 1.0f;	// interpolation factor
			
		private float targetDayOfYear = 172.0f;
		private float targetTimeOfDay = 12.0f;

		private float timeOfDay = 10.0f;			// local time of day
		private float dayOfYear = 80.0f;			// day of year


		class ajmSpinner extends GSpinner {

			@Override
			protected ajmSpinner getThis() { return this; }
			
			public ajmSpinner() { super(); }		

			@Override
			public boolean handlePointerEvent() {
				boolean bEventHandled = super.handlePointerEvent();
				return bEventHandled;
			}

			@Override
			public boolean handleKeyEvent() {
				// On tab 1, releasing an arrow or page key triggers redraw(0) before normal key
				// handling.
				if (tablistInteractive.getSelectedItemIndex() == 1) { 
					if (ActiveEvent.getEventType() == libVars.EVENT.KEY_RELEASED) {

						switch (ActiveEvent.getKeyCode()) {
						// SELECTION-MOVE-DISTANCE
						case KeyEvent.VK_UP:
						case KeyEvent.VK_RIGHT:
						case KeyEvent.VK_PAGE_UP:
						case KeyEvent.VK_LEFT:
						case KeyEvent.VK_DOWN:
						case KeyEvent.VK_PAGE_DOWN:
							redraw(0);
							break;
						}
					}
				}
				return super.handleKeyEvent();
			}

			@Override
			public void draw() {
				update();
				super.draw();
			}

			public void update() {
				// The value is not refreshed while the control is pressed or checked.
				if (!isPressed() && !isChecked()) {
					switch (tablistInteractive.getSelectedItemIndex()) {
					// 1. EDITOR
					case 1: // SELECTION
						setValueWithoutNotifying(SelectionManager.getMoveDistance());
						break;					
					// 2. SUN-PATH PROPERTIES
					case 2: // RADIUS					
						setValueWithoutNotifying(SunPath.getRadius());
						break;					
					// 3. VIEWER
					case 9: // CAM-AZI
						setValueWithoutNotifying(degrees(libVars.wrapAngleAtPI(Model.View.getCameraAzimuth())));
						break;					
					case 10: // CAM-ALT
						setValueWithoutNotifying(degrees(libVars.wrapAngleAtPI(Model.View.getCameraAltitude())));
						break;					
					case 11: // CAM-ZOOM
						setValueWithoutNotifying(Model.View.getCameraZoomFactor());
						break;					
					case 12: // CAM-ANGLE
						setValueWithoutNotifying(degrees(Model.View.getCameraAngle()));
						break;					
					}
				}
			}					

		}

		class ajmSystemEventListener extends GSystemEventListener {

			ajmSystemEventListener() { super(); }

			/**
			 * The step is the coordinate snap. Holding shift reverses its direction.
			 */
			protected float nudgeIncrement() {
				if (ActiveEvent.isModifierKeyPressed(KeyEvent.VK_SHIFT)) {
					return -Model.HotSpotManager.getCoordinateSnap();
				} else {
					return Model.HotSpotManager.getCoordinateSnap();
				} 			
			}

			protected void nudgeHotSpot(PVector direction) {
				Model.HotSpotManager.getActiveHotSpot().moveBy(direction);
			}

			@Override
			public boolean manageKeyEvent(int keyCode) {
				boolean bManaged = true;	// assume
				switch (keyCode) {
				case 3:
				case KeyEvent.VK_ESCAPE: 
					
					// Each press cancels one thing, in this order: sun-path animation, selection,
					// active hot-spot, auto-rotate. The key is reported unmanaged only when none
					// of these applies.
					if (SunPath.isAnimating()) {
						SunPath.cancelAnimation();
						sliderAnimation.setVisible(false);
						buttonPlay.setVisible(false);
						buttonPlay.setCheckedWithoutNotifying(false);
						updateInterfaceItems();
						
					}	
					else if (SelectionManager.hasSelection()) SelectionManager.clearSelection();
					else if (Model.HotSpotManager.hasActiveHotSpot()) { Model.HotSpotManager.setActiveHotSpot(null); updateSelectionPanel(); }
					else if (Model.View.getAutoRotate()) Model.View.setAutoRotate(false);
					else bManaged = false;		// no further action...
					break;
				
				case 88: // X
					// The key counts as managed even when there is no active hot-spot to nudge.
					if (Model.HotSpotManager.hasActiveHotSpot()) nudgeHotSpot(new PVector(nudgeIncrement(), 0, 0));
					break;

				case 89: // Y
					if (Model.HotSpotManager.hasActiveHotSpot()) nudgeHotSpot(new PVector(0, nudgeIncrement(), 0));
					break;

				case 90: // Z
					if (Model.HotSpotManager.hasActiveHotSpot()) nudgeHotSpot(new PVector(0, 0, nudgeIncrement()));
					break;

				default:
					bManaged = false;
					break;
				}

				return bManaged;
			}

			@Override
			public void managePreDraw(PGraphics canvas) {
				// if visible, 
				if (panelViewSelector.isVisible()) {
					// 'if cam-azi is not being edited, update its value...'
					if (sliderViewAzi.isPressed() || sliderViewAzi.getIncremented()) {}
					else sliderViewAzi.setValueWithoutNotifying(degrees(Model.View.getCameraAzimuth()));
						
					if (sliderViewAlt.isPressed() || sliderViewAlt.getIncremented()) {}
					else sliderViewAlt.setValueWithoutNotifying(degrees(Model.View.getCameraAltitude()));

					if (sliderViewZoom.isPressed() || sliderViewZoom.getIncremented()) {}
					else {
						float value = Model.View.getCameraZoomFactor();
						// Zoom factors below 1 map to negative slider values and factors of 1 or
						// more map to zero or above. For example, 0.5 gives -1, 0.25 gives -3 and
						// 2 gives 1. Both branches give 0 at a factor of 1. A factor of 0 would
						// divide by zero.
						if (value < 1) sliderViewZoom.setValueWithoutNotifying(-1.0f / value + 1.0f);
						else sliderViewZoom.setValueWithoutNotifying(value - 1.0f);
					}
					
					if (sliderViewAngle.isPressed() || sliderViewAngle.getIncremented()) {}
					else sliderViewAngle.setValueWithoutNotifying(degrees(Model.View.getCameraAngle()));
						
				}
				
				// View tweening takes priority. While it runs, the date/time animation pauses and
				// the menu captions below are not refreshed.
				if (Model.View.isAnimating()) {
					// wait for animation to finish...
					return;
				}
				else if (m_iAnimateDateTime > 0) {
					// The factor grows by the view's tween step each frame. Past 0.95 it is pinned
					// to 1.0, and the flag is cleared further down in the same frame. An animation
					// started while the factor is still 1.0 reaches that threshold on its first
					// frame.
					m_fAnimateDateTimeIncrement += Model.View.getTweenIncrement();
					if (m_fAnimateDateTimeIncrement > 0.95f) m_fAnimateDateTimeIncrement = 1.0f;

					if (m_iAnimateDateTime == ANIMATE_TO_SIGNIFICANT_DATE) {
						// If the current day is past the target, 365 is taken off it so the
						// animation runs forward through the year end. For example, day 300 to
						// target 172 interpolates from -65 up to 172.
						float d = (dayOfYear > targetDayOfYear) ? dayOfYear - (float)365.0 : dayOfYear;
						d = interpolate(d, targetDayOfYear, m_fAnimateDateTimeIncrement);
						setDateTime(d, timeOfDay);
					}
					else if (m_iAnimateDateTime == ANIMATE_TO_SIGNIFICANT_TIME) {
						setDateTime(dayOfYear, interpolate(timeOfDay, targetTimeOfDay, m_fAnimateDateTimeIncrement));
					}
					// refresh the controls being updated 
					redraw(2);
					// stop once the interpolation is complete
					if (m_fAnimateDateTimeIncrement > 0.95f) m_iAnimateDateTime = 0;
				}
				
				// if date/time menu visible,
				if (menuDateTime.isVisible()) {
					// only update while the sun-path is animating.
					if (SunPath.isAnimating(1)
						|| SunPath.isAnimating(2)
						|| SunPath.isAnimating(3)) {
							menuDateTime.setItemCaption(iMenuItemTimes + 0, "Sunrise (" + formatValue((float)SunPos.getSunriseTime(), "<?time>") + ")");
							menuDateTime.setItemCaption(iMenuItemTimes + 2, "Solar Noon (" + formatValue((float)SunPos.convertSolarTimeToLocalTime(12.0), "<?time>") + ")");
							menuDateTime.setItemCaption(iMenuItemTimes + 3, "Sunset (" + formatValue((float)SunPos.getSunsetTime(), "<?time>") + ")");
					}
				}
			}	
		}		
		
		class ajmTouchSlider extends GTouchSlider {
			
			@Override
			protected ajmTouchSlider getThis() { return this; }
			
			public ajmTouchSlider() { super(); }

			@Override
			public boolean handlePointerEvent() {
				boolean bEventHandled = super.handlePointerEvent();
				return bEventHandled;
			}

			@Override
			public boolean handleKeyEvent() {
				if (tablistInteractive.getSelectedItemIndex() == 1) { 
					if (ActiveEvent.getEventType() == libVars.EVENT.KEY_RELEASED) {

						switch (ActiveEvent.getKeyCode()) {
						// SELECTION-MOVE-DISTANCE
						case KeyEvent.VK_UP:
						case KeyEvent.VK_RIGHT:
						case KeyEvent.VK_PAGE_UP:
						case KeyEvent.VK_LEFT:
						case KeyEvent.VK_DOWN:
						case KeyEvent.VK_PAGE_DOWN:
							redraw(0);
							break;
						}
					}
				}

				return super.handleKeyEvent();
			}

			@Override
			public void draw() {
				update();
				super.draw();
			}

			private void update() {
				if (!isPressed() && !isChecked()) {
					switch (tablistInteractive.getSelectedItemIndex()) {
					// 1. EDITOR
					case 1: // SELECTION
						setValueWithoutNotifying(SelectionManager.getMoveDistance());
						break;					
					// 2. SUN-PATH PROPERTIES
					case 2: // RADIUS					
						setValueWithoutNotifying(SunPath.getRadius());
						break;					
					// 3. VIEWER
					case 9: // CAM-AZI
						setValueWithoutNotifying(degrees(libVars.wrapAngleAtPI(Model.View.getCameraAzimuth())));
						break;					
					case 10: // CAM-ALT
						setValueWithoutNotifying(degrees(libVars.wrapAngleAtPI(Model.View.getCameraAltitude())));
						break;					
					case 11: // CAM-ZOOM
						float value = Model.View.getCameraZoomFactor();
						// Same zoom mapping as the view-selector panel, so 0.5 shows as -1 and 2
						// shows as 1.
						if (value < 1) setValueWithoutNotifying(-1.0f / value + 1.0f);
						else setValueWithoutNotifying(value - 1.0f);
						break;					
					case 12: // CAM-ANGLE
						setValueWithoutNotifying(degrees(Model.View.getCameraAngle()));
						break;					
					}
				}
			}

			@Override
			protected void drawSliderBackground(int majorTickSize, int startPos) {
				// SUNRISE => SUNSET
				if (tablistInteractive.getSelectedItemIndex() == 4) {

					float sunrise = (float)SunPos.getSunriseTime();
					float sunset = (float)SunPos.getSunsetTime();					
					// Twilight allowance scales with the night length. For sunrise at 6 and sunset
					// at 18, both offsets are 0.5, so the daytime band covers 6.5 to 17.5.
					float sunsetOffset = (24.0f - sunset) / 12.0f;	// twilight allowance
					float sunriseOffset = sunrise / 12.0f;	// twilight allowance
	
					int x1 = (m_iScaleRight - majorTickSize);
					int x1a = (m_iScaleLeft + majorTickSize);

					int colorDay = transparentColor(Model.DisplaySettings.getBackgroundColorDay(), 128);		// 50% transparency
					m_pCanvas.noStroke();
					// Each vertex pair adds one band to the quad strip, and the fill set before a
					// pair colours that edge.
					m_pCanvas.beginShape(QUAD_STRIP);
					// pre-sunrise
					m_pCanvas.fill(0x33000044);  
					m_pCanvas.vertex(x1a, m_iScaleBottom);
					m_pCanvas.vertex(x1, m_iScaleBottom);
					
					// The twilight and day bands are drawn only when sunrise plus its allowance
					// falls before sunset. Otherwise the strip goes straight from the pre-sunrise
					// shade at the bottom to the top.
					if ((sunrise + sunriseOffset) < sunset) {

						m_pCanvas.fill(0x22000044);
						//vary with sunrise time...
						int y = m_iScaleBottom - (int)((sunrise - 1.0f) * m_fScaleRatio);
						y = constrain(y, m_iScaleTop, m_iScaleBottom);
						m_pCanvas.vertex(x1a, y);
						m_pCanvas.vertex(x1, y);

						if (sunrise < sunset) {						
							m_pCanvas.fill(colorDay); 								// daytime
							y = m_iScaleBottom - (int)((sunrise + sunriseOffset) * m_fScaleRatio);
							m_pCanvas.vertex(x1a, y);
							m_pCanvas.vertex(x1, y);
							y = m_iScaleBottom - (int)((sunset - sunsetOffset) * m_fScaleRatio);
							m_pCanvas.vertex(x1a, y);
							m_pCanvas.vertex(x1, y);

							m_pCanvas.fill(0x22000044);
						}
						//vary with sunset time...						
						y = m_iScaleBottom - (int)((sunset + 1.0f) * m_fScaleRatio);
						y = constrain(y, m_iScaleTop, m_iScaleBottom);
						m_pCanvas.vertex(x1a, y);
						m_pCanvas.vertex(x1, y);

						m_pCanvas.fill(0x33000044);  							// post-sunset
					}
					
					m_pCanvas.vertex(x1a, m_iScaleTop);
					m_pCanvas.vertex(x1, m_iScaleTop);
					m_pCanvas.endShape();
					
				}
				if (tablistInteractive.getSelectedItemIndex() == 5) {

					int x1 = (m_iScaleRight - majorTickSize);
					int x1a = (m_iScaleLeft + majorTickSize);

					boolean bSouth = SunPos.isSouthernHemisphere();
					// alpha grows with the absolute latitude
					int c = 0x04000000 + (int)(abs((float)SunPos.getLatitude() / HALF_PI) * 51.0f) * 0x00ffffff;
					
					m_pCanvas.noStroke();
					m_pCanvas.beginShape(QUAD_STRIP);
					// The colour order is mirrored for the southern hemisphere.
					m_pCanvas.fill(c + (bSouth ? 0x00ffff00 : 0x000000ff));
					m_pCanvas.vertex(x1a, m_iScaleBottom);
					m_pCanvas.vertex(x1, m_iScaleBottom);				
					m_pCanvas.fill(c + (bSouth ? 0x00ff8844 : 0x0000ff00));
					int y = m_iScaleBottom - (int)(100.0f * m_fScaleRatio);
					m_pCanvas.vertex(x1a, y);
					m_pCanvas.vertex(x1, y);
					m_pCanvas.fill(c + (bSouth ? 0x000000ff : 0x00ffff00));
					y = m_iScaleBottom - (int)(195.0f * m_fScaleRatio);
					m_pCanvas.vertex(x1a, y);
					m_pCanvas.vertex(x1, y);
					m_pCanvas.fill(c + (bSouth ? 0x0000ff00 : 0x00ff8844));
					y = m_iScaleBottom - (int)(290.0f * m_fScaleRatio);
					m_pCanvas.vertex(x1a, y);
					m_pCanvas.vertex(x1, y);

					m_pCanvas.fill(c + (bSouth ? 0x00ffff00 : 0x000000ff));
					m_pCanvas.vertex(x1a, m_iScaleTop);
					m_pCanvas.vertex(x1, m_iScaleTop);
					
					m_pCanvas.endShape();
					
				}
			}
		}
	}
	
	ajmGui gui = null;

	@Override
	public void settings() {		// GUI front-end...
		// 1. Display settings...
		libSys.setAppTitle("Sun-Path Projections");
		libSys.setCopyright("© Sample Author, 2014");
		
		// USER SETTINGS...
		libSys.UserPrefs.setPath("/performativedesign/javatools/");
		libSys.UserPrefs.setKeyName("sunpath_projections");

		libGui.setSize(this);
	}

	@Override
	public void setup() {
		sphereDetail(12, 12);
		gui = new ajmGui(this, g);
		frameRate(30);
	}

	@Override
	public void draw() {
		gui.drawIfRequired();
	}
}
