import processing.core.PApplet;
import processing.core.PVector;

public class SunPathProjections extends PApplet {
	ajmGui gui = null;

	/*
	 *  Initialises the default display settings, colour scheme and the building form geometry
	 *  for the model.
	 */
	public void GenerateModelGeometry( lib3D model )
	{
		// With no model nothing is set up, and the scene has no building form.
		if ( model != null )
		{
			boolean bIsAndroid = gui.isAndroidMode();	// Check for Mobile view
			boolean bLargeGUI = gui.usingLargeHiResDisplay();	// Check for a large high resolution display

			lib3D.DefaultDisplaySettings dds = model.DisplaySettings;

			// Draughting and Dark Mode Backgrounds
			dds.setWindowColor( 0xff648bce );
			dds.setSurfaceColor( lib3D.interpolateColor( 0xff537abd, 0xffffffff, 0.2f ) );
			dds.setGroundGridColor( lib3D.interpolateColor( 0x30537abd, 0x30ffffff, 0.5f ) );
			dds.setDraftOutlineColor( lib3D.interpolateColor( 0x40537abd, 0x40ffffff, 0.5f ) );
			dds.setOutlineColor( lib3D.interpolateColor( 0xff537abd, 0xff000000, 0.5f ) );
			dds.setGroundShadowColor( lib3D.interpolateColor( 0xff537abd, 0xff000000, 0.2f ) );

			int bkgStart = 0xff537abd;
			int bkgEnd = 0xff000000;
			dds.setBackgroundColor(bkgStart);

			// Dimension Text Colour
			dds.setDimensionTextColor( lib3D.interpolateColor( 0xcc537abd, 0xccffffff, 0.5f ) );
			// Dimension Colour
			dds.setDimensionColor( 0xffffffff );
			dds.setHiliteColor( 0xffff0000 );
			dds.setCursorColor( 0xaaeeeeee );

			// Day, night and dusk backgrounds
			dds.setBackgroundColorDay( bkgStart );
			// Night is 40% and dusk 20% of the way from the day background toward black.
			dds.setBackgroundColorNight( lib3D.interpolateColor( bkgStart, bkgEnd, 0.4f ) );
			dds.setBackgroundColorDusk( lib3D.interpolateColor( bkgStart, bkgEnd, 0.2f ) );

			// Control colours Normal for drop downs etc
			libGui.GColorScheme defaultColours = gui.getDefaultColors();
			defaultColours.TextNormal = libGui.interpolateColor( 0xcc537abd, 0xccffffff, 0.75f );
			defaultColours.TextPressed = 0xffffffff;
			defaultColours.TextDisabled = libGui.interpolateColor( 0xcc537abd, 0xccffffff, 0.5f );
			defaultColours.TextHover = defaultColours.TextPressed;
			defaultColours.TextFocus = defaultColours.TextPressed;
			defaultColours.TextToolTip = 0xffffffff;
			defaultColours.TextHilite = 0xffff8866;
			defaultColours.Background = 0xffffffff;
			defaultColours.BackgroundNormal = 0x88537abd;	// Medium Blue with some transparency (translucent)
			defaultColours.BackgroundPressed = libGui.interpolateColor(0xee537abd, 0xee000000, 0.4f);
			defaultColours.BackgroundDisabled = 0x00000000;
			defaultColours.BackgroundHover = libGui.interpolateColor(0xff537abd, 0xcc000000, 0.2f );
			// On Android the focused background looks the same as the normal one.
			defaultColours.BackgroundFocus = (bIsAndroid) ? defaultColours.BackgroundNormal : libGui.interpolateColor(0x88537abd, 0x88ffffff, 0.2f);
			defaultColours.BackgroundToolTip = libGui.interpolateColor(0xdd537abd, 0xcc000000, 0.6f);
			defaultColours.BorderNormal = 0x88ffffff;
			defaultColours.BorderPressed = 0xffffffff;
			defaultColours.BorderDisabled = 0x88aaaaaa;
			defaultColours.BorderHover = libGui.interpolateColor( 0xff537abd, 0xccffffff, 0.8f );
			defaultColours.BorderFocus = libGui.interpolateColor( 0xff537abd, 0xccffffff, 0.6f );
			defaultColours.BorderToolTip = defaultColours.BackgroundToolTip;
			defaultColours.ColorRaised = 0x88ffffff;
			defaultColours.ColorLowered = 0xaa000000;
			defaultColours.ColorShadow = 0x44010101;
			defaultColours.ColorError = 0xffee0000;

			// The diffuse shadow texture is loaded only when not in Android mode.
			if ( !bIsAndroid )
				model.setDiffuseShadowTexture( loadImage( "shadow.png" ) );

			/*
			 *  Lighting and Transparency Drawing Settings
			 */
			dds.setUseLights( true );
			dds.setUseStandardLighting( false );

			// Ambient Lighting - Set a lower Ambient Light for Android
			dds.setAmbientLightValue( (bIsAndroid) ? 192 : 255 );
			dds.setDirectLightValue( 192 );

			// Draughting/Developing Outlines options
			dds.setShowSilhouette(true);
			// Strokes are thicker on a large high resolution display.
			dds.setSilhouetteStrokeWeight((bLargeGUI) ? 9 : 5);
			dds.setStrokeWeight((bLargeGUI) ? 2 : 1);
			// Turns on the Draft Outline Drawing
			dds.setShowDraftOutline(true);
			dds.setDraftOutlinesOnTop(true);
			dds.setDraftOutlineExtension(250f);

			dds.setShowSketchLines(true);
			dds.setSketchLineJitter(35f);
			dds.setSketchSegmentSize(500f);

			// Global transparency is applied only when OpenGL is in use.
			dds.setGlobalTransparency((model.getParentGui().usingOpenGL()) ? 0x20 : 0x00);
			dds.setBetterOpacity(false);

			dds.setDepthSort(false);

			// Ground Grid Options
			dds.setGroundGrid(true);
			dds.setGroundGrid2D(false);	// Draughting Use 2D Ground Grid
			dds.setGroundGridSize(1000f);
			dds.setGroundGridSecondaryLines(3);
			dds.setGroundGridPadding(25000.0f);	// Units to extend the grid beyond the overall geometry extents
			dds.setGroundGridHeight(-25.0f);	// Draw 25 Z units below the geometry
			dds.setGroundShadows(true);
			dds.setDimensionTextReadbility( false );
			dds.setDimensionTextFollowsView( true );

			dds.setDimensionTextSize3D(1.25f);

			// Architectural arrow heads with a 60 degree angle
			gui.LookAndFeel.setArrowHeadStyle( libVars.ARROW_HEAD.Architectural, 1.0471976f, 0.25f );

			lib3D.Geometry3D model01 = model.Scene.addChildAsGeometry3D();
			model01.addGeometryEventListener( new CheckModelForm01() );

			// Base vertices 0 to 3 lie at z 0. With the top vertices below, this gives a 6000 by
			// 6000 footprint that is 6000 high.
			model01.addVertex( -3000.0f, -3000.0f, 0.00f );
			model01.addVertex( -3000, +3000, 0.00f );
			model01.addVertex( +3000, +3000, 0.00f );
			model01.addVertex( +3000, -3000, 0.00f );

			// Vertex i+4 sits directly above vertex i, e.g. 0 at (-3000,-3000,0) and 4 at
			// (-3000,-3000,6000). CheckModelForm01 and ResetModelGeometry both rely on this order,
			// so keep the eight indices in step.
			model01.addVertex( -3000, -3000, 6000 );	// Vertex 4
			model01.addVertex( -3000, +3000, 6000 );
			model01.addVertex( +3000, +3000, 6000 );
			model01.addVertex( +3000, -3000, 6000 );	// Vertex 7

			// The base facet is added as it is, while the top and side facets are reversed after
			// being added.
			model01.addFacet( 17, 0, 1, 2, 3 );	// Facet 0 - Ground Plane

			model01.addFacet( 17, 4, 5, 6, 7 ).reverse();	// Facet 1
			model01.addFacet( 17, 1, 5, 4, 0 ).reverse();	// Facet 2
			model01.addFacet( 17, 2, 6, 5, 1 ).reverse();
			model01.addFacet( 17, 3, 7, 6, 2 ).reverse();
			model01.addFacet( 17, 0, 4, 7, 3 ).reverse();	// Facet 5

			// The shadow is registered with the form before the form is hidden, so the form is
			// never shown at start-up.
			model.addDiffuseGroundShadow(model01);
			model01.setVisible(false);
		}
	}

