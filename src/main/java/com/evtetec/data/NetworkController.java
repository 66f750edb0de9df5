/*
 * Runs HTTP requests on background threads and turns their JSON replies into NetworkResponse
 * objects for a NetResultHandler. A public request method stores the verify key, builds a
 * NetworkThread and starts it. The thread's run method builds a fresh client and replays the
 * shared cookie list. It then sends a GET or one of the POST forms and merges the returned cookies
 * back. For the ad and promo commands it checks the "sp" header, then hands the parsed result or a
 * failure status to the handler. The cookie list and verify key are static and shared by all
 * threads, and the handler is called from the network thread, not the caller's.
 */
package com.evtetec.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used as a lazily created singleton; the constructor is private, so instances come only from
 * getInstance.
 */
public class NetworkController {

	private static final String NET_THREAD_NAME = "wmw.netthread";
	private static final String NET_THREAD_GROUP_NAME = "wmw.netgroup";
	private static NetworkController networkController;
	/**
	 * Parent group of every request thread; closeNetwork interrupts it and sets it to null, and
	 * getInstance creates a new one on its next call.
	 */
	private static ThreadGroup networkThreads;
	private static final String TAG = "WMW-Data";

	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	/**
	 * Status codes placed in NetworkResponse.responseStatus; the values do not follow declaration
	 * order, so compare against the names, not ranges.
	 */
	public static final int NET_RES_FAILURE = 0;
	public static final int NET_RES_SUCCESS = 1;
	public static final int NET_TIME_OUT = 3;
	public static final int NET_ERROR_NULL = 4;
	public static final int NET_CONN_FAILURE = 2;
	public static final int NET_ERROR_INCORRECT_FORMAT = 5;

	public static final int OFFLINE = 2;
	public static final int ONLINE_CARRIER = 1;
	public static final int ONLINE_WIFI = 0;

	/**
	 * Selects the branch in run; any value that is not one of the three POST forms, HTTP_PUT
	 * included, falls into the GET branch.
	 */
	public static final int HTTP_GET = 1;
	public static final int HTTP_POST = 0;
	public static final int HTTP_PUT = 2;
	public static final int HTTP_POST_FILE = 3;
	public static final int HTTP_POST_BINARY = 4;
	public static final int HTTP_POST_JSON = 5;

	/**
	 * Milliseconds: 30 000 to open a connection, and 40 000 of socket silence before a read fails.
	 */
	public static final int TIMEOUT_CONNECTION = 30 * 1000;
	public static final int TIMEOUT_SOCKET = 40 * 1000;

	/**
	 * Values for reqCmd; both turn on the "sp" header check in run and are passed to
	 * JSONResponseParser.
	 */
	public static final int CMD_IAP_AD_INFO = 0;
	public static final int CMD_IAP_PROMO = 1;

	/**
	 * Cookies kept across requests; each thread copies them into its client before sending and
	 * merges new ones back afterwards, always while holding this list's lock.
	 */
	static public ArrayList<Cookie> appCookies = new ArrayList<Cookie>();
	/**
	 * Appended to the body before hashing for the "sp" check; because it is static and read only
	 * when a response arrives, a later request call also changes the key used by an earlier thread
	 * still waiting.
	 */
	static public String mIapAdServerVerifyKey = "";

	private NetworkController() {
		networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
	}

	/**
	 * Creates the singleton on first use and recreates the thread group if closeNetwork cleared
	 * it, so new threads join a live group.
	 */
	public static NetworkController getInstance() {
		if (networkController == null) {
			networkController = new NetworkController();
		}
		if (networkThreads == null) {
			networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
		}
		return networkController;
	}

	/**
	 * One request per instance: the constructors only store arguments, and all network work
	 * happens in run after start.
	 */
	private class NetworkThread extends Thread {
		int reqCmd;
		String reqUrlOrXml;
		NetResultHandler handler;
		int httpMethod;
		String reqPostUrl;
		String xml;
		HashMap<String, String> parameters;
		/**
		 * Receives the connection and socket timeouts in run and is then set as the client's
		 * parameters, before the cookie policy is added.
		 */
		HttpParams httpParameters = new BasicHttpParams();
		/**
		 * Replaced in run by a client on a single-connection manager; the finally block shuts down
		 * whichever client is held here.
		 */
		DefaultHttpClient httpclient = new DefaultHttpClient();
		long timeSpan = 0;
		public Context context;
		HttpResponse response;
		JSONObject json;

