package com.lormevio.accounting.jz;

import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestSupport;
import com.lormevio.accounting.ui.JZImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newUserSeesFourTabsAndEmptyHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> "0.00".equals(((TextView) activity.findViewById(R.id.income_money)).getText().toString()));
        assertEquals("记账", ((TextView) activity.findViewById(R.id.accounting_text)).getText().toString());
        assertEquals("报表", ((TextView) activity.findViewById(R.id.forms_text)).getText().toString());
        assertEquals("资金", ((TextView) activity.findViewById(R.id.fund_text)).getText().toString());
        assertEquals("更多", ((TextView) activity.findViewById(R.id.me_text)).getText().toString());
        assertEquals("0.00", ((TextView) activity.findViewById(R.id.spend_money)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_main).getVisibility());
        assertNotNull(((JZImageView) activity.findViewById(R.id.account_books)).getDrawable());
    }
}