	public void useGeometryListeners( boolean useListeners )
	{
		lib3D.Geometry3D model01;

		// Remove all geometry listeners from the building form and optionally add the form checker again
		if ( (model01 = gui.Model.Scene.getChildAsGeometry3D( 0 )) != null )
		{
			// This removes every geometry listener on child 0, not only the form checker.
			model01.clearGeometryEventListeners();

			if ( useListeners )
			{
				model01.addGeometryEventListener( new CheckModelForm01() );
			}
		}
	}

	public void ResetModelGeometry()
	{
		if ( ( gui != null ) && ( gui.Model != null ) )
		{
			lib3D.Geometry3D model01 = gui.Model.Scene.getChildAsGeometry3D( 0 );
			// These coordinates must match those in GenerateModelGeometry. Child 0 of the scene is
			// taken to be the building form.
			model01.setVertex( 0, -3000.0f, -3000.0f, 0.00f );
			model01.setVertex( 1, -3000, +3000, 0.00f );
			model01.setVertex( 2, +3000, +3000, 0.00f );
			model01.setVertex( 3, +3000, -3000, 0.00f );

			model01.setVertex( 4, -3000, -3000, 6000 );	// Vertex 4
			model01.setVertex( 5, -3000, +3000, 6000 );
			model01.setVertex( 6, +3000, +3000, 6000 );
			model01.setVertex( 7, +3000, -3000, 6000 );	// Vertex 7
			model01.setVisible(false);

			// Called after all eight vertices are reset so the scene picks up the new shape.
			gui.Model.Scene.updateChildren( true );
		}
	}


