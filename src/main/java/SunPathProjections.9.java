import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SunPathProjections extends PApplet {

	/**
	 * The UI client code.
	 */
	ajmGui gui = null;
	
	//
	// The inner class to manage the selection.
	//	
	public class ajmSelection implements lib3D.IHotSpot3D, lib3D.IEndDrawEventListener {
		/**
		 * The library calling class.
		 */
		protected lib3D m_pModel = null;
		
	  /**
	   * The centre point of the current selection.
	   */
	  protected PVector m_pSelectionCenter = new PVector();
	  
	  /**
	   * The extents of the current selection.
	   */
	  protected lib3D.BoundingBox3D m_pExtents = null;

    /**
     * Whether we are in pick-selection mode.
     */
    protected boolean m_bPickSelecting = false;

    /**
     * The current selected index from the picking list.
     */
    protected int m_iPickListIndex = -1;
    
    /**
     * The previous reference centre point.
     */
    protected PVector m_pLastCenter = new PVector();
    
  	/**
  	 * The hot spot that handles our hot spot interface.
  	 */
  	protected lib3D.BaseHotSpot3D m_pHotSpot = null;
  	
    /**
     * The selection mode preferred by the user.
     */
    protected int m_iSelectionMode = 1;

    /**
     * The current selection mode. This will be toggled depending on how
     * specific the user wants to be with the selection.
     */
    protected int m_iCurrentSelectionMode = 1;
    
    /**
     * The last selected geometry object.
     */
    protected lib3D.IGeometry m_pSelectedGeometry = null;

    /**
     * Last selected model objects.
     */
    protected SelectedElement m_pSelectedElement = new SelectedElement();

    /**
     * The surface normal - if the pick test was on a surface.
     */
    protected PVector m_pSurfaceNormal = new PVector();

    /**
     * If we have a good surface.
     */
    protected boolean m_bHasSurfaceNormal = false;
    
    /**
     * Whether or not to debug draw the vertex numbers of the selected object.
     */
    protected boolean m_bDebugVertexNumbers = false;
    
    /**
     * Accumulated pointer movement used to step through the pick list while dragging.
     */
    int m_iDragCounter = 0;

    /**
     * Cycle to the next selection aspect. This cycles the model element
     * selected by the pointer device.
     * 
     * @param index The hit list index to start from.
     * @param forwards <i>true</i> for "forward", else "backwards".
     * @return <i>true</i> if another element was selected, or <i>false</i>
     *         if the current element remains.
     */
    public boolean selectNextObject(int index, boolean forwards) {
      //
      // Prep.
      //
       boolean result = false;
      lib3D.HitTestResult3D hitResult = null;
      lib3D.IGeometry lastSelectedGeometry = m_pSelectedGeometry;
      lib3D.Shape3D lastSelectedFacet = m_pSelectedElement.getFacet();
      lib3D.Edge3D lastSelectedEdge = m_pSelectedElement.getEdge();
      int hitCount = m_pModel.Selection.getHitCount();
      // The loop runs at most hitCount times, so each entry is tried once and the start index
      // itself is tried last. With hitCount 0 nothing is tried and false is returned. For example,
      // hitCount 3, index 2, forwards tries 0, 1, then 2.
      int selectIndex = index;
      //
      // Check through the hit list.
      //
      for (int i = 0; i < hitCount; ++i) {
        //
        // Increment the list counter.
        //
        if (forwards) {
          selectIndex++;
        }
        else {
          selectIndex--;
        }
        //
        // Check for valid values.
        //
        if (selectIndex < 0) {
          // Both ends wrap. A start of -1 moving forwards lands on 0, and 0 moving backwards lands
          // on hitCount - 1.
          selectIndex = hitCount - 1;
        }
        if (selectIndex >= hitCount) {
          selectIndex = 0;
        }
        //
        // Get any hit object. If it is valid then select.
        //
        hitResult = m_pModel.Selection.getHitResult(selectIndex);
        // Hits at a distance of 0.5 or less are skipped and never selected. The same cut-off
        // applies when selecting in handlePointerEvent and when highlighting the pick candidate in
        // handleEndDraw.
        if (hitResult != null && hitResult.m_fDistance > 0.5F && 
            selectObject(selectIndex, hitResult.m_pHitGeometry, hitResult.m_pHitFacet, hitResult.m_pHitEdge)) {
          //
          // If CTRL key pressed then toggle through the available options,
          // otherwise reset to base selection mode.
          //
          if (gui.ActiveEvent.isModifierKeyPressed(17)) {
            setCurrentSelectionMode(toggleSelectionMode(m_iCurrentSelectionMode));
          } else {
            // Without CTRL, the mode resets only when a different geometry was picked, so stepping
            // within the same object keeps the current mode.
            if (m_pSelectedGeometry != lastSelectedGeometry) {
              setCurrentSelectionMode(m_iSelectionMode);
            }
          }
          //
          // We got one.
          //
          result = true;
          break;
        }
      }
      //
      // Redraw the window so the model can change its display if necessary.
      //
      if (lastSelectedGeometry != m_pSelectedGeometry || lastSelectedFacet != m_pSelectedElement.getFacet() ||
          (m_iCurrentSelectionMode == 2 && lastSelectedEdge != m_pSelectedElement.getEdge())) {
        // An edge change alone triggers a redraw only in mode 2.
        gui.refreshDisplay();
      }
      return result;
    }
   
    /**
     * Clear the current selection.
     */
    public void clearSelection() {
      //
      // Check if we need to clear the current selection. If so then clear it and
      // restore the display.
      //
      boolean needRedraw = m_pSelectedGeometry != null;
      // needRedraw was taken before anything is cleared, so clearing an empty selection makes no
      // GUI calls.
      m_pExtents = null;
      m_pSelectedGeometry = null;
      m_pSelectedElement.set(null, null, null);
      setCurrentSelectionMode(m_iSelectionMode);
      // The normal gets a fixed direction, but m_bHasSurfaceNormal is cleared below. Until a new
      // normal is set, moveSelection(float) returns false.
      m_pSurfaceNormal.set(1.0f, 0.0f, 0.0f);
      m_pSelectionCenter.set(0.0f, 0.0f, 0.0f);
      // Reference and centre are made equal, so getMoveDistance returns 0 and getMoveVector a zero
      // vector until something moves again.
      m_pLastCenter.set(m_pSelectionCenter);
      m_bHasSurfaceNormal = false;
      m_bPickSelecting = false;
      m_iPickListIndex = -1;
      //
      // Clear any active hot spot.
      //
      if (m_pModel.HotSpotManager.isActiveHotSpot(m_pHotSpot)) {
        m_pModel.HotSpotManager.setActiveHotSpot(null);
      }
      m_pHotSpot.setVisible(false);
      //
      // Refresh the display if necessary.
      //
      if (needRedraw) {
        gui.handleSelectionChanged();
        gui.refreshDisplay();
      }
    }
    
    /**
     * Move all the currently selected items along the current surface normal 
     * vector. This is not so much a translation of position, but more a growing
     * or shrinking of the selection elsewhere from the reference center. This
     * effectively makes the different shapes larger or smaller depending on the
     * positive or negative direction by which they are moved.
     * 
     * @param distance The shift from the reference position along the surface normal.
     * @return <i>true</i> if moved, otherwise <i>false</i>.
     */
    public boolean moveSelection(float distance) {
      if (m_bHasSurfaceNormal) {
        //
        // Get the movement vector.
        //
        PVector movementVector = new PVector(m_pSurfaceNormal.x, m_pSurfaceNormal.y, m_pSurfaceNormal.z);
        movementVector.normalize();
        movementVector.mult(distance);
        // The target is the reference centre plus the scaled unit normal. Subtracting the current
        // centre turns it into the remaining step, so distance is measured from the reference, not
        // added to the last move. For example, reference (0,0,0), normal (0,0,2), distance 3 and
        // current centre (0,0,1) give a step of (0,0,2). If the centre then sits at (0,0,3), a
        // repeat call with 3 gives a zero step and returns false.
        movementVector.add(m_pLastCenter);
        movementVector.sub(m_pSelectionCenter);
        //
        // Move the selection.
        //
        return moveSelection(movementVector.x, movementVector.y, movementVector.z);
      }
      return false;
    }
    public boolean moveSelection(PVector movementVector) {
      if (movementVector != null) {
        return moveSelection(movementVector.x, movementVector.y, movementVector.z);
      }
      return(false);
    }
    
    /**
     * This holds the method that moves the current selection and forces the
     * selected items to be updated.
     * 
     * @param dx Movement along the <i>x</i>-axis.
     * @param dy Movement along the <i>y</i>-axis.
     * @param dz Movement along the <i>z</i>-axis.
     * @return <i>true</i> if moved, otherwise <i>false</i>.
     */
    public boolean moveSelection(float dx, float dy, float dz) {
      //
      // Only move if something is selected and the movement is not zero.
      //
      if (m_pSelectedGeometry != null && 
        !(lib3D.veryClose(dx, 0.0f) && lib3D.veryClose(dy, 0.0f) && lib3D.veryClose(dz, 0.0f))) {
        //
        // Move the selection.
        //
        m_pSelectedElement.moveBy(dx, dy, dz);
        // The centre is read back only after the element move and the geometry update. Later
        // moveSelection(float) and getMoveDistance calls then measure from the new position.
        m_pSelectedGeometry.update(true);
        //
        // Recalculate the selected center point.
        //
        m_pSelectedElement.getGeometricCenter(m_pSelectionCenter);
        //
        // Redraw and update the GUI.
        //
        gui.refreshDisplay();
        gui.updateSelectionPanel();
        return true;
      }
      return false;
    }
    
    /**
     * Get the total movement that the object has gone through compared to the
     * reference position. If the object has moved away from the base/reference
     * point then this value will be positive, measured in the local model units.
     * 
     * @return The distance moved from the reference point.
     */
    public float getMoveDistance() {
      //
      // Calculate how far it has moved since the last check.
      //
      float distToCentre = m_pLastCenter.dist(m_pSelectionCenter);
      //
      // We can check why that is by using the normal. If the reference to
      // the centre is greater than to the displaced position by the surface
      // normal (start from position of last centre) then we have shrunk,
      // else expanded
      //
      if (m_bHasSurfaceNormal) {
        //
        // The target non-clamped position.
        //
        PVector normalPos = new PVector(m_pSelectionCenter.x + m_pSurfaceNormal.x, 
            m_pSelectionCenter.y + m_pSurfaceNormal.y, m_pSelectionCenter.z + m_pSurfaceNormal.z);
        //
        // To which extreme is it closer, then.
        //
        if (distToCentre > m_pLastCenter.dist(normalPos)) {
          // The normal is used here without scaling. For example, with reference (0,0,0) and
          // normal (0,0,1), a centre at (0,0,2) puts the normal point at (0,0,3). That is 3 away,
          // so 2 stays positive. A centre at (0,0,-2) puts it at (0,0,-1). That is only 1 away, so
          // the result is -2.
          distToCentre = -distToCentre;
        }
      }
      //
      // Return the reference move distance the base units, and recalculate
      // for every call - this works as the position changes.
      //
      return(distToCentre);
    }
    
    /**
     * Get the movement vector from the last reference position to the
     * current selection centre.
     * 
     * @return The movement vector.
     */
    public PVector getMoveVector() {
      // A new vector is built on each call, so changing it does not affect the selection.
      return(new PVector(m_pSelectionCenter.x - m_pLastCenter.x, 
          m_pSelectionCenter.y - m_pLastCenter.y, m_pSelectionCenter.z - m_pLastCenter.z));
    }
    
    /**
     * Whether this hot spot (handle instance) is enabled for input.
     * 
     * @return <i>true</i> if enabled, otherwise <i>false</i>.
     */
    @Override
    public boolean isEnabled() {
      // Each delegate below falls back to a neutral value when there is no hot spot: false, Normal
      // status, a zero vector, or no action.
      if (m_pHotSpot != null) {
        return m_pHotSpot.isEnabled();
      }
      return false;
    }
    
    /**
     * Whether this hot spot is visible on the sketch.
     * 
     * @return <i>true</i> if visible, otherwise <i>false</i>.
     */
    @Override
    public boolean isVisible() {
      if (m_pHotSpot != null) {
        return m_pHotSpot.isVisible();
      }
      return false;
    }
    
    /**
     * The hot spot status.
     * 
     * @return The current hot spot status.
     */
    @Override
    public libVars.HOTSPOT_STATUS getStatus() {
      if (m_pHotSpot != null) {
        return m_pHotSpot.getStatus();
      }
      return libVars.HOTSPOT_STATUS.Normal;
    }
    
    /**
     * Update the extents of the hot spot.
     *
     * @param extents The bounding box coordinates in which to fit.
     */
    @Override
    public void updateExtents(lib3D.BoundingBox3D extents) {
      if (m_pHotSpot != null) {
        m_pHotSpot.updateExtents(extents);
      }
    }

    /**
     * Get the GUI's model coordinate position of this hot spot. This function
     * delegates to the hot spot.
     * 
     * @return The model position.
     */
    @Override
    public PVector getModelPosition() {
      if (m_pHotSpot != null) {
        return m_pHotSpot.getModelPosition();
      }
      return new PVector();
    }
    
    /**
     * Get the GUI's model coordinate previous position of this hot spot. This 
     * function delegates to the hot spot.
     * 
     * @return The model position.
     */
    @Override
    public PVector getPreviousModelPosition() {
      if (m_pHotSpot != null) {
        return m_pHotSpot.getPreviousModelPosition();
      }
      return new PVector();
    }
    
    /**
     * Get the GUI's canvas coordinate position of the centre of the draggable
     * handle for this hot spot.
     * 
     * @return The 3D position on the GUI canvas (2D + depth) of the centre of the hot spot.
     */
    @Override
    public PVector getCanvasPosition() {
      if (m_pHotSpot != null) {
        return m_pHotSpot.getCanvasPosition();
      }
      return new PVector();
    }
    
    /**
     * Moves the hot spot by the supplied vector.
     * 
     * @param directionVector The direction in which to move the element's model elements.
     * @return <i>true</i> if the model has moved its element, else <i>false</i>.
     */
    @Override
    public boolean moveBy(PVector directionVector) {
      if (m_pHotSpot != null) {
        return m_pHotSpot.moveBy(directionVector);
      }
      return false;
    }
    
    /**
     * The hot spot will delegate the canvas movements with pointer dragging.
     * 
     * @param newPos The new hot spot position on the canvas.
     * @return <i>true</i> if moved, otherwise <i>false</i>.
     */
    @Override
    public boolean moveTo(PVector newPos) {
      if (m_pHotSpot != null) {
        return(m_pHotSpot.moveTo(newPos));
      }
      return(false);
    }
    
    /**
     * Get the current movement vector. This is implemented for the generic 
     * hot spot interface.
     * 
     * @return The movement vector.
     */
    @Override
    public PVector calcMovementVector() {
      if (m_pHotSpot != null) {
        return m_pHotSpot.calcMovementVector();
      }
      return new PVector();
    }
    
    /**
     * Initialise the hot spot.
     */
    @Override
    public void initialise() {
    	if (m_pHotSpot != null) {
    		m_pHotSpot.initialise();
    	}
    }
    
    /**
     * Handle pointer events - first delegated to the hot spot, then used for
     * pick selection with the left button.
     */
    @Override
    public boolean handlePointerEvent(libVars.EVENT pointerEvent, int pointerButton, int pointerX, int pointerY) {
    	//
    	// Local vars.
      //
    	boolean result = false;
    	//
    	// Delegate.
    	//
    	if (m_pHotSpot != null) {
    		// The hot spot gets the event first. Pick selection runs only if the hot spot did not
    		// consume it.
    		result = m_pHotSpot.handlePointerEvent(pointerEvent, pointerButton, pointerX, pointerY);
    	}
    	//
    	// Handle left-button events. 
    	//
      if (pointerButton == 37 && !result && m_pModel != null) {
        //
        // Process the event.
        //
        switch ($SWITCH_TABLE$libVars$EVENT()[pointerEvent.ordinal()]) {
          // Starts a pick. It clears the drag accumulation and records the current centre as the
          // reference that moveSelection(float), getMoveDistance and getMoveVector measure from.
          case 9: {
            //
            // Reset the drag counter.
            //
            m_iDragCounter = 0;
            //
            // Save the current center point for relative movements.
            //
            m_pLastCenter.set(m_pSelectionCenter);
            //
            // Set the selection mode initially.
            //
            m_bPickSelecting = true;
            // Filters follow the preferred mode m_iSelectionMode, not the current one. Any mode
            // other than 1, 2 or 3 picks facets, edges and vertices together.
            switch (m_iSelectionMode) {
              case 2:
                m_pModel.Selection.setGeometryFilters(libVars.GEOM_FILTER.Edges);
                break;
              case 3:
                m_pModel.Selection.setGeometryFilters(libVars.GEOM_FILTER.Vertices);
                break;
              case 1: 
                m_pModel.Selection.setGeometryFilters(libVars.GEOM_FILTER.Facets);
                break;
              default:
                m_pModel.Selection.setGeometryFilters(libVars.GEOM_FILTER.Facets, 
                  libVars.GEOM_FILTER.Edges, libVars.GEOM_FILTER.Vertices);
                break;
            }
            //
            // Do the pick test. 
            //
            int hitCount = m_pModel.Selection.pickSelect();
            //
            // Default result values.
            //
            m_iPickListIndex = (hitCount > 0) ? 0 : -1;
            //
            // Refresh the display.
            //
            gui.refreshDisplay();
            // Handled even with no hits. m_iPickListIndex is then -1, which case 10 treats as out
            // of range and answers by clearing the selection.
            result = true;
          }
            break;
          case 10:
            if (m_bPickSelecting) {
              if (m_iPickListIndex >= 0 && m_iPickListIndex < m_pModel.Selection.getHitCount()) {
                //
                // To track whether anything changed so the display can be refreshed
                // appropriately.
                //
                lib3D.IGeometry lastSelectedGeometry = m_pSelectedGeometry;
                lib3D.Shape3D lastSelectedFacet = m_pSelectedElement.getFacet();
                lib3D.Edge3D lastSelectedEdge = m_pSelectedElement.getEdge();
                //
                // Get the hit result that we can select.
                //
                lib3D.HitTestResult3D hitResult = m_pModel.Selection.getHitResult(m_iPickListIndex);
                if (hitResult != null && hitResult.m_fDistance > 0.5F && 
                    selectObject(m_iPickListIndex, hitResult)) {
                  //
                  // If CTRL key pressed then toggle through the available options,
                  // otherwise reset to base selection mode.
                  //
                  if (gui.ActiveEvent.isModifierKeyPressed(17)) {
                    setCurrentSelectionMode(toggleSelectionMode(m_iCurrentSelectionMode));
                  } else {
                    if (m_pSelectedGeometry != lastSelectedGeometry) {
                      setCurrentSelectionMode(m_iSelectionMode);
                    }
                  }
                }
                //
                // Redraw the window so the model can change its display if necessary.
                //
                if (lastSelectedGeometry != m_pSelectedGeometry || lastSelectedFacet != m_pSelectedElement.getFacet() ||
                    (m_iCurrentSelectionMode == 2 && lastSelectedEdge != m_pSelectedElement.getEdge())) {
                    gui.refreshDisplay();
                }
              }
              else {
                // An out-of-range index, including -1 after a pick with no hits, clears the whole
                // selection.
                clearSelection();
              }
            }
            else {
              //
              // If there is a selection, then make its hot spot the current one.
              //
              if (m_pSelectedGeometry != null) {
                //
                // Make it active for the hot spot manager.
                //
                m_pModel.HotSpotManager.setActiveHotSpot(m_pHotSpot);
                result = true;
              }
            }
            // Pick mode ends here, which also stops the candidate highlight in handleEndDraw.
            m_bPickSelecting = false;
            // This overrides every earlier assignment in this case. The result is true exactly
            // when a geometry is selected after this event.
            result = (m_pSelectedGeometry != null) ? true : false;
            break;
          case 14: {
            if (m_bPickSelecting && m_iPickListIndex >= 0 && m_iPickListIndex < m_pModel.Selection.getHitCount()) {
              //
              // Update the pre-selection tracker.
              //
              m_iDragCounter += gui.ActiveEvent.getPointerDelta();
              //
              // If we have dragging more than 5 times the acceptable amount, 
              // then move the selection index along one.
              //
              if (abs(m_iDragCounter) > (5 * gui.getAppropriateDragThreshold())) {
                //
                // Check direction of the shaping movement.
                //
                if (m_iDragCounter > 0) {
                  // The signed delta accumulates until it exceeds five drag thresholds. For a
                  // threshold of 4 that is more than 20 units, and only one step is taken however
                  // far beyond it goes. Reverse movement first cancels what has built up in the
                  // other direction.
                  m_iPickListIndex++;
                }
                else {
                  m_iPickListIndex--;
                }
                //
                // Wrap the index around the hit list.
                //
                int hitCount = m_pModel.Selection.getHitCount();
                if (m_iPickListIndex < 0) {
                  // Wraps around the hit list the same way selectNextObject does.
                  m_iPickListIndex = hitCount - 1;
                }
                if (m_iPickListIndex >= hitCount) {
                  m_iPickListIndex = 0;
                }
                //
                // Update the display.
                //
                gui.refreshDisplay();
                // Resetting after each step means a long drag advances once per further five
                // thresholds of movement.
                m_iDragCounter = 0;
              }
              result = true;
            }
          }
            break;
          case 16:
            // Toggles the current mode only; the preferred m_iSelectionMode is left as it is.
            setCurrentSelectionMode(toggleSelectionMode(m_iCurrentSelectionMode));
            break;
          default:
            break;
        }
      }
	    return(result);
    }
  
    /**
	   * Handle the <i>endDraw</i> event - in this case for drawing the current objects selected in the
	   * target model.
	   * 
	   * @param model The calling model that is currently being drawn.
	   * @param canvas The graphics canvas on which to draw.
     */
    @Override
    public void handleEndDraw(lib3D model, PGraphics canvas) {
      //
      // Draw vertex indexing of selected item.
      //
      if (m_bDebugVertexNumbers && m_pSelectedGeometry != null && m_pSelectedGeometry instanceof lib3D.BaseGeometry3D) {
        //
        // Get the properly cast object.
        //
        lib3D.BaseGeometry3D geo = (lib3D.BaseGeometry3D)m_pSelectedGeometry;
        //
        // Draw the vertices appropriately.
        //
        if (m_iCurrentSelectionMode == 0) {
          // Mode 0 numbers every vertex of the geometry; other modes limit the numbering to the
          // selected facet.
          geo.drawVertexNumbers(null);
        } else {
          geo.drawVertexNumbers(m_pSelectedElement.getFacet());
        }
      }
      //
      // Highlight picking if necessary.
      //
      if (m_bPickSelecting && m_iPickListIndex >= 0 && m_iPickListIndex < model.Selection.getHitCount()) {
        lib3D.HitTestResult3D hitResult = model.Selection.getHitResult(m_iPickListIndex);
        if (hitResult != null && hitResult.m_fDistance > 0.5F) {
          // Style is pushed and popped so the candidate highlight does not change the model's
          // drawing style.
          model.pushStyle();
          m_pSelectedElement.highlight(canvas, 
              hitResult.m_pHitFacet, hitResult.m_pHitEdge, hitResult.m_pHitVertex);
          model.popStyle();
        }
      }
    }
    
    /**
     * Draw highlighting on the currently selected geometry.
     * 
     * @param canvas The current canvas.
     */
    public void highlightGeometry(PGraphics canvas) {
      //
      // Highlight the object.
      //
      if (m_pSelectedGeometry != null) {
        canvas.noStroke();
        // Processing ARGB colours: a translucent red fill (alpha 0x33) under a mostly opaque red
        // outline (alpha 0xCC).
        canvas.fill(0x33FF0000);
        m_pSelectedGeometry.draw(libVars.RENDER_MODE.Surface, libVars.RENDER_COLOR.None);
        canvas.stroke(0xCCFF0000);
        // A wider outline is used on large high-resolution displays.
        m_pModel.canvasStrokeWeight(gui.usingLargeHiResDisplay() ? 6 : 4);
        m_pSelectedGeometry.draw(libVars.RENDER_MODE.Outline, libVars.RENDER_COLOR.None);
      }
    }

    /**
     * Draw the current model position for this hot spot. This uses the canvas
     * reference value to draw.
     */
    @Override
    public void drawModelPosition() {
      //
      // Validate.
      //
      PGraphics canvas = null;
      if (m_pSelectedGeometry != null && m_pModel != null && 
      		(canvas = m_pModel.getGraphicsCanvas()) != null) {
        //
        // Draw an outline of the selected geometry or highlight the current
        // edge, vertex or facet, depending on the highlight mode.
        //
        m_pModel.pushStyle();
        // Depth testing is turned off for the dimensions and highlights drawn below, so they show
        // over the model.
        m_pModel.disableDepthTest();
        //
        // Draw the dimensions first.
        //
        if (m_pSelectedGeometry instanceof lib3D.Geometry3D) {
          lib3D.Geometry3D geo = (lib3D.Geometry3D)m_pSelectedGeometry;
          // Mode 0 shows the overall extents and mode 1 the outer dimensions of the whole
          // geometry. Other modes show the outer dimensions of the selected facet.
          if (m_iCurrentSelectionMode == 0) {
            geo.getExtents().drawDimensions(false);
          }
          else if (m_iCurrentSelectionMode == 1) {
            geo.drawOuterDimensions(null);
          } else {
            geo.drawOuterDimensions(m_pSelectedElement.getFacet());
          }
        }
        //
        // Highlight the geometry depending on the mode.
        //
        if (m_iCurrentSelectionMode != 0) {
          m_pSelectedElement.highlight(canvas);
        } else {
          highlightGeometry(canvas);  
        }
        m_pModel.popStyle();
      }
      //
      // Delegate.
      //
      if (m_pHotSpot != null) {
    		// The lock replaces the hot spot handle only when a canvas was obtained. The canvas
    		// stays null whenever nothing is selected, and then the hot spot draws itself.
    		if (!m_pSelectedElement.isSelectionMovable() && canvas != null) {
      		drawLock(canvas);
      	} else {
    			m_pHotSpot.drawModelPosition();	
      	}
      }
    }

		@Override
		public void drawArrows() {
			//
			// Delegate.
			//
      if (m_pHotSpot != null) {
      	m_pHotSpot.drawArrows();
      }
		}
	}

}
