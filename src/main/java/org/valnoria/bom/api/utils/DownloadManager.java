/*
 * Runs download, remove and indexing requests one at a time on a single background thread owned by
 * a lazily created singleton. queueRequest merges conflicting queued requests and records each
 * accepted request's Status in a static map keyed by URL. The worker loop in run polls the queue
 * and hands each request to processRequest, which runs a DownloadJob for downloads and clears the
 * map entry afterwards. While a batch is being worked a status-bar notification is shown, and a
 * broadcast follows each finished download or remove. cancelAll and queueRequest stop a running
 * job through the volatile downloadJob field.
 */
package org.valnoria.bom.api.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.valnoria.bom.App;
import org.valnoria.bom.R;
import org.valnoria.bom.ui.notifications.NotificationChannels;

public class DownloadManager implements Runnable {
  private static final String TAG = "bom.DownloadManager";
  /**
   * Poll timeout in seconds, so the worker wakes at least this often to recheck isRunning even
   * when nothing is queued.
   */
  private static int SHORT_POLL_INTERVAL = 5;
  private static final int NOTIFICATION_ID = 5546344;

  /***
   * Intent action that gets broadcast after a download or remove request has been processed.
   */
  public static final String DOWNLOAD_STATUS_CHANGED_ACTION = "lds.bom.DownloadStatusChanged";

  private BlockingQueue<DownloadRequest> queue = new LinkedBlockingQueue<>();
  private volatile DownloadJob downloadJob;
  private static DownloadManager downloadManager;
  /**
   * Maps request URL to the Status handed back by queueRequest; entries are removed when
   * processing of that URL ends or when cancelAll drains the queue.
   */
  private static Map<String, Status> callbackMap = Collections.synchronizedMap(new TreeMap<String, Status>());
  /**
   * True only while a non-index request is being processed; checkForIndexingWork and isBusy read
   * it from other threads.
   */
  private volatile boolean busy = false;
  private Context context;
  private Thread thread;
  private boolean isRunning;
  private volatile DownloadRequest currentRequest;

  private DownloadManager(Context context) {
    this.context = context;
  }

  /**
   * Synchronized so that concurrent first calls cannot start two worker threads. The worker clears
   * the static field when its loop exits, so a later call builds and starts a fresh manager.
   */
  public static synchronized DownloadManager getInstance(Context context) {
    if (downloadManager == null) {
      downloadManager = new DownloadManager(context);
      downloadManager.start();
    }
    return downloadManager;
  }

  public void run() {
    isRunning = true;
    int pollingInterval = SHORT_POLL_INTERVAL;
    boolean isEmpty = true;
    while (isRunning) {
      if (queue == null) {
        break;
      }
      try {
        currentRequest = queue.poll(pollingInterval, TimeUnit.SECONDS);
        if (currentRequest != null) {

          // Index requests do not set busy, so checkForIndexingWork can still queue indexing work
          // while one runs.
          boolean indexing = (currentRequest.getType() == DownloadRequest.Type.INDEX);

          if (indexing) {
            isEmpty = false;
          } else {
            busy = true;
          }

          // isEmpty marks the first request after an idle queue. Example: a DOWNLOAD arriving
          // while idle shows the notification and turns a NONE setting into FAILURE_ONLY. An INDEX
          // request clears isEmpty first and so never shows it.
          if (isEmpty) {
            isEmpty = false;
            if (currentRequest.getNotifyOnComplete() == DownloadRequest.Notification.NONE) {
              currentRequest.setNotifyOnComplete(DownloadRequest.Notification.FAILURE_ONLY);
            }
            updateStatusBarNotification(context, true);
          }

          processRequest(currentRequest);

          if (!indexing) {
            notifyStatusChanged();
          }

          // When the queue has drained, the batch ends: the notification is removed and the next
          // request starts a new batch.
          if (queue.size() == 0) {
            isEmpty = true;
            updateStatusBarNotification(context, false);
          }
          currentRequest = null;
          pollingInterval = SHORT_POLL_INTERVAL;
        }
        busy = false;
      } catch (InterruptedException ie) {
        Log.i(TAG, "Download Manager thread was interrupted. Terminating.", ie);
        busy = false;
        break;
      } catch (Exception e) {
        Log.e(TAG, "Download Manager thread was stopped unexpectedly. Terminating.", e);
        busy = false;
        break;
      } finally {
        busy = false;
      }
    }
    // Lets getInstance create a new manager after the loop ends through stop, an interrupt or an
    // error.
    downloadManager = null;
  }

