/*
 * Wraps a JSON reply in a NetworkResponse tagged with the command given at construction, marking
 * it success, or NET_ERROR_NULL when the object is null.
 */
package com.evtetec.data;

import org.json.JSONObject;

public class JSONResponseParser {
	private NetworkResponse response = new NetworkResponse();

	public JSONResponseParser(int cmd) {
		response.cmd = cmd;
	}

	public void parse(JSONObject jObj) {
		if (jObj == null) {
			response.responseStatus = NetworkController.NET_ERROR_NULL;
			return;
		}
		response.responseStatus = NetworkController.NET_RES_SUCCESS;
		response.response1 = jObj;
	}

	public NetworkResponse getResponse() {
		return response;
	}
}
