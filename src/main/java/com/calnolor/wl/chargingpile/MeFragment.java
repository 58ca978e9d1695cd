/*
 * Builds the profile tab and routes taps on its rows. On each start it fills the name, grade badge
 * and avatar from the application-wide dataUtils when a juid is present, and shows a logged-out
 * placeholder when it is not. The avatar is downloaded asynchronously with OkHttp, and the bytes
 * go through a Handler so they are decoded and shown on the thread that built the fragment. The
 * wallet, coupon and order rows first check for a juid and open the login screen if there is none.
 * The contact row places a call after the CALL_PHONE permission flow, and the share row opens a
 * share board.
 */
package com.calnolor.wl.chargingpile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.calnolor.wl.chargingpile.utils.dataUtils;
import com.calnolor.wl.chargingpile.views.MyPlusImageView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener{
    /**
     * Row containers; onCreateView registers each one with this fragment, and onClick tells them
     * apart by view id.
     */
    LinearLayout ll_user_me,ll_wallet_me,ll_courple_me,ll_order_me,ll_message_me,ll_contect_me,ll_us_me,ll_share_me,ll_fix_me;
    TextView tv_name_me,tv_level_me;
    MyPlusImageView img_head_me;
    ImageView img_level_me;

    /**
     * Used only for avatar downloads. It is built with a 500-second connect timeout, so an
     * unreachable image host can leave the default head showing for minutes.
     */
    OkHttpClient client;

    dataUtils datas;//全局变量
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_me,container,false);

        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();
        // The cast requires the app's Application class to be a dataUtils; any other type throws
        // ClassCastException here.
        datas=(dataUtils)getActivity().getApplication();

        ll_user_me=(LinearLayout)view.findViewById(R.id.ll_user_me);
        ll_user_me.setOnClickListener(this);
        tv_name_me=(TextView)view.findViewById(R.id.tv_name_me);
        tv_level_me=(TextView)view.findViewById(R.id.tv_level_me);
        img_head_me=(MyPlusImageView) view.findViewById(R.id.img_head_me);

        ll_wallet_me=(LinearLayout)view.findViewById(R.id.ll_wallet_me);
        ll_wallet_me.setOnClickListener(this);
        ll_courple_me=(LinearLayout)view.findViewById(R.id.ll_courple_me);
        ll_courple_me.setOnClickListener(this);
        ll_order_me=(LinearLayout)view.findViewById(R.id.ll_order_me);
        ll_order_me.setOnClickListener(this);
        ll_message_me=(LinearLayout)view.findViewById(R.id.ll_message_me);
        ll_message_me.setOnClickListener(this);
        ll_contect_me=(LinearLayout)view.findViewById(R.id.ll_contect_me);
        ll_contect_me.setOnClickListener(this);
        ll_us_me=(LinearLayout)view.findViewById(R.id.ll_us_me);
        ll_us_me.setOnClickListener(this);
        ll_share_me=(LinearLayout)view.findViewById(R.id.ll_share_me);
        ll_share_me.setOnClickListener(this);
        ll_fix_me=(LinearLayout)view.findViewById(R.id.ll_fix_me);
        ll_fix_me.setOnClickListener(this);

        img_level_me=(ImageView)view.findViewById(R.id.img_level_me);

        return view;
    }

    /**
     * Runs each time the fragment becomes visible, not only when the view is created, so returning
     * from the login or profile screens redraws with current data.
     */
    @Override
    public void onStart() {
       super.onStart();
        if(datas.getJuid()!=null){
            setUserInfo();
        }else{
            setNullInfo();
        }
    }

    /**
     * Reads the cached user JSON in a fixed order: name, grade text, badge, avatar. A missing key
     * throws JSONException, which is only logged, so fields set before the failure keep their new
     * values and later ones keep their old ones. For example, if grade_ is missing, the name and
     * level text are updated but the badge and avatar are not.
     */
    void setUserInfo(){
        JSONObject user=datas.getUserInfo();
        if (user!=null){
            try {
                // An empty name_ shows the notset_me string instead of a blank label.
                if(!user.getString("name_").equals("")){
                    tv_name_me.setText(user.getString("name_"));
                }else {
                    tv_name_me.setText(getResources().getString(R.string.notset_me));
                }
                tv_level_me.setText(user.getString("grade_name"));

                // Only these four grade_ values pick a badge; any other value leaves whatever
                // badge image was already showing.
                switch (user.getString("grade_")){
                    case "gold":
                        img_level_me.setImageBitmap(getRes("pic_level_gold"));
                        break;
                    case "platinum":
                        img_level_me.setImageBitmap(getRes("pic_level_platinum"));
                        break;
                    case "silver":
                        img_level_me.setImageBitmap(getRes("pic_level_silver"));
                        break;
                    case "0":
                        img_level_me.setImageBitmap(getRes("pic_level_0"));
                        break;
                }

                // org.json's getString returns a JSON null as the text "null", so this literal
                // comparison is how a missing avatar is detected.
                if(!user.getString("user_img").equals("null")){
                    // The full image URL is the url_img prefix followed by the user_img path. It
                    // reads user_img again from datas rather than from the local user object.
                    String url=getResources().getString(R.string.url_img)+datas.getUserInfo().getString("user_img");
                    setHead(url);
                }else {
                    img_head_me.setImageResource(R.drawable.ic_head);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a drawable by its name at run time in this app's package and decodes it into a
     * Bitmap. This lets the grade strings map to files named pic_level_<grade>.
     */
    private Bitmap getRes(String key){
        ApplicationInfo appInfo = getActivity().getApplicationInfo();
        int resID = getResources().getIdentifier(key , "drawable", appInfo.packageName);
        return BitmapFactory.decodeResource(getResources(), resID);
    }

    /**
     * Logged-out state: the name shows notlogin_name_me, the level text and badge are cleared, and
     * the default head is shown.
     */
    void setNullInfo(){
        tv_name_me.setText(getResources().getString(R.string.notlogin_name_me));
        tv_level_me.setText("");
        img_level_me.setImageDrawable(null);
        img_head_me.setImageResource(R.drawable.ic_head);
    }

    /**
     * The profile row opens profile settings when a juid is present and the login screen when it
     * is not.
     */
    void setUser(){
        if(datas.getJuid()!=null){
            startActivity(new Intent(getActivity(),SetMeActivity.class));
        }else {
            startActivity(new Intent(getActivity(),LoginActivity.class));
        }
    }

    /**
     * A plain Handler binds to the looper of the thread that creates the fragment. That lets the
     * bytes from OkHttp's worker thread reach the ImageView on that thread. Only what 0, the
     * avatar bytes, is handled.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    byte[] bts=(byte[])msg.obj;
                    // Bytes that are not a valid image decode to null, and the current head image
                    // is then left in place.
                    Bitmap btp= BitmapFactory.decodeByteArray(bts,0,bts.length);
                    if(btp!=null){
                        img_head_me.setImageBitmap(btp);
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Network failures are ignored, so the default or previous head stays visible. The body is
     * read whatever the HTTP status is; an error page does not decode as an image and is dropped
     * by the null check in the handler.
     */
    private void setHead(String str) {
        Request request = new Request.Builder()

                .url(str)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // bytes() reads the whole body into memory and closes it before the array is
                // handed to the handler.
                byte[] result = response.body().bytes();
                Message msg = handler.obtainMessage();
                msg.obj = result;
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Only wallet, coupons and orders are gated on a juid. Messages, about, repair, contact and
     * share open without a login.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_user_me:
                setUser();
                break;
            case R.id.ll_wallet_me:
                if(datas.getJuid()!=null){
                    startActivity(new Intent(getActivity(),WalletActivity.class));
                }else {
                    startActivity(new Intent(getActivity(),LoginActivity.class));
                }
                break;
            case R.id.ll_courple_me:
                if(datas.getJuid()!=null){
                    startActivity(new Intent(getActivity(),MycouponActivity.class));
                }else{
                    startActivity(new Intent(getActivity(),LoginActivity.class));
                }
                break;
            case R.id.ll_order_me:
                if(datas.getJuid()!=null){
                    startActivity(new Intent(getActivity(),OrderlistActivity.class));
                }else{
                    startActivity(new Intent(getActivity(),LoginActivity.class));
                }
                break;
            case R.id.ll_message_me:
                startActivity(new Intent(getActivity(),MessagelistActivity.class));
                break;
            case R.id.ll_contect_me:
                callServer();
                break;
            // The type "1" extra is appended by MessageActivity as &type=1 to its article request.
            case R.id.ll_us_me:
                Intent intent=new Intent(getActivity(),MessageActivity.class);
                intent.putExtra("type","1");
                startActivity(intent);

                break;
            case R.id.ll_share_me:
                share();
                break;
            case R.id.ll_fix_me:
                startActivity(new Intent(getActivity(),FixActivity.class));
                break;
        }
    }

    /**
     * The dialog shows the phone_me number. The positive button calls right away if CALL_PHONE is
     * already granted. On Android M and later it otherwise requests the permission with request
     * code 0. Below M the permission is granted at install time, so the first branch is the one
     * taken.
     */
    private void callServer() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())

                .setMessage(getResources().getString(R.string.phone_me))//设置对话框的文本显示

                .setPositiveButton("拨打", new DialogInterface.OnClickListener() {//设置确定按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED)) {
                            phoneCall(getResources().getString(R.string.phone_me));
                        }else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] mStringArray = new String[]{Manifest.permission.CALL_PHONE};
                                // Request code 0 is matched in onRequestPermissionsResult, which
                                // places the call once the permission is granted.
                                requestPermissions(mStringArray, 0);
                            }
                        }
                    }

                })

                .setNegativeButton("取消", new DialogInterface.OnClickListener() {//创建取消按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                }).create();//创建AlertDialog对象

        dialog.show();
    }
    /**
     * ACTION_CALL dials immediately without showing the dialer first, which is why the CALL_PHONE
     * permission is needed.
     */
    private void phoneCall(String number){
        Intent intent=new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+number));
        startActivity(intent);
    }

    /**
     * Only request code 0 is handled. An empty grantResults array, as when the request is
     * interrupted, is treated as a denial and shows the toast.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 0) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                phoneCall(getResources().getString(R.string.phone_me));
            } else {
                Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shared by the board and every per-platform share. All four callbacks are empty, so share
     * outcomes are not reported to the user.
     */
    UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };

    /**
     * Builds one web link with the logo thumbnail, a title and a description, then opens a board
     * with six entries. Each board tap starts a new ShareAction aimed at the chosen platform with
     * that same link. The MORE entry does not share; it copies text to the clipboard instead.
     */
    void share(){
        UMImage image = new UMImage(getActivity(), R.mipmap.icon_logo);
        final UMWeb web = new UMWeb("http://www.chargeapp.example/app/");
        web.setTitle("嘿充-汽车充电，你的首选");//标题
        web.setThumb(image);  //缩略图
        web.setDescription("我最近在使用嘿充App给汽车充电，便捷、安全，推荐你和我一起使用！");//描述

        new ShareAction(getActivity()).setDisplayList(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.WEIXIN_FAVORITE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.MORE)

                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        if (share_media == SHARE_MEDIA.QQ) {
                            new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ)
                                    .withMedia(web)
                                    .setCallback(umShareListener)
                                    .share();
                        }else if(share_media==SHARE_MEDIA.WEIXIN){
                            new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                                    .withMedia(web)
                                    .setCallback(umShareListener)
                                    .share();
                        }else if(share_media==SHARE_MEDIA.QZONE){
                            new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE)
                                    .withMedia(web)
                                    .setCallback(umShareListener)
                                    .share();
                        }
                        else if(share_media==SHARE_MEDIA.WEIXIN_CIRCLE){
                            new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    .withMedia(web)
                                    .setCallback(umShareListener)
                                    .share();
                        }else if(share_media==SHARE_MEDIA.WEIXIN_FAVORITE){
                            new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE)
                                    .withMedia(web)
                                    .setCallback(umShareListener)
                                    .share();
                        }else if(share_media==SHARE_MEDIA.MORE){
                            ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The description and URL are joined with no separator, so the URL
                            // follows directly after the description's last character.
                            cm.setText(web.getDescription()+web.getUrl());
                            Toast.makeText(getActivity(), "链接已复制！", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setCallback(umShareListener)
                .open();
    }

}
