/*
 * Sends one real ad-info or promo request to the URL and key given as system properties and prints
 * the response fields, for trying the controller by hand against a running server.
 */
package com.evtetec.data;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The caller's part, run against stubs/IapServer.java:
// mvn -q test -Dtest=RequestExample -Durl=http://127.0.0.1:PORT/NAME -Dkey=KEY -Dcmd=adinfo (or -Dcmd=promo)
@RunWith(RobolectricTestRunner.class)
public class RequestExample {

	@Test
	public void request() throws Exception {
		String url = System.getProperty("url");
		String key = System.getProperty("key");
		BlockingQueue<NetworkResponse> answers = new LinkedBlockingQueue<NetworkResponse>();
		// The controller answers on another thread, so the handler only queues the response for
		// the test thread.
		NetResultHandler handler = answers::add;
		// Any cmd other than "promo", including none at all, sends the ad-info request.
		if ("promo".equals(System.getProperty("cmd"))) {
			NetworkController.getInstance().requestIapPromoGetTransaction(url, key, handler);
		} else {
			NetworkController.getInstance().requestIapAdInfoGetTransaction(url, key, handler);
		}
		// Waits up to 60 seconds; on timeout it prints "no answer" and returns, so the test still
		// passes.
		NetworkResponse response = answers.poll(60, TimeUnit.SECONDS);
		if (response == null) {
			System.out.println("no answer");
			return;
		}
		System.out.println("cmd: " + response.cmd);
		System.out.println("responseStatus: " + response.responseStatus);
		System.out.println("response1: " + response.response1);
	}
}
