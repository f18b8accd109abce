import processing.core.PApplet;
import processing.core.PVector;

public class SunPathProjections extends PApplet
{

    ajmGui gui = null;

//===========================================================================
////  s u b - c l a s s    a j m G u i    //////////////////////////////
                                                                  
    public class ajmGui extends libGui
    {
    //===============================================================
    ////  p r o p e r t i e s  ///////////////////////////////////////
    
        public final lib3D Model;
        public ajmSelection SelectionManager = null;
        public lib3D.Geometry3D ShadedObject = null;
    
        public libGui.GInfoPanel panelSelection = null;
        public libGui.GValueEditor editHotSpotX = null, editHotSpotY = null, editHotSpotZ = null;
        public libGui.GTabList tablistHotSpotType = null;
        
        public ajmSunPath SunPath = null;
        public libSolar SunPos = null;

        public libGui.GButton buttonDiagram = null, buttonAltitude = null, buttonPlay = null; 
        public libGui.GSlider sliderAnimation = null;
        public libGui.GButton buttonViewSelector = null;
        public libGui.GTabList 
            tablistDiagram = null, 
            tablistAltitude = null, 
            tablistInteractive = null; 
        public libGui.GBaseSlider sliderInteractive = null;
        public libGui.GMenu menuAltitude = null, menuDiagram = null;

        public libGui.GButton buttonViewPersp = null,
                            buttonViewAxon = null,
        	                buttonViewPlan = null,  
        	                buttonViewLeft = null, 
        	                buttonViewRight = null,  
        	                buttonViewFront = null, 
        	                buttonViewRear = null; 

        public libGui.GInfoPanel panelInformation = null;
        /**
         * Indices 0..11 are filled in setSunPositionAndSkyConditions.
         */
        public libGui.GLabel[] labelsInfo = new libGui.GLabel[12];
        /**
         * One decimal with a degree sign: 51.4771 shows as "51.5°".
         */
        public String m_sMapFormat = "%.1f\u00b0";

        public libGui.GCheckBox toggleGroundShadows = null;
        public libGui.GCheckBox toggleDiffuseShadows = null;
        public libGui.GButtonSlider sliderGroundShadows = null;
        public libGui.GCheckBox toggleGndGrid = null;
        public libGui.GCheckBox toggleGndGrid2D = null;
        public libGui.GButtonSlider sliderGndGrid = null;
        public libGui.GButtonSlider sliderGndGridSecondLines = null;
        public libGui.GCheckBox toggleLights = null;
        public libGui.GButtonSlider sliderDirect = null, sliderAmbient = null, sliderGlobalTransparency = null;
        public libGui.GCheckBox toggleSilhouette = null;
        public libGui.GButtonSlider sliderSilhouetteWeight = null,  sliderStrokeWeight = null;
        public libGui.GCheckBox toggleLineOffset = null;
        public libGui.GCheckBox toggleDrafting = null;
        public libGui.GCheckBox toggleDraftOverlay = null;
        public libGui.GButtonSlider sliderDraftExtensions = null;
        public libGui.GButtonSlider sliderDraftOpacity = null;
        public libGui.GCheckBox toggleSketch = null;
        public libGui.GCheckBox toggleSketchAnimate = null;
        public libGui.GButtonSlider sliderSegments = null;
        public libGui.GButtonSlider sliderJitter = null;
    	public libGui.GCheckBox toggleDimSphere = null;
        public libGui.GCheckBox toggleDimViewFollow = null;
    	public libGui.GCheckBox toggleDimImperial = null;  
    	public libGui.GCheckBox toggleDimViewDistance = null;  
    	public libGui.GCheckBox toggleDimViewZoom = null;  
    
        /**
         * When true, changing the diagram type also moves the camera to suit it.
         */
        private boolean m_bMatchViewToDiagram = true; 
        private boolean m_bDisplayShadedObject = false;
        private boolean m_bHotSpotEditRelative = false; 
        private boolean bInterfaceItemsCreated = false;
        /**
         * 1.2 is the perspective zoom and 1.1 the plan-view zoom used in updateDiagramType.
         */
        private float zoomFactor = 1.2f;
        private float timeOfDay = 10.f;
        private float dayOfYear = 80f;


    //===============================================================
    ////  u p d a t e I n t e r f a c e   I t e m s  ///////////////
        
