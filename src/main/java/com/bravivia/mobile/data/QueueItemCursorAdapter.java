/*
 * Binds queue list rows: standard column binding first, then batch failure details and a
 * date-formatted subheading. A row whose cursor has a Global_ID column counts as a batch and shows
 * the message from Queue.getFailureMessageFromBatch, or hides the error views when there is none.
 * Rows without that column hide the status, count and error views. Exceptions in these extra steps
 * are logged, leaving the standard binding in place.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bravivia.mobile.R;

public class QueueItemCursorAdapter extends SimpleCursorAdapter {
  public QueueItemCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
    super(context, layout, c, from, to, flags);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // Must run first, because formatDate reads the subheading text that this call sets.
    super.bindView(view, context, cursor);

    try {
      setFailureMessage(view, cursor);
      formatDate(view);
    } catch (Exception e) {
      Logger.LogError(e);
    }
  }

  // Override the binding of the subtitle.  We're assuming here that the subtitle is a date time string. If it is
  // we'll format it accordingly based on platform settings
  private void formatDate(View view) {
    TextView sub = (TextView) view.findViewById(R.id.subheading);
    String dt = sub.getText().toString();
    dt = DateManager.isStringDate(dt, true);
    // A null result leaves the bound text unchanged.
    if (dt != null) {
      sub.setText(dt);
    }
  }

  private void setFailureMessage(View view, Cursor cursor){
    LinearLayout errorLayout = (LinearLayout)view.findViewById(R.id.last_error_layout);
    LinearLayout errorCountLayout = (LinearLayout)view.findViewById(R.id.failure_count_layout);
    int globalIdIndex = cursor.getColumnIndex("Global_ID");
    // getColumnIndex returns -1 when the cursor has no such column.
    if(globalIdIndex != -1) {
      String failureMessage = Queue.getFailureMessageFromBatch(cursor.getString(globalIdIndex));
      if(failureMessage != null && !failureMessage.isEmpty()) {
        TextView errorText = (TextView) view.findViewById(R.id.last_error);
        errorText.setText(failureMessage);
        errorLayout.setVisibility(View.VISIBLE);
        errorCountLayout.setVisibility(View.VISIBLE);
      }
      else {
        // Visibility is set in both branches because list rows are reused, and a recycled row
        // could otherwise keep an earlier row's visible error.
        errorLayout.setVisibility(View.INVISIBLE);
        errorCountLayout.setVisibility(View.INVISIBLE);
      }
    } else{
      view.findViewById(R.id.status).setVisibility(View.INVISIBLE);
      view.findViewById(R.id.num_items).setVisibility(View.INVISIBLE);
      view.findViewById(R.id.queueItems).setVisibility(View.INVISIBLE);
      errorLayout.setVisibility(View.INVISIBLE);
      errorCountLayout.setVisibility(View.INVISIBLE);
    }
  }
}
