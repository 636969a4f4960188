package com.renridor.socketlib;

/**
 * 
 * 注释：资源类<br>
 * <p>
 */
public final class R {

	public static final class string {

		public static final int app_name = 2131230744;
	}
}
