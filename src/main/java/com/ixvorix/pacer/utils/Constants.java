package com.ixvorix.pacer.utils;

import java.util.regex.Pattern;

public class Constants {

	/**
	 * Local part, '@', then a domain of at least two dot-separated labels; callers use
	 * EMAIL_PATTERN.matcher(text).matches().
	 */
	public static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
