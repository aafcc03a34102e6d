/*
 * Progress record attached to a DownloadRequest. Each field is volatile, so a read sees the latest
 * write, but progress and max are not updated together atomically.
 */
package org.valnoria.bom.api.utils;

public class Status {
	public enum State {
		NONE, DOWNLOAD_REQUESTED, DOWNLOADING, INSTALLING, FINALIZING, DELETE_REQUESTED, DELETING, DOWNLOAD_CANCELING
	}

	/**
	 * -1 means no progress has been reported yet.
	 */
	private volatile int progress = -1;
	private volatile int max = 0;
	private volatile int titleId = 0;
	private volatile boolean download;
	private volatile State state = State.NONE;

	public void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public void setMax(int max) {
		// Negative maxima are clamped: setMax(-3) stores 0.
		this.max = max < 0 ? 0 : max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void reportTitleId(int titleId) {
		this.titleId = titleId;
	}

	public int getProgress() {
		return progress;
	}

	public int getMax() {
		return max;
	}

	public int getTitleId() {
		return titleId;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}
}
