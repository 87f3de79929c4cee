/*
 * Checks the shared SyrotoUtils instance against Robolectric's simulated device, the host's real
 * network interfaces and a local HTTP server. Several tests change the singleton's public
 * URL_APP_IP field and restore it in a finally block, because every test and every test instance
 * gets the same object. URL expectations are built from fixed strings, so the base addresses and
 * paths must stay in step with SyrotoUtils.
 */
package com.syroto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyrotoUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Both fields hold the same singleton, so changes made by one test are seen by later tests
     * unless they are undone.
     */
    private final SyrotoUtils utils = SyrotoUtils.getInstance();

    @Test
    public void oneSharedInstanceNamesTheDevice() {
        assertSame(utils, SyrotoUtils.getInstance());
        // deviceAgent is expected to be the lowercased Build.MODEL.
        assertEquals(Build.MODEL.toLowerCase(), utils.deviceAgent);
    }

    @Test
    public void macFollowsTheWiredInterfaceInBothForms() throws Exception {
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        // A host without eth0, or with no hardware address, gives null, and both expected forms
        // then stay empty.
        byte[] hw = eth0 == null ? null : eth0.getHardwareAddress();
        String colons = "";
        String decimals = "";
        for (int i = 0; hw != null && i < hw.length; i++) {
            colons += String.format("%s%02x", i > 0 ? ":" : "", hw[i]);
            // Unsigned byte values are joined without separators, so bytes 0x0a and 0x01 give
            // "101", which parses to the long 101.
            decimals += hw[i] & 0xff;
        }
        assertEquals(colons, utils.getMacAddress(ctx, utils.MAC_TYPE_STRING));
        // With no address the integer form keeps its first value, 0.
        assertEquals(hw == null ? "0" : "" + Long.parseLong(decimals),
                utils.getMacAddress(ctx, utils.MAC_TYPE_INTEGER));
        // The AUTH URL takes the colon-separated MAC string as its stbid query value.
        assertEquals("http://203.0.113.10:12080/ott-auth/user/authoriry?stbid=" + colons,
                utils.GetURL(utils.AUTH, ctx));
    }

    @Test
    public void urlsMoveWithTheAppAddress() {
        assertEquals("http://203.0.113.10/update/Syroto_Brolife_HangBanDongTai/version.json",
                utils.GetURL(utils.UPDATE_VERSION, ctx));
        assertEquals("http://203.0.113.10/update/Syroto_Brolife_HangBanDongTai/Syroto_Brolife_HangBanDongTai.apk",
                utils.GetURL(utils.UPDATE_APPNAME, ctx));
        String before = utils.URL_APP_IP;
        // Only the app, back, proxy and PT URLs should follow this field.
        utils.URL_APP_IP = "127.0.0.1";
        try {
            assertEquals("http://127.0.0.1/app/xm/syroto/brolife/flight_new/flight_dynamic/index.htm",
                    utils.GetURL(utils.APP, ctx));
            assertEquals("http://127.0.0.1/app/xm/syroto/brolife/flight_new/index.htm",
                    utils.GetURL(utils.APP_BACK_URL, ctx));
            assertEquals("http://127.0.0.1:9080", utils.GetURL(utils.PROXY_IP_PORT, ctx));
            assertEquals("http://127.0.0.1:20080", utils.GetURL(utils.PT_IP_PORT, ctx));
            // AUTH keeps its own fixed host whatever URL_APP_IP holds.
            assertTrue(utils.GetURL(utils.AUTH, ctx).startsWith("http://203.0.113.10:12080/"));
        } finally {
            utils.URL_APP_IP = before;
        }
    }

    @Test
    public void fetchesTheAppPagesAndGivesNothingOnFailure() throws Exception {
        // Port 0 makes the OS pick a free port, which is then read back and put into URL_APP_IP.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/app/xm/syroto/brolife/flight_new/flight_dynamic/index.htm", "flights\n{\"a\":1}");
        serve(server, "/app/xm/syroto/brolife/flight_new/index.htm", "back\r\npage\n");
        server.start();
        String before = utils.URL_APP_IP;
        utils.URL_APP_IP = "127.0.0.1:" + server.getAddress().getPort();
        try {
            // The expected text ends with an extra newline, and "\r\n" becomes "\n" below, so
            // getJSONData is expected to rebuild the body one line at a time.
            assertEquals("flights\n{\"a\":1}\n", utils.getJSONData(utils.GetURL(utils.APP, ctx)));
            assertEquals("back\npage\n", utils.getJSONData(utils.GetURL(utils.APP_BACK_URL, ctx)));
        } finally {
            utils.URL_APP_IP = before;
            server.stop(0);
        }
        // Binding a port and then closing it leaves a port that refuses connections, so the failed
        // fetch should return an empty string.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals("", utils.getJSONData("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, so the client reads the whole
            // body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void versionComesFromTheManifestUntilThePackageIsGone() {
        assertEquals(1, utils.getVerCode(ctx));
        assertEquals("1.0", utils.getVerName(ctx));
        // Once the package is removed, the version lookups are expected to fall back to -1 and an
        // empty name.
        shadowOf(ctx.getPackageManager()).removePackage(SyrotoUtils.PACKAGENAME);
        assertEquals(-1, utils.getVerCode(ctx));
        assertEquals("", utils.getVerName(ctx));
    }

    @Test
    public void networkIsAvailableOnlyWhenTheActiveOneIsConnected() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // By default Robolectric reports a connected active network.
        assertTrue(utils.isNetworkAvailable(ctx));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(utils.isNetworkAvailable(ctx));
        // With no active network at all, the result must also be false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(utils.isNetworkAvailable(ctx));
    }
}
