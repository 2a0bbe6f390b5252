/*
 * Drives the main ledger screen. It loads the current book's charges in pages of day groups into a
 * ChargeAdapter, and shows the month's income and spend and a budget message or alert. It also
 * manages the floating buttons, the date header, pull-to-add and an optional end-of-year summary
 * banner. Data arrives through Rx subscriptions switched back by JZApp.workerThreadChange() and
 * through an app event bus that calls the reload methods. Scroll state (scrollY, itemHeight,
 * dateOffset) ties the list position to the date header and to which month the summary shows. A
 * charge added or edited elsewhere comes back through onActivityResult as a PendingCharge, which
 * is scrolled to and highlighted once its page has been loaded.
 */
package com.lormevio.accounting.jz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.JZLinearLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeAdapter;
import com.lormevio.accounting.adapter.ChargeItemAnimator;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeGroup;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.RecordResultEvent;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BudgetDialog;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.AccountExpiredEvent;
import com.lormevio.accounting.event.BookChangedEvent;
import com.lormevio.accounting.event.BooksEvent;
import com.lormevio.accounting.event.OpenBooksEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.RefreshMainEvent;
import com.lormevio.accounting.event.SyncCompleteEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.AddIconDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LoadingDrawable;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.ChargeCallbacks;
import com.lormevio.accounting.utils.Logger;
import com.e.a.SkinManager;
import com.e.a.SkinResources;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Main tab fragment; it is its own click listener for every button it wires in initViews and its
 * own charge listener for the adapter.
 */
@SuppressWarnings("WeakerAccess")
public class AccountFragment extends BaseFragment implements View.OnClickListener, ChargeCallbacks.OnChargeListener {

    /**
     * Number of items asked for per page; a page returning at least this many groups keeps the
     * adapter's "has more" flag on.
     */
    private static final int PAGE_SIZE = 7;
    /**
     * Request code for a new record; onActivityResult turns it into pending type 0, which animates
     * with PAYLOAD_ADD.
     */
    private final static int REQUEST_ADD_RECORD = 0x111;
    /**
     * Request code for editing an existing record; it becomes pending type 1 and animates with
     * PAYLOAD_MODIFY.
     */
    private final static int REQUEST_EDIT_RECORD = 0x112;

    /**
     * The floating date header and the three float buttons are looked up at the end of initViews,
     * so nothing in initViews may touch them before those assignments.
     */
    TextView dateText;
    FloatingActionButton moreButton;
    FloatingActionButton searchButton;
    FloatingActionButton scrollUpButton;

    private View rootView;
    private ChargeAdapter adapter;
    /**
     * True while an add or edit screen launched from here is open; onChargeChangedEvent uses it to
     * skip a list reload that onActivityResult will do itself. It is saved across recreation under
     * "mIsToAddRecord".
     */
    private boolean toAddRecord = false;
    @SuppressWarnings("FieldCanBeLocal")
    private List<PendingCharge> pendingItems = new ArrayList<>(2);
    /**
     * Fixed row height used to turn an adapter position into a pixel offset and back; the maths
     * assumes every row has this height.
     */
    private float itemHeight;
    /**
     * Distance from the top of the pull container down to the date header, measured once after the
     * first layout.
     */
    private float dateOffset;
    /**
     * Running pixel offset of the list. Integer.MIN_VALUE means unknown or empty, which always
     * passes the "at top" test in updateDateHeader.
     */
    private int scrollY = Integer.MIN_VALUE;
    private Logger logger = new Logger("AccountFragment");
    private final int threshold = 200;
    /**
     * Kept apart from addSubscription so that each loadMonthSummary call can cancel the previous
     * request, and only the latest date can write to the summary views.
     */
    private Subscription monthSubscription;
    /**
     * Non-null only when the end-summary banner was inflated; closeEndSummary does nothing when it
     * is null.
     */
    private ViewStub endSummaryStub;
    /**
     * Extra height added to the empty-list image while the banner is shown: 60dp when inflated, 0
     * after it is closed.
     */
    private int endSummaryPadding = 0;

