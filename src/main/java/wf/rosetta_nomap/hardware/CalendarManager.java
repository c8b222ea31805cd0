/*
 * Adds one event to the calendar content provider from the query parameters of a command URI.
 * Title is required, while allday, dtstart, dtend, description and location are optional. Times
 * that cannot be parsed fall back to a default rather than aborting the insert.
 */
package wf.rosetta_nomap.hardware;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.utils.Logging;

public class CalendarManager
{
	public static final Uri CONTENT_URI = Uri.parse("content://calendar/events");
	public static final String COMMAND_ADD = "add";
	public static boolean add(Context context, OnNavigateListener act, Uri uri)
	{
		String title = uri.getQueryParameter("title");
		
		// A missing or empty title shows an alert and inserts nothing.
		if(title == null || title.length() == 0)
		{
			act.showAlert(UI.Message.CalendarTitleError);
			return false;
		}
		
		String allDayStr = uri.getQueryParameter("allday");
		int allDay = 0;
		
		// Only the text "true", in any case, sets the all-day flag; other values leave it 0.
		if(allDayStr != null && allDayStr.equalsIgnoreCase("true"))
			allDay = 1;
		
		String dtstart = uri.getQueryParameter("dtstart");
		
		Time startTime = new Time();
		// An absent start becomes an empty string, which Time.parse rejects, so the fixed literal
		// in the catch block is used.
		if(dtstart == null || dtstart.length() == 0)
			dtstart = "";
		try
		{
			startTime.parse(dtstart);
		}
		catch(Exception e)
		{
			startTime.parse("20091112T100000");
		}
		
		Time endTime = null;
		String dtend = uri.getQueryParameter("dtend");
		
		// A dtend that is absent or unparsable leaves endTime null, and the dtend column is then
		// left out.
		if(dtend != null)
		{
			endTime = new Time();
			try
			{
				endTime.parse(dtend);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				endTime = null;
			}
		}
		
		String description = uri.getQueryParameter("description");
		if(description == null)
			description = "";
		
		String eventLocation = uri.getQueryParameter("location");
		if(eventLocation == null)
			eventLocation = "";
		
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Always writes to calendar id 1 with no alarm.
		values.put("calendar_id", 1);
		values.put("title", title);
		values.put("allDay", allDay);
		values.put("dtstart", startTime.toMillis(false));
		if(endTime != null)
			values.put("dtend", endTime.toMillis(false));
		
		values.put("description", description);
		values.put("eventLocation", eventLocation);
		values.put("hasAlarm", 0);
		
		Uri event = cr.insert(CONTENT_URI, values);
		
		Logging.d("Calendar", event.toString());
		
		return true;
	}
}
