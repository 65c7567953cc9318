// Stand-in for ChatKit 0.3.x commons.ImageLoader (com.stfalcon.chatkit, not served here):
// the callback the lists use to put a picture from a url into an ImageView.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
