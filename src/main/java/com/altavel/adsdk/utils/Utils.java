/*
 * Shows toasts and converts string lists to and from their JSON array text.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;

public class Utils {

    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /** A JSON array of the list, read back by string2List. */
    public static String list2String(ArrayList<String> list) {
        return new JSONArray(list == null ? new ArrayList<String>() : list).toString();
    }

    /**
     * Invalid or null text is logged and gives an empty list; non-string elements are kept as
     * text, e.g. [1,"a"] gives "1" and "a".
     */
    public static ArrayList<String> string2List(String s) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(s);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            SDKLog.e("Utils", "not a list: " + s);
        }
        return list;
    }
}
