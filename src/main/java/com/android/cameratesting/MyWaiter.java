package com.android.cameratesting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * One-shot background job behind a progress dialog: execute(parms) runs the delegate's work off
 * the UI thread, then the dialog closes and onDone, when given, runs on the UI thread. Results go
 * back through the delegate's own handler messages.
 */
public class MyWaiter extends AsyncTask<Object, Void, Void> {

	public interface WaiterDelegate {
		/**
		 * Runs off the UI thread, so no views may be touched here. The return value is dropped.
		 */
		Object OnWaiterWork(MyWaiter owner, Object... parms);
	}

	private final WaiterDelegate delegate;
	private final Runnable onDone;
	private final ProgressDialog dialog;

	public MyWaiter(Activity activity, WaiterDelegate delegate, Runnable onDone, String message) {
		this.delegate = delegate;
		this.onDone = onDone;
		dialog = new ProgressDialog(activity);
		// Back and outside taps cannot dismiss the dialog, so it stays until the work ends.
		dialog.setCancelable(false);
		dialog.setMessage(message);
	}

	/**
	 * page is the pager page the work is for; the waiter itself does not need it.
	 */
	public MyWaiter(Activity activity, WaiterDelegate delegate, Runnable onDone, String message, int page) {
		this(activity, delegate, onDone, message);
	}

	@Override
	protected void onPreExecute() {
		dialog.show();
	}

	@Override
	protected Void doInBackground(Object... parms) {
		delegate.OnWaiterWork(this, parms);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (dialog.isShowing())
			dialog.dismiss();
		if (onDone != null)
			onDone.run();
	}
}
