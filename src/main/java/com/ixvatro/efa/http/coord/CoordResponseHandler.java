package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

/** Parses a coord response into Odvs. TODO(issue 3). */
public class CoordResponseHandler extends EfaResponseHandler {
	protected final ArrayList<Odv> possibleMatches;
	protected final LiveUpdateListener listener;
	protected final Context context;
	protected Odv currentOdv;

	public CoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context) {
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.context = context;
	}

	/** Lets a variant fill in more of the object just parsed; the base adds nothing. */
	protected void fillOdvInformationCustom(Odv odv) {
	}
}
