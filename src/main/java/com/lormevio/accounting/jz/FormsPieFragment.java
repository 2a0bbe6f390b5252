/*
 * Shows a pie chart and a list that break down income or expense for one period, grouped either by
 * category or by member, plus the matching total. The period comes in through the arguments bundle
 * or later through onFilterChanged, and lives in statisticsCycle, rangeStart and rangeEnd. The
 * type tabs set recordType, and the popup sets typeFilter. loadData reads all of these fields,
 * turns the cycle into a segment type and optional Calendar bounds, and starts two async queries:
 * one for the grouped items and one for the totals. The grouped items fill the adapter and the pie
 * view, or show an empty placeholder, and the totals fill the header text. Tapping a row opens the
 * bill flow for that category or member with the same period.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormsListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.CategoryFormItem;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.data.MemberFormItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.FundFormPieView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;
import com.e.a.SkinManager;
import com.e.a.SkinResources;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FormsPieFragment extends BaseFragment implements View.OnClickListener, FormsFragment.FormsFilterListener {

    /**
     * Bundle keys written by newInstance and read back by readArguments, so both sides must use
     * the same constants.
     */
    private static final String PARAM_CHARGE_START = "PARAM_CHARGE_START";
    private static final String PARAM_DATE_RANGE_START = "PARAM_DATE_RANGE_START";
    private static final String PARAM_DATE_RANGE_END = "PARAM_DATE_RANGE_END";
    private static final String PARAM_STATISTICS_CYCLE = "PARAM_STATISTICS_CYCLE";

    private Date startDate;
    private Date rangeStart;//统计的时间范围的起始日期
    private Date rangeEnd;//统计时间范围的结束日期

    /**
     * Selects how loadData queries: 0 maps to segment type 1, 1 to segment type 2, and 3 to
     * segment type 4 with both bounds. Every other value, including 2, maps to segment type 3 with
     * no dates.
     */
    private int statisticsCycle;

    private FormsListAdapter adapter;
    private View rootView;
    private PopupWindow typePopup;
    private View typePopupView;

    /**
     * Read by loadData to pick the member or the category query, and by the popup to highlight the
     * current choice.
     */
    private int typeFilter = 0; // 0-类别统计 1-成员统计

    private Logger logger = new Logger();


    /**
     * loadData passes the opposite flag to the form service: 1 is sent as 0 and 0 as 1. showTotal
     * uses this value to decide which total to show.
     */
    private int recordType = 0;//0 支出 1 收入

    /**
     * -1 stands for a null range date, and readArguments turns it back into null. Statistics cycle
     * 3 needs both range ends, cycle 2 none, and the other cycles need rangeStart.
     */
    public static FormsPieFragment newInstance(@NonNull Date startDate, @Nullable Date rangeStart, @Nullable Date rangeEnd, int type) {
        FormsPieFragment fragment = new FormsPieFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_STATISTICS_CYCLE, type);
        bundle.putLong(PARAM_CHARGE_START, startDate.getTime());
        bundle.putLong(PARAM_DATE_RANGE_START, rangeStart == null ? -1 : rangeStart.getTime());
        bundle.putLong(PARAM_DATE_RANGE_END, rangeEnd == null ? -1 : rangeEnd.getTime());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters here. The arguments must be read before isDateRangeReady can check them,
        // and initViews must create the adapter before loadData's callbacks write into it.
        rootView = inflater.inflate(R.layout.fragment_forms_pie, container, false);
        readArguments();
        initViews();
        // The loading indicator is shown even when the range is not ready yet. It stays visible
        // until an item query completes or fails.
        showLoading();
        if (isDateRangeReady()) {
            loadData();
        }
        return rootView;
    }

    /**
     * Cycle 3 uses an explicit start and end, and cycle 2 (all) no dates. The other cycles need
     * only the start, because loadData leaves the end null for them.
     */
    private boolean isDateRangeReady() {
        if (statisticsCycle == 3) {
            return rangeStart != null && rangeEnd != null;
        } else {
            return statisticsCycle == 2 || rangeStart != null;
        }
    }

    private void showLoading() {
        if (rootView != null) {
            ViewFinder.find(rootView, R.id.form_pie_loading).setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (rootView != null) {
            ViewFinder.find(rootView, R.id.form_pie_loading).setVisibility(View.GONE);
        }
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys fall back to -1, and a missing cycle falls back to 0.
            long start = bundle.getLong(PARAM_CHARGE_START, -1);
            long rangeStartTime = bundle.getLong(PARAM_DATE_RANGE_START, -1);
            long rangeEndTime = bundle.getLong(PARAM_DATE_RANGE_END, -1);
            statisticsCycle = bundle.getInt(PARAM_STATISTICS_CYCLE);
            startDate = new Date(start);
            // The -1 sentinel leaves the field as it was, which is null on a fresh instance.
            if (rangeStartTime != -1) {
                rangeStart = new Date(rangeStartTime);
            }
            if (rangeEndTime != -1) {
                rangeEnd = new Date(rangeEndTime);
            }
        }
    }

    private void initViews() {
        View pieView = rootView.findViewById(R.id.form_pie_header);
        View bottomDiv = rootView.findViewById(R.id.form_list_bottom_div);
        final ListView listView = ViewFinder.find(rootView, R.id.form_list);
        // The pie header and the bottom divider are moved out of the inflated layout and into the
        // list, so they scroll with the rows. A view may have only one parent, which is why each
        // one is detached first.
        listView.addHeaderView(AppUtils.detachFromParent(pieView));
        listView.addFooterView(AppUtils.detachFromParent(bottomDiv));
        adapter = new FormsListAdapter(getContext());
        listView.setAdapter(adapter);
        // Both tabs and the statistics-type button are routed to this fragment's onClick.
        ViewFinder.find(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_statistics_type).setOnClickListener(this);

        //点击item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header rows. With one header, position 1 is adapter item
                // 0, and clicks on the header are ignored.
                int headerCount = listView.getHeaderViewsCount();
                if (position < headerCount) {
                    return;
                }
                FormItem item = adapter.getItems().get(position - headerCount);
                String title = AppUtils.formatName(item.getName());
                Intent segueIntent;
                // Category rows open the bill flow by category id. Member rows also pass the
                // member color and the current recordType. Rows of any other item type do nothing.
                if (item instanceof CategoryFormItem) {
                    segueIntent = FormBillFlowActivity
                            .getStartIntent(getContext(), title, ((CategoryFormItem) item).getCategoryId(), statisticsCycle, rangeStart, rangeEnd, false);
                } else if (item instanceof MemberFormItem) {
                    MobclickAgent.onEvent(getContext().getApplicationContext(), "form_member_detail", "报表成员详情");
                    segueIntent = FormBillFlowActivity
                            .getMemberStartIntent(getContext(), title, ((MemberFormItem) item).getMemberId(), item.getColor(), statisticsCycle, rangeStart, rangeEnd,
                                    recordType, false);
                } else {
                    return;
                }
                getContext().startActivity(segueIntent);
            }
        });
    }

    @Override
    public void onFilterChanged(Date start, Date rangeStart, Date rangeEnd, int type) {
        // Replaces the whole period state. The reload happens only while the fragment is added,
        // because loadData needs a context and the inflated views.
        this.statisticsCycle = type;
        this.startDate = start;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        if (isAdded()) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tab updates the colors and the indicator right away, but reloads only once the
            // period is complete enough to query.
            case R.id.recordType_out:
                MobclickAgent.onEvent(getContext(), "form_out", "报表-支出");
                switchRecordType(0);
                if (isDateRangeReady())
                    loadData();
                break;
            case R.id.recordType_in:
                MobclickAgent.onEvent(getContext(), "form_in", "报表-收入");
                switchRecordType(1);
                if (isDateRangeReady())
                    loadData();
                break;
            case R.id.btn_statistics_type:
                showStatisticsTypePopup(v);
                break;
            // The popup entries set the grouping, close the popup if it is showing, and reload.
            case R.id.type_category:
                typeFilter = 0;
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                }
                loadData();
                break;
            case R.id.type_member:
                typeFilter = 1;
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                }
                loadData();
                break;
        }
    }

    private void showStatisticsTypePopup(View anchorView) {
        // The popup content is inflated once and its click listeners are attached once. A new
        // PopupWindow wraps it on every call.
        if (typePopupView == null) {
            typePopupView = LayoutInflater.from(getContext()).inflate(R.layout.view_forms_statistics_type, null);
            ViewFinder.find(typePopupView, R.id.type_category).setOnClickListener(this);
            ViewFinder.find(typePopupView, R.id.type_member).setOnClickListener(this);
        }
        // Passing true makes the popup focusable. The transparent background drawable lets it
        // close on a touch outside.
        typePopup = new PopupWindow(typePopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        typePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The content has not been laid out yet, so it is measured with UNSPECIFIED specs to get
        // its natural width for the offset below.
        typePopupView.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
        // Aligns the popup's right edge with the anchor's right edge, then shifts it 7dp further
        // left and 8dp up. Example: popup 120px, anchor 40px, 7dp = 14px at density 2 gives
        // -(120-40)-14 = -94.
        int xoffset = -(typePopupView.getMeasuredWidth() - anchorView.getWidth()) - AppUtils.dip2px(getContext(), 7);
        int yoffset = -AppUtils.dip2px(getContext(), 8);
        typePopup.showAsDropDown(anchorView, xoffset, yoffset);

        final JZImageView categoryIconView = ViewFinder.find(typePopupView, R.id.type_category_icon);
        final TextView categoryNameView = ViewFinder.find(typePopupView, R.id.type_category_name);
        final JZImageView memberIconView = ViewFinder.find(typePopupView, R.id.type_member_icon);
        final TextView memberNameView = ViewFinder.find(typePopupView, R.id.type_member_name);

        SkinResources skin = SkinManager.getInstance().getResources();

        int colorThird = skin.getColor("skin_color_text_third");
        int colorSecond = skin.getColor("skin_color_text_second");
        // The active grouping is drawn in the third text color and the other one in the second.
        if (typeFilter == 0) {
            categoryIconView.setImageColor(colorThird);
            categoryNameView.setTextColor(colorThird);
            memberIconView.setImageColor(colorSecond);
            memberNameView.setTextColor(colorSecond);
        } else {
            categoryIconView.setImageColor(colorSecond);
            categoryNameView.setTextColor(colorSecond);
            memberIconView.setImageColor(colorThird);
            memberNameView.setTextColor(colorThird);
        }
    }

    private void loadData() {
        // Snapshots the grouping and record type so the request and its callbacks use the values
        // from the time it was made. The record type is final so the totals callback can read it.
        int localType = typeFilter;
        final int localRecordType = recordType;
        final User user = JZApp.getCurrentUser();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        int segmentType;
        // Cycles 0 and 1 query from rangeStart with no end. Cycle 3 needs both ends. These calls
        // require the dates that isDateRangeReady checks.
        if (statisticsCycle == 1) {
            start.setTime(rangeStart);
            segmentType = 2;
            end = null;
        } else if (statisticsCycle == 0) {
            start.setTime(rangeStart);
            segmentType = 1;
            end = null;
        } else if (statisticsCycle == 3) {
            segmentType = 4;
            start.setTime(rangeStart);
            end.setTime(rangeEnd);
        } else {
            // Any other cycle queries without date bounds.
            start = null;
            end = null;
            segmentType = 3;
        }
        // The branch for record type 2 only logs and starts no query. The tabs set only 0 or 1.
        if (localRecordType == 2) {
            logger.debug("????");
        } else {
            // Leaves without querying when the fragment is detached or being removed. In that case
            // the loading state is not touched.
            if (getContext() == null || isDetached() || isRemoving()) {
                return;
            }
            if (localType == 1) {
                // The record type flag is inverted here. Income (1) is sent as 0 and expense (0)
                // as 1.
                addSubscription(DataManager.getInstance().getFormService()
                        .getMemberForms(getContext().getApplicationContext(), start, segmentType, user, localRecordType == 1 ? 0 : 1,
                                user.getBooksType().getBooksId(), end)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Subscriber<List<MemberFormItem>>() {
                            @Override
                            public void onNext(List<MemberFormItem> items) {
                                handleMembers(items);
                            }

                            @Override
                            public void onCompleted() {
                                // onNext fills the list and pie. onCompleted and onError both hide
                                // the loading indicator.
                                hideLoading();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                                logger.debug("loadData failed!", e);
                                hideLoading();
                            }

                            private void handleMembers(List<MemberFormItem> items) {
                                showMemberList(items);
                            }
                        }));
            } else {
                addSubscription(DataManager.getInstance().getFormService()
                        .getCategoryForms(getContext().getApplicationContext(), start, segmentType, user, localRecordType == 1 ? 0 : 1,
                                user.getBooksType().getBooksId(), end)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Subscriber<List<CategoryFormItem>>() {
                            @Override
                            public void onCompleted() {
                                hideLoading();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                                logger.debug("loadData failed!", e);
                                hideLoading();
                            }

                            @Override
                            public void onNext(List<CategoryFormItem> items) {
                                handleBills(items);
                            }

                            private void handleBills(List<CategoryFormItem> items) {
                                showBillList(items);
                            }
                        }));
            }
            // The totals query runs alongside the item query and does not depend on typeFilter.
            // The two results may arrive in either order.
            addSubscription(DataManager.getInstance().getFormService()
                    .getTotals(getContext().getApplicationContext(), start, segmentType, user, user.getBooksType().getBooksId(), end)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Action1<double[]>() {
                        @Override
                        public void call(double[] totals) {
                            handleTotals(totals);
                        }

                        private void handleTotals(double[] totals) {
                            // totals[0] is passed as income and totals[1] as expense. A null array
                            // leaves the previous total on screen.
                            if (totals != null) {
                                showTotal(localRecordType, totals[0], totals[1]);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            handleError(throwable);
                        }

                        private void handleError(Throwable e) {
                            // Only shows a toast. The loading indicator is handled by the item
                            // query.
                            Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }));
        }
    }

    private void switchRecordType(int recordType) {
        this.recordType = recordType;
        FundFormPieView pieView = ViewFinder.find(rootView, R.id.form_pie_view);
        // Resets the pie view's animation progress to 0 when the type changes.
        pieView.setAnimProgress(0);
        SkinResources skin = SkinManager.getInstance().getResources();
        int colorThird = skin.getColor("skin_color_text_third");
        int colorSecond = skin.getColor("skin_color_text_second");
        TextView recordTypeOut = ViewFinder.find(rootView, R.id.recordType_out);
        TextView recordTypeIn = ViewFinder.find(rootView, R.id.recordType_in);
        View indicatorView = ViewFinder.find(rootView, R.id.title_indicator);
        recordTypeOut.setTextColor(recordType == 0 ? colorThird : colorSecond);
        recordTypeIn.setTextColor(recordType == 1 ? colorThird : colorSecond);

        // Assumes every tab is as wide as the income tab. Income slides the indicator one width,
        // expense to 0, and any other value two widths. Example: a 180px tab puts income at 180.
        int indicatorX;
        int recordViewWidth = recordTypeIn.getWidth();
        if (recordType == 1) { // 收入
            indicatorX = recordViewWidth;
        } else if (recordType == 0) { // 支出
            indicatorX = 0;
        } else {
            indicatorX = 2 * recordViewWidth;
        }
        indicatorView.animate().translationX(indicatorX).start();
        ((ListView) ViewFinder.find(rootView, R.id.form_list)).setSelection(0);
    }


    private void showBillList(List<CategoryFormItem> items) {
        // The adapter is told whether the cycle is 0 and what the range start is, before any rows
        // are set.
        adapter.setDefaultCycle(statisticsCycle == 0);
        adapter.setStartDate(rangeStart);
        // A null or empty result hides the whole list, including the pie header inside it, and
        // shows the empty view instead.
        if (items == null || items.size() == 0) {
            ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            FundFormPieView pieView = ViewFinder.find(rootView, R.id.form_pie_view);
            // Copies the items into a List<FormItem>, because the adapter and the pie view both
            // take the supertype list.
            List<FormItem> formItems = new ArrayList<>(items);
            adapter.setData(formItems, false);
            pieView.setData(formItems, true);
        }
    }

    /**
     * Same flow as showBillList, applied to member items.
     */
    private void showMemberList(List<MemberFormItem> items) {
        adapter.setDefaultCycle(statisticsCycle == 0);
        adapter.setStartDate(rangeStart);
        if (items == null || items.size() == 0) {
            ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            FundFormPieView pieView = ViewFinder.find(rootView, R.id.form_pie_view);
            List<FormItem> formItems = new ArrayList<>(items);
            adapter.setData(formItems, false);
            pieView.setData(formItems, true);
        }
    }

    private void showTotal(int localRecordType, double totalIn, double totalOut) {
        TextView totalTextView = ViewFinder.find(rootView, R.id.total_money);
        TextView totalDescView = ViewFinder.find(rootView, R.id.total_money_desc);
        float total;
        String totalDesc;
        // Income shows totalIn and expense shows totalOut. Any other type shows the balance.
        // Example: in 3.5, out 1.25 gives 2.25. The value is narrowed to float before formatting.
        if (localRecordType == 1) {//收入
            total = (float) totalIn;
            totalDesc = "总收入";
        } else if (localRecordType == 0) {//支出
            total = (float) totalOut;
            totalDesc = "总支出";
        } else {
            total = (float) (totalIn - totalOut);
            totalDesc = "结余";
        }
        totalTextView.setText(AppUtils.formatMoney(total, false, false));
        totalDescView.setText(totalDesc);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The indicator animation is cancelled and the pie view released when the view is torn
        // down. rootView is still referenced at this point.
        ViewFinder.find(rootView, R.id.title_indicator).animate().cancel();
        ((FundFormPieView) ViewFinder.find(rootView, R.id.form_pie_view)).release();
    }
}
