package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.9's ExoPlayerFactory, which exoplayer 2.14.2 (the one served here) no
 * longer has: hands on to SimpleExoPlayer.Builder.
 */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
