/*
 * Provides an Android drawing surface that records pen and marker strokes into layered vector
 * data, erases them, and selects, drags, scales and rotates groups of strokes while the view pans
 * and zooms. Touches enter onTouchEvent, or the TwoFingerDrag listener when no stylus mode is
 * active, and are sent by cur_mode and tool type to the handlers. The handlers change VectorData,
 * the selection list and UndoManager, then call renderScreen to redraw the whole sketch into the
 * off-screen screen_bm, which onDraw copies to the screen under the live stroke, selection and
 * eraser overlays. Absolute drawing coordinates map to screen pixels through vd.layout's x, y and
 * zoom, with the view centre as origin. Loading before the first layout pass is held back until
 * onLayout knows the size, and several layer and clear steps are posted so they run after the
 * current event.
 */
package com.dortatix.sketchinglibrary;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import com.dortatix.sketchinglibrary.data.Coordinate;
import com.dortatix.sketchinglibrary.data.EmbeddedObject;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.MarkerStrokeCalc;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.PenStrokeCalc;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolButton;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.KeyMapping;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import com.dortatix.sketchinglibrary.utils.Simplify;
import com.dortatix.sketchinglibrary.utils.VDPrintDocumentAdapter;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A View that draws and edits vector sketch data.
 * <p>
 * Custom View for vector sketching. One-finger input goes to the current mode's handler,
 * two-finger input pans the canvas, and the drawing autosaves on a timer.
 * <p>
 * Shows a sketch by blitting an off-screen bitmap, with live overlays (current stroke, selection,
 * eraser outline) drawn on top. On attach it finds sibling panels in its parent by their
 * configured IDs and wires them up.
 */
public class VectorDrawableView extends View {
    /**
     * Codes one to six for up, down, left, right, zoom in and zoom out; initKeymapping registers
     * its six key actions with the same ids in the same order.
     */
    public final static int
            ACTION_MC_UP = 1,
            ACTION_MC_DOWN = 2,
            ACTION_MC_LEFT = 3,
            ACTION_MC_RIGHT = 4,
            ACTION_MC_ZOOM_IN = 5,
            ACTION_MC_ZOOM_OUT = 6;
    /**
     * One minute in milliseconds; runnableAutoSave posts itself again with this delay after each
     * save.
     */
    public static final long AUTOSAVE_INTERVAL = 60 * 1000;
    /**
     * Grid line width in millimetres; paintGridLineStroke converts it to pixels, multiplies by the
     * zoom and by four more when the bold flag is set.
     */
    public static final float GRID_LINE_WIDTH = 0.2f;
    /**
     * Dot radius in millimetres for dotted grids; drawBackgroundGrid converts it to pixels and
     * multiplies by zoom, and by four for hiRes output.
     */
    public static final float GRID_DOT_RADIUS = 0.25f;
    /**
     * Pen button function codes, compared with penButtonFunction1 and penButtonFunction2 in
     * checkButtonVsFunction; read_settings defaults button one to 1 (temporary eraser) and button
     * two to 0, which matches no function.
     */
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;
    /**
     * Values returned by buttonPressed and kept in modeTemporaryChanged; TIP is never returned by
     * buttonPressed and only marks a temporary eraser started by the eraser end of the stylus.
     */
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
    /**
     * Second pen button, reported by buttonPressed for BUTTON_TERTIARY.
     */
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    /**
     * Zoom bounds enforced only by ScaleListener.onScale, which shrinks the scale factor so the
     * product lands exactly on the bound.
     */
    public static final float MIN_ZOOM = 0.1f;
    public static final float MAX_ZOOM = 100f;
    /**
     * Values of cur_mode. DRAWING goes to touchPen or touchEraser, SELECTION draws the rubber-band
     * rectangle, DRAG_SELECTION moves the selected strokes, TRANSFORM_SELECTION resizes them from
     * the top-right handle, ROTATE_SELECTION turns them about the rectangle centre, and
     * DRAG_CANVAS sends every touch to the pan and scale detectors. NOTHING matches no handler, so
     * touches are not consumed.
     */
    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1;
    public static final int MODE_DRAG_CANVAS = 2;
    public static final int MODE_SELECTION = 3;
    public static final int MODE_DRAG_SELECTION = 4;
    public static final int MODE_DRAG_OBJECT = 5;
    public static final int MODE_TRANSFORM_SELECTION = 6;
    public static final int MODE_ROTATE_SELECTION = 7;
    /**
     * Default shared preferences, loaded in read_settings and reused for the saved eraser, the
     * last drawing name and the grid and background defaults.
     */
    protected SharedPreferences prefs;
    protected Context context;
    //height and width of the canvas
    protected int width;
    /**
     * Width and height stay zero until the first onLayout with a changed frame; loadMain treats a
     * zero width as "not laid out yet" and defers loading.
     */
    protected int height;
    /**
     * Circle radius in pixels: the CircleRadius preference in millimetres (default 20) divided by
     * draw_map_ratio (default 2), so 10 mm by default; getTopicRectAbsolute multiplies it back by
     * the ratio.
     */
    protected float radius;
    /**
     * Ratio from the DrawMapRatio preference, default 2; zoom_thumb zooms by its reciprocal.
     */
    protected float draw_map_ratio;
    protected boolean EXPERIMENT_SVG;
    //region Vector editing variables
    private int buttonPressedOnHover;
    /**
     * If true, then strokes can be selected by touching them with a finger.
     */
    public boolean autoSelectEnabled;
    /**
     * Created first in init because read_settings calls setLimit on it.
     */
    protected UndoManager undoManager;
    List<PenStroke> debugLastUnsimplifiedStrokes;
    /**
     * DEBUGsaveUnsimplifiedStrokes drains this list, front first, into the single layer of a fresh
     * VectorData.
     */
    List<PenStroke> debugLastUnsimplifiedStrokes2;
    public boolean debugSaveUnsimplifiedStrokes;
    /**
     * Counters shown in the debug text line written by print_debug_info.
     */
    int strokesNumber;
    int linesTotal;
    int linesDrawn;
    /**
     * True by default; in hard mode a stroke is selected only if every point lies inside the
     * rectangle, in soft mode one crossing segment is enough.
     */
    private boolean selectionHardMode;
    //Gesture detectors for panning and zooming the canvas
    private GestureDetector mPanDetector;
    /**
     * Fed together with mPanDetector by processDragCanvas; the pan detector moves the layout, this
     * one zooms it.
     */
    private ScaleGestureDetector mScaleDetector;
    /**
     * When set, setBackgroundColor2 reports whether the new background is black and also switches
     * the icon set.
     */
    ChangeBackgroundColorCallback changeBackgroundColorCallback;
    /**
     * Optional hook used by loadMain to replace the loaded background colour, given the stored
     * colour and the white or black default.
     */
    private BackgroundColorPolicy backgroundColorPolicy;
    private Paint paintSelectionGuidelineText;
    private Paint paintSelectionGuidelineFill;
    private Paint paintDragRect;
    /**
     * True only when the invert-colours preference is set and the theme is dark.
     */
    private boolean invertedColors;
    /**
     * Shares its XML attribute with staticGrid; when true, save stores lastDrawing even if
     * saveMain wrote nothing.
     */
    private boolean saveDrawingNameInAnyCase;
    /**
     * Controls the picker, selection-to-stroke and expand/collapse buttons on both selection
     * panels.
     */
    private boolean extendedButtonsOnSelectionToolbar;
    /**
     * When false, initBackgroundColor uses a transparent background and onDraw paints no
     * background under the bitmap.
     */
    private boolean fillBackground;
    /**
     * If true, then the canvas can not be panned or zoomed.
     */
    private boolean lockCanvas;
    /**
     * Starts from the DefaultColor preference, then setBackgroundColor2 replaces it with the light
     * or dark grid colour resource.
     */
    private int gridLineColor;
    /**
     * Resource IDs of sibling views, -1 when the XML attribute is absent; findViewById then
     * returns null and the instanceof checks in onAttachedToWindow skip that panel.
     */
    private int zoomDialID;
    private int toolbarID;
    private int selectionToolbarHolderID;
    /**
     * In non-stylus mode it receives every touch in the drawing and selection modes and splits it
     * into one-finger and two-finger callbacks.
     */
    private TwoFingerDrag twoFingerDrag;
    /**
     * Notified of zoom changes by report_zoom_to_parent.
     */
    private DrawingBoardListener drawingBoardListener;
    private float zoom_corr;
    /**
     * Draws into screen_bm; null before the first layout, and renderV2 returns at once when given
     * a null canvas.
     */
    private Canvas screen_canvas;
    /**
     * Eraser state activated as temporary eraser.
     */
    private PenState lastEraser;
    /**
     * Pen state restored when the temporary eraser is deactivated.
     */
    private PenState lastPen;
    /**
     * When true renderV2 never draws the background grid.
     */
    private boolean staticGrid;
    /**
     * Preview of the stroke being drawn, already mapped to screen pixels; null when no stroke is
     * in progress, so onDraw skips it.
     */
    private Path curStrokePath;
    /**
     * Whole-view rectangle used as the blit source while dragging the canvas and as the grid area
     * for full renders.
     */
    private Rect screenRect;
    /**
     * Float copy of the view rectangle, converted to absolute coordinates for statistics and the
     * eraser's stroke cache.
     */
    private RectF screenRect2;
    /**
     * Current mode.
     * Starts in drawing mode, so one-finger touches draw until the mode changes.
     */
    private int cur_mode = MODE_DRAWING;
    /**
     * Save mode when switching using hotkeys or pen buttons
     * Source of the temporary mode change: pen button 1 or 2, 3 for the eraser tip, 0 for none.
     */
    private int modeTemporaryChanged;
    /**
     * The mode before the temporary eraser was activated.
     */
    private int modeBeforeTempEraser;
    /**
     * Besides its text use, this paint draws selection_bm in drawSelectionRect.
     */
    private Paint paint_text;
    /**
     * Kept in step with vd.layout.backgroundColor by setBackgroundColor2; onDraw fills
     * dragCanvasRect with it while the canvas is dragged.
     */
    private Paint paint_background;
    /**
     * Fill style because the preview path from PenStrokeCalc or MarkerStrokeCalc is filled; onDraw
     * sets its colour from curStroke each frame.
     */
    private Paint paint_path;
    /**
     * Copy of paint_path whose transfer mode activatePenState switches to CLEAR for erasers.
     */
    private Paint paint_path_record;
    /**
     * Style and width are overwritten by paintGridLineStroke or paintGridLineFill before each use.
     */
    private Paint paint_grid_line;
    /**
     * Used by debug_lines_to_center to draw the outline pieces along the inner rectangle.
     */
    private Paint paint_outside_line;
    private Paint paint_debug;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    private Paint paint_debug_text;
    private Paint paint_debug_desaturate;
    /**
     * Outlines the square eraser footprint under a hovering or touching stylus.
     */
    private Paint paint_eraser_outline;
    /**
     * CLEAR mode makes whatever it paints transparent; renderV2 uses it to wipe the damaged area
     * and drawEraser to cut soft-erased pixels out of screen_bm.
     */
    private Paint paintEraser;
    private int editPanelID;
    private int layersPanelID;
    /**
     * Stroke being recorded by record_line from ACTION_DOWN to ACTION_UP, stored in absolute
     * coordinates.
     */
    private PenStroke curStroke;
    /**
     * Rebuilt at every eraser ACTION_DOWN from the active layer's strokes in view; eraseStrokesAt
     * only tests these, and drops entries that become empty.
     */
    private List<PathSketchObject> strokesCache;
    /**
     * Strokes held by the current selection; fix_drag_selection moves them into the active layer's
     * objects, and while selected they are drawn from selection_bm.
     */
    private List<PathSketchObject> selectedStrokes;
    /**
     * Rectangle drawn using a rectangular selection tool
     * selectionRect is the source of the mode 6 transform and selectionTransformedRect is its
     * target. The mode 7 rotation turns selectionRect about its centre.
     */
    private RectF selectionRect;
    /**
     * Width of the selection outlines: 0.2 mm converted to pixels.
     */
    float selection_path_stroke_width;
    private Paint paint_sel_path;
    /**
     * Screen area grown around each eraser point and passed to invalidate during erasing.
     */
    private Rect dirtyRect;
    private Paint paint_sel_path2;
    /**
     * Target of a resize drag: left and bottom stay at selectionRect's, top and right follow the
     * finger, so it can be inverted when the finger crosses over.
     */
    private RectF selectionTransformedRect;
    /**
     * Set while the canvas is being dragged.
     */
    private RectF dragCanvasRect;
    // Copy (Cut)/Paste Buttons
    private EditButtonCallbackListener cutCallback;
    /**
     * Callback handed back by EditPanel; feedbackPasteButton calls positive or negative on it to
     * enable or disable pasting.
     */
    private EditButtonCallbackListener pasteCallback;
    public EditButtonCallbackListener undoCallback;
    public EditButtonCallbackListener redoCallback;
    /**
     * From the VaryPenSizeFinger preference; when set, finger strokes take a pressure derived from
     * drawing speed in touchPen.
     */
    private boolean vary_pen_size_finger;
    // true if selection rect is inactive
    private boolean selectionRectEmpty;
    // color/width selection. Undo
    private PenState penState;
    /**
     * If true, then a dragged selection is snapped to the grid.
     */
    private boolean snapSelectionToGrid;
    /**
     * Set by drawing, erasing and selecting; save returns it and clears it, read_settings and
     * loadMain reset it.
     */
    private boolean sketchChanged;
    private ToolbarLayout toolbar2;
    /**
     * Finger positions at the start and the end of a rubber-band selection; selectionRect is their
     * normalised rectangle.
     */
    private PointF selectionEndPoint;
    /**
     * Snapshot of the selected strokes at the size of selectionRect; recycled and set to null in
     * finalizeDeselection.
     */
    Bitmap selection_bm = null;
    private PointF selectionStartPoint;
    /** This stores the initial mouse coordinates at selection size/rotate/transform manipulations */
    private PointF selectionDragStartPoint;
    /**
     * Finger position at drag start; grid snapping counts whole grid steps from this point.
     */
    PointF startDragSelection;
    /**
     * Previous finger position during a drag; each move shifts the selection by the difference
     * from it.
     */
    PointF lastDragSelection;
    /**
     * Angles in radians from the selection centre to the finger at rotation start and now, from
     * atan2, so each lies in -π..π.
     */
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    /**
     * Called by setModeHard when it switches into MODE_SELECTION.
     */
    ButtonBackclickListener selectionSwitchListener;
    /**
     * One-shot callbacks: each runs once after its clear or load step and is set back to null.
     */
    private SimpleCallback afterClearAction;
    private SimpleCallback afterLoadAction;
    /**
     * Set by loadMain when called before layout; onLayout then loads and clears it.
     */
    private boolean loadDeferred = false;
    /**
     * How big are the selection manipulator handles.
     */
    private float selManupSize;
    /**
     * Stylus position for the eraser outline; -1 hides it, because onDraw only draws the outline
     * when pen_x is positive.
     */
    float pen_x;
    float pen_y;
    /**
     * Handle icons; ic_scale's size also sets the thresholds in selectionIsLarge.
     */
    private Bitmap ic_scale;
    private Bitmap ic_rotate;
    /**
     * Last light-icon choice, applied again by onAttachedToWindow after the panels are created.
     */
    private boolean applyLightIcons;
    private int color_eraser_outline;
    /**
     * Stroke numbering counter returned by VectorData.numerateStrokesInit; reset to zero on clear.
     */
    private int lastCounter;
    private int color_debug;
    /**
     * Last recorded screen point; drawEraser starts each soft-erase segment here.
     */
    protected float last_x1, last_y1;
    /**
     * Last point passed to record_line; touchPen measures finger speed from it.
     */
    float last2_draw_x1, last2_draw_y1, last2_draw_p;
    /**
     * Time in milliseconds of the previous finger sample, for the speed-based pressure.
     */
    private long last_draw_t;
    /**
     * Baseline position of the debug text, set in onLayout to 15/16 of the height.
     */
    private int debug_text_left, debug_text_bottom;
    private String debug_text = "";
    private String debug_text1 = "";
    private long debug_update_delay;
    private float last_x2;
    private float last_y2;
    /**
     * Full-size scratch buffer; partial renders draw all layers here and copy only the damaged
     * area into screen_bm.
     */
    private Bitmap bitmap2;
    private Canvas canvas2;
    /**
     * Layout matrix taken at ACTION_DOWN, so the live preview stays in the coordinates the stroke
     * started with.
     */
    private Matrix curStrokeMatrix;
    /**
     * Smoothed finger speed from the previous sample, weighted 0.9 in the next estimate.
     */
    private double lastVelocity;
    /**
     * Last focus point of the pinch gesture, set at scale begin and each scale step.
     */
    private float lastFocusX;
    private float lastFocusY;
    private LayersLayout layersPanel;
    /**
     * Debug level from preferences; at 5 or more the debug text line and extra toasts are shown.
     */
    private int display_debug_info;
    private View editPanel1;
    /**
     * Floating selection toolbar added to the parent RelativeLayout and placed under the selection
     * in onDraw.
     */
    private View selectionPanel;
    /**
     * Second selection toolbar inflated into the optional holder view; shown whenever a selection
     * exists.
     */
    private View selectionPanel2;
    /**
     * Touch mode from SPenSupport; while no stylus mode is active fingers draw, otherwise fingers
     * pan and only the stylus draws.
     */
    private int touchMode;
    /**
     * Function of button at pen no. 1.
     */
    private int penButtonFunction1;
    /**
     * Function of button at pen no. 2.
     */
    private int penButtonFunction2;
    // simplification switched off
    private boolean simplificationDisabled;
    /**
     * Simplification tolerance from preferences, default 1; record_line turns it into
     * maxDistanceSq.
     */
    private float simplificationTolerance;
    /** Selection guidelines: lines from 1, text from 2. */
    private int selectionGuidelines;
    /**
     * True when the current selection came from a finger autoSelect; the next stylus down drops it
     * and returns to drawing.
     */
    private boolean lastSelectionAutomatic;
    /**
     * Null until getActiveLayer or setActiveLayer picks a layer from vd.vectorData.
     */
    private Layer activeLayer;
    // sketch-data
    private VectorData vd;
    //endregion
    //region Sketch extra data variables
    private Bitmap screen_bm = null;
    /**
     * Shared by onDraw and renderV2 so the blit of screen_bm never overlaps a render into it.
     */
    private final Object renderLock = new Object();
    /**
     * Toggled by DEBUGswitchDrawDynamicInfo; renderV2 then overlays axes and stroke bounds.
     */
    private boolean showDynamicDebugInfo;
    //endregion
    private KeyMapping keyMapping;
    /**
     * Full path-like drawing name; getDrawingName returns only its last path element.
     */
    private String drawingName = "points";
    /**
     * Timestamp of the previous log call; zero until the first call.
     */
    long start_time = 0;
    /**
     * Gates autosave: pause and resume start or stop it only when this is true.
     */
    public boolean DEBUGautoSave = false;

