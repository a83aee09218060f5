/*
 * Scans the app's private files directory for forward-request files, reads the recipients and
 * flags stored in each, and starts one TransferTicketTask per request to send the matching ticket
 * file. The fields from gfSeq to isBoxOffice are shared scratch state. checkForFilesToForward and
 * fillSeqs fill them for one file, and forwardTicket then hands their current values to the new
 * task, so they must be set before each forwardTicket call. Each task reports back through
 * onTransferTicketCompleted, which updates the database and either deletes or keeps the request
 * file. Most methods catch their exceptions and log them through CultLogger instead of throwing.
 */
package com.melberen.staatsopernapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.FileUtil;
import com.melberen.culturalllibrary.OnTransferTicketCompleted;
import com.melberen.culturalllibrary.TransferTicketTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class TicketForwarder implements OnTransferTicketCompleted{

	ArrayList<String> fileList;
	String gfSeq="";
	String vorstNum="";
	String platzSeq="";
	ArrayList<String> zielEmailList=new ArrayList<String>();
	ArrayList<String> zielMobilnrList=new ArrayList<String>();
	String zielFamiliy="";
	String zielGiven="";
	private Context mContext;
	private PushService mPushService=null;
	boolean isBoxOffice;

	/**
	 * mContext is left null when no service is given, and forwardTicket dereferences mPushService,
	 * so forwarding needs a non-null service.
	 */
	public TicketForwarder(PushService pushservice){
		mPushService=pushservice;
		if(pushservice!=null){
			mContext=pushservice.getApplicationContext();
		}
	}

	/**
	 * Each new request overwrites this, so it refers only to the last task started.
	 */
	TransferTicketTask ttt=null;

	public void checkForFilesToForward(){
		try{
			getForwardFiles();
			for(int i=0;i<fileList.size();i++){
				String forwardFileName=fileList.get(i);
				HashMap<String, String> forwardInfo=FileUtil.readForwardInfoFromFile(mContext, forwardFileName);
				// A request whose info cannot be read is skipped, and its file stays on disk for
				// the next scan.
				if(forwardInfo!=null){
					fillSeqs(forwardFileName);

					String sEmails=forwardInfo.get("zielEmail");
					// Splits on a "|" that has no backslash before it: "a|b" gives "a" and "b",
					// while "a\|b" stays one entry. An empty value gives one empty entry.
					String regexp="(?<!\\\\)"+Pattern.quote("|");
					String[] emailsArray=sEmails.split(regexp);
					// New lists per request, so each task created in this loop keeps its own.
					zielEmailList=new ArrayList<String>();
					for(String adress:emailsArray){
						zielEmailList.add(adress);
					}

					String sMobilnr=forwardInfo.get("zielMobil");
					String[] telefonArray=sMobilnr.split(regexp);
					zielMobilnrList=new ArrayList<String>();
					for(String telnr:telefonArray){
						zielMobilnrList.add(telnr);
					}

					zielFamiliy=forwardInfo.get("zielFamily");
					zielGiven=forwardInfo.get("zielGiven");
					// Only the exact value "J" means true.
					isBoxOffice=forwardInfo.get("boxOffice").equals("J");

					// Keeps the name from the first underscore on: "reqfwd_12_345_6.txt" becomes
					// "ticket_12_345_6.pkpass".
					String dateiname=forwardFileName.substring(forwardFileName.indexOf("_"));
					dateiname="ticket"+dateiname;
					dateiname=dateiname.replace(".txt",".pkpass");
					forwardTicket(dateiname);
				}
			}
		}catch(Exception ex){
			// Stack index 2 is the caller of getStackTrace's caller, so the log records the
			// calling class's simple name, its method and its source line.
			CultLogger.addRecordToLog("TicketForwarder Exception e = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}
	}

	protected void getForwardFiles(){
		try{
			// Reset first, so a failed listing leaves an empty list and no entries from an earlier
			// scan.
			fileList=new ArrayList<String>();
			FilenameFilter onlyForwardFiles=new FilenameFilter(){
				public boolean accept(File dir, String name){
					// Names must be longer than the six-character prefix, matched
					// case-insensitively; subdirectories are no requests.
					if(name.length()>6&&name.toLowerCase().startsWith("reqfwd")){
						return true;
					}else{
						return false;
					}
				}
			};
			// File.list returns null if the directory cannot be read; the loop then throws, the
			// exception is logged, and fileList stays empty.
			String[] forwardFiles=mContext.getFilesDir().list(onlyForwardFiles);
			for(int i=0;i<forwardFiles.length;i++){
				fileList.add(forwardFiles[i]);
			}
		}catch(Exception ex){
			CultLogger.addRecordToLog("TicketForwarder Exception e = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}
	}

	protected void fillSeqs(String forwardFileName){
		try{
			// Trace for "reqfwd_12_345_6.txt": this gives "12_345_6.txt", then gfSeq "12",
			// vorstNum "345", and platzSeq "6". If an underscore or the dot is missing, substring
			// throws and the fields not yet reached keep their earlier values.
			String wholeSeqs=forwardFileName.substring(forwardFileName.indexOf("_")+1);
			int idx=wholeSeqs.indexOf("_");
			gfSeq=wholeSeqs.substring(0,idx);
			wholeSeqs=wholeSeqs.substring(idx+1);

			idx=wholeSeqs.indexOf("_");
			vorstNum=wholeSeqs.substring(0,idx);
			wholeSeqs=wholeSeqs.substring(idx+1);

			platzSeq=wholeSeqs;
			idx=platzSeq.indexOf(".");
			platzSeq=platzSeq.substring(0,idx);
		}catch(Exception ex){
			CultLogger.addRecordToLog("TicketForwarder Exception e = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}
	}

	protected void forwardTicket(String fileName){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mPushService.getApplicationContext());
		// The task receives the current field values; note that zielGiven comes before zielFamiliy
		// in its argument order.
		ttt=new TransferTicketTask(this, gfSeq, vorstNum, platzSeq, zielEmailList, zielMobilnrList,zielGiven,zielFamiliy, isBoxOffice, mContext,null,fileName,MainActivity.cookie,MainActivity.userAgentStr,mPushService.getApplicationContext().getString(R.string.leitungUnterbrochen),sp.getString("appId","StaatsoperAPP"),PushService.appBase);
		ttt.execute("");
	}

	@Override
	public void onTransferTicketCompleted(String result, String gespfilename, long errorNr) {
		try{
			// Replaces everything before the first underscore with "reqfwd":
			// "ticket_12_345_6.pkpass" gives "reqfwd_12_345_6.pkpass".
			String reqfwdfilename="reqfwd"+gespfilename.substring(gespfilename.indexOf("_"));
			CultDbHelper cdb=new CultDbHelper(mContext);
			// On success, the ticket is marked as forwarded and both the request file and the
			// ticket file are removed.
			if(result.equals("ok")){
				cdb.ticketIstWeitergeleitet(gespfilename);
				cdb.setTicketWeiterInit(gespfilename, false);
				fileLoeschen(reqfwdfilename);
				fileLoeschen(gespfilename);
			}else{
				// When the result equals the string resource that was passed to the task, nothing
				// is changed. The request file stays and is picked up again by the next
				// checkForFilesToForward.
				if(!result.equals(mContext.getString(R.string.leitungUnterbrochen))){
					cdb.setTicketWeiterInit(gespfilename, false);
					cdb.resetTicketIstWeitergeleitet(gespfilename);
					fileLoeschen(reqfwdfilename);
					cdb.addCompletedTicket(gespfilename);
					//benachrichtigung machen
					String message=mContext.getString(R.string.KarteNichtWeitergegeben);
					String title=mContext.getString(R.string.WeitergebenFehlergeschlagen);
					Intent myIntent = new Intent(mContext, TicketlisteActivity.class);
					myIntent.putExtra("CALLER", "mainactivity");
					NotifyUtil.makeNotification(mContext,myIntent,title,message);
				}
			}
		}catch(Exception ex){
			CultLogger.addRecordToLog("TicketForwarder Exception e = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}
	}

	protected void fileLoeschen(String dateiname){
		try{
			File myDir=mContext.getFilesDir();
			// The boolean from delete is ignored, so a missing file is silently a no-op.
			File fFiles=new File(myDir.getAbsolutePath()+"/"+dateiname);
			fFiles.delete();
		}catch(Exception ex){
			CultLogger.addRecordToLog("TicketForwarder Exception e = "+ex,  "INFO",Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".")+1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(),mContext);
		}
	}

}
