// Stand-in for the com.baoyz.swipemenulistview library, written for this project:
// a ListView whose rows reveal a menu of buttons when swiped sideways.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Routes every touch through a small gesture state machine in dispatchTouchEvent. On the down
 * event, either ListView keeps the gesture or this view takes it. A sideways move that passes the
 * touch slop and beats the vertical move cancels ListView's press handling and drags the row. The
 * up event then snaps the row open if it was pulled past half the menu width, or flung at 400 dp
 * per second or more, and closes it otherwise. MenuAdapter wraps the given adapter, puts each row
 * view inside a SwipeRow whose menu is built once from the creator, and reopens the row at
 * openPosition. Only one row is left open by a gesture, and openPosition records which.
 */
public class SwipeMenuListView extends ListView {

    /** Swipe to the left; the menu sits at the right end of the row. */
    public static final int DIRECTION_LEFT = 1;
    /** Swipe to the right; the menu sits at the left end of the row. */
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    // What the current touch gesture is.
    private static final int GESTURE_NONE = 0;      // not ours: everything goes to ListView
    private static final int GESTURE_PENDING = 1;   // ListView has the down; may turn into a swipe
    private static final int GESTURE_SWIPE = 2;     // dragging a row sideways
    private static final int GESTURE_MENU_TAP = 3;  // down on a menu item of the open row
    private static final int GESTURE_OPEN_ROW = 4;  // down on the content of the open row
    private static final int GESTURE_SWALLOW = 5;   // the rest of the gesture is ignored

    private static final float FLING_DP_PER_SECOND = 400f;
    private static final float DEFAULT_ITEM_WIDTH_DP = 80f;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private MenuAdapter wrapper;
    private int openPosition = INVALID_POSITION;

