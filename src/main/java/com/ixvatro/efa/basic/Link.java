package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A link attached to a note. */
public class Link implements Serializable {
	private String name;
	private String url;

	public Link(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public Link copy() {
		return new Link(name, url);
	}
}
