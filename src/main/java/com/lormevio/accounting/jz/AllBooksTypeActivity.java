/*
 * Lists every book of the current user with its all-time income and spending. loadBooks fetches
 * the books, then runs a statistics query for each one and waits for its first result, building an
 * ordered map from book to a two-number array. The subscriber copies the map's keys and values
 * into two parallel lists, books and totals, which the adapter reads at the same position.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.functions.Func1;

/**
 * 总账本: each of the user's books with its income and spending of all time.
 */
public class AllBooksTypeActivity extends BaseActivity {
    /**
     * books and totals are parallel: position i of totals holds the pair of numbers for book i, so
     * the two lists are only ever changed together, in onNext.
     */
    private final List<BooksType> books = new ArrayList<>();
    private final List<double[]> totals = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_books_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("总账本");

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return books.size();
            }

            @Override
            public BooksType getItem(int position) {
                return books.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_all_books_item, parent, false);
                // Of each totals array, index 0 is shown as income and index 1 as spending.
                BooksType b = books.get(position);
                JZImageView icon = ViewFinder.find(view, R.id.books_icon);
                icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(b.getIcon()).color(b.getColor()));
                ((TextView) ViewFinder.find(view, R.id.books_name)).setText(b.getName());
                ((TextView) ViewFinder.find(view, R.id.books_income))
                        .setText("收入 " + AppUtils.formatMoney(totals.get(position)[0], false, false));
                ((TextView) ViewFinder.find(view, R.id.books_spending))
                        .setText("支出 " + AppUtils.formatMoney(totals.get(position)[1], false, false));
                return view;
            }
        };
        ((ListView) findViewById(R.id.books_list)).setAdapter(adapter);
        loadBooks();
    }

    private void loadBooks() {
        final User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getBooksTypeService().getUserBooksTypes(this, user)
                .map(new Func1<List<BooksType>, Map<BooksType, double[]>>() {
                    @Override
                    public Map<BooksType, double[]> call(List<BooksType> list) {
                        // LinkedHashMap keeps the order of the service's list, so keySet and
                        // values come back in matching order and the rows follow the books' order.
                        Map<BooksType, double[]> result = new LinkedHashMap<>();
                        for (BooksType b : list) {
                            // Each book's totals come from a blocking wait on the first value of
                            // its statistics query, so the queries run one after another inside
                            // this map step.
                            result.put(b, DataManager.getInstance().getStatisticsService()
                                    .getTotalStatistics(getApplicationContext(), null, 3, user, b.getBooksId(), null)
                                    .toBlocking().first());
                        }
                        return result;
                    }
                })
                .compose(JZApp.<Map<BooksType, double[]>>workerThreadChange())
                .subscribe(new Subscriber<Map<BooksType, double[]>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the lists keep their previous contents, which on first load
                        // means an empty screen.
                        log.error("load books totals failed", e);
                    }

                    @Override
                    public void onNext(Map<BooksType, double[]> result) {
                        // Both lists are cleared and refilled in the same call so their positions
                        // never drift apart.
                        books.clear();
                        totals.clear();
                        books.addAll(result.keySet());
                        totals.addAll(result.values());
                        adapter.notifyDataSetChanged();
                    }
                }));
    }
}
