/*
 * Copies the given place's fields, coordinates, attribute entries and tags into a new Odv that
 * also carries a label, which stays null until setLabel.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/** A stored favourite place with the user's label. */
public class FavoriteOdv extends Odv {
	private String label;

	public FavoriteOdv(Odv odv) {
		setID(odv.getID());
		setName(odv.getName());
		setPlaceName(odv.getPlaceName());
		setType(odv.getType());
		setDescription(odv.getDescription());
		setCoords(odv.getCoordX(), odv.getCoordY());
		getAttributes().putAll(odv.getAttributes());
		getTags().addAll(odv.getTags());
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
