package com.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.data.model.AppData;
import com.data.model.ReservationRequest;
import com.paptap.R;

import java.util.ArrayList;

/**
 * The points shop's items: one row each (txtName, txtDescription, txtPrice = the points it costs); a click
 * on a row asks for the item, a long press is the row's action.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.Holder> {

	public interface ItemClickListener {
		void onItemClick(ReservationRequest item);
	}

	public interface ItemActionListener {
		void onItemAction(ReservationRequest item);
	}

	private final Activity activity;
	private final ArrayList<ReservationRequest> items;
	private final int layout;
	private final ItemClickListener clickListener;
	private final ItemActionListener actionListener;

	public ItemAdapter(Activity activity, ArrayList<ReservationRequest> items, int layout, ItemClickListener clickListener, ItemActionListener actionListener) {
		this.activity = activity;
		this.items = items;
		this.layout = layout;
		this.clickListener = clickListener;
		this.actionListener = actionListener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(activity).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final ReservationRequest item = items.get(position);
		int textColor = Color.parseColor(AppData.Session.ThemeConfig.getTextColor());
		holder.name.setText(item.getName());
		holder.name.setTextColor(textColor);
		holder.description.setText(item.getDescription());
		holder.description.setTextColor(textColor);
		holder.points.setText(String.valueOf(item.getPoints()));
		holder.points.setTextColor(Color.parseColor(AppData.Session.ThemeConfig.getAccentColor()));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(item);
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				actionListener.onItemAction(item);
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView description;
		final TextView points;

		Holder(View view) {
			super(view);
			name = (TextView) view.findViewById(R.id.txtName);
			description = (TextView) view.findViewById(R.id.txtDescription);
			points = (TextView) view.findViewById(R.id.txtPrice);
		}
	}
}
