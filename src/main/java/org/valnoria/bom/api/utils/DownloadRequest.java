/*
 * Describes one download, removal or index job. The context, target file name, source URL and kind
 * are fixed at construction, while the notification mode, cancel-only flag and progress Status can
 * be changed afterwards. getStatus creates a Status on first read, so it never returns null;
 * setting null just makes the next read build a fresh one.
 */
package org.valnoria.bom.api.utils;

import android.content.Context;

public class DownloadRequest {
	public enum Type {
		DOWNLOAD, REMOVE, INDEX
	}

	public enum Notification {
		NONE, START_FINISH, FINISH, FAILURE_ONLY
	}

	private Status status;
	private Context context;
	private String fileName;
	private String url;
	private Type type;
	/**
	 * Stays NONE until setNotifyOnComplete is called.
	 */
	private Notification notification = Notification.NONE;
	private boolean cancelOnly;

	public DownloadRequest(Context context, String fileName, String url, Type type) {
		this.context = context;
		this.fileName = fileName;
		this.url = url;
		this.type = type;
	}

	public Context getContext() {
		return context;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public Type getType() {
		return type;
	}

	public Status getStatus() {
		if (status == null) {
			status = new Status();
		}
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Notification getNotifyOnComplete() {
		return notification;
	}

	public void setNotifyOnComplete(Notification notifyOnComplete) {
		this.notification = notifyOnComplete;
	}

	public boolean isCancelOnly() {
		return cancelOnly;
	}

	public void setCancelOnly(boolean cancelOnly) {
		this.cancelOnly = cancelOnly;
	}
}
