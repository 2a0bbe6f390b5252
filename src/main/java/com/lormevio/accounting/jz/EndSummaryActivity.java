/*
 * Shows a web page full screen in a WebView and reacts to a few fixed URLs the page navigates to:
 * one closes the screen, one shares a screenshot, and one records per user that the summary was
 * closed and posts a RefreshEvent. Sharing runs through shareScreenshot. captureWebView draws the
 * whole page into a bitmap on the main thread, the bitmap is written as a JPEG on an io thread,
 * and the main thread then hands the file to ShareImageDialog or a system chooser. The imagePath
 * field carries the file path from the io step to the share step.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.dialog.ShareImageDialog;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.third.ShareHelper;
import com.lormevio.accounting.tinker.app.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EndSummaryActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_WEB_URL = "webUrl";
    public static final String EXTRA_WEB_TITLE = "webTitle";
    public static final String EXTRA_DO_SHARE = "doShare";
    private static final boolean DEBUG = AppConfig.DEBUG;
    private static final String TAG = "EndSummaryActivity";
    private static final int REQUEST_CODE = 100;
    private String webUrl;
    private String webTitle;
    private WebView webView;
    /**
     * Read from EXTRA_DO_SHARE; createIntent never sets it, so it is true only when a caller adds
     * that extra itself.
     */
    private boolean shouldShare = false;
    /**
     * Divisor set by captureWebView: 1.0 when the estimated bitmap fits the memory budget, above
     * 1.0 otherwise; the canvas matrix draws at 1/scale.
     */
    private float scale = 1.0f;


    /**
     * Set on the io thread inside the map step and read on the main thread in onNext; the same
     * file name is overwritten on every share.
     */
    private String imagePath=null;

    public static Intent createIntent(Context context, String url, String title){
        Intent intent = new Intent(context, EndSummaryActivity.class);
        intent.putExtra(EXTRA_WEB_URL, url);
        intent.putExtra(EXTRA_WEB_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so the no-title and
        // fullscreen setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Extras are read before setContentView because shouldShare decides whether whole-document
        // drawing is switched on, and the platform only honours that before a WebView is created.
        readIntentExtras(getIntent());
        if (shouldShare && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_summary_end);

        showLoadingDialog();

        setupActionBar();
        webView = (WebView) findViewById(R.id.web_end_summary);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        webView.requestFocus();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setDrawingCacheEnabled(true);

		webView.setWebViewClient(new SummaryWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					dismissLoadingDialog();
				}
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// With multiple windows enabled, a page that opens a window gets this child view
				// through the transport message. The child never shows pages itself: its client
				// hands every URL to an external ACTION_VIEW activity and returns true. A failure
				// to start one is ignored.
				WebView newWebview = new WebView(EndSummaryActivity.this);
				view.addView(newWebview);
				WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
				webViewTransport.setWebView(newWebview);
				resultMsg.sendToTarget();
				newWebview.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
						}
						return true;
					}
				});
				return true;
			}
		});
        webView.loadUrl(webUrl);

    }

    private void setupActionBar(){
        setSupportActionBar(null);
    }

    private void readIntentExtras(Intent intent){
        webUrl = intent.getStringExtra(EXTRA_WEB_URL);
        webTitle = intent.getStringExtra(EXTRA_WEB_TITLE);
        shouldShare = intent.getBooleanExtra(EXTRA_DO_SHARE, false);

    }

    /**
     * Routes every URL the page navigates to. Returning true keeps the WebView from loading it on
     * its own, so ordinary URLs are loaded explicitly in the last branch; an exception from any
     * branch is only logged.
     */
    class SummaryWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.debug("点击链接...."+url);
            try {
                // The back URL finishes the activity and the share URL starts shareScreenshot. The
                // last-page URL stores true under "endSummaryClosed" plus the current user's id,
                // so the flag is per user, then posts a RefreshEvent on the app bus.
                if ("https://accounting.example/backtolast".equals(url)) {
                    finish();
                } else if ("https://accounting.example/sharemybillok".equals(url)) {
                    //分享出去
                    shareScreenshot();
                } else if ("https://accounting.example/lastpage".equals(url)) {
                    //记录年终总结已关闭
                    AppUtils.setPreference(getContext(),"endSummaryClosed"+ JZApp.getCurrentUser().getUserId(),true);
                    //发出通知
                    JZApp.getEBus().post(new RefreshEvent());
                } else {
                    webView.loadUrl(url);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if(DEBUG){
                Log.d(TAG, "page finish");
            }
        }

    }


    @Override
    public void onClick(View v) {
    }

    public void shareScreenshot() {
        // The page is drawn synchronously before the javascript call below, so the bitmap shows
        // the page as it was before staticToDynamic runs.
        final Bitmap screenshot = captureWebView(webView);
        webView.loadUrl("javascript:staticToDynamic()");

        // Emits the already captured bitmap to the map step, which subscribeOn moves to an io
        // thread so compressing and writing stay off the main thread.
        Observable<Bitmap> observable = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> emitter) {
                emitter.onNext(screenshot);
            }
        });


        addSubscription(observable.map( new Func1<Bitmap, Boolean>() {
            @Override
            public Boolean call(Bitmap bitmap) {
                FileOutputStream stream = null;
                boolean success = false;

                imagePath = getContext().getExternalCacheDir()
                        + "/yearendsummary" + ".jpg";
                File imageFile = new File(imagePath);
                try {
                    stream = new FileOutputStream(imageFile);
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG,
                            90, stream);
                } catch (FileNotFoundException e) {
                    log.error("print_share_image_failed", e);
                } finally {
                    // The bitmap is recycled whether or not the write worked, so afterwards the
                    // JPEG file is its only copy; the media scanner broadcast below is likewise
                    // sent in every case.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(imagePath))));
                    try {
                        if (stream != null) {
                            stream.flush();
                            stream.close();
                        }
                        // Returning inside finally means a FileNotFoundException still ends here,
                        // with success false. Only an IOException on flush or close falls through
                        // to the false at the end.
                        return success;
                    }catch (IOException ioException){
                        ioException.printStackTrace();
                    }
                }
                return false;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Boolean written) {
                        // A written image is shared, either through ShareImageDialog or through a
                        // plain chooser.
                        if (!written) {
                            Toast.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (AppConfig.SHARE_DIALOG_ENABLED) {
                            ShareImageDialog imageDialog=new ShareImageDialog(EndSummaryActivity.this,imagePath);
                            imageDialog.show(EndSummaryActivity.this);
                        } else {
                            shareImageFile(imagePath);
                        }

                    }
                }));
    }

    /**
     * Sends the JPEG through ACTION_SEND with type image/jpeg as a file URI built from the
     * absolute path, and lets the user pick the target app from a chooser.
     */
    private void shareImageFile(final String imageFileName){
        final Intent intent = new Intent(Intent.ACTION_SEND);
        String url = "file:///" + imageFileName;
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        intent.setType("image/jpeg");

        intent.putExtra(Intent.EXTRA_TITLE, "分享到微博");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        startActivity(Intent.createChooser(intent, "分享方式"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper decodes the returned codes and calls back with one of its result constants.
        // Each known constant shows a toast and any other value is only logged; the result still
        // reaches the superclass.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onResult(int code, int result) {
                if (result == ShareHelper.RESULT_OK) {
                    Toast.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (result == ShareHelper.RESULT_ERROR) {
                    Toast.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (result == ShareHelper.RESULT_CANCEL) {
                    Toast.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws the full page height, not just the visible part, into an RGB_565 bitmap at 2 bytes per
     * pixel. Both sides shrink by the same factor when the estimate exceeds 30 percent of the
     * maximum heap.
     */
    public Bitmap captureWebView(WebView webView) {
        int captureHeight = (int) (webView.getScale() * webView.getContentHeight());
        int captureWidth = webView.getWidth();

        long maxSize = Runtime.getRuntime().maxMemory();
        long estimateSize = captureHeight * captureWidth * 2;

        final double HEAP_PERCENTAGE = 0.3;

        scale = 1.0f;
        if (estimateSize > maxSize * HEAP_PERCENTAGE) {
            // Area grows with the square of the side, so the side factor is the square root of the
            // overshoot. For example, 1080 by 10000 pixels is 21,600,000 bytes; with a 64 MiB heap
            // the budget is about 20,132,659, giving a ratio near 1.073 and a scale near 1.036.
            scale = (float) Math.sqrt(estimateSize / (maxSize * HEAP_PERCENTAGE));
        }
        // The int sides are divided by the float and truncated, so the example becomes about 1042
        // by 9654 pixels.
        captureHeight /= scale;
        captureWidth /= scale;

        Bitmap bm = Bitmap.createBitmap( captureWidth, captureHeight, Bitmap.Config.RGB_565);
        Canvas bigcanvas = new Canvas(bm);
        bigcanvas.save();
        Matrix matrix = new Matrix();
        // The matrix shrinks the drawing by the same factor, so the whole page still fits inside
        // the smaller bitmap.
        matrix.postScale(1 / this.scale, 1 / this.scale);
        bigcanvas.setMatrix(matrix);
        webView.draw(bigcanvas);
        bigcanvas.restore();
        return bm;
    }

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

}
