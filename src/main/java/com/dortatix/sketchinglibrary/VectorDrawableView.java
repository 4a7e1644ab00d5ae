package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.preference.PreferenceManager;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.KeyMapping;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom View for vector sketching. One-finger input goes to the current mode's handler,
 * two-finger input pans the canvas, and the drawing autosaves on a timer.
 */
public class VectorDrawableView extends View {
    public final static int
            ACTION_MC_UP = 1,
            ACTION_MC_DOWN = 2,
            ACTION_MC_LEFT = 3,
            ACTION_MC_RIGHT = 4,
            ACTION_MC_ZOOM_IN = 5,
            ACTION_MC_ZOOM_OUT = 6;
    public static final long AUTOSAVE_INTERVAL = 60 * 1000;
    public static final float GRID_LINE_WIDTH = 0.2f;
    public static final float GRID_DOT_RADIUS = 0.25f;
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;
    //region Rendering methods
    final static int
            RENDER_DEFAULT = 0,
        RENDER_OUTLINE_PATH = 2,
        RENDER_PATH = 3,
        RENDER_PATH_PLUS = 4,
        RENDER_PATH2 = 5,
        RENDER_PATH2_WITH_DEBUG_LINES = 6,
        RENDER_PATH3 = 7;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final float MIN_ZOOM = 0.1f;
    public static final float MAX_ZOOM = 100f;
    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1;
    public static final int MODE_DRAG_CANVAS = 2;
    public static final int MODE_SELECTION = 3;
    public static final int MODE_DRAG_SELECTION = 4;
    public static final int MODE_DRAG_OBJECT = 5;
    public static final int MODE_TRANSFORM_SELECTION = 6;
    public static final int MODE_ROTATE_SELECTION = 7;
    protected SharedPreferences prefs;
    protected Context context;
    protected int width;
    protected int height;
    protected float radius;
    protected float draw_map_ratio;
    protected boolean EXPERIMENT_SVG;
    //region Vector editing variables
    private int buttonPressedOnHover;
    public boolean autoSelectEnabled;
    protected UndoManager undoManager;
    List<PenStroke> debugLastUnsimplifiedStrokes;
    List<PenStroke> debugLastUnsimplifiedStrokes2;
    public boolean debugSaveUnsimplifiedStrokes;
    int strokesNumber;
    int linesTotal;
    int linesDrawn;
    private boolean selectionHardMode;
    private GestureDetector mPanDetector;
    private ScaleGestureDetector mScaleDetector;
    ChangeBackgroundColorCallback changeBackgroundColorCallback;
    private BackgroundColorPolicy backgroundColorPolicy;
    private Paint paintSelectionGuidelineText;
    private Paint paintSelectionGuidelineFill;
    private Paint paintDragRect;
    private boolean invertedColors;
    private boolean saveDrawingNameInAnyCase;
    private boolean extendedButtonsOnSelectionToolbar;
    private boolean fillBackground;
    private boolean lockCanvas;
    private int gridLineColor;
    private int zoomDialID;
    private int toolbarID;
    private int selectionToolbarHolderID;
    private TwoFingerDrag twoFingerDrag;
    private DrawingBoardListener network_listener;
    private float zoom_corr;
    private Canvas screen_canvas;
    private PenState lastEraser;
    private PenState lastPen;
    private boolean staticGrid;
    private Path curStrokePath;
    private Rect screenRect;
    private RectF screenRect2;
    /**
     * Starts in drawing mode, so one-finger touches draw until the mode changes.
     */
    private int cur_mode = MODE_DRAWING;
    /**
     * Save mode when switching using hotkeys or pen buttons
     */
    private int modeTemporaryChanged;
    private int modeBeforeTempEraser;
    private Paint paint_text;
    private Paint paint_background;
    private Paint paint_path;
    private Paint paint_path_record;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private Paint paint_debug;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    private Paint paint_debug_text;
    private Paint paint_debug_desaturate;
    private Paint paint_eraser_outline;
    private Paint paintEraser;
    private int editPanelID;
    private int layersPanelID;
    private PenStroke curStroke;
    private List<PathSketchObject> strokesCache;
    private List<PathSketchObject> selectedStrokes;
    /**
     * Rectangle drawn using a rectangular selection tool
     */
    private RectF selectionRect;
    float selection_path_stroke_width;
    private Paint paint_sel_path;
    private Rect dirtyRect;
    private Paint paint_sel_path2;
    private RectF selectionTransformedRect;
    private RectF dragCanvasRect;
    private EditButtonCallbackListener cutCallback;
    private EditButtonCallbackListener pasteCallback;
    public EditButtonCallbackListener undoCallback;
    public EditButtonCallbackListener redoCallback;
    private boolean vary_pen_size_finger;
    private boolean selectionRectEmpty;
    private PenState penState;
    private boolean snapSelectionToGrid;
    private boolean sketchChanged;
    private ToolbarLayout toolbar2;
    private PointF selectionEndPoint;
    Bitmap selection_bm = null;
    private PointF selectionStartPoint;
    private PointF selectionDragStartPoint;
    PointF startDragSelection;
    PointF lastDragSelection;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    ButtonBackclickListener selectionSwitchListener;
    private SimpleCallback afterClearAction;
    private SimpleCallback afterLoadAction;
    private boolean loadDeferred = false;
    private float selManupSize;
    float pen_x;
    float pen_y;
    private Bitmap ic_scale;
    private Bitmap ic_rotate;
    private boolean applyLightIcons;
    private int color_eraser_outline;
    private int lastCounter;
    private int color_debug;
    protected float last_x1, last_y1;
    float last2_draw_x1, last2_draw_y1, last2_draw_p;
    private long last_draw_t;
    private int debug_text_left, debug_text_bottom;
    private String debug_text = "";
    private String debug_text1 = "";
    private long debug_update_delay;
    private float last_x2;
    private float last_y2;
    private Bitmap bitmap2;
    private Canvas canvas2;
    private Matrix matrix2;
    private double lastVelocity;
    private float lastFocusX;
    private float lastFocusY;
    private LayersLayout layersPanel;
    private int display_debug_info;
    private View editPanel1;
    private View selectionPanel;
    private View selectionPanel2;
    private int touchMode;
    private int penButtonFunction1;
    private int penButtonFunction2;
    private boolean simplificationDisabled;
    private float simplificationTolerance;
    private int selectionGuidelines;
    private boolean lastSelectionAutomatic;
    private Layer activeLayer;
    private VectorData vd;
    //endregion
    //region Sketch extra data variables
    private Bitmap screen_bm = null;
    private final Object renderLock = new Object();
    private boolean showDynamicDebugInfo;
    //endregion
    private KeyMapping keyMapping;
    private String drawingName = "points";
    long start_time = 0;
    public boolean DEBUGautoSave = false;

