package com.lanbemex.duosim2;

/**
 * Application resources
 * 
 * @see <a target="new"
 *      href="http://developer.android.com/guide/topics/resources/index.html"
 *      >Resources Main Guide</a>
 */

public final class R {
	/**
	 * STYLE resources.
	 * 
	 * @see <a target="new"
	 *      href="http://developer.android.com/guide/topics/ui/themes.html"
	 *      >Applying Styles and Themes (Android Developer Guide)</a>
	 */
	public static final class style {

		public static final int AppBaseTheme = 0x7f0c0005;
		public static final int AppTheme = 0x7f0c0006;

	};

	public static final class string {
		public static final int app_name = 0x7f0b0018;
	};

	public static final class drawable {
		public static final int ic_launcher = 0x7f060070;

	}
}