	/**
	 * Keeps the eight-vertex box upright when it is edited. It runs on every update, whether
	 * bBeforeChange is true or false, and changes the vertices in place.
	 */
	class CheckModelForm01 implements lib3D.IGeometryEventListener
	{
		@Override
		public void handleUpdate( lib3D.IGeometry geomInst, boolean bBeforeChange )
		{
			if ( geomInst instanceof lib3D.BaseGeometry3D )
			{
				lib3D.BaseGeometry3D geomObject = (lib3D.BaseGeometry3D) geomInst;

				// The checks below index vertices 0 to 7 directly, so geometry with fewer than
				// eight vertices is left untouched.
				if ( geomObject.getVertexCount() > 7 )
				{
					float fMinHeight = 100.0f;
					PVector[] vtxArray = new PVector[ geomObject.VertexList.size() ];
					// toArray copies references, so editing vtxArray elements changes the vertices
					// held in VertexList itself.
					vtxArray = geomObject.VertexList.toArray( vtxArray );

					// Keep all vertices on or above the ground plane
					for ( int iV01 = 0; iV01 < 8; iV01++ )
					{
						if ( vtxArray[ iV01 ].z < 0.0f ) vtxArray[ iV01 ].z = 0.0f;
					}

					// Keep the top at least the minimum height above the base
					for ( int iV01 = 0; iV01 < 4; iV01++ )
					{
						// For example, a base at z 0 and a top dragged to z 50 puts the top back
						// at z 100.
						if ( vtxArray[ iV01 + 4 ].z < vtxArray[ iV01 ].z + fMinHeight )
							vtxArray[ iV01 + 4 ].z = vtxArray[ iV01 ].z + fMinHeight;
					}

					// Keep the side walls aligned in x
					vtxArray[3].x = vtxArray[7].x = vtxArray[6].x = vtxArray[2].x;
					vtxArray[4].x = vtxArray[5].x = vtxArray[1].x = vtxArray[0].x;
				}
			}
		}
	}
	
	/*
	 *  This manages the selection calculations for the picking operation.
	 */
	public class ajmSelection implements lib3D.IHotSpot3D, lib3D.IEndDrawEventListener
	{
		/*
		 *  ajmSelection Properties, Variables and Members
		 */

		public static final int SELECT_Object = 0;
		public static final int SELECT_Facet = 1;
		public static final int SELECT_Edge = 2;
		public static final int SELECT_Vertex = 3;

		protected lib3D m_pModel = null;

