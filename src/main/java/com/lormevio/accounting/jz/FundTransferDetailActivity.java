/*
 * Shows one fund transfer read-only and offers to edit or delete it. The pair comes either from
 * the intent as merged data or, given only a charge id, from loading that charge and then every
 * record sharing its type id, which must be exactly two. In both cases mergeData is set before
 * initViews fills the screen; initViews does nothing without it, and edit and delete do nothing
 * until it exists. A new intent replaces the pair and goes through the same path again. Edit hands
 * the pair to FundTransferActivity; delete asks for confirmation, removes both records and posts
 * change events.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.TransferDeletedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FundTransferDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Same string as FundTransferActivity's key, and package-visible rather than private.
     */
    static final String EXTRA_FUND_TRANSFER = "PARAM_FUND_TRANSFER";

    /**
     * Read only when the intent carries no merged data.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private View rootView;
    private FundTransferMergeData mergeData;

    public static Intent createIntent(Context context, FundTransferMergeData data) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_FUND_TRANSFER, data);
        return intent;
    }

    public static Intent createChargeIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_detail);
        mergeData = getIntent().getParcelableExtra(EXTRA_FUND_TRANSFER);
        initViews();
        // Without merged data a charge id is required; if neither extra is present, the screen
        // closes at once.
        if (mergeData == null) {
            String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            if (TextUtils.isEmpty(chargeId)) {
                finish();
            } else {
                loadTransferByChargeId(chargeId);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without merged data the current views stay as they were until the charge id's pair is
        // loaded.
        mergeData = intent.getParcelableExtra(EXTRA_FUND_TRANSFER);
        // If the new intent has neither extra, mergeData is now null, so the old views remain but
        // edit and delete do nothing.
        initViews();
        String chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
        if (mergeData == null && !TextUtils.isEmpty(chargeId))
            loadTransferByChargeId(chargeId);
    }

    /**
     * 根据记录id加载转账记录
     *
     * @param chargeId 支出/收入记录的id
     */
    private void loadTransferByChargeId(@NonNull String chargeId) {
        final DataManager manager = DataManager.getInstance();
        // Two chained queries: first the charge by id, then all records sharing its type id; only
        // the second result reaches the subscriber.
        addSubscription(manager.getChargeService().getChargeById(this, chargeId).flatMap(new Func1<UserCharge, Observable<List<UserCharge>>>() {
            @Override
            public Observable<List<UserCharge>> call(UserCharge userCharge) {
                // 先找到对应的资金转账信息
                return manager.getUserChargeService().getChargesByTypeId(getContext(), userCharge.getTypeId());
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<List<UserCharge>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A failure in either query closes the screen.
                log.error("loadTransformData failed!", e);
                finish();
            }

            @Override
            public void onNext(List<UserCharge> userCharges) {
                // Any result other than exactly two records is treated as not found, and the
                // screen closes.
                if (userCharges != null && userCharges.size() == 2) {
                    UserCharge a = userCharges.get(0), b = userCharges.get(1);
                    FundTransferMergeData data = new FundTransferMergeData();
                    // The record with bill type id "3" becomes the incoming half and the other one
                    // the outgoing half, the same rule FundTransferActivity.openTransferDetail
                    // uses.
                    if (a.getBillType().getId().equals("3")) {
                        data.setOutCharge(b);
                        data.setInCharge(a);
                    } else {
                        data.setOutCharge(a);
                        data.setInCharge(b);
                    }
                    mergeData = data;
                    initViews();
                } else {
                    showToast("未找到该转账记录！");
                    finish();
                }
            }
        }));
    }

    private void initViews() {
        // Runs again after each load and each new intent, so every view, including both visibility
        // states of the memo rows, is set explicitly rather than left from a previous pass.
        if (mergeData == null) return;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.container);
        TextView transferMoneyTextView = ViewFinder.find(rootView, R.id.transfer_money);
        JZImageView transferFromImageView = ViewFinder.find(rootView, R.id.transfer_from_img);
        JZImageView transferToImageView = ViewFinder.find(rootView, R.id.transfer_to_img);
        TextView transferFromTextView = ViewFinder.find(rootView, R.id.transfer_from_name);
        TextView transferToTextView = ViewFinder.find(rootView, R.id.transfer_to_name);
        TextView transferMemoTextView = ViewFinder.find(rootView, R.id.transfer_memo);
        TextView transferDateTextView = ViewFinder.find(rootView, R.id.transfer_time);

        UserCharge charge = mergeData.getOutCharge(),
                incomeCharge = mergeData.getInCharge();

        // The amount comes from the outgoing half and is always shown with two decimals, e.g. 12.5
        // is shown as "12.50".
        DecimalFormat df = new DecimalFormat("0.00");
        transferMoneyTextView.setText(df.format(charge.getMoney()));

        transferFromImageView.setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(charge.getFundAccount().getIcon()).color(charge.getFundAccount().getColor()));
        transferToImageView.setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(incomeCharge.getFundAccount().getIcon()).color(incomeCharge.getFundAccount().getColor()));

        transferFromTextView.setText(charge.getFundAccount().getAccountName());
        transferToTextView.setText(incomeCharge.getFundAccount().getAccountName());

        // An empty or null memo hides both the memo row and its divider.
        if (TextUtils.isEmpty(charge.getMemo())) {
            ViewFinder.find(rootView, R.id.ll_memo).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.line_memo).setVisibility(View.GONE); // 灰线隐藏
        } else {
            ViewFinder.find(rootView, R.id.ll_memo).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.line_memo).setVisibility(View.VISIBLE);
            transferMemoTextView.setText(charge.getMemo());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        transferDateTextView.setText(sdf.format(charge.getDate()));

        // Listeners are attached only once a pair exists, so taps before loading do nothing.
        ViewFinder.find(rootView, R.id.delete_history).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_edit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_history: // 删除
                confirmDelete();
                break;
            case R.id.transfer_edit: // 编辑转账
                MobclickAgent.onEvent(JZApp.getAppContext(), "fund_transform_edit", "编辑转账记录");
                openEditor();
                break;
        }
    }

    private void openEditor() {
        if (mergeData == null) {
            return;
        }

        // Editing is refused when either half is missing or the outgoing half's operation type is
        // 2.
        if (mergeData.getOutCharge() == null || mergeData.getInCharge() == null
                || mergeData.getOutCharge().getOperationType() == 2) {
            showToast("删除的账户不可以编辑");
            return;
        }

        // The pair is non-null, so the editor opens in edit mode and, after saving, opens a new
        // detail screen.
        Intent intent = FundTransferActivity.createIntent(this, mergeData);
        startActivity(intent);
    }

    private void confirmDelete() {
        if (mergeData == null) return;

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("您确定要删除此条记录吗？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // deleteTransfer only starts the asynchronous delete; the dialog is dismissed and
                // the screen finished straight away, without waiting for its result.
                deleteTransfer();
                dialogInterface.dismiss();
                finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();

    }

    private void deleteTransfer() {
        if (mergeData == null) return;

        User currentUser = JZApp.getCurrentUser();
        // Both record ids go into one deleteFundTransferData call, so the pair is removed by a
        // single request.
        Observable<Integer> observable = DataManager.getInstance().getChargeService().deleteFundTransferData(this, currentUser,
                mergeData.getOutCharge().getChargeId(), mergeData.getInCharge().getChargeId());
        addSubscription(observable.compose(JZApp.workerThreadChange()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showToast("删除成功");
                // Posted only on success: one transfer event, and one account event carrying a
                // null account and 2.
                JZApp.getEBus().post(new TransferDeletedEvent());
                JZApp.getEBus().post(new AccountDeletedEvent(null, 2));
                log.debug("integer ->", integer);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                showToast("删除失败");
                log.error("delete fundTransferData failed->", throwable);
            }
        }));
    }
}
