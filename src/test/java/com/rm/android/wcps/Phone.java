package com.rm.android.wcps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.rm.android.wcps.stubs.ContactsProviderStub;
import com.rm.android.wcps.stubs.MessengerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A phone for the tests and the start: the contacts stand-in with contacts added to it, the
 * messenger stand-in, and the app started from its launcher entry. Activities that the app
 * starts are routed as Android would route them; started lists every intent that the app started.
 */
class Phone {
    static final String messengerMime = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    final List<Intent> started = new ArrayList<>();
    ActivityController<AssignContactPhotoActivity> main;
    ActivityController<ImportationActivity> importer;
    ProfileFetcherAccessibilityService service;
    MessengerStub messenger;

    Phone() {
        // The app's AsyncTasks run on the main looper 50 ms after they start, as a device's worker
        // finishes after the first frame: runs are repeatable.
        Handler handler = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> handler.postDelayed(task, 50));
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsProviderStub.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
    }

    /**
     * Installs the messenger edition, with the accessibility service switched on.
     */
    Phone withMessenger(String packageName) {
        MessengerStub.install(app, packageName);
        if (service == null) {
            service = Robolectric.setupService(ProfileFetcherAccessibilityService.class);
        }
        messenger = new MessengerStub(app, packageName, service);
        return this;
    }

    long insert(String table, ContentValues values) {
        return ContentUris.parseId(resolver.insert(
                Uri.parse("content://" + ContactsProviderStub.AUTHORITY + "/" + table), values));
    }

    /**
     * A contact with a mobile number and, when messengerNumber is given, a messenger row for it
     * under the same contact. Returns the raw contact id.
     */
    int addContact(String name, String phone, String messengerNumber) {
        ContentValues raw = new ContentValues();
        raw.put("display_name", name);
        raw.put("account_type", "com.google");
        long rawId = insert("raw_contacts", raw);
        addData(rawId, "vnd.android.cursor.item/phone_v2", phone, "2");
        if (messengerNumber != null) {
            addData(rawId, messengerMime, messengerNumber + "@s.whatsapp.net", "WhatsApp");
        }
        return (int) rawId;
    }

    long addData(long rawId, String mimetype, String data1, String data2) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("is_primary", 1);
        return insert("data", values);
    }

    void skipHelp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firsthelpv3", true).apply();
    }

    File syncFolder() {
        return new File(app.getExternalFilesDir("Pictures"), "WCPSync");
    }

    /**
     * Puts a photo into a number's sync folder, modified at the given time.
     */
    File addSyncedPhoto(String number, long modified) throws Exception {
        File photo = new File(syncFolder(), number + "/" + number + "_" + modified + ".jpg");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), ("photo " + number + modified).getBytes());
        photo.setLastModified(modified);
        return photo;
    }

    AssignContactPhotoActivity start() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity that Android resolves the intent to.
     */
    @SuppressWarnings("unchecked")
    AssignContactPhotoActivity start(Intent intent) {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        try {
            Class<AssignContactPhotoActivity> launcher = (Class<AssignContactPhotoActivity>)
                    Class.forName(intent.getComponent().getClassName());
            main = Robolectric.buildActivity(launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return main.get();
    }

    /**
     * Runs the main looper until it and the app's background work are idle, routing the
     * activities that the app starts.
     */
    void settle() {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                route(intent);
                quiet = 0;
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                sleep();
            }
        }
    }

    void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle();
        }
        settle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void route(Intent intent) {
        started.add(intent);
        String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (target.equals(ImportationActivity.class.getName())) {
            if (importer == null || importer.get().isFinishing()) {
                importer = Robolectric.buildActivity(ImportationActivity.class, intent).setup();
            } else {
                importer.newIntent(intent);
            }
        } else if (target.equals(AssignContactPhotoActivity.class.getName()) && main != null) {
            main.newIntent(intent);
        } else if (target.equals(MessengerStub.CONVERSATION) && messenger != null) {
            messenger.openChat(intent);
        }
    }

    Intent lastStarted() {
        settle();
        return started.get(started.size() - 1);
    }

    /**
     * The newest dialog that is still showing.
     */
    static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Taps a button (DialogInterface.BUTTON_*) of the latest dialog, which must be showing.
     */
    void tap(int button) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        if (!dialog.isShowing()) {
            throw new AssertionError("no dialog showing");
        }
        dialog.getButton(button).performClick();
        settle();
    }

    void clickMenu(int id) {
        shadowOf(main.get()).clickMenuItem(id);
        settle();
    }

    ListView list() {
        return main.get().findViewById(R.id.contactList);
    }

    /**
     * The rows on screen as "name | n - number".
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.cno)).getText());
        }
        return rows;
    }

    Toolbar toolbar() {
        return main.get().findViewById(R.id.my_toolbar);
    }
}
