package com.melvovio.app.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Downloads a list endpoint of the event page by page and stores the rows (the request's own
 * parser stores them when autoStore is on). Only the rows changed since getLastTimestamp() are
 * asked for; a page shorter than the page size ends the download.
 */
public abstract class DownloadList extends RequestBuilder {
	protected final String table;
	protected final int pageSize;

	public DownloadList(Context context, String url, String table, int pageSize) {
		super(context, url);
		this.table = table;
		this.pageSize = pageSize;
		autoStore = true;
		showErrorDialog = false;
	}

	/** The newest timestamp of the rows stored before, "0" when there are none. */
	protected abstract String getLastTimestamp();

	/** Called when every page was downloaded. */
	protected abstract void onDownloaded();

	/** Called at the end, whether the download succeeded or not. */
	protected abstract void onComplete();

	/** Downloads all pages on the calling thread. */
	public void sync() {
		addParam("timestamp", getLastTimestamp());
		addParam("limit", String.valueOf(pageSize));

		boolean completed = false;
		int offset = 0;
		while (true) {
			addParam("offset", String.valueOf(offset));
			storedCounts.clear();
			responseError = false;

			String response = task.performRequest();
			if (responseError || !isSuccess(response)) {
				break;
			}

			int stored = 0;
			for (Integer count : storedCounts.values()) {
				stored = Math.max(stored, count);
			}
			if (stored < pageSize) {
				completed = true;
				break;
			}
			offset += stored;
		}

		if (completed) {
			onDownloaded();
		}
		onComplete();
	}

	private boolean isSuccess(String response) {
		try {
			return task.isSuccess(new JSONObject(response));
		} catch (Exception e) {
			return false;
		}
	}
}
