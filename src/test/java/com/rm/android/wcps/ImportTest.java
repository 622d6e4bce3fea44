package com.rm.android.wcps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import config.ProStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final Phone phone = new Phone().withMessenger("com.whatsapp");

    private File[] synced(String number) {
        File[] files = new File(phone.syncFolder(), number).listFiles();
        return files == null ? new File[0] : files;
    }

    private Intent startedWith(String extra) {
        for (Intent intent : phone.started) {
            if (intent.hasExtra(extra)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void rowTapImportsThatContactsProfilePhoto() {
        phone.skipHelp();
        phone.addContact("Ben", "0170 111222", "49170111222");
        phone.addContact("Dana", "+49 151 234567", "49151234567");
        phone.start();
        View row = phone.list().getAdapter().getView(1, null, phone.list());
        phone.list().performItemClick(row, 1, 1);
        phone.settle();
        assertTrue(Phone.message(Phone.latestDialog()).contains("49151234567"));
        phone.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(phone.app.getString(R.string.import_title),
                Phone.title(Phone.latestDialog()));
        phone.tap(DialogInterface.BUTTON_POSITIVE);

        File[] photos = synced("49151234567");
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("49151234567_\\d+\\.jpg"));
        assertEquals(photos[0].getAbsolutePath(), ProStatus.getInstance(phone.app).getImagePath());
        assertEquals(0, synced("49170111222").length);
        assertTrue(phone.importer.get().isFinishing());
        assertTrue(startedWith("reload_from_import") != null);
        assertEquals("Dana", ((TextView) Phone.latestDialog().findViewById(R.id.tv_contact_name)).getText().toString());
    }

    @Test
    public void importMenuImportsEveryListedContact() {
        phone.skipHelp();
        phone.addContact("Ben", "0170 111222", "49170111222");
        phone.addContact("Dana", "+49 151 234567", "49151234567");
        phone.start();
        phone.clickMenu(R.id.menu_import);
        phone.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, synced("49170111222").length);
        assertEquals(1, synced("49151234567").length);
        assertTrue(startedWith("reload_from_import") != null);
    }

    @Test
    public void refusingTheDisclosureCancelsTheImport() {
        phone.skipHelp();
        phone.addContact("Dana", "+49 151 234567", "49151234567");
        phone.start();
        phone.clickMenu(R.id.menu_import);
        phone.tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(phone.app.getString(R.string.import_canceled), Phone.message(Phone.latestDialog()));
        assertEquals(null, phone.importer);
    }

    @Test
    public void unpaidImportStopsAtThirtySyncedNumbers() throws Exception {
        phone.skipHelp();
        for (int i = 0; i < 30; i++) {
            phone.addSyncedPhoto("4900000000" + (10 + i), 1000000L);
        }
        phone.addContact("Dana", "+49 151 234567", "49151234567");
        phone.start();
        phone.clickMenu(R.id.menu_import);
        phone.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("none", phone.messenger.screen());
        assertEquals(0, synced("49151234567").length);
        assertTrue(startedWith("getPro") != null);
        assertEquals(null, startedWith("reload_from_import"));
    }

    @Test
    public void resetAtFinishLeavesTheMessengerUntouched() {
        phone.addContact("Dana", "+49 151 234567", "49151234567");
        phone.start();
        ProfileFetcherAccessibilityService.prepare("49151234567");
        phone.main.get().finish();
        phone.main.pause().stop();
        phone.messenger.openChat(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:49151234567")));
        phone.settle();
        assertEquals("chat", phone.messenger.screen());
        assertEquals(null, phone.importer);
    }
}
