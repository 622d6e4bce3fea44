/*
 * Lists contacts that have a messaging-app number and sets a contact's photo from a shared or
 * stored image, keeping each assigned image in a per-number folder under the app's pictures
 * directory. onCreate detects the app variants, connects billing and checks permissions; once both
 * permission flags hold, startSelectedVersion leads through checkWriteAccess to reloadContacts,
 * whose LoadContactsTask builds the list that ContactAdapter shows. Drawing a row starts tasks
 * that fill two drawable caches and refresh the adapter. SavePhotoTask and CopyImageTask share
 * photoPath and the selected-contact fields, and the backup threads reach the UI only through
 * mainHandler.
 */
package com.rm.android.wcps;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import config.ProStatus;
import util.FileHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssignContactPhotoActivity extends AppCompatActivity implements GalleryView.PhotoActionListener, SearchView.OnQueryTextListener, PurchasesUpdatedListener {

    /**
     * Tag for the log entry written by CopyImageTask before it copies a file.
     */
    private static final String logTag = "AssignContactPhotoActivity";
    /**
     * Request codes for the two folder pickers; onActivityResult tells an export pick from an
     * import pick by these values alone.
     */
    private final int exportRequestCode = 10;
    private final int importRequestCode = 11;
    /**
     * Request codes for the two permission requests, matched in onRequestPermissionsResult.
     */
    private final int contactsPermissionRequest = 1;
    private final int storagePermissionRequest = 2;
    /**
     * Preference key that the help dialog's second button sets to true; while it is true,
     * showContacts doesn't show the first-run help.
     */
    private final String firstHelpPrefKey = "firsthelpv3";
    /**
     * Full, unfiltered list from the last completed load. onQueryTextChange rebuilds the adapter
     * from it when the query gets shorter, and the import menu hands it to ImportationActivity.
     */
    private List<ContactEntry> contacts;
    /**
     * Raw contact ids, as strings, that survived the messaging-number match in LoadContactsTask;
     * only Data rows whose raw id is in here become list entries.
     */
    private ArrayList<String> contactRawIds = new ArrayList<>();
    private BillingClient billingClient;
    /**
     * Filled asynchronously by queryProducts; launchPurchaseFlow prefers productDetails and uses
     * skuDetails only while productDetails is null.
     */
    private SkuDetails skuDetails;
    private ProductDetails productDetails;
    /**
     * Contact ids already turned into an entry during the current load, so a contact spread over
     * many Data rows is listed once.
     */
    private ArrayList<String> listedContactIds = new ArrayList<>();
    private SharedPreferences preferences;
    private LoadContactsTask loadTask;
    /**
     * Raw contact that SavePhotoTask writes to and refreshes. It is read when the task runs, so it
     * follows the most recent tap on a row or a row's icon.
     */
    private int selectedRawContactId;
    /**
     * Contact thumbnails keyed by raw contact id. getView stores a placeholder before starting a
     * load task, so a redraw doesn't start a second task for the same row.
     */
    private SparseArray<Drawable> contactPhotoCache;
    /**
     * Latest stored image per row, keyed by the hashCode of the row's number string; two numbers
     * with equal hashes share one slot.
     */
    private SparseArray<Drawable> whatsappIconCache;
    /**
     * One-pixel drawable that the load tasks return to mean that nothing new was found; the
     * callbacks compare results against it by identity and then leave the cache unchanged.
     */
    private Drawable emptyDrawable;
    private Drawable newPictureDrawable;
    private Drawable whatsappDrawable;
    private ListView contactList;
    private TextView emptyView;
    /**
     * Set by the deep-scan menu for one load only; LoadContactsTask clears it at the end of
     * doInBackground.
     */
    private boolean deepScan;
    /**
     * Rows found with a stored image since the last reload; launchImportation refuses a free user
     * once it reaches 30. LoadPhotoFileTask is started from getView, so only rows that have been
     * drawn are counted.
     */
    private int assignedCount = 0;
    private boolean whatsappBusinessInstalled;
    private boolean whatsappInstalled;
    /**
     * False until the first showContacts; while false, an empty or cancelled load offers only a
     * close button, which finishes the activity.
     */
    private boolean listLoaded;
    /**
     * Target edge in pixels from a config resource, used as the divisor for the decode sample size
     * of list thumbnails.
     */
    private int thumbSize;
    private Toast emptyGalleryToast;
    private boolean contactSelected;
    private String selectedNumber;
    private String selectedName;
    private boolean firstHelpShown;
    /**
     * Load tasks started from rows and photo dialogs; onPause cancels them when the activity is
     * finishing, and the photo load tasks remove themselves on completion.
     */
    private Set<AsyncTask> runningTasks;
    private SearchView searchView;
    /**
     * Length of the previous query, used to detect a shrinking query: filtering works on the
     * adapter's already-filtered list, so only a longer query can reuse it.
     */
    private int previousQueryLength;
    private boolean queryShrunk;
    private final int filterAll = 0;
    private final int filterWithPhoto = 1;
    private final int filterWithoutPhoto = 2;
    /**
     * One of filterAll, filterWithPhoto or filterWithoutPhoto. It is restored in onCreate from the
     * 'filter' preference, saved in onStop when finishing, and applied to photo_id inside
     * LoadContactsTask rather than in the adapter.
     */
    private int filterMode = filterAll;
    /**
     * Local copy of an image shared into the activity. CopyImageTask clears it in its finally
     * block after every run, so a shared image is filed and assigned at most once.
     */
    private String photoPath;
    /**
     * Read from the 'haspaid' preference in onCreate only; setPaidStatus updates the preference
     * but not this field.
     */
    private boolean hasPaid = false;
    /**
     * Cached copy of the 'showWarning' preference; once false it isn't read again for this
     * instance.
     */
    private boolean showWarning = true;
    private Handler mainHandler;
    /**
     * Lower-cased search text; showContacts reapplies it after each reload and onStop saves it as
     * 'cur_filter' when finishing.
     */
    private String currentFilter = "";
    private Menu optionsMenu;
    private boolean contactsPermissionGranted;
    private boolean storagePermissionGranted;
    /**
     * Set when the user accepts a shared image in onResume; the next tap on a contact then goes to
     * the accept dialog instead of importation.
     */
    private boolean assignPending;
    private GalleryView galleryView;
    /**
     * Cleared by the 'yes, don't show again' buttons. They are plain fields, so the confirmations
     * come back when a new activity instance starts.
     */
    public boolean confirmDelete = true;
    public boolean confirmAssign = true;
    public boolean showAcceptDialog = true;
    /**
     * Set once the user accepts the disclosure in startActivityWithDisclosure; it isn't stored, so
     * each activity instance asks once.
     */
    private boolean accessibilityAccepted = false;
    private ProgressDialog importProgressDialog;
    /**
     * Written on the UI thread by the restore progress dialog and polled by the restore worker
     * thread before each contact folder and each photo.
     */
    private boolean restoreCancelled;
    private ProgressDialog exportProgressDialog;
    /**
     * Export counterpart of restoreCancelled, written by the export progress dialog and polled by
     * the export worker.
     */
    private boolean exportCancelled;

    /**
     * Returns the path of the most recently modified file in this number's folder, or null. The
     * leading '+' is stripped before FileHelper.toFolderName builds the folder name. If the newest
     * file is empty it is deleted and null is returned, so the row shows no stored image until a
     * newer file exists. An empty folder makes the last index -1; the resulting exception is
     * caught and null is returned.
     */
    private String findLatestPhoto(String rawNumber) {
        if (rawNumber == null) {
            return null;
        }
        try {
            String phoneNumber = rawNumber;
            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
            String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    + File.separator + "WCPSync" + File.separator
                    + FileHelper.toFolderName(phoneNumber);
            File folder = new File(basePath);
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                // The comparator orders by lastModified ascending, so the newest file ends up
                // last; for times 100, 300 and 200 the order becomes 100, 200, 300 and the file at
                // 300 is chosen.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        long aModified = a.lastModified();
                        long bModified = b.lastModified();
                        if (aModified > bModified) {
                            return 1;
                        }
                        return aModified < bModified ? -1 : 0;
                    }
                });
                if (files[files.length - 1].length() == 0L) {
                    files[files.length - 1].delete();
                    return null;
                }
                return files[files.length - 1].getAbsolutePath();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Finds the messaging-app number of a contact in the Data table and returns it reduced to
     * digits, or null. With useRawQuery false, rows are matched by contact id; with true, the id
     * is ignored and a LIKE search runs on the normalized phone number, so any contact's row
     * containing those digits can match. The first matching row wins, and any exception yields
     * null.
     */
    private String queryWhatsAppNumber(String contactId, String phoneNumber, boolean useRawQuery) {
        String whatsappNumber = null;
        Cursor cursor = null;
        try {
            String normalized;
            if (useRawQuery) {
                if (phoneNumber == null) {
                    return null;
                }
                normalized = phoneNumber;
                // Strip formatting and international/trunk prefixes before the fuzzy match
                try {
                    // Example: '0123 (45) 678' loses spaces and parentheses to '012345678', then
                    // its single leading '0' goes, giving '12345678'. A leading '+' and then '00'
                    // are removed the same way, and a result shorter than six characters is
                    // dropped.
                    normalized = normalized.replaceAll(" ", "");
                    normalized = normalized.replaceAll("\\(", "");
                    normalized = normalized.replaceAll("\\)", "");
                    if (normalized.startsWith("+")) {
                        normalized = normalized.substring(1);
                    }
                    if (normalized.startsWith("00")) {
                        normalized = normalized.substring(2);
                    }
                    if (normalized.startsWith("0")) {
                        normalized = normalized.substring(1);
                    }
                    if (normalized.length() < 6) {
                        normalized = null;
                    }
                } catch (Exception ignored) {
                }
                // Both queries also require data2 to equal the app's name, so only the app's own
                // data rows are searched.
                cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                        "contact_id", "_id", "data1", "data1", "data2", "data3"
                }, "data2=? AND data1 like ?", new String[]{"WhatsApp", "%" + normalized + "%"}, null);
            } else {
                cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                        "contact_id", "_id", "data1", "data1", "data2", "data3"
                }, "data2=? AND contact_id=?", new String[]{"WhatsApp", contactId}, null);
            }
            // A null cursor throws at getCount and ends in the catch, returning null. Otherwise
            // the first row's data1 loses '+' and then every non-digit, e.g. '+1 234-56' becomes
            // '123456'.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                whatsappNumber = cursor.getString(cursor.getColumnIndex("data1"));
                if (whatsappNumber.startsWith("+")) {
                    whatsappNumber = whatsappNumber.substring(1);
                }
                whatsappNumber = whatsappNumber.replaceAll(" ", "");
                whatsappNumber = whatsappNumber.replaceAll("[^0-9]", "");
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return whatsappNumber;
    }

    /**
     * Storage is treated as granted up front, so only the two contacts permissions are checked.
     * When both are held, startup continues at once; otherwise the system dialog appears and
     * onRequestPermissionsResult takes over.
     */
    private void checkPermissions() {
        storagePermissionGranted = true;
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            contactsPermissionGranted = true;
            startSelectedVersion();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.READ_CONTACTS",
                                 "android.permission.WRITE_CONTACTS"},
                    contactsPermissionRequest);
        }
    }

    /**
     * Copies the content behind a shared URI to a fixed img_temp.jpg in the app's external files
     * directory and returns its path, or null on any failure. Each new share overwrites the same
     * file. A read returning zero or less ends the loop, and both streams are closed in finally
     * whether or not the copy succeeded.
     */
    private String copyUriToTemp(Uri uri) {
        BufferedOutputStream bos = null;
        String tmpPath = null;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            tmpPath = getExternalFilesDir(null).getAbsolutePath() + "/img_temp.jpg";
            bos = new BufferedOutputStream(new FileOutputStream(tmpPath));
            byte[] buffer = new byte[2048];
            while (true) {
                int read = is.read(buffer);
                if (read <= 0) {
                    break;
                }
                bos.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmpPath = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return tmpPath;
    }

    /**
     * Shown after the disclosure is refused; its only button closes it.
     */
    private void showImportCanceledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setMessage(getString(R.string.import_canceled));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Fallback source of messaging-app numbers when no Data row carries the app's name. It takes
     * raw contacts whose account type matches the selection literal, ignoring case, and reads the
     * first phone row of each one's aggregate contact. The map goes from contact id to that
     * phone's data4 value, or to data1 when data4 is null or empty. An exception leaves the map as
     * far as it got.
     */
    private HashMap<String, String> loadWhatsAppNumbers() {
        HashMap<String, String> result = new HashMap<>();
        try {
            ContentResolver resolver = getContentResolver();
            Cursor rawContacts = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{"_id", "contact_id"},
                    "account_type= ? COLLATE NOCASE",
                    new String[]{"whatsapp"},
                    null);
            if (rawContacts != null && rawContacts.getCount() > 0 && rawContacts.moveToFirst()) {
                do {
                    String contactId = rawContacts.getString(
                            rawContacts.getColumnIndex("contact_id"));
                    if (contactId != null) {
                        Cursor phones = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{"contact_id", "data1", "data4"},
                                "contact_id = ?",
                                new String[]{contactId},
                                null);
                        if (phones != null) {
                            // continue inside a do-while jumps to the moveToNext condition, so a
                            // contact without phone rows is skipped instead of being looked at
                            // again.
                            if (!phones.moveToFirst()) {
                                phones.close();
                                continue;
                            }
                            String resolvedContactId = phones.getString(
                                    phones.getColumnIndex("contact_id"));
                            String number = phones.getString(phones.getColumnIndex("data1"));
                            String canonical = phones.getString(phones.getColumnIndex("data4"));
                            phones.close();
                            // For phone rows data4 holds the provider's normalized form of the
                            // number when it has one; otherwise the number as typed is kept.
                            if (canonical == null || canonical.equals("")) {
                                result.put(resolvedContactId, number);
                            } else {
                                result.put(resolvedContactId, canonical);
                            }
                        }
                    }
                } while (rawContacts.moveToNext());
                rawContacts.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates the WCPSync root under the app's pictures directory if it doesn't exist. It returns
     * false only when an exception is thrown, for example when the external files directory is
     * null.
     */
    private boolean ensureSyncFolder() {
        try {
            String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    + File.separator + "WCPSync";
            File folder = new File(basePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gate before each list load after startup and after a restore: without the sync folder the
     * user only sees an error, otherwise the contacts are loaded again.
     */
    private void checkWriteAccess() {
        if (!ensureSyncFolder()) {
            showMessage(getString(R.string.write_access_error), false);
        } else {
            reloadContacts();
        }
    }

    /**
     * Tests for an installed variant by resolving a SENDTO intent aimed at the Conversation
     * component of the given package; one or more default-category matches mean installed. From
     * Android 13 the ResolveInfoFlags overload is used. Any exception counts as not installed.
     */
    private boolean isWhatsAppInstalled(String packageName, PackageManager packageManager) {
        try {
            Uri data = Uri.parse("smsto:0");
            Intent intent = new Intent("android.intent.action.SENDTO", data);
            intent.setComponent(new ComponentName(packageName, "com.whatsapp.Conversation"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (packageManager.queryIntentActivities(intent,
                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)).size() > 0) {
                    return true;
                }
            } else if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // The acknowledgement result is not evaluated
    private static void onAcknowledged(BillingResult billingResult) {
    }

    /**
     * While showWarning is true the preference is read on every tap, so a 'don't show again'
     * choice in showWarningDialog takes effect at the next tap; once false, the field alone
     * decides.
     */
    private void assignContactPhoto(String phoneNumber, ContactEntry contact) {
        if (showWarning) {
            showWarning = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("showWarning", true);
        }
        if (showWarning) {
            showWarningDialog(phoneNumber, contact);
        } else {
            launchImportation(phoneNumber, contact);
        }
    }

    /**
     * Loads the purchasable product and the current purchases; it runs from onResume and after
     * billing setup, and does nothing until the client exists and is ready. The product id depends
     * on ProStatus.isBusiness, and each details callback keeps the last entry of its list. The
     * purchase callback reports paid if any purchase has state 1 (PURCHASED) and unpaid otherwise,
     * so a null or empty list writes false.
     */
    private void queryProducts() {
        try {
            if (billingClient != null && billingClient.isReady()) {
                BillingResult result = billingClient.isFeatureSupported("fff");
                // Without product details support, fall back to the SKU details API
                if (result.getResponseCode() == -2) {
                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    List list = new ArrayList();
                    list.add(ProStatus.isBusiness()
                            ? "photo_sync_pro"
                            : "whatsapp_contact_photo_sync_removeads");
                    builder.setSkusList(list).setType("inapp");
                    billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> detailsList) {
                            // The SKU details are stored only for response code 0 (OK) with a
                            // non-empty list.
                            if (billingResult.getResponseCode() == 0 && detailsList.size() > 0) {
                                for (SkuDetails details : detailsList) {
                                    skuDetails = details;
                                }
                            }
                        }
                    });
                } else {
                    List list = new ArrayList();
                    QueryProductDetailsParams.Product.Builder productParams = QueryProductDetailsParams.Product.newBuilder();
                    String productId = ProStatus.isBusiness()
                            ? "photo_sync_pro"
                            : "whatsapp_contact_photo_sync_removeads";
                    productParams.setProductId(productId).setProductType("inapp");
                    list.add(productParams.build());
                    QueryProductDetailsParams.Builder queryParams = QueryProductDetailsParams.newBuilder().setProductList(list);
                    billingClient.queryProductDetailsAsync(queryParams.build(), new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
                            // An empty details list leaves productDetails unchanged.
                            for (ProductDetails details : detailsList) {
                                productDetails = details;
                            }
                        }
                    });
                }
                QueryPurchasesParams.Builder purchaseParams = QueryPurchasesParams.newBuilder().setProductType("inapp");
                billingClient.queryPurchasesAsync(purchaseParams.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        boolean paid = false;
                        if (purchaseList != null) {
                            for (Purchase purchase : purchaseList) {
                                if (purchase.getPurchaseState() == 1) {
                                    paid = true;
                                }
                            }
                        }
                        setPaidStatus(paid);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both drawable caches and assignedCount before a new load, so rows redraw with fresh
     * images and the free-use count is rebuilt as rows appear again.
     */
    private void reloadContacts() {
        if (contactPhotoCache != null) {
            contactPhotoCache.clear();
        }
        if (whatsappIconCache != null) {
            whatsappIconCache.clear();
        }
        assignedCount = 0;
        loadTask = new LoadContactsTask();
        loadTask.execute();
    }

    /**
     * Writes 'haspaid' only when the stored value differs. On a change to paid it posts a dialog
     * asking for a restart, because hasPaid and the hidden pay menu item are set only when the
     * activity is created. The dialog theme is looked up by name at runtime here.
     */
    private void setPaidStatus(boolean paid) {
        try {
            boolean current = preferences.getBoolean("haspaid", false);
            if (current != paid) {
                preferences.edit().putBoolean("haspaid", paid).apply();
                if (paid && mainHandler != null) {
                    final AssignContactPhotoActivity activity = this;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        activity,
                                        activity.getResources().getIdentifier(
                                                "MyAlertDialogTheme",
                                                "style",
                                                activity.getPackageName()));
                                builder.setMessage(
                                        activity.getString(R.string.inapp_ok)
                                                + "\n\n"
                                                + activity.getString(R.string.inapp_restart));
                                builder.setNeutralButton(activity.getString(R.string.ok), null);
                                builder.create().show();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Step from startSelectedVersion into the write check and the first load.
     */
    private void startSyncIfWritable() {
        checkWriteAccess();
    }

    /**
     * Sends one contact to ImportationActivity through its static setContacts, with 'init' and the
     * number as extras. A free user with assignedCount 29 is let through, while at 30 the limit
     * dialog shows instead. A null contact does nothing.
     */
    private void launchImportation(String mobile, ContactEntry contact) {
        if (contact != null) {
            // Free version stops once 30 contacts have a synced photo
            if (hasPaid || assignedCount < 30) {
                Intent intent = new Intent(getApplicationContext(), ImportationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                List<ContactEntry> single = new ArrayList<>(1);
                single.add(contact);
                ImportationActivity.setContacts(single);
                intent.putExtra("init", true);
                intent.putExtra("mobile", mobile);
                startActivityWithDisclosure(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                builder.setMessage(getString(R.string.import_free_max));
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Shows a non-cancelable disclosure before the first importation start in this instance.
     * Accepting sets accessibilityAccepted and starts the intent; refusing shows the cancelled
     * notice. Later calls start the intent directly.
     */
    private void startActivityWithDisclosure(final Intent intent) {
        if (!accessibilityAccepted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,
                    R.style.MyAlertDialogProminentDisclosure);
            builder.setTitle(getString(R.string.import_title));
            builder.setMessage(
                    getString(R.string.accessibility_disclosure_why)
                            + "\n\n"
                            + getString(R.string.accessibility_info)
                            + "\n\n"
                            + getString(R.string.accessibility_disclosure_accept));
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.accessibility_refuse,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showImportCanceledDialog();
                        }
                    });
            builder.setPositiveButton(R.string.accessibility_accept,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accessibilityAccepted = true;
                            startActivity(intent);
                        }
                    });
            builder.show();
        } else {
            startActivity(intent);
        }
    }

    private void cachePhoto(int contactId, Drawable drawable) {
        contactPhotoCache.put(contactId, drawable);
    }

    /**
     * Returns the package's versionCode as text for the support mail, '-' if the package info is
     * null, or an empty string if the package isn't found.
     */
    private String getAppVersionCode(String packageName) {
        String versionCode = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo != null ? String.valueOf(packageInfo.versionCode) : "-";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    /**
     * Asks for confirmation, then opens the system folder picker; the chosen tree arrives in
     * onActivityResult under importRequestCode.
     */
    private void showRestoreDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        dialog.setTitle(getString(R.string.import_backup));
        dialog.setMessage(getString(R.string.import_info));
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                startActivityForResult(intent, importRequestCode);
            }
        });
        dialog.show();
    }

    /**
     * Copies a backup tree into the local WCPSync folder on a new thread. The picked folder's
     * WCPSync child is used if present, else the picked folder itself; each subfolder becomes a
     * local folder of the same name, and its .jpg files overwrite local files of the same name.
     * Other entries are skipped. Every exit, including cancel and failure, dismisses the dialog
     * and calls checkWriteAccess so the list shows what was copied.
     */
    private void restoreBackup(final Uri sourceUri) {
        new Thread() {
            @Override
            public void run() {
                // UI work is posted to mainHandler. A Handler runs posts in order, so the dismiss
                // posts below always run after this post has created importProgressDialog.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        importProgressDialog = new ProgressDialog(AssignContactPhotoActivity.this);
                        importProgressDialog.setIndeterminate(true);
                        importProgressDialog.setMessage(
                                getResources().getString(R.string.import_backup));
                        importProgressDialog.setCancelable(false);
                        importProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restoreCancelled = true;
                                        dialog.dismiss();
                                    }
                                });
                        importProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                restoreCancelled = true;
                                importProgressDialog.dismiss();
                            }
                        });
                        importProgressDialog.show();
                    }
                });

                try {
                    String treeId = DocumentsContract.getTreeDocumentId(sourceUri);
                    Uri folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(sourceUri, treeId);
                    DocumentFile parentDir = DocumentFile.fromTreeUri(
                            AssignContactPhotoActivity.this, folderUri);
                    DocumentFile syncFolder = parentDir.findFile("WCPSync");
                    if (syncFolder == null) {
                        syncFolder = parentDir;
                    }
                    DocumentFile[] contacts = syncFolder.listFiles();
                    final int totalContacts = contacts.length;
                    for (int i = 0; i < totalContacts; i++) {
                        // Cancellation is checked before each contact folder and again before each
                        // photo, so a cancel takes effect after at most one more file copy.
                        if (restoreCancelled) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    importProgressDialog.dismiss();
                                }
                            });
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkWriteAccess();
                                }
                            });
                            return;
                        }
                        // Progress counts top-level entries, including ones that aren't folders;
                        // the third of twelve entries shows ' 3/12' after the message.
                        final int current = i + 1;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                importProgressDialog.setMessage(
                                        getResources().getString(R.string.import_backup)
                                                + " " + current + "/" + totalContacts);
                            }
                        });
                        if (contacts[i].isDirectory()) {
                            String contactName = contacts[i].getName();
                            String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    .toString() + File.separator + "WCPSync" + File.separator;
                            // mkdir creates only this last level, below the WCPSync root that
                            // ensureSyncFolder creates before the first load.
                            File targetDir = new File(basePath + contactName);
                            if (!targetDir.exists()) {
                                targetDir.mkdir();
                            }
                            DocumentFile[] photos = contacts[i].listFiles();
                            int photoCount = photos.length;
                            for (int j = 0; j < photoCount; j++) {
                                if (photos[j].getName().endsWith(".jpg")) {
                                    if (restoreCancelled) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                importProgressDialog.dismiss();
                                            }
                                        });
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                checkWriteAccess();
                                            }
                                        });
                                        return;
                                    }
                                    String imageName = photos[j].getName();
                                    File outFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                            .toString() + File.separator + "WCPSync" + File.separator + contactName + File.separator + imageName);
                                    // try-with-resources closes both streams even when a copy
                                    // fails; the failure then reaches the outer catch and ends the
                                    // restore.
                                    try (InputStream in = getContentResolver()
                                            .openInputStream(photos[j].getUri());
                                         FileOutputStream out = new FileOutputStream(outFile)) {
                                        byte[] buffer = new byte[1024];
                                        while (true) {
                                            int bytesRead = in.read(buffer);
                                            if (bytesRead == -1) {
                                                break;
                                            }
                                            out.write(buffer, 0, bytesRead);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            importProgressDialog.dismiss();
                        }
                    });
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkWriteAccess();
                        }
                    });
                } catch (Exception e) {
                    // showMessage posts through mainHandler, so it may be called from this worker
                    // thread.
                    e.printStackTrace();
                    restoreCancelled = true;
                    showMessage(getString(R.string.write_access_error)
                            + "\n" + (e.getMessage() == null ? "" : e.getMessage()), false);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            importProgressDialog.dismiss();
                        }
                    });
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkWriteAccess();
                        }
                    });
                } catch (Throwable t) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            importProgressDialog.dismiss();
                        }
                    });
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkWriteAccess();
                        }
                    });
                    throw t;
                }
            }
        }.start();
    }

    /**
     * Same confirm-then-pick sequence as showRestoreDialog, answered under exportRequestCode.
     */
    private void confirmExport() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        dialog.setTitle(getString(R.string.export_backup));
        dialog.setMessage(getString(R.string.export_info));
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                startActivityForResult(intent, exportRequestCode);
            }
        });
        dialog.show();
    }

    /**
     * Copies every .jpg in the local per-number folders into a WCPSync folder inside the picked
     * tree, on a new thread. A picked folder already named WCPSync is used as is; otherwise its
     * WCPSync child is found or created. The export refuses to start when that folder holds
     * anything, so it never merges into an earlier backup. On success a dialog reports how many
     * files were copied; no reload follows, as local files don't change.
     */
    private void exportBackup(final Uri targetUri) {
        new Thread() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        exportProgressDialog = new ProgressDialog(
                                AssignContactPhotoActivity.this);
                        exportProgressDialog.setIndeterminate(true);
                        exportProgressDialog.setMessage(
                                getResources().getString(R.string.export_backup));
                        exportProgressDialog.setCancelable(false);
                        exportProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exportCancelled = true;
                                        dialog.dismiss();
                                    }
                                });
                        exportProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                exportCancelled = true;
                                exportProgressDialog.dismiss();
                            }
                        });
                        exportProgressDialog.show();
                    }
                });

                int exportedCount = 0;
                try {
                    String treeId = DocumentsContract.getTreeDocumentId(targetUri);
                    Uri folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(targetUri, treeId);
                    DocumentFile parentDir = DocumentFile.fromTreeUri(
                            AssignContactPhotoActivity.this, folderUri);
                    DocumentFile syncFolder = parentDir;
                    if (!parentDir.isDirectory() || !parentDir.getName().equals("WCPSync")) {
                        syncFolder = parentDir.findFile("WCPSync");
                        if (syncFolder == null) {
                            parentDir.createDirectory("WCPSync");
                            syncFolder = parentDir.findFile("WCPSync");
                        }
                    }
                    if (syncFolder.listFiles().length > 0) {
                        showMessage(getString(R.string.destination_folder_not_empty), false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                exportProgressDialog.dismiss();
                            }
                        });
                        return;
                    }

                    String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            .toString() + File.separator + "WCPSync";
                    // File.listFiles returns null when the local WCPSync root isn't a directory;
                    // the length access then throws and the catch shows the write-access error.
                    File[] contacts = new File(basePath).listFiles();
                    int totalContacts = contacts.length;
                    for (int i = 0; i < totalContacts; i++) {
                        if (exportCancelled) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    exportProgressDialog.dismiss();
                                }
                            });
                            return;
                        }
                        final int current = i + 1;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                exportProgressDialog.setMessage(
                                        getResources().getString(R.string.export_backup)
                                                + " " + current + "/" + totalContacts);
                            }
                        });
                        if (contacts[i].isDirectory()) {
                            String contactName = contacts[i].getName();
                            // An existing folder with the same name is deleted and recreated, and
                            // the new folder is then fetched with findFile.
                            DocumentFile existingFolder = syncFolder.findFile(contactName);
                            if (existingFolder != null) {
                                existingFolder.delete();
                            }
                            syncFolder.createDirectory(contactName);
                            DocumentFile contactFolder = syncFolder.findFile(contactName);
                            String photoBasePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    .toString() + File.separator + "WCPSync" + File.separator + contactName;
                            File[] photos = new File(photoBasePath).listFiles();
                            int photoCount = photos.length;
                            for (int j = 0; j < photoCount; j++) {
                                if (photos[j].getName().endsWith(".jpg")) {
                                    if (exportCancelled) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                exportProgressDialog.dismiss();
                                            }
                                        });
                                        return;
                                    }
                                    String imageName = photos[j].getName();
                                    DocumentFile existingImage = contactFolder.findFile(imageName);
                                    if (existingImage != null) {
                                        existingImage.delete();
                                    }
                                    DocumentFile destImage = contactFolder.createFile("image/jpg", imageName);
                                    try (OutputStream out = getContentResolver()
                                            .openOutputStream(destImage.getUri());
                                         InputStream in = new FileInputStream(photos[j])) {
                                        byte[] buffer = new byte[1024];
                                        while (true) {
                                            int bytesRead = in.read(buffer);
                                            if (bytesRead == -1) {
                                                break;
                                            }
                                            out.write(buffer, 0, bytesRead);
                                        }
                                    }
                                    // Counts copied files across all folders; folders with 2, 0
                                    // and 5 .jpg files report 7.
                                    exportedCount++;
                                }
                            }
                        }
                    }
                    // When nothing was copied no result dialog appears; the progress dialog just
                    // closes.
                    if (exportedCount > 0) {
                        showInfoDialog(getString(R.string.export_success, exportedCount));
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exportProgressDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    exportCancelled = true;
                    showMessage(getString(R.string.write_access_error)
                            + "\n" + (e.getMessage() == null ? "" : e.getMessage()), false);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exportProgressDialog.dismiss();
                        }
                    });
                } catch (Throwable t) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exportProgressDialog.dismiss();
                        }
                    });
                    throw t;
                }
            }
        }.start();
    }

    /**
     * Makes the three filter menu items match filterMode, checking the one that matches and
     * unchecking the others. It runs after menu creation and after every item selection, and
     * returns early before the menu exists.
     */
    private void updateMenuChecks() {
        if (optionsMenu == null) {
            return;
        }
        try {
            int size = optionsMenu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = optionsMenu.getItem(i);
                switch (item.getItemId()) {
                    case R.id.menu_all_contacts:
                        item.setChecked(false);
                        if (filterMode == filterAll) {
                            item.setChecked(true);
                        }
                        break;
                    case R.id.menu_with_photo:
                        item.setChecked(false);
                        if (filterMode == filterWithPhoto) {
                            item.setChecked(true);
                        }
                        break;
                    case R.id.menu_without_photo:
                        item.setChecked(false);
                        if (filterMode == filterWithoutPhoto) {
                            item.setChecked(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the given file to the selected raw contact through SavePhotoTask; unlike the
     * shared-image path, no CopyImageTask follows.
     */
    private void savePhotoFile(File photoFile) {
        try {
            new SavePhotoTask().execute(photoFile.getAbsolutePath());
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the matching cancel flag before a new run, so an earlier cancel doesn't stop it. A
     * null data intent, as when the picker is left without a choice, starts nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == importRequestCode) {
            restoreCancelled = false;
            if (data != null) {
                restoreBackup(data.getData());
            }
        }
        if (requestCode == exportRequestCode) {
            exportCancelled = false;
            if (data != null) {
                exportBackup(data.getData());
            }
        }
    }

    /**
     * Startup order: detect variants, read the paid flag and business mode, set up views and
     * caches, attach the row click handler, then create mainHandler before billing and the
     * permission check, whose follow-ups can post through it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        // Both variants are probed so startSelectedVersion can tell whether to ask which one to
        // use.
        whatsappBusinessInstalled = isWhatsAppInstalled("com.whatsapp.w4b", packageManager);
        whatsappInstalled = isWhatsAppInstalled("com.whatsapp", packageManager);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        hasPaid = preferences.getBoolean("haspaid", false);
        // With both variants installed the user's earlier choice, stored as 'PROW' by
        // startSelectedVersion, decides; with one, business mode follows whether the business
        // variant is present.
        if (whatsappBusinessInstalled && whatsappInstalled) {
            ProStatus.setBusiness(preferences.getBoolean("PROW", false));
        } else {
            ProStatus.setBusiness(whatsappBusinessInstalled);
        }

        setContentView(R.layout.assign_contact_photo_paid);
        emptyGalleryToast = Toast.makeText(this, getString(R.string.empty_gallery), Toast.LENGTH_SHORT);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        thumbSize = getResources().getInteger(R.integer.config_list_thumb_size);
        newPictureDrawable = getResources().getDrawable(R.drawable.new_picture);
        whatsappDrawable = getResources().getDrawable(R.drawable.whatsapp_picture);
        contactPhotoCache = new SparseArray<>();
        whatsappIconCache = new SparseArray<>();
        // The one-pixel ALPHA_8 bitmap backs emptyDrawable, the identity-compared no-result value
        // of the load tasks.
        Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        emptyDrawable = new BitmapDrawable(getResources(), empty);
        runningTasks = new HashSet<>();

        contactList = findViewById(R.id.contactList);
        emptyView = findViewById(R.id.empty);
        contactList.setDividerHeight(1);

        // A stored value of -1 means nothing saved; 0 is filterAll, already the default, so only 1
        // or 2 need applying.
        int savedFilter = preferences.getInt("filter", -1);
        if (savedFilter > 0) {
            filterMode = savedFilter;
        }
        // Shows only the bracketed filter name until the first load sets the count.
        updateTitle(0);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // The position indexes the adapter's current, possibly search-filtered list,
                    // because getItemAtPosition goes through ContactAdapter.getItem.
                    selectedRawContactId = ((ContactEntry) contactList.getItemAtPosition(position)).rawContactId;
                    selectedNumber = ((ContactEntry) contactList.getItemAtPosition(position)).number;
                    selectedName = ((ContactEntry) contactList.getItemAtPosition(position)).name;
                    contactSelected = true;
                    // A shared image accepted in onResume takes this tap as its target contact;
                    // otherwise the tap starts the usual assignment path with its warning and
                    // importation.
                    if (assignPending && photoPath != null) {
                        assignPending = false;
                        showAcceptImageDialog();
                    } else {
                        assignContactPhoto(
                                selectedNumber,
                                (ContactEntry) contactList.getItemAtPosition(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mainHandler = new Handler();
        connectBilling();
        checkPermissions();
    }

    /**
     * Hides the pay item for paid users and sets the search field's text and hint to white.
     * Opening search clears the title so the field has room, and closing restores the count title
     * from contacts. A failure in the search setup leaves the menu without a query listener.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.assign_contact_photo, menu);
        optionsMenu = menu;
        if (hasPaid && optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_pay).setVisible(false);
        }
        try {
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            SearchView.SearchAutoComplete editText = searchView.findViewById(R.id.search_src_text);
            editText.setHintTextColor(Color.WHITE);
            editText.setTextColor(Color.WHITE);
            searchView.setOnQueryTextListener(this);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTitle("");
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    try {
                        updateTitle(contacts.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
        updateMenuChecks();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles a share delivered to the running activity: the image is copied to the temp file, or
     * the ProStatus image path is used if the copy fails. If a row had been tapped earlier
     * (contactSelected), the accept dialog opens for that contact at once. The
     * 'reload_from_import' and 'getPro' extras reload the list or start the purchase flow.
     */
    public void onNewIntent(Intent intent) {
        Uri streamUri = intent.getParcelableExtra("android.intent.extra.STREAM");
        if (streamUri == null) {
            streamUri = intent.getData();
        }
        if (streamUri != null) {
            photoPath = copyUriToTemp(streamUri);
            if (photoPath == null) {
                photoPath = ProStatus.getInstance(getApplicationContext()).getImagePath();
            }
            intent.removeExtra("android.intent.extra.STREAM");
        }
        if (contactSelected) {
            contactSelected = false;
            showAcceptImageDialog();
        }
        if (intent.hasExtra("reload_from_import")) {
            reloadContacts();
        }
        if (intent.hasExtra("getPro")) {
            launchPurchaseFlow();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each filter choice reloads the list, because filterMode is applied while
            // LoadContactsTask builds entries, not in the adapter.
            case R.id.menu_all_contacts:
                item.setChecked(true);
                filterMode = filterAll;
                reloadContacts();
                break;
            case R.id.menu_contact:
                try {
                    // Builds a support mail whose body carries app, locale, paid and device
                    // details and lets the user pick a mail app.
                    Intent mailIntent = new Intent("android.intent.action.SEND");
                    mailIntent.setType("plain/text");
                    mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@app-support.example"});
                    mailIntent.putExtra("android.intent.extra.SUBJECT",
                            "bug report: "+getString(R.string.app_name));
                    StringBuffer body = new StringBuffer();
                    body.append("** "+getString(R.string.describe_prob)).append("\n\n");
                    body.append("------- DEBUG INFOS -------").append("\n");
                    body.append(getString(R.string.app_name)+" version: ").append(getAppVersionCode(getPackageName())).append("\n");
                    body.append("locale: ").append(getResources().getConfiguration().locale.toString()).append("\n");
                    // The label reads 'Pro: ' when paid and 'Paid: ' otherwise, followed by the
                    // boolean value.
                    body.append(hasPaid ? "Pro: " : "Paid: ").append(hasPaid).append("\n");
                    body.append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n");
                    body.append("MODEL: ").append(Build.MODEL).append("\n");
                    body.append("Device: ").append(Build.DEVICE).append("\n");
                    body.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
                    body.append("BUILD: ").append(Build.DISPLAY).append("\n");
                    mailIntent.putExtra("android.intent.extra.TEXT", body.toString());
                    startActivity(Intent.createChooser(mailIntent, "Mail"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_deep_scan:
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle(R.string.menu_deep_scan).setMessage(R.string.help_deep_mode);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // deepScan lasts for this single reload; LoadContactsTask resets it
                            // when done.
                            deepScan = true;
                            reloadContacts();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_help:
                showHelpDialog(false);
                break;
            case R.id.menu_import:
                // With no loaded contacts only a notice appears; otherwise the full unfiltered
                // list goes to ImportationActivity, not just the rows matching the search.
                if (contacts == null || contacts.size() == 0) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                        builder.setMessage(getString(R.string.no_contacts));
                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), ImportationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (contacts.size() > 0) {
                        ImportationActivity.setContacts(contacts);
                        intent.putExtra("init", true);
                        startActivityWithDisclosure(intent);
                    }
                }
                break;
            case R.id.menu_pay:
                showSupportDialog();
                break;
            case R.id.menu_restore:
                showRestoreDialog();
                break;
            case R.id.menu_save:
                confirmExport();
                break;
            case R.id.menu_with_photo:
                item.setChecked(true);
                filterMode = filterWithPhoto;
                reloadContacts();
                break;
            case R.id.menu_without_photo:
                item.setChecked(true);
                filterMode = filterWithoutPhoto;
                reloadContacts();
                break;
        }
        updateMenuChecks();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tasks are cancelled only when the activity is finishing. cancel(false) lets a running
     * doInBackground finish but routes completion to onCancelled instead of onPostExecute, so
     * their list refresh code doesn't run.
     */
    protected void onPause() {
        if (isFinishing()) {
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            for (AsyncTask task : runningTasks) {
                task.cancel(false);
            }
            runningTasks.clear();
        }
        super.onPause();
    }

    /**
     * Deletes a stored image chosen in the gallery, asking first unless confirmDelete is off. A
     * deletion reloads the list when shouldReload is set and reports true to the callback; No and
     * dismissing report false. The neutral button deletes and turns the confirmation off for the
     * rest of this instance.
     */
    @Override
    public void onPhotoAction(File photoFile, boolean shouldReload, GalleryView.ResultCallback callback) {
        if (!confirmDelete) {
            try {
                photoFile.delete();
                if (shouldReload) {
                    reloadContacts();
                }
                if (callback != null) {
                    callback.onResult(true);
                }
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            String imagePath = photoFile.getAbsolutePath();
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            LayoutInflater inflater = getLayoutInflater();
            dialog.setCancelable(true);
            View dialogView = inflater.inflate(R.layout.dialog_accept_image, null);
            TextView nameView = dialogView.findViewById(R.id.tv_contact_name);
            ImageView imageView = dialogView.findViewById(R.id.ic_contact);
            ((TextView) dialogView.findViewById(R.id.tvtxt)).setText(getString(R.string.del_confirm));
            imageView.setImageBitmap(bitmap);
            nameView.setText(selectedName);
            dialog.setView(dialogView);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        photoFile.delete();
                        if (shouldReload) {
                            reloadContacts();
                        }
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            dialog.setNeutralButton(R.string.yes_not_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        photoFile.delete();
                        if (shouldReload) {
                            reloadContacts();
                        }
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        confirmDelete = false;
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            dialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an image picked in the gallery to the selected contact via savePhotoFile, after a
     * preview dialog unless confirmAssign is off. No or dismissing does nothing; the neutral
     * button assigns and turns the preview off for this instance.
     */
    @Override
    public void onPhotoPicked(File photoFile) {
        try {
            if (!confirmAssign) {
                savePhotoFile(photoFile);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                dialog.setCancelable(true);
                View dialogView = inflater.inflate(R.layout.dialog_accept_image, null);
                TextView nameView = dialogView.findViewById(R.id.tv_contact_name);
                ((ImageView) dialogView.findViewById(R.id.ic_contact)).setImageBitmap(bitmap);
                nameView.setText(selectedName);
                dialog.setView(dialogView);
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePhotoFile(photoFile);
                    }
                });
                dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.setNeutralButton(R.string.yes_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePhotoFile(photoFile);
                        confirmAssign = false;
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dialog.create().show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Submitting changes nothing, as filtering follows each text change; returning false leaves
     * the SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * ContactFilter searches the adapter's current list, which a previous filter has already
     * narrowed. A longer query can refine that list, but a shorter one needs every contact again,
     * so a new adapter is built from contacts. From 'ann' to 'anna' the current rows are filtered;
     * from 'anna' back to 'ann' filtering starts over from all contacts.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            queryShrunk = newText.length() < previousQueryLength;
            previousQueryLength = newText.length();
            ContactAdapter adapter;
            if (queryShrunk) {
                adapter = new ContactAdapter(getApplicationContext(), R.layout.contact_row, contacts);
                contactList.setAdapter(adapter);
            } else {
                adapter = (ContactAdapter) contactList.getAdapter();
            }
            currentFilter = newText.toLowerCase();
            adapter.getFilter().filter(currentFilter);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Contacts need both grants; any denial leads either to a rationale dialog that asks again or
     * to a dialog whose close button finishes the activity. Storage follows the same pattern for
     * its single permission, though checkPermissions doesn't request it and sets its flag itself.
     * A full grant sets the matching flag and calls startSelectedVersion, which proceeds only when
     * both flags are true.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != contactsPermissionRequest) {
            if (requestCode == storagePermissionRequest) {
                // An empty result array, as after an interrupted request, counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                        dialog.setTitle(getString(R.string.permission_storage));
                        dialog.setMessage(getString(R.string.write_storage_permission));
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                ActivityCompat.requestPermissions(AssignContactPhotoActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequest);
                            }
                        });
                        dialog.show();
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                        dialog.setTitle(getString(R.string.permission_storage));
                        dialog.setMessage(getString(R.string.fatal_permission_deny));
                        dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                    return;
                } else {
                    storagePermissionGranted = true;
                    startSelectedVersion();
                }
            }
        } else if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            // Both contacts permissions are needed. When a rationale may be shown for either, both
            // are asked for again. Without one, the user can only close, which finishes the activity.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_CONTACTS")
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_CONTACTS")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                dialog.setTitle(getString(R.string.permission_contacts));
                dialog.setMessage(getString(R.string.contact_permission));
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        ActivityCompat.requestPermissions(AssignContactPhotoActivity.this, new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, contactsPermissionRequest);
                    }
                });
                dialog.show();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                dialog.setTitle(getString(R.string.permission_contacts));
                dialog.setMessage(getString(R.string.fatal_permission_deny));
                dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        finish();
                    }
                });
                dialog.show();
            }
            return;
        } else {
            contactsPermissionGranted = true;
            startSelectedVersion();
        }
        // Reached only after a grant; if the other flag is still false, checkPermissions runs the
        // check again.
        if (!contactsPermissionGranted || !storagePermissionGranted) {
            checkPermissions();
        }
    }

    /**
     * Checks the launching intent for a shared image, first the STREAM extra and then the data
     * URI, copies it locally and offers to assign it. The extra and data are removed so the next
     * resume doesn't offer the same image again. OK sets assignPending so the next contact tap
     * picks the target; Cancel drops photoPath. Products and purchases are refreshed on every
     * resume.
     */
    protected void onResume() {
        super.onResume();
        Uri streamUri = getIntent().getParcelableExtra("android.intent.extra.STREAM");
        if (streamUri == null) {
            streamUri = getIntent().getData();
        }
        if (streamUri != null) {
            photoPath = copyUriToTemp(streamUri);
            if (photoPath == null) {
                photoPath = ProStatus.getInstance(getApplicationContext()).getImagePath();
            }
            getIntent().removeExtra("android.intent.extra.STREAM");
            getIntent().setData(null);
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                dialog.setTitle(R.string.assign_image);
                View dialogView = inflater.inflate(R.layout.dialog_assign_to_contact, null);
                ((ImageView) dialogView.findViewById(R.id.ic_contact)).setImageBitmap(bitmap);
                dialog.setView(dialogView);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        assignPending = true;
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        photoPath = null;
                    }
                });
                dialog.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        queryProducts();
    }

    /**
     * Teardown runs only when finishing: filterMode is saved under 'filter' for the next onCreate
     * and the search text under 'cur_filter' for the first showContacts, then the caches,
     * drawables, contact list and gallery are dropped.
     */
    public void onStop() {
        super.onStop();
        if (isFinishing()) {
            try {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putInt("filter", filterMode)
                        .apply();
            } catch (Exception ignored) {
            }
            if (contactPhotoCache != null) {
                contactPhotoCache.clear();
            }
            contactPhotoCache = null;
            if (whatsappIconCache != null) {
                whatsappIconCache.clear();
            }
            whatsappIconCache = null;
            newPictureDrawable = null;
            whatsappDrawable = null;
            ProfileFetcherAccessibilityService.reset();
            if (contacts != null) {
                contacts.clear();
            }
            contacts = null;
            if (galleryView != null) {
                galleryView.close();
            }
            galleryView = null;
            if (preferences != null) {
                // Both branches store the search text as it is; an empty string clears a saved
                // search.
                if (!currentFilter.equals("")) {
                    preferences.edit().putString("cur_filter", currentFilter).apply();
                } else {
                    preferences.edit().putString("cur_filter", "").apply();
                }
            }
        }
    }

    /**
     * For a successful update each purchase is acknowledged, with the outcome passed to
     * onAcknowledged, and the user is marked paid; setPaidStatus writes only on the first call, as
     * later calls find the stored value unchanged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(ack, ackResult -> onAcknowledged(ackResult));
                setPaidStatus(true);
            }
        }
    }

    /**
     * The title is the count followed by the filter's menu name in brackets, e.g. 12 with
     * filterAll gives '12 [' plus that name plus ']'; a count of 0 shows only the bracketed name.
     */
    private void updateTitle(int count) {
        String mode = "";
        if (filterMode == filterAll) {
            mode = getString(R.string.menu_all_contacts);
        }
        if (filterMode == filterWithPhoto) {
            mode = getString(R.string.menu_with_photo);
        }
        if (filterMode == filterWithoutPhoto) {
            mode = getString(R.string.menu_without_photo);
        }
        String title = count > 0 ? count + " [" + mode + "]" : "[" + mode + "]";
        setTitle(title);
    }

    /**
     * Builds the billing client with this activity as purchase listener and connects it; a setup
     * result of 0 (OK) queries products and purchases. If building throws, billingClient is set to
     * null, which queryProducts checks.
     */
    private void connectBilling() {
        try {
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        queryProducts();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            billingClient = null;
        }
    }

    /**
     * Last step of assigning a shared image to the tapped contact. Yes runs SavePhotoTask and
     * CopyImageTask; No or dismissing only files the image with CopyImageTask; the neutral button
     * is Yes and stops asking for this instance. SavePhotoTask receives the path as an argument,
     * so CopyImageTask clearing photoPath afterwards doesn't affect it. With no pending image
     * nothing happens.
     */
    private void showAcceptImageDialog() {
        try {
            if (photoPath == null) {
                return;
            }
            if (showAcceptDialog) {
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_accept_image, null);
                TextView nameView = dialogView.findViewById(R.id.tv_contact_name);
                ((ImageView) dialogView.findViewById(R.id.ic_contact)).setImageBitmap(bitmap);
                nameView.setText(selectedName);
                dialog.setView(dialogView);
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new SavePhotoTask().execute(photoPath);
                            runningTasks.add(new CopyImageTask().execute(selectedNumber));
                        } catch (Exception ignored) {
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            runningTasks.add(new CopyImageTask().execute(selectedNumber));
                        } catch (Exception ignored) {
                        }
                    }
                });
                dialog.setNeutralButton(R.string.yes_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new SavePhotoTask().execute(photoPath);
                            runningTasks.add(new CopyImageTask().execute(selectedNumber));
                            showAcceptDialog = false;
                        } catch (Exception ignored) {
                        }
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            runningTasks.add(new CopyImageTask().execute(selectedNumber));
                        } catch (Exception ignored) {
                        }
                    }
                });
                dialog.create().show();
            } else {
                try {
                    new SavePhotoTask().execute(photoPath);
                    runningTasks.add(new CopyImageTask().execute(selectedNumber));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms importing for the tapped number, replacing '#' in the warning text with it. OK
     * imports and Cancel does nothing; the neutral button stores 'showWarning' as false before
     * importing, which assignContactPhoto reads at the next tap.
     */
    private void showWarningDialog(String number, final ContactEntry contact) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.confirm);
            builder.setMessage(getString(R.string.warning).replace("#", number));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchImportation(number, contact);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNeutralButton(R.string.not_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        PreferenceManager.getDefaultSharedPreferences(AssignContactPhotoActivity.this)
                                .edit()
                                .putBoolean("showWarning", false)
                                .apply();
                    } catch (Exception ignored) {
                    }
                    launchImportation(number, contact);
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an OK dialog through mainHandler, so worker threads can call it; with finishAfter
     * true, OK also finishes the activity.
     */
    private void showMessage(String message, boolean finishAfter) {
        mainHandler.post(new MessageRunnable(this, message, finishAfter));
    }

    /**
     * Posts the tutorial dialog. With showDontShowAgain it gets a second button that stores
     * firstHelpPrefKey as true, which stops the first-run display in showContacts. Nothing is
     * posted while mainHandler is null.
     */
    private void showHelpDialog(final boolean showDontShowAgain) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(AssignContactPhotoActivity.this, R.style.MyAlertDialogTheme);
                        dialog.setTitle(R.string.tuto_title).setMessage(R.string.info_manual_auto);
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        if (showDontShowAgain) {
                            dialog.setNegativeButton(R.string.not_show_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                            .edit()
                                            .putBoolean(firstHelpPrefKey, true)
                                            .apply();
                                }
                            });
                        }
                        dialog.create().show();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Opens the stored images for a number in a GalleryView, closing any previous one first. The
     * folder name comes from FileHelper.toFolderName of the number as given; if the folder doesn't
     * exist the empty-gallery toast shows instead.
     */
    private void showGallery(String number) {
        if (galleryView != null) {
            galleryView.close();
        }
        String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                + File.separator + "WCPSync" + File.separator
                + FileHelper.toFolderName(number);
        if (!new File(basePath).exists()) {
            emptyGalleryToast.show();
        } else {
            galleryView = new GalleryView(this, basePath, selectedName);
        }
    }

    /**
     * Posted like showMessage so the export worker can call it; the dialog has only an OK button.
     */
    private void showInfoDialog(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            AssignContactPhotoActivity.this,
                            R.style.MyAlertDialogTheme);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int which) {
                        }
                    });
                    dialog.create().show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Offer dialog for the pay menu item; OK starts launchPurchaseFlow.
     */
    private void showSupportDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(R.string.support_dev).setMessage(R.string.remove_ads_thx);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    launchPurchaseFlow();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                }
            });
            dialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the purchase with whichever details queryProducts stored, preferring productDetails.
     * If neither has arrived yet, nothing happens.
     */
    private void launchPurchaseFlow() {
        try {
            if (productDetails != null) {
                List productDetailsParamsList = new ArrayList();
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                BillingFlowParams params =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                billingClient.launchBillingFlow(this, params);
            } else if (skuDetails != null) {
                billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continues startup once both permission flags are true. With at most one variant installed it
     * goes straight to the write check; with both it shows a non-cancelable single choice where
     * index 1 selects business mode, stores the choice as 'PROW' for later launches and then
     * continues.
     */
    private void startSelectedVersion() {
        if (contactsPermissionGranted && storagePermissionGranted) {
            if (!whatsappBusinessInstalled || !whatsappInstalled) {
                startSyncIfWritable();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                builder.setTitle(R.string.title_activity_select_account);
                builder.setCancelable(false);
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.version_choices), -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean useBusiness = which == 1;
                                preferences.edit().putBoolean("PROW", useBusiness).apply();
                                ProStatus.setBusiness(useBusiness);
                                startSyncIfWritable();
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Dialog task posted by showMessage. It holds the activity weakly so a queued message doesn't
     * keep a finished activity in memory; if the activity is gone nothing is shown. The click
     * listener keeps a strong reference only once the dialog exists.
     */
    private static class MessageRunnable implements Runnable {
        private String message;
        private boolean finishActivity;
        private WeakReference<AssignContactPhotoActivity> activityReference;

        public MessageRunnable(
                AssignContactPhotoActivity activity,
                String message,
                boolean finishActivity) {
            activityReference = new WeakReference<>(activity);
            this.message = message;
            this.finishActivity = finishActivity;
        }

        @Override
        public void run() {
            try {
                AssignContactPhotoActivity current = activityReference.get();
                if (current == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(current, R.style.MyAlertDialogTheme);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishActivity) {
                            current.finish();
                        }
                    }
                });
                builder.create().show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One list row: rawContactId is the raw contact the photo is written to, contactId the
     * aggregate opened from the row, photoId the id of the contact's photo Data row (0 when none)
     * and number the messaging number reduced to digits.
     */
    protected static class ContactEntry {
        public int rawContactId;
        public String number;
        public String name;
        public int contactId;
        public int photoId;
    }

    /**
     * Builds the contact list in three passes over the contacts provider: phone rows give
     * candidate raw ids and numbers, matching against the messaging app's data keeps only raw ids
     * with an app number, and a name-sorted Data scan turns those into entries under filterMode.
     * showContacts then installs the result.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, ArrayList<ContactEntry>> {
        private ProgressDialog progressDialog;
        /**
         * Denominator for the percentage shown; each pass sets it to its own item count.
         */
        private int progressMax;
        private boolean cancelledByUser;
        /**
         * Entries added to the result; showContacts and onCancelled treat 0 as an empty list.
         */
        private int listedCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AssignContactPhotoActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(
                    getResources().getString(listLoaded
                            ? R.string.wait
                            : R.string.wait_loaing_contacts));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelledByUser = true;
                            cancel(true);
                            dialog.dismiss();
                        }
                    });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected ArrayList<ContactEntry> doInBackground(Void[] params) {
            ArrayList<ContactEntry> result = null;
            try {
                // Both lists are fields shared with the rest of the class and are rebuilt from
                // scratch on each load.
                contactRawIds.clear();
                listedContactIds.clear();
                String[] projection = {"contact_id", "raw_contact_id", "data1", "is_primary"};
                Cursor cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, null, null, null);
                // Maps contact id to data1 for Data rows whose data2 is the app's name, ignoring
                // case; a contact with several such rows keeps the last one read.
                HashMap<String, String> whatsappMap = new HashMap<>();
                Cursor whatsappCursor = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{"contact_id", "data1"},
                        "data2=? COLLATE NOCASE",
                        new String[]{"WhatsApp"},
                        null);
                if (whatsappCursor != null) {
                    int whatsappCount = whatsappCursor.getCount();
                    whatsappCursor.moveToFirst();
                    for (int i = 0; i < whatsappCount; i++) {
                        if (i > 0) {
                            whatsappCursor.moveToNext();
                        }
                        String contactId = whatsappCursor.getString(
                                whatsappCursor.getColumnIndex("contact_id"));
                        String whatsappNumber = whatsappCursor.getString(
                                whatsappCursor.getColumnIndex("data1"));
                        whatsappMap.put(contactId, whatsappNumber);
                    }
                    whatsappCursor.close();
                }
                // When no such Data rows exist, the account-based lookup in loadWhatsAppNumbers
                // supplies the map instead.
                if (whatsappMap.size() == 0) {
                    whatsappMap = loadWhatsAppNumbers();
                }
                HashMap<String, String> idToNumber = new HashMap<>();
                HashMap<String, String> primaryMap = new HashMap<>();
                HashMap<String, String> secondaryMap = new HashMap<>();
                HashMap<String, String> rawToContact = new HashMap<>();
                if (cursor != null) {
                    int total = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < total; i++) {
                        if (i > 0) {
                            cursor.moveToNext();
                        }
                        String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                        String rawId = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
                        String number = cursor.getString(cursor.getColumnIndex("data1"));
                        String isPrimary = cursor.getString(cursor.getColumnIndex("is_primary"));
                        // Rows with a null number or the text 'null' are skipped. Each kept row
                        // records its raw id under its number in primaryMap or secondaryMap by
                        // is_primary, so for equal numbers each map keeps only the last raw id.
                        if (number != null && !number.equalsIgnoreCase("null")) {
                            if (isPrimary != null && isPrimary.equals("1")) {
                                primaryMap.put(number, String.valueOf(rawId));
                            } else {
                                secondaryMap.put(number, String.valueOf(rawId));
                            }
                            rawToContact.put(rawId, contactId);
                            contactRawIds.add(rawId);
                            idToNumber.put(String.valueOf(rawId), number);
                        }
                    }
                    cursor.close();
                }
                // A number shared by several raw contacts is kept only for the primary one
                for (String number : secondaryMap.keySet()) {
                    // Example: number 555 primary on raw id 7 and non-primary on raw id 9 removes
                    // 9 and its number, then adds 7 again with 555.
                    if (primaryMap.containsKey(number)) {
                        contactRawIds.remove(secondaryMap.get(number));
                        idToNumber.remove(secondaryMap.get(number));
                        contactRawIds.add(primaryMap.get(number));
                        idToNumber.put(primaryMap.get(number), number);
                    }
                }
                // backup and currentIdToNumber snapshot the candidates before the match pass
                // removes entries, so the fuzzy retry can start again from the full set.
                ArrayList<String> backup = new ArrayList<>();
                backup.addAll(contactRawIds);
                HashMap<String, String> currentIdToNumber = new HashMap<>();
                currentIdToNumber.putAll(idToNumber);
                // The match pass counts one step per candidate raw id.
                progressMax = currentIdToNumber.keySet().size();
                boolean found = false;
                int progress = 0;
                for (String rawId : currentIdToNumber.keySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    String number = currentIdToNumber.get(rawId);
                    String normalized;
                    // Normal mode looks up the raw id's contact in the prebuilt map and keeps only
                    // digits, e.g. '+12 34-5' becomes '12345'. With an empty map each contact is
                    // queried by id, and deep mode runs the fuzzy number search instead.
                    if (!deepScan && whatsappMap.size() > 0) {
                        normalized = whatsappMap.get(rawToContact.get(rawId));
                        if (normalized != null) {
                            try {
                                if (normalized.startsWith("+")) {
                                    normalized = normalized.substring(1);
                                }
                                normalized = normalized.replaceAll(" ", "");
                                normalized = normalized.replaceAll("[^0-9]", "");
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        normalized = queryWhatsAppNumber(
                                rawToContact.get(rawId),
                                number,
                                deepScan);
                    }
                    // A raw id without an app number leaves the candidate list; with one, its
                    // number is replaced by the normalized app number, which the row then shows.
                    if (normalized == null) {
                        contactRawIds.remove(rawId);
                        idToNumber.remove(rawId);
                    } else {
                        idToNumber.put(rawId, normalized);
                        found = true;
                    }
                    publishProgress(progress);
                    progress++;
                }
                // No match by contact id: retry with a fuzzy search on the numbers
                if (!deepScan && !found) {
                    // The retry restores the raw id list but not the entries removed from
                    // idToNumber; those come back only when the fuzzy search finds a number.
                    contactRawIds.clear();
                    contactRawIds.addAll(backup);
                    progressMax = currentIdToNumber.keySet().size();
                    progress = 0;
                    for (String rawId : currentIdToNumber.keySet()) {
                        String number = currentIdToNumber.get(rawId);
                        String normalized = queryWhatsAppNumber(
                                rawToContact.get(rawId),
                                number,
                                true);
                        if (normalized == null) {
                            contactRawIds.remove(rawId);
                        } else {
                            idToNumber.put(rawId, normalized);
                        }
                        publishProgress(progress);
                        progress++;
                    }
                }
                // Every Data row is read, sorted by lower-cased display name, so the list comes
                // out alphabetical; one contact appears on many rows, which listedContactIds
                // reduces to one entry.
                Cursor dataCursor = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{"display_name", "raw_contact_id", "photo_id", "contact_id"},
                        null,
                        null,
                        "lower(display_name)");
                if (dataCursor == null) {
                    return null;
                }
                result = new ArrayList<>();
                try {
                    if (!dataCursor.moveToFirst()) {
                        dataCursor.close();
                        return result;
                    }
                    listedContactIds.clear();
                    listedCount = 0;
                    // progressMax switches to this pass's row count, so the percentage starts
                    // again from zero.
                    progressMax = dataCursor.getCount();
                    int processed = 1;
                    do {
                        if (isCancelled()) {
                            break;
                        }
                        int rawId = dataCursor.getInt(dataCursor.getColumnIndex("raw_contact_id"));
                        int contactId = dataCursor.getInt(dataCursor.getColumnIndex("contact_id"));
                        // An entry is built only for a candidate raw id whose contact hasn't been
                        // listed yet.
                        if (contactRawIds.contains(String.valueOf(rawId))
                                && !listedContactIds.contains(String.valueOf(contactId))) {
                            ContactEntry entry = new ContactEntry();
                            entry.rawContactId = rawId;
                            entry.name = dataCursor.getString(dataCursor.getColumnIndex("display_name"));
                            entry.photoId = dataCursor.getInt(dataCursor.getColumnIndex("photo_id"));
                            entry.contactId = contactId;
                            // filterWithPhoto drops entries with photo_id 0 and filterWithoutPhoto
                            // drops those with a positive photo_id. A dropped contact isn't added
                            // to listedContactIds, so its later rows are checked again.
                            if (entry.photoId != 0 || filterMode != filterWithPhoto) {
                                if (entry.photoId > 0 && filterMode == filterWithoutPhoto) {
                                    publishProgress(processed);
                                    processed++;
                                    continue;
                                }
                                entry.number = idToNumber.get(String.valueOf(entry.rawContactId));
                                // A candidate whose number was removed during matching has no
                                // number here and isn't listed.
                                if (entry.number != null) {
                                    result.add(entry);
                                    listedCount++;
                                    listedContactIds.add(String.valueOf(contactId));
                                }
                                // A cancel ends the scan; a cancelled task reports through
                                // onCancelled rather than through showContacts.
                                if (isCancelled()) {
                                    dataCursor.close();
                                    return null;
                                }
                                publishProgress(processed);
                                processed++;
                            } else {
                                publishProgress(processed);
                                processed++;
                            }
                        } else {
                            publishProgress(processed);
                            processed++;
                        }
                    } while (dataCursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // deepScan is cleared after every load, even a failed or cancelled one, so the next
            // reload is a normal scan.
            if (deepScan) {
                deepScan = false;
            }
            return result;
        }

        /**
         * Shows the value as a percentage of progressMax, e.g. 50 of 200 gives 25 %. A zero
         * maximum is raised to 1 so the division can't fail.
         */
        @Override
        protected void onProgressUpdate(Integer[] values) {
            int value = values[0];
            if (progressMax == 0) {
                progressMax = 1;
            }
            int percent = value * 100 / progressMax;
            try {
                progressDialog.setMessage(
                        getResources().getString(listLoaded
                                ? R.string.wait
                                : R.string.wait_loaing_contacts)
                        + " (" + percent + " %)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ContactEntry> result) {
            showContacts(result);
        }

        /**
         * Runs instead of onPostExecute after a cancel. Before any list has loaded, a cancel that
         * listed nothing, or any user cancel, ends in a notice whose close button finishes the
         * activity.
         */
        @Override
        protected void onCancelled() {
            try {
                progressDialog.cancel();
                if (listedCount == 0 || cancelledByUser) {
                    if (!listLoaded) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssignContactPhotoActivity.this, R.style.MyAlertDialogTheme);
                        builder.setMessage(getString(R.string.no_contacts));
                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!listLoaded) {
                                    finish();
                                }
                            }
                        });
                        builder.show();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * A user cancel or null result keeps the current adapter and only updates the title;
         * otherwise contacts is replaced and the new adapter gets the current search applied. The
         * scroll position is read before setAdapter and restored after it, so a list whose row 5
         * sat 20 px above the padding returns there. An empty or cancelled load shows a notice
         * that finishes the activity only before the first load, and the saved search is restored
         * on the first load.
         */
        protected void showContacts(ArrayList<ContactEntry> result) {
            try {
                progressDialog.cancel();
            } catch (Exception ignored) {
            }
            if (listedCount == 0 || cancelledByUser) {
                contactList.setEmptyView(emptyView);
            }
            if (cancelledByUser || result == null) {
                updateTitle(listedCount);
            } else {
                contacts = result;
                ContactAdapter adapter = new ContactAdapter(getApplicationContext(), R.layout.contact_row, result);
                try {
                    if (!currentFilter.equals("")) {
                        searchView.setQuery(currentFilter, false);
                        adapter.getFilter().filter(currentFilter);
                    }
                } catch (Exception ignored) {
                }
                int top = 0;
                int firstVisiblePosition = contactList.getFirstVisiblePosition();
                View v = contactList.getChildAt(0);
                if (v != null) {
                    top = v.getTop() - contactList.getPaddingTop();
                }
                contactList.setAdapter(adapter);
                contactList.setSelectionFromTop(firstVisiblePosition, top);
                updateTitle(listedCount);
            }
            // The first-run help shows once per instance after the first non-empty load, unless
            // firstHelpPrefKey is already set.
            if (!firstHelpShown && listedCount > 0) {
                try {
                    if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean(firstHelpPrefKey, false)) {
                        showHelpDialog(true);
                    }
                    firstHelpShown = true;
                } catch (Exception ignored) {
                }
            }
            if (listedCount == 0 || cancelledByUser) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AssignContactPhotoActivity.this, R.style.MyAlertDialogTheme);
                    builder.setMessage(getString(R.string.no_contacts));
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!listLoaded) {
                                finish();
                            }
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!listLoaded) {
                String filter = preferences.getString("cur_filter", "");
                if (!filter.equals("")) {
                    try {
                        searchView.setQuery(filter, false);
                        searchView.setIconified(false);
                    } catch (Exception ignored) {
                    }
                }
            }
            listLoaded = true;
        }
    }

    /**
     * Adapter whose own contacts field, not ArrayAdapter's list, backs getCount and getItem;
     * ContactFilter replaces that field with the filtered list. Each row shows the contact photo
     * and the latest stored image from the two caches.
     */
    private class ContactAdapter extends ArrayAdapter<ContactEntry> {
        private List<ContactEntry> contacts;
        private ContactFilter contactFilter;

        private class ContactFilter extends Filter {
            /**
             * Case-insensitive substring match of the name against the adapter's current list; an
             * empty query returns that list unchanged. Filter runs this on its worker thread and
             * publishResults on the UI thread, which swaps the list and redraws.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterValue = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                if (filterValue == null || filterValue.length() <= 0) {
                    results.count = contacts.size();
                    results.values = contacts;
                } else {
                    ArrayList<ContactEntry> matches = new ArrayList<>();
                    for (int i = 0; i < contacts.size(); i++) {
                        ContactEntry contact = contacts.get(i);
                        if (contact.name.toLowerCase().contains(filterValue)) {
                            matches.add(contact);
                        }
                    }
                    results.count = matches.size();
                    results.values = matches;
                }
                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                contacts = (List<ContactEntry>) results.values;
                notifyDataSetChanged();
            }
        }

        public ContactAdapter(Context context, int textViewResourceId, List<ContactEntry> objects) {
            super(context, textViewResourceId, objects);
            contacts = objects;
        }

        @Override
        public int getCount() {
            if (contacts == null) {
                return 0;
            }
            return contacts.size();
        }

        @Override
        public Filter getFilter() {
            if (contactFilter == null) {
                contactFilter = new ContactFilter();
            }
            return contactFilter;
        }

        @Override
        public ContactEntry getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A null number becomes '' so the hashCode cache key and the row text still work.
            ContactEntry entry = contacts.get(position);
            if (entry.number == null) {
                entry.number = "";
            }
            // A cache miss starts a load task and stores the placeholder first, so redraws before
            // the task ends don't start more tasks; the task later replaces the placeholder and
            // refreshes the list.
            Drawable contactDrawable = contactPhotoCache.get(entry.rawContactId);
            if (contactDrawable == null) {
                runningTasks.add(new LoadContactPhotoTask().execute(entry.rawContactId, entry.photoId));
                cachePhoto(entry.rawContactId, newPictureDrawable);
            }
            Drawable loadedContactDrawable = contactPhotoCache.get(entry.rawContactId);
            // The stored-image icon follows the same placeholder-then-load pattern, keyed by the
            // number's hashCode.
            Drawable iconDrawable = whatsappIconCache.get(entry.number.hashCode());
            if (iconDrawable == null) {
                runningTasks.add(new LoadPhotoFileTask().execute(entry.number));
                whatsappIconCache.put(entry.number.hashCode(), whatsappDrawable);
            }
            Drawable loadedIconDrawable = whatsappIconCache.get(entry.number.hashCode());
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.contact_row, null);
            }
            TextView nameView = convertView.findViewById(R.id.name);
            nameView.setText(entry.name);
            TextView numberView = convertView.findViewById(R.id.cno);
            // Shows the 1-based position and the number, e.g. '3 - 12345678' for the third row.
            numberView.setText(String.valueOf(1 + position) + " - " + entry.number);
            ImageView photoView = convertView.findViewById(R.id.photo);
            photoView.setImageDrawable(loadedContactDrawable);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        // Opens the contact's entry in the contacts app, looking the entry up by
                        // position at click time.
                        intent.setData(Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_URI,
                                String.valueOf(((ContactEntry) contactList.getItemAtPosition(position)).contactId)));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ImageView whatsappIcon = convertView.findViewById(R.id.whatsappRowImg);
            whatsappIcon.setImageDrawable(loadedIconDrawable);
            whatsappIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the stored-image icon selects this contact and opens its gallery, so
                    // an image picked there is written to this raw contact.
                    selectedName = ((ContactEntry) contactList.getItemAtPosition(position)).name;
                    selectedRawContactId = ((ContactEntry) contactList.getItemAtPosition(position)).rawContactId;
                    selectedNumber = ((ContactEntry) contactList.getItemAtPosition(position)).number;
                    showGallery(((ContactEntry) contactList.getItemAtPosition(position)).number);
                }
            });
            return convertView;
        }
    }

    /**
     * Files the shared image in the sync folder of the selected number and then refreshes that
     * number's icon; for 12345678 the file lands in a folder named 12345678 with a name starting
     * '12345678_' and ending '.jpg'.
     */
    private class CopyImageTask extends AsyncTask<String, Void, Void> {

        /**
         * Does nothing when photoPath or the number is null. The folder name is the number as
         * given. If any file the filter lets through has the same byte length as the image, the
         * copy is skipped as a duplicate. photoPath is cleared in finally in every case, which
         * ends the pending share.
         */
        protected Void copyPhotoToFolder(String[] numbers) {
            try {
                String number = numbers[0];
                if (photoPath == null || number == null) {
                    return null;
                }
                File sourceFile = new File(photoPath);
                String targetDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            .toString()
                        + File.separator + "WCPSync" + File.separator + number;
                File folder = new File(targetDir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (folder.exists() && folder.isDirectory()) {
                    File[] files = folder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.startsWith(FileHelper.toFolderName(filename));
                        }
                    });
                    // Skip the copy when a file of the same size is already stored
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].length() == sourceFile.length()) {
                            return null;
                        }
                    }
                    try {
                        String picturesPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                .toString();
                        Log.e(logTag, "initCacheDirectory new path:" + picturesPath);
                        File targetFile = new File(
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                        .toString()
                                        + File.separator + "WCPSync"
                                        + File.separator + number
                                        + File.separator + number
                                        + "_" + System.currentTimeMillis()
                                        + ".jpg");
                        FileHelper.copyFile(sourceFile, targetFile);
                    } catch (Exception e) {
                        showMessage(getString(R.string.write_access_error)
                                + "\n" + (e.getMessage() == null ? "" : e.getMessage()), false);
                    }
                    return null;
                }
                return null;
            } catch (Exception ignored) {
            } finally {
                photoPath = null;
            }
            return null;
        }

        @Override
        protected Void doInBackground(String[] params) {
            return copyPhotoToFolder(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPhotoCopied(result);
        }

        /**
         * Reloads the icon of the selected number after the copy, whether or not a file was
         * written.
         */
        protected void onPhotoCopied(Void value) {
            runningTasks.add(new LoadPhotoFileTask().execute(selectedNumber));
        }
    }

    /**
     * Loads a downsampled thumbnail of the newest stored image for a number. The sample size is
     * the larger image edge divided by thumbSize, at least 1: a 1200x900 image with a thumbSize of
     * 100 gives 12, which the decoder may round down to a power of two.
     */
    private class LoadPhotoFileTask extends AsyncTask<String, Void, Drawable> {
        private String photoNumber;

        @Override
        protected Drawable doInBackground(String[] numbers) {
            Drawable result = null;
            String number = numbers[0];
            photoNumber = number;
            try {
                String path = findLatestPhoto(number);
                if (path == null) {
                    // No stored image returns null, which puts the default icon in the cache; an
                    // undecodable file returns emptyDrawable, which leaves the cache as it is.
                    return null;
                }
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, boundsOptions);
                int scale = Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / thumbSize;
                boundsOptions.inSampleSize = scale >= 1 ? scale : 1;
                boundsOptions.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(path, boundsOptions);
                if (bitmap == null) {
                    return emptyDrawable;
                }
                result = new BitmapDrawable(getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                return emptyDrawable;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            onDrawableLoaded(result);
        }

        /**
         * A real image replaces the cached icon and adds one to assignedCount, the count that
         * launchImportation checks for free users.
         */
        protected void onDrawableLoaded(Drawable result) {
            runningTasks.remove(this);
            if (photoNumber != null) {
                try {
                    if (result == null) {
                        whatsappIconCache.put(photoNumber.hashCode(), whatsappDrawable);
                    } else if (result != emptyDrawable) {
                        whatsappIconCache.put(photoNumber.hashCode(), result);
                        assignedCount++;
                    }
                    ((ContactAdapter) contactList.getAdapter()).notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the thumbnail blob in data15 of the Data row whose id is the contact's photo_id and
     * decodes it downsampled the same way as stored images. A photo_id of 0, a missing row or a
     * null blob yields emptyDrawable, so the placeholder stays.
     */
    private class LoadContactPhotoTask extends AsyncTask<Integer, Void, Drawable> {
        private int photoDataId;
        private int rawContactId;

        @Override
        protected Drawable doInBackground(Integer[] ids) {
            rawContactId = ids[0];
            photoDataId = ids[1];
            Drawable result = null;
            Cursor cursor = null;
            try {
                Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoDataId);
                cursor = getContentResolver().query(
                        photoUri,
                        new String[]{"data15"},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    byte[] photoBytes = cursor.getBlob(0);
                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    boundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, boundsOptions);
                    int scale = Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / thumbSize;
                    boundsOptions.inSampleSize = scale >= 1 ? scale : 1;
                    boundsOptions.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            photoBytes, 0, photoBytes.length, boundsOptions);
                    if (bitmap == null) {
                        return emptyDrawable;
                    }
                    result = new BitmapDrawable(getResources(), bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (result == null) {
                return emptyDrawable;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            onContactPhotoLoaded(result);
        }

        /**
         * Only a real bitmap replaces the cached placeholder; the list is then redrawn.
         */
        protected void onContactPhotoLoaded(Drawable result) {
            runningTasks.remove(this);
            if (result == null) {
                cachePhoto(rawContactId, newPictureDrawable);
            } else if (result != emptyDrawable) {
                cachePhoto(rawContactId, result);
            }
            ((ContactAdapter) contactList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Writes an image file to the selected raw contact's photo under a non-cancelable progress
     * dialog and refreshes that contact's thumbnail afterwards. selectedRawContactId is read in
     * the background step, so it must still name the intended contact when the task runs.
     */
    private class SavePhotoTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AssignContactPhotoActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(
                    getResources().getString(R.string.saving_in_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Result codes: 1 no file, 2 saved, 3 cancelled, 4 failed
        protected Integer savePhotoInBackground(String[] paths) {
            // The whole file is read into memory, then written through the raw contact's
            // display_photo URI opened in 'rw' mode, the provider's entry point for a full-size
            // photo.
            String filePath = paths[0];
            if (filePath == null) {
                return 1;
            }
            InputStream is = null;
            ByteArrayOutputStream bos = null;
            AssetFileDescriptor afd = null;
            FileOutputStream fos = null;
            Cursor cursor = null;
            try {
                is = new FileInputStream(filePath);
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read = is.read(buffer);
                while (read >= 0) {
                    bos.write(buffer, 0, read);
                    read = is.read(buffer);
                }
                is.close();
                byte[] photoData = bos.toByteArray();
                bos.close();
                Uri rawContactPhotoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, selectedRawContactId),
                        "display_photo");
                afd = getContentResolver().openAssetFileDescriptor(rawContactPhotoUri, "rw");
                fos = afd.createOutputStream();
                fos.write(photoData, 0, photoData.length);
                try {
                    fos.close();
                    fos = null;
                    afd.close();
                    afd = null;
                } catch (Exception ignored) {
                }
                // Cancellation is checked only after the display photo was written, so result 3
                // still means the photo was set.
                if (isCancelled()) {
                    return 3;
                }
                // Also store the photo in the data table so the thumbnail is available
                try {
                    // The photo Data row is updated in place when one exists, else inserted, with
                    // is_super_primary 1 and the full image bytes in data15. Failures here are
                    // ignored and the result stays 2.
                    String where = "raw_contact_id = " + selectedRawContactId
                            + " AND mimetype='vnd.android.cursor.item/photo'";
                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            where,
                            null,
                            null);
                    int photoIdColumn = cursor.getColumnIndexOrThrow("_id");
                    int photoId = -1;
                    if (cursor.moveToFirst()) {
                        photoId = cursor.getInt(photoIdColumn);
                    }
                    ContentValues values = new ContentValues();
                    values.put("raw_contact_id", selectedRawContactId);
                    values.put("is_super_primary", 1);
                    values.put("data15", photoData);
                    values.put("mimetype", "vnd.android.cursor.item/photo");
                    if (photoId > 0) {
                        getContentResolver().update(
                                ContactsContract.Data.CONTENT_URI,
                                values,
                                "_id = " + photoId,
                                null);
                    } else {
                        getContentResolver().insert(
                                ContactsContract.Data.CONTENT_URI,
                                values);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return 2;
            } catch (Exception e) {
                e.printStackTrace();
                return 4;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (afd != null) {
                        afd.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPhotoSaved(result);
        }

        /**
         * After a successful save it reads photo_id from the raw contact's photo row: a positive
         * id reloads just that thumbnail, 0 reloads the whole list, and no row changes nothing.
         * Other results only close the dialog.
         */
        protected void onPhotoSaved(Integer result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            if (result == 2) {
                try {
                    Cursor cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{"raw_contact_id", "photo_id"},
                            "raw_contact_id = " + selectedRawContactId
                                    + " AND mimetype='vnd.android.cursor.item/photo'",
                            null,
                            null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int photoId = cursor.getInt(cursor.getColumnIndex("photo_id"));
                        cursor.close();
                        if (photoId > 0) {
                            runningTasks.add(new LoadContactPhotoTask().execute(selectedRawContactId, photoId));
                        } else {
                            reloadContacts();
                        }
                    } else {
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                progressDialog.cancel();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Integer doInBackground(String[] paths) {
            return savePhotoInBackground(paths);
        }
    }
}