    /**
     * Posted with a 350 ms delay on pre-Lollipop devices after an add, to put the pull view's
     * progress back to full; onDestroyView removes it so it cannot run on a torn-down view.
     */
    private Runnable resetPullRunnable = new Runnable() {
        @Override
        public void run() {
            ((MainPullView) ViewFinder.find(rootView, R.id.account_content)).setProgress(1.0F);
        }
    };
    /**
     * Date last passed to loadMonthSummary; onListScrolled compares against it to avoid reloading
     * the summary for the same item date object.
     */
    private Date selectedDate = null;
    /**
     * Limits the budget alert to one showing per fragment instance, even though loadBudgets runs
     * many times.
     */
    private boolean budgetDialogShown = false;
    /**
     * Built lazily with skin colours baked in; refreshSkin nulls both so they are rebuilt with the
     * new skin.
     */
    private Animator.AnimatorListener collapseListener;
    private Animator.AnimatorListener expandListener;
    /**
     * Set when the book changes while the date header is visible; onResume then collapses the
     * float menu and clears it.
     */
    private boolean needRefresh = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree must exist before initViews and before any load whose callback writes into
        // it.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initViews();
        if (savedInstanceState != null) {
            // Restores whether an add or edit screen was still open when the fragment was
            // recreated.
            toAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }
        // Budgets, the first page of charges and the current month's summary load in parallel;
        // each writes its own views when it finishes.
        loadBudgets();
        loadUserCharges(null, false, false);
        loadMonthSummary(new Date(), false);
        // One bus subscription dispatches by event class. An event matching none of these branches
        // is ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountDeletedEvent) {
                    onChargeChangedEvent((AccountDeletedEvent) o);
                } else if (o instanceof RecordResultEvent) {
                    onAddRecordRequest((RecordResultEvent) o);
                } else if (o instanceof BookChangedEvent) {
                    onBookChanged((BookChangedEvent) o);
                } else if (o instanceof UserChangedEvent) {
                    onUserUpdated((UserChangedEvent) o);
                } else if (o instanceof BooksEvent) {
                    onChargeStatusChanged((BooksEvent) o);
                } else if (o instanceof SyncCompleteEvent) {
                    // A completed sync shows the loading strip and an expired account hides it;
                    // each maps to exactly one of the two loading methods.
                    showLoading();
                } else if (o instanceof AccountExpiredEvent) {
                    hideLoading();
                } else if (o instanceof RefreshEvent) {
                    closeEndSummary();
                } else if (o instanceof RefreshMainEvent) {
                    updateStatusBarPadding();
                }
            }
        }));
        return rootView;
    }

    /**
     * Shows the loading strip in place of the divider and starts a new LoadingDrawable in the
     * skin's colour. A skin colour of -1 means the skin does not define it, so a fixed grey is
     * used.
     */
    final void showLoading() {
        ViewFinder.find(rootView, R.id.iv_divider).setVisibility(View.GONE);
        ViewFinder.find(rootView, R.id.ll_loading).setVisibility(View.VISIBLE);
        ImageView loadingView = ViewFinder.find(rootView, R.id.iv_dataloading);
        SkinResources skinPackage = SkinManager.getInstance().getResources();
        int color = skinPackage.getColor("skin_color_data_loading");
        if (color == -1) {
            color = Color.parseColor("#cccccc");
        }
        LoadingDrawable drawable = new LoadingDrawable(color);
        loadingView.setImageDrawable(drawable);
        drawable.start();
    }

    /**
     * Does nothing unless the strip is visible, so repeated calls are harmless. It stops the
     * drawable before removing it, so its animation does not keep running after the view is
     * hidden.
     */
    final void hideLoading() {
        if (ViewFinder.find(rootView, R.id.ll_loading).getVisibility() == View.VISIBLE) {
            ViewFinder.find(rootView, R.id.iv_divider).setVisibility(View.VISIBLE);
            ImageView loadingView = ViewFinder.find(rootView, R.id.iv_dataloading);
            LoadingDrawable drawable = (LoadingDrawable) loadingView.getDrawable();
            if (drawable != null) {
                drawable.stop();
                loadingView.setImageDrawable(null);
            }
            ViewFinder.find(rootView, R.id.ll_loading).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so the flag is in the bundle that onCreateView reads back.
        outState.putBoolean("mIsToAddRecord", toAddRecord);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            // Position -1 closes any swiped-open row so it is not left open when the user returns.
            adapter.setOpenedPosition(-1);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        RecyclerView recyclerView = ViewFinder.find(rootView, R.id.account_list);
        // Any running item animation is finished and the animator removed before the view is
        // dropped, so no animation keeps working on detached rows.
        recyclerView.getItemAnimator().endAnimations();
        recyclerView.setItemAnimator(null);
        JZApp.getDefaultUIHandler().removeCallbacks(resetPullRunnable);
        // The month request is not tracked by addSubscription, so it is cancelled here by hand.
        if (monthSubscription != null && !monthSubscription.isUnsubscribed()) {
            monthSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    protected void refreshSkin() {
        super.refreshSkin();

        // Cached float-button listeners hold the old skin's tint; clearing them makes
        // getCollapseListener and getExpandListener build fresh ones.
        collapseListener = null;
        expandListener = null;

        ImageView loadingView = ViewFinder.find(rootView, R.id.iv_dataloading);
        LoadingDrawable ld = (LoadingDrawable) loadingView.getDrawable();
        // Recolours the loading drawable only when it is currently showing; a -1 colour means the
        // skin has none, and the old colour is kept.
        if (loadingView.getVisibility() == View.VISIBLE && ld != null) {
            SkinResources skinPackage = SkinManager.getInstance().getResources();
            int color = skinPackage.getColor("skin_color_data_loading");
            if (color != -1) {
                ld.setColor(color);
            }
        }

        updateFloatButtonTint();

        updateStatusBarPadding();
    }

    /**
     * Adds top padding equal to the status bar height when the activity draws under a translucent
     * status bar, and removes it otherwise. Both branches are posted to the title view so they run
     * on the UI thread after any pending layout pass.
     */
    final void updateStatusBarPadding() {
        final View title = ViewFinder.find(rootView, R.id.title);
        BaseActivity act = (BaseActivity) getActivity();
        if (act.isStatusBarTranslucent()) {
            title.post(new Runnable() {
                @Override
                public void run() {
                    title.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            title.post(new Runnable() {
                @Override
                public void run() {
                    title.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    private void initViews() {
        // The banner stays hidden if it was closed either under the global key or under the key
        // ending with the current user's id.
        if (!AppUtils.getBooleanPreference(getContext(), "endSummaryClosed", false) &&
                !AppUtils.getBooleanPreference(getContext(), "endSummaryClosed" + JZApp.getCurrentUser().getUserId(), false)) {
            endSummaryStub = (ViewStub) rootView.findViewById(R.id.vs_end_summary);
            // Inflating replaces the stub in its parent, which is why the check below tests
            // getParent() == null to tell that the banner is on screen.
            View summaryView = endSummaryStub.inflate();
            summaryView.findViewById(R.id.delete_end_summary).setOnClickListener(this);
            summaryView.findViewById(R.id.iv_end_summary).setOnClickListener(this);
        }
        updateStatusBarPadding();
        final RecyclerView list = ViewFinder.find(rootView, R.id.account_list);
        if (endSummaryStub != null && endSummaryStub.getParent() == null) {
            // With the banner shown, the list gets 116dp of top padding and bottom padding equal
            // to the tab bar height, and the empty image grows by 60dp.
            list.setPadding(0, AppUtils.dip2px(getContext(), 116), 0,
                    (int) getResources().getDimension(R.dimen.main_tab_height));
            endSummaryPadding = AppUtils.dip2px(getContext(), 60);
        }
        // JZLinearLayoutManager provides findFirstCompletelyVisibleItemView, which onListScrolled
        // needs.
        final JZLinearLayoutManager manager = new JZLinearLayoutManager(getActivity());
        list.setLayoutManager(manager);
        list.setItemAnimator(new ChargeItemAnimator());
        final ImageView addIcon = ViewFinder.find(rootView, R.id.take_account);
        final AddIconDrawable drawable = new AddIconDrawable();
        addIcon.setImageDrawable(drawable);
        ViewFinder.find(rootView, R.id.budget_msg).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_books).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_float_search).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_float_scroll_up).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_float_more).setOnClickListener(this);
        addIcon.setOnClickListener(this);
        rootView.findViewById(R.id.calendar_container).setOnClickListener(this);
        // The adapter is bound to the list and reports charge actions back to this fragment.
        adapter = new ChargeAdapter(getContext(), list);
        adapter.setOnChargeListener(this);
        list.setAdapter(adapter);
        updateDayOfMonth();
        final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is added up as the list moves; onListScrolled replaces the sum with an exact
                // value whenever the scroll state changes, so drift does not build up.
                scrollY = scrollY + dy;
                updateDateHeader(recyclerView, scrollY);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                onListScrolled(recyclerView, manager, newState);
            }
        };
        list.addOnScrollListener(onScrollListener);
        // onDown returns true so the detector keeps getting the rest of the gesture; a confirmed
        // single tap on the root closes any opened row.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                adapter.setOpenedPosition(-1);
                return false;
            }
        });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Sizes the empty-list image once it is laid out, and records the base height that
        // setPullOffset grows from.
        updateEmptyListPadding();
        final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);
        final MainPullView mainPullView = ViewFinder.find(rootView, R.id.account_content);
        // Pulling the list down plays the add icon's animation. A pull released past the refresh
        // point performs a click on the add button, which opens the add-record screen.
        mainPullView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onPullStart() {
                setPullOffset(0);
                drawable.start();
            }

            @Override
            public void onPulling(float progress) {
                // The empty-list image only stretches while the list is empty; with charges shown
                // the pull just animates the icon.
                if (emptyListView.getVisibility() == View.VISIBLE) {
                    setPullOffset((int) progress);
                }
            }

            @Override
            public void onPullEnd(boolean refresh) {
                setPullOffset(0);
                drawable.stop();
                if (refresh) {
                    MobclickAgent.onEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    ViewFinder.find(rootView, R.id.take_account).performClick();
                }
            }

            // grows the empty-list image by the pull distance, based on its measured height stored in the tag
            void setPullOffset(int offset) {
                // The tag is set by updateEmptyListPadding. Until it exists there is no base
                // height, so sizing is requested instead of stretching.
                if (emptyListView.getTag() != null) {
                    int baseHeight = (Integer) emptyListView.getTag();
                    ViewGroup.LayoutParams lp = emptyListView.getLayoutParams();
                    lp.height = baseHeight + offset;
                    emptyListView.setLayoutParams(lp);
                } else {
                    updateEmptyListPadding();
                }
            }
        });
        updateBooksIcon();
        // The root must be focusable and focused to get the key events the listener below handles.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Only a released back key is consumed, and only while some row is swiped open;
                // otherwise back passes on to the activity.
                if (adapter.getOpenedCount() > 0 && event.getAction() == KeyEvent.ACTION_UP &&
                        KeyEvent.KEYCODE_BACK == keyCode) {
                    consumed = true;
                    adapter.setOpenedPosition(-1);
                }
                return consumed;
            }
        });

        itemHeight = getResources().getDimension(R.dimen.charge_flow_item_height);

        // Measured after layout, because view tops are 0 before the first pass. By the time this
        // runs, dateText has been assigned a few lines below.
        list.post(new Runnable() {
            @Override
            public void run() {
                dateOffset = dateText.getTop() - mainPullView.getTop();
            }
        });
        dateText = (TextView) rootView.findViewById(R.id.btn_date_time);
        moreButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_more);
        searchButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_search);
        scrollUpButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_scroll_up);
        // Runs last because it reads the visibility of the buttons assigned just above.
        updateFloatButtonTint();
    }

    @SuppressWarnings("deprecation")
    private void updateFloatButtonTint() {
        SkinResources skinPackage = SkinManager.getInstance().getResources();
        ColorStateList primaryTint = skinPackage.getColorStateList("skin_color_float_btn_primary");
        ColorStateList secondTint = skinPackage.getColorStateList("skin_color_float_btn_second");
        if (primaryTint != null) {
            moreButton.setBackgroundTintList(scrollUpButton.getVisibility() != View.VISIBLE ? primaryTint : secondTint);
            searchButton.setBackgroundTintList(primaryTint);
            scrollUpButton.setBackgroundTintList(primaryTint);
        } else {
            ColorStateList defaultPrimaryTint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            ColorStateList defaultSecondTint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            moreButton.setBackgroundTintList(scrollUpButton.getVisibility() != View.VISIBLE ? defaultPrimaryTint : defaultSecondTint);
            searchButton.setBackgroundTintList(defaultPrimaryTint);
            scrollUpButton.setBackgroundTintList(defaultPrimaryTint);
        }
    }

    /**
     * At or above the list's top padding the float menu is hidden. Otherwise the row under the
     * date header is found and its date is shown in yyyy-MM-dd form.
     */
    private void updateDateHeader(RecyclerView recyclerView, int scrollY) {
        if (scrollY <= -recyclerView.getPaddingTop()) {
            // 列表滑动到顶部
            setFloatMenuVisible(false);
        } else {
            if (ViewFinder.find(rootView, R.id.btn_float_more).getVisibility() != View.VISIBLE) {
                setFloatMenuVisible(true);
            }
            // Row index at the header's vertical centre. For example, with itemHeight 60,
            // dateOffset 100, header height 40 and scrollY 200: (200 + 100 + (40 - 60) / 2) / 60 =
            // 290 / 60, which gives row 4.
            int index = (int) ((scrollY + dateOffset + (dateText.getHeight() - itemHeight) / 2f) / itemHeight);
            List<ChargeGroup> groups = adapter.getGroups();
            if (index >= 0 && index < groups.size()) {
                Date date;
                // A day-title row has no charge of its own, so the date comes from the charge row
                // right after it.
                if (groups.get(index).type == ChargeGroup.TYPE_DAY) {
                    date = groups.get(index + 1).chargeItem.getDate();
                } else {
                    date = groups.get(index).chargeItem.getDate();
                }
                Date lastDate = (Date) dateText.getTag();
                // The last shown date is kept in the view's tag; the same instant again skips
                // reformatting and setText.
                if (lastDate != null && date.getTime() == lastDate.getTime()) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                dateText.setText(sdf.format(date));
                dateText.setTag(date);
            }
        }
    }

    /**
     * Called when the scroll state changes and from refreshListScroll. It closes any opened row
     * and recomputes scrollY from the first fully visible row. It reloads budgets when back at the
     * top, and loads the month summary of the row's date.
     */
    private void onListScrolled(RecyclerView recyclerView, JZLinearLayoutManager manager, int newState) {
        adapter.setOpenedPosition(-1);
        View firstView = manager.findFirstCompletelyVisibleItemView();
        if (firstView != null) {
            int position = manager.getPosition(firstView);
            // Assumes uniform rows. For example, itemHeight 60, position 3 and top 20 give scrollY
            // 60 * 3 - 20 = 160.
            scrollY = (int) (itemHeight * position - firstView.getTop());
            boolean firstVisiblePos = position == 0;
            // At the top the budget message goes back to the budget view; further down,
            // loadMonthSummary is called with showBudget true, and the month's balance replaces
            // it.
            if (firstVisiblePos) {
                loadBudgets();
            }
            List<ChargeGroup> groups = adapter.getGroups();
            if (position >= 0 && position < groups.size()) {
                // As in updateDateHeader, a day-title row defers to the charge row after it.
                if (groups.get(position).type == ChargeGroup.TYPE_DAY) {
                    position = position + 1;
                }
                ChargeItemData chargeItemData = groups.get(position).chargeItem;
                if (chargeItemData != null && chargeItemData.getDate() != selectedDate) {
                    loadMonthSummary(chargeItemData.getDate(), !firstVisiblePos);
                }
            }
        }
    }

    private void updateBooksIcon() {
        JZImageView booksIcon = ViewFinder.find(rootView, R.id.account_books);
        // The book's icon and colour come from the current user's book type; an empty colour
        // string falls back to the card_1 colour.
        String icon = JZApp.getCurrentUser().getBooksType().getIcon();
        String color = JZApp.getCurrentUser().getBooksType().getColor();
        int colorValue;
        if (TextUtils.isEmpty(color)) {
            colorValue = ContextCompat.getColor(getContext(), R.color.card_1);
        } else {
            colorValue = Color.parseColor(color);
        }
        booksIcon.setImageState(new JZImageView.ImageStateBuilder().setIcon(icon).setColor(colorValue));
    }

    private void updateDayOfMonth() {
        TextView dateOfMonth = ViewFinder.find(rootView, R.id.calendar);
        // Day of month with a leading zero for single digits: day 5 gives "05", day 17 gives "17".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String text;
        if (day <= 9) {
            text = "0" + day;
        } else {
            text = day + "";
        }
        dateOfMonth.setText(text);
    }

    /**
     * Paints the budget chip with the skin's text colour and background when the skin provides
     * them, then writes the remaining or overspent amount.
     */
    private void updateBudgetMessage(BudgetOutData out) {
        TextView budgetMsg = ViewFinder.find(rootView, R.id.budget_msg);
        SkinResources skinPackage = SkinManager.getInstance().getResources();
        int budgetColor = skinPackage.getColor("skin_color_text_second");
        Drawable budgetBg = skinPackage.getDrawable("skin_btn_full_round_corner");
        if (budgetColor != -1) {
            budgetMsg.setTextColor(budgetColor);
        }
        if (budgetBg != null) {
            budgetMsg.setBackgroundDrawable(budgetBg);
        }

        DecimalFormat df = new DecimalFormat("0.00");
        String strBud;
        // null means there was no budget to report, so the chip offers to add one; onClick checks
        // for this exact text.
        if (null == out) {
            strBud = "添加预算";
        } else {
            // Budget minus spend. For example, budget 1000 and spend 1200 give left -200, shown as
            // the overspent label with 200.00; budget 1000 and spend 850 show 150.00 remaining.
            double left = out.budget.getBudgetMoney() - out.outMoney;
            strBud = left >= 0 ? ("剩余 " + df.format(Math.abs(left))) : ("超支 " + df.format(Math.abs(left)));
        }
        budgetMsg.setText(strBud);
    }

    @Override
    public boolean onBackPressed() {
        // Loads the next page after the last loaded date and leaves back to the activity.
        loadUserCharges(adapter.getLastDate(), true, false);
        return false;
    }

    private void onChargeChangedEvent(AccountDeletedEvent event) {
        // Reloads the first page unless an add or edit screen is still open, in which case
        // onActivityResult reloads instead; event type 2 always reloads. Budgets and this month's
        // summary reload every time.
        if (!toAddRecord || event.type == 2) {
            loadUserCharges(null, false, false);
        }
        loadBudgets();
        loadMonthSummary(new Date(), false);
    }

    /**
     * Shows the income and spend of the month containing date. When showBudget is true it also
     * replaces the budget chip with that month's balance, coloured by whether income is below
     * spend.
     */
    private void loadMonthSummary(final Date date, final boolean showBudget) {
        selectedDate = date;
        final User user = JZApp.getCurrentUser();
        // Cancels an in-flight request, so a slow answer for an earlier month cannot overwrite the
        // one just asked for.
        if (null != monthSubscription && (!monthSubscription.isUnsubscribed())) {
            monthSubscription.unsubscribe();
        }
        monthSubscription = DataManager.getInstance().getUserChargeService()
                .getMonthIncomeAndSpend(getContext(), user, user.getBooksType().getBooksId(), date)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<double[]>() {
                    @Override
                    public void call(double[] money) {
                        showMonthSummary(money);
                    }

                    // money[0] is income and money[1] is spend. The context check skips the update
                    // once the fragment is detached.
                    private void showMonthSummary(double[] money) {
                        Context context = getContext();
                        if (context != null) {
                            DecimalFormat df = new DecimalFormat("0.00");
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // Calendar months count from 0, hence the + 1 for the shown month
                            // number.
                            String incomeText = (calendar.get(Calendar.MONTH) + 1) + "月收入";
                            String spendText = (calendar.get(Calendar.MONTH) + 1) + "月支出";
                            ((TextView) ViewFinder.find(rootView, R.id.month_income)).setText(incomeText);
                            ((TextView) ViewFinder.find(rootView, R.id.month_spend)).setText(spendText);
                            ((TextView) ViewFinder.find(rootView, R.id.income_money)).setText(df.format(money[0]));
                            ((TextView) ViewFinder.find(rootView, R.id.spend_money)).setText(df.format(money[1]));
                            if (showBudget) {
                                TextView budgetView = ViewFinder.find(rootView, R.id.budget_msg);
                                // Writes the balance label. Because its text contains the balance
                                // word, onClick does not open a budget screen for it.
                                budgetView.setText((calendar.get(Calendar.MONTH) + 1) + "月结余:" + df.format(money[0] - money[1]));
                                // Income below spend uses the jieyu colour and background, and
                                // anything else the yusuan pair.
                                if (money[0] < money[1]) {
                                    budgetView.setTextColor(ContextCompat.getColor(context, R.color.jieyu));
                                    budgetView.setBackgroundResource(R.drawable.btn_full_round_corner_jieyu);
                                } else {
                                    budgetView.setTextColor(ContextCompat.getColor(context, R.color.yusuan));
                                    budgetView.setBackgroundResource(R.drawable.btn_full_round_corner_yusuan);
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showLoadError(throwable);
                    }

                    void showLoadError(Throwable error) {
                        Toast.makeText(JZApp.getAppContext(), "读取收入支出数据失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads one page of charges for the current book. A null date starts from the newest record,
     * and a date loads the page after it. Items are grouped by day off the main thread. reset is
     * passed to the adapter as its refresh flag, and pending makes the page end with
     * scrollToPendingItems.
     */
    private void loadUserCharges(Date date, final boolean reset, final boolean pending) {
        final User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getUserChargeService()
                .getChargeItems(getContext(), user, date, PAGE_SIZE, user.getBooksType().getBooksId())
                .map(new Func1<List<ChargeItemData>, List<ChargeGroup>>() {
                    @Override
                    public List<ChargeGroup> call(List<ChargeItemData> userCharges) {
                        return ChargeGroup.fromChargeItems(userCharges);
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<ChargeGroup>>() {
                    @Override
                    public void onNext(List<ChargeGroup> itemData) {
                        handleCharges(itemData);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        new Logger().error("main loadUserCharge failed!", error);
                    }

                    // An empty first load (reset false) shows the empty state. An empty later page
                    // (reset true) only ends paging, so charges already loaded stay visible.
                    void handleCharges(List<ChargeGroup> itemData) {
                        if (itemData == null || itemData.size() == 0) {
                            if (!reset) {
                                showCharges(null, false, pending);
                            } else {
                                adapter.setLoadingMore(false);
                                adapter.setHasMore(false);
                            }
                        } else {
                            showCharges(itemData, reset, pending);
                        }
                    }
                }));
    }

    /**
     * Sizes the empty-list image to its drawable's aspect ratio at its laid-out width, adds the
     * banner height and half the add icon's height plus one pixel, and stores the result in the
     * tag as the pull base height. For example: drawable 400×200, width 1080 gives 540, plus 0
     * banner plus 100 / 2 + 1 gives 591.
     */
    private void updateEmptyListPadding() {
        final ImageView addIcon = ViewFinder.find(rootView, R.id.take_account);
        final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);
        emptyListView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = emptyListView.getDrawable();
                // Posted, because the width is 0 before layout; without a drawable nothing is
                // sized and the tag stays unset.
                if (drawable != null) {
                    float ratio = ((float) drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
                    int listHeight = (int) (ratio * emptyListView.getWidth());
                    listHeight += endSummaryPadding;
                    ViewGroup.LayoutParams lp = emptyListView.getLayoutParams();
                    lp.height = listHeight + addIcon.getHeight() / 2 + 1;
                    emptyListView.setLayoutParams(lp);
                    emptyListView.setTag(lp.height);
                }
            }
        });
    }

    private void showCharges(List<ChargeGroup> itemData, boolean refresh, final boolean pending) {

        final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);

        adapter.setLoadingMore(false);
        // The empty state clears the adapter, resets scrollY to unknown and hides the float menu
        // if the date header is showing.
        if (itemData == null || itemData.size() == 0) {
            adapter.setHasMore(false);
            emptyListView.setVisibility(View.VISIBLE);
            updateEmptyListPadding();
            adapter.setGroups(null, false, true);
            scrollY = Integer.MIN_VALUE;
            if (dateText.getVisibility() == View.VISIBLE) {
                setFloatMenuVisible(false);
            }
        } else {
            emptyListView.setVisibility(View.GONE);
            // Fewer than PAGE_SIZE groups means this was the last page.
            adapter.setHasMore(itemData.size() >= PAGE_SIZE);
            adapter.setGroups(itemData, refresh, true);
            // Both branches are posted so they run after the adapter change has been laid out,
            // when positions and visible rows are valid.
            if (pending) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPendingItems();
                    }
                });
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshListScroll();
                    }
                });
            }
        }
    }

    /**
     * Goes through the pending records in order. A record not yet in the adapter triggers loading
     * the next page, which calls back here. A found record is removed, highlighted and, if off
     * screen, scrolled to before its change animation runs.
     */
    private void scrollToPendingItems() {
        RecyclerView recyclerView;
        recyclerView = ViewFinder.find(rootView, R.id.account_list);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        boolean scrollTo;
        for (Iterator<PendingCharge> iterator = pendingItems.iterator(); iterator.hasNext(); ) {
            final PendingCharge pending = iterator.next();
            final int position = adapter.indexOf(pending.charge);
            // Not loaded yet: the next page is requested with pending true and the loop stops; the
            // record stays queued for that call.
            if (position < 0) {
                loadUserCharges(adapter.getLastDate(), true, true);
                break;
            } else {
                iterator.remove();
            }
            // Adapter positions here are one more than the index from indexOf; the highlight and
            // the notifyItemChanged calls below use the same + 1.
            adapter.setHighlightPosition(position + 1);
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition() + 1;
            int lastPos = layoutManager.findLastCompletelyVisibleItemPosition();
            // Above the first fully visible row, the list scrolls to two rows before the record,
            // clamped at 0. For example, position 1 scrolls to 0.
            if (position < firstVisItem) {
                int last = Math.max(0, position - 2);
                layoutManager.scrollToPosition(last);
                scrollTo = true;
            } else if (position > lastPos) {
                // Below the last fully visible row, the list scrolls one row past the record so it
                // is not flush with the bottom, except within the last two items.
                layoutManager.scrollToPosition(position < adapter.getItemCount() - 2 ? position + 1 : position);
                scrollTo = true;
            } else {
                scrollTo = false;
            }
            if (scrollTo) {
                // After a scroll, the change animation waits 350 ms for the scroll to settle. The
                // remaining queue is then cleared and the loop stops, so at most one scrolled-to
                // record is animated per call.
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(position + 1, pending.type == 0 ? ChargeItemAnimator.PAYLOAD_ADD : ChargeItemAnimator.PAYLOAD_MODIFY);
                        refreshAfterAdd();
                        pendingItems.clear();
                    }
                }, 350);
                break;
            } else {
                // Already on screen: the change animation runs at once and the loop goes on to the
                // next pending record.
                adapter.notifyItemChanged(position + 1, pending.type == 0 ? ChargeItemAnimator.PAYLOAD_ADD : ChargeItemAnimator.PAYLOAD_MODIFY);
                refreshAfterAdd();
            }
        }
    }

    /**
     * On devices below Lollipop the pull view's progress is reset after a delay. In every case the
     * scroll-derived state is recomputed for the changed list.
     */
    private void refreshAfterAdd() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            JZApp.getDefaultUIHandler().postDelayed(resetPullRunnable, 350);
        }
        refreshListScroll();
    }

    /**
     * Reuses onListScrolled as if the list had just settled, so scrollY, budgets, the month
     * summary and the date header match the new content.
     */
    private void refreshListScroll() {
        RecyclerView recyclerView = ViewFinder.find(rootView, R.id.account_list);
        JZLinearLayoutManager manager = (JZLinearLayoutManager) recyclerView.getLayoutManager();
        onListScrolled(recyclerView, manager, RecyclerView.SCROLL_STATE_SETTLING);
        updateDateHeader(recyclerView, scrollY);
    }

    /**
     * A budget counts as the "all" budget when its bill type equals "all".
     */
    private boolean isAllBudget(Budget budget) {
        return budget.getBillType().equals("all");
    }

    /**
     * Loads today's budgets for the current book. Each is paired with the amount charged in its
     * date range and bill type, and once all are done the budget chip and alert are updated.
     * Nothing happens without a context.
     */
    private void loadBudgets() {
        if (getContext() != null) {
            final User user = JZApp.getCurrentUser();
            addSubscription(DataManager.getInstance().getBudgetService().getBudgets(getContext(), user, user.getBooksType(), new Date())
                    .flatMap(new Func1<List<Budget>, Observable<List<Budget>>>() {
                        @Override
                        public Observable<List<Budget>> call(List<Budget> budgets) {
                            // within each budget type the "all" budget is moved to the front of its group
                            List<Budget> list = new LinkedList<>();
                            if (budgets.size() > 0) {
                                // pos counts type-0 budgets seen so far and index counts type-1
                                // ones. An "all" budget of type 1 goes in at pos and one of any
                                // other type at pos + index, which is where that type's run
                                // begins.
                                int pos = 0, index = 0;
                                for (Budget budget : budgets) {
                                    list.add(budget);
                                    Budget last = list.get(list.size() - 1);
                                    if (last.getType() == 0) {
                                        pos++;
                                        if (isAllBudget(last)) {
                                            list.remove(last);
                                            list.add(0, last);
                                        }
                                    } else if (last.getType() == 1) {
                                        index++;
                                        if (isAllBudget(last)) {
                                            list.remove(last);
                                            list.add(pos, last);
                                        }
                                    } else {
                                        if (isAllBudget(last)) {
                                            list.remove(last);
                                            list.add(pos + index, last);
                                        }
                                    }
                                }
                            }
                            return Observable.<List<Budget>>just(list);
                        }
                    })
                    .flatMap(new Func1<List<Budget>, Observable<Budget>>() {
                        @Override
                        public Observable<Budget> call(List<Budget> budgets) {
                            return Observable.from(budgets);
                        }
                    })
                    .flatMap(new Func1<Budget, Observable<BudgetOutData>>() {
                        @Override
                        public Observable<BudgetOutData> call(final Budget budget) {
                            // Each budget is zipped with its charge total into a BudgetOutData;
                            // flatMap merges these, so the order they arrive in can differ from
                            // the sorted order.
                            return Observable.just(budget)
                                    .zipWith(DataManager.getInstance().getUserChargeService().getChargeMoney(getContext(), user, user.getBooksType(),
                                            budget.getStartDate(), budget.getEndDate(), budget.getBillType()),
                                            new Func2<Budget, Double, BudgetOutData>() {
                                                @Override
                                                public BudgetOutData call(Budget budget, Double aDouble) {
                                                    return new BudgetOutData(budget, aDouble);
                                                }
                                            }
                                    );
                        }
                    })
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<BudgetOutData>() {
                        // Collects results in the order they arrive; the chip and alert are only
                        // decided in onCompleted, once the full list is known.
                        List<BudgetOutData> budgets = new ArrayList<>();

                        @Override
                        public void onNext(BudgetOutData budgetOutData) {
                            collectOutData(budgetOutData);
                        }

                        @Override
                        public void onCompleted() {
                            // An empty list still completes, so the chip switches to the
                            // add-budget text and no alert is shown.
                            pickBudgetForMessage(this.budgets);
                            showBudgetAlert(this.budgets);
                        }

                        @Override
                        public void onError(Throwable error) {
                            logger.error("getBudgetWithDate failed->", error);
                            // A failure shows a toast and neither the chip nor the alert is
                            // updated.
                            Toast.makeText(getContext(), "读取预算支出数据失败", Toast.LENGTH_SHORT).show();
                        }

                        void collectOutData(BudgetOutData out) {
                            if (out != null) {
                                budgets.add(out);
                            }
                        }
                    }));
        }
    }

    /**
     * Passes the chosen budget, or null when none qualifies, to showBudgetDialog, which ignores
     * null.
     */
    private void showBudgetAlert(List<BudgetOutData> budgets) {
        BudgetOutData picked = null;
        if (budgets.size() > 0) {
            for (BudgetOutData budget : budgets) {
                // Picks the first budget not yet reminded whose remainder is at or below its
                // remind amount. For example, budget 1000, spent 850 and remind 200 give -50, so
                // it triggers the alert.
                if (budget.budget.getBudgetMoney() - budget.outMoney - budget.budget.getRemindMoney() <= 0 &&
                        budget.budget.getHasRemind() == 0) {
                    picked = budget;
                    break;
                }
            }
        }
        showBudgetDialog(picked);
    }

    /**
     * Shows the first overspent budget. With none overspent it shows the first in the list, and an
     * empty list gives null, the add-budget text.
     */
    private void pickBudgetForMessage(List<BudgetOutData> out) {
        BudgetOutData picked = null;
        if (out.size() > 0) {
            for (BudgetOutData budget : out) {
                if (budget.budget.getBudgetMoney() < budget.outMoney) {
                    picked = budget;
                    break;
                }
            }
            if (picked == null) {
                picked = out.get(0);
            }
        }
        updateBudgetMessage(picked);
    }

    /**
     * Saves a budget's changed remind flag on a worker thread; the result is only logged.
     */
    private void updateBudgetRemind(Budget budget) {
        addSubscription(
                DataManager.getInstance().getBudgetService().updateBudget(getContext(), budget)
                        .subscribeOn(JZApp.workerScheduler())
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                logUpdate(integer);
                            }

                            void logUpdate(Integer integer) {
                                new Logger().debug("integer ->" + integer);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                logUpdateError(throwable);
                            }

                            void logUpdateError(Throwable error) {
                                new Logger().error("updateBudget failed ->", error);
                            }
                        })
        );
    }

    /**
     * Shows the alert once per fragment instance. Dismissing it marks the budget as reminded and
     * saves it, so the check in showBudgetAlert skips it next time.
     */
    private void showBudgetDialog(final BudgetOutData budget) {
        if (budget != null) {
            final BudgetDialog dialog = new BudgetDialog(getActivity());
            dialog.setBudgetData(budget);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Budget bud = budget.budget;
                    bud.setHasRemind(1);
                    updateBudgetRemind(bud);
                }
            });
            // The dialog is new on each call, so budgetDialogShown is the check that actually
            // stops a second alert.
            if (!dialog.isShowing() && !budgetDialogShown) {
                dialog.show();
                budgetDialogShown = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Context context;
        boolean expand;
        switch (v.getId()) {
            // Opens the add-record screen for a result; toAddRecord stays true until
            // onActivityResult clears it.
            case R.id.take_account:
                context = getContext();
                MobclickAgent.onEvent(context, "main_add_record", "首页-记一笔");
                startActivityForResult(new Intent(context, AddRecordActivity.class), REQUEST_ADD_RECORD);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                toAddRecord = true;
                break;
            case R.id.account_books:
                MobclickAgent.onEvent(getContext(), "open_account_books", "首页-打开账本");
                // Opening the books is handed to whoever listens on the bus.
                JZApp.getEBus().post(new OpenBooksEvent());
                break;
            case R.id.budget_msg:
                context = getContext();
                MobclickAgent.onEvent(context, "tab_budget", "首页-预算");
                String text = ((TextView) ViewFinder.find(rootView, R.id.budget_msg)).getText().toString();
                // The chip's current text picks the action: the add-budget text opens the add
                // screen, a month balance does nothing, and anything else opens the budget list.
                if ("添加预算".equals(text)) {
                    startActivity(AddBudgetActivity.getStartIntent(context, null));
                } else if (!text.contains("结余")) {
                    startActivity(new Intent(context, BudgetActivity.class));
                }
                break;
            case R.id.calendar_container:
                MobclickAgent.onEvent(getContext(), "main_calendar", "首页-日历");
                startActivity(new Intent(getContext(), DayChargeActivity.class));
                break;
            case R.id.btn_float_search:
                MobclickAgent.onEvent(getContext(), "main_search", "首页-搜索");
                startActivity(new Intent(getContext(), SearchActivity.class));
                break;
            case R.id.btn_float_scroll_up:
                MobclickAgent.onEvent(getContext(), "main_to_top", "首页-回到顶部");
                RecyclerView recyclerView = ViewFinder.find(rootView, R.id.account_list);
                // Scrolling to the top lands at or above the padding test in updateDateHeader,
                // which hides the float menu.
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.btn_float_more:
                if (scrollUpButton == null) {
                    logger.error("???? vScrollTop is null!");
                    break;
                }
                // The menu counts as collapsed when the scroll-up button is not visible, so a
                // click toggles it.
                expand = scrollUpButton.getVisibility() != View.VISIBLE;
                if (expand) {
                    MobclickAgent.onEvent(getContext(), "main_float_expand", "首页-按键展开");
                } else {
                    MobclickAgent.onEvent(getContext(), "main_float_collapsed", "首页-按键收起");
                }
                animateFloatButtons(expand);
                break;
            case R.id.iv_end_summary:
                openEndSummary();
                break;
            case R.id.delete_end_summary:
                showEndSummaryDialog();
                break;
            default:
                break;
        }
    }

    /**
     * A registered user gets the summary web page for their user id; anyone else is asked to log
     * in first.
     */
    private void openEndSummary() {
        User currentUser = JZApp.getCurrentUser();
        if (currentUser.isUserRegistered()) {
            String url = "http://app.example/5/zd/?cuserId=" + currentUser.getUserId();
            logger.debug("拼接URL ..." + url);
            AppUtils.openWebPage(getContext(), url, true);
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle("温馨提示")
                    .setMessage("您当前未登录 ，请登录后再查看账单吧！")
                    .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getContext(), LoginActivity.class));
                        }
                    })
                    .setNegativeButton("关闭", null)
                    .show();
        }
    }

    private void showEndSummaryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("再次查看2016年账单，可点击“更多”上方的广告栏哦！");
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeEndSummary();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Hides the banner, moves the list up to 46dp of top padding, drops the banner height from the
     * empty image and records the close under the global key. It does nothing if the banner was
     * never inflated.
     */
    final void closeEndSummary() {
        if (endSummaryStub != null) {
            endSummaryStub.setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.account_list).setPadding(0, AppUtils.dip2px(getContext(), 46), 0,
                    (int) getResources().getDimension(R.dimen.main_tab_height));
            endSummaryPadding = 0;
            updateEmptyListPadding();
            AppUtils.setPreference(getContext(), "endSummaryClosed", true);
        }
    }

    /**
     * Slides the search and scroll-up buttons between their own spots and the "more" button's spot
     * over 200 ms, and swaps the "more" icon to its matching animated drawable. The collapse
     * listener hides the two buttons at the end, and the expand listener changes the "more" tint
     * at the start.
     */
    private void animateFloatButtons(boolean expand) {
        Animatable icon = (Animatable) moreButton.getDrawable();
        // Running icon and button animations are stopped first, so a quick second tap starts from
        // the current state instead of fighting the old animation.
        if (icon.isRunning()) {
            icon.stop();
        }
        scrollUpButton.animate().cancel();
        searchButton.animate().cancel();

        // Distances from each button up to the "more" button. For example, more at top 1500 and
        // search at 1300 give 200, so search starts 200px down, on top of "more", and slides to 0.
        int searchOffset = (moreButton.getTop() - searchButton.getTop());
        int scrollUpOffset = (moreButton.getTop() - scrollUpButton.getTop());

        if (expand) {
            moreButton.setImageResource(R.drawable.ic_plus_to_close_ad);
            searchButton.setVisibility(View.VISIBLE);
            scrollUpButton.setVisibility(View.VISIBLE);
            searchButton.setTranslationY(searchOffset);
            scrollUpButton.setTranslationY(scrollUpOffset);

            searchButton.animate().translationY(0).setDuration(200).start();
            scrollUpButton.animate().translationY(0).setDuration(200).setListener(getExpandListener()).start();
        } else {
            moreButton.setImageResource(R.drawable.ic_close_to_plus_ad);

            searchButton.setTranslationY(0);
            scrollUpButton.setTranslationY(0);
            searchButton.animate().translationY(searchOffset).setDuration(200).start();
            scrollUpButton.animate().translationY(scrollUpOffset).setDuration(200).setListener(getCollapseListener()).start();
        }
        // setImageResource put a new drawable on the button, so it is read again before being
        // started.
        icon = (Animatable) moreButton.getDrawable();
        icon.start();
    }

    /**
     * Shows or hides the date header and the "more" button together with a 200 ms fade. Showing
     * also expands the secondary buttons, and hiding collapses them.
     */
    private void setFloatMenuVisible(boolean expand) {
        dateText.animate().cancel();
        moreButton.animate().cancel();

        if (expand) {
            animateFloatButtons(true);
            dateText.setAlpha(0);
            moreButton.getContentBackground().setAlpha(0);
            dateText.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            // The button's background fades through its content background alpha from 0 to 255,
            // while the header fades with the view alpha.
            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 0, 255).setDuration(200).start();
            dateText.animate().alpha(1).setDuration(200).setListener(null).start();
        } else {
            animateFloatButtons(false);
            dateText.setAlpha(1);
            moreButton.getContentBackground().setAlpha(1);

            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 255, 0).setDuration(200).start();
            // Only after the fade ends, or is cancelled, through EmptyAnimatorListener, are the
            // header and button made invisible.
            dateText.animate().alpha(0).setDuration(200).setListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moreButton.setVisibility(View.INVISIBLE);
                    dateText.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes clear toAddRecord whatever the result; only RESULT_OK queues the
        // returned charge.
        if (requestCode == REQUEST_ADD_RECORD || requestCode == REQUEST_EDIT_RECORD) {
            toAddRecord = false;
            if (resultCode == Activity.RESULT_OK) {
                int type = requestCode == REQUEST_ADD_RECORD ? 0 : 1;
                UserCharge charge = data.getParcelableExtra(AddRecordActivity.RESULT_ADD_RECORD);
                pendingItems.add(new PendingCharge(charge, type));
                if (type == 0) {
                    // Only new records prepare the adapter for an insertion; edits just reload.
                    adapter.prepareAdd();
                }
                // Reloads the first page with pending true, so scrollToPendingItems runs once the
                // list is updated.
                loadUserCharges(null, false, true);
                loadMonthSummary(new Date(), false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onAddRecordRequest(RecordResultEvent event) {
        // An edit request from the bus opens the edit screen for that record under
        // REQUEST_EDIT_RECORD.
        toAddRecord = true;
        startActivityForResult(AddRecordActivity.getStartIntent(getContext(), event.item.getCharge()), REQUEST_EDIT_RECORD);
    }

    private void onBookChanged(BookChangedEvent event) {
        loadBudgets();
    }

    /**
     * When the user actually changed, the loading strip is hidden and everything tied to the user
     * is reloaded: date, charges, budgets, summary and book icon.
     */
    private void onUserUpdated(UserChangedEvent event) {
        if (event.changed) {
            hideLoading();
            updateDayOfMonth();
            loadUserCharges(null, false, false);
            loadBudgets();
            loadMonthSummary(new Date(), false);
            updateBooksIcon();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            setFloatMenuVisible(false);
            needRefresh = false;
        }
    }

    private void onChargeStatusChanged(BooksEvent event) {
        // Event type 5 only refreshes the book icon. Type 2 also reloads budgets and marks the
        // float menu to collapse on the next resume if it is showing.
        if (event.type == 5) {
            updateBooksIcon();
        } else if (event.type == 2) {
            if (dateText.getVisibility() == View.VISIBLE) {
                needRefresh = true;
            }
            updateBooksIcon();
            loadBudgets();
        }
    }

    /**
     * Built once per skin: at the end of a collapse it hides both secondary buttons and sets the
     * "more" tint to the primary colour, falling back to the app resource when the skin has none.
     */
    private Animator.AnimatorListener getCollapseListener() {
        if (collapseListener == null) {
            SkinResources pkg = SkinManager.getInstance().getResources();
            ColorStateList primaryTint = pkg.getColorStateList("skin_color_float_btn_primary");
            if (primaryTint == null) {
                primaryTint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            }
            final ColorStateList finalColor = primaryTint;
            collapseListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchButton.setVisibility(View.INVISIBLE);
                    scrollUpButton.setVisibility(View.INVISIBLE);
                    moreButton.setBackgroundTintList(finalColor);
                }
            };
        }
        return collapseListener;
    }

    /**
     * Built once per skin: at the start of an expand it sets the "more" tint to the second colour,
     * with the same fallback.
     */
    private Animator.AnimatorListener getExpandListener() {
        if (expandListener == null) {
            SkinResources pkg = SkinManager.getInstance().getResources();
            ColorStateList secondTint = pkg.getColorStateList("skin_color_float_btn_second");
            if (secondTint == null) {
                secondTint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            }
            final ColorStateList finalColor = secondTint;
            expandListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreButton.setBackgroundTintList(finalColor);
                }
            };
        }
        return expandListener;
    }

    /**
     * Base listener with empty start and end. A cancel is routed to onAnimationEnd and a repeat to
     * onAnimationStart, so a cancelled fade or slide still applies its final visibility and tint.
     */
    class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            onAnimationStart(animation);
        }
    }

    /**
     * A record returned from the add or edit screen with its kind: type 0 is an add and 1 an edit,
     * and this picks the change animation payload.
     */
    static class PendingCharge {
        final UserCharge charge;
        final int type;

        PendingCharge(UserCharge charge, int type) {
            this.charge = charge;
            this.type = type;
        }
    }
}
