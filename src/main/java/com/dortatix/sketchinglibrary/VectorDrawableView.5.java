package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VectorDrawableView extends View {
    private Layer activeLayer;
    private BackgroundColorPolicy backgroundColorPolicy;
    private Bitmap bitmap2;
    private Canvas canvas2;
    protected Context context;
    private int display_debug_info;
    protected float draw_map_ratio;
    protected int height;
    private int lastCounter;
    private Paint paintEraser;
    private Paint paint_debug_line;
    private Paint paint_debug_text;
    private Paint paint_grid_line;
    protected SharedPreferences prefs;
    protected float radius;
    private Rect screenRect;
    private List<PathSketchObject> selectedStrokes;
    private RectF selectionRect;
    private boolean showDynamicDebugInfo;
    private boolean staticGrid;
    protected UndoManager undoManager;
    private VectorData vd;
    protected int width;
    private Bitmap screen_bm = null;
    private final Object renderLock = new Object();
    private String drawingName = "points";
    private boolean sketchChanged;
    private boolean saveDrawingNameInAnyCase;
    private LayersLayout layersPanel;

    public interface SimpleCallback
    {
        void action();
    }

    /**
     * Returns a fresh list, so adding or removing entries leaves the selection list itself
     * untouched.
     */
    public List<PathSketchObject> getStrokesSelected()
    {
        List<PathSketchObject> l = new ArrayList<>();
        PathSketchObject.copyStrokes(selectedStrokes, l);
        return l;
    }

    public List<PathSketchObject> getStrokesByRect(RectF rectVisible, boolean normalize)
    {
        ArrayList<PathSketchObject> l=new ArrayList<>();
        extractStrokesFromRect(rectVisible, normalize, l);
        List<PathSketchObject> ll = (List) getActiveLayer().objects;
        PathSketchObject.copyStrokes(l, ll);
        return l;
    }

    public void addStrokes(List<PathSketchObject> l)
    {
        if (l!=null) {
            PathSketchObject.copyStrokes(l, selectedStrokes);
            // The bounds are recomputed over the whole selection after appending.
            selectionRect = Layer.getRect(selectedStrokes, null);
            fix_drag_selection();
        }
    }

    private boolean loadDeferred=false;

    public void repaint()
    {
        renderScreen();
    }

    private SimpleCallback afterClearAction;
    /**
     * The callback is kept in a field and run by the posted block in clear(String). A second call
     * before that block runs replaces it.
     */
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
        // An empty name keeps the current drawing name.
        if (!newname.equals("")) {
            drawingName = newname;
            vd.drawingName=newname;
            if (display_debug_info>=5)
                Toast.makeText(context, "New "+drawingName,0).show();
        }

        lastCounter=0;
        vd.layout.clear();
        // vd.layout is cleared at once, but the layers are rebuilt only when this block runs on
        // the UI queue. The new layer is added after vectorData is cleared, so the drawing starts
        // with one fresh layer.
        post(()-> {
            report_zoom_to_parent(vd.layout.zoom);
            vd.vectorData.clear();

            addLayer(false, null, -1);

            // Runs only after the new layer exists, and is reset so it runs once.
            if (afterClearAction!=null)
                {afterClearAction.action(); afterClearAction=null; }

            renderScreen();
        });
    }

    /**
     * Synchronous variant: it keeps the name, rebuilds the layers at once and selects layer 0.
     */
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
        String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + Utils.getReverseDate() + ".png";

        Bitmap workBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas workCanvas = new Canvas(workBitmap);
        workCanvas.drawColor(vd.layout.backgroundColor);
        // Exports render without the grid.
        renderV2(workCanvas, false, null);
        RenderUtils.saveBitmap(workBitmap,fileName);
        {
            Utils.galleryAddPic(context, fileName);
            final String fileName2 = fileName;
            Snackbar.make(VectorDrawableView.this, "Image saved", Snackbar.LENGTH_LONG).setAction("Open",
                    v -> {
                        File f = new File(fileName2);
                        Uri contentUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
                        } else {
                            contentUri = Uri.fromFile(f);
                        }
                        Intent vIntent = new Intent().setAction(Intent.ACTION_VIEW)
                                .setDataAndType(contentUri, "image/*")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
        // Scales the zoom by 1/draw_map_ratio. Example: width 1000 and ratio 2 give zoom_diff 0.5
        // and center_x 500, so x becomes x - 500 + 250 = x - 250.
        float zoom_diff = 1.0f / draw_map_ratio;

        // Integer division, so an odd width drops the half pixel.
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

        float adjusted_x = adjust_bm(base_x, absolute_x, zoom2, width);
        float adjusted_y = adjust_bm(base_y, absolute_y, zoom2, height);

        vd.layout.x = adjusted_x;
        vd.layout.y = adjusted_y;
        vd.layout.zoom = zoom2;
    }

    /**
     * The panel's requests are forwarded to this view, and the panel reference is kept for
     * updateLayerList.
     */
    public void setLayersPanel(LayersLayout layersPanel) {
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

    /**
     * Square around the screen centre, in absolute coordinates, with half-side
     * radius*3*draw_map_ratio screen pixels. Example: radius 10 and ratio 1 give 30 px each way.
     */
    private RectF getTopicRectAbsolute()
    {
         return new RectF(
                 screen_to_absolute(width/2 - radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.x, vd.layout.zoom, width),
                 screen_to_absolute(height/2 - radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.y, vd.layout.zoom, height),
                 screen_to_absolute(width/2 + radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.x, vd.layout.zoom, width),
                 screen_to_absolute(height/2 + radius * 2.0f * 1.5f * draw_map_ratio, vd.layout.y, vd.layout.zoom, height)
         );
    }

    public void savePDF()
    {
        // PdfDocument exists only from KitKat on.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            File outputDir = Utils.getOutputDir();

            // Locale.ROOT keeps the digits ASCII. Two exports in the same second share a name, and
            // the second overwrites the first.
            SimpleDateFormat mdformat = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT);
            String strDate = mdformat.format(new Date());

            String name = strDate + ".pdf";
            File fpdf = new File(outputDir,name);
            try {
                PdfDocument myPdfDocument = new PdfDocument();
                // One page the size of the view.
                PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
                PdfDocument.Page myPage = myPdfDocument.startPage(myPageInfo);
                renderV2(myPage.getCanvas(), false, null);
                myPdfDocument.finishPage(myPage);
                FileOutputStream fos = new FileOutputStream(fpdf);
                try {
                    myPdfDocument.writeTo(fos);
                } finally {
                    // The stream is closed even when writeTo throws.
                    fos.close();
                }
                myPdfDocument.close();
            } catch (Exception e) {
                e.printStackTrace();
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
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(vIntent, "Complete Action using.."));
                    }).show();
        } else
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
    }

    public void copy()
    {
        // An empty selection does nothing.
        if (selectedStrokes.size()>0) {
            // The clipboard rect is stored in absolute coordinates, because selectionRect is in
            // screen coordinates. The clipboard lives in Utils, so it is shared by every view.
            Utils.clipboardSelectionRect=screenToAbsolute(selectionRect);
            // Cleared first so the clipboard holds only the current selection.
            Utils.clipboardStrokes.clear();
            PathSketchObject.copyStrokes(selectedStrokes, Utils.clipboardStrokes);
            fix_drag_selection();
            feedbackPasteButton(true);
            renderScreen();
            Toast.makeText(context, "Copy",0).show();
        }
    }

    /**
     * Returns whether the sketch changed since the last load or save, then resets that flag.
     * lastDrawing is stored whenever saveMain wrote, or when saveDrawingNameInAnyCase is set.
     */
    public boolean save()
    {
        fix_drag_selection();
        boolean newvers = saveMain();
        if (saveDrawingNameInAnyCase || newvers) {
            prefs.edit().putString("lastDrawing", drawingName).apply();
        }
        boolean result = sketchChanged;
        sketchChanged = false;
        return result;
    }

    /**
     * drawingName may be a path; this returns only its last component.
     */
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
        // A drawing that has no file yet and no content is not written, so a blank new sketch
        // leaves no files. An existing file is still written even after being emptied.
        boolean isNewFile = !new File(VectorData.getFilenameWithSuffix(drawingName, 2)).exists();
        if (!(isNewFile && isEmpty())) {
            log("Save3 start " + drawingName, false);

            // Nothing is written until the screen bitmap exists.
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
        fix_drag_selection();
        // A null size defaults to the view size.
        if (pWidth==null) pWidth=new Point(width,height);
        RenderUtils.saveThumb(drawingName, vd.layout, vd.vectorData, pWidth);
        vd.save();
    }

    public void load(String filename)
    {
        preloadByName(filename);
        loadStep2();
    }

    public void load()
    {
        load(drawingName);
    }

    /**
     * The callback runs at the end of a successful loadMain. After a load error or a deferred load
     * it stays pending.
     */
    public void load2(String filename, SimpleCallback doAfterLoad)
    {
        afterLoadAction=doAfterLoad;
        load(filename);
    }

    public void load2(SimpleCallback doAfterLoad)
    {
        load2(drawingName, doAfterLoad);
    }
    private SimpleCallback afterLoadAction;

    public void preloadByName(String name)
    {
        drawingName=name;
        vd.drawingName=name;
        loadMain();
    }

    public void preloadLast(IGiveNewName newName)
    {
        // The default is evaluated before the lookup, so newName() is called even when a stored
        // name exists.
        drawingName=prefs.getString("lastDrawing", (newName == null) ? "sketch" : newName.newName());
        vd.drawingName=drawingName;

        loadMain();
    }

    private void loadMain()
    {
        // Before the view is measured, width is 0, so the load is only flagged. A pending
        // afterLoadAction stays set.
        if (width==0) {loadDeferred=true; return;}
        sketchChanged=false;
        lastCounter=0;
        try {

            // Replaces the whole data object; the previous drawing is discarded.
            vd=new VectorData(drawingName,true);

            lastCounter = VectorData.numerateStrokesInit(vd.vectorData);

            // A drawing with no layers counts as a load failure and falls into the catch, which
            // starts a fresh drawing under the same name.
            if (vd.vectorData.size()==0)
                throw new Exception("error data");

            activeLayer = null;

            if (backgroundColorPolicy!=null)
                vd.layout.backgroundColor = backgroundColorPolicy.action(
                    vd.layout.backgroundColor, Utils.isDefaultBackgroundColorWhite(prefs) ? Color.WHITE : Color.BLACK);

            int bcol = vd.layout.backgroundColor;
            // 0 is Color.TRANSPARENT. Any colour other than transparent, white or black falls back
            // to white.
            if (bcol==0||bcol==Color.WHITE||bcol==Color.BLACK) {
                setBackgroundColor2(bcol);
            } else {
                setBackgroundColor2(Color.WHITE); // other colors fall back to white
            }

            // These steps are posted, so they run after loadMain returns. The afterLoadAction at
            // the end of loadMain therefore runs before the layer selection, panel update and
            // render.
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
                Toast.makeText(context, "Load error "+err.toString(),0).show();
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

    /**
     * With no damageRect, the whole canvas is cleared and the layers are drawn directly. Otherwise
     * only the damaged area is erased, the layers are drawn into the offscreen bitmap2, and just
     * that area is copied across. The lock serializes concurrent callers.
     */
    private void renderV2(Canvas canvas, boolean renderGrid, Rect damageRect) {
        if (canvas==null) return;

        synchronized (renderLock)
        {
            if (damageRect==null)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            else
                canvas.drawRect(damageRect, paintEraser);



            if (renderGrid) {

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

                // The thumbnail frame is outlined with the grid paint only when set.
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
                canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                RenderUtils.renderVisibleLayers(canvas2, vd.vectorData, matrix);
                canvas.drawBitmap(bitmap2, damageRect, damageRect, null);
            }

            if (showDynamicDebugInfo)
                DEBUGdrawDynamicDebugInfo(canvas);
        }
    }

    /**
     * Maps absolute to screen coordinates: screen = absolute*zoom + offset + size/2. Example: zoom
     * 2, x -100, width 1000 puts absolute 50 at 100 - 100 + 500 = 500.
     */
    private Matrix setMatrix()
    {
        Matrix m = new Matrix();
        m.postScale(vd.layout.zoom, vd.layout.zoom);
        m.postTranslate(vd.layout.x+width/2f, vd.layout.y+height/2f);
        return m;
    }

    // visible screen area in absolute coordinates
    private RectF screenRect2Render()
    {
        // Inverse of setMatrix, applied to the screen corners.
        float marg_cent_x = -vd.layout.x;
        float marg_cent_y = -vd.layout.y;
        RectF props = new RectF(
                (marg_cent_x - width/2f) / vd.layout.zoom,
                (marg_cent_y - height/2f) / vd.layout.zoom,
                (marg_cent_x + width/2f) / vd.layout.zoom,
                (marg_cent_y + height/2f) / vd.layout.zoom
        );
        return props;
    }

    private void DEBUGdrawDynamicDebugInfo(Canvas canvas)
    {
        // Axes through the absolute origin.
        float x = absoluteXtoScreen(0);
        float y = absoluteYtoScreen(0);
        canvas.drawLine(0,y,width,y,paint_debug_line);
        canvas.drawLine(x,0,x,height,paint_debug_line);
        for (Layer layer: vd.vectorData) {
            if (!layer.visible || layer.isEmpty()) continue;
            List strokes = layer.getStrokes();
            RectF layerrect = layer.getRect(null);
            canvas.drawText("[" + strokes.size() + " total]",
                absoluteXtoScreen(layerrect.centerX()), absoluteYtoScreen(layerrect.centerY()), paint_debug_text);

            absoluteToScreen(((PathSketchObject) strokes.get(0)).getRect());
            for (int i = 0; i < strokes.size(); i++) {
                PathSketchObject sko = (PathSketchObject) strokes.get(i);
                RectF r1 = absoluteToScreen(sko.getRect());
                canvas.drawRect(r1, paint_debug_line);

                // Labels each stroke's first point, but only for strokes that have points.
                if (sko.pointsCount()>0) canvas.drawText("[" + 1 + "]", absoluteXtoScreen(sko.getPointX(0)), absoluteYtoScreen(sko.getPointY(0)),
                        paint_debug_text);
            }

        }
        // selectionRect is already in screen coordinates, so it is drawn without conversion.
        if (!selectionRect.isEmpty()) {
            canvas.drawText("["+selectedStrokes.size()+" selected]",selectionRect.centerX(),selectionRect.top,paint_debug_text);
        }
    }

    /**
     * Static, so other canvases can reuse it; hiRes enlarges the dots fourfold. The eraser paint
     * is restyled for the chosen pattern. Unknown grid2 values draw nothing, and below zoom 0.25
     * no grid is drawn at all.
     */
    public static void drawBackgroundGrid(Canvas canvas,
                                          float xoffset, float yoffset, float zoom,
                                          Rect damageRect, int grid2, int width, int height, Context context,
                                          Paint eraser, boolean hiRes
    ) {
        if (grid2 == 0) return;
        if (zoom < 0.25) return;
        final float screen_origo_x = absolute_to_screen(0, xoffset, zoom, width);
        final float screen_origo_y = absolute_to_screen(0, yoffset, zoom, height);
        float pixperunit = getGridStep(zoom, grid2, context);
        float x_from = damageRect.left;
        float x_to = damageRect.right;
        float y_from = damageRect.top;
        float y_to = damageRect.bottom;
        // Fractional position of the screen origin in grid units. Java's % keeps the sign, so a
        // negative origin gives a negative phase, and the while loops below push the start back
        // inside the area. Example: step 20 and origin at -50 give a phase of -0.5, a start of
        // -10, then 10, which is -50 + 3*20.
        float fx_from = screen_origo_x / pixperunit % 1;
        float fy_from = screen_origo_y / pixperunit % 1;
        // first grid positions inside the damaged area
        float x_start = (fx_from + (float) Math.floor(x_from / pixperunit)) * pixperunit;
        float y_start = (fy_from + (float) Math.floor(y_from / pixperunit)) * pixperunit;
        while (x_start < x_from) x_start += pixperunit;
        while (y_start < y_from) y_start += pixperunit;
        switch (grid2) {
            case 2:
            case 3: {
                paintGridLineStroke(zoom, context, eraser, hiRes);
                // Lines are drawn strictly before x_to and y_to.
                for (float x = x_start; x < x_to; x += pixperunit)
                    canvas.drawLine(x, y_from, x, y_to, eraser);
                for (float y = y_start; y < y_to; y += pixperunit)
                    canvas.drawLine(x_from, y, x_to, y, eraser);
                break;
            }
            case 4:
            case 5: {
                paintGridLineFill(eraser);
                // Dot radius is 0.25 mm scaled by the zoom.
                float radius = (float) Utils.convertMmToPixel(context, 0.25) * zoom * (hiRes ? 4 : 1);
                for (float x = x_start; x < x_to; x += pixperunit)
                    for (float y = y_start; y < y_to; y += pixperunit) {
                        canvas.drawCircle(x, y, radius, eraser);
                    }
                break;
            }
            case 6:
            {
                paintGridLineFill(eraser);
                float radius = (float) Utils.convertMmToPixel(context, 0.25) * zoom * (hiRes ? 4 : 1);
                // horizontal distance between dot columns of the triangular pattern
                float horiz_pixperunit = (float)(2*Math.sqrt(0.75) * pixperunit);
                float fx_from_horiz = screen_origo_x / horiz_pixperunit % 1;
                float x_from_horiz = ((float)Math.floor(damageRect.left / horiz_pixperunit) + fx_from_horiz) * horiz_pixperunit;
                while (x_from_horiz < damageRect.left) x_from_horiz += horiz_pixperunit;
                for (float x = x_from_horiz; x < x_to; x += horiz_pixperunit)
                    for (float y = y_start; y < y_to; y += pixperunit) {
                        canvas.drawCircle(x, y, radius, eraser);
                    }
                float y_wiggle = pixperunit / 2f;
                float y_rasterize = y_start;
                // The shifted set is moved back half a step when that still stays inside the area,
                // so the first row or column at the top or left edge is not lost.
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
            case 7: {
                paintGridLineStroke(zoom, context, eraser, hiRes);
                for (float y = y_start; y < y_to; y += pixperunit)
                    canvas.drawLine(x_from, y, x_to, y, eraser);
                break;
            }
            case 8: {
                float big_pixperunit = pixperunit * 4;
                paintGridLineStroke(zoom, context, eraser, hiRes);
                float fy_from_16 = screen_origo_y / big_pixperunit % 1;
                float y_from_16 = (fy_from_16 + (float) Math.floor(damageRect.top / big_pixperunit)) * big_pixperunit;
                while (y_from_16 < damageRect.top) y_from_16 += big_pixperunit;
                for (float y = y_from_16; y < y_to; y += big_pixperunit)
                    canvas.drawLine(x_from, y, x_to, y, eraser);
                // Each main line also gets a companion line one unit below it. The start is
                // stepped back one group when that group's companion, 3 units above the first main
                // line, still falls inside the area.
                if ((y_from_16 - 3 * pixperunit) > damageRect.top) y_from_16 -= big_pixperunit;
                else y_from_16 += big_pixperunit;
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
}
