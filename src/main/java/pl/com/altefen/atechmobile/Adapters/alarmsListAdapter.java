/*
 * Shows alarm records as rows of a SwipeListView, drawing every row from the `filtered` list while
 * the base ArrayAdapter holds the list passed in. The filter matches registration numbers against
 * the global AppStatics.ALARMS list and swaps `filtered` when it publishes its results. getView
 * fills a cached ViewHolder and formats the start and end times, showing only the time for today.
 * It also sets up the accept and call icons: accept sends a Message with the alarm's key fields to
 * the dismiss handler, and call opens the dialer with the vehicle's phone number.
 */
package pl.com.altefen.atechmobile.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.com.altefen.atechmobile.Classes.AlarmClass;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.Utils;
import pl.com.altefen.atechmobile.Classes.VehicleClass;
import pl.com.altefen.atechmobile.R;
import pl.com.altefen.atechmobile.SwipeListView.SwipeListView;

public class alarmsListAdapter  extends ArrayAdapter<AlarmClass> implements Filterable{

/**
 * Caches a row's child views so findViewById runs once per inflated row; the holder is stored as
 * the row's tag and read back on reuse.
 */
static class ViewHolder
    {
        public TextView REG_NO;
        TextView FROM_DATE;
        TextView TO_DATE;
        TextView NOMINATIM;
        TextView EVENT_NAME;
        ImageView CALL_PHONE;
        ImageView ACCEPT;
        View INDIC;
        View FRONT_VIEW;
    }

	/**
	 * Used to inflate rows, start the dial activity and convert dp to pixels.
	 */
	Context mContext;
	
	/**
	 * The list given to the constructor, which is also handed to the base ArrayAdapter.
	 */
	private ArrayList<AlarmClass> entries;
    /**
     * The list the rows actually show; getCount, getItem and getView all index into it, so
     * positions always refer to this list.
     */
    private ArrayList<AlarmClass> filtered;
    /**
     * Created on first use in getFilter and reused afterwards.
     */
    private Filter filter;
    /**
     * Receives one Message per tap on a row's accept icon.
     */
    private Handler dismissItemHandler;
    private Handler showOnMapFirstAlarm;
    private Handler hideAllObjectsOnMap;
    
    @Override
	public AlarmClass getItem(int position) {
		return filtered.get(position);
	}
   
   /**
    * Initialize the adapter
    */
   public alarmsListAdapter(  Context context, 
		   				int textViewResourceId,    
		   				ArrayList<AlarmClass> objects,
		   				Handler dismissHandler,
		   				Handler showOnMapFirstAlarm,
		   				Handler hideAllObjectsOnMap){
	   super(context, textViewResourceId, objects);
	   this.entries = objects;
	   // clone makes a new list holding the same AlarmClass objects, so reassigning or changing
	   // `filtered` leaves `entries` as it was.
	   this.filtered = (ArrayList<AlarmClass>) objects.clone();
	   mContext = context;
	   this.dismissItemHandler = dismissHandler;
	   this.showOnMapFirstAlarm = showOnMapFirstAlarm;
	   this.hideAllObjectsOnMap = hideAllObjectsOnMap;
   }

   @Override
   public int getCount() {
      return filtered.size();
   }

   private class AlarmsFilter extends Filter {

       @Override
       protected Filter.FilterResults performFiltering(CharSequence constraint) {
           Filter.FilterResults filterResults = new Filter.FilterResults();
           
           // A null or empty constraint selects every alarm; any other text keeps only matching
           // registration numbers.
           if (constraint != null && constraint.length()!=0) {
               ArrayList<AlarmClass> tempList=new ArrayList<AlarmClass>();

               //add all alarms whose REG_NO equals the filter, ignoring case
               for (AlarmClass alarm : AppStatics.ALARMS)
               {
                   // The match is exact apart from case: "ab123" matches "AB123", but "AB1" does
                   // not.
                   if (alarm.REG_NO.toUpperCase().equals(constraint.toString().toUpperCase()))
                   {
                       tempList.add(alarm);
                   }
               }

               filterResults.values = tempList;
               filterResults.count = tempList.size();
           }
           else { 
               // The global list itself is returned, not a copy, so after publishing, `filtered`
               // and AppStatics.ALARMS are the same object.
               filterResults.values = AppStatics.ALARMS;
               filterResults.count = AppStatics.ALARMS.size();
           }

           return filterResults;
       }

