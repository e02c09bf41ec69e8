package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/** A disruption report that a user sent for a leg. */
public class Report implements Serializable {
	public String id;
	public String text;
	public long created;
}
