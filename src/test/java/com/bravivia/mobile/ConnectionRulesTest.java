/*
 * Sends requests through the current Connection to the stub server that ServerTest provides, then
 * reads the status returned and what the server received. Each test starts signed in through its
 * own ServerSession. post() always sends the same small body to DataAccept for record p1. Tests
 * prime failures on the stub, or change the token, ping answer or offline mode, before calling
 * post().
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.OAuthToken;
import com.bravivia.mobile.data.OpenAuth;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/** The rules under every upload and download: Connection's statuses, its one retry after a 401, and OpenAuth's refresh of an expired token. */
public class ConnectionRulesTest extends ServerTest {
    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void aRefusedRequestIsSentOnceMoreOnly() throws Exception {
        // Two 401s are primed. The first makes Connection refresh the token and resend once. The
        // second comes back unchanged, so exactly two requests arrive and the resend carries the
        // same body.
        mySession.server.failNext("dataaccept", 2, 401);
        assertEquals(401, post().statusCode);
        assertEquals(2, mySession.server.received("dataaccept").size());
        assertEquals("{\"#id\":\"p1\"}", mySession.server.received("dataaccept").get(1).text());
        assertTrue(mySession.server.received("token").stream().anyMatch(e -> e.text().contains("grant_type=refresh_token")));
    }

    @Test
    public void statusesAreTheServersOrTheNetworks() throws Exception {
        // A single primed 500 is returned as the status, and the stub's failure text becomes
        // errorMessage.
        mySession.server.failNext("dataaccept", 1, 500);
        Connection.ResponseObject failed = post();
        assertEquals(500, failed.statusCode);
        assertEquals("Failure set by the test: dataaccept", failed.errorMessage);

        // a site that fails its ping is still used while a session is held, not without one
        Connection.setPingRequired(app());
        mySession.server.failNext("ping", 2, 500);
        // While a token is held, two failed pings still let the request through with 200. Once the
        // token is cleared, the status is 2. A ping answer of "down" gives 0.
        assertEquals(200, post().statusCode);
        new OpenAuth(app()).setToken(null);
        assertEquals(2, post().statusCode);
        mySession.server.setPingAnswer("down");
        assertEquals(0, post().statusCode);

        ConnectionUtils.setOfflineModeActive(true);
        assertEquals(0, post().statusCode);
        // Offline mode returns 0 without a request. The count of 2 is the 500 from the first post
        // and the 200 after the failed pings. The posts answered 2 and 0 never reached DataAccept.
        assertEquals(2, mySession.server.received("dataaccept").size());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheRequest() throws Exception {
        OpenAuth auth = new OpenAuth(app());
        OAuthToken token = auth.getToken();
        // A received time at the epoch makes the token count as expired, whatever its lifetime.
        token.ReceivedTime = new Date(0);
        auth.setToken(token);

        assertEquals(200, post().statusCode);
        assertNotEquals(token.AccessToken, auth.getToken().AccessToken);
        List<com.bravivia.stubserver.StubServer.Exchange> tokens = mySession.server.received("token");
        assertTrue(tokens.get(tokens.size() - 1).text().contains("grant_type=refresh_token"));
        // The refresh happens before the request, so DataAccept sees a single request and no 401
        // resend.
        assertEquals(1, mySession.server.received("dataaccept").size());
    }

    private static Connection.ResponseObject post() throws Exception {
        return ConnectionUtils.getCurrentConnection().PerformDataRequest(new URL(Connection.getRoot() + "/mobile/DataAccept.ashx?ID=p1"),
                new ByteArrayInputStream("{\"#id\":\"p1\"}".getBytes(StandardCharsets.UTF_8)), "application/xml");
    }
}
