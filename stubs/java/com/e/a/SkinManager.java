package com.e.a;

import android.content.Context;

/**
 * Stand-in for the skin library's manager. Only the default skin exists here, and the default skin
 * is the app's own resources.
 */
public class SkinManager {
    private static final SkinManager INSTANCE = new SkinManager();
    private SkinResources resources;

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /** Binds the manager to the app, whose resources make up the default skin. */
    public void init(Context context) {
        resources = new SkinResources(context.getApplicationContext());
    }

    /** Whether the default skin is in use; no other skin can be installed here. */
    public boolean isDefaultSkin() {
        return true;
    }

    /** The resources of the skin in use. */
    public SkinResources getResources() {
        return resources;
    }
}
