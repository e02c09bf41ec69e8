package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.List;

/** A stored favourite trip with the user's name for it. */
public class FavoriteConnection extends Connection {
	private String name;

	public FavoriteConnection(Odv origin, Odv destination, List<ViaPoint> vias, String name) {
		super(origin, destination, vias);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
