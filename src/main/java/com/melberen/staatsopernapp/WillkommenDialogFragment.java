/*
 * Dialog that shows a welcome text and an image. The text and the screen width and height arrive
 * as fragment arguments read in onCreate. onCreateView sets the text in a library typeface and
 * limits a target size to the size of the bundled drawable. It sets the image view to a stored
 * startscreen.png only when that file exists and a preference says it was loaded. onCreateDialog
 * removes the title bar.
 */
package com.melberen.staatsopernapp;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class WillkommenDialogFragment extends DialogFragment 
{
	String willkommenTextStr = "";

	int screenWidth;
	int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation; a missing TEXT gives null and missing WIDTH or
        // HEIGHT give 0.
        willkommenTextStr = getArguments().getString("TEXT");

        screenWidth = getArguments().getInt("WIDTH");
        screenHeight = getArguments().getInt("HEIGHT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
    {
        View v = inflater.inflate(R.layout.willkommen_dialog, container, false);

        try
        {
            TextView willkommenText = (TextView)v.findViewById(R.id.willkommenText);
            willkommenText.setTypeface(com.melberen.culturalllibrary.TypefaceUtil.helvetica);
            willkommenText.setText(willkommenTextStr);
            
            // Integer arithmetic truncates: a 1080 by 1920 screen gives 1069 by 1680 (1080*99/100
            // and 1920*7/8).
            int bildWidth = (screenWidth * 99 / 100);  
            int bildHeight = (screenHeight * 7 / 8);  
    		
    		// Decoding a large drawable can exhaust memory; the error is swallowed so the dialog
    		// still opens with its text and any stored image.
    		try
    		{
	            Bitmap imgSrc = BitmapFactory.decodeResource(getResources(), R.drawable.burg_einstiegsbild);
	
	            // never larger than the source image
	            if (bildHeight > imgSrc.getHeight())
	            	bildHeight = imgSrc.getHeight();
	            if (bildWidth > imgSrc.getWidth())
	            	bildWidth = imgSrc.getWidth();
	        
	            Bitmap.createScaledBitmap(imgSrc, bildWidth, bildHeight, true);
	
	            Bitmap.createBitmap(imgSrc, 0, 0, bildWidth, bildHeight);
    		}
    		catch (OutOfMemoryError oome)
    		{
    			//ignore
    		}
			
            ImageView willkommenBild = (ImageView)v.findViewById(R.id.willkommenBild);
            File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/startscreen.png");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Both conditions are needed: the file must exist and the defaultStartscreenLoaded
            // flag must be true, otherwise the image view is left as inflated.
            if(file.exists() && prefs.getBoolean("defaultStartscreenLoaded", false))
            	willkommenBild.setImageURI(Uri.fromFile(file));
            
       	}
		catch (Exception e)
		{
			//ignore
		}

        return v;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // The no-title feature has to be requested before the dialog gets its content, which the
        // fragment attaches only after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
