package com.rm.android.wcps.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the messenger, which these machines lack. install() makes its Conversation
 * activity resolvable. openChat() presents the chat of a number, then each screen that a tap
 * leads to, as accessibility node trees handed to the accessibility service: chat (header) →
 * contact info (profile photo) → photo viewer (Share) → share sheet (one entry per activity that
 * takes an image). Tapping an entry writes the contact's profile photo and shares it to that
 * activity, as the messenger would.
 */
public class MessengerStub {
    public static final String CONVERSATION = "com.whatsapp.Conversation";
    private final Context context;
    private final String packageName;
    private final AccessibilityService service;
    private String number;
    private String screen = "none";

    public MessengerStub(Context context, String packageName, AccessibilityService service) {
        this.context = context;
        this.packageName = packageName;
        this.service = service;
    }

    public static void install(Context context, String packageName) {
        ComponentName conversation = new ComponentName(packageName, CONVERSATION);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(conversation);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(conversation, filter);
    }

    /**
     * The screen shown now: none, chat, profile, photo or share.
     */
    public String screen() {
        return screen;
    }

    public void openChat(Intent chat) {
        number = chat.getData().getSchemeSpecificPart();
        AccessibilityNodeInfo root = node(null, null, () -> { });
        shadowOf(root).addChild(node("conversation_contact", number, () -> show("profile", profile())));
        shadowOf(root).addChild(node("entry", "Message", () -> { }));
        show("chat", root);
    }

    private AccessibilityNodeInfo profile() {
        AccessibilityNodeInfo root = node(null, null, () -> { });
        shadowOf(root).addChild(node("profile_picture", null, () -> show("photo", photo())));
        return root;
    }

    private AccessibilityNodeInfo photo() {
        AccessibilityNodeInfo root = node(null, null, () -> { });
        AccessibilityNodeInfo share = node("share", null, () -> show("share", shareSheet()));
        share.setContentDescription("Share");
        shadowOf(root).addChild(share);
        return root;
    }

    private AccessibilityNodeInfo shareSheet() {
        AccessibilityNodeInfo root = node(null, null, () -> { });
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo target : packageManager.queryIntentActivities(send, 0)) {
            ActivityInfo activity = target.activityInfo;
            AccessibilityNodeInfo entry = node(null, null,
                    () -> share(new ComponentName(activity.packageName, activity.name)));
            AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
            label.setText(target.loadLabel(packageManager));
            shadowOf(entry).addChild(label);
            shadowOf(root).addChild(entry);
        }
        return root;
    }

    private void share(ComponentName target) {
        screen = "none";
        File photo = new File(context.getCacheDir(), "messenger/" + number + ".jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | number.hashCode());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        context.startActivity(new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
                .setComponent(target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private AccessibilityNodeInfo node(String id, String text, Runnable onClick) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        if (id != null) {
            node.setViewIdResourceName(packageName + ":id/" + id);
        }
        node.setText(text);
        node.setClickable(true);
        shadowOf(node).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                onClick.run();
            }
            return true;
        });
        return node;
    }

    private void show(String name, AccessibilityNodeInfo root) {
        screen = name;
        if (service != null) {
            shadowOf(service).setRootInActiveWindow(root);
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        }
    }
}
