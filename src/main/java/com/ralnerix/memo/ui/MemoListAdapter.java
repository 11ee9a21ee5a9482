/*
 * Binds memo rows from a cursor into list items that show the memo text, a relative date label and
 * a delete button. bindView reads the _id, datetime and content columns and wires the button to
 * delete or trash the memo through the content resolver. It formats the date with formatDate,
 * which relies on isWithinWeek and weekdayName. The sign of datetime carries state: a negative
 * value marks a trashed memo, and the display uses its absolute value. Content changes go to a
 * ContentChangeListener unless gcEnabled is set.
 */
package com.ralnerix.memo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerix.memo.R;
import com.ralnerix.memo.provider.MemoContract.MemoColumns;
import com.ralnerix.memo.ui.widget.MemoGenericView;
import com.ralnerix.memo.ui.widget.MemoListView;

import java.util.Calendar;

import unnamed.StringUtil;

public class MemoListAdapter extends CursorAdapter {
	private static final boolean DEBUG = false;
	private static final String TAG = "MemoListAdapter";
	private final Context context;
	private final MemoListView listView;
	private final LayoutInflater inflater;
	/**
	 * Notified from onContentChanged. It may stay null, in which case changes are not forwarded.
	 */
	private ContentChangeListener listener;
	/**
	 * When true, onContentChanged requests a garbage collection instead of notifying the listener.
	 */
	private boolean gcEnabled = false;

	public interface ContentChangeListener {
		void onDataChanged(MemoListAdapter adapter);
	}

