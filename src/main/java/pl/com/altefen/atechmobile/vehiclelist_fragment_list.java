/*
 * Lists AppStatics.VEHICLES in a SwipeListView through vehiclesListAdapter and passes user actions
 * to the host activity through Callbacks. Starting a right swipe, or a long press on either face
 * of a row, calls showDetails with the vehicle's index in the global list. A tap on either face
 * toggles the item's selection in the adapter and then calls onDatasetChange. The activity drives
 * the list through SetFilter and notifyDataset, and both need onCreateView to have run, because
 * that is where m_adapter is created.
 */
package pl.com.altefen.atechmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import pl.com.altefen.atechmobile.Adapters.vehiclesListAdapter;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.SwipeListView.BaseSwipeListViewListener;
import pl.com.altefen.atechmobile.SwipeListView.SwipeListView;

/**
 * A list fragment representing a list of vehicles.
 */
public class vehiclelist_fragment_list extends Fragment {
    vehiclesListAdapter m_adapter;
    private SwipeListView swipeListView;

    /**
     * A Handler built without a Looper is bound to the thread that constructs the fragment, so
     * every refresh runs there whatever thread calls notifyDataset.
     */
    private final Handler notifyDatasetHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            m_adapter.notifyDataSetChanged();
        }
    };

    /**
     * The filter runs asynchronously through the adapter's Filter, so the list updates later
     * rather than when this returns.
     */
    public void SetFilter(String s)
    {
        m_adapter.getFilter().filter(s);
    }

    public void notifyDataset()
    {
        // The message code 0 is never read; any message triggers a refresh.
        notifyDatasetHandler.sendEmptyMessage(0);
    }
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks;

    /**
     * A callback interface that activities containing this fragment implement
     * to be notified of item selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void showDetails(int id);
        /**
         * Called after a tap changes an item's selection state.
         */
        public void onDatasetChange();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public vehiclelist_fragment_list() {
    }


    /**
     * mCallbacks stays null when the activity does not implement Callbacks, yet the list listeners
     * call it without a check, so hosts are expected to implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only activities implementing the callbacks receive notifications.
        if (activity instanceof Callbacks)
            mCallbacks = (Callbacks) activity;

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vehiclelist_fragment_list, container, false);

        // The application context is passed to the adapter, not the activity.
        m_adapter = new vehiclesListAdapter(getActivity().getApplicationContext(), R.layout.vehicleslist_row, AppStatics.VEHICLES);

        swipeListView = (SwipeListView)rootView.findViewById(R.id.list);
        swipeListView.setAdapter(m_adapter);
        // A long press does not open a swipe; it reaches onLongClickFrontView or
        // onLongClickBackView.
        swipeListView.setSwipeOpenOnLongPress(false);
        // Only a right-hand swipe is acted on, in onStartOpen below.
        swipeListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        swipeListView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_CHOICE);
        // Both directions can be swiped.
        swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);


        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                if(right)
                {
                   // The adapter position may be within a filtered list, so indexOf maps the item
                   // back to its index in the full list; an item not found gives -1.
                   mCallbacks.showDetails(AppStatics.VEHICLES.indexOf(m_adapter.getItem(position)));
                }
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // The host is told after the adapter changes the selection, so it sees the new
                // state.
                m_adapter.changeItemSelectedState(position);
                mCallbacks.onDatasetChange();
            }

            @Override
            public void onClickBackView(int position) {
                m_adapter.changeItemSelectedState(position);
                mCallbacks.onDatasetChange();
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onLongClickFrontView(int position) {
                mCallbacks.showDetails(AppStatics.VEHICLES.indexOf(m_adapter.getItem(position)));
            }

            @Override
            public void onLongClickBackView(int position) {
                mCallbacks.showDetails(AppStatics.VEHICLES.indexOf(m_adapter.getItem(position)));
            }
        });

        // onCreateActionMode returns true so the action mode starts; its buttons do nothing
        // because onActionItemClicked returns false.
        swipeListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the action mode's menu is not updated.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Closing the action mode clears the SwipeListView's choice states.
                swipeListView.unselectedChoiceStates();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the reference to the detached activity's callbacks.
        mCallbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
