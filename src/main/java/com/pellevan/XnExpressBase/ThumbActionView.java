/*
 * Shows a horizontal strip of thumbnails, one per item of an ImageProcess, each rendered from a
 * single source bitmap. setThumbnail stores the source and a blank bitmap of the same size.
 * setImageProcess then builds an ImageAdapter filled with blank placeholders and starts a
 * LoadImagesTask. That task asks the ImageProcess for each thumbnail on a worker thread and swaps
 * each result into the adapter on the UI thread. mCurrentSelection is shared by the view and the
 * adapter and decides which item shows the hidden view instead of hidden2, while clicks and
 * selections are passed by index to the optional listeners.
 */
package com.pellevan.XnExpressBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThumbActionView extends HorizontalListView {
	private ImageAdapter mThumbAdapter;
	private Bitmap mBitmap;
    /**
     * Blank RGB_565 bitmap the size of mBitmap, used as every placeholder until a processed
     * thumbnail arrives; it is null until setThumbnail runs.
     */
    private Bitmap mNullBitmap;
    private int mThumbWidth = 64;       // small size
	private OnActionClickListener mOnActionClickListener = null;
	private OnActionSelectListener mOnActionSelectListener = null;
	private LoadImagesTask mTask = null;
	ImageProcess mImageProcess = null;
	/**
	 * Index that ImageAdapter.getView draws as selected; it is written only through setChecked.
	 */
	private int mCurrentSelection = 0;

	public ThumbActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbActionView(Context context) {
		super(context);
	}
	
	/**
	 * Cancels loading, then drops the bitmaps and the adapter contents; mThumbAdapter exists only
	 * after setImageProcess has run, so this expects that call first.
	 */
	public void recycle() {
		stopTask();
		mBitmap = null;
		mThumbAdapter.clean();
		mNullBitmap = null;
	}
	
	public void stopTask() {
		// Only a running task is cancelled, with interruption, but the reference is cleared in
		// every case so the next loadImages starts a fresh task.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		mTask = null;
	}
	
	/**
	 * Replaces the adapter, so any thumbnails already loaded are dropped and the placeholders are
	 * rebuilt from the current count().
	 */
	private void create() {
		mThumbAdapter = new ImageAdapter(getContext());
        
		setAdapter(mThumbAdapter);	
		setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					if (mOnActionClickListener != null)
						mOnActionClickListener.onActionClicked(position);
				}
			}
		);	
		
		setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    		// The index is recorded before setSelection so that later getView calls
			    		// draw the highlight on the newly selected item.
			    		setChecked(position);
						setSelection(position);
						if (mOnActionSelectListener != null)
							mOnActionSelectListener.onActionSelected(position);
			    }
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			}
		);
	}

	/**
	 * Turns the highlight off on the previously selected child and on for the new one, updating
	 * mCurrentSelection in between so that getView agrees with what is shown.
	 */
	public void setSelection(int position) {
		View view = getSelectedView();
		if (view != null) {
			view.findViewById(R.id.hidden2).setVisibility(View.VISIBLE); 
			view.findViewById(R.id.hidden).setVisibility(View.GONE);
		}
		setChecked(position);

		super.setSelection(position);
		view = getSelectedView();
		if (view != null) {
			view.findViewById(R.id.hidden2).setVisibility(View.GONE);
			view.findViewById(R.id.hidden).setVisibility(View.VISIBLE);
		}
	}

	public void setThumbnail(Bitmap bm) {
		if (bm == null)
			return;
		
		mBitmap = bm;
		// The blank copy matches the source size, and only adapters created after this call use
		// it, so setThumbnail belongs before setImageProcess.
		mNullBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565); 
	}
	
	public void setOnActionClickListener(OnActionClickListener listener) {
		mOnActionClickListener = listener;
	}
	
	public void setOnActionSelectListener(OnActionSelectListener listener) {
		mOnActionSelectListener = listener;
	}
	
	/**
	 * Moves the selection up one position, e.g. from 2 to 3, only when it is not already on the
	 * last item, then redraws and reports the new index as a click.
	 */
	public void goPrevious() {
		if (getSelectedItemPosition() < getCount() - 1) {
			final int index = getSelectedItemPosition();
			setSelection(index + 1, true);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(index + 1);
		}
	}
	
	/**
	 * Moves the selection down one position, e.g. from 3 to 2, does nothing at position 0, and
	 * reports the new index as a click.
	 */
	public void goNext() {
		if (getSelectedItemPosition() > 0) {
			final int index = getSelectedItemPosition();
			setSelection(index - 1, true);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(index - 1);
		}
	}
		
	private void loadImages() {
        mTask = new LoadImagesTask();
        mTask.execute();
    }

    private void addImage(LoadedImage... value) {
    	for (LoadedImage image : value) {
    		// setPhoto ignores indexes past the end of the list, so results that arrive after
    		// clean() are dropped.
    		mThumbAdapter.setPhoto(image.getIndex(), image);
    		mThumbAdapter.notifyDataSetChanged();
    	}
    }

    public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int mItemBackground;
	
		private ArrayList<LoadedImage> mPhotos = new ArrayList<LoadedImage>();
	
		public ImageAdapter(Context c) {
			mContext = c;
			// count() reads mImageProcess, so the list length follows the process set before
			// create; with no process the list is empty.
			for (int i = 0; i < count(); i++) {
				LoadedImage thumb = new LoadedImage(i, mNullBitmap);
				mPhotos.add(thumb);
			}
		}
	
		public void clean() {
			mPhotos = new ArrayList<LoadedImage>();
		}
		
		public void setPhoto(int idx, LoadedImage photo) {
			if (idx < mPhotos.size()) {
				mPhotos.set(idx, photo);
			}
		}
		
		public int getCount() {
			return mPhotos.size();
		}
	
		public Object getItem(int position) {
			if (position >= mPhotos.size())
				return null;
			
			return mPhotos.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = convertView;
			
			if (view == null) {
				view = inflater.inflate(R.layout.thumbnail_item, parent, false);
			}
			
			// Any failure while filling in the image or the label is swallowed, which leaves the
			// view as it was.
			try {
				ImageView imageView = (ImageView) view.findViewById(R.id.thumb);
				imageView.setImageBitmap(mPhotos.get(position).getBitmap());
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(mPhotos.get(position).getLabel());
			} catch (Exception e) {
			}
			
			if (mCurrentSelection == position) {
				view.findViewById(R.id.hidden2).setVisibility(View.GONE);
				view.findViewById(R.id.hidden).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.hidden2).setVisibility(View.VISIBLE); 
				view.findViewById(R.id.hidden).setVisibility(View.GONE);
			}
				
			return view;
		}
    }    	
		
    class LoadImagesTask extends AsyncTask<Object, LoadedImage, Object> {
		@Override
    	protected Object doInBackground(Object... params) {
	        // Runs on a worker thread; each thumbnail is published as soon as it is ready, so the
	        // adapter is only touched on the UI thread, in onProgressUpdate. A cancelled task stops.
	        for(int i=0; i<mThumbAdapter.getCount() && !isCancelled(); i++) {
	        	Bitmap bm = null;
	        	// Without an ImageProcess no thumbnail is produced, and a null result also leaves
	        	// the placeholder in place.
	        	if (mImageProcess != null)
	        		bm = mImageProcess.processThumbnail(i, mBitmap); 
	            if (bm != null)
					publishProgress(new LoadedImage[] { new LoadedImage(i, bm, mImageProcess.getLabel(i)) });
		   }
		   return null;
		}
        	    	
		@Override
		public void onProgressUpdate(LoadedImage... value) {
			addImage(value);
		}
		
	    @Override
		protected void onPostExecute(Object value) {
	    	
		}
    }
    
    /**
     * Pairs a bitmap and an optional label with the adapter position it belongs to.
     */
    private static class LoadedImage {
	   private int mIndex = -1;
	   private Bitmap mBitmap = null;
	   private String mLabel;
	   LoadedImage() {
	   }
	   
	   LoadedImage(int index, Bitmap bitmap) {
	       mIndex = index;
	       mBitmap = bitmap;
	   }
	   
	   LoadedImage(int index, Bitmap bitmap, String label) {
	       mIndex = index;
	       mBitmap = bitmap;
	       mLabel = label;
	   }
	     
	   public Bitmap getBitmap() {
		   return mBitmap;
	   }
	   
	   public int getIndex() {
		   return mIndex;
	   }
	   
	   public String getLabel() {
		   return mLabel;
	   }
    }
    
	/**
	 * Every call stops any earlier load task, builds a new adapter and starts a new load task.
	 */
	public void setImageProcess(ImageProcess process) {
		// Order matters here: mImageProcess must be set before create so count() sizes the
		// adapter, and before loadImages so the task can use it.
		stopTask();
		mImageProcess = process;
		create();
		loadImages();
	}
    
	public ImageProcess imageProcess() {
		return mImageProcess;
    }	

	/**
	 * Number of thumbnails, or 0 when no ImageProcess is set.
	 */
	private int count() {
		return mImageProcess != null ? mImageProcess.count() : 0;
	}
	
    private void setChecked(int position) {
    	mCurrentSelection = position;
    }

	public interface OnActionClickListener {
		void onActionClicked(int index);
	}
	
	public interface OnActionSelectListener {
		void onActionSelected(int index);
	}
}
