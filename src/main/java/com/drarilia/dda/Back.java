/*
 * Runs the app's long-lived foreground service. onCreate restores preferences and saved jobs,
 * builds an optional ongoing notification with action buttons, inflates a hidden overlay window,
 * registers a Deep receiver for battery, power, wifi and widget broadcasts, and starts
 * MonitorTask. MonitorTask's background loop wakes about once a second to write jobs periodically,
 * count idle time toward auto exit and watch the clipboard for links. Each of its publishProgress
 * calls drives onProgressUpdate on the main thread, which redraws the overlay rows and the
 * notification. onStartCommand starts or toggles jobs chosen by the "pos" extra, and onDestroy
 * tears everything down in reverse and advances two notice counters.
 */
package com.drarilia.dda;

import com.drarilia.grab.DownloadUtils;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.JobSaver;
import com.drarilia.dda.core.Jobs;
import com.drarilia.dda.core.PathSync;
import com.drarilia.dda.core.SiteStore;
import com.drarilia.dda.all.CustomGraph;
import com.drarilia.dda.all.ReceiverAdd;
import com.drarilia.dda.all.ReceiverBrow;
import com.drarilia.dda.all.ReceiverExit;
import com.drarilia.dda.all.ReceiverPlan;
import com.drarilia.dda.all.ReceiverPref;
import com.drarilia.dda.all.ReceiverStart;
import com.drarilia.dda.all.ReceiverStop;

public class Back extends Service
{
	/**
	 * Set once the overlay has been handed to WindowManager.addView, so later rebuilds call
	 * updateViewLayout instead of adding the same view twice.
	 */
	private boolean overlayAdded;
	/**
	 * Null when the task could not be started; onDestroy only cancels it when non-null.
	 */
	private MonitorTask      monitorTask;
	private String appTitle, idleText;
	private ViewGroup overlayView;
	/**
	 * texts, bars and rows hold the three overlay rows, so at most three jobs are shown at once,
	 * and each array index is one row.
	 */
	private TextView[] texts     =new TextView[3];
	private ImageView[] bars    =new ImageView[3];
	private RelativeLayout[] rows =new RelativeLayout[3];
	/**
	 * Each canvas draws into the bitmap at the same index: one-pixel-high strips that are
	 * stretched to the bar height to show progress.
	 */
	private Canvas[] canvases     =new Canvas[3];
	private Bitmap[] bitmaps    =new Bitmap[3];
	private Paint backPaint=new Paint(), progressPaint=new Paint();
	private LayoutParams overlayParams;
	private RelativeLayout.LayoutParams barParams;
	private WindowManager windowManager;
	/**
	 * Registered in onCreate and set to null when registration fails, so onDestroy unregisters
	 * only what was registered.
	 */
	private Deep stateReceiver;
	/**
	 * notifyTick counts seconds on the current job and notifyIndex is its 1-based position, used
	 * to rotate the notification through the running jobs.
	 */
	private volatile int           notifyTick,notifyIndex;
	/**
	 * Null when no notification is shown or building it failed; onProgressUpdate skips all
	 * notification work in that case.
	 */
	private NotificationCompat.Builder notifyBuilder;

	/**
	 * True from the start of the monitor task until onDestroy; onProgressUpdate posts the
	 * notification only while it is true.
	 */
	public static volatile boolean  running                  = false;
	public static          Intent   lastIntent;
	/**
	 * tickCount counts loop passes up to 9 between job writes, and flushCount counts writes up to
	 * 3 between full writes.
	 */
	public static volatile int      tickCount, flushCount;
	/**
	 * Seconds counted with no active screen and no jobs from Jobs.byState(1), compared against the
	 * auto exit limit.
	 */
	public static volatile int      idleSeconds              = 0;
	/**
	 * False forces onProgressUpdate to rebuild the overlay bitmaps and layout on its next pass;
	 * because the field is public static, clearing it elsewhere has the same effect.
	 */
	public static boolean overlayReady;
	/**
	 * Set to null after any clipboard call throws, which switches clipboard watching off for the
	 * rest of the task.
	 */
	public static ClipboardManager  clipboard      = null;


