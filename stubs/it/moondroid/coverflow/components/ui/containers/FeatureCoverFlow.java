/* Stand-in for moondroid's FeatureCoverFlow (it.moondroid.coverflow, not served by the registry
 * here): an AdapterView that lays out one view per adapter item in a row, the item at the scroll
 * position centred. A horizontal swipe moves one item (the row is an endless loop, as in the
 * library), a tap on an item calls the OnItemClickListener, and every move reports onScrolling()
 * then onScrolledToPosition(position) to the OnScrollPositionListener. No 3D cover effect. */
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FeatureCoverFlow extends AdapterView<ListAdapter> {

    public interface OnScrollPositionListener {
        void onScrolledToPosition(int position);

        void onScrolling();
    }

    private ListAdapter adapter;
    private OnScrollPositionListener scrollPositionListener;
    private int scrollPosition = 0;
    private boolean dataChanged = true;
    private final List<View> itemViews = new ArrayList<View>();

    private float downX;
    private float downY;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() {
            int count = adapter == null ? 0 : adapter.getCount();
            if (scrollPosition >= count) {
                scrollPosition = count == 0 ? 0 : count - 1;
            }
            dataChanged = true;
            requestLayout();
        }

        @Override public void onInvalidated() {
            onChanged();
        }
    };

    public FeatureCoverFlow(Context context) {
        this(context, null);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    @Override public ListAdapter getAdapter() {
        return adapter;
    }

    @Override public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollPosition = 0;
        dataChanged = true;
        rebuildChildren();
        requestLayout();
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        this.scrollPositionListener = listener;
    }

    public OnScrollPositionListener getOnScrollPositionListener() {
        return scrollPositionListener;
    }

    /** The adapter position of the item in the centre. */
    public int getScrollPosition() {
        return scrollPosition;
    }

    /** Centres the given item; positions outside the adapter wrap round, as the loop does. */
    public void scrollToPosition(int position) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        int target = ((position % count) + count) % count;
        if (scrollPositionListener != null) {
            scrollPositionListener.onScrolling();
        }
        scrollPosition = target;
        requestLayout();
        if (scrollPositionListener != null) {
            scrollPositionListener.onScrolledToPosition(target);
        }
    }

    public void scrollToNext() {
        scrollToPosition(scrollPosition + 1);
    }

    public void scrollToPrevious() {
        scrollToPosition(scrollPosition - 1);
    }

    @Override public View getSelectedView() {
        return scrollPosition < itemViews.size() ? itemViews.get(scrollPosition) : null;
    }

    @Override public void setSelection(int position) {
        scrollToPosition(position);
    }

    @Override public int getSelectedItemPosition() {
        return adapter == null || adapter.getCount() == 0 ? INVALID_POSITION : scrollPosition;
    }

    private void rebuildChildren() {
        List<View> old = new ArrayList<View>(itemViews);
        removeAllViewsInLayout();
        itemViews.clear();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View convert = null;
            if (i < old.size() && adapter.getViewTypeCount() == 1) {
                convert = old.get(i);
            }
            View child = adapter.getView(i, convert, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(child, -1, lp, true);
            itemViews.add(child);
        }
        dataChanged = false;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuildChildren();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, width == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, height == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int tallest = 0;
        for (View child : itemViews) {
            child.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(tallest, heightMeasureSpec));
    }

    /** The centred item sits in the middle; the others follow it left and right in order. */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataChanged) {
            rebuildChildren();
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        if (itemViews.isEmpty()) {
            return;
        }
        int height = bottom - top;
        View centre = itemViews.get(scrollPosition);
        int centreLeft = (right - left - centre.getMeasuredWidth()) / 2;
        place(centre, centreLeft, height);
        int x = centreLeft;
        for (int i = scrollPosition - 1; i >= 0; i--) {
            View v = itemViews.get(i);
            x -= v.getMeasuredWidth();
            place(v, x, height);
        }
        x = centreLeft + centre.getMeasuredWidth();
        for (int i = scrollPosition + 1; i < itemViews.size(); i++) {
            View v = itemViews.get(i);
            place(v, x, height);
            x += v.getMeasuredWidth();
        }
    }

    private static void place(View v, int x, int height) {
        int y = (height - v.getMeasuredHeight()) / 2;
        v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(ev.getX() - downX) > touchSlop;
            default:
                return false;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop) {
                    if (dx < 0) {
                        scrollToNext();
                    } else {
                        scrollToPrevious();
                    }
                } else {
                    int position = positionAt((int) ev.getX(), (int) ev.getY());
                    if (position != INVALID_POSITION) {
                        performItemClick(itemViews.get(position), position, adapter.getItemId(position));
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private int positionAt(int x, int y) {
        for (int i = 0; i < itemViews.size(); i++) {
            View v = itemViews.get(i);
            if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }
}
