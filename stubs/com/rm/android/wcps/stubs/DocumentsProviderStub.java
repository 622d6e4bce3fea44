package com.rm.android.wcps.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's document trees (ACTION_OPEN_DOCUMENT_TREE), which Robolectric lacks:
 * a DocumentsProvider over one local folder, the provider's files/root. A document's id is its
 * path below files/, so the tree's own id is "root".
 */
public class DocumentsProviderStub extends DocumentsProvider {
    public static final String AUTHORITY = "com.rm.android.wcps.stubs.documents";
    private static final String rootId = "root";
    private static final String[] documentColumns = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * Registers the provider as Android would: exported, granting URI permissions, guarded by
     * MANAGE_DOCUMENTS.
     */
    public static DocumentsProviderStub register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        DocumentsProviderStub documents = Robolectric.buildContentProvider(DocumentsProviderStub.class)
                .create(info).get();
        ProviderInfo hostInfo = new ProviderInfo();
        hostInfo.authority = AUTHORITY;
        Host host = new Host(documents);
        host.attachInfo(documents.getContext(), hostInfo);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, host);
        return documents;
    }

    /**
     * Robolectric's resolver calls query(uri, projection, selection, args, order), which a
     * DocumentsProvider refuses ("Pre-Android-O query format"); Android calls the Bundle form.
     * This host answers for the authority and hands each call on in the form Android uses.
     */
    private static class Host extends ContentProvider {
        private final DocumentsProviderStub documents;

        Host(DocumentsProviderStub documents) {
            this.documents = documents;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            return documents.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openAssetFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("insert " + uri);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("update " + uri);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("delete " + uri);
        }
    }

    /**
     * The tree URI that the picker hands back for the root folder.
     */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, rootId);
    }

    /**
     * The local folder behind the tree.
     */
    public File rootFolder() {
        return file(rootId);
    }

    @Override
    public boolean onCreate() {
        return file(rootId).mkdirs() || file(rootId).isDirectory();
    }

    private File file(String documentId) {
        return new File(getContext().getFilesDir(), documentId);
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE;
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        }
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{
                Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        cursor.newRow()
                .add(Root.COLUMN_ROOT_ID, rootId)
                .add(Root.COLUMN_DOCUMENT_ID, rootId)
                .add(Root.COLUMN_TITLE, rootId)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        if (!file(documentId).exists()) {
            throw new FileNotFoundException(documentId);
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : documentColumns);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) {
            throw new FileNotFoundException(parentDocumentId);
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : documentColumns);
        for (File child : children) {
            addRow(cursor, parentDocumentId + "/" + child.getName());
        }
        return cursor;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        File file = file(documentId);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new FileNotFoundException("exists: " + documentId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(file(documentId))) {
            throw new FileNotFoundException(documentId);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        return file.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        int flags = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(file(documentId), flags);
    }
}
