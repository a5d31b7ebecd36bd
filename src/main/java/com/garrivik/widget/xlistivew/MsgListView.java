package com.garrivik.widget.xlistivew;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The message list of the chat screens, a plain ListView. The screens page older messages with a
 * footer of their own, so they switch pull-to-load off with setPullLoadEnable(false); this list
 * has no pull-to-load of its own, so the call only records the choice.
 */
public class MsgListView extends ListView {

	private boolean pullLoadEnable;

	public MsgListView(Context context) {
		super(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MsgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPullLoadEnable(boolean enable) {
		this.pullLoadEnable = enable;
	}
}
