import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SunPathProjections extends PApplet
{
	// APPLICATION INTERFACE
	//
	ajmGui gui = null;
	//
	// END APPLICATION INTERFACE

	@SuppressWarnings("unchecked")
	public class ajmGui
		extends libGui
	{
		// Graphics Provider: Graphics Canvas with Camera and associated mouse event reflexes.
		//
		public final lib3D Model;
		//
		// Solar Model calculation 
		//
		public libSolar SunPos = null;
		public libGui.GTabList tablistInteractive = null;
		public libGui.GBaseSlider sliderInteractive = null;
		public libGui.GButton buttonMapFactor = null;
		public float m_fMapDragFactor = 1.0f;
		public String m_sMapFormat = "%.1f°";
		public int iGap = 5;

		class ajmMapImage extends GBaseImage<ajmMapImage>
		{
			@Override
			protected ajmMapImage getThis()
			{
				return this;
			}

			private libVars.ArrowPointerStyle m_pArrowStyle = new ArrowPointerStyle();

			public int getSelectedAxis()
			{
				return m_iSelectedAxis;
			}

			public boolean setSelectedAxis(int axis)
			{
				m_iSelectedAxis = axis;
				return true;
			}

			private int m_iSelectedAxis = 0;
			private float m_fInitialLongitude = 0;
			private float m_fInitialLatitude = 0;

			/**
			 * Extra diameter the pulse ring grows to, as a multiple of the point size.
			 */
			private float m_fAnimationRadius = 12 * getAppropriatePointSize();
			private float m_fAnimationFraction = 0;

			public ajmMapImage(libGui.GGlyph img)
			{
				super(img);
				//
				m_pArrowStyle.setStyle(ARROW_STYLE.Linear45deg);
				m_pArrowStyle.setSize(4 * getAppropriatePointSize());
				m_pArrowStyle.setOffset(25);
				m_pArrowStyle.setGap(8);
			}

			/**
			 * Maps the location to canvas pixels. Longitude -PI..PI spans Left..Left+width, so 0
			 * lands mid-width. Latitude +HALF_PI is at the top, counted up from Bottom.
			 */
			public libGui.GPoint getLocationCanvasPos()
			{
				libGui.GPoint pos = new GPoint();
				pos.x =//
					Extents.Left
						+ (int) (//
								((SunPos.getLongitude() + PI) / TWO_PI)//
									* getWidth()//
								//
						)//
				;
				// - getLatitude : Up(+90) > Down(-90)...
				pos.y =//
					Extents.Bottom
						- (int) (//
									((SunPos.getLatitude() + HALF_PI) / PI)//
										* getHeight()//
								//
						)//
				;
				return pos;
			}

			/**
			 * Hit-tests the two drag markers and sets the axis: 0 none, 1 latitude marker, 2
			 * longitude marker, 3 both within the selection radius. Returns true only when the
			 * axis changed, so callers refresh only on a change.
			 */
			public boolean setSelectedAxis(int x, int y)
			{
				int lastNode = m_iSelectedAxis;
				float minDist = Model.HotSpotManager.getSelectionRadius();
				// Cleared before testing, so a pointer away from both markers always leaves axis
				// 0.
				m_iSelectedAxis = 0;
				float d;
				// Latitude is measured in degrees north of the equator, -90 to 90
				// - Locations south of the Equator are indicated using negative numbers.
				// Longitude is measured in degrees east of Greenwich, England, -180 to 180
				// - Locations west of the Prime Meridian, for example in North America, are indicated using negative numbers. 
				d = abs(y - m_pLatitudeDragMarker.y);
				if (d < minDist)
				{
					m_iSelectedAxis = 1;
					d = minDist;
				}
				d = abs(x - m_pLngitudeDragMarker.x);
				if (d < minDist)
				{
					if (m_iSelectedAxis == 1)
						m_iSelectedAxis = 3;
					else
						m_iSelectedAxis = 2;
					d = minDist;
				}
				//
				if (m_iSelectedAxis == 1)
				{
					cursor(MOVE);
				}
				else if (m_iSelectedAxis == 2)
				{
					cursor(MOVE);
				}
				else if (m_iSelectedAxis == 3)
				{
					cursor(HAND);
				}
				else if (isPressed())
				{
					cursor(HAND);
				}
				else
				{
					cursor(ARROW);
				}
				if (lastNode != m_iSelectedAxis)
					return true;
				return false;
			}

			private PVector m_pLatitudeDragMarker = new PVector();
			private PVector m_pLngitudeDragMarker = new PVector();

			@Override
			public void drawContents()
			{
				super.drawContents();

				{
					PGraphics canvas = getGraphicsCanvas();
					if (canvas != null)
					{
						// Map position of the current location:
						int x = //
							Extents.Left
								+ (int) (//
										((SunPos.getLongitude() + PI) / TWO_PI)//
											* getWidth()//
										//
								)//
						;
						int y = //
							Extents.Bottom// Up
								- (int) (//
										((SunPos.getLatitude() + HALF_PI) / PI)//
											* getHeight()//
									//
								)//
						;

						// Pressed with no axis selected means the whole map is being dragged
						// rather than one axis marker.
						boolean isDragging = (isPressed() && (m_iSelectedAxis == 0));

						int colorNormal = color(96, 96, 255, 255);
						int colorHilite = color(255, 0, 0, 255);

						int radii = getAppropriatePointSize();
						int midwayX = (Extents.Left + Extents.Right) / 2;
						int midwayY = (Extents.Top + Extents.Bottom) / 2;

						// Place the axis drag markers on the far side of the map from the location
						//
						m_pLatitudeDragMarker.y = y;
						if (x < midwayX)
							m_pLatitudeDragMarker.x = Extents.Right - 2 * radii;
						else
							m_pLatitudeDragMarker.x = Extents.Left + 2 * radii;

						m_pLngitudeDragMarker.x = x;
						if (y < midwayY)
							m_pLngitudeDragMarker.y = Extents.Bottom - 2 * radii;
						else
							m_pLngitudeDragMarker.y = Extents.Top + 2 * radii;

						LookAndFeel.beginLineDrawing();
						canvas.noFill();
						canvas.strokeWeight(1);
						//
						if (isDragging)
							canvas.stroke(colorHilite);
						else
							canvas.stroke((m_iSelectedAxis > 0) && (m_iSelectedAxis != 2) ? colorHilite : colorNormal);
						//
						canvas.line(Extents.Left, y, x - radii, y);
						canvas.line(x + radii, y, Extents.Right, y);

						{
							float arrowSize = 0.5f * radii;
							canvas.beginShape(TRIANGLES);
							canvas.vertex(m_pLatitudeDragMarker.x - 2 * arrowSize,
								m_pLatitudeDragMarker.y - arrowSize);
							canvas.vertex(m_pLatitudeDragMarker.x + 2 * arrowSize,
								m_pLatitudeDragMarker.y - arrowSize);
							canvas.vertex(m_pLatitudeDragMarker.x, m_pLatitudeDragMarker.y - 4 * arrowSize);
							//
							canvas.vertex(m_pLatitudeDragMarker.x - 2 * arrowSize,
								m_pLatitudeDragMarker.y + arrowSize);
							canvas.vertex(m_pLatitudeDragMarker.x + 2 * arrowSize,
								m_pLatitudeDragMarker.y + arrowSize);
							canvas.vertex(m_pLatitudeDragMarker.x, m_pLatitudeDragMarker.y + 4 * arrowSize);
							canvas.endShape();
						}

						//
						if (isDragging == false)
							canvas.stroke((m_iSelectedAxis > 0) && (m_iSelectedAxis != 1) ? colorHilite : colorNormal);
						//
						canvas.line(x, Extents.Top, x, y - radii);
						canvas.line(x, y + radii, x, Extents.Bottom);

						{
							float arrowSize = 0.5f * radii;
							canvas.beginShape(TRIANGLES);

							canvas.vertex(m_pLngitudeDragMarker.x - arrowSize,
								m_pLngitudeDragMarker.y - 2 * arrowSize);
							canvas.vertex(m_pLngitudeDragMarker.x - arrowSize,
								m_pLngitudeDragMarker.y + 2 * arrowSize);
							canvas.vertex(m_pLngitudeDragMarker.x - 4 * arrowSize, m_pLngitudeDragMarker.y);
							//
							canvas.vertex(m_pLngitudeDragMarker.x + arrowSize,
								m_pLngitudeDragMarker.y - 2 * arrowSize);
							canvas.vertex(m_pLngitudeDragMarker.x + arrowSize,
								m_pLngitudeDragMarker.y + 2 * arrowSize);
							canvas.vertex(m_pLngitudeDragMarker.x + 4 * arrowSize, m_pLngitudeDragMarker.y);

							canvas.endShape();
						}

						// Pulse ring: t runs 0..1 on a sine curve while the ring widens and fades.
						// At fraction 0.5, t≈0.71, alpha≈57 and stroke≈5.7.
						float t = sin(m_fAnimationFraction * HALF_PI);
						canvas.strokeWeight(8 * t);
						canvas.stroke(transparentColor(colorNormal, (int) ((1.0f - t) * 196.0f)));
						t = radii + t * m_fAnimationRadius;
						canvas.ellipse(x, y, t, t);
						//
						canvas.strokeWeight(1);
						canvas.stroke((isDragging || (m_iSelectedAxis > 0)) ? colorHilite : colorNormal);
						//
						canvas.ellipse(x, y, 3 * radii, 3 * radii);
						// Fills with the stroke colour just set, so the dot matches the ring.
						canvas.fill(canvas.strokeColor);
						canvas.ellipse(x, y, radii, radii);

						if (isDragging)
						{
							PVector center = new PVector(x, y);
							PVector mouse = new PVector(//
								ActiveEvent.getPointerX(),
								ActiveEvent.getPointerY());
							m_pArrowStyle.setGap(radii);
							canvas.stroke(colorHilite);
							canvas.fill(canvas.strokeColor);
							canvas.ellipse(ActiveEvent.getPointerX(),
								ActiveEvent.getPointerY(),
								radii, radii);
							LookAndFeel.drawArrowPointer(ActiveEvent.getPointerX(),
								ActiveEvent.getPointerY(),
								ActiveEvent.getPointerX(),
								ActiveEvent.getPointerY(),
								x, y,
								3 * radii, 2 * radii,
								ARROW_STYLE.Linear45deg, ARROW_HEAD.Architectural);
						}

						LookAndFeel.endLineDrawing();

						if (isPressed())
						{
							radii *= 2.0f;
							String txt = //
								String.format("Latitude: " + m_sMapFormat + "\n", SunPos.getLatitudeInDegrees())//
									+ String.format("Longitude: " + m_sMapFormat + "\n", SunPos.getLongitudeInDegrees())//
									+ String.format("TZ: %1$+.1fhrs", SunPos.getTimeZone())//
							;

							int align;
							if (ActiveEvent.getPointerY() < y)
								align = 101;
							else
								align = 102;
							if ((m_iSelectedAxis == 3) || (m_iSelectedAxis == 1))
							{
								if (isAndroidMode())
									radii = getAppropriateItemSize();
								align = 102;
							}
							// A negative radius puts the box below the location, away from a
							// pointer that is above it. For axis 1 or 3 the box always goes above.
							if (align == 101)
								radii = -radii;

							TextFontNormal.drawArrowBox(txt, x, y - 2 * radii, //
								getValidColorScheme().ColorError, getContrastingTextColor(//
									getValidColorScheme().ColorError, 0xFFFFFFFF, 0xFF000000), align);
						}
					}
				}

				// Advancing 0.025 per frame gives a pulse cycle of about 40 frames. The redraw
				// request keeps frames coming while nothing else changes.
				m_fAnimationFraction += 0.025f;
				if (m_fAnimationFraction > 1.0f)
					m_fAnimationFraction = 0.0f;
				gui.redraw(2);
			}

			@Override
			public boolean handlePointerEvent()
			{
				boolean result = super.handlePointerEvent();

				switch (ActiveEvent.getEventType())
				{
					// No break: a press falls through to the move handling, so the axis is picked
					// on the same event that stores the drag's starting location.
					case POINTER_PRESSED:
						if (isPointerInside())
						{
							// Remember the location at the start of the drag
							m_fInitialLatitude = (float)SunPos.getLatitude();
							m_fInitialLongitude = (float)SunPos.getLongitude();
						}
					case POINTER_MOVED:
						if (isPointerInside())
						{
							if (setSelectedAxis(ActiveEvent.getPointerX(), ActiveEvent.getPointerY()))
								refreshDisplay();							
						}
						break;
					case POINTER_RELEASED:
						// Release always clears the selection and repaints only if it was set.
						if (setSelectedAxis(0))
							refreshDisplay();
						break;
					case POINTER_EXITED:
						cursor(ARROW);
						setSelectedAxis(0);
						break;
					case POINTER_DRAGGED:
					{
						float lat = m_fInitialLatitude;
						float lng = m_fInitialLongitude;
						if (getSelectedAxis() > 0)
						{
							if (getSelectedAxis() != 2)
							{
								// Latitude: 1 minute = 1/60th of 1 degree = one nautical mile. 
								lat = //
									HALF_PI
									- ((float) (ActiveEvent.getPointerY() - 1 - Extents.Top)
										/ getHeight()) * PI;
							}
							if (getSelectedAxis() != 1)
							{
								// A pointer at the map's horizontal centre gives longitude 0, and
								// one at the left edge gives -PI.
								lng =//
									-PI + ((float) (ActiveEvent.getPointerX() - Extents.Left)/ getWidth()) * TWO_PI;
							}
						}
						else
						{
							// With no marker selected, the whole map drags relative to the
							// location stored at press. With factor 1, dragging half the height
							// moves latitude by PI/2 (90°).
							lat -= ((float) ActiveEvent.getPointerDragDistanceY() / getHeight()) * m_fMapDragFactor * PI;
							lng += ((float) ActiveEvent.getPointerDragDistanceX() / getWidth()) * m_fMapDragFactor * TWO_PI;
						}

						// Clamps to the drawable range, latitude ±HALF_PI and longitude ±PI,
						// before the location is stored.
						if (lat < -HALF_PI)
							lat = -HALF_PI;
						if (lat > (HALF_PI - Float.MIN_VALUE))
							lat = HALF_PI;

						if (lng < -PI)
							lng = -PI;
						if (lng > PI)
							lng = PI;

						setLocation(lat, lng);
						
						if (tablistInteractive.getSelectedItemIndex() == 6)
						{
							// Keeps the slider in step with the dragged value without raising its
							// change event.
							sliderInteractive.setValueWithoutNotifying((float)SunPos.getLatitudeInDegrees());
						}
						else if (tablistInteractive.getSelectedItemIndex() == 7)
						{
							sliderInteractive.setValueWithoutNotifying((float)SunPos.getLongitudeInDegrees());
						}

						// Move the button out of the way of the location marker:
						float offset = Model.HotSpotManager.getSelectionRadius();

						int x = //
							Extents.Left
								+ (int) (//
										((SunPos.getLongitude() + PI) / TWO_PI)//
											* getWidth()//
										//
								)//
						;
						int y = //
							Extents.Bottom// Up
								- (int) (//
										((SunPos.getLatitude() + HALF_PI) / PI)//
											* getHeight()//
									//
								)//
						;
						// Marker at/near the button:
						if ((x >= (buttonMapFactor.Extents.Left - offset))
							&& (x <= (buttonMapFactor.Extents.Right + offset))
							&& (y >= (buttonMapFactor.Extents.Top - offset))
							&& (y <= (buttonMapFactor.Extents.Bottom + offset)))
						{
							int iPreferredX;
							int midwayX = (Extents.Left + Extents.Right) / 2;
							if (buttonMapFactor.Extents.Left < midwayX)
							{
								// Right side of the map
								iPreferredX = (Extents.Right - 3 * iGap - buttonMapFactor.getWidth());
							}
							else
							{
								// Left side of the map
								iPreferredX = (Extents.Left + 3 * iGap);
							}
							buttonMapFactor.moveTo(iPreferredX, buttonMapFactor.Extents.Top);
						}
					}
						// A drag is always consumed here; the result from the base handler is not
						// used for this event.
						return true;
				}
				
				return result;
			}

			@Override
			public boolean handleKeyEvent()
			{
				if (ActiveEvent.getEventType() == libVars.EVENT.KEY_PRESSED)
				{
					switch (ActiveEvent.getKeyCode())
					{
						// Tab is consumed so it does not leave the map.
						case 9: // Tab
							return true;
						case 38: // Up
						case 40: // Down
						{
							// Step sizes are 0.5° plain, 5° with Shift and 0.1° with Control.
							// Shift wins when both are held.
							float delta = ActiveEvent.getKeyCode() == 40 ? -0.5f : 0.5f;
							
							if (ActiveEvent.isModifierKeyPressed(16)) // Shift
								delta *= 10.0f;
							else if (ActiveEvent.isModifierKeyPressed(17)) // Control
								delta /= 5.0f;

							float value = snapTo((float)SunPos.getLatitudeInDegrees() + delta, abs(delta));
							setLocation(//
								radians(value),//
								SunPos.getLongitude()//
								);
							return true;
						}					
						case 37: // Left
						case 39: // Right
						{
							float delta = ActiveEvent.getKeyCode() == 37 ? -0.5f : 0.5f;
							
							if (ActiveEvent.isModifierKeyPressed(16)) // Shift
								delta *= 10.0f;
							else if (ActiveEvent.isModifierKeyPressed(17)) // Control
								delta /= 5.0f;
							
							float value = snapTo((float)SunPos.getLongitudeInDegrees() + delta, abs(delta));
							setLocation(//
								SunPos.getLatitude(),//
								radians(value)//
								);
							return true;
						}
					}
				}
				return false;
			}

		}
	}
}
