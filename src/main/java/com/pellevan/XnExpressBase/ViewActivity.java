/*
 * Loads one photo named by the launching intent, shows a live preview of user edits, and exports
 * an edited copy to storage or to a share screen. Toolbar items, seek bars, quick-slider buttons
 * and thumbnail strips all write into the shared Params object, and each change calls updateView.
 * updateView redraws the preview from mOrgBitmap by rotating it, running the native effect, then
 * drawing vignette and frame overlays. Saving runs ExportProcessImageTask off the UI thread: JPEG
 * output with a resolvable file path goes through the native invokeStart, invokeTexture,
 * invokeFinish sequence; otherwise the image is decoded, passed through processBitmap and stored.
 * Crop results come back through onActivityResult and reload the source, and Params survives
 * configuration changes via onRetainNonConfigurationInstance.
 */
package com.pellevan.XnExpressBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Editor screen; all state lives in the fields below and is only touched from the UI thread,
 * except mParams, mUri, mCropRect and mRotate, which the export task reads from its background
 * thread.
 */
public class ViewActivity extends SherlockActivity {
	
	private static final String TAG = "ViewActivity";
    /**
     * Callers never read the returned int; the bitmap they pass in is the one shown or saved
     * afterward.
     */
    public static native int invokeEffect(Bitmap original, int effect, int effect_intensity, int brightness, int contrast, int saturation, int vibrance, int exposure, int temperature, int shadows, int highlights, int sharpen, int grain, int fade);
    /**
     * Crop arguments are in pixels of the given bitmap, all four zero meaning no crop;
     * processBitmap keeps its input bitmap when this returns null.
     */
    public static native Bitmap invokeEffect2(Bitmap original, int effect, int effect_intensity, int brightness, int contrast, int saturation, int vibrance, int exposure, int temperature, int shadows, int highlights, int sharpen, int grain, int fade, int crop_x, int crop_y, int crop_width, int crop_height);    
    /**
     * Works on the file at input rather than on a bitmap; crop is given as fractions 0..1 of the
     * image, rotation in degrees, and max_size -1 for full size. The returned id must be passed to
     * invokeTexture and invokeFinish in that order.
     */
    public static native int invokeStart(String input, int max_size, int effect, int effect_intensity, int brightness, int contrast, int saturation, int vibrance, int exposure, int temperature, int shadows, int highlights, int sharpen, int grain, int fade, float crop_x, float crop_y, float crop_width, float crop_height, int rotation);
    /**
     * Ends the job started by invokeStart, writing the result to output with the given JPEG
     * quality.
     */
    public static native int invokeFinish(int id, String output, int quality);
    /**
     * Used with maskid 0 for the vignette overlay and maskid 1 for frames; alpha is on a 0..100
     * scale as passed by the export task.
     */
    public static native int invokeTexture(int id, Bitmap texture, int alpha, int maskid);

    static {
        // Loaded in the static initializer so the native methods above are bound before any
        // instance can call them.
        System.loadLibrary("express-library");
    }

    /**
     * Request codes let onActivityResult tell a returning crop screen from a returning share
     * screen.
     */
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 5;
    private static final int SHARE_ACTIVITY_REQUEST_CODE = 4;
	private final boolean USE_MAXRES = false;

	/**
	 * Preview target; it shows either mOrgBitmap or the latest mCurrentBitmap.
	 */
	private ImageView mImageView;
    /**
     * Source image; it stays null when the activity is launched with ACTION_MAIN and no "uri"
     * extra.
     */
    private Uri mUri;
    /**
     * Decoded source, already cropped when a crop is active; it is only read when building
     * previews and thumbnails, never drawn on.
     */
    private Bitmap mOrgBitmap = null;
    /**
     * Last preview built by updateView; the export task recycles it before saving to free memory.
     */
    private Bitmap mCurrentBitmap = null;
    /**
     * Square thumbnail, 16 to 96 px, built once layout is known and fed to the effect and frame
     * strips.
     */
    private Bitmap mThumbBitmap = null;
    /**
     * Rotation in degrees, always one of 0, 90, 180 or 270 because both rotate actions add 90
     * modulo 360.
     */
    private int mRotate = 0;
    /**
     * Crop as fractions 0..1 of the unrotated source, or null for the whole image.
     */
    private RectF mCropRect = null;
    /**
     * Shared by both seek bar listeners, so it holds the value of whichever bar moved last.
     */
    private int mSeekBarCurrentValue;
    /**
     * True shows the five-button quick slider; false shows the continuous seek bar panel.
     */
    private boolean mUseQuickSlider = true;
    /**
     * Output size preference: -1 asks the user through the context menu, 0, 1 and 2 pick 256, 512
     * and 1024 px.
     */
    private int mSaveOutput = -1;
    /**
     * Remembers whether Save or Share opened the size menu, because onContextItemSelected has no
     * other way to know.
     */
    private boolean mIsForShare = false;
    /**
     * Set for screens under 360 dp wide; it moves Rotate from the top bar into the overflow menu.
     */
    private boolean mSmallScreen = false;
    
	private final int ITEM_ID_SHARE = 1000;
	private final int ITEM_ID_SAVE = 1001;
	private final int ITEM_ID_SETTINGS = 1002;
	private final int ITEM_ID_RATE = 1003;
	private final int ITEM_ID_FACEBOOK = 1004;
	private final int ITEM_ID_TWITTER = 1005;
	private final int ITEM_ID_GOOGLE = 1006;
	private final int ITEM_ID_REPORT = 1007;
	private final int ITEM_ID_ABOUT = 1008;
	private final int ITEM_ID_PURCHASE = 1009;
	private final int ITEM_ID_ROTATE = 1011;
	
	/**
	 * Context menu item ids for the output size choices, handled in onContextItemSelected.
	 */
	private final int MENU_ITEM_SMALL = 1;
	private final int MENU_ITEM_MEDIUM = 2;
	private final int MENU_ITEM_LARGE = 3;
	private final int MENU_ITEM_ORIGINAL = 4;
	
	/**
	 * Every edit setting in one object, so the preview, the export and configuration changes all
	 * see the same values. Centered adjustments run -100..100, mapped from a 0..200 slider by
	 * applyProcess. Grain, sharpen, vignette, vibrance and fade store the slider value directly.
	 * effect is a thumbnail index where 0 reaches the native code as -1, and frame 0 means no
	 * frame.
	 */
	class Params {
    	public int effect = 0;
    	public int effectIntensity = 100;
    	public int contrast = 0;
    	public int brightness = 0;
    	public int saturation = 0;
    	public int vignette = 0;
    	public int shadows = 0;
    	public int highlights = 0;
    	public int exposure = 0;
    	public int temperature = 0;
    	public int grain = 0;
    	public int sharpen = 0;
    	public int fade = 0;
    	public int crop_x, crop_y, crop_width, crop_height;
    	public int frame = 0;
    	public int vibrance = 0;
	}
    
    /**
     * Replaced by the retained instance in onCreate after a configuration change.
     */
    private Params mParams = new Params();
    final int DELAY = 150;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fullscreen", true)) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        setContentView(R.layout.view);

