package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.HashMap;
import java.util.Map;

/** Shows one trip: its times, its legs with their mot icons, and a description that the category's builder sets. */
public class TripView extends LinearLayout {

	/** Lets an app fill a trip view's description; the views call it when bound to a trip. */
	public interface TripViewIndivilualizationBuilder {
		Map<String, String> getIndividualizationAttributes();

		void setTripDescription(View v);
	}

	protected Trip trip;
	protected final TextView summaryView;
	protected final LinearLayout legsView;
	protected final TextView descriptionView;
	private String description;
	private final HashMap<Integer, String> motIconNames = new HashMap<Integer, String>();

	public TripView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = dp(6);
		setPadding(pad, pad, pad, pad);
		summaryView = new TextView(context);
		summaryView.setTypeface(Typeface.DEFAULT_BOLD);
		summaryView.setTextColor(0xff000000);
		addView(summaryView);
		legsView = new LinearLayout(context);
		legsView.setOrientation(VERTICAL);
		addView(legsView);
		descriptionView = new TextView(context);
		descriptionView.setTextColor(0xff333333);
		addView(descriptionView);
	}

	public Trip getTrip() {
		return trip;
	}

	/** Legs of a mot in names are shown with the drawable of that name instead of their line icon. */
	public void setMotIconNames(Map<Integer, String> names) {
		motIconNames.clear();
		motIconNames.putAll(names);
	}

	/** Binds the view to trip, shows its times and legs, and lets builder write its description. */
	public void setTrip(Trip trip, TripViewIndivilualizationBuilder builder) {
		this.trip = trip;
		summaryView.setText(getSummary());
		legsView.removeAllViews();
		for (PartialTrip pt : trip.getPartialTrips()) {
			LinearLayout row = new LinearLayout(getContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView icon = new ImageView(getContext());
			icon.setImageBitmap(getLegIcon(pt));
			row.addView(icon, new LayoutParams(dp(24), dp(24)));
			TextView text = new TextView(getContext());
			text.setPadding(dp(6), 0, 0, 0);
			text.setTextColor(0xff000000);
			text.setText(time(pt.getOrigin()) + " " + pt.getOrigin().getFullName() + " \u2192 " + time(pt.getDestination()) + " "
					+ pt.getDestination().getFullName());
			row.addView(text);
			legsView.addView(row);
		}
		if (builder != null) {
			builder.setTripDescription(this);
		}
	}

	/** The icon of a leg: the customized drawable of its mot, else its line icon. */
	public Bitmap getLegIcon(PartialTrip pt) {
		String name = motIconNames.get(pt.getMot());
		if (name != null) {
			return ImageHelper.getBitmap(getContext(), name);
		}
		return ImageHelper.getLineIcon(getContext(), pt);
	}

	/** "departure – arrival, n min". */
	protected String getSummary() {
		long dep = stamp(trip.getOrigin());
		long arr = stamp(trip.getDestination());
		return DateTimeHelper.getTimeString(dep, null) + " \u2013 " + DateTimeHelper.getTimeString(arr, null) + ", " + ((arr - dep) / 60000)
				+ " min";
	}

	/** Hears the save and start-guidance buttons of a shown trip. */
	public interface TripActionListener {
		void saveTrip(Trip trip);

		void startHermes(Trip trip);
	}

	/** Adds a "save trip" and a "start guidance" button that hand this view's trip to listener. */
	public void setTripActionListener(final TripActionListener listener) {
		LinearLayout buttons = new LinearLayout(getContext());
		Button save = new Button(getContext());
		save.setText(com.ixvatro.common.R.string.mytrips_save);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.saveTrip(trip);
			}
		});
		buttons.addView(save);
		Button start = new Button(getContext());
		start.setText(com.ixvatro.common.R.string.hermes_start);
		start.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.startHermes(trip);
			}
		});
		buttons.addView(start);
		addView(buttons);
	}

	public String getDescription() {
		return description;
	}

	/** The description, as HTML. */
	public void setDescription(String description) {
		this.description = description;
		descriptionView.setText(Html.fromHtml(description));
	}

	/** The real time of odv, or its planned time where it has none. */
	private static long stamp(Odv odv) {
		return odv.getRealTime() >= 0 ? odv.getRealTime() : odv.getPlannedTime();
	}

	private static String time(Odv odv) {
		return DateTimeHelper.getTimeString(stamp(odv), null);
	}

	protected int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
