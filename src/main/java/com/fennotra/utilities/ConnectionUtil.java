/*
 * Fetches web pages through one shared Apache HttpClient, built when the class loads and
 * optionally routed through the proxy named by the proxy system property. The GET, POST and
 * download methods share one retry loop. Each attempt sends a browser User-Agent plus any caller
 * headers and treats a status of 300 or more as an HttpResponseException. A 404 stops retrying at
 * once, and the max.retry system property sets the attempt count. getAndSaveContent and
 * saveContent skip the network when the cache file already exists, while getContent and
 * getContentPost always fetch and only write the cache.
 */
package com.fennotra.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionUtil {
	public static Logger log = LoggerFactory.getLogger(ConnectionUtil.class);	
	/**
	 * Assigned only by the static initializer, so every method uses the same timeouts and proxy
	 * for the life of the JVM.
	 */
	private static HttpClient CLIENT;
	
	static{
		try {
			CLIENT = createClient();
		}catch(Exception ex) {
			log.error("Failed to create http client. System now exits", ex);
			// Without a client no method here can work, so a failure ends the process with exit
			// status 1 instead of leaving CLIENT null.
			System.exit(1);
		}
	}
	
	
	/**
	 * Returns the first non-blank UTF-8 body and writes it to cacheFile when one is given. If
	 * every attempt read a blank body, the last blank body is returned; if the attempts hit 404 or
	 * failed without reading a body, the result is null. For example, with max.retry=3, a blank
	 * body, then a 503, then a 200 with text returns that text on the third attempt.
	 */
	public static String getContent(String url, File cacheFile, Map<String, String> headers) throws Exception{
		String doc = null;
		int retry = 1;
		// A missing or non-numeric max.retry falls back to 1, a single attempt; zero or a negative
		// value skips the loop and returns null.
		int max = NumberUtils.toInt(System.getProperty("max.retry"), 1);
		while(retry <= max) {
			if(retry > 1)
				log.info("Retry making get request. Retry={}. url={}", retry, url);
			try{
				HttpGet get = new HttpGet(url);
				get.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
				if(headers != null)
					headers.forEach((k, v) -> get.addHeader(k, v));				
				HttpResponse res = CLIENT.execute(get);
				// The connection is released before throwing, so the pool gets it back; the catch
				// below then decides whether to retry.
				if(res.getStatusLine().getStatusCode() >= 300) {
					get.releaseConnection();
					throw new HttpResponseException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
				}
				doc = IOUtils.toString(res.getEntity().getContent(), StandardCharsets.UTF_8);
				get.releaseConnection();
				if(StringUtils.isBlank(doc)) {
					// This increments and skips the increment at the loop's end, so a blank body
					// costs exactly one attempt.
					retry ++;
					continue;
				}
				if(cacheFile != null) 
					FileUtils.write(cacheFile, doc, StandardCharsets.UTF_8);
				break;
			}catch(HttpResponseException ex) {
				int sts = ex.getStatusCode();
				// Any status other than 404 is retried. A 404 leaves the loop at once and returns
				// whatever doc already held.
				if(sts != 404) {
					retry++;
					continue;
				}
				log.error("Failed to get {}. Stop retrying due to 404", url, ex);
				break;
			}catch(Exception ex) {
				// Other failures, such as I/O errors, timeouts or a failed cache write, fall
				// through to the increment below. The stack trace is logged only on the last
				// attempt.
				if(retry < max)
					log.error("Failed to get {}. Retry = {}", url, retry);
				else
					log.error("Failed to get {}. Retry = {}", url, retry, ex);
			}
			retry++;
		}
		return doc;
	}
	
	/**
	 * Uses the same retry loop and return rules as getContent but sends a POST. The form map is
	 * URL-encoded as UTF-8, and a null or empty form sends no body.
	 */
	public static String getContentPost(String url, File cacheFile, Map<String, String> headers, Map<String, String> form) throws Exception{
		String doc = null;
		int retry = 1;
		int max = NumberUtils.toInt(System.getProperty("max.retry"), 1);
		while(retry <= max) {
			if(retry > 1)
				log.info("Retry making get request. Retry={}. url={}", retry, url);
			try{
				HttpPost post = new HttpPost(url);
				post.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
				if(headers != null)
					headers.forEach((k, v) -> post.addHeader(k, v));
				if(form != null && form.size() > 0) {
					List<NameValuePair> frmData = new ArrayList<>();
					for(Map.Entry<String, String> ent : form.entrySet()) {
						frmData.add(new BasicNameValuePair(ent.getKey(), ent.getValue()));
					}
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(frmData, Consts.UTF_8);
					post.setEntity(entity);
				}				
				HttpResponse res = CLIENT.execute(post);
				if(res.getStatusLine().getStatusCode() >= 300) {
					post.releaseConnection();
					throw new HttpResponseException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
				}
				doc = IOUtils.toString(res.getEntity().getContent(), StandardCharsets.UTF_8);
				post.releaseConnection();
				if(StringUtils.isBlank(doc)) {
					retry ++;
					continue;
				}
				if(cacheFile != null) 
					FileUtils.write(cacheFile, doc, StandardCharsets.UTF_8);
				break;
			}catch(HttpResponseException ex) {
				int sts = ex.getStatusCode();
				if(sts != 404) {
					retry++;
					continue;
				}
				log.error("Failed to get {}. Stop retrying due to 404", url, ex);
				break;
			}catch(Exception ex) {
				if(retry < max)
					log.error("Failed to get {}. Retry = {}", url, retry);
				else
					log.error("Failed to get {}. Retry = {}", url, retry, ex);
			}
			retry++;
		}
		return doc;
	}
	
	/**
	 * Returns the content of an existing cacheFile without any request. Otherwise it runs
	 * getContent's retry loop.
	 */
	public static String getAndSaveContent(String url, File cacheFile, Map<String, String> headers) throws Exception{
		if(cacheFile != null && cacheFile.exists()) {
			log.info("Loading from cache file: {}", cacheFile.getAbsolutePath());
			return FileUtils.readFileToString(cacheFile, StandardCharsets.UTF_8);
		}
		String doc = null;
		int retry = 1;
		int max = NumberUtils.toInt(System.getProperty("max.retry"), 1);
		while(retry <= max) {
			if(retry > 1)
				log.info("Retry making get request. Retry={}. url={}", retry, url);
			try{
				HttpGet get = new HttpGet(url);
				get.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
				if(headers != null)
					headers.forEach((k, v) -> get.addHeader(k, v));
				// The pause sits inside the loop, so it also spaces out the retries.
				Thread.sleep(Constants.SLEEP_TIME);
				HttpResponse res = CLIENT.execute(get);
				if(res.getStatusLine().getStatusCode() >= 300) {
					get.releaseConnection();
					throw new HttpResponseException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
				}
				doc = IOUtils.toString(res.getEntity().getContent(), StandardCharsets.UTF_8);
				get.releaseConnection();
				if(StringUtils.isBlank(doc)) {
					retry ++;
					continue;
				}
				if(cacheFile != null) 
					FileUtils.write(cacheFile, doc, StandardCharsets.UTF_8);
				break;
			}catch(HttpResponseException ex) {
				int sts = ex.getStatusCode();
				if(sts != 404) {
					retry++;
					continue;
				}
				log.error("Failed to get {}. Stop retrying due to 404", url, ex);
				break;
			}catch(Exception ex) {
				if(retry < max)
					log.error("Failed to get {}. Retry = {}", url, retry);
				else
					log.error("Failed to get {}. Retry = {}", url, retry, ex);
			}
			retry++;
		}
		return doc;
	}
	
	/**
	 * Streams the response entity straight to cacheFile instead of building a String, so binary
	 * content is kept as is. It returns at once if the file exists, sleeps once before the first
	 * attempt, and reports failures only through the log.
	 */
	public static void saveContent(String url, File cacheFile) throws Exception{
		if(cacheFile != null && cacheFile.exists()) {
			return;
		}
		Thread.sleep(Constants.SLEEP_TIME);
		log.info("Start making get request: url={}", url);
		int retry = 1;
		int max = NumberUtils.toInt(System.getProperty("max.retry"), 1);
		while(retry <= max) {
			if(retry > 1)
				log.info("Retry making get request. Retry={}. url={}", retry, url);
			try{
				HttpGet get = new HttpGet(url);
				get.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
				HttpResponse res = CLIENT.execute(get);
				if(res.getStatusLine().getStatusCode() >= 300) {
					get.releaseConnection();
					throw new HttpResponseException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
				}
				// With a null cacheFile the body is never read; the connection is only released.
				if(cacheFile != null) {
					cacheFile.getParentFile().mkdirs();
					cacheFile.createNewFile();
					try(FileOutputStream out = new FileOutputStream(cacheFile)) {
						res.getEntity().writeTo(out);
					}
				}
				get.releaseConnection();
				break;
			}catch(HttpResponseException ex) {
				int sts = ex.getStatusCode();
				if(sts != 404) {
					retry++;
					continue;
				}
				log.error("Failed to get {}. Stop retrying due to 404", url, ex);
				break;
			}catch(Exception ex) {
				// Removing a partly written file keeps a later call's exists check from taking it
				// as a finished download. deleteQuietly ignores a null or missing file.
				FileUtils.deleteQuietly(cacheFile);
				if(retry < max)
					log.error("Failed to get {}. Retry = {}", url, retry);
				else
					log.error("Failed to get {}. Retry = {}", url, retry, ex);
			}
			retry++;
		}
	}
	
	public static HttpClient getInstance() {
		return CLIENT;
	}
	
	/**
	 * Parses the proxy property as host:port; for example, localhost:3128 gives host localhost and
	 * port 3128. A value that fails to parse, such as one with no port, is logged, and the client
	 * is built without a proxy.
	 */
	public static HttpClient createClient() throws Exception {
		String proxyConfig = System.getProperty("proxy");
		HttpHost proxy = null;
		if(proxyConfig != null) {
			try {
				String[] pr = proxyConfig.split(":");
				proxy = new HttpHost(pr[0], Integer.parseInt(pr[1]));
				log.info("Proxy in use: {}", proxyConfig);
			}catch(Exception ex) {
				log.warn("Failed to create proxy. Input: {}", proxyConfig, ex);
			}
			
		}
		
		return createClient(proxy);
	}

	
	/**
	 * All three limits are 20 seconds: connecting, waiting for a pooled connection, and waiting
	 * for data on the socket. A null proxy means direct connections.
	 */
	public static HttpClient createClient(HttpHost proxy) throws Exception {
		RequestConfig config = RequestConfig.custom()
											.setConnectTimeout(20000)
											.setConnectionRequestTimeout(20000)
											.setSocketTimeout(20000)
											.build();

        HttpClientBuilder builder =  HttpClients.custom()
        										.setDefaultRequestConfig(config);
        if(proxy != null)
        	builder.setProxy(proxy);
        return builder.build();
	}

}
