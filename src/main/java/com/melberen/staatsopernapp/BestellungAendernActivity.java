/*
 * Shows a web page for changing a standby order and, once the page signals completion, refreshes
 * the stored orders and reopens the order view. onCreate reads the intent extras, styles the info
 * text, configures the WebView with JavaScript and a bridge object, and loads the update page for
 * the given CODE. The bridge method runs performUpdate, which shows a progress dialog on the UI
 * thread and starts UpdateTask. UpdateTask calls PushService.bestellungUpdate off the UI thread
 * and, when it is done, dismisses the dialog, starts BestellungActivity for the stored id and
 * finishes this activity. The fields progress, id and mActivity carry state between these steps.
 */
package com.melberen.staatsopernapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.TextUtil;

public class BestellungAendernActivity extends NavigationDrawerActivity {

	WebView myWebView;
	WebSettings webSettings;
	MyBrowser mBrowser;
	WebAppInterface mBridge;
	Activity mActivity;
	ProgressDialog progress = null;
	String infoStr = "";
	String connectedIdList = "";
	/**
	 * Filled from the ID extra. getLong yields 0 when that key is missing, and the field stays
	 * null only when the intent has no extras at all.
	 */
	Long id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
			setContentView(R.layout.activity_bestellung_aendern);
			onCreateDrawer();
			
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// Without extras, infoStr and connectedIdList keep their empty defaults.
			if (bundle != null) {
				infoStr = bundle.getString("INFO");
				id = bundle.getLong("ID");
				connectedIdList = bundle.getString("connectedIdList");
			}			
			
			aktAktion = getString(R.string.BestellungAendern);

			// Kept so the bridge, the Runnable and the AsyncTask can reach the activity and pass
			// it to the logger as context.
			mActivity = this;

			TextView infoV = (TextView) findViewById(R.id.infoText);
			infoV.setText(infoStr);

			infoV.setTypeface(TypefaceUtil.openSans);	
			infoV.setTextSize(TextUtil.getTextSizeSpIncreaseByPref(this, infoV.getTextSize()));

			myWebView = (WebView) findViewById(R.id.bestellungAendernWebview);

			webSettings = myWebView.getSettings(); 
			myWebView.setWebChromeClient(new WebChromeClient()); 
			mBrowser = new MyBrowser();
			myWebView.setWebViewClient(mBrowser);
			webSettings.setJavaScriptEnabled(true);
			// Appends the inherited userAgentStr suffix to the WebView's default user agent.
			webSettings.setUserAgentString(myWebView.getSettings().getUserAgentString() + userAgentStr);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAllowFileAccess(false);
			webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setAppCacheEnabled(true);
			// The base size is 16 plus the preferred increase, truncated by the int cast. For
			// example, an increase of 2.5 gives (int)2.5 + 16 = 18.
			webSettings.setDefaultFontSize((int)TextUtil.getTextIncreaseByPref(this) + 16);
			// The page calls setUpdateStandbyStatus through the JavaScript name "MelberenApp".
			// Renaming it breaks the page's callback.
			mBridge = new WebAppInterface(this);
			myWebView.addJavascriptInterface(mBridge, "MelberenApp");
			// Hardware layer on KitKat (API 19) and later, software layer below that.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				myWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			} else {
				myWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}

			progress = new ProgressDialog(this);

			// Progress dialog erzeugen
			progress = new ProgressDialog(this, R.style.TransTheme);
			progress.setCancelable(false);
			progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);

			// bundle.get returns an Object, so its string form is appended as the standby_code
			// query value.
			myWebView.loadUrl(PushService.appBase + "cc/standby_ticket/update_standby.mc?standby_code="+bundle.get("CODE"));
			CultLogger.addRecordToLog("BestellungAendern loadUrl = " + PushService.appBase + "cc/standby_ticket/update_standby.mc?standby_code="+bundle.get("CODE"), 
					"INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
					Thread.currentThread().getStackTrace()[2].getMethodName(),
					Thread.currentThread().getStackTrace()[2].getLineNumber(),
					mActivity);
		}
		catch (Exception e){
			// Index 2 of the current thread's stack trace is the frame that called this method.
			// The log therefore records that caller's simple class name, method and line.
			CultLogger.addRecordToLog("BestellungAendern Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
					Thread.currentThread().getStackTrace()[2].getMethodName(),
					Thread.currentThread().getStackTrace()[2].getLineNumber(),
					mActivity);
		}

	}

	public class WebAppInterface extends com.melberen.culturalllibrary.WebAppInterface{
		WebAppInterface(Context c){
			try{
				mContext = c;
			}catch (Exception e){
				CultLogger.addRecordToLog("BestellungAendern Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber(),
						mActivity);
			}
		}

		/**
		 * WebView calls bridge methods on its own background thread, not the UI thread. The status
		 * value is ignored, so any value triggers the update.
		 */
		@JavascriptInterface
		public void setUpdateStandbyStatus(int status) {
			performUpdate();
		}
	}

	public void performUpdate() {
		// Posted to the UI thread because the caller is the bridge thread, and the dialog and
		// keyboard may only be touched from the UI thread.
		runOnUiThread(new Runnable() {

			public void run() {
				try{
					progress.show();
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(INPUT_METHOD_SERVICE);
					// getCurrentFocus() may return null; then there is no keyboard to hide.
					if (mActivity.getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
					// queuing behind them. The empty payload is not read by doInBackground.
					new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
				catch (Exception e) {
					CultLogger.addRecordToLog("Javascript Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
							Thread.currentThread().getStackTrace()[2].getMethodName(),
							Thread.currentThread().getStackTrace()[2].getLineNumber(),
							mActivity);
				}

			}

		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	protected void allowUniversalAccess() { 
		try{
			// Any exception from the setter is swallowed without logging.
			webSettings.setAllowUniversalAccessFromFileURLs(true);}catch (Exception e){}
	}	  

	protected class MyBrowser extends WebViewClient {

		/**
		 * Returning true stops the WebView from loading any URL this callback is asked about, so
		 * links on the page do not navigate.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Records the URL of every page that starts loading, including the first, in the
			// bridge's mSeitenUrl.
			mBridge.mSeitenUrl = url;
		}
	}

	private class UpdateTask extends AsyncTask<String, Void, String> {
		public UpdateTask() {
		}

		@Override
		protected String doInBackground(String... payload) {
			try {
				// Failures are only logged. doInBackground always returns "", so onPostExecute
				// runs and navigation happens even when the update failed.
				PushService.bestellungUpdate(mActivity);
			}
			catch (Exception e) {
				CultLogger.addRecordToLog("BestellungAendern Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber(),
						mActivity);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String message) {
			try {
				super.onPostExecute(message);
				progress.dismiss();
				// Reopens the order view on the same entry, paging over the orders left after the
				// refresh.
				Intent bestellungIntent = new Intent(mActivity, BestellungActivity.class);
				bestellungIntent.putExtra("dbid", id);
				// The connected ids are joined with "|"; for example, ids 4, 7 and 9 become
				// "4|7|9".
				bestellungIntent.putExtra("connectedIdList", android.text.TextUtils.join("|", new CultDbHelper(mActivity).getConnectedIdsZuBestellung(id)));
				mActivity.startActivity(bestellungIntent);
				// Finishing removes the edit page from the back stack, so Back from the order view
				// does not return here.
				finish();
			}
			catch (Exception e) {
				CultLogger.addRecordToLog("BestellungAendern Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
						Thread.currentThread().getStackTrace()[2].getMethodName(),
						Thread.currentThread().getStackTrace()[2].getLineNumber(),
						mActivity);
			}
		}
	}

}