        // Width in dp decides the small-screen layout; for example 720 px at density 2.0 gives 360
        // dp, which is not small, while 480 px at 1.5 gives 320 dp, which is.
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = m.widthPixels / density;
        
        if (dpWidth < 360 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	mSmallScreen = true;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(R.layout.top_menu);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setSubtitle(null);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(null);
            setupTopMenu(getSupportActionBar().getCustomView());
            if (mSmallScreen) {
                findViewById(R.id.optionRotate).setVisibility(View.GONE);
            }
        }
        
        // A non-null value means the activity was recreated with edits in progress, so the preview
        // and the effect selection are rebuilt once layout has run.
        final Params data = (Params)getLastNonConfigurationInstance();
        final boolean must_update_preview = data != null;
        if (data != null) {
        	mParams = data;
        }
        
        // The stored preference means "full slider", so it is inverted here.
        mUseQuickSlider = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fullslider", false);
        
        // A value that does not parse leaves mSaveOutput at -1, which makes Save and Share ask for
        // a size.
        final String value = PreferenceManager.getDefaultSharedPreferences(this).getString("output_size", "-1");
        try {
        	mSaveOutput = Integer.parseInt(value);
        }catch(Exception e){
        }

        mImageView = (ImageView) findViewById(R.id.imageView);
        
        Intent i = getIntent();
        // An in-app "uri" extra wins; otherwise a VIEW or SEND intent provides the image through
        // its data or through EXTRA_STREAM.
        if (i.getExtras() != null && i.getExtras().getString("uri") != null) {
        	mUri = Uri.parse(i.getExtras().getString("uri"));
        }else{
            String action = i.getAction(); 
    		if (action != null && !action.equals(Intent.ACTION_MAIN))
    		{
    			i.getType();
        		Uri intentData = i.getData();
        		if (null == intentData) 
        			intentData = (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM);
				if (intentData != null)
					mUri = intentData;
			}
        }
         
        // mCropRect is still null here, so the whole image is loaded.
        loadImage(mUri, mCropRect);

        if (mOrgBitmap == null) {
            Helper.showMessage(this, "Problem to load image file!");
        }

        setupToolbar();
        // Once pro is set it is written to preferences, and later launches restore it from there.
        if (Config.isPro) {
        	SharedPreferences.Editor ed = getSharedPreferences("user_pref", Activity.MODE_PRIVATE).edit();
        	ed.putBoolean("inapp", true);
        	ed.commit();
        }else{
        	Config.isPro = getSharedPreferences("user_pref", Activity.MODE_PRIVATE).getBoolean("inapp", false);
        }
         
