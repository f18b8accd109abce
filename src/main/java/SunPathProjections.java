import processing.core.PApplet;
import processing.core.PGraphics;

//----------------------------------------------------------------------------------------------
//	PROCESSING SUN PATH PROJECTIONS
//----------------------------------------------------------------------------------------------
public class SunPathProjections extends PApplet
{
/**
 * Null until an ajmGui is constructed; its constructor assigns it.
 */
ajmGui gui = null;

/**
 * Builds the 3D model, the reference object, the sun path and all interface items, then applies
 * saved settings.
 */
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
        SunPathProjections.this.GenerateModelGeometry(Model);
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


}


// END GUI CLASS
}
