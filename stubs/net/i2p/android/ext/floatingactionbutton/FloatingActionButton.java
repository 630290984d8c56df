/* Stand-in for the i2p fork of futuresimple's floatingactionbutton library (not served by the
 * registry here): a round ImageButton with a title, an icon and normal/pressed colours. Inside a
 * FloatingActionsMenu it is shown only while the menu is expanded; setVisibility() records what
 * the app asks for and that is what shows once the menu is open.
 * From XML it reads app:fab_title, app:fab_icon, app:fab_colorNormal, app:fab_colorPressed and
 * app:fab_size when the layout gives them. */
package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private String title;
    private int icon;
    private int colorNormal = 0xFF448AFF;
    private int colorPressed = 0xFF2962FF;
    private int size = SIZE_NORMAL;

    private int requestedVisibility;
    private boolean hiddenByMenu = false;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        requestedVisibility = getVisibility();
        if (attrs != null) {
            title = attrs.getAttributeValue(APP_NS, "fab_title");
            icon = attrs.getAttributeResourceValue(APP_NS, "fab_icon", 0);
            colorNormal = readColor(context, attrs, "fab_colorNormal", colorNormal);
            colorPressed = readColor(context, attrs, "fab_colorPressed", colorPressed);
            size = attrs.getAttributeIntValue(APP_NS, "fab_size", SIZE_NORMAL);
        }
        if (icon != 0) {
            setImageResource(icon);
        }
        updateBackground();
    }

    static int readColor(Context context, AttributeSet attrs, String name, int fallback) {
        int res = attrs.getAttributeResourceValue(APP_NS, name, 0);
        if (res != 0) {
            return context.getResources().getColor(res);
        }
        String value = attrs.getAttributeValue(APP_NS, name);
        if (value != null) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, oval(colorPressed));
        background.addState(new int[] {}, oval(colorNormal));
        setBackgroundDrawable(background);
    }

    private static Drawable oval(int color) {
        ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.getPaint().setColor(color);
        return d;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        setContentDescription(title);
    }

    public void setIcon(int icon) {
        this.icon = icon;
        setImageResource(icon);
    }

    public void setIconDrawable(Drawable drawable) {
        this.icon = 0;
        setImageDrawable(drawable);
    }

    public int getColorNormal() {
        return colorNormal;
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorNormalResId(int colorRes) {
        setColorNormal(getResources().getColor(colorRes));
    }

    public int getColorPressed() {
        return colorPressed;
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    public void setColorPressedResId(int colorRes) {
        setColorPressed(getResources().getColor(colorRes));
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        if (size != SIZE_NORMAL && size != SIZE_MINI) {
            throw new IllegalArgumentException("Use @FAB_SIZE constants only!");
        }
        this.size = size;
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int diameter = (int) ((size == SIZE_MINI ? 40 : 56) * density);
        setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }

    /** What the app last asked for, whether or not a collapsed menu hides the button now. */
    public int getRequestedVisibility() {
        return requestedVisibility;
    }

    @Override public void setVisibility(int visibility) {
        requestedVisibility = visibility;
        super.setVisibility(hiddenByMenu ? GONE : visibility);
    }

    void setHiddenByMenu(boolean hidden) {
        hiddenByMenu = hidden;
        super.setVisibility(hidden ? GONE : requestedVisibility);
    }
}
