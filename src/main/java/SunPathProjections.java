import java.awt.event.KeyEvent;
import java.util.BitSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

//----------------------------------------------------------------------------------------------
//	PROCESSING SUN PATH PROJECTIONS
//----------------------------------------------------------------------------------------------
@SuppressWarnings("serial")
public class SunPathProjections extends PApplet
{
/**
 * Null until an ajmGui is constructed; its constructor assigns it.
 */
ajmGui gui = null;

    /**
     * Holds every widget as a field so that handlers created in createInterfaceItems can reach
     * each other after that method returns. Each field stays null until createInterfaceItems
     * assigns it. Any handler that fires earlier would therefore find null widgets.
     */
@SuppressWarnings("unchecked")
public class ajmGui extends libGui
{
    //------------------------------------------------------------------------------------------
    //  GUI ELEMENTS
    //------------------------------------------------------------------------------------------

    public final lib3D Model;

    public ajmSelection SelectionManager = null;
    public lib3D.Geometry3D ShadedObject = null;

    /**
     * Interface fields stay null until createInterfaceItems runs in the constructor.
     */
    public GInfoPanel panelSelection = null;
    public GValueEditor editHotSpotX = null, editHotSpotY = null, editHotSpotZ = null;
    public GButton buttonHotSpotRel = null;
    public GTabList tablistHotSpotType = null;
    public GPanel panelHotSpotType = null;
    public GGlyph glyphAbs = null, glyphRel = null;

    public ajmSunPath SunPath = null;
    public libSolar SunPos = null;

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

    public GTabList tablistDiagram = null, tablistAltitude = null;
    public GButton buttonLineStyle = null, buttonComponents = null;

    public GTabList tablistInteractive = null;
    public ajmTouchSlider touchSliderInteractive = null;
    public ajmSpinner spinnerInteractive = null;
    public GBaseSlider sliderInteractive = null;

    public GGlyph glyphDown = null, glyphRight = null, glyphUp = null;

    public GMenu menuOptions = null;
    /**
     * Stays -1 until the matching menu item is created.
     */
    public int iMenuItemOptionsCalc = -1, iMenuItemOptionsCmds = -1, iMenuItemOptionsPref = -1;
    public GMenu menuAltitude = null;
    public GMenu menuDiagram = null;
    public GMenu menuDateTime = null;
    /**
     * Stays -1 until the matching menu item is created.
     */
    public int iMenuItemDates = -1, iMenuItemTimes = -1;
    public GMenu menuAnimate = null;
    public GMenu menuHelp = null;

    public GPanel panelViewSelector = null;
    public GButton buttonViewPersp = null, buttonViewDown = null, buttonViewAxon = null, buttonViewPlan = null;
    public GButton buttonViewLeft = null, buttonViewRight = null, buttonViewFront = null, buttonViewRear = null;
    public GButton buttonViewFit = null, buttonViewReset = null;
    public GSlider sliderViewAzi = null, sliderViewAlt = null, sliderViewZoom = null, sliderViewAngle = null;
    public GButton buttonAutoRotate = null, buttonSlowDown = null;

    public GInfoPanel panelInformation = null;
    /**
     * Twelve slots, each null until its label is created.
     */
    public GLabel[] labelsInfo = new GLabel[12];

    public GPanel panelWorldMap = null;
    public GGlyph imgWorldLarge = null, imgWorldSmall = null;
    public ajmMapImage imageWorldMap = null;
    public GButton buttonMapSize = null;
    public GValueEditor editLat = null, editLng = null, editTZ = null;
    public GGlyph glyphSmaller = null, glyphLarger = null;
    public GMenu menuMapFactor = null;
    public GButton buttonMapFactor = null;
    public float m_fMapDragFactor = 1f;
    /**
     * One decimal place plus a degree sign. For example, -32 shows as "-32.0°".
     */
    public String m_sMapFormat = "%.1f\u00b0";

    public GPanel panelLineStyle = null;
    public GRadioButton radioSolidLine = null, radioDashedLine = null, radioDotted = null;
    public GCheckBox toggleSunPathDifferent = null;
    public GButtonSlider sliderMinutesPerDot = null, sliderDaysPerDot = null, sliderDotSize = null;

    public GPanel panelComponents = null;
    public GList listComponents = null;

    public GTabPanel panelDisplay = null;

    public GLabel labelShadows = null;
    public GCheckBox toggleGroundShadows = null, toggleDiffuseShadows = null;
    public GButtonSlider sliderGroundShadows = null;

    public GLabel labelGndGrid = null;
    public GCheckBox toggleGndGrid = null, toggleGndGrid2D = null;
    public GButtonSlider sliderGndGrid = null, sliderGndGridSecondLines = null;

    public GLabel labelSurface = null;
    public GCheckBox toggleLights = null;
    public GButtonSlider sliderDirect = null, sliderAmbient = null, sliderGlobalTransparency = null;

    public GLabel labelOutlines = null;
    public GCheckBox toggleSilhouette = null;
    public GButtonSlider sliderSilhouetteWeight = null, sliderStrokeWeight = null;

    public GLabel labelOpenGL = null;
    public GCheckBox toggleLineOffset = null;

    public GLabel labelDrafting = null;
    public GCheckBox toggleDrafting = null, toggleDraftOverlay = null;
    public GButtonSlider sliderDraftExtensions = null, sliderDraftOpacity = null;

    public GLabel labelSketchiness = null;
    public GCheckBox toggleSketch = null, toggleSketchAnimate = null;
    public GButtonSlider sliderSegments = null, sliderJitter = null;

    public GLabel labelDimensions = null;
    public GCheckBox toggleDimSphere = null, toggleDimViewFollow = null;
    public GLabel labelDimFormat = null;
    public GCheckBox toggleDimImperial = null;
    public GButtonSlider sliderDimDecimals = null, sliderDimColor = null, sliderDimTextColor = null;
    public GLabel labelDimSize = null;
    public GButtonSlider sliderDimTextSize = null;
    public GCheckBox toggleDimViewDistance = null, toggleDimViewZoom = null;


    public GPanel panelAbout = null;
    public GImage imageAbout = null;

    public GInfoPanel panelNotification = null;
    public GLabel  labelNotification = null;

    //------------------------------------------------------------------------------------------
    //  GUI SETTINGS
    //------------------------------------------------------------------------------------------

    public int iGap = 5;
    private boolean m_bMatchViewToDiagram = true;
    private boolean m_bDisplayShadedObject = false;
    private boolean m_bHotSpotEditRelative = false;

    private boolean bInterfaceItemsCreated = false;

    private float zoomFactor = 1.2f;

    // animation targets: significant date or significant time
    protected int ANIMATE_TO_SIGNIFICANT_DATE = 1;
    /**
     * m_iAnimateDateTime starts at 0, which matches neither target.
     */
    protected int ANIMATE_TO_SIGNIFICANT_TIME = 2;
    private int m_iAnimateDateTime = 0;
    private float m_fAnimateDateTimeIncrement = 1f;
    /**
     * Initial animation targets. dayOfYear and timeOfDay below are overwritten from SunPos in the
     * constructor.
     */
    private float targetDayOfYear = 172f;
    private float targetTimeOfDay = 12f;
    private float timeOfDay = 10f;
    private float dayOfYear = 80f;

    int m_iLastHotSpotType = -1;


    //--------------------------------------------------------------------
    //  Constructor
    //--------------------------------------------------------------------

    /**
     * Builds the 3D model, the reference object, the sun path and all interface items, then applies
     * saved settings.
     */
    public ajmGui(PApplet parent, PGraphics g)
    {
        // Must run first, because Java requires the superclass constructor call to be the first
        // statement.
        super(parent, g);

        setSystemEventListener(new ajmSystemEventListener());

        // Set before the model, sun path and interface items are built, so anything reached
        // through the outer gui field during the rest of construction finds this instance rather
        // than null.
        SunPathProjections.this.gui = this;

        // Model is final, so this is its only assignment. Everything after this line depends on
        // it.
        Model = new lib3D(this);

        // tune the axes and gnomon
        Model.HotSpotManager.setAxisArrowSize(isAndroidMode() ? -2.5f : -1.5f);

        // set default view perspective and zoom factor
        Model.View.setView(libVars.VIEW.Persp, -QUARTER_PI, QUARTER_PI, zoomFactor);
        // Auto-fit uses the same factor as the initial view, so fitting later keeps the same
        // framing margin.
        Model.View.setAutoFitZoomFactor(zoomFactor);

        // set default camera height above origin
        Model.View.setCameraHeightOffset(0.25f);

        // Registered before the selection manager, scene contents and interface items are created
        // from it.
        setModel3D(Model);

        //--------------------------------------------------------------------
        //  selection manager
        //--------------------------------------------------------------------

        SelectionManager = new ajmSelection(Model);

        //--------------------------------------------------------------------
        //  scene models
        //--------------------------------------------------------------------

        // create an astronomical calendar for Perth, Australia
        SunPos = new libSolar(parent, "Perth, Aus.", -32.0, 116.0, 8.0);

        // set the initial light vector with the daily sun position
        Model.DisplaySettings.setDirectLightVector((float) SunPos.getSunAzimuthCCWFromX(), (float) SunPos.getSunAltitude());

        // get the initial sun time and date
        timeOfDay = (float)SunPos.getLocalTime();
        // Together with timeOfDay, this replaces the field defaults with the calendar's current
        // values, so the starting sun matches SunPos.
        dayOfYear = SunPos.getDayOfTheYear();

        // generate a reference object
        GenerateModelGeometry(Model);
        // Assumes GenerateModelGeometry leaves the reference object as the scene's first child.
        // The sun path is added only after this lookup, so it cannot take index 0.
        ShadedObject = Model.Scene.getChildAsGeometry3D(0);

        // create the sunpath and add to the model

        SunPath = new ajmSunPath(Model, 0f, 0f, 25f, 27000f);

        // Gives the sun path the calendar's position before it joins the scene.
        SunPath.updateWorkingSunPos(SunPos);
        // Keeps picks landing on model geometry rather than on the sun path.
        SunPath.setSelectable(false);

        // Added after ShadedObject has been read from child 0, and after its sun position and
        // selectability are set.
        Model.Scene.addChild(SunPath);

        //--------------------------------------------------------------------
        //  interface items
        //--------------------------------------------------------------------

        createInterfaceItems();

        // Runs after createInterfaceItems.
        ActiveWorkspace.getErrorIndicator().setPopupAnimation(libVars.ALIGN.None);

        //--------------------------------------------------------------------
        //  post setup
        //--------------------------------------------------------------------

        // load settings
        readSettings();

        // handle the initial frame size
        handleResize(g.width, g.height);

        // the view changes when reading the settings..
        updateViewItems(Model.View.getCameraViewType());

        // now that sunpath is correctly configured...
        setSunPositionAndSkyConditions();

        // force an update
        updateInterfaceItems();
        // Runs last, after the settings, frame size, view and sun position have all been applied,
        // so the panel shows final values.
        updateSelectionPanel();

    }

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
            GGlyph iconViewAxon = new GGlyph(loadAppropriateImageSize("icon_view_axon_", ".png"));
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

            panelHotSpotType = new GPanel().addTo(panelSelection, ALIGN.None).setLayoutStrategy(LAYOUT.Row, 0, false)
                                                .setHeight(buttonHeight + (iGap * 2)).showBackground(false).setPadding(0);

            // Width of four buttons less three gaps. Beside the buttonHeight-wide relative toggle, this
            // fills the panel's five-button width less its padding, with one gap to spare.
            tablistHotSpotType = new GTabList().addTo(panelHotSpotType, ALIGN.TopLeft).setAlignContent(ALIGN.Center)
                                                .setSize((buttonHeight * 4) - (iGap * 3), buttonHeight)
                                                .setDescription("Editor type.")
                                                .setMarginBottom(2 * iGap)
                                                .setArrowAlign(BOTTOM).setArrowSize((int)ceil(1.5f * iGap))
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

                buttonHotSpotRel = new GButton().addTo(panelHotSpotType, ALIGN.TopLeft)
                                .setSize(buttonHeight, buttonHeight)
                                .setDescription("Toggle absolute position\nor relative displacement.")
                                .setGlyph(glyphAbs).setGlyphAlignment(3, 3, 0, 0)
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
                editHotSpotX = new GValueEditor()
                        .addTo(panelSelection, ALIGN.None)
                        .setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE)
                        .setValueIncrements(50, 500, false)
                        .setDescription("Absolute X position.")
                        .setFormat("X Position:\n", "%.1f", 0.1f)
                                .setShowIncrementButtons(true)
                    .setHeight(buttonHeight)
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

