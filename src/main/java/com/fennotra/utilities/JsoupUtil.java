/*
 * Loads jsoup Documents from a cache file when it exists; otherwise it pauses for
 * Constants.SLEEP_TIME, fetches the URL and caches the raw text. Every loader sets the given base
 * URI on the result, so relative links resolve against it whatever the source. getDocXML and
 * getDoc make one fluent-API request with no retry, while getDocHttps uses ConnectionUtil's shared
 * client and retry loop.
 */
package com.fennotra.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Request;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsoupUtil {
	public static Logger log = LoggerFactory.getLogger(JsoupUtil.class);
	public static Document getDocXML(String baseUri, String url, File cacheFile) throws Exception {
		Document doc = null;
		if(cacheFile != null && cacheFile.exists()) {
			log.info("Loading  from cache file {}", cacheFile.getAbsolutePath());
			// Both branches use jsoup's XML parser, so HTML fixes such as adding html and body
			// elements are not applied.
			doc = Jsoup.parse(new FileInputStream(cacheFile), "UTF-8", baseUri, Parser.xmlParser());
		}else {
			Thread.sleep(Constants.SLEEP_TIME);
			log.info("Start making get request: url={}", url);
			String content = Request.Get(url).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36")
											 .execute()
											 .returnContent()
											 .asString(StandardCharsets.UTF_8);
			doc = Jsoup.parse(content, baseUri, Parser.xmlParser());
			if(cacheFile != null)
				FileUtils.write(cacheFile, content, StandardCharsets.UTF_8);
		}
		doc.setBaseUri(baseUri);
		return doc;
	}
	
	public static Document getDoc(String baseUri, String url, File cacheFile) throws Exception {
		Document doc = null;
		if(cacheFile != null && cacheFile.exists()) {
			log.info("Loading  from cache file {}", cacheFile.getAbsolutePath());
			doc = Jsoup.parse(cacheFile, "UTF-8");
		}else {
			Thread.sleep(Constants.SLEEP_TIME);
			log.info("Start making get request: url={}", url);
			// returnContent throws on a status of 300 or more, so error pages are never cached.
			// These requests allow 60 seconds to connect and to read.
			String content = Request.Get(url).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36")
											 .connectTimeout(60000)
											 .socketTimeout(60000)
											 .execute()
											 .returnContent()
											 .asString(StandardCharsets.UTF_8);
			doc = Jsoup.parse(content);
			if(cacheFile != null)
				FileUtils.write(cacheFile, content, StandardCharsets.UTF_8);
		}
		doc.setBaseUri(baseUri);
		return doc;
	}
	
	public static Document getDocHttps(String baseUri, String url, File cacheFile, Map<String, String> headers) throws Exception {
		Document doc = null;
		if(cacheFile != null && cacheFile.exists()) {
			log.info("Loading  from cache file {}", cacheFile.getAbsolutePath());
			doc = Jsoup.parse(cacheFile, "UTF-8");
		}else {
			Thread.sleep(Constants.SLEEP_TIME);
			log.info("Start making get request: url={}", url);
			// getContent writes a non-blank body to cacheFile by itself and retries up to
			// max.retry times, with no pause between its attempts.
			String content = ConnectionUtil.getContent(url, cacheFile, headers);
			doc = Jsoup.parse(content);
			if(cacheFile != null && StringUtils.isNotBlank(content))
				FileUtils.write(cacheFile, content, StandardCharsets.UTF_8);
		}
		doc.setBaseUri(baseUri);
		return doc;
	}
	
	public static Document getDoc(String url, File cacheFile) throws Exception {
		return getDoc("", url, cacheFile);
	}
}
