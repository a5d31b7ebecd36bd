package com.garrivik.service;

import com.garrivik.medicalcircle.ys.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State shared through ClientController: the offset between the server's clock and this device's,
 * the face table used to draw "[xx]" tokens in texts, and the last verify code digest.
 */
public class ClientContext {

	/** server time minus local time, in milliseconds */
	private long errorTime = 0;

	private String verifyCodeMD5;

	/** face token -> drawable id, in the order the face panel shows them */
	private Map<String, Integer> faceMap = new LinkedHashMap<String, Integer>();

	public ClientContext() {
		faceMap.put("[微笑]", R.drawable.face01);
		faceMap.put("[撇嘴]", R.drawable.face02);
		faceMap.put("[色]", R.drawable.face03);
		faceMap.put("[发呆]", R.drawable.face04);
		faceMap.put("[得意]", R.drawable.face05);
		faceMap.put("[流泪]", R.drawable.face06);
		faceMap.put("[害羞]", R.drawable.face07);
		faceMap.put("[闭嘴]", R.drawable.face08);
		faceMap.put("[睡]", R.drawable.face09);
		faceMap.put("[大哭]", R.drawable.face10);
		faceMap.put("[尴尬]", R.drawable.face11);
		faceMap.put("[发怒]", R.drawable.face12);
		faceMap.put("[调皮]", R.drawable.face13);
		faceMap.put("[呲牙]", R.drawable.face14);
		faceMap.put("[惊讶]", R.drawable.face15);
		faceMap.put("[难过]", R.drawable.face16);
	}

	public long getErrorTime() {
		return errorTime;
	}

	public void setErrorTime(long errorTime) {
		this.errorTime = errorTime;
	}

	public Map<String, Integer> getFaceMap() {
		return faceMap;
	}

	public String getVerifyCodeMD5() {
		return verifyCodeMD5;
	}

	public void setVerifyCodeMD5(String verifyCodeMD5) {
		this.verifyCodeMD5 = verifyCodeMD5;
	}
}
