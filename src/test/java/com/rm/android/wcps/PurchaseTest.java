package com.rm.android.wcps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Phone phone = new Phone().withMessenger("com.whatsapp");

    /**
     * 31 listed contacts, each with a synced photo.
     */
    private void addSyncedContacts() throws Exception {
        phone.skipHelp();
        for (int i = 0; i < 31; i++) {
            String number = "491700000" + (10 + i);
            phone.addContact("Contact " + (10 + i), number, number);
            phone.addSyncedPhoto(number, 1000000L);
        }
    }

    /**
     * Starts the app and scrolls through the whole list once.
     */
    private void startAndScroll() {
        phone.start();
        phone.rows();
        phone.settle();
    }

    private void importFirstRow() {
        phone.list().performItemClick(null, 0, 0);
        phone.settle();
        phone.tap(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void unpaidAppStopsARowImportAtThirtySyncedContacts() throws Exception {
        addSyncedContacts();
        startAndScroll();
        importFirstRow();
        assertEquals(phone.app.getString(R.string.import_free_max), Phone.message(Phone.latestDialog()));
        assertEquals(null, phone.importer);

        phone.tap(DialogInterface.BUTTON_POSITIVE);
        phone.clickMenu(R.id.menu_pay);
        assertEquals(phone.app.getString(R.string.remove_ads_thx), Phone.message(Phone.latestDialog()));
        phone.tap(DialogInterface.BUTTON_POSITIVE);
        phone.main.newIntent(new Intent().putExtra("getPro", true));
        phone.settle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("haspaid", false));
    }

    @Test
    public void purchaseMarksTheAppPaid() throws Exception {
        addSyncedContacts();
        startAndScroll();
        Purchase purchase = new Purchase("{\"orderId\":\"order-1\",\"packageName\":\"com.rm.android.wcps\","
                + "\"productId\":\"whatsapp_contact_photo_sync_removeads\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature");
        phone.main.get().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase));
        phone.settle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("haspaid", false));
        assertTrue(Phone.message(Phone.latestDialog()).startsWith(phone.app.getString(R.string.inapp_ok)));
        assertTrue(phone.toolbar().getMenu().findItem(R.id.menu_pay).isVisible());

        phone.main.get().finish();
        phone.main.pause().stop().destroy();
        startAndScroll();
        assertFalse(phone.toolbar().getMenu().findItem(R.id.menu_pay).isVisible());
        importFirstRow();
        phone.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, new File(phone.syncFolder(), "49170000010").listFiles().length);
    }
}
