/*
 * Serves as both the home screen widget and the app's broadcast receiver. onUpdate shows up to
 * three running jobs as progress bars, or the schedule or an idle view when none run, and sends
 * one RemoteViews to every widget instance. onReceive holds a partial wake lock while it reacts to
 * boot, battery, power, Wi-Fi and custom widget and planning actions, starting or stopping jobs
 * and notifying the user. The static flags wifiConnected and batteryAboveLimit keep the last seen
 * state across broadcasts, so jobs are started or stopped only when that state changes.
 */
package com.drarilia.dda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.Jobs;

import java.util.Date;
import java.util.Iterator;

public class Deep extends AppWidgetProvider {

	/**
	 * Parallel arrays: widget slot ix uses barIds[ix] and textIds[ix], so both need three entries
	 * to match the loops that stop at three.
	 */
	private static int[] barIds={R.id.widBar1, R.id.widBar2, R.id.widBar3};
	private static int[] textIds={R.id.widText1, R.id.widText2, R.id.widText3};

	/**
	 * Last seen state, kept between broadcasts; the handlers act only when a new reading differs
	 * from these, so repeated identical broadcasts change nothing.
	 */
	public static boolean wifiConnected=false, batteryAboveLimit=false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Caches the application context in AppHelper on first call, then returns if there is
		// still no context to work with.
		if(AppHelper.context==null&&context!=null) AppHelper.context=context.getApplicationContext();
		if(AppHelper.context==null||context==null) return;

		// An empty id list means no widget is placed, so it is handled like removal of the last
		// one.
		if(appWidgetIds.length==0) {
			onDisabled(context);
			return;
		}

		// Update remote views
		RemoteViews remoteViews=new RemoteViews(AppHelper.context.getPackageName(), R.layout.back_widget);
		// Click on widget to launch app
		remoteViews.setOnClickPendingIntent(R.id.widLayout, PendingIntent.getBroadcast(AppHelper.context, 5, (new Intent(AppHelper.context, Deep.class)).setAction("com.dv.get.ACTION_WIDGET_RECEIVER"), 0));
		int ix, i=0;

		// Hide bars and text
		for(ix=0; ix<3; ix++) {
			remoteViews.setViewVisibility(barIds[ix], View.GONE);
			remoteViews.setViewVisibility(textIds[ix], View.GONE);
		}

		// Find running
		for(AppStat app:Jobs.byState(1)) {
			// Jobs of unknown size or paused show an empty bar (max 1, value 0). Otherwise the bar
			// is scaled to 480: 240 of 1000 bytes gives 480*240/1000 = 115. The long multiply
			// keeps large sizes from overflowing int.
			if(app.totalSize==0||app.paused!=0) remoteViews.setProgressBar(barIds[i], 1, 0, false);
			else remoteViews.setProgressBar(barIds[i], 480, (int)(480L*app.downloaded/app.totalSize), false);
			remoteViews.setTextViewText(textIds[i], app.name);
			remoteViews.setViewVisibility(barIds[i], View.VISIBLE);
			remoteViews.setViewVisibility(textIds[i], View.VISIBLE);
			// Stops after the third job because the widget has only three slots.
			if(++i==3) break;
		}

		// Text
		if(i==0) {
			// With no running job, the current time and schedule window show if the service runs
			// with scheduling on; otherwise the idle view shows.
			if(!Back.running||!Pref.scheduleEnabled) {
				remoteViews.setViewVisibility(R.id.widSchd, View.GONE);
				remoteViews.setViewVisibility(R.id.widFon, View.VISIBLE);
			} else {
				remoteViews.setTextViewText(R.id.widSchd, AppHelper.timeFormat.format(new Date())+"  |  "+AppHelper.formatClock(Pref.scheduleStart)+"  |  "+AppHelper.formatClock(Pref.scheduleEnd));
				remoteViews.setViewVisibility(R.id.widSchd, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widFon, View.GONE);
			}
		} else {
			remoteViews.setViewVisibility(R.id.widSchd, View.GONE);
			remoteViews.setViewVisibility(R.id.widFon, View.GONE);
		}

		// Apply updates
		try{
			// The same views go to every widget id, and failures from the widget manager are
			// ignored.
			for(i=0; i<appWidgetIds.length; i++) appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		} catch(Throwable th) {}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(AppHelper.context==null&&context!=null) AppHelper.context=context.getApplicationContext();
		if(AppHelper.context==null||context==null) return;

		final String ACTION=intent.getAction();
		boolean ok;
		AppStat app;
		PowerManager.WakeLock wl=null;
		// A partial wake lock keeps the CPU awake while the broadcast is handled and is released
		// at the end; if it cannot be made, wl stays null and the release is skipped.
		try{
			PowerManager pm=(PowerManager)AppHelper.context.getSystemService(Context.POWER_SERVICE);
			wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK");
			wl.acquire();
		} catch(Throwable th) {
			wl=null;
		}

