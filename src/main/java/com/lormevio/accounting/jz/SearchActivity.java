/*
 * Charge search. The keyboard's search key or the go button calls search, which trims the text,
 * hides the keyboard and runs searchCharges for the current user's current book on a worker
 * thread. The list it gets goes to the adapter, and empty text clears the list without a query. A
 * tap on a result opens its detail by id, and an AccountDeletedEvent reruns the search with
 * whatever text is in the box.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.AppUtils;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

/**
 * Searches the current book's charges by the words of their memo or category; a result opens
 * ChargeDetailActivity.
 */
public class SearchActivity extends BaseActivity {
    private EditText searchText;
    /**
     * Holds the items on screen; click positions index into its getItems list.
     */
    private ChargeListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(null);
        searchText = (EditText) findViewById(R.id.search_text);
        ListView list = (ListView) findViewById(R.id.search_list);
        adapter = new ChargeListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, which showResults replaces on every
                // search.
                startActivity(ChargeDetailActivity.newIntent(SearchActivity.this, adapter.getItems().get(position).getId()));
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    // Returning true consumes the search action; any other editor action falls
                    // through to the default handling.
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // A charge deleted from its detail leaves the results.
        addSubscription(JZApp.getEBus().toObservable(AccountDeletedEvent.class).subscribe(new Action1<AccountDeletedEvent>() {
            @Override
            public void call(AccountDeletedEvent event) {
                search();
            }
        }));
    }

    private void search() {
        String words = searchText.getText().toString().trim();
        // Blank text, such as "  " after trimming, clears the results and runs no query.
        if (words.isEmpty()) {
            showResults(Collections.<ChargeItemData>emptyList());
            return;
        }
        // The keyboard is hidden only when a query runs, so clearing the box leaves it up.
        AppUtils.hideSoftInput(searchText);
        User user = JZApp.getCurrentUser();
        // The book is read from the user at call time, so a search after a book switch looks in
        // the new book.
        addSubscription(DataManager.getInstance().getChargeQueryService()
                .searchCharges(getApplicationContext(), user, user.getBooksType().getBooksId(), words)
                .compose(JZApp.<List<ChargeItemData>>workerThreadChange())
                .subscribe(new Action1<List<ChargeItemData>>() {
                    @Override
                    public void call(List<ChargeItemData> items) {
                        showResults(items);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("search failed", throwable);
                        // On failure the previous results stay on screen.
                        showToast("搜索失败");
                    }
                }));
    }

    private void showResults(List<ChargeItemData> items) {
        adapter.setItems(items, false);
        // length counts the untrimmed text, so the empty view shows when a query found nothing and
        // also for a box of only spaces; a truly empty box hides it.
        findViewById(R.id.search_empty).setVisibility(items.isEmpty() && searchText.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
