package com.pellavo.paythunderexpress.design;

import android.content.ClipData;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that starts dragging the touched view (an information card of the taxi screen)
 * as soon as it is pressed. The view itself travels as the drag's local state, so the
 * DropTargetListener of the slot it is dropped on can move it there; while the drag lasts the
 * view is hidden and only its shadow follows the finger.
 */
public class DragTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        boolean started;
        if (Build.VERSION.SDK_INT >= 24) {
            started = view.startDragAndDrop(data, shadowBuilder, view, 0);
        } else {
            started = view.startDrag(data, shadowBuilder, view, 0);
        }
        if (!started) {
            // No drag (the view is not attached, for example): the card stays where it is.
            return false;
        }
        view.setVisibility(View.INVISIBLE);
        return true;
    }
}
