/*
 * Lists the current user's fund accounts in a RecyclerView and keeps them current by listening on
 * the app event bus. loadAccounts fetches the accounts with their balances and, once they are in
 * the adapter, fetches the credit details and hands each one to the adapter. Account, deletion and
 * transfer events, and user changes flagged as real, trigger a full reload; RefreshEvent2 only
 * matches the 完成 button to the adapter's mode. The adapter owns the sort mode; this fragment only
 * reads it and resets it to normal.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.data.AccountDetail;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.FundAccountChangedEvent;
import com.lormevio.accounting.event.RefreshEvent2;
import com.lormevio.accounting.event.TransferDeletedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The 资金 tab: the user's fund accounts as cards with their balances (credit cards with their
 * quota and bill line), reloaded when accounts, the user, charges or transfers change. A long-press
 * drag sorts the cards; 完成 leaves sort mode, which saves the order. 转账 starts a new transfer.
 */
public class FundFragment extends BaseFragment {
    private FundAccountAdapter adapter;
    private View doneView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fund, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.fund_accounts);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FundAccountAdapter(list);
        list.setAdapter(adapter);

        doneView = view.findViewById(R.id.fund_done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the adapter back to MODE_NORMAL is how this screen leaves sort mode.
                adapter.setMode(FundAccountAdapter.MODE_NORMAL);
            }
        });
        view.findViewById(R.id.fund_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(FundTransferActivity.createIntent(getContext(), null));
            }
        });

        // Events are moved to the main thread before handling, since both branches touch the
        // adapter or views.
        addSubscription(JZApp.getEBus().toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof RefreshEvent2) {
                    // RefreshEvent2 only makes the screen re-check the adapter's mode and never
                    // reloads data.
                    doneView.setVisibility(adapter.getMode() == FundAccountAdapter.MODE_SORT ? View.VISIBLE : View.GONE);
                } else if (event instanceof FundAccountChangedEvent || event instanceof AccountDeletedEvent
                        || event instanceof TransferDeletedEvent
                        || (event instanceof UserChangedEvent && ((UserChangedEvent) event).changed)) {
                    // A UserChangedEvent reloads only when its changed flag is true; all other
                    // event types are ignored.
                    loadAccounts();
                }
            }
        }));
        loadAccounts();
    }

    /** Shows the current user's accounts, then the credit cards' details. */
    private void loadAccounts() {
        // The user is captured once, so the credit details are fetched for the same user as the
        // accounts even if the current user changes between the two requests.
        final User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getChargeService().getUserFundAccountMoneys(getContext(), user)
                .compose(JZApp.<List<FundAccountMoney>>workerThreadChange())
                .subscribe(new Action1<List<FundAccountMoney>>() {
                    @Override
                    public void call(List<FundAccountMoney> accounts) {
                        adapter.setItems(accounts, false);
                        // Chained after setItems, so the credit details are requested only once
                        // the new account list is in the adapter; a failed account load makes no
                        // credit request.
                        loadCreditDetails(user);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load fund accounts failed", throwable);
                    }
                }));
    }

    private void loadCreditDetails(User user) {
        addSubscription(DataManager.getInstance().getCreditExtraService().getAccountDetails(getContext(), user)
                .compose(JZApp.<List<AccountDetail>>workerThreadChange())
                .subscribe(new Action1<List<AccountDetail>>() {
                    @Override
                    public void call(List<AccountDetail> details) {
                        // Each detail is applied on its own; an empty list changes nothing.
                        for (AccountDetail detail : details) {
                            adapter.updateCreditInfo(detail);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load credit details failed", throwable);
                    }
                }));
    }
}
