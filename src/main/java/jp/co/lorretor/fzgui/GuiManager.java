/*
 * Holds the current Activity, its Class and an external API object in static fields, and declares
 * native entry points. EditBox's thread-independent showEditBox shows nothing until setActivity
 * has stored an activity.
 */
package jp.co.lorretor.fzgui;

import android.app.Activity;

/**
 * GuiManager
 *
 */
public class GuiManager {

	/** アクティビティ */
	static public Activity getActivity() { return activity; }
	static public Class getActivityClass() { return actcl; }

	/** 外部API */
	public static GuiExternalAPI getGuiExternalAPI() { return externalapi; }

	/**
	 * 内部のアクティビティを設定するための関数
	 */
	static public void setActivity(Class cl, Activity act) {
		actcl = cl;
		activity = act;
	}
	
	/**
	 * 内部の外部APIを設定するための関数
	 */
	static public void setGuiExternalAPI(GuiExternalAPI api) {
		externalapi = api;
	}
	
	/** アクティビティ */
	static private Activity activity = null;
	static private Class actcl = null;
	
	/** 外部API */
	static private GuiExternalAPI externalapi = null;


	public native static void onWebviewEvent(String url, int state);

	public native static String onCutEmoji(String string);

	/**
	 * Native receiver of EditBox results: 1 with the submitted text, -1 with an empty string on
	 * cancel.
	 */
	public native static void onEndInputText(String message, int result);

}
