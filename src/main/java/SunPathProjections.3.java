import processing.core.PApplet;

public class SunPathProjections extends PApplet 
{
  //============================================================================
  public class ajmGui extends libGui
  {
    //================================================
    public final lib3D Model; // a convineince reference

    // TODO: organize these by type of control or something
    public GInfoPanel panelSelection                 = null;

    public ajmSunPath SunPath                        = null; // this is the sunpath object shown in 3D
    public libSolar SunPos                           = null; // this is the working sunposition location

    // animation
    public GButton buttonPlay                        = null;
    public GSlider sliderAnimation                   = null; // time of day and/or day of year
    public GButton buttonViewSelector                = null;
    public GButton buttonDisplay                     = null;
    public GButton buttonMap                         = null;
    public GButton buttonLineStyle                   = null;
    public GButton buttonComponents                  = null;
    public GTabList tablistInteractive               = null;
    public GBaseSlider sliderInteractive             = null;

    // view selection panel
    public GPanel panelViewSelector                  = null;
    public GInfoPanel panelInformation               = null;

    // map panel
    public GPanel panelWorldMap                      = null;
    public ajmMapImage imageWorldMap                 = null;
    public GButton buttonMapSize                     = null;
    public GButton buttonMapFactor                   =  null;

    // line style panel
    public GPanel panelLineStyle                     = null;

    // components panel
    public GPanel panelComponents                    = null;

    // display panel
    public GTabPanel panelDisplay                    = null;

    // display panel components
    public GLabel labelShadows                       = null;
    public GCheckBox toggleGroundShadows             = null;
    public GCheckBox toggleDiffuseShadows            = null;
    public GButtonSlider sliderGroundShadows          = null;
    public GLabel labelGndGrid                       = null;
    public GCheckBox toggleGndGrid                   = null;
    public GCheckBox toggleGndGrid2D                 = null;
    public GButtonSlider sliderGndGrid                = null;
    public GCheckBox toggleLights                    = null;
    public GButtonSlider sliderDirect                 = null;
    public GButtonSlider sliderAmbient                = null;
    public GButtonSlider sliderGlobalTransparency     = null;
    public GLabel labelOutlines                      = null;
    public GCheckBox toggleSilhouette                = null;
    public GButtonSlider sliderSilhouetteWeight       = null;
    public GButtonSlider sliderStrokeWeight           = null;
    public GLabel labelOpenGL                        = null;
    public GCheckBox toggleLineOffset                = null;
    public GLabel labelDrafting                      = null;
    public GCheckBox toggleDrafting                  = null;
    public GCheckBox toggleDraftOverlay              = null;
    public GButtonSlider sliderDraftExtensions        = null;
    public GButtonSlider sliderDraftOpacity           = null;
    public GLabel labelSketchiness                   = null;
    public GCheckBox toggleSketch                    = null;
    public GButtonSlider sliderSegments               = null;
    public GButtonSlider sliderJitter                 = null;
    public GLabel labelDimensions                    = null;      
    public GCheckBox toggleDimSphere                 = null;
    public GCheckBox toggleDimViewFollow             = null;
    public GLabel labelDimFormat                     = null;              
    public GCheckBox toggleDimImperial               = null;
    public GButtonSlider sliderDimDecimals            = null;
    public GButtonSlider sliderDimColor              = null;
    public GButtonSlider sliderDimTextColor           = null;
    public GLabel labelDimSize                       = null;
    public GButtonSlider sliderDimTextSize            = null;      
    public GCheckBox toggleDimViewDistance           = null;
    public GCheckBox toggleDimViewZoom               = null;

    // layout
    public int iGap = 5;

    //===========================================================================
    // misc 
    private boolean m_bMatchViewToDiagram         = true;
    /**
     * handleResize does no control layout while this is false.
     */
    private boolean bInterfaceItemsCreated        = false;

    /**
     * These apply only when no valid stored values exist. They are persisted under time_of_day and
     * day_of_year.
     */
    private float timeOfDay  = 10;
    private float dayOfYear  = 80;

    //============================================================================
    public ajmGui(lib3D model) 
    {
      // Model is final, so this one assignment fixes the model for the life of the GUI.
      Model = model;
    } // end ajmGui constructor

