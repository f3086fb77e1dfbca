/*
 * Thin static front for one shared AsyncHttpClient: every get and post overload forwards its URL,
 * optional RequestParams and handler unchanged to that same client. The handler's declared type
 * only picks which overload the compiler binds, so results come back through the handler's
 * callbacks, not through a return value.
 */
package com.zenlavo.xhome.services;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	private static final int TIME_OUT = 30 * 1000; // 30 秒
	/**
	 * Created once when the class loads and shared by every call, so a setting changed on it
	 * applies to all later requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// AsyncHttpClient takes milliseconds, so requests wait up to 100 seconds.
		client.setTimeout(100000);
	}

	public static void get(String urlString, AsyncHttpResponseHandler res) // 用一个完整url获取一个string对象
	{
		client.get(urlString, res);
	}

	public static void get(String urlString, BinaryHttpResponseHandler res) // 用一个完整url获取二进制数据
	{
		client.get(urlString, res);
	}

	public static void get(String urlString, JsonHttpResponseHandler res) // 用一个完整url获取一个格式化为json对象
	{
		client.get(urlString, res);
	}

	public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler res) // url里面带参数
	{
		client.get(urlString, params, res);
	}

	public static void get(String urlString, RequestParams params, JsonHttpResponseHandler res) // 带参数，获取json对象或者数组
	{
		client.get(urlString, params, res);
	}

	/**
	 * Returns the shared instance itself, so callers can change headers or timeouts for every
	 * other request made through this class.
	 */
	public static  AsyncHttpClient getClient() {
		return client;
	}

	public static void post(String urlString, AsyncHttpResponseHandler res) // 用一个完整url获取一个string对象
	{
		client.post(urlString, res);
	}

	public static void post(String urlString, BinaryHttpResponseHandler res) // 用一个完整url获取二进制数据
	{
		client.post(urlString, res);
	}

	public static void post(String urlString, JsonHttpResponseHandler res) // 用一个完整url获取一个json对象
	{
		client.post(urlString, res);
	}

	public static void post(String urlString, RequestParams params, AsyncHttpResponseHandler res) // url里面带参数
	{
		client.post(urlString, params, res);
	}

	public static void post(String urlString, RequestParams params, JsonHttpResponseHandler res) // 带参数，获取json对象或者数组
	{
		client.post(urlString, params, res);
	}
}
