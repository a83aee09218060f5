/*
 * Reads the file names CultDbHelper reports as awaiting confirmation and takes the three ids
 * between the first underscore and the last dot of each. It starts one asynchronous ConfirmTask
 * per file with the shared cookie, user agent and app id. The method returns before any task
 * finishes, and the completion callback ignores its result.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.ConfirmTask;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.OnConfirmTaskCompleted;

/**
 * Confirms every downloaded but not yet confirmed ticket ticket_<gfSeq>_<vorstNum>_<platzSeq>.pkpass
 * with one ConfirmTask each; ConfirmTask marks the ticket confirmed on success.
 */
public class TicketConfirmer implements OnConfirmTaskCompleted {

	private Context mContext;
	private Activity mActivity;

	public TicketConfirmer(Context ctx, Activity activity){
		mContext=ctx;
		mActivity=activity;
	}

	public void checkForFilesToConfirm(){
		try{
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(mContext);
			CultDbHelper db=new CultDbHelper(mContext);
			for(String fileName:db.getTicketsToConfirm()){
				// "ticket_12_34_56.pkpass" gives 12, 34 and 56
				String[] seqs=fileName.substring(fileName.indexOf("_")+1,fileName.lastIndexOf(".")).split("_");
				// The try wraps the whole loop, so a name with fewer than three ids, such as
				// ticket_12_34.pkpass, throws on seqs[2] and no task is started for the names
				// after it.
				new ConfirmTask(this,mContext,fileName,seqs[0],seqs[1],seqs[2],MainActivity.cookie,NavigationDrawerActivity.userAgentStr,prefs.getString("appId","StaatsoperAPP"),mActivity).execute("");
			}
		}catch(Exception ex){
			CultLogger.addRecordToLog("TicketConfirmer Exception e = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}
	}

	@Override
	public void onConfirmTaskCompleted(boolean result){
	}
}
