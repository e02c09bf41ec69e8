package com.ixvatro.common.map.layer;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of interest of the visible categories' drawing classes, from
 * Map_Surroundings_POI_MinZoomlevel on. As the map's context menu it lists the categories with
 * check marks; choosing one shows or hides it and tells the listener of each of its drawing classes.
 */
public class POILayer extends CoordRequestLayer implements View.OnCreateContextMenuListener {

	/** Hears that the POIs of a drawing class were shown or hidden. */
	public interface OnPoiDrawingClassesChangedListener {
		void onContextMenuPoiDrawingClassesChanged(String drawingClass, boolean showStops);
	}

	private final List<POICategory> categories;
	private final OnPoiDrawingClassesChangedListener listener;

	public POILayer(Context ctx, MapConfiguration config, List<POICategory> categories, OnPoiDrawingClassesChangedListener listener) {
		super(config, ctx);
		this.categories = categories;
		this.listener = listener;
		originOverlayTag = "POILayer";
	}

	@Override
	protected int getMinZoomlevel() {
		return AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
	}

	@Override
	protected List<CoordRequest> createRequests(Odv center, int radius) {
		ArrayList<String> drawClasses = new ArrayList<String>();
		for (POICategory category : categories) {
			if (category.isVisible()) {
				drawClasses.addAll(category.getDrawingClasses());
			}
		}
		ArrayList<CoordRequest> requests = new ArrayList<CoordRequest>();
		if (!drawClasses.isEmpty()) {
			CoordRequest request = new CoordRequest(getContext(), center, radius, this);
			request.setObjectType(CoordRequest.TYPE_POI);
			request.setDrawClasses(drawClasses);
			requests.add(request);
		}
		return requests;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		for (final POICategory category : categories) {
			MenuItem item = menu.add(Menu.NONE, category.getIndex(), Menu.NONE, category.getName());
			item.setCheckable(true).setChecked(category.isVisible());
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					category.setVisible(!category.isVisible());
					for (String drawingClass : category.getDrawingClasses()) {
						listener.onContextMenuPoiDrawingClassesChanged(drawingClass, category.isVisible());
					}
					requestObjects();
					return true;
				}
			});
		}
	}
}