	private String formatDate(Calendar memoCalendar) {
		String formattedDate = "";
		Calendar currentCalendar = Calendar.getInstance();
		// Moves now back to midnight of the current day, so diff below is measured from the start
		// of today rather than from the current moment.
		currentCalendar.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DATE), 0, 0, 0);
		long diff = currentCalendar.getTimeInMillis() - memoCalendar.getTimeInMillis();
		int year = memoCalendar.get(Calendar.YEAR);
		int month = memoCalendar.get(Calendar.MONTH) + 1;
		int day = memoCalendar.get(Calendar.DATE);
		int week = memoCalendar.get(Calendar.DAY_OF_WEEK);
		String weekString = weekdayName(week);
		int hour = memoCalendar.get(Calendar.HOUR_OF_DAY);
		String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
		int minute = memoCalendar.get(Calendar.MINUTE);
		String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
		if (diff < 0) { // Today: show the time only
			formattedDate = hourStr + context.getResources().getString(R.string.tv_colon) + minuteStr;
		} else {
			// Counts whole days before today's midnight. A memo at 22:00 yesterday gives a diff of
			// two hours, and 7200000 / 86400000 = 0, so it reads as yesterday. Anything older than
			// 24 hours before midnight falls through to the week check.
			boolean isInYesterday = diff / (1000 * 60 * 60 * 24) == 0;
			boolean isWithinWeek = isWithinWeek(memoCalendar);
			if (isInYesterday) {
				formattedDate = context.getResources().getString(R.string.tv_yesterday);
			} else if (isWithinWeek) {
				formattedDate = weekString;
			} else {
				// Older memos show month and day, and the year is added in front only when it
				// differs from the current year.
				if (year == currentCalendar.get(Calendar.YEAR)) {
					formattedDate = String.valueOf(month) + context.getResources().getString(R.string.tv_month) + day + context.getResources().getString(R.string.tv_day);
				} else { // Different year
					formattedDate = String.valueOf(year) + context.getResources().getString(R.string.tv_year) + month + context.getResources().getString(R.string.tv_month) + day + context.getResources().getString(R.string.tv_day);
				}
			}
		}
		return formattedDate;
	}

	/**
	 * Maps a Calendar DAY_OF_WEEK value to its localized name. A value outside SUNDAY to SATURDAY
	 * yields an empty string.
	 */
	public String weekdayName(int week) {
		if (week == Calendar.MONDAY) {
			return context.getResources().getString(R.string.tv_monday);
		} else if (week == Calendar.TUESDAY) {
			return context.getResources().getString(R.string.tv_tuesday);
		} else if (week == Calendar.WEDNESDAY) {
			return context.getResources().getString(R.string.tv_wednesday);
		} else if (week == Calendar.THURSDAY) {
			return context.getResources().getString(R.string.tv_thursday);
		} else if (week == Calendar.FRIDAY) {
			return context.getResources().getString(R.string.tv_friday);
		} else if (week == Calendar.SATURDAY) {
			return context.getResources().getString(R.string.tv_saturday);
		} else if (week == Calendar.SUNDAY) {
			return context.getResources().getString(R.string.tv_sunday);
		}
		return "";
	}

	public void setGcEnabled(boolean enabled) {
		gcEnabled = enabled;
	}

	/**
	 * Whether the given date falls in the current week, counted from Sunday.
	 */
	public boolean isWithinWeek(Calendar calendar) {
		// Starts as true, so a memo at or after today's midnight (negative elapsedDays) counts as
		// within the week.
		boolean isWithinWeek = true;
		Calendar toDayCal = Calendar.getInstance();
		toDayCal.set(toDayCal.get(Calendar.YEAR), toDayCal.get(Calendar.MONTH), toDayCal.get(Calendar.DATE), 0, 0, 0);
		long elapsedMs = toDayCal.getTimeInMillis() - calendar.getTimeInMillis();
		long elapsedDays = elapsedMs / (1000 * 60 * 60 * 24);
		int toDayWeek = toDayCal.get(Calendar.DAY_OF_WEEK);
		int memoWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// In the 0 to 5 day range, Sunday is treated as the end of the week. When today is Sunday,
		// every memo in range counts. On any other day, a memo from a Sunday does not count, and
		// neither does a memo whose weekday number is later than today's. For example, if today is
		// Wednesday (4), a Friday (6) memo from five days back gives 4 < 6, so the result is
		// false.
		if (elapsedDays > 5) {
			isWithinWeek = false;
		} else if (elapsedDays >= 0) { // Elapsed days
			if (toDayWeek == Calendar.SUNDAY) {
				isWithinWeek = true;
			} else if (memoWeek == Calendar.SUNDAY) {
				isWithinWeek = false;
			} else {
				if (toDayWeek < memoWeek) {
					isWithinWeek = false;
				}
			}
		}
		return isWithinWeek;
	}

	public void setListener(ContentChangeListener listener) {
		this.listener = listener;
	}

	public MemoListAdapter(MemoListView listView, Cursor c, Context context) {
		super(context, c, false);
		this.listView = listView;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context viewContext, Cursor c) {
		// Get subviews
		TextView contentTextView = view.findViewById(R.id.tv_iphonememo_main_listitem_content);
		TextView dateTextView = view.findViewById(R.id.tv_iphonememo_main_listitem_date);
		Button button = view.findViewById(R.id.btn_iphonememo_memolist_item_delete);

		// Columns are read from getCursor(), which getView positions before this call. A missing
		// column leaves the defaults of -1, 0 and empty text.
		int index = getCursor().getColumnIndex("_id");
		int id = -1;
		if (index >= 0) {
			id = getCursor().getInt(index);
		}
		index = getCursor().getColumnIndex("datetime");
		final long datetime;
		if (index >= 0) {
			datetime = getCursor().getLong(index);
		} else {
			datetime = 0;
		}
		index = getCursor().getColumnIndex("content");
		final String content;
		if (index >= 0) {
			content = getCursor().getString(index);
		} else {
			content = "";
		}
		// Final copies let the click listener capture this row's values at bind time, because the
		// cursor moves on as other rows bind.
		final int itemId = id;
		// Delete button: deletes from the trash, or moves the memo to the trash
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action depends on the hosting activity. In the trash, the row is removed
				// from the provider. In the main list, the row is rewritten with a negated
				// datetime. Any other context changes no data.
				if (v.getContext() instanceof MemoTrash) { // From MemoTrash
					context.getContentResolver().delete(ContentUris.withAppendedId(MemoColumns.CONTENT_URI, itemId), null, null);
				} else if (v.getContext() instanceof MemoMain) { // From MemoMain
					long newdatetime = datetime <= 0 ? System.currentTimeMillis() : datetime; // Fall back to the current time when no datetime is stored
					// A negative datetime marks the memo as trashed
					ContentValues values = new ContentValues();
					values.put("content", content);
					values.put("datetime", -newdatetime);
					context.getContentResolver().update(ContentUris.withAppendedId(MemoColumns.CONTENT_URI, itemId), values, null, null);
				}
				// Closes an open swipe on the selected row and clears the selection, so no row
				// stays swiped after its memo is removed or moved.
				if (listView.getSelectedRow() != null) {
					if (listView.getSelectedRow().isSwiped()) {
						listView.getSelectedRow().toggleSwipe();
					}
					listView.setSelectedRow(null);
				}
			}
		});
		// Set text to text view
		contentTextView.setText(StringUtil.truncate(content, 200));
		// Format date text
		Calendar calendar = Calendar.getInstance();
		// Math.abs restores the original time for trashed memos, whose stored datetime is
		// negative.
		calendar.setTimeInMillis(Math.abs(datetime));
		dateTextView.setText(formatDate(calendar));
	}

	@Override
	public int getCount() {
		return getCursor() == null ? 0 : getCursor().getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not database ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	if (convertView == null) {
		convertView = newView(context, getCursor(), parent);
	}
	// Any failure while positioning or binding is printed, and the view is still returned.
	try {
		// Positions past the cursor's end keep the inflated view unbound and hide its
		// img_iphonememo_main_listitem image.
		if (position < getCursor().getCount()) {
			getCursor().moveToPosition(position);
			bindView(convertView, context, getCursor());
		} else {
			ImageView spaceLine = convertView.findViewById(R.id.img_iphonememo_main_listitem);
			spaceLine.setVisibility(View.INVISIBLE);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return convertView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		MemoGenericView memoGenericView = (MemoGenericView) inflater.inflate(R.layout.main_listitem, parent, false);
		memoGenericView.setParentList(listView);
		return memoGenericView;
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		if (!gcEnabled) {
			// The listener fires only while an open cursor is attached, so a closed or absent
			// cursor does not trigger a reload.
			if (getCursor() != null && !getCursor().isClosed() && listener != null) {
				listener.onDataChanged(this);
			}
		} else {
			System.gc();
		}
	}
}