		// Holds the centre of the current selection.
		protected PVector m_pSelectionCenter = new PVector();

		// Holds the Extents of the Selected Geometry
		// This allows the quick retrieval of this data without continually recalculating it.
		protected lib3D.BoundingBox3D m_pExtents = null;

		protected boolean m_bPickSelecting = false;
		/**
		 * Stays -1 until a selection stores its pick index. selectNextObject(boolean) starts from
		 * this value.
		 */
		protected int m_iPickListIndex = -1;

		// This stores the last geometry selection details in order to allow you to re-select the last object.
		protected lib3D.IGeometry m_pLastSelectedGeometry = null;
		protected SelectedElement m_pLastSelectedElement = new SelectedElement();
		protected PVector m_pLastCenter = new PVector();

		/*
		 *  The Default HotSpot for this Selection Class is the HotSpotPolar3D.
		 */
		protected lib3D.HotSpotPolar3D m_pHotSpotPolar = null;
		protected lib3D.HotSpot3D m_pHotSpot3D = null;
		protected lib3D.BaseHotSpot3D m_pHotSpot = null;

		protected lib3D.HotSpotPolar3D getHotSpotPolar()
		{
			return m_pHotSpotPolar;
		}

		protected lib3D.HotSpot3D getHotSpot3D()
		{
			return m_pHotSpot3D;
		}

		protected lib3D.BaseHotSpot3D getHotSpot()
		{
			return m_pHotSpot;
		}

		// 0 = polar vector viewer, 1 = polar editor, 2 = 3D hotspot
		public int getHotSpotTypeIndex()
		{
			int iMode;

			if ( m_pHotSpot == m_pHotSpotPolar )
			{
				iMode = ( m_pHotSpotPolar.getIsEditable() )
							? 1
							: 0;
			}
			else
				iMode = 2;

			return iMode;
		}

		protected void useHotSpotPolar()
		{
			// The display is refreshed only when the hotspot type or its editability actually
			// changes.
			if ( ( m_pHotSpot != m_pHotSpotPolar ) || ( !m_pHotSpotPolar.getIsEditable() ) )
				gui.refreshDisplay();

			m_pHotSpot3D.setVisible( false );

			m_pHotSpotPolar.setIsEditable( true );
			m_pHotSpotPolar.setVisible( hasSelection() );
			m_pHotSpotPolar.setVector( m_pSurfaceNormal );
			m_pHotSpotPolar.setModelPosition( m_pSelectionCenter );
			// The hotspot is activated only if it is not already active.
			if ( !m_pModel.HotSpotManager.isActiveHotSpot( m_pHotSpotPolar ) ) m_pModel.HotSpotManager.setActiveHotSpot( m_pHotSpotPolar );

			m_pHotSpot = m_pHotSpotPolar;
			m_pHotSpot.initialise();
		}

		protected void useHotSpotVector()
		{
			if ( ( m_pHotSpot != m_pHotSpotPolar ) || ( m_pHotSpotPolar.getIsEditable() ) )
				gui.refreshDisplay();

			m_pHotSpot3D.setVisible( false );

			m_pHotSpotPolar.setIsEditable( false );
			m_pHotSpotPolar.setVisible( hasSelection() );
			m_pHotSpotPolar.setVector( m_pSurfaceNormal );
			m_pHotSpotPolar.setModelPosition( m_pSelectionCenter );
			if ( !m_pModel.HotSpotManager.isActiveHotSpot( m_pHotSpotPolar ) ) m_pModel.HotSpotManager.setActiveHotSpot( m_pHotSpotPolar );

			m_pHotSpot = m_pHotSpotPolar;
			m_pHotSpot.initialise();
		}

		protected void useHotSpot3D()
		{
			if ( m_pHotSpot != m_pHotSpot3D ) gui.refreshDisplay();

			m_pHotSpotPolar.setVisible( false );
			m_pHotSpot3D.setVisible( hasSelection() );
			m_pHotSpot3D.setModelPosition( m_pSelectionCenter );
			if ( !m_pModel.HotSpotManager.isActiveHotSpot( m_pHotSpot3D ) ) m_pModel.HotSpotManager.setActiveHotSpot( m_pHotSpot3D );
			m_pHotSpot = m_pHotSpot3D;
			m_pHotSpot.initialise();
		}
		/*
		 *  End of HotSpot Implementation
		 */
		

