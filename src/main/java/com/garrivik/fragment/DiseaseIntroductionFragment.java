/*
 * Shows a disease description, fetched from a server by the id stored in shared preferences, in a
 * single text view. onCreateView reads the stored id, then getData starts a 30-second timeout,
 * shows a cancellable progress dialog and queries on a background thread. The thread reports back
 * to myHandler by message code, and the handler dismisses the dialog and shows either the text or
 * a toast. The isRequesting flag, cleared by cancelling the dialog or destroying the view, stops
 * the thread from posting its result afterwards.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * 疾病介绍
 * 
 */
public class DiseaseIntroductionFragment extends Fragment {

	private Context context;
	// 是否正在请求服务器
	private boolean isRequesting = false;
 	// ProgressDialog
	private ProgressDialog dialog;
 	// 疾病介绍
	private String details, name, type_id;
	private int id;
	private TextView textview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.disease_intro, container, false);
		textview = (TextView) view.findViewById(R.id.textview);
		// readInfo must run before getData because it fills id; a missing "id" key yields 0, and 0
		// is still requested.
		readInfo();
		getData(id);
		return view;
	}

	private void readInfo() {
		SharedPreferences sharedata = this.getActivity()
				.getSharedPreferences("test", 0);
		name = sharedata.getString("name", "");
		type_id = sharedata.getString("type_id","");
		id = sharedata.getInt("id", 0);
		System.out.println("diseaid:"+id);
		System.out.println("disname:"+name);
	}
	// 网络连接超时Runnable
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			 
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	// 处理myHandler的信息
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			// 无网络连接
			case 1000:
				toastInfo(context.getString(R.string.no_connection));
				break;
			// 请求异常
			case 1002:
				toastInfo(context.getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			// 获取的疾病介绍
			case 1003:
				// details was written by the worker thread just before it sent 1003.
				textview.setText(details);
				break;
			// 请求失败
			case 1004:
				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;
			}
		}
	};
	// 获取疾病详细信息
	private void getData(final int id) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// 处理访问超时
			myHandler.postDelayed(timeout, 30 * 1000);
			// 开始进度转动，显示正在加载
			getProgressDialog(getResources().getString(R.string.loading));
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message starts as a failure carrying the generic cannot-connect text and
					// becomes 1003 only when the server answers with code 2, so a null result or
					// any other code ends as 1004.
					msg.what = 1004;
					msg.obj = context.getString(R.string.cannot_connection_server);
					try {
						// 调用平台服务接口
						String result = HttpMedicineDicService
								.findIllnessById(id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								details = obj.getJSONObject("result")
										.getString("content");
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						// Any parse or network exception replaces the message with 1002 and the
						// exception, whose text the handler appends to its toast.
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no network the handler toasts at once, with no dialog or timeout.
			myHandler.sendEmptyMessage(1000);
		}
	}
	/**
	 * Toast fun
	 */
	private void toastInfo(String str) {
		Toast.makeText(context, str , Toast.LENGTH_LONG).show();
	}
	// 请求服务器时的Progress对话框
	private void getProgressDialog(String str) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(str);
		// Cancelling the dialog does not stop the thread; it only clears isRequesting, so the
		// result is dropped.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 取消对话框时不再处理请求结果
				isRequesting = false;
			}
		});
		dialog.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 界面销毁时不再处理请求结果
		isRequesting = false;
		// Removing the pending timeout keeps it from firing after the view is gone.
		myHandler.removeCallbacks(timeout);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