    //===========================================================================
    public boolean readSettings()
    {
      // This dereferences SunPath, SunPos, panelInformation and tablistInteractive, so it can only
      // run once those exist. It returns false only when the preferences cannot be opened.
      if(libSys.UserPrefs.open())
      {
        // Preferences that open but lack the valid flag load nothing, yet the method still returns
        // true. Every read passes the current value as the default, so a missing key leaves that
        // setting as it is.
        if(libSys.UserPrefs.getBoolean("valid_preferences", false))
        {
          // load application settings
          SunPath.setShowDayAndNight(libSys.UserPrefs.getBoolean("day_and_night", SunPath.getShowDayAndNight()));
          Model.View.setTweenIncrement(libSys.UserPrefs.getFloat("tween_increment", Model.View.getTweenIncrement()));

          m_bMatchViewToDiagram = libSys.UserPrefs.getBoolean("match_view", m_bMatchViewToDiagram);

          // The info panel defaults to visible when the key is absent.
          panelInformation.setVisible(libSys.UserPrefs.getBoolean("show_info_panel", true));

          // Tab 3 is used when no index was stored.
          tablistInteractive.setSelectedItemIndex(libSys.UserPrefs.getInt("slider_index", 3), false);
          // This runs after the selection changes so the interactive slider matches the restored
          // tab.
          updateSliderInteractive();

          Model.DisplaySettings.setLeftHanded(libSys.UserPrefs.getBoolean("left_handed", Model.DisplaySettings.getLeftHanded()));

          // load sun position parameters
          SunPos.setLocation(degreesToRadians(libSys.UserPrefs.getDouble("site_latitude", SunPos.getLatitudeInDegrees())), // convert to radians
                             degreesToRadians(libSys.UserPrefs.getDouble("site_longitude", SunPos.getLongitudeInDegrees())), // convert to radians
                             degreesToRadians(libSys.UserPrefs.getDouble("site_time_zone", SunPos.getTimeZone()) * 15.0));  // convert to longitude radians
          timeOfDay = libSys.UserPrefs.getFloat("time_of_day", timeOfDay);
          dayOfYear = libSys.UserPrefs.getFloat("day_of_year", dayOfYear);
          // This runs after the location and the times are loaded, so the 3D sun path picks up all
          // of them together.
          SunPath.updateWorkingSunPos(SunPos);

          // load display settings
          Model.DisplaySettings.setGroundShadows(libSys.UserPrefs.getBoolean("display_ground_shadows", Model.DisplaySettings.getGroundShadows()));    
          Model.DisplaySettings.setGroundGrid(libSys.UserPrefs.getBoolean("display_grid_show", Model.DisplaySettings.getGroundGrid()));    
          Model.DisplaySettings.setGroundGrid2D(libSys.UserPrefs.getBoolean("display_grid_2D", Model.DisplaySettings.getGroundGrid2D()));    
          Model.DisplaySettings.setGroundGridSize(libSys.UserPrefs.getFloat("display_grid_size", Model.DisplaySettings.getGroundGridSize()));
          Model.DisplaySettings.setGroundGridSecondaryLines(libSys.UserPrefs.getInt("display_grid_lines", Model.DisplaySettings.getGroundGridSecondaryLines()));

          Model.DisplaySettings.setUseLights(libSys.UserPrefs.getBoolean("display_use_lights", Model.DisplaySettings.getUseLights()));
          Model.DisplaySettings.setDirectLightValue(libSys.UserPrefs.getInt("display_direct_light", Model.DisplaySettings.getDirectLightValue()));
          Model.DisplaySettings.setAmbientLightValue(libSys.UserPrefs.getInt("display_ambient_light", Model.DisplaySettings.getAmbientLightValue()));
          // These key strings must match saveSettings character for character. Renaming one on
          // either side orphans values already stored under the old key.
          Model.DisplaySettings.setGlobalTransparency(libSys.UserPrefs.getInt("display_global_transparancy", Model.DisplaySettings.getGlobalTransparency()));
          
          Model.DisplaySettings.setShowSilhouette(libSys.UserPrefs.getBoolean("display_silhouette_show", Model.DisplaySettings.getShowSilhouette()));
          Model.DisplaySettings.setSilhouetteStrokeWeight(libSys.UserPrefs.getInt("display_silhouette_weight", Model.DisplaySettings.getSilhouetteStrokeWeight()));
          Model.DisplaySettings.setStrokeWeight(libSys.UserPrefs.getFloat("display_outline_weight", Model.DisplaySettings.getStrokeWeight()));

          Model.DisplaySettings.setShowDraftOutline(libSys.UserPrefs.getBoolean("display_draftlines_show", Model.DisplaySettings.getShowDraftOutline()));
          Model.DisplaySettings.setDraftOutlinesOnTop(libSys.UserPrefs.getBoolean("display_draftlines_top", Model.DisplaySettings.getDraftOutlinesOnTop()));
          Model.DisplaySettings.setDraftOutlineExtension(libSys.UserPrefs.getFloat("display_draftlines_extension", Model.DisplaySettings.getDraftOutlineExtension()));
          Model.DisplaySettings.setDraftOutlineColor(libSys.UserPrefs.getInt("display_draftlines_color", Model.DisplaySettings.getDraftOutlineColor()));

          Model.DisplaySettings.setShowSketchLines(libSys.UserPrefs.getBoolean("display_sketchlines_show", Model.DisplaySettings.getShowSketchLines()));
          Model.DisplaySettings.setSketchSegmentSize(libSys.UserPrefs.getFloat("display_sketchlines_size", Model.DisplaySettings.getSketchSegmentSize()));
          Model.DisplaySettings.setSketchLineJitter(libSys.UserPrefs.getFloat("display_sketchlines_jitter", Model.DisplaySettings.getSketchLineJitter()));

          Model.DisplaySettings.setDimensionTick(libSys.UserPrefs.getBoolean("display_dims_tick", Model.DisplaySettings.getDimensionTick()));   
          Model.DisplaySettings.setDimensionTextFollowsView(libSys.UserPrefs.getBoolean("display_dims_follow", Model.DisplaySettings.getDimensionTextFollowsView()));  
          Model.DisplaySettings.setDimensionTextReadbility(libSys.UserPrefs.getBoolean("display_dims_readability", Model.DisplaySettings.getDimensionTextReadbility()));  
          Model.DisplaySettings.setDimensionsAsImperial(libSys.UserPrefs.getBoolean("display_dims_imperial", Model.DisplaySettings.getDimensionsAsImperial())); 
          Model.DisplaySettings.setDimensionTextSize3D(libSys.UserPrefs.getFloat("display_dims_text", Model.DisplaySettings.getDimensionTextSize3D()));
        }
        return true;
      }
      else
      {
        return false;
      }
    } // end readSettings

