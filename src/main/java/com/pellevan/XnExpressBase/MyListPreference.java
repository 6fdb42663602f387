/*
 * A list preference whose summary text serves as a format pattern for the selected entry, e.g.
 * summary "Size: %s" with entry "Large" shows "Size: Large", and whose summary refreshes whenever
 * a value is set.
 */
package com.pellevan.XnExpressBase;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {
	
    public MyListPreference(Context context) {
        this(context, null);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public CharSequence getSummary() {
        final CharSequence entry= getEntry();
        final CharSequence summary= super.getSummary();
        CharSequence completeSummary= null;
        // With no summary, no entry, or a pattern that fails to format, null is returned and no
        // summary shows.
        if (summary != null && entry != null)
        	try {
        		completeSummary= String.format(summary.toString(), entry);
        	}
        	catch (Exception e) {
        	}
        return completeSummary; 
    }
	
    @Override
    public void setValue(String value) {
    	super.setValue(value);
		// Makes the list redraw this row so the summary shows the new entry.
		notifyChanged();
    }
}