	//================================================================
	@Override
	public void onCreate()
	{
		super.onCreate();


		//---------------------------------------------------------------------
		// INITIALIZE
		//---------------------------------------------------------------------

		// INITIALIZE APPHELPER IF NOT DONE YET
		if (AppHelper.context == null)
		{
				// The service can be created before the app's own setup has run, so the shared
				// context, running flag and preferences are filled in here when missing.
				AppHelper.context     = getApplicationContext();
				AppHelper.running = true;
				Pref.load();
		}
		// Covers the case where the context was already set but preferences were never loaded.
		if (Pref.settings == null)
		{
			Pref.load();
		}

		appTitle = AppHelper.getString(R.string.app_main);  
		idleText   = AppHelper.getString(R.string.s026);  
		
		// The legacy text ClipboardManager type accepts the system service because the newer
		// content ClipboardManager extends it.
		clipboard =(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);


		//---------------------------------------------------------------------
		// ADD NOTIFICATION IF ENABLED
		//---------------------------------------------------------------------

		try
		{
			// The notification is built only when enabled in preferences and the ICON_NONE flag is
			// off; otherwise the else branch runs.
			if (Pref.showNotification
			    &&
			    !AppHelper.getBoolean("ICON_NONE"))
			{
				Intent notifyIntent = new Intent(AppHelper.context,MainActivity.class);
				notifyIntent.setAction(Intent.ACTION_MAIN);
				notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Tapping the notification opens MainActivity as a launcher intent, the same way
				// the home screen icon does.
				PendingIntent notifyText = PendingIntent.getActivity(AppHelper.context,1,notifyIntent,0);

				notifyBuilder = new NotificationCompat.Builder(AppHelper.context);
				notifyBuilder
						.setContentIntent(notifyText)
						.setSmallIcon(Build.VERSION.SDK_INT >= 19 ? R.drawable.icon_white : R.drawable.icon)
						.setPriority(Notification.PRIORITY_HIGH)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.setOngoing(true)
						.setWhen(0);
				// Below API 24 the app name is the title and the idle text the content; from 24
				// on, the idle text becomes the title and the subtext is cleared, matching how
				// onProgressUpdate later fills these fields.
				if (Build.VERSION.SDK_INT < 24)
				{
					notifyBuilder
							.setContentTitle(appTitle)
							.setContentText(idleText);
				}
				else
				{
					notifyBuilder
							.setSubText(null)
							.setContentTitle(idleText);
				}

                //-------------------------------------------------------------
                // ADD NOTIFY BUTTONS
                //-------------------------------------------------------------

                if (Pref.noteButton0)
				{
					// START ALL
					if (Pref.noteButton1)
					{
						// Each action button is added only when its own flag is set, and its label
						// only when notifyLabels is on. Every button broadcasts to its own
						// receiver class with its own request code, from 10 to 16.
						notifyBuilder.addAction(R.drawable.draw_start,(Pref.notifyLabels
						                                                      ? AppHelper.getString(R.string.s019)
						                                                      : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 10, new Intent(AppHelper.context, ReceiverStart.class), 0));

					}

					// STOP ALL
					if (Pref.noteButton2)
					{
						notifyBuilder.addAction(R.drawable.draw_stop,(Pref.notifyLabels
						                                                     ? AppHelper.getString(R.string.s020)
						                                                     : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 11, new Intent(AppHelper.context, ReceiverStop.class), 0));
					}

					// ADD JOB
					if (Pref.noteButton3)
					{
						notifyBuilder.addAction(R.drawable.draw_add,(Pref.notifyLabels
						                                                    ? AppHelper.getString(R.string.s012)
						                                                    : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 12, new Intent(AppHelper.context, ReceiverAdd.class), 0));
					}

					// PLAN
					if (Pref.noteButton4)
					{
						notifyBuilder.addAction(R.drawable.menu_plan,(Pref.notifyLabels
						                                                     ? AppHelper.getString(R.string.s250)
						                                                     : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 13, new Intent(AppHelper.context, ReceiverPlan.class), 0));
					}

					// PREFERENCES
					if (Pref.noteButton5)
					{
						notifyBuilder.addAction(R.drawable.menu_pref,(Pref.notifyLabels
						                                                     ? AppHelper.getString(R.string.s001)
						                                                     : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 14, new Intent(AppHelper.context, ReceiverPref.class), 0));
					}

					// BROWSER
					if (Pref.noteButton6)
					{
						notifyBuilder.addAction(R.drawable.menu_brow,(Pref.notifyLabels
						                                                     ? AppHelper.getString(R.string.s002)
						                                                     : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 15, new Intent(AppHelper.context, ReceiverBrow.class), 0));
					}

					// EXIT
					if (Pref.noteButton7)
					{
						notifyBuilder.addAction(R.drawable.menu_exit,(Pref.notifyLabels
						                                                     ? AppHelper.getString(R.string.s103)
						                                                     : null),
						                          PendingIntent.getBroadcast(AppHelper.context, 16, new Intent(AppHelper.context, ReceiverExit.class), 0));
					}

				}//if (Pref.noteButton0)

                //-------------------------------------------------------------
                // SHOW THIS NOTIFICATION
                //-------------------------------------------------------------

                startForeground(AppHelper.notifyId, notifyBuilder.build());

			}
			else
			{
                // Clearing the builder here keeps onProgressUpdate from trying to update a
                // notification that was never shown.
                notifyBuilder = null;

                if (Build.VERSION.SDK_INT < 18)
                {
                    // Below API 18 the service is still promoted to the foreground, using a blank
                    // Notification.
                    startForeground(AppHelper.notifyId, new Notification());
                }
			}
		}
		catch (Throwable t0)
		{
			// Any failure while building or showing the notification leaves the service without
			// one; the monitor task then skips notification updates.
			notifyBuilder=null;
		}


		//---------------------------------------------------------------------
		// INITIALIZE OVERLAY WINDOW
		//---------------------------------------------------------------------

		overlayAdded=false;
		// Start not ready, so the first progress update sets up the overlay layout.
		overlayReady=false;
		try
		{
			// The overlay is only inflated and hidden here; it is added to the window later by
			// onProgressUpdate when the overlay is enabled.
			windowManager =(WindowManager)getSystemService(WINDOW_SERVICE);

			overlayView = (ViewGroup)((LayoutInflater)getSystemService
					(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.back_topwin,null);

			texts[0] =(TextView)overlayView.findViewById(R.id.topText1);
			texts[1] =(TextView)overlayView.findViewById(R.id.topText2);
			texts[2] =(TextView)overlayView.findViewById(R.id.topText3);

			bars[0]=(ImageView)overlayView.findViewById(R.id.topBar1);
			bars[1]=(ImageView)overlayView.findViewById(R.id.topBar2);
			bars[2]=(ImageView)overlayView.findViewById(R.id.topBar3);

			rows[0] =(RelativeLayout)overlayView.findViewById(R.id.topLayout1);
			rows[1] =(RelativeLayout)overlayView.findViewById(R.id.topLayout2);
			rows[2] =(RelativeLayout)overlayView.findViewById(R.id.topLayout3);

			overlayView.setVisibility(View.GONE);
		}
		catch (Throwable t0)
		{
			// A null overlayView disables both overlay branches in onProgressUpdate and the
			// removal in onDestroy.
			overlayView=null;
		}


		//---------------------------------------------------------------------
		// SET BROADCAST STATE VALUES TO DEFAULT
		//---------------------------------------------------------------------

		boolean          mainExecuted  = Pref.mainExecuted,
		                 mainDownloaded= Pref.mainDownloaded,
		                 mainFinished  = Pref.mainFinished,
		                 playPlaying   = Pref.playPlaying;

		// The current values are copied into locals before being cleared below, so the delayed
		// thread can put them back.
		int              playCount     = Pref.playCount;

		boolean          plusClipData  = Pref.plusClipData;

		int              powerLimit    = Pref.powerLimit;

		// These preference values stay cleared to false or 0 during the roughly 900 ms before the
		// startup thread restores them.
		Pref.mainExecuted    = false;
		Pref.mainDownloaded  = false;
		Pref.mainFinished = false;
		Pref.playPlaying = false;
		Pref.playCount=0;
		Pref.plusClipData = false;
		Pref.powerLimit=0;
		
		// Seeds Deep's wifi flag before the receiver gets its first broadcast.
		Deep.wifiConnected        = DownloadUtils.isWifiConnected();

		// Uses the saved powerLimit local, because the preference itself was just set to 0. A
		// limit of 0 means no limit, so the flag stays false without asking AppHelper.
		Deep.batteryAboveLimit    = (powerLimit==0
		                                  ? false
		                                  : AppHelper.isBatteryAboveLimit());


		//---------------------------------------------------------------------
		// REGISTER BROADCAST STATE RECEIVER
		//---------------------------------------------------------------------

		try
		{
			// Deep gets the app's widget update action plus battery, power connect and disconnect,
			// and wifi state broadcasts.
			stateReceiver =new Deep();
			IntentFilter rcIntent= new IntentFilter();
			rcIntent.addAction("com.dv.get.ACTION_WIDGET_UPDATE");
			rcIntent.addAction(Intent.ACTION_BATTERY_CHANGED);
			rcIntent.addAction(Intent.ACTION_POWER_CONNECTED);
			rcIntent.addAction(Intent.ACTION_POWER_DISCONNECTED);
			rcIntent.addAction("android.net.wifi.STATE_CHANGE");
			registerReceiver(stateReceiver,rcIntent);
		}
		catch (Throwable t0)
		{
			stateReceiver=null;
		}


		//---------------------------------------------------------------------
		// DELAYED RESTORE/START JOBS
		//---------------------------------------------------------------------

		try
		{
			// Final copies are needed so the anonymous thread below can read the saved values.
			final boolean          mainExecutedX    = mainExecuted,
			               mainDownloadedX  = mainDownloaded,
			               mainFinishedX = mainFinished,
			               playPlayingX     = playPlaying;

			final int              playCountX       = playCount;

			final boolean          plusClipDataX    = plusClipData;

			final int              powerLimitX      = powerLimit;

			(new Thread()
			{
				public final void run()
				{
					// This thread starts before the loads further down, and only this 900 ms sleep
					// separates its Jobs.start call from them.
					AppHelper.sleep(900);

					if (Pref.resumeOnStart)
					{
						// When resume on start is set, the jobs from Jobs.byState(0) are started
						// and the user is notified.
						Jobs.start(Jobs.byState(0));
						AppHelper.notifyUser(R.string.s288,R.string.s741);
					}

					// SET BROADCAST STATE VALUES FROM SAVED
					Pref.mainExecuted    = mainExecutedX;
					// Restores the values saved at the top of onCreate.
					Pref.mainDownloaded  = mainDownloadedX;
					Pref.mainFinished = mainFinishedX;
					Pref.playPlaying = playPlayingX;
					Pref.playCount=playCountX;
					Pref.plusClipData = plusClipDataX;
					Pref.powerLimit=powerLimitX;
				}
			}).start();
		}
		catch (Throwable t0)
		{
		}


		//---------------------------------------------------------------------
		// READ/GET VALUES
		//---------------------------------------------------------------------

		AppHelper.loadValues();
		// Saved jobs, site data and path data are read on the main thread before the monitor task
		// begins saving jobs again.
		JobSaver.load();
		SiteStore.load();
		PathSync.load();


		//---------------------------------------------------------------------
		// START MONITOR TASK
		//---------------------------------------------------------------------

		running=true;
		// The static running flag is set before the task starts, so its first progress update may
		// already post the notification.
		try
		{
			monitorTask = new MonitorTask();
			// THREAD_POOL_EXECUTOR lets this endless loop run alongside other AsyncTasks; a plain
			// execute() would queue them all on one serial thread.
			monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null,null);
		}
		catch (Throwable t0)
		{
			// Without the monitor task nothing saves jobs or updates the UI, so the service stops
			// itself.
			monitorTask=null;

			stopSelf();
		}
	}//onCreate()


