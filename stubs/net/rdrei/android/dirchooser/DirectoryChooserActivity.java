/*
 * Small working replacement for the folder chooser library's DirectoryChooserActivity, whose
 * served versions need AppCompat. It opens at the "start_dir" extra and lists that folder's
 * subfolders, with ".." to go up; a tap enters one. Choose returns result code 1 with
 * "selected_dir"; Back returns RESULT_CANCELED.
 */
package net.rdrei.android.dirchooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.cylabex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers no way to create a new folder, unlike the library's chooser, which has a button for
 * making one in the current directory.
 */
public class DirectoryChooserActivity extends ListActivity {
	public static final String EXTRA_START_DIR = "start_dir";
	public static final String RESULT_SELECTED_DIR = "selected_dir";
	public static final int RESULT_CODE_DIR_SELECTED = 1;
	private static final String UP = "..";

	private File mFolder;
	private final List<String> mEntries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list);
		String start = getIntent().getStringExtra(EXTRA_START_DIR);
		show(new File(start == null ? "/" : start));
		findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, mFolder.getAbsolutePath()));
				finish();
			}
		});
	}

	private void show(File folder) {
		mFolder = folder;
		setTitle(folder.getAbsolutePath());
		mEntries.clear();
		if (folder.getParentFile() != null) mEntries.add(UP);
		File[] children = folder.listFiles();
		List<String> names = new ArrayList<String>();
		if (children != null)
			for (File child : children)
				if (child.isDirectory()) names.add(child.getName());
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		mEntries.addAll(Arrays.asList(sorted));
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, mEntries));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String name = mEntries.get(position);
		show(name.equals(UP) ? mFolder.getParentFile() : new File(mFolder, name));
	}
}
