package com.quaratec.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The device's address book (the contacts provider the host lacks): contacts, their email and phone rows. */
public class DeviceContacts extends ContentProvider {

	private final List<String[]> rows = new ArrayList<>();

	/** A new, empty address book on the device. */
	public static DeviceContacts install() {
		return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	/** Puts a contact in it; email or phone may be null. */
	public DeviceContacts add(String name, String email, String phone) {
		rows.add(new String[] {"" + (rows.size() + 1), name, email, phone});
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
			for (String[] row : rows)
				contacts.addRow(new Object[] {row[0]});
			return contacts;
		}
		// Email or phone rows of one contact: the contact's name, the address's display name (data4), the address.
		int column = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? 2 : 3;
		MatrixCursor data = new MatrixCursor(new String[] {ContactsContract.Data.DISPLAY_NAME, "data4", ContactsContract.Data.DATA1});
		for (String[] row : rows)
			if (row[0].equals(args[0]) && row[column] != null)
				data.addRow(new Object[] {row[1], row[1], row[column]});
		return data;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