		/*
		 *  The selection mode defines what Object we are dealing with.
		 *  The baseline is the Facet Object.
		 */
		protected int m_iSelectionMode = SELECT_Facet;
		/**
		 * The current mode can be toggled by swapSelectionMode without changing m_iSelectionMode.
		 */
		protected int m_iCurrentSelectionMode = SELECT_Facet;

		public int getSelectionMode()
		{
			return m_iSelectionMode;
		}

		/**
		 * Any unrecognised mode falls back to Facet. Both the chosen mode and the current mode are
		 * set together.
		 */
		public void setSelectionMode( int mode )
		{
			switch ( mode )
			{
			case SELECT_Object:
				m_iCurrentSelectionMode = SELECT_Object;
				m_iSelectionMode = SELECT_Object;
				break;
			case SELECT_Edge:
				m_iCurrentSelectionMode = SELECT_Edge;
				m_iSelectionMode = SELECT_Edge;
				break;
			case SELECT_Vertex:
				m_iCurrentSelectionMode = SELECT_Vertex;
				m_iSelectionMode = SELECT_Vertex;
				break;
			default:
				m_iCurrentSelectionMode = SELECT_Facet;
				m_iSelectionMode = SELECT_Facet;
				break;
			}
		}

		public int getCurrentSelectionMode()
		{
			return m_iCurrentSelectionMode;
		}

		// This is used to determine if there is an Object/Element currently selected. 
		public boolean hasSelection()
		{
			// Only the geometry counts here; the element state is not checked.
			if ( m_pSelectedGeometry != null ) return true;
			return false;
		}

		// Holds the currently selected Geometry Object
		protected lib3D.IGeometry m_pSelectedGeometry = null;
		public lib3D.IGeometry getSelectedGeometry()
		{
			return m_pSelectedGeometry;
		}

		// Holds the currently selected Element details
		protected SelectedElement m_pSelectedElement = new SelectedElement();
		public SelectedElement getSelectedElement()
		{
			return m_pSelectedElement;
		}

		// Holds the current Surface Normal of the selection (if it's a facet). 
		protected PVector m_pSurfaceNormal = new PVector();

		// Set when the selection has a valid surface normal.
		protected boolean m_bHasSurfaceNormal = false;

		public PVector getSurfaceNormal()
		{
			return m_pSurfaceNormal;
		}

		public boolean hasValidSurfaceNormal()
		{
			return m_bHasSurfaceNormal;
		}

		// If we want to debug the model then we show a vertex and it's index number. 
		protected boolean m_bDebugVertexNumbers = false;

		int m_iDragCounter = 0;

		public boolean getDebugVertexNumbers()
		{
			return m_bDebugVertexNumbers;
		}

		public void setDebugVertexNumbers( boolean bShow )
		{
			m_bDebugVertexNumbers = bShow;
		}


		/*
		 *  ajmSelection Constructor
		 */

