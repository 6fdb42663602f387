/*
 * Shows the image whose URI string arrives in the intent extra "uri", and offers one button for
 * each share target it finds on the device, plus an "Other" button. onCreate parses the URI and
 * waits for the first layout pass so the preview can be sized to the view. It then calls
 * setupShare, which asks availableShare which ACTION_SEND image/jpeg handlers are installed,
 * matching them by name substrings. Each button goes through startShare to share, which builds a
 * chooser limited to matching packages. SaveBitmapTask is a background path that loads the image,
 * draws a frame asset over it, saves the result and then shares the saved file's URI, remembering
 * it in mOutputUri.
 */
package com.pellevan.XnExpressBase;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends SherlockActivity {
	
    /**
     * Preview bitmap, sized to the ImageView; it stays null until the first global layout callback
     * has run.
     */
    private Bitmap mBitmap = null;
    /**
     * Source image URI parsed from the launching intent; every share button sends this URI.
     */
    private Uri mUri;
    /**
     * URI of the first file SaveBitmapTask saved; once set, later saves overwrite that same file
     * instead of creating a new timestamped one.
     */
    private MyUri mOutputUri = null;
	
	private View mAdView = null;
	/**
	 * Id of the "home" menu item; it differs from android.R.id.home, the Up button, which
	 * onOptionsItemSelected handles separately.
	 */
	private final int ITEM_ID_HOME = 1000;
	
    /**
     * Keys of the map built by availableShare; the order of buttons comes from the sequence of
     * checks in setupShare, not from these values.
     */
    private static final int SHARE_SEND = 1;
    private static final int SHARE_EMAIL = 2;
    private static final int SHARE_FACEBOOK = 3;
    private static final int SHARE_TWITTER = 4;
    private static final int SHARE_TUMBLR = 5;
    private static final int SHARE_FLICKR = 6;
    private static final int SHARE_INSTAGRAM = 7;
    private static final int SHARE_EYEEM = 8;

    /**
     * Frame asset names indexed by SaveBitmapTask's index; entry 0 is empty because index 0 means
     * no frame, and doInBackground does no work at all in that case.
     */
    private String mFrameList[] = {
    		"", "border2.png", "black.png", "white.png", "border1.png", "border3.png"
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		// Set before setContentView so the layout is measured without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.share);

		if ( getSupportActionBar() != null )
		{
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setSubtitle(null);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    getSupportActionBar().setBackgroundDrawable(null);
		}
		
		Intent thisIntent = getIntent();

        // The intent must carry a string extra named "uri"; getExtras() returns null when an
        // intent has no extras, so this line would then throw.
        mUri = Uri.parse(thisIntent.getExtras().getString("uri"));
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);


        // Width and height are still zero before layout, so loading is deferred to the first
        // layout pass to get real view dimensions.
        final ViewTreeObserver observer = imageView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = imageView.getViewTreeObserver();
                // The listener removes itself so the bitmap is decoded once; otherwise every later
                // layout pass would decode it again.
                obs.removeGlobalOnLayoutListener(this);

                mBitmap = ImageTools.loadBitmap(ShareActivity.this, mUri, imageView.getWidth(), imageView.getHeight());
                imageView.setImageBitmap(mBitmap);
            }
        });
		
        setupShare();
        
        // Config.isPro is a static flag read from preferences only while it is false, so once it
        // becomes true it stays true for the rest of the process.
        if( Config.isPro == false ) {
    		final SharedPreferences account = getSharedPreferences("user_pref", 0);

    		boolean hasInApp = account.getBoolean("inapp", false);

    		Config.isPro = hasInApp;
        }
        
        if( Config.isPro == false ) {
			// createAdView returns null in this class, so no view is added here; because it is
			// protected, a subclass can return an ad view that goes into adLayout.
			mAdView = createAdView();
			
			if( mAdView != null ) {
		        LinearLayout innerLayout=(LinearLayout)findViewById(R.id.adLayout);
		        innerLayout.addView(mAdView);
			}
		}
	}
	
	protected View createAdView() {
		return null;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	menu.add(0, ITEM_ID_HOME, 0, R.string.home).setIcon(R.drawable.home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM );

        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button sets RESULT_OK before finishing, while the custom home item finishes
        // without setting a result.
        if (item.getItemId() == android.R.id.home) {
        	setResult(RESULT_OK);
        	finish();
        }
        
        if( item.getItemId() == ITEM_ID_HOME ) {
        	finish();
        }
        
        // Returning true for every item marks all menu selections as handled, including ones
        // neither branch matched.
        return true;
    }
    
    private void startShare(final String service_name, final Uri uri) 
    {
    	share(service_name, uri);
    }    
	
	/**
	 * When disabled, the button's image is replaced by the given icon faded to alpha 75 of 255,
	 * about 29% opacity. When enabled, only the enabled state changes and the current image is
	 * left as it is.
	 */
	public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
	    item.setEnabled(enabled);
	    
	    if( !enabled ) {
			Bitmap bm = BitmapFactory.decodeResource(ctxt.getResources(), iconResId);
	    	
	    	Bitmap newBm = adjustOpacity(bm, 25*3);
	    	
	    	item.setImageDrawable(new BitmapDrawable(newBm));
	    } 
	}
	
	/**
	 * Alternative to setImageButtonEnabled: it always resets the image, using the original
	 * drawable when enabled or a grey silhouette of it when disabled.
	 */
	public static void setImageButtonEnabled2(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
	    item.setEnabled(enabled);
	    Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
	    Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon); 
	    item.setImageDrawable(icon);
	}

	/**
	 * Canvas needs a mutable bitmap, so an immutable input is copied to ARGB_8888 first. A mutable
	 * input is changed in place and returned.
	 */
	private static Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
	    Bitmap mutableBitmap;
	    
	    if( bitmap.isMutable() == true ) {
	    	mutableBitmap = bitmap;
	    } else {
	    	mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	    }
	    
	    Canvas canvas = new Canvas(mutableBitmap);
	    // Masking with 0xFF keeps the value in 0..255, and the shift moves it into the alpha byte,
	    // so 75 becomes 0x4B000000. With DST_IN, each pixel's alpha is multiplied by 75/255, so a
	    // fully opaque pixel ends with alpha 75.
	    int colour = (opacity & 0xFF) << 24;
	    canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
	    
	    return mutableBitmap;
	}
	
	public static Drawable convertDrawableToGrayScale(Drawable drawable) 
	{
	    if (drawable == null)
	        return null;

        // mutate() gives this drawable its own state, so the colour filter does not also tint
        // other drawables loaded from the same resource.
        Drawable res = drawable.mutate();
        // SRC_IN with opaque 0xff888888 paints every visible pixel mid grey and keeps the icon's
        // alpha, so the shape survives as a grey silhouette.
        res.setColorFilter(0xff888888,PorterDuff.Mode.SRC_IN);
        
        return res;
	}
	
	/**
	 * Sets up one layout slot. Its btn starts a share filtered by service_name, and iconResId -1
	 * means the icon comes from item's drawable instead of a resource.
	 */
	private void initShareService(View view, boolean enabled, int iconResId, String text, final String service_name, ShareItem item)
	{
		view.setEnabled(enabled);		
		view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startShare(service_name, mUri);
			}
		});
		
	    if( iconResId == -1 ) {
	    	((ImageButton)view.findViewById(R.id.btn)).setImageDrawable(item.drawable());
		    ((ImageButton)view.findViewById(R.id.btn)).setScaleType(ImageView.ScaleType.CENTER_CROP);
	    } else {
	    	((ImageButton)view.findViewById(R.id.btn)).setImageResource(iconResId); 
	    }
	    ((TextView)view.findViewById(R.id.text)).setText(text);
	    
	    // Every call in setupShare passes enabled true, so this call only sets the enabled state.
	    // A false value would replace the icon with a faded email drawable whatever iconResId was.
	    setImageButtonEnabled(this, enabled, (ImageButton)view.findViewById(R.id.btn), R.drawable.email);
	}
	
	/**
	 * Pairs a service label with the launcher icon of the app that matched it; availableShare
	 * stores one per detected service.
	 */
	private class ShareItem
	{
		private String mName;
		private Drawable mDrawable;
		
		ShareItem(String name, Drawable d) {
			mName = name;
			mDrawable = d;
		}
		
		Drawable drawable() {
			return mDrawable;
		}
		
		String name() {
			return mName;
		}
	}
	
	private void setupShare()
	{
		Map<Integer,ShareItem> share = availableShare();
		
		// layout slots, filled in order with the available services
		View[] viewList = {
			findViewById(R.id.lay2),
			findViewById(R.id.lay1),
			findViewById(R.id.lay3),
			findViewById(R.id.lay5),
			findViewById(R.id.lay4),
			findViewById(R.id.lay6),
			findViewById(R.id.lay8),
			findViewById(R.id.lay7),
			findViewById(R.id.lay9),
		};
		
		// index counts slots filled so far. Services are placed in a fixed order: email, Facebook,
		// Twitter, Tumblr, Flickr, Instagram, Eyeem, then Other. For example, with only email and
		// Twitter found, email goes to lay2, Twitter to lay1, Other to lay3, and the remaining six
		// slots are hidden. At most seven services plus Other fill eight of the nine slots, so
		// index stays in range.
		int index = 0;
		
		if( share.containsKey(SHARE_EMAIL) )		
		{
			// The service name passed here is the substring share uses to select target apps, such
			// as "mail" for any package containing it.
			initShareService(viewList[index++], true, R.drawable.email_button, "Email", "mail", null);
		}
		
		if( share.containsKey(SHARE_FACEBOOK) ) {
			initShareService(viewList[index++], true, R.drawable.facebook_button, "Facebook", "face", null);
		}
		
		if( share.containsKey(SHARE_TWITTER) ) {
			initShareService(viewList[index++], true, R.drawable.twitter_button, "Twitter", "twi", null);
		}
		
		if( share.containsKey(SHARE_TUMBLR) ) {
			initShareService(viewList[index++], true, R.drawable.tumblr_button, "Tumblr", "tumblr", null);
		}
		
		if( share.containsKey(SHARE_FLICKR) ) {
			initShareService(viewList[index++], true, R.drawable.flickr_button, "Flickr", "flickr", null);
		}
		
		if( share.containsKey(SHARE_INSTAGRAM) ) {
			initShareService(viewList[index++], true, R.drawable.instagram_button, "Instagram", "instagram", null);
		}
		
		if( share.containsKey(SHARE_EYEEM) ) {
			initShareService(viewList[index++], true, R.drawable.eyeem_button, "Eyeem", "eyeem", share.get(SHARE_EYEEM));
		}
		
		// other
		((TextView)viewList[index].findViewById(R.id.text)).setText("Other");
		((ImageButton)viewList[index].findViewById(R.id.btn)).setImageResource(R.drawable.openin_button);
		viewList[index++].findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// An empty name matches every package, because any string contains "", so share
				// offers every ACTION_SEND image/jpeg handler, each given the hashtag text.
				startShare("", mUri);
			}
		});
		
		// Hides every slot after the last one used, so no empty buttons are shown.
		for(; index < viewList.length; index++ ) {
			viewList[index].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Lists installed ACTION_SEND image/jpeg handlers and assigns each to at most one service key,
	 * using the first matching branch on its lowercased package name. A gmail match replaces any
	 * earlier email entry, while another mail app only fills the email key if it is still empty.
	 * For the other keys, a later match overwrites an earlier one. Twitter also matches on the
	 * activity class name.
	 */
	private Map<Integer,ShareItem> availableShare()
	{
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("image/jpeg");
	    
	    Map<Integer,ShareItem> map = new HashMap<Integer,ShareItem>();

	    // SHARE_SEND is put into every returned map, even when no handlers are found; setupShare
	    // never checks this key.
	    map.put(SHARE_SEND, new ShareItem("send",null));

	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
	    if (!resInfo.isEmpty())
	    {
	        for (ResolveInfo info : resInfo)
	        {
	        	 Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
	        	 targetedShare.setType("image/jpeg");
	        	 
	             if( info.activityInfo.packageName.toLowerCase().contains("gmail") ) {
	            	 map.put(SHARE_EMAIL, new ShareItem("gmail", info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("mail") && !map.containsKey(SHARE_EMAIL) ) {
	                 map.put(SHARE_EMAIL, new ShareItem("mail",info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("eyeem") ) {
	                 map.put(SHARE_EYEEM, new ShareItem("eyeem",info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("face") ) {
	                 map.put(SHARE_FACEBOOK, new ShareItem("face",info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("twi") || info.activityInfo.name.toLowerCase().contains("twi") ) {
	                 map.put(SHARE_TWITTER, new ShareItem("twi",info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("tumblr") ) {
	                 map.put(SHARE_TUMBLR, new ShareItem("tumblr",info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("flickr") ) {
	                 map.put(SHARE_FLICKR, new ShareItem("flickr",info.activityInfo.loadIcon(getPackageManager())));
	             } else if( info.activityInfo.packageName.toLowerCase().contains("instagram") ) {
	                 map.put(SHARE_INSTAGRAM, new ShareItem("instagram",info.activityInfo.loadIcon(getPackageManager())));
	             }
	        }
	        
	        return map;
	    }
	    
	    return map;
	}
	
	/**
	 * "save" only shows a toast with the path, and "send" opens the generic system chooser. Any
	 * other name builds one intent for each handler whose package contains name exactly as given,
	 * or whose lowercased activity name contains it. Each such intent is pinned to that package
	 * with setPackage and carries the hashtag text, the subject and the image stream. If nothing
	 * matches, no activity is started.
	 */
	private void share(String name, Uri uri) 
	{	
		if( name.equals("save") ) {
			Toast.makeText(ShareActivity.this, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
		} else if( name.equals("send") ) {
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("image/jpeg");
		    
		    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by XnExpress");
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		    intent.putExtra(Intent.EXTRA_STREAM, uri);
		    
		    startActivity(Intent.createChooser(intent, "Share via"));
		} else {		
			final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		    Intent share = new Intent(android.content.Intent.ACTION_SEND);
		    share.setType("image/jpeg");
		    
		    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		    if (!resInfo.isEmpty())
		    {
		        for (ResolveInfo info : resInfo)
		        {
		            Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		            targetedShare.setType("image/jpeg");
		            
		            StringBuilder sb = new StringBuilder();
		            
		            if( info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name) ) {
		    	        sb.append("#XnExpress @pellevan");
		            } else {
		            	continue; 
		            }
		            
		            targetedShare.putExtra(Intent.EXTRA_TEXT, sb.toString());
		            targetedShare.putExtra("android.intent.extra.SUBJECT", "Edited with XnExpress");
		            
		            targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
		            targetedShare.setPackage(info.activityInfo.packageName);
		            
		            targetedShareIntents.add(targetedShare);
		        }
		        
		        if( targetedShareIntents.size() != 0 ) {
		        	// The first intent becomes the chooser's main target and is removed from the
		        	// list, so it does not appear twice when the rest are added as
		        	// EXTRA_INITIAL_INTENTS.
		        	Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
		        
		        	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
		            
		        	startActivity(chooserIntent);
		        }
		    }
		}
	}
	
    /**
     * For content URIs, returns the last segment of the file path stored in the MediaStore DATA
     * column, or "unknown" when the query returns no row. For file URIs, returns the last path
     * segment. For any other scheme, prefixes that segment with "unknown_", so a last segment
     * b.jpg gives unknown_b.jpg.
     */
    public String getFileNameByUri(Uri uri)
	{
        String fileName = "unknown";
        Uri filePathUri = uri;
        
        if (uri.getScheme().toString().compareTo("content") == 0)
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
           
            if (cursor.moveToFirst())
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                Uri realUri = Uri.parse(cursor.getString(column_index));
                
                fileName = realUri.getLastPathSegment().toString();
            }
            cursor.close();
        }
        else if (uri.getScheme().compareTo("file") == 0)
        {
            fileName = filePathUri.getLastPathSegment().toString();
        }
        else
        {
            fileName = fileName + "_" + filePathUri.getLastPathSegment().toString();
        }
 
        return fileName;
    }
    
    /**
     * Runs on a background thread and produces the framed image's saved URI, or null.
     * onPostExecute then shares that URI, or falls back to the original one.
     */
    private class SaveBitmapTask extends AsyncTask<Object, Void, MyUri> {

        private ProgressDialog mDialog;
        private int mIndex;
        private Uri mUri;
        /**
         * Raised from 0 to 5 as each stage finishes, so its value shows how far the last run got
         * before any failure.
         */
        private int mResult = 0;
        private String mServiceName;
        
        public SaveBitmapTask(String name, Uri uri, int index) {
        	mServiceName = name;
        	mUri = uri;
        	mIndex = index;
        }

        @Override
        protected MyUri doInBackground(Object... params) {
            MyUri s = null;
            
            // With index 0, s stays null, so onPostExecute shares the unmodified source URI.
            if( mIndex == 0 ) {
            } else {
            	try {
            		try {
                		mResult = 0;
                		
        	            Bitmap bitmap = ImageTools.loadBitmap(getBaseContext(), mUri,-1, -1);
        	            mResult = 1;
        	            
        	        	// Canvas can only draw into a mutable bitmap, so the loaded image is
        	        	// converted first when needed.
        	        	if( !bitmap.isMutable() ) {
        	        		bitmap = ImageTools.convertToMutable(bitmap);
        	        	}
        	        	
        	            mResult = 2;
        	            
            	        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        	            
        	            Canvas canvas = new Canvas(bitmap);
        	        	
            	        // The destination covers the whole photo, and a null source rectangle
            	        // means the whole frame, so the frame is stretched to the photo's size.
            	        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            	        
            	        mResult = 3;
            	        
        				if( mIndex != 0 ) {
        					InputStream isa = null;
		        			Bitmap bb = null;
        					
		        			isa = getAssets().open(mFrameList[mIndex]);
		        			bb = ImageTools.loadBitmap(isa, -1, -1);
		        			if( bb != null ) {
			        			// SRC_OVER draws the frame on top, so the photo shows through
			        			// wherever the frame asset is transparent.
			        			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			        			
			        			canvas.drawBitmap(bb, null, dst, paint);
			        			
			        			bb.recycle();
		        			} else {
				            	// If the frame asset cannot be decoded, the photo is dropped and s
				            	// stays null, so the share falls back to the original URI.
				            	bitmap.recycle();
				            	bitmap = null;
		        			}
        				}
        				
        	            if( bitmap == null ) {
        	            	s = null;
        	            } else {
            	            mResult = 4;
            	            
            	            boolean fmt_jpeg = true;
            	            int quality = 75;
            	            // Preference "0" selects JPEG and any other number selects PNG; a
            	            // non-numeric value keeps the JPEG default.
            	            String fmt = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).getString("format", "0");
            	            
            	            try {
            	            	if( Integer.parseInt(fmt) == 0 ) {
            	            		fmt_jpeg = true;
            	            	} else {
            	            		fmt_jpeg = false;
            	            	}
            	            } catch( Exception e ) {
            	            	
            	            }
            	            
            	            // Quality defaults to "95" when the preference is unset, and to 75
            	            // when its value does not parse; Bitmap.compress ignores quality for
            	            // PNG.
            	            String qualityS = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).getString("quality", "95");
            	            
            	            try {
            	            	quality = Integer.parseInt(qualityS);
            	            } catch( Exception e ) {
            	            	
            	            }

            				// The first save in this activity writes a new file named from the
            				// current time with the pattern year-month-day_hour_minute_second plus
            				// .jpg or .png. Later saves overwrite the path in mOutputUri.
            				if( mOutputUri == null ) {
		        				Calendar cal = Calendar.getInstance();
		        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		        				String filename = sdf.format(cal.getTime()) + (fmt_jpeg ? ".jpg" : ".png");
            	        		// The folder preference defaults to the external storage root, and
            	        		// Config.OUTPUT_FOLDER is appended; mkdirs creates any missing
            	        		// directories.
            	        		String savedFolder = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
		    
				    			savedFolder += "/" + Config.OUTPUT_FOLDER;	        			
				
				    			File file = new File(savedFolder);
				    			if( !file.exists() )  {
				                    file.mkdirs();
				    			}

	            	            ContentResolver contentResolver = getContentResolver();
            	            		
	            	            try {
		            	            int[] degree = new int[1];
		            	            
		            	            // Any exception from Util.addImage leaves s null, which makes
		            	            // onPostExecute share the original URI.
		            	            s = Util.addImage(contentResolver, null, 0L, null, savedFolder, filename, bitmap, null, degree, fmt_jpeg, quality);
	            	            } catch( Exception e ) {
	            	            }
            				} else {
            	            	try {
               		  				File file = new File(mOutputUri.filePath());
                				
               		  				OutputStream outStream = new FileOutputStream(file);
               		  				try {
                					if( fmt_jpeg ) {
                						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
                					} else {
                						bitmap.compress(Bitmap.CompressFormat.PNG, quality, outStream);
                					}
                				
               		  				} finally {
                					// Closing in finally releases the file even when compress
                					// throws.
                					outStream.close();
               		  				}
            	            	
            	            		s = mOutputUri;
            	            	} catch ( Exception e ) {
            	            		Log.d("pellevan", " error " + e.getMessage() );
            	            	}
            				}
            	            
            	            // Recycling releases the full-size pixel data as soon as it has been
            	            // written, before the task returns.
            	            bitmap.recycle();
            	            bitmap = null;
            	            
            	            mResult = 5;
        	            }
            		} catch( OutOfMemoryError error) {
            			
            		}
        		} catch ( Exception e ) {
        			Log.d("pellevan", " error " + e.getMessage() );
        		}
            }
            
            return s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread, so the dialog is visible before background work
            // starts.
            final String title = getResources().getString(R.string.please_wait);
            final String message = getResources().getString(R.string.saving_image);

            mDialog = ProgressDialog.show(ShareActivity.this, title, message, true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            if (isCancelled()) {
                return;
            }
        }

        @Override
        protected void onPostExecute(MyUri result) {

            // The dialog is dismissed before the cancellation check, so it is closed even when the
            // task was cancelled.
            mDialog.dismiss();

            if (isCancelled()) {
                return;
            }
            
            super.onPostExecute(result);
            
            // Storing the result makes later saves overwrite this file; a null result resets it,
            // so the next save creates a new timestamped file.
            mOutputUri = result;
            
            share(mServiceName, result == null ? mUri : result.uri() );
        }
    }	
}