		// Boot completed
		if(ACTION.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Without the auto-start setting, a boot broadcast ends the process instead of
			// starting the service.
			if(!AppHelper.getBoolean("SERV_AUTO")) {

				android.os.Process.killProcess(android.os.Process.myPid());

				try{
					if(wl!=null&&wl.isHeld()) wl.release();
				} catch(Throwable th) {}
				AppHelper.log("ADM KILLED");
				return;
			}

			AppHelper.startService(AppHelper.context);
			AppHelper.notifyUser(R.string.s264, R.string.s265);
		}

		// Battery info
		else if(ACTION.equals(Intent.ACTION_BATTERY_CHANGED)) {
			int b=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100), bMax=intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if(bMax!=0) {
				// Converts the raw level to a percent: level 45 on scale 50 gives 90. A zero scale
				// skips the whole block, avoiding division by zero.
				b=(b*100)/bMax;
				ok=b>Pref.batteryLimit;
				// A limit of 0 turns battery control off, while the flag below is still tracked.
				if(Pref.batteryLimit!=0) {
					boolean any;
					// Crossing above the limit restarts only the jobs that the battery rule
					// stopped earlier.
					if(ok&&!batteryAboveLimit&&Pref.batteryNotify) {
						batteryAboveLimit=true;
						any=false;
						Iterator<AppStat> it=Jobs.byState(0).iterator();
						while(it.hasNext()) {
							app=it.next();
							if(app.batteryRestore&&app.startJob()) any=true;
						}
						if(any) AppHelper.notifyUser(R.string.s288, R.string.s743);
					} else if(!ok&&batteryAboveLimit) {
						batteryAboveLimit=false;
						any=false;
						Iterator<AppStat> it=Jobs.all().iterator();
						while(it.hasNext()) {
							app=it.next();
							// Assignment, not comparison: each job records whether it was stopped
							// here, so the restart branch above picks exactly those jobs.
							if(app.batteryRestore=app.stopJob()) any=true;
						}
						if(any) AppHelper.notifyUser(R.string.s294, R.string.s295);
					}
				}
				if(ok&&!batteryAboveLimit) batteryAboveLimit=true;
				else if(!ok&&batteryAboveLimit) batteryAboveLimit=false;
			}
		}

		// Power
		else if(ACTION.equals(Intent.ACTION_POWER_CONNECTED)) {
			if(Pref.powerNotify&&Jobs.anyActive(Jobs.byState(0))) AppHelper.notifyUser(R.string.s292, R.string.s297);
		} else if(ACTION.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			if(Pref.powerNotify&&Jobs.allInactive(Jobs.all())) AppHelper.notifyUser(R.string.s292, R.string.s297);
		}

		// Network state
		else if(ACTION.equals("android.net.wifi.STATE_CHANGE")) {
			NetworkInfo net=intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// wOn and wOff are not opposites: a network that is connecting or suspended is
			// neither, and leaves the state unchanged.
			boolean wOn=net!=null&&net.isConnected(), wOff=net==null||net.getState()==NetworkInfo.State.DISCONNECTED;
			if(Pref.wifiSchedule||Pref.wifiAutoStop||Pref.wifiMode!=0) {
				// Wifi only
				if(Pref.wifiSchedule||Pref.wifiAutoStop) {
					ok=false;
					if(wOn&&!wifiConnected&&(Pref.wifiSchedule||Pref.wifiAutoStart)) {
						wifiConnected=true;
						// Without Wi-Fi scheduling, jobs marked wifiOnly are started; with it, the
						// user is only notified when idle jobs are waiting.
						if(!Pref.wifiSchedule) {
							Iterator<AppStat> it=Jobs.byState(0).iterator();
							while(it.hasNext()) {
								app=it.next();
								if(app.wifiOnly&&app.startJob()) ok=true;
							}
							if(ok) AppHelper.notifyUser(R.string.s288, R.string.s742);
						} else if(Jobs.anyActive(Jobs.byState(0))) AppHelper.notifyUser(R.string.s292, R.string.s293);
					} else if(wOff&&wifiConnected&&(Pref.wifiSchedule||Pref.wifiAutoStop)) {
						wifiConnected=false;
						if(!Pref.wifiSchedule) {
							Iterator<AppStat> it=Jobs.all().iterator();
							while(it.hasNext()) {
								app=it.next();
								// Stores each stop result into wifiOnly, so the jobs stopped here
								// are the ones the connect branch above restarts.
								if(app.wifiOnly=app.stopJob()) ok=true;
							}
							if(ok) AppHelper.notifyUser(R.string.s290, R.string.s291);
						} else if(Jobs.allInactive(Jobs.all())) AppHelper.notifyUser(R.string.s292, R.string.s293);
					}
				}
				// Not on Wifi
				else if(Pref.wifiMode!=0) {
					ok=false;
					if(wOn&&!wifiConnected&&Pref.wifiNotify) {
						wifiConnected=true;
						Iterator<AppStat> it=Jobs.byState(0).iterator();
						while(it.hasNext()) {
							app=it.next();
							if(app.wifiRestore&&app.onWifi()&&app.startJob()) ok=true;
						}
						if(ok) AppHelper.notifyUser(R.string.s288, R.string.s742);
					} else if(wOff&&wifiConnected) {
						wifiConnected=false;
						Iterator<AppStat> it=Jobs.all().iterator();
						while(it.hasNext()) {
							app=it.next();
							// Precedence makes this wifiRestore = (onWifi() && stopJob()), so
							// stopJob runs only for jobs where onWifi() is true, and the result
							// marks them for restart on reconnect.
							if(app.wifiRestore=app.onWifi()&&app.stopJob()) ok=true;
						}
						if(ok) AppHelper.notifyUser(R.string.s294, R.string.s731);
					}
				}
			}
			// Keeps the flags in step even when no Wi-Fi option is set, so turning one on later
			// starts from the real state.
			if(wOn&&!wifiConnected) wifiConnected=true;
			else if(wOff&&wifiConnected) wifiConnected=false;
		}

		// Widget update
		if(ACTION.compareTo("com.dv.get.ACTION_WIDGET_UPDATE")==0) {
			try{
				ComponentName widget=new ComponentName(AppHelper.context.getPackageName(), Deep.class.getName());
				AppWidgetManager awm=AppWidgetManager.getInstance(AppHelper.context);
				onUpdate(context, awm, awm.getAppWidgetIds(widget));
				// On KitKat and later, an exact alarm one second ahead is set after each refresh,
				// so the widget keeps updating about once per second while AppHelper holds an
				// alarm intent.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT&&AppHelper.alarmManager!=null&&AppHelper.alarmIntent!=null) AppHelper.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+1000L, AppHelper.alarmIntent);
			} catch(Throwable th) {}
		}

		// Widget tap
		else if(ACTION.compareTo("com.dv.get.ACTION_WIDGET_RECEIVER")==0) AppHelper.startActivity(new Intent(AppHelper.context, MainActivity.class));

		// Start job
		if(ACTION.compareTo("com.dv.get.ACTION_PLANNING_START")==0) {
			// An empty or missing name means the scheduled run, which starts every job with mode 0
			// that is not manual, but only if scheduling is on. A name targets that one job.
			String name=intent!=null?intent.getStringExtra("name"):"";
			if(name==null||name.length()==0) {
				if(Pref.scheduleEnabled) {
					Iterator<AppStat> it=Jobs.all().iterator();
					while(it.hasNext()) {
						app=it.next();
						if(app.mode==0&&!app.manual) app.startJob();
					}
					if(Pref.startWifi) AppHelper.setWifi(true);
					if(Pref.startMobile) AppHelper.setMobile(true);
				}
			} else {
				app=Jobs.byName(name);
				if(app!=null) {
					app.startJob();
					if(app.controlsWifi) AppHelper.setWifi(true);
					if(app.controlsMobile) AppHelper.setMobile(true);
				}
			}
		}

		// Stop job
		else if(ACTION.compareTo("com.dv.get.ACTION_PLANNING_STOP")==0) {
			String name=intent!=null?intent.getStringExtra("name"):"";
			if(name==null||name.length()==0) {
				if(Pref.scheduleEnabled) {
					Iterator<AppStat> it=Jobs.all().iterator();
					while(it.hasNext()) {
						app=it.next();
						if(app.mode!=0&&!app.manual) app.stopJob();
					}
					if(Pref.resetScheduleFlag) {
						Pref.scheduleEnabled=false;
						AppHelper.setBoolean("SCHD_FLAG", false);
					}
					if(Pref.startWifi) AppHelper.setWifi(false);
					if(Pref.startMobile) AppHelper.setMobile(false);
					if(Pref.resetStopFlag) AppHelper.stopFlag=false;
				}
			} else {
				app=Jobs.byName(name);
				if(app!=null) {
					app.stopJob();
					if(app.resetOnStop) app.scheduled=false;
					// Wi-Fi, mobile data and the stop flag are reset only once no job remains in
					// state 1 or 3.
					if(Jobs.byState(1).size()+Jobs.byState(3).size()==0) {
						if(app.controlsWifi) AppHelper.setWifi(false);
						if(app.controlsMobile) AppHelper.setMobile(false);
						if(app.controlsFlag) AppHelper.stopFlag=false;
					}
				}
			}
			// Refreshes after both stop paths, the scheduled one and the named one.
			AppHelper.refreshAll();
		}

		// Releases the wake lock taken at the start of onReceive.
		try{
			if(wl!=null&&wl.isHeld()) wl.release();
		} catch(Throwable th) {}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		if(AppHelper.context==null&&context!=null) AppHelper.context=context.getApplicationContext();
		if(AppHelper.context==null) return;
		AppHelper.widgetEnabled=true;
		// Monitoring starts only if the background service already runs; onDisabled turns it off
		// under the same condition.
		if(Back.running) AppHelper.startMonitor();
	}

	@Override
	public void onDisabled(Context context) {
		if(AppHelper.context==null&&context!=null) AppHelper.context=context.getApplicationContext();
		if(AppHelper.context==null) return;
		if(Back.running) AppHelper.setMonitor(false);
		AppHelper.widgetEnabled=false;
		super.onDisabled(context);
	}
}
