/*
 * Profile tab. onCreateView fills the header from JZApp.getCurrentUser() and subscribes to
 * UserChangedEvent on the main thread, so the header redraws after a sign-in or any other change
 * of user. A tap on the header opens LoginActivity for an unregistered user. For a registered user
 * it first runs updateTreeDays on a worker thread and then opens UserCenterActivity, whether or
 * not the count succeeded.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The 更多 tab: the current user's avatar, name and phone (opening the user center, or the login
 * for a user who has not signed in) and the skin settings.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept so refreshUser can find the header views again when an event arrives long after
     * onCreateView.
     */
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        ViewFinder.find(rootView, R.id.mine_header).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.mine_skin).setOnClickListener(this);
        // Draws the header once now; later changes arrive through the event subscription below.
        refreshUser(JZApp.getCurrentUser());
        addSubscription(JZApp.getEBus().toObservable(UserChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserChangedEvent>() {
                    @Override
                    public void call(UserChangedEvent event) {
                        // The user carried by the event is not read; the header always shows the
                        // user JZApp holds as current.
                        refreshUser(JZApp.getCurrentUser());
                    }
                }));
        return rootView;
    }

    private void refreshUser(User user) {
        TextView name = ViewFinder.find(rootView, R.id.mine_name);
        TextView phone = ViewFinder.find(rootView, R.id.mine_phone);
        // An empty real name shows a placeholder; any other name goes through
        // AppUtils.toDisplayName.
        name.setText(TextUtils.isEmpty(user.getRealName()) ? "起个名吧" : AppUtils.toDisplayName(user.getRealName()));
        // An unregistered user sees a sign-in prompt in place of a phone number.
        phone.setText(user.isUserRegistered() ? AppUtils.toDisplayName(user.getMobileNo()) : "点击登录，数据云端同步");
        JZImageView avatar = ViewFinder.find(rootView, R.id.mine_avatar);
        if (TextUtils.isEmpty(user.getIcon())) {
            avatar.setImageResource(R.drawable.ic_touxiang);
        } else {
            // An icon not starting with "http" is taken as a path on the API server, so
            // "/img/a.png" becomes the base URL followed by "/img/a.png".
            String icon = user.getIcon().startsWith("http") ? user.getIcon() : ApiConstants.getBaseUrl() + user.getIcon();
            // The default avatar shows while loading, and the loaded image passes through
            // AvatarTransformation and is fitted to the view.
            Picasso.with(getContext().getApplicationContext()).load(Uri.parse(icon))
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageUtils.AvatarTransformation())
                    .fit()
                    .into(avatar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_header:
                openUserPage();
                break;
            case R.id.mine_skin:
                startActivity(new Intent(getActivity(), SkinManageActivity.class));
                break;
        }
    }

    /** Counts the user's days with charges (the tree rank) before the user center shows them. */
    private void openUserPage() {
        final User user = JZApp.getCurrentUser();
        if (!user.isUserRegistered()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        addSubscription(Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The Integer result is not used below; what matters is that the count finishes
                // before the user center opens.
                return DataManager.getInstance().getUserService().updateTreeDays(JZApp.getAppContext(), user);
            }
        }).compose(JZApp.<Integer>workerThreadChange()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer days) {
                startActivity(new Intent(getActivity(), UserCenterActivity.class));
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                // A failed count is only logged; the user center still opens, so the tap never
                // goes without a response.
                log.error("count tree days failed", e);
                startActivity(new Intent(getActivity(), UserCenterActivity.class));
            }
        }));
    }
}
