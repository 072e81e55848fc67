/*
 * Keeps devices seen on the network in a SQLite file keyed by MAC address, and maps MACs to vendor
 * titles using a second SQLite file. Both files are copied from assets on the first getInstance.
 * resolveVendors fills in vendors and flags the device whose IP matches the caller's with "me".
 * fillNames copies stored names onto a list. updateDevices clears every stored IP, writes the
 * listed devices except the "me" one, and records a "last_auto" setting. listDevices reads rows
 * back with relative "last seen" text. Every method opens and closes its own connection, and
 * settings values pass through AppHelper encryption.
 */
package com.welnorex.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welnorex.wificop.MyApp;

import org.ocpsoft.prettytime.PrettyTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class DeviceStore {

	/**
	 * The first context passed to getInstance is the one kept. Later contexts are ignored.
	 */
	private static DeviceStore instance;
	private Context context;
	private File deviceFile;
	private File ouiFile;

	public static synchronized DeviceStore getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceStore(context);
			instance.context = context;
			// deviceFile and ouiFile stay null until this runs, and every query method depends on
			// them.
			instance.prepareDatabases();
		}
		return instance;
	}

	private DeviceStore(Context context) {
		this.context = context;
	}

	public List<Hashtable> listDevices(boolean onlyNamed, boolean onlyWithIp) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.deviceFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		
		List<Hashtable> list = new ArrayList<>();

		// "where 1=1" lets each optional filter begin with "and". Rows come back newest first.
		Cursor cursor = db.rawQuery("select name, mac, vendor, last_seen, ip from devices where 1=1 " + (onlyNamed ? "and name is not null and name!='' " : "") 
										   + (onlyWithIp ? "and ip is not null     and ip!='' " : "") + " order by last_seen desc", new String[]{});
		while (cursor.moveToNext()) {
			String name = AppHelper.toSafeString(cursor.getString(0));
			String mac = AppHelper.toSafeString(cursor.getString(1));
			String vendor = AppHelper.toSafeString(cursor.getString(2));
			String ip = AppHelper.toSafeString(cursor.getString(4));
			// A row with no last_seen is shown as seen now.
			java.sql.Date lastSeen = new java.sql.Date(new java.util.Date().getTime());
			if (!cursor.isNull(3)) {
				lastSeen = new java.sql.Date(cursor.getLong(3));
			}
			
	         PrettyTime p = new PrettyTime();
	         p.setLocale(new Locale(MyApp.getLanguage()));
	         String text = p.format(lastSeen);

			// Hashtable rejects nulls, which is why every column above went through toSafeString.
			Hashtable h = new Hashtable();
			h.put("mac", mac);
			h.put("name", name);
			h.put("vendor", vendor);
			h.put("lastSeen", text);
			h.put("ip", ip);

			list.add(h);
		}
		cursor.close();
		db.close();

		return list;
	}

	/**
	 * Without an ip, only name and mac are written and last_seen is left unchanged. A MAC with no
	 * existing row is inserted with its vendor from the OUI file. Always returns true.
	 */
	public synchronized boolean upsertDevice(String mac, String newName, String ip) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.deviceFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

		ContentValues values = new ContentValues();
		values.put("name", newName);
		values.put("mac", mac);
		if (ip != null) {
			values.put("ip", ip);
			values.put("last_seen", new java.util.Date().getTime());
		}

		// The update returns the count of rows changed, and 0 means no stored row has this MAC.
		if (db.updateWithOnConflict("devices", values, "mac=?", new String[] { mac }, SQLiteDatabase.CONFLICT_REPLACE) == 0) {
			String vendor = lookupVendor(mac);
			if (!AppHelper.isEmpty(vendor))
				values.put("vendor", vendor);
			db.insertWithOnConflict("devices", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}

		db.close();

		return true;
	}

	/**
	 * Returns the title of a matching OUI row, or "" for an empty MAC or no match. Non-hex
	 * characters throw NumberFormatException.
	 */
	public synchronized String lookupVendor(String mac) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ouiFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

		String res = "";
		if (!mac.equals("")) {
			// Prefixing "1" keeps leading zero bits. For "00:1A", "1001A" becomes binary
			// "10000000000011010", and dropping the first character gives the 16 bits
			// "0000000000011010".
			String macHex = "1" + mac.replaceAll("\\:", "");
			BigInteger value = new BigInteger(macHex, 16);
			String macBits = value.toString(2);
			// The oui table holds bit-string prefixes in mac, and the pattern matches rows whose
			// prefix starts the MAC's bits. Ties among matches are broken by the longest title,
			// not the longest prefix.
			Cursor cursor = db.rawQuery("select title from oui where ? like mac || '%' order by length(title) desc limit 1", new String[] { macBits.substring(1) });
			if (cursor.moveToFirst()) {
				res = cursor.getString(0);
			}
			cursor.close();
		}

		db.close();
		return res;
	}

	/**
	 * Always returns 0. The timestamp stored under "last_auto" is in milliseconds and is encrypted
	 * by setSetting.
	 */
	public synchronized int updateDevices(List<Hashtable> list) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(deviceFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

		// Clearing every IP first means only devices in this list end up with an IP.
		db.execSQL("update devices set ip=null");

		// Callers that lock the same list cannot modify it during this loop.
		synchronized (list) {
			for (Hashtable device : list) {
				if (device.get("me") != null)
					continue;
				String mac = (String) device.get("mac");
				if (mac == null || mac.equals(""))
					continue;

				ContentValues values = new ContentValues();

				if (device.get("name") != null) {
					values.put("name", device.get("name").toString());
				}
				if (device.get("vendor") != null) {
					values.put("vendor", device.get("vendor").toString());
				}
				if (device.get("ip") != null) {
					values.put("ip", device.get("ip").toString());
				}
				values.put("mac", mac);
				values.put("last_seen", new java.util.Date().getTime());

				if (db.updateWithOnConflict("devices", values, "mac=?", new String[] { mac }, SQLiteDatabase.CONFLICT_IGNORE) == 0) {
					db.insertWithOnConflict("devices", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}

		db.close();

		setSetting("last_auto", (new java.util.Date().getTime()) + "");

		return 0;
	}

	/**
	 * The key is matched with LIKE, so % and _ act as wildcards and ASCII case is ignored. Returns
	 * "" when no row exists, and null when decryption fails.
	 */
	public synchronized String getSetting(String key) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(deviceFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

		Cursor cursor = db.rawQuery("select vv from [settings] where kk like ? limit 1", new String[] { key });
		String res = "";
		if (cursor.moveToFirst()) {
			res = AppHelper.decrypt(cursor.getString(0));
		}
		cursor.close();

		db.close();

		return res;
	}

	public synchronized void setSetting(String key, String value) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(deviceFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

		ContentValues values = new ContentValues();
		values.put("kk", key);
		values.put("vv", AppHelper.encrypt(value));
		// When the table's constraints report a conflict, the old row is replaced. Otherwise a new
		// row is added.
		db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		db.close();
	}

	/**
	 * Every entry must have an "ip" value, otherwise toString throws. The entry matching myIp gets
	 * myMac and "me". vendor becomes "-" when the MAC is empty or nothing matches. The lookup is
	 * the same as in lookupVendor.
	 */
	public synchronized List<Hashtable> resolveVendors(List<Hashtable> list, String myIp, String myMac) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ouiFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

		for (Hashtable ht : list) {
			String ip = ht.get("ip").toString();
			String mac = ht.get("mac") == null ? "" : ht.get("mac").toString();
			String res = "-";
			if (myIp.equals(ip)) {
				ht.put("me", "1");
				mac = myMac;
				ht.put("mac", mac);
			}
			if (!mac.equals("")) {
				String macHex = "1" + mac.replaceAll("\\:", "");
				BigInteger value = new BigInteger(macHex, 16);
				String macBits = value.toString(2);
				Cursor cursor = db.rawQuery("select title from oui where ? like mac || '%' order by length(title) desc limit 1", new String[] { macBits.substring(1) });
				if (cursor.moveToFirst()) {
					res = cursor.getString(0);
				}
				cursor.close();
			}

			ht.put("vendor", res);
		}

		db.close();

		return list;
	}

	/**
	 * LIKE ignores ASCII case, so "aa:bb" finds a row stored as "AA:BB". A name is only replaced
	 * when the stored one is non-empty.
	 */
	public List<Hashtable> fillNames(List<Hashtable> list) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(deviceFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (Hashtable ht : list) {
			String mac = ht.get("mac") == null ? "" : ht.get("mac").toString();
			if (!mac.equals("")) {
				Cursor cursor = db.rawQuery("select name from devices where mac like ? and name is not null and name<>'' ", new String[] { mac });
				if (cursor.moveToFirst()) {
					ht.put("name", cursor.getString(0));
				}
				cursor.close();
			}
		}

		db.close();

		return list;
	}

	private synchronized void prepareDatabases() {
		if (this.deviceFile == null) {
			this.deviceFile = context.getDatabasePath("db.db");
			if (!this.deviceFile.exists()) {
				try {
					// Opening and closing a database first ensures the app's database directory
					// exists before the asset copy writes into it.
					context.openOrCreateDatabase("db", Context.MODE_PRIVATE, null).close();
					InputStream databaseInput = context.getAssets().open("db_init.db");

					OutputStream out = new FileOutputStream(this.deviceFile);
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at end of stream, which ends the loop.
					while ((length = databaseInput.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					out.close();
					databaseInput.close();
				} catch (IOException e) {
					Log.e("getAssetAsFile", "Error", e);
				}
			}
			this.ouiFile = context.getDatabasePath("oui.db");
			if (!this.ouiFile.exists()) {
				try {
					context.openOrCreateDatabase("oui", Context.MODE_PRIVATE, null).close();
					InputStream databaseInput = context.getAssets().open("oui.db");
					OutputStream out = new FileOutputStream(this.ouiFile);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = databaseInput.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					out.close();
					databaseInput.close();
				} catch (IOException e) {
					Log.e("getAssetAsFile", "Error", e);
				}
			}
		}
	}
}
