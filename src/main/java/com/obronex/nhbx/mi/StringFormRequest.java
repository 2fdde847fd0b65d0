/*
 * Volley calls getParams when it builds the POST body, so fields must be set before the request is
 * queued. A repeated key keeps its last value.
 */
package com.obronex.nhbx.mi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * StringRequest that posts the values given to setParams as form fields.
 */
public class StringFormRequest extends StringRequest {
	private final Map<String, String> params = new HashMap<String, String>();

	public StringFormRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	public void setParams(String key, String value) {
		params.put(key, value);
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
