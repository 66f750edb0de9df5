/*
 * Plain holder for a request's outcome: a status code, the answered command and up to three
 * untyped results.
 */
package com.evtetec.data;

import android.graphics.Bitmap;

public class NetworkResponse {
	public int cmd;
	public int responseStatus; // 0: fail 1: success
	public long timeSpan = 0;
	public int updateInterval = 0;
	
	public String message;
	
	public int errorCode;
	public String errorCodeName;

	public Object response1;
	public Object response2;
	public Object response3;

	public NetworkResponse() {

	}
	/**
	 * The bitmap is ignored; only success sets the status.
	 */
	public NetworkResponse(Bitmap bitmap, boolean success) {
		responseStatus = (success == true ? NetworkController.NET_RES_SUCCESS
				: NetworkController.NET_RES_FAILURE);
	}
}
