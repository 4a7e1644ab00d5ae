/*
 * Keeps a drawing's layers and layout in memory and moves them to and from storage. Strokes use
 * one binary format, written by writeLayers and read by readLayers, both for the strokes file
 * (save and load) and for byte arrays (writeStrokes and readStrokes). load reads and checks the
 * layout before the strokes, replaces the layout only when both succeed, and clears the layers on
 * any failure. Other methods walk every layer for counts, bounds, statistics, scaling and colour
 * conversion, and the static zip methods pack the drawings' files into a backup and unpack them
 * again.
 */
package com.dortatix.sketchinglibrary.data;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.dortatix.sketchinglibrary.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One drawing: its layers of strokes and its screen layout. A drawing lives in files named after
 * its path plus a suffix per kind: 1 strokes (binary), 2 layout (JSON, its existence means the
 * drawing was saved), 4 thumbnail (PNG).
 */
public class VectorData {
    /**
     * Written first in every strokes stream; readLayers throws on any other value, so changing it
     * makes data written with the old value unreadable.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Type byte written before each stroke; readLayers throws on any value other than these two.
     */
    private static final int TYPE_PEN = 1;
    private static final int TYPE_MARKER = 2;
    /**
     * Suffix kinds walked by deleteDrawing and exportSketches; getFilenameWithSuffix maps each one
     * to its suffix.
     */
    private static final int[] FILE_KINDS = {1, 2, 4};

    public ScreenLayout layout = new ScreenLayout();
    public List<Layer> vectorData = new ArrayList<>();
    /**
     * Full path of the drawing without suffix.
     */
    public String drawingName;

    /**
     * A new drawing with one empty layer.
     */
    public VectorData() {
        // Gives the list one layer named "Layer 1", so firstLayer() has something to return.
        init(vectorData);
    }

    /**
     * With load set, reads the drawing saved under drawingName. A drawing that is missing or
     * cannot be read is left with no layers.
     */
    public VectorData(String drawingName, boolean load) {
        this.drawingName = drawingName;
        // Without load the layer list stays empty, so firstLayer() throws until layers are added.
        if (load) load();
    }

    /**
     * Deep copy.
     */
    public VectorData(VectorData src) {
        layout = new ScreenLayout(src.layout);
        drawingName = src.drawingName;
        for (Layer srcLayer : src.vectorData) {
            Layer layer = new Layer();
            layer.name = srcLayer.name;
            layer.visible = srcLayer.visible;
            // copyStrokes uses copy(true), which builds new point objects, so moving points in the
            // copy leaves src untouched.
            PathSketchObject.copyStrokes(srcLayer.objects, layer.objects);
            vectorData.add(layer);
        }
    }

