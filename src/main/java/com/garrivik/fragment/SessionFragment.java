/*
 * Rebuilds an in-memory row list from SessionDB on every resume and after each menu action, and
 * SessionAdapter shows that same list object. refresh puts a system row first, taken from the
 * stored sid "0" session or made fresh. It then walks the stored sessions twice, pinned (top 1)
 * before unpinned (top 0), merging types 3 and 4 into synthetic rows that have no sid. openSession
 * and showMenu test that missing sid to tell a merged row from a real one. A long press remembers
 * the session in menuSession until onActivityResult applies the chosen pin toggle or delete.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.adapter.SessionAdapter;
import com.garrivik.bean.MenuItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.service.ClientController;

import java.util.ArrayList;
import java.util.List;

/**
 * The home conversation list (MainActivity's first tab): the system messages row first, then
 * pinned sessions, then the rest, newest first. The VIP group sessions (type 3) and the stranger
 * sessions (type 4) are each gathered into one row that opens SessionActivity for that type. A long
 * press offers pin / unpin and delete through ListMenuActivity.
 */
public class SessionFragment extends Fragment {

	private static final int MENU_TOP = 1;
	private static final int MENU_DELETE = 2;

	private ListView listView;
	private TextView empty;
	private SessionAdapter adapter;
	/**
	 * Shared with the adapter. refresh changes it in place and then notifies the adapter, so the
	 * field is never reassigned.
	 */
	private List<Session> list = new ArrayList<Session>();
	private SessionDB sessionDB;
	private ClientController controller;
	/**
	 * Read once in onCreate from the "config" preferences, and empty when absent. Every database
	 * read and delete here is keyed by it.
	 */
	private String userId;

	/** session the list menu was opened for */
	private Session menuSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = ClientController.getController(getActivity());
		sessionDB = new SessionDB(getActivity());
		userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_session, container, false);
		listView = (ListView) view.findViewById(R.id.listView);
		empty = (TextView) view.findViewById(R.id.empty);
		adapter = new SessionAdapter(getActivity(), list, true);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openSession(list.get(position));
			}
		});
		adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showMenu(list.get(position));
				return true;
			}
		});
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private static boolean isGrouped(int type) {
		return type == 3 || type == 4;
	}

	/**
	 * Reads the sessions of the signed-in user again and redraws the list.
	 */
	public void refresh() {
		list.clear();
		List<Session> recents = sessionDB.getAll(userId);
		// If several stored sessions have sid "0", the last one in the list is used.
		Session system = null;
		for (Session session : recents) {
			if ("0".equals(session.getSid())) {
				system = session;
			}
		}
		if (system == null) {
			system = new Session();
			system.setUid(userId);
			system.setSid("0");
			system.setType(2);
			system.setName(getString(R.string.system_msg));
		}
		list.add(system);

		// Indexed directly by session type; only slots 3 and 4 are used. The array is kept across
		// both passes, so a type's row is placed where its first session appears. For example, a
		// pinned type 3 session with 2 unread and an unpinned one with 5 give one row among the
		// pinned, with 7 unread and the pinned session's message and time.
		Session[] groups = new Session[5];
		for (int top = 1; top >= 0; top--) {
			for (Session session : recents) {
				// Sessions whose top is neither 1 nor 0 match neither pass and are left out.
				if ("0".equals(session.getSid()) || session.getTop() != top) {
					continue;
				}
				if (isGrouped(session.getType())) {
					// one row per grouped type, showing the newest session of it and the unread
					// sum; recents are newest first
					Session row = groups[session.getType()];
					if (row == null) {
						row = new Session();
						row.setUid(userId);
						row.setType(session.getType());
						row.setName(getString(session.getType() == 3 ? R.string.session_vip : R.string.session_stranger));
						row.setMsg(session.getMsg());
						row.setTime(session.getTime());
						groups[session.getType()] = row;
						list.add(row);
					}
					row.setUnread(row.getUnread() + session.getUnread());
				} else {
					list.add(session);
				}
			}
		}
		adapter.notifyDataSetChanged();
		// The system row is always present, so the empty text shows only when nothing else was
		// added.
		empty.setVisibility(list.size() > 1 ? View.GONE : View.VISIBLE);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showUnread();
		}
	}

	private void openSession(Session session) {
		Activity activity = getActivity();
		if ("0".equals(session.getSid())) {
			controller.goSystemMessageActivity(activity, session);
		} else if (session.getSid() == null && isGrouped(session.getType())) {
			controller.goSessionActivity(activity, session.getType());
		} else {
			controller.goChatActivity(activity, session);
		}
	}

	private void showMenu(Session session) {
		// the system row and the gathered rows have no menu
		if ("0".equals(session.getSid()) || session.getSid() == null) {
			return;
		}
		// Kept until the menu's result arrives, because that result carries only the chosen item,
		// not the session.
		menuSession = session;
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem top = new MenuItem();
		top.setId(MENU_TOP);
		top.setName(getString(session.getTop() == 1 ? R.string.cancel_top : R.string.set_top));
		items.add(top);
		MenuItem delete = new MenuItem();
		delete.setId(MENU_DELETE);
		delete.setName(getString(R.string.delete_session));
		items.add(delete);
		controller.goListMenuActivity(getActivity(), items);
	}

	/**
	 * The chosen list menu entry (forwarded by MainActivity): extra "item".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != ClientController.REQUEST_MENU || menuSession == null) {
			return;
		}
		Session session = menuSession;
		// Cleared before the result is checked, so a cancelled menu cannot be applied to a later
		// result.
		menuSession = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		MenuItem item = (MenuItem) data.getSerializableExtra("item");
		if (item == null) {
			return;
		}
		if (item.getId() == MENU_TOP) {
			// Toggles between pinned and unpinned. refresh then lists the session in the other
			// pass.
			session.setTop(session.getTop() == 1 ? 0 : 1);
			sessionDB.save(session);
		} else if (item.getId() == MENU_DELETE) {
			// Removes both the session row and its stored messages for this user and sid.
			sessionDB.delete(userId, session.getSid(), session.getType());
			new MessageDB(getActivity()).delete(userId, session.getSid());
		}
		refresh();
	}
}
