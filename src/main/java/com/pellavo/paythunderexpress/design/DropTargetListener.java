package com.pellavo.paythunderexpress.design;

import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Drag listener of a slot (a ViewGroup) that cards dragged with DragTouchListener can be dropped
 * on. The slot shows the "enter" drawable while a card is over it and the normal one otherwise;
 * a dropped card is taken out of its old parent, added to this slot and shown again. A card
 * dropped anywhere else is shown again where it was.
 */
public class DropTargetListener implements View.OnDragListener {

    private final Drawable enterShape;
    private final Drawable normalShape;

    /**
     * @param enterShape  background while a dragged card is over the slot
     * @param normalShape background the rest of the time
     */
    public DropTargetListener(Drawable enterShape, Drawable normalShape) {
        // The same two drawables are handed to every slot; each slot gets its own copy so that
        // one slot's bounds and state do not change another's.
        this.enterShape = copyOf(enterShape);
        this.normalShape = copyOf(normalShape);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // true: this slot wants the rest of the drag's events.
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                setBackground(v, enterShape);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                setBackground(v, normalShape);
                return true;
            case DragEvent.ACTION_DROP:
                setBackground(v, normalShape);
                return moveInto(v, event.getLocalState());
            case DragEvent.ACTION_DRAG_ENDED:
                setBackground(v, normalShape);
                Object state = event.getLocalState();
                if (state instanceof View && ((View) state).getVisibility() == View.INVISIBLE) {
                    // Not dropped on a slot: the card hidden by DragTouchListener comes back.
                    ((View) state).setVisibility(View.VISIBLE);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the dragged card into the slot. Returns false, and moves nothing, when the drag
     * carries no view, the slot can hold no children, or the slot is the card or lies inside it.
     */
    private static boolean moveInto(View target, Object localState) {
        if (!(localState instanceof View) || !(target instanceof ViewGroup)) {
            return false;
        }
        View card = (View) localState;
        if (target == card) {
            return false;
        }
        ViewParent p = target.getParent();
        while (p != null) {
            if (p == card) {
                return false;
            }
            p = p.getParent();
        }
        ViewParent owner = card.getParent();
        if (owner instanceof ViewGroup) {
            ((ViewGroup) owner).removeView(card);
        }
        ((ViewGroup) target).addView(card);
        card.setVisibility(View.VISIBLE);
        return true;
    }

    private static void setBackground(View v, Drawable d) {
        if (v.getBackground() != d) {
            v.setBackground(d);
        }
    }

    private static Drawable copyOf(Drawable d) {
        if (d == null) {
            return null;
        }
        Drawable.ConstantState state = d.getConstantState();
        return state != null ? state.newDrawable().mutate() : d;
    }
}
