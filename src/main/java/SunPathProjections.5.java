import processing.core.PApplet;

public class SunPathProjections extends PApplet
{
  /** UI ***************************************/

	public class ajmGui extends libGui {
    
    // Scene model, selection, sun path and solar position.
    public final lib3D Model;
    public ajmSelection SelectionManager = null;
    public ajmSunPath SunPath = null;
    public libSolar SunPos = null;

    // Controls.
    public libGui.GTabList tablistInteractive = null;
    public libGui.GBaseSlider sliderInteractive = null;
    public libGui.GGlyph glyphDown = null, glyphRight = null, glyphUp = null;
    public libGui.GPanel panelWorldMap = null;
    public libGui.GValueEditor editLat = null, editLng = null, editTZ = null;

    public libGui.GCheckBox toggleDimImperial = null;

    // User's date and time.
    private float timeOfDay = 10.0f, dayOfYear = 80.0f;

    // Show the site's latitude, longitude and time zone in the location editors.
    public void setLocationLabel() {

      // Adjust the location editor controls if the tabpage is open and visible.
      if (panelWorldMap != null && panelWorldMap.isVisible()) {
        // Setting the editors without notifying keeps this refresh from being handled as a user
        // edit of the site.
        editLat.setValueWithoutNotifying((float)SunPos.getLatitudeInDegrees());
        editLng.setValueWithoutNotifying((float)SunPos.getLongitudeInDegrees());
        editTZ.setValueWithoutNotifying((float)SunPos.getTimeZone());
      }
    }

