/*
 * Binds a list of chat messages to list rows and handles taps on them. getView picks a left or
 * right bubble layout by whether the message is incoming, hides the time header for close
 * messages, and fills the bubble by message type code: text with emoticon images, voice, image,
 * file, and several link-style types whose taps open detail screens using the message's extra
 * field. Voice playback state is shared by row binding, the click listener, the download callback
 * and the player completion callback through playPosition and each item's play flag. Each change
 * ends in notifyDataSetChanged so rows redraw the voice animation.
 */
package com.garrivik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Contact;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Performance;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalExaminationReportNextActivity;
import com.garrivik.medicalcircle.ys.activity.ReplyConsultationChatActivity;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.service.ClientController;
import com.garrivik.thread.DownloadThread;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.Player;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.ListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description ChatActivity、ReplyConsultChatActivity 主要作用是管理数据到ListView的里
 */
public class MessageAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "MessageAdapter";

    /**
     * Host screen; it is used for inflating, strings, navigation, and as the target of resend
     * requests when it is one of the two chat activity classes.
     */
    private Activity activity;
    private LayoutInflater mInflater;
    private ClientController controller;
    private Session session;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter;
	 * refresh uses it to run notifyDataSetChanged there.
	 */
	private Handler handler;
	/**
	 * The caller's list reference, not a copy, so upDateMsg and removeHeadMsg also change the list
	 * the caller holds.
	 */
	private List<MsgItem> mMsgList;
	private ImageView playIv = null;
	private Player player;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;//显示图片的配置
	private DisplayImageOptions headimgOptions;//显示头像

	/**
	 * At most one voice download is tracked at a time; startDownloadVoice cancels and replaces the
	 * previous one.
	 */
	private DownloadThread downloadThread = null;

	/**
	 * Index in mMsgList of the voice message being played or downloaded, or -1 for none. It must
	 * be shifted whenever items before it are removed, as removeHeadMsg does.
	 */
	private int playPosition = -1;

	/**
	 * Caches the child views of one row. The left and right layouts use the same ids, so one
	 * holder type serves both.
	 */
	static class ViewHolder {
		TextView time;
		RelativeLayout timeLayout;
		// 系统消息
		RelativeLayout sysLayout;
		TextView systemmsg;
		// 正常消息
		LinearLayout msgLayout;
		ImageView head;
		TextView from;
		TextView msg;
		TextView state;
		ImageView voice;
		// 图片
		ImageView image;
		// 文件
		RelativeLayout relativeLayout1;
		ImageView fileIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileState;

		TextView extra;
		TextView iconMsg;

		ImageButton error;
	}

	public MessageAdapter(Activity context, Session session,List<MsgItem> list) {
		this.activity=context;
		this.session=session;
		this.handler = new Handler();
		this.mMsgList = list;
		this.mInflater = LayoutInflater.from(context);
		this.controller=ClientController.getController(context);
		this.player = new Player(context);
		this.player.setOnCompletionListener(this);
		initImageLoader();
	}
	/**
	 * Trims the oldest ten messages only when more than twenty are held. For example, 25 items
	 * become 15, while 20 items stay. A playing index of 12 becomes 2, and an index of 5 falls off
	 * the front and becomes -1.
	 */
	public void removeHeadMsg(){
		Log.i(TAG, "before remove mMsgList.size() = " + mMsgList.size());
		if(mMsgList.size() - 10 > 10){
			for (int i=0 ;i<10;i++) {
				mMsgList.remove(0);
			}
			if (playPosition != -1) {
				playPosition = playPosition >= 10 ? playPosition - 10 : -1;
			}
			notifyDataSetChanged();
		}
		Log.i(TAG, "after remove mMsgList.size() = " + mMsgList.size());
	}
	
	/**
	 * Swaps in a new list without touching playPosition, which still indexes into the old order.
	 */
	public void setMessageList(List<MsgItem> list){
		mMsgList = list;
		notifyDataSetChanged();
	}
	
	public void upDateMsg(MsgItem item){
		mMsgList.add(item);
		notifyDataSetChanged();		
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row id is just the position, so ids shift when the list is trimmed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Incoming and outgoing messages inflate different layouts, so isIncome decides the whole
		// row shape.
		MsgItem item = mMsgList.get(position);
		boolean isComMsg = item.isIncome();
		
		ViewHolder holder = null;
		if (convertView == null || convertView.getTag(2130837830 + position) == null) {
			holder = new ViewHolder();
			if (isComMsg) {
				convertView = mInflater.inflate(R.layout.chat_item_left, null);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_right, null);
			}
			holder.head = (ImageView) convertView.findViewById(R.id.headimg);
			holder.time = (TextView) convertView.findViewById(R.id.datetime);
			holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.time_layout);
			holder.msg = (TextView) convertView.findViewById(R.id.msg);
			holder.from = (TextView) convertView.findViewById(R.id.name);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.error = (ImageButton) convertView.findViewById(R.id.error);

			holder.voice = (ImageView) convertView.findViewById(R.id.voice);
			holder.image = (ImageView) convertView.findViewById(R.id.image);

			holder.relativeLayout1 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.fileState = (TextView) convertView.findViewById(R.id.file_state);
			
			holder.sysLayout = (RelativeLayout) convertView.findViewById(R.id.sys_layout);
			holder.systemmsg = (TextView) convertView.findViewById(R.id.systemmsg);
			holder.msgLayout = (LinearLayout) convertView.findViewById(R.id.msg_layout);
			holder.extra = (TextView) convertView.findViewById(R.id.extra);
			holder.iconMsg = (TextView) convertView.findViewById(R.id.icon_msg);
			convertView.setTag(Integer.valueOf(2130837830 + position));
		} else {
			holder = (ViewHolder) convertView.getTag(2130837830 + position);
		}

		// The first row always shows its time. Later rows hide it when the gap to the previous
		// message is two minutes (120000 ms) or less. For example, messages 90 s apart share one
		// header, and messages 150 s apart each get one.
		holder.time.setText(TimeUtils.getChatTime(item.getTime()));
		if(position!=0){
			long time = item.getTime() - mMsgList.get(position - 1).getTime();
			// 如果两条消息间隔小于两分钟,则隐藏时间
			if (time <= 2 * 60 * 1000) {
				holder.timeLayout.setVisibility(View.GONE);
			} else {
				holder.timeLayout.setVisibility(View.VISIBLE);
			}
		}else{
			holder.timeLayout.setVisibility(View.VISIBLE);
		}
		// 消息
		if (item.getType() == 5){
			// Type 5 is shown only as centred system text; none of the bubble fields or click
			// listeners below are set for it.
			holder.msgLayout.setVisibility(View.GONE);
			holder.sysLayout.setVisibility(View.VISIBLE);
			holder.systemmsg.setText(item.getMsg());
		}else {
			holder.msgLayout.setVisibility(View.VISIBLE);
			holder.sysLayout.setVisibility(View.GONE);

			// Reset to the placeholder first because the row may hold an avatar from another
			// message; the real avatar is applied further down.
			holder.head.setImageResource(R.drawable.ic_personal);
			holder.from.setText(item.getName());

			if (isComMsg) {
				holder.from.setVisibility(View.VISIBLE);
			} else {
				holder.from.setVisibility(View.VISIBLE);
			}

			// 处理发送状态
			holder.error.setVisibility(View.GONE);
			if (item.getState() == 0 || item.getState() == 3) {
				holder.error.setImageResource(R.drawable.ic_warn);
				holder.error.setVisibility(View.VISIBLE);
				
			} else if (item.getState() == 4
					&& item.getType() == 2) {
				holder.error.setImageResource(R.drawable.unread);
				holder.error.setVisibility(View.VISIBLE);
			}

			// 初始化UI
			holder.msg.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);
			holder.voice.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);

			holder.fileIcon.setVisibility(View.GONE);
			holder.fileName.setVisibility(View.GONE);
			holder.fileSize.setVisibility(View.GONE);
			holder.fileState.setVisibility(View.GONE);
			holder.extra.setVisibility(View.GONE);

			if (item.getType() == 2) {// 处理语音消息
				holder.state.setVisibility(View.VISIBLE);
				holder.voice.setVisibility(View.VISIBLE);
				// The file size field holds the voice length in milliseconds. For example, 75000
				// gives 75 s, which is over 60, so it shows 1′15″. Exactly 60000 gives 60, which
				// is not over 60, so it shows 60″.
				if (item.getFileSize() / 1000 > 60) {
					holder.state.setText(item.getFileSize() / 1000 / 60 + "′"
							+ (item.getFileSize() / 1000) % 60 + "″");
				} else {
					holder.state.setText((item.getFileSize() / 1000) + "″");
				}

				if (item.isIncome()) {
					holder.voice.setImageResource(R.drawable.voice_left_play_selector);
				} else {
					holder.voice.setImageResource(R.drawable.voice_right_play_selector);
				}

				// The voice selector drawables are expected to be AnimationDrawables. The item's
				// play flag decides whether the animation runs, and a stopped one is rewound to
				// frame 0 so it shows the idle icon.
				AnimationDrawable animDrawable = (AnimationDrawable) holder.voice.getDrawable();

				if (item.isPlay()) {
					animDrawable.start();
				} else {
					animDrawable.stop();
					animDrawable.selectDrawable(0);
				}
				// A run of spaces rather than empty text, so the bubble keeps the width of those
				// blank characters beside the voice icon.
				holder.msg.setText("                    ");
			} else if (item.getType() == 3) {// 处理图片消息
				holder.msg.setText("");
				holder.image.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(item.getFilePath())) {
					Uri uri = Uri.parse("file://" + item.getFilePath());
					imageLoader.displayImage(uri.toString(), holder.image, options);
				} else {
					imageLoader.displayImage(AppUtils.getStandardImageUrl(item.getFileUrl()), holder.image, options);
				}
			} else if (item.getType() == 4) {// 处理文件消息
				holder.msg.setVisibility(View.GONE);
				holder.fileIcon.setVisibility(View.VISIBLE);
				holder.fileName.setVisibility(View.VISIBLE);
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.fileState.setVisibility(View.VISIBLE);
				holder.fileName.setText(item.getFileName());
				holder.fileSize.setText(FileUtils.getFileSizeString(item.getFileSize()));
				holder.fileIcon.setImageResource(CommonUtils.getFileIconId(item.getFileName()));
				// For incoming files, the label only reflects whether a local path has been
				// recorded. For outgoing files, a server URL means sent, state 1 means sending,
				// and anything else means not sent.
				if (isComMsg) {
					if (TextUtils.isEmpty(item.getFilePath())) {
						holder.fileState.setText(activity.getString(R.string.undownload));
					} else {
						holder.fileState.setText(activity.getString(R.string.downloaded));
					}
				} else {
					if(!TextUtils.isEmpty(item.getFileUrl())){
						holder.fileState.setText(activity.getString(R.string.sended));
					} else if(item.getState() == 1){
						holder.fileState.setText(activity.getString(R.string.at_send));
					} else {
						holder.fileState.setText(activity.getString(R.string.unsend));
					}
				}
			} else if (item.getType() == 7) {// 处理用药建议类型消息
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.view_order));
			} else if (item.getType() == 8) {// 处理售后反馈类型消息
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
			} else if (item.getType() == 9) {// 处理用药反馈状态类型消息
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.click_use_drugs_info));
			} else if (item.getType() == 10) {// 处理“问诊单信息的共享”消息
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.click_view_detail));
			} else if(item.getType() == 13 || item.getType() == 23) {// 检查单
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.click_view_detail));
			} else if (item.getType() == 20) {// 处理“文章分享”消息
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.click_view_detail));
			} else if (item.getType() == 19) {// 处理“语音分享”消息
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.click_view_detail));
			} else if (item.getType() == 18) {// 处理“问诊意见”消息
				// Type 18 reuses the file icon slot with a fixed money icon and puts its text in
				// iconMsg. The bubble background is set here by direction instead of the usual
				// text bubble.
				holder.msg.setVisibility(View.GONE);
				holder.fileIcon.setVisibility(View.VISIBLE);
				holder.iconMsg.setVisibility(View.VISIBLE);
				holder.fileIcon.setImageResource(R.drawable.ic_money);
				holder.iconMsg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				if(item.isIncome()){
					holder.relativeLayout1.setBackgroundResource(R.drawable.left_msg_selector);
				}else{
					holder.relativeLayout1.setBackgroundResource(R.drawable.right_msg_selector);
				}
			} else if(item.getType() == 21) {//处理了查看定时提醒
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.view_reminder));
			}  else if(item.getType() == 22) {//处理跟踪
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
				holder.extra.setVisibility(View.VISIBLE);
				holder.extra.setText(activity.getString(R.string.click_view_detail));
			} else {
				holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()),
						TextView.BufferType.SPANNABLE);
			}

			// Avatars are loaded from the file server by appending the image key, using the
			// rounded headimgOptions.
			if (TextUtils.isEmpty(item.getImg())) {
				holder.head.setImageResource(R.drawable.ic_personal);
			} else {
				imageLoader.displayImage("http://files.medapp.example/" + item.getImg(), holder.head, headimgOptions);
			}

			// Each clickable view carries its row position as its tag, so the shared listeners
			// look up the current item when tapped rather than holding a reference to it.
			holder.relativeLayout1.setTag(position);
			holder.relativeLayout1.setOnClickListener(onClickListener);
			holder.relativeLayout1.setOnLongClickListener(onLongClickListener);
			holder.error.setTag(position);
			holder.error.setOnClickListener(onClickListener);
			holder.head.setTag(position);
			holder.head.setOnClickListener(onClickListener);
			holder.systemmsg.setTag(position);
			holder.systemmsg.setOnClickListener(onClickListener);
		}
		return convertView;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the position stored during getView; it indexes mMsgList as it stands at
			// tap time.
			int position = (Integer) v.getTag();
			MsgItem item = mMsgList.get(position);
			item.isIncome();
			switch (v.getId()) {
			// Taps on the bubble dispatch by message type. Most link types pass the item's extra
			// string as an id to a detail screen.
			case R.id.relativeLayout1:
				if (item.getType() == 2) {
					ImageView iv = (ImageView) v.findViewById(R.id.voice);
					// Any voice already active is stopped, its flag cleared and its download
					// cancelled first. If the tapped row is the one that was playing, the tap only
					// stops it. For example, with row 3 playing, tapping 3 stops it and leaves
					// playPosition at -1, while tapping 5 stops 3 and starts 5.
					if (playPosition != -1) {
						mMsgList.get(playPosition).setPlay(false);
						player.stopPlay();
						stopDownloadVoice();
						notifyDataSetChanged();
					}
					if (playPosition == position) {
						player.stopPlay();
						playPosition = -1;
						notifyDataSetChanged();
						return;
					}
					mMsgList.get(position).setPlay(true);
					playPosition = position;
					// The animation starts right away, even when the file still has to be fetched,
					// so the row shows activity during the download.
					AnimationDrawable animDrawable = (AnimationDrawable) iv.getDrawable();
					animDrawable.start();
					// With no usable local file, playback is left to the download callback, which
					// plays the file once it is saved.
					if (TextUtils.isEmpty(item.getFilePath()) || !FileUtils.isExist(item.getFilePath())) {
						startDownloadVoice(item);
						return;
					}
					player.startPlay(item.getFilePath());
				} else if (item.getType() == 4) {
					controller.goFileDetailActivity(activity, item);
				} else if (item.getType() == 3) {
					// Builds the gallery from every image message in list order, preferring an
					// existing local file over the URL. defaultPosition is the tapped image's
					// index within that gallery. For example, images at rows 1, 4 and 7 with row 4
					// tapped give 1.
					ArrayList<String> paths = new ArrayList<String>();
					int defaultPosition = 0;
					for (int i = 0; i < mMsgList.size(); i++) {
						MsgItem tempItem = mMsgList.get(i);
						if (tempItem.getType() == 3) {
							if (!TextUtils.isEmpty(tempItem.getFilePath())
									&& new File(tempItem.getFilePath()).exists()) {
								paths.add(tempItem.getFilePath());
							} else {
								paths.add(tempItem.getFileUrl());
							}
							if (i == position) {
								defaultPosition = paths.size() - 1;
							}
						}
					}
					controller.goImageMulPreviewActivity2(activity, paths, defaultPosition);
				} else if (item.getType() == 7) {//用药建议
					controller.goOrderDetailActivity(activity, item.getExtra());
				} else if (item.getType() == 8) {//售后反馈
                } else if (item.getType() == 9) {//用药反馈状态
                    controller.goUseDrugsDetailActivity(activity, item.getExtra());
                } else if (item.getType() == 10) {//问诊单信息的共享
                    Contact contact = new Contact();
                    contact.setId(item.getExtra());
                    controller.goUserDetailActivity(activity, contact);
                } else if(item.getType() == 13) {//检查单信息的共享
					MedicalRecord data = new MedicalRecord();
					data.setId(item.getExtra());
					controller.goMedicalRecordDetailActivity(activity, data);
                } else if (item.getType() == 20) {//文章信息的共享
                    controller.goNewsDetailsActivity(activity, item.getExtra(), "", "");
                } else if (item.getType() == 19) {//语音信息的共享
					Performance data = new Performance();
					data.setId(item.getExtra());
					controller.goPerformanceDetailActivity(activity, data);
				} else if (item.getType() == 18) {// 问诊意见
					String fc_id = item.getExtra().toString();
					controller.goWatchCommentsActivity(activity, fc_id);
				} else if(item.getType() == 21){//定时提醒通知
					controller.goTimedReminderDetailActivity(activity, item.getExtra());
				} else if(item.getType() == 22){//跟踪
					// The extra field is JSON with userId, to_id and type. If parsing fails, the
					// trace is printed and the Session is still passed on with whatever fields
					// were set before the failure.
					Session session = new Session();
					String str = item.getExtra();
					try {
						JSONObject jsonObject = new JSONObject(str);
						session.setUid(jsonObject.getString("userId"));
						session.setSid(jsonObject.getString("to_id"));
						session.setType(jsonObject.getInt("type"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					controller.goTimedReminderActivity(activity, session);
				} else if(item.getType() == 23) {
					MedicalExaminationReportNextActivity.jump(activity, item.getExtra(), false);
				} else {
					if(!TextUtils.isEmpty(item.getMsg())) {
						Matcher m = Pattern.compile("(?i)http://[^\u4e00-\u9fa5]+").matcher(item.getMsg());
						while (m.find()) {
							WebviewActivity.jump(activity, "", m.group());
						}
					}
				}

				break;
			case R.id.error:
				// Resend is delegated to the host activity. Hosts of any other class get no
				// action.
				if (activity instanceof ChatActivity) {
					((ChatActivity)activity).showResendDialog(item);
				} else if (activity instanceof ReplyConsultationChatActivity) {
					((ReplyConsultationChatActivity)activity).showResendDialog(item);
				}
				break;
			case R.id.headimg:
				// A Contact is built from the message sender's id, avatar and name, and the user
				// detail screen is opened for it.
				Contact contact = new Contact();
				contact.setId(item.getSender());
				contact.setImg(item.getImg());
				contact.setName(item.getName());
				controller.goUserDetailActivity(activity, contact);
				break;
			}
		}
	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Long press on a bubble reads the same position tag and offers the copy menu for that
			// message.
			int pos = (Integer) v.getTag();
			showMenuDialog(pos);
			return true;
		}
	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		LogUtils.d(TAG, "player complation");
		if (playPosition != -1) {
			mMsgList.get(playPosition).setPlay(false);
			playPosition = -1;
		}
		refresh();
	}

	/**
	 * The remote path is joined to the file server base and saved under the voice folder with the
	 * message's file name.
	 */
	private void startDownloadVoice(final MsgItem item) {
		stopDownloadVoice();
		downloadThread = new DownloadThread(activity, "http://files.medapp.example/" + item.getFileUrl(),
				Globals.VOICE_SAVEPATH, item.getFileName(), false, new DownloadThread.OnDownloadListener() {

			@Override
			public void onDownloadProgress(int totalSize, int dowloadSize) {

			}

			@Override
			public void onDownloadFinish(File file) {
				// On success the local path and state 5 are saved both on the item and in
				// MessageDB, keyed by this session's sid and the message id, so later binds find
				// the file. If the file is missing or the player refuses to start, the play state
				// is cleared and the list redrawn.
				if (file != null && file.exists()) {
					LogUtils.d(TAG, "onDownloadFinish");
					MessageDB db = new MessageDB(activity);
					item.setFilePath(file.getAbsolutePath());
					item.setState(5);
					db.updateState(session.getSid(), item.getMid(), item.getState());
					db.updateFilePath(session.getSid(), item.getMid(), item.getFilePath());

					if (!player.startPlay(item.getFilePath())) {
						clearPlayState(item);
						refresh();
					}
				} else {
					clearPlayState(item);
					refresh();
				}
			}
		});
		downloadThread.start();
	}

	/**
	 * playPosition is reset only if that index still holds this exact item. This way a list
	 * trimmed or replaced during the download does not clear a different row.
	 */
	private void clearPlayState(MsgItem item) {
		item.setPlay(false);
		if (playPosition != -1 && mMsgList.get(playPosition) == item) {
			playPosition = -1;
		}
	}

	private void stopDownloadVoice() {
		if (downloadThread != null) {
			downloadThread.cancel();
			downloadThread = null;
		}
	}

	/**
	 * notifyDataSetChanged is posted through the handler so it runs on the handler's thread even
	 * when called from a download or player callback.
	 */
	private void refresh() {
		handler.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns "" for null. Otherwise each bracketed token found by EMOTION_URL is replaced by an
	 * ImageSpan when the face map has a drawable for it. Unknown tokens and bitmaps that fail to
	 * decode stay as plain text.
	 */
	private CharSequence convertNormalStringToSpannableString(String messageText) {
		if (messageText == null)
			return "";
		String hackTxt ;
		//1.对于单独表情后面追加空格，避免两个表情连在一起，出现将两个表情当做一个来解析的问题
		if (messageText.startsWith("[") && messageText.endsWith("]")) {
			hackTxt = messageText + " ";
		} else {
			hackTxt = messageText;
		}
		SpannableString value = SpannableString.valueOf(hackTxt);
		Matcher localMatcher = EMOTION_URL.matcher(value);
		String str2;
		int k;
		int m;
		Integer qqfaceId;
		Bitmap localobject;
		while (localMatcher.find()) {
			//有效表情
			str2 = localMatcher.group(0);
			k = localMatcher.start();
			m = localMatcher.end();
			//超过8，没必要再查表
			if (m - k < 8) {
				if (controller.getClientContext().getFaceMap().containsKey(str2)) {
					qqfaceId = (Integer) controller.getClientContext().getFaceMap().get(str2);
					localobject = BitmapFactory.decodeResource(activity.getResources(), qqfaceId);
					if(localobject != null) {
						ImageSpan localImageSpan = new ImageSpan(activity, localobject, ImageSpan.ALIGN_BASELINE);
						value.setSpan(localImageSpan, k, m, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}

	/**
	 * Two option sets are built. Chat images use ic_default for loading, empty and failed states.
	 * Avatars use ic_personal and are drawn with rounded corners of a 40 dp radius converted to
	 * pixels. Both cache in memory and on disk.
	 */
	private void initImageLoader() {
		//显示图片
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)          //设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_default)  //设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_default)       //设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory()                        //设置下载的图片是否缓存在内存中
				.cacheOnDisc()                          //设置下载的图片是否缓存在SD卡中
				.build();
		//显示头像
		headimgOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity,40)))//是否设置为圆角，弧度为多少
				.showStubImage(R.drawable.ic_personal)          //设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_personal)  //设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_personal)       //设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory()                        //设置下载的图片是否缓存在内存中
				.cacheOnDisc()                          //设置下载的图片是否缓存在SD卡中
				.build();
	}

	/**
	 * Shows a one-entry menu; only entry 0 (copy) acts, putting the message's raw text on the
	 * clipboard.
	 */
	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(activity);
		builder.setTitle(R.string.options);
		builder.addItem(activity.getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					MsgItem item = mMsgList.get(pos);
					// copy item to clipboard
					int currentapiVersion=Build.VERSION.SDK_INT;
					// Above API 11 the content ClipboardManager is used. At 11 or below the older
					// text ClipboardManager is used, so every SDK level takes one branch.
					if(currentapiVersion>11){
						// 得到剪贴板管理器
						ClipboardManager cmb = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(item.getMsg());
					}else if(currentapiVersion<=11){

						android.text.ClipboardManager  copy = (android.text.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(item.getMsg());
					}
					Toast.makeText(activity,activity.getString(R.string.copy_tip),Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}

	/**
	 * Matches a shortest non-whitespace run between square brackets, such as [smile]; used to find
	 * emoticon codes in message text.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
}
