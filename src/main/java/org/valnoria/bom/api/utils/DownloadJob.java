/*
 * Downloads one requested file over HTTP into a temporary file from SdCardUtil, inflating the
 * stream when the URL contains "zbook", and renames the result to the requested file name. getBook
 * drives up to three attempts of downloadFile. Along the way it moves the request's shared Status
 * through DOWNLOADING and INSTALLING and back to NONE. It also shows toasts according to the
 * request's notification setting. cancel may be called from another thread, and it only sets a
 * volatile flag that the copy loop reads after each buffer and again when it decides success.
 */
package org.valnoria.bom.api.utils;

import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

import org.valnoria.bom.App;
import org.valnoria.bom.R;
import org.valnoria.bom.api.WebServiceConfig;
import org.valnoria.bom.util.DeviceInfo;
import org.valnoria.bom.util.NetworkUtil;
import org.valnoria.bom.util.SdCardUtil;

/**
 * This class incapsulates the idea of a single download job. When the
 * {@link DownloadManager} processes a download request, a DownloadJob is
 * created to perform the file downloading and to keep track of the status.
 */
public class DownloadJob implements Runnable {
  private static final String TAG = "bom.DownloadJob";
  /**
   * Used as both the connect and the read timeout, so a stream that delivers no data for 40
   * seconds fails even if the total transfer would take longer.
   */
  private static final int DOWNLOAD_TIMEOUT = 40000; //40secs
  private File tmpFile;
  private DownloadRequest request;
  private File renameToFile;
  private Status mStatus;
  private DownloadRequest.Notification notification;
  private App mApplication;
  private int downloadAttempt;

  public DownloadJob(DownloadRequest request, App application) {
    mApplication = application;
    this.request = request;
    mStatus = request.getStatus();
    notification = request.getNotifyOnComplete();
    // Both paths come from the same request file name, so a request for "book1" writes to
    // "book1.tmp" and only becomes "book1" when downloadFile finishes without error or cancel.
    tmpFile = SdCardUtil.getFile(request.getFileName() + ".tmp", mApplication);
    renameToFile = SdCardUtil.getFile(request.getFileName(), mApplication);
  }

  /**
   * Volatile so that a cancel from another thread is seen by the copy loop in downloadFile, which
   * checks it after every buffer and again when deciding success.
   */
  private volatile boolean canceled = false;

  public void run() {
    getBook();
  }

