/*
 * SwipeListView calls the open, move, close, click and long-click callbacks and asks
 * onChangeSwipeMode before a closed row opens; onChangeSwipeMode is the only one that returns a
 * value.
 */
package pl.com.altefen.atechmobile.SwipeListView;

/**
 * Empty implementations of every SwipeListViewListener callback, so a listener overrides only
 * what it needs.
 */
public abstract class BaseSwipeListViewListener implements SwipeListViewListener {

    /**
     * action is the list's right or left swipe action for that side; for anything but reveal the
     * row does not move.
     */
    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onMove(int position, float x) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onListChanged() {
    }

    /**
     * SWIPE_MODE_DEFAULT makes SwipeListView fall back to its own swipe mode, so a listener that
     * does not override this leaves every row to the list's setting.
     */
    @Override
    public int onChangeSwipeMode(int position) {
        return SwipeListView.SWIPE_MODE_DEFAULT;
    }

    @Override
    public void onChoiceChanged(int reverseSortedPositions, boolean isChecked) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onLongClickFrontView(int position) {
    }

    @Override
    public void onLongClickBackView(int position) {
    }
}
