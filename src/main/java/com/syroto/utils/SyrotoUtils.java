/*
 * Builds the app's server URLs and gathers device facts to send with them: the wired MAC address,
 * the installed version code and name, and the network state. It also runs a blocking HTTP GET
 * that returns the response body as text. One shared instance from getInstance keeps the last MAC
 * read and the lowercased device model. The AUTH case of GetURL calls getMacAddress, so building
 * that URL reads the network interfaces. Failures are logged and turned into default values such
 * as "", 0, -1 or false instead of being thrown.
 */
package com.syroto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SyrotoUtils {

    public static final String APPNAME = "Syroto_Brolife_HangBanDongTai.apk";
    public static final int APP_SERVER_ID = 18;

    public static final String PACKAGENAME = "com.syroto.hangbandongtai";
    public static final String STB_TAG_FLAG = "xiaomi";

    /**
     * Created by getInstance on its first call and returned on every later call.
     */
    private static SyrotoUtils utilsInstance = null;

    public final static Boolean IS_NEED_CHECKUSER = true;
    public final static Boolean IS_DEMO_MODEL = false;
    public final static Boolean IS_WIFI_MAC = false;

    final String URL_PREFIX = "http://";
    /**
     * Unlike the other host fields this one is public and not final, so callers can change the
     * host used by the APP, APP_BACK_URL, PROXY_IP_PORT and PT_IP_PORT cases of GetURL.
     */
    public String URL_APP_IP = "203.0.113.10";
    final String URL_PROXY_PORT = "9080";
    final String URL_PTIP_PORT = "20080";
    final String URL_APP_SUFFIX = "/app/xm/syroto/brolife/flight_new/flight_dynamic/index.htm";
    final String URL_PAGEBACK_SUFFIX = "/app/xm/syroto/brolife/flight_new/index.htm";

    final String URL_AUTH_IP = "203.0.113.10";
    final String URL_AUTH_PORT = "12080";
    /**
     * Ends in "stbid=" so that GetURL can append the colon-separated MAC string directly as the
     * query value.
     */
    final String URL_AUTH_SUFFIX = "/ott-auth/user/authoriry?stbid=";

    final String URL_UPDATE_IP = "203.0.113.10";
    /**
     * split takes a regex, so the dot matches any character; here it yields
     * "/update/Syroto_Brolife_HangBanDongTai/".
     */
    final String URL_UPDATE_SUFFIX = "/update/" + APPNAME.split(".apk")[0] + "/";
    final String APPVERSION = "version.json";

    /**
     * Passed as macType to getMacAddress; any value other than MAC_TYPE_INTEGER selects the
     * colon-separated hex string.
     */
    public final int MAC_TYPE_STRING = 0;
    public final int MAC_TYPE_INTEGER = 1;

    public final int APP = 1;
    public final int AUTH = 2;
    public final int UPDATE_VERSION = 3;
    public final int UPDATE_APPNAME = 4;
    public final int APP_BACK_URL = 5;
    public final int PROXY_IP_PORT = 6;
    public final int PT_IP_PORT = 7;

    /**
     * Both keep the last read. The string is overwritten before conversion, but the number changes
     * only when conversion succeeds, so a failed parse leaves its previous value, 0 at first.
     */
    private String myMacAddress = "";
    private long myMacAddress_int = 0;
    public String deviceAgent = "";

    Config syrotoConfig = null;

    private SyrotoUtils() {
        deviceAgent = Build.MODEL.toLowerCase();
    }

    public static SyrotoUtils getInstance() {
        if (utilsInstance == null) {
            utilsInstance = new SyrotoUtils();
        }
        return utilsInstance;
    }

    //获取Mac地址
    @SuppressWarnings("unused")
    public String getMacAddress(Context ctx, int macType) {
        try {
            // Demo mode returns the fixed value for both MAC types without touching the network
            // interfaces or the cached fields.
            if (IS_DEMO_MODEL) {
                return "123456";
            }
            // The wired interface's address, read anew on every call before it is converted.
            myMacAddress = getLineMacAddress("eth0");

            String[] macAddArr;
            // With no colon, as when no matching interface was found and the address is "", the
            // array is empty. tempResult stays "", and new Long("") throws NumberFormatException,
            // which the catch below logs.
            if (myMacAddress.indexOf(":") > -1) {
                macAddArr = myMacAddress.split(":");
            } else {
                macAddArr = new String[0];
            }

            // concatenate the decimal value of each hex group
            String tempResult = "";
            for (int i = 0; i < macAddArr.length; i++) {
                // Each hex group is parsed in base 16 and its decimal value is appended with no
                // separator. For example, "0a:1b:2c" gives "10" + "27" + "44" = "102744".
                tempResult += Integer.parseInt(macAddArr[i], 16);
            }

            // Parses the concatenated decimal text, so "102744" becomes 102744L.
            myMacAddress_int = new Long(tempResult);
        } catch (NumberFormatException e) {
            Log.e("getMacAddress error:", e.getMessage());
        } catch (Exception e) {
            Log.e("getMacAddress error:", e.getMessage());
        }

        String mac = "";
        // The number is formatted in decimal, and the string form is returned exactly as read,
        // which may be "".
        if (macType == MAC_TYPE_INTEGER) {
            mac = "" + myMacAddress_int;
        } else {
            mac = myMacAddress;
        }

        return mac;
    }

    /**
     * Returns the address of the first interface whose lowercased name contains interfaceName (a
     * substring match, not an equality test) and that has a hardware address. Each byte is written
     * as two lowercase hex digits and the bytes are joined by ':'; for a byte, %x prints the
     * unsigned value, so (byte)-85 prints as "ab". The method returns "" when nothing matches or a
     * SocketException occurs.
     */
    private String getLineMacAddress(String interfaceName) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (!intf.getName().toLowerCase().contains(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac != null) {
                    StringBuilder buf = new StringBuilder();
                    for (int idx = 0; idx < mac.length; idx++)
                        buf.append(String.format("%1$02x", mac[idx])).append((idx < mac.length - 1) ? ":" : "");
                    return buf.toString();
                }
            }
        } catch (SocketException ex) {
        }
        return "";
    }

    /**
     * Sends a GET with a 3-second connect timeout and a 5-second read timeout and decodes the body
     * as UTF-8, adding "\n" after each line. A null entity gives "". On any exception the error is
     * logged and whatever was read before it is returned.
     */
    public String getJSONData(String url) {
        StringBuilder newVerJSON = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),
                        "UTF-8"), 8192);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    newVerJSON.append(line + "\n");
                }
                reader.close();
            }
        } catch (Exception ex) {
            Log.e("SyrotoUtils.getJSONStr", ex.getMessage());
        } finally {
            // Closes this call's connections, and with them the response stream, on every path.
            client.getConnectionManager().shutdown();
        }
        return newVerJSON.toString();
    }

    public String GetURL(int type, Context ctx) {
        StringBuffer urlBuffer = new StringBuffer(URL_PREFIX);

        switch (type) {
            case APP:
                urlBuffer.append(URL_APP_IP);
                urlBuffer.append(this.URL_APP_SUFFIX);
                break;
            case AUTH:
                urlBuffer.append(URL_AUTH_IP);
                urlBuffer.append(":");
                urlBuffer.append(URL_AUTH_PORT);
                urlBuffer.append(URL_AUTH_SUFFIX);
                urlBuffer.append(getMacAddress(ctx, MAC_TYPE_STRING));
                break;
            case UPDATE_VERSION:
                urlBuffer.append(URL_UPDATE_IP);
                urlBuffer.append(URL_UPDATE_SUFFIX);
                urlBuffer.append(this.APPVERSION);
                break;
            case UPDATE_APPNAME:
                urlBuffer.append(URL_UPDATE_IP);
                urlBuffer.append(URL_UPDATE_SUFFIX);
                urlBuffer.append(APPNAME);
                break;
            case APP_BACK_URL:
                urlBuffer.append(URL_APP_IP);
                urlBuffer.append(URL_PAGEBACK_SUFFIX);
                break;
            case PROXY_IP_PORT:
                urlBuffer.append(URL_APP_IP);
                urlBuffer.append(":");
                urlBuffer.append(URL_PROXY_PORT);
                break;
            case PT_IP_PORT:
                urlBuffer.append(URL_APP_IP);
                urlBuffer.append(":");
                urlBuffer.append(URL_PTIP_PORT);
                break;
        }

        return urlBuffer.toString();
    }

    /**
     * Looks up PACKAGENAME rather than the caller's own package, and returns -1 if that lookup
     * throws.
     */
    public int getVerCode(Context context) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(PACKAGENAME, 0).versionCode;
        } catch (Exception e) {
            Log.e("SyrotoUtils.getVerCode", e.getMessage());
        }
        return verCode;
    }

    /**
     * Returns "" when the package lookup for PACKAGENAME fails.
     */
    public String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(PACKAGENAME, 0).versionName;
        } catch (Exception e) {
            Log.e("SyrotoUtils.getVerName", e.getMessage());
        }
        return verName;
    }

    /**
     * Returns true only when there is an active network that reports itself connected and whose
     * state is CONNECTED. A missing service, no active network, any other state, or an exception
     * gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("SyrotoUtils.isNetworkAvailable", e.getMessage());
            return false;
        }
        return false;
    }
}