    /**
     * Used only in non-stylus mode, through twoFingerDrag.
     */
    TwoFingerDrag.Listener twoFingerDragListener = new TwoFingerDrag.Listener() {
        @Override
        public void onOneFinger(MotionEvent event) {
            // The raw action is used, not the masked one, since only a single pointer reaches this
            // callback.
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            // Runs before dispatch, so a down on a handle or inside the selection switches the
            // mode that the switch below uses.
            switchBetweenSelectionAndDragSelection(action, x, y);
            // dispatch the single-finger gesture to the handler of the current mode
            switch (cur_mode) {
                case MODE_DRAWING:
                    // Erasers and pens share MODE_DRAWING; penState decides which handler records
                    // the touch.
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
            // Two fingers always pan and zoom, whatever the current mode.
            processDragCanvas(event);
        }
    };

    //need for auto save
    /**
     * Bound to the looper of the thread that builds the view, so each autosave runs on that thread
     * and blocks it while saving.
     * A Handler created without a Looper binds to the constructing thread's Looper, normally the
     * UI thread.
     */
    private final Handler handlerAutoSave = new Handler();
    /**
     * Saves then posts itself again, so the chain runs every AUTOSAVE_INTERVAL until
     * DEBUGstopAutoSave removes it.
     */
    private final Runnable runnableAutoSave = new Runnable() {
        @Override
        public void run() {
            log("auto save start " + drawingName, false);
            vd.save();
            log("auto save end " + drawingName, false);
            handlerAutoSave.postDelayed(this, AUTOSAVE_INTERVAL);
        }
    };

    /**
     * Each constructor hands over to init, which builds all state.
     */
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

    /**
     * Order matters: undoManager before read_settings, which sets its limit; read_settings before
     * the paints that take gridLineColor and color_debug; vd before the background paint; and
     * every paint before initBackgroundColor recolours them.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager(this);

        // With null attrs the array holds no values and each getter returns its given default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One attribute sets both flags.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);
        // A missing attribute yields -1, so the matching panel lookup in onAttachedToWindow finds
        // nothing.
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);
        selectionToolbarHolderID = a.getResourceId(R.styleable.VectorDrawableView_selectionToolbarHolder, -1);
        lockCanvas = a.getBoolean(R.styleable.VectorDrawableView_lockCanvas, false);
        a.recycle();

        vd = new VectorData();
        penState = new PenState();

        // Reads preferences into fields; must precede paint creation below.
        read_settings();
        selectedStrokes = new ArrayList<>();

        // Static values shared through Utils; the layout's drawing dpi is stamped with the screen
        // density dpi.
        Utils.density = getResources().getDisplayMetrics().density;
        Utils.dpi = vd.layout.drawingDpi = getResources().getDisplayMetrics().densityDpi;
        // Text size of 6 points in pixels, used by the text and debug paints.
        final float text_size = Utils.convertPtToPixel(getContext(), 6);

        twoFingerDrag = new TwoFingerDrag(getContext(), twoFingerDragListener);
        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale is a double-tap-and-drag zoom; turning it off leaves only two-finger
        // pinches. The setter exists from API 19.
        if (Build.VERSION.SDK_INT >= 19)
            mScaleDetector.setQuickScaleEnabled(false);
        paint_text = new Paint() {{
            setColor(penState.color);
            setTextSize(text_size);
        }};
        // color_debug was set to magenta by read_settings, which ran earlier.
        paint_debug_text = new Paint() {{
            setColor(color_debug);
            setStyle(Style.FILL);
            setTextSize(text_size);
        }};
        final int color_eraser_outline = Color.HSVToColor(new float[]{33f, 0.91f, 0.96f});
        paint_eraser_outline = new Paint() {{
            setColor(color_eraser_outline);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
        }};
        // Paints transparency over whatever it covers.
        paintEraser = new Paint() {{
            setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }};
        paint_debug_line = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
        }};
        // Gets its colour from the preference here; initBackgroundColor replaces it with the theme
        // grid colour.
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
            // Starts at the layout's background colour; setBackgroundColor2 keeps it in step
            // later.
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
            setColor(0xAA000000);
            setStyle(Style.FILL);
        }};

        // setBackgroundColor2 recolours paint_background, paint_grid_line and both guideline
        // paints, so this must follow their creation; skipped in the layout editor.
        if (!isInEditMode())
            initBackgroundColor();
        // Saturation zero turns colours into greys.
        paint_debug_desaturate = new Paint() {{
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }};
        //поле краски для рисования элементов векторной графики
        paint_path = new Paint() {{
            // Round joins and caps with anti-aliasing for the live stroke preview.
            setColor(penState.color);
            setPathEffect(null);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setAntiAlias(true);
            setStyle(Style.FILL);
        }};
        // Independent copy, so the CLEAR mode set for erasers does not reach paint_path.
        paint_path_record = new Paint(paint_path);
        paint_debug = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(0);
            setAntiAlias(false);
            // 10 density-independent pixels.
            setTextSize(10 * Utils.density);
        }};
        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionDragStartPoint = new PointF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        // No selection exists at start; selectionRect is empty too.
        selectionRectEmpty = true;
        selection_bm = null;
        // 0.2 mm converted to pixels.
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276f, 0.91f, 0.96f});
        paint_sel_path = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeWidth(selection_path_stroke_width);
            // Dash pattern of 1 mm drawn and 2 mm gap, converted to pixels.
            final float dashOn = (float) Utils.convertMmToPixel(getContext(), 1);
            final float dashOff = (float) Utils.convertMmToPixel(getContext(), 2);
            setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        }};
        paint_sel_path2 = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(selection_path_stroke_width);
        }};
        // Handles extend selManupSize on each side of a corner, so with 2 mm here each handle is a
        // 4 mm square.
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;   //The width of grip boxes
        // Negative hides the eraser outline until the stylus hovers.
        pen_x = -1;
        loadDeferred = false;

        initKeymapping();
        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        selectionHardMode = true;

        // Restores the eraser saved by setEraser; without one, an eraser of the pen size is made.
        lastEraser = PenState.load(prefs);
        dirtyRect = new Rect();
        if (lastEraser == null)
            lastEraser = PenState.createEraser(penState.size, false);
        // Fallback pen with the current colour and four times the current size.
        if (lastPen == null)
            lastPen = PenState.createPen(penState.color, penState.size * 4);
        // setEraser stores a size-40 eraser in preferences and activates it, replacing the one
        // just loaded; setPen then makes a black size-10 pen active, so drawing starts with the
        // pen. Both are skipped in the layout editor.
        if (!isInEditMode()) {
            setEraser(40, false);
            setPen(new PenState(Color.BLACK, 10, PenState.TOOL_PEN));
        }
        autoSelectEnabled = false;
        lastSelectionAutomatic = false;
        debugLastUnsimplifiedStrokes = new ArrayList<>();
        debugLastUnsimplifiedStrokes2 = new ArrayList<>();
        debugSaveUnsimplifiedStrokes = false;
        // Filled by EXPERIMENTALbuildStrokesCache at each eraser stroke start.
        strokesCache = new ArrayList<>();
        startDragSelection = new PointF();
        lastDragSelection = new PointF();
    }

    /**
     * With fillBackground the default is white or black from preferences; otherwise transparent,
     * which setBackgroundColor2 treats as a light background.
     */
    private void initBackgroundColor() {
        final int color = fillBackground ? (Utils.isDefaultBackgroundColorWhite(prefs) ? Color.WHITE : Color.BLACK) : Color.TRANSPARENT;
        setBackgroundColor2(color);
    }

    /**
     * Rereads every preference-driven field and clears sketchChanged; text values fall back to
     * their defaults when they do not parse.
     */
    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        color_debug = Color.MAGENTA;
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2f);
        // With the defaults, 20 mm divided by a ratio of 2 gives 10 mm, then converted to pixels.
        radius = (float) Utils.convertMmToPixel(context,
                Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20f) / draw_map_ratio);
        display_debug_info = Utils.readDebugInfoLevel(prefs);
        // Undo history length, default 100 steps.
        undoManager.setLimit((int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100f));
        touchMode = SPenSupport.getTouchMode(prefs);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", false);
        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        // Button one defaults to function 1 (temporary eraser), button two to 0, which matches
        // none.
        penButtonFunction1 = Utils.readStrInt("PenButtonFunction1", 1, prefs);
        penButtonFunction2 = Utils.readStrInt("PenButtonFunction2", 0, prefs);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1f);
        gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
        sketchChanged = false;
        // When set, dragging and centring a selection move in whole grid steps at zoom below 0.5.
        snapSelectionToGrid = prefs.getBoolean("SnapSelectionToGrid", false);
        extendedButtonsOnSelectionToolbar = prefs.getBoolean("ExtendedButtonsOnSelectionToolbar", false);
        selectionGuidelines = Utils.readStrInt("SelectionGuidelines", 0, prefs);
    }

    public int getBackgroundPattern() {
        // Grid pattern id stored in the layout; 0 draws no grid.
        return vd.layout.grid2;
    }

    //region variables
    public void setBackgroundPattern(int background_pattern_id){
        vd.layout.grid2 = background_pattern_id;
    }
    public boolean file_exists() {
        // Tests the file with suffix 2, the same file saveMain checks to decide whether a drawing
        // is new.
        String fname2 = VectorData.getFilenameWithSuffix(drawingName, 2);
        File f2 = new File(fname2);
        return f2.exists();
    }

    //endregion
    @Override
    protected void onAttachedToWindow() {
        // Links the sibling views named by XML IDs; each step is skipped when the view is absent
        // or of another type.
        super.onAttachedToWindow();
        // Layout-editor previews have no panels to link.
        if (isInEditMode()) return ;//safety net
        // The parent must be a View for the lookups; inflateSelectionPanel further needs a
        // RelativeLayout.
        View parent = (View) getParent();
        View panel = parent.findViewById(editPanelID);
        editPanel1 = panel;
        // Slot 1 gets no handlers; slot 2 pastes centred and, as its second handler, pastes in
        // place; slots 3 and 4 undo and redo. The last argument receives the button callback that
        // this view keeps to enable or disable each button.
        if (panel instanceof EditPanel) {
            ((EditPanel)panel).
                    setCallbacks(1,null,null,null).
                    setCallbacks(2,this::paste,this::pasteInPlace,(cb)->pasteCallback=cb).
                    setCallbacks(3,this::undo,null,(cb)->undoCallback=cb).
                    setCallbacks(4,this::redo,null,(cb)->redoCallback=cb);
            // The clipboard lives in Utils and outlives this view, so the paste button is enabled
            // if it still holds strokes.
            if (Utils.clipboardStrokes.size()>0)
                feedbackPasteButton(true);
        }
        panel = parent.findViewById(layersPanelID);
        if (panel instanceof LayersLayout)
            setLayersPanel((LayersLayout) panel);
        panel = parent.findViewById(zoomDialID);
        if (panel instanceof TextView) {
            final TextView zoom_info1 = (TextView) panel;
            setSketchEvents(new VectorDrawableView.DrawingBoardListener() {

                @Override
                public void zoom_off() {
                }

                @Override
                public void zoom_on(float value) {
                    String z;
                    // Below 1 % two decimals are kept: zoom 0.005 shows "0.50%", zoom 0.25 shows
                    // "25%".
                    if (value<0.01)
                        z = String.format(Locale.ROOT, "%.2f%%", value*100);
                    else
                        z = String.format(Locale.ROOT, "%.0f%%", value*100);
                    zoom_info1.setText(z);
                }
            });
            // Shows the current zoom at once, before any gesture.
            report_zoom_to_parent(vd.layout.zoom);
            // Tapping the zoom label runs action_reset_zoom.
            zoom_info1.setOnClickListener(view -> action_reset_zoom());
        }
        panel = parent.findViewById(toolbarID);
        // The toolbar must be found before the selection panels are inflated below, because
        // setSelectionPanelListeners only wires the colour and picker buttons when toolbar2 is
        // set.
        if (panel instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) panel;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(PenState ps) {
                    // Toolbar sizes are in millimetres; mmToDrawingUnits converts them to drawing
                    // units.
                    VectorDrawableView.this.setPen(mmToDrawingUnits(ps));
                }
                @Override
                public void changePenOfSelection(PenState ps) {
                    VectorDrawableView.this.changePenOfSelection(ps == null ? null : mmToDrawingUnits(ps));
                }
                @Override
                public void setEraser(float size, boolean constant) {
                    // The eraser size from the toolbar is in millimetres and is converted with
                    // Utils.mm2px.
                    VectorDrawableView.this.setEraser(Utils.mm2px(size),constant);
                }
                @Override
                public void setMode(int mode) {
                    // Toolbar code 1 enters selection, code 2 enters MODE_DRAG_CANVAS; other codes
                    // leave the mode as is.
                    switch (mode) {
                        case 1://selection
                            VectorDrawableView.this.setMode(MODE_SELECTION);
                            // A selection chosen from the toolbar is manual, so a later stylus
                            // down does not drop it.
                            lastSelectionAutomatic = false;
                            break;
                        case 2://drawing
                            VectorDrawableView.this.setMode(MODE_DRAG_CANVAS);
                            break;
                    }
                }

                @Override
                public void setSelectionHardMode(boolean hardMode) {
                    VectorDrawableView.this.setSelectionHardMode(hardMode);
                }

                @Override
                public void clearAction() {
                    // With one layer the clear is wrapped in an undo step on that layer; with
                    // several, clear() rebuilds the layers and also empties the undo history,
                    // hence the stronger warning.
                    boolean single_layer = vd.vectorData.size() == 1;
                    new AlertDialog.Builder(getContext()).
                            setTitle("Warning").
                            setMessage("Clear the current sketch?" + (single_layer ? "" : "\nBe careful! The action is UNDOABLE!")).
                            setPositiveButton("Clear", (dialogInterface, i) -> {
                                if (single_layer) {
                                    undoManager.transformStrokesCreate(activeLayer);
                                    activeLayer.clearStrokes();
                                    undoManager.transformStrokesPostProcessing(activeLayer);
                                }
                                else
                                    clear();
                                renderScreen();
                            }).setNegativeButton("Cancel", null).show();
                }
            });
            // When setModeHard enters selection, the toolbar's selection button is clicked so the
            // toolbar shows the same tool.
            setSelectionSwitchListener(()->toolbar2.clickToolButton(ToolButton.TOOL_SELECTION));
            toolbar2.selectActiveButton(false);
        }
        panel = parent.findViewById(selectionToolbarHolderID);
        // Optional holder for a second selection toolbar that shows whenever a selection exists.
        if (panel instanceof ViewGroup) {
            ViewGroup selectionToolbarHolder = (ViewGroup) panel;
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectionPanel2 = layoutInflater.inflate(R.layout.selection_panel, null);
            setSelectionPanelListeners(selectionPanel2);
            selectionToolbarHolder.addView(selectionPanel2);
        }
        // Adds the floating selection panel to the parent.
        inflateSelectionPanel();
        // Panels were just created, so the stored icon choice is applied to them now.
        applyLightIcons(applyLightIcons);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Buffers are rebuilt only when the frame actually changed.
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) return;
        width = right - left;
        height = bottom - top;
        screenRect = new Rect(0,0,width,height);
        screenRect2  = new RectF(0,0,width,height);
        // Two ARGB_8888 buffers of four bytes per pixel: a 1080×1920 view takes 8,294,400 bytes
        // for each.
        screen_bm = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        screen_canvas = new Canvas(screen_bm);
        bitmap2 = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        canvas2 = new Canvas(bitmap2);
        // A load requested before layout runs now that width and height are known.
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        debug_text_left = 0;
        // For a height of 1600 the debug baseline sits at 1500.
        debug_text_bottom = height * 15 / 16;
        // Fresh buffers are blank, so the whole sketch is drawn into them.
        renderScreen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw order: cached sketch, live stroke, selection overlay, selection panels, eraser
        // outline, debug text.
        synchronized (renderLock) {
            if (screen_bm != null) {
                // While panning or pinching, the last rendered bitmap is stretched into
                // dragCanvasRect instead of re-rendering each move; renderScreen runs when the
                // fingers lift.
                if (dragCanvasRect != null) {
                    if (fillBackground)
                        canvas.drawRect(dragCanvasRect, paint_background);
                    canvas.drawBitmap(screen_bm, screenRect, dragCanvasRect, null);
                } else {
                    if (fillBackground)
                        canvas.drawColor(vd.layout.backgroundColor);
                    canvas.drawBitmap(screen_bm, 0, 0, null);
                }
            }
            if (curStrokePath != null) {
                paint_path.setColor(curStroke.color);
                canvas.drawPath(curStrokePath, paint_path);
            }
            // The selection overlay is drawn in every mode except canvas dragging.
            if (cur_mode != MODE_DRAG_CANVAS && !selectionRectEmpty)//not in drawing->redraw selection rect
                drawSelectionRect(canvas);
            // Panels appear only in plain selection mode, with a selection bitmap present.
            if (cur_mode == MODE_SELECTION && !selectionRectEmpty && selection_bm != null) {//selection
                if (selectionPanel == null)
                    inflateSelectionPanel();
                // For a large selection the floating panel is moved to the selection's bottom-left
                // corner through its margins.
                if (selectionIsLarge()) {
                    switchSelectionPanelVisibility(selectionPanel);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) selectionPanel.getLayoutParams();
                    params.leftMargin = (int) selectionRect.left;
                    params.topMargin = (int) selectionRect.bottom;
                    selectionPanel.requestLayout();
                    selectionPanel.setVisibility(VISIBLE);
                } else
                    selectionPanel.setVisibility(GONE);
                if (selectionPanel2 != null) {
                    switchSelectionPanelVisibility(selectionPanel2);
                    selectionPanel2.setVisibility(VISIBLE);
                }
            } else {
                if (selectionPanel != null)
                    selectionPanel.setVisibility(GONE);
                if (selectionPanel2 != null)
                    selectionPanel2.setVisibility(GONE);
            }
            // Square side equals the eraser width from pressureToWidth at full pressure and the
            // current zoom.
            if (cur_mode == MODE_DRAWING && penState.isEraser() && pen_x > 0) {
                float radius = RenderUtils.pressureToWidth(1f,penState.size,vd.layout.zoom) / 2;
                canvas.drawRect(pen_x - radius, pen_y - radius, pen_x + radius, pen_y + radius, paint_eraser_outline);
            }
            // Shown at debug level 5 and above.
            if (display_debug_info >= 5)
                canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }

    /**
     * Called from onAttachedToWindow and again from onDraw when the panel is missing; the parent
     * cast requires a RelativeLayout.
     */
    private void inflateSelectionPanel() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionPanel = layoutInflater.inflate(R.layout.selection_panel, null);
        selectionPanel.setVisibility(GONE);
        setSelectionPanelListeners(selectionPanel);
        ((RelativeLayout) getParent()).addView(selectionPanel);
    }

    private void switchSelectionPanelVisibility(View panel) {
        // Clear, colour, cut and duplicate hide when nothing is selected. The picker needs
        // extended buttons, an expanded panel and strokes; selection-to-stroke needs only extended
        // buttons and an expanded panel.
        int visibility = selectedStrokes.size() == 0 ? GONE : VISIBLE;
        panel.findViewById(R.id.stClearSelection).setVisibility(visibility);
        panel.findViewById(R.id.stChangeColor).setVisibility(visibility);
        panel.findViewById(R.id.stCut).setVisibility(visibility);
        panel.findViewById(R.id.stDuplicate).setVisibility(visibility);
        boolean expanded = ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).isChecked();
        panel.findViewById(R.id.stPicker).setVisibility(extendedButtonsOnSelectionToolbar && expanded ? visibility : GONE);
        panel.findViewById(R.id.stSelectionToStroke).setVisibility(extendedButtonsOnSelectionToolbar && expanded ? VISIBLE : GONE);
        panel.findViewById(R.id.stExpandCollapse).setVisibility(extendedButtonsOnSelectionToolbar ? VISIBLE : GONE);
    }

    private void setSelectionPanelListeners(View panel) {
        // Wires one panel's buttons; called for each panel instance.
        panel.findViewById(R.id.stClearSelection).setOnClickListener((v)->clearSelection());
        // Colour change and picker are toolbar tools, so they are wired only when a toolbar
        // exists.
        if (toolbar2 != null) {
            panel.findViewById(R.id.stChangeColor).setOnClickListener((v)->toolbar2.wfActivateChangePen(false));
            panel.findViewById(R.id.stChangeColor).setOnLongClickListener((v)->{toolbar2.wfActivateChangePen(true);return true;});
            toolbar2.registerExternalButton(panel.findViewById(R.id.stChangeColor), ToolButton.TOOL_CHANGE_SELECTION_COLOR);
            toolbar2.registerExternalButton(panel.findViewById(R.id.stPicker), ToolButton.TOOL_COLOR_PICKER);
        }
        panel.findViewById(R.id.stCut).setOnClickListener((v)->cut());
        // A long press copies instead of cutting.
        panel.findViewById(R.id.stCut).setOnLongClickListener((v)->{copy();return true;});
        panel.findViewById(R.id.stSelectionToStroke).setOnClickListener((v)-> {
            EXPERIMENTALSelectionToStroke();
        });
        // Duplicate: copy puts the strokes on the clipboard and returns them to the layer, then
        // paste adds a new selected copy centred on screen.
        panel.findViewById(R.id.stDuplicate).setOnClickListener((v)->{copy();paste();});
        panel.findViewById(R.id.stPicker).setOnClickListener((v)-> {
            // Seeds the picker with the first selected stroke's colour and its size turned back
            // into millimetres by dividing by mm2px(1).
            if (selectedStrokes.size()>0)
                toolbar2.wfActivateColorPicker(new PenState(selectedStrokes.get(0).color,selectedStrokes.get(0).size / Utils.mm2px(1),PenState.TOOL_PEN));
        });
        ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).setOnCheckedChangeListener((view, checked)-> {
            // Applies the same rules as switchSelectionPanelVisibility when the expand toggle
            // flips.
            int visibility = selectedStrokes.size() == 0 ? GONE : VISIBLE;
            panel.findViewById(R.id.stPicker).setVisibility(!checked?GONE:visibility);
            panel.findViewById(R.id.stSelectionToStroke).setVisibility(!checked?GONE:VISIBLE);
        });
    }

    /**
     * Draws selection_bm with a matrix that depends on the mode, then the outline, guidelines and
     * handles.
     */
    private void drawSelectionRect(Canvas canvas) {
        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    case MODE_TRANSFORM_SELECTION://transform
                        // Scales the bitmap from selectionRect to the resize target and places it
                        // at the target's top-left.
                        canvas.drawBitmap(selection_bm, getTransformMatrix(false, selectionRect, selectionTransformedRect), paint_text);
                        break;
                    case MODE_ROTATE_SELECTION://rotate
                        // Places the bitmap at the rect's corner and turns it about the rect
                        // centre by the angle moved so far.
                        canvas.drawBitmap(selection_bm, getRotationMatrix(false, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect), paint_text);
                        break;
                    default:
                        Matrix matrix = new Matrix();
                        // The bitmap was captured at the rect's size, so the scale is 1 until a
                        // pinch or zoom animation resizes the rect; a rect 200 px wide over a 100
                        // px bitmap doubles it.
                        float scale = selectionRect.width() / selection_bm.getWidth();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(selectionRect.left, selectionRect.top);
                        canvas.drawBitmap(selection_bm, matrix, paint_text);
                }
            }
        } catch (Exception e) {
            // Large selections can make bitmap drawing throw; the error is shown instead of
            // breaking onDraw.
            Toast.makeText(context,"Selection too large? "+e.toString(), Toast.LENGTH_LONG).show();
        }
        //draw selection outline and guidelines
        switch (cur_mode) {
            case MODE_DRAG_SELECTION:
                // Level 1 draws a crosshair through the corner where the drag started.
                if (selectionGuidelines>=1) {
                    canvas.drawLine(selectionDragStartPoint.x, 0, selectionDragStartPoint.x, height, paint_sel_path2);
                    canvas.drawLine(0, selectionDragStartPoint.y, width, selectionDragStartPoint.y, paint_sel_path2);
                }
                canvas.drawRect(selectionRect, paint_sel_path);
                if (selectionGuidelines>=2) {
                    // Millimetres per screen pixel: at dpi 320 and zoom 1, 25.4 / 320 ≈ 0.079, so
                    // a 100 px move prints 7.94.
                    float scale = 25.4f / (vd.layout.zoom * Utils.dpi);
                    // Prints the horizontal and vertical offset of the rect's corner from the drag
                    // start.
                    printText(String.format(Locale.ROOT, "%.2f", (selectionRect.left - selectionDragStartPoint.x) * scale), new PointF(0, selectionDragStartPoint.y), canvas, Paint.Align.LEFT, Paint.Align.CENTER);
                    printText(String.format(Locale.ROOT, "%.2f", (selectionRect.top - selectionDragStartPoint.y) * scale), new PointF(selectionDragStartPoint.x, 0), canvas, Paint.Align.CENTER, Paint.Align.RIGHT);
                }
                break;
            case MODE_TRANSFORM_SELECTION:
                if (selectionGuidelines>=1) {
                    // Guideline along the diagonal from the bottom-left corner through the
                    // top-right corner; the angle is negated because screen y grows downward. For
                    // a square it is -45°; it is mirrored when the target passes below the bottom
                    // or left of the left edge.
                    double m = -Math.atan2(selectionRect.bottom - selectionRect.top, selectionRect.right - selectionRect.left);
                    if (selectionTransformedRect.top > selectionRect.bottom) m = -m;
                    if (selectionTransformedRect.right < selectionRect.left) m = Math.PI - m;
                    // Twice the larger side, so the line always runs off screen.
                    float len = Math.max(width, height) * 2;
                    canvas.drawLine(selectionRect.left, selectionRect.bottom, (float) (selectionRect.left + len * Math.cos(m)), (float) (selectionRect.bottom + len * Math.sin(m)), paint_sel_path2);
                    canvas.drawRect(selectionRect, paint_sel_path2);
                }
                // The finger can cross over the fixed edges, so the rect is normalised before
                // drawing.
                canvas.drawRect(getRightRect(selectionTransformedRect), paint_sel_path);
                if (selectionGuidelines>=2) {
                    // Scale factors as text: a 300 px target over a 200 px source prints 1.50.
                    printText(String.format(Locale.ROOT, "%.2f x %.2f",selectionTransformedRect.width()/selectionRect.width(),selectionTransformedRect.height()/selectionRect.height()),
                            new PointF(selectionRect.left, Math.min(selectionTransformedRect.top, selectionRect.top)), canvas, Paint.Align.LEFT, Paint.Align.LEFT);
                }
                break;
            case MODE_ROTATE_SELECTION: {
                float len = Math.max(width, height) * 2;
                //guideline to starting
                if (selectionGuidelines>=1)
                    canvas.drawLine(selectionRect.centerX(), selectionRect.centerY(),
                            (float) (selectionRect.centerX() + len * Math.cos(selectionRotateAngleStart)), (float) (selectionRect.centerY() + len * Math.sin(selectionRotateAngleStart)), paint_sel_path2);
                //guideline to current
                if (selectionGuidelines>=1)
                    canvas.drawLine(selectionRect.centerX(), selectionRect.centerY(),
                            (float) (selectionRect.centerX() + len * Math.cos(selectionRotateAngleCur)), (float) (selectionRect.centerY() + len * Math.sin(selectionRotateAngleCur)), paint_sel_path);
                //main rect
                Path path = new Path();
                path.addRect(selectionRect, Path.Direction.CW);
                Matrix m2 = new Matrix();
                m2.postTranslate(-selectionRect.centerX(), -selectionRect.centerY());
                // The outline is rotated about the rect centre by the angle moved so far.
                m2.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart));
                m2.postTranslate(selectionRect.centerX(), selectionRect.centerY());
                path.transform(m2);
                canvas.drawPath(path, paint_sel_path);
                if (selectionGuidelines>=2){
                    double angle = selectionRotateAngleCur - selectionRotateAngleStart;
                    // Normalised to 0..2π: a turn of -π/2 prints 270°.
                    if (angle<0)
                        angle = 2 * Math.PI + angle;
                    printText(String.format(Locale.ROOT, "%.0f\u00b0", Math.toDegrees(angle)), new PointF(selectionRect.left, selectionRect.top),
                            canvas, Paint.Align.RIGHT, Paint.Align.LEFT);
                }
            }
            break;
            default:
                // Plain selection: dashed outline and, for large selections, the scale and rotate
                // handles.
                canvas.drawRect(selectionRect, paint_sel_path);
                if (displaySelectionManipulators()) {
                    canvas.drawBitmap(ic_scale, new Rect(0, 0, ic_scale.getWidth(), ic_scale.getHeight()), getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_rotate, new Rect(0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()), getSelectionManipLeftRect(), paint_sel_path2);
                }
        }
    }

    /**
     * Draws text on a filled box. Align is reused for the vertical axis: LEFT keeps position as
     * the baseline, CENTER moves the baseline down by half the text height, RIGHT by the full
     * height.
     */
    private void printText(String text, PointF position, Canvas canvas, Paint.Align horizontalAlignment, Paint.Align verticalAlignment) {
        paintSelectionGuidelineText.setTextAlign(horizontalAlignment);
        Rect boundaries = new Rect();
        paintSelectionGuidelineText.getTextBounds(text, 0, text.length(), boundaries);
        switch (horizontalAlignment) {
            case LEFT:
                break;
            case CENTER:
                boundaries.offset(-boundaries.width() / 2, 0);
                break;
            case RIGHT:
                boundaries.offset(-boundaries.width(), 0);
                break;
            default:
                break;
        }
        switch (verticalAlignment) {
            case LEFT:
                break;
            case CENTER:
                // Changes the caller's point; each caller passes a fresh PointF.
                position.y += boundaries.height() / 2.0F;
                break;
            case RIGHT:
                position.y += boundaries.height();
                break;
            default:
                break;
        }
        // Text bounds are relative to the baseline, so offsetting them to the final position gives
        // the background box.
        boundaries.offset((int) position.x, (int) position.y);
        canvas.drawRect(boundaries, paintSelectionGuidelineFill);
        canvas.drawText(text, position.x, position.y, paintSelectionGuidelineText);
    }

    private boolean displaySelectionManipulators() {
        // Handles show only when something is selected and the rect is large enough.
        boolean selectionNotEmpty = selectedStrokes.size() != 0;
        return selectionNotEmpty && selectionIsLarge();
    }

    /**
     * With a 48×48 icon a rect counts as large if it exceeds 48×48, or 24 wide by 240 tall, or 240
     * wide by 24 tall.
     */
    public boolean selectionIsLarge() {
        boolean b1 = ic_scale.getWidth() < selectionRect.width() && ic_scale.getHeight() < selectionRect.height();
        boolean b2 = ic_scale.getWidth() * 0.5F < selectionRect.width() && ic_scale.getHeight() * 5.0F < selectionRect.height();
        boolean b3 = ic_scale.getWidth() * 5.0F < selectionRect.width() && ic_scale.getHeight() * 0.5F < selectionRect.height();
        return b1 || b2 || b3;
    }

    private RectF getRightRect(RectF selRect) {
        // Normalises a rect whose edges may be swapped after the finger crossed over.
        float minX = Math.min(selRect.left, selRect.right);
        float maxX = Math.max(selRect.left, selRect.right);
        float minY = Math.min(selRect.top, selRect.bottom);
        float maxY = Math.max(selRect.top, selRect.bottom);
        return new RectF(minX, minY, maxX, maxY);
    }

    private Matrix getRotationMatrix(boolean includeZoom, double startAngle, double curAngle, RectF startRect) {
        Matrix rotationMatrix = new Matrix();
        // With zoom the pivot is the rect centre in absolute coordinates, for transforming
        // strokes. Without it the matrix maps bitmap pixels: origin moved to the rect corner, then
        // turned about the rect centre in screen pixels.
        if (includeZoom) {
            rotationMatrix.postRotate((float) Math.toDegrees(curAngle - startAngle),
                    screen_to_absolute(startRect.centerX(), vd.layout.x, vd.layout.zoom, width),
                    screen_to_absolute(startRect.centerY(), vd.layout.y, vd.layout.zoom, height));
        } else {
            rotationMatrix.postTranslate(startRect.left, startRect.top);
            rotationMatrix.postRotate((float) Math.toDegrees(curAngle - startAngle), startRect.centerX(), startRect.centerY());
        }
        return rotationMatrix;
    }

    private Matrix getTransformMatrix(boolean includeZoom, RectF startRect, RectF targetRect) {
        Matrix transformMatrix = new Matrix();
        // Ratio of target to source size; 150 over 100 gives 1.5, and a target with swapped edges
        // gives a negative, mirroring factor.
        float scaleX = (targetRect.right - targetRect.left) / (startRect.right - startRect.left);
        float scaleY = (targetRect.bottom - targetRect.top) / (startRect.bottom - startRect.top);
        // With zoom the pivot is the target's left-bottom corner in absolute coordinates, the
        // corner a resize drag keeps fixed. Without it the bitmap is scaled and moved to the
        // target's top-left.
        if (includeZoom) {
            transformMatrix.postScale(scaleX, scaleY,
                    screen_to_absolute(targetRect.left, vd.layout.x, vd.layout.zoom, width),
                    screen_to_absolute(targetRect.bottom, vd.layout.y, vd.layout.zoom, height));
        } else {
            transformMatrix.postScale(scaleX, scaleY);
            transformMatrix.postTranslate(targetRect.left, targetRect.top);
        }
        return transformMatrix;
    }

    private void zoom(float scaleFactor, float spanX, float spanY, float distanceX, float distanceY) {

        float previousZoom = vd.layout.zoom;
        float newZoom = vd.layout.zoom * scaleFactor;

        // snap to default zoom
        if (Math.abs(1 - newZoom) < 0.01)
            newZoom = 1;

        // minimal zoom = 0.01, maximal zoom = 10
        if (newZoom < 0.01)
            return;
        else if (newZoom > 10)
            return;

        // reposition everything to make zoom centered on fingers position
        float redx = spanX - vd.layout.x;
        float redy = spanY - vd.layout.y;
        vd.layout.x = (vd.layout.x - (redx * newZoom) / previousZoom + redx) + distanceX;
        vd.layout.y = (vd.layout.y - (redy * newZoom) / previousZoom + redy) + distanceY;
        vd.layout.zoom = newZoom;

    }

    public void action_reset_zoom() {
        float x0 = vd.layout.x;
        float y0 = vd.layout.y;
        float zoom0 = vd.layout.zoom;
        float x1 = 0;
        float y1 = 0;
        float zoom1 = 0;
        // Away from zoom 1 this returns to zoom 1 keeping the same absolute point at screen
        // centre: offset -300 at zoom 2 centres absolute 150, and the new offset -150 does the
        // same at zoom 1.
        if (vd.layout.zoom != 1) {
            x1 = x0 / vd.layout.zoom;
            y1 = y0 / vd.layout.zoom;
            zoom1 = 1;
        } else {
            // At zoom 1 it fits all strokes, selected ones included, into the view; starts with an
            // inverted rect so getRect can widen it.
            RectF totalRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

            vd.getRect(totalRect);
            for (PathSketchObject curPSO : selectedStrokes) {
                curPSO.getRect(totalRect);
            }

            if (totalRect.width() > 0 && totalRect.height() > 0) {
                // The smaller ratio fits both axes: 2000×500 strokes on a 1000×2000 view give
                // min(0.5, 4) = 0.5, and the offsets centre the box.
                zoom1 = Math.min(width / totalRect.width(), height / totalRect.height());
                x1 = -totalRect.centerX() * zoom1;
                y1 = -totalRect.centerY() * zoom1;
            } else {
                // Without strokes zoom1 stays zero and the method returns before animating.
                Toast.makeText(context, "no strokes in sight", Toast.LENGTH_LONG).show();
            }
        }
        final RectF startRect;
        final RectF endRect;
        // The selection rect is carried along only in the two selection modes; other modes get
        // empty rects.
        if (selectionRect.isEmpty() || (cur_mode != MODE_SELECTION && cur_mode != MODE_DRAG_SELECTION)) {
            startRect = new RectF();
            endRect = new RectF();
        } else {
            startRect = new RectF(selectionRect);
            // Maps the screen rect through the zoom change about the screen centre, giving where
            // it lands at the target layout.
            float deltaStartX = (-x0 - width / 2f) * zoom1 / zoom0 + x1 + width / 2f;
            float deltaStartY = (-y0 - height / 2f) * zoom1 / zoom0 + y1 + height / 2f;
            float zoomFactor = zoom1 / zoom0;
            endRect = new RectF(startRect.left * zoomFactor + deltaStartX,
                    startRect.top * zoomFactor + deltaStartY,
                    startRect.right * zoomFactor + deltaStartX,
                    startRect.bottom * zoomFactor + deltaStartY);
        }
        if (zoom1 == 0) {
            return;
        }
        final float finalX = x1;
        final float finalY = y1;
        final float finalZoom = zoom1;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // A 250 ms animation whose value runs from 0 to 1 and blends start and target layout each
        // frame.
        animator.setDuration(250);
        animator.addUpdateListener(animation -> {
            float curFrac = (Float) animation.getAnimatedValue();
            vd.layout.x = x0 + (finalX - x0) * curFrac;
            vd.layout.y = y0 + (finalY - y0) * curFrac;
            vd.layout.zoom = zoom0 + (finalZoom - zoom0) * curFrac;
            if (!selectionRect.isEmpty() && (cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION)) {
                selectionRect.set(startRect.left + (endRect.left - startRect.left) * curFrac,
                        startRect.top + (endRect.top - startRect.top) * curFrac,
                        startRect.right + (endRect.right - startRect.right) * curFrac,
                        startRect.bottom + (endRect.bottom - startRect.bottom) * curFrac);
                // The rect changed size, so the selection bitmap is captured again every frame.
                saveSelectionBitmap();
            }
            report_zoom_to_parent(vd.layout.zoom);
            renderScreen();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animator.start();
        // Called once right after start, not from the update listener.
        repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
    }

    private void absolute_to_screen(PenPoint pt, PointF o) {
        o.x = vd.layout.zoom * pt.x + vd.layout.x;
        o.y = vd.layout.zoom * pt.y + vd.layout.y;
    }

    /**
     * These wrappers add the half-size offset, placing absolute zero at the screen centre when the
     * layout offset is zero; the screenTo versions invert them.
     */
    protected float absoluteXtoScreen(float x) {
        return absolute_to_screen(x, vd.layout.x, vd.layout.zoom, width);
    }

    protected float absoluteYtoScreen(float y) {
        return absolute_to_screen(y, vd.layout.y, vd.layout.zoom, height);
    }

    protected float screenXToAbsolute(float x) {
        return screen_to_absolute(x, vd.layout.x, vd.layout.zoom, width);
    }

    protected float screenYToAbsolute(float y) {
        return screen_to_absolute(y, vd.layout.y, vd.layout.zoom, height);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int buttonPressed = buttonPressed(event);
        // Undo fires only on the change from no button to a pressed button, so holding the button
        // does not repeat it.
        if (buttonPressed != PEN_BUTTON_PRESSED_NOTHING && buttonPressedOnHover == PEN_BUTTON_PRESSED_NOTHING) {
            buttonPressedOnHover = buttonPressed;
            // 3 is the undo function of a pen button
            if (checkButtonVsFunction(buttonPressed, PEN_BUTTON_ACTION_UNDO)) {
                undo();
                return true;
            }
        }
        buttonPressedOnHover = buttonPressed;
        // While hovering with an eraser, the outline follows the pen and hides on exit.
        if (penState.isEraser()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_ENTER:
                    pen_x = event.getX();
                    pen_y = event.getY();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_HOVER_EXIT:
                    pen_x = -1;
                    invalidate();
                    return true;
            }
        }
        return super.onHoverEvent(event);
    }

    private boolean checkButtonVsFunction(int buttonPressed, int function) {
        // Any other pressed code, including TIP and NOTHING, matches no function.
        return (buttonPressed == PEN_BUTTON_PRESSED_FIRST && penButtonFunction1 == function) ||
                (buttonPressed == PEN_BUTTON_PRESSED_SECOND && penButtonFunction2 == function);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus event in auto mode stores stylus support and switches touchMode to
        // stylus, so this runs only once.
        if (touchMode == SPenSupport.TOUCH_MODE_AUTO && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            SPenSupport.confirmStylusSupport(prefs);
            adaptToolbarForStylus();
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }
        if (event.getPointerCount() == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        int action = event.getAction();

        // The embedded-object hook returns false in this class, so handling continues.
        if (processDragEmbeddedObject(action, x, y, event)) {
            return true;
        }

        // Without stylus mode fingers draw: DRAG_CANVAS pans directly, the drawing and selection
        // modes go through twoFingerDrag, and MODE_NOTHING consumes nothing.
        if (!SPenSupport.stylusActive(touchMode)) {
            switchBetweenSelectionAndDragSelection(action, x, y);
            if (cur_mode == MODE_DRAG_CANVAS) {
                return processDragCanvas(event);
            } else if (cur_mode == MODE_DRAWING || cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION || cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                twoFingerDrag.onTouchEvent(event);
                return true;
            }
            return false;
        }

        // Stylus mode: fingers pan or pick strokes, the stylus and eraser tip draw, other tools
        // are ignored.
        switch (event.getToolType(0)) {
            case MotionEvent.TOOL_TYPE_FINGER:
                if (event.getPointerCount() == 1 && autoSelectEnabled) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        // A finger down outside any selection commits the old selection and tries
                        // to pick strokes under the finger; a down inside drags the selection.
                        if (selectionRectEmpty || !selectionRect.contains(x, y)) {
                            //Deselect the last few strokes
                            if (selectedStrokes.size() != 0) {
                                fix_drag_selection();
                            }

                            boolean selection = autoSelect(x, y);
                            if (selection) {
                                lastSelectionAutomatic = true;
                                renderScreen();
                                cur_mode = MODE_DRAG_SELECTION;
                            } else {
                                cur_mode = MODE_DRAWING;
                            }
                        } else {
                            cur_mode = MODE_DRAG_SELECTION;
                        }
                    }
                    if (cur_mode == MODE_DRAG_SELECTION) {
                        return processSelectionDrag(action, x, y);
                    }
                }

                // Fingers fall back to panning and zooming.
                return processDragCanvas(event);

            case MotionEvent.TOOL_TYPE_ERASER:
            case MotionEvent.TOOL_TYPE_STYLUS:
                if (SPenSupport.isSPenSupported(context)) {
                    // Converts the SPenSupport device actions into standard down, move and up
                    // codes.
                    action = SPenSupport.convertSPenEventAction(action);
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    int buttonPressed = buttonPressed(event);
                    // A stylus down ends an automatic selection and returns to drawing.
                    if (lastSelectionAutomatic) {
                        cur_mode = MODE_DRAWING;
                        lastSelectionAutomatic = false;
                        if (selectedStrokes.size() != 0) {
                            fix_drag_selection();
                        }
                    }
                    //set mode to eraser if eraser tip was used
                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                        activateTempEraser(PEN_BUTTON_PRESSED_TIP); // 3 indicates it originated from the eraser tip
                    } else if (buttonPressed != PEN_BUTTON_PRESSED_NOTHING) {
                        if (buttonPressed == PEN_BUTTON_PRESSED_FIRST || buttonPressed == PEN_BUTTON_PRESSED_SECOND) {
                            // function 1 is the eraser, function 2 the selection
                            if (checkButtonVsFunction(buttonPressed, PEN_BUTTON_ACTION_LAST_ERASER)) {
                                activateTempEraser(buttonPressed);
                            } else if (checkButtonVsFunction(buttonPressed, PEN_BUTTON_ACTION_SELECTION)) {
                                // Remembers the mode to return to when the selection button was
                                // used.
                                modeBeforeTempEraser = cur_mode;
                                modeTemporaryChanged = buttonPressed;
                                setMode(MODE_SELECTION);
                            }
                        }
                    } else if (checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_SELECTION) && !selectionRect.contains(x, y)) {
                        deactivateTempEraser();
                    }
                }
                // Events on a hidden active layer are consumed without drawing; the warning shows
                // only on down.
                if (!getActiveLayer().visible) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                // Handles take priority over the mode set above.
                switchBetweenSelectionAndDragSelection(action, x, y);

                if (cur_mode == MODE_DRAWING) {
                    if (penState.isEraser()) {
                        return touchEraser(event, x, y, action);
                    }
                    return touchPen(event, x, y, pressure, action);
                } else if (cur_mode == MODE_SELECTION) {
                    return processSelection(action, x, y);
                } else if (cur_mode == MODE_DRAG_SELECTION) {
                    return processSelectionDrag(action, x, y);
                } else if (cur_mode == MODE_TRANSFORM_SELECTION) {
                    return processSelectionTransform(action, x, y);
                } else if (cur_mode == MODE_ROTATE_SELECTION) {
                    return processSelectionRotate(action, x, y);
                }
                return false;
            default:
                return false;
        }
    }

    private boolean autoSelect(float x, float y) {

        // Search margin of 5 mm in screen pixels around the finger.
        float distance = (float) Utils.convertMmToPixel(context, 5.0);

        RectF rect = screenToAbsolute(new RectF(x - distance, y - distance, x + distance, y + distance));
        Layer layer = getActiveLayer();
        AtomicBoolean changes = new AtomicBoolean();
        // Repeats passes until one adds nothing, so chains of touching strokes are picked up
        // together.
        do {
            changes.set(false);
            layer.browseStrokesWithRemoval(pathSketchObject -> {
                for (int i = 0; i < pathSketchObject.pointsCount() - 1; i++) {
                    if (Utils.segmentCrossesRect(rect, pathSketchObject.getPointX(i), pathSketchObject.getPointY(i), pathSketchObject.getPointX(i + 1), pathSketchObject.getPointY(i + 1))) {
                        RectF pathRect = pathSketchObject.getRect();
                        // Each hit widens the search rect to the stroke's bounds plus the margin
                        // in absolute units: 30 px at zoom 2 adds 15.
                        rect.set(Math.min(rect.left, pathRect.left - distance / vd.layout.zoom),
                                Math.min(rect.top, pathRect.top - distance / vd.layout.zoom),
                                Math.max(rect.right, pathRect.right + distance / vd.layout.zoom),
                                Math.max(rect.bottom, pathRect.bottom + distance / vd.layout.zoom));
                        selectedStrokes.add(pathSketchObject);
                        changes.set(true);
                        return true;
                    }
                }
                return false;
            });
        } while (changes.get());
        if (selectedStrokes.size() == 0) {
            selectionRectEmpty = true;
            return false;
        } else {
            // The absolute search rect, converted back, becomes the selection rect.
            selectionRect.set(absoluteToScreen(rect));
            saveSelectionBitmap();
            feedbackSelectionButtons();
            selectionRectEmpty = false;
            return true;
        }
    }

    private void activateTempEraser(int type) {
        // Does nothing when no eraser is known; otherwise remembers the mode and the source, then
        // activates the eraser.
        if (lastEraser != null) {
            modeBeforeTempEraser = cur_mode;
            modeTemporaryChanged = type;
            activatePenState(lastEraser);
        }
    }

    private void deactivateTempEraser() {
        // After drawing, the last pen is restored, which also sets MODE_DRAWING; after any other
        // mode only the mode is restored and penState keeps its current values.
        if (modeBeforeTempEraser == MODE_DRAWING) {
            activatePenState(lastPen);
        } else {
            cur_mode = modeBeforeTempEraser;
        }
        modeTemporaryChanged = PEN_BUTTON_PRESSED_NOTHING;
    }

    private int buttonPressed(MotionEvent event) {
        // The primary stylus button and the secondary mouse button both count as button one, the
        // tertiary button as button two.
        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) {
            return PEN_BUTTON_PRESSED_FIRST;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0) {
            return PEN_BUTTON_PRESSED_FIRST;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) > 0) {
            return PEN_BUTTON_PRESSED_SECOND;
        }
        return PEN_BUTTON_PRESSED_NOTHING;
    }

    private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
        // Acts only on down in the selection modes: the top-right handle starts resizing, the
        // top-left handle rotating, a touch inside starts dragging, and a touch outside returns to
        // drawing a new selection.
        if (action == MotionEvent.ACTION_DOWN) {
            if (cur_mode == MODE_SELECTION || cur_mode == MODE_DRAG_SELECTION || cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                if (!selectionRectEmpty && getSelectionManipRightRect().contains(x, y) && displaySelectionManipulators()) {
                    cur_mode = MODE_TRANSFORM_SELECTION;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(x, y) && displaySelectionManipulators()) {
                    cur_mode = MODE_ROTATE_SELECTION;
                } else if (!selectionRectEmpty && selectionRect.contains(x, y)) {
                    cur_mode = MODE_DRAG_SELECTION;
                } else if (cur_mode == MODE_DRAG_SELECTION || cur_mode == MODE_TRANSFORM_SELECTION || cur_mode == MODE_ROTATE_SELECTION) {
                    cur_mode = MODE_SELECTION;
                }
            }
        }
    }

    public void adaptToolbarForStylus() {
        // Switches to stylus mode and enlarges the toolbar by a factor of 2.
        touchMode = SPenSupport.TOUCH_MODE_STYLUS;
        if (toolbar2 != null) toolbar2.adaptForStylus(2.0F);
    }

    private RectF getSelectionManipLeftRect() {
        // Square of twice selManupSize centred on the top-left corner, the rotate handle.
        return new RectF(
                selectionRect.left - selManupSize,
                selectionRect.top - selManupSize,
                selectionRect.left + selManupSize,
                selectionRect.top + selManupSize
        );
    }

    private RectF getSelectionManipRightRect() {
        // Same square on the top-right corner, the resize handle.
        return new RectF(
                selectionRect.right - selManupSize,
                selectionRect.top - selManupSize,
                selectionRect.right + selManupSize,
                selectionRect.top + selManupSize
        );
    }

    private boolean processDragCanvas(MotionEvent event) {
        // A locked canvas ignores panning and zooming.
        if (lockCanvas)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The first finger fixes the rect that onDraw stretches the cached bitmap into.
                if (dragCanvasRect == null)
                    dragCanvasRect = new RectF(0, 0, width, height);
                mPanDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any lift ends the stretched preview and re-renders; it then falls through so the
                // detectors also see the event.
                dragCanvasRect = null;
                renderScreen();
            default:
                mPanDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                return true;
        }
    }

    private boolean processSelectionDrag(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // On down the corner is stored for guidelines and an undo step is opened with the
                // current strokes.
                selectionDragStartPoint.set(selectionRect.left, selectionRect.top);
                lastDragSelection.set(x, y);
                startDragSelection.set(lastDragSelection);
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect), selectedStrokes);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Snapping applies only with snapping on, a grid shown and zoom below 0.5.
                // Truncation counts whole steps from the start: step 20, start 100 and finger 155
                // give 140.
                if (snapSelectionToGrid && vd.layout.grid2 > ScreenLayout.Grid.BKGRID_BLANK && vd.layout.zoom < 0.5f) {
                    float gridStep = getGridStep(vd.layout.zoom, vd.layout.grid2, context);
                    x = startDragSelection.x + gridStep * (int) ((x - startDragSelection.x) / gridStep);
                    y = startDragSelection.y + gridStep * (int) ((y - startDragSelection.y) / gridStep);
                }
                shiftSelection(x - lastDragSelection.x, y - lastDragSelection.y);
                if (action == MotionEvent.ACTION_UP) {
                    // The undo step is closed with the final absolute rect.
                    undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);
                }
                lastDragSelection.set(x, y);
                if (action == MotionEvent.ACTION_UP) {
                    // The drag ends in plain selection mode.
                    cur_mode = MODE_SELECTION;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private boolean processSelection(int action, float px, float py) {
        boolean drawingSelection = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: // stroke start
                // Any earlier selection is committed to the layer before a new one starts.
                fix_drag_selection();
                selectionRectEmpty = false;
                drawingSelection = true;
                // duplicate for double-initialization of end-point
                selectionStartPoint.x = px;
                selectionStartPoint.y = py;
                selectionEndPoint.x = px;
                selectionEndPoint.y = py;
                break;
            case MotionEvent.ACTION_MOVE: // stroking
                selectionEndPoint.x = px;
                selectionEndPoint.y = py;
                selectionRect.set(
                        Math.min(selectionStartPoint.x, selectionEndPoint.x),
                        Math.min(selectionStartPoint.y, selectionEndPoint.y),
                        Math.max(selectionStartPoint.x, selectionEndPoint.x),
                        Math.max(selectionStartPoint.y, selectionEndPoint.y));
                invalidate();
                drawingSelection = true;
                break;
            case MotionEvent.ACTION_UP: // stroke end
                // On lift strokes are collected from the rect and the selection is recorded for
                // undo.
                init_drag_selection(selectionHardMode);
                undoManager.addUndoSelect(getActiveLayer(),
                        screenToAbsolute(selectionRect), selectedStrokes);
                // Continuous recolouring applies the toolbar pen to each new selection.
                if(toolbar2!=null && toolbar2.wfChangePenContinuousRecoloringActive()){
                    toolbar2.wfChangePenOfSelection();
                }
                drawingSelection = true;
                renderScreen();
                sketchChanged = true;
                break;
            default:
                break;
        }
        return drawingSelection;
    }

    /**
     * Drag handler for resizing the selection. The action codes match the other touch handlers: 0
     * starts a stroke, 2 continues it and 1 ends it. Any other value returns false.
     */
    private boolean processSelectionTransform(int action, float px, float py) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: // stroke start
                // Opens the undo step, then falls through so the first touch also sets the target
                // rect.
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect),
                        selectedStrokes);
            case MotionEvent.ACTION_MOVE: // stroking
                // Left and bottom stay fixed; top follows the finger's y and right its x, matching
                // the top-right handle.
                selectionTransformedRect.set(selectionRect.left, py, px,
                        selectionRect.bottom);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP: // stroke end
                // Strokes are scaled in absolute coordinates, and the normalised target becomes
                // the new selection rect.
                transformSelectedStrokes(getTransformMatrix(true,
                        selectionRect, selectionTransformedRect));
                selectionRect.set(getRightRect(selectionTransformedRect));
                undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);

                saveSelectionBitmap();
                cur_mode = MODE_SELECTION;
                renderScreen();
                return true;
            default:
                break;
        }
        return false;
    }

    private boolean processSelectionRotate(int action, float px, float py) {
        if (action == MotionEvent.ACTION_DOWN) {
            undoManager.transformSelectionCreate(screenToAbsolute(selectionRect), selectedStrokes);
            // Angle from the selection centre to the finger, in radians.
            selectionRotateAngleStart = Math.atan2(py - selectionRect.centerY(), px - selectionRect.centerX());
            selectionRotateAngleCur = selectionRotateAngleStart;
        } else if (action == MotionEvent.ACTION_MOVE) {
            selectionRotateAngleCur = Math.atan2(py - selectionRect.centerY(), px - selectionRect.centerX());
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            RectF initialRect = new RectF(selectionRect);
            transformSelectedStrokes(getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect));
            Matrix m = new Matrix();

            // mapRect replaces the rect by the bounds of the rotated rect: a quarter turn makes a
            // 200×100 rect 100×200, other angles make it larger.
            m.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart), selectionRect.centerX(), selectionRect.centerY());
            m.mapRect(selectionRect);

            saveSelectionBitmap();
            undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);
            cur_mode = MODE_SELECTION;
            renderScreen();
        } else {
            return false;
        }
        return true;
    }

     public void setModeHard(int mode) {
        // Unlike setMode, this switches without committing the selection; only entering selection
        // calls the switch listener.
        if (cur_mode!=mode) {

            cur_mode = mode;
            // selected mode
            if(mode==MODE_SELECTION) {
                if(selectionSwitchListener!=null) {
                    selectionSwitchListener.select();
                }
            }
         }
     }
    public void setMode(int mode) {
        // Leaving selection or drag-selection commits the selected strokes to the active layer.
        if(mode==cur_mode)return;
        if((cur_mode==MODE_DRAG_SELECTION || cur_mode==MODE_SELECTION)
                && mode!=cur_mode) {
            fix_drag_selection();
            invalidate();
        }

        cur_mode = mode;
    }

    public void setSelectionHardMode(boolean hard) {
        selectionHardMode = hard;
    }

    /**
     * Stylus Callbacks
     */


    // temporary eraser
    private boolean touchEraser(MotionEvent e, float x, float y, int action) {
        // Down caches the strokes in view and opens an undo step on the active layer; move erases
        // at every historical sample and the current point; up closes the undo step and
        // re-renders.
        boolean res=true;
        switch (action) {
            case MotionEvent.ACTION_DOWN: // stroke start
                EXPERIMENTALbuildStrokesCache();
                Utils.expandDirtyRect(x, y, 1, true, dirtyRect, penState.size, vd.layout.zoom);
                undoManager.transformStrokesCreate(activeLayer);
                drawEraser(x, y, true);
                break;
            case MotionEvent.ACTION_MOVE: // stroking
                pen_x = x;
                pen_y = y;
                int historySize = e.getHistorySize();
                // Historical samples between events are erased too, so fast moves leave no gaps.
                for (int i = 0; i < historySize; i++) {
                    float historicalX = e.getHistoricalX(i);
                    float historicalY = e.getHistoricalY(i);
                    Utils.expandDirtyRect(historicalX, historicalY, 1, false, dirtyRect, penState.size, vd.layout.zoom);
                    eraseStrokesAt(historicalX, historicalY);
                    drawEraser(historicalX, historicalY, false);
                }
                Utils.expandDirtyRect(x, y, 1, false, dirtyRect, penState.size, vd.layout.zoom);
                eraseStrokesAt(x, y);
                drawEraser(x, y, false);
                // Only the area around the eraser path is redrawn.
                invalidate(dirtyRect);
                Utils.expandDirtyRect(x, y, 1, true, dirtyRect, penState.size, vd.layout.zoom);
                break;
            case MotionEvent.ACTION_UP: // stroke end
                // save transformation

                pen_x = -1;
                undoManager.transformStrokesPostProcessing(activeLayer);

                res=true;

                renderScreen();
                sketchChanged = true;
                // A temporary eraser from a pen button or the eraser end ends when the pen lifts.
                if(checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_LAST_ERASER) ||
                        e.getToolType(0)== MotionEvent.TOOL_TYPE_ERASER) {

                    deactivateTempEraser();
                }
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    private boolean touchPen(MotionEvent e, float x, float y, float pressure, int action) {
        // finger input: derive pressure from drawing speed
        if(!SPenSupport.stylusActive(touchMode)) {
           // Finger speed stands in for pressure. Down uses speed 5, pressure 0.2. Later each
           // speed is 0.1 of the new pixels per millisecond plus 0.9 of the last: moving 0.5 px/ms
           // after 0.5 gives 0.5, pressure min(2, 1) = 1.
           if(vary_pen_size_finger) {
               double velocity=0;
               if (action==MotionEvent.ACTION_DOWN) {
                   last_draw_t = System.currentTimeMillis();
                   velocity=5;
               } else {
                   long now = System.currentTimeMillis();
                   // The elapsed time is split over the batched samples plus the current one.
                   float deltaTime = (float) (now - last_draw_t) / (e.getHistorySize() + 1);
                   last_draw_t = now;
                   double deltaDist = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                   // With no elapsed time the raw distance is used as the speed.
                   if (deltaTime != 0) deltaDist /= deltaTime;
                   velocity = deltaDist * .1 + .9 * lastVelocity;
               }

             pressure = (float) Math.min((1.0 / velocity), 1.0F);
               lastVelocity = velocity;
            } else { // use filler value
               // Without speed sizing, finger pressure is fixed at 1.
               pressure=1;
           }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: { // stroke start
                record_line(x, y, pressure, action, false);

                break; }
            case MotionEvent.ACTION_MOVE: // stroking
            case MotionEvent.ACTION_UP: // stroke end
                int historySize = e.getHistorySize();
                // Batched samples use their own pressure with a stylus, the computed one with a
                // finger.
                for (int i = 0; i < historySize; i++) {
                    float historicalX = e.getHistoricalX(i);
                    float historicalY = e.getHistoricalY(i);
                    float pressure_i= SPenSupport.stylusActive(touchMode) ?
                            e.getHistoricalPressure(i) : pressure;
                    record_line(historicalX, historicalY, pressure_i,
                            action, false);

                }
                // Only the last point of an event rebuilds the preview path.
                record_line(x, y, pressure, action, true);
                if (action == MotionEvent.ACTION_UP) {
                    // On lift the stroke is in the layer, so the whole screen is rendered; during
                    // moves only the preview changes.
                    renderScreen();
                } else {
                    invalidate();
                }
                sketchChanged = true;

                break;
            default:
                return false;
        }
        return true;
    }

    private void eraseStrokesAt(float x, float y) {
        // Eraser square of full-pressure width at this zoom, converted to absolute coordinates for
        // the stroke tests.
        float w = RenderUtils.pressureToWidth(1, penState.size, vd.layout.zoom) / 2;
        RectF eraserRectNoTransform = new RectF(x - w, y - w, x + w, y + w);
        RectF eraserRect = screenToAbsolute(eraserRectNoTransform);
        PointF tempp1 = new PointF();
        PointF tempp2 = new PointF();
        Layer layer = getActiveLayer();

        for (int i = 0; i < strokesCache.size(); ++i) {
            PathSketchObject stroke = strokesCache.get(i);

            if(stroke instanceof PenStroke) {
                PenStroke stroke_ = (PenStroke) stroke;

                stroke_.iteratePointPairs(
                        (prevc, curc, idx) -> {
                            // Hard erasing removes whole strokes; soft erasing cuts the touched
                            // segments.
                            if(!penState.softMode) {
                                eraseStrokeHard(eraserRect, tempp1, tempp2,
                                        stroke_, prevc.x, prevc.y, curc.x, curc.y);
                            } else {
                                eraseStrokeSoft(eraserRect, tempp1, tempp2, layer, stroke_, idx, prevc, curc);
                            }

                        });
            } else if(stroke instanceof MarkerStroke) {
                MarkerStroke stroke_ = (MarkerStroke) stroke;
                stroke_.iteratePointPairs(
                        (prevc, curc, idx) -> {
                            if(!penState.softMode) {
                                eraseStrokeHard(eraserRect, tempp1, tempp2, stroke_,
                                        prevc.x , prevc.y, curc.x, curc.y);
                            } else {
                                eraseStrokeSoft(eraserRect, tempp1, tempp2, layer, stroke_, idx, prevc, curc);
                            }

                        });
            }
        }
        // Emptied strokes leave the layer, then the cache; the index advances only when nothing
        // was removed, so no entry is skipped.
        layer.removeEmptyStrokes();

        for (int j = 0; j < strokesCache.size();  ){
            PathSketchObject ps = strokesCache.get(j);
            if(ps.isEmpty()) strokesCache.remove(j);
            else ++j;
        }

    }


    private void eraseStrokeHard(RectF eraserRect, PointF tmp1,
                                 PointF tmp2, PathSketchObject stroke_,
                                 float prevc_x, float prevc_y, float curc_x, float curc_y){
        // Every code but 1, no crossing, clears the whole stroke; its screen bounds are taken
        // before clear() empties it.
        if (Utils.segmentCrossesRectEraser(eraserRect,
                prevc_x, prevc_y,
                curc_x, curc_y,
                tmp1, tmp2) != 1)
        {
            Rect dirtyRectTmp = absoluteToScreen2(stroke_.getRect());
            stroke_.clear();
            // Rendering is posted to the UI thread, after the touch event that erased the stroke.
            renderAsync(dirtyRectTmp);

        }
    }

    private void eraseStrokeSoft(RectF eraserRect, PointF tmp1,
                                 PointF tmp2, Layer layer,
                                 PathSketchObject stroke_, int idx,
                                 Coordinate prevc, Coordinate curc){
        // tmp1 receives the entry point and tmp2 the exit point of the eraser rect on the segment.
        int crossing = Utils.segmentCrossesRectEraser(eraserRect, prevc.x, prevc.y, curc.x, curc.y, tmp1, tmp2);


        switch (crossing) {
            case 1: // no crossing
                return;
            case 2: // full crossing
                // The whole segment is inside the eraser: stroke_ is split at idx into a fresh
                // empty stroke of the same kind.
                PathSketchObject emptyStroke = PathSketchObject.createEmpty(stroke_);
                stroke_.movePoints(emptyStroke, idx, layer, strokesCache);

                break;
            case 3: // partial crossing
                // Start inside the eraser: on the first segment the start point just moves to the
                // exit; elsewhere a new stroke beginning at the exit takes the rest.
                if (idx == 1) {
                    prevc.setCoords(tmp2);

                } else {
                    PathSketchObject psto = PathSketchObject.createEmpty(stroke_);
                    psto.addPoint(
                            Coordinate.copy(tmp2, prevc));
                    stroke_.movePoints(psto, idx, layer, strokesCache);
                }

                break;
            case 4: // partial crossing
                // End inside the eraser: on the last segment the end point moves to the entry;
                // elsewhere the rest goes to a new stroke.
                if (idx == stroke_.pointsCount() - 1) {
                    curc.setCoords(tmp1);
                } else {
                    PathSketchObject psto = PathSketchObject.createEmpty(stroke_);
                    // The copy keeps the original end point as the start of the new stroke. After
                    // that, curc is clipped to the entry point.
                    psto.addPoint(
                            Coordinate.copy(curc));
                    // ==curc
                    curc.setCoords(tmp1);
                    stroke_.movePoints(psto, idx+1, layer, strokesCache);
                }
                break;
            case 5:
                // The eraser lies inside the segment: the entry point ends this stroke and a new
                // stroke starting at the exit takes the remainder.
                stroke_.addPoint(idx, Coordinate.copy(tmp1, prevc));
                PathSketchObject newpsto = PathSketchObject.createEmpty(stroke_);
                newpsto.addPoint(Coordinate.copy(tmp2, curc));
                stroke_.movePoints(newpsto, idx+1, layer, strokesCache);

                break;
        }
        // The shape changed, so the stroke's calculated path must be rebuilt.
        stroke_.resetCalcStatus();
    }

    private void init_drag_selection(boolean isHardSelection) {
        // Fills the selection from the rect, captures its bitmap and enables cut.
        extractStrokesFromRect(selectionRect, isHardSelection, selectedStrokes);
        saveSelectionBitmap();
        feedbackSelectionButtons();
    }

    private void extractStrokesFromRect(RectF selectRect, boolean isHardSelection,
                                        List<PathSketchObject> newSelectedStrokes) {
        // Strokes handed to browseStrokesWithRemoval with true join the result list.
        newSelectedStrokes.clear();
        RectF absRect = screenToAbsolute(selectRect);

        getActiveLayer().browseStrokesWithRemoval(css -> {
            if (isHardSelection) {
                // Hard mode: every point must be inside and the stroke must have points.
                for (int i = 0; i < css.pointsCount(); i++) {
                    if (!absRect.contains(css.getPointX(i), css.getPointY(i))) return false;
                }

                if (css.pointsCount() > 0) {
                    newSelectedStrokes.add(css);
                    return true;
                }
                return false;
            } else {
                // Soft mode: one crossing segment is enough; strokes with fewer than two points
                // have no segment and are never picked.
                for (int i = 0; i < css.pointsCount() - 1; ++i) {
                    if (Utils.segmentCrossesRect(absRect, css.getPointX(i), css.getPointY(i),
                            css.getPointX(i + 1), css.getPointY(i + 1))) {
                        newSelectedStrokes.add(css);
                        return true;
                    }
                }
                return false;
            }
        });

        if (newSelectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else if (!isHardSelection) {
            RectF r = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (PathSketchObject stroke : newSelectedStrokes)
                stroke.getRect(r);
            RectF rScreen = absoluteToScreen(r);
            if (selectRect.left > rScreen.left) selectRect.left = rScreen.left;
            if (selectRect.right < rScreen.right) selectRect.right = rScreen.right;
            if (selectRect.top > rScreen.top) selectRect.top = rScreen.top;
            if (selectRect.bottom < rScreen.bottom) selectRect.bottom = rScreen.bottom;
        }
    }

    public void saveSelectionBitmap() {
        saveSelectionBitmap(selectionRect, vd.layout.x, vd.layout.y, vd.layout.zoom, width, height);
    }

    private void saveSelectionBitmap(RectF rect, float x, float y, float zoom, int width, int height) {
        int w = (int) (rect.right - rect.left);
        int h = (int) (rect.bottom - rect.top);
        // Bitmap.createBitmap rejects zero sizes, so empty rects keep the old bitmap.
        if (w <= 0 || h <= 0) return;


            try {
            selection_bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(selection_bm);
            // The offset moves the rect's corner to the bitmap origin.
            drawSelectedStrokes(bitmapCanvas, true, -rect.left, -rect.top, x, y, zoom, width, height);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Selection is too large? Other: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void drawSelectedStrokes(Canvas canvas, boolean usePathCache, float dx, float dy, float x, float y, float zoom, int width, int height) {
        // ensure that cache is updated
        for (PathSketchObject cs : selectedStrokes)
            cs.resetCalcStatus();
        // Path caches are reset, then the strokes are drawn against the visible absolute area.
        RenderUtils.drawSelectedStrokes2(canvas, selectedStrokes, screenRect2Render(), new PointF(width, height), new PointF(dx, dy), usePathCache);
    }

    private void transformSelectedStrokes(Matrix m) {
        for (PathSketchObject cs : selectedStrokes){
            cs.transform(m);

        }
    }



    public void clearSelection() {
        // Records the step, then empties the selection without moving its strokes into a layer,
        // unlike fix_drag_selection.
        undoManager.addUndoClearSelection(screenToAbsolute(selectionRect), selectedStrokes);
        finalizeDeselection();
        invalidate();
    }

    public void undo() {
        // The model changed outside any touch, so the whole screen is rendered.
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

    public void cut() {
        // A non-empty clipboard is replaced only after the user confirms.
        if (Utils.clipboardStrokes.size() > 0) {
            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("Clipboard is not empty, \nwould you like to overwrite \ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> cut(true))
                    .setNegativeButton("No", null)
                    .create().show();
        }
        else cut(true);
    }

    private void cut(boolean addUndo) {
        if (selectedStrokes.size() > 0) {
            if (addUndo) undoManager.addUndoCut(screenToAbsolute(selectionRect), selectedStrokes);
            // Clipboard rect and strokes are kept in absolute coordinates, so paste works at any
            // zoom.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);
            feedbackPasteButton(true);
            renderScreen();
        }
    }

    public void feedbackPasteButton(boolean isPastePossible) {
        if (pasteCallback != null) {
            if (isPastePossible)
                pasteCallback.positive();
            else
                pasteCallback.negative();
        }
    }

    public void paste() {
        paste(true, true);
    }

    public void pasteInPlace() {
        paste(true, false);
    }

    private void paste(boolean enableUndo, boolean moveToCenter) {
        // The current selection is committed first, then the clipboard strokes become the new
        // selection at their stored rect; the clipboard rect is emptied and pasting is disabled.
        if (Utils.clipboardStrokes.size() > 0) {
            fix_drag_selection();
            PathSketchObject.moveStrokes(Utils.clipboardStrokes, selectedStrokes);
            restoreSelectionRect(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            if (moveToCenter) moveSelectionToTheCenter();
            if (enableUndo) undoManager.addUndoPaste(screenToAbsolute(selectionRect), selectedStrokes);
            saveSelectionBitmap();
            feedbackSelectionButtons();
            feedbackPasteButton(false);
            setModeHard(MODE_SELECTION);
            renderScreen();
        }
    }

    private void restoreSelectionRect(RectF r) {
        // Replaces the selection rect with a new object mapped from absolute coordinates.
        selectionRect = absoluteToScreen(r);
        selectionRectEmpty = false;
    }

    private void moveSelectionToTheCenter() {
        // Offset that centres the rect: a 1000 px wide view and a rect from 100 to 300 give dx =
        // 500 - 200 = 300.
        float dx = (float) width / 2 - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2);
        float dy = (float) height / 2 - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2);
        if (snapSelectionToGrid && vd.layout.grid2 > ScreenLayout.Grid.BKGRID_BLANK && vd.layout.zoom < 0.5f) {
            float g = getGridStep(vd.layout.zoom, vd.layout.grid2, context);
            // With snapping, the move is cut down to whole grid steps.
            dx = (int) (dx / g) * g;
            dy = (int) (dy / g) * g;
        }
        shiftSelection(dx, dy);
    }

    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (cutCallback != null) cutCallback.positive();
        }
    }

    private void renderScreen() {
        renderV2(screen_canvas, true,null);
        print_debug_info();
        invalidate();
    }

    // Render to selected rect only
    private void renderPartScreen(Rect dirtyRect) {
        // Redraws only the given area, then invalidates it.
        renderV2(screen_canvas, true, dirtyRect);
        postInvalidate(dirtyRect.left,dirtyRect.top,dirtyRect.right,dirtyRect.bottom);
    }


    private void renderAsync(final Rect dirtyRect) {
        Runnable r =new Runnable() {
            public void run(){
                renderPartScreen(dirtyRect);
            }
        };
        // Deferred to the UI queue, so it runs after the current touch event finishes.
        post(r);
    }


    /*
     * Selection Callbacks
     */

    void shiftSelection(float dx, float dy) {
        // Screen offsets become absolute ones by dividing by zoom: 40 px at zoom 2 moves the
        // strokes 20 units.
        selectionRect.offset(dx, dy);
        dx = dx / vd.layout.zoom;
        dy = dy / vd.layout.zoom;
        for (PathSketchObject cs : selectedStrokes) {
            cs.shiftPoints(dx, dy);
        }
    }

    public void fix_drag_selection() {
        // Without a rect there is nothing to commit; otherwise the step is recorded, caches reset
        // and the strokes moved into the active layer.
        if (!selectionRect.isEmpty()) {
            Layer layer = getActiveLayer();
            if (layer != null) {
                undoManager.deselectAdd(layer, screenToAbsolute(selectionRect), selectedStrokes);
                for (PathSketchObject cs : selectedStrokes) {
                    cs.resetCalcStatus();
                }
                extractSelection(selectedStrokes, layer.objects, true);
            }
            renderScreen();
        }
    }

    private void extractSelection(List<PathSketchObject> selectedCSS,
                                  List<PathSketchObject> targetCSS, boolean removeFromScreen) {
        // Moving leaves the source list empty; copying keeps it. The selection is finalised in
        // both cases.
        if (removeFromScreen) PathSketchObject.moveStrokes(selectedCSS, targetCSS);
        else PathSketchObject.copyStrokes(selectedCSS, targetCSS);
        finalizeDeselection();
    }

    public void finalizeDeselection() {
        // Disables cut, frees the bitmap and empties the list and the rect.
        if (cutCallback != null) {
            cutCallback.negative();
        }

        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }

        selectedStrokes.clear();
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    public interface SimpleCallback
    {
        void action();
    }

    public List<PathSketchObject> getStrokesSelected()
    {
        // Returns copies made by copyStrokes into a new list.
        List<PathSketchObject> l = new ArrayList<>();
        PathSketchObject.copyStrokes(selectedStrokes, l);
        return l;
    }

    public List<PathSketchObject> getStrokesByRect(RectF rectVisible, boolean normalize)
    {
        ArrayList<PathSketchObject> l=new ArrayList<>();
        // Collects strokes in the rect using normalize as the hard-selection flag, then copies
        // them into the active layer. In soft mode the passed rect may be widened.
        extractStrokesFromRect(rectVisible, normalize, l);
        List<PathSketchObject> ll = getActiveLayer().objects;
        PathSketchObject.copyStrokes(l, ll);
        return l;
    }

    public void addStrokes(List<PathSketchObject> l)
    {
        if (l!=null) {
            // Copies the strokes into the selection, fits the rect around them and commits them
            // into the active layer.
            PathSketchObject.copyStrokes(l, selectedStrokes);
            selectionRect = absoluteToScreen(Layer.getRect(selectedStrokes, null));
            fix_drag_selection();
        }
    }

    public void repaint()
    {
        renderScreen();
    }
    public void clear2(String newname, SimpleCallback doAfterClear)
    {
        afterClearAction = doAfterClear;
        clear(newname);
    }

    public void clear(String newname)
    {
        undoManager.clear();
        initBackgroundColor();
        setBackgroundPattern(Utils.readStrInt("DefaultBackgroundGrid", 0, prefs));
        if (!newname.equals("")) {
            drawingName = newname;
            vd.drawingName=newname;
            if (display_debug_info>=5)
                Toast.makeText(context, "New "+drawingName,Toast.LENGTH_SHORT).show();
        }

        lastCounter=0;
        vd.layout.clear();
        post(()-> {
            report_zoom_to_parent(vd.layout.zoom);
            vd.vectorData.clear();

            addLayer(false, null, -1);

            if (afterClearAction!=null)
                {afterClearAction.action(); afterClearAction=null; }

            renderScreen();
        });
    }

    public void clear()
    {
        undoManager.clear();
        initBackgroundColor();
        setBackgroundPattern(Utils.readStrInt("DefaultBackgroundGrid", 0, prefs));

        lastCounter=0;
        VectorData.init(vd.vectorData);
        activeLayer = vd.firstLayer();
        vd.layout.selectedLayer=0;
        updateLayerList();
    }

    public void giveANewName(String newname)
    {
        drawingName = newname;
        vd.drawingName=newname;
    }

    public interface IGiveNewName
    {
        String newName();
    }


    public void savePNG()
    {
        // Saved to the public pictures folder under a reverse-date name.
        String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + Utils.getReverseDate() + ".png";

        Bitmap workBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas workCanvas = new Canvas(workBitmap);
        // The background is painted first, then the layers without grid.
        workCanvas.drawColor(vd.layout.backgroundColor);
        renderV2(workCanvas, false, null);
        RenderUtils.saveBitmap(workBitmap,fileName);
        {
            Utils.galleryAddPic(context, fileName);
            Snackbar.make(VectorDrawableView.this, "Image saved", Snackbar.LENGTH_LONG).setAction("Open",
                    v -> {
                        File f = new File(fileName);
                        Uri contentUri;
                        // From Android N on, file URIs may not leave the app, so a FileProvider
                        // content URI under the package name plus ".provider" is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
                        } else {
                            contentUri = Uri.fromFile(f);
                        }
                        Intent vIntent = new Intent().setAction(Intent.ACTION_VIEW)
                                .setDataAndType(contentUri, "image/*")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(vIntent, "Open PNG..."));
                    }).show();
        }
    }

    public void test_action_outside_lines()
    {
        debug_lines_to_center();
        print_debug_info();
        invalidate();
    }

    public void test_action_zoom_save_thumb()
    {
        zoom_thumb();
        renderScreen();
    }


    private void zoom_thumb()
    {
        // Zooms out by the map ratio about the screen centre: ratio 2 halves the zoom.
        float zoom_diff = 1.0f / draw_map_ratio;

        float center_x = width / 2;
        float center_y = height / 2;

        vd.layout.x = vd.layout.x - center_x + center_x * zoom_diff;
        vd.layout.y = vd.layout.y - center_y + center_y * zoom_diff;


        zoom_with_center(width * zoom_diff / 2f, height * zoom_diff / 2f, vd.layout.zoom*zoom_diff);
    }

    // keeps the absolute point under (base_x, base_y) in place while changing the zoom
    private void zoom_with_center(float base_x, float base_y, float zoom2)
    {
        float absolute_x = screen_to_absolute(base_x, vd.layout.x, vd.layout.zoom, width);
        float absolute_y = screen_to_absolute(base_y, vd.layout.y, vd.layout.zoom, height);

        // adjust_bm solves absolute_to_screen for the offset, so the absolute point stays under
        // the same screen point at the new zoom.
        float adjusted_x = adjust_bm(base_x, absolute_x, zoom2, width);
        float adjusted_y = adjust_bm(base_y, absolute_y, zoom2, height);

        vd.layout.x = adjusted_x;
        vd.layout.y = adjusted_y;
        vd.layout.zoom = zoom2;
    }

    public void setLayersPanel(LayersLayout layersPanel) {
        // Forwards each panel request to the matching layer method.
        this.layersPanel = layersPanel;
        layersPanel.setListener(new LayersLayout.LayerPanelInterface() {
            @Override
            public void addLayerRequest() {
                VectorDrawableView.this.addLayer();
            }

            @Override
            public void deleteLayerRequest() {
                VectorDrawableView.this.deleteLayer();
            }

            @Override
            public void selectLayerRequest(int layer) {
                VectorDrawableView.this.setActiveLayer(layer);
            }

            @Override
            public void switchLayerVisibilityRequest(int index, boolean newState) {
                VectorDrawableView.this.switchLayerVisibility(index, newState);
            }

            @Override
            public void infoRequest() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Sketch info").setMessage(VectorDrawableView.this.showInfo()).create().show();
            }

            @Override
            public void moveLayerUpRequest() {
                VectorDrawableView.this.moveLayerUp();
            }

            @Override
            public void moveLayerDownRequest() {
                VectorDrawableView.this.moveLayerDown();
            }

            @Override
            public void moveLayersRequest(int source, int target) {
                moveLayers(source, target);
            }
        });
    }

    private RectF getTopicRectAbsolute()
    {
         // Square around the screen centre with a half-side of radius × 3 × draw_map_ratio pixels:
         // radius 60 and ratio 2 give 360.
         return new RectF(
                 screen_to_absolute(width/2 - radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.x, vd.layout.zoom, width),
                 screen_to_absolute(height/2 - radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.y, vd.layout.zoom, height),
                 screen_to_absolute(width/2 + radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.x, vd.layout.zoom, width),
                 screen_to_absolute(height/2 + radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.y, vd.layout.zoom, height)
         );
    }

    public void savePDF()
    {
        // PdfDocument exists from KitKat.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            File outputDir = Utils.getOutputDir();

            SimpleDateFormat mdformat = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT);
            String strDate = mdformat.format(new Date());

            String name = strDate + ".pdf";
            File fpdf = new File(outputDir,name);
            PdfDocument myPdfDocument = new PdfDocument();
            try {
                // One page the size of the view, rendered without grid.
                PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
                PdfDocument.Page myPage = myPdfDocument.startPage(myPageInfo);
                renderV2(myPage.getCanvas(), false, null);
                myPdfDocument.finishPage(myPage);
                FileOutputStream fos = new FileOutputStream(fpdf);
                try {
                    myPdfDocument.writeTo(fos);
                } finally {
                    // The stream is closed even if writing fails; the document is closed on both
                    // paths.
                    fos.close();
                }
                myPdfDocument.close();
            } catch (Exception e) {
                e.printStackTrace();
                myPdfDocument.close();
                Toast.makeText(context, "PDF not saved: " + e, Toast.LENGTH_LONG).show();
                return;
            }

            Snackbar.make(VectorDrawableView.this, "PDF " + name + " saved", Snackbar.LENGTH_LONG).setAction("Open",
                    v -> {
                        File f = new File(fpdf.getAbsolutePath());
                        Uri contentUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
                        else
                            contentUri = Uri.fromFile(f);
                        Intent vIntent = new Intent().setAction(Intent.ACTION_VIEW)
                                .setDataAndType(contentUri, "application/pdf")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(vIntent, "Complete Action using.."));
                    }).show();
        } else
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
    }

    public void copy()
    {
        // Copies to the clipboard, then returns the strokes to the layer, so the drawing keeps
        // them.
        if (selectedStrokes.size()>0) {
            Utils.clipboardSelectionRect=screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            PathSketchObject.copyStrokes(selectedStrokes, Utils.clipboardStrokes);
            fix_drag_selection();
            feedbackPasteButton(true);
            renderScreen();
            Toast.makeText(context, "Copy",Toast.LENGTH_SHORT).show();
        }
    }

    public boolean save()
    {
        // The selection is committed first so selected strokes are saved.
        fix_drag_selection();
        boolean newvers = saveMain();
        if (saveDrawingNameInAnyCase || newvers) {
            prefs.edit().putString("lastDrawing", drawingName).apply();
        }
        // Reports whether anything changed since the last save or load, then resets the flag.
        boolean result = sketchChanged;
        sketchChanged = false;
        return result;
    }

    public String getDrawingName()
    {
        File f = new File(drawingName);
        return f.getName();
    }

    public String getDrawingNameFull()
    {
        return drawingName;
    }

    public boolean saveMain()
    {
        // A new drawing that is still empty is not written.
        boolean isNewFile = !new File(VectorData.getFilenameWithSuffix(drawingName, 2)).exists();
        if (!(isNewFile && isEmpty())) {
            log("Save3 start " + drawingName, false);

            // Without a layout there is no size for the thumbnail, so nothing is saved.
            if (screen_bm==null) return false;
            RenderUtils.saveThumb(drawingName, vd.layout, vd.vectorData, new Point(width, height));

            vd.save();
            log("Save3 end", true);
        } else
            return false;
        return true;
    }

    public void save2() {
        save2(null);
    }

    public void save2(Point pWidth)
    {
        // Writes even empty drawings; the thumbnail size defaults to the view size.
        fix_drag_selection();
        if (pWidth==null) pWidth=new Point(width,height);
        RenderUtils.saveThumb(drawingName, vd.layout, vd.vectorData, pWidth);
        vd.save();
    }

    public void load(String filename)
    {
        // loadStep2 does nothing in this class.
        preloadByName(filename);
        loadStep2();
    }

    public void load()
    {
        load(drawingName);
    }

    public void load2(String filename, SimpleCallback doAfterLoad)
    {
        afterLoadAction=doAfterLoad;
        load(filename);
    }

    public void load2(SimpleCallback doAfterLoad)
    {
        load2(drawingName, doAfterLoad);
    }

    public void preloadByName(String name)
    {
        drawingName=name;
        vd.drawingName=name;
        loadMain();
    }

    public void preloadLast(IGiveNewName newName)
    {
        // The default argument is evaluated first, so newName() runs even when a last drawing is
        // stored.
        drawingName=prefs.getString("lastDrawing", (newName == null) ? "sketch" : newName.newName());
        vd.drawingName=drawingName;

        loadMain();
    }

    private void loadMain()
    {
        // Before layout the load waits; onLayout runs it.
        if (width==0) {loadDeferred=true; return;}
        sketchChanged=false;
        lastCounter=0;
        try {

            vd=new VectorData(drawingName,true);

            // Renumbers the loaded strokes and keeps the counter.
            lastCounter = VectorData.numerateStrokesInit(vd.vectorData);

            // A file without layers is treated as an error, which leads to a fresh drawing.
            if (vd.vectorData.size()==0)
                throw new Exception("error data");

            // Cleared so the posted setActiveLayer picks the saved layer index.
            activeLayer = null;

            if (backgroundColorPolicy!=null)
                vd.layout.backgroundColor = backgroundColorPolicy.action(
                    vd.layout.backgroundColor, Utils.isDefaultBackgroundColorWhite(prefs) ? Color.WHITE : Color.BLACK);

            int bcol = vd.layout.backgroundColor;
            // Only transparent, white and black are used as they are; any other colour shows
            // white.
            if (bcol==Color.TRANSPARENT||bcol==Color.WHITE||bcol==Color.BLACK) {
                setBackgroundColor2(bcol);
            } else {
                setBackgroundColor2(Color.WHITE); // other colors fall back to white
            }

            // Layer selection, panels and rendering run after the current event; afterLoadAction
            // below runs before them.
            post(()-> {
                undoManager.clear();
                setActiveLayer(vd.layout.selectedLayer);
                updateLayerList();
                report_zoom_to_parent(vd.layout.zoom);
                renderScreen();
                repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
            });
        } catch (Exception err) {
            Log.e("MyApp", "Error loadMain: " + err.toString());
            if (display_debug_info>=5)
                Toast.makeText(context, "Load error "+err.toString(),Toast.LENGTH_SHORT).show();
            // On failure a new empty drawing is started under the same name; the early return
            // skips afterLoadAction.
            clear(drawingName);
            return;
        }
        if (afterLoadAction!=null)
        {
            afterLoadAction.action(); afterLoadAction=null; }
    }

    private void updateLayerList()
    {
        if (layersPanel!=null) layersPanel.updateList(vd.vectorData);
    }

    private void renderV2(Canvas canvas, boolean renderGrid, Rect damageRect) {
        if (canvas==null) return;

        synchronized (renderLock)
        {
            // A full render clears the whole canvas; a partial one clears only the damaged area.
            if (damageRect==null)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            else
                canvas.drawRect(damageRect, paintEraser);



            if (renderGrid) {

                // The grid covers only the damaged area in partial renders.
                if (!staticGrid)
                    drawBackgroundGrid(
                        canvas,
                        vd.layout.x,
                        vd.layout.y,
                        vd.layout.zoom,
                        damageRect == null ? screenRect : damageRect,
                        vd.layout.grid2,
                        width,
                        height,
                        context,
                        paint_grid_line, false);

                // The thumbnail rect is outlined with the grid paint.
                if (!vd.layout.thumbRect.isEmpty()) {
                    paintGridLineStroke(vd.layout.zoom , context, paint_grid_line, false);
                    canvas.drawRect(absoluteToScreen(vd.layout.thumbRect), paint_grid_line);
                }
            }

            Matrix matrix = setMatrix();

            if (damageRect==null) {
                RenderUtils.renderVisibleLayers(canvas, vd.vectorData, matrix);
            }

            else {
                // A partial render still draws every visible layer into the scratch buffer, then
                // copies only the damaged area.
                canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                RenderUtils.renderVisibleLayers(canvas2, vd.vectorData, matrix);
                canvas.drawBitmap(bitmap2, damageRect, damageRect, null);
            }

            if (showDynamicDebugInfo)
                DEBUGdrawDynamicDebugInfo(canvas);
        }
    }

    private Matrix setMatrix()
    {
        // Same mapping as absolute_to_screen: zoom 2, offset 10 and width 1000 send absolute 5 to
        // 10 + 10 + 500 = 520.
        Matrix m = new Matrix();
        m.postScale(vd.layout.zoom, vd.layout.zoom);
        m.postTranslate(vd.layout.x+width/2f, vd.layout.y+height/2f);
        return m;
    }

    // visible screen area in absolute coordinates
    private RectF screenRect2Render()
    {
        // Example: offset 0, zoom 2 and width 1000 give absolute x from -250 to 250.
        float marg_cent_x = -vd.layout.x;
        float marg_cent_y = -vd.layout.y;
        return new RectF(
                (marg_cent_x - width/2f) / vd.layout.zoom,
                (marg_cent_y - height/2f) / vd.layout.zoom,
                (marg_cent_x + width/2f) / vd.layout.zoom,
                (marg_cent_y + height/2f) / vd.layout.zoom
        );
    }

    private void DEBUGdrawDynamicDebugInfo(Canvas canvas)
    {
        // Draws the absolute axes, then each layer's stroke count and each stroke's bounds.
        float x = absoluteXtoScreen(0);
        float y = absoluteYtoScreen(0);
        canvas.drawLine(0,y,width,y,paint_debug_line);
        canvas.drawLine(x,0,x,height,paint_debug_line);
        for (Layer layer: vd.vectorData) {
            if (!layer.visible || layer.isEmpty()) continue;
            List<PathSketchObject> strokes = layer.getStrokes();
            RectF layerrect = layer.getRect(null);
            canvas.drawText("[" + strokes.size() + " total]",
                absoluteXtoScreen(layerrect.centerX()), absoluteYtoScreen(layerrect.centerY()), paint_debug_text);

            absoluteToScreen(strokes.get(0).getRect());
            for (int i = 0; i < strokes.size(); i++) {
                PathSketchObject sko = strokes.get(i);
                RectF r1 = absoluteToScreen(sko.getRect());
                canvas.drawRect(r1, paint_debug_line);

                if (sko.pointsCount()>0) canvas.drawText("[" + 1 + "]", absoluteXtoScreen(sko.getPointX(0)), absoluteYtoScreen(sko.getPointY(0)),
                        paint_debug_text);
            }

        }
        if (!selectionRect.isEmpty()) {
            canvas.drawText("["+selectedStrokes.size()+" selected]",selectionRect.centerX(),selectionRect.top,paint_debug_text);
        }
    }

    public static void drawBackgroundGrid(Canvas canvas,
                                          float xoffset, float yoffset, float zoom,
                                          Rect damageRect, int grid2, int width, int height, Context context,
                                          Paint eraser, boolean hiRes
    ) {
        // Grid id 0 draws nothing; below zoom 0.25 lines would be too dense.
        if (grid2 == 0) return;
        if (zoom < 0.25) return;
        final float screen_origo_x = absolute_to_screen(0, xoffset, zoom, width);
        final float screen_origo_y = absolute_to_screen(0, yoffset, zoom, height);
        float pixperunit = getGridStep(zoom, grid2, context);
        float x_from = damageRect.left;
        float x_to = damageRect.right;
        float y_from = damageRect.top;
        float y_to = damageRect.bottom;
        // Fraction of a grid step by which the origin is shifted. With step 20 and origin at 530
        // it is 0.5, so the first line from x 0 lands at 10, and 530 = 10 + 26 × 20.
        float fx_from = screen_origo_x / pixperunit % 1;
        float fy_from = screen_origo_y / pixperunit % 1;
        // first grid positions inside the damaged area
        float x_start = (fx_from + (float) Math.floor(x_from / pixperunit)) * pixperunit;
        float y_start = (fy_from + (float) Math.floor(y_from / pixperunit)) * pixperunit;
        while (x_start < x_from) x_start += pixperunit;
        while (y_start < y_from) y_start += pixperunit;
        switch (grid2) {
            case ScreenLayout.Grid.BKGRID_GRAPH_5MM:
            case ScreenLayout.Grid.BKGRID_GRAPH_10MM: {
                paintGridLineStroke(zoom, context, eraser, hiRes);
                for (float x = x_start; x < x_to; x += pixperunit)
                    canvas.drawLine(x, y_from, x, y_to, eraser);
                for (float y = y_start; y < y_to; y += pixperunit)
                    canvas.drawLine(x_from, y, x_to, y, eraser);
                break;
            }
            case ScreenLayout.Grid.BKGRID_DOTS_5MM:
            case ScreenLayout.Grid.BKGRID_DOTS_10MM: {
                paintGridLineFill(eraser);
                float radius = (float) Utils.convertMmToPixel(context, GRID_DOT_RADIUS) * zoom * (hiRes ? 4 : 1);
                for (float x = x_start; x < x_to; x += pixperunit)
                    for (float y = y_start; y < y_to; y += pixperunit) {
                        canvas.drawCircle(x, y, radius, eraser);
                    }
                break;
            }
            case ScreenLayout.Grid.BKGRID_DOTS_ISOM_5MM:
            {
                paintGridLineFill(eraser);
                float radius = (float) Utils.convertMmToPixel(context, GRID_DOT_RADIUS) * zoom * (hiRes ? 4 : 1);
                // horizontal distance between dot columns of the triangular pattern
                float horiz_pixperunit = (float)(2*Math.sqrt(0.75) * pixperunit);
                float fx_from_horiz = screen_origo_x / horiz_pixperunit % 1;
                float x_from_horiz = ((float)Math.floor(damageRect.left / horiz_pixperunit) + fx_from_horiz) * horiz_pixperunit;
                while (x_from_horiz < damageRect.left) x_from_horiz += horiz_pixperunit;
                for (float x = x_from_horiz; x < x_to; x += horiz_pixperunit)
                    for (float y = y_start; y < y_to; y += pixperunit) {
                        canvas.drawCircle(x, y, radius, eraser);
                    }
                // A second lattice shifted half a step both ways makes the triangular pattern;
                // each shift goes back or forward depending on whether there is room above or left
                // of the area.
                float y_wiggle = pixperunit / 2f;
                float y_rasterize = y_start;
                if (!(y_rasterize-y_wiggle>damageRect.top))
                    y_rasterize+=y_wiggle;
                else
                    y_rasterize-=y_wiggle;

                float x_wiggle = horiz_pixperunit / 2f;
                float x_rasterize = x_from_horiz;
                if (!(x_rasterize-x_wiggle>damageRect.left))
                    x_rasterize+=x_wiggle;
                else
                    x_rasterize-=x_wiggle;

                for (float x = x_rasterize; x < x_to; x += horiz_pixperunit)
                    for (float y = y_rasterize; y < y_to; y += pixperunit) {
                        canvas.drawCircle(x, y, radius, eraser);
                    }
                break;
            }
            case ScreenLayout.Grid.BKGRID_RULED_10MM: {
                paintGridLineStroke(zoom, context, eraser, hiRes);
                for (float y = y_start; y < y_to; y += pixperunit)
                    canvas.drawLine(x_from, y, x_to, y, eraser);
                break;
            }
            case ScreenLayout.Grid.BKGRID_RULED_15_5MM: {
                // Lines every four steps, plus a companion one step below each.
                float big_pixperunit = pixperunit * 4;
                paintGridLineStroke(zoom, context, eraser, hiRes);
                float fy_from_16 = screen_origo_y / big_pixperunit % 1;
                float y_from_16 = (fy_from_16 + (float) Math.floor(damageRect.top / big_pixperunit)) * big_pixperunit;
                while (y_from_16 < damageRect.top) y_from_16 += big_pixperunit;
                for (float y = y_from_16; y < y_to; y += big_pixperunit)
                    canvas.drawLine(x_from, y, x_to, y, eraser);
                // The previous period's companion line falls at y - 3 steps; if that is still
                // inside the area, the loop starts one period earlier.
                if ((y_from_16 - 3 * pixperunit) > damageRect.top) y_from_16 -= big_pixperunit;
                for (float y = y_from_16; y < y_to; y += big_pixperunit) {
                    float y2 = y + pixperunit;
                    canvas.drawLine(x_from, y2, x_to, y2, eraser);
                }
                break;
            }
            default:
                break;
        }
    }

    public interface ChangeBackgroundColorCallback {
        // dark = true if background color is dark
        void onChange(boolean dark);
    }

    private static float getGridStep(float scale, int gridMode, Context context) {
        // grid step in pixels
        float step = (float) Utils.convertMmToPixel(context, 5) * scale;
        if(gridMode == ScreenLayout.Grid.BKGRID_GRAPH_10MM || gridMode == ScreenLayout.Grid.BKGRID_DOTS_10MM || gridMode == ScreenLayout.Grid.BKGRID_RULED_10MM) step = step * 2;
        return step;
    }

    private static void paintGridLineStroke(float scale, Context context, Paint paint, boolean bold) {
        // Stroke width for grid lines
        paint.setStyle(Paint.Style.STROKE);
        // Line width follows the zoom; the bold flag multiplies it by four.
        float strokeWidth = (float) Utils.convertMmToPixel(context, GRID_LINE_WIDTH) * scale;
        if(bold) strokeWidth *= 4;
        paint.setStrokeWidth(strokeWidth);
    }

    private static void paintGridLineFill(Paint paint) {
        // Paint style for grid lines
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }

    /**
     * Test drawing: rays from the centre to stroke ends are clipped to the middle rectangle,
     * overlapping angle ranges are merged, and the resulting arcs along the rectangle are
     * outlined.
     */
    private void debug_lines_to_center() {
        float angleStart, angleEnd;
        Rect screenRect2 = new Rect(width/4, height/4, width*3/4, height*3/4);
        screen_canvas.drawRect(screenRect2, paint_debug_line);
        log("Test action", false);

        PointF center = new PointF(0.5f * width, 0.5f * height);
        PointF point2 = new PointF();
        PointF point21 = new PointF();
        PointF point22 = new PointF();
        boolean line_intersected1, line_intersected2;
        List<PointF> optimized = new ArrayList<>();

        for(Layer layer : vd.vectorData){
            if(layer.visible) {
                List<PathSketchObject> strokes = layer.getStrokes();
                for(int k = 0; k < strokes.size(); k++) {
                    PathSketchObject stroke = strokes.get(k);
                    if(stroke.pointsCount() > 1) {
                        line_intersected1 = false;
                        line_intersected2 = false;
                        float x1 = absolute_to_screen(stroke.getPointX(0), vd.layout.x, vd.layout.zoom, width);
                        float y1 = absolute_to_screen(stroke.getPointY(0), vd.layout.y, vd.layout.zoom, height);
                        if(checkIntersectionsFilter(screenRect2, center, x1, y1, point2)) {
                            line_intersected1 = true;
                            point21.set(point2.x, point2.y);
                        }
                        screen_canvas.drawLine(center.x, center.y, x1, y1, paint_debug_line);
                        float x2 = absolute_to_screen(stroke.getPointX(stroke.pointsCount() - 1), vd.layout.x, vd.layout.zoom, width);
                        float y2 = absolute_to_screen(stroke.getPointY(stroke.pointsCount() - 1), vd.layout.y, vd.layout.zoom, height);
                        if(checkIntersectionsFilter(screenRect2, center, x2, y2, point2)) {
                            line_intersected2 = true;
                            point22.set(point2.x, point2.y);
                        }
                        screen_canvas.drawLine(center.x, center.y, x2, y2, paint_debug_line);
                        // Only strokes whose both ends cross the rectangle give an angle range.
                        if(line_intersected1 && line_intersected2) {
                            optimized.add(new PointF(point21.x, point21.y));
                            optimized.add(new PointF(point22.x, point22.y));
                        }
                    }
                }
            }
        }
        for (int i = 0; i + 1 < optimized.size(); i = i + 2) {
            angleStart = calcAngle(center, optimized.get(i));
            angleEnd = calcAngle(center, optimized.get(i + 1));
            // Each pair is ordered by angle.
            if(angleStart > angleEnd) {
                PointF tmpPoint = new PointF();
                tmpPoint.set(optimized.get(i));
                optimized.get(i).set(optimized.get(i + 1));
                optimized.get(i + 1).set(tmpPoint);
            }
            screen_canvas.drawCircle(optimized.get(i).x, optimized.get(i).y, 10, paint_debug_line);
            screen_canvas.drawCircle(optimized.get(i + 1).x, optimized.get(i + 1).y, 10, paint_debug_line2);
        }
        for(int pair = 0; pair + 1 < optimized.size(); pair = pair + 2) {
            PointF pairStart = optimized.get(pair);
            PointF pairEnd = optimized.get(pair + 1);
            float pairStartAngle = calcAngle(center, pairStart);
            float pairEndAngle = calcAngle(center, pairEnd);
            // Each later pair that overlaps this one is merged into it and removed.
            for(int next = pair + 2; next + 1 < optimized.size(); next = next + 2) {
                PointF nextStart = optimized.get(next);
                PointF nextEnd = optimized.get(next + 1);
                boolean shouldJoin = false;
                float nextStartAngle = calcAngle(center, nextStart);
                float nextEndAngle = calcAngle(center, nextEnd);
                if (pairStartAngle <= nextStartAngle && nextStartAngle <= pairEndAngle) {
                    shouldJoin = true;
                    if (!(pairStartAngle <= nextEndAngle && nextEndAngle <= pairEndAngle)) {
                        pairEnd.set(nextEnd);
                    }
                } else if (nextStartAngle <= pairStartAngle && pairStartAngle <= nextEndAngle) {
                    shouldJoin = true;
                    if (nextStartAngle <= pairEndAngle && pairEndAngle <= nextEndAngle) {
                        pairStart.set(nextStart);
                        pairEnd.set(nextEnd);
                    } else {
                        pairStart.set(nextStart);
                    }
                }
                if(shouldJoin) {
                    pairStartAngle = calcAngle(center, pairStart);
                    pairEndAngle = calcAngle(center, pairEnd);
                    // Removing at next twice deletes both points of the absorbed pair, since the
                    // second point shifts into next.
                    optimized.remove(next);
                    optimized.remove(next);
                    next -= 2; // continue with the pair that moved into this index
                }
            }
        }
        Log.d("MyAoo", String.format("optimized size [%d]", optimized.size()));
        int lineCount = optimized.size();
        float angleLeftTop = calcAngle(center, new PointF(screenRect2.left, screenRect2.top));
        float angleRightTop = calcAngle(center, new PointF(screenRect2.right, screenRect2.top));
        float angleRightBottom = calcAngle(center, new PointF(screenRect2.right, screenRect2.bottom));
        float angleLeftBottom = calcAngle(center, new PointF(screenRect2.left, screenRect2.bottom));
        Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", angleLeftTop, angleRightTop, angleRightBottom, angleLeftBottom));
        for (int pair = 0; pair + 1 < lineCount; pair = pair + 2) {
            PointF pairStart = optimized.get(pair);
            PointF pairEnd = optimized.get(pair + 1);
            float pairStartAngle = calcAngle(center, pairStart);
            float pairEndAngle = calcAngle(center, pairEnd);
            Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", pairStartAngle, pairEndAngle));
            List<Float> lineDrawPoints = new ArrayList<>();
            lineDrawPoints.add(pairStart.x);
            lineDrawPoints.add(pairStart.y);
            // Corners inside the range are added twice because drawLines reads four floats per
            // segment: start, corner, corner, end draws start to corner and corner to end.
            boolean isCombinationLine1 = pairStartAngle <= angleLeftTop && angleLeftTop <= pairEndAngle;
            boolean isCombinationLine2 = pairStartAngle <= angleRightTop && angleRightTop <= pairEndAngle;
            boolean isCombinationLine3 = pairStartAngle <= angleRightBottom && angleRightBottom <= pairEndAngle;
            boolean isCombinationLine4 = pairStartAngle <= angleLeftBottom && angleLeftBottom <= pairEndAngle;
            if (isCombinationLine1) {
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.top);
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.top);
            }
            if (isCombinationLine2) {
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.top);
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.top);
            }
            if (isCombinationLine3) {
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.bottom);
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.bottom);
            }
            if (isCombinationLine4) {
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.bottom);
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.bottom);
            }
            lineDrawPoints.add(pairEnd.x);
            lineDrawPoints.add(pairEnd.y);
            float[] lineDrawPointsArray = new float[lineDrawPoints.size()];
            for(int i = 0; i < lineDrawPoints.size(); i++) lineDrawPointsArray[i] = lineDrawPoints.get(i);
            screen_canvas.drawLines(lineDrawPointsArray, paint_outside_line);
        }
        debug_text1 = "Test " + log("Test action", true);

    }

    private boolean checkIntersectionsFilter(Rect screenRect, PointF center, float x, float y, PointF intersectionPoint) {
        // Points above or below try the top or bottom edge first, then left or right.
        boolean intersected = false;
        if(y < screenRect.top) {
            intersected = checkIntersections(x, y, center, screenRect.left, screenRect.top, screenRect.right, screenRect.top, intersectionPoint);
        } else if(y > screenRect.bottom) {
            intersected = checkIntersections(x, y, center, screenRect.left, screenRect.bottom, screenRect.right, screenRect.bottom, intersectionPoint);
        }
        if(!intersected) {
            // no hit on a horizontal edge, try the vertical edges
            if (x < screenRect.left) {
                intersected = checkIntersections(x, y, center, screenRect.left, screenRect.top, screenRect.left, screenRect.bottom, intersectionPoint);
            } else if (x > screenRect.right) {
                intersected = checkIntersections(x, y, center, screenRect.right, screenRect.top, screenRect.right, screenRect.bottom, intersectionPoint);
            }
        }
        return intersected;
    }

    private boolean checkIntersections(float x, float y, PointF center, float a, float b, float c, float d, PointF intersectionPoint) {
        return Utils.getLineIntersection(center.x, center.y, x, y, a, b, c, d, intersectionPoint);
    }

    private boolean pointInsideRect(Rect screenRectInt, PointF pointToCheck) {
        // Strict comparisons: points on the border count as outside.
        return screenRectInt.left < pointToCheck.x && pointToCheck.x < screenRectInt.right && screenRectInt.top < pointToCheck.y && pointToCheck.y < screenRectInt.bottom;
    }

    private float calcAngle(PointF center, PointF point) {
        // Angle from the point to the centre in 0..2π: a point left of centre gives 0, one above
        // gives π/2.
        float result = (float) Math.atan2(center.y - point.y, center.x - point.x);
        if(result < 0.0f) result = (float) (result + 2 * Math.PI);
        return result;
    }

    private PointF getPoint(PenPoint pt) {
        return new PointF(absolute_to_screen(pt.x, vd.layout.x, vd.layout.zoom, width), absolute_to_screen(pt.y, vd.layout.y, vd.layout.zoom, height));
    }
    private void record_line(float x1, float y1, float p, int step, boolean draw_incomplete) {
        // Down starts a stroke with the current pen and the layout matrix of this moment.
        if (step == MotionEvent.ACTION_DOWN) {
            curStroke = new PenStroke(penState.size, penState.color);
            curStrokeMatrix = setMatrix();
        }
        last2_draw_x1 = x1;
        last2_draw_y1 = y1;
        last2_draw_p = p;
        if (curStroke != null) {
            // Points are stored in absolute coordinates.
            float x2 = screen_to_absolute(x1, vd.layout.x, vd.layout.zoom, width);
            float y2 = screen_to_absolute(y1, vd.layout.y, vd.layout.zoom, height);
            curStroke.points.add(new PenPoint(x2, y2, p));
            // Tolerance 1, density 3 and zoom 0.5 give 3 / 2 = 1.5 absolute units.
            float maxDistanceSq = simplificationTolerance * Utils.density / (vd.layout.zoom * 4.0f);
            if (step != MotionEvent.ACTION_UP) { // incomplete line
                if (draw_incomplete) {
                    PenStroke curPenStroke;
                    if (simplificationDisabled) curPenStroke = curStroke;
                    else {
                        // The preview simplifies a copy, so the full point list keeps growing.
                        curPenStroke = new PenStroke(curStroke);
                        Simplify.simplify2(curPenStroke, maxDistanceSq);
                    }
                    Path curPath;
                    if(penState.isPen()) curPath = PenStrokeCalc.calcPath(curPenStroke);
                    else curPath = MarkerStrokeCalc.calcPath(new MarkerStroke(curPenStroke));
                    // The preview path is built in absolute units and mapped with the matrix taken
                    // at stroke start.
                    curPath.transform(curStrokeMatrix);
                    curStrokePath = curPath;
                }
            } else { // ready stroke
                curStrokePath = null;
                // Lift ends the preview, simplifies the stroke, adds it as pen or marker to the
                // active layer and records it for undo.
                if (!simplificationDisabled) Simplify.simplify2(curStroke, maxDistanceSq);
                Layer layer = getActiveLayer();
                if(penState.isPen()) {
                    layer.addStroke(curStroke);
                    undoManager.addUndoStroke(layer, curStroke);
                } else {
                    MarkerStroke markerStroke = new MarkerStroke(curStroke);
                    layer.objects.add(markerStroke);
                    undoManager.addUndoStroke(layer, markerStroke);
                }
                curStroke = null;
            }
        }
        last_x1 = x1;
        last_y1 = y1;
    }
    private void drawEraser(float x2, float y2, boolean draw_lines) {
        // Only soft erasing wipes pixels; with draw_lines true only the start point is stored.
        if (!penState.softMode) return;
        if (!draw_lines) {
            float eraser_half_width = RenderUtils.pressureToWidth(1.0f, penState.size, vd.layout.zoom) / 2.0f;
            RenderUtils.drawEraser(last_x1, last_y1, x2, y2, screen_canvas, eraser_half_width, paintEraser);
        }
        last_x1 = x2;
        last_y1 = y2;
    }

    private void DEBUGsaveUnsimplifiedStrokes() {
        if(debugLastUnsimplifiedStrokes2.size() == 0) return;
        VectorData vectorData = new VectorData();
        Layer layer = vectorData.firstLayer();
        while(debugLastUnsimplifiedStrokes2.size() > 0) {
            layer.addStroke(debugLastUnsimplifiedStrokes2.remove(0));
        }
        Toast.makeText(context, "saveUnsimplifiedStrokes " + layer.numberStrokes(), Toast.LENGTH_LONG).show();
        // Coordinate scaling and naming run on a one-shot background thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Coordinates are divided by density.
                vectorData.multiplyCoordinates(1.0f/Utils.density);
                // debug information goes next to the drawing
                File dir = new File(new File(drawingName).getParentFile(), "debuginfo");
                if(!dir.exists()) dir.mkdirs();
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.ROOT);
                String fileName = sdf.format(new Date());
                vectorData.drawingName = new File(dir, fileName).getAbsolutePath();
            } catch (Exception e) {
                Log.e("MyApp", "Save vector file thread error " + e.toString());
            }
        });
        executor.shutdown();
    }

    public boolean EXPERIMENTALSwitchAutoSelect() {
        autoSelectEnabled = !autoSelectEnabled;
        Toast.makeText(context, "Autoselect " + (autoSelectEnabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
        return autoSelectEnabled;
    }

    public void thumbnailToggle() {
        // With a selection: the same rect as the thumbnail clears it, another asks whether to
        // restore or replace, and without a thumbnail it is set. Without a selection the thumbnail
        // is restored if present.
        if(!selectionRectEmpty) {
            if(!vd.layout.thumbRect.isEmpty()) {
                if(selectionRect.equals(absoluteToScreen(vd.layout.thumbRect))) {
                    thumbnailClear();
                } else {
                    new AlertDialog.Builder(context).setTitle("Thumbnail").setMessage("Would you like to restore selection or " +
                            "save a new thumbnail rectangle?").setPositiveButton("Restore", (dialog, which) -> {
                                thumbnailRestoreSelection();
                    }).setNegativeButton("Save", (dialog, which) -> {
                                thumbnailSetFromSelection();
                    }).create().show();
                }
            } else thumbnailSetFromSelection();
        } else {
            if(!vd.layout.thumbRect.isEmpty()) {
                thumbnailRestoreSelection();
            } else {
                Toast.makeText(context, "Selection and thumbnail rectangualar are empty", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void thumbnailSetFromSelection() {
        // Stored in absolute coordinates, then the selection is committed.
        vd.layout.thumbRect = screenToAbsolute(selectionRect);
        fix_drag_selection();
        renderScreen();
        Toast.makeText(context, "Thumbnail rectangle has been set", Toast.LENGTH_LONG).show();
    }

    public void thumbnailRestoreSelection() {
        // The thumbnail rect becomes a hard selection.
        selectionRect = absoluteToScreen(vd.layout.thumbRect);
        selectionRectEmpty = false;
        init_drag_selection(true);
        renderScreen();
        Toast.makeText(context, "Thumbnail selection has been restored", Toast.LENGTH_LONG).show();
    }

    public boolean thumbnailIsSet() {
        return !vd.layout.thumbRect.isEmpty();
    }

    public void thumbnailClear() {
        new AlertDialog.Builder(context).setTitle("Question").setMessage("Would you like to clear thumbnail rectangle?").setPositiveButton("Yes", (dialog, which) -> {
            vd.layout.thumbRect.setEmpty();
            renderScreen();
            Toast.makeText(context, "Thumbnail rectangle has been cleared", Toast.LENGTH_LONG).show();
        }).setNegativeButton("No", null).create().show();
    }

    public void EXPERIMENTALSelectionToStroke() {
        if(!selectionRectEmpty) {
            // Records the rect outline as five points at pressure 0.5, ending back at the start,
            // as a normal stroke with the current pen.
            RectF selectRect = new RectF(selectionRect);
            record_line(selectRect.left, selectRect.top, 0.5f, MotionEvent.ACTION_DOWN, false);
            record_line(selectRect.right, selectRect.top, 0.5f, MotionEvent.ACTION_MOVE, false);
            record_line(selectRect.right, selectRect.bottom, 0.5f, MotionEvent.ACTION_MOVE, false);
            record_line(selectRect.left, selectRect.bottom, 0.5f, MotionEvent.ACTION_MOVE, false);
            record_line(selectRect.left, selectRect.top, 0.5f, MotionEvent.ACTION_UP, false);
            invalidate();
        }
    }

    public void DEBUGswitchSaveUnsimplifiedStrokes() {
        debugSaveUnsimplifiedStrokes = !debugSaveUnsimplifiedStrokes;
        Toast.makeText(context, "SaveUnsimplifiedStrokes " + debugSaveUnsimplifiedStrokes, Toast.LENGTH_LONG).show();
    }

    public void changeBackgroundColor1() {
        new Utils.MenuBuilder(getContext()).setTitle("Background color").add("White", () -> {
            setBackgroundColor2(Color.WHITE);
            invalidate();
        }).add("Black", () -> {
            setBackgroundColor2(Color.BLACK);
            invalidate();
        }).show();
    }

    public void setBackgroundColor2(int backgroundColor) {
        vd.layout.backgroundColor = backgroundColor;
        paint_background.setColor(backgroundColor);
        // Only pure black counts as dark; every other colour gets the light grid and guideline
        // colours.
        boolean dark = (backgroundColor == Color.BLACK);
        if(dark) {
            gridLineColor = getResources().getColor(R.color.colorGridLineDark);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextDark));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillDark));
        } else {
            gridLineColor = getResources().getColor(R.color.colorGridLineLight);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextLight));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillLight));
        }
        paint_grid_line.setColor(gridLineColor);
        if(changeBackgroundColorCallback != null) {
            // Icons switch only when a callback is set.
            changeBackgroundColorCallback.onChange(dark);
            applyLightIcons(dark);
        }
    }

    public int getBackgroundColor() {
        return vd.layout.backgroundColor;
    }

    public void setChangeBackgroundColorCallback(ChangeBackgroundColorCallback changeBackgroundColorCallback) {
        this.changeBackgroundColorCallback = changeBackgroundColorCallback;
    }

    public void invert() {
        // Inverts the selection and its bitmap, or the whole drawing without a selection.
        if(selectedStrokes.size() > 0) {
            PathSketchObject.invertList(selectedStrokes);
            selection_bm = Utils.invert(selection_bm);
        } else {
            VectorData.invert(vd.vectorData);
        }
        renderScreen();
    }

    public boolean anyStrokesSelected() {
        return selectedStrokes.size() > 0;
    }

    public void setScreenLayout(float x, float y, float zoom) {
        vd.layout.x = x;
        vd.layout.y = y;
        vd.layout.zoom = zoom;
    }

    public void pause() {
        // Saves toolbar state; autosave stops only in the debug mode.
        if(DEBUGautoSave) DEBUGstopAutoSave();
        if(toolbar2 != null) toolbar2.saveToolbarState();
    }

    public void resume() {
        if (DEBUGautoSave) DEBUGstartAutoSave();
        if (toolbar2 != null) toolbar2.selectActiveButton(false);
    }

    public void DEBUGrecalcStrokes() {
        vd.resetStrokes();
        renderScreen();
    }

    public void applyLightIcons(boolean applyLight) {
        applyLightIcons = applyLight;
        // Both selection panels, the edit panel buttons, the toolbar and the layers panel switch
        // icon sets.
        applyLightColorSelectionPanel(applyLight, selectionPanel);
        applyLightColorSelectionPanel(applyLight, selectionPanel2);
        if (editPanel1 != null) {
            ((ImageButton) editPanel1.findViewById(R.id.btn_paste)).setImageResource(applyLight ? R.drawable.ic_paste_light : R.drawable.ic_paste);
            ((ImageButton) editPanel1.findViewById(R.id.btn_undo)).setImageResource(applyLight ? R.drawable.ic_undo_light : R.drawable.ic_undo);
            ((ImageButton) editPanel1.findViewById(R.id.btn_redo)).setImageResource(applyLight ? R.drawable.ic_redo_light : R.drawable.ic_redo);
        }

        if (toolbar2 != null) toolbar2.applyLightIcons(applyLight);
        if (layersPanel != null) layersPanel.applyLightIcons(applyLight);
    }

    private void applyLightColorSelectionPanel(boolean lightImages, View panel) {
        if (panel == null) return;

        panel.setBackgroundColor(lightImages ? 0x80000000 : 0x80ffffff);
        ((ImageButton) panel.findViewById(R.id.stClearSelection)).setImageResource(lightImages ? R.drawable.ic_clear_selection_light : R.drawable.ic_clear_selection);
        ((ImageButton) panel.findViewById(R.id.stCut)).setImageResource(lightImages ? R.drawable.ic_cut_enabled_light : R.drawable.ic_cut_enabled);
        ((ImageButton) panel.findViewById(R.id.stDuplicate)).setImageResource(lightImages ? R.drawable.ic_duplicate_light : R.drawable.ic_duplicate);
        ((RadioButton) panel.findViewById(R.id.stChangeColor)).setButtonDrawable(lightImages ? R.drawable.ic_tool_change_color_stated_light : R.drawable.ic_tool_change_color_stated);
        ((ImageButton) panel.findViewById(R.id.stSelectionToStroke)).setImageResource(lightImages ? R.drawable.ic_selection2stroke_light : R.drawable.ic_selection2stroke);
        ((RadioButton) panel.findViewById(R.id.stPicker)).setButtonDrawable(lightImages ? R.drawable.ic_picker_stated_light : R.drawable.ic_picker_stated);
    }

    public void changeStrokeColor(ChangeColorCallback sc) {
        changeStrokeColor(sc, vd.vectorData);
    }

    private static void changeStrokeColor(ChangeColorCallback sc, List<Layer> list) {
        // Applies the mapping to every stroke of all given layers.
        Layer.browseStrokes(list, false, pso -> pso.color = sc.change(pso.color));
    }

    public interface DrawingBoardListener {
        void zoom_on(float zoom);

        void zoom_off();
    }

    public interface ButtonBackclickListener {
        void select();
    }

    public void setSketchEvents(DrawingBoardListener listener) {
        drawingBoardListener = listener;
    }

    public void setSelectionSwitchListener(ButtonBackclickListener selectionSwitchListener) {
        this.selectionSwitchListener = selectionSwitchListener;
    }

    public interface ChangeColorCallback {
        int change(int oldColor);
    }

    private void activatePenState(PenState state) {
        // Copies values into the shared penState, sets CLEAR for erasers and enters drawing, which
        // also commits any selection.
        penState.copyContents(state);
        paint_path_record.setXfermode(penState.isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        setMode(MODE_DRAWING);
    }

    public void setPen(PenState penState) {
        // Keeps a copy so later changes to the argument do not reach the stored pen.
        lastPen = new PenState(penState);
        activatePenState(penState);
    }

    /**
     * The toolbar's pen, with its size in mm turned into drawing units.
     */
    private static PenState mmToDrawingUnits(PenState toolbarPen) {
        // The size in mm becomes drawing units through Utils.mm2px.
        PenState penState = new PenState(toolbarPen);
        penState.size = Utils.mm2px(toolbarPen.size);
        return penState;
    }

    public void changePenOfSelection(PenState newPenState) {
        // Colour 0 or size 0 means no pen was chosen.
        if (newPenState == null || newPenState.color == 0 || newPenState.size == 0f) {
            Toast.makeText(getContext(), "No pen selected!", Toast.LENGTH_LONG).show();
            return;
        }

        // Records old values, recolours, then commits the selection.
        undoManager.addUndoChangeColor(selectedStrokes, newPenState.color, newPenState.size);
        for (PathSketchObject pso: selectedStrokes) {
            pso.recolor(newPenState.color, newPenState.size);
        }

        fix_drag_selection();
        invalidate();
    }

    public void setEraser(float size, boolean clearStroke) {
        // Stores the eraser in preferences so init can restore it.
        lastEraser = PenState.createEraser(size, clearStroke);
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    private void print_debug_info() {
        // Only from debug level 5; only the text's box is invalidated.
        if (display_debug_info < 5) return;
        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
                vd.layout.x, vd.layout.y, vd.layout.zoom, debug_update_delay,
                strokesNumber, linesDrawn, linesTotal, debug_text1);
        Rect tr = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), tr);
        tr.top += debug_text_bottom;
        tr.bottom += debug_text_bottom;
        tr.left += debug_text_left;
        tr.right += debug_text_left;
        invalidate(tr);
    }

    private double calculate_distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private double angleBetween(double CenterX, double CenterY, double ExtremeX, double ExtremeY, double AnotherX, double AnotherY) {
        return Math.toDegrees(Math.atan2(CenterX - ExtremeX, CenterY - ExtremeY) - Math.atan2(AnotherX - ExtremeX, AnotherY - ExtremeY));
    }

    void log(String msg) {
        log(msg, true);
    }

    long log(String msg, boolean add_time) {
        // Returns milliseconds since the previous call and restarts the timer; the first call
        // returns 0.
        if (start_time == 0) start_time = System.currentTimeMillis();
        long delta = System.currentTimeMillis() - start_time;
        Log.d("MyApp", add_time ? String.format(Utils.LCLFMT, "%s [%d]", msg, delta) : msg);
        start_time = System.currentTimeMillis();
        return delta;
    }

    private Layer getActiveLayer() {
        // Without an active layer the last layer is chosen and stored in the layout.
        if (activeLayer == null && vd.vectorData.size() > 0) {
            activeLayer = vd.vectorData.get(vd.vectorData.size() - 1);
            vd.layout.selectedLayer = vd.vectorData.size() - 1;
        }
        return activeLayer;
    }

    private int getActiveLayerIndex() {
        return vd.vectorData.indexOf(activeLayer);
    }

    private void setActiveLayer(Layer l) {
        setActiveLayer(vd.vectorData.indexOf(l));
    }

    private void setActiveLayer(int index) {
        // Out-of-range indexes fall back to 0; switching layers commits the selection.
        if (vd.vectorData.size() == 0) {
            activeLayer = null;
            return;
        }

        if (index < 0 || index >= vd.vectorData.size()) index = 0;
        if (getActiveLayerIndex() != index) {
            fix_drag_selection();
            invalidate();

            activeLayer = vd.vectorData.get(index);
            vd.layout.selectedLayer = index;

            if (display_debug_info >= 5 && vd.vectorData.size() > 1)
                Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }

        if (layersPanel != null) layersPanel.selectLayer(getActiveLayerIndex());
    }

    public void addLayer() {
        addLayer(true, null, -1);
    }

    /**
     * Undo deletes the active layer, which is the added one right after adding.
     */
    public class UndoAddLayer implements UndoManager.UndoAction {
        private final Layer l;
        private final int addedIndex;

        UndoAddLayer(Layer l, int addedIndex) {
            this.l = l;
            this.addedIndex = addedIndex;
        }

        public void undo() {
            deleteLayer(false);
        }

        public void redo() {
            addLayer(false, l, addedIndex);
        }

        public String getDetails() {
            return "Add layer, no details";
        }
    }

    public void addLayer(boolean addUndoAction, Layer l, int index) {
        if (l == null) {
            l = new Layer();
            int act = vd.vectorData.indexOf(getActiveLayer());
            // A new layer goes after the active one when that is neither first nor last, else at
            // the end: with three layers and layer 1 active it lands at index 2.
            if (act > 0 && act < vd.vectorData.size() - 1)
                vd.vectorData.add(act + 1, l);
            else vd.vectorData.add(l);

            int maxn = 0;
            for (Layer ld : vd.vectorData) {
                if (ld.name.indexOf("Layer ") == 0) {
                    // Text after "Layer "; the new name takes the highest number plus one.
                    int n = Utils.strToInt(ld.name.substring(6));
                    if (maxn < n) maxn = n;
                }
            }
            l.name = "Layer " + (maxn + 1);

            if (addUndoAction) undoManager.addAction(new UndoAddLayer(l, vd.vectorData.indexOf(l)));
        } else {
            // Undo and redo reinsert a known layer at its old index.
            vd.vectorData.add(index, l);
        }

        setActiveLayer(vd.vectorData.indexOf(l));
        if (display_debug_info >= 5 && vd.vectorData.size() > 1)
            Toast.makeText(context, "Layer added and selected: " + l.name, Toast.LENGTH_LONG).show();
        updateLayerList();
    }

    public void deleteLayer() {
        deleteLayer(true);
    }

    public class UndoDeleteLayer implements UndoManager.UndoAction {
        private final List<Layer> vectorData;
        private final Layer forgottenLayer;
        private final int index;

        UndoDeleteLayer(List<Layer> vectorData, Layer forgottenLayer) {
            this.vectorData = vectorData;
            this.forgottenLayer = forgottenLayer;
            // Built before removal, so the index is the layer's old position.
            index = vectorData.indexOf(forgottenLayer);
        }

        public void undo() {
            addLayer(false, forgottenLayer, index);
        }

        public void redo() {
            deleteLayer(false);
        }

        public String getDetails() {
            return "Delete layer, no details";
        }
    }

    public void deleteLayer(boolean addUndoAction) {
        // The last layer is kept.
        if (vd.vectorData.size() > 1) {
            String name = getActiveLayer().name;
            if (addUndoAction)
                undoManager.addAction(new UndoDeleteLayer(vd.vectorData, getActiveLayer()));
            int index = vd.vectorData.indexOf(getActiveLayer());
            vd.vectorData.remove(getActiveLayer());
            // The layer that moved into the freed slot becomes active, or layer 0 when the last
            // one was removed.
            setActiveLayer(index);
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer deleted: " + name +
                        ", Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
            renderScreen();
        } else Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
        updateLayerList();
    }

    public void selectNextLayer() {
        // Past the last layer setActiveLayer falls back to 0, so this wraps around.
        setActiveLayer(vd.vectorData.indexOf(getActiveLayer()) + 1);
        if (display_debug_info >= 5 && vd.vectorData.size() > 1)
            Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
    }

    public void hideShowLayer() {
        // Toggles without an undo step.
        activeLayer.visible = !activeLayer.visible;
        if (display_debug_info >= 5)
            Toast.makeText(context, "Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        renderScreen();
    }

    public class UndoLayerVisibility implements UndoManager.UndoAction {
        private final int index;
        private final boolean visible;

        UndoLayerVisibility(int index, boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        public void undo() {
            switchLayerVisibility(false, index, !visible);
        }

        public void redo() {
            switchLayerVisibility(false, index, visible);
        }

        public String getDetails() {
            return "Layer visibility, no details";
        }
    }

    public void switchLayerVisibility(int index, boolean visible) {
        switchLayerVisibility(true, index, visible);
    }

    public void switchLayerVisibility(boolean addUndo, int index, boolean visible) {
        if (index < vd.vectorData.size()) {
            // Hiding the active layer commits its selection; the panel list refreshes only on the
            // undo path.
            if (getActiveLayerIndex() == index) fix_drag_selection();
            Layer l = vd.vectorData.get(index);
            l.visible = visible;
            if (addUndo) undoManager.addAction(new UndoLayerVisibility(index, visible));
            else updateLayerList();
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer " + (l.visible ? "displayed" : "hidden") + ": " + l.name, Toast.LENGTH_LONG).show();
            renderScreen();
        }
    }

    private void moveLayer(boolean up) {
        int active = getActiveLayerIndex();
        // lower index of the pair of neighbouring layers to swap
        int index = active + (up ? 0 : -1);
        if (index < 0 || index + 1 >= vd.vectorData.size()) return;

        Collections.rotate(vd.vectorData.subList(index, index + 2), -1);
        if (layersPanel != null) {
            layersPanel.updateList(vd.vectorData);
            int newIndex = active + (up ? 1 : -1);
            layersPanel.selectLayer(newIndex);

        }

        renderScreen();
    }

    public void moveLayerUp() {
        moveLayer(true);
    }

    public void moveLayerDown() {
        moveLayer(false);

    }

    public class UndoMoveLayers implements UndoManager.UndoAction {
        private final int oldIndex;
        private final int newIndex;

        /**
         * @param oldIndex index
         * @param newIndex new index
         */
        UndoMoveLayers(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        public void undo() {
            moveLayers(false, newIndex, oldIndex);
        }

        public void redo() {
            moveLayers(false, oldIndex, newIndex);
        }

        public String getDetails() {
            return "Move layers, no details";
        }
    }

    private void moveLayers(int oldIndex, int newIndex) {
        moveLayers(true, oldIndex, newIndex);
    }

    private void moveLayers(boolean addUndo, int oldIndex, int newIndex) {
        if (addUndo) undoManager.addAction(new UndoMoveLayers(oldIndex, newIndex));

        int active = getActiveLayerIndex();

        Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", oldIndex, newIndex, active));

        Layer l = vd.vectorData.get(oldIndex);
        vd.vectorData.remove(oldIndex);
        // Removes and reinserts the layer; the panel highlight follows the active layer: moving 1
        // to 3 with layer 2 active shifts it to 1.
        vd.vectorData.add(newIndex, l);
        if (layersPanel != null) {
            if (oldIndex == active) {
                Log.d("MyApp", "active layer moved");
                layersPanel.selectLayer(newIndex);
            } else if (oldIndex < active && active <= newIndex) {
                Log.d("MyApp", "layers moved through active layer down");
                layersPanel.selectLayer(active - 1);
            } else if (newIndex <= active && active < oldIndex) {
                Log.d("MyApp", "layers moved through active layer up");
                layersPanel.selectLayer(active + 1);
            } else {
                Log.d("MyApp", "layers moved on one side");
            }
        }

        renderScreen();
    }

    // Reports zoom level changes to the listener.
    private void report_zoom_to_parent(float zoom) {
        if (drawingBoardListener != null) {
            drawingBoardListener.zoom_on(zoom);
            // zoom_off additionally fires at exactly 1.
            if (zoom == 1.0f) drawingBoardListener.zoom_off();
        }
    }

    public String showInfo() {
        // Calculate bounding box.
        RectF bbox = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        vd.getRect(bbox);
        absoluteToScreen(bbox);

        // getting lines numbers
        int[] stats = vd.getStats(screenToAbsolute(screenRect2));
        int linesTotalAll = stats[0];
        int linesTotalScreen = stats[1];
        int strokesTotalAll = stats[2];
        int strokesTotalScreen = stats[3];

        StringBuilder info = new StringBuilder();
        File f = new File(drawingName);
        info.append(f.getName() + "\n");
        info.append("(" + f.getParent() + ")\n");
        info.append("Strokes (lines):\n");
        info.append("  Total: " + strokesTotalAll + " (" + linesTotalAll + ")\n");
        info.append("  Screen: " + strokesTotalScreen + " (" + linesTotalScreen + "), cached " + strokesCache.size() + "\n");
        if (selectedStrokes.size() > 0) info.append("  Selected: " + selectedStrokes.size() + "\n");
        else info.append("  No selection\n");

        Log.d("MyApp3", vd.toFullString());

        return info.toString();
    }

    public void EXPERIMENTALbuildStrokesCache() {
        strokesCache.clear();
        // Strokes of the active layer overlapping the visible absolute area.
        getActiveLayer().extractScreenStrokes(screenToAbsolute(screenRect2), strokesCache);
    }

    void makeSelection(RectF selection, List<PathSketchObject> selectedStrokes) {
        // Copies the strokes into the selection, sets its screen rect and enters selection mode.
        this.selectedStrokes.clear();
        PathSketchObject.copyStrokes(selectedStrokes, this.selectedStrokes);

        selectionRect = absoluteToScreen(selection);
        selectionRectEmpty = false;
        saveSelectionBitmap();
        feedbackSelectionButtons();

        setModeHard(MODE_SELECTION);
    }

    private void initKeymapping() {
        keyMapping = new KeyMapping();
        // Arrow keys move by 25 dp; plus and minus multiply or divide zoom by 1.2.
        final float step = 25 * Utils.density;
        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.y -= step;
                renderScreen();
            }
        });
        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.y += step;
                renderScreen();
            }
        });
        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.x -= step;
                renderScreen();
            }
        });
        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.x += step;
                renderScreen();
            }
        });
        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.zoom *= 1.2f;
                renderScreen();
            }
        });
        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.zoom /= 1.2f;
                renderScreen();
            }
        });
    }

    public boolean processKeymapping(KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }

    private RectF screenToAbsolute(RectF screen) {
        // Converts each edge separately with the screen-centre origin.
        RectF absolute = new RectF();
        absolute.left = screen_to_absolute(screen.left, vd.layout.x, vd.layout.zoom, width);
        absolute.right = screen_to_absolute(screen.right, vd.layout.x, vd.layout.zoom, width);
        absolute.top = screen_to_absolute(screen.top, vd.layout.y, vd.layout.zoom, height);
        absolute.bottom = screen_to_absolute(screen.bottom, vd.layout.y, vd.layout.zoom, height);
        return absolute;
    }

    public void setBackgroundColorPolicy(BackgroundColorPolicy pol){
       backgroundColorPolicy =pol;
    }

    public interface BackgroundColorPolicy {
        int action(int strokesColor, int defaultBackground);
    }


    /**
     * Transform from absolute coordinates to screen coordinates.
     */
    public RectF absoluteToScreen(RectF u) {
        RectF s = new RectF();
        s.left = absolute_to_screen(u.left, vd.layout.x, vd.layout.zoom, width);
        s.right = absolute_to_screen(u.right, vd.layout.x, vd.layout.zoom, width);
        s.top = absolute_to_screen(u.top, vd.layout.y, vd.layout.zoom, height);
        s.bottom = absolute_to_screen(u.bottom, vd.layout.y, vd.layout.zoom, height);
        return s;
    }

    public Rect absoluteToScreen2(RectF u) {
        Rect rect = new Rect();
        // roundOut widens to whole pixels covering the float rect.
        absoluteToScreen(u).roundOut(rect);
        return rect;
    }

    /**
     * send strokes to custom class - other projects
     *
     * @param targetPackage
     * @param targetMainClass
     */

    public void sendSelectedStrokes(String targetPackage, String targetMainClass) {
        if (!Utils.isPackageInstalled(targetPackage, context)) {
            Toast.makeText(context, "package " + targetPackage + " is not installed", Toast.LENGTH_LONG).show();
            return;
        }

        VectorData vdSend = new VectorData(); //must have layers
        vdSend.layout = new ScreenLayout(vd.layout);
        Layer layer = vdSend.firstLayer();
        // Sends the selection, else the clipboard, else the active layer.
        if (selectedStrokes.size() > 0) {
            layer.addStrokes(selectedStrokes);
        } else {
            if (Utils.clipboardStrokes.size()>0){
                layer.addStrokes(Utils.clipboardStrokes);
            }else{
                layer.addStrokes(getActiveLayer().getStrokes());
            }
        }

        if (layer.numberStrokes() == 0) {
            Toast.makeText(context, "no strokes to send", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(targetPackage);
        // The class name is the package followed by the given suffix.
        intent.setClassName(targetPackage, targetPackage + targetMainClass);

        intent.putExtra("Strokes", VectorData.writeStrokes(vdSend));
        intent.putExtra("Layout", ScreenLayout.toBytesShort(vd.layout));

        intent.setType("application/vectordrawingsketch-stream");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ((Activity) context).startActivity(intent);
    }

    /**
     * receive stroke from other projects
     */

    public void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        String msg;
        try {
            // Only ACTION_SEND with the sketch stream type is handled; received strokes go to the
            // clipboard.
            if (Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream")) {
                if (intent.hasExtra("Strokes")) {
                    List<PathSketchObject> strokes = VectorData.extractStrokes(intent.getByteArrayExtra("Strokes"));
                    if (strokes.size() > 0) {
                        Utils.clipboardSelectionRect =  PathSketchObject.getRect(strokes);
                        Utils.clipboardStrokes.clear();
                        PathSketchObject.copyStrokes(strokes, Utils.clipboardStrokes);
                        feedbackPasteButton(true);
                        msg = strokes.size() + " strokes copied to the clipboard";
                    } else {
                        msg = "No strokes received";
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }






    public void doPrint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Black backgrounds offer four recolouring options; other backgrounds print as they
            // are.
            boolean bgIsDarkDefault = vd.layout.backgroundColor == Color.BLACK;
            if (bgIsDarkDefault) {
                new Utils.MenuBuilder(getContext()).setTitle("Would you like print as usual on the white paper?")
                        .add("Invert all colors", () -> print2(1, false))
                        .add("Make white strokes black", () -> print2(2, false))
                        .add("Brighten colors + white -> black", () -> print2(3, false))
                        .add("Keep background and strokes colors as is", () -> print2(0, true)).show();
            } else {
                print2(0, false);
            }
        }
    }

    private void print2(final int variant, final boolean fill) {

        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        String jobName = "VD_" + new File(drawingName).getName();

        // Recolouring works on a copy, so the drawing on screen stays unchanged.
        VectorData vdToPrint = new VectorData(vd);
        switch (variant) {
            case 1:
                vdToPrint.invert();
                break;
            case 2:
                changeStrokeColor(ColorConversion::convertWhiteToBlackOnly, vdToPrint.vectorData);
                break;
            case 3:
                changeStrokeColor(ColorConversion::convertColorDark2LightAndWhiteToBlack, vdToPrint.vectorData);
                break;
        }

        printManager.print(jobName, new VDPrintDocumentAdapter(getContext(),
                jobName, new Rect(0, 0, width, height), vdToPrint, fill), null);
    }

    public void DEBUGswitchDrawDynamicInfo() {
        showDynamicDebugInfo = !showDynamicDebugInfo;
        Toast.makeText(getContext(), "Dynamic debug info [" + (showDynamicDebugInfo ? "displayed" : "off") + "]", Toast.LENGTH_LONG).show();
        invalidate();
    }
    public void DEBUGcopyLastUnsimplifiedStrokes() {
        if (debugLastUnsimplifiedStrokes.size() > 0) {
            Utils.clipboardStrokes.clear();
            Utils.clipboardStrokes.addAll(debugLastUnsimplifiedStrokes);
            RectF rec = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (PathSketchObject stroke : Utils.clipboardStrokes) {
                stroke.getRect(rec);
            }
            Utils.clipboardSelectionRect=rec;
            feedbackPasteButton(true);
            Toast.makeText(context, "Unsimplified strokes are copied to the clipboard", Toast.LENGTH_LONG).show();
        }
    }

    public void TESTdrawRandomSketch() {
        Random rnd = new Random();
        // Curls placed on a grid one sixteenth of the width wide and three times that high, each
        // with a random colour and random pen or marker.
        float dx = width / 16f;
        float dy = 3 * dx;

        for (float y0 = 0; y0 < height; y0 += dy) {
            for (float x0 = 0; x0 < width; x0 += dx) {
                float pressure = rnd.nextFloat() * 0.4f + 0.3f;
                float ct = rnd.nextFloat() * 3 + 5;
                float t = rnd.nextFloat();

                PenState ps;
                if (rnd.nextFloat() >= 0.5f) {
                    ps = new PenState(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)), Utils.mm2px(1), PenState.TOOL_PEN);
                } else {
                    ps = new PenState(Color.argb(127, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)), Utils.mm2px(5), PenState.TOOL_MARKER);
                }

                setPen(ps);

                // first point of the curl
                float angle = 5 * t;
                record_line(
                        (float) (x0 + dx * Math.cos(angle)),
                        (float) (y0 + dx * Math.sin(angle)), pressure, MotionEvent.ACTION_DOWN, false);

                while (t < ct) {
                    t += 0.1f;
                    angle = 5 * t;
                    x0 += 0.1f * dx * (rnd.nextFloat() * 1.2f + 0.4f);

                    record_line(
                            (float) (x0 + dx * Math.cos(angle)),
                            (float) (y0 + dx * Math.sin(angle)), pressure, MotionEvent.ACTION_MOVE, false);
                }

                // last point closes the stroke
                record_line(
                        (float) (x0 + dx * Math.cos(angle)),
                        (float) (y0 + dx * Math.sin(angle)), pressure, MotionEvent.ACTION_UP, false);
            }
        }
        renderScreen();
    }

    public void set_pen_friendly(boolean enable) {

    }


    public boolean isEmpty() {
        // Counts selected strokes too, since they are held outside the layers.
        return vd.isEmpty() && selectedStrokes.size() == 0;
    }

    //auto-save
    public void DEBUGstartAutoSave() {
        // Starts the self-repeating autosave chain.
        handlerAutoSave.postDelayed(runnableAutoSave, AUTOSAVE_INTERVAL);
    }

    public void DEBUGstopAutoSave() {
        handlerAutoSave.removeCallbacks(runnableAutoSave);
    }

    public void EXPERIMENTALshiftStrokes() {
        // Strokes below the selection top move down by the selection height: a rect 100 px high at
        // zoom 2 moves them 50 units.
        float y0 = selectionRect.top;
        float dy = selectionRect.height();

        y0 = screenYToAbsolute(y0);
        dy /= vd.layout.zoom;
        List<PathSketchObject> affectedStrokes2 = new ArrayList<>();
        Layer layer = getActiveLayer();
        for (PathSketchObject stroke : layer.getStrokes()) {
            if (stroke.liesBelow(y0)) {
                affectedStrokes2.add(stroke);
            }
        }
        if (affectedStrokes2.size() > 0) {
            undoManager.transformStrokesCreate(layer);
            PathSketchObject.shiftPointsVert(affectedStrokes2, dy);
            undoManager.transformStrokesPostProcessing(layer);

            renderScreen();
            Toast.makeText(getContext(), "Shifted strokes " + affectedStrokes2.size(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "Nothing shifted", Toast.LENGTH_LONG).show();
        }

    }


    public RectF getSelectionRect() {
        // Selection rect relative to the view centre, in density-independent units: density 2 and
        // left 600 in a 1000 px view give 50.
        return new RectF(
                (selectionRect.left - width / 2f) / Utils.density
                , (selectionRect.top - height / 2f) / Utils.density
                , (selectionRect.right - width / 2f) / Utils.density
                , (selectionRect.bottom - height / 2f) / Utils.density
        );
    }

    public RectF adaptSelectionRect(RectF sel) {
        // Inverse of getSelectionRect.
        return new RectF(
                sel.left * Utils.density + width / 2f
                , sel.top * Utils.density + height / 2f
                , sel.right * Utils.density + width / 2f
                , sel.bottom * Utils.density + height / 2f
        );
    }

    public void deselect() {
        fix_drag_selection();
    }


    public byte[] getBytes() {
        // Active layer strokes plus selected ones; an empty result is an empty array.
        VectorData vdSend = new VectorData();
        Layer layer = vdSend.firstLayer();
        layer.addStrokes(getActiveLayer().getStrokes());
        if (selectedStrokes.size() > 0) {
            layer.addStrokes(selectedStrokes);
        }
        if (layer.numberStrokes() == 0) {
            return new byte[0];
        }
        return VectorData.writeStrokes(vdSend);
    }


    protected static float absolute_to_screen(float x, float mx, float zoom, float width) {
        // Screen = offset + zoom × absolute + half size: 10 + 2 × 5 + 500 = 520.
        return mx + zoom * x + width / 2f;
    }

    protected static float adjust_bm(float x, float mx, float zoom, float width) {
        // Solves absolute_to_screen for the offset giving screen x for absolute mx at this zoom.
        return  x -mx * zoom -width / 2.0f;
    }


    protected static float screen_to_absolute(float x, float mx, float zoom, float width) {
        // Inverse of absolute_to_screen: (520 - 10 - 500) / 2 = 5.
        return (x - mx - width / 2.0f) / zoom;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            RectF sel_old = null;
            if (!selectionRect.isEmpty()) {
                sel_old = screenToAbsolute(selectionRect);
            }

            float scaleFactor = detector.getScaleFactor();
            // Clamping shrinks the factor so zoom lands exactly on the bound.
            float zoom = vd.layout.zoom * scaleFactor;

            // keep the zoom within 0.1 .. 100
            if (zoom < MIN_ZOOM) {
                scaleFactor = MIN_ZOOM / vd.layout.zoom;
            }

            if (MAX_ZOOM < zoom) {
                scaleFactor = MAX_ZOOM / vd.layout.zoom;
            }

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // scale around the focus point
            vd.layout.x -= focusX - width / 2f;
            vd.layout.y -= focusY - height / 2f;

            vd.layout.x *= scaleFactor;
            vd.layout.y *= scaleFactor;

            vd.layout.zoom *= scaleFactor;

            vd.layout.x += focusX - width / 2f;
            vd.layout.y += focusY - height / 2f;

            lastFocusX = focusX;
            lastFocusY = focusY;


            // The selection stays on its strokes.
            if (sel_old != null) selectionRect = absoluteToScreen(sel_old);

            report_zoom_to_parent(vd.layout.zoom);
            // The stretched preview scales about the same focus.
            if (dragCanvasRect != null) {
                Matrix transformMatrix = new Matrix();
                transformMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                transformMatrix.mapRect(dragCanvasRect);
            }
            VectorDrawableView.this.invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // The bitmap is captured again at the new rect size.
            if (!selectionRect.isEmpty()) {
               saveSelectionBitmap();
            }
        }
    }


    private class PanListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Scroll distances are old minus new, so they are negated.
            if (!selectionRect.isEmpty()) {
                selectionRect.offset(-distanceX, -distanceY);
            }
            vd.layout.x += -distanceX;
            vd.layout.y += -distanceY;
            if (dragCanvasRect != null)
                dragCanvasRect.offset(-distanceX, -distanceY);
            invalidate();
            return true;
        }
    }


    private double calcualte_mean_distance() {

return 0.0;
    }

    private void storeImage(Bitmap image) {

    }

    public void loadStep2() {

    }

    protected boolean processDragEmbeddedObject(int action,float x_orig, float y_orig,MotionEvent event){
        // Returns false, so touches always continue to normal handling.
        return false;
    }

    protected void dynamicRepaintEmbeddedObjects(float lastPointerX, float lastPointerY, float dragScaleFactor){

    }

    protected  void repaintEmbeddedObjects(float lastPointerX, float lastPointerY, float dragScaleFactor){

    }

    protected  EmbeddedObject isEmbeddedObjectDragged(float x_orig,float y_orig){
       return null;
    }
     protected  EmbeddedObject getSelectedEmbeddedObject(){
        return null;

     }
     protected  boolean checkAnyEmbeddedObjectOnScreen(PointF p_orig){
            return false;
             } 
}
