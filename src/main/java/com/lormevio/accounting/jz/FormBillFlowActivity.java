/*
 * Lists the charges behind one report row. The two static factories pack into the intent the
 * title, cycle, range and book scope, plus either a category id or a member id with colour and
 * record type. onCreate shows the title, colour strip and period text, and loadCharges picks the
 * category or member query by which id is present. The list reloads from scratch after every
 * AccountDeletedEvent, and tapping a row opens ChargeDetailActivity for that charge.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.service.DataManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * The charges behind one report row: a category's, or those a member shares in (of the record
 * type's kind), over the report's period. allBooks lists them over all books instead of the
 * current one.
 */
public class FormBillFlowActivity extends BaseActivity {
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    private static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    private static final String EXTRA_COLOR = "EXTRA_COLOR";
    private static final String EXTRA_CYCLE = "EXTRA_CYCLE";
    private static final String EXTRA_RANGE_START = "EXTRA_RANGE_START";
    private static final String EXTRA_RANGE_END = "EXTRA_RANGE_END";
    private static final String EXTRA_RECORD_TYPE = "EXTRA_RECORD_TYPE";
    private static final String EXTRA_ALL_BOOKS = "EXTRA_ALL_BOOKS";

    /**
     * Holds the current result; item clicks read the charge id from its items by list position.
     */
    private ChargeListAdapter adapter;

    /** A category's charges; cycle as FormsFragment.FormsFilterListener (0 month, 1 year, 2 all, 3 range). */
    public static Intent getStartIntent(Context context, String title, String categoryId, int cycle, Date rangeStart, Date rangeEnd, boolean allBooks) {
        return baseIntent(context, title, cycle, rangeStart, rangeEnd, allBooks).putExtra(EXTRA_CATEGORY_ID, categoryId);
    }

    /** The charges a member shares in; recordType 0 spending, 1 income. */
    public static Intent getMemberStartIntent(Context context, String title, String memberId, int color, int cycle, Date rangeStart, Date rangeEnd,
                                              int recordType, boolean allBooks) {
        return baseIntent(context, title, cycle, rangeStart, rangeEnd, allBooks).putExtra(EXTRA_MEMBER_ID, memberId)
                .putExtra(EXTRA_COLOR, color).putExtra(EXTRA_RECORD_TYPE, recordType);
    }

    private static Intent baseIntent(Context context, String title, int cycle, Date rangeStart, Date rangeEnd, boolean allBooks) {
        // A null date is stored as -1, because a long extra cannot be null; dateExtra turns -1
        // back into null.
        return new Intent(context, FormBillFlowActivity.class).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_CYCLE, cycle)
                .putExtra(EXTRA_RANGE_START, rangeStart == null ? -1 : rangeStart.getTime())
                .putExtra(EXTRA_RANGE_END, rangeEnd == null ? -1 : rangeEnd.getTime())
                .putExtra(EXTRA_ALL_BOOKS, allBooks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_bill_flow);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // Only the member factory adds a colour, so category lists keep the strip as laid out.
        if (intent.hasExtra(EXTRA_COLOR)) {
            findViewById(R.id.form_flow_color).setBackgroundColor(intent.getIntExtra(EXTRA_COLOR, 0));
        }
        ((TextView) findViewById(R.id.form_flow_period)).setText(FormsFragment.formatPeriod(intent.getIntExtra(EXTRA_CYCLE, 0),
                dateExtra(EXTRA_RANGE_START), dateExtra(EXTRA_RANGE_END)));

        adapter = new ChargeListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.form_flow_list);
        listView.setAdapter(adapter);
        // The empty view shows whenever the adapter has no items, including before the first load
        // finishes.
        listView.setEmptyView(findViewById(R.id.form_flow_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight onto adapter.getItems(), which holds because this list
                // adds no header rows.
                startActivity(ChargeDetailActivity.newIntent(getContext(), adapter.getItems().get(position).getId()));
            }
        });
        // A charge deleted from its detail leaves the list.
        addSubscription(JZApp.getEBus().toObservable(AccountDeletedEvent.class).subscribe(new Action1<AccountDeletedEvent>() {
            @Override
            public void call(AccountDeletedEvent event) {
                loadCharges();
            }
        }));
        loadCharges();
    }

    /**
     * Rebuilds the query from the intent each time, so a reload after a deletion asks for the same
     * row and period.
     */
    private void loadCharges() {
        Intent intent = getIntent();
        int cycle = intent.getIntExtra(EXTRA_CYCLE, 0);
        // Cycle to segment as in FormsPieFragment: 0 month → 1, 1 year → 2, 3 range → 4, other all → 3.
        int segmentType = cycle == 0 ? 1 : cycle == 1 ? 2 : cycle == 3 ? 4 : 3;
        Calendar start = calendarExtra(EXTRA_RANGE_START);
        Calendar end = calendarExtra(EXTRA_RANGE_END);
        User user = JZApp.getCurrentUser();
        // A null booksId asks for all books; otherwise the current user's book is used, so a
        // signed-in user with a book is needed here.
        String booksId = intent.getBooleanExtra(EXTRA_ALL_BOOKS, false) ? null : user.getBooksType().getBooksId();
        Observable<List<ChargeItemData>> charges;
        if (intent.hasExtra(EXTRA_MEMBER_ID)) {
            // The record type is turned around for the query: recordType 1 (income) is passed as
            // itype 0, and 0 (spending) or any other value as itype 1.
            int itype = intent.getIntExtra(EXTRA_RECORD_TYPE, 0) == 1 ? 0 : 1;
            charges = DataManager.getInstance().getFormService().getMemberCharges(this, user, booksId,
                    intent.getStringExtra(EXTRA_MEMBER_ID), itype, start, segmentType, end);
        } else {
            charges = DataManager.getInstance().getFormService().getCategoryCharges(this, user, booksId,
                    intent.getStringExtra(EXTRA_CATEGORY_ID), start, segmentType, end);
        }
        addSubscription(charges.compose(JZApp.<List<ChargeItemData>>workerThreadChange()).subscribe(new Subscriber<List<ChargeItemData>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A failed query keeps whatever the list showed before and only toasts.
                log.error("loadCharges failed", e);
                showToast("加载记录失败");
            }

            @Override
            public void onNext(List<ChargeItemData> items) {
                // Replaces the shown items and writes the count, for example 共3笔 for three
                // charges; an empty result shows the empty view and 共0笔.
                adapter.setItems(items, false);
                ((TextView) findViewById(R.id.form_flow_count)).setText("共" + items.size() + "笔");
            }
        }));
    }

    private Date dateExtra(String name) {
        // -1 is the marker baseIntent writes for a missing date; any other value is epoch
        // milliseconds.
        long time = getIntent().getLongExtra(name, -1);
        return time == -1 ? null : new Date(time);
    }

    private Calendar calendarExtra(String name) {
        // Null in, null out; otherwise a Calendar in the default time zone set to the stored
        // instant.
        Date date = dateExtra(name);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