    //==========================================================================
    public boolean clearPreferences()
    {
      try
      { 
        // A failure to begin editing returns false before anything is changed.
        if(!libSys.UserPrefs.edit()) return false;

        // The stored set is marked invalid before it is cleared, so readSettings ignores any
        // values that survive a failed clear.
        libSys.UserPrefs.putBoolean("valid_preferences", false); // just to make sure
        libSys.UserPrefs.getPrefs().clear();
        libSys.UserPrefs.getPrefs().flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    }

    //==========================================================================
    public boolean saveSettings()
    {
      try
      { 
        if(!libSys.UserPrefs.edit()) return false;

        // The valid flag is written first in the same edit, so readSettings loads these values
        // only after a save has gone through here.
        libSys.UserPrefs.putBoolean("valid_preferences", true);

        // save application settings
        libSys.UserPrefs.putBoolean("day_and_night", SunPath.getShowDayAndNight());
        libSys.UserPrefs.putFloat("tween_increment", Model.View.getTweenIncrement());

        libSys.UserPrefs.putBoolean("match_view", m_bMatchViewToDiagram);

        libSys.UserPrefs.putBoolean("show_info_panel", panelInformation.isVisible());

        libSys.UserPrefs.putInt("slider_index", tablistInteractive.getSelectedItemIndex());

        libSys.UserPrefs.putBoolean("left_handed", Model.DisplaySettings.getLeftHanded());

        // save sun position parameters
        libSys.UserPrefs.putDouble("site_latitude", SunPos.getLatitudeInDegrees());
        libSys.UserPrefs.putDouble("site_longitude", SunPos.getLongitudeInDegrees());
        // readSettings reads this back as hours and multiplies it by 15.
        libSys.UserPrefs.putDouble("site_time_zone", SunPos.getTimeZone());
        libSys.UserPrefs.putFloat("time_of_day", timeOfDay);
        libSys.UserPrefs.putFloat("day_of_year", dayOfYear);

        // save display settings
        libSys.UserPrefs.putBoolean("display_diffuse_shadows", Model.getDiffuseShadowTexture() != null);
        libSys.UserPrefs.putBoolean("display_ground_shadows", Model.DisplaySettings.getGroundShadows());    
        libSys.UserPrefs.putBoolean("display_grid_show", Model.DisplaySettings.getGroundGrid());    
        libSys.UserPrefs.putBoolean("display_grid_2D", Model.DisplaySettings.getGroundGrid2D());    
        libSys.UserPrefs.putFloat("display_grid_size", Model.DisplaySettings.getGroundGridSize());
        libSys.UserPrefs.putInt("display_grid_lines", Model.DisplaySettings.getGroundGridSecondaryLines());

        libSys.UserPrefs.putBoolean("display_use_lights", Model.DisplaySettings.getUseLights());
        libSys.UserPrefs.putInt("display_direct_light", Model.DisplaySettings.getDirectLightValue());
        libSys.UserPrefs.putInt("display_ambient_light", Model.DisplaySettings.getAmbientLightValue());
        libSys.UserPrefs.putInt("display_global_transparancy", Model.DisplaySettings.getGlobalTransparency());
        
        libSys.UserPrefs.putBoolean("display_silhouette_show", Model.DisplaySettings.getShowSilhouette());
        libSys.UserPrefs.putInt("display_silhouette_weight", Model.DisplaySettings.getSilhouetteStrokeWeight());
        libSys.UserPrefs.putFloat("display_outline_weight", Model.DisplaySettings.getStrokeWeight());

        libSys.UserPrefs.putBoolean("display_draftlines_show", Model.DisplaySettings.getShowDraftOutline());
        libSys.UserPrefs.putBoolean("display_draftlines_top", Model.DisplaySettings.getDraftOutlinesOnTop());
        libSys.UserPrefs.putFloat("display_draftlines_extension", Model.DisplaySettings.getDraftOutlineExtension());
        libSys.UserPrefs.putInt("display_draftlines_color", Model.DisplaySettings.getDraftOutlineColor());

        libSys.UserPrefs.putBoolean("display_sketchlines_show", Model.DisplaySettings.getShowSketchLines());
        libSys.UserPrefs.putFloat("display_sketchlines_size", Model.DisplaySettings.getSketchSegmentSize());
        libSys.UserPrefs.putFloat("display_sketchlines_jitter", Model.DisplaySettings.getSketchLineJitter());

        libSys.UserPrefs.putBoolean("display_dims_tick", Model.DisplaySettings.getDimensionTick());   
        libSys.UserPrefs.putBoolean("display_dims_follow", Model.DisplaySettings.getDimensionTextFollowsView());  
        libSys.UserPrefs.putBoolean("display_dims_readability", Model.DisplaySettings.getDimensionTextReadbility());  
        libSys.UserPrefs.putBoolean("display_dims_imperial", Model.DisplaySettings.getDimensionsAsImperial());
        libSys.UserPrefs.putFloat("display_dims_text", Model.DisplaySettings.getDimensionTextSize3D());

        // Nothing is written until this flush. Any exception is printed and reported as false.
        libSys.UserPrefs.getPrefs().flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    } // end saveSettings()

    //==========================================================================
    @Override
    public boolean handleResize(int canvasWidth, int canvasHeight)
    {    
      // Both dimensions are snapped before the base class sees them, so the base layout and the
      // code below work from the same values.
      canvasWidth = libVars.snapTo(canvasWidth, 2);
      canvasHeight = libVars.snapTo(canvasHeight, 2);

      super.handleResize(canvasWidth, canvasHeight);

      // The base class has already resized by this point. Control layout is skipped, and false
      // returned, until the interface items exist and SunPath is set.
      if(!bInterfaceItemsCreated || SunPath == null) return false;

      // TODO: work out call stacks to avoid unnessasary calls
      // some updates may cross over

      // Bottom controls
      //----------------

      int buttonHeight = getAppropriateItemSize();
      // For example, a buttonHeight of 30 gives tabs that are 42 pixels tall.
      int tabButtonSize = (int)(1.4f * buttonHeight);
   
      // update the height of the tab list
      int maxHeight = (canvasHeight - (2 * (buttonHeight + 2 * iGap)));
      // The tab list needs room for seven tab buttons plus one gap. With a buttonHeight of 30 and
      // an iGap of 5, that is 7 * 42 + 5 = 299, against a maxHeight of 600 - 2 * (30 + 10) = 520
      // on a 600-pixel canvas. When it does not fit, the list becomes scrollable at maxHeight.
      int tablistHeight = 7 * tabButtonSize + iGap;
      if(tablistHeight > maxHeight )
      {
        tablistInteractive.setScrollable(true); 
        tablistInteractive.setFitToContents(false); 
        tablistInteractive.setHeight(maxHeight);
        // The wider right padding leaves space for the scroll bar. The non-scrolling branch uses
        // 2.
        tablistInteractive.setPaddingRight(8); // for the scroll bar
        tablistInteractive.checkToResize();     
      }
      else
      {
        tablistInteractive.setScrollable(false); 
        tablistInteractive.setFitToContents(true); 
        tablistInteractive.setHeight(tablistHeight);
        tablistInteractive.setPaddingRight(2); 
        tablistInteractive.checkToResize();     
      }

      // The interactive slider is a column three buttons wide, directly left of the tab list. It
      // runs from one row below the top to one row above the bottom.
      sliderInteractive.setExtents((canvasWidth - (tabButtonSize + 2 * iGap)) - 3 * buttonHeight, 
                                    buttonHeight + 2 * iGap, // push a line higher
                                    (canvasWidth - (tabButtonSize + 2 * iGap)), 
                                    (canvasHeight - buttonHeight - 2 * iGap)); // push a line higher

      // animation slider
      int sliderWidth = buttonViewSelector.Extents.Left - iGap - (buttonPlay.Extents.Right + iGap);
      // The animation slider normally fills the space between the play and view selector buttons.
      // When that space is under 200 pixels, the slider drops to a second row below play and
      // stretches to the left edge of the tab list. This reads the extents of buttonPlay,
      // buttonViewSelector and tablistInteractive, so they must already be placed.
      if(sliderWidth < 200) 
      { 
        sliderAnimation.setPos(buttonPlay.Extents.Left, buttonPlay.Extents.Bottom + iGap);
        sliderWidth = tablistInteractive.Extents.Left - iGap - (buttonPlay.Extents.Left);
      }
      else
      { 
        sliderAnimation.setPos(buttonPlay.Extents.Right + iGap, iGap); 
      }

      sliderAnimation.setSize(sliderWidth, buttonHeight);

      // top right panel controls
      //------------------------------

      // World Map
      panelWorldMap.setExtents(iGap, buttonMap.Extents.Top - (2 * (2 * iGap)) - buttonMapSize.getHeight() - imageWorldMap.getHeight(), 
                                    3 * iGap + imageWorldMap.getWidth(), buttonMap.Extents.Top - iGap);
      
      // The map size button is shown only when the canvas is wider than 750 pixels.
      buttonMapSize.setVisible(canvasWidth > 750);
      buttonMapFactor.setPos(3 * iGap, imageWorldMap.Extents.Bottom - 2 * iGap - buttonMapFactor.getHeight());
   
      // display panel
      // here we adjust all components so that they can be squashed or stretched to fit the panel dimensions with all the controls
      // from bottom to top. First favoring the sliders as they are the most critical and then the check boxes as they take less space.

      int pageWidth = panelDisplay.getWidth() - 12;

      // This is the standard size, used only when the canvas is tall enough for totalHt.
      int checkBoxHeight = (int)(buttonHeight * 0.6F);  // adjustable checkbox height
      int labelHeight = (int)(buttonHeight * 0.5F);     // adjustable label height

      int sliderHeight = buttonHeight;  // adjustable slider height
      // This is the height the display panel needs at full size: 8 sliders, 3 checkboxes and 3
      // labels at their standard heights, plus padding and one gap. When the canvas is shorter
      // than this, all three heights are recomputed below.
      int totalHt = panelDisplay.getTop() + panelDisplay.getPaddingTop() + (8 * sliderHeight) + (3 * checkBoxHeight) + (3 * labelHeight) + panelDisplay.getPaddingBottom() + iGap;
      
      // If the panel is too small for the standard sizes, then start adjusting sizes

      if(canvasHeight < totalHt)
      {  
        // get height of content sizes when no gaps
        int panelHt = (canvasHeight - panelDisplay.getTop() - panelDisplay.getPaddingTop() - panelDisplay.getPaddingBottom() - (15 * panelDisplay.getLayoutSpacing()) - iGap);

        // sliders have the most visual significance
        // let them have 3 parts, checkboxes 2 parts and labels 2 parts
        float value = panelHt / 33.0f;
        
        // adjust abject heights to fit the proportions
        checkBoxHeight = (int)(2.0F * value);
        // Sliders get 3/33 of the available height, while checkboxes and labels get 2/33 each. For
        // example, a panelHt of 330 gives a value of 10, so checkboxes are 20, sliders 30 and
        // labels 20.
        sliderHeight = (int)(3.0F * value);
        labelHeight = (int)(2.0F * value);
      }
      
      // The tab height follows the slider height, so tabs shrink along with the controls on short
      // canvases.
      panelDisplay.setTabHeight(sliderHeight);

      // resize components to fit the page
      
      // lighting
      toggleLights.setSize(pageWidth, checkBoxHeight);
      sliderDirect.setSize(pageWidth, sliderHeight);
      sliderAmbient.setSize(pageWidth, sliderHeight);
      sliderGlobalTransparency.setSize(pageWidth, sliderHeight);

      // outlines
      labelOutlines.setSize(pageWidth, labelHeight);
      toggleSilhouette.setSize(pageWidth, checkBoxHeight);
      sliderSilhouetteWeight.setSize(pageWidth, sliderHeight);
      sliderStrokeWeight.setSize(pageWidth, sliderHeight);

      // shadows
      labelShadows.setSize(pageWidth, labelHeight);
      toggleGroundShadows.setSize(pageWidth, checkBoxHeight);
      toggleDiffuseShadows.setSize(pageWidth, checkBoxHeight);
      sliderGroundShadows.setSize(pageWidth, sliderHeight);

      // ground
      labelGndGrid.setSize(pageWidth, labelHeight);
      toggleGndGrid.setSize(pageWidth, checkBoxHeight);
      toggleGndGrid2D.setSize(pageWidth, checkBoxHeight);
      sliderGndGrid.setSize(pageWidth, sliderHeight);

      // draft lines
      labelDrafting.setSize(pageWidth, labelHeight);
      toggleDrafting.setSize(pageWidth, checkBoxHeight);
      toggleDraftOverlay.setSize(pageWidth, checkBoxHeight);
      sliderDraftExtensions.setSize(pageWidth, sliderHeight);
      sliderDraftOpacity.setSize(pageWidth, sliderHeight);

      // sketch lines
      labelSketchiness.setSize(pageWidth, labelHeight);
      toggleSketch.setSize(pageWidth, checkBoxHeight);
      sliderSegments.setSize(pageWidth, sliderHeight);
      sliderJitter.setSize(pageWidth, sliderHeight);

      // openGL
      labelOpenGL.setSize(pageWidth, labelHeight);
      toggleLineOffset.setSize(pageWidth, checkBoxHeight);

      // dimensions
      labelDimensions.setSize(pageWidth, labelHeight);
      toggleDimSphere.setSize(pageWidth, checkBoxHeight);
      toggleDimViewFollow.setSize(pageWidth, checkBoxHeight);
      labelDimFormat.setSize(pageWidth, labelHeight);
      toggleDimImperial.setSize(pageWidth, checkBoxHeight);
      sliderDimDecimals.setSize(pageWidth, sliderHeight);
      sliderDimColor.setSize(pageWidth, sliderHeight);
      sliderDimTextColor.setSize(pageWidth, sliderHeight);
      labelDimSize.setSize(pageWidth, labelHeight);
      sliderDimTextSize.setSize(pageWidth, sliderHeight);
      toggleDimViewDistance.setSize(pageWidth, checkBoxHeight);
      toggleDimViewZoom.setSize(pageWidth, checkBoxHeight);


      // updating pannel positions and sizes is a little confusing as they are in raltive coordinates
      // each panel is relative to its assigned button.
      // so in order to get good control the order needs to be done correctly.
      // first the panels that respond to their content then sort out their size
      // then reposition them accordingly

      if(panelViewSelector.isVisible()) buttonViewSelector.alignAsDropDown(panelViewSelector);
      
      // The panel tabs and drop-down alignment are updated only after every child has been resized
      // above, because they lay out from the children's current sizes.
      panelDisplay.setHeight(200); // reset to 200 before being layed out
      panelDisplay.updatePanelTabs();
      if(panelDisplay.isVisible()) buttonDisplay.alignAsDropDown(panelDisplay);

      panelDisplay.updateLayout(true);

      panelSelection.updateLayout(true);
      // These panels sit above their buttons, iGap apart. Their position depends on the height
      // produced by updateLayout, so the layout call must come first.
      panelSelection.setPos(iGap, buttonMap.getTop() - iGap - panelSelection.getHeight());

      panelLineStyle.updateLayout(true);
      panelLineStyle.setPos(buttonLineStyle.getLeft(), buttonLineStyle.getTop() - iGap - panelLineStyle.getHeight());

      // The same rule applies here as for panelSelection: lay out first, then position from the
      // resulting height.
      panelComponents.updateLayout(true);
      panelComponents.setPos(buttonComponents.getRight(), buttonComponents.getTop() - iGap - panelComponents.getHeight());
    
      return true;
    } // end handleResize

  }
}
