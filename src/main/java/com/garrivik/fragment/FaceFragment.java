/*
 * Builds a paged grid of face images from the controller's face map and uses it to edit the
 * EditText given by setMsgEt. onCreateView snapshots the map's keys in their iteration order and
 * slices them into pages of PAGE_SIZE. A click on a page's grid either inserts that key's token
 * through insertFace or, on the trailing cell, calls deleteFace. The pager and the dot control are
 * wired to follow each other. Until setMsgEt is called, both edit methods return without changing
 * anything.
 */
package com.garrivik.fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.widget.ViewPagerControl;
import com.garrivik.widget.pageindicator.JazzyViewPager;

/**
 * The face panel under a text field. It pages through the faces of ClientContext.getFaceMap()
 * (token "[name]" to drawable id), 20 a page plus a delete cell. A tapped face inserts its token,
 * shown as the face, at the cursor of the EditText given by setMsgEt; delete removes the token or
 * character before the cursor.
 */
public class FaceFragment extends Fragment {

	private static final int PAGE_SIZE = 20;

	private EditText msgEt;
	private Map<String, Integer> faceMap;
	private List<String> keys = new ArrayList<String>();

	private JazzyViewPager viewPager;
	private ViewPagerControl pagerControl;

	public void setMsgEt(EditText msgEt) {
		this.msgEt = msgEt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_face, container, false);
		faceMap = ClientController.getController(getActivity()).getClientContext().getFaceMap();
		keys.clear();
		keys.addAll(faceMap.keySet());

		// Ceiling division: 45 faces give (45 + 19) / 20 = 3 pages, holding 20, 20 and 5 faces. An
		// empty map gives 0 pages.
		int pageCount = (keys.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < pageCount; i++) {
			pages.add(createPage(inflater, i));
		}

		viewPager = (JazzyViewPager) view.findViewById(R.id.face_viewPager);
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
		viewPager.setAdapter(new FacePagerAdapter(pages));
		pagerControl = (ViewPagerControl) view.findViewById(R.id.face_pagerControl);
		pagerControl.initPagerControl(pageCount);
		pagerControl.setCurrentPage(0);
		// This listener and the page listener below keep the dot control and the pager in step,
		// whichever one the user moves.
		pagerControl.setOnPageChangeListener(new ViewPagerControl.OnPageControlListener() {
			@Override
			public void onPageControlChange(int page) {
				viewPager.setCurrentItem(page);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerControl.setCurrentPage(position);
			}
		});
		return view;
	}

	private View createPage(LayoutInflater inflater, int page) {
		GridView gridView = (GridView) inflater.inflate(R.layout.face_grid, null);
		int start = page * PAGE_SIZE;
		// subList is a view over keys, not a copy. The last page is cut off at keys.size().
		final List<String> pageKeys = keys.subList(start, Math.min(start + PAGE_SIZE, keys.size()));
		gridView.setAdapter(new FaceAdapter(pageKeys));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid has one cell more than its faces, so the position equal to the face
				// count is the delete cell.
				if (position == pageKeys.size()) {
					deleteFace();
				} else {
					insertFace(pageKeys.get(position));
				}
			}
		});
		return gridView;
	}

	private void insertFace(String key) {
		if (msgEt == null) {
			return;
		}
		Editable text = msgEt.getText();
		// getSelectionStart is -1 when the field has no cursor, and clamping puts the token at 0.
		// end is raised to at least start, so an empty or backward selection inserts without
		// removing text.
		int start = Math.max(0, msgEt.getSelectionStart());
		int end = Math.max(start, msgEt.getSelectionEnd());
		text.replace(start, end, key);
		Drawable drawable = getResources().getDrawable(faceMap.get(key));
		// The image is drawn at 1.3 times the text size, so 20 px text gives a 26 px square.
		int size = (int) (msgEt.getTextSize() * 1.3f);
		drawable.setBounds(0, 0, size, size);
		// The span covers exactly the token's characters, so the text keeps the plain token while
		// the field draws the picture. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of
		// the span.
		text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start,
				start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msgEt.setSelection(start + key.length());
	}

	private void deleteFace() {
		if (msgEt == null) {
			return;
		}
		Editable text = msgEt.getText();
		int end = msgEt.getSelectionStart();
		// When nothing is before the cursor, or there is no cursor (-1), there is nothing to
		// delete.
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		// A trailing ']' may close a token. For "hi[smile]" with the cursor at 9, the last '[' is
		// at 2. If "[smile]" is a key, characters 2 to 9 go in one step; otherwise only the one
		// character before the cursor is deleted.
		if (text.charAt(start) == ']') {
			int open = text.toString().lastIndexOf('[', start);
			if (open >= 0 && faceMap.containsKey(text.subSequence(open, end).toString())) {
				start = open;
			}
		}
		text.delete(start, end);
	}

	/** The faces of one page, then the delete cell. */
	private class FaceAdapter extends BaseAdapter {
		private List<String> pageKeys;

		FaceAdapter(List<String> pageKeys) {
			this.pageKeys = pageKeys;
		}

		@Override
		public int getCount() {
			// The extra position is the delete cell, placed after the faces.
			return pageKeys.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < pageKeys.size() ? pageKeys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused. Each call sets both the image and the content
			// description, so a reused cell never keeps the previous face.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = (ImageView) LayoutInflater.from(getActivity()).inflate(
						R.layout.item_face, parent, false);
			}
			if (position < pageKeys.size()) {
				imageView.setImageResource(faceMap.get(pageKeys.get(position)));
				imageView.setContentDescription(pageKeys.get(position));
			} else {
				imageView.setImageResource(R.drawable.face_delete);
				imageView.setContentDescription(getString(R.string.face_delete));
			}
			return imageView;
		}
	}

	/**
	 * Holds every page view, all built up front. instantiateItem returns the view itself, which is
	 * why isViewFromObject can compare by identity.
	 */
	private static class FacePagerAdapter extends PagerAdapter {
		private List<View> pages;

		FacePagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
