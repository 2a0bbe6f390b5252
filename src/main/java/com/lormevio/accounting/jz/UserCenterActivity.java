/*
 * Shows and edits the signed-in user's profile: name, mobile number, signature, a rank label
 * derived from tree days, and the avatar, with entries for password change and logout.
 * refreshUserInfo draws the whole screen from a User, and a UserChangedEvent subscription redraws
 * it whenever the event is posted, including by this activity after a save or an upload. Name and
 * signature edits go through reusable bottom dialogs that drop disallowed characters and cap
 * length before saveProfileField stores the value. Avatar changes run from the permission check
 * through the chooser dialog, the album or camera result and image processing, then a local
 * preview and a multipart upload whose returned icon path is saved and shown.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.NetResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.ApiConstants;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.ImageUtils;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.utils.ResponseCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The activity itself handles clicks from the screen rows and from the image chooser's two
 * buttons, and back-key events from the name and signature dialogs.
 */
public class UserCenterActivity extends BaseActivity implements DialogInterface.OnKeyListener,View.OnClickListener{
    /**
     * Captured from JZApp once in onCreate and changed in place by saveProfileField. Its user id
     * decides whether a later UserChangedEvent closes the screen.
     */
    private User user;
    private View rootView;
    private EditText signatureEdit;
    private static final int REQUEST_STORAGE_PERMISSION = 0;
    /**
     * Request codes that onActivityResult matches to tell an album pick from a camera capture; any
     * other code goes to the superclass.
     */
    private static final int REQUEST_TAKE_PICTURE = 16,REQUEST_PICK_ALBUM = 17;
    /**
     * Each dialog is built on first use and then reused, so a reopened name or signature dialog
     * keeps whatever text it held when it was last closed.
     */
    private Dialog imageChooserDialog,signatureDialog,nameDialog;
    EditText nameEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        user = JZApp.getCurrentUser();
        initViews();
        refreshUserInfo(user);
        // The handler ignores the event's payload and rereads JZApp.getCurrentUser() every time.
        // The subscription goes through addSubscription, which ties it to the activity's lifetime.
        addSubscription(JZApp.getEBus().toObservable(UserChangedEvent.class).subscribe(new Action1<UserChangedEvent>() {
            @Override
            public void call(UserChangedEvent loginEvent) {
                refreshUserInfo(JZApp.getCurrentUser());
                if(!JZApp.getCurrentUser().isUserRegistered()){
                    //如果是注销，置true
                    AppUtils.putPreference(getApplicationContext(), "SP_LAST_LOGOUT", true);
                }
                onUserChanged();
                // The screen stays open when the same account changes, as after a profile save,
                // but closes when the current user id no longer matches the one captured in
                // onCreate, for example after a logout that switches the account.
                if(!JZApp.getCurrentUser().getUserId().equals(user.getUserId()))
                    finish();
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.user_center);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewFinder.find(rootView,R.id.change_pwd).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.log_out).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.self_signature).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.user_image).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.real_name).setOnClickListener(this);
    }

    /**
     * The bind_mobile and change_pwd rows appear only when the user has a mobile number. Empty
     * name and signature get fixed placeholder text, and the logout row follows JZApp's current
     * user rather than the parameter.
     */
    private void refreshUserInfo(User currentUser) {
        TextView userName = ViewFinder.find(rootView,R.id.real_name);
        TextView phoneNumber = ViewFinder.find(rootView,R.id.phone_number);
        if(TextUtils.isEmpty(currentUser.getMobileNo())){
            ViewFinder.find(rootView,R.id.bind_mobile).setVisibility(View.GONE);
            ViewFinder.find(rootView,R.id.change_pwd).setVisibility(View.GONE);
        }else {
            ViewFinder.find(rootView,R.id.bind_mobile).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView,R.id.change_pwd).setVisibility(View.VISIBLE);
        }
        TextView signatureView = ViewFinder.find(rootView,R.id.self_signature);
        if(!TextUtils.isEmpty(currentUser.getRealName())){
            userName.setText(AppUtils.toDisplayName(currentUser.getRealName()));
        }else {
            userName.setText("起个名吧");
        }
        phoneNumber.setText(currentUser.getMobileNo());
        if(!TextUtils.isEmpty(currentUser.getUserSignature()))
            signatureView.setText(currentUser.getUserSignature());
        else {
            signatureView.setText("啥也不留");
        }
        ViewFinder.find(rootView,R.id.log_out).setVisibility(JZApp.getCurrentUser().isUserRegistered()?View.VISIBLE:View.GONE);
        updateTreeRank();
        loadUserIcon(currentUser);
    }

    /**
     * Maps the current user's tree days onto nine labels in fixed inclusive ranges. For example,
     * 45 days falls in 31–50 and gets the third label, and 600 or more matches no range and gets
     * the last one.
     */
    private void updateTreeRank() {
        int userTreeTime = JZApp.getCurrentUser().getUserExtra().getTreeDays();
        TextView treeRankView = ViewFinder.find(rootView,R.id.tree_rank);
        String rankStr = userTreeTime >= 0 && userTreeTime <= 7 ? "种子" :
                userTreeTime >= 8 && userTreeTime <= 30 ? "树苗" :
                        userTreeTime >= 31 && userTreeTime <= 50 ? "小树" :
                                userTreeTime >= 51 && userTreeTime <= 100 ? "壮树" :
                                        userTreeTime >= 101 && userTreeTime <= 180 ? "大树" :
                                                userTreeTime >= 181 && userTreeTime <= 300 ? "银树" :
                                                        userTreeTime >= 301 && userTreeTime <= 450 ? "金树": userTreeTime >= 451 && userTreeTime <= 599 ? "钻石树" : "皇冠树";

        treeRankView.setText(rankStr);
    }

    @Override
    public void onClick(View v) {
        // from_album and take_picture are buttons inside the image chooser dialog, which registers
        // this activity as their listener.
        switch (v.getId()){
            case R.id.user_image:
                checkStoragePermission();
                break;
            case R.id.real_name:
                showNameDialog();
                break;
            case R.id.self_signature:
                showSignatureDialog();
                break;
            case R.id.change_pwd:
                Intent intent = new Intent(this,ChangePwdActivity.class);
                // Hands the User captured at onCreate to ChangePwdActivity as an extra.
                intent.putExtra("user",user);
                startActivity(intent);
                break;
            case R.id.log_out:
                showLogoutConfirm();
                break;
            case R.id.from_album:
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intentFromGallery.setType("image/*"); // 设置文件类型
                // Each image branch starts the picker and then closes the chooser dialog. The
                // result comes back through onActivityResult with that branch's request code.
                startActivityForResult(Intent.createChooser(intentFromGallery, "选择图片源"),REQUEST_PICK_ALBUM);
                dismissImageChooser();
                break;
            case R.id.take_picture:
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intentFromCapture, REQUEST_TAKE_PICTURE);
                dismissImageChooser();
                break;
        }
    }

    /**
     * Only a confirm button is offered; the dialog is dismissed after logout() has started.
     */
    private void showLogoutConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("退出登录后，后续记账请重新登录同个账号哦。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showSignatureDialog() {
        // The dialog is built on first use only. Later calls skip to showing it, reattaching the
        // key listener and raising the keyboard.
        if (signatureDialog == null) {
            signatureDialog = new Dialog(this,R.style.dialog2);
            signatureDialog.setContentView(R.layout.view_signature_dialog);
            Window window = signatureDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Pins the dialog to the bottom of the screen at full width.
            window.setGravity(Gravity.BOTTOM);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            signatureEdit = (EditText) signatureDialog.findViewById(R.id.edit_signature);
            final TextView leftCount = (TextView) signatureDialog.findViewById(R.id.left_words);
            signatureEdit.setHint("请输入个性签名");
            if(!TextUtils.isEmpty(user.getUserSignature())){
                signatureEdit.setText(user.getUserSignature());
                signatureEdit.setSelection(user.getUserSignature().length());
            }
            // Sets the starting counter before the watcher exists. For example, a 5-character
            // signature shows 15 remaining.
            if(signatureEdit.isFocusable()){
                int length = 20 - signatureEdit.getText().toString().length();
                String outStr = "剩余" + (length >= 0 ? length : 0) + "个字";
                leftCount.setText(outStr);
            }
            signatureEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    boolean containsEmoji = false;
                    int len = s.length();
                    for (int i = 0; i < len; i++) {
                        char a = s.charAt(i);
                        // Checks each UTF-16 char separately, so any char AppUtils.isAllowedChar
                        // rejects is removed, not only emoji.
                        if (AppUtils.isAllowedChar(a)) {
                            stringBuilder.append(a);
                        } else {
                            containsEmoji = true;
                        }
                    }
                    if(containsEmoji){
                        showToast("不支持输入表情哦！");
                        // setText calls back into this watcher, so the nested call checks the
                        // filtered text, length included, and this one stops; the selection is
                        // moved to the end because setText resets the cursor.
                        signatureEdit.setText(stringBuilder);
                        signatureEdit.setSelection(signatureEdit.length());
                        return;
                    }
                    int length = s.length();
                    // Only the 20-char cap is applied here. Pasting 23 chars keeps the first 20,
                    // and the nested callback that setText triggers then finds 20 and changes
                    // nothing.
                    if(length > 20){
                        showToast("最多只能输入20个字哦！");
                        signatureEdit.setText(s.subSequence(0,20));
                        signatureEdit.setSelection(signatureEdit.length());
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Recomputed from the field after every edit, since a rewrite above leaves s
                    // holding the old text; clamped so it never shows a negative count.
                    int length = 20 - signatureEdit.length();
                    String outStr = "剩余" + (length >= 0 ? length : 0) + "个字";
                    leftCount.setText(outStr);
                }
            });
            View view = signatureDialog.findViewById(R.id.cancel_signature);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideSoftInput(signatureEdit);
                    signatureDialog.dismiss();
                }
            });
            signatureDialog.findViewById(R.id.make_sure_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is saved exactly as typed, so whitespace counts as a valid
                    // signature; only an empty field is rejected.
                    String signature = signatureEdit.getText().toString();
                    if(TextUtils.isEmpty(signature)){
                        showToast("请输入有效的签名");
                    }else {
                        saveProfileField("signature",signature);
                        AppUtils.hideSoftInput(signatureEdit);
                        signatureDialog.dismiss();
                    }
                }
            });
            // Runs after the watcher is attached, so the current user's stored signature passes
            // through the same filtering, truncation and counter update as typed text.
            signatureEdit.setText(JZApp.getCurrentUser().getUserSignature());
            signatureEdit.setSelection(signatureEdit.length());
            // Touching outside does not close the dialog, but back still can. onKey also dismisses
            // it on back-key release.
            signatureDialog.setCanceledOnTouchOutside(false);
            signatureDialog.setCancelable(true);
        }
        if(!signatureDialog.isShowing())
            signatureDialog.show();
        // Set on every call, and keeps the activity as the dialog's key listener.
        signatureDialog.setOnKeyListener(this);
        AppUtils.showSoftInput(signatureEdit);
    }
    private void showNameDialog() {
        if (nameDialog == null) {
            nameDialog = new Dialog(this,R.style.dialog2);
            // Reuses the signature layout with its title, hint and text size changed. The limit is
            // 10 chars instead of 20, and the value is saved under the key "realName".
            nameDialog.setContentView(R.layout.view_signature_dialog);
            Window window = nameDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            final TextView leftCount = (TextView) nameDialog.findViewById(R.id.left_words);
            // Overwritten just below whenever the field is focusable, since the prefilled name
            // reduces the count.
            leftCount.setText("剩余10个字");
            TextView signatureTV = (TextView) nameDialog.findViewById(R.id.signature_or_name);
            signatureTV.setText("昵称");
            signatureTV.setTextSize(13);
            nameEdit = (EditText) nameDialog.findViewById(R.id.edit_signature);
            nameEdit.setHint("请输入昵称");
            // Prefills from the User captured at onCreate. Unlike the signature dialog, it is not
            // refreshed from JZApp's current user before the first show.
            if(!TextUtils.isEmpty(user.getRealName())){
                nameEdit.setText(user.getRealName());
                nameEdit.setSelection(user.getRealName().length());
            }
            nameEdit.setTextSize(16);
            if(nameEdit.isFocusable()){
                int length = 10 - nameEdit.getText().toString().length();
                String outStr = "剩余" + (length >= 0 ? length : 0) + "个字";
                leftCount.setText(outStr);
            }
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    boolean containsEmoji = false;
                    int len = s.length();
                    for (int i = 0; i < len; i++) {
                        char a = s.charAt(i);
                        if (AppUtils.isAllowedChar(a)) {
                            stringBuilder.append(a);
                        } else {
                            containsEmoji = true;
                        }
                    }
                    if(containsEmoji){
                        showToast("不支持输入表情哦！");
                        // Same two-pass filtering as the signature field: the nested callback from
                        // setText checks the filtered text, including its length.
                        nameEdit.setText(stringBuilder);
                        nameEdit.setSelection(nameEdit.length());
                        return;
                    }
                    int length = s.length();
                    // A pasted 12-char name is cut to its first 10 chars.
                    if(length > 10){
                        showToast("最多只能输入10个字哦！");
                        nameEdit.setText(s.subSequence(0,10));
                        nameEdit.setSelection(nameEdit.length());
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    int length = 10 - nameEdit.length();
                    String outStr = "剩余" + (length >= 0 ? length : 0) + "个字";
                    leftCount.setText(outStr);
                }
            });
            View view = nameDialog.findViewById(R.id.cancel_signature);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideSoftInput(nameEdit);
                    nameDialog.dismiss();
                }
            });
            nameDialog.findViewById(R.id.make_sure_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEdit.getText().toString();
                    // Whitespace-only names pass this check; only an empty field is rejected.
                    if(TextUtils.isEmpty(name)){
                        showToast("请输入昵称");
                    }else {
                        saveProfileField("realName",name);
                        AppUtils.hideSoftInput(nameEdit);
                        nameDialog.dismiss();
                    }
                }
            });
            nameDialog.setCanceledOnTouchOutside(false);
            nameDialog.setCancelable(true);
        }
        if(!nameDialog.isShowing())
            nameDialog.show();
        nameDialog.setOnKeyListener(this);
        AppUtils.showSoftInput(nameEdit);
    }

    /**
     * Only the keys "realName" and "signature" change a field. Any other key still sends an update
     * of the unchanged user.
     */
    public void saveProfileField(String key, final String value) {
        // The view and the in-memory user are changed before the update runs; a failed update is
        // only logged, while success posts UserChangedEvent, which makes the subscription in
        // onCreate refresh the whole screen.
        if(key.equals("realName")){
            TextView userName = ViewFinder.find(rootView,R.id.real_name);
            if(TextUtils.isEmpty(value))
                userName.setText("起个名吧");
            else
                userName.setText(value);
            user.setRealName(value);
            // The name is also written to preferences; the signature is not.
            AppUtils.putPreference(this,"realName",value);
        }else if(key.equals("signature")){
            TextView signatureView = ViewFinder.find(rootView,R.id.self_signature);
            if(TextUtils.isEmpty(value))
                signatureView.setText("啥也不留");
            else
                signatureView.setText(value);
            user.setUserSignature(value);
        }
        // The whole User object is sent, so fields changed earlier by this screen go along with
        // it.
        Observable<Void> update = DataManager.getInstance().getUserService().updateUser(this,user);
        addSubscription(update.compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        log.debug("saveSignatureOrRealName completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.debug("saveSignatureOrRealName failed", e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        JZApp.getEBus().post(new UserChangedEvent(user));
                        log.debug("saveSignatureOrRealName succeed");
                    }
                }));
    }

    private void logout() {
        // Unregistered users have nothing to log out of, so the screen simply closes.
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            new Logger().error("no need to logout！");
            finish();
        } else {
            performLogout();
        }
    }

    /**
     * The progress dialog cannot be cancelled while SyncService runs the logout. Nothing in this
     * activity dismisses it.
     */
    private void performLogout() {
        showProgressDialog();
        setProgressCancelable(false);
        SyncService.startLogout(this);
    }

    private void loadUserIcon(User currentUser) {
        JZImageView editImage = ViewFinder.find(rootView,R.id.user_image);
        // Without an icon the default avatar drawable is used; otherwise the image is loaded from
        // the network.
        if (TextUtils.isEmpty(currentUser.getIcon())) {
            editImage.setImageResource(R.drawable.ic_touxiang);
        } else {
            String icon = currentUser.getIcon();
            // Relative paths get the API base URL prepended, e.g. "/img/a.jpg" becomes base URL
            // plus "/img/a.jpg". Anything already starting with "http", including "https", is used
            // as is.
            if (!icon.startsWith("http")) {
                icon = ApiConstants.getBaseUrl() + icon;
            }
                // Holds the view weakly so the pending Picasso callback does not keep it alive.
                // The stroke change is skipped if the view has been collected.
                final WeakReference<JZImageView> iconRef = new WeakReference<JZImageView>(editImage);


                Picasso.with(getApplicationContext())
                        .load(Uri.parse(icon))
                        .placeholder(R.drawable.ic_touxiang)
                        .transform(new ImageUtils.AvatarTransformation())
                        .fit()
                        .into(editImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (iconRef.get() != null) {
                                    // The stroke is changed only after a successful load. On error
                                    // the placeholder simply stays.
                                    iconRef.get().setStroke(-1);
                                }
                            }

                            @Override
                            public void onError() {

                            }
                        });
        }
    }


    private void checkStoragePermission() {
        int sdkInt = Build.VERSION.SDK_INT;
        // The runtime check applies only from API 23 through API 32; outside that range the
        // chooser opens directly.
        if(sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1 && sdkInt < Build.VERSION_CODES.TIRAMISU){ // Android 13+ never grants it; the picker needs none
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // On a first or otherwise rationale-free request, the chooser is not shown now,
                // and the user taps the avatar again after answering.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_STORAGE_PERMISSION);
                    return;
                }else {
                    // When a rationale is due, the toast is shown and the request made, then
                    // control falls through and the chooser opens at once without waiting for the
                    // answer.
                    Toast.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_STORAGE_PERMISSION);
                }
            }
        }
        showImageChooser();
    }
    private void showImageChooser() {
        if (imageChooserDialog == null) {
            Dialog dialog = new Dialog(this,R.style.dialog2);
            dialog.setContentView(R.layout.view_head_image_chooser);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            imageChooserDialog = dialog;
        }
        if (!imageChooserDialog.isShowing())
            imageChooserDialog.show();
    }


    private void dismissImageChooser() {
        if (imageChooserDialog != null && imageChooserDialog.isShowing()) {
            imageChooserDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unrelated request codes go to the superclass unchanged.
        if (resultCode == Activity.RESULT_OK && (requestCode== REQUEST_PICK_ALBUM || requestCode == REQUEST_TAKE_PICTURE)) {
            handleImageResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleImageResult(int requestCode, int resultCode, Intent data) {
        final Context context = getApplicationContext();
        // The request code selects how the image path is read from the result Intent. processImage
        // then turns that path into the one handed to uploadUserIcon.
        Observable<String> pathObs = requestCode == REQUEST_PICK_ALBUM ?
               Observable.just(ImageUtils.getAlbumImagePath(context, data))
                : Observable.just(ImageUtils.getCameraImagePath(context, data));
        addSubscription(pathObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String path) {
                        return ImageUtils.processImage(context, path);
                    }
                }).subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String path) {
                        uploadUserIcon(path);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any exception from the chain ends up here; the user sees the same
                        // failure toast that uploadUserIcon shows for an empty path.
                        Toast.makeText(UserCenterActivity.this, "获取图片失败！", Toast.LENGTH_SHORT).show();
                        new Logger().error("获取图片失败！",e);
                    }
                }));
    }


    private void uploadUserIcon(String path) {
        // An empty path from processImage counts as a failed pick, and nothing is uploaded.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(UserCenterActivity.this, "获取图片失败！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...", Toast.LENGTH_LONG).show();
            JZImageView tempIcon = ViewFinder.find(rootView,R.id.user_image);
            // Shows the local file as the avatar right away, so the user sees the new image before
            // the server has replied.
            Picasso.with(this)
                    .load(Uri.fromFile(new File(path)))
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageUtils.AvatarTransformation())
                    .fit()
                    .into(tempIcon);
            final User currentUser = JZApp.getCurrentUser();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            // The form field is "icon", its filename is the local path, and the body is the file
            // sent as image/jpeg.
            builder.addFormDataPart("icon", path, RequestBody.create(MediaType.parse("image/jpeg"), new File(path)));
            HttpClient.postMultipart(getApplicationContext(), ApiConstants.URL_UPLOAD_ICON, builder, new ResponseCallback() {
                @Override
                public void onResponse(NetResponse response) {
                    // A response code of 1 means success. Any other code is only logged, and the
                    // local preview stays on screen.
                    if (response.getCode() == 1) {
                        if (response.getData() != null) {
                            JSONObject obj = response.getData().optJSONObject("results");
                            String icon = obj.optString("icon");
                            // Stores the server's icon path, which is often relative, on the
                            // current user. loadUserIcon then builds the full URL from it.
                            currentUser.setIcon(icon);
                            if(getApplicationContext() != null) {
                                saveUser(currentUser);
                                loadUserIcon(currentUser);
                                // The subscriber rereads the current user, so the User passed here
                                // does not affect what is redrawn.
                                JZApp.getEBus().post(new UserChangedEvent(user));
                            }
                        }
                    } else {
                        new Logger().error("send userImage failed!" + response.getMessage());
                    }
                }


            });
        }
    }
    /**
     * Writes the user through the user service on the worker scheduler. Success and errors are
     * both ignored.
     */
    private void saveUser(User user){
        addSubscription(DataManager.getInstance().getUserService().updateUser(getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                }));
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Dismisses on back-key release only, and returns false so the key still goes through the
        // dialog's default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP){
            dialog.dismiss();
        }
        return false;
    }
}
