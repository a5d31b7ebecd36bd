package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 分享医生圈：把应用介绍分享到微信好友、微信朋友圈、QQ 和新浪微博。
 * 分享方法也供 InviteFriendsActivity 使用。
 */
public class ShareCircleActivity extends BaseNotifActivity implements View.OnClickListener {

	static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	/** The page a QQ share links to: the host the app's update files come from. */
	static final String SHARE_URL = "http://files.example/";

	private Button back_button;
	private Button wx_button, wxcircle_button, qq_button, weibo_button;
	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_circle);
		CommonApp.getInstance().addActivity(this);
		back_button = (Button) findViewById(R.id.back_button);
		wx_button = (Button) findViewById(R.id.wx_button);
		wxcircle_button = (Button) findViewById(R.id.wxcircle_button);
		qq_button = (Button) findViewById(R.id.qq_button);
		weibo_button = (Button) findViewById(R.id.weibo_button);
		content = (TextView) findViewById(R.id.content);
		content.setText(getString(R.string.share_info_ys));
		back_button.setOnClickListener(this);
		wx_button.setOnClickListener(this);
		wxcircle_button.setOnClickListener(this);
		qq_button.setOnClickListener(this);
		weibo_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String text = getString(R.string.share_info_ys);
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.wx_button:
			shareToWX(this, text, false);
			break;
		case R.id.wxcircle_button:
			shareToWX(this, text, true);
			break;
		case R.id.qq_button:
			shareToQQ(this, text);
			break;
		case R.id.weibo_button:
			shareToWeibo(this, text);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the text to a WeChat chat, or to the moments timeline when timeline is true.
	 */
	static void shareToWX(Activity activity, String text, boolean timeline) {
		if (!CommonApp.api.isWXAppInstalled()) {
			Toast.makeText(activity, R.string.acc_wx_not_installed, Toast.LENGTH_SHORT).show();
			return;
		}
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "text" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		showShareResult(activity, CommonApp.api.sendReq(req));
	}

	static void shareToQQ(final Activity activity, String text) {
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, activity.getString(R.string.app_name));
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, text);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, SHARE_URL);
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
		Tencent tencent = Tencent.createInstance(QQ_APP_ID, activity);
		tencent.shareToQQ(activity, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
				showShareResult(activity, true);
			}

			@Override
			public void onError(UiError e) {
				Toast.makeText(activity, activity.getString(R.string.acc_share_failure) + e.errorMessage,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(activity, R.string.acc_share_cancel, Toast.LENGTH_SHORT).show();
			}
		});
	}

	static void shareToWeibo(Activity activity, String text) {
		IWeiboShareAPI weiboApi = WeiboShareSDK.createWeiboAPI(activity, WEIBO_APP_KEY);
		weiboApi.registerApp();
		TextObject textObject = new TextObject();
		textObject.text = text;
		WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = textObject;
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = message;
		showShareResult(activity, weiboApi.sendRequest(activity, request));
	}

	private static void showShareResult(Activity activity, boolean success) {
		int text = success ? R.string.share_success : R.string.acc_share_failure;
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