    /**
     * Reconfigures the slider for the selected tab item and sets the first item's glyph. The tab
     * list, the slider and the imperial toggle must be assigned before this is called, and so must
     * SunPath, SunPos and SelectionManager whenever their item is selected.
     */
    public void updateSliderInteractive() {

      // Hide or show the slider.
      if (tablistInteractive.getSelectedItemIndex() <= 0) sliderInteractive.hide();
      else sliderInteractive.show();

      // Clear the enabled flag. This will be set later if necessary.
      sliderInteractive.disable();

      // On high-density displays with a short slider, double the spacing of the coarse ticks.
      float tickFactor = (getPixelDensity().toIndex() > libVars.PixelDensity.DENSITY_HIGH.toIndex()) && (sliderInteractive.Extents.getHeight() < 600) ? 2.0f : 1.0f;

      // Update slider to match the current item.
      switch (tablistInteractive.getSelectedItemIndex()) {
        // Item 0 expands or collapses the list rather than picking a slider value. The selection
        // is then cleared to -1, so the slider stays hidden.
        case 0:
          // Toggle the visibility of the other items.
          tablistInteractive.setItemCheckedWithoutNotifying(0, !tablistInteractive.getItemChecked(0));
          boolean visible = tablistInteractive.getItemChecked(0);
          // Counts down to 1, so item 0 stays visible to collapse the list again.
          for (int i = tablistInteractive.getItemCount() - 1; i > 0; i--) tablistInteractive.setItemVisible(i, visible);
          tablistInteractive.setSelectedItemIndex(-1, true);
          tablistInteractive.checkToResize();
          break;
        case 1:
          if (toggleDimImperial.isChecked()) {
            // Values are millimetres, shown in feet with a 1/16 inch step (25.4 / 16 = 1.5875 mm).
            // Steps are 1 inch and 1 foot (304.8 mm). Ticks fall every 5 inches and every 5 feet
            // (1524 mm), or every 10 feet when tickFactor is 2.
            sliderInteractive.setFormat("Move\nSelection", "<?feet>", 25.4f / 16.0f);
            sliderInteractive.setValueIncrements(25.4f, 25.4f * 12.0f, true);
            sliderInteractive.setTickIncrements(5.0f * 25.4f, tickFactor * 5.0f * 12.0f * 25.4f, true);
            sliderInteractive.setValueRange(0.0f, -20000.0f, 20000.0f);
          }
          else {
            sliderInteractive.setFormat("Move\nSelection", "%.0f", 1.0f);
            sliderInteractive.setValueIncrements(50.0f, 1000.0f, true);
            sliderInteractive.setTickIncrements(5.0f * 50.0f, tickFactor * 2000.0f, true);
            sliderInteractive.setValueRange(0.0f, -20000.0f, 20000.0f);
          }
          // Unchecking item 0 keeps the glyph below from showing the expanded state.
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(false);
          break;
        case 2:
          sliderInteractive.setFormat("Shading\nRadius", "%.0f", 1.0f);
          sliderInteractive.setValueRange(SunPath.getRadius(), 0, 25000.0f);
          sliderInteractive.setValueIncrements(5.0f * 10.0f, 5.0f * 100.0f, true);
          sliderInteractive.setTickIncrements(5.0f * 50.0f, tickFactor * 5.0f * 200.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(false);
          break;
        case 4:
          // Hours from 0 to 24, shown to the minute. Steps are 5 and 15 minutes, and ticks fall
          // every 15 minutes and every hour. Wrapping lets the time run past midnight.
          sliderInteractive.setFormat("Local\nTime", "<?time>", 1.0f / 60.0f);
          sliderInteractive.setValueRange(timeOfDay, 0.0f, 24.0f);
          sliderInteractive.setValueIncrements(5.0f / 60.0f, 0.25f, true);
          sliderInteractive.setTickIncrements(0.25f, tickFactor * 1.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(true);
          break;
        case 5:
          sliderInteractive.setFormat("Date", "<?date>", 1.0f);
          // Steps are 1 day and 1 week, and ticks fall every week and every 4 weeks.
          sliderInteractive.setValueRange(dayOfYear, 1.0f, 365.0f);
          sliderInteractive.setValueIncrements(1.0f, 1.0f * 7.0f, true);
          sliderInteractive.setTickIncrements(1.0f * 7.0f, tickFactor * 4.0f * 7.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(true);
          break;
        case 6:
          sliderInteractive.setFormat("Site\nLatitude", "%.1f\u00B0", 0.1f);
          // Latitude stops at the poles, while longitude below wraps at ±180°.
          sliderInteractive.setValueRange((float)SunPos.getLatitudeInDegrees(), -90.0f, 90.0f);
          sliderInteractive.setValueIncrements(1.0f, 5.0f, true);
          sliderInteractive.setTickIncrements(0.5f * 5.0f, 1.0f * 15.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(false);
          break;
        case 7:
          sliderInteractive.setFormat("Site\nLongitude", "%.1f\u00B0", 0.1f);
          sliderInteractive.setValueRange((float)SunPos.getLongitudeInDegrees(), -180.0f, 180.0f);
          sliderInteractive.setValueIncrements(1.0f, 5.0f, true);
          sliderInteractive.setTickIncrements(1.0f * 5.0f, tickFactor * 3.0f * 5.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(true);
          break;
        case 9:
          sliderInteractive.setFormat("View\nAzimuth", "<?pi>\u00B0", 0.1f);
          // The angle is wrapped into ±π before conversion, so the value falls inside the ±180°
          // range.
          sliderInteractive.setValueRange(degrees(libVars.wrapAngleAtPI(Model.View.getCameraAzimuth())), -180.0f, 180.0f);
          sliderInteractive.setValueIncrements(1.0f, 5.0f, true);
          sliderInteractive.setTickIncrements(1.0f * 5.0f, tickFactor * 3.0f * 5.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(true);
          break;
        case 10:
          sliderInteractive.setFormat("View\nAltitude", "<?pi>\u00B0", 0.1f);
          sliderInteractive.setValueRange(degrees(libVars.wrapAngleAtPI(Model.View.getCameraAltitude())), -180.0f, 180.0f);
          sliderInteractive.setValueIncrements(1.0f, 5.0f, true);
          sliderInteractive.setTickIncrements(1.0f * 5.0f, tickFactor * 3.0f * 5.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(true);
          break;
        case 11:
          sliderInteractive.setFormat("View\nZoom", "%.3f", 0.001f);
          sliderInteractive.setValueRange(Model.View.getCameraZoomFactor(), -20.0f, 20.0f);
          sliderInteractive.setValueIncrements(0.01f, 0.1f, true);
          sliderInteractive.setTickIncrements(0.5f, tickFactor * 2.5f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(false);
          break;
        case 12:
          sliderInteractive.setFormat("View\nAngle", "%.1f\u00B0", 0.1f);
          sliderInteractive.setValueRange(degrees(Model.View.getCameraAngle()), 20.0f, 120.0f);
          sliderInteractive.setValueIncrements(1.0f, 5.0f, true);
          sliderInteractive.setTickIncrements(1.0f, tickFactor * 5.0f, true);
          tablistInteractive.setItemCheckedWithoutNotifying(0, false);
          sliderInteractive.setWrapAtLimits(false);
          break;
      }
      
      // A visible slider shows the right glyph, an expanded list shows up and a collapsed list
      // shows down.
      if (sliderInteractive.isVisible()) tablistInteractive.setItemImage(0, glyphRight);
      else if (tablistInteractive.getItemChecked(0)) tablistInteractive.setItemImage(0, glyphUp);
      else tablistInteractive.setItemImage(0, glyphDown);

      // Every item but Move Selection is enabled. That item needs a selection that also has a
      // valid surface normal.
      sliderInteractive.setEnabled(tablistInteractive.getSelectedItemIndex() != 1 ||
              (SelectionManager.hasSelection() && SelectionManager.hasValidSurfaceNormal())
      );

      redraw(2);
    }

  } // Class ajmGui

}
