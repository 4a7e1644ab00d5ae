/*
 * Shows the layers as rows, with the last layer at the top, and passes every user action to a
 * LayerPanelInterface listener as a request instead of changing any layer itself. updateList
 * rebuilds all rows from the given list, then applies the stored icon colour and selected index
 * again, so settings made through applyLightIcons and selectLayer survive a rebuild. layerIndex
 * turns a row's position into a layer index by reversing the child order. setListener has to be
 * called before any button, row or check box is used, because their handlers call the listener
 * directly.
 */
package com.dortatix.sketchinglibrary.ui;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dortatix.sketchinglibrary.R;
import com.dortatix.sketchinglibrary.data.Layer;

import java.util.List;

/**
 * Layer list with add, delete, move up/down and info buttons. Rows show the top layer first; a
 * row's check box shows or hides its layer, a tap selects it, and a long press drags it to
 * another row's place.
 */
public class LayersLayout extends LinearLayout {

    public interface LayerPanelInterface {
        void addLayerRequest();

        void deleteLayerRequest();

        void selectLayerRequest(int layer);

        void switchLayerVisibilityRequest(int index, boolean newState);

        void infoRequest();

        void moveLayerUpRequest();

        void moveLayerDownRequest();

        void moveLayersRequest(int source, int target);
    }

    private LayerPanelInterface listener;
    private final LinearLayout list;
    /**
     * -1 highlights no row, because layerIndex only returns 0 to childCount-1 for rows in the
     * list.
     */
    private int selectedLayer = -1;
    private boolean lightIcons;

    public LayersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.lib_layers_panel, this);
        list = findViewById(R.id.lib_layers_list);
        findViewById(R.id.lib_layer_add).setOnClickListener(v -> listener.addLayerRequest());
        findViewById(R.id.lib_layer_delete).setOnClickListener(v -> listener.deleteLayerRequest());
        findViewById(R.id.lib_layer_up).setOnClickListener(v -> listener.moveLayerUpRequest());
        findViewById(R.id.lib_layer_down).setOnClickListener(v -> listener.moveLayerDownRequest());
        findViewById(R.id.lib_layer_info).setOnClickListener(v -> listener.infoRequest());
    }

    public void setListener(LayerPanelInterface listener) {
        this.listener = listener;
    }

    // rows run from the last layer to the first
    private int layerIndex(View row) {
        // Worked from the current child order, so it stays right after a drag reorders rows. For
        // example, with 3 rows, child 0 is layer 2 and child 2 is layer 0.
        return list.getChildCount() - 1 - list.indexOfChild(row);
    }

    public void updateList(List<Layer> layers) {
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Layer layer : layers) {
            View row = inflater.inflate(R.layout.lib_layer_item, list, false);
            // Inserting each new row at position 0 puts later layers above earlier ones.
            list.addView(row, 0);
            CheckBox visible = row.findViewById(R.id.lib_layer_visible);
            visible.setChecked(layer.visible);
            // The index is looked up when the event fires, not captured here, so it follows the
            // row after drags. setChecked runs before this listener is attached, so setting the
            // starting state sends no request.
            visible.setOnCheckedChangeListener((button, checked) -> listener.switchLayerVisibilityRequest(layerIndex(row), checked));
            TextView name = row.findViewById(R.id.lib_layer_name);
            name.setText(layer.name);
            name.setOnClickListener(v -> listener.selectLayerRequest(layerIndex(row)));
            name.setOnLongClickListener(v -> {
                // The row itself is the drag's local state; onRowDrag reads it to find the source
                // row.
                row.startDrag(ClipData.newPlainText("layer", layer.name), new View.DragShadowBuilder(row), row, 0);
                return true;
            });
            row.setOnDragListener(this::onRowDrag);
        }
        // The new rows need the remembered colour and highlight again.
        applyLightIcons(lightIcons);
        selectLayer(selectedLayer);
    }

    private boolean onRowDrag(View target, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            // Returning false for drags that did not start from a row of this list means this row
            // gets no further events for that drag.
            return event.getLocalState() instanceof View && ((View) event.getLocalState()).getParent() == list;
        }
        // A row dropped on itself changes nothing.
        if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() != target) {
            View source = (View) event.getLocalState();
            // Both indexes are read before the move. For example, with 3 rows, dropping child 2
            // (layer 0) on child 0 (layer 2) gives from 0, to 2. The source is then moved to
            // position 0, where layerIndex also gives 2.
            int from = layerIndex(source);
            int to = layerIndex(target);
            // the rows follow the layers: source takes the target's place
            int position = list.indexOfChild(target);
            list.removeView(source);
            list.addView(source, position);
            // The listener gets the layer indexes from before the move, after the rows have
            // already been reordered.
            listener.moveLayersRequest(from, to);
        }
        return true;
    }

    public void selectLayer(int index) {
        selectedLayer = index;
        // Stores the index so updateList can restore the highlight.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.setBackgroundColor(layerIndex(row) == index
                    ? ContextCompat.getColor(getContext(), R.color.lib_layer_selected) : Color.TRANSPARENT);
        }
    }

    public void applyLightIcons(boolean light) {
        lightIcons = light;
        int color = ContextCompat.getColor(getContext(), light ? R.color.lib_tool_text_light : R.color.lib_tool_text_dark);
        ViewGroup buttons = findViewById(R.id.lib_layer_buttons);
        // Every child of the button group is cast to TextView.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ((TextView) buttons.getChildAt(i)).setTextColor(color);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            ((TextView) list.getChildAt(i).findViewById(R.id.lib_layer_name)).setTextColor(color);
        }
    }
}
