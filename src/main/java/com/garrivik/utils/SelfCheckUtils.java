/*
 * Maps a CheckItem's string readings to integer severity levels by comparing them against fixed
 * threshold arrays, one per kind of reading. The colour constants are opaque ARGB values. Each
 * getter parses value1, and some also parse value2, with Float.parseFloat, so a missing or
 * non-numeric value throws. Levels run from 0 to 2 for temperature, heart rate and oxygen, 0 to 3
 * for glucose, and 0 to 5 for blood pressure and BMI.
 */
package com.garrivik.utils;

import com.garrivik.bean.CheckItem;

public class SelfCheckUtils {
	
	/**
	 * degree color
	 */
	public static final int GOOD_COLOR = 0xFF00D1C4;
	
	public static final int NORMAL_COLOR = 0xFF63D103;
	
	public static final int LOW_COLOR = 0xFF9385FD;
	
	public static final int LIGHT_COLOR = 0xFFE4D100;
	
	public static final int MIDDLE_COLOR = 0xFFE48B00;
	
	public static final int HIGH_COLOR = 0xFFE42B00;
	
	/**
	 * 体温指标
	 */
	public static final float[] WENDU_LEVEL = new float[]{35f,37.3f,38f,40f};
	
	/**
	 * 心率指标
	 */
	public static final float[] XINLU_LEVEL = new float[]{0f,60f,100f,200f};
	
	/**
	 * 血压指标
	 */	
	public static final float[] XUEYA1_LEVEL = new float[]{0f,90f,120f,130f,140f,160f,200f};
	
	/**
	 * Used for value2 in getXueyaLevel; entry 0 is never compared.
	 */
	public static final float[] XUEYA2_LEVEL = new float[]{0f,60f,80f,85f,90f,100f,140f};
	
	/**
	 * 血糖指标
	 */	
	public static final float[] XUETANG1_LEVEL = new float[]{0f, 3.9f, 6.1f, 7f, 15f};
	
	/**
	 * Used by getXuetangLevel when value2 is anything other than "0".
	 */
	public static final float[] XUETANG2_LEVEL = new float[]{0f, 3.9f, 7.8f, 11.1f, 20f};
	
	/*
	 * 血氧
	 */
	public static final float[] XUEYANG_LEVEL = new float[]{0f, 90f, 94f, 102f};
	/**
	 * 肥胖指标
	 */
     /* BMI = 体重(公斤)÷身高(米)的平方
     */
	public static final float[] TIZHONG_LEVEL = new float[]{0f,18.5f,24f,28f,30f,50f};
	
	/**
	 * 37.5 falls between 37.3 and 38, giving level 1. Anything below 37.3 gives 0, and 38 or more
	 * gives 2.
	 */
	public static int getWenduLevel(CheckItem checkItem){
		float f = Float.parseFloat(checkItem.getValue1());
		int level = 0;
		if(f<WENDU_LEVEL[0]){
			level = 0;
		}else if(f>=WENDU_LEVEL[0]&&f<WENDU_LEVEL[1]){
			level = 0;
		}else if(f>=WENDU_LEVEL[1] && f<WENDU_LEVEL[2]){
			level = 1;
		}else if(f>=WENDU_LEVEL[2] && f<=WENDU_LEVEL[3]){
			level = 2;
		}else{
			level = 2;
		}
		return level;
	}
	
	/**
	 * 72 gives level 1. Values of 100 or more give 2, and so do negative values, through the final
	 * else.
	 */
	public static int getXinluLevel(CheckItem checkItem){
		float f = Float.parseFloat(checkItem.getValue1());
		int level = 0;
		if(f>=XINLU_LEVEL[0] && f<XINLU_LEVEL[1]){
			level = 0;
		}else if(f>=XINLU_LEVEL[1] && f<XINLU_LEVEL[2]){
			level = 1;
		}else if(f>=XINLU_LEVEL[2] && f<=XINLU_LEVEL[3]){
			level = 2;
		}else{
			level = 2;
		}
		return level;
	}
	
