/*
 * Shows one stored charge, looked up by the id in its intent, and offers edit and delete.
 * loadCharge fetches the charge off the main thread and hands it to showCharge, which keeps it in
 * the charge field and fills the views. Until that happens, the buttons do nothing. Editing goes
 * through AddRecordActivity for a result, and a RESULT_OK answer reloads the charge so the screen
 * shows the edited values.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import rx.functions.Action1;

/**
 * One charge: amount, category, fund account, date and memo. Delete asks first, marks the charge
 * deleted (ChargeService.deleteChargeById), posts AccountDeletedEvent and closes; edit opens
 * AddRecordActivity on it.
 */
public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key for the charge id; newIntent is where it is set.
     */
    private static final String EXTRA_CHARGE_ID = "charge_id";
    /**
     * Request code that lets onActivityResult tell the edit's answer from any other.
     */
    private static final int REQUEST_EDIT = 1;

    /**
     * Null until the first load succeeds; onClick checks it, and a reload replaces it with the
     * fresh copy.
     */
    private UserCharge charge;

    public static Intent newIntent(Context context, String chargeId) {
        return new Intent(context, ChargeDetailActivity.class).putExtra(EXTRA_CHARGE_ID, chargeId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.day_charge_detail_title);
        findViewById(R.id.detail_edit).setOnClickListener(this);
        findViewById(R.id.detail_delete).setOnClickListener(this);
        loadCharge();
    }

    /**
     * Also runs after a successful edit. A failed lookup logs, toasts and closes the screen, since
     * there is nothing to show.
     */
    private void loadCharge() {
        addSubscription(DataManager.getInstance().getChargeService()
                .getChargeById(this, getIntent().getStringExtra(EXTRA_CHARGE_ID))
                .compose(JZApp.<UserCharge>workerThreadChange())
                .subscribe(new Action1<UserCharge>() {
                    @Override
                    public void call(UserCharge userCharge) {
                        showCharge(userCharge);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load charge failed", throwable);
                        showToast("读取失败！");
                        finish();
                    }
                }));
    }

    /**
     * Reads everything through ChargeItemData, and missing parts fall back rather than fail. No
     * bill type leaves the icon as laid out and the category blank; no fund account or date shows
     * blank; an empty memo shows 无. The amount comes signed from ChargeListAdapter.signedMoney and
     * takes the income colour when isIncome, the spending colour otherwise.
     */
    private void showCharge(UserCharge userCharge) {
        charge = userCharge;
        ChargeItemData item = new ChargeItemData(userCharge);
        JZImageView icon = (JZImageView) findViewById(R.id.detail_icon);
        if (item.getBillType() != null) {
            icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(item.getBillType().getIcon())
                    .color(item.getBillType().getColor()));
        }
        ((TextView) findViewById(R.id.detail_category)).setText(item.getBillType() == null ? "" : item.getBillType().getName());
        TextView money = (TextView) findViewById(R.id.detail_money);
        money.setText(ChargeListAdapter.signedMoney(item));
        money.setTextColor(ContextCompat.getColor(this, item.isIncome() ? R.color.day_income : R.color.day_spending));
        ((TextView) findViewById(R.id.detail_fund)).setText(item.getFundAccount() == null ? "" : item.getFundAccount().getAccountName());
        ((TextView) findViewById(R.id.detail_date)).setText(item.getDate() == null ? ""
                : new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(item.getDate()));
        ((TextView) findViewById(R.id.detail_memo)).setText(TextUtils.isEmpty(item.getMemo()) ? "无" : item.getMemo());
    }

    @Override
    public void onClick(View v) {
        // Covers taps before the charge has loaded, or after a failed load while the screen is
        // closing.
        if (charge == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.detail_edit:
                startActivityForResult(AddRecordActivity.getStartIntent(this, charge), REQUEST_EDIT);
                break;
            case R.id.detail_delete:
                // Deletion only happens from the positive button; the negative button has no
                // listener and just closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage("确定删除这条记录吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCharge();
                            }
                        }).show();
                break;
        }
    }

    private void deleteCharge() {
        // Copied into a final local so the anonymous callback can reach it. The event then carries
        // the very charge that was asked to be deleted, even if a reload replaces the field in
        // between. On success the event goes out before finish, so listening lists reload; on
        // failure the screen stays open with a toast.
        final UserCharge deleted = charge;
        addSubscription(DataManager.getInstance().getChargeService().deleteChargeById(this, deleted.getChargeId())
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // Delivered on the main thread, so subscribers update their views directly.
                        JZApp.getEBus().post(new AccountDeletedEvent(deleted, 0));
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("delete charge failed", throwable);
                        showToast("删除失败！");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit, or any other request, leaves the shown charge as it is.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            loadCharge();
        }
    }
}
