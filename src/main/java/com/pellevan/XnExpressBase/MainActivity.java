/*
 * The home screen lets the user pick an image from the gallery or take one with the camera, then
 * hands it to a viewer activity. Both requests return through onActivityResult, which resolves a
 * file path, checks that the uri decodes as an image and starts the class from getViewClass.
 * mCaptureUri carries the camera's target uri across the camera round trip and is kept through
 * onSaveInstanceState and the retained Params object. A pro flag stored in "user_pref" decides
 * whether the ad, purchase and promo controls stay. Subclasses can override getViewClass and
 * createAdView.
 */
package com.pellevan.XnExpressBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;

public class MainActivity extends Activity
{
    /**
     * Request codes tell onActivityResult which started activity is returning; results from the
     * viewer (3) are ignored.
     */
    private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE= 1;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE= 2;
    private static final int VIEW_ACTIVITY_REQUEST_CODE= 3;

    /**
     * Target uri handed to the camera and read back when its result arrives; startTheActivity also
     * overwrites it with the uri being viewed.
     */
    private Uri mCaptureUri;
    private Uri mFinalUri;
    /**
     * Kept so an accepted promo code can remove the ad without a restart.
     */
    private View mAdView= null;

    /**
     * Subclass hook naming the activity that startTheActivity launches to show the image.
     */
    protected Class<?> getViewClass()
    {
        return ViewActivity.class;
    }

    /**
     * Subclass hook; returning null, as here, means no ad is added.
     */
    protected View createAdView() { return null; }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Defaults to true, so the screen is fullscreen until the user turns the setting off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fullscreen", true)) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.main);

        // After a configuration change the capture uri comes back from
        // onRetainNonConfigurationInstance, so a later camera result still finds its file.
        Params data = (Params)getLastNonConfigurationInstance();
        if (data != null) {
            mCaptureUri = data.mCaptureUri;
        }

