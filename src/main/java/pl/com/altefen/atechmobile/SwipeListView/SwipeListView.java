package pl.com.altefen.atechmobile.SwipeListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import pl.com.altefen.atechmobile.R;

/**
 * A ListView whose rows hold a front view (id front) over a back view (id back). A sideways swipe
 * moves the front view and reveals the back one; taps and long presses go to the listener, to its
 * back variants while the row is open.
 */
public class SwipeListView extends ListView {

    /**
     * Only SWIPE_MODE_RIGHT limits direction: it refuses a left swipe that would open a row. Any
     * other mode lets both sides open.
     */
    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;

    /**
     * Only REVEAL moves the row. NONE refuses that side. Any other action takes the gesture
     * without moving the row, and the row never opens.
     */
    public static final int SWIPE_ACTION_REVEAL = 0;
    public static final int SWIPE_ACTION_CHOICE = 2;
    public static final int SWIPE_ACTION_NONE = 3;

    private SwipeListViewListener swipeListViewListener;
    private int swipeMode = SWIPE_MODE_BOTH;
    private int swipeActionLeft = SWIPE_ACTION_REVEAL;
    private int swipeActionRight = SWIPE_ACTION_REVEAL;
    private boolean swipeOpenOnLongPress = true;
    /**
     * When true, a row opens as far as its back view is wide instead of its full width.
     */
    private boolean limitOpenedByBackView = false;

