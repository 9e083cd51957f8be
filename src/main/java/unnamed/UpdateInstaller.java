/*
 * Downloads an update APK into the cache and checks its SHA-256 digest, package name, signing
 * certificates and version code against the running app. It then hands the APK to a
 * PackageInstaller session whose result comes back as a broadcast to UpdateInstallReceiver.
 * saveStatus writes progress and outcome to the update_status preferences, and on terminal states
 * it also clears the shared pendingIntent and the notification. When a confirmation intent
 * arrives, showReadyNotification either launches it at once through launchPendingUpdate while the
 * main activity is in front, or parks it behind a notification. inProgress and pendingIntent are
 * static volatile state shared across threads.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.core.app.NotificationCompat;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import ru.flowpass.connect.MainActivity;
import ru.flowpass.connect.R;
import ru.flowpass.connect.UpdateConfirmationActivity;
import ru.flowpass.connect.UpdateInstallReceiver;

public final class UpdateInstaller {
    /**
     * This id is shared by the ready notification and the request code of its tap intent, and
     * launchPendingUpdate and saveStatus cancel the notification by this same id.
     */
    private static final int NOTIFICATION_ID = 4092;
    /**
     * downloadAndInstall resets this to false on every exit, including errors that bypass its
     * catch.
     */
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * This is the confirmation intent waiting for the user: showReadyNotification writes it,
     * launchPendingUpdate takes and nulls it, and saveStatus drops it on terminal states.
     */
    public static volatile Intent pendingIntent;

    /**
     * Runs on the calling thread and blocks on network and disk, while callbacks are posted to the
     * UI thread: onComplete after commit, or onError with the exception message. Any Exception,
     * such as a non-200 reply, a malformed URL or a non-HTTP URL whose connection fails the cast,
     * ends in status failed.
     */
    public static void downloadAndInstall(Activity activity, String url, String expectedSha256, UpdateCallback updateCallback) {
        // This stays null until a session exists, so the catch knows whether there is a session to
        // abandon.
        Integer createdSessionId = null;
        try {
            // Every run reuses this fixed path, and the mkdirs result is ignored, so a missing
            // directory only surfaces when the file is opened.
            File file = new File(new File(activity.getCacheDir(), "updates"), "flowpass-update.apk");
            file.getParentFile().mkdirs();
            URLConnection openConnection = new URL(url).openConnection();
            HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(30000);
            // With redirects off, a 3xx reply is not followed and fails the 200 check below.
            httpURLConnection.setInstanceFollowRedirects(false);
            try {
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Не удалось скачать обновление.");
                }
                // The value is -1 when the server sends no length, which keeps progress at 0 for
                // the whole download.
                long contentLengthLong = httpURLConnection.getContentLengthLong();
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                InputStream inputStream = httpURLConnection.getInputStream();
                long total = 0;
                int lastProgress = -1;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            total += read;
                            // Refuse downloads larger than 512 MiB
                            if (total > 536870912) {
                                throw new IllegalStateException("Некорректный размер обновления.");
                            }
                            // The size cap is checked before the chunk is hashed or written, so
                            // the over-limit chunk never reaches the file.
                            messageDigest.update(buffer, 0, read);
                            fileOutputStream.write(buffer, 0, read);
                            // Example: with 1,000,000 declared bytes and 250,000 read, this gives
                            // 25. Without a declared length it stays 0, and a server sending more
                            // than it declared is clamped to 100.
                            int progress = contentLengthLong > 0 ? (int) ((total * 100) / contentLengthLong) : 0;
                            if (progress < 0) {
                                progress = 0;
                            } else if (progress > 100) {
                                progress = 100;
                            }
                            // Writing only when the percentage changes caps the preference writes
                            // at about 101 per download, or one when the length is unknown.
                            if (progress != lastProgress) {
                                saveStatus(activity, "downloading", progress);
                                lastProgress = progress;
                            }
                        }
                    } catch (Throwable error) {
                        // closeFinally closes the stream while keeping the original error as the
                        // primary one, which is then rethrown.
                        CloseableKt.closeFinally(fileOutputStream, error);
                        throw error;
                    }
                    // Closing here on success flushes the file before the digest check and the
                    // installer copy read it.
                    fileOutputStream.close();
                } catch (Throwable error) {
                    CloseableKt.closeFinally(inputStream, error);
                    throw error;
                }
                inputStream.close();
                // An empty body is rejected even if its digest would match.
                if (total <= 0) {
                    throw new IllegalStateException("Проверка обновления не пройдена. Попробуйте снова.");
                }
                byte[] digestBytes = messageDigest.digest();
                StringBuilder sb = new StringBuilder();
                int length = digestBytes.length;
                for (int index = 0; index < length; index++) {
                    byte digestByte = digestBytes[index];
                    // Masking maps a negative byte into 0..255, so -1 becomes 255 and prints as
                    // ff, giving 64 lowercase hex characters in total.
                    int unsignedByte = digestByte & 255;
                    sb.append(String.format("%02x", unsignedByte));
                }
                // The match is exact and case-sensitive, so expectedSha256 must be lowercase hex,
                // and a null value never matches.
                if (!sb.toString().equals(expectedSha256)) {
                    throw new IllegalStateException("Проверка обновления не пройдена. Попробуйте снова.");
                }
            } finally {
                // The connection is released even when the size or digest checks throw.
                httpURLConnection.disconnect();
            }
            PackageManager packageManager = activity.getPackageManager();
            int sdk = Build.VERSION.SDK_INT;
            // The signer flag matches the API level that signatureSet reads.
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getPath(), sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            // The result is null when the file cannot be parsed as a package.
            if (packageArchiveInfo == null) {
                throw new IllegalStateException("Некорректный APK.");
            }
            // The installed app's own info is fetched with the same signer flag so both signer
            // sets come from the same field.
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            // The downloaded APK must be this app, signed with the same certificates
            if (Intrinsics.areEqual(packageArchiveInfo.packageName, activity.getPackageName()) && !signatureSet(packageArchiveInfo).isEmpty() && signatureSet(packageArchiveInfo).equals(signatureSet(packageInfo))) {
                // The download must carry a strictly higher version code, so an equal one is
                // refused. Before API 28 only the int versionCode is compared.
                if ((sdk >= Build.VERSION_CODES.P ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) <= (sdk >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode)) {
                    throw new IllegalStateException("Эта версия уже установлена.");
                }
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                // The user is always asked to confirm.
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sessionParams.setAppPackageName(activity.getPackageName());
                sessionParams.setSize(file.length());
                if (sdk >= Build.VERSION_CODES.S) {
                    // On API 31 and later the installer is told explicitly to require the user's
                    // action.
                    sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                int sessionId = packageInstaller.createSession(sessionParams);
                createdSessionId = sessionId;
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                try {
                    // The APK is written as a single entry named base.apk, from offset 0, with the
                    // full verified file length.
                    OutputStream sessionStream = session.openWrite("base.apk", 0L, file.length());
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            byte[] copyBuffer = new byte[8192];
                            while (true) {
                                int count = fileInputStream.read(copyBuffer);
                                if (count < 0) {
                                    break;
                                } else {
                                    sessionStream.write(copyBuffer, 0, count);
                                }
                            }
                        } catch (Throwable error) {
                            CloseableKt.closeFinally(fileInputStream, error);
                            throw error;
                        }
                        fileInputStream.close();
                        // fsync forces the written bytes to disk before the stream is closed and
                        // the session committed.
                        session.fsync(sessionStream);
                    } catch (Throwable error) {
                        CloseableKt.closeFinally(sessionStream, error);
                        throw error;
                    }
                    sessionStream.close();
                    Intent intent = new Intent(activity, UpdateInstallReceiver.class).setAction("ru.flowpass.connect.UPDATE_RESULT");
                    // Using the session id as the request code keeps one distinct PendingIntent
                    // per session. FLAG_MUTABLE on API 31 and later lets the installer fill in its
                    // result extras before the broadcast is delivered.
                    PendingIntent broadcast = PendingIntent.getBroadcast(activity, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                    // Status is written as pending before commit hands the session over.
                    saveStatus(activity, "pending", 100);
                    session.commit(broadcast.getIntentSender());
                } catch (Throwable error) {
                    CloseableKt.closeFinally(session, error);
                    throw error;
                }
                session.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // onComplete means the install was submitted, not finished, because the
                        // outcome arrives later by broadcast.
                        updateCallback.onComplete();
                    }
                });
                return;
            }
            // This is reached when the package name differs, the APK has no signers, or its signer
            // set differs from the installed app's.
            throw new IllegalStateException("Подпись обновления не совпадает с Korvenlo.");
        } catch (Exception e) {
            // Failures while abandoning are ignored, so the failed status and the error callback
            // still happen.
            if (createdSessionId != null) {
                try {
                    activity.getPackageManager().getPackageInstaller().abandonSession(createdSessionId);
                } catch (Exception ignored) {
                }
            }
            saveStatus(activity, "failed", 0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    updateCallback.onError(e.getMessage());
                }
            });
        } finally {
            // Errors that are not Exceptions skip the catch, so no status or callback follows, but
            // the flag is still cleared.
            inProgress.set(false);
        }
    }

    /**
     * While MainActivity is in the foreground the intent is launched at once. Otherwise it waits
     * in pendingIntent behind a notification whose tap opens UpdateConfirmationActivity with the
     * intent in EXTRA_INTENT.
     */
    public static void showReadyNotification(Context context, Intent intent) {
        pendingIntent = intent;
        if (MainActivity.foreground) {
            launchPendingUpdate(context);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating an existing channel has no effect.
        notificationManager.createNotificationChannel(new NotificationChannel("updates", "Обновления Korvenlo", NotificationManager.IMPORTANCE_DEFAULT));
        Intent confirmIntent = new Intent(context, UpdateConfirmationActivity.class).putExtra(Intent.EXTRA_INTENT, intent);
        // The fixed request code means a later notification replaces the extras of the earlier
        // one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "updates");
        notificationBuilder.setSmallIcon(R.drawable.ic_flowpass_status);
        notificationBuilder.setContentTitle("Обновление Korvenlo готово");
        notificationBuilder.setContentText("Нажмите, чтобы подтвердить установку.");
        notificationBuilder.setContentIntent(contentIntent);
        // A tap dismisses the notification.
        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Takes and clears pendingIntent, so a second call does nothing. On success the notification
     * is cancelled directly, and on failure saveStatus with failed cancels it as well.
     */
    public static void launchPendingUpdate(Context context) {
        Intent intent = pendingIntent;
        if (intent == null) {
            return;
        }
        pendingIntent = null;
        try {
            // A new task is needed because the context may not be an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } catch (Exception ignored) {
            saveStatus(context, "failed", 0);
        }
    }

    /**
     * Returns the Base64 strings of the signing certificates, reading apkContentsSigners on API 28
     * and later and signatures before it, and a missing signingInfo or array yields an empty set.
     * Set equality ignores order, so the same signers in any order compare equal.
     */
    public static Set signatureSet(PackageInfo packageInfo) {
        Signature[] apkContentsSigners;
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                apkContentsSigners = signingInfo.getApkContentsSigners();
            } else {
                apkContentsSigners = null;
            }
            signatures = apkContentsSigners;
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures != null) {
            ArrayList<String> encodedSignatures = new ArrayList<>(signatures.length);
            for (Signature signature : signatures) {
                encodedSignatures.add(Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP));
            }
            // Zero, one or many signers map to an empty, singleton or insertion-ordered set, and
            // duplicates collapse, so two identical certificates count once.
            switch (encodedSignatures.size()) {
                case 0:
                    return SetsKt.emptySet();
                case 1:
                    Set<String> singleton = Collections.singleton(encodedSignatures.get(0));
                    return singleton;
                default:
                    // mapCapacity sizes the table so all entries fit without rehashing.
                    LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(encodedSignatures.size()));
                    CollectionsKt.toCollection(encodedSignatures, set);
                    return set;
            }
        }
        return SetsKt.emptySet();
    }

    /**
     * Stores the values under the keys status and progress. Within this class the statuses written
     * are downloading, pending with progress 100, and failed with progress 0.
     */
    public static void saveStatus(Context context, String status, int progress) {
        // Terminal states drop the pending confirmation and its notification
        if (SetsKt.setOf(new String[]{"installed", "cancelled", "failed"}).contains(status)) {
            pendingIntent = null;
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        // apply() writes asynchronously, so a reader right after may briefly see the
        // old value.
        context.getSharedPreferences("update_status", Context.MODE_PRIVATE).edit().putString("status", status).putInt("progress", progress).apply();
    }
}
