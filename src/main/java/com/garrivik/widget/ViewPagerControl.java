package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrivik.medicalcircle.ys.R;

/**
 * A horizontal row of page-indicator dots. initPagerControl adds one clickable ImageView per page,
 * each tagged with its index. setCurrentPage disables the dot for the shown page so the selector
 * drawable draws it in its disabled state. A click passes the tapped dot's index to the listener.
 * initPagerControl must run before setCurrentPage, which reads children by position up to
 * totalPage.
 */
public class ViewPagerControl extends LinearLayout implements View.OnClickListener{
	
	private Context context;
	private int totalPage;
	private OnPageControlListener onPageControlListener;
	
	public ViewPagerControl(Context context) {
		super(context);
		this.context = context;
		
	}
	public ViewPagerControl(Context context,AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }
	
	/**
	 * Appends dots without removing existing children, so a second call adds more dots while
	 * totalPage takes the new count.
	 */
	public void initPagerControl(int totalPage) {
		this.totalPage = totalPage;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        int pading = (int)context.getResources().getDimension(R.dimen.dimen_15dp);
        for (int i = 0; i < totalPage; i++) {  
        	ImageView imageView = new ImageView(context);
        	imageView.setImageResource(R.drawable.pager_point_selector);
        	imageView.setPadding(pading, pading, pading, pading);
        	imageView.setClickable(true);
        	// The page index stored here is what onClick reads back.
        	imageView.setTag(i);
        	imageView.setOnClickListener(this);
            addView(imageView, layoutParams);
        }
	}
	
	public void setCurrentPage(int currentPage) {
	    for (int i = 0; i < totalPage; i++) {
	    	ImageView imageView = (ImageView) getChildAt(i);
	    	// A currentPage outside 0 to totalPage - 1 leaves every dot enabled.
	    	if (i == currentPage) {
	    		imageView.setEnabled(false);
	    	} else {
	    		imageView.setEnabled(true);
	    	}
	    }
	}
	
	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
        // With no listener set, clicks are ignored.
        if (onPageControlListener != null) {
            onPageControlListener.onPageControlChange(pos);
        }
	}
	
	public void setOnPageChangeListener(OnPageControlListener onPageControlListener) {
		this.onPageControlListener = onPageControlListener;
	}
	
	public interface OnPageControlListener{
		public abstract void onPageControlChange(int page);
	}
}
