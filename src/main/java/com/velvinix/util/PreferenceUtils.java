/*
 * Thin static wrappers over one private SharedPreferences file named "velvinix" for string,
 * boolean and int values. Getters return a fixed default when a key is absent; setters write with
 * commit(), which blocks until the value is stored.
 */
package com.velvinix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {


    public static String getString(Context context , String name){

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        // A missing key returns null, which callers such as AppUtils' Wi-Fi cache treat as
        // "nothing saved".
        return sp.getString(name, null);
    }

    public static Boolean getBoolean(Context context , String name){

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        return sp.getBoolean(name, false);
    }

    public static Integer getInt(Context context , String name){

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        return sp.getInt(name, 0);
    }

    public static void putBoolean(Context context,String name,Boolean v)
    {
        SharedPreferences sp = context.getSharedPreferences(
                "velvinix",Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread; its boolean result is ignored. A
        // null Boolean throws NullPointerException when it is unboxed.
        sp.edit().putBoolean(name,v).commit();
    }

    public static void putInt(Context context,String name,Integer v)
    {
        SharedPreferences sp = context.getSharedPreferences(
                "velvinix",Context.MODE_PRIVATE);
        sp.edit().putInt(name,v).commit();
    }

    public static void putString(Context context, String name, String v) {

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        sp.edit().putString(name, v).commit();
    }
}
