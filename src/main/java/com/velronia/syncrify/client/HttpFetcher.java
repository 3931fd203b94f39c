/*
 * Wraps the client's server calls: fetchText and downloadFile hand off to HttpAgent, while
 * postForm makes its own form POST over HttpURLConnection.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import app.util.StringUtils;
import data.DataException;
import http.HttpAgent;
import logging.Logger;

/**
 * The client's HTTP calls to the backup server.
 */
public class HttpFetcher {

	/**
	 * @return the text at url, null when it can't be had
	 */
	public String fetchText(String url, int timeout) {
		try {
			return new HttpAgent(timeout).fetchText(url, false, null);
		} catch (DataException e) {
			// A failed fetch is logged as a warning and turned into null, so callers test for null
			// instead of catching DataException.
			Logger.log(Logger.WARNING, this, e.getMessage());
			return null;
		}
	}

	public boolean downloadFile(File file, String url) {
		return HttpAgent.download(file, url);
	}

	/**
	 * Posts params URL-encoded in charset.
	 * @return the response's text
	 */
	public String postForm(String url, Map<String, String> params, String charset, int timeout) throws IOException {
		// Pairs are joined with & in the map's iteration order, each side URL-encoded, so {name: a
		// b, id: 7} can give name=a+b&id=7.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(param.getKey(), charset)).append('=').append(URLEncoder.encode(param.getValue(), charset));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		// With output enabled, writing the body makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes(charset));
		out.close();
		// Any status of 400 or more throws, so only a successful response's body is read.
		if (connection.getResponseCode() >= 400)
			throw new IOException("Server returned " + connection.getResponseCode() + " for " + url);
		return StringUtils.readStream(connection.getInputStream());
	}
}
