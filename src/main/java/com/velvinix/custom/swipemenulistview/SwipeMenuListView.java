/*
 * Wraps the caller's adapter so that each row becomes a MenuRow, which holds the caller's view
 * plus a menu of SwipeMenuItem buttons, and drives the swipe from the list's own touch handling. A
 * touch down records its point and row in startTouch. A sideways move past the touch slop is
 * intercepted, cancels the list's press and scroll, and moves the row by the finger's travel
 * through setOffset. On release the row snaps open or shut. openRow remembers the open row so that
 * a later touch elsewhere, a button click or the row's reuse can close it.
 */
package com.velvinix.custom.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows can be swiped sideways to uncover a menu of buttons. Each row's menu is
 * filled in by the MenuCreator; a click on a button reports the row's adapter position, its menu
 * and the button's index to the OnMenuItemClickListener. One row's menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

    private MenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * 1: the menu sits at the right edge and a swipe to the left opens it. -1: the menu sits at
     * the left edge and a swipe to the right opens it.
     */
    private int swipeDirection = 1;
    /**
     * Distance in pixels a finger must travel sideways before the move counts as a swipe, taken
     * from the platform's scaled touch slop.
     */
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * The touched row's offset at touch down, so a drag that starts on an open row continues from
     * where it is rather than from 0.
     */
    private float startOffset;
    /**
     * True from the first move that qualifies as a sideways swipe until the release; while it is
     * true, every move goes to the row and not to the list.
     */
    private boolean swiping;
    /**
     * Row under the latest touch down, or null when the touch fell on no row or on a view that is
     * not a MenuRow; a swipe only starts when it is set.
     */
    private MenuRow touchRow;
    /**
     * Row whose menu was left open, or null; it is cleared on every path that closes that row.
     */
    private MenuRow openRow;

    public SwipeMenuListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(MenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The list only ever sees the wrapper, which makes every row a MenuRow for the touch code
        // to find.
        super.setAdapter(new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch down is recorded here as well as in onTouchEvent because a row child that consumes
        // the down keeps it from reaching onTouchEvent, and later moves must still be judged
        // against it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            // Takes a sideways drag away from the row's own views.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // The check passes at most once per gesture; after it, swiping stays true and the
                // cancel is sent only once.
                if (!swiping && isHorizontalSwipe(ev)) {
                    swiping = true;
                    // The list stops treating the touch as a press or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Sent through super only, so this class's own switch never sees the cancel.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Example with a 200 px menu on the right: a closed row dragged 50 px left
                    // gives 0 + (-50) = -50, and setOffset keeps any result within -200..0, so
                    // dragging further left stops at fully open.
                    touchRow.setOffset(startOffset + ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Released past half the menu's width the menu opens, otherwise it closes.
                    boolean open = Math.abs(touchRow.offset) > touchRow.menuWidth / 2f;
                    // With a 200 px menu on the right, a release at -120 gives 120 > 100 and snaps
                    // to -200 (open), while a release at -80 snaps back to 0. A cancel is handled
                    // the same as a release.
                    touchRow.setOffset(open ? -swipeDirection * touchRow.menuWidth : 0);
                    // Only the row just released is recorded; any other open row was already
                    // closed at touch down.
                    openRow = open ? touchRow : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Notes where a touch starts and on which row. A touch anywhere but on the open row closes
     * that row's menu.
     */
    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index. A point on no row gives an invalid position, for which
        // getChildAt returns null, as it does for any index out of range.
        View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
        touchRow = child instanceof MenuRow ? (MenuRow) child : null;
        // Runs before startOffset is read, so a touch on another row closes the old menu at once,
        // while a touch on the open row leaves it open so that it can be dragged shut.
        if (openRow != null && openRow != touchRow) {
            openRow.setOffset(0);
            openRow = null;
        }
        startOffset = touchRow == null ? 0 : touchRow.offset;
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // The move counts only with a row under the touch, more than the slop sideways and more
        // sideways than vertical. For example, with slop 16, dx 20 and dy 25 the move stays a
        // vertical scroll.
        return touchRow != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    /**
     * Called from a menu button's click listener; the row's position is the adapter position last
     * set by MenuAdapter.getView.
     */
    private void onMenuItemClick(MenuRow row, int index) {
        // A listener that returns true keeps the menu open.
        if (onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index)) {
            return;
        }
        row.setOffset(0);
        if (openRow == row) {
            openRow = null;
        }
    }

    /**
     * Gets the row's adapter position, its SwipeMenu and the index of the tapped button, counted
     * in the order MenuCreator added the items.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * A list row: the adapter's view, with the menu laid beside it out of sight. The offset moves
     * both sideways, from 0 (closed) to the menu's width towards the swipe direction (open).
     */
    private class MenuRow extends FrameLayout {
        private View content;
        /**
         * Built once in the constructor; menuCreator gets an empty menu and is never told a
         * position.
         */
        private SwipeMenu menu = new SwipeMenu();
        private LinearLayout menuView;
        /**
         * Sum of the item widths in pixels. It is 0 when there is no creator or no items, which
         * clamps the offset to 0 so the row cannot move.
         */
        private int menuWidth;
        private float offset;
        private int position;

        MenuRow(Context context, View content) {
            super(context);
            this.content = content;
            // The content is added first and the menu second, so the menu lies above the content
            // in the FrameLayout's drawing order.
            addView(content);
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            menuView = new LinearLayout(context);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                View itemView = items.get(i).createView(context);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(MenuRow.this, index);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(items.get(i).getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += items.get(i).getWidth();
            }
            // Given its exact width and placed at the edge the swipe uncovers; translation then
            // moves it out of sight.
            addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT,
                    swipeDirection == 1 ? Gravity.END : Gravity.START));
            // Starts closed, which also pushes the menu past its edge.
            setOffset(0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super runs first so that getMeasuredHeight holds the row's height before the menu is
            // measured to it.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The menu is as tall as the row, whose height the content decides.
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        void setOffset(float offset) {
            // Offset at which the menu is fully shown: -menuWidth for a right-side menu,
            // +menuWidth for a left-side one.
            float openOffset = -swipeDirection * menuWidth;
            // Clamps the offset between 0 and openOffset in whichever order they fall; with
            // openOffset -200, an input of 30 becomes 0 and -250 becomes -200.
            this.offset = Math.max(Math.min(offset, Math.max(openOffset, 0)), Math.min(openOffset, 0));
            content.setTranslationX(this.offset);
            // The menu moves with the content but is shifted by -openOffset. For a 200 px
            // right-side menu, an offset of 0 puts the menu 200 px right of its place, just past
            // the edge, and an offset of -200 puts it exactly in place.
            menuView.setTranslationX(this.offset - openOffset);
        }
    }

    /**
     * Wraps the caller's adapter so that every row view comes inside a MenuRow. A recycled row
     * keeps its menu and is shown closed.
     */
    private class MenuAdapter implements ListAdapter {
        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = (MenuRow) convertView;
            // The previous row's content is offered as convertView, so the caller's adapter can
            // reuse its own view inside the same wrapper.
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // A row is rebuilt when none was given or when the caller's adapter returned a view
            // other than the one offered; the rebuilt row runs menuCreator again.
            if (row == null || row.content != content) {
                row = new MenuRow(getContext(), content);
            }
            // Kept on the row so a button click can report which item it belongs to.
            row.position = position;
            // A reused row may have been left open for another item, so it is closed and dropped
            // from openRow before it shows this position.
            row.setOffset(0);
            if (openRow == row) {
                openRow = null;
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Passing observers straight through lets the caller's notifyDataSetChanged refresh
            // the list.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Passing view types through lets the list hand back a convertView of the same type,
            // so the content offered to the caller's adapter is one it built for that type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
