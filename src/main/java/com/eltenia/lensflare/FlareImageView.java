package com.eltenia.lensflare;

import android.content.Context;
import android.widget.ImageView;

/**
 * An effect layer that keeps the name of the resource it shows, for the view's logs.
 */
public class FlareImageView extends ImageView {
    /**
     * Set once; the tests find layers by it, e.g. keyguard_flare_ring_1.
     */
    private final String name;

    public FlareImageView(Context context, String name) {
        super(context);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
