/*
 * Exercises VectorData's storage: saving and loading a drawing and its layout, deep copies, stroke
 * byte encoding, zip export and import, and deletion. A shared helper builds one fixed drawing
 * with two layers and a layout full of chosen values. Drawings are compared through their
 * writeStrokes bytes. Each drawing's files sit in a temporary folder under the drawing name plus
 * suffixes from getFilenameWithSuffix.
 */
package com.dortatix.sketchinglibrary.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VectorDataFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A pen stroke and a turned marker on the first layer, a dot on a hidden second layer. */
    static VectorData drawing(String path) {
        VectorData vd = new VectorData();
        vd.drawingName = path;
        PenStroke pen = new PenStroke(4f, 0xFF102030);
        pen.addPoint(new PenPoint(-20, -5, 0.5f));
        pen.addPoint(new PenPoint(0, 0, 1f));
        pen.addPoint(new PenPoint(20, 10, 0.75f));
        vd.firstLayer().addStroke(pen);
        // The marker is built from the pen stroke and then given its own width, angle and
        // half-transparent colour.
        MarkerStroke marker = new MarkerStroke(pen);
        marker.width = 6;
        marker.angle = 0.3f;
        marker.color = 0x80FFFF00;
        vd.firstLayer().objects.add(marker);
        // A second, hidden layer with one dot lets the tests check that layer names and visibility
        // survive a round trip.
        Layer hidden = new Layer();
        hidden.name = "Layer 2";
        hidden.visible = false;
        PenStroke dot = new PenStroke(2f, 0xFFFF0000);
        dot.addPoint(new PenPoint(5, 5, 1f));
        hidden.addStroke(dot);
        vd.vectorData.add(hidden);
        // The layout fields are set to values that the reload test reads back one by one.
        vd.layout.x = 12.5f;
        vd.layout.zoom = 2f;
        vd.layout.selectedLayer = 1;
        vd.layout.backgroundColor = 0xFFFFFFFF;
        vd.layout.thumbRect = new RectF(-30, -30, 30, 30);
        return vd;
    }

    private File[] filesOf(File dir, String name) {
        // Matches every file named after the drawing plus a dot, so "sketch_1" catches
        // sketch_1.strokes but not the files of a drawing called sketch_10.
        return dir.listFiles((d, n) -> n.startsWith(name + "."));
    }

    @Test
    public void savedDrawingLoadsBackTheSameAndCopiesAreDeep() {
        String path = new File(tmp.getRoot(), "sketch_a").getAbsolutePath();
        VectorData vd = drawing(path);
        vd.save();
        // Saving also writes the layout JSON alongside the strokes.
        assertTrue(ScreenLayout.layoutJSONexists(path));

        VectorData loaded = new VectorData(path, true);
        assertEquals(path, loaded.drawingName);
        // The reloaded drawing encodes to the same bytes as the one saved.
        assertArrayEquals(VectorData.writeStrokes(vd), VectorData.writeStrokes(loaded));
        assertEquals(2, loaded.vectorData.size());
        assertFalse(loaded.vectorData.get(1).visible);
        assertEquals("Layer 2", loaded.vectorData.get(1).name);
        MarkerStroke marker = (MarkerStroke) loaded.firstLayer().objects.get(1);
        assertEquals(6f, marker.width, 0f);
        assertEquals(0.3f, marker.angle, 0f);
        // The pressure 0.75 of the pen's third point survives the round trip.
        assertEquals(0.75f, ((PenStroke) loaded.firstLayer().objects.get(0)).points.get(2).p, 0f);
        assertEquals(12.5f, loaded.layout.x, 0f);
        assertEquals(2f, loaded.layout.zoom, 0f);
        assertEquals(1, loaded.layout.selectedLayer);
        assertEquals(0xFFFFFFFF, loaded.layout.backgroundColor);
        assertEquals(new RectF(-30, -30, 30, 30), loaded.layout.thumbRect);

        // the print copy gets its colours changed; the drawing on screen must not
        VectorData copy = new VectorData(loaded);
        // Inverts the copy's colours and then changes a point, thumbRect and the hidden layer's
        // contents, all on the copy only.
        copy.invert();
        ((PenStroke) copy.firstLayer().objects.get(0)).points.get(0).x = 99;
        copy.layout.thumbRect.left = 0;
        copy.vectorData.get(1).objects.clear();
        // The loaded drawing's bytes and thumbRect are unchanged, so the copy shares no layer,
        // point or rectangle with it.
        assertArrayEquals(VectorData.writeStrokes(vd), VectorData.writeStrokes(loaded));
        assertEquals(-30f, loaded.layout.thumbRect.left, 0f);
    }

    @Test
    public void missingOrBrokenDrawingLoadsWithNoLayers() throws Exception {
        File missing = new File(tmp.getRoot(), "never_saved");
        // A drawing that was never saved loads with no layers rather than throwing.
        assertEquals(0, new VectorData(missing.getAbsolutePath(), true).vectorData.size());

        String path = new File(tmp.getRoot(), "broken").getAbsolutePath();
        drawing(path).save();
        byte[] strokes = VectorData.writeStrokes(drawing(path));
        // Writing only the first half of the stroke bytes over suffix 1 leaves a truncated file,
        // which also loads with no layers.
        try (FileOutputStream out = new FileOutputStream(VectorData.getFilenameWithSuffix(path, 1))) {
            out.write(strokes, 0, strokes.length / 2);
        }
        assertEquals(0, new VectorData(path, true).vectorData.size());
    }

    @Test
    public void strokeBytesRoundTripAndEmptyBytesMeanNoStrokes() {
        // A null name is enough here, because encoding bytes touches no file.
        VectorData vd = drawing(null);
        byte[] bytes = VectorData.writeStrokes(vd);
        VectorData back = VectorData.readStrokes(bytes);
        assertArrayEquals(bytes, VectorData.writeStrokes(back));

        List<PathSketchObject> strokes = VectorData.extractStrokes(bytes);
        // extractStrokes returns the strokes of every layer in layer order, the hidden one
        // included: pen, marker, then the red dot.
        assertEquals(3, strokes.size());
        assertTrue(strokes.get(0) instanceof PenStroke);
        assertTrue(strokes.get(1) instanceof MarkerStroke);
        assertEquals(0xFFFF0000, strokes.get(2).color);

        // Empty bytes still read as a drawing with a first layer, one that holds no strokes.
        assertEquals(0, VectorData.readStrokes(new byte[0]).firstLayer().numberStrokes());
        assertTrue(VectorData.extractStrokes(new byte[0]).isEmpty());
    }

    @Test
    public void exportedZipImportsIntoEmptyFolderWithJson() throws Exception {
        File root = tmp.newFolder("root");
        drawing(new File(root, "sketch_1").getAbsolutePath()).save();
        VectorData second = drawing(new File(root, "sketch_2").getAbsolutePath());
        // The second drawing drops its hidden layer, so the two archived drawings differ.
        second.vectorData.remove(1);
        second.save();
        File zip = new File(tmp.getRoot(), "backup.zip");
        StringBuilder errors = new StringBuilder();
        // The JSON given to export must come back unchanged from import.
        String json = "[{\"filename\":\"sketch_1\"},{\"filename\":\"sketch_2\"},{\"filename\":\"text_3\"}]";

        // text_3 is a text task: it has no drawing files
        VectorData.exportSketches(Arrays.asList("sketch_1", "sketch_2", "text_3"), root.getAbsolutePath(),
                zip.getAbsolutePath(), 1, errors, json, "sketches");
        // The error text stays empty, so text_3, which has no files, is skipped without an error.
        assertEquals("", errors.toString());

        File target = tmp.newFolder("target");
        // importBackup takes an Activity; a plain created one is enough here.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String imported = VectorData.importBackup(Uri.fromFile(zip), true, target.getAbsolutePath(),
                activity, 1, errors, "sketches");
        assertEquals("", errors.toString());
        assertEquals(json, imported);
        for (String name : new String[]{"sketch_1", "sketch_2"}) {
            VectorData original = new VectorData(new File(root, name).getAbsolutePath(), true);
            VectorData copy = new VectorData(new File(target, name).getAbsolutePath(), true);
            // Each imported drawing has layers and encodes to the same bytes as its source.
            assertTrue(copy.vectorData.size() > 0);
            assertArrayEquals(VectorData.writeStrokes(original), VectorData.writeStrokes(copy));
        }
        // Nothing at all is created for text_3.
        assertEquals(0, filesOf(target, "text_3").length);

        // a file that is not a zip of ours reports, not throws
        StringBuilder errors2 = new StringBuilder();
        assertEquals(null, VectorData.importBackup(Uri.fromFile(new File(root, "sketch_1.strokes")), true,
                target.getAbsolutePath(), activity, 1, errors2, "sketches"));
        // The bad archive yields null and a non-empty error text.
        assertFalse(errors2.toString().isEmpty());
    }

    @Test
    public void deleteDrawingLeavesNoFileOfThatDrawing() throws Exception {
        File root = tmp.getRoot();
        drawing(new File(root, "sketch_1").getAbsolutePath()).save();
        drawing(new File(root, "sketch_2").getAbsolutePath()).save();
        // An extra suffix-4 file is created by hand, so deletion must remove it as well.
        assertTrue(new File(VectorData.getFilenameWithSuffix(new File(root, "sketch_1").getAbsolutePath(), 4))
                .createNewFile());
        assertTrue(filesOf(root, "sketch_1").length >= 3);

        // The path is joined with the platform separator. Afterwards no sketch_1 file may remain,
        // while sketch_2 still loads.
        VectorData.deleteDrawing(root.getAbsolutePath() + File.separator + "sketch_1");
        assertEquals(0, filesOf(root, "sketch_1").length);
        assertTrue(new VectorData(new File(root, "sketch_2").getAbsolutePath(), true).vectorData.size() > 0);
    }
}