		/**
		 * GET constructors take the target URL in reqUrlOrXml.
		 */
		public NetworkThread(String reqUrlXml, int cmd, int httpMethodType,
				long timeSpanValue, NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = httpMethodType;
			this.timeSpan = timeSpanValue;
		}

		public NetworkThread(String reqUrlXml, int cmd, int httpMethodType,
				NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = httpMethodType;
		}

		/**
		 * Constructor for the raw-body POST: reqPostUrl is the target and xml the body.
		 */
		public NetworkThread(String reqUrl, String xml, int cmd,
				int httpMethodType, NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			this.reqPostUrl = reqUrl;
			this.xml = xml;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = httpMethodType;
		}

		/**
		 * Constructor for the form POST: each map entry is sent as a field and as a header.
		 */
		public NetworkThread(String reqUrl,
				HashMap<String, String> parameters, int cmd, int httpMethodType,
				NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			this.reqPostUrl = reqUrl;
			this.parameters = parameters;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = httpMethodType;
		}

		/**
		 * Errors are handled per stage: failures while reading and parsing the body go to the
		 * inner catch and are reported as a plain failure. Errors from sending reach the outer
		 * catches, which also set cmd and the exception message.
		 */
		public void run() {
			try {
				SchemeRegistry supportedSchemes = new SchemeRegistry();

				// Register the "http" protocol scheme, it is required
				// by the default operator to look up socket factories.
				supportedSchemes.register(new Scheme("http",
						PlainSocketFactory.getSocketFactory(), 80));

				// Register the "https" protocol scheme with a socket factory
				// that verifies server certificates.
				supportedSchemes.register(new Scheme("https",
						SSLSocketFactory.getSocketFactory(),
						443));

				// Prepare the connection parameters
				HttpParams httpparams = new BasicHttpParams();
				httpparams.setParameter(
						ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
				httpparams
						.setParameter(
								ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
								new ConnPerRouteBean(30));

				// Turns off Expect: 100-continue, so POST bodies go out without waiting for an
				// interim reply.
				httpparams.setParameter(
						CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

				HttpProtocolParams.setVersion(httpparams,
						HttpVersion.HTTP_1_1); // (http.protocol.version)

				// A SingleClientConnManager never uses multiple connections
				// and therefore ignores limits on the number of connections
				ClientConnectionManager cm = new SingleClientConnManager(
						httpparams, supportedSchemes);
				httpclient = new DefaultHttpClient(
						cm, httpparams);

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters,
						TIMEOUT_SOCKET);
				httpclient.setParams(httpParameters);
				httpclient.getParams().setParameter(
						ClientPNames.COOKIE_POLICY,
						CookiePolicy.BEST_MATCH);

				// Restore all previously-acquired cookies
				synchronized (appCookies) {
					if (!appCookies.isEmpty()) {
						for (int i = 0; i < appCookies.size(); i++) {
							httpclient.getCookieStore().addCookie(
									appCookies.get(i));
						}
					}
				}

				// Sends xml as bytes in the platform default charset. If execute throws here,
				// response stays null, and the later getEntity call ends in the outer Exception
				// catch as NET_RES_FAILURE.
				if (httpMethod == HTTP_POST_FILE) {
					Log.i("", "REQUEST: " + reqPostUrl);
					HttpPost httpPost = new HttpPost(reqPostUrl);
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-Type", "application/xml");
					Log.i("", "XML: " + xml);

					try {

					    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
					            xml.getBytes());
					    httpPost.setEntity(byteArrayEntity);

						response = httpclient.execute(httpPost);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else if (httpMethod == HTTP_POST_JSON) {
					Log.i("", "REQUEST: " + reqPostUrl);
					HttpPost httpPost = new HttpPost(reqPostUrl);
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-Type", "application/json");
					Log.e("", "JSON: " + json);

					try {
						StringEntity se = new StringEntity(json.toString());
						httpPost.setEntity(se);
						response = httpclient.execute(httpPost);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (httpMethod == HTTP_POST) {

					HttpPost httpPost = new HttpPost(reqPostUrl);

					// Each entry becomes a form field here and, in the loop after it, also a
					// request header with the same name and value.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						for (Map.Entry<String, String> entry : parameters
								.entrySet()) {
							params.add(new BasicNameValuePair(entry
									.getKey(), entry.getValue()));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					for (Map.Entry<String, String> entry : parameters
							.entrySet()) {
						httpPost.addHeader(entry.getKey(), entry.getValue());
					}

					try {
						// Encodes the fields as application/x-www-form-urlencoded in UTF-8.
						httpPost.setEntity(new UrlEncodedFormEntity(params,
								"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					response = httpclient.execute(httpPost);
				} else { // HTTP_GET
					Log.i("", "REQUEST: " + reqUrlOrXml);
					HttpGet httpget = new HttpGet(reqUrlOrXml);
					httpget.setHeader("Accept", "application/json");
					response = httpclient.execute(httpget);
				}

				HttpEntity entity = response.getEntity();

				// The client's store now holds the replayed cookies plus any the server set or
				// updated.
				List<Cookie> allCookies = httpclient.getCookieStore()
						.getCookies();

				// Matching by name, domain and path lets a refreshed cookie replace the stored one
				// instead of being added twice. The inner loop runs backwards, so removing an
				// element does not skip the next.
				CookieIdentityComparator sameCookie = new CookieIdentityComparator();
				synchronized (appCookies) {
					if (!allCookies.isEmpty()) {
						for (int i = 0; i < allCookies.size(); i++) {
							Log.d("httpPost",
									"- " + allCookies.get(i).toString());
							// Drop the stored copy of the same cookie first
							for (int j = appCookies.size() - 1; j >= 0; j--) {
								if (sameCookie.compare(appCookies.get(j),
										allCookies.get(i)) == 0) {
									appCookies.remove(j);
								}
							}
							appCookies.add(allCookies.get(i));
						}
					}
				}

				// Lines are joined without their line breaks, so both the digest and the parser
				// see a body with no newlines; for example a two-line body "a" and "b" becomes
				// "ab".
				InputStream is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				Log.d("", "recv length: " + sb.length());
				Log.d("", "response: " + sb.toString());

				String strSP = "";
				String strMD5Local = "";
				NetworkResponse netResp = null;

				try {
					// Verify the "sp" header: MD5 of the body followed by the verify key
					if (reqCmd == NetworkController.CMD_IAP_AD_INFO
							|| reqCmd == NetworkController.CMD_IAP_PROMO) {

						// If several "sp" headers arrive, the last one wins.
						Header[] headerArray = response
								.getHeaders("sp");
						for (Header header : headerArray) {
							Log.i("",
									"HTTP HEADER SP: "
											+ header.getValue() + "!!!!!");

							strSP = header.getValue();
						}
						// Example: body {"a":1} with key K is hashed as {"a":1}K, and the hex
						// digest must equal the header value, ignoring case.
						String reqStr = sb.toString()
								+ mIapAdServerVerifyKey;

						Log.i("WMW", "string to encode in md5 (without key): "
								+ sb.toString() + "  !!!");

						strMD5Local = ParseUtil.md5(reqStr);

						Log.i("WMW", "md5 encoded hexcode: "
								+ strMD5Local + "  !!!");

						// On a mismatch the handler gets a failure and run returns before
						// is.close(); the finally block still shuts down the connection manager.
						if (strSP.equalsIgnoreCase(strMD5Local) == false) {
							netResp = new NetworkResponse(null, false);
							netResp.responseStatus = NET_RES_FAILURE;

							Log.e("WMW", "Error! SP doens't match");

							if (handler != null) {
								handler.netResultReceived(netResp);
							}

							return;

						}

					}

					String result = sb.toString();
					JSONObject jObj = null;

					// An empty body skips parsing and passes a null object to the parser.
					if (!result.equals("")) {
						try {
							JSONTokener jTokener = new JSONTokener(result);
							jObj = new JSONObject(jTokener);
						} catch (JSONException e) {
							jObj = new JSONObject();

							netResp = new NetworkResponse(null, false);
							netResp.responseStatus = NET_RES_FAILURE;

							if (handler != null) {
								handler.netResultReceived(netResp);
							}

							Log.e("CxClient", "The .json file might be incorrect: " + Log.getStackTraceString(e));
							return;
						}
					}

					// The parser's response is delivered to the handler as it is.
					JSONResponseParser jp = new JSONResponseParser(reqCmd);
					jp.parse(jObj);
					netResp = jp.getResponse();

					if (handler != null) {
						handler.netResultReceived(netResp);
					}

				} catch (Exception e) {
					e.printStackTrace();

					// Unlike the outer catches, this failure keeps cmd at 0 and sets no message.
					netResp = new NetworkResponse(null, false);

					if (handler != null) {
						handler.netResultReceived(netResp);
					}
				}
				// Reached only when none of the early returns above was taken.
				is.close();
				return;
			} catch (ConnectTimeoutException cte) {
				cte.printStackTrace();
				if (handler != null) {
					NetworkResponse resp = new NetworkResponse();
					resp.cmd = reqCmd;
					resp.responseStatus = NET_CONN_FAILURE;
					resp.response1 = cte.getMessage();
					handler.netResultReceived(resp);
				}
				closeNetwork();
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				if (handler != null) {
					NetworkResponse resp = new NetworkResponse();
					resp.cmd = reqCmd;
					resp.responseStatus = NET_CONN_FAILURE;
					resp.response1 = uhe.getMessage();
					handler.netResultReceived(resp);
				}
				closeNetwork();
			} catch (SocketException se) {
				se.printStackTrace();
				if (handler != null) {
					NetworkResponse resp = new NetworkResponse();
					resp.cmd = reqCmd;
					resp.responseStatus = NET_CONN_FAILURE;
					resp.response1 = se.getMessage();
					handler.netResultReceived(resp);
				}
				closeNetwork();
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					NetworkResponse resp = new NetworkResponse();
					resp.cmd = reqCmd;
					resp.responseStatus = NET_RES_FAILURE;
					resp.response1 = e.getMessage();
					handler.netResultReceived(resp);
				}
				closeNetwork();
			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
				if (handler != null) {
					NetworkResponse resp = new NetworkResponse();
					resp.cmd = reqCmd;
					resp.responseStatus = NET_RES_FAILURE;
					resp.response1 = oome.getMessage();
					handler.netResultReceived(resp);
				}
				closeNetwork();
				Runtime.getRuntime().gc();
			} finally {
				// Runs on every path, the early returns included, and releases the single
				// connection.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Interrupts all request threads in the group and drops it; getInstance creates a new one. If
	 * the group is already null, the call throws inside the try, and only the stack trace is
	 * printed.
	 */
	public void closeNetwork() {
		try {
			networkThreads.interrupt();
			networkThreads = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ================================================================================
	// requests

	public void requestIapAdInfoGetTransaction(String requestUrlOrXml,
			String serverVerifyKey, NetResultHandler handler) {
		Log.i(TAG, "###requestIapAdInfoGetTransaction: " + requestUrlOrXml);

		// Set before the thread starts, so the check in run uses this key unless another request
		// call replaces it first.
		mIapAdServerVerifyKey = serverVerifyKey;

		NetworkThread thread = new NetworkThread(requestUrlOrXml, CMD_IAP_AD_INFO,
				HTTP_GET, handler);
		thread.start();
	}

	public void requestIapPromoGetTransaction(String requestUrlOrXml,
			String serverVerifyKey, NetResultHandler handler) {
		Log.i(TAG, "###requestIapPromoGetTransaction: " + requestUrlOrXml);

		// Same as the ad-info request, but tagged CMD_IAP_PROMO, which also goes through the "sp"
		// check.
		mIapAdServerVerifyKey = serverVerifyKey;

		NetworkThread thread = new NetworkThread(requestUrlOrXml, CMD_IAP_PROMO,
				HTTP_GET, handler);
		thread.start();
	}
}
