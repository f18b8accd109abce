import processing.core.PApplet;

public class SunPathProjections extends PApplet {

    /**
     * Holds every widget as a field so that handlers created in createInterfaceItems can reach
     * each other after that method returns. Each field stays null until createInterfaceItems
     * assigns it. Any handler that fires earlier would therefore find null widgets.
     */
    public class ajmGui extends libGui {

        public final lib3D Model;
        public ajmSelection SelectionManager = null;

        // Selection panel.
        public GInfoPanel panelSelection = null;
        public GValueEditor editHotSpotX = null;
        public GValueEditor editHotSpotY = null;
        public GValueEditor editHotSpotZ = null;
        public GButton buttonHotSpotRel = null;
        public GTabList tablistHotSpotType = null;
        public GPanel panelHotSpotType = null;
        public GGlyph glyphAbs = null;
        public GGlyph glyphRel = null;

        // Sun-path objects.
        public ajmSunPath SunPath = null;
        public libSolar SunPos = null;

        // World map.
        public ajmMapImage imageWorldMap = null;

        // Menu buttons.
        public GButton buttonOptions = null;
        public GButton buttonDiagram = null;
        public GButton buttonAltitude = null;
        public GButton buttonDateTime = null;
        public GButton buttonAnimate = null;
        public GButton buttonPlay = null;
        public GSlider sliderAnimation = null;
        public GButton buttonViewSelector = null;
        public GButton buttonDisplay = null;
        public GButton buttonHelp = null;
        public GButton buttonMap = null;
        public GTabList tablistDiagram = null;
        public GTabList tablistAltitude = null;
        public GButton buttonLineStyle = null;
        public GButton buttonComponents = null;
        public GTabList tablistInteractive = null;
        public ajmTouchSlider touchSliderInteractive = null;
        public ajmSpinner spinnerInteractive = null;
        public GBaseSlider sliderInteractive = null;
        public GGlyph glyphDown = null;
        public GGlyph glyphRight = null;
        public GGlyph glyphUp = null;
        public GGlyph glyphSmaller = null;
        public GGlyph glyphLarger = null;

        // Menus.
        public GMenu menuOptions = null;
        /**
         * Stay -1 until the menu items are added. Handlers add offsets 0–2 to them, so each
         * group's items must be added consecutively.
         */
        public int iMenuItemOptionsCalc = -1;
        public int iMenuItemOptionsCmds = -1;
        public int iMenuItemOptionsPref = -1;
        public GMenu menuAltitude = null;
        public GMenu menuDiagram = null;
        public GMenu menuDateTime = null;
        public int iMenuItemDates = -1;
        public int iMenuItemTimes = -1;
        public GMenu menuAnimate = null;
        public GMenu menuHelp = null;

        // View panel and widgets.
        public GPanel panelViewSelector = null;
        public GButton buttonViewPersp = null;
        public GButton buttonViewDown = null;
        public GButton buttonViewAxon = null;
        public GButton buttonViewPlan = null;
        public GButton buttonViewLeft = null;
        public GButton buttonViewRight = null;
        public GButton buttonViewFront = null;
        public GButton buttonViewRear = null;
        public GButton buttonViewFit = null;
        public GButton buttonViewReset = null;
        public GSlider sliderViewAzi = null;
        public GSlider sliderViewAlt = null;
        public GSlider sliderViewZoom = null;
        public GSlider sliderViewAngle = null;
        public GButton buttonAutoRotate = null;
        public GButton buttonSlowDown = null;

        // Information panel.
        public GInfoPanel panelInformation = null;
        /**
         * Sized to the twelve labels created in createInterfaceItems. Help reads indices 0–2 for
         * the location lines.
         */
        public GLabel[] labelsInfo = new GLabel[12];

        // Popup panels.
        public GPanel panelWorldMap = null;
        public GGlyph imgWorldLarge = null;
        public GGlyph imgWorldSmall = null;
        public GButton buttonMapSize = null;
        public GValueEditor editLat = null;
        public GValueEditor editLng = null;
        public GValueEditor editTZ = null;
        public GMenu menuMapFactor = null;
        public GButton buttonMapFactor = null;
        /**
         * Starts at the values set by the "0.5 degrees" precision item (factor 1, "%.1f°"),
         * matching the precision button's initial caption.
         */
        public float m_fMapDragFactor = 1.0f;
        public String m_sMapFormat = "%.1f°";
        public GPanel panelLineStyle = null;
        public GRadioButton radioSolidLine = null;
        public GRadioButton radioDashedLine = null;
        public GRadioButton radioDotted = null;
        public GCheckBox toggleSunPathDifferent = null;
        public GButtonSlider sliderMinutesPerDot = null;
        public GButtonSlider sliderDaysPerDot = null;
        public GButtonSlider sliderDotSize = null;
        public GPanel panelComponents = null;
        public GList listComponents = null;

        public GTabPanel panelDisplay = null;

            // Display.
            public GLabel labelShadows = null;
            public GCheckBox toggleGroundShadows = null;
            public GCheckBox toggleDiffuseShadows = null;
            public GButtonSlider sliderGroundShadows = null;
            public GLabel labelSurface = null;

