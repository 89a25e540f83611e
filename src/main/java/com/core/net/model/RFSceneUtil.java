/*
 * Maps the nine scene type codes, 1 to 9, to icon drawables and icon-font strings, and supplies
 * the codes as an ordered list for selection. getScenePic indexes a parallel array, so the order
 * of scenePics must follow the numbering of the constants.
 */
package com.core.net.model;

import com.velvinix.MyApplication;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class RFSceneUtil {

	public static final int AT_HOME = 1;
	public static final int OUT = 2;
	public static final int Dining = 3;
	public static final int Meeting = 4;
	public static final int Entertainment = 5;
	public static final int Reading = 6;
	public static final int Night = 7;
	public static final int Sleeping = 8;
	public static final int Other = 9;

	/**
	 * Type codes start at 1, so type 3 (Dining) reads index 2; a type outside 1 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getScenePic(int type) {
		return scenePics[type - 1];
	}

	public static List<Integer> getSceneTypeList() {

		List<Integer> list = new ArrayList<Integer>();
		list.add(AT_HOME);
		list.add(OUT);
		list.add(Dining);
		list.add(Meeting);
		list.add(Entertainment);
		list.add(Reading);
		list.add(Night);
		list.add(Sleeping);
		list.add(Other);
		return list;
	}

	/**
	 * Entry i is the picture for type i+1, so adding a type means adding both a constant and a
	 * drawable in the matching position.
	 */
	public static int[] scenePics = { R.drawable.icon_profilesbackhome, R.drawable.icon_profileslefthome,
			R.drawable.icon_profilesdining, R.drawable.icon_profilesparlor, R.drawable.icon_profilesrecreation,
			R.drawable.icon_profilesreading, R.drawable.icon_profilesurinate, R.drawable.icon_profilesleep,
			R.drawable.icon_profilesothert };

	/**
	 * Resolves the icon glyph through the application context; an unknown type yields an empty
	 * string.
	 */
	public static String getTypeIconFont(int type) {
		String string = "";
		switch (type) {
		case AT_HOME:
			string = MyApplication.appContext.getString(R.string.Scene51icn1);
			break;
		case OUT:
			string = MyApplication.appContext.getString(R.string.Scene50icn1);
			break;
		case Dining:
			string = MyApplication.appContext.getString(R.string.Scene48icn1);
			break;
		case Meeting:
			string = MyApplication.appContext.getString(R.string.Scene46icn1);
			break;
		case Entertainment:
			string = MyApplication.appContext.getString(R.string.Scene45icn1);
			break;
		case Reading:
			string = MyApplication.appContext.getString(R.string.Scene43icn1);
			break;
		case Night:
			string = MyApplication.appContext.getString(R.string.Scene49icn1);
			break;
		case Sleeping:
			string = MyApplication.appContext.getString(R.string.Scene47icn1);
			break;
		case Other:
			string = MyApplication.appContext.getString(R.string.Scene44icn1);
			break;

		default:
			break;
		}
		return string;
	}

	public static String getTypeName(int type) {
		return "";
	}

}
