package com.garrivik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrivik.bean.VolumeEntity;

/**
 * Draws a volume indicator from a VolumeEntity: either the single drawable whose id the entity
 * supplies, or one bitmap per volume level taken from consecutive resource ids. setVolume stores
 * the entity and rebuilds the paint and density-scaled offsets; it must be called before the first
 * draw, since onDraw reads the entity without a null check.
 */
public class VolumeViewer extends View {
	private VolumeEntity volumeEntity;
	private float imageLeft;
	private float imageTop;
	private float density;// 屏幕密度（0.75 / 1.0 / 1.5）
	private Paint mPaint;

	public VolumeViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * 外部接口	
	 * @param volumeEntity
	 */
	public void setVolume(VolumeEntity volumeEntity) {
		this.volumeEntity = volumeEntity;
		init(getContext());
	}
	
	/**
	 * 对各个属性初始化
	 * @param ctx
	 */
	private void init(Context ctx) {

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Reset to base values on every call so repeated setVolume calls do not compound the
		// density scaling in setPostion.
		imageLeft = 50;
		imageTop = 10;
		// Text size is 14 up to density 1, 16 up to 1.5 and 18 above, each times density, e.g.
		// density 2 gives 36 px.
		if (density <= 0.75) {
			mPaint.setTextSize(14.0f * density);
		} else if (density <= 1) {
			mPaint.setTextSize(14.0f * density);
		} else if (density <= 1.5) {
			mPaint.setTextSize(16.0f * density);
		} else if (density <= 2) {
			mPaint.setTextSize(18.0f * density);
		} else {
			mPaint.setTextSize(18.0f * density);
		}
		setPostion();
		mPaint.setColor(Color.WHITE);
	}
	
	/**
	 * 根据屏幕密度调整位置
	 */
	private void setPostion() {
		imageLeft *= density;
		imageTop *= density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap life;
		if(volumeEntity.isDrawVol()){
			life = ((BitmapDrawable) getResources().getDrawable(volumeEntity.getiBpNum())).getBitmap(); 
			canvas.drawBitmap(life, imageLeft, imageTop, mPaint);
			
		}else{
			for(int i=0;i<volumeEntity.getmVolumeValue();i++){
				// Ids count up from a fixed base, so n levels load base through base + n - 1; all
				// are drawn at the same offset, each over the last.
				int num = 2130838075+i;
				life = ((BitmapDrawable) getResources().getDrawable(num)).getBitmap(); 
				canvas.drawBitmap(life, imageLeft+5, imageTop+5, mPaint);
			}
 
		}

	}

}
