/*
 * Tests the asynchronous executor, its pair parsing and its file downloads, plus the synchronous
 * executor's failure cases, against a local JDK HttpServer. The server records each request as
 * method, URI and body, answers "served <path>", gives 404 for paths starting with /missing and
 * delays /slow by 400 ms. Each test gets its own server and started MainActivity, both torn down
 * afterwards. Asynchronous results are polled from the executor's shared response or from the
 * engine record.
 */
package com.valnezo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.valnezo.troika.Engine;
import com.valnezo.troika.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestAsynchExecutorTest {
	/**
	 * Synchronized because handler threads from the cached pool add to it while the test thread
	 * reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String base;
	private ActivityController<MainActivity> controller;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().startsWith("/slow")) {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
				}
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] answer = ("served " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200,
					answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		// The cached pool lets /slow sleep without holding up a request sent after it; the default
		// executor would serve them one at a time.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		server.stop(0);
		controller.pause().stop().destroy();
	}

	private static String awaitResponse() throws InterruptedException {
		// Polls every 20 ms for up to 250 rounds, about 5 s, while the response is empty. It
		// returns whatever is there, which may still be "".
		for (int wait = 0; HttpRequestAsynchExecutor.getResponse().isEmpty() && wait < 250; wait++) {
			Thread.sleep(20);
		}
		return HttpRequestAsynchExecutor.getResponse();
	}

	@Test
	public void requestsFromTheStartedAppReachTheServerAndAnswer() throws Exception {
		// The second argument becomes the query string of a GET and the third a form POST body, as
		// the recorded requests below show.
		HttpRequestAsynchExecutor.executeAsynchRequest(base + "/score", "user=ann&points=7", null);
		assertEquals("served /score", awaitResponse());
		HttpRequestAsynchExecutor.clearResponse();
		assertEquals("", HttpRequestAsynchExecutor.getResponse());
		HttpRequestAsynchExecutor.executeAsynchRequest(base + "/post", null, "name=a b&bad&points=7");
		assertEquals("served /post", awaitResponse());
		// The trailing space is the empty body of the GET.
		assertEquals("GET /score?user=ann&points=7 ", requests.get(0));
		assertTrue(requests.get(1), requests.get(1).startsWith("POST /post "));
		// substring(11) skips "POST /post ", which is 11 characters. The pairs are sorted because
		// the body's pair order is not fixed. "bad" has no '=' and is dropped, and the space
		// arrives as '+'.
		assertEquals(Arrays.asList("name=a+b", "points=7"), Arrays.stream(requests.get(1).substring(11).split("&")).sorted()
				.collect(java.util.stream.Collectors.toList()));

		// /slow answers about 400 ms after /next. Checking again after 800 ms shows that the later
		// request's answer is the one kept.
		HttpRequestAsynchExecutor.executeAsynchRequest(base + "/slow", null, null);
		HttpRequestAsynchExecutor.executeAsynchRequest(base + "/next", null, null);
		assertEquals("served /next", awaitResponse());
		Thread.sleep(800);
		assertEquals("served /next", HttpRequestAsynchExecutor.getResponse());
	}

	@Test
	public void failedRequestsGiveNoResponse() throws Exception {
		// The 404 takes the status branch. Once the server is stopped the connection fails and the
		// catch returns null.
		assertNull(HttpRequestSynchExecutor.executeRequest(base + "/missing", null, null));
		server.stop(0);
		assertNull(HttpRequestSynchExecutor.executeRequest(base + "/score", null, null));
		HttpRequestAsynchExecutor.executeAsynchRequest(base + "/score", null, "a=1");
		// A failed asynchronous request leaves the shared response at "".
		Thread.sleep(300);
		assertEquals("", HttpRequestAsynchExecutor.getResponse());
	}

	@Test
	public void postValuesKeepOnlyWholePairs() {
		// Worked through: a=1 is replaced by a=4, b=2=3 has two '=', c= has an empty value and d
		// has no '=', so only a and e remain.
		HashMap<String, String> pairs = HttpRequestAsynchExecutor.convertPostValues("a=1&b=2=3&c=&d&a=4&e=5");
		assertEquals(2, pairs.size());
		assertEquals("4", pairs.get("a"));
		assertEquals("5", pairs.get("e"));
		assertNull(HttpRequestAsynchExecutor.convertPostValues(""));
		assertNull(HttpRequestAsynchExecutor.convertPostValues(null));
	}

	/**
	 * Polls for up to about 5 s until the record holds count lines made since this Engine was
	 * created.
	 */
	private static void awaitCalls(Engine engine, int count) throws InterruptedException {
		for (int wait = 0; engine.calls().size() < count && wait < 250; wait++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void downloadsLandInExternalFilesOnceAndFailuresAreReported() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.valnezo.billiards/files/level1.dat");
		// Made before the downloads, so calls() counts only what they report.
		Engine engine = new Engine();
		HttpRequestAsynchExecutor.downloadFileAndSaveToExternalMemory(base + "/level1", "level1.dat");
		awaitCalls(engine, 1);
		assertEquals("served /level1", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The same name is reported again, but the last check shows the server saw /level1 only
		// once.
		HttpRequestAsynchExecutor.downloadFileAndSaveToExternalMemory(base + "/level1", "level1.dat");
		awaitCalls(engine, 2);
		HttpRequestAsynchExecutor.downloadFileAndSaveToExternalMemory(base + "/missing", "missing.dat");
		awaitCalls(engine, 3);
		// A failed download is reported as its name with "ERROR:" in front.
		assertEquals(Arrays.asList("setReturnedFileNameForJustDownloadedFile level1.dat",
				"setReturnedFileNameForJustDownloadedFile level1.dat",
				"setReturnedFileNameForJustDownloadedFile ERROR:missing.dat"), engine.calls());
		assertEquals(1, requests.stream().filter(request -> request.contains("/level1")).count());
	}
}