    /**
     * Splits touch input by finger count: one finger goes to the mode handlers, two fingers go to
     * canvas dragging.
     */
    TwoFingerDrag.Listener twoFingerDragListener = new TwoFingerDrag.Listener() {
        @Override
        public void onOneFinger(MotionEvent event) {
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            // Runs before the switch, so any mode it sets already applies to this same event.
            switchBetweenSelectionAndDragSelection(action, x, y);
            // dispatch the single-finger gesture to the handler of the current mode
            switch (cur_mode) {
                // Modes without a case here (nothing, canvas drag, object drag) ignore one-finger
                // input.
                case MODE_DRAWING:
                    // Pen or eraser is chosen per event from penState, not from the mode.
                    if (penState.isEraser())
                        touchEraser(event, x, y, event.getAction());
                    else
                        touchPen(event, x, y, event.getPressure(), event.getAction());
                    break;
                case MODE_SELECTION:
                    processSelection(action, x, y);
                    break;
                case MODE_DRAG_SELECTION:
                    processSelectionDrag(action, x, y);
                    break;
                case MODE_TRANSFORM_SELECTION:
                    processSelectionTransform(action, x, y);
                    break;
                case MODE_ROTATE_SELECTION:
                    processSelectionRotate(action, x, y);
                    break;
            }
        }

        @Override
        public void onTwoFingers(MotionEvent event) {
            // Two-finger gestures always pan or zoom the canvas, whatever cur_mode is.
            processDragCanvas(event);
        }
    };

    /**
     * Bound to the looper of the thread that builds the view, so each autosave runs on that thread
     * and blocks it while saving.
     */
    private final Handler handlerAutoSave = new Handler();
    private final Runnable runnableAutoSave = new Runnable() {
        @Override
        public void run() {
            log("auto save start " + drawingName, false);
            vd.save();
            log("auto save end " + drawingName, false);
            // Reschedules itself every AUTOSAVE_INTERVAL (60 * 1000 ms, one minute) until it is
            // removed from the handler.
            handlerAutoSave.postDelayed(this, AUTOSAVE_INTERVAL);
        }
    };

    public VectorDrawableView(Context context) {
        super(context);
        init(context, null);
    }

