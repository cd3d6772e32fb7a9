/*
 * Shared constants: an HTML page showing a bundled asset image scaled to its view's width, an id
 * string, and drawable ids for loading and error images.
 */
package com.example.util;

import com.pz.guessage.R;

public class Constants {

    public static final String COPY_RIGHT_CONTENT = "<html><head>" +
            "<style>img{max-width:100%;height:auto;}</style></head>" +
            "<body><IMG src=\"file:///android_asset/copyright.png\"/></body></html>";

    public static final String MMID = "YOUR_MMID";
    public static final int GLOBAL_PRELOAD_IMAGE = R.drawable.pre_load_image_half;
    public static final int GLOBAL_ERROR_IMAGE = R.drawable.pre_load_image;
}