  private void start() {
    if (thread == null || !thread.isAlive()) {
      thread = new Thread(this, "DownloadManager");
      // Lowered priority keeps the long-running downloads behind the app's other threads.
      thread.setPriority(Thread.NORM_PRIORITY - 2);
      thread.start();
    }
  }

  /**
   * The interrupt wakes the worker from its poll with InterruptedException, and the loop then
   * exits without waiting out the interval.
   */
  public void stop() {
    isRunning = false;
    if (thread != null) {
      thread.interrupt();
    }
  }

  /**
   * Offers an INDEX request only while no download or remove is running; queued requests are not
   * checked.
   */
  public void checkForIndexingWork() {
    if (!busy) {
      DownloadRequest request = new DownloadRequest(context, null, null,
        DownloadRequest.Type.INDEX);
      queue.offer(request);
    }
  }

  /**
   * Returns null when the request cancels out a queued one, is cancel-only or cannot be queued. It
   * returns the running job's Status when that job has the same URL. Otherwise it returns a fresh
   * Status, registered under the URL.
   */
  public synchronized Status queueRequest(DownloadRequest request) {
    if (request == null) {
      return null;
    }

    if (removeExisting(request)) {
      Status status = request.getStatus();
      if (status != null) {
        status.setState(Status.State.NONE);
      }
      return null;
    }

    Status status = checkToCancelDownload(request);
    if (status != null) {
      return status;
    }

    Status newStatus = new Status();
    newStatus.setState((request.getType() == DownloadRequest.Type.DOWNLOAD)
      ? Status.State.DOWNLOAD_REQUESTED
      : Status.State.DELETE_REQUESTED);
    request.setStatus(newStatus);
    callbackMap.put(request.getUrl(), newStatus);
    if (!queue.offer(request)) {
      return null;
    }
    return newStatus;
  }

  /**
   * Every queued request with the same URL is dropped and its status reset to NONE. Example: a
   * queued DOWNLOAD followed by a REMOVE for that URL leaves neither queued, while a second
   * DOWNLOAD replaces the first at the tail of the queue.
   */
  private boolean removeExisting(DownloadRequest request) {
    boolean found = false;
    Iterator<DownloadRequest> it = queue.iterator();
    while (it.hasNext()) {
      DownloadRequest next = it.next();
      if (TextUtils.equals(request.getUrl(), next.getUrl())) {
        // A queued request of the other type cancels out with this one
        boolean cancelOnly = request.getType() != next.getType();
        next.getStatus().setState(Status.State.NONE);
        it.remove();
        // found is overwritten on each match, so with several matches the type of the last one
        // decides.
        found = cancelOnly;
      }
    }
    return found || request.isCancelOnly();
  }

  public void cancelAll() {
    // Read once: the worker clears the field when its job ends.
    DownloadJob downloadJob = this.downloadJob;
    if (downloadJob != null) {
      downloadJob.cancel();
      downloadJob.getStatus().setState(Status.State.DOWNLOAD_CANCELING);
    }

    // drainTo moves the queued requests out in one call, so the worker cannot pick one of them up
    // while their statuses are being cleared.
    ArrayList<DownloadRequest> temp = new ArrayList<>(queue.size());
    queue.drainTo(temp);
    for (DownloadRequest request : temp) {
      Status status = request.getStatus();
      if (status != null) {
        status.setState(Status.State.NONE);
      }
      callbackMap.remove(request.getUrl());
    }
  }