	//================================================================
	@Override
	public void onDestroy()
	{
		// Reused for the doc and news notice counters below.
		int temp;


		//---------------------------------------------------------------------
		// STOP MONITOR TASK
		//---------------------------------------------------------------------

		if (monitorTask!=null) monitorTask.cancel(true);

		// Cleared right after cancelling, so a progress update still queued on the main thread
		// will not post the notification again after it is cancelled below.
		running=false;


		//---------------------------------------------------------------------
		// UPDATE JOBS
		//---------------------------------------------------------------------

		Jobs.stopAll();
		// Jobs are stopped first, so the update and close record their stopped state.
		Jobs.update(Jobs.all());
		JobSaver.close();


		//---------------------------------------------------------------------
		// FLUSH AppHelper DATA
		//---------------------------------------------------------------------

		AppHelper.saveState(true);
		// Application state is saved only after the job store is closed.
		AppHelper.cleanup();


		//---------------------------------------------------------------------
		// REMOVE NOTIFICATION
		//---------------------------------------------------------------------

		if (notifyBuilder!=null)
		{
			try
			{
				// The cancel uses the same notifyId that startForeground and the monitor task
				// posted under.
				AppHelper.notificationManager.cancel(AppHelper.notifyId);
			}
			catch (Throwable t0)
			{
			}
		}
		notifyBuilder=null;


		//---------------------------------------------------------------------
		// REMOVE OVERLAY WINDOW
		//---------------------------------------------------------------------

		if (overlayView!=null)
		{
			try
			{
				// removeView throws if the overlay was never added; the catch absorbs that.
				windowManager.removeView(overlayView);
			}
			catch (Throwable t0)
			{
			}
		}
		overlayView=null;


		//---------------------------------------------------------------------
		// UNREGISTER BROADCAST STATE RECEIVER
		//---------------------------------------------------------------------

		if (stateReceiver!=null)
		{
			try
			{
				unregisterReceiver(stateReceiver);
			}
			catch (Throwable t0)
			{
			}
		}
		stateReceiver=null;
		// Deep's static flags are reset so a later onCreate starts from false until it measures
		// them again.
		Deep.wifiConnected        = false;
		Deep.batteryAboveLimit    = false;


		//---------------------------------------------------------------------
		// NOTICE COUNTERS
		//---------------------------------------------------------------------

		temp=Pref.getDocNotice();
		// 432,000,000 ms is 5 × 24 × 3,600 × 1,000, so 5 days.
		long msLimit = 432000000;//5 days
		// For a doc counter of 1 to 6, an install last updated more than five days ago jumps to 7.
		// For example, 3 with an update ten days old becomes 7, then 8 after the increment below.
		if (temp>0
		    && temp<7)
		{
			try
			{
				PackageManager pm = AppHelper.context.getPackageManager();
				PackageInfo pi= pm.getPackageInfo(AppHelper.context.getPackageName(), 0);
				if (System.currentTimeMillis() - pi.lastUpdateTime > msLimit)
				{
					// NO RECENT UPDATE SO SKIP TO 7
					temp=7;
				}
			}
			catch (Throwable t0)
			{
			}
		}

		// Both counters stop at 8: a value of 7 becomes 8 and a value of 8 stays as it is.
		if (temp < 8)
		{
			temp++;
			Pref.setDocNotice(temp);
		}

		temp=Pref.getNewsNotice();
		if (temp < 8)
		{
			temp++;
			Pref.setNewsNotice(temp);
		}


		//---------------------------------------------------------------------
		// END
		//---------------------------------------------------------------------

		super.onDestroy();

	}//onDestroy()


