/*
 * Returns the device's phone numbers as "name,number" text through one process-wide instance,
 * which queries the contacts provider's phone table, sorted by display name, on each call.
 */
package com.sdk.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts (needs READ_CONTACTS).
 */
public class ContactUtil {
    private static ContactUtil instance;
    private final Context context;

    private ContactUtil(Context context) {
        // Holding the application context instead of an activity keeps the long-lived singleton
        // from pinning a finished activity; the given context is kept only when there is no
        // application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ContactUtil getThis(Context context) {
        if (instance == null) {
            instance = new ContactUtil(context);
        }
        return instance;
    }

    /**
     * Every phone number with its contact's name, one "name,number" entry each, numbers without spaces or dashes.
     * Throws when the contacts can't be read (no permission, no provider).
     */
    public List<String> getPeopleInPhone2() throws Exception {
        List<String> people = new ArrayList<String>();
        ContentResolver resolver = context.getContentResolver();
        String[] columns = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // ContentResolver.query can return null when no provider answers; turning that into an
        // exception gives callers one failure path, as the method comment states.
        if (cursor == null) {
            throw new Exception("contacts provider not available");
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (number == null) {
                    continue;
                }
                // Only spaces and dashes are removed, so "555 010-0199" becomes "5550100199",
                // while brackets, dots and a leading plus stay.
                number = number.replace(" ", "").replace("-", "");
                people.add((name == null ? "" : name) + "," + number);
            }
        } finally {
            cursor.close();
        }
        return people;
    }
}
