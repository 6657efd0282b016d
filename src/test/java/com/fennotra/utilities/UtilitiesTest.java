/*
 * Tests ConnectionUtil, CrawlerUtil and JsoupUtil against a loopback HttpServer that is started
 * once for the class. The handler records the request count and the last X-Test header,
 * Content-Type and body in static fields, so a test makes a call and then reads what the server
 * saw. Every request overwrites those fields, so each assertion must follow the call it checks.
 * Cache files go in a fresh temporary folder per test.
 */
package com.fennotra.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

public class UtilitiesTest {
	private static HttpServer server;
	private static String base;
	/**
	 * Lets a test prove a cached read made no request at all.
	 */
	private static final AtomicInteger REQUESTS = new AtomicInteger();
	/**
	 * Volatile because the handler writes on a server thread while the test reads on its own.
	 */
	private static volatile String lastHeader, lastContentType, lastBody;

	/**
	 * Injected anew for each test, so cache files never carry over.
	 */
	@TempDir
	Path dir;

	/** Answers /blank with an empty body, /xml with XML, /error with status 500 and any other path with HTML. */
	@BeforeAll
	public static void startServer() throws Exception {
		// Port 0 asks for any free port, and backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, so any URL under base reaches this handler.
		server.createContext("/", ex -> {
			REQUESTS.incrementAndGet();
			lastHeader = ex.getRequestHeaders().getFirst("X-Test");
			lastContentType = ex.getRequestHeaders().getFirst("Content-Type");
			lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			String body = path.equals("/blank") ? "" : path.equals("/xml") ? "<Root><Item>x</Item></Root>" : "<html><body><p>hello</p></body></html>";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer no body follows; 0 would mean chunked.
			ex.sendResponseHeaders(path.equals("/error") ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// Built after start from the port actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getContentSendsHeadersAndCachesOnlyNonBlankBodies() throws Exception {
		File cache = dir.resolve("page.html").toFile();
		String doc = ConnectionUtil.getContent(base + "/page", cache, Map.of("X-Test", "yes"));
		assertEquals("yes", lastHeader);
		assertEquals("<html><body><p>hello</p></body></html>", doc);
		assertEquals(doc, FileUtils.readFileToString(cache, StandardCharsets.UTF_8));

		File blankCache = dir.resolve("blank.html").toFile();
		// Null headers are accepted; the blank body is returned but never written, so the file
		// stays absent.
		assertEquals("", ConnectionUtil.getContent(base + "/blank", blankCache, null));
		assertFalse(blankCache.exists());
	}

	@Test
	public void getContentPostSendsUrlEncodedForm() throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("q", "a b");
		form.put("name", "é&x");
		// Trace: "a b" gives a+b, "é" gives its UTF-8 bytes %C3%A9 and "&" gives %26, with
		// LinkedHashMap keeping q before name.
		ConnectionUtil.getContentPost(base + "/post", null, null, form);
		assertTrue(lastContentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("q=a+b&name=%C3%A9%26x", lastBody);
	}

	/**
	 * Fails the test after ten seconds rather than letting a stalled request hang the run.
	 */
	@Test
	@Timeout(10)
	public void getAndSaveContentReadsCacheFileAndNeverCachesAnErrorStatus() throws Exception {
		File cache = dir.resolve("cached.html").toFile();
		FileUtils.write(cache, "from cache", StandardCharsets.UTF_8);
		int before = REQUESTS.get();
		assertEquals("from cache", ConnectionUtil.getAndSaveContent(base + "/page", cache, null));
		assertEquals(before, REQUESTS.get());

		File errorCache = dir.resolve("error.html").toFile();
		// A 500 status yields null and leaves no cache file.
		assertNull(ConnectionUtil.getAndSaveContent(base + "/error", errorCache, null));
		assertFalse(errorCache.exists());
	}

	@Test
	public void saveContentWritesIntoNewFolder() throws Exception {
		// Neither new nor folder exists yet, so saveContent must create them.
		File cache = dir.resolve("new/folder/page.html").toFile();
		ConnectionUtil.saveContent(base + "/page", cache);
		assertEquals("<html><body><p>hello</p></body></html>", FileUtils.readFileToString(cache, StandardCharsets.UTF_8));
	}

	@Test
	public void writeAllTSVTakesHeaderFromFirstMapAndAppendsWithoutHeader() throws Exception {
		File out = dir.resolve("all.tsv").toFile();
		Map<String, String> first = new LinkedHashMap<>();
		first.put("b", "1");
		first.put("a", "2");
		// The header comes from the first map's key order, b then a.
		CrawlerUtil.writeAllTSV(out, List.of(first));
		// Appending writes only value rows, so this one-key map adds the single line "3".
		CrawlerUtil.writeAllTSV(out, List.of(Map.of("a", "3")), true);
		assertEquals(List.of("b\ta", "1\t2", "3"), Files.readAllLines(out.toPath()));
		// Trace: lowercase, then "/" to "_div_", ":" to "_col_", the space to "_" and "?" to
		// "_qm_", giving the doubled underscore after "col".
		assertEquals("a_div_b_col__c_qm_", CrawlerUtil.normalizeFileName("A/B: c?"));
	}

	@Test
	public void jsoupUtilParsesAndCachesEachFetch() throws Exception {
		File htmlCache = dir.resolve("doc.html").toFile();
		Document doc = JsoupUtil.getDoc(base + "/doc", htmlCache);
		assertEquals("hello", doc.select("p").text());
		assertTrue(htmlCache.exists());

		File xmlCache = dir.resolve("doc.xml").toFile();
		Document xml = JsoupUtil.getDocXML(base, base + "/xml", xmlCache);
		assertEquals("x", xml.select("Root > Item").text());
		// The XML parser keeps the case of "Root" and adds no html wrapper, so it is the first
		// child.
		assertEquals("Root", xml.child(0).tagName());
		assertTrue(xmlCache.exists());

		File httpsCache = dir.resolve("https.html").toFile();
		// Plain http is enough here, and the header map still reaches the server.
		Document https = JsoupUtil.getDocHttps(base, base + "/https", httpsCache, Map.of("X-Test", "https"));
		assertEquals("hello", https.select("p").text());
		assertEquals("https", lastHeader);
		assertTrue(httpsCache.exists());

		File blankHttpsCache = dir.resolve("blank-https.html").toFile();
		// As with getContent, a blank body leaves no cache file.
		JsoupUtil.getDocHttps(base, base + "/blank", blankHttpsCache, null);
		assertFalse(blankHttpsCache.exists());
	}
}