	//================================================================
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// job is the job chosen by a pos of -3, and pos comes from the intent extra.
		AppStat	job;
		int               pos;


		// A null intent, as in a system restart of the service, skips job handling.
		if (intent != null)
		{
			// "pos" SELECTS WHICH JOBS TO START

			pos = intent.getIntExtra("pos",-5);
			// pos -3 starts the job left in MainActivity.pendingJob and clears it, so a repeated
			// command cannot start it twice. The default of -5 and values outside the cases below
			// do nothing.
			if (pos==-3)
			{
				if (MainActivity.pendingJob==null)
				{
					job=null;
				}
				else
				{
					job=MainActivity.pendingJob;
				}
				if (job != null)
				{
					Jobs.start(job);

					MainActivity.pendingJob = null;
				}
			}
			else if (pos==-2)
			{
				// pos -2 starts every job.
				Jobs.start(Jobs.all());
			}
			else if (pos==-1)
			{
				// pos -1 starts the jobs Jobs.find returns for 0 and the "type" extra, which
				// defaults to 7.
				Jobs.start(Jobs.find(0,intent.getIntExtra("type",7)));
			}
			else if (pos>=0 && pos<Jobs.size())
			{
				// A pos from 0 to size-1 toggles that single job; a pos of size or more is ignored
				// rather than throwing.
				Jobs.get(pos).toggle();
			}
		}

