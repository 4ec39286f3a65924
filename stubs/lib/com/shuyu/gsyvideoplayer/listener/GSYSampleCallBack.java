/*
 * Stand-in for GSYVideoPlayer's GSYSampleCallBack: the library's adapter for a video view's
 * callbacks, with the callbacks the app overrides. As in the library, a callback does nothing
 * unless a subclass overrides it; url is the video's address, objects carry its title.
 */
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {
    /** The video is loaded and can play. */
    public void onPrepared(String url, Object... objects) {
    }

    /** Loading or playing the video failed. */
    public void onPlayError(String url, Object... objects) {
    }

    /** The video played to its end (not called while looping). */
    public void onAutoComplete(String url, Object... objects) {
    }
}