    public VectorDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VectorDrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Created before read_settings(), which calls undoManager.setLimit() and would otherwise
        // hit a null field.
        undoManager = new UndoManager(this);

        // With a null AttributeSet, every getter below returns the default given here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One attribute sets both staticGrid and saveDrawingNameInAnyCase.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);
        // -1 means the layout names no such panel.
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);
        selectionToolbarHolderID = a.getResourceId(R.styleable.VectorDrawableView_selectionToolbarHolder, -1);
        lockCanvas = a.getBoolean(R.styleable.VectorDrawableView_lockCanvas, false);
        // The TypedArray must not be read after recycle().
        a.recycle();

        vd = new VectorData();
        penState = new PenState();

        // Must run after undoManager exists and before the paints below, which read prefs,
        // color_debug and gridLineColor from the values it sets here.
        read_settings();
        selectedStrokes = new ArrayList<>();

        // Utils.density is set here before paint_debug reads it for its text size.
        Utils.density = getResources().getDisplayMetrics().density;
        // The same dpi goes both to Utils and to the drawing layout.
        Utils.dpi = vd.layout.drawingDpi = getResources().getDisplayMetrics().densityDpi;
        final float text_size = Utils.convertPtToPixel(getContext(), 6);

        twoFingerDrag = new TwoFingerDrag(getContext(), twoFingerDragListener);
        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // setQuickScaleEnabled exists only from API 19. Disabling it stops double-tap-and-drag
        // from starting a scale gesture.
        if (Build.VERSION.SDK_INT >= 19)
            mScaleDetector.setQuickScaleEnabled(false);
        // Double-brace Paints copy field values once, at construction. Later changes to
        // penState.color or color_debug do not reach these paints.
        paint_text = new Paint() {{
            setColor(penState.color);
            setTextSize(text_size);
        }};
        paint_debug_text = new Paint() {{
            setColor(color_debug);
            setStyle(Style.FILL);
            setTextSize(text_size);
        }};
        // This local, not the field of the same name, feeds paint_eraser_outline.
        final int color_eraser_outline = Color.HSVToColor(new float[]{33f, 0.91f, 0.96f});
        paint_eraser_outline = new Paint() {{
            setColor(color_eraser_outline);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
        }};
        // CLEAR sets every covered pixel of the target to fully transparent.
        paintEraser = new Paint() {{
            setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }};
        paint_debug_line = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
        }};
        paint_grid_line = new Paint() {{
            setColor(gridLineColor);
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
            setAntiAlias(true);
        }};
        paint_outside_line = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 1));
        }};
        paint_debug_line2 = new Paint() {{
            setColor(Color.BLUE);
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
        }};
        paint_debug_line3 = new Paint() {{
            setColor(Color.LTGRAY);
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
        }};
        paint_debug_line4 = new Paint() {{
            setColor(Color.parseColor("#aa0000"));
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
        }};
        paint_debug_fill = new Paint() {{
            setColor(Color.CYAN);
            setStyle(Style.FILL);
            setStrokeWidth(0);
        }};
        //поле краски для рисования заливки холста
        paint_background = new Paint() {{
            setColor(vd.layout.backgroundColor);
            setStyle(Style.FILL);
            setStrokeWidth(0);
        }};
        paintSelectionGuidelineText = new Paint() {{
            setColor(Color.WHITE);
            setStyle(Style.FILL);
            setTextSize(Utils.convertPtToPixel(getContext(), 10));
        }};
        paintSelectionGuidelineFill = new Paint() {{
            // Alpha 0xAA is 170 of 255, so this is about 67 % opaque black.
            setColor(0xAA000000);
            setStyle(Style.FILL);
        }};

        // Skipped in the layout editor preview.
        if (!isInEditMode())
            initBackgroundColor();
        paint_debug_desaturate = new Paint() {{
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 renders everything through this paint in grayscale.
            colorMatrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }};
        //поле краски для рисования элементов векторной графики
        paint_path = new Paint() {{
            setColor(penState.color);
            setPathEffect(null);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setAntiAlias(true);
            setStyle(Style.FILL);
        }};
        // Copies paint_path's settings at this point. Later changes to either paint do not affect
        // the other.
        paint_path_record = new Paint(paint_path);
        paint_debug = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(0);
            setAntiAlias(false);
            setTextSize(10 * Utils.density);
        }};
        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionDragStartPoint = new PointF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        selectionRectEmpty = true;
        selection_bm = null;
        // 0.2 mm in pixels, shared by both selection path paints.
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276f, 0.91f, 0.96f});
        paint_sel_path = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeWidth(selection_path_stroke_width);
            final float dashOn = (float) Utils.convertMmToPixel(getContext(), 1);
            final float dashOff = (float) Utils.convertMmToPixel(getContext(), 2);
            // Dashes 1 mm long with 2 mm gaps, starting at phase 0.
            setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        }};
        paint_sel_path2 = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(selection_path_stroke_width);
        }};
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;   //The width of grip boxes
        pen_x = -1;
        loadDeferred = false;

        initKeymapping();
        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        selectionHardMode = true;

        // Needs prefs, so it must follow read_settings(). A null result falls back to a fresh
        // eraser at the current pen size.
        lastEraser = PenState.load(prefs);
        dirtyRect = new Rect();
        if (lastEraser == null)
            lastEraser = PenState.createEraser(penState.size, false);
        // Nothing assigns lastPen earlier in init, so on a first init this always builds a pen
        // four times the current size.
        if (lastPen == null)
            lastPen = PenState.createPen(penState.color, penState.size * 4);
        // Edit mode keeps the defaults and does not apply eraser or pen.
        if (!isInEditMode()) {
            setEraser(40, false);
            setPen(new PenState(Color.BLACK, 10, 0));
        }
        autoSelectEnabled = false;
        lastSelectionAutomatic = false;
        debugLastUnsimplifiedStrokes = new ArrayList<>();
        debugLastUnsimplifiedStrokes2 = new ArrayList<>();
        debugSaveUnsimplifiedStrokes = false;
        strokesCache = new ArrayList<>();
        startDragSelection = new PointF();
        lastDragSelection = new PointF();
    }

    /**
     * Called only outside edit mode, after read_settings() has loaded prefs.
     */
    private void initBackgroundColor() {
        // Without fillBackground the view stays transparent. With it, prefs choose white or black.
        final int color = fillBackground ? (Utils.isDefaultBackgroundColorWhite(prefs) ? Color.WHITE : Color.BLACK) : Color.TRANSPARENT;
        setBackgroundColor2(color);
    }

    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Colors invert only when the preference asks for it and the theme is dark.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        color_debug = Color.MAGENTA;
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2f);
        // Defaults give 20 / 2 = 10 mm in pixels. A ratio of 0 makes the float division yield
        // infinity.
        radius = (float) Utils.convertMmToPixel(context,
                Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20f) / draw_map_ratio);
        display_debug_info = Utils.readDebugInfoLevel(prefs);
        // Parsed as float and truncated, so "100.7" gives a limit of 100.
        undoManager.setLimit((int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100f));
        touchMode = SPenSupport.getTouchMode(prefs);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", false);
        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        penButtonFunction1 = Utils.readStrInt("PenButtonFunction1", 1, prefs);
        penButtonFunction2 = Utils.readStrInt("PenButtonFunction2", 0, prefs);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1f);
        gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
        // Re-reading settings always clears the changed flag.
        sketchChanged = false;
        snapSelectionToGrid = prefs.getBoolean("SnapSelectionToGrid", false);
        extendedButtonsOnSelectionToolbar = prefs.getBoolean("ExtendedButtonsOnSelectionToolbar", false);
        selectionGuidelines = Utils.readStrInt("SelectionGuidelines", 0, prefs);
    }

    public int getBackgroundPattern() {
        // Returns vd.layout.grid2 as the background pattern.
        return vd.layout.grid2;
    }

    public interface BackgroundColorPolicy {
        int action(int p0, int p1);
    }

    public interface SimpleCallback {
        void action();
    }

    public interface ButtonBackclickListener {
        void select();
    }

    public interface DrawingBoardListener {
        public abstract void zoom_on(float x);

        public abstract void zoom_off();
    }

    public interface ChangeBackgroundColorCallback {
        void onChange(boolean p0);
    }

    /**
     * Pans the canvas by shifting the layout origin along with any selection or drag rectangle.
     */
    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // The selection and drag rectangles are kept in screen coordinates, so they are
            // shifted by the same amount to stay over the content. An empty selection is left
            // alone.
            if (!selectionRect.isEmpty())
                selectionRect.offset(-v, -v1);
            // distanceX and distanceY are the previous position minus the current one, so they are
            // negated to move the content with the finger.
            vd.layout.x += -v;
            vd.layout.y += -v1;
            if (dragCanvasRect != null)
                dragCanvasRect.offset(-v, -v1);
            invalidate();
            // Returning true consumes the scroll.
            return true;
        }
    }
}