         // The image view height is only known after layout, so the thumbnail is sized in a
         // one-shot layout listener that removes itself on first call.
         ViewTreeObserver vto = mImageView.getViewTreeObserver(); 
         vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
         { 
             public void onGlobalLayout() 
             {
                 ViewTreeObserver obs = mImageView.getViewTreeObserver();
                 obs.removeGlobalOnLayoutListener(this);//Make sure you don't get called twice

                if (mOrgBitmap == null) {
                    mThumbBitmap = null;
                } else {
                    int size = mImageView.getHeight();
                    // Thumbnail is 15% of the view height, clamped to 16..96 px: a height of 800
                    // gives 120, clamped to 96; a height of 100 gives 15, raised to 16.
                    int thumbnailSize = size*15/100;
                    if (thumbnailSize < 16) thumbnailSize = 16;
                    else if (thumbnailSize > 96) thumbnailSize = 96;
                    mThumbBitmap = ImageTools.scaleImage(mOrgBitmap, thumbnailSize, thumbnailSize, ImageView.ScaleType.CENTER_CROP);
                }

            	// Run again because the first setupToolbar call in onCreate had no thumbnail yet.
            	setupToolbar();
            	if (must_update_preview) {
            		updateView();

            		ThumbActionView thumbView = (ThumbActionView) findViewById(R.id.thumbnailsView);
            		thumbView.setSelection(mParams.effect);
            	}
             } 
        }); 

        // The size context menu is registered on the image, but long-click is disabled so it only
        // opens through openContextMenu from Save or Share.
        findViewById(R.id.imageView).setLongClickable(false);
        registerForContextMenu(findViewById(R.id.imageView));
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return mParams;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Leaving the share screen with anything but RESULT_OK also closes this editor.
    	if (requestCode == SHARE_ACTIVITY_REQUEST_CODE) {
    		if (resultCode != RESULT_OK) {
    			finish();
    		}
    	} else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    	        RectF rect = null;
    	        if (data != null) {
    			    Bundle extras = data.getExtras();
    			    if (extras != null) {
    	        	    rect = (RectF)extras.getParcelable("data");
    				}
    	        }

    	        int size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);
    	        
    	        // The crop screen returns a rect in the rotated view. Rotating its corners by
    	        // -mRotate about the center (0.5, 0.5) maps it back onto the unrotated source.
    	        // With mRotate 90, the rect (0, 0, 0.5, 1) has its corners mapped to (0, 1) and
    	        // (1, 0.5), so it becomes (0, 0.5, 1, 1), the bottom half of the source.
    	        if (rect != null) {
    	            // Undo the rotation applied in the crop view (rect is normalized to 0..1)
    	            float pts[] = new float[] { rect.left, rect.top, rect.right, rect.bottom };
    	            Matrix m = new Matrix();
    	            m.preTranslate(-0.5f, -0.5f);
    	            m.postRotate(-mRotate);
    	            m.postTranslate(0.5f, 0.5f);
    	            m.mapPoints(pts);
    	            // Corners can swap order after rotation, so min and max rebuild a well-formed
    	            // rect.
    	            rect.left = Math.min(pts[0], pts[2]);
    	            rect.top = Math.min(pts[1], pts[3]);
    	            rect.right = Math.max(pts[0], pts[2]);
    	            rect.bottom = Math.max(pts[1], pts[3]);
    	        }
            	// Reloads from mUri rather than re-cropping mOrgBitmap, so each crop is relative
            	// to the full source; a null rect clears the crop.
            	loadImage(mUri, rect);
            	updateView();
    		}
    	}
    }

	/**
	 * Hook that lets a subclass send the exported image to a different share screen.
	 */
	protected Class<?> getShareClass() {
		return ShareActivity.class;
	}

    private void loadImage(Uri uri, RectF crop_rect) {
        // Decoding is bounded by the longer screen side in both dimensions; on a 1080x1920 display
        // both bounds are 1920.
        int size_max = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);
        Bitmap bmp;
    	if (crop_rect != null) {
    		// The crop is applied to the decoded, already-bounded bitmap, and the fractions of
    		// mCropRect keep it independent of the decode size.
    		bmp = ImageTools.cropImage(ImageTools.loadBitmap(this, uri, size_max, size_max), crop_rect, true);
    	}else{
    		bmp = ImageTools.loadBitmap(this, uri, size_max, size_max);
    	}
        if (bmp != null) {
            Log.d("pellevan", "IMAGE SIZE: " + bmp.getRowBytes()*bmp.getHeight());
        }
        // Stored even when decoding failed, so callers detect failure by mOrgBitmap being null;
        // mCropRect is updated regardless.
        mOrgBitmap = bmp;
        mImageView.setImageBitmap(bmp);
        mCropRect = crop_rect;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ITEM_ID_SAVE, 0, R.string.save).setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, ITEM_ID_SHARE, 0, R.string.share).setIcon(R.drawable.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Rotate only appears here on small screens, where onCreate hid the top-bar Rotate button.
		if (mSmallScreen) {
			menu.add(0, ITEM_ID_ROTATE, 0, R.string.rotate).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		menu.add(0, ITEM_ID_ABOUT, 0, R.string.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (!Config.isPro) {
			menu.add(0, ITEM_ID_PURCHASE, 0, R.string.buy_pro).setIcon(R.drawable.store).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		menu.add(0, ITEM_ID_FACEBOOK, 0, R.string.facebook).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, ITEM_ID_TWITTER, 0, R.string.twitter).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, ITEM_ID_GOOGLE, 0, R.string.google).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, ITEM_ID_REPORT, 0, R.string.report_bug).setIcon(R.drawable.ic_support).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, ITEM_ID_RATE, 0, R.string.rate_this_app).setIcon(R.drawable.ic_menu_rate).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ITEM_ID_SHARE: {
    	        // mIsForShare is set before the size menu opens, because onContextItemSelected
    	        // reads it to decide whether to share after saving.
    	        mIsForShare = true;
				if (mSaveOutput == -1){
					openContextMenu(findViewById(R.id.imageView));
				} else{
					startSaveProcess(mSaveOutput, true);
				}
				break;
			}
			case ITEM_ID_SAVE: {
    	        mIsForShare = false;
				if (mSaveOutput == -1){
					openContextMenu(findViewById(R.id.imageView));
				} else{
					startSaveProcess(mSaveOutput, false);
				}
				break;
			}
			case ITEM_ID_REPORT:
	            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@vendor.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Config.APP_SUPPORT);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				break;
			case ITEM_ID_RATE:
				Intent i = new Intent(Intent.ACTION_VIEW).setData(Config.marketLink(this));
				if (i != null) {
					startActivity(i);
				}
				break;
			case ITEM_ID_FACEBOOK:
				// startActivity throws when no installed app handles the app-specific URI scheme,
				// and the catch falls back to the web page.
				try {
					i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://page/100000000000"));
					startActivity(i);
				}catch(Exception e){
					i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/examplevendor"));
					startActivity(i);					
				}
				break;
			case ITEM_ID_TWITTER:
				try {
					i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("twitter://twitter.com/examplevendor"));
					startActivity(i);
				}catch(Exception e){
					i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/examplevendor"));
					startActivity(i);					
				}
				break;
			case ITEM_ID_GOOGLE:
				i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/u/0/b/100000000000000000000/+examplevendor/posts"));
				startActivity(i);
				break;
			case ITEM_ID_ABOUT:
				// Stays empty if the package lookup fails, so the dialog then shows just "Version
				// ".
				String versionName = "";
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionName = pi.versionName;
				}catch(Exception e){
				}
				LayoutInflater factory = LayoutInflater.from(this);
				final View alertDialogView = factory.inflate(R.layout.about, null);
				
				AlertDialog.Builder adb = new AlertDialog.Builder(ViewActivity.this);
				((TextView)alertDialogView.findViewById(R.id.about_version)).setText("Version "+versionName);
				adb.setView(alertDialogView)
				.setTitle("About")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    }
				});
				adb.create().show();
				break;
			case ITEM_ID_SETTINGS:
				i = new Intent(this, PrefsActivity.class);
				startActivity(i);
				break;
			case ITEM_ID_PURCHASE:
				i = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(this));
				startActivity(i);
				break;
				
			case ITEM_ID_ROTATE:
   	    		// Cycles through 0, 90, 180, 270 and back to 0, then rebuilds the preview with
   	    		// swapped dimensions where needed.
   	    		mRotate += 90;
    	      	mRotate %= 360;
    	      	updateView();        				
				break;
				
			case android.R.id.home:
				// Up navigation reports RESULT_OK to the caller before closing.
				setResult(RESULT_OK);
				finish();
				break;
				
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	    menu.setHeaderTitle(R.string.choose_size);

	    // The order argument keeps the sizes listed from smallest to original.
	    menu.add(0, MENU_ITEM_SMALL, 0, R.string.small_size);
	    menu.add(0, MENU_ITEM_MEDIUM, 1, R.string.medium_size);
	    menu.add(0, MENU_ITEM_LARGE, 2, R.string.large_size);
	    menu.add(0, MENU_ITEM_ORIGINAL, 3, R.string.original_size);		
	}
	
	/**
	 * Maps the stored output preference to a pixel bound: 0 gives 256, 1 gives 512, 2 gives 1024,
	 * and any other value keeps -1, the same value the Original size choice uses.
	 */
	public void startSaveProcess(final int output_value, final boolean for_share) {
        int max_size = -1;
        if (output_value == 0) max_size = 256;
        else if (output_value == 1) max_size = 512;
        else if (output_value == 2) max_size = 1024;
        new ExportProcessImageTask(for_share).execute(max_size);		
	}
	
	/**
	 * Returning false for unknown ids lets normal context menu handling continue.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
        int max_size = -1;
	    if (item.getItemId() == MENU_ITEM_ORIGINAL) {
	    	max_size = -1;
	    } else if (item.getItemId() == MENU_ITEM_SMALL){
	    	max_size = 256;
	    } else if (item.getItemId() == MENU_ITEM_MEDIUM){
	    	max_size = 512;
	    } else if (item.getItemId() == MENU_ITEM_LARGE){
	    	max_size = 1024;
	    }else{
	    	return false;
	    }      
        new ExportProcessImageTask(mIsForShare).execute(max_size);        
        return true;
	}
	
    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. If no cursor comes
     * back or the lookup throws, it falls back to the URI's own path. A null uri gives null, and a
     * null column value is returned as is.
     */
    private String getPath(Uri uri) {
		String result = null;
		if (uri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					return cursor.getString(column_index);
				} catch (Exception e) {
				}
			}
			result = uri.getPath();
		}
		return result;
	}
	
	/**
	 * Applies all edits to a full-size bitmap during the fallback export and returns the result.
	 * The input may be recycled here, so callers must only use the returned bitmap. Before API 11
	 * it crops, rotates and applies a color matrix in Java before the native effect; from API 11
	 * the native call does the crop and the color adjustments, and the result is then rotated.
	 */
	private Bitmap processBitmap(Bitmap bitmap, Params params) {		
		boolean old_method = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	    
        // Slider values are scaled down before use: saturation 100 becomes 50, contrast and
        // brightness 100 become 25.
        int saturation = mParams.saturation / 2;
        int contrast = mParams.contrast / 4;
        int brightness = mParams.brightness / 4;
        
        if (old_method) {
        	// If cropping fails, tmp falls back to the uncropped bitmap and the input is kept;
        	// otherwise the input is recycled in favor of the crop.
        	if (mCropRect != null && !mCropRect.isEmpty()) {
        		Bitmap tmp = ImageTools.cropImage(bitmap, mCropRect, false);
        		if (tmp == null) {
                	tmp = bitmap;
                }else{
                	bitmap.recycle();
                	bitmap = tmp;
                }
        	}

        	int nwidth, nheight;
            // Quarter turns swap the output dimensions: a 4000x3000 source rotated 90 needs a
            // 3000x4000 canvas.
            if (mRotate == 90 || mRotate == 270) {
            	nwidth = bitmap.getHeight();
            	nheight = bitmap.getWidth();
            }else{
            	nwidth = bitmap.getWidth();
            	nheight = bitmap.getHeight();
            }

            Bitmap tmp = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmp);
            Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            
            ColorMatrix cm = new ColorMatrix();
            // With saturation 50 the saturation factor is 1.5; with contrast 25 the scale cf is
            // 1.25.
            cm.setSaturation(1.0f + saturation / 100.0f);
            float m[] = cm.getArray();
            float cf = 1.0f + contrast / 100.0f;
            // In the 4x5 color matrix, entries 0, 6 and 12 scale red, green and blue, and 4, 9 and
            // 14 are their offsets. So contrast multiplies each channel by cf and brightness adds
            // a constant, for example +25 for brightness 100.
            cm.set(new float[] { cf*m[0], m[1], m[2], m[3], m[4] + brightness,
                                 m[5], cf*m[6], m[7], m[8], m[9] + brightness,
                                 m[10], m[11], cf*m[12], m[13], m[14] + brightness,
                                 m[15], m[16], m[17], m[18], m[19] });
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            defaultPaint.setColorFilter(f);
            
            Matrix matrix = new Matrix();
            // Moves the source center to the origin, rotates there, then moves it to the center of
            // the output, so the image stays centered for any quarter turn.
            matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
            matrix.postRotate(mRotate, 0, 0);
            matrix.postTranslate(tmp.getWidth() / 2, tmp.getHeight() / 2);
            
            canvas.drawBitmap(bitmap, matrix, defaultPaint);
            // The rotated copy replaces the input, whose pixels are no longer needed.
            bitmap.recycle();
            bitmap = tmp;
            // Pro-only effects are sent as -1 and the rest as index minus one. Exposure is halved
            // (100 gives 50) and sharpen divided by 3 (200 gives 66). Brightness, contrast and
            // saturation are passed as 0 because the color matrix already applied them.
            invokeEffect(bitmap, EffectProcess.onlyInPro(params.effect) ? -1 : params.effect-1, params.effectIntensity, 0, 0, 0, params.vibrance, params.exposure * 50/100, params.temperature, params.shadows, params.highlights, params.sharpen / 3, params.grain, params.fade);
        	
        }else{
        	// The native effect is handed a mutable bitmap.
        	if (!bitmap.isMutable()) bitmap = ImageTools.convertToMutable(bitmap);
        	
        	int crop_x, crop_y, crop_width, crop_height;
             if (mCropRect == null) {
            	 crop_x = crop_y = crop_width = crop_height = 0;
             }else{
            	 // Fractions become pixels: the rect (0.25, 0.1, 0.75, 0.6) on a 2000x1000 bitmap
            	 // gives x 500, y 100, width 1000, height 500.
            	 crop_width = (int)(mCropRect.width()*bitmap.getWidth());
            	 crop_height = (int)(mCropRect.height()*bitmap.getHeight());
            	 crop_x = (int)(mCropRect.left*bitmap.getWidth());
            	 crop_y = (int)(mCropRect.top*bitmap.getHeight());
             }
             Bitmap tmp = invokeEffect2(bitmap, EffectProcess.onlyInPro(params.effect) ? -1 : params.effect-1, params.effectIntensity, brightness, contrast, saturation, params.vibrance, params.exposure * 50/100, params.temperature, params.shadows, params.highlights, params.sharpen / 3, params.grain, params.fade, crop_x, crop_y, crop_width, crop_height);
             if (tmp != null) {
                 bitmap = tmp;
             }
             if (mRotate != 0) {
                 Matrix matrix = new Matrix();
                 matrix.postRotate(mRotate);
                 bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
             }
        }
        // The vignette is stretched over the whole bitmap at the preview's alpha.
        if (bitmap != null && params.vignette > 0) {
            try {
                Bitmap texture = ImageTools.loadBitmap(getAssets().open("vignette.png"), -1, -1);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAlpha(params.vignette * 75/200 * 255/100);
                new Canvas(bitmap).drawBitmap(texture, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                texture.recycle();
            }catch(Exception e){
                Log.d("pellevan", " error "+e.getMessage());
            }
        }
        // The frame texture is stretched over the whole bitmap; any failure is logged and the
        // unframed bitmap is returned.
        if (bitmap != null && params.frame != 0) {
    		try {
    			FrameProcess p = new FrameProcess(getAssets(), this);
    			Bitmap texture = p.loadBitmap(mParams.frame);
    			if (texture != null) {
    				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    				Canvas canvas = new Canvas(bitmap);
    				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    				canvas.drawBitmap(texture, null, rect, paint);
    				texture.recycle();
    			}
    		}catch(Exception e){
    			Log.d("pellevan", " error "+e.getMessage());
    		}
        }

		return bitmap;
	}
	
    /**
     * Saves the edited image on a background thread. onPreExecute shows a progress dialog and
     * frees the preview. doInBackground returns the stored image's MyUri, or null on failure.
     * onPostExecute opens the share screen or reports the error, then rebuilds the preview.
     */
    class ExportProcessImageTask extends AsyncTask<Object, Void, MyUri> {

        private ProgressDialog mDialog;
        private boolean mIsShare = false;
        /**
         * Stage reached in the fallback path (0 decoding, 1 processing, 2 storing), shown in the
         * error message; it stays -1 if that path never ran.
         */
        private int mError = -1;

        public ExportProcessImageTask(boolean for_share) {
        	mIsShare = for_share;
		}
        
        @Override
        protected MyUri doInBackground(Object... args) {
        	// The pixel bound chosen from the size menu or preference, -1 for full size.
        	int max_size = (Integer)args[0];
            MyUri saved = null;
            boolean is_jpg = true;
    	    int quality = 75;
    	    
            // Format preference "0" means JPEG; anything that does not parse keeps JPEG.
            String value = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("format", "0");
            try {
            	is_jpg = Integer.parseInt(value) == 0;
            }catch(Exception e){                	
            }
            // Quality defaults to 95 when unset and falls back to 75 if the stored text does not
            // parse.
            String value2 = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("quality", "95");
            try {
            	quality = Integer.parseInt(value2);
            }catch(Exception e){                	
            }

            boolean new_method = true;
            // Only JPEG output with a resolvable file path uses the native path; PNG output, or a
            // source without a path, falls through to the bitmap path below.
            if (new_method && is_jpg) {
            	
                String input = getPath(mUri);
                if (input != null) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
                    String filename = sdf.format(cal.getTime());
                    filename += is_jpg ? ".jpg" : ".png";
                    
                    // Output goes into an "XnExpress" subfolder of the chosen folder, external
                    // storage by default, created if missing.
                    String path = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
                    path += "/" + Config.OUTPUT_FOLDER;
                    
                    File storagePath = new File(path);
                    if (!storagePath.exists()) storagePath.mkdirs();
                    String output = storagePath.getAbsolutePath() + "/" + filename;
                    
                    // Same scaling as the preview, so the saved image matches what was shown.
                    int saturation = mParams.saturation / 2;
                    int contrast = mParams.contrast / 4;
                    int brightness = mParams.brightness / 4;
                    
                    // The crop is passed as fractions 0..1 with zeros for none, and rotation in
                    // degrees; the native side applies both to the file.
                    int id = invokeStart(input, max_size, EffectProcess.onlyInPro(mParams.effect) ? -1 : mParams.effect-1, mParams.effectIntensity, brightness, contrast, saturation, mParams.vibrance, mParams.exposure * 50/100, mParams.temperature, mParams.shadows, mParams.highlights, mParams.sharpen / 3, mParams.grain, mParams.fade,
                    		mCropRect == null ? 0 : mCropRect.left, mCropRect == null ? 0 : mCropRect.top, mCropRect == null ? 0 : mCropRect.width(), mCropRect == null ? 0 : mCropRect.height(),
                    		mRotate
                    );
                    // Apply texture
                    try {
	                    if (mParams.vignette != 0) {
	                    	InputStream is = getAssets().open("vignette.png");
	                    	// The texture is decoded at its own size, with no bound, and sized by
	                    	// the native side.
	                    	Bitmap texture = ImageTools.loadBitmap(is, -1, -1);
	                    	if (texture != null) {
	                    		// Vignette 200 gives alpha 75 and 100 gives 37, on the 0..100
	                    		// scale invokeTexture takes here.
	                    		int alpha = mParams.vignette * 75/200;
	                    		invokeTexture(id, texture, alpha, 0);
	                    		texture.recycle();
	                    	}
	                    }
                    }catch(Exception e){
                    	Log.d("pellevan", " error "+e.getMessage());
                    }
                    
                    try {
	        		    // Frames are applied at full alpha with maskid 1, after the vignette.
	        		    if (mParams.frame != 0) {
	        		    	FrameProcess p = new FrameProcess(getAssets());
	        		    	Bitmap texture = p.loadBitmap(mParams.frame);
	            			if (texture != null) {
	        		    		invokeTexture(id, texture, 100, 1);
	        		    		texture.recycle();
	        		    	}
	        		    }
        		    }catch(Exception e){
        				Log.d("pellevan", " error "+e.getMessage());
        		    }
        		    
        		    // Save
                    // A source the native side can't read goes through the bitmap path below.
                    if (invokeFinish(id, output, quality) == 0) {

                	ContentResolver resolver = getContentResolver();
                    try {
                    	// Failure to register the written file is only logged; saved stays null,
                    	// which makes onPostExecute show the error message.
                    	saved = Util.addFile(resolver, null, 0, null, output);
                    } catch (Exception e) {
                        Log.e(TAG, "store image fail, continue anyway", e);
                    }
                    return saved;
                    }
                }
            }
            
            try {
            	mError = 0;
                // Decoding bounds the longer side by max_size; -1 leaves it unbounded.
                Bitmap bitmap = ImageTools.loadBitmap(getBaseContext(), mUri, max_size, max_size);
                mError = 1;
                // processBitmap may recycle the decoded bitmap, so only its return value is used
                // from here on.
                bitmap = processBitmap(bitmap, mParams);
                
                mError = 2;
    		    Calendar cal = Calendar.getInstance();
    		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    		    String filename = sdf.format(cal.getTime());
    		    
	      	    String path = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
	      	    path += "/" + Config.OUTPUT_FOLDER;
	      		File storagePath = new File(path);
	      		if (!storagePath.exists()) storagePath.mkdirs();
	      		
            	ContentResolver resolver = getContentResolver();
                try {
                	int[] orientation = new int[1];
                	saved = Util.addImage(resolver, null, 0, null, path, filename + (is_jpg ? ".jpg" : ".png"), bitmap, null, orientation, is_jpg, quality);
                } catch (Exception e) {
                    Log.e(TAG, "store image fail, continue anyway", e);
                }
                
    		    // Frees the full-size result once it has been stored.
    		    bitmap.recycle();
            }catch(OutOfMemoryError p){
            }catch(Exception e){
            	Log.d("pellevan", " error "+e.getMessage());
            }
            return saved;
        }

        @Override
        protected void onPreExecute() {
        	String s1 = getResources().getString(R.string.please_wait);
        	String s2 = getResources().getString(R.string.saving_image);
		    // An indeterminate dialog, because the save gives no progress updates.
		    mDialog = ProgressDialog.show(ViewActivity.this, s1, s2, true);

            // The view is pointed back at mOrgBitmap before mCurrentBitmap is recycled, so it
            // never draws recycled pixels; this also frees memory for the export.
            mImageView.setImageBitmap(mOrgBitmap);
            if (mCurrentBitmap != null) mCurrentBitmap.recycle();
            mCurrentBitmap = null;
        }

        @Override
        protected void onPostExecute(MyUri uri) {
            if (uri != null) {
            	// Only sharing continues to another screen; a plain save just dismisses the
            	// dialog.
            	if (mIsShare) {
                    Intent share = new Intent(ViewActivity.this, getShareClass());
                    share.putExtra("uri", uri.uri().toString());
                    startActivityForResult(share, SHARE_ACTIVITY_REQUEST_CODE);            		
            	}
            }else{
            	Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size ("+mError+")");
            }
            // Dismissing can throw if the activity window has already gone away.
            try {
            	mDialog.dismiss();
            }catch(Exception e){}

            // Rebuilds the preview that onPreExecute recycled.
            updateView();
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Rebuilds the on-screen preview from mOrgBitmap and the current Params. It rotates into a new
     * canvas and runs the native effect, then overlays vignette and frame. Finally it stores the
     * result in mCurrentBitmap and calls checkPro. Nothing happens when mOrgBitmap is null, and
     * the progress bar is hidden only after a preview has been built.
     */
    private void updateView() {
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    	if (mOrgBitmap != null) {
    		Bitmap bitmap = null;
    		
    		boolean old_method = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    		
            int nwidth, nheight;
            // A quarter turn swaps width and height, as in processBitmap.
            if (mRotate == 90 || mRotate == 270) {
            	nwidth = mOrgBitmap.getHeight();
            	nheight = mOrgBitmap.getWidth();
            }else{
            	nwidth = mOrgBitmap.getWidth();
            	nheight = mOrgBitmap.getHeight();
            }
            
            if (old_method) {
	      	    try {
        	        bitmap = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
                }catch(OutOfMemoryError e){
        	        return;
                }catch(Exception e){
                	return;
                }
	      	  
	            Canvas canvas = new Canvas(bitmap);
	    		Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    		
	            int saturation = mParams.saturation / 2;
	            int contrast = mParams.contrast / 4;
	            int brightness = mParams.brightness / 4;
	            
	            ColorMatrix cm = new ColorMatrix();
	            cm.setSaturation(1.0f + saturation / 100.0f);
	            float m[] = cm.getArray();
	            float cf = 1.0f + contrast / 100.0f;
	            // Before API 11 brightness, contrast and saturation go through this color matrix
	            // during the draw, and zeros are passed to the native call below.
	            cm.set(new float[] { cf*m[0], m[1], m[2], m[3], m[4] + brightness,
	                                 m[5], cf*m[6], m[7], m[8], m[9] + brightness,
	                                 m[10], m[11], cf*m[12], m[13], m[14] + brightness,
	                                 m[15], m[16], m[17], m[18], m[19] });
	            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	            defaultPaint.setColorFilter(f);
	            
	            // Centers the rotated source in the new bitmap, as in processBitmap.
	            Matrix matrix = new Matrix();
	            matrix.postTranslate(-mOrgBitmap.getWidth() / 2, -mOrgBitmap.getHeight() / 2);
	            matrix.postRotate(mRotate, 0, 0);
	            matrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	            
	            defaultPaint.setAlpha(255);
                canvas.drawBitmap(mOrgBitmap, matrix, defaultPaint);
    			invokeEffect(bitmap, mParams.effect-1, mParams.effectIntensity, 0, 0, 0, mParams.vibrance, mParams.exposure * 50/100, mParams.temperature, mParams.shadows, mParams.highlights, mParams.sharpen / 3, mParams.grain, mParams.fade);
            }else{
	      	    try {
        	        bitmap = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
                }catch(OutOfMemoryError e){
        	        return;
                }catch(Exception e){
                	return;
                }
                Canvas canvas = new Canvas(bitmap);
    		    Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		    Matrix matrix = new Matrix();
	            matrix.postTranslate(-mOrgBitmap.getWidth() / 2, -mOrgBitmap.getHeight() / 2);
	            matrix.postRotate(mRotate, 0, 0);
	            matrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	            defaultPaint.setAlpha(255);
	            canvas.drawBitmap(mOrgBitmap, matrix, defaultPaint);
		
	            int saturation = mParams.saturation / 2;
	            int contrast = mParams.contrast / 4;
	            int brightness = mParams.brightness / 4;
                invokeEffect(bitmap, mParams.effect-1, mParams.effectIntensity, brightness, contrast, saturation, mParams.vibrance, mParams.exposure * 50/100, mParams.temperature, mParams.shadows, mParams.highlights, mParams.sharpen / 3, mParams.grain, mParams.fade);
            }
            
    		if (mParams.vignette > 0) {
                // Apply texture
            	Bitmap texture = null;
                try {
                	InputStream is = getAssets().open("vignette.png");
                	// The vignette is decoded bounded by the preview's longer side, then stretched
                	// over the whole bitmap.
                	int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
                	texture = ImageTools.loadBitmap(is, size, size);
                }catch(Exception e){
                	Log.d("pellevan", " error "+e.getMessage());
                }
                if (texture != null) {
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    				// Vignette 200 gives 75, then alpha 191 out of 255; vignette 100 gives 37,
    				// then alpha 94.
    				int value = mParams.vignette * 75/200;
    				paint.setAlpha(value * 255/100);
    				canvas.drawBitmap(texture, null, rect, paint);
    				texture.recycle();
    			}
    		}
		    if (mParams.frame > 0) {
		    	FrameProcess p = new FrameProcess(getAssets(), this);
    			Bitmap texture = p.loadBitmap(mParams.frame);
    			if (texture != null) {
    				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    				Canvas canvas = new Canvas(bitmap);
    				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    				// The frame is stretched to the rotated preview size.
    				Rect rect = new Rect(0, 0, nwidth, nheight);
    				canvas.drawBitmap(texture, null, rect, paint);
    				texture.recycle();
    			}
    		}
    		mCurrentBitmap = bitmap;    		
	        mImageView.setImageBitmap(bitmap);
	        findViewById(R.id.progressbar).setVisibility(View.GONE);
	    	// Runs after every preview so the pro banner reacts to newly chosen pro-only effects
	    	// or frames.
	    	checkPro();        	
    	}
    }
    
    /**
     * Stores a 0..200 slider value into the setting of the selected tool and redraws. Centered
     * settings subtract 100, so 150 becomes contrast 50, while grain, sharpen, vignette, vibrance
     * and fade keep the raw value. With Effect or Frame selected nothing is stored, but the
     * preview is still rebuilt.
     */
    private void applyProcess(int value) {
    	if (mCurrentItem == findViewById(R.id.itemContrast)) {
			mParams.contrast = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemBrightness)) {
			mParams.brightness = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemTemperature)) {
			mParams.temperature = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemExposure)) {
			mParams.exposure = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemSaturation)) {
			mParams.saturation = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemHighlights)) {
			mParams.highlights = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemShadows)) {
			mParams.shadows = value - 100;
    	}else if (mCurrentItem == findViewById(R.id.itemGrain)) {
			mParams.grain = value;
    	}else if (mCurrentItem == findViewById(R.id.itemSharpen)) {
			mParams.sharpen = value;
    	}else if (mCurrentItem == findViewById(R.id.itemVignette)) {
			mParams.vignette = value;
    	}else if (mCurrentItem == findViewById(R.id.itemVibrance)) {
			mParams.vibrance = value;
    	}else if (mCurrentItem == findViewById(R.id.itemFade)) {
			mParams.fade = value;
    	}
    	
    	updateView();
    }
    
    /**
     * Tool item whose setting the sliders edit; compared by identity with findViewById results.
     */
    private View mCurrentItem = null;
    /**
     * Inverse of applyProcess: loads the selected setting onto the 0..200 seek bar and highlights
     * the matching quick-slider bucket. For example contrast 20 gives 120, which selects choice3
     * (100..149).
     */
    private void initSeekBar(View v) {
    	int value = 0;
    	if (mCurrentItem == findViewById(R.id.itemContrast)) {
			value = mParams.contrast + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemBrightness)) {
			value = mParams.brightness + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemTemperature)) {
			value = mParams.temperature + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemExposure)) {
			value = mParams.exposure + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemSaturation)) {
			value = mParams.saturation + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemHighlights)) {
			value = mParams.highlights + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemShadows)) {
			value = mParams.shadows + 100;
    	}else if (mCurrentItem == findViewById(R.id.itemGrain)) {
			value = mParams.grain;
    	}else if (mCurrentItem == findViewById(R.id.itemSharpen)) {
			value = mParams.sharpen;
    	}else if (mCurrentItem == findViewById(R.id.itemVignette)) {
			value = mParams.vignette;
    	}else if (mCurrentItem == findViewById(R.id.itemVibrance)) {
			value = mParams.vibrance;
    	}else if (mCurrentItem == findViewById(R.id.itemFade)) {
			value = mParams.fade;
    	}
    	((SeekBar)findViewById(R.id.seekBar)).setProgress(value);
    	
    	findViewById(R.id.choice1).setSelected(value < 50);
    	findViewById(R.id.choice2).setSelected(value >= 50 && value < 100);
    	findViewById(R.id.choice3).setSelected(value >= 100 && value < 150);
    	findViewById(R.id.choice4).setSelected(value >= 150 && value < 200);
    	findViewById(R.id.choice5).setSelected(value >= 200);
    }
 
    /**
     * Binds a quick-slider button to a fixed value; clicking it clears the other four highlights,
     * selects itself and applies the value.
     */
    private void initSlider(final int id, final int value) {
    	findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	findViewById(R.id.choice1).setSelected(false);
		    	findViewById(R.id.choice2).setSelected(false);
		    	findViewById(R.id.choice3).setSelected(false);
		    	findViewById(R.id.choice4).setSelected(false);
		    	findViewById(R.id.choice5).setSelected(false);
				arg0.setSelected(true);
		    	applyProcess(value);
			}
    	});
    }
    
    /**
     * Wires the top bar's Rotate, Crop and Reset buttons to the shared state.
     */
    private void setupTopMenu(View v) {
    	v.findViewById(R.id.optionRotate).setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	      	mRotate += 90;
    	      	mRotate %= 360;
    	      	updateView();
    	      }
    	});
    	v.findViewById(R.id.optionCrop).setOnClickListener(new View.OnClickListener() {
  	      public void onClick(View v) {
  	    	        // The crop screen gets the original URI, so the crop is chosen on the full
  	    	        // image. It is told the current rotation, and onActivityResult undoes that
  	    	        // rotation on the returned rect.
  	    	        Intent intent = new Intent(ViewActivity.this, CropImage.class);
	    		    intent.setData(mUri);
  	    		    
		            intent.putExtra("aspectX", 1);
		            intent.putExtra("aspectY", 1);
		            intent.putExtra("outputX", 0);
		            intent.putExtra("outputY", 0);
		            intent.putExtra("scale", true);
		            intent.putExtra("return-data", false);
		            intent.putExtra("setWallpaper", false);
		            intent.putExtra("noFaceDetection", true);
  	    		    
  	    		    intent.putExtra("rotation", mRotate);
	    		    startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
  	      }
  	    });    	
    	v.findViewById(R.id.optionReset).setOnClickListener(new View.OnClickListener() {
      	      public void onClick(View v) {
      	        // Clears the effect and the adjustment settings, then syncs the controls and the
      	        // preview.
      	        mParams.effect = 0;
      	        mParams.effectIntensity = 100;
      	        mParams.contrast = mParams.brightness = mParams.exposure = mParams.saturation = mParams.sharpen = mParams.grain = mParams.shadows = mParams.highlights = mParams.temperature = 0;
      	        mParams.vibrance = mParams.fade = mParams.vignette = 0;
      	    	
      	        // The slider only needs resyncing when an adjustment tool is selected; the Effect
      	        // tab has no slider value.
      	        if (mCurrentItem != findViewById(R.id.itemEffect)) initSeekBar(mCurrentItem);
		    	 ((SeekBar) findViewById(R.id.seekBarFx)).setProgress(mParams.effectIntensity);
      	        ((ThumbActionView) findViewById(R.id.thumbnailsView)).setSelection(0);
      	        updateView();
      	      }
      	    });
    }

    
	/**
	 * Wires the bottom toolbar. Called from onCreate and again after layout; each call
	 * re-registers the listeners and returns to the Effect tab.
	 */
	private void setupToolbar() {
        findViewById(R.id.adPro).setOnClickListener(new View.OnClickListener() {
		  public void onClick(View arg0) {
			 startActivity(new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(ViewActivity.this)));
		  }
		});
    	
    	// The continuous seek bar is only wired when the full slider is in use.
    	if (!mUseQuickSlider) {
    	    ((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	    {
    	      private long mLastChange;
    	      private boolean mNeedRefresh;

    	      // Applies at most one update per pause: mLastChange moves on every event, so a
    	      // change is applied only when more than 150 ms pass since the previous event. With
    	      // events every 50 ms nothing is applied until the finger lifts.
    	      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    	      {
    	        if (ViewActivity.this.mSeekBarCurrentValue != progress) {
    	          this.mNeedRefresh = true;
    	        }

    	        ViewActivity.this.mSeekBarCurrentValue = progress;
    	        if (System.currentTimeMillis() - this.mLastChange > DELAY) {
    	          if (this.mNeedRefresh) {
    	        	 applyProcess(mSeekBarCurrentValue);
    	        	updateView();
    	          }
    	          this.mNeedRefresh = false;
    	        }
    	        this.mLastChange = System.currentTimeMillis();
    	      }

    	      public void onStartTrackingTouch(SeekBar seekBar)
    	      {
    	        ViewActivity.this.mSeekBarCurrentValue = seekBar.getProgress();
    	        this.mLastChange = System.currentTimeMillis();
    	        this.mNeedRefresh = false;
    	      }

    	      public void onStopTrackingTouch(SeekBar seekBar)
    	      {
    	        // Applies the final value if a change is still pending when the drag ends.
    	        if (this.mNeedRefresh)
    	        {
		          applyProcess(mSeekBarCurrentValue);
      	          updateView();
    	        }
    	      }
    	    });
    	 }

    	((SeekBar)findViewById(R.id.seekBarFx)).setProgress(mParams.effectIntensity);
	    ((SeekBar)findViewById(R.id.seekBarFx)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	    {
	      private long mLastChange;
	      private boolean mNeedRefresh;

	      // Same throttling as the adjustment bar, but writes the effect intensity; each bar
	      // takes mSeekBarCurrentValue from its own progress when a touch starts.
	      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	      {
	        if (ViewActivity.this.mSeekBarCurrentValue != progress) {
	          this.mNeedRefresh = true;
	        }

	        ViewActivity.this.mSeekBarCurrentValue = progress;
	        if (System.currentTimeMillis() - this.mLastChange > DELAY) {
	          if (this.mNeedRefresh) {
	        	 mParams.effectIntensity = progress;
	        	 updateView();
	          }
	          this.mNeedRefresh = false;
	        }
	        this.mLastChange = System.currentTimeMillis();
	      }

	      public void onStartTrackingTouch(SeekBar seekBar)
	      {
	        ViewActivity.this.mSeekBarCurrentValue = seekBar.getProgress();
	        this.mLastChange = System.currentTimeMillis();
	        this.mNeedRefresh = false;
	      }

	      public void onStopTrackingTouch(SeekBar seekBar)
	      {
	        if (this.mNeedRefresh) {
	          mParams.effectIntensity = mSeekBarCurrentValue;
	          updateView();
	        }
	      }
	    });
    	
    	// Quick-slider buttons map to 0, 50, 100, 150 and 200 on the same scale as the seek bar.
    	if (mUseQuickSlider) {
	    	initSlider(R.id.choice1, 0);
	    	initSlider(R.id.choice2, 50);
	    	initSlider(R.id.choice3, 100);
	    	initSlider(R.id.choice4, 150);
	    	initSlider(R.id.choice5, 200);
    	}
    	
    	findViewById(R.id.panelSettings).setVisibility(mUseQuickSlider ? View.GONE : View.VISIBLE);
		findViewById(R.id.panelSettings2).setVisibility(mUseQuickSlider ? View.VISIBLE : View.GONE);

	    final View vlist[] = new View[] { 
	    	findViewById(R.id.itemEffect),
	    	findViewById(R.id.itemContrast),
	    	findViewById(R.id.itemBrightness),
	    	findViewById(R.id.itemTemperature),
	    	findViewById(R.id.itemExposure),
	    	findViewById(R.id.itemSaturation),
	    	findViewById(R.id.itemHighlights),
	    	findViewById(R.id.itemShadows),
	    	findViewById(R.id.itemExposure),
	    	findViewById(R.id.itemSharpen),
	    	findViewById(R.id.itemGrain),
	    	findViewById(R.id.itemVignette),
	    	findViewById(R.id.itemFrame),
	    	findViewById(R.id.itemVibrance),
	    	findViewById(R.id.itemFade),
	    };
	    // Every call starts on the Effect tab with only the thumbnail panel shown.
	    mCurrentItem = findViewById(R.id.itemEffect);
	    mCurrentItem.setSelected(true);
	    findViewById(R.id.panelThumb).setVisibility(View.VISIBLE);
	    findViewById(R.id.panelFrame).setVisibility(View.GONE);
	    findViewById(R.id.panelSettings).setVisibility(View.GONE);
	    findViewById(R.id.panelSettings2).setVisibility(View.GONE);
	    
	    // Setup Thumb view
	    ThumbActionView tv = ((ThumbActionView) findViewById(R.id.thumbnailsView));
	    // mThumbBitmap is null on the first call from onCreate and set on the later call from the
	    // layout listener.
	    tv.setThumbnail(mThumbBitmap);
	    tv.setImageProcess(new EffectProcess(this));
	    tv.setSelection(0);  
	    // Save the click
	    tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {
	    	@Override
	    	public void onActionClicked(int position) {
	            // The strip position is stored as is; the native calls receive it minus one.
	            mParams.effect = position;
	            updateView();
	    	}
	    });

	    // Switches tools: ignores clicks on the current item, moves the selection highlight, and
	    // shows the matching panel.
	    final View.OnClickListener l = new View.OnClickListener() {
          public void onClick(View arg0) {
	        if (mCurrentItem != arg0) {
        	    if (mCurrentItem!= null) {
	        	    mCurrentItem.setSelected(false);
	            }
        	    mCurrentItem = arg0;
        	    mCurrentItem.setSelected(true);
        	    if (arg0 == findViewById(R.id.itemEffect)) {
	        	    findViewById(R.id.panelThumb).setVisibility(View.VISIBLE);
    	    		findViewById(R.id.panelFrame).setVisibility(View.GONE);
    	    		findViewById(R.id.panelSettings).setVisibility(View.GONE);
	        	    findViewById(R.id.panelSettings2).setVisibility(View.GONE);
	        	}else if (arg0 == findViewById(R.id.itemFrame)) {
	        	    findViewById(R.id.panelThumb).setVisibility(View.GONE);
    	    		findViewById(R.id.panelFrame).setVisibility(View.VISIBLE);
    	    		findViewById(R.id.panelSettings).setVisibility(View.GONE);
	        	    findViewById(R.id.panelSettings2).setVisibility(View.GONE);
	        	    final ThumbActionView tv = (ThumbActionView) findViewById(R.id.panelFrame);
	        	    // The frame strip is set up only the first time, so reopening it keeps its
	        	    // selection and listener.
	        	    if (tv.imageProcess() == null) {
	        		    tv.setThumbnail(mThumbBitmap);
	        		    tv.setImageProcess(new FrameProcess(getAssets(), ViewActivity.this));
	        		    tv.setSelection(mParams.frame);
	        		    tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {
	        		    	@Override
	        		    	public void onActionClicked(int position) {
	        		            mParams.frame = position;
	        		            updateView();
	        		    	}
	        		    });       	    
	        	    }
        	    }else{
        	    	findViewById(R.id.panelSettings).setVisibility(mUseQuickSlider ? View.GONE : View.VISIBLE);
        		findViewById(R.id.panelSettings2).setVisibility(mUseQuickSlider ? View.VISIBLE : View.GONE);
        	    	findViewById(R.id.panelThumb).setVisibility(View.GONE);
    	    		findViewById(R.id.panelFrame).setVisibility(View.GONE);
	        	    // Loads the newly selected setting onto the slider controls.
	        	    initSeekBar(arg0);
        	    }
	        }
          }
        };
        for (int i = 0; i < vlist.length; i++) {
		    vlist[i].setOnClickListener(l);
        }
    }
    
    /**
     * Effect and frame at the last banner check; -1 forces the first check to run.
     */
    private int mPreviousEffectIndex = -1;
    private int mPreviousFrameIndex = -1;
    /**
     * Shows the pro banner only when the effect or frame has changed since the last call and one
     * of them is pro-only, so moving a slider does not replay it. The banner runs a scroll
     * animation, then a fade, then is hidden.
     */
    private void checkPro() {
    	if (mPreviousEffectIndex != mParams.effect || mPreviousFrameIndex != mParams.frame) {
	    	mPreviousEffectIndex = mParams.effect;
	    	mPreviousFrameIndex = mParams.frame;
	    	if (EffectProcess.onlyInPro(mParams.effect) || FrameProcess.onlyInPro(mParams.frame)) {
	    		final View v = findViewById(R.id.adPro);
	    		Animation scrollAnimation = AnimationUtils.loadAnimation(ViewActivity.this, R.anim.ad_scroll);
	    		v.startAnimation(scrollAnimation);
	    		v.setVisibility(View.VISIBLE);
	    		v.bringToFront();
	            scrollAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
	    	    		Animation fadeAnimation = AnimationUtils.loadAnimation(ViewActivity.this, R.anim.ad_fade);
	    	    		v.startAnimation(fadeAnimation);
	    	    		v.setVisibility(View.VISIBLE);
	    	    		v.bringToFront();
	    	            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
	    					public void onAnimationEnd(
	    							android.view.animation.Animation animation) {
	    						findViewById(R.id.adPro).setVisibility(View.GONE);
	    					}
	
	    					public void onAnimationRepeat(
	    							android.view.animation.Animation animation) {
	    					}
	
	    					public void onAnimationStart(
	    							android.view.animation.Animation animation) {
	    					}
	    	            });	
					}

					public void onAnimationRepeat(
							android.view.animation.Animation animation) {
					}

					public void onAnimationStart(
							android.view.animation.Animation animation) {
					}
	            });	
	    	}
    	}
    }

}