        public void updateInterfaceItems()
            {
            // The widgets are still null until the interface items have been created.
            if (!bInterfaceItemsCreated)
                return;
            if (SunPath == null)
                return;
            // Diagram type and altitude projection serve directly as menu item and tab indices, so
            // their numbering must match the menus.
            buttonDiagram.setGlyph(menuDiagram.getItemImage(SunPath.getDiagramType()));
            buttonAltitude.setGlyph(menuAltitude.getItemImage(SunPath.getAltitudeProjection()));
            tablistDiagram.setSelectedItemIndex(SunPath.getDiagramType(), false);
            tablistAltitude.setSelectedItemIndex(SunPath.getAltitudeProjection(), false);
            // The play button copies the slider's visibility, so the slider must be set first.
            sliderAnimation.setVisible(SunPath.isAnimating());
            buttonPlay.setVisible(sliderAnimation.isVisible());
            buttonPlay.setCheckedWithoutNotifying(SunPath.isAnimating());
            }



    //===============================================================
    ////  u p d a t e D i s p l a y P a n e l   I t e m s  /////////
 
        public void updateDisplayPanelItems()
            {
            // Each checkbox is set before the controls whose enabled state reads it. Reversing the
            // order would enable them from the stale check state.
            toggleLights.setCheckedWithoutNotifying(Model.DisplaySettings.getUseLights());
            // Light values on a 0..255 scale are shown as percentages: 255 / 2.55 = 100 and 128 /
            // 2.55 ≈ 50.2.
            sliderDirect.setValueWithoutNotifying(Model.DisplaySettings.getDirectLightValue() / 2.55f);
            sliderDirect.setEnabled(toggleLights.isChecked());
            sliderAmbient.setValueWithoutNotifying(Model.DisplaySettings.getAmbientLightValue() / 2.55f);
            sliderAmbient.setEnabled(toggleLights.isChecked());
            sliderGlobalTransparency.setValueWithoutNotifying(Model.DisplaySettings.getGlobalTransparency());

            toggleSilhouette.setCheckedWithoutNotifying(Model.DisplaySettings.getShowSilhouette());
            sliderSilhouetteWeight.setValueWithoutNotifying(Model.DisplaySettings.getSilhouetteStrokeWeight());
            sliderSilhouetteWeight.setEnabled(toggleSilhouette.isChecked());
            sliderStrokeWeight.setValueWithoutNotifying(Model.DisplaySettings.getStrokeWeight());

            // This box reflects whether a diffuse shadow texture exists, not a stored display
            // setting.
            toggleDiffuseShadows.setCheckedWithoutNotifying(Model.getDiffuseShadowTexture() != null);
            toggleGroundShadows.setCheckedWithoutNotifying(Model.DisplaySettings.getGroundShadows());
            sliderGroundShadows.setEnabled(toggleGroundShadows.isChecked());

            toggleGndGrid.setCheckedWithoutNotifying(Model.DisplaySettings.getGroundGrid());
            toggleGndGrid2D.setCheckedWithoutNotifying(Model.DisplaySettings.getGroundGrid2D());
            toggleGndGrid2D.setEnabled(toggleGndGrid.isChecked());
            sliderGndGrid.setEnabled(toggleGndGrid.isChecked());
            sliderGndGridSecondLines.setValueWithoutNotifying(Model.DisplaySettings.getGroundGridSecondaryLines());
            sliderGndGridSecondLines.setEnabled(toggleGndGrid.isChecked());

            toggleLineOffset.setCheckedWithoutNotifying(m_bLineDrawingOffset);
            toggleDrafting.setCheckedWithoutNotifying(Model.DisplaySettings.getShowDraftOutline());
            toggleDraftOverlay.setCheckedWithoutNotifying(Model.DisplaySettings.getDraftOutlinesOnTop());
            toggleDraftOverlay.setEnabled(toggleDrafting.isChecked());
            // Shown relative to point size: an extension of 2 with point size 4 appears as 2 / 4 *
            // 10 = 5.
            sliderDraftExtensions.setValueWithoutNotifying(Model.DisplaySettings.getDraftOutlineExtension() / Model.DisplaySettings.getPointSize() * 10f);
            sliderDraftExtensions.setEnabled(toggleDrafting.isChecked());
            // Opacity slider shows the alpha channel (0..255) of the draft outline colour.
            sliderDraftOpacity.setValueWithoutNotifying(SunPathProjections.this.alpha(Model.DisplaySettings.getDraftOutlineColor()));
            sliderDraftOpacity.setEnabled(toggleDrafting.isChecked());

            toggleSketch.setCheckedWithoutNotifying(Model.DisplaySettings.getShowSketchLines());
            // Animation counts as on whenever the sketchiness refresh rate is positive.
            toggleSketchAnimate.setCheckedWithoutNotifying(Model.getSketchinessRefreshRate() > 0);
            toggleSketchAnimate.setEnabled(toggleSketch.isChecked());
            sliderSegments.setValueWithoutNotifying(Model.DisplaySettings.getSketchSegmentSize() / Model.DisplaySettings.getPointSize() * 10f);
            sliderSegments.setEnabled(toggleSketch.isChecked());
            // Jitter uses a factor of 50: jitter 0.2 with point size 1 appears as 10.
            sliderJitter.setValueWithoutNotifying(Model.DisplaySettings.getSketchLineJitter() / Model.DisplaySettings.getPointSize() * 50f);
            sliderJitter.setEnabled(toggleSketch.isChecked());

            // Inverted: the box is checked when dimension ticks are off.
            toggleDimSphere.setCheckedWithoutNotifying(!Model.DisplaySettings.getDimensionTick());
            toggleDimViewFollow.setCheckedWithoutNotifying(Model.DisplaySettings.getDimensionTextFollowsView());
            toggleDimImperial.setCheckedWithoutNotifying(Model.DisplaySettings.getDimensionsAsImperial());
            toggleDimViewDistance.setCheckedWithoutNotifying(Model.DisplaySettings.getDimensionTextReadbility());
            // Checked only when the 3D text size is positive.
            toggleDimViewZoom.setCheckedWithoutNotifying(Model.DisplaySettings.getDimensionTextSize3D() > 0.f);
            }


