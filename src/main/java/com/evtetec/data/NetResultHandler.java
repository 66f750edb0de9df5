/*
 * Callback through which a finished request hands back its NetworkResponse.
 */
package com.evtetec.data;

public interface NetResultHandler {
	void netResultReceived(NetworkResponse response);
}
