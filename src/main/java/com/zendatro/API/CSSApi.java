package com.zendatro.API;

import android.content.Context;
import android.util.Log;

import com.custom.util.FilePreferenceStoreUtil;
import com.custom.util.HttpUtils;
import com.fenleto.STR;
import com.zendatro.JsonObj.API;
import com.zendatro.JsonObj.File;
import com.zendatro.JsonObj.HostPorts;
import com.zendatro.JsonObj.SSO;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's hosts and the logged-in session. The hosts (API, file and log-in host) come from
 * the host list "hostports" of the base URIs in STR; a base URI that does not answer is replaced by
 * the next one. An instance holds the token the log-in gave; HttpUtils keeps it and sends it with
 * every call.
 */
public class CSSApi {
	private static final String[] HOSTS = { STR.uri1, STR.uri2, STR.uri3 };
	private static final String HOSTPORTS = "hostports";

	private static HostPorts hostPorts;
	private static int hostNumber = 0;

	private String token;

	public CSSApi(Context context) {
		token = FilePreferenceStoreUtil.getInstance(context).getToken();
	}

	public String getToken() {
		return token;
	}

	/**
	 * Fetches the host list from the base URI in use, switching to the next base URI while one
	 * fails. Returns false when no base URI gave the list. Runs on a worker thread.
	 */
	public static boolean checkHostports(Context context) {
		FilePreferenceStoreUtil storeUtil = FilePreferenceStoreUtil.getInstance(context);
		int startHost = storeUtil.getHostNumber();
		hostNumber = startHost;
		String path = HOSTS[startHost] + HOSTPORTS;
		do {
			CSSResult<Integer, byte[]> result = HttpUtils.connect(path, null, null);
			if (result.getStatus() == 200 && result.getResp() != null) {
				try {
					JSONObject json = new JSONObject(new String(result.getResp(), "UTF-8"));
					JSONObject api = json.getJSONObject("api");
					JSONObject file = json.getJSONObject("file");
					JSONObject sso = json.getJSONObject("sso");
					HostPorts ports = new HostPorts();
					ports.setApi(new API(api.getString("host"), api.getInt("port")));
					ports.setFile(new File(file.getString("host"), file.getInt("port")));
					ports.setSso(new SSO(sso.getString("host"), sso.getInt("port")));
					hostPorts = ports;
					storeUtil.setWhichHost(hostNumber);
					Log.e("CSSApi", "hostports " + hostPorts);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				}
			}
			SwichedHost swichedHost = new SwichedHost(path, startHost, result.getStatus() + "");
			swichedHost.setContext(context);
			swichedHost.invoke();
			if (swichedHost.isLoopDone() || !swichedHost.isSwiching()) {
				return false;
			}
			path = swichedHost.getPath();
		} while (true);
	}

	/**
	 * "host:port" of the log-in (token) host, without scheme: the SSO host of the host list, or
	 * the base URI in use before the list is known.
	 */
	public static String getGetTokenHost() {
		if (hostPorts != null) {
			return hostPorts.getSso().getHost() + ":" + hostPorts.getSso().getPort();
		}
		return baseHost();
	}

	/**
	 * "host:port" of the API host.
	 */
	public static String getApiHost() {
		if (hostPorts != null) {
			return hostPorts.getApi().getHost() + ":" + hostPorts.getApi().getPort();
		}
		return baseHost();
	}

	/**
	 * "host:port" of the file host.
	 */
	public static String getFileHost() {
		if (hostPorts != null) {
			return hostPorts.getFile().getHost() + ":" + hostPorts.getFile().getPort();
		}
		return baseHost();
	}

	private static String baseHost() {
		String base = HOSTS[hostNumber];
		return base.substring(base.indexOf("//") + 2, base.length() - 1);
	}

	/**
	 * Keeps the token of a log-in, so that the session outlives a restart of the app.
	 */
	public static void storeToken(Context context, String token) {
		FilePreferenceStoreUtil.getInstance(context).storeToken(token);
	}

	/**
	 * Forgets the logged-in session (at log-out).
	 */
	public static void clearCache(Context context) {
		FilePreferenceStoreUtil.getInstance(context).storeToken(null);
	}

	/**
	 * One step of a retry over the base URIs after a request to path failed. The switch count is
	 * kept in FilePreferenceStoreUtil, since callers keep the host number they started with: the
	 * n-th switch goes to host (hostNumber + n) of the base URIs. At STR.SWITCH_COUNT switches
	 * the loop is done, the start host is the host again and the count starts again; a host that
	 * answers resets the count (FilePreferenceStoreUtil.setWhichHost).
	 */
	public static class SwichedHost {
		private String path;
		private int hostNumber;
		private String response;
		private Context context;
		private boolean loopDone = false;
		private boolean swiching = false;

		public SwichedHost(String path, int hostNumber, String response) {
			this.path = path;
			this.hostNumber = hostNumber;
			this.response = response;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public void invoke() {
			FilePreferenceStoreUtil storeUtil = FilePreferenceStoreUtil.getInstance(context);
			int count = storeUtil.getSwitchCount() + 1;
			Log.e("SwichedHost", "response " + response + " from " + path + ", switch " + count);
			if (count >= STR.SWITCH_COUNT) {
				storeUtil.storeSwitch(hostNumber, 0);
				CSSApi.hostNumber = hostNumber;
				loopDone = true;
				return;
			}
			int next = (hostNumber + count) % HOSTS.length;
			storeUtil.storeSwitch(next, count);
			CSSApi.hostNumber = next;
			// the same path on the next base URI: everything after "scheme://host:port/"
			int pathStart = path.indexOf('/', path.indexOf("//") + 2) + 1;
			path = HOSTS[next] + path.substring(pathStart);
			swiching = true;
		}

		public boolean isLoopDone() {
			return loopDone;
		}

		public boolean isSwiching() {
			return swiching;
		}

		public String getPath() {
			return path;
		}
	}
}