        // The settings button may be absent from the layout, so it is wired only when found.
        if (findViewById(R.id.buttonSettings) != null)
        	findViewById(R.id.buttonSettings).setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			startActivity(new Intent(MainActivity.this, PrefsActivity.class));
        		}
        	});

        findViewById(R.id.layoutGallery).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View view)
                    {
        		// The picked item's uri comes back as the result intent's data under request code
        		// 1.
        		Intent i= new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
                    }
                });

        findViewById(R.id.layoutCamera).setOnClickListener(new OnClickListener()
                {
                    public void onClick(final View v)
                    {
                        Intent i= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Same "folder" key and default that PrefsActivity shows and edits.
                        String folder= PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
                        Uri fileUri= Helper.getOutputMediaFileUri(MainActivity.this, folder, 1);
                        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        i.putExtra("return-data", true);
                        // Stored before launch because onActivityResult reads this field, not the
                        // returned intent, to find the photo.
                        mCaptureUri= fileUri;
                        try {
                            startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                        catch (ActivityNotFoundException e) {
                                // Raised when no app can handle the capture intent.
                                Helper.showMessage(v.getContext(), "Problem to start camera!");
                        }
                    }
                });

		// A pro flag already set is persisted as "inapp"; otherwise the persisted flag is read
		// back, so an unlock survives restarts.
		if (Config.isPro) {
			final SharedPreferences.Editor editor = getSharedPreferences("user_pref", 0).edit();
			editor.putBoolean("inapp", true);
			editor.commit();
		} else
			Config.isPro = getSharedPreferences("user_pref", 0).getBoolean("inapp", false);

		if (Config.isPro) {
			if (findViewById(R.id.layoutPurchase) != null) {
				// The parent is cast to LinearLayout, so the layout must nest the purchase view in
				// one.
				findViewById(R.id.layoutPurchase).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.layoutPurchase).getParent()).removeView(findViewById(R.id.layoutPurchase));
			}
		} else {
		   // The ad goes into adLayout only when a subclass supplies one, and is remembered in
		   // mAdView.
		   View adv= createAdView();
		   if (adv != null) {
		        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.adLayout);
		        adViewContainer.addView(mAdView = adv);
		   }

			final View.OnClickListener listener= new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(MainActivity.this));
					startActivity(intent);    			

				}
			};
			if (findViewById(R.id.layoutPurchase) != null) {
				findViewById(R.id.layoutPurchase).setOnClickListener(listener);
			}

		}

		if (!Config.isPro && findViewById(R.id.buttonPromo) != null) {

			findViewById(R.id.buttonPromo).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					final EditText input = new EditText(MainActivity.this);
					new AlertDialog.Builder(MainActivity.this)
				    .setTitle("Promo code")
				    .setMessage("Please enter a promo code")
				    .setView(input)
				    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            Editable value = input.getText(); 
				            // The input is lower-cased first, so letter case typed by the user
				            // does not matter.
				            if (value.toString().toLowerCase().equals("promo-code-placeholder")) {
								// Writes the same flag read at startup and also sets Config.isPro,
								// so the unlock holds now and after a restart.
								SharedPreferences prefs = MainActivity.this.getSharedPreferences("user_pref", 0);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("inapp", true);
								editor.commit();
								Config.isPro= true;
								// Ad and purchase views are removed at once; the null checks cover
								// an ad never added and views already detached.
								if (mAdView != null) {
									mAdView.setVisibility(View.GONE);
									if (mAdView.getParent() != null) {
										((LinearLayout)mAdView.getParent()).removeView(mAdView);
									}
								}
								if (findViewById(R.id.layoutPurchase) != null) {
									findViewById(R.id.layoutPurchase).setVisibility(View.GONE);
									if (findViewById(R.id.layoutPurchase).getParent() != null) {
										((LinearLayout)findViewById(R.id.layoutPurchase).getParent()).removeView(findViewById(R.id.layoutPurchase));
									}
								}
								Toast.makeText(MainActivity.this, "Promo code activated", Toast.LENGTH_SHORT).show();
				            }
				        }
				    }) 
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        // Cancel only closes the dialog.
				        public void onClick(DialogInterface dialog, int whichButton) {
				        }
				    }).show();
				}
			});
		}	else if (findViewById(R.id.buttonPromo) != null) {
			findViewById(R.id.buttonPromo).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.buttonPromo).getParent()).removeView(findViewById(R.id.buttonPromo));
		}
		
		AppRater.app_launched(this);
	}

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when set; onRestoreInstanceState restores only when the key exists, so a
        // null uri stays null.
        if (mCaptureUri != null)
            outState.putString("captureUri", mCaptureUri.toString());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);

        if (savedState.containsKey("captureUri"))
            mCaptureUri= Uri.parse(savedState.getString("captureUri"));
    }

    /**
     * Holder handed across a configuration change by onRetainNonConfigurationInstance and read
     * back in onCreate.
     */
    class Params {
        public Uri mCaptureUri;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Params data= new Params();
        data.mCaptureUri= mCaptureUri;
        return data;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returning from the viewer needs no work, whatever its result.
        if (requestCode == VIEW_ACTIVITY_REQUEST_CODE) {
            return;
        }
        // A cancelled pick or capture ends here without a message.
        if (resultCode != RESULT_OK)
            return;

        String filePath= "";
        Uri url= null;

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The camera wrote to the uri chosen before launch, so the result intent is not
            // consulted.
            url= mCaptureUri;
            filePath= getPath(url);
        }
        else if (requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) {
            url= data.getData();
            filePath= getPath(url);
        }

        if ((filePath != null && filePath.length() != 0) || url != null) {
            // do we have a file to load?
            BitmapFactory.Options sDefaultOptions= new BitmapFactory.Options();
            // With inJustDecodeBounds only the header is read, filling outWidth without allocating
            // pixels; a width above zero shows the stream decodes as an image.
            sDefaultOptions.inJustDecodeBounds = true;
            boolean okToLoad= false;
            try {
                InputStream is = getContentResolver().openInputStream(url);
                BitmapFactory.decodeStream(is, null, sDefaultOptions);
                if (sDefaultOptions.outWidth > 0)
                    okToLoad= true;
                is.close();
            }
            catch (Exception e) {
            }
            // Any exception while opening or decoding leaves okToLoad false, so the user sees a
            // message instead of the viewer.
            if (okToLoad)
                startTheActivity(url, filePath, requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            else
                Helper.showMessage(this, "Problem to get image!");
        }
        else {
            Helper.showMessage(this, "Problem to get image! (1)");
        }
    }

    /**
     * Sends the path as the "filename" extra and the uri as a "uri" string extra, and keeps the
     * uri in mCaptureUri so it is saved with the instance state.
     */
    private void startTheActivity(final Uri uri, final String filePath, final boolean isCamera)
    {
        mCaptureUri= uri;
        final Intent i= new Intent(MainActivity.this, getViewClass());
        i.putExtra("filename", filePath);
        if (uri != null)
            i.putExtra("uri", uri.toString());
        // Started with request code 3 so its return is recognised and ignored.
        startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);
    }

    private String getPath(final Uri urlData)
    {
        String filePath= null;

        if (urlData == null)
            return filePath;

        final String[] projection= { MediaStore.Images.Media.DATA };
        final Cursor cursor= managedQuery(urlData, projection, null, null, null);
        if (cursor != null) {
            try {
                final int column_index= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // The result of moveToFirst is ignored; on an empty cursor getString throws, which
                // lands in the fallback below.
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
            catch (Exception e) {
            }
        }
        // no media store entry: fall back to the uri's own path
        filePath= urlData.getPath();
        return filePath;
    }
}
