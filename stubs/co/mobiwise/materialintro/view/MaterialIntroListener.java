// Stand-in for the outside library co.mobiwise.materialintro (MaterialIntroView), which no package
// registry serves. Written for this project from its callers (ui.Tutorial); not the library's code.
package co.mobiwise.materialintro.view;

/**
 * Called once when an overlay closes: by setListener when it is dismissed or its target is
 * clicked, by setSkipButton when Skip is pressed. Receives the overlay's usage id.
 */
public interface MaterialIntroListener {
    void onIntroDone(String usageId);
}
