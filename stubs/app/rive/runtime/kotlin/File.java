// Stand-in for the Rive runtime (app.rive.runtime.kotlin). Rive is a renderer whose runtime needs
// Android-only native libraries that cannot run here, and the app calls members of its own
// (File.artboard2, File.myDestroy). Written for this project from its callers (intro.AnimationView,
// intro.IntroAnimationActivity); not the library's code. It draws a plain shape per artboard.
package app.rive.runtime.kotlin;

import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in animation file: UTF-8 text, one artboard a line, "<name> <#RRGGBB>" (the colour of
 * the shape drawn for it). An artboard the file does not list is drawn in grey.
 */
public class File {
    private final Map<String, Integer> artboardColors = new HashMap<>();

    public File(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        for (String line : text.split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && parts[1].startsWith("#")) {
                artboardColors.put(parts[0], Color.parseColor(parts[1]));
            }
        }
    }

    public Artboard artboard2(String name) {
        Integer color = artboardColors.get(name);
        return new Artboard(name, color != null ? color : Color.GRAY);
    }

    /**
     * Releases what the file holds. Artboards taken from it before stay drawable.
     */
    public void myDestroy() {
        artboardColors.clear();
    }
}
