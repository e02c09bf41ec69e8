package com.ixvatro.common.i18n;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Translations by key, read from the app's assets (i18n/&lt;language&gt;.properties). A key with no
 * translation comes back as itself.
 */
public class I18n {
	public static String usedLanguage = "en";

	private static final Properties translations = new Properties();

	/** Loads the translations of language from context's assets; a missing file leaves none. */
	public static synchronized void init(Context context, String language) {
		usedLanguage = language;
		translations.clear();
		try (InputStream in = context.getAssets().open("i18n/" + language + ".properties")) {
			translations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			android.util.Log.w("I18n", "No translations for '" + language + "'.");
		}
	}

	public static synchronized String get(String key) {
		return translations.getProperty(key, key);
	}
}
