/*
 * Declares a leveled logging contract for verbose, debug, info, warning and error, each taking a
 * tag, a message and an optional Throwable, and returning an int that the implementation defines.
 */
package com.garrivik.gestures;

public interface Logger {
	public abstract int v(String tag, String msg, Throwable tr);

	public abstract int v(String tag, String msg);

	public abstract int d(String tag, String msg, Throwable tr);

	public abstract int d(String tag, String msg);

	public abstract int i(String tag, String msg, Throwable tr);

	public abstract int i(String tag, String msg);

	public abstract int w(String tag, String msg, Throwable tr);

	public abstract int w(String tag, String msg);

	public abstract int e(String tag, String msg, Throwable tr);

	public abstract int e(String tag, String msg);
}