    //===============================================================
    ////  u p d a t e V i e w   I t e m s   ////////////////////////
            
        public void updateViewItems(libVars.VIEW view)
            {
            // Persp and any view not listed here fall to the default branch and show the
            // perspective glyph.
            switch (view)
                {
            	case Axon :         buttonViewSelector.setGlyph(buttonViewAxon.getGlyph(), 37, 3, 0, 0);
                                    break;
                case Plan :         buttonViewSelector.setGlyph(buttonViewPlan.getGlyph(), 37, 3, 0, 0);
                                    break;
                case Front :        buttonViewSelector.setGlyph(buttonViewFront.getGlyph(), 37, 3, 0, 0);
                                    break;
                case Right :        buttonViewSelector.setGlyph(buttonViewRight.getGlyph(), 37, 3, 0, 0);
                                    break;
                case Rear :         buttonViewSelector.setGlyph(buttonViewRear.getGlyph(), 37, 3, 0, 0);
                                    break;
                case Left :         buttonViewSelector.setGlyph(buttonViewLeft.getGlyph(), 37, 3, 0, 0);
                                    break;
                default :           buttonViewSelector.setGlyph(buttonViewPersp.getGlyph(), 37, 3, 0, 0);
                                    break;
                }
            }
            
                           
    //===============================================================
    ////  h a n d l e S e l e c t i o n C h a n g e d ///////////////
        
        public void handleSelectionChanged()
            {
            // On interactive tab 1 the slider is usable only while there is a selection with a
            // valid surface normal.
            if (tablistInteractive.getSelectedItemIndex() == 1)
                sliderInteractive.setEnabled(SelectionManager.hasSelection() && SelectionManager.hasValidSurfaceNormal());
            updateSelectionPanel();        
            }
    
    
    //===============================================================
    ////  e d i t H o t S p o t V a l u e   ////////////////////////

        public boolean editHotSpotValue()
            {
            lib3D.IHotSpot3D hotSpot = Model.HotSpotManager.getActiveHotSpot();
            
            // Types 0 and 1 are both polar. Here only the Z editor (displacement along the normal)
            // is applied, and the azimuth and altitude fields have no effect. Any other type is
            // treated as Cartesian and needs an active hot spot.
            switch (SelectionManager.getHotSpotTypeIndex())
                {
                case 0 : // Polar coords
                case 1 : if (SelectionManager.hasSelection())
                             SelectionManager.moveSelection(editHotSpotZ.getValue());
                         break;
                default : if (m_bHotSpotEditRelative)
                             {
                             // Relative edits are added to the previous model position, not the
                             // current one, so applying the same offset again does not accumulate.
                             // For example, previous (1,2,3) plus X 0.5 always gives (1.5,2,3).
                             PVector prevPos = hotSpot.getPreviousModelPosition();
                             hotSpot.moveTo(new PVector(prevPos.x + editHotSpotX.getValue(), 
                                                         prevPos.y + editHotSpotY.getValue(), 
                                                         prevPos.z + editHotSpotZ.getValue()));
                             }
                          else hotSpot.moveTo(new PVector(editHotSpotX.getValue(), 
                                                          editHotSpotY.getValue(),
                                                          editHotSpotZ.getValue()));
                          break;
                }
            updateSelectionPanel(); 
            // Always returns true.
            return true;
            }
    

