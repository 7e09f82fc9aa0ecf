/*
 * Base for blocks that hold a Uri and build their own Android view; subclasses must also implement
 * Parcelable.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * The base of every block item. The reader sets the block's fields and adds the view that
 * createView gives to its page.
 */
public abstract class AbstractBlockItem implements Parcelable {

    /**
     * Null until setUri is called.
     */
    protected Uri uri;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public abstract View createView(Context context);
}
