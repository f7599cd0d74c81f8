/*
 * Shows one card per OverviewItem. Each card has a title, a pie chart whose slices are colored by
 * status, and a legend line per data entry giving its name, value and percentage share. Rows are
 * recycled with their views cached as keyed tags. Touching a slice highlights it, and one shared
 * Handler clears the highlight 1200 ms later. Each legend line carries a Bundle of filter flags,
 * built from the entry's status and the row position, and stored as a tag.
 */
package ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.selvavel.mgmt.android.models.OverviewItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.view.PieChartView;

import res.LayoutRes;
import res.ViewIds;

import util.EventStateFilter;
import util.StatusHelper;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;

import util.StatusIconMapper;

public class OverviewAdapter extends BaseAdapter {
	
	private Context context;
	private List items;
	private Handler handler;

	public OverviewAdapter(Context context) {
		this.context = context;
		// The Handler is bound to the looper of the thread that builds the adapter, and all rows
		// share it.
		this.handler = new Handler();
	}

	@Override
	public int getCount() {
		return null == items ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// With no list this returns the boxed Integer 0 rather than null.
		return null == items ? 0 : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PieChartView chart;
		TextView title;
		LinearLayout legend;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(LayoutRes.overviewListItem, parent, false);
			title = (TextView) convertView.findViewById(ViewIds.overviewTitle);
			chart = (PieChartView) convertView.findViewById(ViewIds.overviewChart);
			legend = (LinearLayout) convertView.findViewById(ViewIds.overviewLegend);
			convertView.setTag(ViewIds.overviewTitle, title);
			convertView.setTag(ViewIds.overviewChart, chart);
			convertView.setTag(ViewIds.overviewLegend, legend);
		} else {
			chart = (PieChartView) convertView.getTag(ViewIds.overviewChart);
			title = (TextView) convertView.getTag(ViewIds.overviewTitle);
			legend = (LinearLayout) convertView.getTag(ViewIds.overviewLegend);
		}
		OverviewItem item = (OverviewItem) items.get(position);
		title.setText(item.getTitle());
		final List<OverviewItem.Data> data = item.getData();
		chart.setValueSelectionEnabled(true);
		chart.setPieChartData(buildChartData(data));
		// A new listener is set on every bind, so a recycled chart acts on the current row.
		chart.setOnValueTouchListener(new PieChartOnValueSelectListener() {
			@Override
			public void onValueDeselected() {
			}

			@Override
			public void onValueSelected(int arcIndex, SliceValue value) {
				// reset the selection shortly after a slice was touched
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// clearTouch removes the selection, and postInvalidateOnAnimation redraws
						// the chart without it on the next frame.
						chart.getChartRenderer().clearTouch();
						ViewCompat.postInvalidateOnAnimation(chart);
					}
				},1200);
			}
		});
		// A recycled row still holds the legend lines of its previous item, so they are removed
		// before new ones are added.
		legend.removeAllViews();
		// The pattern prints at most two decimals and no grouping, so 33.333 becomes 33.33 and
		// 25.0 becomes 25.
		NumberFormat formatter = new DecimalFormat("###.##");
		// The share is value / sum * 100. For example, values 3 and 1 give 75 and 25. If every
		// value is 0, the sum is 0 and every share is shown as 0.
		double sum = 0;
		for (OverviewItem.Data entry : data) {
			sum += entry.getDataSetValue();
		}
		for (OverviewItem.Data entry : data) {
			// The parent only supplies layout parameters; each line is then added to the legend,
			// not to the list.
			TextView text = (TextView) LayoutInflater.from(context).inflate(LayoutRes.overviewLegendItem, parent, false);
			int icon = StatusIconMapper.getEventIconId(entry.getDataSetStatus(), false);
			text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(icon), null, null, null);
			text.setText(entry.getDataSetName() + " (" + entry.getDataSetValue() + ", " + formatter.format(sum == 0 ? 0 : entry.getDataSetValue() / sum * 100) + "%)");
			Bundle params = new Bundle();
			// Position 0 gets type 1 and objScopeUser false. Position 1 gets type 0 and the
			// UNACKNOWLEDGED ordinal as evtState. Any other position gets no type tag, only the
			// status flags below.
			switch (position) {
			case 0:
				text.setTag(ViewIds.tagType, 1);
				params.putBoolean("objScopeUser", false);
				break;
			case 1:
				text.setTag(ViewIds.tagType, 0);
				params.putInt("evtState", EventStateFilter.UNACKNOWLEDGED.ordinal());
				break;
			}
			// The flag named by this entry's status is set to true, and the status name becomes
			// the subtitle.
			params.putBoolean(StatusHelper.getStatusKey(entry.getDataSetStatus()), true);
			params.putString("subtitle", StatusHelper.getStatusName(entry.getDataSetStatus()));
			params.putBoolean("hideSearch", true);
			text.setTag(ViewIds.tagBundle, params);
			legend.addView(text);
		}
		return convertView;
	}

	private PieChartData buildChartData(List<OverviewItem.Data> data) {
		List<SliceValue> sliceValues = new ArrayList<SliceValue>();
		// Set data.
		for (OverviewItem.Data entry : data) {
			// Each slice's size is the entry's value, and its color comes from the status color
			// resource.
			SliceValue sliceValue = new SliceValue(entry.getDataSetValue(),context.getResources().getColor(StatusHelper.getStatusColorRes(entry.getDataSetStatus())));
			sliceValues.add(sliceValue);
		}
		PieChartData pieChartData = new PieChartData(sliceValues);
		// Labels stay hidden except on the selected slice, drawn inside it.
		pieChartData.setHasLabels(false);
		pieChartData.setHasLabelsOnlyForSelected(true);
		pieChartData.setHasLabelsOutside(false);
		pieChartData.setHasCenterCircle(false);
		return pieChartData;
	}

	/**
	 * Unlike the other adapters, this does not post to the UI thread, so it must be called on the
	 * UI thread because notifyDataSetChanged updates the list view.
	 */
	public void setItems(List items) {
		this.items = items;
		notifyDataSetChanged();
	}
}