    // Open rows by position, each with the side it was opened to (true for right)
    private final HashMap<Integer, Boolean> opened = new HashMap<Integer, Boolean>();

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * INVALID_POSITION when the finger went down outside every row; no swipe then starts.
     */
    private int downPosition = INVALID_POSITION;
    // The gesture is a swipe of this list once it moves sideways; swipedRow is null when the row
    // does not move (choice action)
    private boolean swiping = false;
    private View swipedRow;
    private boolean swipeRight;
    private float startX;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Any later setOnItemLongClickListener call replaces this handler and turns off long-press
        // opening.
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeListViewListener == null) {
                    return false;
                }
                if (opened.containsKey(position)) {
                    swipeListViewListener.onLongClickBackView(position);
                } else if (swipeOpenOnLongPress) {
                    // A long press always opens the row to the right.
                    openItem(view, position, true);
                } else {
                    swipeListViewListener.onLongClickFrontView(position);
                }
                return true;
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeActionLeft(int swipeActionLeft) {
        this.swipeActionLeft = swipeActionLeft;
    }

    public void setSwipeActionRight(int swipeActionRight) {
        this.swipeActionRight = swipeActionRight;
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        this.swipeOpenOnLongPress = swipeOpenOnLongPress;
    }

    public void setLimitOpenedByBackView(boolean limitOpenedByBackView) {
        this.limitOpenedByBackView = limitOpenedByBackView;
    }

    public void setSwipeCloseAllItemsWhenMoveList(boolean closeAll) {
        // Passing false also removes any scroll listener set elsewhere.
        setOnScrollListener(!closeAll ? null : new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a drag by the finger closes rows; a fling or a scroll made by code does
                // not.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    closeOpenedItems();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Called by the adapters for every row they bind: a reused view shows the state of the
     * position it now stands for, closed unless that row is open.
     */
    public void recycle(View convertView, int position) {
        Boolean right = opened.get(position);
        // Example: for an open row with a row width of 480, a left-opened row gets -480 and a
        // right-opened row 480.
        place(convertView, right == null ? 0 : openedOffset(convertView, right));
    }

    public void closeOpenedItems() {
        // The map is cleared before the callbacks run, and the loop walks a copy, so a callback
        // may open or close rows. Rows off screen are not reset here; recycle shows them closed
        // when they are bound.
        HashMap<Integer, Boolean> wereOpened = new HashMap<Integer, Boolean>(opened);
        opened.clear();
        for (int i = 0; i < getChildCount(); i++) {
            place(getChildAt(i), 0);
        }
        for (Integer position : wereOpened.keySet()) {
            if (swipeListViewListener != null) {
                swipeListViewListener.onClosed(position, wereOpened.get(position));
            }
        }
    }

    public void unselectedChoiceStates() {
        clearChoices();
        invalidateViews();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        if (swipeListViewListener == null) {
            return handled;
        }
        if (opened.containsKey(position)) {
            swipeListViewListener.onClickBackView(position);
        } else {
            swipeListViewListener.onClickFrontView(position);
        }
        // With a listener set, every click counts as handled, whatever the list did.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // handleSwipe sees each event here and again in onTouchEvent. Returning true takes the
        // rest of the gesture from the children.
        return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onTouchEvent(ev);
    }

    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // During a swipe the recorded start point is kept.
                if (!swiping) {
                    downX = ev.getX();
                    downY = ev.getY();
                    downPosition = pointToPosition((int) downX, (int) downY);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && !startSwipe(ev)) {
                    return false;
                }
                if (swipedRow != null) {
                    // The move is measured from the down point, not from where the slop was
                    // passed. Example: a row open right at 200 with the finger 50 px left of down
                    // gives 150.
                    float x = clampedOffset(startX + ev.getX() - downX);
                    place(swipedRow, x);
                    // Safe without a null check, because startSwipe refuses to start when there is
                    // no listener.
                    swipeListViewListener.onMove(downPosition, x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                if (swipedRow != null) {
                    settle();
                }
                swipedRow = null;
                return true;
            default:
                // Extra pointers and other actions are swallowed while a swipe runs.
                return swiping;
        }
    }

    // A sideways move past the touch slop starts a swipe of the row under the finger
    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (swipeListViewListener == null || downPosition == INVALID_POSITION
                || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
            return false;
        }
        boolean right = dx > 0;
        View row = getChildAt(downPosition - getFirstVisiblePosition());
        Boolean openedRight = opened.get(downPosition);
        if (openedRight != null) {
            // An open row only closes, back towards the side it came from
            if (openedRight == right) {
                // Returning false leaves the gesture to the list, and the next move is checked
                // again.
                return false;
            }
            swipeListViewListener.onStartClose(downPosition, openedRight);
            // The clamp keeps the open side, so the front can only travel back towards 0.
            swipeRight = openedRight;
        } else {
            int mode = swipeListViewListener.onChangeSwipeMode(downPosition);
            if (mode == SWIPE_MODE_DEFAULT) {
                mode = swipeMode;
            }
            int action = right ? swipeActionRight : swipeActionLeft;
            if ((mode == SWIPE_MODE_RIGHT && !right) || action == SWIPE_ACTION_NONE) {
                return false;
            }
            swipeListViewListener.onStartOpen(downPosition, action, right);
            swipeRight = right;
            if (action != SWIPE_ACTION_REVEAL) {
                row = null;
            }
        }
        swiping = true;
        swipedRow = row;
        // An open row continues from its current offset instead of jumping to 0.
        startX = row == null ? 0 : row.findViewById(R.id.front).getTranslationX();
        // The list's own tap and long press are called off for this gesture
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        // Keeps an enclosing scroll view or pager from taking over the sideways move.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private float clampedOffset(float x) {
        float limit = openedOffset(swipedRow, swipeRight);
        // Example: open-right limit 300 maps 350 to 300 and -20 to 0; open-left limit -300 maps
        // -350 to -300 and 10 to 0.
        return swipeRight ? Math.max(0, Math.min(x, limit)) : Math.min(0, Math.max(x, limit));
    }

    // The back view shows only while the front one stands aside, so a closed row's back takes
    // no taps
    private static void place(View row, float x) {
        row.findViewById(R.id.front).setTranslationX(x);
        row.findViewById(R.id.back).setVisibility(x == 0 ? INVISIBLE : VISIBLE);
    }

    // How far the front view stands aside when the row is open to the given side
    private float openedOffset(View row, boolean right) {
        View back = row.findViewById(R.id.back);
        // Example: a 480-wide row with a 200-wide back opens to ±200 when limited and ±480
        // otherwise. Without a back view it always uses the row width.
        int width = limitOpenedByBackView && back != null ? back.getWidth() : row.getWidth();
        return right ? width : -width;
    }

    // A row swiped past half of its opening distance opens, else it closes
    private void settle() {
        float offset = openedOffset(swipedRow, swipeRight);
        // Example: offset 200 with the front at 100 opens (100*2 >= 200), and at 99 it closes. A
        // zero offset, from a row not yet measured, always closes.
        if (Math.abs(swipedRow.findViewById(R.id.front).getTranslationX()) * 2 >= Math.abs(offset) && offset != 0) {
            openItem(swipedRow, downPosition, swipeRight);
        } else {
            place(swipedRow, 0);
            opened.remove(downPosition);
            // Also sent after an open swipe that fell short, for a row that was never open.
            swipeListViewListener.onClosed(downPosition, swipeRight);
        }
    }

    private void openItem(View row, int position, boolean right) {
        // At most one row is open. Any earlier one gets onClosed before this one gets onOpened,
        // and reopening the same row closes it first.
        closeOpenedItems();
        place(row, openedOffset(row, right));
        opened.put(position, right);
        swipeListViewListener.onOpened(position, right);
    }
}
