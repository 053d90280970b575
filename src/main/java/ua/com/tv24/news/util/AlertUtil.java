package ua.com.tv24.news.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ua.com.tv24.news.R;

public class AlertUtil {
	/**
	 * The "no connection" alert with a single OK button that runs the given listener.
	 */
	public static AlertDialog createNoConnectionAlert(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.noConnection);
		builder.setPositiveButton(R.string.ok, listener);
		return builder.create();
	}
}