    private void load() {
        try {
            // The layout comes first: if loading or checkIntegrity throws, the strokes file is
            // never opened.
            ScreenLayout loaded = ScreenLayout.loadJSON(drawingName);
            loaded.checkIntegrity();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(getFilenameWithSuffix(drawingName, 1))))) {
                readLayers(in, vectorData);
            }
            // Assigned only after the strokes are read, so any failure keeps the default layout.
            layout = loaded;
        } catch (Exception e) {
            Log.e("MyApp", "Load drawing error " + drawingName + " " + e.toString());
            // readLayers may have added layers before failing; clearing them leaves the drawing
            // with none rather than a partial one.
            vectorData.clear();
        }
    }

    /**
     * Writes the strokes, then the layout. Failures are only logged.
     */
    public void save() {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(getFilenameWithSuffix(drawingName, 1))))) {
            writeLayers(vectorData, out);
        } catch (IOException e) {
            Log.e("MyApp", "Save drawing error " + drawingName + " " + e.toString());
            // Returning here means the layout is not written after a failed stroke write.
            return;
        }
        layout.save(drawingName);
    }

    public static String getFilenameWithSuffix(String name, int kind) {
        switch (kind) {
            case 1:
                return name + ".strokes";
            case 2:
                return name + ".layout.json";
            case 4:
                return name + ".thumb.png";
            default:
                // Other kinds fall back to the number as the suffix, e.g. kind 3 gives name +
                // ".3".
                return name + "." + kind;
        }
    }

    /**
     * Deletes every file of the drawing at path (full path, no suffix).
     */
    public static void deleteDrawing(String path) {
        for (int kind : FILE_KINDS) {
            File f = new File(getFilenameWithSuffix(path, kind));
            // A missing file is skipped silently; only a failed delete is logged.
            if (f.exists() && !f.delete())
                Log.e("MyApp", "Cannot delete " + f.getAbsolutePath());
        }
    }

    /**
     * Starts the list again with one empty layer.
     */
    public static void init(List<Layer> layers) {
        layers.clear();
        Layer layer = new Layer();
        layer.name = "Layer 1";
        layers.add(layer);
    }

    /**
     * Number of strokes in all layers.
     */
    public static int numerateStrokesInit(List<Layer> layers) {
        int n = 0;
        for (Layer layer : layers)
            n += layer.numberStrokes();
        return n;
    }

    public Layer firstLayer() {
        // Throws IndexOutOfBoundsException when there are no layers, as after a failed load.
        return vectorData.get(0);
    }

    public boolean isEmpty() {
        for (Layer layer : vectorData)
            if (!layer.isEmpty()) return false;
        // Also true when there are no layers at all.
        return true;
    }

    /**
     * Grows rect to take in all strokes.
     */
    public void getRect(RectF rect) {
        // rect should start inverted or hold earlier bounds; a new RectF at 0,0 would pull the
        // origin into the result.
        for (Layer layer : vectorData)
            layer.getRect(rect);
    }

    /**
     * {lines in all, lines on screen, strokes in all, strokes on screen}; a line is a segment
     * between two points, screen is in absolute coordinates.
     */
    public int[] getStats(RectF screen) {
        // Indexes 0 to 3 follow the order given above.
        int[] stats = new int[4];
        for (Layer layer : vectorData) {
            for (PathSketchObject pso : layer.objects) {
                int n = pso.pointsCount();
                // A stroke of n points has n - 1 segments; max keeps an empty stroke at 0 instead
                // of -1.
                stats[0] += Math.max(n - 1, 0);
                stats[2]++;
                // Only strokes whose bounds meet the screen have their segments tested. A 5-point
                // stroke inside the screen adds 1 to stats[3] and up to 4 to stats[1].
                if (n > 0 && RectF.intersects(screen, pso.getRect())) {
                    stats[3]++;
                    for (int i = 0; i < n - 1; i++)
                        if (Utils.segmentCrossesRect(screen, pso.getPointX(i), pso.getPointY(i),
                                pso.getPointX(i + 1), pso.getPointY(i + 1)))
                            stats[1]++;
                }
            }
        }
        return stats;
    }

    public String toFullString() {
        StringBuilder sb = new StringBuilder();
        sb.append(drawingName).append(" ").append(layout).append("\n");
        for (Layer layer : vectorData) {
            sb.append(layer.name).append(layer.visible ? "" : " (hidden)").append(": ")
                    .append(layer.numberStrokes()).append(" strokes\n");
            for (PathSketchObject pso : layer.objects) {
                sb.append("  ").append(pso instanceof MarkerStroke ? "marker " : "pen ")
                        .append(Utils.colorToStr(pso.color)).append(" ").append(pso.size)
                        .append(" ").append(pso.pointsCount()).append(" points\n");
            }
        }
        return sb.toString();
    }

    /**
     * Drops the cached outlines, so every stroke is calculated again.
     */
    public void resetStrokes() {
        Layer.browseStrokes(vectorData, false, PathSketchObject::resetCalcStatus);
    }

    public void multiplyCoordinates(float factor) {
        for (Layer layer : vectorData) {
            for (PathSketchObject pso : layer.objects) {
                // Scales about the origin: a point at (10, 4) with factor 2 moves to (20, 8).
                // Stroke sizes and marker widths keep their values.
                for (Coordinate c : pso.getPoints()) {
                    c.x *= factor;
                    c.y *= factor;
                }
                // The cached outline was built from the old points, so it is dropped.
                pso.resetCalcStatus();
            }
        }
    }

    public void invert() {
        invert(vectorData);
    }

    public static void invert(List<Layer> layers) {
        for (Layer layer : layers)
            PathSketchObject.invertList(layer.objects);
    }

    public static byte[] writeStrokes(VectorData vd) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writeLayers(vd.vectorData, out);
        } catch (IOException e) {
            Log.e("MyApp", "writeStrokes error " + e.toString());
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what writeStrokes wrote. An empty array gives one empty layer; unreadable data gives
     * the layers read before the fault.
     */
    public static VectorData readStrokes(byte[] bytes) {
        VectorData vd = new VectorData();
        // An empty array skips reading and keeps the single layer from the constructor.
        if (bytes.length == 0) return vd;
        // Drops the default layer so that only the layers read remain.
        vd.vectorData.clear();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            readLayers(in, vd.vectorData);
        } catch (IOException e) {
            Log.e("MyApp", "readStrokes error " + e.toString());
        }
        // Data with zero layers, or a fault before the first layer, still yields one empty layer.
        if (vd.vectorData.size() == 0) init(vd.vectorData);
        return vd;
    }

    /**
     * The strokes of all layers.
     */
    public static List<PathSketchObject> extractStrokes(byte[] bytes) {
        List<PathSketchObject> strokes = new ArrayList<>();
        // Layer names and visibility are dropped; only the strokes come back, in layer order.
        for (Layer layer : readStrokes(bytes).vectorData)
            strokes.addAll(layer.objects);
        return strokes;
    }

    /**
     * Stream format: version, layer count, then for each layer its name (writeUTF), visible flag
     * and stroke count, then for each stroke a type byte, colour and size. Markers follow with
     * width, angle, a point count and x,y pairs; pen strokes follow with a point count and
     * x,y,pressure triples.
     */
    private static void writeLayers(List<Layer> layers, DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(layers.size());
        for (Layer layer : layers) {
            out.writeUTF(layer.name);
            out.writeBoolean(layer.visible);
            out.writeInt(layer.objects.size());
            for (PathSketchObject pso : layer.objects) {
                // Any stroke that is not a MarkerStroke is written as a pen stroke and cast to
                // PenStroke.
                boolean marker = pso instanceof MarkerStroke;
                out.writeByte(marker ? TYPE_MARKER : TYPE_PEN);
                out.writeInt(pso.color);
                out.writeFloat(pso.size);
                if (marker) {
                    MarkerStroke ms = (MarkerStroke) pso;
                    out.writeFloat(ms.width);
                    out.writeFloat(ms.angle);
                    out.writeInt(ms.points.size());
                    for (Coordinate c : ms.points) {
                        out.writeFloat(c.x);
                        out.writeFloat(c.y);
                    }
                } else {
                    PenStroke ps = (PenStroke) pso;
                    out.writeInt(ps.points.size());
                    for (PenPoint p : ps.points) {
                        out.writeFloat(p.x);
                        out.writeFloat(p.y);
                        out.writeFloat(p.p);
                    }
                }
            }
        }
    }

    /**
     * Each layer is added to layers as soon as it starts, so a fault keeps what came before.
     */
    private static void readLayers(DataInputStream in, List<Layer> layers) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION)
            throw new IOException("unknown strokes format " + version);
        int layerCount = in.readInt();
        for (int l = 0; l < layerCount; l++) {
            Layer layer = new Layer();
            layer.name = in.readUTF();
            layer.visible = in.readBoolean();
            // The layer is added before its strokes are read, and each stroke only once it is
            // complete, so a fault keeps every whole stroke read so far.
            layers.add(layer);
            int strokeCount = in.readInt();
            for (int s = 0; s < strokeCount; s++) {
                // readByte is signed, so only bytes 1 and 2 match; anything else ends the read
                // with an IOException.
                int type = in.readByte();
                int color = in.readInt();
                float size = in.readFloat();
                if (type == TYPE_MARKER) {
                    // Built through a PenStroke with no points to set colour and size; width and
                    // angle are then overwritten with the stored values.
                    MarkerStroke ms = new MarkerStroke(new PenStroke(size, color));
                    ms.width = in.readFloat();
                    ms.angle = in.readFloat();
                    int n = in.readInt();
                    for (int i = 0; i < n; i++)
                        ms.points.add(new Coordinate(in.readFloat(), in.readFloat()));
                    layer.objects.add(ms);
                } else if (type == TYPE_PEN) {
                    PenStroke ps = new PenStroke(size, color);
                    int n = in.readInt();
                    for (int i = 0; i < n; i++)
                        ps.points.add(new PenPoint(in.readFloat(), in.readFloat(), in.readFloat()));
                    layer.objects.add(ps);
                } else
                    throw new IOException("unknown stroke type " + type);
            }
        }
    }

    /**
     * Writes one zip at zipPath with the existing files of each named drawing in rootDir and the
     * JSON as entry jsonName.json. version is the backup layout, kept as the zip comment. Problems
     * go into errors.
     */
    public static void exportSketches(List<String> filenames, String rootDir, String zipPath, int version,
                                      StringBuilder errors, String json, String jsonName) {
        // A failure on one drawing file only skips that file; a failure opening the zip or writing
        // the JSON goes to the outer catch.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)))) {
            zip.setComment("version " + version);
            for (String filename : filenames) {
                for (int kind : FILE_KINDS) {
                    // Entries are named by file name only, so a drawing in a subfolder of rootDir
                    // is stored without its folder.
                    File f = new File(getFilenameWithSuffix(new File(rootDir, filename).getAbsolutePath(), kind));
                    if (!f.exists()) continue;
                    try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                        zip.putNextEntry(new ZipEntry(f.getName()));
                        copy(in, zip);
                        zip.closeEntry();
                    } catch (IOException e) {
                        errors.append("Error: ").append(f.getName()).append(" ").append(e.toString()).append("\n");
                    }
                }
            }
            // The JSON entry is added last, even when no drawing files were found.
            zip.putNextEntry(new ZipEntry(jsonName + ".json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            errors.append("Error: ").append(e.toString()).append("\n");
        }
    }

    /**
     * Unpacks a zip written by exportSketches into rootDir (existing files are replaced only
     * with overwrite) and returns the content of its jsonName.json, or null when there is none.
     * Problems go into errors.
     */
    public static String importBackup(Uri zipUri, boolean overwrite, String rootDir, Activity activity,
                                      int version, StringBuilder errors, String jsonName) {
        String json = null;
        try (InputStream is = activity.getContentResolver().openInputStream(zipUri)) {
            if (is == null) throw new IOException("cannot open " + zipUri);
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only the file name is used, so an entry cannot land outside rootDir.
                String name = new File(entry.getName()).getName();
                // The JSON entry is read into memory and never written to rootDir.
                if (name.equals(jsonName + ".json")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(zip, bytes);
                    json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    continue;
                }
                File f = new File(rootDir, name);
                // Without overwrite the existing file keeps its content; getNextEntry then skips
                // this entry's unread data.
                if (f.exists() && !overwrite) continue;
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
                    copy(zip, out);
                } catch (IOException e) {
                    errors.append("Error: ").append(name).append(" ").append(e.toString()).append("\n");
                }
            }
        } catch (Exception e) {
            errors.append("Error: ").append(e.toString()).append("\n");
        }
        // A missing JSON is reported even when every other file was unpacked.
        if (json == null)
            errors.append("Error: no ").append(jsonName).append(".json in the backup\n");
        return json;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until the end of the stream. On a ZipInputStream, read stops at the end of the
        // current entry, so each call copies exactly one entry.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
