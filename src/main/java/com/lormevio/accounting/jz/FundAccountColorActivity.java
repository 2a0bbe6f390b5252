/*
 * Lets the user pick an account card color from a grid, with the account name and amount shown
 * over a live preview of the chosen background. A caller builds the launch intent with newIntent
 * and, on RESULT_OK, reads the chosen color as an int under EXTRA_RESULT_COLOR.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorGridAdapter;

public class FundAccountColorActivity extends BaseActivity {
    /**
     * Input extras, read back in onCreate.
     */
    private static final String EXTRA_NAME = "PARAM_ACCOUNT_NAME";
    private static final String EXTRA_MONEY = "PARAM_ACCOUNT_MONEY";
    private static final String EXTRA_COLOR = "PARAM_ACCOUNT_COLOR";

    /**
     * Same string as EXTRA_MONEY. The chosen color is returned under this key as an int.
     */
    public static final String EXTRA_RESULT_COLOR = "PARAM_ACCOUNT_MONEY";


    /**
     * color is a string handed to Color.parseColor, such as "#FF8800". Null or empty means nothing
     * is preselected.
     */
    public static Intent newIntent(Context context, String name, String money, @Nullable String color) {
        Intent i = new Intent(context, FundAccountColorActivity.class);
        i.putExtra(EXTRA_NAME, name);
        i.putExtra(EXTRA_MONEY, money);
        i.putExtra(EXTRA_COLOR, color);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_color);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String name = getIntent().getStringExtra(EXTRA_NAME);
        String money = getIntent().getStringExtra(EXTRA_MONEY);
        TextView nameTextView = (TextView) findViewById(R.id.account_name);
        TextView moneyTextView = (TextView) findViewById(R.id.account_money);
        // Empty or missing extras fall back to the default labels "现金" and "0".
        nameTextView.setText(TextUtils.isEmpty(name) ? "现金" : name);
        moneyTextView.setText(TextUtils.isEmpty(money) ? "0" : money);

        GridView colors = (GridView) findViewById(R.id.account_colors);
        // The grid entries come from the card_colors array resource.
        final ColorGridAdapter adapter = new ColorGridAdapter(this, R.array.card_colors);
        colors.setAdapter(adapter);
        final View accountBg = findViewById(R.id.account_bg);
        colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap moves the selection and repaints the preview with the color the adapter
                // now reports.
                adapter.setSelectedPosition(position);
                accountBg.setBackgroundColor(adapter.getSelectedColor());
            }
        });
        String color = getIntent().getStringExtra(EXTRA_COLOR);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (!TextUtils.isEmpty(color)) {
            adapter.setSelectedColor(Color.parseColor(color));
            accountBg.setBackgroundColor(adapter.getSelectedColor());
        }
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the adapter's selected color and closes, which hands the result back to
                // the caller's onActivityResult.
                Intent data = new Intent().putExtra(EXTRA_RESULT_COLOR, adapter.getSelectedColor());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
