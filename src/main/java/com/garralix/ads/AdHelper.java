/*
 * Renders banner ads as bitmaps for a fixed list of apps and decides which app a banner
 * advertises. getAd maps an app ID to a title, summary, color and icon, and hands them to
 * getBanner, which draws a banner scaled to screen density; getAd returns it with a store link or
 * an in-app marker. getVector and getFilteredVector fill one shared, cached list in which each app
 * ID repeats by its weight, so a caller can draw entries in proportion to the weights. resetVector
 * clears that cache so the next call rebuilds it. checkNewerVersion tracks the installed version
 * code in shared preferences, and setAdOrientation moves an ad view to the top or bottom.
 */
package com.garralix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class AdHelper {

	/**
	 * Cached weighted ID list shared by getVector and getFilteredVector. Null means it is not
	 * built yet. Whichever builder runs first after a reset fixes its contents until resetVector
	 * is called.
	 */
	private static Vector<Integer> adVector = null;
	
	/**
	 * Used both as the preferences file name and as the key inside that file for the last seen
	 * version code.
	 */
	private static final String LAST_VERSION = "VERSION_CODE";
	
	/**
	 * Prefixed to a package name to form the store link that getAd puts in AdResponse.url for
	 * market ads.
	 */
	private static final String MARKET_PREFIX = "market://details?id=";
	
	// Start of camera app details
	private static final String CAMERA_ICS_PNAME = "com.garralix.cameraics";
	private static final String CAMERA_ICS_PLUS_PNAME = "com.garralix.cameraicsplus";
	private static final String CAMERA_JB_PLUS_PNAME = "com.garralix.camerajbplus";

	private static final int CAMERA_ICS_COLOR = 0xFF308030;
	private static final int CAMERA_ICS_PLUS_COLOR = 0xFF009CFF;
	private static final int CAMERA_JB_PLUS_COLOR = 0xFFF07700;
	
	/**
	 * Weights give how many times each app ID repeats in the ad list. All eight weights sum to 19,
	 * so this entry fills 2 of 19 slots.
	 */
	private static final int CAMERA_ICS_WEIGHT = 2;
	private static final int CAMERA_ICS_PLUS_WEIGHT = 2;
	private static final int CAMERA_JB_PLUS_WEIGHT = 3;
	
	private static final String CAMERA_ICS_ICON = "camera_ics";
	private static final String CAMERA_ICS_PLUS_ICON = "camera_ics_plus";
	private static final String CAMERA_JB_PLUS_ICON = "camera_jb_plus";

	private static final String CAMERA_ICS_TITLE = "CAMERA ICS";
	private static final String CAMERA_ICS_PLUS_TITLE = "CAMERA ICS+";
	private static final String CAMERA_JB_PLUS_TITLE = "CAMERA JB+";

	private static final String CAMERA_ICS_SUMMARY = "The classic camera app";
	private static final String CAMERA_ICS_PLUS_SUMMARY = "The enhanced classic camera app";
	private static final String CAMERA_JB_PLUS_SUMMARY = "The ultimate camera & gallery app";
	// End of camera app details

	// Start of clock app details
	private static final String CLOCK_JB_PNAME = "com.garralix.clockjb";
	private static final String CLOCK_JB_PLUS_PNAME = "com.garralix.clockjbplus";
	private static final String CLOCK_ICS_PNAME = "com.garralix.clockics";

	private static final int CLOCK_JB_COLOR = 0xFF10A020;
	private static final int CLOCK_JB_PLUS_COLOR = 0xFF1D80AB;
	private static final int CLOCK_ICS_COLOR = 0xFF606060;
	
	private static final int CLOCK_JB_WEIGHT = 2;
	private static final int CLOCK_JB_PLUS_WEIGHT = 3;
	private static final int CLOCK_ICS_WEIGHT = 1;
	
	private static final String CLOCK_JB_ICON = "clock_jb";
	private static final String CLOCK_JB_PLUS_ICON = "clock_jb_plus";
	private static final String CLOCK_ICS_ICON = "clock_ics";

	private static final String CLOCK_JB_TITLE = "CLOCK JB";
	private static final String CLOCK_JB_PLUS_TITLE = "CLOCK JB+";
	private static final String CLOCK_ICS_TITLE = "CLOCK ICS";

	private static final String CLOCK_JB_SUMMARY = "The cool clock, timer & stopwatch app";
	private static final String CLOCK_JB_PLUS_SUMMARY = "The most complete alarm clock app";
	private static final String CLOCK_ICS_SUMMARY = "The simple alarm clock app";
	// End of clock app details

	// Start of calculator app details
	private static final String CALCULATOR_JB_PNAME = "com.garralix.calculatorjb";
	
	private static final int CALCULATOR_JB_COLOR = 0xFFDD2260;
	
	private static final int CALCULATOR_JB_WEIGHT = 1;
	
	private static final String CALCULATOR_JB_ICON = "calculator_jb";

	private static final String CALCULATOR_JB_TITLE = "CALCULATOR JB";

	private static final String CALCULATOR_JB_SUMMARY = "The simple calculator app";
	// End of calculator app details
	
	// Start of current app details
	private static final int IN_APP_COLOR = 0xFFFF1111;
	
	/**
	 * The largest weight: the in-app entry fills 5 of the 19 slots, about 26% of draws from the
	 * unfiltered list.
	 */
	private static final int IN_APP_WEIGHT = 5;
	
	/**
	 * Icon base name, which getBanner resolves as the asset icons/camera_kk.png.
	 */
	private static final String IN_APP_ICON = "camera_kk";

	private static final String IN_APP_TITLE = "Remove ads";

	private static final String IN_APP_SUMMARY = "Enjoy full version without ads";
	// End of current app details
	
	private static final int TITLE_TEXT_COLOR = 0xFFFFFFFF;
	private static final int SUMMARY_TEXT_COLOR = 0xFFDDDDDD;
	
	/**
	 * Banner size in density-independent pixels; getBanner converts both to pixels for the device,
	 * for example 480 by 75 at 240 dpi.
	 */
	private static final int BANNER_WITDH_DP = 320;
	private static final int BANNER_HEIGHT_DP = 50;
	
	/**
	 * Returns true when the app's version code differs from the stored one, and stores the new
	 * code so that later calls return false until the code changes again. On first run nothing is
	 * stored, so the default 0 differs from any positive version code and the result is true. The
	 * method is synchronized on the class, so the read, compare and write run as one step across
	 * concurrent callers.
	 */
	public static synchronized boolean checkNewerVersion(Context context)
	{
		// Flag
		boolean newerVersion = false;
		
		// Retrieve last saved version
		SharedPreferences sharedPrefs = context.getSharedPreferences(LAST_VERSION, 0);
		int lastVersion = sharedPrefs.getInt(LAST_VERSION, 0);
		
		int actualVersion = 0;
		PackageManager pm = context.getPackageManager();
		
		try {
			// If the app's own package can't be found, actualVersion stays 0, which then matches
			// only the default or a stored 0 and yields false.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			actualVersion = pi.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Check if there is a new version
		if (actualVersion != lastVersion)
		{
			// Set flag to true
			newerVersion = true;
			
			// Save new version for next time
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        editor.putInt(LAST_VERSION, actualVersion);
	        // commit writes synchronously, so the new value is saved before the method returns.
	        editor.commit();
		}
		
		return newerVersion;
	}
	
	public static Bitmap getBanner(
			Context context,
			int appName,
			String title,
			String summary,
			int color,
			String appIcon)
	{
		// Truncated to whole pixels; at 240 dpi, 320 dp gives 480 and 50 dp gives 75.
		int xReal = (int)convertDpToPixel(BANNER_WITDH_DP, context);
		int yReal = (int)convertDpToPixel(BANNER_HEIGHT_DP, context);
		
		// Create image for the advertisement content
        Bitmap advertisementContent = Bitmap.createBitmap(
        		xReal,
        		yReal,
        		Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(advertisementContent);   
        canvas.drawColor(color);
        
        // Draw title text
        Typeface tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"); 
        
        Paint paint = new Paint();
        paint.setColor(TITLE_TEXT_COLOR);
        paint.setTypeface(tf_regular);
        paint.setAntiAlias(true);
        paint.setDither(false);
        // Text size and positions derive from yReal. With yReal 75 the title is 37 px with its
        // baseline at y 37, and CENTER alignment centers it on x = xReal/2.
        paint.setTextSize(yReal/2);
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(title, xReal/2, yReal/2, paint);

        // Draw summary text
        Typeface tf_italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensedItalic.ttf"); 

        paint.setColor(SUMMARY_TEXT_COLOR);
        paint.setTypeface(tf_italic);
        // The summary text is 29% of the height, 21 px for yReal 75. Its baseline sits at 85% of
        // the height, y 63, below the title.
        paint.setTextSize(yReal*29/100);
        
        canvas.drawText(summary, xReal/2, yReal*85/100, paint);

        // Draw app icon
        Bitmap icon = getBitmapFromAsset(context, "icons/" + appIcon + ".png");
        // The icon takes 90% of the height and is inset equally on every side. With yReal 75 the
        // size is 67 and the padding 4, so the icon is drawn at (4,4).
        int size = yReal*9/10;
        Bitmap iconResized = Bitmap.createScaledBitmap(icon, size, size, true);
        int padding = (yReal - size)/2;
        canvas.drawBitmap(iconResized, padding, padding, null);

        // Draw google play icon
        Bitmap google_play = getBitmapFromAsset(context, "icons/google_play.png");
        // The store icon takes 70% of the height and is right-aligned with the same inset as above
        // and below. With yReal 75 and xReal 480 the size is 52 and the padding 11, so it is drawn
        // at x 417.
        size = yReal*7/10;
        Bitmap google_playResized = Bitmap.createScaledBitmap(google_play, size, size, true);
        padding = (yReal - size)/2;
        canvas.drawBitmap(google_playResized, xReal-padding-size, padding, null);

        // Drawing has already copied the pixels into advertisementContent, so the source bitmaps
        // can be freed. The returned banner is not recycled and is left to the caller.
        if (icon != null)
        	icon.recycle();
        if (iconResized != null)
        	iconResized.recycle();
        if (google_play != null)
        	google_play.recycle();
        if (google_playResized != null)
        	google_playResized.recycle();
        
		return advertisementContent;
	}
	
	/**
	 * Scales by densityDpi relative to the 160 dpi baseline, so 1 dp is 1 px at 160 dpi and 2 px
	 * at 320 dpi.
	 */
	private static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
    /**
     * Returns null when the asset can't be opened, and also when the stream is not a decodable
     * image, since decodeStream returns null in that case.
     */
    private static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        return bitmap;
    }
    
    /**
     * Builds the response for one app ID. Each market case draws that app's banner and sets its
     * store link. The CAMERA_KK case, and any ID without its own case such as APP_NAME_GALLERY_KK,
     * draw the "Remove ads" banner, set TYPE_AD_INAPP and leave url null.
     */
    public static AdResponse getAd(Context context, int appID)
    {
    	AdResponse response = new AdResponse();
    	
    	// Market is the starting type; only the in-app branches change it.
    	response.type = AdResponse.TYPE_AD_MARKET;
    	
    	switch (appID)
    	{
    		case AdServer.APP_NAME_CAMERA_ICS:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CAMERA_ICS_TITLE,
    					CAMERA_ICS_SUMMARY,
    					CAMERA_ICS_COLOR,
    					CAMERA_ICS_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CAMERA_ICS_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CAMERA_ICS_PLUS:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CAMERA_ICS_PLUS_TITLE,
    					CAMERA_ICS_PLUS_SUMMARY,
    					CAMERA_ICS_PLUS_COLOR,
    					CAMERA_ICS_PLUS_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CAMERA_ICS_PLUS_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CAMERA_JB_PLUS:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CAMERA_JB_PLUS_TITLE,
    					CAMERA_JB_PLUS_SUMMARY,
    					CAMERA_JB_PLUS_COLOR,
    					CAMERA_JB_PLUS_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CAMERA_JB_PLUS_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CALCULATOR_JB:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CALCULATOR_JB_TITLE,
    					CALCULATOR_JB_SUMMARY,
    					CALCULATOR_JB_COLOR,
    					CALCULATOR_JB_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CALCULATOR_JB_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CLOCK_ICS:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CLOCK_ICS_TITLE,
    					CLOCK_ICS_SUMMARY,
    					CLOCK_ICS_COLOR,
    					CLOCK_ICS_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CLOCK_ICS_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CLOCK_JB:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CLOCK_JB_TITLE,
    					CLOCK_JB_SUMMARY,
    					CLOCK_JB_COLOR,
    					CLOCK_JB_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CLOCK_JB_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CLOCK_JB_PLUS:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					CLOCK_JB_PLUS_TITLE,
    					CLOCK_JB_PLUS_SUMMARY,
    					CLOCK_JB_PLUS_COLOR,
    					CLOCK_JB_PLUS_ICON);
    			
    			response.type = AdResponse.TYPE_AD_MARKET;
    			
    			response.url = MARKET_PREFIX + CLOCK_JB_PLUS_PNAME;
    			break;
    			
    		case AdServer.APP_NAME_CAMERA_KK:
    			response.adBitmap = getBanner(
    					context,
    					appID,
    					IN_APP_TITLE,
    					IN_APP_SUMMARY,
    					IN_APP_COLOR,
    					IN_APP_ICON);
    			
    			response.type = AdResponse.TYPE_AD_INAPP;
    			break;
    		
			default:
				response.adBitmap = getBanner(
						context,
						appID,
						IN_APP_TITLE,
						IN_APP_SUMMARY,
						IN_APP_COLOR,
						IN_APP_ICON);
				response.type = AdResponse.TYPE_AD_INAPP;
				break;
    	}
    	
    	return response;
    }
    
    /**
     * Drops the cached list so the next getVector or getFilteredVector call rebuilds it. Whichever
     * of the two runs then decides whether the list is filtered.
     */
    public static void resetVector()
    {
        adVector = null;
    }
    
    /**
     * Builds the unfiltered list once by adding each ID as many times as its weight, in array
     * order. This gives 19 entries: 0,0,1,1,2,2,3,3,3,4,4,4,5,6,7,7,7,7,7. A uniformly random
     * index therefore picks each ID with probability weight/19. If either builder has already run,
     * the cached list is returned unchanged.
     */
    public static Vector<Integer> getVector()
    {
        if (adVector == null)
        {
            adVector = new Vector<Integer>();

            // These arrays are matched by index, so an entry added to one must go at the same
            // position in the other.
            int[] appID = {
                    AdServer.APP_NAME_CAMERA_ICS,
                    AdServer.APP_NAME_CAMERA_ICS_PLUS,
                    AdServer.APP_NAME_CLOCK_JB,
                    AdServer.APP_NAME_CLOCK_JB_PLUS,
                    AdServer.APP_NAME_CAMERA_JB_PLUS,
                    AdServer.APP_NAME_CALCULATOR_JB,
                    AdServer.APP_NAME_CLOCK_ICS,
                    AdServer.APP_NAME_CAMERA_KK
            };

            int[] appWeight = {
                    CAMERA_ICS_WEIGHT,
                    CAMERA_ICS_PLUS_WEIGHT,
                    CLOCK_JB_WEIGHT,
                    CLOCK_JB_PLUS_WEIGHT,
                    CAMERA_JB_PLUS_WEIGHT,
                    CALCULATOR_JB_WEIGHT,
                    CLOCK_ICS_WEIGHT,
                    IN_APP_WEIGHT
            };

            for (int i=0; i<appID.length; i++)
                for (int j=0; j<appWeight[i]; j++)
                    adVector.add(appID[i]);
        }
        return adVector;
    }
    
    /**
     * Like getVector, but leaves out apps whose package has a launcher activity on the device. If
     * the list was already built, it is returned unchanged, even when getVector built it
     * unfiltered.
     */
    public static Vector<Integer> getFilteredVector(Context context)
    {
        if (adVector == null)
        {
            adVector = new Vector<Integer>();

            // Get installed apps
            HashMap<String, Boolean> installedApps = new HashMap<String, Boolean>();

            // Installed apps are found through their launcher activities, so a package with no
            // launcher entry counts as not installed.
            Intent mainApps = new Intent(Intent.ACTION_MAIN);
            mainApps.addCategory(Intent.CATEGORY_LAUNCHER);

            PackageManager pManager = context.getPackageManager();
            List<ResolveInfo> appList = pManager.queryIntentActivities(
                    mainApps, 0);

            for (int i=0; i<appList.size(); i++)
                installedApps.put(appList.get(i).activityInfo.packageName, true);

            // Apps list
            int[] appID = {
                    AdServer.APP_NAME_CAMERA_ICS,
                    AdServer.APP_NAME_CAMERA_ICS_PLUS,
                    AdServer.APP_NAME_CLOCK_JB,
                    AdServer.APP_NAME_CLOCK_JB_PLUS,
                    AdServer.APP_NAME_CAMERA_JB_PLUS,
                    AdServer.APP_NAME_CALCULATOR_JB,
                    AdServer.APP_NAME_CLOCK_ICS,
                    AdServer.APP_NAME_CAMERA_KK
            };

            int[] appWeight = {
                    CAMERA_ICS_WEIGHT,
                    CAMERA_ICS_PLUS_WEIGHT,
                    CLOCK_JB_WEIGHT,
                    CLOCK_JB_PLUS_WEIGHT,
                    CAMERA_JB_PLUS_WEIGHT,
                    CALCULATOR_JB_WEIGHT,
                    CLOCK_ICS_WEIGHT,
                    IN_APP_WEIGHT
            };

            // The in-app entry has no package, so it is never filtered out
            String[] appPName = {
                    CAMERA_ICS_PNAME,
                    CAMERA_ICS_PLUS_PNAME,
                    CLOCK_JB_PNAME,
                    CLOCK_JB_PLUS_PNAME,
                    CAMERA_JB_PLUS_PNAME,
                    CALCULATOR_JB_PNAME,
                    CLOCK_ICS_PNAME,
                    null
            };

            // Check if app is not installed
            for (int i=0; i<appID.length; i++)
            {
                // Only package names are used as keys, so the null name of the in-app entry is
                // never found and that entry always passes. For example, with both clock JB apps
                // installed, their 2 + 3 slots drop and 14 entries remain.
                if (!installedApps.containsKey(appPName[i]))
                    for (int j=0; j<appWeight[i]; j++)
                        adVector.add(appID[i]);
            }
        }
        return adVector;
    }
    
    /**
     * Sets the ad view's layout gravity from a rotation in degrees: 0, 180 and 270 put the view at
     * the bottom centre, and any other value, such as 90, puts it at the top centre. A null view
     * is ignored. The view's layout params must be FrameLayout.LayoutParams, otherwise the cast
     * throws ClassCastException.
     */
    public static void setAdOrientation(View adView, int ori)
    {
        if (adView != null)
        {
            FrameLayout.LayoutParams adViewParams = (FrameLayout.LayoutParams) adView.getLayoutParams();

            //show the ad banner on the correct orientation
            switch (ori)
            {
                case 0:
                case 180:
                case 270:
                    adViewParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    break;

                default:
                    adViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    break;
            }
        }
    }
}
