/*
 * Looks up a phone number's display name in the device contacts.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtil {
    // Display name of the contact with this number, or null when there is none or contacts can't be read.
    public static String getContactName(Context context, String number) {
        // Uri.encode keeps characters such as + or # in the number from breaking the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (SecurityException e) {
        }
        return null;
    }
}
