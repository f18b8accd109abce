import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SunPathProjections extends PApplet
{
	ajmGui gui = null;

	/**
	 * Draws the chart border, direction and altitude labels, tick marks and grid lines for the
	 * current or tweening diagram type.
	 */
	public class ajmSunPath extends lib3D.Geometry3D implements lib3D.IBeginDrawEventListener, lib3D.IEndDrawEventListener
	{
		//<editor-fold desc="Members">
		public final String[] m_sDirections = {"N", "NW", "W", "SW", "S", "SE", "E", "NE"};
		protected float m_fRadius = 250;
		protected PVector m_pCenter = null;
		protected int m_iDiagramType = 0;
		protected lib3D m_pModel = null;
		protected PGraphics m_pCanvas = null;
		protected PVector[] m_pOuterCircleVertices = null;
		protected PVector[] m_pInnerCircleVertices = null;
		protected PVector[] m_pTickMarkVertices = null;
		protected boolean m_bIsTweening = false;
		protected float m_fTweenProgress = 0;
		protected int m_iTweenDiagramTypeFrom = -1;
		//</editor-fold>

		public void drawDiagramLines()
		{
			m_pCanvas.noFill();
			// PI/72 is a 2.5 degree step.
			float inc = PI / 72.0f;
			// Both ranges span one full turn: -PI..PI in the southern hemisphere, -2PI..just below
			// 0 otherwise.
			float fromAzi = checkForSouthernHemisphere() ? -PI : -TWO_PI;
			float toAzi = checkForSouthernHemisphere() ? PI : -0.0001f;
			float alt;
			PVector pt = new PVector();

			// Show the "hard" border around the solar diagram.
			if (getShowChartBorder())
			{
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight() + 0.25f);
				m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionColor());

				// Cross-fading to/from the azimuth chart is drawn separately.

				if (!(m_bIsTweening && m_iTweenDiagramTypeFrom != m_iDiagramType && (m_iTweenDiagramTypeFrom == 2 || m_iDiagramType == 2)))
				{
					if (m_iDiagramType != 2)
					{
						m_pCanvas.beginShape();
						// The vertex arrays must hold at least 72 entries.
						for (int p = 0; p < 72; p++)
						{
							PVector v = m_pInnerCircleVertices[p];
							m_pCanvas.vertex(v.x, v.y, v.z);
						}
						m_pCanvas.endShape(CLOSE);

						// Each label is drawn at the same point while the canvas turns 45 degrees.
						// Eight turns make a full circle, and popMatrix undoes them.
						m_pCanvas.pushMatrix();

						// Draw direction labels around perimeter of solar diagram.
						float textSize = m_fRadius * (0.025f);
						pt.set(m_pCenter.x, m_pCenter.y + (m_fRadius * 1.075f), m_pCenter.z);

						for (int i = 0; i <8; i++)
						{
							m_pModel.drawFixedText3D(m_sDirections[i],pt.x, pt.y, pt.z, 0, 0, CENTER, CENTER, textSize);
							m_pCanvas.rotateZ(PI / 4);//45 degrees.

						}
						m_pCanvas.popMatrix();

						// Altitude axis and its labels.

						m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionTextColor());
						// The altitude axis sits at azimuth 0 in the southern hemisphere and PI
						// otherwise. The label alignment below flips with it.
						float axisAzi = gui.SunPos.isSouthernHemisphere() ? 0 : PI;
						float altInc = HALF_PI / 9.0f; // Labels every 10 degrees.

						if (m_iDiagramType == 3 || m_iTweenDiagramTypeFrom == 3)
						{
							if (m_bIsTweening)
							{
								m_pCanvas.beginShape();
								for (float azi = fromAzi; azi < toAzi; azi += inc)
								{
									chartCoordinates(azi, HALF_PI, pt);
									m_pCanvas.vertex(pt.x, pt.y, pt.z);
								}
								// The loop stops up to one step short of toAzi, so this extra
								// vertex closes the curve at the edge.
								chartCoordinates((toAzi * 0.9999f), HALF_PI, pt);
								m_pCanvas.vertex(pt.x, pt.y, pt.z);
								m_pCanvas.endShape();
							}
							else
							{
								// Top circle, one radius above the base.
								pt.z = m_pCenter.z + m_fRadius;
								m_pCanvas.beginShape();
								for (int p = 0; p < 72; p++)
								{
									PVector v = m_pInnerCircleVertices[p];
									m_pCanvas.vertex(v.x, v.y, pt.z);
								}
								m_pCanvas.endShape(CLOSE);
							}
						}

						m_pCanvas.beginShape();
						for (alt = 0; alt <= HALF_PI; alt += inc)
						{
							chartCoordinates(axisAzi, alt, pt);
							m_pCanvas.vertex(pt.x, pt.y, pt.z);
						}
						m_pCanvas.endShape();

						textSize *= 0.75f;
						if (gui.SunPos.isSouthernHemisphere())
						{
							for (int i = 0; i <= 9 ; i++)
							{
								chartCoordinates(axisAzi, i * altInc, pt);
								m_pModel.drawText3D(String.format(" %1$d ", i * 10), pt.x, pt.y, pt.z, 0, 0, RIGHT, CENTER, true);
							}
						}
						else
						{
							for (int i = 0; i <= 9 ; i++)
							{
								chartCoordinates(axisAzi, i * altInc, pt);
								m_pModel.drawText3D(String.format(" %1$d ", i * 10), pt.x, pt.y, pt.z, 0, 0, LEFT, CENTER, true);
							}
						}

						if (m_bIsTweening)
							drawBaseCircle_Tween();
						else
							drawBaseCircle();
					}
					else // 2D azimuth diagram...
					{
						m_pCanvas.beginShape();

						chartCoordinates(fromAzi,0, pt);
						m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
						chartCoordinates(toAzi,0, pt);
						m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
						chartCoordinates(toAzi,HALF_PI, pt);
						m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
						chartCoordinates(fromAzi,HALF_PI, pt);
						m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
						m_pCanvas.endShape(CLOSE);

						// Now show tick marks along border.

						m_pCanvas.beginShape(LINES);

						PVector p1 = new PVector();
						PVector p2 = new PVector();
						float tickLen = m_fRadius * 0.02f;

						chartCoordinates(fromAzi,0, p1);
						chartCoordinates(toAzi,0, p2);

						// The first pair draws a line offset by tickLen along -y from the bottom
						// border. The second shift puts p1 and p2 at the tick ends, which also
						// serve as the label row.
						p1.y -= tickLen;
						m_pCanvas.vertex(p1.x, p1.y, m_pCenter.z);
						p2.y -= tickLen;
						m_pCanvas.vertex(p2.x, p2.y, m_pCenter.z);

						p1.y -= tickLen;
						p2.y -= tickLen;

						// PI/72 * 6 = PI/12, so ticks fall every 15 degrees.
						inc = inc * 6; // Ticks only every 15 degrees.

						for (float azi = fromAzi; azi < toAzi; azi += inc)
						{
							chartCoordinates(azi,0, pt);
							m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
							m_pCanvas.vertex(pt.x, p1.y, m_pCenter.z);
						}
						if (! checkForSouthernHemisphere())
						{
							// Line up right border ticks with top border.

							m_pCanvas.vertex(p2.x, pt.y, m_pCenter.z);
							m_pCanvas.vertex(p2.x, p2.y, m_pCenter.z);
						}

						float altInc = HALF_PI / 9.0f; // Ticks every 10 degrees .
						for (int i = 0; i <= 9 ; i++)
						{
							chartCoordinates(fromAzi,i * altInc,  pt);
							m_pCanvas.vertex(pt.x - tickLen, pt.y, m_pCenter.z);
							m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
						}
						m_pCanvas.endShape();

						// Draw direction labels around perimeter of azimuth diagram.

						float textSize = m_fRadius * (0.025f);

						m_pModel.drawFixedText3D(m_sDirections[checkForSouthernHemisphere() ? 4: 0],p1.x, p1.y, p1.z, 0, 0, CENTER, TOP, textSize);

						for (int i = 0; i <8; i++)
						{
							chartCoordinates(PI/4 * i,  0,pt);
							m_pModel.drawFixedText3D(m_sDirections[i],pt.x, p2.y, pt.z, 0, 0, CENTER, TOP, textSize);
						}
						// Label every 10 degrees of altitude.

						m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionTextColor());
						// Moves the altitude labels past the left ticks, which end at pt.x -
						// tickLen.
						p1.x -= tickLen;
						textSize *= 0.75f;
						for (int i = 0; i <= 9 ; i++)
						{
							chartCoordinates( 0, i * altInc,pt);
							m_pModel.drawFixedText3D(String.format("%1$d ", i * 10),p1.x, pt.y, pt.z, 0, 0, RIGHT, CENTER, textSize);
						}
						// Restores the 2.5 degree step after the 15 degree tick pass. Without
						// this, the chart-line loops below would start from 15 degrees, and then
						// 90 degrees once they multiply by 6 again.
						inc = inc / 6;
					}
				}
				else
				{
					// Borders while tweening to or from the azimuth chart.

					// Top border.

					m_pCanvas.beginShape();
					for (float azi = fromAzi; azi < toAzi; azi += inc)
					{
						chartCoordinates(azi, 0, pt);
						m_pCanvas.vertex(pt.x, pt.y, pt.z);
					}
					chartCoordinates((toAzi * 0.9999f), 0, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					m_pCanvas.endShape();

					// The cross-fade runs in opposite directions depending on whether the tween
					// starts from the azimuth chart.
					if (m_iTweenDiagramTypeFrom != 2)
						m_pCanvas.stroke(libGui.interpolateColor(m_pModel.DisplaySettings.getDimensionTextColor(), m_pModel.DisplaySettings.getDimensionColor(),m_fTweenProgress));
					else
						m_pCanvas.stroke(libGui.interpolateColor( m_pModel.DisplaySettings.getDimensionColor(), m_pModel.DisplaySettings.getDimensionTextColor(), m_fTweenProgress));

					// Bottom. border

					m_pCanvas.beginShape();
					for (float azi = fromAzi; azi < toAzi; azi += inc)
					{
						chartCoordinates(azi, HALF_PI, pt);
						m_pCanvas.vertex(pt.x, pt.y, pt.z);
					}
					chartCoordinates((toAzi * 0.9999f), HALF_PI, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					m_pCanvas.endShape();

					// Left border.

					m_pCanvas.beginShape();
					for (alt = 0; alt <= HALF_PI; alt += inc)
					{
						chartCoordinates(fromAzi, alt, pt);
						m_pCanvas.vertex(pt.x, pt.y, pt.z);
					}
					m_pCanvas.endShape();

					// Right border.

					m_pCanvas.beginShape();
					for (alt = 0; alt <= HALF_PI; alt += inc)
					{
						chartCoordinates(toAzi, alt, pt);
						m_pCanvas.vertex(pt.x, pt.y, pt.z);
					}
					m_pCanvas.endShape();
				}
			}

			// Check for and draw the other lines...
			if (getShowChartLines())
			{
				// Altitude circles...
				m_pCanvas.stroke(m_pModel.DisplaySettings.getDraftOutlineColor());
				m_pModel.canvasStrokeWeight(1.0f);

				float t;
				// t steps by 1/9 (10 degrees). A limit of 0.95 stops at 8/9 (80 degrees). A limit
				// of 1.05 also draws the 90 degree circle, which is used for type 3 or when
				// tweening away from it.
				float maxT = (gui.SunPath.m_iDiagramType != 3 ? (gui.SunPath.m_bIsTweening ? (gui.SunPath.m_iTweenDiagramTypeFrom == 3 ? 1.05f : 0.95f) : 0.95f) : 1.05f);

				for (t = 0.1111111f; t < maxT ; t += 0.1111111f)
				{
					alt = t * HALF_PI;

					m_pCanvas.beginShape();

					for (float azi = fromAzi; azi < toAzi; azi += inc)
					{
						chartCoordinates(azi,alt, pt);
						m_pCanvas.vertex(pt.x, pt.y, pt.z);
					}
					chartCoordinates((toAzi * 0.9999f),alt, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					m_pCanvas.endShape();
				}

				// Azimuth lines every 15 degrees...
				inc = inc * 6;

				// Pulling toAzi back half a step keeps accumulated float error from adding a line
				// on the last border azimuth. The loop also starts one step past fromAzi, so
				// neither border is redrawn.
				toAzi = toAzi - (inc / 2);
				for (float azi = fromAzi + inc; azi < toAzi; azi += inc)
				{
					m_pCanvas.beginShape();
					// 0.01 steps give about 100 vertices per line from horizon to zenith.
					for (t = 0; t <= 1.0f; t += 0.01f)
					{
						chartCoordinates(azi,t * HALF_PI, pt);
						m_pCanvas.vertex(pt.x, pt.y, pt.z);
					}
					m_pCanvas.endShape();
				}
			}
		}

		public void drawBaseCircle_Tween()
		{
			// Draw the outer dimension circle, and axes.

			m_pCanvas.noFill();
			m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionTextColor());
			PVector pt = new PVector();

			m_pCanvas.beginShape(LINES);
			m_pModel.canvasStrokeWeight(max(3.0f, 2 * m_pModel.DisplaySettings.getStrokeWeight()));

			chartCoordinates(0, 0, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);
			chartCoordinates(0, HALF_PI, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z);

			m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight() + 0.25f);

			chartCoordinates(HALF_PI, 0, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z );
			chartCoordinates(HALF_PI, HALF_PI, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z );

			chartCoordinates(-HALF_PI, 0, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z );
			chartCoordinates(-HALF_PI, HALF_PI, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z );

			chartCoordinates(PI, 0, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z );
			chartCoordinates(PI, HALF_PI, pt);
			m_pCanvas.vertex(pt.x, pt.y, m_pCenter.z );

			m_pCanvas.endShape();

			// Draw round border of solar dimension.

			m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionColor());
			m_pCanvas.beginShape();

			for (int p = 0; p < 72; p++)
			{
				pt = m_pOuterCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
			}
			m_pCanvas.endShape(CLOSE);

			m_pCanvas.beginShape(LINES);

			// Draw tick marks around perimeter of circle.

			for (int p = 0; p <= 69; p++)
			{
				pt = m_pInnerCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				pt = m_pTickMarkVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				pt = m_pInnerCircleVertices[++p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				pt = m_pOuterCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				pt = m_pInnerCircleVertices[++p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				pt = m_pOuterCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
			}
			m_pCanvas.endShape();
		}

		public void drawBaseCircle()
		{
			// Draw the outer dimension circle, and axes.

			m_pCanvas.noFill();

			// Type 3 draws no axes here.
			if (m_iDiagramType != 3)
			{
				m_pCanvas.beginShape(LINES);
				m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionTextColor());
				m_pModel.canvasStrokeWeight(max(3.0f, 2 * m_pModel.DisplaySettings.getStrokeWeight()));

				// In LINES mode these vertices pair into Center-North, West-East and South-Center.
				m_pCanvas.vertex(m_pCenter.x, m_pCenter.y, m_pCenter.z); // Center
				m_pCanvas.vertex(m_pCenter.x, m_pCenter.y + m_fRadius, m_pCenter.z); // North

				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight());

				m_pCanvas.vertex(m_pCenter.x - m_fRadius, m_pCenter.y, m_pCenter.z ); // West
				m_pCanvas.vertex(m_pCenter.x + m_fRadius, m_pCenter.y, m_pCenter.z ); // East
				m_pCanvas.vertex(m_pCenter.x, m_pCenter.y - m_fRadius, m_pCenter.z ); // South
				m_pCanvas.vertex(m_pCenter.x, m_pCenter.y, m_pCenter.z ); //Center
				m_pCanvas.endShape();
			}

			// Draw round border of solar diagram.

			m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionColor());
			m_pCanvas.beginShape();

			for (int p = 0; p < 72; p++)
			{
				PVector pt = m_pOuterCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
			}
			m_pCanvas.endShape(CLOSE);

			// Draw tick marks around perimeter of circle.

			m_pCanvas.beginShape(LINES);

			// p advances by three per pass (the loop step plus two ++p), so p takes 0, 3, ..., 69.
			// The last pass reads indices 69 to 71, so the bound of 69 keeps ++p inside 72
			// vertices. The first vertex of each triple gets the tick-mark end and the other two
			// get a tick out to the outer circle.
			for (int p = 0; p <= 69; p++)
			{
				PVector pt = m_pInnerCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);

				pt = m_pTickMarkVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);

				pt = m_pInnerCircleVertices[++p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);

				pt = m_pOuterCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);

				pt = m_pInnerCircleVertices[++p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);

				pt = m_pOuterCircleVertices[p];
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
			}
			m_pCanvas.endShape();
		}

	}

	public static void main(String[] passedArgs) {
		// The sketch class name goes first so PApplet.main can find this class. Any passed
		// arguments follow it.
		String[] appletArgs = new String[] { "SunPathProjections" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
