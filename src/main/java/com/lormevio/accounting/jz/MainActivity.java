/*
 * Runs the app's main screen: a four-tab pager with a crossfading tab bar, a side drawer with a
 * grid of account books, a promotional banner, income and outflow totals, and a set of one-off
 * prompts (login hint, forced update, gesture lock, invitation letter). Database and network work
 * runs as RxJava observables registered through addSubscription, and the results are applied to
 * views in subscriber callbacks. Other components drive the screen through the shared event bus
 * read in subscribeEvents, and through activity results for the add, edit and sync-loading
 * screens. initViews must run before every other step, because the later callbacks assume the view
 * fields it fills are set.
 */
package com.lormevio.accounting.jz;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.e.a.SkinManager;
import com.e.a.SkinResources;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BooksAdapter;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.AccountExpiredEvent;
import com.lormevio.accounting.event.BannerUpdateEvent;
import com.lormevio.accounting.event.BooksEvent;
import com.lormevio.accounting.event.OpenBooksEvent;
import com.lormevio.accounting.event.RefreshMainEvent;
import com.lormevio.accounting.event.SwitchToAccountEvent;
import com.lormevio.accounting.event.SyncCompleteEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.BannerResponse;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.TintDrawable;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for both adding and editing a book; onActivityResult tells the two apart by the
     * returned book's operation type, not by the request.
     */
    private static final int REQUEST_ADD_BOOK = 16;

    /**
     * Key under which onActivityResult reads the added or edited BooksType back from the result
     * intent.
     */
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";

    /**
     * Returns the last banner response delivered by loadBannerData, or null until one arrives; a
     * BannerUpdateEvent is posted each time it is replaced, so readers can fetch it again then.
     */
    public BannerResponse getBannerData() {
        return bannerData;
    }

    /**
     * Can be set twice per load, first from the HTTP cache and then from the network, so the later
     * network copy wins.
     */
    private BannerResponse bannerData;

    /**
     * Created only after the sync-loading screen returns OK, and dismissed by the bus handler when
     * a UserChangedEvent reports a change.
     */
    private AlertDialog dataLoadingDialog;
    /**
     * Request code for SyncLoadingActivity, started from onNewIntent; an OK result shows
     * dataLoadingDialog and posts SyncCompleteEvent.
     */
    private static final int REQUEST_SYNC_LOADING = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initViews has to come first: the login check, book list, totals and banner callbacks all
        // write to views it looks up and stores.
        initViews();
        checkLoginState();
        DownloadService.init(this);
        SignatureService.init(this);

        // Only on re-creation, the tab colours are applied again through the UI handler, so they
        // run after the framework has restored the pager's saved page; initViews coloured the tabs
        // for page 0 before that.
        if (savedInstanceState != null) {
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTabSelection();
                }
            });
        }

        loadBooksList();
        loadTotalStatistics();

        loadBannerData();

        subscribeEvents();

        // Captured as final so the delayed callback below can read it; a restored activity never
        // shows the invitation popup.
        final boolean isFirstLaunch = savedInstanceState == null;

        // After 2 seconds on the worker scheduler, the signature and skin checks run off the main
        // thread; the popup touches views, so it is handed back to the UI thread with
        // runOnUiThread.
        addSubscription(Observable.timer(2L, TimeUnit.SECONDS, JZApp.workerScheduler()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                SignatureService.checkSignature();
                SkinManageActivity.checkSkinUpdate();
                if (isFirstLaunch) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInvitationPopup();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Kept so a second call to showInvitationPopup and onDestroy can dismiss a popup that is still
     * open.
     */
    private PopupWindow invitationPopup;
    /**
     * Set only once the delayed start in initViews has run; it repeats forever, so onDestroy
     * cancels it.
     */
    private ObjectAnimator booksAnimator;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The "fragment" extra selects a tab by name: indices 0 and 2 are the account and fund
        // pages in the order given to the adapter in initViews. Missing, empty or unknown names
        // leave the pager unchanged.
        String name =intent.getStringExtra("fragment");
        if(!TextUtils.isEmpty(name)){
            if(name.equals("accountFragment")){
                viewPager.setCurrentItem(0);
                updateTabIcons();
            }else if(name.equals("fundFragment")){
                viewPager.setCurrentItem(2);
                updateTabIcons();
            }else if(name.equals("accountFragment_loading")){
                viewPager.setCurrentItem(0);
                updateTabIcons();
                Intent syncIntent = new Intent(this, SyncLoadingActivity.class);
                startActivityForResult(syncIntent, REQUEST_SYNC_LOADING);
            }
        }
    }

    /**
     * Emits up to two responses: the cached copy first (forced from cache, so it works offline),
     * then a fresh network copy when a connection is available. Null results are skipped, so the
     * subscriber sees zero, one or two values, and each one fully re-decides whether the banner is
     * shown.
     */
    private void loadBannerData() {
        addSubscription(Observable.create(new Observable.OnSubscribe<BannerResponse>() {
            @Override
            public void call(Subscriber<? super BannerResponse> subscriber) {
                BannerResponse data = fetchBannerData(true);
                if (data != null)
                    subscriber.onNext(data);
                // Checked only after the cached read, so a stored banner can appear at once while
                // the network request is still running.
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    data = fetchBannerData(false);
                    if (data != null)
                        subscriber.onNext(data);
                }

                // Completes even when both fetches return null; fetchBannerData catches its own IO
                // errors, so onError is reached only by unexpected exceptions.
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BannerResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.debug("main-loadBannerData failed!", e);
                    }

                    @Override
                    public void onNext(BannerResponse bannerResponse) {
                        // Replaced on every emission; the banner field below keeps its previous
                        // value if a later response has no banner item.
                        bannerData = bannerResponse;

                        if (bannerData != null) {
                            JZApp.getEBus().post(new BannerUpdateEvent());
                            banner = bannerResponse.getBanner();
                        }

                        // The banner image loads only when there is an item, its image URL is not
                        // empty and its state is anything but "0". Otherwise the container is
                        // hidden and bannerDismissed is set, so leaving edit mode will not bring
                        // back an empty banner.
                        if (banner != null && !TextUtils.isEmpty(banner.getImageUrl())
                                && !"0".equals(banner.getState())) {
                            loadBannerImage(banner);
                        } else {
                            ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                            bannerDismissed = true;
                        }
                    }
                }));
    }

    /**
     * The banner item last taken from bannerData; the click handler opens its link, and
     * exitBooksEditMode restores the banner only while this is non-null.
     */
    private BannerResponse.BannerItem banner;
    /**
     * Becomes true when the user closes the banner or when no usable banner arrives; from then on,
     * edit-mode changes leave the banner container alone.
     */
    private boolean bannerDismissed = false;

    /**
     * Loads the banner bitmap with Picasso's blocking get(), which is why it runs inside an
     * Observable with threading supplied by workerThreadChange. An IOException goes to onError,
     * which only hides the container; bannerDismissed stays false.
     */
    private void loadBannerImage(final BannerResponse.BannerItem item) {
        addSubscription(Observable
                .create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber<? super Bitmap> subscriber) {
                        try {
                            String url = item.getImageUrl();
                            if (!url.startsWith("http")) {
                                url = url.replace("https", "http");
                            }
                            subscriber.onNext(Picasso.with(getApplicationContext()).load(url).get());
                            subscriber.onCompleted();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        log.debug("show main banner image failed!", e);
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }

                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // show the banner
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);

                        final ImageView view = (ImageView) findViewById(R.id.main_iv_banner);
                        if (view != null) {
                            // The height depends on the view's measured width, known only after
                            // layout, so the work waits for a global layout pass and unregisters
                            // the listener at once so it runs a single time.
                            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    ViewGroup.LayoutParams params = view.getLayoutParams();
                                    int viewWidth = view.getMeasuredWidth();
                                    // Keeps the bitmap's aspect ratio at the view's width: a
                                    // 1080x360 bitmap in a 720 px wide view gives 360 * 720 / 1080
                                    // = 240 px. The float cast keeps the product from being cut
                                    // short by integer division.
                                    params.height = (int) ((float) bitmap.getHeight() * viewWidth / bitmap.getWidth());
                                    // Only a banner taller than 60 dp pushes the book grid up: the
                                    // grid's bottom padding is set to the banner height so the
                                    // last row can scroll clear of it, and the top padding is kept
                                    // from the layout manager.
                                    if (params.height > AppUtils.dip2px(MainActivity.this, 60.0F)) {
                                        RecyclerView.LayoutManager layout = booksRecycler.getLayoutManager();
                                        booksRecycler.setPadding(0, layout.getPaddingTop(), 0, params.height);
                                    }
                                    view.setLayoutParams(params);
                                    view.setImageBitmap(bitmap);
                                }
                            });

                        }
                    }
                }));
    }

    /**
     * Fetches the banner JSON synchronously on the calling thread. With isLocal true the request
     * must be answered from OkHttp's cache; with no cached copy the response is unsuccessful and
     * null is returned. With isLocal false it must go to the network. Any IOException is logged
     * and also gives null.
     */
    private BannerResponse fetchBannerData(boolean isLocal) {
        BannerResponse response = null;
        Request.Builder reqest = new Request.Builder().get().cacheControl(isLocal ? CacheControl.FORCE_CACHE : CacheControl.FORCE_NETWORK)
                .url(ApiConstants.URL_BANNER);
        InputStreamReader reader = null;
        InputStream is = null;
        try {
            Response resp = JZApp.getOkHttpClient().newCall(reqest.build()).execute();
            if (resp.isSuccessful()) {
                Gson gson = new Gson();
                is = resp.body().byteStream();
                reader = new InputStreamReader(is);
                // Gson fills the whole BannerResponse from the body stream; the banner, image list
                // and link list read below all come from this one parse.
                response = gson.fromJson(reader, BannerResponse.class);

                // Only the network pass pre-fetches the banner, image and link icon pictures into
                // Picasso's cache; each URL is passed through formatUrl and then URL-decoded
                // first. The cached pass skips this, so opening from cache adds no image traffic.
                if (!isLocal && response.getBanner() != null) {
                    Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.formatUrl(response.getBanner().getImageUrl()))).fetch();
                }

                if (!isLocal && response.getImages().size() > 0) {
                    for (BannerResponse.BannerImage banner : response.getImages()) {
                        Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.formatUrl(banner.getImageUrl()))).fetch();
                    }
                }

                if (!isLocal && response.getLinks().size() > 0) {
                    for (BannerResponse.BannerLink link : response.getLinks()) {
                        Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.formatUrl(link.getIconUrl()))).fetch();
                    }
                }
            }
        } catch (IOException e) {
            log.debug("main-readBannerData failed", e);
        } finally {
            // Both the stream and its reader are closed in finally, whether parsing succeeded,
            // failed or never started.
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(reader);
        }

        return response;
    }

    // 订阅来自其它组件的各种事件
    private void subscribeEvents() {
        // One bus subscription serves every event type; each branch below picks its event by
        // class, and types not listed are ignored.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Action1<Object>() {

                    @Override
                    public void call(Object evt) {
                        if (evt instanceof BooksEvent) {
                            handleBooksEvent((BooksEvent) evt);
                        } else if (evt instanceof OpenBooksEvent) {
                            // 打开账本切换列表
                            drawerLayout.openDrawer(Gravity.START);
                        } else if (evt instanceof UserChangedEvent) {
                            UserChangedEvent userChanged = (UserChangedEvent) evt;
                            // Only a report with changed set closes the loading dialog and reloads
                            // the book list and totals; other UserChangedEvents do nothing here.
                            if (userChanged.changed) {
                                // 刷新账本列表
                                // dismiss data loading dialog
                                if (dataLoadingDialog != null && dataLoadingDialog.isShowing()) {
                                    dataLoadingDialog.dismiss();
                                }
                                loadBooksList();
                                loadTotalStatistics();
                            }
                        } else if (evt instanceof AccountExpiredEvent) {
                            AccountExpiredEvent event = (AccountExpiredEvent) evt;
                            if (event.failed) {
                                // Only failure code -5555 cancels the sync, shows a toast saying
                                // the account information has expired and opens the login screen;
                                // any other failed code is ignored.
                                if (event.code == -5555) {
                                    SyncService.cancelSync(getContext());
                                    Toast.makeText(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();
                                    startActivity(new Intent(getContext(), LoginActivity.class));
                                }
                            }
                        } else if (evt instanceof SwitchToAccountEvent) {
                            // 切换到记账页面
                            viewPager.setCurrentItem(0, false);
                            // A jump without smooth scrolling does not step through the
                            // page-scroll blending, so every tab's colour and icon alpha is reset
                            // directly.
                            updateTabSelection();
                        } else if (evt instanceof AccountDeletedEvent){
                            loadTotalStatistics();
                        } else if (evt instanceof RefreshMainEvent){
                            // Updates the status bar and then the header's top padding, which
                            // depends on whether the status bar is now translucent.
                            MainActivity.this.updateStatusBar();
                            updateStatusBarPadding();
                        }
                    }
                }));
    }

    /**
     * Each tab icon is a JZImageView holding the unselected drawable as its background and the
     * selected drawable as its image; selection is shown by swapping their alphas. Skin drawables
     * are used where the skin supplies them, and the bundled resources of the same names where the
     * skin returns null. The method also replaces the page listener that blends tabs while the
     * pager scrolls.
     */
    private void updateTabIcons() {
        final int currentItem = viewPager.getCurrentItem();

        JZImageView accountingImg = ViewFinder.find(pagerTitles, R.id.accounting_img);
        SkinResources skinResources = SkinManager.getInstance().getResources();
        Drawable drawable = skinResources.getDrawable("skin_tab_account_nor");
        Drawable selDrawable = skinResources.getDrawable("skin_tab_account_sel");
        accountingImg.setBackgroundDrawable(drawable != null ? drawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_account_nor));
        accountingImg.setImageDrawable(selDrawable != null ? selDrawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_account_sel));

        JZImageView formImg = ViewFinder.find(pagerTitles, R.id.forms_img);
        drawable = skinResources.getDrawable("skin_tab_form_nor");
        selDrawable = skinResources.getDrawable("skin_tab_form_sel");
        formImg.setBackgroundDrawable(drawable != null ? drawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_form_nor));
        formImg.setImageDrawable(selDrawable != null ? selDrawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_form_sel));

        JZImageView fundImg = ViewFinder.find(pagerTitles, R.id.fund_img);
        drawable = skinResources.getDrawable("skin_tab_funds_nor");
        selDrawable = skinResources.getDrawable("skin_tab_funds_sel");
        fundImg.setBackgroundDrawable(drawable != null ? drawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_funds_nor));
        fundImg.setImageDrawable(selDrawable != null ? selDrawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_funds_sel));

        JZImageView meImg = ViewFinder.find(pagerTitles, R.id.me_img);
        drawable = skinResources.getDrawable("skin_tab_mine_nor");
        selDrawable = skinResources.getDrawable("skin_tab_mine_sel");
        meImg.setBackgroundDrawable(drawable != null ? drawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_mine_nor));
        meImg.setImageDrawable(selDrawable != null ? selDrawable : ContextCompat.getDrawable(this, R.drawable.skin_tab_mine_sel));

        // The array order, account, forms, fund, mine, has to match the page order given to the
        // adapter in initViews, since indices are compared directly with pager positions.
        final TextView[] tabTexts = new TextView[]{
                ViewFinder.find(pagerTitles, R.id.accounting_text),
                ViewFinder.find(pagerTitles, R.id.forms_text),
                ViewFinder.find(pagerTitles, R.id.fund_text),
                ViewFinder.find(pagerTitles, R.id.me_text)
        };

        final JZImageView[] imgViews = new JZImageView[]{
                accountingImg, formImg, fundImg, meImg
        };

        // Unlike the drawables, the tab text colours come from the skin with no bundled fallback.
        int defaultColor = skinResources.getColor("skin_color_home_tab_normal");
        int selColor = skinResources.getColor("skin_color_home_tab_active");
        // The current tab shows its selected image at full alpha and hides its background; every
        // other tab shows the reverse.
        for (int i = 0; i < tabTexts.length; i++) {
            tabTexts[i].setTextColor(i == currentItem ? selColor : defaultColor);
            imgViews[i].getDrawable().setAlpha(i==currentItem?255:0);
            imgViews[i].getBackground().setAlpha(i==currentItem?0:255);
        }
        // The old listener is removed first, because this method runs again on each skin change
        // and listeners would otherwise pile up and each paint with outdated colours.
        if (pageChangeListener != null)
            viewPager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blends the tab being left and its right-hand neighbour by the scroll offset; the
                // last tab has no neighbour, so only the adapter is told about it.
                if (position < tabTexts.length - 1) {
                    int color = AppUtils.blendColor(selColor, defaultColor, positionOffset);
                    int nextColor = AppUtils.blendColor(defaultColor, selColor, positionOffset);
                    tabTexts[position].setTextColor(color);
                    tabTexts[position + 1].setTextColor(nextColor);
                    // Example: scrolling from tab 1 toward tab 2 at offset 0.25 gives alpha 191
                    // (cast truncates 191.25); tab 1 keeps its selected image at 191 with
                    // background 64, and tab 2 gets image 64 with background 191.
                    int alpha = (int)(255*(1-positionOffset));
                    imgViews[position].getDrawable().setAlpha(alpha);
                    imgViews[position].getBackground().setAlpha(255-alpha);
                    imgViews[position+1].getDrawable().setAlpha(255-alpha);
                    imgViews[position+1].getBackground().setAlpha(alpha);
                }

                pagerAdapter.onTabScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // On reaching the last tab (index 3), the gesture-lock suggestion appears only
                // while the stored "remindOpenGesture" flag is true; the dialog clears that flag
                // once shown, so it appears at most once.
                if(position==3 && AppUtils.getSpBoolean(MainActivity.this,"remindOpenGesture",false)){
                    showOpenGestureDialog();
                }
                pagerAdapter.onTabSelected(position);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Posted so the adapter hears about the starting page after the pager has handled the
        // adapter and layout set up in initViews.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.onTabSelected(currentItem);
            }
        });
    }

    private ViewPager viewPager;
    private View pagerTitles;
    private DrawerLayout drawerLayout;
    private TextView booksManagerView;
    private MainPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Looks up and wires every view the activity keeps in fields, builds the pager and drawer, and
     * hides the banner until loadBannerData shows it.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerTitles = findViewById(R.id.pager_titles);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        String accountingFragName = AccountFragment.class.getName();
        String formsFragName = FormsFragment.class.getName();
        String fundFragName = FundFragment.class.getName();
        String meFragName = MineFragment.class.getName();

        // The fragment class names passed here fix tab indices 0 to 3, which onNewIntent, onClick
        // and the tab colouring all rely on.
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(),
                new String[]{accountingFragName, formsFragName, fundFragName, meFragName});

        //添加旋转动画
        final View account_books = findViewById(R.id.all_books_type);

        // Posted so the view has a measured width and height for the pivot; pivoting at the bottom
        // centre makes it sway. The keyframes 0, 8, 0, -8, 0 degrees over 3000 ms give four linear
        // 750 ms legs, restarting forever.
        account_books.post(new Runnable() {
            @Override
            public void run() {
                account_books.setPivotX(account_books.getWidth() / 2);
                account_books.setPivotY(account_books.getHeight());
                ObjectAnimator animator = ObjectAnimator.ofFloat(account_books, "rotation", new float[]{0.0f, 8.0f, 0.0f, -8.0f, 0.0f});
                animator.setDuration(3000);
                animator.setInterpolator(new LinearInterpolator());
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.start();
                booksAnimator = animator;
            }
        });
        account_books.setOnClickListener(this);
        findViewById(R.id.accounting_layout).setOnClickListener(this);
        findViewById(R.id.forms_layout).setOnClickListener(this);
        findViewById(R.id.fund_layout).setOnClickListener(this);
        findViewById(R.id.me_layout).setOnClickListener(this);

        booksManagerView = (TextView) findViewById(R.id.books_manager);
        booksManagerView.setOnClickListener(this);
        findViewById(R.id.books_delete).setOnClickListener(this);
        TextView booksEdit = ViewFinder.find(drawerLayout, R.id.books_edit);
        SpannableString editTxt = new SpannableString("编辑（单选）");
        // Characters from index 2 to the end, the bracketed part of the label, are drawn at 15 dp
        // (the true flag means dip), while the first two characters keep the view's text size.
        editTxt.setSpan(new AbsoluteSizeSpan(15, true), 2, editTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        booksEdit.setText(editTxt);
        booksEdit.setOnClickListener(this);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all four pages alive, so switching tabs never rebuilds a fragment and
        // refreshSkin can reach every page through the fragment manager.
        viewPager.setOffscreenPageLimit(3);

        updateTabIcons();
        updateTotalMsgBackground();

        // set menu drawer listener
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, null, 0, 0);
        actionBarDrawerToggle.syncState();

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                MobclickAgent.onEvent(getApplicationContext(), "main_account_book", "账本首页");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Any way of closing the drawer ends book edit mode, so the drawer always reopens
                // in normal mode.
                exitBooksEditMode();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        booksRecycler = (RecyclerView) findViewById(R.id.account_books);
        // Three columns; the decoration adds 10 dp on every side of every item, so neighbouring
        // books are 20 dp apart and 10 dp from the grid edges.
        booksRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        final int itemSpace = AppUtils.dip2px(this, 10.0F);
        booksRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = itemSpace;
                outRect.top = itemSpace;
                outRect.right = itemSpace;
                outRect.bottom = itemSpace;
            }
        });
        booksAdapter = new BooksAdapter(booksRecycler);
        booksRecycler.setAdapter(booksAdapter);

        // hide banner until it is loaded
        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
        findViewById(R.id.main_banner_close).setOnClickListener(this);
        findViewById(R.id.main_iv_banner).setOnClickListener(this);
        updateStatusBarPadding();
    }

    /**
     * With a translucent status bar the header would be drawn under it, so it gets top padding
     * equal to the status bar height; otherwise the padding is reset to zero so a change of
     * setting takes effect both ways.
     */
    private void updateStatusBarPadding() {
        View totalMsg = ViewFinder.find(drawerLayout, R.id.total_msg_container);
        if (isStatusBarTranslucent()) {
            totalMsg.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
        } else {
            totalMsg.setPadding(0, 0, 0, 0);
        }
    }

    private BooksAdapter booksAdapter;
    private RecyclerView booksRecycler;

    // 处理账本相关事件
    private void handleBooksEvent(BooksEvent event) {
        if (event.type == 2) {
            // 账本类型选择
            if (drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START);
            JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
        } else if (event.type == 4) {
            // 编辑账本
            if (booksAdapter.getMode() == 1) {
                ViewFinder.find(drawerLayout, R.id.book_edit_delete).setVisibility(View.VISIBLE);
                if (!bannerDismissed)
                    ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                booksManagerView.setText("完成");

                List<BooksType> books = booksAdapter.getSelectedBooks();
                // The edit button is enabled only with exactly one book selected; zero or several
                // disable it.
                ViewFinder.find(drawerLayout, R.id.books_edit)
                        .setEnabled(books.size() == 1);
            }
        } else if (event.type == 3) {
            Intent addBook;
            // A book attached to the event means edit that book; with none, the add screen opens
            // using the event's addParam.
            if (event.books != null) {
                // 编辑账本类型
                addBook = AddBookTypeActivity.getEditIntent(this, event.books);
            } else {
                // 添加账本类型
                addBook = AddBookTypeActivity.getAddIntent(this, event.addParam);
            }
            startActivityForResult(addBook, REQUEST_ADD_BOOK);

            // Starting the add or edit screen leaves edit mode so the selection is not left behind
            // when the user returns.
            if (booksAdapter.getMode() == 1) {
                // 点击新建账本时退出账本编辑模式
                exitBooksEditMode();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result must carry the book under EXTRA_BOOK_TYPE; an operation type of 0 adds it to
        // the grid, and any other value updates the matching entry.
        if (requestCode == REQUEST_ADD_BOOK && resultCode == RESULT_OK) {
            // 确认添加、编辑账本
            BooksType books = data.getParcelableExtra(EXTRA_BOOK_TYPE);
            if (books.getOperationType() == 0)
                booksAdapter.addBooks(books);
            else
                booksAdapter.updateBooks(books);
            // When the edited book is the current user's active book, the user's copy is replaced
            // and a BooksEvent of type 5 is posted, so views bound to the current book can redraw.
            if(books.getBooksId().equals(JZApp.getCurrentUser().getBooksType().getBooksId())){
                //编辑的是当前账本时同时更新当前账本
                JZApp.getCurrentUser().setBooksType(books);
                JZApp.getEBus().post(new BooksEvent(5));
            }

        }else if(requestCode == REQUEST_SYNC_LOADING && resultCode==RESULT_OK){
            showDataLoadingDialog();

            JZApp.getEBus().post(new SyncCompleteEvent());
        }

    }

    /**
     * The message tells the user that data loading still needs time and that they can start
     * keeping accounts while the app syncs; the only button just dismisses.
     */
    private void showDataLoadingDialog() {

        dataLoadingDialog = new AlertDialog.Builder(this)
            .setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        dataLoadingDialog.show();
    }

    @Override
    public void refreshSkin() {
        // Recolours the header and tab bar, tells every live BaseFragment and the book adapter
        // about the new skin, then redoes the header padding.
        super.refreshSkin();
        updateTotalMsgBackground();
        updateTabIcons();
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onSkinChanged();
            }
        }
        booksAdapter.notifySkinChanged();
        updateStatusBarPadding();
    }

    /**
     * Paints the header behind the totals with the skin colour, or the bundled colour of the same
     * name when the skin returns -1. The colour is split into an opaque RGB and a separate alpha
     * for TintDrawable: 0x80FF0000 becomes alpha 128 with opaque red 0xFFFF0000.
     */
    private void updateTotalMsgBackground() {
        View totalMsg = ViewFinder.find(drawerLayout, R.id.total_msg_container);
        int color = SkinManager.getInstance().getResources().getColor("skin_color_all_books_bg");
        if (color == -1) {
            color = ContextCompat.getColor(this, R.color.skin_color_all_books_bg);
        }

        int alpha = Color.alpha(color);
        int opaqueColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));

        Drawable drawable = totalMsg.getBackground();
        // A new TintDrawable is installed only when the current background is missing or some
        // other drawable; after that the same drawable is just retinted on each skin change.
        if (drawable == null || !(drawable instanceof TintDrawable)) {
            // The software layer is applied only on API levels 11 to 17 and only when the
            // TintDrawable is first installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalMsg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            drawable = new TintDrawable().setColor(opaqueColor, alpha);
            totalMsg.setBackgroundDrawable(drawable);
        } else {
            ((TintDrawable) drawable).setColor(opaqueColor, alpha);
        }
    }

    /**
     * Repaints tab text colours and icon alphas for the current page, as updateTabIcons does, but
     * without reloading drawables or replacing the page listener; used after jumps without smooth
     * scrolling.
     */
    private void updateTabSelection() {
        final int currentItem = viewPager.getCurrentItem();

        final TextView[] tabTexts = new TextView[]{
                ViewFinder.find(pagerTitles, R.id.accounting_text),
                ViewFinder.find(pagerTitles, R.id.forms_text),
                ViewFinder.find(pagerTitles, R.id.fund_text),
                ViewFinder.find(pagerTitles, R.id.me_text)
        };

        final JZImageView[] imgViews = new JZImageView[]{
                ViewFinder.find(pagerTitles, R.id.accounting_img),
                ViewFinder.find(pagerTitles, R.id.forms_img),
                ViewFinder.find(pagerTitles, R.id.fund_img),
                ViewFinder.find(pagerTitles, R.id.me_img)
        };

        SkinResources skinRes = SkinManager.getInstance().getResources();
        int defaultColor = skinRes.getColor("skin_color_home_tab_normal");
        int selColor = skinRes.getColor("skin_color_home_tab_active");
        for (int i = 0; i < tabTexts.length; i++) {
            tabTexts[i].setTextColor(i == currentItem ? selColor : defaultColor);
            imgViews[i].getDrawable().setAlpha(i==currentItem?255:0);
            imgViews[i].getBackground().setAlpha(i==currentItem?0:255);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A popup still open when the activity goes away is dismissed here so its window does not
        // outlive the activity.
        if (invitationPopup != null && invitationPopup.isShowing()) {
            invitationPopup.dismiss();
        }
        if (booksAnimator != null) {
            // The sway animation repeats forever, so it has to be cancelled explicitly.
            booksAnimator.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The manage button toggles edit mode: mode 0 is normal and mode 1 is edit. Entering
            // edit mode clears the old selection before switching, shows the edit and delete bar,
            // and hides the banner unless it is already dismissed.
            case R.id.books_manager:
                // 切换账本编辑模式
                if (booksAdapter.getMode() == 0) {
                    // 进入编辑模式
                    booksManagerView.setText("完成");
                    booksAdapter.getSelectedBooks().clear();
                    booksAdapter.setMode(1);
                    // 显示编辑按钮
                    ViewFinder.find(drawerLayout, R.id.book_edit_delete).setVisibility(View.VISIBLE);
                    if (!bannerDismissed)
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    MobclickAgent.onEvent(JZApp.getAppContext(), "accountbook_manage", "账本-管理");
                }else{
                    exitBooksEditMode();
                }
                break;
            case R.id.all_books_type:
                MobclickAgent.onEvent(JZApp.getAppContext(), "account_all_booksType", "总账本");
                startActivity(new Intent(this, AllBooksTypeActivity.class));
                break;
            case R.id.main_iv_banner:
                // Clicks count only after a banner item is loaded; the link is logged as an
                // analytics value, then opened in WebActivity after formatUrl, with an empty
                // title.
                if (banner != null) {
                    Map<String, String> value = new HashMap<String, String>();
                    value.put("url", banner.getLinkUrl());
                    MobclickAgent.onEventValue(JZApp.getAppContext(), "main_banner_value", value, 1);
                    MobclickAgent.onEvent(JZApp.getAppContext(), "main_banner", "账本广告");
                    Intent webIntent = new Intent(this, WebActivity.class);
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    webIntent.putExtra("WEBPAGE_URL",
                            AppUtils.formatUrl(banner.getLinkUrl()));
                    webIntent.putExtra("WEBPAGE_TITLE", "");
                    startActivity(webIntent);
                }
                break;
            case R.id.main_banner_close:
                // banner close img view
                bannerDismissed = true;
                ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                MobclickAgent.onEvent(JZApp.getAppContext(), "main_banner_close", "关闭广告");
                break;
            case R.id.books_edit:
                // 账本编辑
                List<BooksType> books = booksAdapter.getSelectedBooks();
                // Editing needs exactly one selected book: none and several each get their own
                // toast, and only one book opens the edit screen and leaves edit mode.
                if (books == null || books.size() == 0) {
                    showToast("请选择一个账本");
                } else if(books.size()>1){
                    showToast("不能同时编辑多个账本哦");
                } else {
                    Intent addBook = AddBookTypeActivity.getEditIntent(this, books.get(0));
                    startActivityForResult(addBook, REQUEST_ADD_BOOK);
                    exitBooksEditMode();
                    MobclickAgent.onEvent(JZApp.getAppContext(), "accountbook_edit", "账本-编辑");
                }

                break;
            case R.id.books_delete:
                // 账本删除
                List<BooksType> selectedBooks = booksAdapter.getSelectedBooks();
                // Deleting accepts one or more selected books and goes through two confirmation
                // dialogs before anything is removed.
                if (selectedBooks == null || selectedBooks.size() == 0) {
                    showToast("请选择一个账本");
                } else {
                    showDeleteBooksConfirm(selectedBooks);
                    MobclickAgent.onEvent(JZApp.getAppContext(), "accountbook_delete", "账本-删除");
                }

                break;
            case R.id.accounting_layout: // 记账
                MobclickAgent.onEvent(MainActivity.this, "tab_account", "首页-记账");
                // All four tab buttons jump without smooth scrolling and then repaint the tab bar
                // directly through updateTabSelection.
                viewPager.setCurrentItem(0, false);
                updateTabSelection();
                break;
            case R.id.forms_layout:// 报表
                MobclickAgent.onEvent(MainActivity.this, "tab_form", "首页-报表");
                viewPager.setCurrentItem(1, false);
                updateTabSelection();
                break;
            case R.id.fund_layout: // 资金
                MobclickAgent.onEvent(MainActivity.this, "tab_fund", "首页-资金");
                viewPager.setCurrentItem(2, false);
                updateTabSelection();
                break;
            case R.id.me_layout: // 更多
                MobclickAgent.onEvent(MainActivity.this, "tab_more", "首页-更多");
                viewPager.setCurrentItem(3, false);
                updateTabSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Leaves edit mode: relabels the manage button, hides the edit and delete bar, switches the
     * adapter back to mode 0, and shows the banner again only if it was loaded and not dismissed.
     */
    private void exitBooksEditMode(){
        booksManagerView.setText("管理");
        ViewFinder.find(drawerLayout, R.id.book_edit_delete).setVisibility(View.GONE);
        if (!bannerDismissed && banner != null)
            ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
        booksAdapter.setMode(0);
    }

    // 确认删除账本提示框
    private void showDeleteBooksConfirm(final List<BooksType> books) {
        new AlertDialog.Builder(this).setTitle("确认要删除账本？")
                .setMessage("删除的账本将不可恢复")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDeleteBooksOptions(books);
                    }
                }).setNegativeButton("取消", null).show();
    }

    // 账本删除选项，保留或删除资金流水
    private void showDeleteBooksOptions(final List<BooksType> books) {
        new AlertDialog.Builder(getContext()).setMessage("删除该账本后，是否将涉及相关资金账户的流水一并删除？")
                .setPositiveButton("保留资金流水", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBooks(books, false);
                    }
                }).setNegativeButton("一并删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBooks(books, true);
            }
        }).show();
    }

    /**
     * Refuses the whole delete if any selected book's id equals the current user's id, the book
     * the toasts call the daily book; otherwise it deletes through the books-type service. A
     * result of 0 means the deletion was refused because at least one book must remain.
     */
    private void deleteBooks(final List<BooksType> books, final boolean deleteFlow) {
        final User user = JZApp.getCurrentUser();
        if (books.size() == 1 && books.get(0).getBooksId().equals(user.getUserId())) {
            showToast("日常账本不可删除");
            return;
        }
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBooksId().equals(user.getUserId())) {
                showToast("日常账本不可删除");
                return;
            }
        }

        addSubscription(DataManager.getInstance().getBooksTypeService().deleteBooksTypes(this, user, books, deleteFlow)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("删除账本失败！");
                        log.debug("deleteBooks failed ->", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (integer == 0) {
                            showToast("必须至少保留一个账本！");
                        } else {
                            // 重新刷新账本列表
                            for (BooksType b : books) {
                                if (booksAdapter.removeBooks(b)) {
                                    if (!booksAdapter.selectBooks(user.getUserId())) {
                                        // 将当前账本切换至日常账本，选项索引id：0
                                        booksAdapter.selectBooksAt(0);
                                    }
                                }
                            }
                            showToast("删除成功！");
                            // A delayed sync is queued after a successful delete; when flows were
                            // deleted too, a UserChangedEvent is posted so the lists and totals
                            // can reload.
                            JZApp.doDelaySync();
                            if(deleteFlow){
                                JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                            }
                            exitBooksEditMode();
                        }
                    }
                }));
    }

    /**
     * For a user with no login record, the first run only stores the current time; later runs show
     * the login hint once the current day reaches the stored day plus two, both cut back to
     * midnight. Example: stored at 23:00 on the 10th gives a threshold of midnight on the 12th.
     * Users with a record see the logout hint once when unregistered and the last-logout flag is
     * set.
     */
    private void checkLoginState() {

        addSubscription(DataManager.getInstance().getUserService().hasLoginRecord(getApplicationContext()).compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (!aBoolean) {
                            String timeStr = AppUtils.getSpString(getApplicationContext(),
                                    "SP_KEY_LOGIN_HINT_TIME");
                            if (TextUtils.isEmpty(timeStr)) {
                                AppUtils.setSpValue(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME",
                                        String.valueOf(System.currentTimeMillis()));
                            } else {
                                long timeHint = Long.valueOf(timeStr);
                                Calendar cal = Calendar.getInstance();
                                AppUtils.clearTime(cal);
                                long today = cal.getTimeInMillis();
                                cal.setTimeInMillis(timeHint);
                                AppUtils.clearTime(cal);
                                cal.add(Calendar.DAY_OF_MONTH, 2);
                                if (today >= cal.getTimeInMillis()) {
                                    showLoginHintDialog();
                                }
                            }
                        } else {
                            if(!JZApp.getCurrentUser().isUserRegistered() && AppUtils.getSpBoolean(getApplicationContext(),
                                    "SP_LAST_LOGOUT",false)){
                                // The flag is cleared before the dialog is shown, so the logout
                                // hint appears only once per logout.
                                AppUtils.setSpValue(getApplicationContext(),"SP_LAST_LOGOUT",false);
                                showLogoutHintDialog();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                }));
    }

    /**
     * Every button, including close, saves a new hint time, so the two-day wait starts again from
     * that tap. Dismissing by touching outside saves nothing, so the hint returns on the next
     * launch.
     */
    private void showLoginHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        dialog.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RegisterPhoneActivity.class));
                dialog.dismiss();

                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                dialog.dismiss();

                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });

        TextView hintMsg = (TextView) dialog.findViewById(R.id.hint_msg);
        hintMsg.setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses the login-hint layout: the register button is relabelled "got it" and only closes,
     * and the login button opens the login screen; nothing is saved.
     */
    private void showLogoutHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        TextView btn = (TextView) dialog.findViewById(R.id.btn_reg);
        btn.setText("知道了");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn = (TextView) dialog.findViewById(R.id.btn_login);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView hintMsg = (TextView) dialog.findViewById(R.id.hint_msg);
        hintMsg.setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * Sizes the gesture-lock dialog to 80% of the display width (1080 px gives 864) and shows it
     * after 300 ms on the main thread. The reminder flag is cleared only when the dialog actually
     * shows.
     */
    private void showOpenGestureDialog(){
        final Dialog dialog = new Dialog(getActivity(),R.style.dialog2);
        dialog.setContentView(R.layout.view_open_gesture_pwd);

        Display d = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(p);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LockPwdActivity.getSetupIntent(getActivity()));
                dialog.dismiss();
            }
        });
        addSubscription(Observable.timer(300L, TimeUnit.MILLISECONDS, JZApp.workerScheduler()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Long>() {
              @Override
              public void call(Long aLong) {
                  dialog.show();
                  AppUtils.setSpValue(getContext(), "remindOpenGesture", false);
              }
          }));
    }

    /**
     * Stores the current time as the start of the next two-day wait checked in checkLoginState.
     */
    private void saveLoginHintTime() {
        AppUtils.setSpValue(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME",
                String.valueOf(System.currentTimeMillis()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a required update is asked for again each time the user comes
        // back.
        checkForceUpdate();

        // A pending Uri is cleared only when it parses into an intent, whether or not that intent
        // starts; a Uri that parses to null stays pending for the next resume.
        if (JZApp.getPendingUri() != null) {
            Intent intent = AppUtils.parseUriIntent(this, JZApp.getPendingUri());
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    log.debug("can't find activity for Uri->%s", JZApp.getPendingUri());
                }

                JZApp.setPendingUri(null);
            }
        }
    }

    // 加载账本总流入流出情况
    private void loadTotalStatistics() {
        addSubscription(DataManager.getInstance().getStatisticsService().getTotalStatistics(this, null, 3, JZApp.getCurrentUser(), null, null)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<double[]>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        log.debug("load total statistics failed!", e);
                    }

                    @Override
                    public void onNext(double[] totals) {
                        if (totals == null) {
                            totals = new double[2];
                        }
                        TextView totalIn = ViewFinder.find(drawerLayout, R.id.total_in);
                        TextView totalOut = ViewFinder.find(drawerLayout, R.id.total_out);
                        totalIn.setText(AppUtils.formatMoney(totals[0], false, false));
                        totalOut.setText(AppUtils.formatMoney(totals[1], false, false));
                    }
                }));
    }

    // 加载账本列表
    private void loadBooksList() {
        addSubscription(DataManager.getInstance().getBooksTypeService().getUserBooksTypes(this, JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<BooksType>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<BooksType> books) {
                        booksAdapter.setBooks(books, false);
                    }
                }));
    }

    /** Compares dotted versions part by part as numbers, so 1.10.0 is newer than 1.9.0. */
    private static int compareVersions(String a, String b) {
        // Parts are compared one by one, and a missing part counts as 0: "2.3" equals "2.3.0", and
        // "1.10" beats "1.9" since 10 > 9. The result is negative when a is older.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** The leading digits of part i, or 0 where there are none. */
    private static long versionPart(String[] parts, int i) {
        // The regex removes the first non-digit and everything after it: "10rc1" gives 10, and
        // "rc1" or a missing part gives 0. A digit run too long for a long makes parseLong throw.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    // 检查是否有新版本，必要更新
    private boolean checkForceUpdate() {
        boolean changed = false;
        if (AppUtils.getSpBoolean(this, "forceUpdate", false)) {
            if (compareVersions(BaseBuildInfo.VERSION_NAME,
                    AppUtils.getSpString(getApplicationContext(), "forceUpdateVer")) < 0) {

                final String downloadUrl = AppUtils.getSpString(getApplicationContext(), "forceUpdateUrl");
                final String updateMsg = AppUtils.getSpString(getApplicationContext(), "forceUpdateMsg");
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle("必要更新版本")
                        .setMessage(updateMsg)
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored download URL is URL-decoded before parsing and handed
                                // to any app that can view it, in a new task.
                                Uri uri = Uri.parse(Uri.decode(downloadUrl));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // Touching outside does not close the dialog; only the two buttons do.
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitApp();
                    }
                });
                dlg.show();
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Two back presses within 1500 ms close the screen: a press at 0 ms shows the toast and a
     * press at 1200 ms exits, while a press at 1600 ms shows the toast again and restarts the
     * window.
     */
    private static final int BACK_PRESS_INTERVAL = 1500;
    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and does not start the double-press window.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime < BACK_PRESS_INTERVAL) {
                super.onBackPressed();
            } else {
                showToast("再按一次退出");
                lastBackPressTime = current;
            }
        }
    }

    /**
     * Shows the invitation popup at most once per day, and only to users with a mobile number, a
     * stored state of "1" and a stored download URL. The show time is saved before the popup is
     * built, so a failure after that still waits a full day.
     */
    private void showInvitationPopup() {
        if (invitationPopup != null && invitationPopup.isShowing()) {
            invitationPopup.dismiss();
        }

        User user = JZApp.getCurrentUser();

        String state = AppUtils.getSpString(getContext(), "SP_INVITATION_STATE");
        String lastTime = AppUtils.getSpString(getContext(), "SP_INVITATION_SHOW_TIME");
        final String downloadUrl = AppUtils.getSpString(getApplicationContext(), "SP_INVITATION_URL");
        if (!TextUtils.isEmpty(user.getMobileNo()) && "1".equals(state) && !TextUtils.isEmpty(downloadUrl)) {
            if (!TextUtils.isEmpty(lastTime)) {
                Date lastDate = new Date(Long.valueOf(lastTime));
                Date today = new Date();
                // Fewer than one day since the last show skips the popup; an empty last time means
                // it was never shown, so it shows now.
                long day = AppUtils.daysBetween(today, lastDate);
                if (day < 1)
                    return;
            }

            AppUtils.setSpValue(getApplicationContext(), "SP_INVITATION_SHOW_TIME",
                    String.valueOf(new Date().getTime()));

            View popupView = getLayoutInflater().inflate(R.layout.view_update_later, null);
            invitationPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            invitationPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final ImageView letterContent = (ImageView) popupView.findViewById(R.id.letter_content);
            final View closeBtn = popupView.findViewById(R.id.latter_state_close_btn);
            final View openBtn = popupView.findViewById(R.id.latter_state_open_btn);
            // The closed letter is a two-step popup: tapping it swaps in the open-letter image and
            // replaces the close button with the open button.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    letterContent.setImageResource(R.drawable.bg_letter_open);
                    closeBtn.setVisibility(View.GONE);
                    openBtn.setVisibility(View.VISIBLE);
                }
            });
            // The open button starts a download into an "apk" folder in the external cache with a
            // notification, installs the file when the download completes, and closes the popup at
            // once.
            openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 开始下载
                    DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(downloadUrl)
                            .setShowNotification(true).setSavePath(new File(getExternalCacheDir(), "apk"))
                            .setCallback(new DownloadService.DownloadCallback() {
                                @Override
                                public void onComplete(File file) {
                                    AppUtils.installApk(getContext(), file);
                                }
                            });
                    DownloadService.start(getApplicationContext(), request);
                    showToast("已开始下载，稍后请点击安装！");
                    invitationPopup.dismiss();
                }
            });
            // Centred over the window's decor view; the focusable, full-screen popup with a
            // transparent background takes all touches until it is dismissed.
            invitationPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
