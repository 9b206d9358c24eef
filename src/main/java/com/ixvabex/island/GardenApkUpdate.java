/*
 * Downloads an update APK through the system DownloadManager, checks it against the installed app,
 * and hands it to the system installer. All progress lives in static fields, and the class lock
 * guards every method that changes them except fail, which is only called from locked methods. A
 * caller starts the work with start, polls getState for a JSON snapshot, and forwards the host
 * activity's onResume, onPause and onActivityResult. start posts startInternal to the main thread,
 * which either reattaches to a download saved in SharedPreferences or enqueues a new one, and
 * refresh maps the DownloadManager row to a status string. Once the status is "ready" and the
 * activity is in the foreground, installInternal checks the package name, version and signers,
 * asks for the unknown-sources permission if needed, and opens the installer.
 */
package com.ixvabex.island;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public final class GardenApkUpdate {
    private static final String TAG = "GardenApkUpdate";
    private static final String PREFERENCES = "garden_apk_update";
    private static final String APK_DIRECTORY = "apk-update";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * These request codes let onActivityResult tell the permission settings screen from the
     * installer screen, so the host must pass requestCode through unchanged.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 21031;
    private static final int REQUEST_INSTALL_APK = 21032;
    /**
     * Both startInternal and installInternal are posted here, so they run on the main thread,
     * where startActivityForResult is called.
     */
    private static final Handler s_Handler = new Handler(Looper.getMainLooper());

    /**
     * Set by start and never cleared in this class; while it is false, getState skips refresh and
     * onResume and onActivityResult do nothing.
     */
    private static boolean s_Active;
    private static boolean s_Foreground;
    /**
     * Allows installInternal to act; it is set when a download is enqueued or reattached, or when
     * the install permission is granted, and cleared before each install attempt and by fail.
     */
    private static boolean s_AutoInstall;
    /**
     * Values used here are idle, starting, downloading, paused, ready, permission, installing,
     * canceled and failed.
     */
    private static String s_Status = "idle";
    private static String s_Error = "";
    private static long s_DownloadId = -1L;
    private static long s_DownloadedBytes;
    private static long s_TotalBytes;
    private static String s_FileName;
    private static String s_TargetVersion;

    private GardenApkUpdate() {
    }

    /**
     * Returns true only when the manifest requests REQUEST_INSTALL_PACKAGES; any lookup exception
     * returns false.
     */
    public static boolean isSupported(Activity activity) {
        if (!isActivityValid(activity)) {
            return false;
        }
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return packageInfo.requestedPermissions != null
                    && Arrays.asList(packageInfo.requestedPermissions)
                    .contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        } catch (Exception exception) {
            Log.w(TAG, "Unable to check update support: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    public static synchronized void start(final Activity activity, final String url,
                                          final String version) {
        // Calls are ignored while a start is pending or the permission or installer screen is
        // open; any other state, including downloading and ready, goes through startInternal
        // again.
        if ("starting".equals(s_Status) || "permission".equals(s_Status) || "installing".equals(s_Status)) {
            return;
        }
        // After a failure the saved download is not reused, even for the same target, so a fresh
        // one is enqueued.
        final boolean restart = "failed".equals(s_Status);
        s_Active = true;
        s_Foreground = true;
        s_Status = "starting";
        s_Error = "";
        s_AutoInstall = false;
        // post returns false when the main looper is quitting; failing at once keeps the status
        // from staying "starting", which would block every later start.
        if (!s_Handler.post(() -> startInternal(activity, url, version == null ? "" : version, restart))) {
            fail("更新下载启动失败，请重试。");
        }
    }

    private static synchronized void startInternal(Activity activity, String url,
                                                   String version, boolean restart) {
        if (!isActivityValid(activity)) {
            fail("更新下载启动失败，请重试。");
            return;
        }
        if (!isSupported(activity)) {
            fail("当前安装包不支持应用内更新，请通过原下载渠道更新。");
            return;
        }
        try {
            Uri uri = Uri.parse(url == null ? "" : url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
                fail("更新地址无效，请联系客服。");
                return;
            }

            DownloadManager manager = getManager(activity);
            SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long installedVersionCode = getVersionCode(packageInfo);
            long existingDownloadId = preferences.getLong("downloadId", -1L);
            // A saved download counts as the same target only when the URL, the target version,
            // and the installed version code and name all match what was stored at enqueue, so an
            // app change in between discards it.
            boolean sameTarget = url.equals(preferences.getString("url", ""))
                    && version.equals(preferences.getString("targetVersion", ""))
                    && installedVersionCode == preferences.getLong("installedVersion", -1L)
                    && TextUtils.equals(packageInfo.versionName, preferences.getString("installedVersionName", ""));

            // On reattach, refresh checks the restored id; if the row is gone or failed, refresh
            // sets "failed", and the code falls through to remove it and enqueue a new download.
            if (sameTarget && existingDownloadId > 0 && !restart) {
                s_DownloadId = existingDownloadId;
                s_FileName = preferences.getString("fileName", "");
                s_TargetVersion = version;
                s_Status = "downloading";
                s_Error = "";
                refresh(activity);
                if (!"failed".equals(s_Status)) {
                    s_AutoInstall = true;
                    return;
                }
            }

            // The previous download entry is removed before a new one is enqueued, so only one
            // saved id is tracked at a time.
            if (existingDownloadId > 0) {
                manager.remove(existingDownloadId);
            }
            File downloadDirectory = activity.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS);
            if (downloadDirectory == null) {
                fail("无法创建更新目录，请检查存储空间后重试。");
                return;
            }
            File apkDirectory = new File(downloadDirectory, APK_DIRECTORY);
            if (!apkDirectory.isDirectory() && !apkDirectory.mkdirs()) {
                fail("无法创建更新目录，请检查存储空间后重试。");
                return;
            }
            // Leftover files are deleted only when named update-*.apk, leaving anything else in
            // the folder alone.
            File[] oldFiles = apkDirectory.listFiles();
            if (oldFiles != null) {
                for (File oldFile : oldFiles) {
                    if (oldFile.isFile() && oldFile.getName().startsWith("update-")
                            && oldFile.getName().endsWith(".apk")) {
                        oldFile.delete();
                    }
                }
            }
            // A random UUID gives each download its own file name, in the shape validateApk later
            // requires.
            s_FileName = "update-" + UUID.randomUUID() + ".apk";
            s_TargetVersion = version;
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
            request.setDescription("正在下载游戏更新");
            request.setMimeType(APK_MIME_TYPE);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);
            request.addRequestHeader("Cache-Control", "no-cache");
            // The file goes to apk-update under the app's external Downloads folder, the same path
            // validateApk rebuilds.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    APK_DIRECTORY + "/" + s_FileName);
            s_DownloadId = manager.enqueue(request);
            // Stores every value that sameTarget compares, so a later start, even in a new
            // process, can reattach to this download.
            preferences.edit()
                    .putLong("downloadId", s_DownloadId)
                    .putString("url", url)
                    .putString("fileName", s_FileName)
                    .putString("targetVersion", s_TargetVersion)
                    .putLong("installedVersion", installedVersionCode)
                    .putString("installedVersionName", packageInfo.versionName)
                    .apply();
            s_DownloadedBytes = 0L;
            s_TotalBytes = 0L;
            s_Status = "downloading";
            s_Error = "";
            // Arms installInternal so the installer opens once refresh reports the download as
            // successful.
            s_AutoInstall = true;
        } catch (Exception exception) {
            Log.w(TAG, "Unable to start update: " + exception.getClass().getSimpleName());
            fail("更新下载启动失败，请检查网络和存储空间后重试。");
        }
    }

    /**
     * Refreshes only while active and with a live activity, then returns status, byte counts and
     * error as JSON, e.g.
     * {"status":"downloading","downloadedBytes":1048576,"totalBytes":4194304,"error":""}.
     */
    public static synchronized String getState(Activity activity) {
        if (s_Active && isActivityValid(activity)) {
            refresh(activity);
        }
        try {
            JSONObject state = new JSONObject();
            state.put("status", s_Status);
            state.put("downloadedBytes", s_DownloadedBytes);
            state.put("totalBytes", s_TotalBytes);
            state.put("error", s_Error);
            return state.toString();
        } catch (Exception ignored) {
            return "{\"status\":\"failed\",\"error\":\"无法读取更新进度，请重试。\"}";
        }
    }

    private static void refresh(Activity activity) {
        // Only in-flight states query DownloadManager, so ready, failed or canceled are never
        // overwritten here.
        if (!"downloading".equals(s_Status) && !"paused".equals(s_Status)) {
            return;
        }
        try {
            DownloadManager manager = getManager(activity);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(s_DownloadId))) {
                // A missing row means the download was removed outside this class.
                if (cursor == null || !cursor.moveToFirst()) {
                    fail("更新下载已被移除，请重试。");
                    return;
                }
                // Math.max turns DownloadManager's -1 for an unknown total into 0, so callers see
                // 0 until the size is known.
                s_DownloadedBytes = Math.max(0L,
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                s_TotalBytes = Math.max(0L,
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    s_Status = "ready";
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    Log.w(TAG, "Download failed. Reason: " + reason);
                    fail(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                            ? "存储空间不足，请清理后重试。"
                            : "更新下载失败，请检查网络后重试。");
                } else {
                    // Pending and running downloads both report as "downloading".
                    s_Status = status == DownloadManager.STATUS_PAUSED ? "paused" : "downloading";
                }
            }
        } catch (Exception exception) {
            Log.w(TAG, "Unable to query update: " + exception.getClass().getSimpleName());
            fail("无法读取更新进度，请重试。");
        }
    }

    /**
     * Only posts the work; installInternal takes the class lock on the main thread and does
     * nothing unless the download is ready and auto-install is armed.
     */
    public static void install(final Activity activity) {
        s_Handler.post(() -> installInternal(activity));
    }

    private static synchronized void installInternal(Activity activity) {
        // onPause clears s_Foreground, so a download that finishes in the background waits until
        // onResume posts another attempt.
        if (!s_Active || !s_Foreground || !s_AutoInstall || !isActivityValid(activity)) {
            return;
        }
        refresh(activity);
        if (!"ready".equals(s_Status)) {
            return;
        }
        // Disarmed before any check, so a failed check or an open permission screen does not retry
        // on the next resume; onActivityResult re-arms it after a grant.
        s_AutoInstall = false;
        try {
            String validationError = validateApk(activity);
            if (validationError != null) {
                fail(validationError);
                return;
            }
            // From Android O each app needs the unknown-sources permission; the status
            // "permission" tells onActivityResult to check it again when the settings screen
            // returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                s_Status = "permission";
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(settingsIntent, REQUEST_INSTALL_PERMISSION);
                return;
            }

            DownloadManager manager = getManager(activity);
            // DownloadManager gives a content URI, and the read-permission flag lets the installer
            // open it.
            Uri apkUri = manager.getUriForDownloadedFile(s_DownloadId);
            if (apkUri == null) {
                fail("更新文件已丢失，请重新下载。");
                return;
            }
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setDataAndType(apkUri, APK_MIME_TYPE);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Any installer result that arrives while the status is still "installing" is treated
            // in onActivityResult as unfinished.
            s_Status = "installing";
            activity.startActivityForResult(installIntent, REQUEST_INSTALL_APK);
        } catch (Exception exception) {
            Log.w(TAG, "Unable to install update: " + exception.getClass().getSimpleName());
            fail("无法打开系统安装界面，请重试。");
        }
    }

    /**
     * Returns null when the file passes, else the message for fail; it checks name, file, package
     * name, version, then signers, and lookup exceptions reach installInternal's catch.
     */
    private static String validateApk(Activity activity) throws Exception {
        File downloadDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The pattern allows only hex digits and dashes between update- and .apk, so the name
        // cannot leave the apk-update folder.
        if (downloadDirectory == null || TextUtils.isEmpty(s_FileName)
                || !s_FileName.matches("update-[a-fA-F0-9-]+\\.apk")) {
            return "更新文件无效，请重新下载。";
        }
        File apkFile = new File(new File(downloadDirectory, APK_DIRECTORY), s_FileName);
        if (!apkFile.isFile() || apkFile.length() == 0) {
            return "更新文件已丢失，请重新下载。";
        }

        PackageManager packageManager = activity.getPackageManager();
        // The same flag is used for both lookups, so getSignatures reads signingInfo on P and
        // later and signatures before.
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installedPackage = packageManager.getPackageInfo(activity.getPackageName(), signatureFlags);
        // getPackageArchiveInfo parses the downloaded file and returns null when it cannot.
        PackageInfo apkPackage = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), signatureFlags);
        if (apkPackage == null || !activity.getPackageName().equals(apkPackage.packageName)) {
            return "下载的安装包与当前游戏不匹配，请联系客服。";
        }
        if (!isNewerVersion(getVersionCode(installedPackage), installedPackage.versionName,
                getVersionCode(apkPackage), apkPackage.versionName, s_TargetVersion)) {
            return "下载的安装包版本过旧，请稍后重试或联系客服。";
        }

        Signature[] installedSignatures = getSignatures(installedPackage);
        Signature[] apkSignatures = getSignatures(apkPackage);
        // Both signer arrays must be non-empty and the same length, and each APK signer must
        // appear among the installed ones.
        if (installedSignatures == null || apkSignatures == null || installedSignatures.length == 0
                || installedSignatures.length != apkSignatures.length
                || !Arrays.asList(installedSignatures).containsAll(Arrays.asList(apkSignatures))) {
            return "安装包签名不匹配，请联系客服。";
        }
        return null;
    }

    private static Signature[] getSignatures(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo yields null, which validateApk rejects.
            return packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
        }
        return packageInfo.signatures;
    }

    private static long getVersionCode(PackageInfo packageInfo) {
        // getLongVersionCode exists from P; earlier releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * The APK may not lower the version code, its name must not sort below the installed one, code
     * or name must differ, and a given target must be reached. Example: installed 10/"1.2", APK
     * 11/"1.2" passes; APK 10/"1.2" fails; APK 11/"1.10" with target "1.3" passes since 10 > 3.
     */
    private static boolean isNewerVersion(long installedVersionCode, String installedVersionName,
                                          long apkVersionCode, String apkVersionName,
                                          String targetVersion) {
        if (apkVersionCode < installedVersionCode) {
            return false;
        }
        int nameComparison = compareVersion(apkVersionName, installedVersionName);
        return nameComparison >= 0 && (apkVersionCode != installedVersionCode || nameComparison != 0)
                && (TextUtils.isEmpty(targetVersion) || compareVersion(apkVersionName, targetVersion) >= 0);
    }

    // Returns Integer.MIN_VALUE when the two names cannot be compared numerically.
    private static int compareVersion(String left, String right) {
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return Integer.MIN_VALUE;
        }
        // Equal strings compare as 0 before the numeric check, so matching non-numeric names still
        // count as equal.
        if (left.equals(right)) {
            return 0;
        }
        // Anything other than dot-separated digits, such as "1.2-beta", returns Integer.MIN_VALUE,
        // which fails every ">= 0" test in isNewerVersion.
        if (!left.matches("[0-9]+(?:\\.[0-9]+)*") || !right.matches("[0-9]+(?:\\.[0-9]+)*")) {
            return Integer.MIN_VALUE;
        }
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        try {
            // Missing parts count as 0, so "1.2" equals "1.2.0", and parts compare as numbers, so
            // "1.10" is greater than "1.9".
            for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
                long leftValue = index < leftParts.length ? Long.parseLong(leftParts[index]) : 0L;
                long rightValue = index < rightParts.length ? Long.parseLong(rightParts[index]) : 0L;
                if (leftValue != rightValue) {
                    return leftValue > rightValue ? 1 : -1;
                }
            }
        } catch (NumberFormatException exception) {
            // A part too long for a long, such as twenty digits, fails parsing and makes the names
            // incomparable.
            return Integer.MIN_VALUE;
        }
        return 0;
    }

    /**
     * Marks the activity as foreground again and posts an install attempt, which goes ahead only
     * if the download is ready and auto-install is armed.
     */
    public static synchronized void onResume(final Activity activity) {
        if (!s_Active) {
            return;
        }
        s_Foreground = true;
        install(activity);
    }

    /**
     * Stops installInternal from opening screens while the activity is in the background.
     */
    public static synchronized void onPause() {
        s_Foreground = false;
    }

    public static synchronized void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (!s_Active) {
            return;
        }
        // resultCode is not used; whether the permission is now held decides between canceled and
        // a new install attempt.
        if (requestCode == REQUEST_INSTALL_PERMISSION && "permission".equals(s_Status)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                s_Status = "canceled";
                s_Error = "需要允许此应用安装更新，请点击重试。";
            } else {
                s_Status = "ready";
                s_AutoInstall = true;
                install(activity);
            }
        } else if (requestCode == REQUEST_INSTALL_APK && "installing".equals(s_Status)) {
            s_Status = "canceled";
            s_Error = "尚未完成更新安装，请点击重试。";
        }
    }

    /**
     * Throws instead of returning null so the callers' catch blocks turn the problem into fail.
     */
    private static DownloadManager getManager(Context context) {
        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("DownloadManager unavailable");
        }
        return manager;
    }

    private static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Leaves s_Active and the download id in place; the "failed" status makes the next start pass
     * restart as true.
     */
    private static void fail(String message) {
        s_Status = "failed";
        s_Error = message;
        s_AutoInstall = false;
    }
}
