/*
 * Mutable state for a recording volume display: whether to keep redrawing, the current volume
 * level starting at 1, background and image resource ids with the image starting at vol_del1, and
 * a text. It has no checks and no logic.
 */
package com.garrivik.bean;

import com.garrivik.medicalcircle.ys.R;

public class VolumeEntity {
	private boolean isDrawVol;// 是否时时更新录音音量，刷新显示线程
	private int mVolumeValue=1;//当前音量值
	private int bgNum;// 初始化背景图片
	private int iBpNum=R.drawable.vol_del1;// 初始化bmp文件
	private String prText;
	public int getBgNum() {
		return bgNum;
	}
	public void setBgNum(int bgNum) {
		this.bgNum = bgNum;
	}
	public int getiBpNum() {
		return iBpNum;
	}
	public void setiBpNum(int iBpNum) {
		this.iBpNum = iBpNum;
	}
	public boolean isDrawVol() {
		return isDrawVol;
	}
	public void setDrawVol(boolean isDrawVol) {
		this.isDrawVol = isDrawVol;
	}
	/**
	 * getBackgroud and setBackgroud are a second pair of accessors for bgNum, so they see and
	 * overwrite what getBgNum and setBgNum do.
	 */
	public int getBackgroud() {
		return bgNum;
	}
	public void setBackgroud(int backgroud) {
		this.bgNum = backgroud;
	}
	public String getPrText() {
		return prText;
	}
	public void setPrText(String prText) {
		this.prText = prText;
	}
	public int getmVolumeValue() {
		return mVolumeValue;
	}
	public void setmVolumeValue(int mVolumeValue) {
		this.mVolumeValue = mVolumeValue;
	}
	
}
