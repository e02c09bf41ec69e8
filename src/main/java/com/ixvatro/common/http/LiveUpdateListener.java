package com.ixvatro.common.http;

/** Hears each object of a response as soon as it is parsed. */
public interface LiveUpdateListener {
	void onContentUpdate(Object source, Object newContent);
}
