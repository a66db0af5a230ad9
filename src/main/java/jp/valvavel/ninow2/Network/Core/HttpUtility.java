/*
 * Synchronous GET, POST, PUT and DELETE helpers over OkHttp 2. Each call builds a new OkHttpClient
 * with 1000-second timeouts, logs the request URL and the response through OperationLog, and
 * blocks on execute(), so callers must run them off the main thread. An I/O failure during the
 * call is logged and the method returns null instead of throwing, so every caller has to
 * null-check the Response.
 */
package jp.valvavel.ninow2.Network.Core;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.valvavel.ninow2.Common.OperationLog;

import okio.Buffer;

public class HttpUtility {
	public static int required_check() {
		return 0;
	}
	public static Response get(String url) {
		Request request = null;
		Response response = null;
		String fullpath = null;
		String methodName = null;

		// The request is built outside the try, so a malformed URL throws from Request.Builder
		// straight to the caller rather than returning null.
		request = new Request.Builder().url(url).get().build();
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(1000, TimeUnit.SECONDS);
		client.setReadTimeout(1000, TimeUnit.SECONDS);
		try {
			// Anonymous Object subclasses report their enclosing class and method, giving the
			// fully qualified HttpUtility class name and "get" as log tags without hard-coding
			// them.
			fullpath = new Object(){}.getClass().getEnclosingClass().getName();
			methodName = new Object(){}.getClass().getEnclosingMethod().getName();

			OperationLog.getInstance().task(fullpath, methodName, "[REQ(GET)]" + request.urlString());
			response = client.newCall(request).execute();
			OperationLog.getInstance().task(fullpath, methodName, "[RES]" + response.toString());
		} catch (Exception ex) {
			OperationLog.getInstance().exception(ex);
		}
		return response;
	}
	public static Response post(String url, RequestBody body) {
		Request request = null;
		Buffer buffer = null;
		Response response = null;
		String fullpath = null;
		String methodName = null;
		String data_size = "-1";

		// The body is written once into a scratch Buffer only to measure its byte count for
		// Content-Length, e.g. a 42-byte JSON body yields "42"; it is written again when the
		// request is sent, so the RequestBody must support being written more than once.
		buffer = new Buffer();
		try {
			body.writeTo(buffer);
			// If writeTo fails, data_size keeps its initial "-1" and that value is what goes into
			// the header.
			data_size = String.valueOf(buffer.size());
		} catch (IOException ex) {
			OperationLog.getInstance().exception(ex);
		} finally {
			buffer.close();
		}

		request = new Request.Builder()
				.addHeader("Content-Length", data_size)
				.url(url).post(body).build();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(1000, TimeUnit.SECONDS);
		client.setReadTimeout(1000, TimeUnit.SECONDS);
		client.setWriteTimeout(1000, TimeUnit.SECONDS);
		try {
			fullpath = new Object(){}.getClass().getEnclosingClass().getName();
			methodName = new Object(){}.getClass().getEnclosingMethod().getName();

			OperationLog.getInstance().task(fullpath, methodName, "[REQ(POST)]" + request.urlString());
			response = client.newCall(request).execute();
			OperationLog.getInstance().task(fullpath, methodName, "[RES]" + response.toString());
		} catch (IOException ex) {
			OperationLog.getInstance().exception(ex);
		}
		return response;
	}
	public static Response put(String url, RequestBody body) {
		Request request = null;
		Response response = null;
		String fullpath = null;
		String methodName = null;

		request = new Request.Builder().url(url).put(body).build();
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(1000, TimeUnit.SECONDS);
		client.setReadTimeout(1000, TimeUnit.SECONDS);
		try {
			fullpath = new Object(){}.getClass().getEnclosingClass().getName();
			methodName = new Object(){}.getClass().getEnclosingMethod().getName();

			OperationLog.getInstance().task(fullpath, methodName, "[REQ(PUT)]" + request.urlString());
			response = client.newCall(request).execute();
			OperationLog.getInstance().task(fullpath, methodName, "[RES]" + response.toString());
		} catch (IOException ex) {
			OperationLog.getInstance().exception(ex);
		}
		return response;
	}
	public static Response delete(String url) {
		Request request = null;
		Response response = null;
		String fullpath = null;
		String methodName = null;

		request = new Request.Builder().url(url).delete().build();
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(1000, TimeUnit.SECONDS);
		client.setReadTimeout(1000, TimeUnit.SECONDS);
		try {
			fullpath = new Object(){}.getClass().getEnclosingClass().getName();
			methodName = new Object(){}.getClass().getEnclosingMethod().getName();

			OperationLog.getInstance().task(fullpath, methodName, "[REQ(DELETE)]" + request.urlString());
			response = client.newCall(request).execute();
			OperationLog.getInstance().task(fullpath, methodName, "[RES]" + response.toString());
		} catch (IOException ex) {
			OperationLog.getInstance().exception(ex);
		}
		return response;
	}
}
