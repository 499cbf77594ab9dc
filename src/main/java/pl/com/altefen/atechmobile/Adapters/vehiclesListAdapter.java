/*
 * Binds a list of VehicleClass entries to the rows of a SwipeListView, where each row has a front
 * set of views and a matching "_back" set that are filled the same way. getView inflates or reuses
 * a row and caches its child views in a ViewHolder stored as the view's tag. It resets the text to
 * faded gray, turns it black for selected items, and picks a status strip colour from the alarm
 * count and time_diff_type. It then shows either the alarm icon or the key, battery and GPS icons.
 * EntriesFilter searches entries_original, and publishResults swaps the list that positions index
 * into. Selection flags live on the shared VehicleClass objects, and the selection methods do not
 * call notifyDataSetChanged themselves.
 */
package pl.com.altefen.atechmobile.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.VehicleClass;
import pl.com.altefen.atechmobile.R;
import pl.com.altefen.atechmobile.SwipeListView.SwipeListView;

public class vehiclesListAdapter extends BaseAdapter implements Filterable {
	/**
	 * The list currently shown: getCount, getItem, getView and the selection methods all index
	 * into it, so after filtering a position refers to the filtered list, not the full one.
	 */
	private ArrayList<VehicleClass> entries;
    /**
     * The full list handed to the constructor; the filter always searches this list, whatever the
     * current filter is.
     */
    private ArrayList<VehicleClass> entries_original;
	private Context mContext;
    /**
     * Created lazily by getFilter and reused afterwards.
     */
    EntriesFilter entriesFilter;
    
    /**
     * Every row is reported as enabled, so the list treats all rows as clickable and no separators
     * are assumed.
     */
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    public boolean isEnabled(int position)
    {
        return true;
    }
    
    /**
     * Flips the flag on the object itself, so the selection survives a later change of filter
     * because both lists hold the same objects; the row is only restyled on the next redraw.
     */
    public void changeItemSelectedState(int position) {
    	entries.get(position).selected = 
    			!entries.get(position).selected;
    }
  
    public void markItemAsSelected(int position, boolean selected) {
    	entries.get(position).selected = selected;	
    }
    
