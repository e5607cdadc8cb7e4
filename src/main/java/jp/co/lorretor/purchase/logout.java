package jp.co.lorretor.purchase;

import android.util.Log;

/**
 * PurchaseController's log lines, written to Android's log.
 */
public class logout
{
	private static final String TAG = "purchase";

	public static void out(String str)
	{
		Log.d(TAG, str);
	}
}
