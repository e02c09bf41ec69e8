package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.basic.Trip;

import java.util.Map;

/** Shows one trip: its legs and times, and a description that the category's builder sets. TODO(issue 5). */
public class TripView extends LinearLayout {

	/** Lets an app fill a trip view's description; the views call it when bound to a trip. */
	public interface TripViewIndivilualizationBuilder {
		Map<String, String> getIndividualizationAttributes();

		void setTripDescription(View v);
	}

	protected Trip trip;
	protected final TextView descriptionView;
	private String description;

	public TripView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		descriptionView = new TextView(context);
		addView(descriptionView);
	}

	public Trip getTrip() {
		return trip;
	}

	/** Binds the view to trip and lets builder write its description. */
	public void setTrip(Trip trip, TripViewIndivilualizationBuilder builder) {
		this.trip = trip;
		if (builder != null) {
			builder.setTripDescription(this);
		}
	}

	public String getDescription() {
		return description;
	}

	/** The description, as HTML. */
	public void setDescription(String description) {
		this.description = description;
		descriptionView.setText(Html.fromHtml(description));
	}
}