	/**
	 * Both fields start as the same list object, so until a filter publishes results, entries and
	 * entries_original are identical.
	 */
	public vehiclesListAdapter(Context _context, int textViewResourceId,
			ArrayList<VehicleClass> objects) {
		entries_original = objects;
		entries = entries_original;
		mContext = _context;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public VehicleClass getItem(int position) {
		return entries.get(position);
	}

	/**
	 * The id is just the position, so ids change whenever the filtered list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.vehicleslist_row, null);
		}
		
		// Get a view holder for better performance
		if (convertView.getTag() == null) {
			// The findViewById lookups run once per inflated row; reused rows already carry the
			// holder in their tag.
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.battery_exists = (ImageView) convertView.findViewById(R.id.battery_exists);
			viewHolder.battery_exists_back = (ImageView) convertView.findViewById(R.id.battery_exists_back);
			viewHolder.driver_name = (TextView) convertView.findViewById(R.id.driver_name);
			viewHolder.fuel_level = (TextView) convertView.findViewById(R.id.fuel_level);
			viewHolder.gps_exists = (ImageView) convertView.findViewById(R.id.gps_exists);
			viewHolder.gps_exists_back = (ImageView) convertView.findViewById(R.id.gps_exists_back);
			viewHolder.icon_fuel_level = (ImageView) convertView.findViewById(R.id.icon_fuel_level);
			viewHolder.icon_weight = (ImageView) convertView.findViewById(R.id.icon_weight);
			viewHolder.key_exists = (ImageView) convertView.findViewById(R.id.key_exists);
			viewHolder.key_exists_back = (ImageView) convertView.findViewById(R.id.key_exists_back);
			viewHolder.alarm_exists = (ImageView) convertView.findViewById(R.id.alarm_exists);
			viewHolder.alarm_exists_back = (ImageView) convertView.findViewById(R.id.alarm_exists_back);
			viewHolder.nominatim = (TextView) convertView.findViewById(R.id.place_nominatim);
			viewHolder.notes = (TextView) convertView.findViewById(R.id.notes);
			viewHolder.passanger_name = (TextView) convertView.findViewById(R.id.passanger_name);
			viewHolder.reg_no = (TextView) convertView.findViewById(R.id.reg_no);
			viewHolder.point_date = (TextView) convertView.findViewById(R.id.point_date);
			viewHolder.velocity = (TextView) convertView.findViewById(R.id.velocity);
			viewHolder.engine_speed = (TextView) convertView.findViewById(R.id.engine_speed);
			viewHolder.selected_indication = convertView.findViewById(R.id.selected_indication);
			viewHolder.selected_indication_back = convertView.findViewById(R.id.selected_indication_back);
			viewHolder.battery_level_percent = (TextView) convertView.findViewById(R.id.battery_level_percent);
			viewHolder.battery_level_percent_back = (TextView) convertView.findViewById(R.id.battery_level_percent2);
			
			// The holder is stored on the row so later getView calls for this recycled view skip
			// the lookups.
			convertView.setTag(viewHolder);
		}
		
		// Fill ViewHolder with data
		((SwipeListView)parent).recycle(convertView, position);
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// Every row is first reset to faded gray (alpha 0xBB over 0x777777), so a view reused from
		// a selected item does not keep black text.
		viewHolder.reg_no.setTextColor(0xBB777777);
		viewHolder.velocity.setTextColor(0xBB777777);
		viewHolder.point_date.setTextColor(0xBB777777);
		viewHolder.nominatim.setTextColor(0xBB777777);
		viewHolder.driver_name.setTextColor(0xBB777777);
		viewHolder.passanger_name.setTextColor(0xBB777777);
		viewHolder.fuel_level.setTextColor(0xBB777777);
		viewHolder.engine_speed.setTextColor(0xBB777777);
		viewHolder.notes.setTextColor(0xBB777777);
		viewHolder.icon_fuel_level.setImageResource(R.drawable.ic_gas_pump_black);
		viewHolder.icon_weight.setImageResource(R.drawable.ic_engine_black_36dp);
		
		// If the entry is null, only the gray reset above is applied to the row.
		final VehicleClass oi = entries.get(position);
		if (oi != null) {
			if (oi.selected){
				int color = Color.BLACK;
				viewHolder.reg_no.setTextColor(color);
				viewHolder.velocity.setTextColor(color);
				viewHolder.point_date.setTextColor(color);
				viewHolder.nominatim.setTextColor(color);
				viewHolder.driver_name.setTextColor(color);
				viewHolder.passanger_name.setTextColor(color);
				viewHolder.fuel_level.setTextColor(color);
				viewHolder.engine_speed.setTextColor(color);
				viewHolder.notes.setTextColor(color);
				viewHolder.icon_fuel_level.setImageResource(R.drawable.ic_gas_pump_black);
				viewHolder.icon_weight.setImageResource(R.drawable.ic_engine_black_36dp);	
			}
			// Alarms take priority over staleness: for example ALARMS_NO 2 with time_diff_type 3
			// gives red, not gray. Type 3 gives gray, type 2 gives yellow, and any other value
			// gives green. A selected item uses the opaque colour, an unselected one the "_alpha"
			// variant.
			if (oi.ALARMS_NO  > 0) {
				viewHolder.selected_indication.setBackgroundResource(oi.selected ? R.color.position_red : R.color.position_red_alpha);
				// A view's findViewById returns the view itself when the id matches, so this sets
				// the background on selected_indication_back directly.
				viewHolder.selected_indication_back.findViewById(R.id.selected_indication_back)
					.setBackgroundResource(oi.selected ? R.color.position_red : R.color.position_red_alpha);
			} else 
			if (oi.time_diff_type == 3) {
				viewHolder.selected_indication.setBackgroundResource(oi.selected ? R.color.position_gray : R.color.position_gray_alpha);
				viewHolder.selected_indication_back.findViewById(R.id.selected_indication_back)
					.setBackgroundResource(oi.selected ? R.color.position_gray : R.color.position_gray_alpha);
			} else
			if (oi.time_diff_type == 2) {
				viewHolder.selected_indication.findViewById(R.id.selected_indication)
					.setBackgroundResource(oi.selected ? R.color.position_yellow : R.color.position_yellow_alpha);
				viewHolder.selected_indication_back.findViewById(R.id.selected_indication_back)
					.setBackgroundResource(oi.selected ? R.color.position_yellow : R.color.position_yellow_alpha);
			} else {	
				viewHolder.selected_indication.setBackgroundResource(oi.selected ? R.color.position_green : R.color.position_green_alpha);
				viewHolder.selected_indication_back.findViewById(R.id.selected_indication_back)
					.setBackgroundResource(oi.selected ? R.color.position_green : R.color.position_green_alpha);
			}
				
			// Battery level
			if (oi.VEHICLE_TYPE_ID == 9) {
				// Only vehicles of type 9 show a percentage label; for all other types both labels
				// are removed from the layout with GONE.
				viewHolder.battery_level_percent.setText(Integer.toString(oi.BATTERY_LEVEL_PERCENT) + "%");
				viewHolder.battery_level_percent_back.setText(Integer.toString(oi.BATTERY_LEVEL_PERCENT) + "%");
				viewHolder.battery_level_percent.setVisibility(View.VISIBLE);
				viewHolder.battery_level_percent_back.setVisibility(View.VISIBLE);
			} else {
				viewHolder.battery_level_percent.setVisibility(View.GONE);
				viewHolder.battery_level_percent_back.setVisibility(View.GONE);
			}
			
			// Fill ViewHolder with data
			viewHolder.reg_no.setText(oi.REG_NO);
			viewHolder.velocity.setText(Integer.toString(oi.VELOCITY) + " km/h");
			// A global setting chooses between the time-difference text and the raw point date for
			// every row.
			viewHolder.point_date.setText(
					AppSettings.monit_time_diff ? oi.TIME_DIFF_STR : oi.POINT_DATE);

			/* Options show */
			if (oi.ALARMS_NO > 0) {
				// With any alarm present, the alarm icon replaces all three status icons on both
				// faces of the row.
				viewHolder.key_exists.setVisibility(View.GONE);
				viewHolder.battery_exists.setVisibility(View.GONE);
				viewHolder.gps_exists.setVisibility(View.GONE);
				viewHolder.key_exists_back.setVisibility(View.GONE);
				viewHolder.battery_exists_back.setVisibility(View.GONE);
				viewHolder.gps_exists_back.setVisibility(View.GONE);
				viewHolder.alarm_exists.setVisibility(View.VISIBLE);
				viewHolder.alarm_exists_back.setVisibility(View.VISIBLE);
			} else {
				// The blank drawable is used instead of hiding the view, because the icons are
				// made VISIBLE below, so the slot keeps its place in the row.
				viewHolder.key_exists.setImageResource((oi.KEY_EXISTS && oi.VEHICLE_TYPE_ID != 9) 
						? R.drawable.ic_key_black : R.drawable.blank);
				
				if (oi.VEHICLE_TYPE_ID == 9) {
					// The icon follows the battery thresholds: 25 gives full, 15 gives the middle
					// icon, 5 gives empty, and -1 (no reading) also gives empty.
					if (oi.BATTERY_LEVEL_PERCENT != -1) {
						if (oi.BATTERY_LEVEL_PERCENT >= 20)
							viewHolder.battery_exists.setImageResource(R.drawable.ic_battery_black_full);
						else if (oi.BATTERY_LEVEL_PERCENT >= 10)
							viewHolder.battery_exists.setImageResource(R.drawable.ic_battery_black);
						else
							viewHolder.battery_exists.setImageResource(R.drawable.ic_battery_black_empty);
					} else
						viewHolder.battery_exists.setImageResource(R.drawable.ic_battery_black_empty);
				} else {
					// For other vehicle types the icon only reports whether a battery exists, not
					// its level.
					viewHolder.battery_exists.setImageResource(oi.BATTERY_EXISTS ? R.drawable.ic_battery_black : R.drawable.blank);
				}
				
				viewHolder.gps_exists.setImageResource(oi.GPS_ERROR ? R.drawable.ic_gps_error_black : R.drawable.blank);
				// The back face repeats the same icon choices as the front face so both sides of
				// the swipe row agree.
				viewHolder.key_exists_back.setImageResource(
						(oi.KEY_EXISTS && oi.VEHICLE_TYPE_ID != 9) ? R.drawable.ic_key_black : R.drawable.blank);
				
				if (oi.VEHICLE_TYPE_ID == 9) {
					if (oi.BATTERY_LEVEL_PERCENT != -1) {
						if (oi.BATTERY_LEVEL_PERCENT >= 20)
							viewHolder.battery_exists_back.setImageResource(R.drawable.ic_battery_black_full);
						else if (oi.BATTERY_LEVEL_PERCENT >= 10)
							viewHolder.battery_exists_back.setImageResource(R.drawable.ic_battery_black);
						else
							viewHolder.battery_exists_back.setImageResource(R.drawable.ic_battery_black_empty);
					} else
						viewHolder.battery_exists_back.setImageResource(R.drawable.ic_battery_black_empty);
				} else {
					viewHolder.battery_exists_back.setImageResource(oi.BATTERY_EXISTS ? R.drawable.ic_battery_black : R.drawable.blank);
				}

				viewHolder.gps_exists_back.setImageResource(oi.GPS_ERROR ? R.drawable.ic_gps_error_black : R.drawable.blank);
				
				// Visibility is restored explicitly because a recycled row may come from an alarm
				// row where these icons were hidden.
				viewHolder.key_exists.setVisibility(View.VISIBLE);
				viewHolder.battery_exists.setVisibility(View.VISIBLE);
				viewHolder.gps_exists.setVisibility(View.VISIBLE);
				viewHolder.key_exists_back.setVisibility(View.VISIBLE);
				viewHolder.battery_exists_back.setVisibility(View.VISIBLE);
				viewHolder.gps_exists_back.setVisibility(View.VISIBLE);
				viewHolder.alarm_exists.setVisibility(View.GONE);
				viewHolder.alarm_exists_back.setVisibility(View.GONE);
			}
			
			// A level of zero or below is shown as "--- l"; for example 45.5 is shown as "45.5 l".
			viewHolder.fuel_level.setText(oi.FUEL_LEVEL_CALC > 0
					? Double.toString(oi.FUEL_LEVEL_CALC) + " l"
					: "--- l");
			
			// Zero or a negative reading is shown as a placeholder rather than "0 obr/min".
			viewHolder.engine_speed.setText(oi.ENGINE_SPEED > 0
					? Integer.toString(oi.ENGINE_SPEED) + " obr/min"
					: "--- obr/min");
			
			// When DRIVER_1 is null, the NOTICE text is shown here without the "Kierowca: "
			// prefix; only when both are null does the placeholder appear.
			viewHolder.driver_name.setText(oi.DRIVER_1 != null
					? "Kierowca: " + oi.DRIVER_1
					: (oi.NOTICE != null ? oi.NOTICE : "Kierowca: ------"));
			
			// DRIVER_2 has no fallback other than the placeholder.
			viewHolder.passanger_name.setText(oi.DRIVER_2 != null
					? "Naczepa: " + oi.DRIVER_2
							: "Naczepa: ------");
			
			viewHolder.notes.setText(oi.NOTICE != null
					? "Notatki: " + oi.NOTICE : "Notatki: ------");
			
			viewHolder.nominatim.setText(oi.GEO_LOCATION);
		}
		return convertView;
	}
	
	/**
	 * Caches a row's child views; each "_back" field is the second copy of an indicator, and
	 * battery_level_percent_back is bound to the id battery_level_percent2.
	 */
	static class ViewHolder {
		public TextView reg_no;

		TextView velocity;
		public TextView point_date;
		ImageView battery_exists_back;
		ImageView gps_exists_back;
		ImageView alarm_exists_back;
		ImageView key_exists_back;
		View selected_indication_back;
		public ImageView battery_exists;
		public ImageView key_exists;
		ImageView gps_exists;
		ImageView alarm_exists;
		TextView driver_name;
		TextView passanger_name;	
		ImageView icon_weight;
		ImageView icon_fuel_level;		
		TextView fuel_level;
		TextView engine_speed;
		TextView nominatim;
		TextView notes;
		View selected_indication;
		TextView battery_level_percent;
		TextView battery_level_percent_back;
	}

    /**
     * The same EntriesFilter instance is returned on every call, so a single object handles all
     * filtering requests.
     */
    public Filter getFilter() {
        /**Create a Filter Object*/
        if(entriesFilter==null)
            entriesFilter=new EntriesFilter();
        /**Return the Filter Object*/
        return entriesFilter;
    }  
    
    private class EntriesFilter extends Filter{

        /**
         * Filter runs this off the UI thread; it only reads entries_original and builds a new
         * list, leaving entries untouched until publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            /**Create a FilterResults object */
            FilterResults results = new FilterResults();
            
            /**If the constraint (search string/pattern) is null or its length is 0, i.e., its empty then 
            We set the Original list with the filtered data list**/
            if(constraint == null || constraint.length()==0){
                // An empty or null constraint returns the original list object itself, so
                // publishing it makes entries and entries_original the same list again.
                results.count=entries_original.size();
                results.values=entries_original;
    
            }else{
                /**Else if constraint is provided(not null or not empty)**/
                List<VehicleClass> FilteredArrList  = new ArrayList<VehicleClass>();
                
                // Matching is a case-insensitive substring test on REG_NO, DRIVER_1 and DRIVER_2;
                // for example "ab" matches "KAB123". REG_NO is dereferenced without a null check,
                // so every entry needs one, while null driver fields are skipped.
                for (VehicleClass vc : entries_original) {
                	if (   vc.REG_NO.toLowerCase().contains(
					       constraint.toString().toLowerCase())
					|| (vc.DRIVER_1 != null && 
					    vc.DRIVER_1.toLowerCase().contains(
				        constraint.toString().toLowerCase())) ||
					   (vc.DRIVER_2 != null &&
					    vc.DRIVER_2.toLowerCase().contains(
					    constraint.toString().toLowerCase())) ) {
                  		// Matches keep the order of entries_original.
                  		FilteredArrList.add(vc);
                	}
				}
                
                // count is the number of matches, and values holds the new list of matching
                // vehicles.
                results.count=FilteredArrList.size();
                results.values=FilteredArrList;
            }
            return results;
        }

        /**
         * Runs on the UI thread after performFiltering and replaces the shown list; the cast is
         * unchecked because FilterResults.values is typed as Object.
         */
        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            /**Now we have to inform the adapter about the new list filtered**/
            entries=(ArrayList<VehicleClass>)results.values;
            // The notify call makes the list redraw against the new entries, so positions from now
            // on refer to the filtered list.
            notifyDataSetChanged();
        }

    }
}
