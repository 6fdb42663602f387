/*
 * Settings screen that loads preferences from XML, then appends a folder entry whose title shows
 * the current "folder" setting, the key MainActivity reads for camera output. Tapping the entry
 * opens a directory chooser starting at that folder. The chosen directory returns through
 * onActivityResult, which updates the title and saves it under "folder".
 */
package com.pellevan.XnExpressBase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class PrefsActivity extends PreferenceActivity {

    private Preference mFolderPicker;
    private Preference mSizeEdit;
    /**
     * Matched in onActivityResult to recognise the chooser's return.
     */
    private static final int REQUEST_DIRECTORY= 0;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Same key and default as the camera handler in MainActivity, so both agree before
        // anything is saved.
        String folder= getPreferenceManager().getSharedPreferences().getString("folder", Environment.getExternalStorageDirectory().toString());
        mFolderPicker= new MyFolderPickerPreference(this);
        mFolderPicker.setKey("folder");
        mFolderPicker.setTitle(folder);
        mFolderPicker.setSummary(R.string.folder_used);
        getPreferenceScreen().addPreference(mFolderPicker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DIRECTORY) {
            // 1: a directory was selected in the chooser
            if (resultCode == 1) {
                // The title is both what is shown and what the chooser starts from, so it is
                // updated along with the saved value.
                String folder= data.getStringExtra("selected_dir");
                mFolderPicker.setTitle(folder);
                getPreferenceManager().getSharedPreferences().edit().putString("folder", folder).commit();
            }
        }
    }

    private class MyFolderPickerPreference extends Preference {

        public MyFolderPickerPreference(Context context) {
            super(context);
        }

		@Override
        protected void onClick() {
    		super.onClick();

            final Intent chooserIntent= new Intent(PrefsActivity.this, DirectoryChooserActivity.class);

            // The title holds the current folder and is passed as the chooser's starting
            // directory.
            chooserIntent.putExtra("start_dir", mFolderPicker.getTitle().toString());
            PrefsActivity.this.startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
        }
    }
}
