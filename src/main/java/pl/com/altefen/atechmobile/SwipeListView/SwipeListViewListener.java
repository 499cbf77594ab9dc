package pl.com.altefen.atechmobile.SwipeListView;

/**
 * Callbacks from the swipe list view for swipe, open/close, dismissal, choice mode and click
 * events. Positions are item positions in the list.
 */
public interface SwipeListViewListener {

    /**
     * Called when the user starts swiping a view
     * 
     * @param position item position
     */
    public void onStartOpen (int position, int action, boolean right);

    /**
     * Called when the view has moved position
     *
     * @param position item position
     * @param x x-position of the item view
     */
    public void onMove (int position, float x);

    /**
     * Called when a view is closing
     * 
     * @param position item position
     */
    public void onStartClose(int position, boolean right);


    /**
     * Called when a view is dismissed
     * 
     * @param reverseSortedPositions positions of the dismissed items
     */
    public void onDismiss(int[] reverseSortedPositions);

    /**
     * Called when a view is opened
     * 
     * @param position Item Position
     * @param toRight If the view is moving to the right
     */
    public void onOpened(int position, boolean toRight);

    /**
     * Called when a view is closed
     * 
     * @param position Item Position
     * @param fromRight If the view was moving to the right
     */
    public void onClosed(int position, boolean fromRight);

    /**
     * Called when the list has changed
     */
    public void onListChanged();

    /**
     * Called when user is moving his finger
     * 
     * @param position item position
     * @return swipe mode to use
     */
    public int onChangeSwipeMode(int position);

    /**
     * Show the choice is changing
     * 
     * @param reverseSortedPositions item position
     * @param isChecked whether the item is checked
     */
    public void onChoiceChanged(int reverseSortedPositions, boolean isChecked);

    /**
     * User has started choosing items
     */
    public void onChoiceStarted();

    /**
     * User has finished choosing items
     */
    public void onChoiceEnded();

    /**
     * Called when the first list item is reached
     */
    public void onFirstListItem();

    /**
     * Called when the last list item is reached
     */
    public void onLastListItem();

    /**
     * Called when the user clicks on the front view
     * 
     * @param position item position clicked
     */
    public void onClickFrontView (int position);

    /**
     * Called when the user clicks on the back view
     * 
     * @param position item position clicked
     */
    public void onClickBackView (int position);

    /**
     * Called when the user long click on the front view
     * 
     * @param position item position clicked
     */

    public void onLongClickFrontView(int position);

    /**
     * Called when the user long click on the back view
     *
     * @param position item position clicked
     */
    public void onLongClickBackView (int position);


}
