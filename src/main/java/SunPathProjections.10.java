import java.util.BitSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SunPathProjections extends PApplet 
{
	ajmGui gui = null;
	
	public class ajmSelection implements lib3D.IHotSpot3D, lib3D.IEndDrawEventListener
	{
		protected lib3D m_pModel = null;
		protected PVector m_pSelectionCenter = new PVector();
		protected lib3D.BaseHotSpot3D m_pHotSpot = null;
		/**
		 * Uses the numbering listed above updateSelection: 0 none, 1 facets, 2 edges, 3 vertices.
		 */
		protected int m_iSelectionMode = 1;  // facets
		protected int m_iCurrentSelectionMode = 1;  // facets
		protected lib3D.IGeometry m_pSelectedGeometry = null;
		protected PVector m_pSurfaceNormal = new PVector();
		protected boolean m_bHasSurfaceNormal = false;
		
		/**
		 * Draws a padlock at the hot spot's model position. The stroke colour, stroke weight and
		 * matrix are saved first and restored at the end, so callers see the canvas unchanged
		 * apart from the fill.
		 */
		protected void drawLock( PGraphics canvas )
		{
			int strokeColor = canvas.strokeColor;
			float scale = 4.f * m_pModel.getRelativePointSize();
			float lineWeight = canvas.strokeWeight;
			// Stroke weight is divided by the same factor the shape is scaled by. For example,
			// point size 2 gives scale 8, so weight 2 becomes 0.25. The weight is set back to the
			// saved value after popMatrix.
			m_pModel.canvasStrokeWeight( lineWeight / scale );
			canvas.pushMatrix();
			canvas.translate( m_pHotSpot.m_pModelPosition.x, m_pHotSpot.m_pModelPosition.y, m_pHotSpot.m_pModelPosition.z );
			canvas.scale( scale );
			// draw the body
			canvas.fill( lib3D.transparentColor( m_pModel.DisplaySettings.getCursorColor(), 255) );
			canvas.beginShape( QUADS );
			canvas.vertex( -0.5f, -0.25f, -0.60f );
			canvas.vertex( +0.5f, -0.25f, -0.60f );
			canvas.vertex( +0.5f, -0.25f, +0.20f );
			canvas.vertex( -0.5f, -0.25f, +0.20f );
			canvas.vertex( -0.5f, +0.25f, -0.60f );
			canvas.vertex( -0.5f, -0.25f, -0.60f );
			canvas.vertex( -0.5f, -0.25f, +0.20f );
			canvas.vertex( -0.5f, +0.25f, +0.20f );
			canvas.vertex( +0.5f, +0.25f, -0.60f );
			canvas.vertex( -0.5f, +0.25f, -0.60f );
			canvas.vertex( -0.5f, +0.25f, +0.20f );
			canvas.vertex( +0.5f, +0.25f, +0.20f );
			canvas.vertex( +0.5f, -0.25f, -0.60f );
			canvas.vertex( +0.5f, +0.25f, -0.60f );
			canvas.vertex( +0.5f, +0.25f, +0.20f );
			canvas.vertex( +0.5f, -0.25f, +0.20f );
			canvas.vertex( -0.5f, -0.25f, +0.20f );
			canvas.vertex( +0.5f, -0.25f, +0.20f );
			canvas.vertex( +0.5f, +0.25f, +0.20f );
			canvas.vertex( -0.5f, +0.25f, +0.20f );
			canvas.vertex( +0.5f, -0.25f, -0.60f );
			canvas.vertex( -0.5f, -0.25f, -0.60f );
			canvas.vertex( -0.5f, +0.25f, -0.60f );
			canvas.vertex( +0.5f, +0.25f, -0.60f );
			// draw the keyhole
			canvas.vertex( -0.30f, +0.10f, +0.20f );
			canvas.vertex( -0.30f, -0.10f, +0.20f );
			canvas.vertex( -0.30f, -0.10f, +0.60f);
			canvas.vertex( -0.30f, +0.10f, +0.60f );
			canvas.vertex( -0.20f, -0.10f, +0.20f );
			canvas.vertex( -0.20f, +0.10f, +0.20f );
			canvas.vertex( -0.20f, +0.10f, +0.50f );
			canvas.vertex( -0.20f, -0.10f, +0.50f );
			canvas.vertex( +0.30f, -0.10f, +0.20f );
			canvas.vertex( +0.30f, +0.10f, +0.20f );
			canvas.vertex( +0.30f, +0.10f, +0.60f );
			canvas.vertex( +0.30f, -0.10f, +0.60f );
			canvas.vertex( +0.30f, +0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.70f );
			canvas.vertex( +0.20f, -0.10f, +0.70f );
			canvas.vertex( +0.30f, -0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.20f );
			canvas.vertex( +0.20f, -0.10f, +0.20f );
			canvas.vertex( +0.20f, -0.10f, +0.50f );
			canvas.vertex( +0.20f, +0.10f, +0.50f );
			canvas.vertex( +0.20f, -0.10f, +0.50f );
			canvas.vertex( +0.10f, -0.10f, +0.60f );
			canvas.vertex( +0.10f, +0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.50f );
			canvas.vertex( -0.20f, -0.10f, +0.70f );
			canvas.vertex( +0.20f, -0.10f, +0.70f );
			canvas.vertex( +0.20f, +0.10f, +0.70f );
			canvas.vertex( -0.20f, +0.10f, +0.70f );
			canvas.vertex( -0.30f, -0.10f, +0.60f );
			canvas.vertex( -0.20f, -0.10f, +0.70f );
			canvas.vertex( -0.20f, +0.10f, +0.70f );
			canvas.vertex( -0.30f, +0.10f, +0.60f );
			canvas.vertex( -0.20f, +0.10f, +0.50f );
			canvas.vertex( -0.10f, +0.10f, +0.60f );
			canvas.vertex( -0.10f, -0.10f, +0.60f );
			canvas.vertex( -0.20f, -0.10f, +0.50f );
			canvas.vertex( -0.10f, -0.10f, +0.60f );
			canvas.vertex( +0.10f, -0.10f, +0.60f );
			canvas.vertex( +0.10f, +0.10f, +0.60f );
			canvas.vertex( -0.10f, +0.10f, +0.60f );
			canvas.endShape();
			// draw the key
			canvas.noStroke();
			canvas.beginShape( QUADS );
			canvas.vertex( -0.30f, +0.10f, +0.20f );
			canvas.vertex( -0.20f, +0.10f, +0.20f );
			canvas.vertex( -0.20f, +0.10f, +0.50f );
			canvas.vertex( -0.30f, +0.10f, +0.60f );
			canvas.vertex( -0.30f, +0.10f, +0.60f );
			canvas.vertex( -0.20f, +0.10f, +0.50f );
			canvas.vertex( -0.10f, +0.10f, +0.60f );
			canvas.vertex( -0.20f, +0.10f, +0.70f );
			canvas.vertex( -0.10f, +0.10f, +0.60f );
			canvas.vertex( +0.10f, +0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.70f );
			canvas.vertex( -0.20f, +0.10f, +0.70f );
			canvas.vertex( +0.20f, +0.10f, +0.70f );
			canvas.vertex( +0.10f, +0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.50f );
			canvas.vertex( +0.30f, +0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.20f );
			canvas.vertex( +0.30f, +0.10f, +0.20f );
			canvas.vertex( +0.30f, +0.10f, +0.60f );
			canvas.vertex( +0.20f, +0.10f, +0.50f );
			canvas.vertex( -0.30f, -0.10f, +0.60f );
			canvas.vertex( -0.20f, -0.10f, +0.50f );
			canvas.vertex( -0.20f, -0.10f, +0.20f );
			canvas.vertex( -0.30f, -0.10f, +0.20f );
			canvas.vertex( -0.20f, -0.10f, +0.70f );
			canvas.vertex( -0.10f, -0.10f, +0.60f );
			canvas.vertex( -0.20f, -0.10f, +0.50f );
			canvas.vertex( -0.30f, -0.10f, +0.60f );
			canvas.vertex( -0.20f, -0.10f, +0.70f );
			canvas.vertex( +0.20f, -0.10f, +0.70f );
			canvas.vertex( +0.10f, -0.10f, +0.60f );
			canvas.vertex( -0.10f, -0.10f, +0.60f );
			canvas.vertex( +0.30f, -0.10f, +0.60f );
			canvas.vertex( +0.20f, -0.10f, +0.50f );
			canvas.vertex( +0.10f, -0.10f, +0.60f );
			canvas.vertex( +0.20f, -0.10f, +0.70f );
			canvas.vertex( +0.20f, -0.10f, +0.50f );
			canvas.vertex( +0.30f, -0.10f, +0.60f );
			canvas.vertex( +0.30f, -0.10f, +0.20f );
			canvas.vertex( +0.20f, -0.10f, +0.20f );
			canvas.endShape();
			// restore states
			canvas.stroke( strokeColor );
			canvas.popMatrix();
			m_pModel.canvasStrokeWeight( lineWeight );
		}
		
		protected class SelectedElement
		{
			public SelectedElement()
			{
			}
			
			/**
			 * Passing null leaves all three elements null.
			 */
			public SelectedElement( SelectedElement elem )
			{
				set( elem );
			}
			
			public void set( SelectedElement elem )
			{
				if (elem != null)
				{				
					m_pFacet = elem.m_pFacet;
					m_pEdge = elem.m_pEdge;
					m_pVertex = elem.m_pVertex;
				}
			}
			
			public SelectedElement set( lib3D.Shape3D facet, lib3D.Edge3D edge, lib3D.Vertex3D vtx )
			{
				m_pFacet = facet;
				m_pEdge = edge;
				m_pVertex = vtx;
				return this;
			}
			
			protected lib3D.Shape3D m_pFacet = null;
			public lib3D.Shape3D getFacet() { return m_pFacet; }
			protected lib3D.Edge3D m_pEdge = null;
			public lib3D.Edge3D getEdge() { return m_pEdge; }
			protected lib3D.Vertex3D m_pVertex = null;
			public lib3D.Vertex3D getVertex() { return m_pVertex; }
			
			// selection modes: 0 = none, 1 = facets, 2 = edges, 3 = vertices
			public boolean updateSelection()
			{
				if (m_pVertex != null || (m_iSelectionMode == 3 && m_pVertex != null))
				{
					m_pSelectionCenter.set( m_pVertex );
					m_pSurfaceNormal.set( lib3D.Z_Axis );
					m_bHasSurfaceNormal = false;
					return true;
				}
				else if (m_pEdge != null || (m_iSelectionMode == 2 && m_pEdge != null))
				{
					m_pEdge.getMidPoint( m_pSelectionCenter );
					m_pSurfaceNormal.set( lib3D.Z_Axis );
					m_bHasSurfaceNormal = false;
					return true;
				}
				else if (m_pFacet != null || (m_iSelectionMode == 1 && m_pFacet != null))
				{
					m_pFacet.getGeometricCenter( m_pSelectionCenter );
					m_pFacet.getSurfaceNormal( m_pSurfaceNormal );
					m_bHasSurfaceNormal = m_pFacet.isPlanar();
					return true;
				}
				else if (m_pSelectedGeometry != null)
				{
					m_pSelectedGeometry.getGeometricCenter( m_pSelectionCenter );
					m_pSelectedGeometry.getSurfaceNormal( m_pSurfaceNormal );
					m_bHasSurfaceNormal = m_pSelectedGeometry.isPlanar();
					// Only reached with no vertex, edge or facet set. The geometry-level selection
					// then drops any sub-element state.
					m_pFacet = null;
					m_pEdge = null;
					return true;
				}
				return false;
			}
			
			/**
			 * Mode 0 skips the sub-elements and only moves the whole selected geometry. In any
			 * other mode, moving a vertex, edge or facet returns before the geometry is moved, so
			 * only one thing moves per call.
			 */
			public boolean moveBy( float dx, float dy, float dz )
			{
				if (m_iCurrentSelectionMode != 0)
				{
					if (m_pVertex != null || (m_iCurrentSelectionMode == 3 && m_pVertex != null))
					{
						m_pVertex.moveBy( dx, dy, dz );
						return true;
					}
					else if (m_pEdge != null || (m_iCurrentSelectionMode == 2 && m_pEdge != null))
					{
						m_pEdge.moveBy( dx, dy, dz );
						return true;
					}
					else if (m_pFacet != null || (m_iCurrentSelectionMode == 1 && m_pFacet != null))
					{
						m_pFacet.moveBy( dx, dy, dz );
						return true;
					}
				}
				if (m_pSelectedGeometry != null)
				{
					m_pSelectedGeometry.moveBy( dx, dy, dz );
					return true;
				}
				return false;
			}
			
			/**
			 * Same priority as updateSelection. The result is left untouched when false is
			 * returned.
			 */
			public boolean getGeometricCenter( PVector result )
			{
				if (m_pVertex != null || (m_iCurrentSelectionMode == 3 && m_pVertex != null))
				{
					result.set( m_pVertex );
					return true;
				}
				else if (m_pEdge != null || (m_iCurrentSelectionMode == 2 && m_pEdge != null))
				{
					m_pEdge.getMidPoint( result );
					return true;
				}
				else if (m_pFacet != null || (m_iCurrentSelectionMode == 1 && m_pFacet != null))
				{
					m_pFacet.getGeometricCenter( result );
					return true;
				}
				else if (m_pSelectedGeometry != null)
				{
					m_pSelectedGeometry.getGeometricCenter( result );
					return true;
				}
				return false;
			}
			
			/**
			 * Only a locked facet blocks movement. A vertex or edge selection is still refused if
			 * the stored facet is locked, and no facet means movable.
			 */
			public boolean isSelectionMovable()
			{
				if (m_pFacet == null || !m_pFacet.getShapePositionLocked()) return true;
				return false;
			}
			
			protected void highlight( PGraphics canvas )
			{
				if (m_pVertex != null) highlightVertex( canvas, m_pVertex );
				else if (m_pEdge != null) highlightEdge( canvas, m_pEdge );
				else if (m_pFacet != null) highlightFacet( canvas, m_pFacet );
			}
			
			protected void highlight( PGraphics canvas, lib3D.Shape3D facet, lib3D.Edge3D edge, lib3D.Vertex3D vtx )
			{
				if (vtx != null) highlightVertex( canvas, vtx );
				else if (edge != null) highlightEdge( canvas, edge );
				else if (facet != null) highlightFacet( canvas, facet );
			}
			
			protected void highlightFacet( PGraphics canvas, lib3D.Shape3D facet )
			{
				if (canvas == null || facet == null) return;
				canvas.noStroke();
				// Colours are ARGB: low-alpha red for the surface, stronger red for the outline.
				canvas.fill( 0x44ff0000 );
				facet.drawSurface();
				// Only the facet held by this element gets an outline, so hovered facets show just
				// a tinted surface.
				if (facet == this.m_pFacet)
				{
					canvas.noFill();
					m_pModel.canvasStrokeWeight( gui.usingLargeHiResDisplay() ? 6 : 4 );
					canvas.stroke( 0xCCff0000 );
					facet.drawOutline();
				}
			}
			
			protected void highlightEdge( PGraphics canvas, lib3D.Edge3D edge )
			{
				if (canvas == null || edge == null) return;
				canvas.noFill();
				int extraWeight = (gui.usingLargeHiResDisplay() ? 4 : 2);
				// Lines are at least 2 plus a display-dependent extra. For example, stroke weight
				// 1 on a normal display gives 4.
				m_pModel.canvasStrokeWeight( max( 2.f, m_pModel.DisplaySettings.getStrokeWeight() ) + extraWeight );
				canvas.stroke( edge == this.m_pEdge ? 0xCCff0000 : 0x66ff0000 );
				canvas.beginShape( LINES );
				edge.drawOutline();
				canvas.endShape();
				// Doubles the current canvas weight so the end points show as dots wider than the
				// line, for example 8 after a 4-wide line. The weight is not restored afterwards.
				m_pModel.canvasStrokeWeight( canvas.strokeWeight * 2 );
				canvas.beginShape( POINTS );
				edge.drawOutline();
				canvas.endShape();
			}
			
			protected void highlightVertex( PGraphics canvas, lib3D.Vertex3D vtx )
			{
				if (canvas == null || vtx == null) return;
				canvas.noFill();
				int additionalWeight = (gui.usingLargeHiResDisplay() ? 6 : 3);
				// For example, stroke weight 1 on a normal display gives (2 + 3) * 2 = 10.
				m_pModel.canvasStrokeWeight( (max( 2.f, m_pModel.DisplaySettings.getStrokeWeight() ) + additionalWeight) * 2 );
				// The held vertex is drawn stronger than other highlighted vertices. The same rule
				// applies to edges above.
				canvas.stroke( vtx == this.m_pVertex ? 0xCCff0000 : 0x66ff0000 );
				canvas.beginShape( POINTS );
				canvas.vertex( vtx.x, vtx.y, vtx.z );
				canvas.endShape();
			}
		};
	};
	
	public class ajmSunPath extends lib3D.Geometry3D implements lib3D.IBeginDrawEventListener, lib3D.IEndDrawEventListener
	{
		
		/**
		 * Compass labels in 45-degree steps, running from north through west.
		 */
		public final String m_sDirections[] = { "N", "NW", "W", "SW", "S", "SE", "E", "NE" };
		
		protected libSolar m_pWorkingSunPos = new libSolar( null );
		protected boolean m_bUpdateRequired = true;
		protected float m_fRadius = 250;
		/**
		 * Null until a center is assigned.
		 */
		protected PVector m_pCenter = null;
		protected PVector m_pCanvasPosition = new PVector();
		protected int m_iDiagramType = DIAGRAM_Dome;
		protected int m_iAltitudeProjection = ALTITUDE_Spherical;
		protected int m_iPathStyle = PATH_SolidLine;
		protected float m_fSunSize = -1.5f;
		protected float m_fDotSize = 5f;
		protected float m_fHoursPerDot = 0.25f;
		protected int m_iDaysPerDot = 7;
		
		protected static final int OPTION_ShowCurrentSunPos = 1;  // draw current sun position on the path
		protected static final int OPTION_ShowCurrentSunPath = 2;   // draw the sun path for the current time
		protected static final int OPTION_ShowAnalemmaLines = 3;  // draw the sunrise/sunset analemma
		protected static final int OPTION_ShowMonthlyLines = 4;   // draw the monthly lines
		protected static final int OPTION_ShowMonthNames = 5;     // draw the month names
		protected static final int OPTION_ShowChartBorder = 6;   // draw a border around the chart projection
		protected static final int OPTION_ShowChartLines = 7;  // draw lines on the chart projection
		protected static final int OPTION_ShowDayAndNight = 8;  // illuminate paths based on the hour
		protected static final int OPTION_ShowCurrentSunPathDifferent = 9;  // display current sun path differently from other paths
		protected static final int OPTION_MatchChartToHemisphere = 10;  // match the chart to the hemisphere
		protected static final int OPTION_MAX = 11;
		/**
		 * Indexed by the OPTION_ constants, which start at 1, so bit 0 is never used. OPTION_MAX
		 * is one past the last option.
		 */
		protected BitSet m_pDisplayOptions = new BitSet(OPTION_MAX);
		
		public static final int ANIMATE_Time = 0;
		public static final int ANIMATE_Date = 1;
		public static final int ANIMATE_Latitude = 2;
		public static final int ANIMATE_Longitude = 3;
		public static final int ANIMATE_MAX = 4;
		/**
		 * Indexed by the ANIMATE_ constants. Several can be set at once.
		 */
		protected BitSet m_pAnimations = new BitSet(ANIMATE_MAX);
		/**
		 * Stays null until animations are saved.
		 */
		protected BitSet m_pPreviousAnimations = null;  // saved animations
		protected double m_dLocationIncrement = radians(0.5f);  // (in radians)
		protected double m_dLatitudeIncrement = -radians(0.5f); // (in radians)
		protected double m_dTimeIncrement = (5.f/60.f);   // (in hours)
		protected float m_fDateIncrement = 1;            // (in days)

		public static final int ALTITUDE_Spherical = 0;  // altitude angles are correct
		public static final int ALTITUDE_Linear = 1;  // altitude angles are mapped linearly to the horizon
		public static final int ALTITUDE_Stereographic = 2;  // altitude angles are mapped to a stereographic projection
		public static final int ALTITUDE_Waldram = 3;  // altitude angles are mapped to a waldram projection
		public static final int ALTITUDE_BRE = 4;  // altitude angles are mapped to a constant area projection
		
		public static final int ANGLES_Azimuth = 72;
		public static final int ANGLES_Altitude = 19;
		
		public static final int DIAGRAM_Dome = 0;
		public static final int DIAGRAM_Polar = 1;
		public static final int DIAGRAM_Chart = 2;
		public static final int DIAGRAM_Cylinder = 3;
		
		public static final int PATH_SolidLine = 0;
		public static final int PATH_DashedLine = 1;
		public static final int PATH_Dotted = 2;
		
		///// Canvas stuff
		protected lib3D    m_pModel = null;
		protected PGraphics m_pCanvas = null;
		protected boolean  m_bIsHovering = false;
		
		protected float[] m_pTrigTableSin = null;
		
	}
}
