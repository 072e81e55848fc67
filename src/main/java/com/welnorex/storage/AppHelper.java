/*
 * Groups static helpers used across the app. Text encryption and decryption go through the shared
 * CipherUtil instance, and getKeyMaterial supplies the key string that CipherUtil reads when it is
 * built. Resource lookups use the context stored by setContext. One SecureRandom feeds both the
 * random token and the random digit string. The remaining helpers handle null-tolerant strings,
 * bulk edits of adapter rows, device and package queries, and turning a drawable into an inline
 * PNG img tag.
 */
package com.welnorex.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.welnorex.codec.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

public class AppHelper {

	private static long seed = 4223341237862350987L;
	/**
	 * Shared by randomToken and randomDigits.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * Must be set through setContext before getString or getDecryptedString, which otherwise log
	 * and return "".
	 */
	public static Context appContext;
	
	public static void setContext(Context ctx){
		appContext = ctx;
	}
	
	public static String encrypt(String txt){
		return CipherUtil.getInstance().encrypt(txt);
	}
	
	public static String decrypt(String txt){
		return CipherUtil.getInstance().decrypt(txt);
	}
	
	/**
	 * An unknown id is logged and swallowed too, so the caller receives "" rather than an
	 * exception.
	 */
	public static String getString(int id){
		String text = "";
		
		try {
			text = appContext.getResources().getString(id);
		} catch (Exception e) {
			
			Log.e("", "Error", e);
		}
	
	    return text;
	}
	
	/**
	 * CipherUtil.decrypt logs its own failures and returns null, so this can return null as well
	 * as "".
	 */
	public static String getDecryptedString(int id){
		String key = "";
		
		try {
			key = decrypt(appContext.getResources().getString(id));
		} catch (Exception e) {
			
			Log.e("", "Error", e);
		}
	
	    return key;
	}
	
	public static String toPersianDigits(String text) {
	    // Maps ASCII digits to the Persian digits U+06F0 to U+06F9; other characters are
	    // unchanged.
	    text = text.replace('0', '\u06F0');
	    text = text.replace('1', '\u06F1');
	    text = text.replace('2', '\u06F2');
	    text = text.replace('3', '\u06F3');
	    text = text.replace('4', '\u06F4');
	    text = text.replace('5', '\u06F5');
	    text = text.replace('6', '\u06F6');
	    text = text.replace('7', '\u06F7');
	    text = text.replace('8', '\u06F8');
	    text = text.replace('9', '\u06F9');
	    return text;
	}
	
	public static String getKeyMaterial() {
		// Base64-decodes the first argument and XORs it with the bytes of the second. The result
		// is the string the CipherUtil constructor turns into its DESede key.
		return CipherUtil.xorDecode("cGF3LSFLQCxHJgRPM0duEBkKF2xpbgQAB21kaGF/B2AnISwnPSA1EVxAIg==", "XOR_KEY_PLACEHOLDER");
	}
	
	public static String randomToken(){
		// 130 random bits printed in base 32 give at most 26 characters, since 26 × 5 = 130.
		// Leading zero bits make the token shorter.
		return new BigInteger(130, random).toString(32);
	}
	
	public static String toSafeString(Object obj){
		return obj == null? "" : obj.toString();
	}
	
	public static boolean isEmpty(Object obj){
		// Only an exact "" counts as empty, so a string of spaces is not empty.
		return obj == null || obj.toString().equals("");
	}
	
	public static String randomDigits(int count){
		StringBuilder digits = new StringBuilder(count);
		
		for(int j = 0; j < count; j++) {
			// Each digit is uniform over 0 to 9; a count of zero or less yields "".
			char ch = (char) ('0' + random.nextInt(10));
			digits.append(ch);
		}
		
		return digits.toString();
	}
	
	/**
	 * Rows are edited in place. A row matches when its matchKey value equals matchValue, so a null
	 * matchValue matches nothing. setValue must be non-null because Hashtable rejects null values.
	 * Returns the number of rows changed, and 0 for a null adapter.
	 */
	public static int updateAdapterItems(ArrayAdapter<Hashtable> adapter, String matchKey, String matchValue, String setKey, Object setValue)
	{
		int count = 0;
		if (adapter != null)
		{
			for(int i = 0; i < adapter.getCount(); i++)
			{
				Hashtable ht = adapter.getItem(i);
				if (ht.get(matchKey) != null && ht.get(matchKey).equals(matchValue)){
					ht.put(setKey, setValue);
					count++;
				}
			}
			
			// The list view is only refreshed when at least one row actually changed.
			if (count > 0)
				adapter.notifyDataSetChanged();
		}
		
		return count;
	}
	

	public static String getDeviceId2(Context ctx) {
			 
	    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	 
	    String did = tm.getDeviceId();
	    
	    // getDeviceId can return null, for example on a device without telephony. That case is
	    // mapped to "".
	    return did == null? "" : did;

	}

	public static String getAppName(Context ctx)
	{
		String packageName = ctx.getApplicationContext().getPackageName();
		// The split is on a literal dot, so "a.b.c" yields "c".
		String[] pName = packageName.split("\\.");
		return pName[pName.length - 1];
	}
	
	public static String getDeviceName() {
	  // Appending "" turns a null field into the text "null" instead of throwing.
	  String manufacturer = Build.MANUFACTURER + "";
	  String model = Build.MODEL + "";
	  // The check is case-sensitive. With manufacturer "acme" and model "acme X1" the result is
	  // "Acme X1". With model "X1" the result is "Acme X1".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	
	private static String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    // Only the first character changes. The rest keeps its case.
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 
	
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        // The lookup serves only as an existence test. NameNotFoundException is the sole "not
	        // installed" signal.
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	public static String drawableToImgTag(Context context, int id){
		// The resource must be a BitmapDrawable, otherwise the cast throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(id)).getBitmap();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		byte[] byteArray = out.toByteArray();
		
		String imgTag = "<img src=\"data:image/png;base64," + Base64Codec.encode(byteArray) + "\"/>";
		
		return imgTag;
	}
	
	
}
