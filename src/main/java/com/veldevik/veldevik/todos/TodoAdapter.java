package com.veldevik.veldevik.todos;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.veldevik.veldevik.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TodoAdapter extends BaseAdapter implements Filterable {

	private Activity activity;
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> allTodos = null;
	private ArrayList<HashMap<String, String>> visibleTodos;
	private TodoFilter todoFilter;

	/**
	 * Both lists start out as the caller's list itself, so the full set and the shown set are one
	 * object until a filter result replaces visibleTodos.
	 */
	public TodoAdapter(Activity a, ArrayList<HashMap<String, String>> todos) {
		this.activity = a;
		this.allTodos = todos;
		visibleTodos = todos;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		getFilter();
	}

	public int getCount() {
		return visibleTodos.size();
	}

	public Object getItem(int position) {
		return visibleTodos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.todo_item, null);
		
		TextView name = vi.findViewById(R.id.textViewtitle);
		TextView statusView=vi.findViewById(R.id.textViewstat);
		TextView targetdate=vi.findViewById(R.id.textViewtargetdate);
		

		HashMap<String, String> todo = new HashMap<String, String>();
		if (position < visibleTodos.size()) {
			todo = visibleTodos.get(position);
		}

		name.setText("" +todo.get("todo_name"));
		targetdate.setText(""+todo.get("due_date"));

		String status=todo.get("todo_status");

        // Only a status equal to "not started", in any letter case, shows as Pending in amber;
        // every other value shows as Completed in green.
        if(status.equalsIgnoreCase("not started")){
			statusView.setText("  Pending  ");
			statusView.setBackgroundResource(R.drawable.bkcorners_amber);
		}
		else {
			statusView.setText("  Completed  ");
			statusView.setBackgroundResource(R.drawable.bkcorners_green);
		}

		return vi;
	}

	public Filter getFilter() {
		if (todoFilter == null) {
			todoFilter = new TodoFilter();
		}
		return todoFilter;
	}

	private class TodoFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();

			if (allTodos == null) {
				allTodos = new ArrayList<HashMap<String, String>>(visibleTodos);
			}
			if (constraint == null || constraint.length() == 0) {
				// set the Original result to return
				filterResults.count = allTodos.size();
				filterResults.values = allTodos;
			} else {
				constraint = constraint.toString().toLowerCase();
				for (int i = 0; i < allTodos.size(); i++) {
					String todoName = allTodos.get(i).get("todo_name");
					
					if (todoName.toLowerCase().contains(constraint.toString())) {
						tempList.add(allTodos.get(i));
					}
				}

				filterResults.count = tempList.size();
				filterResults.values = tempList;
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread; replacing the reference instead of editing a list keeps
			// allTodos whole for later queries.
			visibleTodos = (ArrayList<HashMap<String, String>>) results.values;
			notifyDataSetChanged();
		}

	}
}
