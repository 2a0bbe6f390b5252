/*
 * Skin screen that only shows a layout and a title; checkSkinUpdate is a static query that always
 * answers false.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;

/**
 * The skins the app can wear. Only the built-in default skin exists, and it is always in use.
 */
public class SkinManageActivity extends BaseActivity {

    /**
     * Whether the skin in use has a newer version to download. The built-in default skin comes with
     * the app, so there never is one; called on a worker thread at start.
     */
    public static boolean checkSkinUpdate() {
        // No state or network is consulted, so every call gives the same answer.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("皮肤");
    }
}