		public ajmSelection( lib3D modelInst ) throws NullPointerException
		{
			if ( modelInst == null )
			{
				throw new NullPointerException( "ERROR: ajmSelection() constructor must have a valid lib3D object." );
			}

			// Assign the lib3D model object to the class
			m_pModel = modelInst;

			// Add referenced Handlers
			m_pModel.addEndDrawEventListener( this );

			// Both hotspots start hidden at the same fixed position. The polar hotspot starts as
			// the active one and is not editable, which is type index 0.
			m_pHotSpot = m_pHotSpotPolar = m_pModel.createHotSpotPolar3D()
					.setModelPosition(new PVector( 1000, 2000, 1000 ))
					.setShowOnlySelectedArrowOnMove( false )
					.setIsEditable( false )
					.setVisible( false )
					.setEventHandler(m_pModel.new HotSpotEventHandler()
					{
						@Override
						public void handleStatusChanged( lib3D.IHotSpot3D hotSpot, libVars.HOTSPOT_STATUS OldStatus, libVars.HOTSPOT_STATUS NewStatus )
						{
							if ( OldStatus == libVars.HOTSPOT_STATUS.Moved )
							{
								libVars.HOTSPOT_STATUS status = libVars.HOTSPOT_STATUS.Moved;
							}
						}

						@Override
						public boolean handlePositionChanging( lib3D.IHotSpot3D hotSpot, PVector newValue )
						{
							// With more than one axis arrow active, only the panel is updated, and
							// newValue is left as the hotspot reported it.
							if ( ajmSelection.this.m_pModel.HotSpotManager.getActiveAxisArrows() > 1 )
							{
								gui.updateSelectionPanel();
							}
							else
							{
								// The hotspot's drag is turned into a delta that moves the
								// selection. newValue is then reset to the selection centre, so
								// the hotspot follows the selection and not the raw pointer. For
								// example, centre (0,0,0) dragged to (10,0,0) gives
								// moveSelection(10,0,0).
								ajmSelection.this.moveSelection( newValue.x - m_pSelectionCenter.x, newValue.y - m_pSelectionCenter.y, newValue.z - m_pSelectionCenter.z );
								newValue.set( m_pSelectionCenter );
							}

							return true;
						}
					} );

			m_pHotSpot3D = m_pModel.createHotSpot3D()
					.setModelPosition(new PVector( 1000, 2000, 1000 ))
					.setShowOnlySelectedArrowOnMove( false )
					.setVisible( false )
					.setEventHandler(m_pModel.new HotSpotEventHandler()
					{
						@Override
						public void handleStatusChanged( lib3D.IHotSpot3D hotSpot, libVars.HOTSPOT_STATUS OldStatus, libVars.HOTSPOT_STATUS NewStatus )
						{
							if ( OldStatus == libVars.HOTSPOT_STATUS.Moved )
							{
								libVars.HOTSPOT_STATUS status = libVars.HOTSPOT_STATUS.Moved;
							}
						}

						@Override
						public boolean handlePositionChanging( lib3D.IHotSpot3D hotSpot, PVector newValue )
						{
							// This hotspot always moves the selection, with no axis-arrow check.
							ajmSelection.this.moveSelection( newValue.x - m_pSelectionCenter.x, newValue.y - m_pSelectionCenter.y, newValue.z - m_pSelectionCenter.z );
							newValue.set( m_pSelectionCenter );

							return true;
						}
					} );
		}


		/*
		 *  Core Selection Methods
		 */

		// Toggles between Facet and Object selection; Object selection needs a selected geometry
		private int toggleSelectionMode( int iCurrentMode )
		{
			// Any mode other than Facet toggles to Facet, e.g. Edge goes to Facet. Facet goes to
			// Object only while geometry is selected.
			int iMode = ( iCurrentMode == SELECT_Facet ) ? SELECT_Object : SELECT_Facet;

			if ( iMode == SELECT_Object )
			{
				if ( m_pSelectedGeometry == null )
				{
					iMode = SELECT_Facet;
				}
			}

			return iMode;
		}

		private void setCurrentSelectionMode( int iMode )
		{
			m_iCurrentSelectionMode = iMode;
		}

		public void swapSelectionMode()
		{
			setCurrentSelectionMode( toggleSelectionMode( m_iCurrentSelectionMode ) );
		}


		/*
		 *  Overloaded Selection methods
		 */

		// Selects a facet of the named object, or re-selects the last selection if the object is not found
		public boolean selectObject( String strValue, int iFacet )
		{
			lib3D.Geometry3D geomObj = (lib3D.Geometry3D) m_pModel.getById( strValue );

			if ( geomObj != null )
				return selectObject( 0, geomObj, geomObj.getFacet( iFacet ), null );
			else
				if ( m_pLastSelectedGeometry != null )
					return selectObject( 0, m_pLastSelectedGeometry, m_pLastSelectedElement.getFacet(), m_pLastSelectedElement.getEdge() );
			return false;
		}

