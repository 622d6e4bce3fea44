package com.rm.android.wcps.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. An in-memory SQLite database answers the URIs and columns that the app uses: data,
 * data/phones, data/&lt;id&gt;, raw_contacts, and raw_contacts/&lt;id&gt;/display_photo as a file.
 * Each raw contact carries its own display name; its aggregated contact is contact_id, its own
 * _id unless given. photo_id is the contact's photo data row, super primary first.
 */
public class ContactsProviderStub extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    private static final int data = 1;
    private static final int phones = 2;
    private static final int dataItem = 3;
    private static final int rawContacts = 4;
    private static final int displayPhoto = 5;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "data", data);
        matcher.addURI(AUTHORITY, "data/phones", phones);
        matcher.addURI(AUTHORITY, "data/#", dataItem);
        matcher.addURI(AUTHORITY, "raw_contacts", rawContacts);
        matcher.addURI(AUTHORITY, "raw_contacts/#/display_photo", displayPhoto);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_type TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id,"
                + " r.account_type AS account_type, r.display_name AS display_name,"
                + " (SELECT p._id FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
                + " WHERE pr.contact_id = r.contact_id AND p.mimetype = 'vnd.android.cursor.item/photo'"
                + " ORDER BY p.is_super_primary DESC, p._id LIMIT 1) AS photo_id"
                + " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (matcher.match(uri)) {
            case data:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case phones:
                return db.query("view_data", projection,
                        where("mimetype = 'vnd.android.cursor.item/phone_v2'", selection),
                        selectionArgs, null, null, sortOrder);
            case dataItem:
                return db.query("view_data", projection,
                        where("_id = " + Long.parseLong(uri.getLastPathSegment()), selection),
                        selectionArgs, null, null, sortOrder);
            case rawContacts:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(String fixed, String selection) {
        return selection == null ? fixed : fixed + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case data:
                return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
            case rawContacts:
                long id = db.insert("raw_contacts", null, values);
                if (!values.containsKey("contact_id")) {
                    db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
                }
                return Uri.withAppendedPath(uri, String.valueOf(id));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != data) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return db.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The raw contact's display photo, a file of this provider's; a write replaces it.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != displayPhoto) {
            throw new FileNotFoundException(uri.toString());
        }
        File photo = new File(getContext().getFilesDir(),
                "display_photo_" + uri.getPathSegments().get(1));
        int flags = ParcelFileDescriptor.parseMode(mode);
        if (mode.contains("w")) {
            flags |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(photo, flags);
    }
}
