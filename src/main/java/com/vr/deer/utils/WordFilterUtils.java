package com.vr.deer.utils;

import com.vr.deer.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks the words listed in R.array.word_filter_list (res/values/arrays_home.xml) with '*', one
 * star per character. Latin words match whole words only, ignoring case; others (Chinese) match
 * wherever they occur.
 */
public class WordFilterUtils {

    public static String wordFilter(String text) {
        if (text == null) return null;

        String[] words = com.facebook.FacebookSdk.getApplicationContext().getResources().getStringArray(R.array.word_filter_list);
        String filtered = text;
        for (String word : words) {
            String regex = Pattern.quote(word);
            if (word.matches("[A-Za-z]+")) {
                regex = "(?<![\\p{L}\\p{N}])" + regex + "(?![\\p{L}\\p{N}])";
            }
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < word.length(); i++) {
                stars.append('*');
            }
            filtered = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(filtered)
                    .replaceAll(Matcher.quoteReplacement(stars.toString()));
        }
        return filtered;
    }
}