       @SuppressWarnings("unchecked")
       @Override
       protected void publishResults(CharSequence contraint, Filter.FilterResults results) {
           // An empty result invalidates the list rather than only reporting a change.
           if (results.count == 0) {
               // filtered may be the shared AppStatics.ALARMS list, so replace it instead of clearing
               filtered = new ArrayList<AlarmClass>();
               notifyDataSetInvalidated();
           }
           else {
        	   filtered=(ArrayList<AlarmClass>) results.values;
        	   notifyDataSetChanged();
           }
       }

   }

   public Filter getFilter() {
       
       if ( filter == null ) {
           filter = new AlarmsFilter();
       }
       return filter;
   }

   /**
    * The parent must be a SwipeListView, because the row is passed to its recycle method; any
    * other parent makes the cast throw ClassCastException.
    */
   @Override
   public View getView (final int position, View convertView, ViewGroup parent) {
	  
	  // A row is inflated only when no recycled view is offered.
	  if(convertView == null)
	  {
           LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           convertView = mInflater.inflate(R.layout.alarms_row, null);
	  }
	  
	  // The holder is built once per inflated row; reused rows keep theirs in the tag.
	  if (convertView.getTag() == null) 
         {
             ViewHolder holder = new ViewHolder();
             holder.REG_NO = (TextView) convertView.findViewById(R.id.reg_no);
             holder.REG_NO.setTextColor(Color.BLACK);
             holder.FROM_DATE = (TextView) convertView.findViewById(R.id.from_date);
             holder.TO_DATE = (TextView) convertView.findViewById(R.id.to_date);
             holder.NOMINATIM = (TextView) convertView.findViewById(R.id.place_nominatim);
             holder.EVENT_NAME = (TextView) convertView.findViewById(R.id.event_name);
             holder.CALL_PHONE = (ImageView) convertView.findViewById(R.id.call);
             holder.ACCEPT = (ImageView) convertView.findViewById(R.id.accept);
             holder.INDIC = convertView.findViewById(R.id.selected_indication_back);
             holder.FRONT_VIEW = convertView.findViewById(R.id.front);
             convertView.setTag(holder);
         }

         ((SwipeListView)parent).recycle(convertView, position);
              
         ViewHolder holder = (ViewHolder) convertView.getTag();

        // The stored FROM_DATE and TO_DATE strings must use this pattern, for example "HH:mm:ss"
        // times with a full year-month-day date.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     
        final AlarmClass ac = filtered.get(position);
        
        //date time
        try
        {
            Date d = simpleDateFormat.parse(ac.FROM_DATE);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            Calendar t = Calendar.getInstance();
            // Only an alarm from today shows the time alone; any other day also shows its date.
            if(c.get(Calendar.YEAR) == t.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR))
            {
            	holder.FROM_DATE.setText(new SimpleDateFormat("HH:mm").format(c.getTime()));
            }
            else
            {
            	holder.FROM_DATE.setText(new SimpleDateFormat("dd MMM HH:mm").format(c.getTime()));
            }
         }
        catch(ParseException ex)
        {
        	// A string that does not fit the pattern shows a row of dashes instead of a time.
        	holder.FROM_DATE.setText("-----");
        }
        
