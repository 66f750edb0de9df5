/*
 * Starts a local HTTP server on a free port for each test, serves fixed bodies with an sp header,
 * and drives NetworkController's ad-info and promo requests against it. Each request answers on
 * another thread through the handler, which queues the response while the test thread blocks on
 * that queue. Cases cover success, a mismatched sp header, a body that is not JSON, an empty body,
 * a stopped server and a request made after closeNetwork.
 */
package com.evtetec.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {
	private static final String KEY = "k3y";
	// hex MD5 of each body followed by KEY, worked out beforehand
	private static final String AD_BODY = "{\"name\":\"ad1\"}";
	private static final String AD_SP = "5f30cc3b519b044cf5449a0f23236df0";
	private static final String PROMO_BODY = "{\"name\":\"promo1\"}";
	private static final String PROMO_SP = "b27b7294ba160265f7091d8f1fc892dc";

	private HttpServer server;
	private final BlockingQueue<NetworkResponse> answers = new LinkedBlockingQueue<NetworkResponse>();
	private volatile ThreadGroup answerGroup;
	/**
	 * Records the thread group that delivers each answer, so the closeNetwork test can read it
	 * after answer() returns.
	 */
	private final NetResultHandler handler = response -> {
		answerGroup = Thread.currentThread().getThreadGroup();
		answers.add(response);
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port, which serve() reads back; backlog 0 takes the
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String serve(String path, String body, String sp) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("sp", sp);
			// Length -1 tells HttpServer there is no body, since 0 would mean a chunked reply of
			// unknown length.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private NetworkResponse answer() throws InterruptedException {
		// Waits up to 20 seconds; poll gives null on timeout, which fails the test instead of
		// hanging it.
		NetworkResponse response = answers.poll(20, TimeUnit.SECONDS);
		assertNotNull("no answer", response);
		return response;
	}

	private NetworkResponse adInfo(String url) throws InterruptedException {
		NetworkController.getInstance().requestIapAdInfoGetTransaction(url, KEY, handler);
		return answer();
	}

	@Test
	public void adInfoIsCheckedAndParsed() throws Exception {
		NetworkResponse response = adInfo(serve("/ad", AD_BODY, AD_SP));
		assertEquals(NetworkController.CMD_IAP_AD_INFO, response.cmd);
		assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
		assertEquals("ad1", ((JSONObject) response.response1).getString("name"));
	}

	@Test
	public void promoIsCheckedAndParsed() throws Exception {
		NetworkController.getInstance().requestIapPromoGetTransaction(
				serve("/promo", PROMO_BODY, PROMO_SP), KEY, handler);
		NetworkResponse response = answer();
		assertEquals(NetworkController.CMD_IAP_PROMO, response.cmd);
		assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
		assertEquals("promo1", ((JSONObject) response.response1).getString("name"));
	}

	@Test
	public void requestAfterCloseNetworkRunsInNewGroup() throws Exception {
		String url = serve("/ad", AD_BODY, AD_SP);
		adInfo(url);
		// Taken right after the first answer, since the handler overwrites answerGroup on every
		// call.
		ThreadGroup before = answerGroup;
		NetworkController.getInstance().closeNetwork();
		assertEquals(NetworkController.NET_RES_SUCCESS, adInfo(url).responseStatus);
		assertNotSame(before, answerGroup);
		assertEquals("wmw.netgroup", answerGroup.getName());
	}

	@Test
	public void badAnswersFail() throws Exception {
		assertEquals(NetworkController.NET_RES_FAILURE,
				adInfo(serve("/wrongsp", AD_BODY, PROMO_SP)).responseStatus);
		assertEquals(NetworkController.NET_RES_FAILURE,
				adInfo(serve("/notjson", "not json", "c461e5e9e8e564991301544289774e65")).responseStatus);
	}

	@Test
	public void emptyBodyGivesErrorNull() throws Exception {
		// An empty body goes out with no content at all, through the length -1 case in serve().
		NetworkResponse response = adInfo(serve("/empty", "", "fbe8cdb8cacde73703e02dcf0866f7e9"));
		assertEquals(NetworkController.NET_ERROR_NULL, response.responseStatus);
	}

	@Test
	public void nothingListeningGivesConnFailure() throws Exception {
		String url = serve("/ad", AD_BODY, AD_SP);
		// Stopping the server after taking its URL leaves the port with nothing listening.
		server.stop(0);
		NetworkResponse response = adInfo(url);
		assertEquals(NetworkController.CMD_IAP_AD_INFO, response.cmd);
		assertEquals(NetworkController.NET_CONN_FAILURE, response.responseStatus);
	}
}
