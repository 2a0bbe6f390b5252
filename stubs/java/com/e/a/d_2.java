package com.e.a;

import android.content.Context;

/**
 * Stand-in for the skin library's manager. Only the default skin exists here, and the default skin
 * is the app's own resources.
 */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();
    private c_2 resources;

    public static d_2 a() {
        return INSTANCE;
    }

    /** Binds the manager to the app, whose resources make up the default skin. */
    public void init(Context context) {
        resources = new c_2(context.getApplicationContext());
    }

    /** Whether the default skin is in use; no other skin can be installed here. */
    public boolean b() {
        return true;
    }

    /** The resources of the skin in use. */
    public c_2 e() {
        return resources;
    }
}
