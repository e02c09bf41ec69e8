package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.HashMap;

/** XML_ADDINFO_REQUEST: the current notes. TODO(issue 3). */
public class AddInfoRequest extends HttpGetRequest {
	protected final IHttpListener listener;
	protected final HashMap<String, String> additionalParameters = new HashMap<String, String>();
	protected final ArrayList<Note> notes = new ArrayList<Note>();

	public AddInfoRequest(IHttpListener listener) {
		this.listener = listener;
	}

	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	@Override
	public void start() {
	}
}