    private int touchSlop;
    private float flingVelocity;
    private int gesture = GESTURE_NONE;
    private float downX, downY;
    private long downTime;
    private int touchPosition = INVALID_POSITION;
    private SwipeRow touchRow;
    private int startOffset;
    private int tapIndex = -1;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        flingVelocity = FLING_DP_PER_SECOND * context.getResources().getDisplayMetrics().density;
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    public void setSwipeDirection(int direction) {
        if (direction != DIRECTION_LEFT && direction != DIRECTION_RIGHT) {
            return;
        }
        if (this.direction != direction) {
            this.direction = direction;
            closeMenus();
            // Rows put their menu on the other side.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).requestLayout();
            }
            requestLayout();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Wraps the adapter so each row carries its menu; getAdapter() returns the wrapper. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (wrapper != null) {
            wrapper.detach();
        }
        openPosition = INVALID_POSITION;
        gesture = GESTURE_NONE;
        touchRow = null;
        wrapper = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(wrapper);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Closes every open menu at once. */
    private void closeMenus() {
        openPosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRow) {
                ((SwipeRow) child).setOffset(0);
            }
        }
    }

    private SwipeRow rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    private void onMenuItemClicked(SwipeRow row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            closeMenus();
        }
    }

    private void cancelForList(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void startSwipe(MotionEvent ev) {
        if (gesture == GESTURE_PENDING) {
            // ListView saw the down: stop its tap / press handling.
            cancelForList(ev);
        }
        gesture = GESTURE_SWIPE;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Pixels the finger moved in the opening direction. */
    private float openingDistance(MotionEvent ev) {
        float dx = ev.getX() - downX;
        return direction == DIRECTION_LEFT ? -dx : dx;
    }

    /**
     * Rows snap straight to their final offset in this stub, unlike the library, which animates
     * opening and closing with a scroller.
     */
    private void finishSwipe(MotionEvent ev, boolean allowFling) {
        SwipeRow row = touchRow;
        if (row == null) {
            return;
        }
        int menuWidth = row.menuWidth();
        boolean open = row.offset > menuWidth / 2f;
        long dt = ev.getEventTime() - downTime;
        if (allowFling && dt > 0) {
            float velocity = openingDistance(ev) * 1000f / dt;
            if (Math.abs(velocity) >= flingVelocity) {
                open = velocity > 0;
            }
        }
        if (open) {
            closeMenus();
            row.setOffset(menuWidth);
            openPosition = touchPosition;
        } else {
            row.setOffset(0);
            if (openPosition == touchPosition) {
                openPosition = INVALID_POSITION;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (wrapper == null || !isEnabled()) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(ev);
            case MotionEvent.ACTION_MOVE:
                return onMove(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onUpOrCancel(ev);
            default:
                // Extra pointers: ListView's own business unless we own the gesture.
                if (gesture == GESTURE_NONE || gesture == GESTURE_PENDING) {
                    return super.dispatchTouchEvent(ev);
                }
                return true;
        }
    }

    private boolean onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTime = ev.getEventTime();
        tapIndex = -1;
        touchPosition = pointToPosition((int) downX, (int) downY);
        touchRow = rowAt(touchPosition);

        if (openPosition != INVALID_POSITION && touchPosition != openPosition) {
            // A touch elsewhere only closes the open menu.
            closeMenus();
            gesture = GESTURE_SWALLOW;
            return true;
        }
        if (touchRow == null || touchRow.menuWidth() == 0) {
            gesture = GESTURE_NONE;
            return super.dispatchTouchEvent(ev);
        }
        startOffset = touchRow.offset;
        if (startOffset > 0) {
            tapIndex = touchRow.menuItemAt(downX, downY);
            gesture = tapIndex >= 0 ? GESTURE_MENU_TAP : GESTURE_OPEN_ROW;
            return true;
        }
        gesture = GESTURE_PENDING;
        return super.dispatchTouchEvent(ev);
    }

    private boolean onMove(MotionEvent ev) {
        switch (gesture) {
            case GESTURE_NONE:
                return super.dispatchTouchEvent(ev);
            case GESTURE_SWALLOW:
                return true;
            case GESTURE_SWIPE:
                touchRow.setOffset(startOffset + Math.round(openingDistance(ev)));
                return true;
            default:
                break;
        }
        // Pending, menu tap or open row: decide what the gesture is.
        float adx = Math.abs(ev.getX() - downX);
        float ady = Math.abs(ev.getY() - downY);
        if (adx > touchSlop && adx > ady) {
            startSwipe(ev);
            touchRow.setOffset(startOffset + Math.round(openingDistance(ev)));
            return true;
        }
        if (ady > touchSlop) {
            if (gesture == GESTURE_PENDING) {
                // A vertical scroll: leave it all to ListView.
                gesture = GESTURE_NONE;
                return super.dispatchTouchEvent(ev);
            }
            closeMenus();
            gesture = GESTURE_SWALLOW;
            return true;
        }
        return gesture == GESTURE_PENDING ? super.dispatchTouchEvent(ev) : true;
    }

    private boolean onUpOrCancel(MotionEvent ev) {
        boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
        int g = gesture;
        SwipeRow row = touchRow;
        int index = tapIndex;
        gesture = GESTURE_NONE;
        tapIndex = -1;
        switch (g) {
            case GESTURE_NONE:
            case GESTURE_PENDING:
                // A plain tap reaches ListView, which performs the item click.
                touchRow = null;
                return super.dispatchTouchEvent(ev);
            case GESTURE_SWIPE:
                finishSwipe(ev, up);
                break;
            case GESTURE_MENU_TAP:
                if (up && row != null) {
                    onMenuItemClicked(row, index);
                }
                break;
            case GESTURE_OPEN_ROW:
                if (up) {
                    closeMenus();
                }
                break;
            default:
                break;
        }
        touchRow = null;
        return true;
    }

    /** A row: the adapter's view, with the menu just past its end, shown by scrolling. */
    private class SwipeRow extends ViewGroup {
        View content;
        SwipeMenu menu;
        LinearLayout menuView;
        int position = INVALID_POSITION;
        int offset;  // how far the menu is revealed, 0..menuWidth()

        SwipeRow(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            ViewParent old = view.getParent();
            if (old instanceof ViewGroup) {
                ((ViewGroup) old).removeView(view);
            }
            content = view;
            addView(view, 0);
        }

        void setMenu(SwipeMenu swipeMenu) {
            if (menuView != null) {
                removeView(menuView);
            }
            menu = swipeMenu;
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = swipeMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                menuView.addView(itemView(items.get(i), i),
                        new LinearLayout.LayoutParams(itemWidth(items.get(i)), LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
        }

        /**
         * Each menu item here shows only its title, colour, text size and background, while the
         * library's menu items can also show an icon.
         */
        private TextView itemView(SwipeMenuItem item, final int index) {
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            if (item.getTitle() != null) {
                view.setText(item.getTitle());
            }
            view.setTextColor(item.getTitleColor());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            Drawable bg = item.getBackground();
            if (bg != null) {
                // Each row gets its own drawable instance.
                Drawable.ConstantState state = bg.getConstantState();
                view.setBackground(state != null ? state.newDrawable(getResources()) : bg);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClicked(SwipeRow.this, index);
                }
            });
            // Not focusable, so ListView still clicks the row.
            view.setFocusable(false);
            return view;
        }

        int itemWidth(SwipeMenuItem item) {
            return item.getWidth() > 0 ? item.getWidth() : Math.round(dp(DEFAULT_ITEM_WIDTH_DP));
        }

        int menuWidth() {
            if (menu == null) {
                return 0;
            }
            int sum = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                sum += itemWidth(item);
            }
            return sum;
        }

        void setOffset(int value) {
            offset = Math.max(0, Math.min(value, menuWidth()));
            scrollTo(direction == DIRECTION_LEFT ? offset : -offset, 0);
        }

        /** Index of the menu item under (x, y) in list coordinates, or -1. */
        int menuItemAt(float x, float y) {
            if (menuView == null || offset == 0) {
                return -1;
            }
            float rowX = x - getLeft();
            float rowY = y - getTop();
            if (rowY < 0 || rowY >= getHeight() || rowX < 0 || rowX >= getWidth()) {
                return -1;
            }
            float menuX = rowX + getScrollX() - menuView.getLeft();
            for (int i = 0; i < menuView.getChildCount(); i++) {
                View child = menuView.getChildAt(i);
                if (menuX >= child.getLeft() && menuX < child.getRight()) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (content == null) {
                setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
                return;
            }
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int lpWidth = lp != null ? lp.width : LayoutParams.MATCH_PARENT;
            int lpHeight = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
            int contentWidthSpec;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                contentWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, lpWidth);
            } else {
                // The content always spans the whole row.
                contentWidthSpec = MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            }
            content.measure(contentWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lpHeight));
            int width = content.getMeasuredWidth();
            int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
            if (height != content.getMeasuredHeight()) {
                content.measure(contentWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            if (menuView != null) {
                menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            if (content != null) {
                content.layout(0, 0, w, h);
            }
            if (menuView != null) {
                int mw = menuView.getMeasuredWidth();
                if (direction == DIRECTION_LEFT) {
                    menuView.layout(w, 0, w + mw, h);
                } else {
                    menuView.layout(-mw, 0, 0, h);
                }
            }
            setOffset(offset);
        }
    }

    /** Hands out the user's rows wrapped in SwipeRows; all else is delegated. */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter inner;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                openPosition = INVALID_POSITION;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                openPosition = INVALID_POSITION;
                notifyDataSetInvalidated();
            }
        };

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
        }

        void detach() {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            View content = inner.getView(position, row != null ? row.content : null, parent);
            if (row == null) {
                row = new SwipeRow(getContext());
            }
            row.setContent(content);
            if (row.menu == null && menuCreator != null) {
                SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                row.setMenu(menu);
            }
            row.position = position;
            row.setOffset(position == openPosition ? row.menuWidth() : 0);
            return row;
        }
    }
}