    //===============================================================
    ////  u p d a t e D i a g r a m T y p e   ///////////////////////
        
        public void updateDiagramType(int type)
            {
            SunPath.setDiagramType(type);
            
            // The shaded object's visibility depends on the diagram type, so it is re-evaluated
            // after every type change.
            if (m_bDisplayShadedObject)
                showOrHideShadedObject();
                    
            if (m_bMatchViewToDiagram)
                {
                // Diagram types 1 and 2 are shown in plan view with zoom 1.1. The camera moves
                // only when it is not already in plan view.
                if ((SunPath.getDiagramType() == 1) || (SunPath.getDiagramType() == 2))
                    {
                    if (!Model.View.isPlanView())
                        {
                        zoomFactor = 1.1f;
                        Model.View.setAutoFitZoomFactor(zoomFactor); 
                        Model.View.animateTo(libVars.VIEW.Plan, 0.f, 0.f, zoomFactor);
                        }
                    }
                else if (Model.View.isPlanView())
                    {
                    zoomFactor = 1.2f;
                    Model.View.setAutoFitZoomFactor(zoomFactor); 
                    Model.View.animateTo(libVars.VIEW.Persp, 0.f, 0.f, zoomFactor);
                    }
                }
            updateInterfaceItems();
            }
        
                
    //===============================================================
    ////  s h o w O r H i d e S h a d e d O b j e c t   ////////////

        public void showOrHideShadedObject()
            {
            // The shaded object is shown only for diagram types 0 and 3, and only when enabled.
            // Hiding it also clears any selection, so nothing stays selected on a hidden object.
            boolean visible = (m_bDisplayShadedObject) && ((SunPath.getDiagramType() == 0) || (SunPath.getDiagramType() == 3));
            if (!visible)
                if (SelectionManager.hasSelection())
                    SelectionManager.clearSelection();
            ShadedObject.setVisible(visible);
            }
        
        
    //===============================================================
    ////  u p d a t e S e l e c t i o n P a n e l  /////////////////
        
