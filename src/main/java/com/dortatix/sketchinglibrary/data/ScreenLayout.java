/*
 * Holds a drawing's view state: pan, zoom, selected layer, thumbnail rectangle, background colour,
 * dpi values and grid. It can be stored in three ways. The full binary form covers everything
 * except the two dpi fields. The short binary form covers only pan and zoom. The JSON file is
 * named through VectorData.getFilenameWithSuffix with suffix 2, and save, layoutJSONexists and
 * loadJSON all use that same name. Each binary reader must read fields in the order its writer
 * wrote them.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.Utils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenLayout {
    public float x = 0;
    public float y = 0;
    public float zoom = 1f;
    public int selectedLayer = 0;
    public RectF thumbRect = new RectF();
    public int backgroundColor = 0x00000000;
    public int drawingDpi;
    public int lastDeviceDpi;
    public int grid2;

    public ScreenLayout() {
    }

    /**
     * The thumbnail rectangle is copied into a new RectF, so the two layouts do not share it.
     */
    public ScreenLayout(ScreenLayout src) {
        this();
        x = src.x;
        y = src.y;
        zoom = src.zoom;
        drawingDpi = src.drawingDpi;
        lastDeviceDpi = src.lastDeviceDpi;
        selectedLayer = src.selectedLayer;
        grid2 = src.grid2;
        backgroundColor = src.backgroundColor;
        thumbRect = new RectF(src.thumbRect);
    }

    /**
     * The write order is x, y, zoom, layer, colour, grid2, then the rectangle. An empty rectangle
     * is skipped, which leaves its 16 bytes as the zeros ByteBuffer.allocate starts with, so the
     * array is always 37 bytes.
     */
    public byte[] toBytes() {
        // 9 four-byte values (3 floats, 2 ints, 4 rect floats) plus the layer byte
        ByteBuffer bf = ByteBuffer.allocate(4 * 9 + 1);
        bf.putFloat(x);
        bf.putFloat(y);
        bf.putFloat(zoom);
        // Only the low 8 bits are written, and fromBytes reads them back as a signed byte, so only
        // layers 0 to 127 come back unchanged.
        bf.put((byte) selectedLayer);
        bf.putInt(backgroundColor);
        bf.putInt(grid2);
        if (!thumbRect.isEmpty()) {
            bf.putFloat(thumbRect.left);
            bf.putFloat(thumbRect.top);
            bf.putFloat(thumbRect.right);
            bf.putFloat(thumbRect.bottom);
        }
        return bf.array();
    }

    /**
     * Needs at least the 37 bytes toBytes writes. drawingDpi and lastDeviceDpi are left as they
     * were.
     */
    public void fromBytes(byte[] buff) {
        ByteBuffer bf = ByteBuffer.wrap(buff);
        x = bf.getFloat();
        y = bf.getFloat();
        zoom = bf.getFloat();
        selectedLayer = bf.get();
        backgroundColor = bf.getInt();
        grid2 = bf.getInt();
        float rect_left = bf.getFloat();
        float rect_top = bf.getFloat();
        float rect_right = bf.getFloat();
        float rect_bottom = bf.getFloat();
        // An empty rect was written as zeros and reads back empty.
        thumbRect = new RectF(rect_left, rect_top, rect_right, rect_bottom);
    }

    /**
     * Twelve bytes holding only pan and zoom.
     */
    public static byte[] toBytesShort(ScreenLayout screenLayout) {
        ByteBuffer bf = ByteBuffer.allocate(3 * 4);
        bf.putFloat(screenLayout.x);
        bf.putFloat(screenLayout.y);
        bf.putFloat(screenLayout.zoom);
        return bf.array();
    }

    /**
     * Every field other than x, y and zoom keeps its default value, for example layer 0 and an
     * empty thumbnail.
     */
    public static ScreenLayout fromBytesShort(byte[] buff) {
        ScreenLayout sh = new ScreenLayout();
        ByteBuffer bf = ByteBuffer.wrap(buff);
        sh.x = bf.getFloat();
        sh.y = bf.getFloat();
        sh.zoom = bf.getFloat();
        return sh;
    }

    @Override
    public String toString() {
        // Example: x = 10, y = 20, zoom = 1.5 gives "(10.0; 20.0) 150.0% / …". Zoom is shown
        // multiplied by 100.
        if (isEmpty()) return "empty";
        return "(" + x + "; " + y + ") " + zoom * 100 + "% / " + selectedLayer + " " + grid2 + " " + (thumbRect.isEmpty() ? "-" : "+") + " " + Utils.colorToStr(backgroundColor);
    }

                                        /**
                                         * Grid kinds are stored in text as plain decimal numbers,
                                         * for example 3 becomes "3".
                                         */
                                        public static class Grid {
                                            public static final int BKGRID_BLANK = 1;
                                            public static final int BKGRID_GRAPH_5MM = 2;
                                            public static final int BKGRID_GRAPH_10MM = 3;
                                            public static final int BKGRID_DOTS_5MM = 4;
                                            public static final int BKGRID_DOTS_10MM = 5;
                                            public static final int BKGRID_DOTS_ISOM_5MM = 6;
                                            public static final int BKGRID_RULED_10MM = 7;
                                            public static final int BKGRID_RULED_15_5MM = 8;

                                            public static int gridStrToInt(String grid) {
                                                return Utils.strToInt(grid, 0);
                                            }

                                            public static String gridIntToStr(int grid) {
                                                return Integer.toString(grid);
                                            }
                                        }

    /**
     * Errors are logged and not thrown, so the caller cannot tell whether the file was written.
     */
    public void save(String filename) {
        try {
            String jsonName = VectorData.getFilenameWithSuffix(filename, 2);
            try (FileWriter writer = new FileWriter(jsonName)) {
                gson.toJson(this, writer);
            }
        } catch (Exception ex) {
            Log.d("MyApp", "Save ScreenLayout error " + ex.toString());
        }
    }

    public static boolean layoutJSONexists(String fn) {
        String jsonName = VectorData.getFilenameWithSuffix(fn, 2);
        return (new File(jsonName)).exists();
    }

    /**
     * Reads through Utils.gson, not the private gson used by save, and passes IOException on to
     * the caller.
     */
    public static ScreenLayout loadJSON(String filename) throws IOException {
        String jsonName = VectorData.getFilenameWithSuffix(filename, 2);
        try (BufferedReader br = new BufferedReader(new FileReader(jsonName))) {
            return Utils.gson.fromJson(br, ScreenLayout.class);
        }
    }

    /**
     * The exclusion strategy skips grid2. The registered serializer for ScreenLayout hands the
     * object to a plain new Gson to build the tree.
     */
    private static Gson gson = new GsonBuilder()
            .setExclusionStrategies(new TestExclStrat())
            .registerTypeAdapter(ScreenLayout.class, (JsonSerializer<ScreenLayout>) (src, typeOfSrc, context) ->
                    (new Gson()).toJsonTree(src))
            .create();

    /**
     * A new layout has zoom 1, so it is not empty. Only a layout whose x, y and zoom are all zero
     * counts as empty.
     */
    public boolean isEmpty() {
        return x == 0 && y == 0 && zoom == 0;
    }

    /**
     * Resets pan, zoom, dpi and thumbnail. Layer, background colour and grid2 keep their values.
     */
    public void clear() {
        x = y = 0;
        zoom = 1;
        drawingDpi = Utils.dpi;
        thumbRect.setEmpty();
    }

    /**
     * A zero or negative zoom would scale the view to nothing or flip it, so it is reset to 1.
     */
    public void checkIntegrity() {
        if (zoom <= 0.0f) zoom = 1.0f;
    }

    /**
     * Matches only the field named grid2 declared in ScreenLayout, and never skips a whole class.
     */
    public static class TestExclStrat implements ExclusionStrategy {
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == ScreenLayout.class && f.getName().equals("grid2");
        }

        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

}
