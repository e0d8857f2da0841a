/*
 * Stand-in for the PhotoView library, which no registry here serves: a plain ImageView that a
 * layout inflates and the editor sets its bitmap on.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library's PhotoView, there is no zoom or pan gesture.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