        public void updateSelectionPanel()
            {
            lib3D.IHotSpot3D hotSpot = Model.HotSpotManager.getActiveHotSpot(); 
            if (hotSpot == null)
                {
                panelSelection.setVisible(false);
                return;
                }
                
            // Update Selection Panel
            tablistHotSpotType.setEnabled(SelectionManager.getHotSpot().isVisible());
            panelSelection.setVisible(true); 
            int type = SelectionManager.getHotSpotTypeIndex();
        
            // Captions, formats and descriptions are rebuilt only when the type index changes.
            // They also depend on m_bHotSpotEditRelative, but changing that flag alone keeps the
            // old captions until m_iLastHotSpotType stops matching the current type.
            if (m_iLastHotSpotType != type)
                {
                switch (type)
                    {
                    case 0 :    // Polar coords
                    case 1 :    editHotSpotX.setFormat(
                                    (m_bHotSpotEditRelative ? "Rel. Azimuth" : "Abs. Azimuth") + ":\n" 
                                    , "%.2f\u00b0", 0.01f);
                                editHotSpotX.setDescription(m_bHotSpotEditRelative ?
                                                            "Relative azimuth angle." :
                                                            "Absolute azimuth angle.");
                                editHotSpotX.setDimensionValue(false);
                                // Type 0 shows azimuth and altitude as read-only, and type 1 lets
                                // them be edited. The displacement editor is enabled for both
                                // types.
                                editHotSpotX.setEnabled(type > 0);
                                editHotSpotY.setFormat(
                                    (m_bHotSpotEditRelative ? "Rel. Altitude" : "Abs. Altitude") + ":\n"
                                    , "%.2f\u00b0", 0.01f);
                                editHotSpotY.setDescription(m_bHotSpotEditRelative ?
                                                            "Relative altitude angle." :
                                                            "Absolute altitude angle.");
                                editHotSpotY.setDimensionValue(false);
                                editHotSpotY.setEnabled(type > 0);
                                editHotSpotZ.setCaption("Displacement:\n");
                                editHotSpotZ.setDescription("Displacement in normal direction.");
                                editHotSpotZ.setEnabled(true);
                                break;
                    default :   editHotSpotX.setFormat(
                                    (m_bHotSpotEditRelative ? "X Movement" : "X Position") + ":\n"
                                    , "%.1f", 0.1f);
                                editHotSpotX.setDescription(m_bHotSpotEditRelative ? 
                                    "Relative X displacement." : "Absolute X position.");
                                editHotSpotX.setDimensionValue(true);
                                editHotSpotX.setEnabled(true);
                                editHotSpotY.setFormat(
                                    (m_bHotSpotEditRelative ? "Y Movement" : "Y Position") + ":\n"
                                    , "%.1f", 0.1f);
                                editHotSpotY.setDescription(m_bHotSpotEditRelative ? 
                                    "Relative Y displacement." : "Absolute Y position.");
                                editHotSpotY.setDimensionValue(true);
                                editHotSpotY.setEnabled(true);
                                editHotSpotZ.setCaption((m_bHotSpotEditRelative ? "Z Movement" : "Z Position") + ":\n");
                                editHotSpotZ.setDescription(m_bHotSpotEditRelative ? 
                                    "Relative Z displacement." : "Absolute Z position.");
                                editHotSpotZ.setEnabled(true);
                                break;
                    };
                m_iLastHotSpotType = type;
                }
                
            switch (type)
                {
                case 0 :    // Polar coords
                case 1 :    if (m_bHotSpotEditRelative)
                                {
                                // Polar angles come back in radians and are shown in degrees.
                                editHotSpotX.setValueWithoutNotifying(SunPathProjections.degrees(SelectionManager.getHotSpotPolar().getRelativeAzimuthAngle()));
                                editHotSpotY.setValueWithoutNotifying(SunPathProjections.degrees(SelectionManager.getHotSpotPolar().getRelativeAltitudeAngle()));
                                }
                            else {
                                editHotSpotX.setValueWithoutNotifying(SunPathProjections.degrees(SelectionManager.getHotSpotPolar().getAbsoluteAzimuthAngle()));
                                editHotSpotY.setValueWithoutNotifying(SunPathProjections.degrees(SelectionManager.getHotSpotPolar().getAbsoluteAltitudeAngle()));
                                }
                            editHotSpotZ.setValueWithoutNotifying(SelectionManager.getMoveDistance());                               
                            break;
                default :   if (m_bHotSpotEditRelative) 
                                {
                                // In relative mode the fields show the movement vector instead of
                                // the absolute model position.
                                PVector vec = hotSpot.calcMovementVector(); 
                                editHotSpotX.setValueWithoutNotifying(vec.x);
                                editHotSpotY.setValueWithoutNotifying(vec.y);
                                editHotSpotZ.setValueWithoutNotifying(vec.z);
                                }
                            else {
                                PVector pos = hotSpot.getModelPosition(); 
                                editHotSpotX.setValueWithoutNotifying(pos.x);
                                editHotSpotY.setValueWithoutNotifying(pos.y);
                                editHotSpotZ.setValueWithoutNotifying(pos.z);
                                }
                            break;
                }        
            }

        
    //===============================================================
    ////  s e t D a t e T i m e  ////////////////////////////////////

        public void setDateTime(float date, double time)
            {
            // The day wraps once into the range 1..365, so 0 becomes 365 and 366 becomes 1. Values
            // below -364 or above 730 stay out of range after the single wrap.
            if (date < 1) 
                date += 365;
            if (date > 365)
                date -= 365;
            timeOfDay = (float) time;
            dayOfYear = date;
            // The day is truncated to int before it is compared and stored, so 80.7 counts as day
            // 80. The sun position is recomputed only when the day differs or the time moves by
            // more than 0.015 from the current local time, so repeated identical calls do no work.
            if (((int) dayOfYear != gui.SunPos.getDayOfTheYear()) || (!veryClose(timeOfDay, (float) gui.SunPos.getLocalTime(), 0.015f)))
                {
                SunPos.setDayOfTheYear((int) dayOfYear, timeOfDay);  
                // Interactive tab 4 drives the time and tab 5 the day. The slider is updated
                // without notifying, so the new value is not reported back as a user edit.
                if (tablistInteractive.getSelectedItemIndex() == 4)
                    sliderInteractive.setValueWithoutNotifying((float) SunPos.getLocalTime());
                else if (tablistInteractive.getSelectedItemIndex() == 5)
                    sliderInteractive.setValueWithoutNotifying((float) SunPos.getDayOfTheYear());
                setSunPositionAndSkyConditions();
                }            
            }
            
            
    //===============================================================
    ////  s e t L o c a t i o n   //////////////////////////////////
            
