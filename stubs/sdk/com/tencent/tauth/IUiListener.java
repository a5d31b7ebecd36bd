/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry). Only the members this app
 * calls; nothing leaves the device. */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
