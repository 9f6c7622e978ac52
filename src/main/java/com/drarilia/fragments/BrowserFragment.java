/*
 * Runs an in-app WebView browser that also collects downloadable media links from the pages it
 * loads. The WebViewClient hands each navigation and resource URL to MediaUrlTask on a five-thread
 * pool. That task keeps URLs whose last path segment ends in a listed media extension, or expands
 * a matching player URL's config JSON, into the shared mediaLinks list, and shows the floating
 * button through the main-thread handler. Tapping the button lists the collected links for
 * download, queueing or sharing through MainActivity. On hosts containing "facebook", an asset
 * script is injected instead, and processVideo is exposed to page JavaScript; the location box
 * navigates or searches, and its typed text drives a database history search that fills the
 * dropdown.
 */
package com.drarilia.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilia.adapter.GrabListAdapter;
import com.drarilia.application.MyApplication;
import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.MainActivity;
import com.drarilia.dda.R;
import com.drarilia.event.Link;
import com.drarilia.grab.AppSettings;
import com.drarilia.grab.AssetReader;
import com.drarilia.grab.DownloadUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher so that afterTextChanged drives the history search. It also acts as the
 * click listener for both the floating grab button and the close button registered in
 * onViewCreated.
 */
public final class BrowserFragment extends BaseFragment implements
        TextWatcher, View.OnClickListener {

	/**
	 * Set in onViewCreated and set to null in onDestroy. navigate, pause, resume, back and the
	 * scroll listener all check it for null before use.
	 */
	public WebView webView;
	private AutoCompleteTextView locationBox;
	private ProgressBar progressBar;
	private HistoryAdapter historyAdapter;
	private SearchTask searchTask;
	private SwipeRefreshLayout swipeLayout;
	private ExecutorService executor;
	private Handler handler;
	private DownloadDatabase database;
	/**
	 * URLs already added to mediaLinks; MediaUrlTask skips any URL found here. Pool threads write
	 * it while main-thread callbacks clear it, and Hashtable synchronizes each call.
	 */
	private Hashtable<String, Boolean> seenUrls;
	/**
	 * Written by onPageStarted and onPageFinished, and read by isFacebookPage. It is volatile so
	 * that a read from another thread sees the latest write.
	 */
	private volatile String pageUrl;
	/**
	 * (label, URL) pairs shown by the grab dialog, newest first because tasks insert at index 0.
	 * onCreate creates it as a synchronized list, so onCreate must run before any WebView callback
	 * touches it.
	 */
	List<Pair<String, String>> mediaLinks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_browser, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressBar = (ProgressBar) findView(R.id.progressBar);
		locationBox = (AutoCompleteTextView) findView(R.id.locationBox);
		locationBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				// The Go check is evaluated first, so event is not read for the Go action.
				// Returning true consumes the Go action or an Enter key-down; any other action
				// falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					navigate(locationBox.getText().toString());
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard and clears focus after navigating, so the loaded
					// page gets the screen.
					imm.hideSoftInputFromWindow(locationBox.getWindowToken(), 0);
					locationBox.clearFocus();
					return true;
				}
				return false;
			}
		});
		findView(R.id.fab).setOnClickListener(this);
		webView = (WebView) findView(R.id.webView);

		// Pages may request popups and multiple windows. However, onCreateWindow below returns the
		// default result, which opens no new window.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Exposes this fragment's @JavascriptInterface method processVideo to page JavaScript
		// under the name FBDownloader.
		webView.addJavascriptInterface(this, "FBDownloader");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				return super
						.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setProgress(newProgress);
				// Hides the bar at exactly 100 and shows it again for any lower value, so a new
				// load after a finished one brings it back.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else if (progressBar.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				if (AppSettings.getInstance().isJsPromptEnabled()) {
					return super.onJsAlert(view, url, message, result);
				}
				// With JS prompts disabled in AppSettings, the dialog is cancelled and true is
				// returned. WebView then shows nothing, and the script sees a dismissal; confirm
				// and prompt below do the same.
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				if (AppSettings.getInstance().isJsPromptEnabled()) {
					return super.onJsConfirm(view, url, message, result);
				}
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				if (AppSettings.getInstance().isJsPromptEnabled()) {
					return super.onJsPrompt(view, url, message, defaultValue,
							result);
				}
				result.cancel();
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest url) {
				// A navigation resets the collected links and the seen set for the new page, then
				// checks the target URL for media. The host test reads the page currently shown,
				// not the target. isValidUri is false only for a null URL, such as before the
				// first load.
				if (AppSettings.getInstance().isGrabEnabled()) {
					mediaLinks.clear();
					seenUrls.clear();
					if (executor != null
							&& isValidUri(webView.getUrl()) 
								&& !extractHost(webView.getUrl()).contains("facebook")) { 
						executor.submit(new MediaUrlTask(url.getUrl().toString()));
					}
				}
				// The default result, false, lets WebView load the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			// String overload, called on platforms that do not use the WebResourceRequest version;
			// it applies the same reset and check.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (AppSettings.getInstance().isGrabEnabled()) {
					mediaLinks.clear();
					seenUrls.clear();
					if (executor != null
							&& isValidUri(webView.getUrl()) 
								&& !extractHost(webView.getUrl()).contains("facebook")) {
						executor.submit(new MediaUrlTask(url));
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Every subresource a page loads (images, scripts, media) passes through here, so
				// most links are found here. Unlike a navigation, this does not reset the lists.
				if (AppSettings.getInstance().isGrabEnabled()) {
					if (executor != null
							&& isValidUri(webView.getUrl()) 
								&& !extractHost(webView.getUrl()).contains("facebook")) {
						executor.submit(new MediaUrlTask(url));
					}
				}
				// For a host containing "facebook", the asset text is passed to loadUrl, so it
				// must be a javascript: URL. Then window.onload is set to prepareVideo, which that
				// script must define. This repeats on every resource load of such a page.
				if (isValidUri(webView.getUrl()) && extractHost(webView.getUrl()).contains("facebook")) {
					webView.loadUrl(AssetReader.readAsset("facebook.js", getContext()));
					webView.loadUrl("javascript:( window.onload=prepareVideo)()");
				}
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pageUrl = url;
				locationBox.setText(url);

				// Save the site to DB
				if (!TextUtils.isEmpty(url)) {
					Uri uri = Uri.parse(url);
					if (!TextUtils.isEmpty(uri.getHost())) {
						ContentValues values = new ContentValues();
						values.put("history_site", uri.getHost());
						database.getWritableDatabase().insert("history_table", null, values);
					}
				}

				// Also clears the links when a page starts, which covers loads such as loadUrl
				// that never pass through shouldOverrideUrlLoading; seenUrls is left as it is
				// here.
				if (mediaLinks.size() > 0)
					mediaLinks.clear();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pageUrl = url;
				// commit() writes synchronously on the main thread; LAST_VISITED_SITE holds the
				// URL of the page that finished loading.
				AppSettings.getInstance().prefs.edit()
						.putString("LAST_VISITED_SITE", url).commit();
				// Stops the pull-to-refresh spinner started by the reload in onRefresh.
				if (swipeLayout != null && swipeLayout.isRefreshing()) {
					swipeLayout.setRefreshing(false);
				}
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				// Wraps the single URL as a (file name, URL) pair, the shape startDownloads takes.
				// The name is the last path segment, which is null for an empty path.
				final List<Pair<String, String>> links = new ArrayList<Pair<String,String>>();
				links.add(new Pair<String, String>(Uri.parse(url).getLastPathSegment(), url));
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Warning");
				builder.setMessage("Do you want to download "+Uri.parse(url).getLastPathSegment());
				// Download passes false to startDownloads and Queue passes true, the same flag the
				// grab dialog uses.
				builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MainActivity)getActivity()).startDownloads(false, links);
					}
				});
				builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MainActivity)getActivity()).startDownloads(true, links);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		findView(R.id.close).setOnClickListener(this);
		swipeLayout = (SwipeRefreshLayout)findView(R.id.swipelayout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	webView.reload();
		    }
		});
		// Five daemon threads, so pending grab tasks never keep the process alive. onDestroy shuts
		// the pool down and sets executor to null, and the callbacks' null checks then stop new
		// submissions.
		executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
		if (webView.getViewTreeObserver() != null){
			webView.getViewTreeObserver().addOnScrollChangedListener(
				scrollListener);
		}
		locationBox.addTextChangedListener(this);
		// historyAdapter is created in onCreate, which runs before this, so it is not null here.
		locationBox.setAdapter(historyAdapter);
		locationBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				navigate(locationBox.getText().toString());
				
	            InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(locationBox.getWindowToken(), 0);

				locationBox.clearFocus() ;
			}
		});
	}
	
	//  JS interface
	@JavascriptInterface
	public void processVideo(final String videoLink, final String videoId) {
		// The bridge calls in on a background thread; the dialog is built on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Re-posts the same call to the main looper. handler was created in onCreate on the
			// main thread, so the second call takes the direct path below.
			handler.post(new Runnable() {
				@Override
				public void run() {
					processVideo(videoLink, videoId);
				}
			});
			return;
		}
		Log.d("MainActivity", "Video Link: " + videoLink);
		Log.d("MainActivity", "Video ID: " + videoId);
 
		// The dialog is shown only when a link arrived and the current page host still contains
		// "facebook". A callback arriving after the user left such a page is therefore ignored.
		if (videoLink != null && isFacebookPage()) {
			final Dialog dialog = new Dialog(getContext());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.download_dialog_2);
 
			TextView watchButton = (TextView) dialog.findViewById(R.id.watch_btn);
			TextView downloadButton = (TextView) dialog.findViewById(R.id.download_btn);
 
			watchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Uri uriUrl = Uri.parse(videoLink);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
					// Watch hands the link to an external viewer, with a MIME type derived from
					// the URL by DownloadUtils.
					launchBrowser.setDataAndType(uriUrl, DownloadUtils.getMimeType(videoLink));
					startActivity(launchBrowser);
				}
			});
 
 
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getContext(), "Start Downloading...", Toast.LENGTH_LONG).show();

                    dialog.dismiss();
					((MainActivity)getActivity()).startDownload("", videoLink, 0);
				}
			});
 
			// copyFrom keeps the window's other attributes; only the size changes, to full screen
			// width and content height. The attributes are set after show().
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			dialog.show();
			dialog.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Runs the history lookup off the main thread and replaces the adapter contents with the
	 * result. afterTextChanged cancels the previous task, and a cancelled AsyncTask reports to
	 * onCancelled instead of onPostExecute, so only the latest query fills the list.
	 */
	private final class SearchTask extends AsyncTask<String, String, List<String>> {

		@Override
		protected List<String> doInBackground(String... params) {
			String term = params[0];
			return database.searchHistory(term);
		}

		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);
			historyAdapter.clear();
			historyAdapter.addAll(result);
			historyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Dropdown for the location box, filled directly by SearchTask. Its Filter returns empty
	 * results and only refreshes, so AutoCompleteTextView's own filtering does not alter the list
	 * the database search built.
	 */
	private final class HistoryAdapter extends ArrayAdapter<String> implements
			Filterable {

		private final int layoutRes;

		public HistoryAdapter(Context context) {
			super(context, R.layout.simple_dropdown_item);
			layoutRes = R.layout.simple_dropdown_item;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						layoutRes, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(android.R.id.text1);
				holder.deleteButton = (ImageView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(getItem(position));
			// The listener is bound again on each getView because a recycled row may show a
			// different position. Delete removes every table row with that host, then removes the
			// item from the adapter.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					database.getWritableDatabase().delete("history_table", "history_site=?",
							new String[]{getItem(position)});
					remove(getItem(position));
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					return new FilterResults();
				}
			};
		}

		final class ViewHolder {
			TextView title;
			ImageView deleteButton;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creates the shared state before onViewCreated, which registers callbacks that depend on
		// it.
		super.onCreate(savedInstanceState);        
		// Grab tasks on the pool and the main thread share the list.
		mediaLinks = Collections.synchronizedList(new ArrayList<Pair<String, String>>());
		seenUrls = new Hashtable<String, Boolean>();
		handler = new Handler();
		database = new DownloadDatabase(getActivity());
		historyAdapter = new HistoryAdapter(getActivity());
	}

	public void navigate(String location) {
		if (!TextUtils.isEmpty(location)) {
	        location = location.replaceAll("\\\\", "");
			if (DownloadUtils.isUrl(location)) {
				if (Uri.parse(location).getScheme() != null) {
					if (webView != null) {
						webView.loadUrl(location);	
						
					}
				} else {
					if (webView != null) {
						webView.loadUrl("http://" + location);
					}
				}
			} else {
				if (webView != null) {
                	webView.loadUrl("https://www.google.com/search?q=" + Uri.encode(location));
                	// A search also sends an analytics screen view. Any exception from that is
                	// only printed, so navigation is unaffected.
                	try {
                		Tracker mTracker = ((MyApplication) getActivity().getApplication())
        				.getTracker();
                		mTracker.set("&cd", "OnCreate DDA google search");
        				mTracker.send(new HitBuilders.ScreenViewBuilder()
                			.build());
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

				}
			}
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String query = s.toString();
		// Each non-empty change cancels the running search and starts a new one. An empty box
		// clears the dropdown at once, with no database query.
		if (query.length() > 0) {
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			searchTask = new SearchTask();
			searchTask.execute(query);
		} else {
			historyAdapter.clear();
			historyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// The floating button opens the grab dialog. With no links collected, the button is hidden
		// and no dialog opens.
		if (v.getId() == R.id.fab) {
			final int size = mediaLinks.size();

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_grab_layout, null, false);
			ListView dialogList = (ListView) dialogView.findViewById(R.id.grab_list);
			final GrabListAdapter grabAdapter = new GrabListAdapter(getActivity());
			// Iterating a synchronized list needs its monitor held by hand, because the wrapper
			// locks only single calls and pool tasks may add items meanwhile.
			synchronized (mediaLinks) {
				if(mediaLinks.size() <= 0){
					findView(R.id.fab).setVisibility(View.GONE);
					return;
				}
				for (int i = 0; i < mediaLinks.size(); i++ ) {
					Pair<String, String> pair = mediaLinks.get(i);
					// Link stores the label as title and the URL as author; the dialog buttons
					// read author back as the URL.
					grabAdapter.add(new Link(pair.first.toString(), pair.second.toString(), ""));
				}
			}
			dialogList.setAdapter(grabAdapter);
			dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Link spm = grabAdapter.getItem(position);
					// A tap toggles selection, so tapping the same row twice leaves it unselected.
					spm.selected = !spm.selected;
					grabAdapter.notifyDataSetChanged();
				}
			});

			builder.setView(dialogView);			
			builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					List<Pair<String, String>> links = new ArrayList<Pair<String, String>>();
					List<Link> linksSpm = new ArrayList<Link>();
					for (int i = 0; i < grabAdapter.getCount(); i++) {
						if (grabAdapter.getItem(i).selected) {
							links.add(new Pair<String, String>(grabAdapter.getItem(i).title, grabAdapter.getItem(i).author));
						}
					}
					if(links.size() > 0){
						// Exactly one selected link that contains "youtu", or that contains
						// "vimeo", "video" and "player", is opened in the browser instead of
						// downloaded. Two or more selections always go to startDownloads.
						if(links.size() == 1 && links.get(0).second.contains("youtu")){
							navigate(links.get(0).second);
						}else if(links.size() == 1 && links.get(0).second.contains("vimeo") && links.get(0).second.contains("video") && links.get(0).second.contains("player")){
							navigate(links.get(0).second);
						}else{
							((MainActivity)getActivity()).startDownloads(false, links);
						}
					}
				}
			});
			// Queue mirrors Download but passes true to startDownloads.
			builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					List<Pair<String, String>> links = new ArrayList<Pair<String, String>>();
					List<Link> linksSpm = new ArrayList<Link>();
					for (int i = 0; i < grabAdapter.getCount(); i++) {
						if (grabAdapter.getItem(i).selected) {
							links.add(new Pair<String, String>(grabAdapter.getItem(i).title, grabAdapter.getItem(i).author));
						}
					}
					if(links.size() > 0){
						if(links.size() == 1 && links.get(0).second.contains("youtu")){
							navigate(links.get(0).second);
						}else if(links.size() == 1 && links.get(0).second.contains("vimeo") && links.get(0).second.contains("video") && links.get(0).second.contains("player")){
							navigate(links.get(0).second);
						}else{
							((MainActivity)getActivity()).startDownloads(true, links);
						}
					}
				}
			});
			// Share joins the selected URLs with newlines, so two selections give "u1\nu2", and
			// sends them as plain text through a chooser. With nothing selected it does nothing.
			builder.setNegativeButton("Share", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<String> links = new ArrayList<String>();
					for (int i = 0; i < grabAdapter.getCount(); i++) {
						if (grabAdapter.getItem(i).selected) {
							links.add(grabAdapter.getItem(i).author);
						}
					}
					if(links.size() > 0){
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						String allLinks = "";
						for (int i = 0; i < links.size(); i++) {
							if(i > 0){
								allLinks += "\n";
							}
							allLinks += links.get(i);
						}
						shareIntent.putExtra(Intent.EXTRA_TEXT, allLinks);
						startActivity(Intent.createChooser(shareIntent, "Share"));
					}
				}
			});
			builder.create().show();
		} else if (v.getId() == R.id.close) {
			((MainActivity)getActivity()).showDownloads();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pauses and destroys the WebView, then interrupts running grab tasks with shutdownNow.
		// Both fields are set to null, so later callbacks and the helper methods see them gone.
		webView.onPause();
		webView.removeAllViews();
		webView.destroy();
		webView = null;
		executor.shutdownNow();
		executor = null;
	}

	/**
	 * Fetches the URL with OkHttp on the calling pool thread, blocking until the response arrives.
	 * It decodes the body with the response charset, or UTF-8 when none is given, and passes the
	 * text to parseProgressiveFiles, which adds the links itself; this method returns null.
	 */
	private ArrayList<Pair> fetchVideoConfig(String url) {
		OkHttpClient client = new OkHttpClient();

		Request.Builder builder = new Request.Builder();
        // A null URL throws IllegalArgumentException before any request is made; an IOException is
        // printed and adds nothing.
        if (url == null) throw new IllegalArgumentException("url == null");
        builder.url(url);
        final Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();

            final byte[] body = response.body().bytes();
            final MediaType contentType = response.body().contentType();
            Charset charset;

            if (contentType != null) {
                charset = contentType.charset(Charset.forName("UTF-8"));
            } else {
                charset = Charset.forName("UTF-8");
            }
            String playerConfig = new String(body, charset.name());
            parseProgressiveFiles(playerConfig);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
	}

	/**
	 * Reads request.files.progressive and adds each entry to the front of mediaLinks as a
	 * ("widthxheight", url) pair; width 640 and height 360 give the label "640x360". A missing key
	 * throws JSONException, which skips the rest of the array.
	 */
	private ArrayList<Pair> parseProgressiveFiles(String playerConfig) {
		//"request":{"files":{"progressive":[
		try {
			JSONObject jsonObject = new JSONObject(playerConfig);
			JSONArray urlsArray = jsonObject.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
			urlsArray.toString();

			for (int i = 0; i < urlsArray.length(); i++) {
				urlsArray.getJSONObject(i).getString("url");
				String url = urlsArray.getJSONObject(i).getString("url");
				String width = urlsArray.getJSONObject(i).getString("width");
				String height = urlsArray.getJSONObject(i).getString("height");
				Pair<String, String> pair = new Pair(width+"x"+height, url);
				Log.d("MainActivity", pair.first.toString() + " : " + pair.second.toString());
				// Pair.equals compares both fields, so the same URL under a different label is
				// still added.
				if(!mediaLinks.contains(pair)){
					mediaLinks.add(0, pair);
				}
				seenUrls.put(url, true);
				// This check runs on the pool thread; the visibility change is posted to the main
				// thread, where views must be changed.
				if (findView(R.id.fab).getVisibility() != View.VISIBLE) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findView(R.id.fab).setVisibility(View.VISIBLE);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Examines one URL on a pool thread. Direct links are matched by file extension, and player
	 * URLs are expanded by fetching their config; YouTube watch URLs are left alone.
	 */
	private final class MediaUrlTask implements Runnable {

		private final String url;

		public MediaUrlTask(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Rechecks the setting when the task runs, so tasks queued before grabbing was
			// switched off add nothing.
			if (AppSettings.getInstance().isGrabEnabled()) {
				if (!seenUrls.containsKey(url)) {
					Uri uri = Uri.parse(url);
					// Matches the suffix of the last path segment only, and case-sensitively. The
					// query is not part of that segment, so .../clip.mp4?t=1 matches, while
					// .../play?file=a.mp4 and .../CLIP.MP4 do not.
					if(uri.getLastPathSegment() != null && (uri.getLastPathSegment().endsWith(".mp3") || uri.getLastPathSegment().endsWith(".wav") || uri.getLastPathSegment().endsWith(".ogg") || uri.getLastPathSegment().endsWith(".aac") || uri.getLastPathSegment().endsWith(".m4a") ||	uri.getLastPathSegment().endsWith(".wma") ||	uri.getLastPathSegment().endsWith(".mp4") ||	uri.getLastPathSegment().endsWith(".mkv") ||	uri.getLastPathSegment().endsWith(".avi") ||	uri.getLastPathSegment().endsWith(".webm") ||	uri.getLastPathSegment().endsWith(".flv") ||	uri.getLastPathSegment().endsWith(".3gp") ||	uri.getLastPathSegment().endsWith(".m3u8") || uri.getLastPathSegment().endsWith(".pdf"))){
						
						if(uri.getLastPathSegment() != null){
						// Labels the link with its file name, such as clip.mp4.
						Pair<String, String> pair = new Pair(uri.getLastPathSegment(), url);
						if(!mediaLinks.contains(pair)){
						mediaLinks.add(0, pair);
						seenUrls.put(url, true);						
						if (findView(R.id.fab).getVisibility() != View.VISIBLE) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									findView(R.id.fab).setVisibility(View.VISIBLE);
								}
							});
						}
						}
					  }
					}else {

						if( uri.getHost() != null && uri.getHost().contains("youtu")
								&& url.contains("v=") && url.contains("watch?")) {
							// YouTube watch pages are not grabbed here
						} else if( uri.getHost() != null && uri.getHost().contains("vimeo")) {					
							if (url.contains("player") && url.contains("video")) {
								String url2 = url.substring(0, url.lastIndexOf('/')) + "/config"; //Getting the vimeo configuration page
								
								// Runs the blocking fetch on this pool thread. Links reach
								// mediaLinks inside parseProgressiveFiles; pairs is null here, so
								// the log prints 0.
								ArrayList<Pair> pairs = fetchVideoConfig(url2);
								Log.d("MainActivity", "Pairs: " + (pairs != null ? pairs.size() : 0));				
						    }
						}						
					}

					// Hides the button when the list is empty while the button still shows, for
					// example after a navigation cleared it.
					if (mediaLinks.size() == 0 && findView(R.id.fab).getVisibility() == View.VISIBLE) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								findView(R.id.fab).setVisibility(View.GONE);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Enables pull-to-refresh only when the page is scrolled to the very top, so scrolling up
	 * within a page does not start a reload.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			if (webView != null && swipeLayout != null) {
				if (webView.getScrollY() == 0) {
					swipeLayout.setEnabled(true);
				} else {
					swipeLayout.setEnabled(false);
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	/**
	 * Does the same as the lifecycle calls but can be called directly; after onDestroy, webView is
	 * null and this does nothing.
	 */
	public void pause() {
		if (webView != null) {
			webView.onPause();
		}
	}

	public void resume() {
		if (webView != null) {
			webView.onResume();
		}
	}

	/** Goes back in the page history; false when there is none to go back to. */
	public boolean back() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Returns the host, or "" so that callers can call contains without a null check. Uri.parse
	 * throws NullPointerException on null, which is caught here, so a null URL gives "". "abc" has
	 * no host and also gives "".
	 */
	private static String extractHost(String url) {
		String host = null;
		try {
			host = Uri.parse(url).getHost();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return host == null ? "" : host;
	}
	
	private boolean isFacebookPage() {
		// Reads pageUrl, the most recent page start or finish, rather than asking the WebView.
		String host = extractHost(pageUrl);
		return host != null && host.contains("facebook");
	}

	/**
	 * Rejects only null. Uri.parse does not validate its input, so any non-null string, even "not
	 * a url", returns true.
	 */
	private static boolean isValidUri(String url) {
		try {
			Uri.parse(url);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
