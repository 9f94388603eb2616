/*
 * Checks a server for a newer app version, then downloads, verifies and offers to install the new
 * APK. autoUpgrade stores weak references to the Context and NotificationManager in static fields,
 * reads the local version and starts UpgradeTask. UpgradeTask.onPostExecute parses the JSON reply,
 * compares versions with compareVersions, and either sends handler messages or builds dialogs.
 * Accepting the upgrade starts DownloadTask, which writes the file, reports progress through one
 * notification, and checks the file's package name and signatures against the running app.
 * showNotify must run before updateNotify and finishNotify, because they reuse the views and
 * notification it creates.
 */
package com.solvefen.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.kidproject.R;
import com.example.kidproject.ToastUtil;
import com.example.secondbracelet.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeManager {

    /**
     * Fixed target file, so each download overwrites the previous one. doInBackground and
     * finishNotify both rebuild a File from this path.
     */
    private static final String APK_PATH = Environment
            .getExternalStorageDirectory() + "/banbanbear/"
            + "bangbangbear" + ".apk";
    /**
     * Kept so cancelUpdate can cancel the running version check.
     */
    private static UpgradeTask upgradeTask;
    /**
     * Held weakly so the static field does not keep the Context alive; uses check get() for null
     * because it may have been collected.
     */
    private static WeakReference<Context> ctxtRef;

    /**
     * Blocks a second version check while one runs. It is cleared in UpgradeTask.onPostExecute and
     * in cancelUpdate.
     */
    private static boolean excuting = false;

    /**
     * Built in showNotify, then updated in place and re-posted by updateNotify and finishNotify.
     */
    private static Notification notification;

    private static RemoteViews views;

    /**
     * Every post and cancel uses this one id, so each notify call replaces the previous display.
     */
    private static final int ID_NOTIFY = 1234;

    /**
     * Set by autoUpgrade and nulled by cancelUpdate; callers check both the field and get() for
     * null before posting.
     */
    private static WeakReference<NotificationManager> mNotifiMgr;

    /**
     * Local version read by autoUpgrade and compared against the server's in
     * UpgradeTask.onPostExecute.
     */
    private static String ver;


    /**
     * Handler messages sent later: 0 when the server has a newer version, 1 for same, older or
     * empty results, 2 when the user presses cancel. With a null handler, dialogs or toasts are
     * used instead.
     */
    public static void autoUpgrade(Context context, String url, Handler handler) {
        ctxtRef = new WeakReference<Context>(context);
        // These references are replaced even while a check is running, so a second call redirects
        // the running task's dialogs and notifications to the new Context.
        mNotifiMgr = new WeakReference<NotificationManager>(
                (NotificationManager) ctxtRef.get().getSystemService(
                        Context.NOTIFICATION_SERVICE));
        if (!excuting) {
            excuting = true;
            // The local version is compared with the server's part by part, as numbers: "1.9"
            // sorts below "1.10".
            ver = context.getResources().getString(R.string.versioncode);
            upgradeTask = new UpgradeTask(handler);
            upgradeTask.execute(url);
        }
    }

    /**
     * Precondition: autoUpgrade must have started a task, since upgradeTask is used directly.
     * Clearing the flag lets the next autoUpgrade start a check, and nulling the manager makes
     * later notify and cancel calls skip posting.
     */
    public static void cancelUpdate() {
        excuting = false;
        mNotifiMgr = null;
        upgradeTask.cancel(true);
        upgradeTask = null;
    }

    private UpgradeManager() {
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0; versions
     * with a part that is not a number are compared as strings.
     */
    static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regex. Example: "1.9" vs "1.10" compares 9 with
        // 10 and returns a negative value; "2" vs "2.0" pads the missing part with 0 and returns
        // 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                // Parts are parsed only as the loop reaches them, so "1.x" vs "2.y" returns a
                // negative value at the first part without throwing. An empty string splits to one
                // empty part, which fails parseInt and falls back to string order.
                int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                        i < y.length ? Integer.parseInt(y[i]) : 0);
                if (d != 0) {
                    return d;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Receives the server's reply string in onPostExecute on the UI thread.
     */
    static class UpgradeTask extends MyAsyncTask {
        Handler handler;

        UpgradeTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before any parsing, so a new check can start whatever this reply contains.
            excuting = false;
            if (result != null && !"".equals(result)) {

                Log.e("result", "" + result);
                ToastUtil.cancelToast();
                try {
                    // newversion, filelen, feature and apkurl are required: a missing key throws
                    // JSONException, which only logs. type is optional and defaults to 0.
                    JSONObject jsonObj = new JSONObject(result);
                    final String newVersion = jsonObj.getString("newversion");
                    final int filelen = jsonObj.getInt("filelen");
                    String feature = jsonObj.getString("feature");
                    final String apkurl = jsonObj.getString("apkurl");
                    final int type = jsonObj.optInt("type");
                    Log.e("apkurl", "" + apkurl);
                    Log.e("feature", "" + feature);
                    // A negative result means the server is newer, e.g. ver "1.2" with newversion
                    // "1.10".
                    if (compareVersions(ver, newVersion) < 0) {


                        if (handler != null) {
                            handler.sendEmptyMessage(0);
							// When a handler is given and this flag is set, no dialog is built
							// after message 0.
							if(WelcomeActivity.isWelcomAtyFinished){
								return;
							}
                        }
                        if (ctxtRef.get() != null) {
                            final AlertDialog_Message adMsg = new AlertDialog_Message(
                                    ctxtRef.get());
                            adMsg.setTitle("新版本");
                            adMsg.setMessage(feature);
                            adMsg.setPositiveButton("升级",
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // filelen from the reply becomes the total that
                                            // download percentages are computed against.
                                            DownloadTask downloadTask = new DownloadTask(
                                                    filelen);
                                            downloadTask.execute(apkurl);
                                            adMsg.dismiss();
                                        }
                                    });
                            // Only type 0 gets a cancel button; any other type leaves upgrade as
                            // the sole choice.
                            if (type == 0) {
                                adMsg.setNegativeButton("取消",
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                adMsg.dismiss();
                                                if (handler != null) {
                                                    handler.sendEmptyMessage(2);
                                                }
                                            }
                                        });
                            }
                        }
                    } else if (compareVersions(ver, newVersion) == 0) {
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        } else {
                            if (ctxtRef.get() != null) {
                                final AlertDialog_Message adMsg = new AlertDialog_Message(
                                        ctxtRef.get());
                                adMsg.setTitle("升级提示");
                                adMsg.setMessage("您的 邦邦熊 已是最新版本，无需升级！");
                                adMsg.setPositiveButton("关闭",
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                adMsg.dismiss();
                                            }
                                        });
                            }
                        }
                    } else {

                        // Reached when the local version is higher than the server's.
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        } else if (ctxtRef.get() != null) {
                            final AlertDialog_Message adMsg = new AlertDialog_Message(
                                    ctxtRef.get());
                            adMsg.setTitle("提示");
                            adMsg.setMessage("您的版本异常超过官方版本");
                            adMsg.setPositiveButton("关闭",
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            adMsg.dismiss();
                                        }
                                    });
                        }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                // A null or empty reply is treated as a network failure.
                if (handler != null)
                    handler.sendEmptyMessage(1);
                else {
                    if (ctxtRef.get() != null) {
                        ToastUtil.show(ctxtRef.get(), "网络状态不佳，未能检查到更新信息！");
                    }
                }
            }
        }
    }

    /**
     * doInBackground returns null on success, "failed" when nothing complete was written, and
     * "invalid" when the file was rejected; onPostExecute acts on that value.
     */
    static class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Must be positive, since it is the divisor for percentages here and in updateNotify.
         */
        private int filelen = 0;

        public DownloadTask(int filelen) {
            this.filelen = filelen;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download and creates the views and notification
            // that onProgressUpdate needs.
            showNotify();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the byte count so far, shown against filelen as the bar's maximum.
            updateNotify(filelen, values[0]);
        }

        @Override
        protected String doInBackground(String... params) {

            File file = new File(APK_PATH);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            InputStream is = null;
            FileOutputStream fos = null;
            boolean downloaded = false;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                Log.e("HttpURLConnection  ", "" + conn.getResponseCode()
                        + conn.getContentLength());
                // Any other status writes nothing and leaves downloaded false, giving "failed".
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int progress = 0;
                    int num = 0;
                    while (-1 != (len = is.read(buffer))) {
                        fos.write(buffer, 0, len);
                        progress += len;
                        // The 100L makes the product a long, so sizes above about 21 MB cannot
                        // overflow int. The trace with num starting at 0: first publish when pro >
                        // 0, then when pro > 7, then when pro > 14. A read that jumps several
                        // steps advances num only once.
                        int pro = (int) (progress * 100L / filelen);
                        // report progress roughly every 7 percent
                        if (pro > 7 * num) {
                            num++;
                            publishProgress(progress);
                        }
                    }
                    fos.flush();
                    // Set only after the whole stream was copied without an exception.
                    downloaded = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Streams are closed whether or not the copy succeeded.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A complete file is kept only if a Context is still available and the signature check
            // passes; otherwise it is deleted.
            if (downloaded) {
                Context context = ctxtRef.get();
                if (context == null || !isSignedByInstalledPackage(context, file)) {
                    file.delete();
                    return "invalid";
                }
            }

            return downloaded ? null : "failed";
        }

        @Override
        protected void onPostExecute(String result) {
            // A non-null result means the APK was rejected or not downloaded, so the progress
            // notification is removed.
            if (result != null) {
                // Without a live manager, e.g. after cancelUpdate, nothing is removed.
                if (mNotifiMgr != null && mNotifiMgr.get() != null) {
                    mNotifiMgr.get().cancel(ID_NOTIFY);
                }
                return;
            }
            // Success turns the progress notification into the install prompt.
            finishNotify();
            if (ctxtRef.get() != null) {
                ToastUtil.show(ctxtRef.get(), "下载完成,请点击通知栏完成升级");
            }

        }
    }

    /**
     * Reads the downloaded archive's package name and signatures and compares them with the
     * running app's own. Arrays.equals requires the same length and equal signatures in the same
     * order. An unreadable archive, no signatures, or a missing installed package all return
     * false.
     */
    private static boolean isSignedByInstalledPackage(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * If the Context is gone, no notification is built or posted, and views and notification keep
     * their earlier values.
     */
    private static void showNotify() {
        Intent intent = new Intent();
        PendingIntent pi = null;
        if (ctxtRef.get() != null) {
            // The content intent is empty during the download; finishNotify replaces it with the
            // install intent.
            pi = PendingIntent.getActivity(ctxtRef.get(), 0, intent, 0);
        }
        if (ctxtRef.get() != null) {
            views = new RemoteViews(ctxtRef.get().getPackageName(),
                    R.layout.custom_notification);
        }

        if (ctxtRef.get() != null) {
            notification = new NotificationCompat.Builder(ctxtRef.get())
                    .setContent(views).setSmallIcon(R.drawable.ic_launcher)
                    .setTicker("升级").setWhen(System.currentTimeMillis())
                    .setContentIntent(pi).build();
            if (mNotifiMgr != null && mNotifiMgr.get() != null) {
                mNotifiMgr.get().notify(ID_NOTIFY, notification);
            }
        }

    }

    /**
     * The bar's max is the expected size and its progress is the bytes received. For example, max
     * 2,000,000 and progress 500,000 shows "25%", using long arithmetic as in doInBackground.
     */
    private static void updateNotify(int max, int progress) {
        views.setProgressBar(R.id.progressBar1, max, progress, false);
        Log.e("下载进度", "下载文件长度" + progress);
        Log.e("下载进度", "总长度" + max);
        views.setTextViewText(R.id.textView1, progress * 100L / max + "%");
        if (mNotifiMgr != null && mNotifiMgr.get() != null) {
            mNotifiMgr.get().notify(ID_NOTIFY, notification);
        }
    }

    /**
     * Relies on views and notification from showNotify. Re-posting under ID_NOTIFY replaces the
     * progress display with the install prompt.
     */
    private static void finishNotify() {
        // Hides the bar and changes the text on the same RemoteViews that showNotify created.
        views.setViewVisibility(R.id.progressBar1, View.INVISIBLE);
        views.setTextViewText(R.id.textView1, "下载完成,点击升级");
        // ACTION_VIEW on the file with the package-archive MIME type asks the system to install
        // the downloaded APK when tapped.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(APK_PATH);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");

        PendingIntent pi = null;
        if (ctxtRef.get() != null) {
            pi = PendingIntent.getActivity(ctxtRef.get(), 0, intent, 0);
            // The existing notification object gets the new content intent and is posted again
            // under the same id.
            notification.contentIntent = pi;
            if (mNotifiMgr != null && mNotifiMgr.get() != null) {
                mNotifiMgr.get().notify(ID_NOTIFY, notification);
            }
        }
    }

}
