/*
 * Mutable state of one download, shared by its jobs in Downloader, which read and write its fields
 * directly. The URL-array constructor sets the starting values. The Parcel constructor restores
 * what DownloadEntry.writeToParcel stored, with parts emptied and type set to TYPE_AUTO_NAME.
 */
package com.drarilia.download;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfo 
{
	public static short TYPE_NAMED = 1;
	public static short TYPE_AUTO_NAME = 2;

	public static int DEFAULT_PRIORITY = 10;
	
	/**
	 * -1 marks an entry without a database row; saveDownload then looks it up by fileUrl or
	 * inserts it.
	 */
	public long id = -1;
	public String[] urls;
	public String title;
	public String name;
	/**
	 * Starts at -1. Downloader.updateTotals recomputes it from the parts, and a value of 100 makes
	 * Downloader.onUpdate start the merge.
	 */
	public int progress;
	public String error;
	public int state = STATE_PAUSED;
	public double speed;
	public String directory;
	public int totalSize;
	public int downloadedSize;
	public int quality;
	
	/**
	 * ProbeTask replaces the title with the server's file name only for TYPE_AUTO_NAME.
	 */
	public short type;

	/**
	 * Set by a job's onCancel; enqueue, onJobFinished and the probe and merge loops read it.
	 */
	public boolean cancelled;

	public static final int STATE_PAUSED = 0;
	public static final int STATE_DELETED = 1;
	public static final int STATE_COMPLETED = 2;

	/**
	 * ProbeTask fills this in URL order and byte order; MergeTask joins the part files in the same
	 * order.
	 */
	public List<DownloadRequest>parts;

	public DownloadInfo(String[] urls, String dir) 
	{
		this.urls = urls;
		this.directory = dir;
		this.type = TYPE_AUTO_NAME;
		this.progress = -1;
		this.error = "";
		this.cancelled = false;
		this.speed = 0;
		parts = new ArrayList<>();
	}

	public DownloadInfo(Parcel in)
	{
		id = in.readLong();
		title = in.readString();
		progress = in.readInt();
		totalSize = in.readInt();
		downloadedSize = in.readInt();
		speed = in.readDouble();
		directory = in.readString();
		state = in.readInt();
		error = in.readString();
		quality = in.readInt();
		// The URL count precedes the URLs, as writeToParcel writes it.
		int size = in.readInt();
		urls = new String[size];
		for (int i = 0; i < size; i++)
		{
			urls[i] = in.readString();
		}
		parts = new ArrayList<>();
		type = TYPE_AUTO_NAME;
	}
}
