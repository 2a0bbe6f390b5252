/*
 * Backs a RecyclerView of fund accounts, binding each FundAccountMoney row to a colored card and,
 * for credit-card rows, to bill or repayment info cached per fund id by updateCreditInfo. When a
 * row's holder reports onItemSelected, the adapter switches into sort mode, which shows delete
 * buttons and lets rows move through onItemMove; leaving sort mode through setMode or changeMode
 * saves the new order. Deleting asks for confirmation twice and loads the account through a worker
 * chain. It then takes a loan, credit-card or plain-fund path, and each successful path ends in
 * removeFromList, which drops the row, posts a bus event and schedules a sync.
 */
package com.lormevio.accounting.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountDetail;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.FundAccountChangedEvent;
import com.lormevio.accounting.event.RefreshEvent2;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FundAccountAdapter extends SwipeableAdapter implements ItemTouchHelperAdapter {

    /**
     * Source-only marker for int fields and parameters meant to hold MODE_NORMAL or MODE_SORT; it
     * performs no checks, so any int still compiles.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Sortable {
    }

    /**
     * MODE_NORMAL hides the per-row delete buttons and MODE_SORT shows them; going from MODE_SORT
     * back to MODE_NORMAL saves the row order.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SORT = 1;

    /**
     * Credit-card details keyed by fund id, filled by updateCreditInfo and read when binding rows
     * with parent id "3" and when deleting a credit card. It is cleared only when setItems
     * replaces the list, so entries survive appends.
     */
    private HashMap<String, AccountDetail> creditInfos = new HashMap<>(2);

    /**
     * Changed only through changeMode, directly or via setMode, which also rebinds rows so the
     * delete buttons appear or disappear.
     */
    @Sortable
    private int mode = MODE_NORMAL;

    /**
     * Holds one row's views plus a back reference to the adapter, so selection callbacks can
     * switch the adapter's mode.
     */
    public static class FundViewHolder extends SwipeableViewHolder {

        ViewGroup container;

        TextView nameView;
        TextView memoView;
        TextView leftMoneyView;
        ImageView deleteView;
        TextView creditDateView;
        View memoDivider;
        TextView creditMemoView;
        JZImageView iconView;

        private FundAccountAdapter adapter;

        public FundViewHolder(FundAccountAdapter adapter, View view) {
            super(adapter, view);
            this.adapter = adapter;
            container = (ViewGroup) view.findViewById(R.id.container_view);

            nameView = (TextView) view.findViewById(R.id.account_name);
            memoView = (TextView) view.findViewById(R.id.account_memo);
            leftMoneyView = (TextView) view.findViewById(R.id.account_left_money);
            iconView = (JZImageView) view.findViewById(R.id.fund_icon);
            deleteView = (ImageView) view.findViewById(R.id.delete_account);
            creditDateView = (TextView) view.findViewById(R.id.credit_date);
            memoDivider = view.findViewById(R.id.credit_memo_div);
            creditMemoView = (TextView) view.findViewById(R.id.credit_memo);
        }

        /**
         * Picking a row up enters sort mode once, passing this holder's position so that row is
         * not rebound while held, and logs an analytics event; the row is then enlarged by 10% as
         * feedback. If the adapter is already sorting, only the scale changes.
         */
        @Override
        public void onItemSelected() {
            if (adapter.getMode() != MODE_SORT) {
                adapter.changeMode(MODE_SORT, getAdapterPosition());
                MobclickAgent.onEvent(JZApp.getAppContext(), "fund_sort", "资金-排序");
            }
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        /**
         * Undoes the enlargement from onItemSelected before the base class handles the release.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            super.onItemClear();
        }
    }

    /**
     * Swiping is turned off so rows can only be moved, not swiped away, which is why onItemDismiss
     * does nothing.
     */
    public FundAccountAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        getTouchCallback().setSwipeEnable(false);
    }

    /**
     * A null list is ignored entirely. A non-append call clears both the rows and the cached
     * credit info, so credit details must be supplied again through updateCreditInfo after a
     * reload. An append keeps both and adds the new rows after the old ones, and either way the
     * whole list is redrawn.
     */
    @Override
    public void setItems(List items, boolean append) {
        if (items != null) {
            if (!append) {
                data.clear();
                creditInfos.clear();
            }

            data.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches info under its credit card's fund id, replacing any earlier entry, then refreshes
     * only the first row with that id. If no row matches yet, the entry is still kept and used
     * once a matching row is bound. Example: with rows [A, B, C] and info for B, only index 1 is
     * refreshed.
     */
    public void updateCreditInfo(AccountDetail info) {
        String creditId = info.getCreditExtra().getFundAccount().getFundId();
        creditInfos.put(creditId, info);

        int len = data.size();
        int creditIndex = -1;
        for (int i = 0; i < len; i++) {
            FundAccountMoney money = data.get(i);
            if (creditId.equals(money.getFundId())) {
                creditIndex = i;
                break;
            }
        }

        if (creditIndex >= 0) {
            notifyItemChanged(creditIndex);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Ids come from the fund id's hash so they follow an account as rows move, and positions past
     * the end fall back to the position itself. Two fund ids with equal hashes would share an id.
     */
    @Override
    public long getItemId(int position) {
        return position < getItemCount() ? data.get(position).getFundId().hashCode() : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((FundViewHolder) holder, position);
    }

    /**
     * Listeners are attached once per holder and read the holder's current adapter position on
     * every click, so they still point at the right row after rows are moved or removed.
     */
    public FundViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_fund_account_left, parent, false);

        final FundViewHolder holder = new FundViewHolder(this, itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder that has been removed or not yet laid out reports a negative position;
                // such clicks are logged and dropped.
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= data.size()) {
                    new Logger().warn("onClick with illegal adapter position !");
                    return;
                }

                String fundId = data.get(pos).getFundId();
                String fundtype = data.get(pos).getParentId();
                // Loan parent ids open the loan record screen, and every other account opens the
                // fund detail screen, with an extra analytics event for credit cards. The mode is
                // reset afterwards, which saves the order if the user was sorting.
                if ("10".equals(fundtype) || "11".equals(fundtype)) {
                    Intent intent = LoanOwedRecordActivity.getStartIntent(getContext(), fundId);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = FundAccountDetailActivity.getStartIntent(getContext(), fundId);
                    getContext().startActivity(intent);
                    if ("3".equals(fundtype)) {
                        MobclickAgent.onEvent(JZApp.getAppContext(), "credit_detail", "信用卡详情");
                    }
                }

                setMode(MODE_NORMAL);
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position may be stale or -1 here; confirmDelete bounds-checks it before
                // using it.
                confirmDelete(holder.getAdapterPosition());
            }
        });

        return holder;
    }

    /**
     * Holders are recycled, so every branch below sets visibility of the memo, delete button,
     * credit date and credit memo explicitly, keeping state from a previous row from leaking into
     * this one.
     */
    public void bindItemHolder(FundViewHolder holder, int position) {
        holder.container.postInvalidate();

        FundAccountMoney item = data.get(position);

        if (TextUtils.isEmpty(item.getMemo())) {
            holder.memoView.setVisibility(View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(item.getMemo());
        }

        if (mode == MODE_SORT) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.INVISIBLE);
        }

        // A color string that parseColor rejects falls back to the theme's secondary text color
        // instead of failing the bind.
        int fundColor;
        try {
            fundColor = Color.parseColor(item.getColor());
        } catch (IllegalArgumentException e) {
            new Logger().warn("unknown color->" + item.getColor(), e);
            fundColor = ContextCompat.getColor(getContext(), R.color.skin_color_text_second);
        }
        holder.nameView.setText(item.getName());
        holder.leftMoneyView.setText(AppUtils.formatMoney(item.getMoney(), false, false));

        // A new background is built on every bind so each row gets its own fund color and pressed
        // effect.
        holder.itemView.setBackgroundDrawable(createBackground(fundColor));
        holder.iconView.setImageName(item.getIcon());

        // For credit cards the memo moves to the separate credit memo view with its divider, and
        // the regular memo view is reused for limit or bill text, overriding what was set above.
        if ("3".equals(item.getParentId())) {//信用卡
            if (!TextUtils.isEmpty(item.getMemo())) {
                holder.creditMemoView.setText(item.getMemo());
                holder.creditMemoView.setVisibility(View.VISIBLE);
                holder.memoDivider.setVisibility(View.VISIBLE);
            } else {
                holder.creditMemoView.setVisibility(View.GONE);
                holder.memoDivider.setVisibility(View.GONE);
            }

            AccountDetail detail = creditInfos.get(item.getFundId());
            // Until updateCreditInfo has supplied details for this card, the row shows a zero
            // limit and hides the date line.
            if (detail == null) {
                holder.memoView.setVisibility(View.VISIBLE);
                holder.memoView.setText(String.format("信用卡额度%.02f", 0f));
                holder.creditDateView.setVisibility(View.GONE);
            } else {
                // The nearer date decides the text: if the bill date comes first, the card limit
                // and days to the bill are shown; otherwise the last bill's month and amount and
                // days to repayment. Example: 3 days to bill and 15 to repay shows the limit and
                // the bill countdown of 3; 20 to bill and 5 to repay shows the bill amount and the
                // repayment countdown of 5. Equal counts take the repayment branch.
                if (detail.getDaysToBill() < detail.getDaysToRepay()) {//账单日小于还款日
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.creditDateView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format("信用卡额度%.02f", detail.getCreditExtra().getQuota()));

                    if (detail.getDaysToBill() == 0) {
                        holder.creditDateView.setText("今天是账单日");
                    } else {
                        holder.creditDateView.setText(String.format(Locale.getDefault(), "距账单日%d天", detail.getDaysToBill()));
                    }
                } else {//还款日小于账单日
                    holder.creditDateView.setVisibility(View.VISIBLE);
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format(Locale.getDefault(), "%d月账单金额：%.02f", detail.getBillMonth(), detail
                            .getBillMoney()));
                    if (detail.getDaysToRepay() == 0) {
                        holder.creditDateView.setText("今天是还款日");
                    } else {
                        holder.creditDateView.setText(String.format(Locale.getDefault(), "距还款日%d天", detail.getDaysToRepay()));
                    }
                }
            }

        } else {
            holder.creditDateView.setVisibility(View.GONE);
            holder.creditMemoView.setVisibility(View.GONE);
            holder.memoDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Only targets inside the list are accepted, and the base class performs the actual move; a
     * target past the end returns false and leaves the list unchanged.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log.d("onItemMove", String.format("from %d to %d", fromPosition, toPosition));
        if (toPosition < data.size()) {
            super.onItemMove(fromPosition, toPosition);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Out-of-range positions do nothing. The last remaining account can't be deleted, and a toast
     * says so. Otherwise the fund id is captured before the dialog opens, so later list changes
     * can't change which account is deleted.
     */
    private void confirmDelete(int pos) {
        if (pos < 0 || pos >= data.size()) {
            return;
        }
        MobclickAgent.onEvent(JZApp.getAppContext(), "fund_delete", "资金-删除");
        if (data.size() == 1) {
            Toast.makeText(getContext(), "至少要保留一个资金账户哦", Toast.LENGTH_SHORT).show();
        } else {
            final String fundid = data.get(pos).getFundId();
            new AlertDialog.Builder(getContext()).setMessage("确认要删除该资金账户么？").setPositiveButton("删除", new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteFund(fundid);
                }
            }).setNegativeButton("取消", null).show();
        }
    }

    /**
     * Loads the full account, then asks a second question: delete only the account or also its
     * records. The positive button keeps records (deleteRecords false) and the negative one
     * deletes them, with loan accounts getting wording about restoring data by rebuilding the
     * loan.
     */
    private void deleteFund(String fundid) {
        DataManager.getInstance().getFundAccountService().getFundAccount(getContext(), JZApp.getCurrentUser(), fundid).compose(JZApp.workerThreadChange()).subscribe(new Action1<FundAccount>
                () {
            @Override
            public void call(FundAccount account) {
                handleAccount(account);
            }

            public void handleAccount(final FundAccount account) {
                String parentId = account.getParent().getFundId();
                String msg;
                if (isLoanFund(parentId)) {
                    msg = "删除该账户后，是否将该借贷及相关账户的流水彻底删除，或仅删账户重建借贷后恢复数据？";
                } else {
                    msg = "删除该资金账户后，是否将展示在首页和报表的流水一并删除？";
                }

                new AlertDialog.Builder(getContext()).setMessage(msg).setPositiveButton(isLoanFund(parentId) ? "仅删账户保留数据" : "仅删除资金账户", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount(account, false);
                            }
                        }).setNegativeButton(isLoanFund(parentId) ? "彻底删除" : "一并删除", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount(account, true);
                    }
                }).show();
            }
        });
    }

    /**
     * Parent ids "10" and "11" are the loan types, matching the checks in the click handler and
     * deleteAccount; parentId must not be null.
     */
    private boolean isLoanFund(String parentId) {
        return parentId.equals("10") || parentId.equals("11");
    }

    public int getMode() {
        return mode;
    }

    /**
     * Passing -1 as the position makes changeMode refresh every row.
     */
    public void setMode(@Sortable int mode) {
        changeMode(mode, -1);
    }

    /**
     * Returns early when the mode is unchanged, so no save or refresh is repeated. Switching to
     * normal saves the order first. Rows are then rebound to show or hide delete buttons, skipping
     * changePos so the held row keeps its view. Example: with 5 rows and changePos 2, the ranges
     * (0,2) and (3,2) cover rows 0, 1, 3 and 4. A RefreshEvent2 is posted last.
     */
    public void changeMode(@Sortable int mode, int changePos) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        if (mode == MODE_NORMAL) {
            saveOrder();
        }

        if (changePos < 0 || changePos >= data.size()) {
            notifyItemRangeChanged(0, getItemCount());
        } else {
            notifyItemRangeChanged(0, changePos);
            notifyItemRangeChanged(changePos + 1, data.size() - changePos - 1);
        }

        JZApp.getEBus().post(new RefreshEvent2());
    }

    /**
     * Builds minimal FundAccount objects carrying only id, current user and a 1-based order
     * matching list position, so row 0 gets order 1.
     */
    public void saveOrder() {
        List<FundAccount> accounts = new ArrayList<>(data.size());
        int order = 1;
        for (FundAccountMoney money : data) {
            FundAccount account = new FundAccount(money.getFundId());
            account.setUser(JZApp.getCurrentUser());
            account.setOrder(order++);
            accounts.add(account);
        }

        persistOrder(accounts);
    }

    /**
     * The order is written through a worker chain. On completion a delayed sync is scheduled; on
     * error only a debug log is written and the list keeps its on-screen order.
     */
    private void persistOrder(List<FundAccount> accounts) {
        DataManager.getInstance().getFundAccountService().updateFundAccountOrder(JZApp.getAppContext(), accounts).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                JZApp.doDelaySync();
            }

            @Override
            public void onError(Throwable e) {
                new Logger().debug("saveOrder failed!", e);
            }

            @Override
            public void onNext(Integer result) {
                saveResult(result);
            }

            public void saveResult(Integer result) {
                new Logger().debug("saveOrder ok, change count %d", result);
            }
        });
    }

    /**
     * Returns a rounded card in the fund color. On Lollipop and later that card sits inside a
     * ripple tinted with the same color, with a ripple_mask-colored shape as the mask; earlier
     * versions use a state list whose pressed state gets a separate drawable of the same color.
     */
    private Drawable createBackground(int fundColor) {
        float cornerRadius = getContext().getResources().getDimension(R.dimen.def_corner_radius);

        GradientDrawable contentDrawable = new GradientDrawable();
        contentDrawable.setColor(fundColor);
        contentDrawable.setCornerRadius(cornerRadius);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable backDrawable = new GradientDrawable();
            backDrawable.setCornerRadius(cornerRadius);
            backDrawable.setColor(ContextCompat.getColor(getContext(), R.color.ripple_mask));

            return new RippleDrawable(ColorStateList.valueOf(fundColor), contentDrawable, backDrawable);
        } else {
            GradientDrawable topDrawable = new GradientDrawable();
            topDrawable.setColor(fundColor);
            topDrawable.setCornerRadius(cornerRadius);

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, topDrawable);
            // The wildcard entry must come after the pressed one because a state list uses the
            // first state that matches; in the other order the pressed drawable would never be
            // chosen.
            background.addState(StateSet.WILD_CARD, contentDrawable);

            return background;
        }
    }

    /**
     * Picks one of three delete paths by the account's parent id. Loans first load their LoanOwed
     * entries and go through deleteWithLoans. Credit cards delete through their cached
     * CreditExtra, so a card missing from creditInfos falls through to the plain fund delete.
     * Every path shows a failure toast on error and calls removeFromList only for a positive
     * result count.
     */
    private void deleteAccount(final FundAccount account, final boolean deleteRecords) {
        User user = JZApp.getCurrentUser();
        String parentId = account.getParent().getFundId();
        if ("10".equals(parentId) || "11".equals(parentId)) {//借贷
            DataManager.getInstance().getLoanOwedService().getLoanOweds(getContext(), user, account).compose(JZApp.workerThreadChange()).subscribe(new Action1<List<LoanOwed>>() {
                @Override
                public void call(List<LoanOwed> owedList) {
                    handleOwed(owedList);
                }

                public void handleOwed(List<LoanOwed> owedList) {
                    deleteWithLoans(account, owedList, deleteRecords);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError(throwable);
                }

                public void handleError(Throwable ex) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else if ("3".equals(parentId) && creditInfos.containsKey(account.getFundId())) {//信用卡
            // The containsKey check above guarantees this entry exists.
            CreditExtra extra = creditInfos.get(account.getFundId()).getCreditExtra();
            DataManager.getInstance().getCreditExtraService().deleteCreditExtra(getContext(), extra, deleteRecords).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(Integer result) {
                    saveResult(result);
                }

                public void saveResult(Integer result) {
                    if (result > 0) {
                        removeFromList(account, deleteRecords);
                    }
                }
            });
        } else {
            DataManager.getInstance().getFundAccountService().deleteFundAccount(getContext(), account, deleteRecords).compose(JZApp.workerThreadChange()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer result) {
                    handleResult(result);
                }

                public void handleResult(Integer result) {
                    if (result > 0) {
                        removeFromList(account, deleteRecords);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError(throwable);
                }

                public void handleError(Throwable ex) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Collects each loan's reminder, skipping nulls, to delete along with the account. When
     * charges are deleted too, each loan's charges are fetched and merged into one list through
     * onNext, and deleteLoanFundAccount runs only once the whole stream completes, so it gets the
     * full list. Otherwise the charges list stays empty. An empty owedList completes at once and
     * deletes the account with no reminders or charges.
     */
    private void deleteWithLoans(final FundAccount account, final List<LoanOwed> owedList, final boolean deleteCharges) {
        final List<Remind> reminders = new ArrayList<>();
        final List<UserCharge> charges = new ArrayList<>();

        final User user = JZApp.getCurrentUser();
        for (LoanOwed owe : owedList) {
            Remind remind = owe.getRemind();
            if (remind != null) {
                reminders.add(remind);
            }
        }

        if (deleteCharges) {
            Observable.from(owedList).flatMap(new Func1<LoanOwed, Observable<List<UserCharge>>>() {
                @Override
                public Observable<List<UserCharge>> call(LoanOwed loanOwed) {
                    return loadCharges(loanOwed);
                }

                public Observable<List<UserCharge>> loadCharges(LoanOwed owed) {
                    return DataManager.getInstance().getChargeService().getChargesInLoanOwed(getContext(), user, owed.getLoanId());
                }
            }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<List<UserCharge>>() {

                @Override
                public void onCompleted() {
                    DataManager.getInstance().getFundAccountService().deleteLoanFundAccount(getContext(), user, account, owedList, reminders, charges, deleteCharges).compose(JZApp
                            .workerThreadChange()).subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer result) {
                            handleResult(result);
                        }

                        public void handleResult(Integer integer) {
                            if (integer > 0) {
                                // Charges were deleted on this path, so removeFromList is told
                                // records went too and posts a UserChangedEvent.
                                removeFromList(account, true);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            handleError(throwable);
                        }

                        public void handleError(Throwable ex) {
                            Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(List<UserCharge> userCharges) {
                    collectCharges(userCharges);
                }

                public void collectCharges(List<UserCharge> charge) {
                    charges.addAll(charge);
                }
            });
        } else {
            DataManager.getInstance().getFundAccountService().deleteLoanFundAccount(getContext(), user, account, owedList, reminders, charges, deleteCharges).compose(JZApp
                    .workerThreadChange()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer result) {
                    handleResult(result);
                }

                public void handleResult(Integer integer) {
                    if (integer > 0) {
                        removeFromList(account, false);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError(throwable);
                }

                public void handleError(Throwable ex) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Removes the first row with the account's fund id and animates only that row; the loop breaks
     * right after removing, so it never iterates the changed list. If no row matches, nothing is
     * removed but the success toast, event and sync still run. Deleted records post a
     * UserChangedEvent; otherwise a FundAccountChangedEvent with the value 2 is posted.
     */
    private void removeFromList(FundAccount account, boolean deleteRecords) {
        int index = 0;
        for (FundAccountMoney money : data) {
            if (money.getFundId().equals(account.getFundId())) {
                data.remove(index);
                notifyItemRemoved(index);
                break;
            }
            index++;
        }

        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
        if (deleteRecords) {
            JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
        } else {
            JZApp.getEBus().post(new FundAccountChangedEvent(account, 2));
        }

        JZApp.doDelaySync();
    }
}