        public void setLocation(double latitude, double longitude)
            {
            SunPos.setLocation(latitude, longitude);
            // The sun path receives the new location before labels and lighting are refreshed.
            SunPath.updateWorkingSunPos(SunPos);
            // Interactive tab 6 drives latitude and tab 7 longitude, mirroring the time and day
            // tabs in setDateTime.
            if (tablistInteractive.getSelectedItemIndex() == 6)
                sliderInteractive.setValueWithoutNotifying((float) SunPos.getLatitudeInDegrees());
            else if (tablistInteractive.getSelectedItemIndex() == 7)
                sliderInteractive.setValueWithoutNotifying((float) SunPos.getLongitudeInDegrees());
            setSunPositionAndSkyConditions();
            setLocationLabel();
            }


    //===============================================================
    ////  s e t S u n P o s i t i o n A n d S k y C o n d i t i o n s  

        public void setSunPositionAndSkyConditions()
            {
            // Azimuth is passed counter-clockwise from the X axis. Night and day simulation is
            // derived from this light vector, so it must follow the vector update.
            Model.DisplaySettings.setDirectLightVector((float) SunPos.getSunAzimuthCCWFromX(), (float) SunPos.getSunAltitude()); 
            Model.DisplaySettings.updateSimulatedNightAndDayFromDirectLightVector();

            // Labels refresh only while the panel is visible. A panel shown later keeps its old
            // text until the next call.
            if (panelInformation.isVisible())
            	{
            	// The imperial setting also switches location angles from decimal degrees to
            	// degrees-minutes-seconds.
            	if (Model.DisplaySettings.getDimensionsAsImperial())
                	{
    	            labelsInfo[0].setCaption("\bSite Latitude:  " + 
    	                libGui.getDegMinSecString((float) SunPos.getLatitudeInDegrees(), libVars.LOCATION_ANGLE_TYPE.Latitude));
    	            labelsInfo[1].setCaption("\bSite Longitude:  " + 
    	                libGui.getDegMinSecString((float) SunPos.getLongitudeInDegrees(), libVars.LOCATION_ANGLE_TYPE.Longitude));
                	}
                else
                	{
    	            labelsInfo[0].setCaption("\bSite Latitude:  " + 
    	            		String.format(m_sMapFormat, (float) SunPos.getLatitudeInDegrees()));
    	            labelsInfo[1].setCaption("\bSite Longitude:  " + 
    	            		String.format(m_sMapFormat, (float) SunPos.getLongitudeInDegrees()));
                
                	}
	            labelsInfo[2].setCaption("\bTime Zone:  " + SunPos.getTimeZoneString() + " hrs");
	            labelsInfo[3].setCaption("\bDate/Time:  " + SunPos.getDateString() + ", " + SunPos.getTimeString());
	            labelsInfo[4].setCaption("\bSolar Azimuth:  " +
	                String.format("%.3f\u00b0", SunPos.getSunAzimuthCWFromNorthInDegrees()));
	            labelsInfo[5].setCaption("\bSolar Altitude:  " +
	                String.format("%.3f\u00b0", SunPos.getSunAltitudeInDegrees()));
	            labelsInfo[6].setCaption("\bOrdinal Day of the Year:  " + 
	                SunPos.getDayOfTheYear());
	            labelsInfo[7].setCaption("\bEquation of Time:  " + 
	                String.format("%.3f mins", SunPos.getEquationOfTime() * 60.0));
	            labelsInfo[8].setCaption("\bDeclination Angle:  " + 
	                String.format("%.3f\u00b0", SunPos.getDeclinationInDegrees()));
	            // Day length is sunset minus sunrise time.
	            labelsInfo[9].setCaption("\bDay Length:  " + 
	                SunPos.getDurationString(SunPos.getSunsetTime() - SunPos.getSunriseTime()));
	            labelsInfo[10].setCaption("\bSunrise Time:  " + 
	                SunPos.getTimeString(SunPos.getSunriseTime()));
	            labelsInfo[11].setCaption("\bSunset Time:  " + 
	                SunPos.getTimeString(SunPos.getSunsetTime()));
				}
            }


        /**
         * Starts at -1 so the first updateSelectionPanel call always sets up the editor captions,
         * provided no hot spot type index is -1.
         */
        int m_iLastHotSpotType = -1;
        }

}
