package com.velvinix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {


    public static String getString2(Context context , String name){

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        String temp = sp.getString(name, null);
        return temp;
    }

    public static Boolean getBoolean2(Context context , String name){

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        boolean temp = sp.getBoolean(name, false);
        return temp;
    }

    public static Integer getInt2(Context context , String name){

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        int temp = sp.getInt(name, 0);
        return temp;
    }

    public static void putBoolean2(Context context,String name,Boolean v)
    {
        SharedPreferences sp = context.getSharedPreferences(
                "velvinix",Context.MODE_PRIVATE);
        sp.edit().putBoolean(name,v).commit();
    }

    public static void putInt2(Context context,String name,Integer v)
    {
        SharedPreferences sp = context.getSharedPreferences(
                "velvinix",Context.MODE_PRIVATE);
        sp.edit().putInt(name,v).commit();
    }

    public static void putString2(Context context, String name, String v) {

        SharedPreferences sp = context.getSharedPreferences(
                "velvinix", Context.MODE_PRIVATE);
        sp.edit().putString(name, v).commit();
    }
}