	/**
	 * Each reading goes into the first band it falls below, and the worse of the two is returned.
	 * With value1 125 and value2 92, level1 is 2 (120 to 130) and level2 is 4 (90 to 100), so the
	 * result is 4.
	 */
	public static int getXueyaLevel(CheckItem checkItem){
		int level1 = 0;
		int level2 = 0;
		
		float f1 = Float.parseFloat(checkItem.getValue1());
		if(f1<XUEYA1_LEVEL[1]){
			level1 = 0;
		}else if(f1<XUEYA1_LEVEL[2]){
			level1 = 1;
		}else if(f1<XUEYA1_LEVEL[3]){
			level1 = 2;
		}else if(f1<XUEYA1_LEVEL[4]){
			level1 = 3;
		}else if(f1<XUEYA1_LEVEL[5]){
			level1 = 4;
		}else if(f1<=XUEYA1_LEVEL[6]){
			level1 = 5;
		}else{
			level1 = 5;
		}
		
		float f2 = Float.parseFloat(checkItem.getValue2());
		if(f2<XUEYA2_LEVEL[1]){
			level2 = 0;
		}else if(f2<XUEYA2_LEVEL[2]){
			level2 = 1;
		}else if(f2<XUEYA2_LEVEL[3]){
			level2 = 2;
		}else if(f2<XUEYA2_LEVEL[4]){
			level2 = 3;
		}else if(f2<XUEYA2_LEVEL[5]){
			level2 = 4;
		}else if(f2<=XUEYA2_LEVEL[6]){
			level2 = 5;
		}else{
			level2 = 5;
		}
		return Math.max(level1, level2);
	}
	
	public static int getXuetangLevel(CheckItem checkItem){
		float f = Float.parseFloat(checkItem.getValue1());
		int level = 0;
		
		// Value2 "0" selects the first threshold set; any other value, null included, selects the
		// second. For example, 6.5 gives 2 with "0" and 1 otherwise.
		if("0".equals(checkItem.getValue2())){
			if(f<XUETANG1_LEVEL[1]){
				level = 0;
			}else if(f<XUETANG1_LEVEL[2]){
				level = 1;
			}else if(f<XUETANG1_LEVEL[3]){
				level = 2;
			}else if(f<=XUETANG1_LEVEL[4]){
				level = 3;
			}else{
				level = 3;
			}
		}else{
			if(f<XUETANG2_LEVEL[1]){
				level = 0;
			}else if(f<XUETANG2_LEVEL[2]){
				level = 1;
			}else if(f<XUETANG2_LEVEL[3]){
				level = 2;
			}else if(f<=XUETANG2_LEVEL[4]){
				level = 3;
			}else{
				level = 3;
			}
		}
		return level;
	}
	
	public static int getXueyangLevel(CheckItem checkItem){
		int level = 0;
		float f1 = Float.parseFloat(checkItem.getValue1());
		// 95 gives level 2, 92 gives 1, and below 90 gives 0.
		if(f1<XUEYANG_LEVEL[1]){
			level = 0;
		}else if(f1<XUEYANG_LEVEL[2]){
			level = 1;
		}else if(f1<=XUEYANG_LEVEL[3]){
			level = 2;
		}else{
			level = 2;
		}
		return level;
	}
	
	public static int getTizhongLevel(CheckItem checkItem){
		float height = Float.parseFloat(checkItem.getValue2());
		float weight = Float.parseFloat(checkItem.getValue1());
		int level = 0;
		
		// Height is taken in centimetres: 170 and 65 give 65 / 2.89 ≈ 22.5, level 1. A zero height
		// gives infinity or NaN, which fails every test and lands on level 5.
		float f = weight/(height*height/10000);
		
		if(f<TIZHONG_LEVEL[0]){
			level = 0;
		}else if(f>=TIZHONG_LEVEL[0]&&f<TIZHONG_LEVEL[1]){
			level = 0;//偏瘦
		}else if(f>=TIZHONG_LEVEL[1] && f<TIZHONG_LEVEL[2]){
			level = 1;//正常
		}else if(f>=TIZHONG_LEVEL[2] && f<=TIZHONG_LEVEL[3]){
			// Branches are tested in order, so exactly 28 gets level 2 and exactly 30 gets level
			// 3.
			level = 2;//超重
		}else if(f>=TIZHONG_LEVEL[3] && f<=TIZHONG_LEVEL[4]){
			level = 3;//肥胖I度
		}else if(f>=TIZHONG_LEVEL[4] && f<=TIZHONG_LEVEL[5]){
			level = 4;//肥胖II度
		}else{
			level = 5;//肥胖III度
		}
		return level;
	}
}