  public boolean processRequest(DownloadRequest request) {
    boolean success = false;
    boolean indexing = false;
    try {
      if (request.getType() == DownloadRequest.Type.DOWNLOAD) {
        // Stored in the volatile field while getBook runs, so cancelAll and checkToCancelDownload
        // on other threads can reach the running job.
        downloadJob = new DownloadJob(request, (App) this.context.getApplicationContext());
        success = downloadJob.getBook();
        downloadJob = null;
      } else if (request.getType() == DownloadRequest.Type.REMOVE) {
        // A remove only steps the status through DELETING, half progress and back to NONE; no file
        // work happens here.
        Status status = request.getStatus();
        status.setState(Status.State.DELETING);
        status.setMax(2);
        status.setProgress(1);
        status.setState(Status.State.NONE);
        success = true;
      } else if (request.getType() == DownloadRequest.Type.INDEX) {
        indexing = true;
        Log.d(TAG, "PROCESSING Indexing request");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Caught exception processing download request", ex);
      success = false;
      downloadJob = null;
    }
    // The map entry is cleared even after a failed download, so getCurrentDownloadStatus returns
    // null for that URL from then on.
    if (!indexing) {
      finishDownloadOfBook(request.getUrl());
    }
    return success;
  }

  /**
   * A REMOVE for the URL being downloaded cancels the job. A DOWNLOAD for it is not queued again
   * and receives the running job's status instead.
   */
  private synchronized Status checkToCancelDownload(DownloadRequest request) {
    // Read once, as in cancelAll.
    DownloadJob downloadJob = this.downloadJob;
    if (downloadJob == null) {
      return null;
    }

    if (TextUtils.equals(downloadJob.getRequest().getUrl(), request.getUrl())) {
      if (request.getType() == DownloadRequest.Type.REMOVE) {
        downloadJob.cancel();
        downloadJob.getStatus().setState(Status.State.DOWNLOAD_CANCELING);
      }
      return downloadJob.getStatus();
    }
    return null;
  }

  public synchronized Status getCurrentDownloadStatus(String url) {
    Status status = null;
    try {
      // A TreeMap with natural ordering throws NullPointerException for a null key, so a null URL
      // ends up returning null through the empty catch.
      status = callbackMap.get(url);
    } catch (RuntimeException ex) {
    }
    return status;
  }

  public boolean isBusy() {
    return busy || queue.size() > 0;
  }

  /**
   * Counts any queued request, not only INDEX ones.
   */
  public boolean hasIndexingWorkToDo() {
    int size = 0;
    if (queue != null) {
      size = queue.size();
    }
    return size > 0;
  }

  public DownloadRequest[] getQueueArray() {
    return queue.toArray(new DownloadRequest[queue.size()]);
  }

  public DownloadRequest getCurrentRequest() {
    return currentRequest;
  }

  private void notifyStatusChanged() {
    Intent intent = new Intent(DOWNLOAD_STATUS_CHANGED_ACTION);
    context.sendBroadcast(intent);
  }

  private static void updateStatusBarNotification(Context context, boolean downloading) {
    NotificationManager nm = (NotificationManager) context
      .getSystemService(Context.NOTIFICATION_SERVICE);
    if (downloading) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(ComponentName.unflattenFromString("org.valnoria.ldssa/.DownloadStatusDialog"));
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

      Notification notification = new NotificationCompat.Builder(context, NotificationChannels.GENERAL.getChannelId())
          .setContentIntent(contentIntent)
          .setSmallIcon(R.drawable.ic_stat_moroni)
          .setTicker(context.getString(R.string.download_status_downloading_notification_title))
          .setWhen(System.currentTimeMillis())
          .setAutoCancel(true)
          .setContentTitle(context.getString(R.string.app_name))
          .setContentText(context.getString(R.string.download_status_downloading_notification_description))
          .build();

      // The fixed id makes each new batch replace any earlier notification, and the same id lets
      // cancel remove it.
      nm.notify(NOTIFICATION_ID, notification);
    } else {
      nm.cancel(NOTIFICATION_ID);
    }
  }

  private static synchronized void finishDownloadOfBook(String url) {
    callbackMap.remove(url);
  }
}