		return super.onStartCommand(intent,flags,startId);
	}


	//================================================================
	@Override
	public IBinder onBind(Intent intent)
	{
		// The service cannot be bound; it is only used through startService and onStartCommand.
		return null;
	}


	//================================================================
	//---------------------------------------------------------------------
	// MONITOR TASK: OVERLAY, NOTIFICATION, AUTO EXIT AND CLIPBOARD
	//---------------------------------------------------------------------

	public final class MonitorTask extends AsyncTask<Void,Object,Void>
	{
		/**
		 * index and count are shared between the overlay and notification passes of
		 * onProgressUpdate, and each pass resets them before use.
		 */
		private int                index,count,queuedCount,activeCount;
		private AppStat job;
		/**
		 * A single reused buffer for the overlay and notification text, touched only on the main
		 * thread in onProgressUpdate.
		 */
		private StringBuilder      text=new StringBuilder();
		private String             title;

		//================================================================
		@Override
		protected final Void doInBackground(Void... params)
		{
			// Counters start from zero on each run of the task, so the first job write comes nine
			// ticks after start.
			flushCount=0;
			tickCount=0;
			notifyTick=0;
			notifyIndex =0;
			idleSeconds = 0;

			CustomGraph.reset();

			// The clipboard text found at start is remembered, so a link already copied before
			// start is not offered.
			String clipText           ="";

			if (clipboard!=null)
			{
				try
				{
					if (clipboard.hasText())
					{
						CharSequence clip = clipboard.getText();
						if (clip != null)
						{
							clipText = clip.toString();
						}
					}
				}
				catch (Throwable t0)
				{
					clipboard=null;
				}
			}

			// The loop follows AppHelper.running, not Back.running, so clearing the app flag, such
			// as by auto exit, ends it.
			while (AppHelper.running && !isCancelled())
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// cancel(true) from onDestroy interrupts this sleep, and the loop ends at
					// once.
					break;
				}

				// With no arguments this only schedules onProgressUpdate on the main thread, about
				// once a second.
				publishProgress();

				if (AppHelper.getBoolean("SGRAPH"))
				{
					CustomGraph.sample();
				}

				//---------------------------------------------------------------------
				// PERIODICALLY WRITE JOBS
				//---------------------------------------------------------------------

				if (++tickCount == 9)
				{
					tickCount = 0;

					// EVERY THIRD TIME WRITE ALL JOBS
					if (++flushCount == 3)
					{
						flushCount=0;

						JobSaver.write(Jobs.all());
					}
					// OTHERWISE ONLY JOBS IN PROGRESS
					else
					{
						JobSaver.write(Jobs.byState(1));
					}
				}


			//---------------------------------------------------------------------
			// AUTO EXIT WHEN IDLE
			//---------------------------------------------------------------------

			if (Pref.autoExitMinutes != 0
			    &&
			    ! Pref.scheduleEnabled)
			{
				// Auto exit is skipped entirely while scheduling is enabled. The idle count
				// restarts whenever MainActivity is active or any job is in Jobs.byState(1).
				if (MainActivity.active
				    ||
				    Jobs.byState(1).size()!=0)
				{
					idleSeconds=0;
				}
				else if (++idleSeconds>=Pref.autoExitMinutes*60)
				{
					AppHelper.running=false;
				}
			}


				//---------------------------------------------------------------------
				// CHECK COPIED URL
				//---------------------------------------------------------------------

				if (Pref.watchClipboard
				    &&
				    clipboard!=null)
				{
					try
					{
                        if (clipboard.hasText())
						{
							CharSequence clip=clipboard.getText();
							// Text shorter than 7 characters is ignored before any URL check is
							// made.
							if (clip!=null
							    &&
							    clip.length()>=7)
							{
								String copied=clip.toString();
								// Only text that differs, ignoring case, from the last seen or
								// written value is processed.
								if (copied.compareToIgnoreCase(clipText)!=0)
								{
									// The remembered value gets a trailing space. When a link is
									// found, the clipboard is set to this same value, so the next
									// pass compares equal and the link is not offered again.
									clipText=new StringBuilder(copied).append(" ").toString();

									String url,plain = copied.replace("\r","");
									// Carriage returns are dropped and only the first line is
									// tested. For example, a first line and a second line give
									// just the trimmed first line. A newline at index 0 leaves the
									// whole text in use.
									if (plain.indexOf("\n")>0)
									{
										url = plain.substring(0,plain.indexOf("\n")).trim();
									}
									else
									{
										url = plain;
									}

									// A link opens the editor only when DownloadUtils recognizes a
									// URL whose extracted type is non-zero.
									if (DownloadUtils.isUrl(url)
									    &&
									    (DownloadUtils.getUrlType(DownloadUtils.extractUrl(url)) !=0))
									{
										clipboard.setText(clipText);

										// The editor is started only when neither MainActivity nor
										// AEditor is active, so an open screen is not interrupted.
										if (! MainActivity.active
										    &&
										    ! AEditor.active)
										{
											AppHelper.startActivity(new Intent(AppHelper.context,AEditor.class)
													.putExtra(Intent.EXTRA_TEXT,url));
										}
									}
								}
							}
						}
					}
					catch (Throwable t0)
					{
						clipboard = null;
					}
				}
			}//while (AppHelper.running && !isCancelled())

			// stopSelf runs only when the loop ended because the app flag was cleared; a cancel
			// from onDestroy skips it.
			if (! AppHelper.running) stopSelf();

			return null;

		}//doInBackground()


		//================================================================
		@Override
		protected final void onProgressUpdate(Object... param)
		{
			//-------------------------------------------------------------
			// ALLOW OVERLAY MONITOR TEXT
			//-------------------------------------------------------------

			if (Pref.overlayEnabled
			    &&
			    overlayView!=null)
			{
				// Setup runs once while overlayReady is false. It is rerun when the bitmaps are
				// found missing below.
				if (!overlayReady)
				{
					overlayReady=true;

					for (index=0; index<3; index++)
					{
						backPaint.setColor(Pref.overlayBarColor);
						progressPaint.setColor(Pref.overlayProgressColor);

						if (Pref.overlayTextSize==0)
						{
							texts[index].setVisibility(View.GONE);
						}
						else
						{
							texts[index].setVisibility(View.VISIBLE);
							texts[index].setTextSize(Pref.overlayTextSize);
							texts[index].setTextColor(Pref.overlayTextColor);
						}

						// Each bar bitmap is overlayWidth pixels wide and 1 pixel high; FIT_XY
						// stretches it to the bar's height.
						bitmaps[index]=Bitmap.createBitmap(Pref.overlayWidth,1,Bitmap.Config.ARGB_8888);
						canvases[index]=new Canvas(bitmaps[index]);
						bars[index].setScaleType(ScaleType.FIT_XY);

						// A width equal to the screen width becomes -1 (MATCH_PARENT), so the rows
						// span the whole width.
						barParams=new RelativeLayout.LayoutParams((Pref.overlayWidth==Pref.getScreenWidth() ? -1 : Pref.overlayWidth),Pref.overlayHeight);
						texts[index].setLayoutParams(barParams);
						bars[index].setLayoutParams(barParams);
					}

					// The overlay window takes the same width rule and wraps its height, so hidden
					// rows shrink it.
					overlayParams = new LayoutParams((Pref.overlayWidth==Pref.getScreenWidth() ? -1 : Pref.overlayWidth),
					                                LayoutParams.WRAP_CONTENT,
					                                LayoutParams.TYPE_SYSTEM_OVERLAY,
					                                0,
					                                PixelFormat.TRANSLUCENT);
					overlayParams.gravity = (Pref.overlayHorizontal==0 ? Gravity.LEFT : Gravity.RIGHT);
					overlayParams.gravity|=(Pref.overlayVertical ==0 ? Gravity.TOP  : Gravity.BOTTOM);
					// Alpha is stored as a percentage; 80 gives 0.8.
					overlayParams.alpha   = (float)Pref.overlayAlpha/100;
					overlayParams.x         = Pref.overlayX;
					overlayParams.y         = Pref.overlayY;

					if (! overlayAdded)
					{
						overlayAdded=true;

						windowManager.addView(overlayView,overlayParams);
					}
					else
					{
						windowManager.updateViewLayout(overlayView,overlayParams);
					}
				}


				//---------------------------------------------------------------------
				// PROCESS OVERLAY MONITOR TEXT
				//---------------------------------------------------------------------

				index=0;
				// Each entry from Jobs.byState(1) fills the next row, up to three.
				for (AppStat entry : Jobs.byState(1))
				{
					if (bitmaps[index]==null
					    ||
					    canvases[index]==null)
					{
						// BITMAPS ARE GONE SO REBUILD OVERLAY ON NEXT UPDATE
						overlayReady=false;
						// Resetting index leads the check after the loop to hide the overlay for
						// this pass.
						index=0;

						break;
					}

					//---------------------------------------------------------------------
					// BUILD FORMATTED TEXT
					//---------------------------------------------------------------------

					text.setLength(0);

					// The background colour is drawn across the full strip first, so the progress
					// drawn on top replaces the previous pass.
					canvases[index].drawRect(0,0,Pref.overlayWidth-1,1,backPaint);

					if (entry.state==0)
					{
						if (Pref.overlayPercent)
						{
							// A percentage is shown only when the total size is known, which
							// avoids dividing by a zero total.
							if (entry.totalSize!=0)
							{
								try
								{
									text.append(" ").append(AppHelper.percent(entry)).append("%");
								}
								catch (Throwable t0)
								{
								}
							}
						}
						if (Pref.overlaySize)
						{
							text.append(" ").append(AppHelper.formatSize(entry.downloaded));
						}
						if (Pref.overlayTotalSize
						    &&
						    entry.totalSize!=0)
						{
							// With the downloaded size also shown, the total joins it as
							// downloaded/total; otherwise it stands alone after a space.
							text.append(Pref.overlaySize ? "/" : " ").append(AppHelper.formatSize(entry.totalSize));
						}
						if (Pref.overlaySpeed)
						{
							text.append(" ").append(AppHelper.formatSpeed(entry.speed));
						}
						if (Pref.overlayTime)
						{
							text.append(" ").append(AppHelper.formatTime(entry.time));
						}
						if (Pref.overlayTotalTime
						    &&
						    entry.totalSize!=0)
						{
							text.append(Pref.overlayTime ? "/" : " ").append(AppHelper.formatTime(entry.totalTime));
						}

						//------------------------------------------------------------------------
						// VISUAL PROGRESS BAR
						//------------------------------------------------------------------------

						if (entry.totalSize!=0)
						{
							try
							{
								// The progress width scales with the downloaded share. For
								// example, a width of 201 with 50 of 200 bytes done gives 200 × 50
								// / 200 = 50 pixels.
								canvases[index].drawRect(0,0,(Pref.overlayWidth-1)*entry.downloaded/entry.totalSize,1,progressPaint);
							}
							catch (Throwable t0)
							{
							}
						}
					}

					// The job name always ends the row text, whatever fields come before it.
					text.append(" ").append(entry.name);
					texts[index].setText(text);
					bars[index].setImageBitmap(bitmaps[index]);
					rows[index].setVisibility(View.VISIBLE);

					index++;

					if (index==3)
					{
						break;
					}
				}
				// The whole overlay is hidden when no row was filled, or while MainActivity is
				// both active and resumed.
				if (index==0
				    ||
				    (MainActivity.active
				     &&
				     MainActivity.resumed))
				{
					overlayView.setVisibility(View.GONE);
				}
				else
				{
					// Rows left unused are cleared and hidden. For example, with two jobs only row
					// index 2 is cleared.
					while (index!=3)
					{
						texts[index].setText(null);
						bars[index].setImageBitmap(null);
						rows[index].setVisibility(View.GONE);

						index++;
					}
					overlayView.setVisibility(View.VISIBLE);
				}
			}
			else if (! overlayReady
			         &&
			         overlayView!=null)
			{
			    // When the overlay is off, it is hidden once and marked ready, so the next pass
			    // does not hide it again.
			    overlayReady=true;

			    overlayView.setVisibility(View.GONE);
			}


			//-------------------------------------------------------------
			// ALLOW NOTIFY ICON TEXT
			//-------------------------------------------------------------

			if (Pref.showNotification
			    &&
			    notifyBuilder!=null)
			{
				job    = null;
				text.setLength(0);
				// The title starts as the app title, and the check near the end compares against
				// appTitle to decide whether a subtext is set.
				title    = appTitle.substring(0);
				count=Jobs.byState(1).size();

				if (Pref.scheduleEnabled)
				{
					// While a schedule is on, the text shows its start and end times. notifyTick 5
					// and notifyIndex 0 make rotation begin at the first job once it resumes.
					notifyTick        = 5;
					notifyIndex=0;

					text.append(AppHelper.formatClock(Pref.scheduleStart)).append("  |  ").append(AppHelper.formatClock(Pref.scheduleEnd));
				}
				else if (! Pref.notifySummary
				         &&
				         count!=0)
				{
					// Every five ticks notifyIndex moves to the next job and wraps back to 1 past
					// count. With 2 jobs, job 1 shows for 5 seconds, then job 2, then job 1 again.
					notifyTick++;

					if (notifyTick>5)
					{
						notifyTick=1;
						notifyIndex++;
					}
					if (notifyIndex>count)
					{
						notifyIndex=1;
					}

					index=0;
					for (AppStat entry : Jobs.byState(1))
					{
						index++;
						if (index==notifyIndex)
						{
							job = entry;
							title=entry.name;

							if (count!=1)
							{
								// The position prefix is added only when more than one job is
								// running.
								title=new StringBuilder().append(index).append(". ").append(title).toString();
							}

							if (entry.state==2)
							{
								// Progress is passed in KB so large sizes fit in an int. A 3 GB
								// file is 3,221,225,472 bytes, above the int maximum, but
								// 3,145,728 KB fits.
								notifyBuilder.setProgress((int)(job.totalSize/1024),(int)(job.verified/1024),false);
								text.append(AppHelper.getString(R.string.s059));
							}
							else if (entry.state==0)
							{
								if (entry.waitState!=0)
								{
									// Waiting jobs show an indeterminate bar, and the text depends
									// on waitState 1 to 4; waitState 1 also shows waitValue
									// between two labels.
									notifyBuilder.setProgress(0,0,true);
									switch (entry.waitState)
									{
										case 1:
										{
											text.append(AppHelper.getString(R.string.s206));
											text.append(" ").append(entry.waitValue);
											text.append(" ").append(AppHelper.getString(R.string.s223));

											break;
										}
										case 2:
										{
											text.append(AppHelper.getString(R.string.s053));

											break;
										}
										case 3:
										{
											text.append(AppHelper.getString(R.string.s738));

											break;
										}
										case 4:
										{
											text.append(AppHelper.getString(R.string.s739));

											break;
										}
									}
								}
								else if (entry.error!=null)
								{
									notifyBuilder.setProgress(0,0,true);
									text.append(AppHelper.getString(R.string.s052));
								}
								else
								{
									// A total size of 0 means the total is unknown, so the bar is
									// indeterminate.
									if (entry.totalSize==0)
									{
										notifyBuilder.setProgress(0,0,true);
									}
									else
									{
										notifyBuilder.setProgress((int)(job.totalSize/1024),(int)(job.downloaded/1024),false);
									}

									if (Pref.notifyPercent)
									{
										if (entry.totalSize!=0)
										{
											try
											{
												text.append("  |  ").append(AppHelper.percent(entry)).append("%");
											}
											catch (Throwable t0)
											{
											}
										}
									}
									if (Pref.notifySize)
									{
										try
										{
											text.append("  |  ").append(AppHelper.formatSize(entry.downloaded));
										}
										catch (Throwable t0)
										{
										}
									}
									if (Pref.notifyTotalSize
									    &&
									    entry.totalSize!=0)
									{
											try
											{
												// Like the overlay, the total joins the downloaded
												// size with "/" when that is shown, and starts its
												// own field otherwise.
												text.append(Pref.notifySize ? "/" : "  |  ").append(AppHelper.formatSize(entry.totalSize));
											}
											catch (Throwable t0)
											{
											}
									}
									if (Pref.notifySpeed)
									{
											try
											{
												text.append("  |  ").append(AppHelper.formatSpeed(entry.speed));
											}
											catch (Throwable t0)
											{
											}
									}
									if (Pref.notifyTime)
									{
											try
											{
												text.append("  |  ").append(AppHelper.formatTime(entry.time));
											}
											catch (Throwable t0)
											{
											}
									}
									if (Pref.notifyTotalTime
									    &&
									    entry.totalSize!=0)
									{
											try
											{
												text.append(Pref.notifyTime ? "/" : "  |  ").append(AppHelper.formatTime(entry.totalTime));
											}
											catch (Throwable t0)
											{
											}
									}

									// DROP THE LEADING SEPARATOR
									text.delete(0,5);
								}
							}

							break;
						}
						else if (index>3)
						{
							break;
						}
					}
				}
				else
				{
					notifyTick        = 5;
					notifyIndex=0;
					// count 0 sets the badge number to 0 and hides the progress bar below.
					count=0;

					// Summary text lists the counts of Jobs.byState(0) and Jobs.byState(1),
					// separated when both are present, or the idle text when both are zero.
					queuedCount       = Jobs.byState(0).size();
					activeCount = Jobs.byState(1).size();

					if (queuedCount==0
					    &&
					    activeCount==0)
					{
						text.append(idleText);
					}
					if (queuedCount!=0)
					{
						text.append(AppHelper.getString(R.string.s027)).append(" ").append(queuedCount);
					}
					if (activeCount!=0)
					{
						if (queuedCount!=0)
						{
							text.append("  |  ");
						}
						text.append(AppHelper.getString(R.string.s028)).append(" ").append(activeCount);
					}
				}
				if (Build.VERSION.SDK_INT < 24)
				{
					notifyBuilder.setContentTitle(title)
							.setContentText(text).setNumber(count);
				}
				else
				{
					// From API 24 the subtext shows the job title only when it differs from the
					// app title, and the field text becomes the title line.
					notifyBuilder.setSubText(title.compareTo(appTitle)==0
					                                           ? null
					                                           : title)
							.setContentTitle(text);
				}
				// The bar is removed whenever no single job is being shown: there are no running
				// jobs, summary mode is on, or a schedule is active.
				if (count==0
				    ||
				    Pref.notifySummary
				    ||
				    Pref.scheduleEnabled)
				{
					//---------------------------------------------------------------------
					// HIDE PROGRESS BAR
					//---------------------------------------------------------------------
					notifyBuilder.setProgress(0,0,false);
				}
				if (running)
				{
					try
					{
						// The notification is rebuilt and posted under the same notifyId each
						// second. Failures are ignored, so the next tick simply tries again.
						AppHelper.prepareNotify();
						AppHelper.notificationManager.notify(AppHelper.notifyId,notifyBuilder.build());
					}
					catch (Throwable t0)
					{
					}
				}
			}//if (Pref.showNotification
		}//onProgressUpdate()

	}//class MonitorTask
}
