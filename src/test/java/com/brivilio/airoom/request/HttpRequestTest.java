/*
 * Exercises the getJson, postJson and action calls of HttpRequest against a MockWebServer and
 * checks what was sent and which callbacks came back. Listener queues each callback so that
 * result() can wait for the one result and then exactly one onComplete, in that order. Each test
 * enqueues its canned replies before it makes requests, because the server answers them in enqueue
 * order, and then reads the recorded requests with takeRequest. action gets no enqueued reply and
 * is answered by whatever Device.startBackend started in setup.
 */
package com.brivilio.airoom.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivilio.airoom.Device;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * As a rule the server starts before each test and shuts down after it, so each test gets a
     * fresh port and reply queue.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private HttpRequest http;

    /** Records the callbacks in the order they come. */
    static class Listener extends HttpRequest.OnResultListener {
        /**
         * A blocking queue, because callbacks may arrive on another thread; result() reads it with
         * timeouts.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(JSONObject jobj, Response response) { events.add(jobj); }

        @Override
        public void onFail(HttpRequestError error) { events.add(error); }

        @Override
        public void onComplete() { events.add("complete"); }

        /** The one result, followed by exactly one onComplete. */
        Object result() throws InterruptedException {
            // Null if nothing arrives within 5 seconds, and the next assertion then fails as well.
            Object result = events.poll(5, TimeUnit.SECONDS);
            assertEquals("complete", events.poll(5, TimeUnit.SECONDS));
            // A quiet window of 200 ms catches a second result or a second onComplete.
            assertNull(events.poll(200, TimeUnit.MILLISECONDS));
            return result;
        }
    }

    @Before
    public void pointTheAppAtTheBackendStandIn() throws Exception {
        // Only the action test relies on this backend, since the other tests pass full
        // MockWebServer URLs.
        Device.startBackend(Device.backendData());
        http = HttpRequest.getInstance();
    }

    private HttpJsonRequestParam param() {
        // The space in "a b" shows up form-encoded as a+b, and the insertion order name, count, on
        // is the order checked in both the query and the body.
        return new HttpJsonRequestParam().put("name", "a b").put("count", 2).put("on", true);
    }

    @Test
    public void getJsonAppendsTheParametersAsAQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"answer\":1}"));
        server.enqueue(new MockResponse().setBody("{\"answer\":2}"));

        Listener first = new Listener();
        http.getJson(server.url("/get").toString(), param(), first);
        assertEquals(1, ((JSONObject) first.result()).getInt("answer"));
        assertEquals("/get?name=a+b&count=2&on=true", server.takeRequest().getPath());

        Listener second = new Listener();
        // A URL that already has a query gets the parameters joined with an ampersand rather than
        // a second question mark.
        http.getJson(server.url("/get?x=1").toString(), param(), second);
        assertEquals(2, ((JSONObject) second.result()).getInt("answer"));
        assertEquals("/get?x=1&name=a+b&count=2&on=true", server.takeRequest().getPath());
    }

    @Test
    public void postJsonSendsTheParametersAsAJsonBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Listener listener = new Listener();
        http.postJson(server.url("/post").toString(), param(), listener);
        listener.result();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // Exactly application/json, with no charset suffix.
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("{\"name\":\"a b\",\"count\":2,\"on\":true}", request.getBody().readUtf8());
    }

    @Test
    public void actionPostsTheTypeToTheActionUrl() throws Exception {
        HttpJsonRequestParam param = param();
        Listener listener = new Listener();
        http.action("GetConfig", param, listener);
        // The reply wraps its data in result, and index_url here is empty.
        assertEquals("", ((JSONObject) listener.result()).getJSONObject("result").getString("index_url"));
        // action writes the type into the caller's own param object, which is why it can be read
        // back after the call.
        assertEquals("GetConfig", new JSONObject(param.toString()).getString("type"));
    }

    @Test
    public void failuresReachOnFailWithTheirCode() throws Exception {
        // First a 500, then a 200 whose body is a JSON array rather than an object, so each causes
        // one failure.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        server.enqueue(new MockResponse().setBody("[1]"));
        String url = server.url("/").toString();

        assertEquals(HttpRequestError.HTTPERROR, failure(url));
        assertEquals(HttpRequestError.CONTENTERROR, failure(url));
        // The error reply is closed, so its connection is free for the next request.
        server.takeRequest();
        // MockWebServer numbers requests on each connection from 0, so 1 shows that the second
        // request reused the first one's connection.
        assertEquals(1, server.takeRequest().getSequenceNumber());
        server.shutdown();
        // Once the server is shut down the connection fails, which is reported as IOERROR.
        assertEquals(HttpRequestError.IOERROR, failure(url));
    }

    private int failure(String url) throws InterruptedException {
        Listener listener = new Listener();
        http.getJson(url, param(), listener);
        // Expects the single result to be an HttpRequestError, whose code is the value compared.
        return ((HttpRequestError) listener.result()).getErrorCode();
    }
}
