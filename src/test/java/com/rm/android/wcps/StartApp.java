package com.rm.android.wcps;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the manifest's launcher activity under Robolectric, with the contacts
 * stand-in holding sample contacts (one with a contact photo, one without a messenger row), the
 * messenger installed and the contacts permission granted. Prints the title and the rows.
 * Not part of the default test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone phone = new Phone().withMessenger("com.whatsapp");
        int dana = phone.addContact("Dana Fischer", "+49 151 2345678", "491512345678");
        phone.addContact("Ben Okafor", "0170 1112223", "491701112223");
        phone.addContact("Carla Rossi", "+39 347 1234567", "393471234567");
        phone.addContact("Emil Novak", "0171 9998887", null);
        ContentValues photo = new ContentValues();
        photo.put("raw_contact_id", dana);
        photo.put("mimetype", "vnd.android.cursor.item/photo");
        photo.put("data15", new byte[]{1, 2, 3});
        phone.insert("data", photo);

        AssignContactPhotoActivity activity = phone.start();
        System.out.println("Title: " + activity.getTitle());
        for (String row : phone.rows()) {
            System.out.println(row);
        }
    }
}
