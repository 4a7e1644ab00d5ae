/*
 * Saves a drawing through VectorData, has RenderUtils write its thumbnail, and then decodes the
 * PNG stored under suffix 4 to check single pixels. The first half renders with saveThumb2 from
 * the path alone. The second half calls saveThumb with the layout, the layer list and a Point(400,
 * 700): first after moving thumbRect far from the origin, then again with the first layer hidden.
 * Native graphics mode is needed so drawing produces real pixel values.
 */
package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderUtilsThumbTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts pixels that are more than half opaque (alpha above 128) and whose red channel is
     * below 64; on a white background these are the pixels a black stroke leaves.
     */
    private static int darkPixels(Bitmap bm) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (Color.alpha(bm.getPixel(x, y)) > 128 && Color.red(bm.getPixel(x, y)) < 64) n++;
        return n;
    }

    /** What the task cards show; decodeFile itself needs java.io opened on this JVM. */
    private static Bitmap decode(String path) throws Exception {
        // Suffix 4 is the file the thumbnail methods write; the bytes are read whole and then
        // decoded from memory.
        byte[] png = Files.readAllBytes(new File(VectorData.getFilenameWithSuffix(path, 4)).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void thumbnailOfSavedDrawingShowsItsVisibleStrokes() throws Exception {
        String path = new File(tmp.getRoot(), "sketch_t").getAbsolutePath();
        VectorData vd = new VectorData();
        // The drawing is named by an absolute path in the temporary folder, so save and saveThumb2
        // write there.
        vd.drawingName = path;
        vd.layout.backgroundColor = Color.WHITE;
        // a thick black bar through the middle of the screen
        PenStroke bar = new PenStroke(10f, Color.BLACK);
        // The bar runs from x -60 to 60 along y 0, so the centre pixel checked below must lie on
        // it.
        bar.addPoint(new PenPoint(-60, 0, 1f));
        bar.addPoint(new PenPoint(60, 0, 1f));
        vd.firstLayer().addStroke(bar);
        // The drawing is saved first, because saveThumb2 receives only the path.
        vd.save();

        RenderUtils.saveThumb2(path);
        Bitmap thumb = decode(path);
        assertNotNull(thumb);
        // A corner pixel keeps the white background colour.
        assertEquals(Color.WHITE, thumb.getPixel(1, 1));
        int h = thumb.getHeight();
        assertEquals(Color.BLACK, thumb.getPixel(thumb.getWidth() / 2, h / 2));
        int dark = darkPixels(thumb);
        // Some pixels are dark, but fewer than half of the image, so the bar is drawn without
        // filling the thumbnail.
        assertTrue(dark > 0 && dark < thumb.getWidth() * h / 2);

        // the editor's form: a thumbnail frame set far from the screen centre is what is shown,
        // and hidden layers stay out of it
        vd.layout.thumbRect = new RectF(1000, 1000, 1100, 1100);
        // The dot at (1050, 1050) sits at the centre of the new thumbRect (1000 to 1100 on both
        // axes), so the thumbnail's centre pixel is expected to be black.
        PenStroke inFrame = new PenStroke(20f, Color.BLACK);
        inFrame.addPoint(new PenPoint(1050, 1050, 1f));
        vd.firstLayer().addStroke(inFrame);
        RenderUtils.saveThumb(path, vd.layout, vd.vectorData, new Point(400, 700));
        thumb = decode(path);
        assertEquals(Color.BLACK, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
        // Hiding the first layer removes both strokes, since both were added to it.
        vd.firstLayer().visible = false;
        RenderUtils.saveThumb(path, vd.layout, vd.vectorData, new Point(400, 700));
        thumb = decode(path);
        // With no visible stroke left, not a single dark pixel may remain.
        assertEquals(0, darkPixels(thumb));
    }
}