                editHotSpotY = new GValueEditor()
                        .addTo(panelSelection, ALIGN.None)
                        .setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE)
                        .setValueIncrements(50, 500, false)
                        .setDescription("Absolute Y position.")
                        .setFormat("Y Position:\n", "%.1f", 0.1f)
                                .setShowIncrementButtons(true)
                    .setHeight(buttonHeight)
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

                editHotSpotZ = new GValueEditor()
                        .addTo(panelSelection, ALIGN.None)
                        .setValueRange(0, -Float.MAX_VALUE, Float.MAX_VALUE)
                        .setValueIncrements(50, 500, false)
                        .setDescription("Absolute Z position.")
                        .setFormat("Z Position:\n", "%.1f", 0.1f)
                                .setShowIncrementButtons(true)
                     .setHeight(buttonHeight)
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

            buttonOptions = new GButton("Options")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconOptions, 3, 3, 0, 0)
                    .setDescription("Shows a menu of settings\nand display options.\nShortcut: F3 or O")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopLeft, -6 * iGap, iGap))
                            .setCaptionDistance(0, 32 * iGap))
                    .setActionHandler('O', KeyEvent.VK_F3, new GActionHandler() {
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
                    menuOptions.setItemCheckedWithoutNotifying(iMenuItemOptionsCmds + 3, getPixelDensity() == PixelDensity.DENSITY_HIGH);
                    // Invoke Popup.
                    ActiveWorkspace.cancelActivePopup();
                    buttonOptions.invokePopup();
                    return true;
                }
            });

            buttonDiagram = new GButton("Diagram")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconTypeDome, 3, 3, 0, 0)
                    .setDescription("Choose the type of sun-path diagram to show.\nShortcut: F4 or A/Q")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopLeft, -10 * iGap, iGap))
                            .setCaptionDistance(0, 23 * iGap)
                    )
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
                    .setActionHandler('A', KeyEvent.VK_F4, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if (action == ACTION.KEY_PRESSED) {
                        // The function-key code steps the highlighted item while the menu is open.
                        // The letter key cycles the diagram type directly. Any other case falls
                        // through to open the popup.
                        if (ActiveEvent.getKeyCode() == KeyEvent.VK_F4) {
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

            buttonAltitude = new GButton("Altitude")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconAltStereo, 3, 3, 0, 0)
                    .setDescription("Choose how the solar altitude is projected onto the diagram.\nShortcut: F5 or S/W")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopLeft, -10 * iGap, iGap))
                            .setCaptionDistance(0, 14 * iGap)
                    )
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
                    .setActionHandler('S', KeyEvent.VK_F5, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if (action == ACTION.KEY_PRESSED) {
                        if (ActiveEvent.getKeyCode() == KeyEvent.VK_F5) {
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

            buttonDateTime = new GButton("Date/Time")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconDateTime, 3, 3, 0, 0)
                    .setDescription("Significant dates and times.\nShortcut: F6")
                    .setHelpInfo(ALIGN.BottomCenter, ALIGN.TopLeft, -5 * iGap, 5 * iGap)
                    .setActionHandler(KeyEvent.VK_F6, new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    if ((action == ACTION.KEY_PRESSED)
                        && (ActiveEvent.getKeyCode() == KeyEvent.VK_F6)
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

            buttonAnimate = new GButton("Animate")
                    .setSize(14 * iGap, topButtonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setGlyph(iconAnimation, 3, 3, 0, 0)
                    .setDescription("Animate various parameters.\nShortcut: F7")
                    .setHelpInfo(ALIGN.BottomRight, ALIGN.TopLeft, 20 * iGap, 5 * iGap)
                    .setActionHandler(KeyEvent.VK_F7, new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        if ((action == ACTION.KEY_PRESSED)
                            && (ActiveEvent.getKeyCode() == KeyEvent.VK_F7)
                            && menuAnimate.isVisible()) {
                            // While the menu is open, the key moves the active item without
                            // selecting it.
                            int next = menuAnimate.getNextSelectableItem(menuAnimate.getActiveItemIndex(), true);
                            menuAnimate.setActiveItemIndex(next);
                            return true;
                        };
                        // Update menu state.
                        menuAnimate.setItemCheckedWithoutNotifying(0, SunPath.isAnimating(ajmSunPath.ANIMATE_Time));
                        // Menu indices 0–3 double as SunPath's animation channel numbers. The
                        // toggle handlers below pass the same numbers.
                        menuAnimate.setItemCheckedWithoutNotifying(1, SunPath.isAnimating(ajmSunPath.ANIMATE_Date));
                        menuAnimate.setItemCheckedWithoutNotifying(2, SunPath.isAnimating(ajmSunPath.ANIMATE_Latitude));
                        menuAnimate.setItemCheckedWithoutNotifying(3, SunPath.isAnimating(ajmSunPath.ANIMATE_Longitude));
                        // Invoke Popup.
                        ActiveWorkspace.cancelActivePopup();
                        buttonAnimate.invokePopup();
                        return true;
                    }
            });

            buttonPlay = new GButton(iconStop)
                    .setSize(buttonHeight, buttonHeight)
                    .addTo(ActiveWorkspace, ALIGN.TopLeft)
                    .setDescription("Start/stop animation.\nShortcut: ]")
                    .setHelpInfo(ALIGN.BottomRight, ALIGN.CenterLeft, 12 * iGap, 2 * iGap)
                    .setAutoToggle(true)
                .hide()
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
            sliderAnimation = new GSlider()
                    .addTo(ActiveWorkspace, iGap, iGap, 250, iGap + buttonHeight)
                    .setFormat("Animation Speed: ", "%.0f%%", 1.0f)
                    .setValueRange(5.0f, 0, 100)
                    .setValueIncrements(1, 5, true)
                    .setTickIncrements(5, 10, true)
                    .setHelpInfo("Make animations\nfaster or slower.", ALIGN.BottomCenter, ALIGN.TopCenter, -4 * iGap, 14 * iGap)
                    .setCaptionAlignment(3, 102)
                    .setShowIncrementButtons(true)
                .hide()
                    .setActionHandler(new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        SunPath.setAnimationSpeed(sliderAnimation.getValue());
                        return true;
                    }
            });

            buttonViewSelector = new GButton("View")
                    .addTo(ActiveWorkspace, ALIGN.TopRight)
                    .setSize(17 * iGap, buttonHeight)
                    .setGlyph(iconViewPersp, 37, 3, 0, 0)
                    .setDescription("Change model view projection.\nShortcut: V")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopRight, 8 * iGap, iGap))
                            .setCaptionDistance(0, 6 * iGap))
                    .setActionHandler('V', new GActionHandler() {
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

            buttonDisplay = new GButton("Display")
                    .addTo(ActiveWorkspace, ALIGN.TopRight)
                    .setSize(20 * iGap, buttonHeight)
                    .setGlyph(iconDisplay, 37, 3, 0, 0)
                    .setDescription("Show the display settings panel.\nShortcut: F2 or D")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopRight, 0, 0))
                            .setCaptionDistance(-5 * iGap, 16 * iGap))
                    .setActionHandler('D', KeyEvent.VK_F2, new GActionHandler() {
                    public boolean handleAction(ACTION action) {
                        // Closes the view panel before opening the display panel.
                        if (panelViewSelector.isVisible()) panelViewSelector.hide();
                        buttonDisplay.invokePopup();
                        // Update the panel items.
                        updateDisplayPanelItems();
                        return true;
                    }
            });

            buttonHelp = new GButton()
                    .addTo(ActiveWorkspace, ALIGN.TopRight)
                    .setSize(buttonHeight + iGap, buttonHeight)
                    .setGlyph(iconHelp, 3, 3, -2, 0)
                    .setDescription("Toggle help and instructions panel.\nShortcut: F1 or H")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.BottomCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.TopRight, 0, 0))
                            .setCaptionDistance(-15 * iGap, 25 * iGap))
                    .setActionHandler('H', KeyEvent.VK_F1, new GActionHandler() {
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

            menuOptions = new GMenu().setAsPopupMenu(buttonOptions)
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
                    m_bDisplayShadedObject = false;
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

            menuDiagram = new GMenu().setAsPopupMenu(buttonDiagram)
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

            menuAltitude = new GMenu().setAsPopupMenu(buttonAltitude)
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

            menuDateTime = new GMenu().setAsPopupMenu(buttonDateTime, LINK_STYLE.Outline)
                                             .setWidth(iGap * 45);

            menuDateTime.addItem("\bSIGNIFICANT DATES", LISTITEM_TYPE.Title, (int)(0.75f * buttonHeight));

            // The returned index anchors the caption offsets used when the menu opens. Items added
            // after it are addressed as iMenuItemDates plus 1–3.
            iMenuItemDates = menuDateTime.addItem("Summer Solstice{^1}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('1', KeyEvent.VK_CONTROL), new GActionHandler() {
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
            menuDateTime.getLastItem().setActionHandler(key('2', KeyEvent.VK_CONTROL), new GActionHandler() {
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
            menuDateTime.getLastItem().setActionHandler(key('3', KeyEvent.VK_CONTROL), new GActionHandler() {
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
            menuDateTime.getLastItem().setActionHandler(key('4', KeyEvent.VK_CONTROL), new GActionHandler() {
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
            menuDateTime.getLastItem().setActionHandler(key('5', KeyEvent.VK_CONTROL), new GActionHandler() {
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
            menuDateTime.getLastItem().setActionHandler(key('6', KeyEvent.VK_CONTROL), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    targetTimeOfDay = 12;
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Solar Noon{^7}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('7', KeyEvent.VK_CONTROL), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    targetTimeOfDay = (float)SunPos.convertSolarTimeToLocalTime(12.0);
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });

            menuDateTime.addItem("Sunset{^8}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuDateTime.getLastItem().setActionHandler(key('8', KeyEvent.VK_CONTROL), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    targetTimeOfDay = (float)SunPos.getSunsetTime();
                    m_iAnimateDateTime = ANIMATE_TO_SIGNIFICANT_TIME;
                    m_fAnimateDateTimeIncrement = 0;
                    return true;
                }
            });


            // Set up Animate menu...

            menuAnimate = new GMenu().setAsPopupMenu(buttonAnimate, LINK_STYLE.Outline)
                                            .setWidth(iGap * 40);

            menuAnimate.addItem(new GGlyph(iconTick), "Animate Time of Day", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuAnimate.getLastItem().setActionHandler(new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Channel 0 is time of day. The play controls are shown and focus moves to the
                    // speed slider, so the keyboard adjusts speed next.
                    SunPath.toggleAnimating(ajmSunPath.ANIMATE_Time);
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
                    SunPath.toggleAnimating(ajmSunPath.ANIMATE_Date);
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
                    SunPath.toggleAnimating(ajmSunPath.ANIMATE_Latitude);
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
                    SunPath.toggleAnimating(ajmSunPath.ANIMATE_Longitude);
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
            menuHelp = new GMenu().setAsPopupMenu(buttonHelp, LINK_STYLE.Outline)
                                            .setAlignment(ALIGN.BottomRight)
                                            .setWidth(panelWidth);

            menuHelp.addItem("Interface Overview{^O}", LISTITEM_TYPE.Selectable, buttonHeight);
            // Set the handler for the last item
            menuHelp.getLastItem().setActionHandler(key('O', KeyEvent.VK_CONTROL), new GActionHandler() {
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
                                        setLocationLabel();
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
                                        setLocationLabel();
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
                                        setLocationLabel();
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
            menuHelp.getLastItem().setActionHandler(key('A', KeyEvent.VK_CONTROL), new GActionHandler() {
                public boolean handleAction(ACTION action) {
                    // Show about box.
                    ActiveWorkspace.setActiveDialog(panelAbout, ALIGN.Center);
                    return true;
                }
            });


            // *******************
            // World Map Button...
            // *******************

            buttonMap = new GButton("Location Map")
                .addTo(ActiveWorkspace, ALIGN.BottomLeft)
                    .setSize(iGap * 20, buttonHeight)
                        .setCaptionAlignment(3, 3)
                        .setDescription("Displays a world map for setting location.\nShortcut: F8 or L")
                        .setHelpInfo(((GHelpInfo)new GHelpInfo()
                                .setTargetAlignment(ALIGN.TopCenter, 0, 0)
                                .setTrackerAlignment(ALIGN.BottomCenter, 0, -iGap))
                                .setCaptionDistance(0, -32 * iGap))
                        .setActionHandler('L', KeyEvent.VK_F8, new GActionHandler() {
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

            tablistDiagram = new GTabList()

              .addTo(ActiveWorkspace, ALIGN.BottomLeft)

              .setSize(((buttonHeight + iGap + iGap) * 4), buttonHeight)

              .setDescription("Sun-path diagram type.")

              .setHelpInfo(((GHelpInfo)new GHelpInfo()
                                        .setTargetAlignment(ALIGN.TopCenter, 0, 0)
                                        .setTrackerAlignment(ALIGN.BottomCenter, 10 * iGap, -iGap)
                                        .setCaption("Choose the type of sun-path diagram to show.\nShortcut: A/Q"))
                                                    .setCaptionDistance(0, -22 * iGap))

              .setInternalSpacing(iGap)

                   .setAllowMultipleSelect(false)

                        .setHilightSelection(true)

                                 .setArrowSize(2 * iGap)

                                           .setArrowAlign(TOP)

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

            tablistAltitude = new GTabList()

              .addTo(ActiveWorkspace, ALIGN.BottomLeft)

              .setSize(((buttonHeight + iGap + iGap) * 4), buttonHeight)

              .setDescription("Solar altitude projection.")

              .setHelpInfo("Choose how the solar altitude is\nprojected onto the diagram.\nShortcut: S/W", ALIGN.TopCenter, ALIGN.BottomCenter, -5 * iGap, -8 * iGap)

              .setAlignContent(ALIGN.Center)

              .setInternalSpacing(iGap)

                   .setArrowSize(2 * iGap)

                     .setArrowAlign(TOP)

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

            buttonLineStyle = new GButton("Line Style")
                    .addTo(ActiveWorkspace, ALIGN.BottomRight)
                    .setSize(18 * iGap, buttonHeight)
                    .setCaptionAlignment(3, 3, 0, 0)
                    .setDescription("Set the sun-path line style.\nShortcut: F9 or P")
                    .setHelpInfo(((GHelpInfo)new GHelpInfo()
                            .setTargetAlignment(ALIGN.TopCenter, 0, 0)
                            .setTrackerAlignment(ALIGN.BottomRight, 11 * iGap, -iGap))
                            .setCaptionDistance(0, -6 * iGap))
                    .setActionHandler('P', KeyEvent.VK_F9, new GActionHandler() {
                                    public boolean handleAction(ACTION action) {
                                        // Close any open popup.
                                        ActiveWorkspace.cancelActivePopup();
                                        // Update controls.
                                        switch (SunPath.getPathStyle()) {
                                            // Style codes 0 solid, 1 dashed and 2 dots match the
                                            // radio handlers below. Any other code falls back to
                                            // showing Solid.
                                            case ajmSunPath.PATH_DashedLine: { radioDashedLine.setCheckedWithoutNotifying(true); break; }
                                            case ajmSunPath.PATH_Dotted: { radioDotted.setCheckedWithoutNotifying(true); break; }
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
            buttonComponents = new GButton("Components")
                .addTo(ActiveWorkspace, ALIGN.BottomRight)
                    .setCaptionAlignment(3, 3, 0, 0)
                        .setSize(iGap * 20, buttonHeight)
                            .setDescription("Choose diagram components to display.\nShortcut: F10 or C")
                            .setHelpInfo(ALIGN.TopCenter, ALIGN.BottomRight, 4 * iGap, -18 * iGap)
                            .setActionHandler('C', KeyEvent.VK_F10, new GActionHandler() {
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

            tablistInteractive = new GTabList()

              .addTo(ActiveWorkspace, ALIGN.CenterRight)

              .setSize(tabButtonSize, 150)

              .setFitToContents(true)

              .setDescription("Select modifier.")

              .setHelpInfo("Select model or view\nparameters to change\nusing interactive slider.", ALIGN.CenterLeft, ALIGN.CenterRight, -20 * iGap, -4 * iGap)

              .setAlignContent(ALIGN.Center)

              .setAllowMultipleSelect(false)

              .setInternalSpacing(0)

                .setArrowSize((int)ceil(1.5f * iGap))

                  .setArrowAlign(LEFT)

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
                                 inc = ActiveEvent.isModifierKeyPressed(KeyEvent.VK_CONTROL) ? (1f / 60f) : (5f / 60f);
                                   break;
                               }
                               case MinusSmall: {
                                   // Ctrl gives one-minute steps, otherwise five minutes.
                                 inc = ActiveEvent.isModifierKeyPressed(KeyEvent.VK_CONTROL) ? (-1f / 60f) : (-5f / 60f);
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

            editLat = new GValueEditor()
                .addTo(panelWorldMap, iGap, iGap, editorWidth + iGap, buttonHeight + iGap)
                    .setValueRange(0, -90, 90)
                    .setValueIncrements(0.5f, 5, false)
                    .setDescription("The latitude of the location,\nin degrees (-90 to 90).")
                    .setFormat("Lat:\n", m_sMapFormat, 0.1f)
                        .setShowIncrementButtons(true)
                            .setCaptionOffset(0, 2)
                                .setActionHandler(new GActionHandler() {
                                  public boolean handleAction(ACTION action) {
                                      setLocation(radians(editLat.getValue()), SunPos.getLongitude());
                                    return true;
                                }
                    });

            editLng = new GValueEditor()
                .addTo(panelWorldMap, editLat.Extents.Right, iGap, editLat.Extents.Right + editorWidth, buttonHeight + iGap)
                        .setValueRange(0, -180, 180)
                        .setValueIncrements(0.5f, 5, false)
                        .setDescription("The longitude of the location,\nin degrees (-180 to 180).")
                        .setFormat("Lng:\n", m_sMapFormat, 0.1f)
                            .setShowIncrementButtons(true)
                                .setCaptionOffset(0, 2)
                                    .setActionHandler(new GActionHandler() {
                                      public boolean handleAction(ACTION action) {
                                          setLocation(SunPos.getLatitude(), radians(editLng.getValue()));
                                          return true;
                                        }
                                    });

            editTZ = new GValueEditor()
                .addTo(panelWorldMap, editLng.Extents.Right, iGap, editLng.Extents.Right + editorWidth, buttonHeight + iGap)
                    .setValueRange(0, -13, 13)
                    .setValueIncrements(0.5f, 1, false)
                    .setDescription("The local time zone at the current\nlocation, in hours (-12 to 12).")
                    .setFormat("TZ:\n", "%.1fhrs", 0.5f)
                        .setVisible(imgWorldLarge != null)
                            .setShowIncrementButtons(true)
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
            buttonMapSize = new GButton((imgWorldLarge != null) ? glyphSmaller : glyphLarger)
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
            buttonMapFactor = new GButton("0.5")
                        .addTo(panelWorldMap, 3 * iGap, imageWorldMap.Extents.Bottom - (2 * iGap) - buttonHeight, 3 * iGap + (int)(1.5f * buttonHeight), imageWorldMap.Extents.Bottom - (2 * iGap))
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
            menuMapFactor = new GMenu().setAsPopupMenu(buttonMapFactor)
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
            panelLineStyle = new GPanel("\bSun-Path Line Style")
                .addTo(ActiveWorkspace, 0, 0, buttonLineStyle.getWidth() + buttonComponents.getWidth() + iGap, 5 * buttonHeight)
                    .setAlignment(ALIGN.TopRight, iGap + buttonComponents.getWidth(), -iGap)
                    .setParentButton(buttonLineStyle, LINK_STYLE.Outline)
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setPadding(iGap)
                        .hide();

            radioSolidLine = new GRadioButton("Solid Line").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setGroup(radioSolidLine)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setPathStyle(ajmSunPath.PATH_SolidLine);
                            return true;
                        }
            });

            radioDashedLine = new GRadioButton("Dashed Line").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setGroup(radioSolidLine)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setPathStyle(ajmSunPath.PATH_DashedLine);
                            return true;
                        }
            });

            radioDotted = new GRadioButton("Dots").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setGroup(radioSolidLine)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setPathStyle(ajmSunPath.PATH_Dotted);
                            return true;
                        }
            });

            new GShape(LINE)
                                    .setHeight(iGap)
                            .addTo(panelLineStyle, ALIGN.TopLeft)
                        .setAlignContent(ALIGN.Center);

            // Auto-toggle flips the check before the handler runs, so isChecked already holds the
            // new state there.
            toggleSunPathDifferent = new GCheckBox("Current Sun Path Different").setHeight(toggleHeight)
                .addTo(panelLineStyle, ALIGN.TopLeft).setAutoToggle(true)
                    .setActionHandler(new GActionHandler() {
                        public boolean handleAction(ACTION action) {
                            SunPath.setShowCurrentSunPathDifferent(toggleSunPathDifferent.isChecked());
                            return true;
                        }
            });

            sliderMinutesPerDot = new GButtonSlider("Minutes per Dot").setHeight(buttonHeight)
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

            sliderDaysPerDot = new GButtonSlider("Days per Dot").setHeight(buttonHeight)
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

            sliderDotSize = new GButtonSlider("Individual Dot Size").setHeight(buttonHeight)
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

            panelComponents = new GPanel()
                .addTo(ActiveWorkspace, 0, 0, buttonLineStyle.getWidth() + buttonComponents.getWidth() + iGap, 7 * buttonHeight + iGap)
                    .setAlignment(ALIGN.TopRight, 0, -iGap)
                    .setParentButton(buttonComponents, LINK_STYLE.Outline)
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setPadding(0)
                        .hide();

             // Multiple selection lets each row act as an independent checkbox. Hilighting is off,
             // so only the ticks show state.
             listComponents = new GList()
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

            panelViewSelector = new GPanel("")
                .addTo(ActiveWorkspace, width - iGap - panelWidth, buttonViewSelector.Extents.Bottom + iGap, width - iGap, buttonViewSelector.Extents.Bottom + (2 * buttonHeight) + (3 * iGap))
                    .setAlignment(ALIGN.BottomRight, iGap + buttonDisplay.getWidth() + iGap + buttonHelp.getWidth(), iGap)
                    .setParentButton(buttonViewSelector, LINK_STYLE.Outline)
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                    .setPadding(0);

            // A five-column grid. The nine view buttons below fill cells 0–4 on row 0 and cells
            // 0–4 on row 1.
            GPanel view_panel = new GPanel("")
                .setSize(panelWidth, (2 * buttonHeight) + (3 * iGap)).addTo(panelViewSelector, ALIGN.TopLeft)
                    .setLayoutStrategy(LAYOUT.Grid, 5, false).showBackground(false)
                        .setPadding(iGap);


            // View buttons.

            buttonViewPersp = new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewPersp, 3, 3, 0, 0)
                      .setDescription("Perspective View (3D)\nShortcut: 1")
                      .setLayoutCell(0,0,1,1)
                        .setActionHandler('1', new GActionHandler() {
                         // Ctrl jumps straight to the view. Otherwise the camera animates there.
                         // QUARTER_PI is 45°.
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Persp, -QUARTER_PI, QUARTER_PI, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Persp, -QUARTER_PI, QUARTER_PI, zoomFactor);
                             updateViewItems(libVars.VIEW.Persp);
                             updateInterfaceItems();
                             return true;
                         }
             });


            buttonViewDown = new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewDown, 3, 3, 0, 0)
                        .setDescription("View From Above (+Z)\nShortcut: 2")
                        .setLayoutCell(1,0,1,1)
                        .setActionHandler('2', new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.View.setModified(true);
                             // Stored angles are set to 0 and π/2 (90°) before switching, and the
                             // camera goes to azimuth −90° and altitude 90°.
                             Model.View.setLastStoredAngles(0, HALF_PI);
                             if (ActiveEvent.isControlKeyPressed())
                                 Model.View.setView(libVars.VIEW.Persp, -HALF_PI, HALF_PI, zoomFactor);
                             else
                                 Model.View.animateTo(libVars.VIEW.Persp, -HALF_PI, HALF_PI, zoomFactor);
                             updateViewItems(libVars.VIEW.Persp);
                             updateInterfaceItems();
                             return true;
                         }
             });


            buttonViewAxon = new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewAxon, 3, 3, 0, 0)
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


            buttonViewPlan = new GButton()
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


            buttonViewFit = new GButton()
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


            buttonViewLeft = new GButton()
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


            buttonViewFront = new GButton()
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


            buttonViewRight = new GButton()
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


            buttonViewRear = new GButton()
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


            buttonViewReset = new GButton()
                    .addTo(view_panel, ALIGN.TopLeft)
                    .setGlyph(iconViewReset, 3, 3, 0, 0)
                        .setDescription("Reset View")
                        .setLayoutCell(4,1,1,1)
                        .setActionHandler(new GActionHandler() {
                         public boolean handleAction(ACTION action) {
                             Model.initialiseModelInView(true);
                             // The view angle is set to π/3 (60°) before the instant switch to the
                             // default −45°/45° perspective.
                             Model.View.setCameraAngle(THIRD_PI);
                             Model.View.setView(libVars.VIEW.Persp, -QUARTER_PI, QUARTER_PI, zoomFactor);
                             updateViewItems(libVars.VIEW.Persp);
                             return true;
                         }
            });


          // Opens on the camera's current azimuth in degrees. The range is ±180 and wraps at its
          // limits.
          sliderViewAzi = new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                    .setFormat("View Azimuth: ", "<?pi>°", 0.1f)
                        .setValueRange(degrees(Model.View.getCameraAzimuth()), -180, 180)
                            .setTickIncrements(15, 90, true)
                                  .setValueIncrements(1, 5, true)
                            .setShowIncrementButtons(true)
                            .setMargin(0, iGap)
                    .setWrapAtLimits(true)
            .setHasMomentum(true).setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                     Model.View.setCameraAzimuth(radians(sliderViewAzi.getValue()));
                     return true;
                 }
           });


          sliderViewAlt = new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                    .setFormat("View Altitude: ", "<?pi>°", 0.1f)
                        .setValueRange(degrees(Model.View.getCameraAltitude()), -180, 180)
                            .setTickIncrements(15, 90, true)
                                    .setValueIncrements(1, 5, true)
                         .setShowIncrementButtons(true)
                             .setMargin(0, iGap)
                    .setWrapAtLimits(true)
            .setHasMomentum(true).setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                         Model.View.setCameraAltitude(radians(sliderViewAlt.getValue()));
                     return true;
                  }
           });


          sliderViewZoom = new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                        .setFormat("Zoom Factor: ", "%.3f", 0.001f)
                            .setValueRange(Model.View.getCameraZoomFactor(), -20, 20)
                                .setTickIncrements(2, 10, true)
                                    .setValueIncrements(0.01f, 0.1f, true)
                         .setShowIncrementButtons(true)
                             .setMargin(0, iGap)
                    .setHasMomentum(true)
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
          sliderViewAngle = new GSlider()

            .setSize(panelWidth, (buttonHeight - iGap))
                .addTo(panelViewSelector, ALIGN.TopLeft)
                        .setFormat("View Angle: ", "%.1f°", 0.1f)
                            .setValueRange(degrees(Model.View.getCameraAngle()), 20, 120)
                                .setTickIncrements(5, 20, true)
                                    .setValueIncrements(1, 5, true)
                         .setShowIncrementButtons(true)
                              .setMargin(0, iGap)
                    .setHasMomentum(true)
                        .setShowHint(true)
              .setActionHandler(new GActionHandler() {
                 public boolean handleAction(ACTION action) {
                     float value = Model.View.getCameraAngle() - radians(sliderViewAngle.getValue());
                     Model.View.incrementCameraAngle(value);
                     return true;
                  }
            });


            // Additional commands.

           GPanel button_panel = new GPanel("")
                   .setSize(panelWidth, buttonHeight + iGap)
                        .addTo(panelViewSelector, ALIGN.TopLeft)
                            .setLayoutStrategy(LAYOUT.Row, -99, false)
                                .showBackground(false)
                                    .setPadding(iGap);

            // Two buttons share the row: each is half of panelWidth less three gaps.
            buttonAutoRotate = new GButton("Auto-Rotate").addTo(button_panel, ALIGN.TopLeft)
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


            buttonSlowDown = new GButton("Slow Down")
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

            panelDisplay = new GTabPanel("")
                .addTo(ActiveWorkspace, width - iGap - panelWidth, buttonDisplay.Extents.Bottom + iGap, width - iGap, buttonDisplay.Extents.Bottom + (40 * iGap) + iGap)
                    .setAlignment(ALIGN.BottomRight, iGap + buttonHelp.getWidth(), iGap)
                    .setLayoutStrategy(LAYOUT.Column, -99, false)
                        .setParentButton(buttonDisplay, LINK_STYLE.Outline)
                            .setArrowSize((int)ceil(1.5f * iGap))
                                .showBackground(true)
                                    .setPadding(iGap)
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
            labelShadows = new GLabel("\bShadow and Shading", DefaultColorScheme.TextHover, 37, 3)
                .setSize(pageWidth, labelHeight)
                    .addTo(page, ALIGN.TopLeft)
                        .setCaptionOffset(0,1)
                            .setMarginTop(5);

            // *************************
            toggleDiffuseShadows = new GCheckBox(iconCheck, "Show Diffuse Shading")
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
            toggleGroundShadows = new GCheckBox(iconCheck, "Show Ground Shadows")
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
            sliderGroundShadows = new GButtonSlider("Ground Shadow Color", "%.1f%%", 20, 0, 100, 0.1f, 5, 20, true)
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
            labelGndGrid = new GLabel("\bGround Grid", DefaultColorScheme.TextHover, 37, 3)
               .setSize(pageWidth, labelHeight)
                   .addTo(page, ALIGN.TopLeft)
                       .setCaptionOffset(0,1)
                           .setMarginTop(5);

            // *************************
            toggleGndGrid = new GCheckBox(iconCheck, "Show Grid Lines")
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
            toggleGndGrid2D = new GCheckBox(iconCheck, "Draw Grid as Flat 2D Background")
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
            sliderGndGrid = new GButtonSlider("Ground Grid Size", "%.1f%%",  15, 0, 100, 0.5f, 5, 20, true)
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
            sliderGndGridSecondLines = new GButtonSlider("Primary / Secondary Lines", "%.0f",  5, 1, 25, 1)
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
            labelOpenGL = new GLabel("\bOpenGL Tweaks")
                .setSize(pageWidth, labelHeight)
                    .setCaptionAlignment(37, 3).setColor(DefaultColorScheme.TextHover)
                        .addTo(page, ALIGN.TopLeft)
                        .setEnabled(usingOpenGL())
                            .setCaptionOffset(0,1)
                                .setMarginTop(5);

            // *************************
            toggleLineOffset = new GCheckBox(iconCheck, "Offset Ortho Lines by Half a Pixel")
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
            labelSurface = new GLabel("\bObject Surfaces")
                .setSize(pageWidth, labelHeight)
                    .setCaptionAlignment(37, 3)
                        .setColor(DefaultColorScheme.TextHover)
                            .addTo(page, ALIGN.TopLeft)
                                .setCaptionOffset(0,1)
                                    .setMarginTop(5);

            // *************************
            toggleLights = new GCheckBox(iconCheck, "Show Lighting Effects")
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
            sliderDirect = new GButtonSlider("Direct Light Level")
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
            sliderAmbient = new GButtonSlider("Ambient Light Level")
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
            sliderGlobalTransparency = new GButtonSlider("Global Transparency")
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
            labelOutlines = new GLabel("\bObject Outlines")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                            .setColor(DefaultColorScheme.TextHover)
                                .addTo(page, ALIGN.TopLeft)
                                    .setCaptionOffset(0,1)
                                        .setMarginTop(5);

            // *************************
            toggleSilhouette = new GCheckBox(iconCheck, "Show Silhouette")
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
            sliderSilhouetteWeight = new GButtonSlider("Silhouette Line Weight", "%.0f ", 25, 0, 100, 1, 5, 20, false)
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
            sliderStrokeWeight = new GButtonSlider("Outline Line Weight", "%.1f ", 3, 0, 10, 1, 1, 5, false)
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

            labelDrafting = new GLabel("\bDrafting Lines")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1)
                                       .setMarginTop(5);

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
            labelDimensions = new GLabel("\bDimension/Annotation Settings")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1)
                                       .setMarginTop(5);

            // *************************
            toggleDimSphere = new GCheckBox(iconCheck, "Use Spheres Instead of Ticks")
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
            toggleDimViewFollow = new GCheckBox(iconCheck, "Adjust Text Orientation with View")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setDimensionTextFollowsView(toggleDimViewFollow.isChecked());
                                    return true;
                           }
            });

            // *************************
            toggleDimViewDistance = new GCheckBox(iconCheck, "Adjust Text with View Distance")
                    .setSize(pageWidth, checkBoxHeight)
                        .addTo(page, ALIGN.TopLeft)
                    .setActionHandler(new GActionHandler() {
                          public boolean handleAction(ACTION action) {
                                Model.DisplaySettings.setDimensionTextReadbility(toggleDimViewDistance.isChecked());
                                    return true;
                           }
            });

            // *************************
            toggleDimViewZoom = new GCheckBox(iconCheck, "Adjust Text with View Zoom")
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
            labelDimFormat = new GLabel("\bDimension Format")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1)
                                       .setMarginTop(5);

            // *************************
            toggleDimImperial = new GCheckBox(iconCheck, "Imperial Dimensions")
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
            labelDimSize = new GLabel("\bDimension Size")
                    .setSize(pageWidth, labelHeight)
                        .setCaptionAlignment(37, 3)
                           .setColor(DefaultColorScheme.TextHover)
                               .addTo(page, ALIGN.TopLeft)
                                   .setCaptionOffset(0,1)
                                       .setMarginTop(5);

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

            panelAbout = new GPanel("\bAbout - " + libSys.getAppTitle())
                    .setSize(panelWidth, top + imageAbout.getHeight() + 3 + iGap + 3 + TextFontNormal.getLineHeight() + iGap)
                    .setAlignment(ALIGN.Center, 0, 0)
                        .setPadding(iGap)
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
            new GShape(LINE)
                .addTo(panelAbout, iGap,  top, imageAbout.getWidth() + iGap, top)
                    .setStrokeColor(DefaultColorScheme.BorderNormal)
                        .setAlignContent(ALIGN.Center);

            // The label sits one gap plus 3 below the separator. The panel height above adds up
            // these same steps.
            top += iGap + 3;

            // Add label with hyperlink.
            new GLabel(libSys.getCopyright() + " - http://app-author.example")
                    .addTo(panelAbout, iGap + 1, top, imageAbout.getWidth(), top + TextFontNormal.getLineHeight() + 4)
                        .setCaptionAlignment(37, 101)
                            .setClickable(true)
                                .setActionHandler(new GActionHandler() {
                   public boolean handleAction(ACTION action) {
                             link("http://app-author.example/");
                        return true;
                    }
            });


            // *************************************************
            // Set up panel for notifications.
            // *************************************************

            panelNotification = new GInfoPanel("\bNOTIFICATION")
                    .setSize(9 * buttonHeight, round(2.8f * buttonHeight))
                        .setLayoutStrategy(LAYOUT.Column, -99, false)
                        .setAlignment(ALIGN.Center, 0, 0)
                        .showBackground(true).setPadding(3 * iGap)
            ;

            // Shown by the Use Large Buttons handler, since that setting needs the app reopened.
            labelNotification = new GLabel("\bChanges to your preferences were successful.\nPlease REOPEN this application for these changes\nto take effect.")
                .addTo(panelNotification, ALIGN.None)
                    .setHeight(buttonHeight).setMarginTop(2 * iGap)
            ;

            //  Set flag that interface items have been initialised.
            bInterfaceItemsCreated = true;

        }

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

          Model.DisplaySettings.setLeftHanded(libSys.UserPrefs.getBoolean("left_handed", Model.DisplaySettings.getLeftHanded()));

          // load sun position parameters
          SunPos.setLocation(degreesToRadians(libSys.UserPrefs.getDouble("site_latitude", SunPos.getLatitudeInDegrees())), // convert to radians
                             degreesToRadians(libSys.UserPrefs.getDouble("site_longitude", SunPos.getLongitudeInDegrees())), // convert to radians
                             degreesToRadians(libSys.UserPrefs.getDouble("site_time_zone", SunPos.getTimeZone()) * 15.0));  // convert to longitude radians
          timeOfDay = libSys.UserPrefs.getFloat("time_of_day", timeOfDay);
          dayOfYear = libSys.UserPrefs.getFloat("day_of_year", dayOfYear);
          SunPos.setDayOfTheYear((int) dayOfYear, timeOfDay);
          // This runs after the location and the times are loaded, so the 3D sun path picks up all
          // of them together.
          SunPath.updateWorkingSunPos(SunPos);
          // This runs after the selection changes so the interactive slider matches the restored
          // tab.
          updateSliderInteractive();

          // load display settings
          Model.DisplaySettings.setGroundShadows(libSys.UserPrefs.getBoolean("display_ground_shadows", Model.DisplaySettings.getGroundShadows()));    
          if (!libSys.UserPrefs.getBoolean("display_diffuse_shadows", true)) Model.setDiffuseShadowTexture(null);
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
            sliderDraftOpacity.setValueWithoutNotifying(alpha(Model.DisplaySettings.getDraftOutlineColor()));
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
                if ((SunPath.getDiagramType() == ajmSunPath.DIAGRAM_Polar) || (SunPath.getDiagramType() == ajmSunPath.DIAGRAM_Chart))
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
            boolean visible = (m_bDisplayShadedObject) && ((SunPath.getDiagramType() == ajmSunPath.DIAGRAM_Dome) || (SunPath.getDiagramType() == ajmSunPath.DIAGRAM_Cylinder));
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
                                editHotSpotX.setValueWithoutNotifying(degrees(SelectionManager.getHotSpotPolar().getRelativeAzimuthAngle()));
                                editHotSpotY.setValueWithoutNotifying(degrees(SelectionManager.getHotSpotPolar().getRelativeAltitudeAngle()));
                                }
                            else {
                                editHotSpotX.setValueWithoutNotifying(degrees(SelectionManager.getHotSpotPolar().getAbsoluteAzimuthAngle()));
                                editHotSpotY.setValueWithoutNotifying(degrees(SelectionManager.getHotSpotPolar().getAbsoluteAltitudeAngle()));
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
          sliderInteractive.setTickIncrements(0.5f * 5.0f, tickFactor * 15.0f, true);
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
				int lastAxis = m_iSelectedAxis;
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
				return lastAxis != m_iSelectedAxis;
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
								align = TOP;
							else
								align = BOTTOM;
							if ((m_iSelectedAxis == 3) || (m_iSelectedAxis == 1))
							{
								if (isAndroidMode())
									radii = getAppropriateItemSize();
								align = BOTTOM;
							}
							// A negative radius puts the box below the location, away from a
							// pointer that is above it. For axis 1 or 3 the box always goes above.
							if (align == TOP)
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
						case KeyEvent.VK_TAB:
							return true;
						case KeyEvent.VK_UP:
						case KeyEvent.VK_DOWN:
						{
							// Step sizes are 0.5° plain, 5° with Shift and 0.1° with Control.
							// Shift wins when both are held.
							float delta = ActiveEvent.getKeyCode() == KeyEvent.VK_DOWN ? -0.5f : 0.5f;
							
							if (ActiveEvent.isModifierKeyPressed(KeyEvent.VK_SHIFT))
								delta *= 10.0f;
							else if (ActiveEvent.isModifierKeyPressed(KeyEvent.VK_CONTROL))
								delta /= 5.0f;

							float value = snapTo((float)SunPos.getLatitudeInDegrees() + delta, abs(delta));
							setLocation(//
								radians(value),//
								SunPos.getLongitude()//
								);
							return true;
						}					
						case KeyEvent.VK_LEFT:
						case KeyEvent.VK_RIGHT:
						{
							float delta = ActiveEvent.getKeyCode() == KeyEvent.VK_LEFT ? -0.5f : 0.5f;
							
							if (ActiveEvent.isModifierKeyPressed(KeyEvent.VK_SHIFT))
								delta *= 10.0f;
							else if (ActiveEvent.isModifierKeyPressed(KeyEvent.VK_CONTROL))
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


		class ajmSpinner extends GSpinner {

			@Override
			protected ajmSpinner getThis() { return this; }
			
			public ajmSpinner() { super(); }		

			@Override
			public boolean handlePointerEvent() {
				return super.handlePointerEvent();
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
				
				case KeyEvent.VK_X:
					// The key counts as managed even when there is no active hot-spot to nudge.
					if (Model.HotSpotManager.hasActiveHotSpot()) nudgeHotSpot(new PVector(nudgeIncrement(), 0, 0));
					break;

				case KeyEvent.VK_Y:
					if (Model.HotSpotManager.hasActiveHotSpot()) nudgeHotSpot(new PVector(0, nudgeIncrement(), 0));
					break;

				case KeyEvent.VK_Z:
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
						float d = (dayOfYear > targetDayOfYear) ? dayOfYear - 365.0f : dayOfYear;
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
					if (SunPath.isAnimating(ajmSunPath.ANIMATE_Date)
						|| SunPath.isAnimating(ajmSunPath.ANIMATE_Latitude)
						|| SunPath.isAnimating(ajmSunPath.ANIMATE_Longitude)) {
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
				return super.handlePointerEvent();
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
					int c = 0x04000000 + (int)(abs((float)SunPos.getLatitude() / HALF_PI) * 51.0f) * 0x01000000;
					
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
			gui.LookAndFeel.setArrowHeadStyle( libVars.ARROW_HEAD.Architectural, THIRD_PI, 0.25f );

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
			model01.addFacet( QUADS, 0, 1, 2, 3 );	// Facet 0 - Ground Plane

			model01.addFacet( QUADS, 4, 5, 6, 7 ).reverse();	// Facet 1
			model01.addFacet( QUADS, 1, 5, 4, 0 ).reverse();	// Facet 2
			model01.addFacet( QUADS, 2, 6, 5, 1 ).reverse();
			model01.addFacet( QUADS, 3, 7, 6, 2 ).reverse();
			model01.addFacet( QUADS, 0, 4, 7, 3 ).reverse();	// Facet 5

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
	
	//
	// The inner class to manage the selection.
	//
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
			return m_pSelectedGeometry != null;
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
						public boolean handlePositionChanging( lib3D.IHotSpot3D hotSpot, PVector newValue )
						{
							// With more than one axis arrow active, only the panel is updated, and
							// newValue is left as the hotspot reported it.
							if ( m_pModel.HotSpotManager.getActiveAxisArrows() > 1 )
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
								moveSelection( newValue.x - m_pSelectionCenter.x, newValue.y - m_pSelectionCenter.y, newValue.z - m_pSelectionCenter.z );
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
						public boolean handlePositionChanging( lib3D.IHotSpot3D hotSpot, PVector newValue )
						{
							// This hotspot always moves the selection, with no axis-arrow check.
							moveSelection( newValue.x - m_pSelectionCenter.x, newValue.y - m_pSelectionCenter.y, newValue.z - m_pSelectionCenter.z );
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
          if (gui.ActiveEvent.isModifierKeyPressed(KeyEvent.VK_CONTROL)) {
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
          (m_iCurrentSelectionMode == SELECT_Edge && lastSelectedEdge != m_pSelectedElement.getEdge())) {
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
        if (m_pHotSpot != null) m_pHotSpot.setModelPosition(m_pSelectionCenter);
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
      if (pointerButton == LEFT && !result && m_pModel != null) {
        //
        // Process the event.
        //
        switch (pointerEvent) {
          // Starts a pick. It clears the drag accumulation and records the current centre as the
          // reference that moveSelection(float), getMoveDistance and getMoveVector measure from.
          case POINTER_PRESSED: {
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
              case SELECT_Edge:
                m_pModel.Selection.setGeometryFilters(libVars.GEOM_FILTER.Edges);
                break;
              case SELECT_Vertex:
                m_pModel.Selection.setGeometryFilters(libVars.GEOM_FILTER.Vertices);
                break;
              case SELECT_Facet: 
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
            // Handled even with no hits. m_iPickListIndex is then -1, which the release case treats as out
            // of range and answers by clearing the selection.
            result = true;
          }
            break;
          case POINTER_RELEASED:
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
                  if (gui.ActiveEvent.isModifierKeyPressed(KeyEvent.VK_CONTROL)) {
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
                    (m_iCurrentSelectionMode == SELECT_Edge && lastSelectedEdge != m_pSelectedElement.getEdge())) {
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
            result = m_pSelectedGeometry != null;
            break;
          case POINTER_DRAGGED: {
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
          case POINTER_DOUBLE_CLICKED:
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
        if (m_iCurrentSelectionMode == SELECT_Object) {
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
          if (m_iCurrentSelectionMode == SELECT_Object) {
            geo.getExtents().drawDimensions(false);
          }
          else if (m_iCurrentSelectionMode == SELECT_Facet) {
            geo.drawOuterDimensions(null);
          } else {
            geo.drawOuterDimensions(m_pSelectedElement.getFacet());
          }
        }
        //
        // Highlight the geometry depending on the mode.
        //
        if (m_iCurrentSelectionMode != SELECT_Object) {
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
			
			// selection modes: 0 = object, 1 = facets, 2 = edges, 3 = vertices
			public boolean updateSelection()
			{
				if (m_pVertex != null || (m_iSelectionMode == SELECT_Vertex && m_pVertex != null))
				{
					m_pSelectionCenter.set( m_pVertex );
					m_pSurfaceNormal.set( lib3D.Z_Axis );
					m_bHasSurfaceNormal = false;
					return true;
				}
				else if (m_pEdge != null || (m_iSelectionMode == SELECT_Edge && m_pEdge != null))
				{
					m_pEdge.getMidPoint( m_pSelectionCenter );
					m_pSurfaceNormal.set( lib3D.Z_Axis );
					m_bHasSurfaceNormal = false;
					return true;
				}
				else if (m_pFacet != null || (m_iSelectionMode == SELECT_Facet && m_pFacet != null))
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
				if (m_iCurrentSelectionMode != SELECT_Object)
				{
					if (m_pVertex != null || (m_iCurrentSelectionMode == SELECT_Vertex && m_pVertex != null))
					{
						m_pVertex.moveBy( dx, dy, dz );
						return true;
					}
					else if (m_pEdge != null || (m_iCurrentSelectionMode == SELECT_Edge && m_pEdge != null))
					{
						m_pEdge.moveBy( dx, dy, dz );
						return true;
					}
					else if (m_pFacet != null || (m_iCurrentSelectionMode == SELECT_Facet && m_pFacet != null))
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
				if (m_pVertex != null || (m_iCurrentSelectionMode == SELECT_Vertex && m_pVertex != null))
				{
					result.set( m_pVertex );
					return true;
				}
				else if (m_pEdge != null || (m_iCurrentSelectionMode == SELECT_Edge && m_pEdge != null))
				{
					m_pEdge.getMidPoint( result );
					return true;
				}
				else if (m_pFacet != null || (m_iCurrentSelectionMode == SELECT_Facet && m_pFacet != null))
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
				return m_pFacet == null || !m_pFacet.getShapePositionLocked();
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
		}}

	////////////////////////////////////////////////////////////////////////////
	/// CLASS ajmSunPath
	////////////////////////////////////////////////////////////////////////////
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
		protected float m_pTrigTableCos[] 		= null;
		protected PVector m_pOuterCircleVertices[] = null;
		protected PVector m_pInnerCircleVertices[] = null;
		protected PVector m_pTickMarkVertices[] 	= null;
		protected float m_fOuterRadiusFactor 	= 1.025f;
		protected float m_fTickMarkFactor 		= 1.05f;
		protected PVector m_pCachedSunPosition 	= new PVector();
		protected boolean m_bIsTweening = false;
		protected float m_fTweenProgress = 0.0f;
		protected float m_fTweenEasingValue = 0.0f;
		protected int m_iTweenAltitudeProjectionFrom = -1;
		protected int m_iTweenDiagramTypeFrom = -1;


		public void updateWorkingSunPos(libSolar solPos) {
			m_pWorkingSunPos.setLocation(solPos);
		}
		
		public boolean isUpdateRequired() { return(m_bUpdateRequired); }

		public void setUpdateRequired(boolean required) {
			m_bUpdateRequired = required;
		}

		public float getRadius() { return(m_fRadius); }

		public ajmSunPath setRadius(float radii) {
			// Radii under 50 are raised to 50. The update flag makes the next begin-draw rebuild
			// the vertices.
			if (radii < 50f)
				radii = 50f;
			m_fRadius = radii;
			m_bUpdateRequired = true;
			return(this);
		}
		
		public PVector getCenter() { return(m_pCenter); }
		
		public ajmSunPath setCenter(PVector center) {
			m_pCenter.set(center);
			m_bUpdateRequired = true;
			return(this);
		}
		
		public ajmSunPath setCenter(float x, float y, float z) {
			m_pCenter.set(x, y, z);
			m_bUpdateRequired = true;
			return(this);
		}
		
		public PVector getCanvasPosition() { return(m_pCanvasPosition); }
		
		public int getDiagramType() { return(m_iDiagramType); }

		public ajmSunPath setDiagramType(int mapping) {
			if (m_iDiagramType != mapping) {
				// record the previous settings 
				// to use as the starting point for any tweening
				m_iTweenDiagramTypeFrom = m_iDiagramType;
				m_iTweenAltitudeProjectionFrom = m_iAltitudeProjection;
				// Progress starts one increment in, not at zero. A change made mid-tween restarts
				// from the stored settings, not from the half-blended picture.
				m_fTweenProgress = m_pModel.View.getTweenIncrement();
				// and set the new diagram type
				m_iDiagramType = mapping;	
				m_bIsTweening = true;
			} 
			return(this);
		}

		public int getAltitudeProjection() { return(m_iAltitudeProjection); }

		public ajmSunPath setAltitudeProjection(int projection) {
			if (m_iAltitudeProjection != projection) {
				// record the previous settings 
				// to use as the starting point for any tweening
				m_iTweenDiagramTypeFrom = m_iDiagramType;
				m_iTweenAltitudeProjectionFrom = m_iAltitudeProjection;
				m_fTweenProgress = m_pModel.View.getTweenIncrement();
				// and set the new projection
				m_iAltitudeProjection = projection;	
				m_bIsTweening = true;
			} 
			return(this);
		}
		
		public int getPathStyle() { return(m_iPathStyle); }

		public ajmSunPath setPathStyle(int style) {
			m_iPathStyle = style;
			return(this);
		}
		
		public float getSunSize() { 
			// A negative size is a multiplier of the zoom-relative point size: the default -1.5
			// draws 1.5 times that size.
			if (m_fSunSize < 0.0f) {
				return(-m_fSunSize * m_pModel.getZoomRelativePointSize());
			} else {
				return(m_fSunSize);
			}
		}

		public ajmSunPath setSunSize(float newSize) {
			m_fSunSize = newSize;
			return(this);
		}

		public float getDotSize() { return(m_fDotSize); }

		public ajmSunPath setDotSize(float newSize) {
			m_fDotSize = constrain(newSize, 0.1f, 20.0f);
			return(this);
		}

		public float getHoursPerDot() { return(m_fHoursPerDot); }

		public ajmSunPath setHoursPerDot(float hours) {
			// The lower bound is one minute in hours, so dots fall every 1 minute to 2 hours.
			m_fHoursPerDot = constrain(hours, 0.016666666f, 2.0f);
			return(this);
		}

		public float getDaysPerDot() { return(m_iDaysPerDot); }

		public ajmSunPath setDaysPerDot(int days) {
			// The date interval is limited to 1 to 31 days.
			m_iDaysPerDot = constrain(days, 1, 31);
			return(this);
		}

		public boolean getShowCurrentSunPos() { 
			return(m_pDisplayOptions.get(OPTION_ShowCurrentSunPos)); 
		}

		public ajmSunPath setShowCurrentSunPos(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowCurrentSunPos, state);
			return(this);
		}

		public boolean getShowCurrentSunPath() { 
			return(m_pDisplayOptions.get(OPTION_ShowCurrentSunPath)); 
		}

		public ajmSunPath setShowCurrentSunPath(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowCurrentSunPath, state);
			return(this);
		}

		public boolean getShowAnalemmaLines() { 
			return(m_pDisplayOptions.get(OPTION_ShowAnalemmaLines)); 
		}

		public ajmSunPath setShowAnalemmaLines(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowAnalemmaLines, state);
			return(this);
		}

		public boolean getShowMonthlyLines() { 
			return(m_pDisplayOptions.get(OPTION_ShowMonthlyLines)); 
		}

		public ajmSunPath setShowMonthlyLines(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowMonthlyLines, state);
			return(this);
		}

		public boolean getShowMonthNames() { 
			return(m_pDisplayOptions.get(OPTION_ShowMonthNames)); 
		}

		public ajmSunPath setShowMonthNames(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowMonthNames, state);
			return(this);
		}

		public boolean getShowChartBorder() { 
			return(m_pDisplayOptions.get(OPTION_ShowChartBorder)); 
		}

		public ajmSunPath setShowChartBorder(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowChartBorder, state);
			return(this);
		}
		
		public boolean getShowChartLines() { 
			return(m_pDisplayOptions.get(OPTION_ShowChartLines)); 
		}

		public ajmSunPath setShowChartLines(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowChartLines, state);
			return(this);
		}

		public boolean getShowDayAndNight() { 
			return(m_pDisplayOptions.get(OPTION_ShowDayAndNight)); 
		}

		public ajmSunPath setShowDayAndNight(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowDayAndNight, state);
			return(this);
		}
		
		public boolean getShowCurrentSunPathDifferent() { 
			return(m_pDisplayOptions.get(OPTION_ShowCurrentSunPathDifferent)); 
		}

		public ajmSunPath setShowCurrentSunPathDifferent(boolean state) {
			m_pDisplayOptions.set(OPTION_ShowCurrentSunPathDifferent, state);
			return(this);
		}
		
		public boolean getMatchChartToHemisphere() { 
			return(m_pDisplayOptions.get(OPTION_MatchChartToHemisphere)); 
		}

		public ajmSunPath setMatchChartToHemisphere(boolean state) {
			m_pDisplayOptions.set(OPTION_MatchChartToHemisphere, state);
			return(this);
		}
		
		/**
		 * For example, speed 15 moves the location 1.5 degrees, the time 1 hour and the date 3
		 * days per frame. Speed 1 gives 0.1 degrees, 4 minutes and 0.2 days.
		 */
		public ajmSunPath setAnimationSpeed(float speed) {
			speed = constrain(speed, 1.0f, 100.0f);
			// the location animation speed is expressed as a multiple of 0.1 degrees
			// (minimum 0.1 degree)
			m_dLocationIncrement = max(
					radians(0.1f),
					radians(speed * 0.1f)
					);
			// if the current increment is negative 
			// make sure to leave it that way!
			if (m_dLatitudeIncrement < 0.0)
				m_dLatitudeIncrement = -m_dLocationIncrement;
			else
				m_dLatitudeIncrement = m_dLocationIncrement;
			// the time animation speed is 4 minutes * speed level (minimum 0.1 minute)
			m_dTimeIncrement = max(0.0016666667f, speed / 15.0f);
			// the date animation speed is a fifth of a day times the speed level
			// (minimum 0.05 days)
			m_fDateIncrement = max(1.0f / 20.0f, speed / 5.0f);
			return(this);
		}
		
		public boolean isAnimating() { return(!m_pAnimations.isEmpty()); }
		
		public boolean isAnimating(int parameter) {
			if ((parameter >= 0) && (parameter < ANIMATE_MAX))
				return(m_pAnimations.get(parameter));
			return(false);
		}
		
		public boolean setAnimating(int parameter, boolean state) {
			if ((parameter >= 0) && (parameter < ANIMATE_MAX)) {
				m_pAnimations.set(parameter, state);
				return(true);
			}
			return(false);
		}
		
		public void toggleAnimating(int parameter) {
			if ((parameter >= 0) && (parameter < ANIMATE_MAX)) {
				m_pAnimations.flip(parameter);
			}
		}
		
		/**
		 * The saved set is only replaced when something is running, so a second cancel keeps the
		 * first saved set.
		 */
		public void cancelAnimation() {
			if (isAnimating())
				m_pPreviousAnimations = (BitSet) m_pAnimations.clone();
			m_pAnimations.clear();
		}

		/**
		 * With nothing saved, restarting falls back to animating the time (bit 0).
		 */
		public void restartAnimation() {
			if ((m_pPreviousAnimations == null) || (m_pPreviousAnimations.isEmpty()))
				setAnimating(ANIMATE_Time, true);
			else
				for (int i = 0; i < ANIMATE_MAX; i++)
					m_pAnimations.set(i, m_pPreviousAnimations.get(i));
		}

		/**
		 * This returns true on any change of hover state, including leaving, so callers redraw
		 * once when the cursor exits. The hit box is 25 by 25 pixels around the canvas position. A
		 * negative position means the point is not on the canvas.
		 */
		public boolean isMouseOver() {
			boolean result = false;
			int radii = 12;
			// only test when we're drawn on the canvas
			if ((m_pCanvasPosition.x >= 0) && (m_pCanvasPosition.y >= 0)) {
				// are we inside a boundary of a specified number of pixels?
				result = (mouseX >= m_pCanvasPosition.x - radii)
						&& (mouseX <= m_pCanvasPosition.x + radii)
						&& (mouseY >= m_pCanvasPosition.y - radii)
						&& (mouseY <= m_pCanvasPosition.y + radii);
			}

			// has our hover-state changed since the last call?
			if (result != m_bIsHovering) {
				// yes! update state and return true
				m_bIsHovering = result;
				if (m_bIsHovering) {
					cursor(HAND);
				} else {
					cursor(ARROW);
				}
				return(true);
			} else
				// no, we're not interested!
				return(result);
		}
		
		public ajmSunPath(lib3D model, float x, float y, float z, float radii) {
			// Geometry3D is an inner class of lib3D, so model becomes its enclosing instance
			// through this qualified super call.
			model.super();
			if (model == null) {
				throw new NullPointerException("ERROR: ajmSunPath "
						+ "cannot have a null model object.");
			}
			m_pModel = model;
			m_pCanvas = m_pModel.getGraphicsCanvas();
			m_pModel.addBeginDrawEventListener(this);
			m_pModel.addEndDrawEventListener(this);
			// m_pCenter stays null until here, and setCenter, setRadius and initialiseArrays all
			// read it, so this must come first.
			m_pCenter = addVertex(x, y, z);
			setRadius(radii);
			// turn on some options by default
			m_pDisplayOptions.set(OPTION_ShowCurrentSunPos, true);
			m_pDisplayOptions.set(OPTION_ShowCurrentSunPath, true);
			m_pDisplayOptions.set(OPTION_ShowMonthlyLines, true);
			m_pDisplayOptions.set(OPTION_ShowAnalemmaLines, true);
			m_pDisplayOptions.set(OPTION_ShowMonthNames, true);
			m_pDisplayOptions.set(OPTION_ShowChartBorder, true);
			m_pDisplayOptions.set(OPTION_ShowChartLines, true);
			// This must follow setRadius because the vertex arrays are built from the radius at
			// the time of the call.
			initialiseArrays();
		}
		
		@Override
		public void handleBeginDraw(lib3D model, PGraphics canvas) {
			if (m_bIsTweening) {
				m_fTweenProgress += m_pModel.View.getTweenIncrement();
				// Sine ease-in-out: progress 0 gives 0, 0.5 gives 0.5 and 1 gives 1, so the change
				// starts and ends slowly.
				m_fTweenEasingValue = (1 + sin(-HALF_PI + (m_fTweenProgress * PI)))/2.0f;
				// Progress is a float sum of increments, so it may never equal 1 exactly. On
				// finishing, the "from" values are set to the current ones so the chart draws as
				// if no tween were running.
				if (m_fTweenProgress > 0.999f) {
					m_iTweenDiagramTypeFrom = m_iDiagramType;
					m_iTweenAltitudeProjectionFrom = m_iAltitudeProjection;
					m_fTweenEasingValue = 0.0f;
					m_fTweenProgress = 0.0f;
					m_bIsTweening = false;
				}
			}
			if (m_bUpdateRequired)
				updatePosition();
			// transform the position in model space into a canvas position
			m_pModel.View.modelToCanvas(m_pCenter, this.m_pCanvasPosition);
			// cache a value for the sun's current projected position to speed up drawing
			chartCoordinates((float) gui.SunPos.getSunAzimuthCWFromNorth(), (float) gui.SunPos.getSunAltitude(),
					m_pCachedSunPosition);
		}

		@Override
		public void handleEndDraw(lib3D model, PGraphics canvas) {
			// Requesting redraws keeps frames coming until the tween finishes.
			if (m_bIsTweening)
				gui.redraw(2);
			if (isAnimating()) {
				// update the sun time settings if we're animating it
				if (isAnimating(ANIMATE_Time) || isAnimating(ANIMATE_Date)) {
					double time = gui.SunPos.getLocalTime();
					if (isAnimating(ANIMATE_Time)) {
						time += m_dTimeIncrement;
						// Time restarts at 0 rather than carrying the overshoot. When date and
						// time both animate, the date advances one whole day only at this wrap.
						if (time > 24.0) {
							if (isAnimating(ANIMATE_Date))
								gui.dayOfYear += 1.0f;
							time = 0.0;
						}
					} else if (isAnimating(ANIMATE_Date))
						gui.dayOfYear += m_fDateIncrement;
					gui.setDateTime(gui.dayOfYear, time);
				}
				// update the observer location if it's animating
				if ((isAnimating(ANIMATE_Latitude)) || (isAnimating(ANIMATE_Longitude))) {
					double latitude = gui.SunPos.getLatitude();
					double longitude = gui.SunPos.getLongitude();
					if (isAnimating(ANIMATE_Latitude)) {
						// latitudes are animated as degree increments
						// but if we've reached an extent, the latitude
						// should switch from north to south (or vice versa).
						double extent = 1.5620696544647217; // about 89.5 degrees
						// The step is added first; at the extent, latitude is clamped and the
						// direction reverses, so it bounces between the poles instead of passing them.
						latitude += m_dLatitudeIncrement;
						if (latitude > extent) {
							m_dLatitudeIncrement = -m_dLocationIncrement;
							latitude = extent;
						}
						if (latitude <= -extent) {
							m_dLatitudeIncrement = m_dLocationIncrement;
							latitude = -extent;
						}
					}
					if (isAnimating(ANIMATE_Longitude)) {
						// longitudes are animated as degree increments
						// and wrapped back into the range -PI to PI
						longitude += 2.0 * m_dLocationIncrement;
						longitude = lib3D.wrapAngleAtPI((float)longitude);
					}
					gui.setLocation(latitude, longitude);
				} 
				// make sure we update display at the end of the animation sequence
				gui.redraw(2);
			}
		}

		@Override
		public void update(boolean recalculate) {
			// Extents are reset before the base update so stale bounds from a former radius or
			// center are dropped. The box runs from the chart plane up to one radius above it.
			m_pExtents.reset();
			super.update(recalculate);
			// include the chart's extents in the model space
			m_pExtents.update(m_pCenter.x + m_fRadius, m_pCenter.y + m_fRadius, 
					m_pCenter.z + m_fRadius);
			m_pExtents.update(m_pCenter.x - m_fRadius, m_pCenter.y - m_fRadius, 
					m_pCenter.z);
		}
		
		/**
		 * The chart never reports a hit, so ray picking passes through it.
		 */
		@Override
		public int intersect(lib3D.HitTestRay3D ray3D) { return (0); } 

		@Override
		public int select(lib3D.HitTestRay3D ray3D) {	return(0); }
		
		@Override
		public PVector getSurfaceNormal(PVector result) {
			// The chart lies in the XY plane, so the normal is always the Z axis. A caller's
			// vector is reused when given.
			if (result == null)
				result = new PVector();
			result.set(lib3D.Z_Axis);
			return(result);
		}

		@Override
		public boolean draw(libVars.RENDER_MODE renderMode, libVars.RENDER_COLOR colourMode) {
			if (!isVisible())
				return (false);
			switch (renderMode) {
			case Surface:
			case Transparent:
				// The sun sphere is a filled shape, so it is skipped when no colour mode is set.
				if (colourMode != libVars.RENDER_COLOR.None)
					drawSurface();
				break;
			case Outline:
				drawOutline();
				break;

			default:
				break;
			}
			return (true);
		}

		@Override
		protected void drawOutline() {
			// various and sundry configurable lines...
			m_pCanvas.pushStyle();
			// solstice lines: yellow, extended width
			if (getShowMonthlyLines()) {
				m_pCanvas.stroke(0xFFFFFF00);
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight() + 0.5f);
				drawDailySunPathLine(172, m_iPathStyle);
				drawDailySunPathLine(354, m_iPathStyle);
				// draw the monthly lines in between: dimmed, standard width
				m_pCanvas.stroke(0x88FFDD00);
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight());
				// d takes 324, 294, 264, 234, 204 and 174, all between the two solstice lines.
				for (int d = 324; d > 172; d -= 30) {
					drawDailySunPathLine(d, m_iPathStyle);
				}
			}
			if (getShowAnalemmaLines()) {
				// Both limits start at noon and are widened to the earliest sunrise and latest
				// sunset of either solstice. The loop excludes stopHr.
				int startHr = 12;
				int stopHr = 12;
				if (getShowDayAndNight()) {
					// show the lines for every hour of the day and night
					startHr = 0;
					stopHr = 24;
				} else {
					// otherwise cover the earliest sunrise and latest sunset of both solstices
					m_pWorkingSunPos.setDayOfTheYear(172, 12.0);
					if (Math.floor(m_pWorkingSunPos.getSunriseTime()) < startHr)
						startHr = (int) Math.floor(m_pWorkingSunPos.getSunriseTime());
					if (Math.ceil(m_pWorkingSunPos.getSunsetTime()) > stopHr)
						stopHr = (int) Math.ceil(m_pWorkingSunPos.getSunsetTime());
					m_pWorkingSunPos.setDayOfTheYear(355, 12.0);
					if (Math.floor(m_pWorkingSunPos.getSunriseTime()) < startHr)
						startHr = (int) Math.floor(m_pWorkingSunPos.getSunriseTime());
					if (Math.ceil(m_pWorkingSunPos.getSunsetTime()) > stopHr)
						stopHr = (int) Math.ceil(m_pWorkingSunPos.getSunsetTime());
				}
				m_pCanvas.stroke(0x88FFDD00);
				// Noon is skipped here and drawn last so the yellow line lies on top of the
				// others.
				for (int hr = startHr; hr < stopHr; hr++) {
					if (hr != 12.0f)
						drawHourlySunPathLine(hr, m_iPathStyle);
				}
				// draw the midday (12 pm) line in yellow
				m_pCanvas.stroke(0xFFFFFF00);
				drawHourlySunPathLine(12.0f, m_iPathStyle);
			}

			// draw the current sunpath
			if (getShowCurrentSunPath()) {
				int style = m_iPathStyle;
				m_pCanvas.stroke(m_pModel.DisplaySettings.getHiliteColor());
				m_pModel.canvasStrokeWeight(m_pModel.DisplaySettings.getStrokeWeight() + 0.5f);
				if (getShowCurrentSunPathDifferent()) {
					// toggle the path style
					style = ((m_iPathStyle != PATH_SolidLine) ? PATH_SolidLine : PATH_Dotted);
				}
				drawDailySunPathLine(gui.SunPos.getDayOfTheYear(), style);
			}
			// draw the chart border, outer and inner lines, tick-marks etc.
			drawDiagramLines();

			m_pCanvas.popStyle();
		}

		@Override
		protected void drawSurface() {
			// The sun is drawn only at or above the horizon, unless night hours are shown.
			if (getShowCurrentSunPos() && (getShowDayAndNight() || (gui.SunPos.getSunAltitude() >= 0.0))) {
				m_pCanvas.fill(m_pModel.DisplaySettings.getHiliteColor());
				// draw the current sun position
				m_pModel.drawSphere3D(m_pCachedSunPosition, getSunSize());
			}
		}

		protected void initialiseArrays() {
			float phi = 0.0f;
			// 72 steps of TWO_PI/72 give 5 degrees each. Adding HALF_PI makes index 0 the +Y point
			// of the circle.
			float phiFactor = (TWO_PI / 72.0f);
			float outerRadius = (m_fOuterRadiusFactor * m_fRadius);
			float tickRadius = (m_fTickMarkFactor * m_fRadius);

			// pre-compute sin and cos of 5 degree increments
			m_pTrigTableSin = new float[72];
			m_pTrigTableCos = new float[72];
			m_pOuterCircleVertices = new PVector[72];
			m_pInnerCircleVertices = new PVector[72];
			m_pTickMarkVertices = new PVector[72];

			for (int p = 0; p < 72; p++) {
				// start at the top of the unit circle and move counterclockwise
				float angle = phi + HALF_PI;
				m_pTrigTableSin[p] = sin(angle);
				m_pTrigTableCos[p] = cos(angle);
				// compute 3D points projected onto the XY plane
				m_pOuterCircleVertices[p] = new PVector(
						m_pCenter.x + (outerRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (outerRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pInnerCircleVertices[p] = new PVector(
						m_pCenter.x + (m_fRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (m_fRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pTickMarkVertices[p] = new PVector(
						m_pCenter.x + (tickRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (tickRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				// continue in 5 degree increments
				phi += phiFactor;
			}
			m_bUpdateRequired = false;
		}

		/**
		 * This reuses the PVectors allocated by initialiseArrays, so that must have run first.
		 * Only positions change; the trig tables stay fixed.
		 */
		public void updatePosition() {
			float outerRadius = (m_fOuterRadiusFactor * m_fRadius);
			float tickRadius = (m_fTickMarkFactor * m_fRadius);

			for (int p = 0; p < 72; p++) {
				// recompute 3D points projected onto the XY plane
				m_pOuterCircleVertices[p].set(
						m_pCenter.x + (outerRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (outerRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pInnerCircleVertices[p].set(
						m_pCenter.x + (m_fRadius * m_pTrigTableCos[p]), 
						m_pCenter.y + (m_fRadius * m_pTrigTableSin[p]),
						m_pCenter.z);
				m_pTickMarkVertices[p].set(
						m_pCenter.x + (tickRadius * m_pTrigTableCos[p]),
						m_pCenter.y + (tickRadius * m_pTrigTableSin[p]), 
						m_pCenter.z);
			}
			m_bUpdateRequired = false;
		}
		
		/**
		 * Projection 0 returns the altitude unchanged. The other projections build a cosine and
		 * return its acos. For projection 1, altitude 0 gives 0 and altitude HALF_PI gives
		 * HALF_PI.
		 */
		protected float projectedAltitude(int projection, float altitudeInRadians) {
			float cosine = 0.0f;
			switch (projection) {
			case ALTITUDE_Linear:
				cosine = ((HALF_PI - altitudeInRadians) / HALF_PI);
				break;
			case ALTITUDE_Stereographic:
				cosine = (cos(altitudeInRadians) / (1.0f + sin(altitudeInRadians)));
				break;
			case ALTITUDE_Waldram:
				cosine = (1 - cos(HALF_PI - altitudeInRadians));
				break;
			case ALTITUDE_BRE:
				// below about atan(0.1) the projected value runs off the chart
				if (altitudeInRadians < 0.09966865f)
					return(0.0f);
				else
					cosine = (tan(HALF_PI - altitudeInRadians) * 0.1f);
				break;
			default:
				return(altitudeInRadians);
			}
			// Values outside [-1, 1] are handled here because acos would return NaN for them.
			if (cosine >= 1.0f)
				return(0.0f);
			if (cosine <= -1.0f)
				return(-PI);
			return(acos(cosine));
		}
		
		protected float projectedRadius(int mapping, int projection, float altitudeInRadians) {
			// non-trigonometric mappings calculate radius directly, not through an angle,
			// so we return 1 and rely on the altitude calculation to give us a radius factor.
			if (mapping == DIAGRAM_Cylinder)
				return(1.0f);
			return(cos(altitudeInRadians));
		}

    /**
     * Height factor above the chart plane. It is linear in altitude (1 at the zenith) for
     * projection 1 on mappings 2 and 3, 0 on mappings 1 and 2 otherwise, and sin(altitude) for the
     * rest.
     */
    protected float projectedHeight( int mapping, int projection, float altitudeInRadians ) {
      if ( (projection == ALTITUDE_Linear)
            && ((mapping == DIAGRAM_Cylinder) || (mapping == DIAGRAM_Chart)) ) {
        return altitudeInRadians / HALF_PI;
      } else if ( (mapping == DIAGRAM_Chart) || (mapping == DIAGRAM_Polar) ) {
        return 0;
      }
      return sin( altitudeInRadians );
    }

    protected boolean checkForSouthernHemisphere() {
      return getMatchChartToHemisphere() || gui.SunPos.isSouthernHemisphere();
    }
    
    /**
     * Compute the XYZ coordinate at the specified azimuth/altitude angles.
     * @param mapping Diagram type value.
     * @param projection Altitude projection value.
     * @param azimuth Azimuth in radians.
     * @param altitude Altitude in radians.
     * @param result Pass-in result or null.
     * @return XYZ coordinate at the specified azimuth/altitude angles.
     */
    protected PVector chartCoordinates( int mapping, int projection, float azimuth, float altitude, PVector result ) {
      if ( result == null )
        result = new PVector();
      if( mapping == DIAGRAM_Chart ) {
        // Flat chart: azimuth runs along x, altitude along y
        float r = 2.0f * m_fRadius;
        // In the northern hemisphere the azimuth is turned by PI before wrapping, so south
        // (azimuth PI) lands at the centre x.
        if( !checkForSouthernHemisphere() )
          azimuth += PI;
        azimuth = lib3D.wrapAngleAtPI( azimuth );
        if ( projection != ALTITUDE_Linear )
          altitude = projectedAltitude( projection, altitude );
        // With radius 250, r is 500 and an azimuth of PI/2 lands 500 * 1.3333 * 0.25, or about
        // 166.7, right of centre.
        result.x = m_pCenter.x + (r * 1.3333333f) * (azimuth / TWO_PI);
        // With projection 1, altitude 0 lands at center.y - radius and HALF_PI at center.y +
        // radius. intersectWithGroundPlane uses that same horizon line.
        if ( projection == ALTITUDE_Linear )
          result.y = m_pCenter.y + (r * (altitude / HALF_PI)) - m_fRadius;
        else
          result.y = m_pCenter.y + (r * sin( altitude )) - m_fRadius;
        result.z = m_pCenter.z;
      } else {
        // Mapping 3 with projection 1 keeps the raw altitude, because projectedHeight then scales
        // it linearly itself.
        if ( !((mapping == DIAGRAM_Cylinder) && (projection == ALTITUDE_Linear)) )
          altitude = projectedAltitude( projection, altitude );
        float r = projectedRadius( mapping, projection, altitude ) * m_fRadius;
        float h = projectedHeight( mapping, projection, altitude ) * m_fRadius;
        result.x = m_pCenter.x + r * sin( azimuth );
        result.y = m_pCenter.y + r * cos( azimuth );
        result.z = m_pCenter.z + h;
      }
      return result;
    }

    /**
     * Compute and return the XYZ coordinate at the specified azimuth/altitude angles. This function is the
     * same as its overloaded partner except that this version accounts for cross-fading between two
     * different diagram types and/or two different altitude projections. If no cross-fading is in effect
     * this method reduces to the overloaded partner.
     * @param azimuth Azimuth in radians.
     * @param altitude Altitude in radians.
     * @param result Pass-in result or null.
     * @return XYZ coordinate at the specified azimuth/altitude angles.
     */
    protected PVector chartCoordinates( float azimuth, float altitude, PVector result ) {
      if ( m_bIsTweening ) {
        // Each endpoint gets its own vector; passing result to both would let the second call
        // overwrite the first.
        PVector to = chartCoordinates( m_iDiagramType, m_iAltitudeProjection, azimuth, altitude, null );
        PVector from = chartCoordinates( m_iTweenDiagramTypeFrom, m_iTweenAltitudeProjectionFrom, azimuth, altitude, null );

        return lib3D.interpolate3D( from, to, m_fTweenEasingValue, result );
      } else {
        return chartCoordinates( m_iDiagramType, m_iAltitudeProjection, azimuth, altitude, result );
      }
    }

    /**
     * Emit a vertex at the point where the line from p1 to p2 crosses the horizon plane, so that
     * paths can be cut where the sun altitude changes sign.
     * @param p1 First point of the segment.
     * @param p2 Second point of the segment.
     */
    protected void intersectWithGroundPlane( PVector p1, PVector p2 ) {
      // t stays 0 when both points share that coordinate, so p1 itself is emitted. t is not
      // clamped to 0..1.
      float t = 0;
      PVector pt = new PVector();
      // While tweening, the crossing is always taken on the z plane, even when one side is the
      // flat chart, whose horizon is y = center.y - radius.
      boolean flatHorizon = !m_bIsTweening && (m_iDiagramType == DIAGRAM_Chart);
      if ( flatHorizon ) {
        if ( p2.y != p1.y )
          t = (-p1.y + (m_pCenter.y - m_fRadius)) / (p2.y - p1.y);
      } else {
        if ( p2.z != p1.z )
          t = (-p1.z + m_pCenter.z) / (p2.z - p1.z);
      }
      pt.x = t * ( p2.x - p1.x ) + p1.x;
      pt.y = t * ( p2.y - p1.y ) + p1.y;
      pt.z = t * ( p2.z - p1.z ) + p1.z;
      m_pCanvas.vertex( pt.x, pt.y, pt.z );
    }

    /**
     * Style 1 draws separate segments with vertices paired, style 2 draws dots of m_fDotSize, and
     * anything else draws a connected path.
     */
    protected void beginShape( int pathStyle ) {
      switch (pathStyle) {
      case PATH_DashedLine:
        m_pCanvas.beginShape( LINES );
        break;
      case PATH_Dotted:
        m_pCanvas.beginShape( POINTS );
        m_pCanvas.strokeWeight( m_fDotSize );
        break;
      default:
        m_pCanvas.beginShape();
      }
    }

    /**
     * Emits only the interior vertices between two samples, in ceil(segments) equal steps of
     * azimuth and altitude; the caller emits the endpoints. Nothing is emitted for segments <= 1.
     */
    protected void subdivideSunPathSegment( 
      float segments, 
      float startAzi, 
      float stopAzi, 
      float startAlt, 
      float stopAlt
      ) {
      if ( segments > 1 ) {
        float range = abs( stopAzi - startAzi );
        // The floor bounds the number of steps when the span is tiny.
        float aziInc = max( 0.001f, range / ceil( segments ) );
        float altInc = (stopAlt - startAlt) / ceil( segments );
        PVector pt = new PVector();
        if ( stopAzi >= startAzi ) {
          for ( float azi = startAzi + aziInc; azi < stopAzi; azi += aziInc ) {
            // startAlt is advanced before use, so the first vertex is already one altitude step
            // in.
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        } else {
          for ( float azi = startAzi - aziInc; azi > stopAzi; azi -= aziInc ) {
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        }
      }
    }
    /**
     * Days whose sun altitude at 12:00 is negative are skipped entirely. altitudeAtNoon is also
     * used to choose the step size below.
     */
    protected void drawDailySunPathLine( int dayIndex, int pathStyle ) {
      PVector pt = new PVector();
      // Plain paths use a fixed 15-minute step; dotted and dashed styles use m_fHoursPerDot.
      float inc = (pathStyle != PATH_SolidLine) ? m_fHoursPerDot : 0.25f;
      float altitudeAtNoon = 0;
      float halfInc = inc * 0.5f;
      m_pWorkingSunPos.setDayOfTheYear( dayIndex, 12.0d );
      if ( (altitudeAtNoon = (float) m_pWorkingSunPos.getSunAltitude()) < 0 ) {
        return; // sun never rises on this day
      }

      beginShape( pathStyle );
      // The full 24 hours go into one shape, including the part below the horizon.
      if ( getShowDayAndNight() ) {
        for ( float hr = 0; hr <= 24.0f; hr += inc ) {
          m_pWorkingSunPos.setTime( hr );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          m_pCanvas.vertex( pt.x, pt.y, pt.z );
        } 
      } else {
        if ( pathStyle == PATH_DashedLine && (m_iDiagramType != DIAGRAM_Cylinder)  ) {
          float sunrise = (float) m_pWorkingSunPos.getSunriseTime(); 
          float solarNoon = (float) m_pWorkingSunPos.convertSolarTimeToLocalTime( 12.0 );
          float sunset = (float) m_pWorkingSunPos.getSunsetTime();

          // Draw the path from noon back to sunrise
          for ( float hr = solarNoon - (1.0f / 3600.0f); hr > sunrise; hr -= inc ) {
            m_pWorkingSunPos.setTime( hr );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
          m_pWorkingSunPos.setTime( sunrise );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          m_pCanvas.vertex( pt.x, pt.y, pt.z );
          m_pCanvas.endShape();

          // Draw the path after noon 
          beginShape( pathStyle );
          for ( float hr = solarNoon + inc; hr < sunset; hr += inc ) {
            m_pWorkingSunPos.setTime( hr );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
          m_pWorkingSunPos.setTime( sunset );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          m_pCanvas.vertex( pt.x, pt.y, pt.z );
        } else {
          if ( (pathStyle != PATH_Dotted) && (m_iDiagramType == DIAGRAM_Chart || m_iTweenDiagramTypeFrom == DIAGRAM_Chart) ) {
            // This chart type has a discontinuity where the wrapped azimuth jumps across the chart, so the shape
            // is ended and restarted there.
            float solarNoon = (float) m_pWorkingSunPos.convertSolarTimeToLocalTime( 12.0 );
            float sunrise = (float) m_pWorkingSunPos.getSunriseTime();
            // Start and stop are snapped to the step grid and widened by one step if snapping
            // moved them inside daylight. Samples outside daylight are clamped to sunrise or
            // sunset, and the loop stops after the first sample at sunset.
            float startTime = lib3D.snapTo( sunrise, inc );
            float sunset = (float) m_pWorkingSunPos.getSunsetTime();
            float stopTime = lib3D.snapTo( sunset, inc );
            PVector lastPt = new PVector();
            boolean adjustInc = (m_iAltitudeProjection == ALTITUDE_Linear);
            float xThreshold = 1.5f * m_fRadius;
            float threshold = radians( 72.0f );
            float originalInc = inc;

            // Ensure we draw all parts of the day
            if ( startTime > sunrise )
              startTime -= inc;
            if ( stopTime < sunset )
              stopTime += inc;
            int count = 0;
            for ( float hr = startTime; hr < stopTime; hr += inc ) {
              m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
              float alt = (float) m_pWorkingSunPos.getSunAltitude();
              chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), alt, pt );
          
              // With the linear projection, above 72° the step shrinks linearly to about one
              // minute at the zenith, where the azimuth turns fastest.
              if ( adjustInc ) {
                if ( alt > threshold )
                  inc = map( alt, threshold, HALF_PI, originalInc, 0.0166666f );
                else 
                  inc = originalInc;
              }
          
              // A full turn of azimuth spans 2.667 * radius in x (about 667 for radius 250). A
              // jump above 1.5 * radius (375) between consecutive samples is taken as the wrap,
              // and the shape is restarted rather than drawn across the chart.
              if ( count++ > 0 ) {
                float diff = pt.x - lastPt.x;
                if ( diff < -xThreshold ) {
                  // Chart coordinates crossed the azimuth wrap-around boundary
                  m_pCanvas.endShape();
                  beginShape( pathStyle );
                } else if ( diff > xThreshold ) {
                  // Chart coordinates crossed the azimuth wrap-around boundary
                  m_pCanvas.endShape();
                  beginShape( pathStyle );
                }
              }
              m_pCanvas.vertex( pt.x, pt.y, pt.z );
              lastPt.set( pt );
              if ( hr >= sunset )
                break;
            }
            // Sunset is always appended, possibly repeating the last sample.
            m_pWorkingSunPos.setTime( sunset );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          } else if ( (pathStyle != PATH_Dotted) && (m_iDiagramType == DIAGRAM_Chart || m_iDiagramType == DIAGRAM_Cylinder || 
            m_iTweenDiagramTypeFrom == DIAGRAM_Chart || m_iTweenDiagramTypeFrom == DIAGRAM_Cylinder) ) {
            float sunrise = (float) m_pWorkingSunPos.getSunriseTime();
            float startTime = lib3D.snapTo( sunrise, inc );
            float sunset = (float) m_pWorkingSunPos.getSunsetTime();
            float stopTime = lib3D.snapTo( sunset + inc, inc );
            float azimuthThreshold = radians( 10 ); // Larger azimuth jumps are subdivided into 5 degree steps
            float altThreshold = radians( 80 );
            float altThreshold2 = radians( 30 );
            float lastAlt = 0, lastAzi = 0;
            float originalInc = inc;
            // Horizon refinement applies only when the noon altitude exceeds 45° and the
            // projection is above 1.
            boolean adjustInc = (altitudeAtNoon > radians( 45 )) && (m_iAltitudeProjection > ALTITUDE_Linear);

            // Ensure start and stop times include regions outside of what the sun is doing
            if ( startTime > sunrise )
              startTime -= inc;
            if ( stopTime < sunset )
              stopTime += inc;
            int count = 0; // Sample number
            for ( float hr = startTime; hr < stopTime; hr += inc ) {
              // Stay within the range of sunrise and sunset
              m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
              float azi = (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth();
              float alt = (float) m_pWorkingSunPos.getSunAltitude();
              chartCoordinates( azi, alt, pt );
              if ( count++ > 0 ) {
                // A jump from above HALF_PI to below -HALF_PI, or back, crosses the wrap and is
                // unwrapped by TWO_PI before measuring. For example, 170° then -170° gives 20°,
                // split into four 5° pieces (PI/36).
                if ( (azi < -HALF_PI) && (lastAzi > HALF_PI) ) {
                  float diff = ( azi + TWO_PI ) - lastAzi;
                  if ( diff > azimuthThreshold ) {
                    subdivideSunPathSegment( diff / (PI / 36.0f), lastAzi, azi + TWO_PI, lastAlt, alt );
                  }
                } else if ( (azi > HALF_PI) && (lastAzi < -HALF_PI) ) {
                  float diff = azi - (lastAzi + TWO_PI);
                  if ( diff > azimuthThreshold ) {
                    subdivideSunPathSegment( diff / (PI / 36.0f), lastAzi + TWO_PI, azi, lastAlt, alt );
                  }
                } else {
                  float diff = abs( azi - lastAzi );
                  if ( diff > azimuthThreshold ) {
                    // didn't cross the wrap-around, so just use the altitude and azimuth
                    subdivideSunPathSegment( diff / (PI / 36.0f), lastAzi, azi, lastAlt, alt );
                  }
                }
              }
              m_pCanvas.vertex( pt.x, pt.y, pt.z );

              // Use a finer time step near the zenith and, where enabled, near the horizon
              if ( alt > altThreshold ) {
                inc = map( alt, altThreshold, HALF_PI, originalInc, 0.0166666f );
              } else {
                if ( adjustInc && alt < altThreshold2 )
                  inc = map( alt, 0, altThreshold2, 0.05f, originalInc );
                else
                  inc = originalInc;
              }
              lastAzi = azi;
              lastAlt = alt;
              if ( hr >= sunset )
                break;
            }
            // Ensure we connect to the final point on most paths
            m_pWorkingSunPos.setTime( sunset );
            chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          } else {
            float sunrise = (float) m_pWorkingSunPos.getSunriseTime(); 
            float startTime = lib3D.snapTo( sunrise - halfInc, inc );
            float sunset = (float) m_pWorkingSunPos.getSunsetTime();
            float stopTime = lib3D.snapTo( sunset + inc + halfInc, inc );
            // Only plain paths on diagram type 0 with a nonzero projection refine near the
            // horizon. Below 20° the step drops linearly to 1/20 h (3 minutes) at altitude 0;
            // otherwise it is 0.25 h.
            boolean adjustInc = (pathStyle == PATH_SolidLine) && 
              (m_iDiagramType == DIAGRAM_Dome || m_iTweenDiagramTypeFrom == DIAGRAM_Dome) &&
              (m_iAltitudeProjection != ALTITUDE_Spherical); 
            if ( adjustInc ) {
              float threshold = radians( 20 );
              for ( float hr = startTime; hr < stopTime; hr += inc ) {
                m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
                float alt = (float) m_pWorkingSunPos.getSunAltitude();
                chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), alt, pt );
                m_pCanvas.vertex( pt.x, pt.y, pt.z );

                if ( alt < threshold ) {
                  inc = map( alt, 0, threshold, 1.0f / 20.0f, 0.25f );
                } else {
                  inc = 0.25f;
                }
              }
            } else {
              for ( float hr = startTime; hr < stopTime; hr += inc ) {
                m_pWorkingSunPos.setTime( constrain( hr, sunrise, sunset ) );
                chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
                m_pCanvas.vertex( pt.x, pt.y, pt.z );
              }
            }
          }
        } // end else
      }
      m_pCanvas.endShape();
    }

    /**
     * Like subdivideSunPathSegment, but for LINES shapes: each sub-step is emitted as its own pair
     * of previous point and new point. pt is updated in place, so on return it holds the last
     * interior point, and the caller emits that as the start of the closing pair.
     */
    protected void subdivideHourlySunPathSegment( 
      float segments, 
      PVector pt, 
      float startAzi, 
      float stopAzi, 
      float startAlt, 
      float stopAlt
      ) {
      if ( (segments > 1) && (pt != null) ) {
        float range = abs( stopAzi - startAzi );
        float aziInc = max( 0.001f, range / ceil( segments ) );
        float altInc = (stopAlt - startAlt) / ceil( segments );
        if ( stopAzi >= startAzi ) {
          for ( float azi = startAzi + aziInc; azi < stopAzi; azi += aziInc ) {
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        } else {
          for ( float azi = startAzi - aziInc; azi > stopAzi; azi -= aziInc ) {
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
            chartCoordinates( azi, (startAlt += altInc), pt );
            m_pCanvas.vertex( pt.x, pt.y, pt.z );
          }
        }
      }
    }

    /**
     * Generate and draw the line that the sun traces over the year at the given time of day - i.e. 12:00, 13:00, etc.
     * @param time Time of day in hours.
     * @param pathStyle Style used to draw the path.
     */
    protected void drawHourlySunPathLine( float time, int pathStyle ) {
      PVector pt = new PVector();
      // Plain paths sample weekly; styled paths use m_iDaysPerDot.
      int inc = (pathStyle != PATH_SolidLine) ? m_iDaysPerDot : 7;
      
      if ( getShowDayAndNight() ) {
        beginShape( pathStyle );
        // Going one step past day 365 and mapping it back to day 1 closes the loop. With inc 7 the
        // days are 1, 8, ..., 365 and then 1 again.
        int stopDay = 365 + inc;
        for ( int dayIndex = 1; dayIndex < stopDay; dayIndex += inc ) {
          if ( dayIndex > 365 )
            m_pWorkingSunPos.setDayOfTheYear( 1, time );
          else
            m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
          chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
          m_pCanvas.vertex( pt.x, pt.y, pt.z );
        }
        m_pCanvas.endShape();
      } else {
        // Dashed style on types 2 and 3: a dash joins each even-numbered sample to the one before.
        // It is skipped when the azimuth jumps more than threshold or the sun is at or below
        // 1.0e-5 rad.
        if ( (pathStyle == PATH_DashedLine) && (m_iDiagramType == DIAGRAM_Chart || m_iDiagramType == DIAGRAM_Cylinder) ) {
          PVector lastpt = new PVector();
          float threshold = (m_iDiagramType == DIAGRAM_Chart) ? HALF_PI : 0.349f; // about 20 degrees of azimuth change otherwise
          float lastAzi = 0;

          m_pCanvas.beginShape( LINES );
          int count = 1;
          for ( int dayIndex = 1; dayIndex <= 365; dayIndex += inc ) {
            m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
            float azi = (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth();
            chartCoordinates( azi, (float) m_pWorkingSunPos.getSunAltitude(), pt );
            if ( (count++ % 2 == 0) && (abs( azi - lastAzi ) <= threshold) && (m_pWorkingSunPos.getSunAltitude() > 1.0e-5f) ) {
              m_pCanvas.vertex( lastpt.x, lastpt.y, lastpt.z );
              m_pCanvas.vertex( pt.x, pt.y, pt.z );
            }
            lastpt.set( pt );
            lastAzi = azi;
          }
          m_pCanvas.endShape();
        } else {
          if ( (pathStyle != PATH_Dotted) && (m_iDiagramType == DIAGRAM_Chart || m_iDiagramType == DIAGRAM_Cylinder ||
               m_iTweenDiagramTypeFrom == DIAGRAM_Chart || m_iTweenDiagramTypeFrom == DIAGRAM_Cylinder )) {
            // The azimuth wraps around on these chart types, so large azimuth jumps are unwrapped and
            // long segments are subdivided.
            int aboveHorizon = -1;
            PVector lastpt = new PVector();
            // Spans longer than this are split into 2.5° steps (PI/72).
            float threshold = ((m_iDiagramType == DIAGRAM_Cylinder) || (m_iTweenDiagramTypeFrom == DIAGRAM_Cylinder)) ? PI / 36.0f :
              HALF_PI; // maximum azimuth change before a segment is subdivided
            float deg270 = 3.0f * HALF_PI;
            float tau = TWO_PI;
            float lastAzi = 0, lastAlt = 0;

            m_pCanvas.beginShape( LINES );
            int stopDay = 365 + inc;
            for ( int dayIndex = 1; dayIndex < stopDay; dayIndex += inc ) {
              if ( dayIndex > 365 )
                m_pWorkingSunPos.setDayOfTheYear( 1, time );
              else
                m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
              float azi = (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth();
              float alt = (float) m_pWorkingSunPos.getSunAltitude();
              chartCoordinates( azi, alt, pt );
              float diff = abs( azi - lastAzi );
              // Pairs whose azimuths lie beyond ±270° on opposite sides are unwrapped by a full
              // turn. Pairs still 270° or more apart are not joined, and the first day is never
              // joined.
              if ( diff > deg270 ) {
                if ( (azi < -deg270) && (lastAzi > deg270) )
                  azi += tau;
                if ( (azi > deg270) && (lastAzi < -deg270) )
                  azi -= tau;
                diff = abs( azi - lastAzi );
              }
              // Avoid connecting the start point to the end point 
              if ( dayIndex > 1 && diff < (3.0f * HALF_PI) ) {
                // aboveHorizon is -1 before any sample, 1 after one above the horizon and 0 after
                // one below. Every branch emits an even number of vertices, as LINES requires: a
                // rise starts at the ground crossing and a set ends there.
                if ( m_pWorkingSunPos.getSunAltitude() > 1.0e-5f ) {
                  if ( aboveHorizon == 0 ) {
                    intersectWithGroundPlane( lastpt, pt );
                  } else {
                    // Check angular distance between points and subdivide if needed.
                    if ( diff > threshold ) {
                      subdivideHourlySunPathSegment( diff / (PI / 72.0f), lastpt, lastAzi, azi, lastAlt, alt );
                    }
                    // lastpt may have been advanced by the subdivision above, so this pair runs
                    // from the last interior point to pt instead of repeating the whole span.
                    m_pCanvas.vertex( lastpt.x, lastpt.y, lastpt.z );
                  }
                  m_pCanvas.vertex( pt.x, pt.y, pt.z );
                  aboveHorizon = 1;
                } else {
                  if ( aboveHorizon == 1 ) {
                    m_pCanvas.vertex( lastpt.x, lastpt.y, lastpt.z );
                    intersectWithGroundPlane( pt, lastpt );
                  }
                  aboveHorizon = 0;
                }
              }
              lastpt.set( pt );
              lastAzi = azi;
              lastAlt = alt;
            }
            m_pCanvas.endShape();
          } else {
            int aboveHorizon = -1;
            PVector lastpt = new PVector();

            beginShape( pathStyle );
            int stopDay = 365 + inc;
            for ( int dayIndex = 1; dayIndex < stopDay; dayIndex += inc ) {
              if ( dayIndex > 365 )
                m_pWorkingSunPos.setDayOfTheYear( 1, time );
              else
                m_pWorkingSunPos.setDayOfTheYear( dayIndex, time );
              chartCoordinates( (float) m_pWorkingSunPos.getSunAzimuthCWFromNorth(), (float) m_pWorkingSunPos.getSunAltitude(), pt );
              // Altitudes at or below 1.0e-5 rad count as below the horizon.
              if ( m_pWorkingSunPos.getSunAltitude() > 1.0e-5f ) {
                // Rising again restarts the shape (except for dots) so the part below the horizon
                // is not bridged; the new run starts at the ground crossing.
                if ( aboveHorizon == 0 ) {
                  // Transitioned from underneath horizon to above horizon.
                  if ( pathStyle != PATH_Dotted ) {
                    m_pCanvas.endShape();
                    beginShape( pathStyle );
                  }
                  intersectWithGroundPlane( lastpt, pt );
                }
                m_pCanvas.vertex( pt.x, pt.y, pt.z );
                aboveHorizon = 1;
              } else {
                if ( aboveHorizon == 1 )
                  intersectWithGroundPlane( lastpt, pt );
                aboveHorizon = 0;
              }
              lastpt.set( pt );
            }
            m_pCanvas.endShape();
          }
        }
      }
    }

		/**
		 * Draws the chart border, direction and altitude labels, tick marks and grid lines for the
		 * current or tweening diagram type.
		 */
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

				if (!(m_bIsTweening && m_iTweenDiagramTypeFrom != m_iDiagramType && (m_iTweenDiagramTypeFrom == DIAGRAM_Chart || m_iDiagramType == DIAGRAM_Chart)))
				{
					if (m_iDiagramType != DIAGRAM_Chart)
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
							m_pCanvas.rotateZ(QUARTER_PI);//45 degrees.

						}
						m_pCanvas.popMatrix();

						// Altitude axis and its labels.

						m_pCanvas.stroke(m_pModel.DisplaySettings.getDimensionTextColor());
						// The altitude axis sits at azimuth 0 in the southern hemisphere and PI
						// otherwise. The label alignment below flips with it.
						float axisAzi = gui.SunPos.isSouthernHemisphere() ? 0 : PI;
						float altInc = HALF_PI / 9.0f; // Labels every 10 degrees.

						if (m_iDiagramType == DIAGRAM_Cylinder || m_iTweenDiagramTypeFrom == DIAGRAM_Cylinder)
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
							chartCoordinates(TWO_PI - QUARTER_PI * i,  0,pt);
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
					if (m_iTweenDiagramTypeFrom != DIAGRAM_Chart)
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
				float maxT = (gui.SunPath.m_iDiagramType != DIAGRAM_Cylinder ? (gui.SunPath.m_bIsTweening ? (gui.SunPath.m_iTweenDiagramTypeFrom == DIAGRAM_Cylinder ? 1.05f : 0.95f) : 0.95f) : 1.05f);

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
			if (m_iDiagramType != DIAGRAM_Cylinder)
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
		}}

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
