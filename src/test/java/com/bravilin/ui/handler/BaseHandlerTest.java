package com.bravilin.ui.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.lz.AppCase;
import com.lz.Screens;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/** How BaseHandler reads the backend's answers, and the in-flight queue of AsyncHttpClient. */
public class BaseHandlerTest extends AppCase {
	/**
	 * Read once, when the class is initialized, and passed to every request.
	 */
	private static final Context APP = RuntimeEnvironment.getApplication();

	/**
	 * Makes one request with no parameters and returns the handler after its callback has run
	 * exactly once: it waits up to 20 s for the first call, then leaves room for a late duplicate
	 * before counting.
	 */
	private static BaseHandler ask(String url) throws InterruptedException {
		BaseHandler handler = new BaseHandler();
		AtomicInteger calls = new AtomicInteger();
		handler.request(APP, url, null, calls::incrementAndGet);
		assertTrue(Screens.await(() -> calls.get() > 0));
		// Half a second lets a second callback from the network thread be posted to the main
		// looper, so the next looper pass would run it.
		Thread.sleep(500);
		Screens.await(() -> true); // a second answer would have come by now
		assertEquals(1, calls.get());
		return handler;
	}

	@Test
	public void anErrorAnswerKeepsItsMessageAndCode() throws Exception {
		BackendServer.start().reset();
		BaseHandler handler = ask(BaseHandler.NOTIFY_COUNTS); // nobody signed in
		assertEquals("请先登录", handler.getErrorMsg());
		assertEquals(BaseHandler.NO_LOGIN_ERROR, handler.getErrorCode());
		assertFalse(handler.isSuccess());
	}

	@Test
	public void anAnswerThatIsNotJsonIsReportedAsMalformed() throws Exception {
		BackendServer.start().reset();
		// An HTML page rather than JSON: the handler cannot parse the body, so it sets its own
		// message and puts error_code -9999 in the object getRequest returns.
		BaseHandler handler = ask("http://api.magazine.example:6060/pages/system/agreements.html");
		assertEquals("返回数据格式异常", handler.getErrorMsg());
		assertEquals("-9999", handler.getRequest().optString("error_code"));
	}

	@Test
	public void aRequestToAUrlStillInFlightIsDroppedButOneWithOtherParametersIsSent() throws Exception {
		// A listener on a free port that accepts connections but never writes, so a request stays
		// in flight until its socket is closed.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.json";
		AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
		new BaseHandler().request(APP, url, null, first::incrementAndGet);
		Socket held = silent.accept(); // the first request is in flight and gets no answer yet
		// Same URL and no parameters as the first while that one is pending: its callback must
		// stay at zero.
		new BaseHandler().request(APP, url, null, second::incrementAndGet);
		Bundle page2 = new Bundle();
		page2.putString("page", "2");
		AtomicInteger other = new AtomicInteger();
		new BaseHandler().request(APP, url, page2, other::incrementAndGet); // the same URL with other parameters is sent
		// If the page-2 request were dropped too, the second accept would block; the 5 s timeout
		// makes it throw and fail the test instead.
		silent.setSoTimeout(5000);
		Socket heldToo = silent.accept();
		// Gives the duplicate time to connect if it had been sent; it would then fail with the
		// others and call back.
		Thread.sleep(500);
		silent.close();
		held.close(); // the first request fails now and leaves the queue
		heldToo.close();
		// Both sent requests call back once their sockets close unanswered, a failure included;
		// the 300 ms afterwards leaves time for any callback of the dropped one.
		assertTrue(Screens.await(() -> first.get() == 1 && other.get() == 1));
		Thread.sleep(300);
		assertEquals(0, second.get());
	}
}
