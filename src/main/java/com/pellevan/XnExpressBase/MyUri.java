/*
 * Pairs a uri with a file path; the one-argument constructor takes the path from the uri's own
 * path part.
 */
package com.pellevan.XnExpressBase;

import android.net.Uri;

public class MyUri {
    private Uri mUri;
    private String mFilePath;
    
    MyUri(Uri uri, String filePath) {
    	mUri= uri;
    	mFilePath= filePath;
    }

    MyUri(Uri uri) {
    	mUri= uri;
    	mFilePath= uri.getPath();
    }
    
    String filePath() { return mFilePath; }
    Uri uri() { return mUri; }
}