		public boolean selectObject( int iIndex, lib3D.IGeometry geomObj, lib3D.Shape3D facetObj, lib3D.Edge3D edgeObj )
		{
			if ( geomObj == null )
			{
				clearSelection();
				return false;
			}

			// Records whether there was no selection before this call
			boolean bFullRefresh = ( m_pSelectedGeometry == null );

			m_pSelectedGeometry = geomObj;
			m_pSelectedElement.set( facetObj, edgeObj, null );
			m_iPickListIndex = iIndex;

			if ( m_pSelectedGeometry != null )
			{
				// If the normal is null it causes problems so we give it a direction and the
				// HotSpot Control will then use this to orient itself.
				m_pSelectedElement.updateSelection();

				// A zero vector stays zero after normalize(), so the magnitude test below still
				// catches it and replaces it with the Z axis.
				m_pSurfaceNormal.normalize();
				if ( m_pSurfaceNormal.mag() < 0.00001f ) m_pSurfaceNormal.set( lib3D.Z_Axis );
				// The polar hotspot only takes the new normal while it is the active hotspot. The
				// other use methods set the vector when they switch.
				if ( m_pHotSpot == m_pHotSpotPolar ) m_pHotSpotPolar.setVector( m_pSurfaceNormal );
				m_pHotSpot
					.setModelPosition( m_pSelectionCenter )
					.setVisible( true )
					.setEnabled( m_pSelectedElement.isSelectionMovable() )
					.initialise();
				m_pModel.HotSpotManager.setActiveHotSpot( m_pHotSpot );

				// Cache the extents of the selected geometry
				m_pExtents = m_pSelectedGeometry.getExtents();

				// Set last centre
				m_pLastCenter.set(m_pSelectionCenter);

				// Set the new last selection to the new one
				m_pLastSelectedGeometry = m_pSelectedGeometry;
				// The last element is copied with set() instead of being assigned, so the current
				// and last selections stay separate objects.
				m_pLastSelectedElement.set( m_pSelectedElement );

				// Notify the GUI of the changed selection
				gui.handleSelectionChanged();

				return true;
			}
			else
			{
				// Reset current and last centre vectors
				m_pSelectionCenter.set( 0.0f, 0.0f, 0.0f );
				m_pLastCenter.set(m_pSelectionCenter);

				if ( !bFullRefresh )
					gui.handleSelectionChanged();
			}

			return false;
		}

		// Selects the geometry element referenced by a hit test result.
		public boolean selectObject( int iIndex, lib3D.HitTestResult3D selectionHit )
		{
			if ( selectionHit.m_pHitGeometry == null )
			{
				clearSelection();
				return false;
			}

			// Records whether there was no selection before this call
			boolean bFullRefresh = ( m_pSelectedGeometry == null );

			m_pSelectedGeometry = selectionHit.m_pHitGeometry;
			// Unlike the other overload, this one also records the hit vertex.
			m_pSelectedElement.set( selectionHit.m_pHitFacet, selectionHit.m_pHitEdge, selectionHit.m_pHitVertex );
			m_iPickListIndex = iIndex;

			if ( m_pSelectedGeometry != null )
			{
				// If the normal is null it causes problems so we give it a direction and the
				// HotSpot Control will then use this to orient itself.
				m_pSelectedElement.updateSelection();

				m_pSurfaceNormal.normalize();
				if ( m_pSurfaceNormal.mag() < 0.00001f ) m_pSurfaceNormal.set( lib3D.Z_Axis );
				if ( m_pHotSpot == m_pHotSpotPolar ) m_pHotSpotPolar.setVector( m_pSurfaceNormal );
				m_pHotSpot
					.setModelPosition( m_pSelectionCenter )
					.setVisible( true )
					.setEnabled( m_pSelectedElement.isSelectionMovable() )
					.initialise();
				m_pModel.HotSpotManager.setActiveHotSpot( m_pHotSpot );

				// Cache the extents of the selected geometry
				m_pExtents = m_pSelectedGeometry.getExtents();

				// Set last centre
				m_pLastCenter.set(m_pSelectionCenter);

				// Set the new last selection to the new one
				m_pLastSelectedGeometry = m_pSelectedGeometry;
				m_pLastSelectedElement.set( m_pSelectedElement );

				// Notify the GUI of the changed selection
				gui.handleSelectionChanged();

				return true;
			}
			else
			{
				// Reset current and last centre vectors
				m_pSelectionCenter.set( 0.0f, 0.0f, 0.0f );
				m_pLastCenter.set(m_pSelectionCenter);

				if ( !bFullRefresh )
					gui.handleSelectionChanged();
			}

			return false;
		}

		public boolean selectNextObject( boolean forward )
		{
			return selectNextObject( m_iPickListIndex, forward );
		}

	}	// End of ajmSelection Class

}