        /**
         * Builds every widget, menu and panel of the interface and wires their handlers. Model
         * must already exist, because this method reads it directly: HotSpotManager at the start,
         * View for the initial slider values, and DisplaySettings for the text size. SunPath,
         * SunPos and SelectionManager are read only inside handlers, so they must be set before
         * the first user action. Existing widgets are cleared first, so calling this again
         * rebuilds the whole interface rather than adding a second copy.
         */
        public void createInterfaceItems() {

            // Create icons and images...

            GGlyph iconTick = new GGlyph(loadAppropriateImageSize("icon_tick_", ".png")).setVerticalStateCount(4);
            GGlyph iconCheck = new GGlyph(loadAppropriateImageSize("icon_check_", ".png")).setVerticalStateCount(4).setTransparentMargin(1);
            GGlyph iconBigTick = new GGlyph(loadAppropriateImageSize("icon_tick_bigger_", ".png")).setVerticalStateCount(4);
            GGlyph iconOptions = new GGlyph(loadAppropriateImageSize("icon_options_", ".png"));
            GGlyph iconTypeDome = new GGlyph(loadAppropriateImageSize("icon_sunpath_dome_", ".png"));
            GGlyph iconTypePolar = new GGlyph(loadAppropriateImageSize("icon_sunpath_polar_", ".png"));
            GGlyph iconTypeChart = new GGlyph(loadAppropriateImageSize("icon_sunpath_chart_", ".png"));
            GGlyph iconTypeCylinder = new GGlyph(loadAppropriateImageSize("icon_sunpath_cylinder_", ".png"));
            GGlyph iconAltSpherical = new GGlyph(loadAppropriateImageSize("icon_alt_spherical_", ".png"));
            GGlyph iconAltLinear = new GGlyph(loadAppropriateImageSize("icon_alt_linear_", ".png"));
            GGlyph iconAltStereo = new GGlyph(loadAppropriateImageSize("icon_alt_stereo_", ".png"));
            GGlyph iconAltWaldram = new GGlyph(loadAppropriateImageSize("icon_alt_waldram_", ".png"));
            new GGlyph(loadAppropriateImageSize("icon_select_face_", ".png"));
            new GGlyph(loadAppropriateImageSize("icon_select_object_", ".png"));
            GGlyph iconDateTime = new GGlyph(loadAppropriateImageSize("icon_datetime_", ".png"));
            GGlyph iconViewPersp = new GGlyph(loadAppropriateImageSize("icon_view_persp_", ".png"));
            GGlyph iconViewOrtho = new GGlyph(loadAppropriateImageSize("icon_view_axon_", ".png"));
            GGlyph iconViewPlan = new GGlyph(loadAppropriateImageSize("icon_view_plan_", ".png"));
            GGlyph iconViewFront = new GGlyph(loadAppropriateImageSize("icon_view_front_", ".png"));
            GGlyph iconViewRight = new GGlyph(loadAppropriateImageSize("icon_view_right_", ".png"));
            GGlyph iconViewRear = new GGlyph(loadAppropriateImageSize("icon_view_rear_", ".png"));
            GGlyph iconViewLeft = new GGlyph(loadAppropriateImageSize("icon_view_left_", ".png"));
            GGlyph iconViewDown = new GGlyph(loadAppropriateImageSize("icon_view_down_", ".png"));
            GGlyph iconViewFit = new GGlyph(loadAppropriateImageSize("icon_view_fit_", ".png"));
            GGlyph iconViewReset = new GGlyph(loadAppropriateImageSize("icon_view_reset_", ".png"));
            GGlyph iconDisplay = new GGlyph(loadAppropriateImageSize("icon_display_", ".png"));
            GGlyph iconHelp = new GGlyph(loadAppropriateImageSize("icon_help_", ".png"));
            GGlyph iconPlay = new GGlyph(loadAppropriateImageSize("icon_play_", ".png"));
            GGlyph iconStop = new GGlyph(loadAppropriateImageSize("icon_pause_", ".png"));
            GGlyph iconAnimation = new GGlyph(loadAppropriateImageSize("icon_animate_", ".png"));
            glyphSmaller = new GGlyph(loadAppropriateImageSize("icon_smaller_", ".png"));
            glyphLarger = new GGlyph(loadAppropriateImageSize("icon_larger_", ".png"));
            glyphRight = new GGlyph(loadAppropriateImageSize("icon_right_", ".png"));
            glyphDown = new GGlyph(loadAppropriateImageSize("icon_down_", ".png"));
            glyphUp = new GGlyph(loadAppropriateImageSize("icon_up_", ".png"));
            glyphAbs = new GGlyph(loadAppropriateImageSize("icon_move_abs_", ".png"));
            glyphRel = new GGlyph(loadAppropriateImageSize("icon_move_rel_", ".png"));

            // Load in appropriate fonts.
            loadAppropriateFontSizes("ArialMT-", "Arial-BoldMT-", "Architect-", "Architect-");

            // Set the default spacing gap.
            iGap = getAppropriatePointSize();

            // Clear any existing interface widgets.
            clearWidgets();

            // Get item and button sizes.
            int buttonHeight = getAppropriateItemSize();
            // The full canvas height is used to size the interactive slider and the display panel.
            int iPanelHeight = height;


            // *****************************
            // User Interface Components...
            // *****************************

            ((GWorkspace) ActiveWorkspace.setLayoutStrategy(LAYOUT.Alignment, 0, true))

               .setLayoutSpacing(iGap);


            // ***************************
            // Selection Information Panel
            // ***************************


            // Add the hotspot manager to the viewer
            Model.HotSpotManager.add(SelectionManager);

            // Placed near the bottom left: from four button heights above the canvas bottom down
            // to one button and two gaps above it, and five buttons wide. Starts hidden.
            panelSelection = new GInfoPanel("\bSELECTION")
                .addTo(ActiveWorkspace, iGap, height - (buttonHeight * 4), iGap+(buttonHeight * 5), height - iGap - buttonHeight - iGap)

                                .setLayoutStrategy(LAYOUT.Column, -99, false)
                .setPadding(iGap)
                .hide();

            panelHotSpotType = (GPanel)new GPanel().addTo(panelSelection, ALIGN.None).setLayoutStrategy(LAYOUT.Row, 0, false)
                                                .setHeight(buttonHeight + (iGap * 2)).showBackground(false).setPadding(0);

            // Width of four buttons less three gaps. Beside the bh-wide relative toggle, this
            // fills the panel's five-button width less its padding, with one gap to spare.
            tablistHotSpotType = ((GTabList)new GTabList().addTo(panelHotSpotType, ALIGN.TopLeft).setAlignContent(ALIGN.Center)
                                                .setSize((buttonHeight * 4) - (iGap * 3), buttonHeight)
                                                .setDescription("Editor type.")
                                                .setMarginBottom(2 * iGap))
                                                .setArrowAlign(37 + 65).setArrowSize((int)ceil(1.5f * iGap))
                                                .setActionHandler(new GActionHandler() {
                   public boolean handleAction(ACTION action) {
                       // Tab index 0 is vector, 1 polar and 2 3D, in the order the items are added
                       // below.
                       switch (tablistHotSpotType.getSelectedItemIndex()) {
                           case 0: { SelectionManager.useHotSpotVector(); break; }
                           case 1: { SelectionManager.useHotSpotPolar(); break; }
                           case 2: { SelectionManager.useHotSpot3D(); break; }
                       };
                       // Geometry listeners are on only for the vector editor.
                       useGeometryListeners(tablistHotSpotType.getSelectedItemIndex() == 0);
                       updateSelectionPanel();
                       return true;
                   }
                });

                buttonHotSpotRel = ((GButton)new GButton().addTo(panelHotSpotType, ALIGN.TopLeft)
                                .setSize(buttonHeight, buttonHeight)
                                .setDescription("Toggle absolute position\nor relative displacement.")
                                .setGlyph(glyphAbs).setGlyphAlignment(3, 3, 0, 0))
                                .setActionHandler(new GActionHandler() {
                   public boolean handleAction(ACTION action) {
                       // Flipping between absolute and relative changes the meaning of the X/Y/Z
                       // values, so the glyph follows the mode.
                       m_bHotSpotEditRelative = !m_bHotSpotEditRelative;
                       buttonHotSpotRel.setGlyph(m_bHotSpotEditRelative?glyphRel:glyphAbs);
                       // -1 matches none of the editor type indices 0–2.
                       m_iLastHotSpotType = -1;
                       updateSelectionPanel();
                       return true;
                   }
                });

                tablistHotSpotType.addItem(new GGlyph(loadAppropriateImageSize("icon_hotspot_vector_", ".png")),
                                "", LISTITEM_TYPE.Selectable, buttonHeight, "Vector editor.");
                tablistHotSpotType.addItem(new GGlyph(loadAppropriateImageSize("icon_hotspot_polar_", ".png")),
                                "", LISTITEM_TYPE.Selectable, buttonHeight, "Polar editor.");
                tablistHotSpotType.addItem(new GGlyph(loadAppropriateImageSize("icon_hotspot_3d_", ".png")),
                                "", LISTITEM_TYPE.Selectable, buttonHeight, "3D editor.");
                // Selected without notifying, so construction does not call into SelectionManager.
                tablistHotSpotType.setSelectedItemIndex(0, false);

                // The range is effectively unbounded, using ±Float.MAX_VALUE. Steps of 50/500
                // match the metric snap, and the imperial checkbox replaces them.
                editHotSpotX = (GValueEditor)((GValueEditor)((GValueEditor)((GValueEditor)new GValueEditor()
                        .addTo(panelSelection, ALIGN.None)
                        .setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE)
                        .setValueIncrements(50, 500, false)
                        .setDescription("Absolute X position.")
                        .setFormat("X Position:\n", "%.1f", 0.1f))
                                .setShowIncrementButtons(true))
                    .setHeight(buttonHeight))
                         .setDimensionValue(true)
                         .setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        if (action == ACTION.VALUE_CHANGED) {
                            // Each value change replaces one pending POINTER_CLICKED event on
                            // editHotSpotX, due after 500. A run of quick edits therefore triggers
                            // a single refreshDisplay through the listener below, rather than one
                            // per step.
                            ActiveWorkspace.addOrReplaceDelayedEvent(editHotSpotX, EVENT.POINTER_CLICKED, 500);
                        };
                        editHotSpotValue();
                        return true;
                   }
                })
                         .setEventListener(new GWidgetEventListener() {
                    public boolean handleEvent(EVENT event) {
                        if (event == EVENT.POINTER_CLICKED) refreshDisplay();
                        return false;
                   }
                });

                editHotSpotY = (GValueEditor)((GValueEditor)((GValueEditor)((GValueEditor)new GValueEditor()
                        .addTo(panelSelection, ALIGN.None)
                        .setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE)
                        .setValueIncrements(50, 500, false)
                        .setDescription("Absolute Y position.")
                        .setFormat("Y Position:\n", "%.1f", 0.1f))
                                .setShowIncrementButtons(true))
                    .setHeight(buttonHeight))
                         .setDimensionValue(true)
                         .setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        if (action == ACTION.VALUE_CHANGED) {
                            // The delayed event is aimed at editHotSpotX because that editor alone
                            // carries the listener that calls refreshDisplay. Changes made here
                            // reuse that one pending event.
                            ActiveWorkspace.addOrReplaceDelayedEvent(editHotSpotX, EVENT.POINTER_CLICKED, 500);
                        };
                        editHotSpotValue();
                        return true;
                   }
                });

                editHotSpotZ = (GValueEditor)((GValueEditor)((GValueEditor)((GValueEditor)new GValueEditor()
                        .addTo(panelSelection, ALIGN.None)
                        .setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE)
                        .setValueIncrements(50, 500, false)
                        .setDescription("Absolute Z position.")
                        .setFormat("Z Position:\n", "%.1f", 0.1f))
                                .setShowIncrementButtons(true))
                     .setHeight(buttonHeight))
                         .setDimensionValue(true)
                         .setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        if (action == ACTION.VALUE_CHANGED) {
                            // As with the Y editor, the delayed refresh goes through editHotSpotX,
                            // the only editor with the POINTER_CLICKED listener.
                            ActiveWorkspace.addOrReplaceDelayedEvent(editHotSpotX, EVENT.POINTER_CLICKED, 500);
                        };
                        editHotSpotValue();
                        return true;
                    }
                });


            // ************************
            // Component Button Panel
            // ************************

            int topButtonHeight = ceil(buttonHeight * 1.5f);

            buttonOptions = ((GButton)((GButton)new GButton("Options")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconOptions, 3, 3, 0, 0)
                    .setDescription("Shows a menu of settings\nand display options.\nShortcut: F3 or O"))
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopLeft, -6 * iGap, iGap))
                            .setCaptionDistance(0, 32 * iGap)))
                    .setActionHandler('O', 114, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Checkmarks are refreshed from live state before the popup shows. Settings
                    // toggled by shortcut while the menu was closed then display correctly.
                    // Setting them without notifying avoids re-running the toggle handlers.
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCalc + 0, m_bMatchViewToDiagram);
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCalc + 1, SunPath.getMatchChartToHemisphere());
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCalc + 2, m_bDisplayShadedObject);
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 0, panelInformation.isVisible());
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 1, Model.DisplaySettings.getLeftHanded());
                    // Checked while the spinner is the active interactive widget.
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 2, (sliderInteractive == spinnerInteractive));
                    // Invoke Popup.
                    ActiveWorkspace.cancelActivePopup();
                    buttonOptions.invokePopup();
                    return true;
                }
            });

            buttonDiagram = ((GButton)((GButton)new GButton("Diagram")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconTypeDome, 3, 3, 0, 0)
                    .setDescription("Choose the type of sun-path diagram to show.\nShortcut: F4 or A/Q"))
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopLeft, -10 * iGap, iGap))
                            .setCaptionDistance(0, 23 * iGap)
                    ))
                    .setActionHandler('Q', new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Diagram types run 0–3 in the menu order below. Stepping back from 0
                        // wraps to 3.
                        int prev = SunPath.getDiagramType() - 1;
                        if (prev < 0) prev = 3;
                        menuDiagram.setSelectedItemIndex(prev, true);
                        return true;
                    }
                })
                    .setActionHandler('A', 115, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if (action == ACTION.KEY_PRESSED) {
                        // The function-key code steps the highlighted item while the menu is open.
                        // The letter key cycles the diagram type directly. Any other case falls
                        // through to open the popup.
                        if (ActiveEvent.getKeyCode() == 115) {
                            if (menuDiagram.isVisible()) {
                                int next = menuDiagram.getNextSelectableItem(menuDiagram.getActiveItemIndex(), true);
                                menuDiagram.setSelectedItemIndex(next, true);
                                return true;
                            }
                        } else
                        if (ActiveEvent.getKeyCode() == 'A') {
                            // Stepping forward from 3 wraps to 0. Selecting with notify true runs
                            // the menu handler, which applies the type.
                            int next = SunPath.getDiagramType() + 1;
                            if (next > 3) next = 0;
                            menuDiagram.setSelectedItemIndex(next, true);
                            return true;
                        }
                    };
                    // Invoke Popup.
                    ActiveWorkspace.cancelActivePopup();
                    // The menu is synced to the current type without notifying, so opening the
                    // popup does not itself change the diagram.
                    menuDiagram.setSelectedItemIndex(SunPath.getDiagramType(), false);
                    buttonDiagram.invokePopup();
                    return true;
                }
            });

            buttonAltitude = ((GButton)((GButton)new GButton("Altitude")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconAltStereo, 3, 3, 0, 0)
                    .setDescription("Choose how the solar altitude is projected onto the diagram.\nShortcut: F5 or S/W"))
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopLeft, -10 * iGap, iGap))
                            .setCaptionDistance(0, 14 * iGap)
                    ))
                    .setActionHandler('W', new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Altitude projections run 0–3 in the menu order below, and stepping back
                        // from 0 wraps to 3.
                        int prev = SunPath.getAltitudeProjection() - 1;
                        if (prev < 0) { prev = 3; };
                        menuAltitude.setSelectedItemIndex(prev, true);
                        return true;
                    }
                })
                    .setActionHandler('S', 116, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if (action == ACTION.KEY_PRESSED) {
                        if (ActiveEvent.getKeyCode() == 116) {
                            if (menuAltitude.isVisible()) {
                                int next = menuAltitude.getNextSelectableItem(menuAltitude.getActiveItemIndex(), true);
                                menuAltitude.setSelectedItemIndex(next, true);
                                return true;
                            }
                        } else
                        if (ActiveEvent.getKeyCode() == 'S') {
                            // Stepping forward wraps 3 to 0, and the selection is applied through
                            // the menu handler.
                            int next = SunPath.getAltitudeProjection() + 1;
                            if (next > 3) { next = 0; };
                            menuAltitude.setSelectedItemIndex(next, true);
                            return true;
                        }
                    };
                    // Invoke Popup.
                    ActiveWorkspace.cancelActivePopup();
                    // Syncs the highlight to the current projection without notifying before the
                    // popup opens.
                    menuAltitude.setSelectedItemIndex(SunPath.getAltitudeProjection(), false);
                    buttonAltitude.invokePopup();
                    return true;
                }
            });

            buttonDateTime = ((GButton)((GButton)new GButton("Date/Time")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconDateTime, 3, 3, 0, 0)
                    .setDescription("Significant dates and times.\nShortcut: F6"))
                    .setHelpInfo(ALIGN.BottomCenter, ALIGN.TopLeft, -5 * iGap, 5 * iGap))
                    .setActionHandler(117, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if ((action == ACTION.KEY_PRESSED)
                        && (ActiveEvent.getKeyCode() == 117)
                        && menuDateTime.isVisible()) {
                        // With the menu open, the function key moves to the next selectable item,
                        // skipping titles and separators.
                        int next = menuDateTime.getNextSelectableItem(menuDateTime.getSelectedItemIndex(), true);
                        menuDateTime.setSelectedItemIndex(next, true);
                        return true;
                    };
                    // Captions are rewritten each time the menu opens, so the dates follow the
                    // current hemisphere. They use fixed offsets from iMenuItemDates, so the four
                    // date items must stay consecutive and in this order.
                    menuDateTime.setItemCaption(iMenuItemDates + 0, "Summer Solstice " + (SunPos.isSouthernHemisphere() ? "(21 Dec)" : "(21 Jun)"));
                    menuDateTime.setItemCaption(iMenuItemDates + 1, "Autumn/Fall Equinox " + (SunPos.isSouthernHemisphere() ? "(20 Mar)" : "(22 Sep)"));
                    menuDateTime.setItemCaption(iMenuItemDates + 2, "Winter Solstice " + (SunPos.isSouthernHemisphere() ? "(21 Jun)" : "(21 Dec)"));
                    menuDateTime.setItemCaption(iMenuItemDates + 3, "Spring Equinox " + (SunPos.isSouthernHemisphere() ? "(22 Sep)" : "(20 Mar)"));
                    // Time captions use offsets 0, 2 and 3 from iMenuItemTimes. Offset 1 is Local
                    // Noon, whose caption is fixed at 12:00 and is not rewritten.
                    menuDateTime.setItemCaption(iMenuItemTimes + 0, "Sunrise (" + formatValue((float)SunPos.getSunriseTime(), "<?time>") + ")");
                    // Solar noon is 12:00 solar time converted to local clock time, the same value
                    // the Solar Noon item animates to.
                    menuDateTime.setItemCaption(iMenuItemTimes + 2, "Solar Noon (" + formatValue((float)SunPos.convertSolarTimeToLocalTime(12.0), "<?time>") + ")");
                    menuDateTime.setItemCaption(iMenuItemTimes + 3, "Sunset (" + formatValue((float)SunPos.getSunsetTime(), "<?time>") + ")");
                    // Invoke Popup.
                    ActiveWorkspace.cancelActivePopup();
                    buttonDateTime.invokePopup();
                    return true;
                }
            });

            buttonAnimate = ((GButton)((GButton)new GButton("Animate")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconAnimation, 3, 3, 0, 0)
                    .setDescription("Animate various parameters.\nShortcut: F7"))
                    .setHelpInfo(ALIGN.BottomRight, ALIGN.TopLeft, 20 * iGap, 5 * iGap))
                    .setActionHandler(118, new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        if ((action == ACTION.KEY_PRESSED)
                            && (ActiveEvent.getKeyCode() == 118)
                            && menuAnimate.isVisible()) {
                            // While the menu is open, the key moves the active item without
                            // selecting it.
                            int next = menuAnimate.getNextSelectableItem(menuAnimate.getActiveItemIndex(), true);
                            menuAnimate.setActiveItemIndex(next);
                            return true;
                        };
                        // Update menu state.
                        menuAnimate.setItemCheckedWithoutNotifying(0, SunPath.isAnimating(0));
                        // Menu indices 0–3 double as SunPath's animation channel numbers. The
                        // toggle handlers below pass the same numbers.
                        menuAnimate.setItemCheckedWithoutNotifying(1, SunPath.isAnimating(1));
                        menuAnimate.setItemCheckedWithoutNotifying(2, SunPath.isAnimating(2));
                        menuAnimate.setItemCheckedWithoutNotifying(3, SunPath.isAnimating(3));
                        // Invoke Popup.
                        ActiveWorkspace.cancelActivePopup();
                        buttonAnimate.invokePopup();
                        return true;
                    }
            });

            buttonPlay = ((GButton)((GButton)new GButton(iconStop)
                    .setSize(buttonHeight, buttonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setDescription("Start/stop animation.\nShortcut: ]")
                    .setHelpInfo(ALIGN.BottomRight, ALIGN.CenterLeft, 12 * iGap, 2 * iGap)
                    .setAutoToggle(true))
                .hide())
                    .setActionHandler('}', ']', new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // While the play button is hidden (no animation chosen), the shortcut is
                        // not handled.
                        if (!buttonPlay.isVisible()) {
                            return false;
                        } else
                        if (SunPath.isAnimating()) {
                            SunPath.cancelAnimation();
                        } else {
                            SunPath.restartAnimation();
                        };
                        // The icon file for iconStop is the pause icon, shown while animating. The
                        // button's checked state follows the same flag.
                        buttonPlay.setGlyph(SunPath.isAnimating()?iconStop:iconPlay);
                        buttonPlay.setCheckedWithoutNotifying(SunPath.isAnimating());
                        setSystemFocus(sliderAnimation);
                        return true;
                    }
            });


            // Range 0–100 with an initial 5. The handler passes the raw value to SunPath as the
            // speed.
            sliderAnimation = ((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)new GSlider()
                    .addTo(ActiveWorkspace, iGap, iGap, 250, iGap + buttonHeight)
                    .setFormat("Animation Speed: ", "%.0f%%", 1.0f)
                    .setValueRange(5.0f, 0, 100)
                    .setValueIncrements(1, 5, true)
                    .setTickIncrements(5, 10, true))
                    .setHelpInfo("Make animations\nfaster or slower.", ALIGN.BottomCenter, ALIGN.TopCenter, -4 * iGap, 14 * iGap))
                    .setCaptionAlignment(3, 102))
                    .setShowIncrementButtons(true))
                .hide())
                    .setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        SunPath.setAnimationSpeed(sliderAnimation.getValue());
                        return true;
                    }
            });

            buttonViewSelector = ((GButton)new GButton("View")
                    .addTo(ActiveWorkspace, ALIGN.TopRight)
                    .setSize(17 * iGap, buttonHeight)
                    .setGlyph(iconViewPersp, 37, 3, 0, 0)
                    .setDescription("Change model view projection.\nShortcut: F6 or V")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopRight, 8 * iGap, iGap))
                            .setCaptionDistance(0, 6 * iGap)))
                    .setActionHandler('V', 113, new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Closes the display panel first, so the view and display popups never
                        // show together.
                        if (panelDisplay.isVisible()) panelDisplay.hide();
                        buttonAutoRotate.setCheckedWithoutNotifying(Model.View.getAutoRotate());
                        // Same 0.05 threshold as the Slow Down handler. The button shows checked
                        // while the slow step of 0.025 is in effect.
                        buttonSlowDown.setCheckedWithoutNotifying((Model.View.getTweenIncrement() < 0.05f));
                        buttonViewSelector.invokePopup();
                        return true;
                    }
            });

            buttonDisplay = ((GButton)new GButton("Display")
                    .addTo(ActiveWorkspace, ALIGN.TopRight)
                    .setSize(20 * iGap, buttonHeight)
                    .setGlyph(iconDisplay, 37, 3, 0, 0)
                    .setDescription("Show the display settings panel.\nShortcut: F2 or D")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopRight, 0, 0))
                            .setCaptionDistance(-5 * iGap, 16 * iGap)))
                    .setActionHandler('D', 113, new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Closes the view panel before opening the display panel.
                        if (panelViewSelector.isVisible()) panelViewSelector.hide();
                        buttonDisplay.invokePopup();
                        // Update the panel items.
                        updateDisplayPanelItems();
                        return true;
                    }
            });

            buttonHelp = ((GButton)new GButton()
                    .addTo(ActiveWorkspace, ALIGN.TopRight)
                    .setSize(buttonHeight + iGap, buttonHeight)
                    .setGlyph(iconHelp, 3, 3, -2, 0)
                    .setDescription("Toggle help and instructions panel.\nShortcut: F1 or H")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopRight, 0, 0))
                            .setCaptionDistance(-15 * iGap, 25 * iGap)))
                    .setActionHandler('H', 112, new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            // Closes both top-right panels before opening help.
                            if (panelDisplay.isVisible()) panelDisplay.hide();
                            if (panelViewSelector.isVisible()) panelViewSelector.hide();
                            buttonHelp.invokePopup();
                            return true;
                        }
            });


            // *******************
            // Component Menus...
            // *******************


            // Set up Options Menu...

            menuOptions = (GMenu)new GMenu().setAsPopupMenu(buttonOptions)
                                            .setWidth(iGap * 59);

            menuOptions.addItem("\bSUN-PATH SETTINGS", LISTITEM_TYPE.Separator, (int)(0.75f * buttonHeight));

            // The three sun-path items that follow are addressed as iMenuItemOptionsCalc plus 0–2
            // when the menu opens and in their own handlers.
            iMenuItemOptionsCalc = menuOptions.addItem(iconTick, "Match 2D/3D View with Diagram Type {M}",
                                                             LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler('M', new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Returns whether the options menu is open. The other items here always return
                    // true.
                    m_bMatchViewToDiagram = !m_bMatchViewToDiagram;
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCalc + 0, m_bMatchViewToDiagram);
                    return menuOptions.isVisible();
                }
            });

            menuOptions.addItem(iconTick, "Always Center North in Cartesian Chart {N}",
                                        LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler('N', new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    SunPath.setMatchChartToHemisphere(!SunPath.getMatchChartToHemisphere());
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCalc + 1, SunPath.getMatchChartToHemisphere());
                    return true;
                }
            });

            menuOptions.addItem(iconTick, "Display Shaded Cube and Shadows {B}",
                                        LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler('B', new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    m_bDisplayShadedObject = !m_bDisplayShadedObject;
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCalc + 2, m_bDisplayShadedObject);
                    showOrHideShadedObject();
                    return true;
                }
            });

            menuOptions.addItem("\bUSER INTERFACE", LISTITEM_TYPE.Separator, (int)(0.75f * buttonHeight));

            // Anchor for offsets 0–2: information panel, left-handed mode and relative slider.
            iMenuItemOptionsCmds = menuOptions.addItem(iconTick, "Show Selection Information Panel{I}",
                                                             LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler('I', new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    panelInformation.setVisible(!panelInformation.isVisible());
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 0, panelInformation.isVisible());
                    return true;
                }
            });

            menuOptions.addItem(iconTick, "Configure for Left-Handed Use",
                                          LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    Model.DisplaySettings.setLeftHanded(!Model.DisplaySettings.getLeftHanded());
                    // Re-initialises the active hotspot so its handles pick up the left- or
                    // right-handed layout.
                    if (Model.HotSpotManager.hasActiveHotSpot()) Model.HotSpotManager.getActiveHotSpot().initialise();
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 1, Model.DisplaySettings.getLeftHanded());
                    return true;
                }
            });

            menuOptions.addItem(iconTick, "Use Relative Thumb Slider",
                                          LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Swaps which widget sliderInteractive points at. The widget being shown takes
                    // over the Extents of the one being hidden, so the visible control stays where
                    // the user last saw it, whatever bounds it was first added with.
                    if (sliderInteractive == touchSliderInteractive) {
                        sliderInteractive = spinnerInteractive;
                        spinnerInteractive.Extents = touchSliderInteractive.Extents;
                        touchSliderInteractive.hide();
                        spinnerInteractive.show();
                        setChecked(true);
                    }
                    else {
                        sliderInteractive = touchSliderInteractive;
                        touchSliderInteractive.Extents = spinnerInteractive.Extents;
                        touchSliderInteractive.show();
                        spinnerInteractive.hide();
                        setChecked(false);
                    };
                    // The checkmark is set from the swapped reference, not from a local flag, so
                    // it cannot drift from which widget is really active.
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 2,
                           (sliderInteractive == spinnerInteractive));
                    // Update the interactive item
                    updateSliderInteractive();
                    return true;
                }
            });

            menuOptions.addItem(iconTick, "Use Large Buttons and Fonts",
                                          LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if (libSys.UserPrefs.edit()) {
                        // Stores the opposite of the current density choice: 0 when running at
                        // high density, otherwise 1. It takes effect on reopening, as the
                        // notification says.
                        libSys.UserPrefs.putInt("large_buttons", (getPixelDensity() == PixelDensity.DENSITY_HIGH)?0:1);
                        // Display confirmation message.
                        ActiveWorkspace.setActiveDialog(panelNotification, ALIGN.Center);
                    };
                    return false;
                }
            });

            // User preference options.
            menuOptions.addItem("\bUSER PREFERENCES", LISTITEM_TYPE.Separator, (int)(0.75f * buttonHeight));

            iMenuItemOptionsPref = menuOptions.addItem("Save Current Settings as Default",
                                                            LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    saveSettings();
                    return false;
                }
            });

            menuOptions.addItem("Return to Factory Settings",
                                   LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuOptions.getLastItem().setActionHandler(new GActionHandler() {
                // The reset runs in this order: preferences, geometry, location and date, sun-path
                // size and centre, selection, then model fit, interface refresh and view reset.
                public boolean handleAction(ACTION action) {
                    // Erase preferences
                    clearPreferences();
                    // Reset the geometry, location and date/time.
                    ResetModelGeometry();
                    // Factory location is latitude −32°, longitude 116°, converted to radians as
                    // setLocation expects.
                    setLocation(radians(-32), radians(116));
                    setDateTime(80.0f, 12.0);
                    // Reset the sun-path and the selection
                    SunPath.setRadius(15000);
                    SunPath.setCenter(0, 0, 0);
                    SunPath.updatePosition();
                    SelectionManager.clearSelection();
                    // Refit the model and reset the view
                    Model.initialiseModelInView(true);
                    updateInterfaceItems();
                    Model.View.reset();
                    return true;
                }
            });


            // Set up Diagram type Menu...

            menuDiagram = (GMenu)new GMenu().setAsPopupMenu(buttonDiagram)
                                            .setHilightSelection(true)
                                            .setWidth(iGap * 41);

            // Item order is the diagram type index 0–3 used by the Q/A cycling and by
            // updateDiagramType.
            menuDiagram.addItem(iconTypeDome, "Sky Dome", LISTITEM_TYPE.Selectable, buttonHeight);
            menuDiagram.addItem(iconTypePolar, "Polar Diagram", LISTITEM_TYPE.Selectable, buttonHeight);
            menuDiagram.addItem(iconTypeChart, "Cartesian Chart", LISTITEM_TYPE.Selectable, buttonHeight);
            menuDiagram.addItem(iconTypeCylinder, "Cylinder", LISTITEM_TYPE.Selectable, buttonHeight);

            // Set the handler for the item
            menuDiagram.setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Acts only when the index differs from the current type, so re-selecting the
                    // active type does nothing.
                    if (menuDiagram.getSelectedItemIndex() != SunPath.getDiagramType()) {
                        updateDiagramType(menuDiagram.getSelectedItemIndex());
                        return true;
                    } else {
                        return false;
                    }
                }
            });


            // Set up Altitude Menu...

            menuAltitude = (GMenu)new GMenu().setAsPopupMenu(buttonAltitude)
                                             .setHilightSelection(true)
                                             .setWidth(iGap * 41);

            // Order gives the projection index 0–3. The tab list below adds the same four in the
            // same order.
            menuAltitude.addItem(iconAltSpherical, "Spherical", LISTITEM_TYPE.Selectable, buttonHeight);
            menuAltitude.addItem(iconAltLinear, "Equidistant", LISTITEM_TYPE.Selectable, buttonHeight);
            menuAltitude.addItem(iconAltStereo, "Stereographic", LISTITEM_TYPE.Selectable, buttonHeight);
            menuAltitude.addItem(iconAltWaldram, "Waldram", LISTITEM_TYPE.Selectable, buttonHeight);

            // Set the handler for the item
            menuAltitude.setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Ignores re-selection of the current projection.
                    if (menuAltitude.getSelectedItemIndex() != SunPath.getAltitudeProjection()) {
                        SunPath.setAltitudeProjection(menuAltitude.getSelectedItemIndex());
                        updateInterfaceItems();
                        return true;
                    } else {
                        return false;
                    }
                }
            });


            // Set up Date/Time menu...

            menuDateTime = (GMenu)new GMenu().setAsPopupMenu(buttonDateTime, LINK_STYLE.Outline)
                                             .setWidth(iGap * 45);

            menuDateTime.addItem("\bSIGNIFICANT DATES", LISTITEM_TYPE.Title, (int)(0.75f * buttonHeight));

            // The returned index anchors the caption offsets used when the menu opens. Items added
            // after it are addressed as iMenuItemDates plus 1–3.
            iMenuItemDates = menuDateTime.addItem("Summer Solstice{^1}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('1', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Day numbers for a non-leap year: 172 is 21 Jun (31+28+31+30+31+21) and 355
                    // is 21 Dec (334+21). The hemisphere swap makes "summer" mean the local
                    // summer.
                    targetDayOfYear = (SunPos.isSouthernHemisphere()) ? 355 : 172;
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_DATE;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Autumn/Fall Equinox{^2}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('2', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // 265 is 22 Sep (243+22) and 79 is 20 Mar (59+20). These match the captions
                    // written when the menu opens.
                    targetDayOfYear = (SunPos.isSouthernHemisphere()) ? 79 : 265;
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_DATE;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Winter Solstice{^3}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('3', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // The winter solstice is the mirror of the summer item: 21 Jun (172) in the
                    // south and 21 Dec (355) in the north.
                    targetDayOfYear = (SunPos.isSouthernHemisphere()) ? 172 : 355;
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_DATE;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Spring Solstice{^4}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('4', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // 20 Mar (79) in the north and 22 Sep (265) in the south, matching the "Spring
                    // Equinox" caption written when the menu opens.
                    targetDayOfYear = (SunPos.isSouthernHemisphere()) ? 265 : 79;
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_DATE;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            // Significant times.
            menuDateTime.addItem("\bSIGNIFICANT TIMES", LISTITEM_TYPE.Separator, (int)(0.75f * buttonHeight));

            // Anchor for the time caption offsets. Sunrise, Local Noon, Solar Noon and Sunset must
            // stay in this order.
            iMenuItemTimes = menuDateTime.addItem("Sunrise{^5}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('5', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Only the target and mode are set here, and the increment is reset to 0. The
                    // move towards the target happens elsewhere.
                    targetTimeOfDay = (float)SunPos.getSunriseTime();
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Local Noon (12:00){^6}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('6', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    targetTimeOfDay = 12;
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Solar Noon{^7}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('7', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    targetTimeOfDay = (float)SunPos.convertSolarTimeToLocalTime(12.0);
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Sunset{^8}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('8', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    targetTimeOfDay = (float)SunPos.getSunsetTime();
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });


            // Set up Animate menu...

            menuAnimate = (GMenu)new GMenu().setAsPopupMenu(buttonAnimate, LINK_STYLE.Outline)
                                            .setWidth(iGap * 40);

            menuAnimate.addItem(new GGlyph(iconTick), "Animate Time of Day", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuAnimate.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Channel 0 is time of day. The play controls are shown and focus moves to the
                    // speed slider, so the keyboard adjusts speed next.
                    SunPath.toggleAnimating(0);
                    buttonPlay.setGlyph(SunPath.isAnimating()?iconStop:iconPlay);
                    sliderAnimation.setVisible(true);
                    buttonPlay.setVisible(true);
                    buttonPlay.setCheckedWithoutNotifying(true);
                    setSystemFocus(sliderAnimation);
                    return true;
                }
            });

            menuAnimate.addItem(new GGlyph(iconTick), "Animate Day of the Year", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuAnimate.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    SunPath.toggleAnimating(1);
                    buttonPlay.setGlyph(SunPath.isAnimating()?iconStop:iconPlay);
                    sliderAnimation.setVisible(true);
                    buttonPlay.setVisible(true);
                    buttonPlay.setCheckedWithoutNotifying(true);
                    setSystemFocus(sliderAnimation);
                    return true;
                }
            });

            menuAnimate.addItem(new GGlyph(iconTick), "Animate Location Latitude", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuAnimate.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    SunPath.toggleAnimating(2);
                    buttonPlay.setGlyph(SunPath.isAnimating()?iconStop:iconPlay);
                    sliderAnimation.setVisible(true);
                    buttonPlay.setVisible(true);
                    buttonPlay.setCheckedWithoutNotifying(true);
                    setSystemFocus(sliderAnimation);
                    return true;
                }
            });

            menuAnimate.addItem(new GGlyph(iconTick), "Animate Location Longitude", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuAnimate.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    SunPath.toggleAnimating(3);
                    buttonPlay.setGlyph(SunPath.isAnimating()?iconStop:iconPlay);
                    sliderAnimation.setVisible(true);
                    buttonPlay.setVisible(true);
                    buttonPlay.setCheckedWithoutNotifying(true);
                    setSystemFocus(sliderAnimation);
                    return true;
                }
            });

            // Separator at index 4 keeps Clear Animations out of the channel index range 0–3.
            menuAnimate.addItem("", LISTITEM_TYPE.Separator, iGap);

            menuAnimate.addItem("Clear Animations", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuAnimate.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Cancels all channels and hides the play button and speed slider again.
                    SunPath.cancelAnimation();
                    buttonPlay.setGlyph(SunPath.isAnimating()?iconStop:iconPlay);
                    buttonPlay.setCheckedWithoutNotifying(false);
                    sliderAnimation.setVisible(false);
                    buttonPlay.setVisible(false);
                    return true;
                }
            });


            // Set up Help menu (set the width to max)...

            int panelWidth = (buttonViewSelector.getWidth() + iGap + buttonDisplay.getWidth() + iGap + buttonHelp.getWidth());

            // Matches the combined width of the View, Display and Help buttons with their two
            // gaps. The view and display panels reuse this width.
            menuHelp = (GMenu)new GMenu().setAsPopupMenu(buttonHelp, LINK_STYLE.Outline)
                                            .setAlignment(ALIGN.BottomRight)
                                            .setWidth(panelWidth);

            menuHelp.addItem("Interface Overview{^O}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(key('O', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Display the on-screen help information
                    ActiveWorkspace.showHelpInformation(true);
                    return true;
                }
            });

            menuHelp.addItem("", LISTITEM_TYPE.Separator, iGap);

            menuHelp.addItem("What Does This App Do?", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem()
                            .setTargetVector2D(SunPath.getCanvasPosition())
                            .setCaption("This sensor shows the extent\nof overshadowing at any particular\npoint within the site.")
                            .setAlignment(ALIGN.Center, ALIGN.BottomCenter, 0, -12 * iGap)
                            .setTargetOvershoot(-3 * iGap));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem()
                            .setTargetVector2D(SunPath.getCanvasPosition())
                            .setCaption("You can interactively drag it\naround to see the overshadowing\nupdate in real time.")
                            .setAlignment(ALIGN.Center, ALIGN.TopCenter, 6 * iGap, 12 * iGap)
                            .setTargetOvershoot(-3 * iGap))
                            .setEventListener(new GHelpEventListener() {
                                public boolean handleHide(GBaseHelpItem item, int index) {
                                    // After the help item is hidden, the object "FACE:001" is
                                    // selected so the next item can point at it.
                                    SelectionManager.selectObject("FACE:001", 6);
                                    return true;
                                }
                    }));

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem()
                            .setTargetVector2D(SelectionManager.getCanvasPosition())
                            .setCaption("You can also adjust any of the\nsurrounding obstructions to see their individual\nshading effects, again in real time.")
                            .setAlignment(ALIGN.Center, ALIGN.CenterLeft, 15 * iGap, -6 * iGap)
                            .setTargetOvershoot(-2 * iGap));

                    // Items are added on each menu choice and then the sequence is started.
                    ActiveWorkspace.getHelpSequence().start();
                    return true;
                }
            });

            menuHelp.addItem("How-To: Change the Date/Time", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem()
                            .setTargetWidget(tablistInteractive, 4)
                            .setCaption("First select either\nthe 'Clock' or 'Calendar'\nicons in this tab bar.")
                            .setAlignment(ALIGN.CenterLeft, ALIGN.CenterRight, -20 * iGap, 10 * iGap));

                    // The help item targets whichever widget sliderInteractive points to when the
                    // menu item is chosen, so it follows the touch slider or spinner setting.
                    ActiveWorkspace.getHelpSequence().add(new GHelpItem(sliderInteractive,
                            ALIGN.Center,
                            "Then drag this slider up or down to\nadjust the date or time, or optionally\nuse your scroll wheel or arrow keys\nwhen it has the input focus.",
                            ALIGN.CenterRight, -25 * iGap, 10 * iGap)
                            .setEventListener(new GHelpEventListener() {
                                public boolean handleShow(GBaseHelpItem item, int index) {
                                    tablistInteractive.setSelectedItemIndex(4, false);
                                    updateSliderInteractive();
                                    // The target follows the thumb at the current value, so times
                                    // before 10:00 use a different caption offset.
                                    if (timeOfDay < 10) item.setCaptionDistance(-25 * iGap, -10 * iGap);
                                    GPoint pos = sliderInteractive.getPositionAtCurrentValue();
                                    item.setTargetPoint(pos.x, pos.y);
                                    return true;
                                }
                    }));

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem(sliderInteractive,
                            ALIGN.Center,
                            "You can start dragging from\nanywhere in the slider as the\nvalue will move relatively.",
                            ALIGN.CenterRight, -20 * iGap, -20 * iGap)
                                .setTargetAlignmentOffset(0, 20 * iGap));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(sliderInteractive,
                            ALIGN.TopCenter,
                            "If you press and hold above or\nbelow the current value, it will smoothly\nscroll to the selected value.",
                            ALIGN.CenterRight, -20 * iGap, 40 * iGap)
                                .setTargetAlignmentOffset(0, 20 * iGap))
                                    .setEventListener(new GHelpEventListener() {
                                        public boolean handleShow(GBaseHelpItem item, int index) {
                                            // Times after 16:00 move the target to the slider's
                                            // bottom and use a matching caption offset.
                                            if (timeOfDay > 16)  {
                                                item.setTargetAlignment(ALIGN.BottomCenter, 0, -20 * iGap);
                                                item.setCaptionDistance(-20 * iGap, -40 * iGap);
                                            }
                                            return true;
                                        }
                    }));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(sliderInteractive,
                            ALIGN.BottomCenter,
                            "Or, you can double click/tap\nanywhere within the slider to\ndisplay a numeric input.",
                            ALIGN.CenterRight, -20 * iGap, -15 * iGap)
                                .setTargetAlignmentOffset(0, -10 * iGap))
                                    .setEventListener(new GHelpEventListener() {
                                        public boolean handleShow(GBaseHelpItem item, int index) {
                                            // Show calculator over slider.
                                            displaySimpleCalculator(sliderInteractive);
                                            // Set target for help item to calculator.
                                            GSimpleCalculator calc = getActiveSimpleCalculator();
                                            // Repositions only when a calculator actually opened.
                                            // Otherwise the item keeps its slider alignment.
                                            if ((calc != null) && (item instanceof GHelpItem)) {
                                                 ((GHelpItem)item).setAlignment(ALIGN.CenterLeft, ALIGN.CenterRight, -6 * iGap, 0)
                                                                  .setTargetWidget(calc);
                                            };
                                            return true;
                                        }
                                        public boolean handleDraw(GBaseHelpItem item, int index) {
                                            // Draw slider directly rather than activate.
                                            sliderInteractive.draw();
                                            return true;
                                        }
                                        public boolean handleHide(GBaseHelpItem item, int index) {
                                            // Hide calculator.
                                            GSimpleCalculator calc = getActiveSimpleCalculator();
                                            if (calc != null) calc.hide();
                                            return true;
                                        }
                    }));

                    ActiveWorkspace.getHelpSequence().start();
                    return true;
                }
            });

            menuHelp.addItem("How-To: Change the Site Location", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(labelsInfo[0])
                            .setCaption("GEOGRAPHIC LOCATION\n\nThe geographic location of your site is defined by a\nlatitude angle relative to the equator, a longitude angle\nrelative to the prime meridian and a local time zone\nas an houly offset from Greenwich Mean Time (GMT).\n\nIt is a key component in the calculation of Sun position so\nthere are two ways you can set/change it within this app.")
                            .setAlignment(ALIGN.CenterRight, ALIGN.TopLeft, 10 * iGap, 0))
                                .setEventListener(new GHelpEventListener() {
                                    boolean panelVisible = false;
                                    public boolean handleShow(GBaseHelpItem item, int index) {
                                        // Show panel if not shown.
                                        panelVisible = panelInformation.isVisible();
                                        // Remembers whether the panel was already open, so
                                        // handleHide hides it only if this item opened it.
                                        if (!panelVisible) panelInformation.show();
                                        // Position below the panel text.
                                        item.setTargetPoint(panelInformation.Extents.Right - (3 * iGap), labelsInfo[0].Extents.Bottom);
                                        return true;
                                    }
                                    public boolean handleDraw(GBaseHelpItem item, int index) {
                                        // Draw panel-text directly rather than activate.
                                        labelsInfo[1].draw();
                                        labelsInfo[2].draw();
                                        return true;
                                    }
                                    public boolean handleHide(GBaseHelpItem item, int index) {
                                        // Hide panel if hidden.
                                        if (!panelVisible) panelInformation.hide();
                                        return true;
                                    }
                    }));

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem()
                            .setTargetWidget(tablistInteractive, 6)
                            .setCaption("OPTION ONE:\nYou can select either the\n'Latitude' or 'Longitude'\nicons in this tab bar.")
                            .setAlignment(ALIGN.CenterLeft, ALIGN.CenterRight, -20 * iGap, 10 * iGap));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(sliderInteractive)
                            .setCaption("Then drag this slider up or down to\nadjust the location, or optionally use\nyour scroll wheel or arrow keys\nwhen it has the input focus.")
                            .setAlignment(ALIGN.Center, ALIGN.CenterRight, -25 * iGap, 10 * iGap))
                                    .setEventListener(new GHelpEventListener() {
                                        public boolean handleShow(GBaseHelpItem item, int index) {
                                            tablistInteractive.setSelectedItemIndex(6, false);
                                            updateSliderInteractive();
                                            // The same idea applies for latitude: below −45° the
                                            // caption offset changes with the thumb position.
                                            if (SunPos.getLatitudeInDegrees() < -45) item.setCaptionDistance(-25 * iGap, -10 * iGap);
                                            GPoint pos = sliderInteractive.getPositionAtCurrentValue();
                                            item.setTargetPoint(pos.x, pos.y);
                                            return true;
                                        }
                    }));

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem(buttonMap)
                                .setCaption("OPTION TWO:\nYou can use the Location Map.")
                                .setAlignment(ALIGN.TopRight, ALIGN.BottomCenter, 20 * iGap, -10 * iGap));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(imageWorldMap)
                            .setCaption("To set the location, simply press\nand drag anywhere in this map.")
                            .setAlignment(ALIGN.TopCenter, ALIGN.BottomCenter, 0, -16 * iGap))
                                .setEventListener(new GHelpEventListener() {
                                    public boolean handleShow(GBaseHelpItem item, int index) {
                                        // Open the location map panel.
                                        panelWorldMap.show();
                                        return true;
                                    }
                    }));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(editLng)
                            .setCaption("Or use any of these\nnumeric inputs.")
                            .setAlignment(ALIGN.TopCenter, ALIGN.BottomCenter, 0, -6 * iGap))
                                .setEventListener(new GHelpEventListener() {
                                    public boolean handleDraw(GBaseHelpItem item, int index) {
                                        // Draw main textboxes if visible.
                                        editLat.draw();
                                        if (editTZ.isVisible()) editTZ.draw();
                                        return true;
                                    }
                                    // Closes the map panel and any popup that the earlier help
                                    // items opened.
                                    public boolean handleHide(GBaseHelpItem item, int index) {
                                        // Hide panel if shown.
                                        ActiveWorkspace.closeAllActivePopups();
                                        panelWorldMap.hide();
                                        return true;
                                    }
                    }));

                    ActiveWorkspace.getHelpSequence().start();
                    return true;
                }
            });

            menuHelp.addItem("How-To: Increase Location Accuracy", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem()
                            .setCaption("LOCATION ACCURACY\n\nBy default, latitude and longitude angles are only dragged\nto an accuracy of a single decimal place, which is usually sufficient\nfor most design applications.")
                            .setAlignment(ALIGN.Center, ALIGN.Center, 0, 0)
                            .setTargetPoint(width / 2, height / 3));

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem(buttonMap)
                                .setCaption("However, you can change\nthis using the Location Map.")
                                .setAlignment(ALIGN.TopRight, ALIGN.BottomCenter, 20 * iGap, -10 * iGap));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(buttonMapFactor)
                            .setCaption("In the map, click this button to display\nthe Location precision menu.")
                            .setAlignment(ALIGN.TopRight, ALIGN.CenterLeft, 20 * iGap, -15 * iGap))
                                .setEventListener(new GHelpEventListener() {
                                    public boolean handleShow(GBaseHelpItem item, int index) {
                                        // Open the location map panel.
                                        panelWorldMap.show();
                                        return true;
                                    }
                    }));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem(menuMapFactor)
                            .setCaption("Then select the precision\nyou want.")
                            .setAlignment(ALIGN.CenterRight, ALIGN.CenterLeft, 20 * iGap, -10 * iGap))
                                .setEventListener(new GHelpEventListener() {
                                    public boolean handleShow(GBaseHelpItem item, int index) {
                                        // Open the location map panel.
                                        panelWorldMap.show();
                                        // The precision menu is a popup of buttonMapFactor, so the
                                        // map panel must be shown before invoking it.
                                        buttonMapFactor.invokePopup();
                                        return true;
                                    }
                                    public boolean handleHide(GBaseHelpItem item, int index) {
                                        // Cancel active popup.
                                        ActiveWorkspace.cancelActivePopup();
                                        return true;
                                    }
                    }));

                    ActiveWorkspace.getHelpSequence().add((GBaseHelpItem)new GHelpItem(imageWorldMap)
                            .setCaption("The precision also affects dragging\nin this map, allowing you to locate your\nsite with much greater accuracy.")
                            .setAlignment(ALIGN.TopCenter, ALIGN.BottomCenter, 0, -16 * iGap));

                    ActiveWorkspace.getHelpSequence().add(((GHelpItem)new GHelpItem()
                            .setCaption("NOTE: Even at very high precisions, you can\nstill move the location absolutely by selecting\nthe indicator or axis lines directly.")
                            .setAlignment(ALIGN.Center, ALIGN.CenterLeft, 12 * iGap, -8 * iGap))
                                .setEventListener(new GHelpEventListener() {
                                    // The target is the location indicator's current canvas point,
                                    // read when the item appears.
                                    public boolean handleShow(GBaseHelpItem item, int index) {
                                        // Align help item to indicator in the map.
                                        GPoint pos = imageWorldMap.getLocationCanvasPos();
                                        item.setTargetPoint(pos.x, pos.y);
                                        return true;
                                    }
                                    public boolean handleHide(GBaseHelpItem item, int index) {
                                        // Hide panel if shown.
                                        ActiveWorkspace.closeAllActivePopups();
                                        panelWorldMap.hide();
                                        return true;
                                    }
                    }));

                    ActiveWorkspace.getHelpSequence().start();
                    return true;
                }
            });

            // Set non-help entries.
            menuHelp.addItem("", LISTITEM_TYPE.Separator, iGap);

            menuHelp.addItem("About this Applet...{^A}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(key('A', 17), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Show about box.
                    ActiveWorkspace.setActiveDialog(panelAbout, ALIGN.Center);
                    return true;
                }
            });


            // *******************
            // World Map Button...
            // *******************

            buttonMap = ((GButton)new GButton("Location Map")
                .addTo(ActiveWorkspace, ALIGN.BottomLeft)
                    .setSize(iGap * 20, buttonHeight)
                        .setCaptionAlignment(3, 3)
                        .setDescription("Displays a world map for setting location.\nShortcut: F8 or L")
                        .setHelpInfo(((GHelpInfo)new GHelpInfo()
                                .setTargetAlignment(ALIGN.TopCenter, 0, 0)
                                .setTrackerAlignment(ALIGN.BottomCenter, 0, -iGap))
                                .setCaptionDistance(0, -32 * iGap)))
                        .setActionHandler('L', 119, new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            // The map is opened, keyboard focus moves to the map image, and then
                            // the editors and location label are refreshed.
                            buttonMap.invokePopupPanel(panelWorldMap);
                            setSystemFocus(imageWorldMap);
                            updateInterfaceItems();
                            setLocationLabel();
                            return true;
                        }
            });


            // ****************************
            // Select Sun-path Diagram Type
            // ****************************

            tablistDiagram = (GTabList)((GTabList)((GTabList)((GTabList)new GTabList()

              .addTo(ActiveWorkspace, ALIGN.BottomLeft)

              .setSize(((buttonHeight + iGap + iGap) * 4), buttonHeight)

              .setDescription("Sun-path diagram type.")

              .setHelpInfo(((GHelpInfo)new GHelpInfo()
                                        .setTargetAlignment(ALIGN.TopCenter, 0, 0)
                                        .setTrackerAlignment(ALIGN.BottomCenter, 10 * iGap, -iGap)
                                        .setCaption("Choose the type of sun-path diagram to show.\nShortcut: A/Q"))
                                                    .setCaptionDistance(0, -22 * iGap))

              .setInternalSpacing(iGap))

                   .setAllowMultipleSelect(false))

                        .setHilightSelection(true))

                                 .setArrowSize(2 * iGap)

                                           .setArrowAlign(37 + 64)

                                                    .setVertical(false)

                                                              .setActionHandler(new GActionHandler() {

                public boolean handleAction(ACTION action) {

                   // The diagram tab list and menuDiagram share indices 0–3 and both go through
                   // updateDiagramType.
                   updateDiagramType(tablistDiagram.getSelectedItemIndex());

                   return true;
              }
            });


            // Add the diagram type items to the tab list.

            tablistDiagram.addItem(iconTypeDome, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Sky Dome.");
            tablistDiagram.addItem(iconTypePolar, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Polar Diagram.");
            tablistDiagram.addItem(iconTypeChart, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Cartesian Chart.");
            tablistDiagram.addItem(iconTypeCylinder, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Cylindrical.");

            // Starts on the first type, Sky Dome, without firing the handler.
            tablistDiagram.setSelectedItemIndex(0, false);


            // Select altitude projection type...

            tablistAltitude = (GTabList)((GTabList)((GTabList)new GTabList()

              .addTo(ActiveWorkspace, ALIGN.BottomLeft)

              .setSize(((buttonHeight + iGap + iGap) * 4), buttonHeight)

              .setDescription("Solar altitude projection.")

              .setHelpInfo("Choose how the solar altitude is\nprojected onto the diagram.\nShortcut: S/W", ALIGN.TopCenter, ALIGN.BottomCenter, -5 * iGap, -8 * iGap)

              .setAlignContent(ALIGN.Center))

              .setInternalSpacing(iGap))

                   .setArrowSize(2 * iGap)

                     .setArrowAlign(37 + 64)

                        .setVertical(false)

                            .setActionHandler(new GActionHandler() {

                public boolean handleAction(ACTION action) {

                    SunPath.setAltitudeProjection(tablistAltitude.getSelectedItemIndex());

                    updateInterfaceItems();

                    return true;
                }
            });

            tablistAltitude.addItem(iconAltSpherical, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Spherical.");
            tablistAltitude.addItem(iconAltLinear, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Equidistant.");
            tablistAltitude.addItem(iconAltStereo, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Stereographic.");
            tablistAltitude.addItem(iconAltWaldram, "", LISTITEM_TYPE.Selectable, buttonHeight+iGap, "Waldram.");

            // Index 2 is Stereographic, set without notifying so no projection change runs during
            // construction.
            tablistAltitude.setSelectedItemIndex(2, false);


            // ****************************
            // Edit Path Settings
            // ****************************

            // Create button.

            buttonLineStyle = ((GButton)new GButton("Line Style")
                    .addTo(ActiveWorkspace, ALIGN.BottomRight)
                    .setSize(18 * iGap, buttonHeight)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setDescription("Set the sun-path line style.\nShortcut: F9 or P")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.TopCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.BottomRight, 11 * iGap, -iGap))
                            .setCaptionDistance(0, -6 * iGap)))
                    .setActionHandler('P', 120, new GActionHandler() {
                                    public boolean handleAction(ACTION action) {
                                        // Close any open popup.
                                        ActiveWorkspace.cancelActivePopup();
                                        // Update controls.
                                        switch (SunPath.getPathStyle()) {
                                            // Style codes 0 solid, 1 dashed and 2 dots match the
                                            // radio handlers below. Any other code falls back to
                                            // showing Solid.
                                            case 1: { radioDashedLine.setCheckedWithoutNotifying(true); break; }
                                            case 2: { radioDotted.setCheckedWithoutNotifying(true); break; }
                                            default: { radioSolidLine.setCheckedWithoutNotifying(true); }
                                        };
                                        toggleSunPathDifferent.setCheckedWithoutNotifying(SunPath.getShowCurrentSunPathDifferent());
                                        // Converts stored hours back to minutes for the slider, as
                                        // the inverse of the Minutes per Dot handler.
                                        sliderMinutesPerDot.setValueWithoutNotifying(SunPath.getHoursPerDot() * 60);
                                        sliderDaysPerDot.setValueWithoutNotifying(SunPath.getDaysPerDot());
                                        sliderDotSize.setValueWithoutNotifying(SunPath.getDotSize());
                                        // Invoke popup.
                                        buttonLineStyle.invokePopup();
                                        return true;
                                    }
            });


            // ***************************
            // Diagram Component Settings
            // ***************************

            // Create button.
            buttonComponents = ((GButton)new GButton("Components")
                .addTo(ActiveWorkspace, ALIGN.BottomRight)
                    .setCaptionAlignment(3, 3, 0, 0)
                        .setSize(iGap * 20, buttonHeight)
                            .setDescription("Choose diagram components to display.\nShortcut: F10 or C")
                            .setHelpInfo(ALIGN.TopCenter, ALIGN.BottomRight, 4 * iGap, -18 * iGap))
                            .setActionHandler('C', 121, new GActionHandler() {
                                    // List index 0 is the title row, so component flags live at
                                    // indices 1–6. Each index must match the getItemChecked index
                                    // used in that item's own handler.
                                    public boolean handleAction(ACTION action) {
                                        // Update menu item states.
                                        listComponents.setItemCheckedWithoutNotifying(1, SunPath.getShowCurrentSunPos());
                                        listComponents.setItemCheckedWithoutNotifying(2, SunPath.getShowCurrentSunPath());
                                        listComponents.setItemCheckedWithoutNotifying(3, SunPath.getShowAnalemmaLines());
                                        listComponents.setItemCheckedWithoutNotifying(4, SunPath.getShowMonthlyLines());
                                        listComponents.setItemCheckedWithoutNotifying(5, SunPath.getShowChartBorder());
                                        listComponents.setItemCheckedWithoutNotifying(6, SunPath.getShowChartLines());
                                        // Invoke popup.
                                        ActiveWorkspace.cancelActivePopup();
                                        buttonComponents.invokePopup();
                                        return true;
                                    }
            });


            // ***************************
            // Interactive Slider/Spinner
            // ***************************

            int tabButtonSize = (int)(1.4f * buttonHeight);

            tablistInteractive = (GTabList)((GTabList)((GTabList)((GTabList)((GTabList)new GTabList()

              .addTo(ActiveWorkspace, ALIGN.CenterRight)

              .setSize(tabButtonSize, 150)

              .setFitToContents(true)

              .setDescription("Select modifier.")

              .setHelpInfo("Select model or view\nparameters to change\nusing interactive slider.", ALIGN.CenterLeft, ALIGN.CenterRight, -20 * iGap, -4 * iGap))

              .setAlignContent(ALIGN.Center))

              .setAllowMultipleSelect(false))

              .setInternalSpacing(0))

                .setArrowSize((int)ceil(1.5f * iGap))

                  .setArrowAlign(37)

                    .setVertical(true);

            // Add icons for each switched item. Tools.
            tablistInteractive.addItem(glyphUp, "", LISTITEM_TYPE.Selectable, tabButtonSize, "Hide slider and\ntoggle tabs.");
            // Item positions are the indices the slider handlers switch on. Inserting an item
            // shifts every case and the help sequences that select indices 4 and 6.
            tablistInteractive.addItem(new GGlyph(loadAppropriateImageSize("icon_move_", ".png")), "", LISTITEM_TYPE.Selectable, tabButtonSize, "Move selection.");
            tablistInteractive.addItem(new GGlyph(loadAppropriateImageSize("icon_radius_", ".png")), "", LISTITEM_TYPE.Selectable, tabButtonSize, "Shading mask radius.");

            // Time-date settings.
            tablistInteractive.addItem("", LISTITEM_TYPE.Separator, iGap);
            // Index 4 follows the separator at 3. The help sequence selects it to show the time
            // slider.
            tablistInteractive.addItem(new GGlyph(loadAppropriateImageSize("icon_clock_", ".png")), "", LISTITEM_TYPE.Selectable, tabButtonSize, "Time of the day.");
            tablistInteractive.addItem(new GGlyph(loadAppropriateImageSize("icon_calendar_", ".png")), "", LISTITEM_TYPE.Selectable, tabButtonSize, "Day of the year.");
            // Index 6 is latitude, selected by the location help sequence.
            tablistInteractive.addItem(new GGlyph(loadAppropriateImageSize("icon_latitude_", ".png")), "", LISTITEM_TYPE.Selectable, tabButtonSize, "Location latitude.");
            tablistInteractive.addItem(new GGlyph(loadAppropriateImageSize("icon_longitude_", ".png")), "", LISTITEM_TYPE.Selectable, tabButtonSize, "Location longitude.");

            // Set default item state.
            tablistInteractive.setItemCheckedWithoutNotifying(0, true);
            // Resizes after the items are added, since the list fits its height to its contents.
            tablistInteractive.checkToResize();

            tablistInteractive.setActionHandler(new GActionHandler() {
               public boolean handleAction(ACTION action) {
                    updateSliderInteractive();
                    return true;
               }
            });

            // Create and position the slider.
            touchSliderInteractive = new ajmTouchSlider();

            ((GTouchSlider)((GTouchSlider)((GTouchSlider)((GTouchSlider)touchSliderInteractive
                .addTo(ActiveWorkspace, width - (tabButtonSize + (2 * iGap)) - ((int)(2.5f * buttonHeight)), 2 * buttonHeight, width - (tabButtonSize + (2 * iGap)), iPanelHeight - (2 * buttonHeight))
                .setValueRange(25, 0, 100)
                .setValueIncrements(1, 10, true)
                .setCaptionAlignment(37, 101)
                .setShowIncrementButtons(false))
                .setShowCaption(true))
                .setShowHint(false))
                .setTickSize(iGap))
                .hide();

            // Assign action handler for slider.
            touchSliderInteractive.setActionHandler(new GActionHandler() {
                   // The case numbers are tablistInteractive indices: 1 move, 2 radius, 4 time, 5
                   // day, 6 latitude, 7 longitude. Index 3 is the separator. Cases 9–12 drive the
                   // camera.
                   public boolean handleAction(ACTION action) {
                       // Perform appropriate action.
                       switch (tablistInteractive.getSelectedItemIndex()) {
                           case 1: {
                               if (SelectionManager.hasSelection()) {
                                   // Moving does nothing when nothing is selected.
                                   SelectionManager.moveSelection(touchSliderInteractive.getValue());
                               } break; }
                           case 2: {
                               // Change radius and update position.
                               SunPath.setRadius(touchSliderInteractive.getValue());
                               SunPath.updatePosition();
                               break;
                           }
                           case 4: {
                               // Change time of day.
                               SunPos.setDayOfTheYear((int)dayOfYear, touchSliderInteractive.getValue());
                               // Time is applied together with the current day, then read back as
                               // local time, so timeOfDay holds SunPos's value.
                               timeOfDay = (float)SunPos.getLocalTime();
                               // Update sun position.
                               setSunPositionAndSkyConditions();
                               break;
                           }
                           case 5: {
                               // Change day of the year.
                               SunPos.setDayOfTheYear((int)touchSliderInteractive.getValue());
                               // Read back from SunPos so dayOfYear holds whatever day SunPos
                               // stored.
                               dayOfYear = SunPos.getDayOfTheYear();
                               // Update sun position.
                               setSunPositionAndSkyConditions();
                               break;
                           }
                           case 6: {
                               // Change the location latitude.
                               setLocation(radians(touchSliderInteractive.getValue()), SunPos.getLongitude());
                               break;
                           }
                           case 7: {
                               // Change the location longitude.
                               setLocation(SunPos.getLatitude(), radians(touchSliderInteractive.getValue()));
                               break;
                           }
                           case 9: {
                               // Change the view azimuth.
                               float value = radians(touchSliderInteractive.getValue());
                               // The slider works in degrees. The angle is converted and wrapped
                               // to ±π before reaching the camera.
                               value = libVars.wrapAngleAtPI(value);
                               Model.View.setCameraAzimuth(value);
                               break;
                           }
                           case 10: {
                               // Change the view altitude.
                               float value = radians(touchSliderInteractive.getValue());
                               value = libVars.wrapAngleAtPI(value);
                               Model.View.setCameraAltitude(value);
                               break;
                           }
                           case 11: {
                               // Change the camera zoom.
                               float value = touchSliderInteractive.getValue();
                               // Maps a signed slider value to a positive zoom factor with no jump
                               // at zero. Negative values give 1/|v−1|, so −1 gives 0.5 and −3
                               // gives 0.25. Other values give 1+v, so 0 gives 1 and 3 gives 4.
                               if (value < 0) {
                                   // Reciprocal relationship.
                                   Model.View.setCameraZoomFactor(1 / abs(value - 1));
                               }
                               else {
                                   // Simple scale.
                                   Model.View.setCameraZoomFactor(1 + value);
                                   };
                               break;
                           }
                           case 12: {
                               // Change the camera angle.
                               float value = radians(touchSliderInteractive.getValue());
                               // The difference between the current and requested angle is passed
                               // to incrementCameraAngle, not the absolute angle. The view angle
                               // slider does the same.
                               value = Model.View.getCameraAngle() - value;
                               Model.View.incrementCameraAngle(value);
                               break;
                           }
                       };
                       return true;
                   }
            });

            // Create and position the spinner.
            spinnerInteractive = new ajmSpinner();

            ((GSpinner)((GSpinner)((GSpinner)((GSpinner)spinnerInteractive
                .addTo(ActiveWorkspace, width - (buttonHeight + 20) - ((int)(2.5f * buttonHeight)), 2 * buttonHeight, width - (buttonHeight + 20), iPanelHeight - (2 * buttonHeight))
                .setFormat("", "%.1f", 0.1f)
                .setValueRange(0, 0, 0)
                .setValueIncrements(1, 10, true)
                .setShowIncrementButtons(true))
                .setAlignment(ALIGN.None))
                .setVertical(true))
                .setTickSize(iGap))
                .hide();

            // Only the time (4) and day (5) tabs override the spinner's increments. For other
            // tabs, false lets the spinner apply its own step.
            spinnerInteractive.setIncrementEventListener(new GWidgetEventListener() {
                   public boolean handleEvent(EVENT event) {
                       // Process additional increments.
                       if (tablistInteractive.getSelectedItemIndex() == 4) {
                           // Time-of-day---------------
                           float inc = 0;
                           // Determine overriding increment from pressed button.
                           switch (spinnerInteractive.getIncrementButton()) {
                               // The time-of-day spinner overrides the library increments. Large
                               // buttons step one hour. Small buttons step 5/60 ≈ 0.0833 h, or
                               // 1/60 ≈ 0.0167 h with Ctrl held (key code 17). The new value is
                               // then passed to snapTo with |inc| as the step, so it lands on the
                               // grid of the button pressed.
                               case PlusLarge: { inc = 1; break; }
                               case PlusSmall: {
                                 // Ctrl gives one-minute steps, otherwise five minutes.
                                 inc = ActiveEvent.isModifierKeyPressed(17) ? (1f / 60f) : (5f / 60f);
                                   break;
                               }
                               case MinusSmall: {
                                   // Ctrl gives one-minute steps, otherwise five minutes.
                                 inc = ActiveEvent.isModifierKeyPressed(17) ? (-1f / 60f) : (-5f / 60f);
                                   break;
                               }
                               case MinusLarge: { inc = -1; break; }
                               default: { return false; }
                           }
                           // Update the value.
                           spinnerInteractive.updateValue(snapTo(spinnerInteractive.getValue() + inc, abs(inc)));
                       } else
                       if (tablistInteractive.getSelectedItemIndex() == 5) {
                           // Day-of-the-year----------------
                           int value = (int)spinnerInteractive.getValue();
                           // Determine overriding increment from pressed button.
                           switch (spinnerInteractive.getIncrementButton()) {
                               // incrementMonth jumps by whole months rather than days. The result
                               // is still passed through the 1–365 wrap below.
                               case PlusLarge: { value = libSolar.GenericYear.incrementMonth(value, true); break; }
                               case PlusSmall: { value++; break; }
                               case MinusSmall: { value--; break; }
                               case MinusLarge: { value = libSolar.GenericYear.incrementMonth(value, false); break; }
                               default: { return false; }
                           }
                           // Keep value within 1-365.
                           if (value < 1) value += 365;
                           // Together with the check above, this wraps the day number into 1–365.
                           // Going below 1 adds 365, so 0 becomes 365. Going above 365 subtracts
                           // 365, so 366 becomes 1. A month step taken from 360 can overshoot by
                           // more than one day, and only a single wrap is applied.
                           if (value > 365) value -= 365;
                           spinnerInteractive.updateValue(value);
                       } else {
                           // Unhandled.
                       return false;
                       };
                       return true;
                   }
            });

            // Assign action handler for spinner.
            spinnerInteractive.setActionHandler(new GActionHandler() {
               public boolean handleAction(ACTION action) {
                   switch (tablistInteractive.getSelectedItemIndex()) {
                       // Uses the same tab indices as the touch slider handler. The two switches
                       // must change together.
                       case 1: {
                           // Check for selection.
                           if (SelectionManager.hasSelection()) {
                               SelectionManager.moveSelection(spinnerInteractive.getValue());
                           }; break; }
                       case 2: {
                           // Change radius and update position.
                           SunPath.setRadius(spinnerInteractive.getValue());
                           SunPath.updatePosition();
                           break;
                       }
                       case 4: {
                           // Change time of day.
                           SunPos.setDayOfTheYear((int)dayOfYear, spinnerInteractive.getValue());
                           timeOfDay = (float)SunPos.getLocalTime();
                           // Update sun position.
                           setSunPositionAndSkyConditions();
                           break;
                       }
                       case 5: {
                           // Change day of the year.
                           SunPos.setDayOfTheYear((int)spinnerInteractive.getValue());
                           dayOfYear = SunPos.getDayOfTheYear();
                           // Update sun position.
                           setSunPositionAndSkyConditions();
                           break;
                       }
                       case 6: {
                           // Change the location latitude.
                           setLocation(radians(spinnerInteractive.getValue()), SunPos.getLongitude());
                           break;
                       }
                       case 7: {
                           // Change the location longitude.
                           setLocation(SunPos.getLatitude(), radians(spinnerInteractive.getValue()));
                           break;
                       }
                       case 9: {
                           // Change the view azimuth.
                           float value = radians(spinnerInteractive.getValue());
                           value = libVars.wrapAngleAtPI(value);
                           Model.View.setCameraAzimuth(value);
                           break;
                       }
                       case 10: {
                           // Change the view altitude.
                           float value = radians(spinnerInteractive.getValue());
                           value = libVars.wrapAngleAtPI(value);
                           Model.View.setCameraAltitude(value);
                           break;
                       }
                       case 11: {
                           // Change the camera zoom.
                           Model.View.setCameraZoomFactor(spinnerInteractive.getValue());
                           break;
                       }
                       case 12: {
                           // Change the camera angle.
                           float value = radians(spinnerInteractive.getValue());
                           value = Model.View.getCameraAngle() - value;
                           Model.View.incrementCameraAngle(value);
                           break;
                           }
                       }
                   // Always reports the action as handled, including for tabs without a case.
                   return true;
               }
            });

            // Set default interactive type.
            sliderInteractive = touchSliderInteractive;


            // ****************
            // Shading Panel...
            // ****************

            int labelHeight = (int)(buttonHeight * 0.3f);

            panelInformation = new GInfoPanel("\bSHADING DATA")
                .addTo(ActiveWorkspace, iGap, iGap + buttonOptions.getHeight() + iGap, iGap + (40 * iGap) + iGap, iGap + buttonOptions.getHeight() + 50 + (3 * iGap))
                .setLayoutStrategy(LAYOUT.Column, -99, false)
                .setPadding(2 * iGap)
                .setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Sun position and sky are recalculated only while the panel is visible. The
                    // text is updated either way.
                    if (panelInformation.isVisible()) setSunPositionAndSkyConditions();
                    // Update text.
                    updateInterfaceItems();
                    // Continue processing.
                    return true;
                }
            })
            ;

            // Twelve labels in four groups of three. The first of each group has a taller top
            // margin. The array at labelsInfo holds exactly twelve.
            labelsInfo[0] = new GLabel().addTo(panelInformation, ALIGN.None).setMarginTop(iGap + (iGap / 2)).setHeight(labelHeight);
            labelsInfo[1] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);
            labelsInfo[2] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);

            labelsInfo[3] = new GLabel().addTo(panelInformation, ALIGN.None).setMarginTop(iGap + (iGap / 2)).setHeight(labelHeight);
            labelsInfo[4] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);
            labelsInfo[5] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);

            labelsInfo[6] = new GLabel().addTo(panelInformation, ALIGN.None).setMarginTop(iGap + (iGap / 2)).setHeight(labelHeight);
            labelsInfo[7] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);
            labelsInfo[8] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);

            labelsInfo[9] = new GLabel().addTo(panelInformation, ALIGN.None).setMarginTop(iGap + (iGap / 2)).setHeight(labelHeight);
            labelsInfo[10] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);
            labelsInfo[11] = new GLabel().addTo(panelInformation, ALIGN.None).setHeight(labelHeight);


            // *******************
            // 2D Location World Map Button
            // *******************

            imgWorldSmall = new GGlyph(loadImage("map_360x180.png"), 0, 0);

            // Canvases wider than 2000 load the large map. If the display is also taller than
            // 1399, both map images are doubled.
            if (width > 2000) {
                imgWorldLarge = new GGlyph(loadImage("map_720x360.png"), 0, 0);
                if (getDisplayHeight() > 1399) {
                    imgWorldLarge.resize(2.0f);
                    imgWorldSmall.resize(2.0f);
                };
            } else

            if (width > 1000) {
                imgWorldLarge = new GGlyph(loadImage("map_720x360.png"), 0, 0);
            };

            // Construct map image.
            imageWorldMap = new ajmMapImage(imgWorldLarge != null ? imgWorldLarge : imgWorldSmall);


            // The panel height is derived from the image: the edit row, the image, and four gaps
            // above the Location Map button. Its width is the image width plus three gaps.
            panelWorldMap = new GPanel()
                .addTo(ActiveWorkspace, iGap, buttonMap.Extents.Top - (4 * iGap) - buttonHeight - imageWorldMap.getHeight(), imageWorldMap.getWidth() + (3 * iGap), buttonMap.Extents.Top - iGap)
                .setParentButton(buttonMap, LINK_STYLE.Outline)
                .setAlignment(ALIGN.TopLeft, 0, -iGap)
                .hide()
                .setEventListener(new GWidgetEventListener() {
                   public boolean handleEvent(EVENT event) {
                       // Keeps the Location Map button's checked state matching the panel's
                       // visibility, whichever way the panel was shown or hidden.
                       if (event == EVENT.ITEM_SHOWN || event == EVENT.ITEM_HIDDEN) buttonMap.setChecked(panelWorldMap.isVisible());
                       return false;
                   }
            });

            // Editors are 155 wide by default and 305 only when the large map's visible width
            // exceeds 800. That happens only when the large image has been doubled on big
            // displays.
            int editorWidth = 155;
            if (imgWorldLarge != null) {
                if (imgWorldLarge.getVisibleWidth() > 800) editorWidth = 305;
            };

            editLat = (GValueEditor)((GValueEditor)((GValueEditor)new GValueEditor()
                .addTo(panelWorldMap, iGap, iGap, editorWidth + iGap, buttonHeight + iGap)
                    .setValueRange(0, -90, 90)
                    .setValueIncrements(0.5f, 5, false)
                    .setDescription("The latitude of the location,\nin degrees (-90 to 90).")
                    .setFormat("Lat:\n", m_sMapFormat, 0.1f))
                        .setShowIncrementButtons(true))
                            .setCaptionOffset(0, 2)
                                .setActionHandler(new GActionHandler() {
                                  public boolean handleAction(ACTION action) {
                                      setLocation(radians(editLat.getValue()), SunPos.getLongitude());
                                    return true;
                                }
                    });

            editLng = (GValueEditor)((GValueEditor)((GValueEditor)new GValueEditor()
                .addTo(panelWorldMap, editLat.Extents.Right, iGap, editLat.Extents.Right + editorWidth, buttonHeight + iGap)
                        .setValueRange(0, -180, 180)
                        .setValueIncrements(0.5f, 5, false)
                        .setDescription("The longitude of the location,\nin degrees (-180 to 180).")
                        .setFormat("Lng:\n", m_sMapFormat, 0.1f))
                            .setShowIncrementButtons(true))
                                .setCaptionOffset(0, 2)
                                    .setActionHandler(new GActionHandler() {
                                      public boolean handleAction(ACTION action) {
                                          setLocation(SunPos.getLatitude(), radians(editLng.getValue()));
                                          return true;
                                        }
                                    });

            editTZ = (GValueEditor)((GValueEditor)((GValueEditor)((GValueEditor)new GValueEditor()
                .addTo(panelWorldMap, editLng.Extents.Right, iGap, editLng.Extents.Right + editorWidth, buttonHeight + iGap)
                    .setValueRange(0, -13, 13)
                    .setValueIncrements(0.5f, 1, false)
                    .setDescription("The local time zone at the current\nlocation, in hours (-12 to 12).")
                    .setFormat("TZ:\n", "%.1fhrs", 0.5f))
                        .setVisible(imgWorldLarge != null))
                            .setShowIncrementButtons(true))
                                .setCaptionOffset(0, 2)
                                    .setActionHandler(new GActionHandler() {
                                      public boolean handleAction(ACTION action) {
                                          // The zone is set first. If SunPos refuses it, an error
                                          // indicator is shown, but the steps below still run.
                                          if (!SunPos.setTimeZone(editTZ.getValue()))
                                              ActiveWorkspace.showErrorIndicator(editTZ, "Sorry: The specfied time zone is beyond \nthe allowable range for this longitude."
                    );
                        // Sets the current day again after the zone change, then writes SunPos's
                        // zone back into the editor. The editor then shows the stored zone whether
                        // or not the new one was accepted.
                        SunPos.setDayOfTheYear((int)dayOfYear);
                        editTZ.setValueWithoutNotifying((float)SunPos.getTimeZone());
                        setSunPositionAndSkyConditions();
                        return true;
                                        }
                                    });

            // Starts with the "smaller" glyph when the large map is in use, and hides the toggle
            // entirely on canvases 750 wide or less.
            buttonMapSize = (GButton)new GButton((imgWorldLarge != null) ? glyphSmaller : glyphLarger)
                .addTo(panelWorldMap, panelWorldMap.getWidth() - iGap - buttonHeight, iGap, panelWorldMap.getWidth() - iGap - 1, buttonHeight + iGap)
                    .setDescription("Toggle to a larger/smaller map.")
                        .setVisible(width > 750)
                .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {

                            // The large image is not loaded on canvases 1000 wide or less, so it
                            // is loaded here on first use.
                            if (imgWorldLarge == null) imgWorldLarge = new GGlyph(loadImage("map_720x360.png"), 0, 0);

                            // Which side buttonMapFactor sits on is decided before the map
                            // resizes, from its position against the image's horizontal centre. It
                            // is then placed on the same side after the resize.
                            boolean bAlignRight = (buttonMapFactor.Extents.Left > (imageWorldMap.Extents.Left + imageWorldMap.Extents.Right) / 2.0f);

                            // Change to larger map?
                            if (imageWorldMap.getWidth() < (imgWorldLarge.getVisibleWidth() - 50)) {
                                // The map is treated as small while its width is more than 50
                                // under the large image's visible width. The 50 margin absorbs
                                // small differences between image and widget widths.
                                imageWorldMap.setImage(imgWorldLarge, true);
                                buttonMapSize.setGlyph(glyphSmaller);
                                editTZ.show();
                            } else {
                                imageWorldMap.setImage(imgWorldSmall, true);
                                buttonMapSize.setGlyph(glyphLarger);
                                editTZ.hide();
                            };

                            // Position map panel and adjust button locations.
                            panelWorldMap.setExtents(iGap, buttonMap.Extents.Top - (4 * iGap) - buttonMapSize.getHeight() - imageWorldMap.getHeight(), (3 * iGap) + imageWorldMap.getWidth(), buttonMap.Extents.Top - iGap);

                            // Align size toggle button with the right edge of the image.
                            buttonMapSize.Extents.Left = imageWorldMap.Extents.Right - buttonMapSize.Extents.getWidth();
                            // Pins the size button to the image's right edge, keeping its width.
                            // The right edge is one pixel inside the image.
                            buttonMapSize.Extents.Right = imageWorldMap.Extents.Right - 1;

                            // bAlignRight puts the precision button three gaps in from the panel's
                            // right edge. Otherwise it sits three gaps from the left. In both
                            // cases it is two gaps above the image bottom.
                            buttonMapFactor.setPos(
                                                   bAlignRight
                                                   ?  panelWorldMap.Extents.Right - (3 * iGap) - buttonMapFactor.getWidth()
                                                   : 3 * iGap,
                                                   imageWorldMap.Extents.Bottom - (2 * iGap) - buttonMapFactor.getHeight()
                                                  );

                            // Always ensure that the map image has the focus.
                            setSystemFocus(imageWorldMap);

                            return true;
                        }
                    });

            panelWorldMap.addChild(imageWorldMap, iGap, buttonHeight + (2 * iGap), imageWorldMap.getWidth() + iGap, imageWorldMap.getHeight() + buttonHeight + (2 * iGap));


            // Button for setting location precision.
            buttonMapFactor = (GButton)new GButton("0.5")
                        .addTo(panelWorldMap, 3 * iGap, imageWorldMap.Extents.Bottom - (2 * iGap) - buttonHeight, 3 * iGap + (int)(1.5f * buttonHeight), imageWorldMap.Extents.Bottom - (2 * iGap) - (2 * buttonHeight))
                .setCaptionAlignment(3, 3).setDescription("Interactive drag accuracy.")
                .setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        buttonMapFactor.invokePopup();
                        // Allow additional processing.
                        return true;
                    }
            });

            // Item order sets the precision options from coarsest to finest. Each handler sets the
            // caption, drag factor, format and snap together.
            menuMapFactor = (GMenu)new GMenu().setAsPopupMenu(buttonMapFactor)
                            .setAlignment(ALIGN.TopLeft)
                                .setWidth(iGap * 25);
            menuMapFactor.addItem("0.5 degrees", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuMapFactor.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    buttonMapFactor.setCaption("0.5");
                    // Drag factor 1 pairs with one-decimal display and 0.1 snap. The finer options
                    // below scale the factor down to 0.05, 0.005 and 0.0005.
                    m_fMapDragFactor = 1;
                    m_sMapFormat = "%.1f°";
                    ((GValueEditor)editLat.setValueFormat(m_sMapFormat)).setValueSnap(0.1f);
                    ((GValueEditor)editLng.setValueFormat(m_sMapFormat)).setValueSnap(0.1f);
                    // Close menu?
                    return menuOptions.isVisible();
                }
            });
            menuMapFactor.addItem("0.1 degrees", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuMapFactor.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    buttonMapFactor.setCaption("0.1");
                    // A drag factor of 0.05 is one twentieth of the default. The display stays at
                    // one decimal.
                    m_fMapDragFactor = 0.05f;
                    m_sMapFormat = "%.1f°";
                    ((GValueEditor)editLat.setValueFormat(m_sMapFormat)).setValueSnap(0.1f);
                    ((GValueEditor)editLng.setValueFormat(m_sMapFormat)).setValueSnap(0.1f);
                    // Close menu?
                    return menuOptions.isVisible();
                }
            });
            menuMapFactor.addItem("0.01 degrees", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuMapFactor.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    buttonMapFactor.setCaption("0.01");
                    // A drag factor of 0.005 with two-decimal display and 0.01 snap.
                    m_fMapDragFactor = 0.005f;
                    m_sMapFormat = "%.2f°";
                    ((GValueEditor)editLat.setValueFormat(m_sMapFormat)).setValueSnap(0.01f);
                    ((GValueEditor)editLng.setValueFormat(m_sMapFormat)).setValueSnap(0.01f);
                    // Close menu?
                    return menuOptions.isVisible();
                }
            });
            menuMapFactor.addItem("0.001 degrees", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuMapFactor.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    buttonMapFactor.setCaption("0.001");
                    // A drag factor of 0.0005 with three-decimal display and 0.001 snap.
                    m_fMapDragFactor = 0.0005f;
                    m_sMapFormat = "%.3f°";
                    ((GValueEditor)editLat.setValueFormat(m_sMapFormat)).setValueSnap(0.001f);
                    ((GValueEditor)editLng.setValueFormat(m_sMapFormat)).setValueSnap(0.001f);
                    // Close menu?
                    return menuOptions.isVisible();
                }
            });

            // Set the initial location label.
            setLocationLabel();


            // ************************************************
            // Panel for selecting the sun-path line style
            // ************************************************

            int toggleHeight = (int)(buttonHeight * 0.6f);

            // Spans the Line Style and Components buttons plus one gap, offset right by the
            // Components width so it sits over both.
            panelLineStyle = (GPanel)((GPanel)new GPanel("\bSun-Path Line Style")
                .addTo(ActiveWorkspace, 0, 0, buttonLineStyle.getWidth() + buttonComponents.getWidth() + iGap, 5 * buttonHeight)
                    .setAlignment(ALIGN.TopRight, iGap + buttonComponents.getWidth(), -iGap)
                    .setParentButton(buttonLineStyle, LINK_STYLE.Outline)
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setPadding(iGap))
                        .hide();

            radioSolidLine = (GRadioButton)new GRadioButton("Solid Line").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setGroup(radioSolidLine)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setPathStyle(0);
                            return true;
                        }
            });

            radioDashedLine = (GRadioButton)new GRadioButton("Dashed Line").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setGroup(radioSolidLine)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setPathStyle(1);
                            return true;
                        }
            });

            radioDotted = (GRadioButton)new GRadioButton("Dots").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setGroup(radioSolidLine)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setPathStyle(2);
                            return true;
                        }
            });

            ((GShape)new GShape(4)
                                    .setHeight(iGap)
                            .addTo(panelLineStyle, ALIGN.TopLeft))
                        .setAlignContent(ALIGN.Center);

            // Auto-toggle flips the check before the handler runs, so isChecked already holds the
            // new state there.
            toggleSunPathDifferent = (GCheckBox)new GCheckBox("Current Sun Path Different").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setAutoToggle(true)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setShowCurrentSunPathDifferent(toggleSunPathDifferent.isChecked());
                            return true;
                        }
            });

            sliderMinutesPerDot = (GButtonSlider)new GButtonSlider("Minutes per Dot").setHeight(buttonHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft)
                    .setValueRange(15, 0, 120)
                    .setValueIncrements(5, 15, true)
                    .setValueFormat("%.0f", 1)
            .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            // The slider shows minutes and SunPath stores hours: 15 minutes is
                            // 0.25 h. The stored value is read back so the slider shows what
                            // SunPath kept.
                            SunPath.setHoursPerDot(sliderMinutesPerDot.getValue() / 60f);
                            sliderMinutesPerDot.setValueWithoutNotifying(SunPath.getHoursPerDot() * 60f);
                            return true;
                        }
            });

            sliderDaysPerDot = (GButtonSlider)new GButtonSlider("Days per Dot").setHeight(buttonHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft)
                    .setValueRange(7, 0, 31)
                    .setValueIncrements(1, 7, true)
                    .setValueFormat("%.0f", 1)
            .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            // The day count is truncated to int before storing, then read back so
                            // the slider matches the stored whole number.
                            SunPath.setDaysPerDot((int)sliderDaysPerDot.getValue());
                            sliderDaysPerDot.setValueWithoutNotifying(SunPath.getDaysPerDot());
                            return true;
                        }
            });

            sliderDotSize = (GButtonSlider)new GButtonSlider("Individual Dot Size").setHeight(buttonHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft)
                    .setValueRange(3, 0, 20)
                    .setValueIncrements(0.1f, 1, false)
                    .setTickIncrements(1, 5, true)
                    .setValueFormat("%.1f", 0.1f)
            .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            // Read back after setting so the slider shows the dot size SunPath
                            // actually holds.
                            SunPath.setDotSize(sliderDotSize.getValue());
                            sliderDotSize.setValueWithoutNotifying(SunPath.getDotSize());
                            return true;
                        }
            });


            // ************************************************
            // Panel for selecting diagram component visibility
            // ************************************************

            panelComponents = (GPanel)((GPanel)new GPanel()
                .addTo(ActiveWorkspace, 0, 0, buttonLineStyle.getWidth() + buttonComponents.getWidth() + iGap, 7 * buttonHeight + iGap)
                    .setAlignment(ALIGN.TopRight, 0, -iGap)
                    .setParentButton(buttonComponents, LINK_STYLE.Outline)
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setPadding(0))
                        .hide();

             // Multiple selection lets each row act as an independent checkbox. Hilighting is off,
             // so only the ticks show state.
             listComponents = (GList)new GList()
                 .setHeight(7 * buttonHeight)
                 .addTo(panelComponents, ALIGN.TopLeft)
                      .setAllowMultipleSelect(true)
                          .setHilightSelection(false)
                          .showBackground(false);

            // Title row at index 0. The selectable items that follow are addressed by fixed
            // indices 1–6.
            listComponents.addItem("\bVisible Components", LISTITEM_TYPE.Title, buttonHeight);

            // Current sun-path.
            listComponents.addItem(iconTick, "Current Sun Position", LISTITEM_TYPE.Selectable, buttonHeight);
            listComponents.getLastItem().setChecked(true)
                    .setActionHandler(new GActionHandler() {
                      public boolean handleAction(ACTION action) {
                          // Index 1 is this item's position in listComponents, after the title at
                          // 0. Inserting rows above it shifts every index used here and in the
                          // Components button handler.
                          SunPath.setShowCurrentSunPos(listComponents.getItemChecked(1));
                          return true;
                      }
            });

            listComponents.addItem(iconTick, "Current Hourly Sun Path", LISTITEM_TYPE.Selectable, buttonHeight);
            listComponents.getLastItem().setChecked(true)
                    .setActionHandler(new GActionHandler() {
                      public boolean handleAction(ACTION action) {
                          SunPath.setShowCurrentSunPath(listComponents.getItemChecked(2));
                          return true;
                      }
            });

            listComponents.addItem(iconTick, "Hourly Analemma Lines", LISTITEM_TYPE.Selectable, buttonHeight);
            listComponents.getLastItem().setChecked(true)
                    .setActionHandler(new GActionHandler() {
                      public boolean handleAction(ACTION action) {
                          SunPath.setShowAnalemmaLines(listComponents.getItemChecked(3));
                          return true;
                      }
            });

            listComponents.addItem(iconTick, "Monthly Sun Paths", LISTITEM_TYPE.Selectable, buttonHeight);
            listComponents.getLastItem().setChecked(true)
                    .setActionHandler(new GActionHandler() {
                      public boolean handleAction(ACTION action) {
                          SunPath.setShowMonthlyLines(listComponents.getItemChecked(4));
                          return true;
                      }
            });

            listComponents.addItem(iconTick, "Chart Border", LISTITEM_TYPE.Selectable, buttonHeight);
            listComponents.getLastItem().setChecked(true)
                    .setActionHandler(new GActionHandler() {
                      public boolean handleAction(ACTION action) {
                          SunPath.setShowChartBorder(listComponents.getItemChecked(5));
                          return true;
                      }
            });

            listComponents.addItem(iconTick, "Chart Lines", LISTITEM_TYPE.Selectable, buttonHeight);
            listComponents.getLastItem().setChecked(true)
                    .setActionHandler(new GActionHandler() {
                      public boolean handleAction(ACTION action) {
                          SunPath.setShowChartLines(listComponents.getItemChecked(6));
                          return true;
                      }
            });


            // ***************************
            // Panel for view manipulation
            // ***************************

            panelViewSelector = (GPanel)new GPanel("")
                .addTo(ActiveWorkspace, width - iGap - panelWidth, buttonViewSelector.Extents.Bottom + iGap, width - iGap, buttonViewSelector.Extents.Bottom + (2 * buttonHeight) + (3 * iGap))
                    .setAlignment(ALIGN.BottomRight, iGap + buttonDisplay.getWidth() + iGap + buttonHelp.getWidth(), iGap)
                    .setParentButton(buttonViewSelector, LINK_STYLE.Outline)
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setPadding(0);

            // A five-column grid. The nine view buttons below fill cells 0–4 on row 0 and cells
            // 0–4 on row 1.
            GPanel view_panel = (GPanel)((GPanel)((GPanel)new GPanel("")
                .setSize(panelWidth, (2 * buttonHeight) + (3 * iGap)).addTo(panelViewSelector, ALIGN.TopLeft)
                    .setLayoutStrategy(LAYOUT.Grid, 5, false)).showBackground(false))
                        .setPadding(iGap);


            // View buttons.

            buttonViewPersp = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewPersp, 3, 3, 0, 0)
                      .setDescription("Perspective View (3D)\nShortcut: 1")
                      .setLayoutCell(0,0,1,1)
                        .setActionHandler('1', new GActionHandler() {
                         // Ctrl jumps straight to the view. Otherwise the camera animates there.
                         // −0.7853982 and 0.7853982 are −45° and 45° in radians.
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Persp, -0.7853982f, 0.7853982f, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Persp, -0.7853982f, 0.7853982f, zoomFactor);
                             updateViewItems(libVars.VIEW.Persp);
                             updateInterfaceItems();
                             return true;
                         }
             });


            buttonViewDown = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewDown, 3, 3, 0, 0)
                        .setDescription("View From Above (+Z)\nShortcut: 2")
                        .setLayoutCell(1,0,1,1)
                        .setActionHandler('2', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             // Stored angles are set to 0 and π/2 (90°) before switching, and the
                             // camera goes to azimuth −90° and altitude 90°.
                             Model.View.setLastStoredAngles(0, 1.5707964f);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Persp, -1.5707964f, 1.5707964f, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Persp, -1.5707964f, 1.5707964f, zoomFactor);
                             updateViewItems(libVars.VIEW.Persp);
                             updateInterfaceItems();
                             return true;
                         }
             });


            buttonViewAxon = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewOrtho, 3, 3, 0, 0)
                        .setDescription("Axonometric View (3D)\nShortcut: 3")
                        .setLayoutCell(2,0,1,1)
                        .setActionHandler('3', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Axon, 0, 0, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Axon, 0, 0, zoomFactor);
                             updateViewItems(libVars.VIEW.Axon);
                             updateInterfaceItems();
                             return true;
                         }
              });


            buttonViewPlan = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewPlan, 3, 3, 0, 0)
                        .setDescription("Plan View (+Z)\nShortcut: 4")
                        .setLayoutCell(3,0,1,1)
                        .setActionHandler('4', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Plan, 0, 0, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Plan, 0, 0, zoomFactor);
                             updateViewItems(libVars.VIEW.Plan);
                             updateInterfaceItems();
                             return true;
                         }
            });


            buttonViewFit = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewFit, 3, 3, 0, 0)
                        .setDescription("Fit View to Canvas\nShortcut: Ctrl+F")
                        .setLayoutCell(4,0,1,1)
                        .setActionHandler('F', new GActionHandler() {
                         // Refits the model, then animates within the current view type at
                         // zoomFactor.
                         public boolean handleAction(ACTION action) {
                             // Reset size and position.
                             Model.initialiseModelInView(true);
                             // Animate to fit within the current view type.
                             Model.View.animateTo(Model.View.getCameraViewType(), zoomFactor);
                             return true;
                         }
            });


            buttonViewLeft = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewLeft, 3, 3, 0, 0)
                        .setDescription("Left Elevation View (-X)\nShortcut: 5")
                        .setLayoutCell(0,1,1,1)
                        .setActionHandler('5', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Left, 0, 0, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Left, 0, 0, zoomFactor);
                             updateViewItems(libVars.VIEW.Left);
                             updateInterfaceItems();
                             return true;
                         }
            });


            buttonViewFront = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewFront, 3, 3, 0, 0)
                        .setDescription("Front Elevation View (-Y)\nShortcut: 6")
                        .setLayoutCell(1,1,1,1)
                        .setActionHandler('6', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Front, 0, 0, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Front, 0, 0, zoomFactor);
                             updateViewItems(libVars.VIEW.Front);
                             updateInterfaceItems();
                             return true;
                         }
            });


            buttonViewRight = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewRight, 3, 3, 0, 0)
                        .setDescription("Right Elevation View (+X)\nShortcut: 7")
                        .setLayoutCell(2,1,1,1)
                        .setActionHandler('7', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Right, 0, 0, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Right, 0, 0, zoomFactor);
                             updateViewItems(libVars.VIEW.Right);
                             updateInterfaceItems();
                             return true;
                         }
            });


            buttonViewRear = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewRear, 3, 3, 0, 0)
                        .setDescription("Rear Elevation View (+Y)\nShortcut: 8")
                        .setLayoutCell(3,1,1,1)
                        .setActionHandler('8', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Rear, 0, 0, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Rear, 0, 0, zoomFactor);
                             updateViewItems(libVars.VIEW.Rear);
                             updateInterfaceItems();
                             return true;
                         }
            });


            buttonViewReset = (GButton)new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewReset, 3, 3, 0, 0)
                        .setDescription("Reset View")
                        .setLayoutCell(4,1,1,1)
                        .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.initialiseModelInView(true);
                             // The view angle is set to π/3 (60°) before the instant switch to the
                             // default −45°/45° perspective.
                             Model.View.setCameraAngle(1.0471976f);
                             Model.View.setView(libVars.VIEW.Persp, -0.7853982f, 0.7853982f, zoomFactor);
                             updateViewItems(libVars.VIEW.Persp);
                             return true;
                         }
            });


          // Opens on the camera's current azimuth in degrees. The range is ±180 and wraps at its
          // limits.
          sliderViewAzi = (GSlider)((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                    .setFormat("View Azimuth: ", "<?pi>°", 0.1f)
                        .setValueRange(degrees(Model.View.getCameraAzimuth()), -180, 180)
                            .setTickIncrements(15, 90, true))
                                  .setValueIncrements(1, 5, true))
                            .setShowIncrementButtons(true))
                            .setMargin(0, iGap))
                    .setWrapAtLimits(true))
            .setHasMomentum(true)).setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                     Model.View.setCameraAzimuth(radians(sliderViewAzi.getValue()));
                     return true;
                 }
           });


          sliderViewAlt = (GSlider)((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                    .setFormat("View Altitude: ", "<?pi>°", 0.1f)
                        .setValueRange(degrees(Model.View.getCameraAltitude()), -180, 180)
                            .setTickIncrements(15, 90, true))
                                    .setValueIncrements(1, 5, true))
                         .setShowIncrementButtons(true))
                             .setMargin(0, iGap))
                    .setWrapAtLimits(true))
            .setHasMomentum(true)).setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                         Model.View.setCameraAltitude(radians(sliderViewAlt.getValue()));
                     return true;
                  }
           });


          sliderViewZoom = (GSlider)((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                        .setFormat("Zoom Factor: ", "%.3f", 0.001f)
                            .setValueRange(Model.View.getCameraZoomFactor(), -20, 20)
                                .setTickIncrements(2, 10, true))
                                    .setValueIncrements(0.01f, 0.1f, true))
                         .setShowIncrementButtons(true))
                             .setMargin(0, iGap))
                    .setHasMomentum(true))
                        .setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                     float value = sliderViewZoom.getValue();
                     // Uses the same mapping as the touch slider, so the −20..20 range spans
                     // factors from 1/21 (about 0.048) up to 21. If either mapping changes, change
                     // both so the two controls agree.
                     if (value < 0) {
                         Model.View.setCameraZoomFactor(1 / abs(value - 1));
                     } else {
                           Model.View.setCameraZoomFactor(1 + value);
                     }; return true;
                 }
            });


          // View angle is limited to 20°–120°. The handler passes the difference from the current
          // angle, as the touch slider does.
          sliderViewAngle = (GSlider)((GSlider)((GSlider)((GSlider)((GSlider)((GSlider)new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                        .setFormat("View Angle: ", "%.1f°", 0.1f)
                            .setValueRange(degrees(Model.View.getCameraAngle()), 20, 120)
                                .setTickIncrements(5, 20, true))
                                    .setValueIncrements(1, 5, true))
                         .setShowIncrementButtons(true))
                              .setMargin(0, iGap))
                    .setHasMomentum(true))
                        .setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                     float value = Model.View.getCameraAngle() - radians(sliderViewAngle.getValue());
                     Model.View.incrementCameraAngle(value);
                     return true;
                  }
            });


            // Additional commands.

           GPanel button_panel = (GPanel)((GPanel)((GPanel)new GPanel("")
                   .setSize(panelWidth, buttonHeight + iGap)
                        .addTo(panelViewSelector, ALIGN.TopLeft)
                            .setLayoutStrategy(LAYOUT.Row, -99, false))
                                .showBackground(false))
                                    .setPadding(iGap);

            // Two buttons share the row: each is half of panelWidth less three gaps.
            buttonAutoRotate = (GButton)new GButton("Auto-Rotate").addTo(button_panel, ALIGN.TopLeft)
                .setGlyph(iconBigTick, 37, 3, 0, 0)
                    .setSize(((panelWidth - (3 * iGap))/2), buttonHeight )
                        .setDescription("Set the view rotating automatically.")
                        .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                             Model.View.setAutoRotate(!Model.View.getAutoRotate());
                             buttonAutoRotate.setCheckedWithoutNotifying(Model.View.getAutoRotate());
                     return true;
                 }
             });


            buttonSlowDown = (GButton)new GButton("Slow Down")
                    .addTo(button_panel, ALIGN.TopLeft)
                        .setGlyph(iconBigTick, 37, 3, 0, 0)
                .setSize(buttonAutoRotate.getWidth() , buttonHeight )
                        .setDescription("Toggles slow and fast view transitions.")
                                .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                             // The tween increment toggles between 0.025 and 0.075. The 0.05 test
                             // sits between them, so it reads "slow" for the smaller step. The
                             // checkmark here and the one refreshed when the view panel opens use
                             // the same test.
                             Model.View.setTweenIncrement((Model.View.getTweenIncrement() < 0.05f) ? 0.075f : 0.025f);
                             buttonSlowDown.setCheckedWithoutNotifying(Model.View.getTweenIncrement() < 0.05f);
                     return true;
                  }
             });


            // *****************************
            // Panel for display settings
            // *****************************

            panelDisplay = (GTabPanel)((GTabPanel)((GTabPanel)new GTabPanel("")
                .addTo(ActiveWorkspace, width - iGap - panelWidth, buttonDisplay.Extents.Bottom + iGap, width - iGap, buttonDisplay.Extents.Bottom + (40 * iGap) + iGap)
                    .setAlignment(ALIGN.BottomRight, iGap + buttonHelp.getWidth(), iGap)
                    .setLayoutStrategy(LAYOUT.Column, -99, false)
                        .setParentButton(buttonDisplay, LINK_STYLE.Outline)
                            .setArrowSize((int)ceil(1.5f * iGap))
                                .showBackground(true))
                                    .setPadding(iGap))
                                        .hide();

            // Page content is 12 narrower than the panel.
            int pageWidth = (panelWidth - 12);
            int checkBoxHeight = (int)(buttonHeight * 0.6f);

            // labelHeight is reassigned here to half a button height for the display pages. The
            // information panel labels above were sized with the earlier 0.3 value.
            labelHeight = (int)(buttonHeight * 0.5f);
            int sliderHeight = buttonHeight;

            // Shrink the rows to fit a short canvas.
            if (iPanelHeight < 500) {
                // On short canvases (under 500) the free height below the display panel's top is
                // split into units of one thirty-third. Rows are then sized from it: checkbox 2
                // units, slider 3 units, label 2 units. For example, a free height of 330 gives a
                // unit of 10, so checkboxes and labels are 20 high and sliders 30.
                int panelHt = (iPanelHeight - panelDisplay.getTop() - panelDisplay.getPaddingTop() - panelDisplay.getPaddingBottom() - (14 * panelDisplay.getLayoutSpacing()) - iGap);
                float value = panelHt / 33f;
                checkBoxHeight = ((int)(2 * value));
                sliderHeight = (int)(3 * value);
                labelHeight = (int)(2 * value);
            }

            // Set appropriate tab height.
            panelDisplay.setTabHeight(sliderHeight);

            // ****************************************************

            // Set up the display page.

            GContainer page = new GContainer("\bDisplay")
                .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setDescription("Select what information is displayed.")
                        .setPadding(0);

            panelDisplay.addPage(page);

            // *************************
            labelShadows = (GLabel)new GLabel("\bShadow and Shading", DefaultColorScheme.TextHover, 37, 3)
                .setSize(pageWidth, labelHeight)
                    .addTo(page, ALIGN.TopLeft)
                        .setCaptionOffset(0,1)
                            .setMarginTop(5);

            // *************************
            toggleDiffuseShadows = (GCheckBox)new GCheckBox(iconCheck, "Show Diffuse Shading")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                            // A null texture is the off state. Each time the option is turned on,
                            // shadow.png is loaded again.
                            if (Model.getDiffuseShadowTexture() == null) Model.setDiffuseShadowTexture(loadImage("shadow.png"));
                              else Model.setDiffuseShadowTexture(null);
                            // Update parent.
                            updateDisplayPanelItems();
                                return true;
                                                    }
               });

            // *************************
            toggleGroundShadows = (GCheckBox)new GCheckBox(iconCheck, "Show Ground Shadows")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setGroundShadows(toggleGroundShadows.isChecked());
                                // Update parent.
                                updateDisplayPanelItems();
                                    return true;
                                                        }
            });

            // *************************
            sliderGroundShadows = (GButtonSlider)new GButtonSlider("Ground Shadow Color", "%.1f%%", 20, 0, 100, 0.1f, 5, 20, true)
               .setSize(pageWidth, sliderHeight)
                   .addTo(page, ALIGN.TopLeft)
                       .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                               // The percentage is the blend fraction from background color to
                               // opaque black. The default of 20 gives a shadow 20% of the way to
                               // black. The result follows the background current at the time of
                               // the change.
                               Model.DisplaySettings.setGroundShadowColor(lib3D.interpolateColor(Model.DisplaySettings.getBackgroundColor(), 0xFF000000, (sliderGroundShadows.getValue() / 100f)));
                                return true;
                             }
            });

            // *************************
            labelGndGrid = (GLabel)new GLabel("\bGround Grid", DefaultColorScheme.TextHover, 37, 3)
               .setSize(pageWidth, labelHeight)
                   .addTo(page, ALIGN.TopLeft)
                       .setCaptionOffset(0,1)
                           .setMarginTop(5);

            // *************************
            toggleGndGrid = (GCheckBox)new GCheckBox(iconCheck, "Show Grid Lines")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setGroundGrid(toggleGndGrid.isChecked());
                                // Update parent.
                                updateDisplayPanelItems();
                                 return true;
                         }
            });

            // *************************
            toggleGndGrid2D = (GCheckBox)new GCheckBox(iconCheck, "Draw Grid as Flat 2D Background")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setGroundGrid2D(toggleGndGrid2D.isChecked());
                                // Update parent.
                                updateDisplayPanelItems();
                                    return true;
                         }
            });

            // *************************
            sliderGndGrid = (GButtonSlider)new GButtonSlider("Ground Grid Size", "%.1f%%",  15, 0, 100, 0.5f, 5, 20, true)
                .setEnabled(false)
                    .setSize(pageWidth, sliderHeight)
                            .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            // Grid spacing scales with the display point size, so the percentage
                            // is relative rather than in model units.
                            float value = Model.DisplaySettings.getPointSize() * sliderGndGrid.getValue();
                            Model.DisplaySettings.setGroundGridSize(value);
                                return true;
                        }
            });

            // *************************
            sliderGndGridSecondLines = (GButtonSlider)new GButtonSlider("Primary / Secondary Lines", "%.0f",  5, 1, 25, 1)
                .addTo(page, ALIGN.TopLeft)
                    .setSize(pageWidth, sliderHeight)
                        .setValueIncrements(1, 5, true)
                            .setEnabled(false)
                    .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setGroundGridSecondaryLines((int)sliderGndGridSecondLines.getValue());
                                    return true;
                         }
            });

            // *************************
            labelOpenGL = (GLabel)((GLabel)((GLabel)new GLabel("\bOpenGL Tweaks")
                .setSize(pageWidth, labelHeight)
                    .setCaptionAlignment(37, 3).setColor(DefaultColorScheme.TextHover)
                        .addTo(page, ALIGN.TopLeft)
                        .setEnabled(usingOpenGL()))
                            .setCaptionOffset(0,1))
                                .setMarginTop(5);

            // *************************
            toggleLineOffset = (GCheckBox)new GCheckBox(iconCheck, "Offset Ortho Lines by Half a Pixel")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                            .setEnabled(usingOpenGL())
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                              setLineDrawingOffset(toggleLineOffset.isChecked());
                                return true;
                          }
                    });


            // Set up the object display...

            page = new GContainer("\bObject")
                .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setDescription("Choose how model objects are rendered.")
                        .setPadding(0);

            panelDisplay.addPage(page);

            // *************************
            labelSurface = (GLabel)((GLabel)((GLabel)new GLabel("\bObject Surfaces")
                .setSize(pageWidth, labelHeight)
                    .setCaptionAlignment(37, 3)
                        .setColor(DefaultColorScheme.TextHover)
                            .addTo(page, ALIGN.TopLeft)
                                .setCaptionOffset(0,1))
                                    .setMarginTop(5));

            // *************************
            toggleLights = (GCheckBox)new GCheckBox(iconCheck, "Show Lighting Effects")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setUseLights(toggleLights.isChecked());
                                // Update parent.
                                updateDisplayPanelItems();
                                    return true;
                           }
            });

            // *************************
            sliderDirect = (GButtonSlider)new GButtonSlider("Direct Light Level")
                        .setSize(pageWidth, sliderHeight)
                                .setValueRange(25, 0, 100)
                                    .setValueIncrements(5, 20, true)
                    .setValueFormat("%.1f%%", 0.5f)
                            .addTo(page, ALIGN.TopLeft)
            .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                // Scales the 0–100 percentage to 0–255. 100 gives 255, and 50
                                // gives 127.5, which the int cast truncates to 127.
                                Model.DisplaySettings.setDirectLightValue((int)(sliderDirect.getValue() * 2.55f));
                                    return true;
                          }
            });

            // *************************
            sliderAmbient = (GButtonSlider)new GButtonSlider("Ambient Light Level")
                        .setSize(pageWidth, sliderHeight)
                                .setValueRange(25, 0, 100)
                                    .setValueIncrements(5, 20, true)
                    .setValueFormat("%.1f%%", 0.5f)
                            .addTo(page, ALIGN.TopLeft)
            .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                // Same 0–100 to 0–255 scaling as the direct light level. 25 gives
                                // 63.75, truncated to 63.
                                Model.DisplaySettings.setAmbientLightValue((int)(sliderAmbient.getValue() * 2.55f));
                                    return true;
                          }
            });

            // *************************
            sliderGlobalTransparency = (GButtonSlider)new GButtonSlider("Global Transparency")
                        .setSize(pageWidth, sliderHeight)
                                .setValueRange(32, 0, 255)
                                    .setValueIncrements(8, 64, true)
                    .setValueFormat("%.0f", 1)
                            .addTo(page, ALIGN.TopLeft)
            .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setGlobalTransparency((int)(sliderGlobalTransparency.getValue()));
                                    return true;
                         }
            });

            // *************************
            labelOutlines = (GLabel)((GLabel)((GLabel)new GLabel("\bObject Outlines")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                            .setColor(DefaultColorScheme.TextHover)
                                .addTo(page, ALIGN.TopLeft)
                                    .setCaptionOffset(0,1))
                                        .setMarginTop(5));

            // *************************
            toggleSilhouette = (GCheckBox)new GCheckBox(iconCheck, "Show Silhouette")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
            .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setShowSilhouette(toggleSilhouette.isChecked());
                                // Update parent.
                                updateDisplayPanelItems();
                                    return true;
                           }
            });

            // *************************
            sliderSilhouetteWeight = (GButtonSlider)new GButtonSlider("Silhouette Line Weight", "%.0f ", 25, 0, 100, 1, 5, 20, false)
                .setValueRange(5, 0, 20)
                    .setValueIncrements(1, 5, true)
                        .setSize(pageWidth, sliderHeight)
                            .addTo(page, ALIGN.TopLeft)
            .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                            Model.DisplaySettings.setSilhouetteStrokeWeight((int)sliderSilhouetteWeight.getValue());
                                return true;
                           }
            });

            // *************************
            sliderStrokeWeight = (GButtonSlider)new GButtonSlider("Outline Line Weight", "%.1f ", 3, 0, 10, 1, 1, 5, false)
                .setValueRange(1, 0, 10)
                    .setValueIncrements(0.1f, 1, false)
                        .setTickIncrements(1, 5, true)
                            .setValueFormat("%.1f", 0.1f)
                                .setSize(pageWidth, sliderHeight)
                                    .addTo(page, ALIGN.TopLeft)
            .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setStrokeWeight(sliderStrokeWeight.getValue());
                                   return true;
                          }
            });


            // *************************************************
            // Set up panels for drafting and sketch settings...
            // *************************************************

            page = new GContainer("\bSketch")
                .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setDescription("Select sketch rendering settings.")
                        .setPadding(0);

            panelDisplay.addPage(page);

            labelDrafting = (GLabel)((GLabel)((GLabel)new GLabel("\bDrafting Lines")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1))
                                       .setMarginTop(5));

            // *************************
            toggleDrafting = new GCheckBox(iconCheck, "Show Drafting Lines");
            page.addChildToLayout(toggleDrafting, pageWidth, checkBoxHeight);
            toggleDrafting.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setShowDraftOutline(toggleDrafting.isChecked());
                                updateDisplayPanelItems();
                                   return true;
                         }
            });

            // *************************
            toggleDraftOverlay = new GCheckBox(iconCheck, "Drafting Lines Always on Top");
            page.addChildToLayout(toggleDraftOverlay, pageWidth, checkBoxHeight);
            toggleDraftOverlay.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setDraftOutlinesOnTop(toggleDraftOverlay.isChecked());
                                updateDisplayPanelItems();
                                   return true;
                         }
            });

            // *************************
            sliderDraftExtensions = new GButtonSlider("Crossover Line Extensions", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, true);
            page.addChildToLayout(sliderDraftExtensions, pageWidth, sliderHeight);
            sliderDraftExtensions.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                          // Extension length is the percentage × 0.1 × point size. For example, 25
                          // with a point size of 2 gives 5.
                          Model.DisplaySettings.setDraftOutlineExtension(sliderDraftExtensions.getValue() * 0.1f * Model.DisplaySettings.getPointSize());
                                return true;
                         }
            });

            // *************************
            sliderDraftOpacity = new GButtonSlider("Drafting Line Opacity", "%.0f", 32, 0, 255, 1, 8, 64, true);
            page.addChildToLayout(sliderDraftOpacity, pageWidth, sliderHeight);
            sliderDraftOpacity.setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        int colour = Model.DisplaySettings.getDraftOutlineColor();
                        // Only the alpha changes, taken from the 0–255 slider. The RGB of the
                        // current draft color is kept.
                        int newColour = lib3D.transparentColor(colour, (int)sliderDraftOpacity.getValue());
                        Model.DisplaySettings.setDraftOutlineColor(newColour);
                            return true;
                        }
            });

            // *************************
            labelSketchiness = new GLabel("\bSketchiness", DefaultColorScheme.TextHover, 37, 3);

            page.addChildToLayout(labelSketchiness, pageWidth, labelHeight);
            labelSketchiness.setCaptionOffset(0,1);
            labelSketchiness.setMarginTop(5);

            // *************************
            toggleSketch = new GCheckBox(iconCheck, "Show Sketchy Lines");
            page.addChildToLayout(toggleSketch, pageWidth, checkBoxHeight);
            toggleSketch.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setShowSketchLines(toggleSketch.isChecked());
                                updateDisplayPanelItems();
                                    return true;
                         }
            });

            // *************************
            toggleSketchAnimate = new GCheckBox(iconCheck, "Pulsating Sketchy Lines");
            page.addChildToLayout(toggleSketchAnimate, pageWidth, checkBoxHeight);
            toggleSketchAnimate.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             // Refresh rate is ceil(frameRate / 10), clamped to 1–6. At 60 fps
                             // this gives 6, at 30 fps 3, at 5 fps ceil(0.5) = 1, and at 120 fps
                             // 12 is clamped to 6.
                             int rate = constrain(ceil(frameRate / 10), 1, 6);
                             // A rate of 0 means not pulsing. The checkbox therefore toggles
                             // between 0 and the rate computed from the current frame rate.
                             Model.setSketchinessRefreshRate(Model.getSketchinessRefreshRate() > 0 ? 0 : rate);
                             updateDisplayPanelItems();
                                    return true;
                         }
            });

            // *************************
            sliderSegments = new GButtonSlider("Sketchy Segment Size", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, true);
            page.addChildToLayout(sliderSegments, pageWidth, sliderHeight);
            sliderSegments.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             // Segment size is the percentage × 0.1 × point size, the same scaling
                             // as the drafting extensions.
                             Model.DisplaySettings.setSketchSegmentSize(sliderSegments.getValue() * 0.1f * Model.DisplaySettings.getPointSize());
                                    return true;
                         }
            });

            // *************************
            sliderJitter = new GButtonSlider("Sketchy Jitter Amount", "%.1f%%", 25, 0, 100, 0.5f, 5, 20, true);
            page.addChildToLayout(sliderJitter, pageWidth, sliderHeight);
            sliderJitter.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             // Jitter is the percentage × 0.02 × point size. The default of 25
                             // with a point size of 2 gives 1.
                             Model.DisplaySettings.setSketchLineJitter(sliderJitter.getValue() * 0.02f * Model.DisplaySettings.getPointSize());
                                    return true;
                         }
            });


            // ******************************
            // Set up dimension/text settings
            // ******************************

            page = new GContainer("\bDims")
                .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setDescription("Choose how object dimensions are drawn.")
                        .setPadding(0);

            panelDisplay.addPage(page);

            // *************************
            labelDimensions = (GLabel)((GLabel)((GLabel)new GLabel("\bDimension/Annotation Settings")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1))
                                       .setMarginTop(5));

            // *************************
            toggleDimSphere = (GCheckBox)new GCheckBox(iconCheck, "Use Spheres Instead of Ticks")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                // The stored flag is the inverse of the checkbox: checked means
                                // spheres, so ticks are off.
                                Model.DisplaySettings.setDimensionTick(!toggleDimSphere.isChecked());
                                    return true;
                           }
            });

            // *************************
            toggleDimViewFollow = (GCheckBox)new GCheckBox(iconCheck, "Adjust Text Orientation with View")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setDimensionTextFollowsView(toggleDimViewFollow.isChecked());
                                    return true;
                           }
            });

            // *************************
            toggleDimViewDistance = (GCheckBox)new GCheckBox(iconCheck, "Adjust Text with View Distance")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setDimensionTextReadbility(toggleDimViewDistance.isChecked());
                                    return true;
                           }
            });

            // *************************
            toggleDimViewZoom = (GCheckBox)new GCheckBox(iconCheck, "Adjust Text with View Zoom")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                            float value = sliderDimTextSize.getValue();
                            // A negative text size means the text does not scale with zoom, so the
                            // sign carries the checkbox state. The Relative Size slider handler
                            // applies the same rule, and the two must stay in step.
                            if (!toggleDimViewZoom.isChecked()) value = -value;
                                Model.DisplaySettings.setDimensionTextSize3D(value);
                                    return true;
                           }
            });

            // *************************
            labelDimFormat = (GLabel)((GLabel)((GLabel)new GLabel("\bDimension Format")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1))
                                       .setMarginTop(5));

            // *************************
            toggleDimImperial = (GCheckBox)new GCheckBox(iconCheck, "Imperial Dimensions")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                              Model.DisplaySettings.setDimensionsAsImperial(toggleDimImperial.isChecked());
                              // Changed displayed value?
                              if (tablistInteractive.getSelectedItemIndex() == 1) {
                                  // When the Move tab is active, the tab list's action is re-run
                                  // so the slider picks up the new dimension units at once.
                                  tablistInteractive.invokeActionHandler(ACTION.VALUE_CHANGED);
                              };
                            // Update coordinate snap.
                            if (toggleDimImperial.isChecked()) {
                                // Imperial snap is 25.4 per step with a major step of 12 × 25.4 =
                                // 304.8. Metric snap is 50 with a major step of 500. The hotspot
                                // editors follow whatever snap the manager reports after this
                                // call.
                                Model.HotSpotManager.setCoordinateSnap(25.4f);
                            }
                            else {
                                Model.HotSpotManager.setCoordinateSnap(50);
                            };
                            // Update editboxes.
                            float inc = Model.HotSpotManager.getCoordinateSnap();
                            float majorInc = toggleDimImperial.isChecked() ? inc * 12 : inc * 10;
                            editHotSpotX.setValueIncrements(inc, majorInc, false);
                            editHotSpotY.setValueIncrements(inc, majorInc, false);
                            editHotSpotZ.setValueIncrements(inc, majorInc, false);
                            // Typed values snap to 1/16 = 0.0625 in imperial mode and to whole
                            // units in metric mode.
                            inc = toggleDimImperial.isChecked() ? 0.0625f : 1;
                            editHotSpotX.setValueSnap(inc);
                            editHotSpotY.setValueSnap(inc);
                            editHotSpotZ.setValueSnap(inc);
                            // Update panel items.
                                updateDisplayPanelItems();
                                   return true;
                           }
            });

            // *************************
            sliderDimDecimals = new GButtonSlider("Metric Decimals", "%.0f", 0, 0, 5, 1, 1, 1, true);
            page.addChildToLayout(sliderDimDecimals, pageWidth, sliderHeight);
            sliderDimDecimals.setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Builds a printf pattern from the slider. For example, 2 gives "%.2f".
                        // The slider range 0–5 keeps the pattern valid.
                        String format = "%." + (int)sliderDimDecimals.getValue() + "f";
                        Model.DisplaySettings.setDimensionMetricFormat(format);
                            return true;
                        }
            });

            // *************************
            sliderDimColor = new GButtonSlider("Dimension Line Color", "%.0f", 240, 0, 255, 1, 8, 64, true);
            page.addChildToLayout(sliderDimColor, pageWidth, sliderHeight);
            sliderDimColor.setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Splits the 0–255 slider at t = 0.5. Above it, the color blends from
                        // background to opaque white by (t−0.5)·2. At or below it, the color
                        // blends from opaque black to background by t·2. The default of 240 gives
                        // t = 0.9375, which is 87.5% of the way to white. A value of 128 gives t =
                        // 0.5, which is exactly the background. Because the divisor is 256, the
                        // maximum of 255 stops just short of full white.
                        float t = sliderDimColor.getValue() / 256f;
                        if (t > 0.5f) {
                            Model.DisplaySettings.setDimensionColor(interpolateColor(Model.DisplaySettings.getBackgroundColor(), 0xFFFFFFFF, (t - 0.5f) * 2));
                        }
                        else {
                            Model.DisplaySettings.setDimensionColor(interpolateColor(0xFF000000, Model.DisplaySettings.getBackgroundColor(), t * 2));
                        };
                            return true;
                        }
            });

            // *************************
            sliderDimTextColor = new GButtonSlider("Dimension Text Color", "%.0f", 192, 0, 255, 1, 8, 64, true);
            page.addChildToLayout(sliderDimTextColor, pageWidth, sliderHeight);
            sliderDimTextColor.setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Same split as the dimension line color. The default of 192 gives t =
                        // 0.75, which is halfway from background to white.
                        float t = sliderDimTextColor.getValue() / 256f;
                        if (t > 0.5f) {
                            Model.DisplaySettings.setDimensionTextColor(interpolateColor(Model.DisplaySettings.getBackgroundColor(), 0xFFFFFFFF, (t - 0.5f) * 2));
                        }
                        else {
                            Model.DisplaySettings.setDimensionTextColor(interpolateColor(0xFF000000, Model.DisplaySettings.getBackgroundColor(), t * 2));
                        };
                            return true;
                        }
            });


            // *************************
            labelDimSize = (GLabel)((GLabel)((GLabel)new GLabel("\bDimension Size")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1))
                                       .setMarginTop(5));

            // *************************
            sliderDimTextSize = new GButtonSlider("Relative Size", "%.1f", Model.DisplaySettings.getDimensionTextSize3D(), 0, 10, 0.1f, 0.5f, 2, true);
            page.addChildToLayout(sliderDimTextSize, pageWidth, sliderHeight);
            sliderDimTextSize.setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                            // Reads the zoom checkbox so the stored size keeps the sign that the
                            // Adjust Text with View Zoom option expects. Positive means scale with
                            // zoom.
                            float value = sliderDimTextSize.getValue();
                            if (!toggleDimViewZoom.isChecked()) value = -value;
                                Model.DisplaySettings.setDimensionTextSize3D(value);
                                    return true;
                           }
            });


            // *************************************************
            // Set up the about panel and its image...
            // *************************************************

            imageAbout = new GImage("pointer-usage.png");

            // Images are doubled only above XHIGH density.
            if (getPixelDensity().toIndex() > libVars.PixelDensity.DENSITY_XHIGH.toIndex())
                imageAbout.resize(2.0f);

            // Calc sizes.
            int top = TextFontNormal.getLineHeight() + iGap;
            // panelWidth is reused from here on for the about panel: image width plus two gaps.
            // After this line it no longer means the width of the three top-right buttons, which
            // is what the help menu, view panel and display panel were sized with.
            panelWidth = (imageAbout.getWidth() + (2 * iGap));

            // Build panel.

            panelAbout = ((GPanel)new GPanel("\bAbout - " + libSys.getAppTitle())
                    .setSize(panelWidth, top + imageAbout.getHeight() + 3 + iGap + 3 + TextFontNormal.getLineHeight() + iGap)
                    .setAlignment(ALIGN.Center, 0, 0)
                        .setPadding(iGap))
                        .setEventListener(new GWidgetEventListener() {
                            public boolean handleEvent(EVENT event) {
                                // Any pointer press on the about panel hides it.
                                if (event == EVENT.POINTER_PRESSED) panelAbout.hide();
                                return false;
                            }
                });

            // The image starts below the title at one line height plus a gap. top then advances by
            // the image height plus 3 for the separator.
            panelAbout.addChild(imageAbout, 4, top);

            top += imageAbout.getHeight() + 3;

            // Add separator.
            ((GShape)new GShape(4)
                .addTo(panelAbout, iGap,  top, imageAbout.getWidth() + iGap, top)
                    .setStrokeColor(DefaultColorScheme.BorderNormal))
                        .setAlignContent(ALIGN.Center);

            // The label sits one gap plus 3 below the separator. The panel height above adds up
            // these same steps.
            top += iGap + 3;

            // Add label with hyperlink.
            ((GLabel)new GLabel(libSys.getCopyright() + " - http://app-author.example")
                    .addTo(panelAbout, iGap + 1, top, imageAbout.getWidth(), top + TextFontNormal.getLineHeight() + 4)
                        .setCaptionAlignment(37, 101)
                            .setClickable(true))
                                .setActionHandler(new GActionHandler() {
                   public boolean handleAction(ACTION action) {
                             link("http://app-author.example/");
                        return true;
                    }
            });


            // *************************************************
            // Set up panel for notifications.
            // *************************************************

            panelNotification = (GInfoPanel)new GInfoPanel("\bNOTIFICATION")
                    .setSize(9 * buttonHeight, round(2.8f * buttonHeight))
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                        .setAlignment(ALIGN.Center, 0, 0)
                        .showBackground(true).setPadding(3 * iGap)
            ;

            // Shown by the Use Large Buttons handler, since that setting needs the app reopened.
            labelNotification = (GLabel)new GLabel("\bChanges to your preferences were successful.\nPlease REOPEN this application for these changes\nto take effect.")
                .addTo(panelNotification, ALIGN.None)
                    .setHeight(buttonHeight).setMarginTop(2 * iGap)
            ;

            //  Set flag that interface items have been initialised.
            bInterfaceItemsCreated = true;

        }
    }
}