  public boolean getBook() {
    boolean success = false;
    try {
      notifyOnStart();

      // downloadAttempt is a field that is never reset, so a second getBook call on the same job
      // only gets whatever is left of the three attempts.
      while (downloadAttempt < 3) {
        downloadAttempt++;

        //------------------------------------------------------------------
        //download stage
        mStatus.setState(Status.State.DOWNLOADING);
        // Progress is reset on each attempt, so a retry restarts the bar at zero instead of
        // continuing from the failed attempt's byte count.
        mStatus.setProgress(0);
        success = downloadFile();
        if (success) {
          //------------------------------------------------------------------
          //decompress, unpack, prep stage
          mStatus.setState(Status.State.INSTALLING);
          mStatus.setProgress(0);
        }

        if (!success) {
          // TODO should we only retry fetching the file when there is a
          // network error, i.e. should we break when the file doesnt exist
          // or something.
          continue;
        }

        if (success) break;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to download book", e);
      success = false;
    } finally {
      // A job that was canceled counts as failed here even if its last attempt returned true, so
      // the failure branch and the failure toast follow.
      if ((!canceled) && (success)) {
        onSuccess();
      } else {
        onFailure();
      }

      // The state is set to NONE after both outcomes, so observers always see the job return to
      // idle once getBook ends.
      mStatus.setState(Status.State.NONE);

      notifyOnComplete(success);
    }
    return success;
  }

  public void cancel() {
    canceled = true;
  }

  private void notifyOnStart() {
    if (notification == DownloadRequest.Notification.START_FINISH) {
      mApplication.showToast(mApplication.getString(R.string.downloadjob_notification_of_notification), Toast.LENGTH_LONG);
    }
  }

  /**
   * START_FINISH and FINISH toast on both outcomes, FAILURE_ONLY toasts only on failure, and any
   * other setting shows nothing; START_FINISH also toasted once in notifyOnStart.
   */
  private void notifyOnComplete(boolean success) {
    if (success &&
        (notification == DownloadRequest.Notification.FINISH ||
            notification == DownloadRequest.Notification.START_FINISH)) {
      mApplication.showToast(String.format(mApplication.getString(R.string.downloadjob_download_success), renameToFile), Toast.LENGTH_LONG);
    } else if (!success &&
        (notification == DownloadRequest.Notification.FINISH ||
            notification == DownloadRequest.Notification.START_FINISH ||
            notification == DownloadRequest.Notification.FAILURE_ONLY)) {
      mApplication.showToast(String.format(mApplication.getString(R.string.downloadjob_download_failed), renameToFile), Toast.LENGTH_LONG);
    }
  }

  /**
   * The URL is first resolved by WebServiceConfig. The uid parameter is added only when that
   * result is non-null and uid is enabled, using "?uid=" when there is no query yet and "&uid="
   * when the URL already has one.
   */
  private String fixupUrl(String url) {
    WebServiceConfig config = new WebServiceConfig();
    url = config.resolve(url);
    if (url != null && config.isUidEnabled()) {
      if (!url.contains("?"))
      {
        url += "?uid=" + getDeviceHash();
      } else {
        url += "&uid=" + getDeviceHash();
      }
    }
    return url;
  }

  /**
   * Returns the MD5 of ANDROID_ID as lowercase hex. BigInteger drops leading zeros, so a digest
   * starting with a zero nibble yields fewer than 32 characters. Any exception, including a null
   * id, leaves the empty string.
   */
  private String getDeviceHash() {
    String deviceHash = "";
    try {
      String android_id = Settings.Secure.getString(mApplication.getContentResolver(),
          Settings.Secure.ANDROID_ID);
      MessageDigest m;
      m = MessageDigest.getInstance("MD5");
      m.update(android_id.getBytes(), 0, android_id.length());
      deviceHash = new BigInteger(1, m.digest()).toString(16);
    } catch (Exception e) {
      Log.e(TAG, "Could not get MD5 MessageDigest", e);
    }
    return deviceHash;
  }

  private boolean downloadFile() {
    String urlString = fixupUrl(request.getUrl());
    // Both checks run before any file is touched, so an earlier completed file stays at the final
    // path when the network is down or space is short.
    if (!NetworkUtil.areNetworksUp(mApplication, true)) {
      mApplication.showNetworksAreDownToast();
      Log.w(TAG, "Can't download " + urlString + " because the network is down");
      return false;
    }
    if (!SdCardUtil.hasEnoughFreeSpace()) {
      mApplication.showNotEnoughFreeSpaceToast();
      Log.w(TAG, "Can't download " + urlString + " because there's not enough free space");
      return false;
    }

    boolean success = false;
    FileOutputStream out = null;
    InputStream in = null;
    HttpURLConnection connection = null;
    try {
      long start = System.currentTimeMillis();
      if (App.Companion.getDEBUG()) Log.d(TAG, "Temp file location " + tmpFile.getAbsolutePath() + " at time " + start);
      File tmpDir = tmpFile.getParentFile();
      if (!(tmpDir.isDirectory())) {
        tmpDir.mkdirs();
      }
      // The old final file and any leftover temp file are removed before connecting, so from here
      // on any failure leaves no file at the final path.
      renameToFile.delete();
      tmpFile.delete();

      // Create a buffer large enough for our request
      byte[] buf = new byte[512];

      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(DOWNLOAD_TIMEOUT);
      connection.setReadTimeout(DOWNLOAD_TIMEOUT);
      PackageInfo pi;
      pi = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
      connection.setRequestProperty("User-agent",
          DeviceInfo.getUserAgent("BookOfMormon", pi.versionName));

      if (App.Companion.getDEBUG()) {
        Log.d(TAG, "Starting connection with url " + urlString + " Time :" + (System.currentTimeMillis() - start));
      }

      // getContentLength opens the connection and reads the headers. When the server gives no
      // length it returns -1, and max falls back to 1000; a 2048-byte response gives max 2048.
      if (connection.getContentLength() <= 0) {
        mStatus.setMax(1000);
      } else {
        mStatus.setMax(connection.getContentLength());
      }

      if (App.Companion.getDEBUG()) {
        Log.d(TAG, "status reported " + (System.currentTimeMillis() - start));
      }
      in = connection.getInputStream();

      if (App.Companion.getDEBUG()) {
        Log.d(TAG, "input Stream connected " + (System.currentTimeMillis() - start));
      }

      if (in == null) {
        throw new FileNotFoundException(connection.getResponseMessage());
      }

      if (App.Companion.getDEBUG()) Log.d(TAG, "download from " + url);

      // The counter wraps the raw network stream before any inflation, so progress counts received
      // bytes, which are the same unit as Content-Length even for compressed zbook files.
      ByteCountFilter countFilter = new ByteCountFilter(in, false);
      if (App.Companion.getDEBUG() == true)
        Log.d(TAG, "ByteCountFilter initialized " + (System.currentTimeMillis() - start));

      if (urlString.contains("zbook")) {
        // zbook files arrive deflate-compressed
        in = new InflaterInputStream(countFilter);
        if (App.Companion.getDEBUG() == true) Log.d(TAG, "Gzip Completed " + (System.currentTimeMillis() - start));
      } else {
        in = countFilter;
      }
      out = new FileOutputStream(tmpFile);

      while (true) {
        int bytesRead = in.read(buf, 0, buf.length);
        if (-1 == bytesRead) {
          break;
        }
        out.write(buf, 0, bytesRead);

        // With the 512-byte buffer, four full reads of a 2048-byte response set progress to 2048,
        // which matches max.
        mStatus.setProgress((int) countFilter.getCount());

        if (canceled) {
          // Stop immediately but don't return success
          break;
        }
      }

      if (App.Companion.getDEBUG()) {
        Log.d(TAG, "Completed Download " + (System.currentTimeMillis() - start));
      }

      // A loop ended by the cancel flag reaches here normally but still reports failure.
      success = !canceled;
    } catch (Exception e) {
      Log.e(TAG, "Error downloading " + urlString, e);
      success = false;
    } finally {
      if (connection != null) connection.disconnect();
      try {
        if (out != null) out.close();
      } catch (IOException ie) {
        Log.e(TAG, "Error closing output", ie);
      }
      try {
        if (in != null) in.close();
      } catch (IOException ie) {
        Log.e(TAG, "Error closing in", ie);
      }
      // Keep the downloaded file only when the download completed
      if (!success && tmpFile.exists()) {
        tmpFile.delete();
      } else {
        tmpFile.renameTo(renameToFile);
      }
    }
    return success;
  }

  private void onSuccess() {
    tmpFile.delete();
  }

  private void onFailure() {
    tmpFile.delete();
  }

  public Status getStatus() {
    return mStatus;
  }

  public DownloadRequest getRequest() {
    return request;
  }
}