        //date time
        try
        {
            // Same rule for the end time: time only for today, day and month otherwise, dashes if
            // it does not parse.
            Date d = simpleDateFormat.parse(ac.TO_DATE);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            Calendar t = Calendar.getInstance();
            if(c.get(Calendar.YEAR) == t.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR))
            {
            	holder.TO_DATE.setText(new SimpleDateFormat("HH:mm").format(c.getTime()));
            }
            else
            {
            	holder.TO_DATE.setText(new SimpleDateFormat("dd MMM HH:mm").format(c.getTime()));
            }
         }
        catch(ParseException ex)
        {
        	holder.TO_DATE.setText("-----");
        }
        
        holder.REG_NO.setText(ac.REG_NO);
        // A positive VALUE is appended in brackets: an event name E with VALUE 95 shows "E (95)";
        // zero or negative shows the name alone.
        holder.EVENT_NAME.setText(ac.EVENT_NAME + (ac.VALUE > 0 ? " ("+Integer.toString(ac.VALUE)+")" : ""));
        holder.NOMINATIM.setText(ac.GEO_LOCATION);
        
        // The listener is set again on every bind because rows are reused for other positions; it
        // reads `filtered` when the icon is clicked.
        holder.ACCEPT.setOnClickListener(new View.OnClickListener() 
    	{
	      @Override
	      public void onClick(View v) 
	      {
	    	  // The handler reads these keys from msg.getData(): position, reg_no, from_date,
	    	  // event_type_id and id.
	    	  Bundle b = new Bundle();
	    	  b.putInt("position", position);
	    	  b.putString("reg_no", filtered.get(position).REG_NO);
	    	  b.putString("from_date", filtered.get(position).FROM_DATE);
	    	  b.putInt("event_type_id", filtered.get(position).EVENT_TYPE_ID);
	    	  b.putString("id", filtered.get(position).ID);
	    	  
	    	  Message msg = Message.obtain();
	    	  msg.setData(b);
	    	  
	    	  dismissItemHandler.sendMessage(msg);
	      }
	    });
        
        holder.CALL_PHONE.setOnClickListener(new ImageView.OnClickListener() 
    	{
	      @Override
	      public void onClick(View v) 
	      {
	    	    // An alarm without a vehicle does nothing when the call icon is tapped.
	    	    if(filtered.get(position).VEH_OBJ == null) return;

	    		try
	    		{	    			
        			String phone = "";

                	// A number counts only if it is longer than 3 characters; the driver 1 number
                	// replaces the service number when both count. For example, service "123456"
                	// with driver "12" dials the service number.
                	if(filtered.get(position).VEH_OBJ.PHONE_SERVICE!=null && filtered.get(position).VEH_OBJ.PHONE_SERVICE.length()>3)
                		phone = filtered.get(position).VEH_OBJ.PHONE_SERVICE;
                	
                	if(filtered.get(position).VEH_OBJ.DRIVER_1_PHONE!=null && filtered.get(position).VEH_OBJ.DRIVER_1_PHONE.length()>3)
                		phone = filtered.get(position).VEH_OBJ.DRIVER_1_PHONE;
                	
                	// With no usable number the dialer is not opened.
                	if(phone.length() == 0) return;
	    			
	    			String uri = "tel:" + phone;
	    			// ACTION_DIAL opens the dialer with the number filled in and does not place
	    			// the call; any exception here is swallowed.
	    			Intent intent = new Intent(Intent.ACTION_DIAL,
	    			    Uri.parse(uri));
	    			mContext.startActivity(intent);	
	    		}
	    		catch(Exception ex)
	    		{
	    		}
	      }
	    });
        
        // NOT_END values other than -1 get a red indicator; -1 gets yellow.
        if(filtered.get(position).NOT_END != -1 )
        {
     	   holder.INDIC.setBackgroundResource(R.color.position_red);
        }
        else
        {
     	   holder.INDIC.setBackgroundResource(R.color.position_yellow);
        }

        VehicleClass vc = filtered.get(position).VEH_OBJ;  

        if(vc != null)
        {
        	String phone = "";
        	// Same number choice as the click listener, so the call icon is shown only when
        	// tapping it would dial.
        	if(filtered.get(position).VEH_OBJ.PHONE_SERVICE!=null && filtered.get(position).VEH_OBJ.PHONE_SERVICE.length()>3)
        		phone = filtered.get(position).VEH_OBJ.PHONE_SERVICE;
        	
        	if(filtered.get(position).VEH_OBJ.DRIVER_1_PHONE!=null && filtered.get(position).VEH_OBJ.DRIVER_1_PHONE.length()>3)
        		phone = filtered.get(position).VEH_OBJ.DRIVER_1_PHONE;
        	
        	convertView.findViewById(R.id.call).setVisibility( phone.length() > 0 ? View.VISIBLE : View.GONE );
	        ViewGroup.LayoutParams lp = convertView.findViewById(R.id.back).getLayoutParams();
	        // The back view is 180 dp wide when the call icon shows and 90 dp without it,
	        // converted to pixels by Utils.dpToPixels.
	        lp.width = (int) Utils.dpToPixels(mContext,phone.length() > 0 ? 180 : 90);
	        convertView.findViewById(R.id.back).setLayoutParams(lp);
        }
        else
        {
        	convertView.findViewById(R.id.call).setVisibility(View.GONE);
	        ViewGroup.LayoutParams lp = convertView.findViewById(R.id.back).getLayoutParams();
	        lp.width = (int) Utils.dpToPixels(mContext,90);
	        convertView.findViewById(R.id.back).setLayoutParams(lp);
        }

        // Selected alarms get a light gray background; the others get the opaque gray 0xffeeeeee.
        holder.FRONT_VIEW.setBackgroundColor(ac.SELECTED ? Color.LTGRAY : 0xffeeeeee);

     return convertView;
   }
}
