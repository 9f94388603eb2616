package com.custom.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.zendatro.API.HttpAsyncCallBack;
import com.zendatro.requestParam.DownloadParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend client: one instance for the whole process. Every call is a POST of form fields to
 * the API host (files to the file host, the log-in to the log-in host) and carries the token of
 * the logged-in session; the backend answers 401 to a missing or wrong token.
 *
 * Calls with a trailing boolean run synchronously when it is true (callers are on worker threads)
 * and return the result; when it is false they run on a worker thread and give the result to the
 * registered HttpAsyncCallBack on the main thread, named by its op. A sync call whose request got
 * no reply returns status -1 with a null body.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	private static final String HTTP_PREFIX = "http://";
	private static final int TIME_OUT = 8000;
	private static final int NO_REPLY = -1;

	private static HttpUtils httpUtils = new HttpUtils();
	private Context context;
	private CSSApi cssApi;
	private HttpAsyncCallBack callBack;

	private HttpUtils() {
	}

	public static HttpUtils newInstance(Context context) {
		httpUtils.context = context.getApplicationContext();
		return httpUtils;
	}

	/**
	 * The callback of every asynchronous call, whoever makes it.
	 */
	public void registerCallBack(HttpAsyncCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Opens the session of the logged-in account (its stored token).
	 */
	public void newCSSApi() {
		cssApi = new CSSApi(context);
	}

	public void nullCssApi() {
		cssApi = null;
	}

	public boolean isCSSApiNull() {
		return cssApi == null;
	}

	/**
	 * Logs the account in (account as typed, e.g. "13800000000"; password). Status 200: the
	 * session is open, body {"state":0, "account":"13800000000@vendor.example", "token":"..."}.
	 * 401: refused, body {"state":1} wrong password or {"state":2} account not registered. -1: no
	 * reply. Synchronous.
	 */
	public CSSResult<Integer, String> login(String account, String password) {
		CSSResult<Integer, String> result = post(HTTP_PREFIX + CSSApi.getGetTokenHost() + "/login",
				params("account", account, "pwd", password));
		if (result.getStatus() == 200) {
			try {
				String token = new JSONObject(result.getResp()).getString("token");
				CSSApi.storeToken(context, token);
				newCSSApi();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Binds the push registration id to the account. Null unless the backend bound it.
	 */
	public CSSResult<Integer, String> sendPushPara(String registrationID) {
		CSSResult<Integer, String> result = api("push/bind", params("rid", registrationID));
		if (result.getStatus() != 200) {
			return null;
		}
		return result;
	}

	/**
	 * Unbinds the account's push registration. The dict entries (uid, cid, appid) go along as
	 * they are; null ones as empty fields.
	 */
	public CSSResult<Integer, String> unbindPush(HashMap<String, String> dict) {
		return api("push/unbind", params("uid", dict.get("uid"), "cid", dict.get("cid"),
				"appid", dict.get("appid")));
	}

	/**
	 * The account's watches, op "list": [{"id":"10c0001","p":1}, ...], p 1 = this account is
	 * the watch's main (admin) account.
	 */
	public void deviceList() {
		apiAsync("list", "dev/list", params());
	}

	/**
	 * The watch's latest position, op "gps_loc": {"timestamp", "longitude", "latitude",
	 * "battery", "from", "range", "addr"(if known)}; 404 while the watch has reported none.
	 */
	public CSSResult<Integer, String> getGPSLoc(String pid, boolean sync) {
		return call(sync, "gps_loc", "dev/loc", params("pid", pid));
	}

	/**
	 * The position that belongs to the push with this token (an alert or a command's answer).
	 */
	public CSSResult<Integer, String> getGPSLoc(String pid, String token, boolean sync) {
		return call(sync, "gps_loc", "dev/loc", params("pid", pid, "tk", token));
	}

	/**
	 * Tells the watch to locate once, op "normal_loc": {"na":"0","tk":N}; na "1" = the watch is
	 * not reachable.
	 */
	public void startGPSLocOnce(String pid) {
		apiAsync("normal_loc", "cmd/loc", params("pid", pid, "type", "normal", "len", "0"));
	}

	/**
	 * Tells the watch to record for seconds, op "record": {"na","tk"}.
	 */
	public void startRecord(String pid, int seconds) {
		apiAsync("record", "cmd/record", params("pid", pid, "len", String.valueOf(seconds)));
	}

	/**
	 * Tells the watch to report its position for seconds, op "urgent_loc": {"na","tk"}.
	 */
	public void startEmergencyLoc(String pid, int seconds) {
		apiAsync("urgent_loc", "cmd/loc", params("pid", pid, "type", "urgent", "len",
				String.valueOf(seconds)));
	}

	/**
	 * The recording made for the command or push with token tk, op "record_manifest":
	 * {"fn","r","len","ts"}; 404 while there is none.
	 */
	public CSSResult<Integer, String> getAudioResource(String pid, String tk, boolean sync) {
		return call(sync, "record_manifest", "rec/info", params("pid", pid, "tk", tk));
	}

	/**
	 * The bytes of a stored file, or null.
	 */
	public byte[] download(DownloadParam param) {
		String share = param.share == null ? null : param.share.name();
		return downloadBytes(params("pid", param.deviId, "fn", param.fn, "r", param.r, "src",
				param.src, "share", share, "devType", param.devType));
	}

	/**
	 * The bytes of a stored file (the head image: type "1"), or null.
	 */
	public byte[] downloadFile(String pid, String receipt, String fileName, String type) {
		return downloadBytes(params("pid", pid, "fn", fileName, "r", receipt, "src", type));
	}

	/**
	 * The watch's info file as the backend keeps it (JSON: devName, birthday, grade, mtype,
	 * adminacc, qr_code, sim_code, img_r); the local file goes along. Body null on failure.
	 */
	public CSSResult<Integer, byte[]> syncFromServer(String pid, String fileName,
			byte[] localFile, int type) {
		CSSResult<Integer, byte[]> result = connect(fileUrl("file/sync_from", pid, fileName,
				String.valueOf(type)), localFile, getToken());
		if (result.getStatus() != 200) {
			return new CSSResult<Integer, byte[]>(result.getStatus(), null);
		}
		return result;
	}

	/**
	 * Stores file as the watch's info file on the backend (the reverse of syncFromServer).
	 * Body true when stored.
	 */
	public CSSResult<Integer, Boolean> syncToServer(String pid, String fileName, byte[] file,
			int type) {
		CSSResult<Integer, byte[]> result = connect(fileUrl("file/sync_to", pid, fileName,
				String.valueOf(type)), file, getToken());
		return new CSSResult<Integer, Boolean>(result.getStatus(), result.getStatus() == 200);
	}

	/**
	 * Uploads a file of the watch: a voice message (cmd "voice", src "4") becomes a message to
	 * the watch, {"tk":N,"r":"..."} (getRecordFileInfos then gives its len, 0 when the backend
	 * cannot tell); the head image (fileName "img_"+pid, cmd "img", src "1")
	 * gives {"r":"..."}, the receipt to put as img_r into the info file.
	 */
	public CSSResult<Integer, String> uploadFile(String pid, String fileName, byte[] file,
			String cmd, String src) {
		String url = fileUrl("file/upload", pid, fileName, src) + "&" + params("cmd", cmd);
		return toText(connect(url, file, getToken()));
	}

	/**
	 * The SIM number of the watch with this QR code: {"no":"..."}.
	 */
	public CSSResult<Integer, String> getIotSim(String qrCode) {
		return api("iot/sim", params("qr", qrCode));
	}

	/**
	 * A command token for a command sent by SMS: {"tk_sn":"<hex>"}.
	 */
	public CSSResult<Integer, String> getSmsTk(String pid, boolean sync) {
		return call(sync, "sms_tk", "cmd/sms_tk", params("pid", pid));
	}

	/**
	 * The watch's messages from index start: {"end":N, "list":[{"text","token","cmd","ts",
	 * "by"}, ...]}, by "" = from the watch.
	 */
	public CSSResult<Integer, String> timeline(String pid, int start, boolean sync) {
		return call(sync, "timeline", "timeline", params("pid", pid, "start",
				String.valueOf(start)));
	}

	/**
	 * The files of the recordings / voice messages with these tokens ("t1,t2"):
	 * {"t1":{"fn","r","len"}, ...}; "{}" when none is known.
	 */
	public CSSResult<Integer, String> getRecordFileInfos(String pid, String tokens) {
		return api("rec/infos", params("pid", pid, "tks", tokens));
	}

	/**
	 * Sends a text message to the watch: {"tk":N}.
	 */
	public CSSResult<Integer, String> babyInteraction(String pid, String text) {
		return api("msg/text", params("pid", pid, "text", text));
	}

	/**
	 * The recordings the watch sent by itself: [{"cb":"0:hello_record:tk"}, ...].
	 */
	public CSSResult<Integer, String> getRecList(String pid) {
		return api("rec/list", params("pid", pid));
	}

	/**
	 * Sends the English words with these ids ("3,7") to the watch: {"na":0}; na 1 = the watch is
	 * not reachable, 2 = no such word.
	 */
	public CSSResult<Integer, String> voc_study(String pid, String ids) {
		return api("voc/study", params("pid", pid, "ids", ids));
	}

	/**
	 * A group of English words: [{"id","en","chs","sym","thumb_ref","thumb_fn","org_ref",
	 * "org_fn","sound_ref","sound_fn"}, ...]. group null = the group after the last one given
	 * for this watch.
	 */
	public CSSResult<Integer, String> voc_metas(String pid, String group) {
		return api("voc/metas", params("pid", pid, "group", group));
	}

	/**
	 * Sends the watch's contact list and safe zones to the watch: {"op":"update_zone","tk":N};
	 * "{}" when the watch is not reachable.
	 */
	public CSSResult<Integer, String> updateWhiteList(String pid) {
		return api("dev/update_zone", params("pid", pid));
	}

	/**
	 * Edits the watch's own contact entries: "action,number,name|..." (1 delete, 2 add/update).
	 */
	public CSSResult<Integer, String> editWhiteListMulti(String pid, String params) {
		return api("members/edit", params("pid", pid, "params", params));
	}

	/**
	 * The watch's members: [{"account","relation","flag","canEdit"}, ...]; the logged-in account
	 * is one of them. flag: 0 me, 1 main account, 2 me and main account, 3 own contact entry
	 * (canEdit true), 4 other guardian.
	 */
	public CSSResult<Integer, String> getMembers(String pid) {
		return api("members", params("pid", pid));
	}

	/**
	 * Adds the watch with this id to the account, with the user's relation to the child:
	 * 200 {"p":1} (1 = first account, main account of the watch), 404 no such watch, 409
	 * already added.
	 */
	public CSSResult<Integer, String> addDevice(String pid, String relation) {
		return api("dev/add", params("pid", pid, "relation", relation));
	}

	/**
	 * The positions the watch reported from start to end (ConvertUtil.convertToSvsHistory,
	 * "yyyy-MM-ddTHH:mm:ss", local time), oldest first: [{"timestamp","longitude","latitude",
	 * "range","from","battery","addr"}, ...].
	 */
	public CSSResult<Integer, String> getHistoryLoc(String pid, String start, String end) {
		return api("dev/history", params("pid", pid, "start", start, "end", end));
	}

	/**
	 * The account's watches with its relation to each, in the order of "list":
	 * [{"deviceid":"10c0001","username":"爸爸","p":1}, ...].
	 */
	public CSSResult<Integer, String> getDevRelations() {
		return api("dev/relations", params());
	}

	/**
	 * The watch's monitor log, newest first, in the shape ParseJsonData.parseLogs reads.
	 */
	public CSSResult<Integer, String> getLogs(String pid) {
		return api("logs", params("pid", pid));
	}

	/**
	 * Deletes the monitor log entries with these ids ("1,2").
	 */
	public CSSResult<Integer, String> deleteLogs(String pid, String ids) {
		return api("logs/delete", params("pid", pid, "ids", ids));
	}

	/**
	 * The watch's safe zones: [{"p":{"by","addr","alias","days","in_ts","out_ts","longitude",
	 * "latitude","radius"},"id":"..."}, ...]; each element is what
	 * ParseJsonData.parseSafeZoneData reads.
	 */
	public CSSResult<Integer, String> getSafeZones(String pid) {
		return api("zones", params("pid", pid));
	}

	/**
	 * Adds a safe zone (zoneId null) or changes the one with zoneId: {"id":"..."}.
	 */
	public CSSResult<Integer, String> editSafeZone(String pid, String zoneId, String alias,
			String addr, double latitude, double longitude, int radius, int days, int inTs,
			int outTs) {
		return api("zones/edit", params("pid", pid, "id", zoneId, "alias", alias, "addr", addr,
				"latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude),
				"radius", String.valueOf(radius), "days", String.valueOf(days), "in_ts",
				String.valueOf(inTs), "out_ts", String.valueOf(outTs)));
	}

	public CSSResult<Integer, String> deleteSafeZone(String pid, String zoneId) {
		return api("zones/delete", params("pid", pid, "id", zoneId));
	}

	private String getToken() {
		if (cssApi == null) {
			return null;
		}
		return cssApi.getToken();
	}

	private CSSResult<Integer, String> call(boolean sync, String op, String path, String params) {
		if (sync) {
			return api(path, params);
		}
		apiAsync(op, path, params);
		return null;
	}

	private CSSResult<Integer, String> api(String path, String params) {
		return post(HTTP_PREFIX + CSSApi.getApiHost() + "/" + path, params);
	}

	/**
	 * Runs the call on a worker thread and hands its result to the callback on the main thread.
	 */
	private void apiAsync(final String op, final String path, final String params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final CSSResult<Integer, String> result = api(path, params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (callBack != null) {
							callBack.onGetResult(op, result);
						}
					}
				});
			}
		}).start();
	}

	private CSSResult<Integer, String> post(String url, String params) {
		try {
			return toText(connect(url, params.getBytes("UTF-8"), getToken()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new CSSResult<Integer, String>(NO_REPLY, null);
		}
	}

	private byte[] downloadBytes(String params) {
		try {
			CSSResult<Integer, byte[]> result = connect(HTTP_PREFIX + CSSApi.getFileHost()
					+ "/file/download", params.getBytes("UTF-8"), getToken());
			if (result.getStatus() == 200) {
				return result.getResp();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String fileUrl(String path, String pid, String fileName, String type) {
		return HTTP_PREFIX + CSSApi.getFileHost() + "/" + path + "?"
				+ params("pid", pid, "fn", fileName, "type", type);
	}

	private CSSResult<Integer, String> toText(CSSResult<Integer, byte[]> result) {
		String resp = null;
		if (result.getResp() != null) {
			try {
				resp = new String(result.getResp(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return new CSSResult<Integer, String>(result.getStatus(), resp);
	}

	/**
	 * Form fields from name, value pairs, values URL-encoded (null as empty).
	 */
	private static String params(String... nameValues) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (buffer.length() > 0) {
				buffer.append("&");
			}
			String value = nameValues[i + 1] == null ? "" : nameValues[i + 1];
			try {
				buffer.append(nameValues[i]).append("=").append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}

	/**
	 * One request: GET when body is null, else POST of body. Returns the status and the reply
	 * bytes (the error body for 4xx/5xx), or status -1 and null when no reply came.
	 */
	public static CSSResult<Integer, byte[]> connect(String path, byte[] body, String token) {
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(path);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(TIME_OUT);
			httpURLConnection.setReadTimeout(TIME_OUT);
			httpURLConnection.setUseCaches(false);
			if (token != null) {
				httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
			}
			if (body != null) {
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setDoOutput(true);
				OutputStream outputStream = httpURLConnection.getOutputStream();
				outputStream.write(body);
				outputStream.close();
			}
			int response = httpURLConnection.getResponseCode();
			if (response >= 400) {
				inputStream = httpURLConnection.getErrorStream();
			} else {
				inputStream = httpURLConnection.getInputStream();
			}
			byte[] bytes = null;
			if (inputStream != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				bytes = outputStream.toByteArray();
			}
			Log.e(TAG, path + " -> " + response);
			return new CSSResult<Integer, byte[]>(response, bytes);
		} catch (IOException e) {
			Log.e(TAG, path + " -> " + e);
			return new CSSResult<Integer, byte[]>(NO_REPLY, null);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
}
