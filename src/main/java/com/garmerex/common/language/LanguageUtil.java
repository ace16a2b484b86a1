/*
 * Maps small integer language codes to locales and applies them to the app's resources. It also
 * picks the code that fits the device locale and looks up keys in a JSON text supplied from
 * outside. getSystemLanguage returns only codes 1 to 3, and setLanguage accepts all of them.
 */
package com.garmerex.common.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageUtil {
    /**
     * Raw JSON text, kept as given; getText parses it anew on every call.
     */
    private static String serverI18nContent;

    /**
     * 设置App语言
     */
    public static void setLanguage(int language, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // Code 0 follows the device default locale. Any code outside 0 to 3 falls back to
        // traditional Chinese, as code 1 does.
        switch (language) {
            case 0: {
                config.setLocale(Locale.getDefault());
                break;
            }
            case 1: {
                config.setLocale(Locale.TRADITIONAL_CHINESE);
                break;
            }
            case 2:
                config.setLocale(Locale.CHINESE);
                break;
            case 3:
                config.setLocale(Locale.ENGLISH);
                break;
            default:
                config.setLocale(Locale.TRADITIONAL_CHINESE);
                break;
        }
        // Applies the changed locale to these Resources, so later string lookups through them use
        // it.
        resources.updateConfiguration(config, dm);
    }

    /**
     * 获取当前系统语言
     */
    public static int getSystemLanguage() {
        Locale locale = Locale.getDefault();
        // The tag keeps the script subtag, which the plain language code drops. Example:
        // "zh-Hant-TW" gives "zh-hant-tw" and returns 1. "zh-CN" has no script, so it matches
        // neither prefix; its language "zh" is not "en", so it also returns 1.
        String languageTag = locale.toLanguageTag().toLowerCase();
        String language = locale.getLanguage().toLowerCase();
        // 如果语言标签是繁体中文则返回繁体中文
        if (languageTag.toLowerCase().startsWith("zh-hant")) {
            return 1;
        } else if (languageTag.toLowerCase().startsWith("zh-hans")) {
            return 2;
        }
        // 否则如果是英文
        else if (language.toLowerCase().equals("en")) {
            return 3;
        }
        // 以上都不是则以繁体中文
        return 1;
    }

    /**
     * @param i18nDesc 返回数据
     */
    public static void setServerI18nContent(String i18nDesc) {
        serverI18nContent = i18nDesc;
    }

    /**
     * @param key 文本key
     * @return 返回对应key的value
     */
    public static String getText(String key) {
        String i18nDesc = serverI18nContent;
        // No content stored yet, a parse failure or an absent key yields "", never null.
        if (i18nDesc == null) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(i18nDesc);
            return jsonObject.getString(key);
        } catch (JSONException ex) {
            System.out.println("LanguageUtil " + "getText JSONObject " + "ex =" + ex.getCause());
        }
        return "";
    }
}
