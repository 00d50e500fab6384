/*
 * Checks the two HttpTask clients, picked by the class code "HUC" or "DHC", against the game
 * server that Device starts, and checks how HttpPostResponseHandler maps statuses to results.
 * exercise sends real GET and POST requests through each client and reads back what the server
 * recorded through last(), then covers failed requests and maintenance mode. The handler test
 * builds bare HttpResponse objects, so it needs no server.
 */
package jp.selvonia.samurai.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.GameServer;

/** Both HTTP clients against the game server stand-in, and the POST status mapping. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private static final String API = "https://app-host.example/api/";

    /**
     * Gives the newest request the server recorded, so it must follow a request; an empty log
     * makes get(-1) throw.
     */
    private static GameServer.Call last(GameServer server) {
        List<GameServer.Call> calls = server.calls();
        return calls.get(calls.size() - 1);
    }

    /**
     * POST failures come back as a JSON object with an "error" key; a body that is not JSON, such
     * as "", makes the JSONObject constructor throw.
     */
    private static boolean isError(String json) throws Exception {
        return new JSONObject(json).has("error");
    }

    /** GET and POST with params, headers and agent; 503; failures. Cookies: the stand-in sets none. */
    private static void exercise(GameServer server, String clazz) throws Exception {
        server.reset();
        String ua = "agent-" + clazz;
        // The query parameter a=1 in the URL and the added version parameter must both reach the
        // server next to the header and agent.
        assertEquals("{\"result\":true}", HttpTask.newInstance(API + "version/check?a=1", clazz).setUserAgent(ua)
                .addHeader("X-APP-CODE", "samurai").addParam("version", "1.0").executeGet());
        GameServer.Call get = last(server);
        assertEquals(List.of("GET", "1", "1.0", ua, "samurai"), List.of(get.method(), get.param("a"),
                get.param("version"), get.header("User-Agent"), get.header("X-APP-CODE")));

        // The registrationId value holds a space, a non-ASCII letter and an ampersand, so it
        // arrives as "r é&1" only if the client encodes the form body. The installingApp[] values
        // must arrive as repeated values, in order.
        assertEquals("{\"result\":false}", HttpTask.newInstance(API + "device/register", clazz).setUserAgent(ua)
                .addHeader("X-APP-CODE", "samurai").addParam("registrationId", "r é&1").addParam("username", "nobody")
                .addArrayParam("installingApp[]", List.of("x", "y")).executePost());
        GameServer.Call post = last(server);
        assertEquals(List.of("POST", "r é&1", "nobody", ua, "samurai"), List.of(post.method(),
                post.param("registrationId"), post.param("username"), post.header("User-Agent"), post.header("X-APP-CODE")));
        assertEquals(List.of("x", "y"), post.params().get("installingApp[]"));

        // One URL is an unknown path and the other is a closed local port. POST reports either
        // failure as error JSON, while GET returns an empty string.
        for (String url : new String[] {API + "missing", "https://127.0.0.1:1/"}) {
            assertTrue(clazz + url, isError(HttpTask.newInstance(url, clazz).executePost()));
            assertEquals(clazz + url, "", HttpTask.newInstance(url, clazz).executeGet());
        }

        // In maintenance mode the clients differ. DHC returns the text SERVICE_UNAVAILABLE for
        // both methods, while HUC returns "" for GET and error JSON for POST.
        server.setMaintenance(true);
        String get503 = HttpTask.newInstance(API + "version/check", clazz).executeGet();
        String post503 = HttpTask.newInstance(API + "user/create", clazz).executePost();
        if (clazz.equals("DHC")) {
            assertEquals(List.of("SERVICE_UNAVAILABLE", "SERVICE_UNAVAILABLE"), List.of(get503, post503));
        } else {
            assertEquals("", get503);
            assertTrue(post503, isError(post503));
        }
    }

    @Test
    public void bothClientsTalkToTheGameServer() throws Exception {
        // Both runs share one Device, so they share one server.
        GameServer server = new Device().server;
        exercise(server, "HUC");
        exercise(server, "DHC");
    }

    private static HttpResponse response(int status, String body) throws Exception {
        // The UTF-8 body lets the loop below check that the handler decodes "ü" correctly.
        BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "reason");
        r.setEntity(new StringEntity(body, "UTF-8"));
        return r;
    }

    @Test
    public void postResponseHandlerMapsStatuses() throws Exception {
        HttpPostResponseHandler handler = new HttpPostResponseHandler();
        // The statuses 200, 201, 400 and 401 give back the body unchanged.
        for (int status : new int[] {200, 201, 400, 401}) {
            assertEquals("{\"s\":\"" + status + " ü\"}", handler.handleResponse(response(status, "{\"s\":\"" + status + " ü\"}")));
        }
        assertEquals("SERVICE_UNAVAILABLE", handler.handleResponse(response(503, "down")));
        // Any status not handled above throws, even 204, which still carries a body here.
        for (int status : new int[] {204, 302, 404, 500}) {
            assertThrows(RuntimeException.class, () -> handler.handleResponse(response(status, "{}")));
        }
    }
}
