/* Stand-in for the i2p fork of futuresimple's floatingactionbutton library (not served by the
 * registry here): a vertical group with its own "+" button at the bottom; tapping it toggles the
 * menu, and the other children (the action buttons) are shown only while it is expanded. */
package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionsMenu extends LinearLayout {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private final FloatingActionButton addButton;
    private boolean expanded = false;
    private OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);
        addButton = new FloatingActionButton(context);
        addButton.setId(View.generateViewId());
        addButton.setImageResource(android.R.drawable.ic_input_add);
        if (attrs != null) {
            addButton.setColorNormal(FloatingActionButton.readColor(context, attrs,
                    "fab_addButtonColorNormal", addButton.getColorNormal()));
            addButton.setColorPressed(FloatingActionButton.readColor(context, attrs,
                    "fab_addButtonColorPressed", addButton.getColorPressed()));
        }
        addButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                toggle();
            }
        });
        super.addView(addButton, -1, generateDefaultLayoutParams());
    }

    /** Children from XML are added after the "+" button; it is moved back to the bottom. */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(addButton);
        applyState();
    }

    @Override public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child != addButton) {
            hideIfCollapsed(child);
        }
    }

    public void addButton(FloatingActionButton button) {
        addView(button, indexOfChild(addButton));
    }

    public void removeButton(FloatingActionButton button) {
        removeView(button);
    }

    /** The menu's own "+" button, which toggles it. */
    public FloatingActionButton getAddButton() {
        return addButton;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        applyState();
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    public void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        applyState();
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    /** There are no animations here, so this is collapse(). */
    public void collapseImmediately() {
        collapse();
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != addButton) {
                hideIfCollapsed(child);
            }
        }
    }

    private void hideIfCollapsed(View child) {
        if (child instanceof FloatingActionButton) {
            ((FloatingActionButton) child).setHiddenByMenu(!expanded);
        } else {
            child.setVisibility(expanded ? VISIBLE : GONE);
        }
    }
}
