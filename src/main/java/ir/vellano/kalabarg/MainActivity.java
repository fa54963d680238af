/*
 * Bridges a Flutter UI to two external point-of-sale apps by registering two method-call handlers,
 * launching the payment apps with startActivityForResult, and turning whatever comes back into a
 * JSON string for the waiting Dart callback. Request codes 1001–1005 share one pendingResult slot
 * and are finished by deliverResult. Codes 2001–2007 keep one callback per request code in
 * pendingResults and are finished inline in onActivityResult. Every result, including synthesized
 * fallback JSON, is also written to SharedPreferences so it can be picked up when the callback was
 * lost. Print requests for the second app first save a receipt PNG named image.png, possibly only
 * after onRequestPermissionsResult reports a storage grant, and schedule its deletion after the
 * print returns.
 */
package ir.vellano.kalabarg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.FlutterHostActivity;
import unnamed.MethodResult;
import unnamed.PosMethodHandler;
import unnamed.PrintSession;

/**
 * Hosts the Flutter engine and owns all in-flight payment callbacks, so its instance state must
 * outlive a round trip to the external app for a result to reach Dart.
 */
public final class MainActivity extends FlutterHostActivity {
    /**
     * Static, so these outlive any one activity instance; this class only ever clears them, in
     * onDestroy.
     */
    public static PrintSession cachedSaveRequestBackup;
    public static PrintSession cachedSaveRequest;

    /**
     * Backup store for the 1001–1005 results. deliverResult overwrites this single key on each
     * result, so only the latest result survives.
     */
    public final String behpardakhtPrefsName = "pos_transaction_prefs";
    public final String behpardakhtResultKey = "last_transaction_result";

    /**
     * A separate preferences file and key for the 2001–2007 results, written the same way from
     * onActivityResult.
     */
    public final String pnaPrefsName = "pna_pos_transaction_prefs";
    public final String pnaResultKey = "pna_last_transaction_result";

    /**
     * onActivityResult maps each of these codes to the extra it reads first. For example, 1001
     * reads paymentResult and 1005 reads manaInquiryResult.
     */
    public final short behpardakhtPaymentRequestCode = 1001;
    public final short behpardakhtPanRequestCode = 1002;
    public final short behpardakhtPrintRequestCode = 1003;
    public final short behpardakhtNavigationRequestCode = 1004;
    public final short behpardakhtInquiryRequestCode = 1005;

    /**
     * Only these six codes are accepted for the second app. Any other code that is not 1001–1005
     * is logged and dropped.
     */
    public final short pnaPurchaseRequestCode = 2001;
    public final short pnaPaymentRequestCode = 2002;
    public final short pnaInquiryRequestCode = 2003;
    public final short pnaPrintRequestCode = 2005;
    public final short pnaSettleRequestCode = 2006;
    public final short pnaReversalRequestCode = 2007;

    /**
     * Matched in onRequestPermissionsResult to resume a print that was waiting for storage access.
     */
    public final short storagePermissionRequestCode = 3001;

    /**
     * Holds one callback at a time for the 1001–1005 flow. startBehpardakhtPayment sets it, and
     * deliverResult reads and clears it.
     */
    public MethodResult pendingResult;
    /**
     * Keyed by request code, so requests with different codes can wait at the same time. A second
     * launch with the same code replaces the earlier callback.
     */
    public final ConcurrentHashMap<Integer, MethodResult> pendingResults = new ConcurrentHashMap<>();

    /**
     * The print that is waiting on a permission answer. It is cleared before use, so a repeated
     * permission callback finds null and does nothing.
     */
    public PrintSession pendingPermissionRequest;

    /**
     * Where the last receipt image went: a MediaStore row or a plain file. saveReceiptImage sets
     * at most one of the two.
     */
    public Uri savedImageUri;
    public File savedImageFile;
    /**
     * Bumped on every save so a delayed cleanup can tell whether a newer image replaced the one it
     * was scheduled to delete.
     */
    public long saveAttemptCount;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two channels are registered, each with a handler instance that differs only in the byte
        // argument, 0 or 1.
        this.setMethodCallHandler("ir.vellano.kalabarg/behpardakht", new PosMethodHandler(this, (byte) 0));
        this.setMethodCallHandler("ir.vellano.kalabarg/pardakht_novin", new PosMethodHandler(this, (byte) 1));
    }

    /**
     * Each field is nulled before its delete runs, so a failed delete still leaves no stale
     * reference. Failures are only logged.
     */
    public final void deleteReceiptArtifacts() {
        Uri uri = this.savedImageUri;
        this.savedImageUri = null;
        if (uri != null) {
            try {
                this.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                Log.w("PardakhtNovinPOS", "Failed to delete MediaStore receipt artifact: " + e.getMessage());
            }
        }

        File file = this.savedImageFile;
        this.savedImageFile = null;
        if (file != null) {
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                Log.w("PardakhtNovinPOS", "Failed to delete file receipt artifact: " + e.getMessage());
            }
        }
    }

    /**
     * Tries, in order, the requested name, the two fixed package names, and then any installed
     * package whose name starts with ir.co.pna.pos. getPackageInfo throws when a package is
     * missing, which is how absence is detected here. For example, a null request with only the
     * m500 package installed returns ir.co.pna.pos.m500.
     */
    public final String resolvePackageName(String requestedPackageName) {
        if (requestedPackageName != null && requestedPackageName.length() != 0) {
            try {
                this.getPackageManager().getPackageInfo(requestedPackageName, 0);
                return requestedPackageName;
            } catch (Exception e) {
            }
        }

        for (String candidate : CollectionsKt.listOf(new String[]{"ir.co.pna.pos", "ir.co.pna.pos.m500"})) {
            try {
                this.getPackageManager().getPackageInfo(candidate, 0);
                return candidate;
            } catch (Exception e) {
            }
        }

        try {
            List<PackageInfo> installedPackages = this.getPackageManager().getInstalledPackages(0);

            for (PackageInfo info : installedPackages) {
                String pkgName = info.packageName;
                if (pkgName.startsWith("ir.co.pna.pos")) {
                    return info.packageName;
                }
            }
        } catch (Exception e) {
        }

        // This default is returned even when nothing matched. startPardakhtNovinPayment then
        // rejects it through isPackageInstalled.
        return "ir.co.pna.pos";
    }

    /**
     * Picks the JSON string to return for codes 1001–1005. It uses the caller's extra if one was
     * found, otherwise scans known keys, then any JSON-looking extra, and finally synthesizes an
     * error JSON. The result is persisted and then handed to the single pending callback.
     */
    public final void deliverResult(String resultJson, int resultCode, Intent data) {
        String finalJson = resultJson;
        // The order here matters. The first non-empty value wins, so paymentResult beats a generic
        // result extra.
        String[] resultKeys = new String[] {
                "paymentResult", "manaInquiryResult", "getPanResult", "customPrintResult", "navigationBarResult", "result"};
        // The extras are searched only when the caller's own key gave nothing and an Intent
        // actually arrived.
        if ((resultJson == null || resultJson.length() == 0) && data != null) {
            for (String key : resultKeys) {
                try {
                    String value = data.getStringExtra(key);
                    if (value != null && value.length() != 0) {
                        finalJson = value;
                        break;
                    }
                } catch (Exception e) {
                    Log.w("BehpardakhtPOS", "Error reading extra key " + key + ": " + e.getMessage());
                }
            }

            // Fall back to any extra that holds a JSON object.
            if (finalJson == null || finalJson.length() == 0) {
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        for (String extraKey : extras.keySet()) {
                            Object value = extras.get(extraKey);
                            // The value is tested in trimmed form but stored untrimmed. When
                            // several extras look like JSON, the iteration order of keySet decides
                            // which one is used.
                            if ((value instanceof String) && StringsKt.startsWith(StringsKt.trim((String) value).toString(), "{", false) && StringsKt.endsWith(StringsKt.trim((String) value).toString(), "}", false)) {
                                finalJson = (String) value;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("BehpardakhtPOS", "Error inspecting extras bundle: " + e.getMessage());
                }
            }
        }

        if (finalJson == null || finalJson.length() == 0) {
            // RESULT_CANCELED (0) gives resultCode 1102. Any other result code, including
            // RESULT_OK with no usable data, gives 1300.
            finalJson = resultCode == Activity.RESULT_CANCELED ? "{\"resultCode\":\"1102\",\"resultDescription\":\"عملیات توسط کاربر لغو شد\"}" : "{\"resultCode\":\"1300\",\"resultDescription\":\"پاسخی از برنامه پرداخت دریافت نشد\"}";
        }

        // The result is persisted before the callback runs, so it survives both a throwing
        // callback and a missing one.
        try {
            this.getSharedPreferences(behpardakhtPrefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString(behpardakhtResultKey, finalJson)
                    .apply();
            Log.d("BehpardakhtPOS", "Saved last result to SharedPreferences backup");
        } catch (Exception e) {
            Log.e("BehpardakhtPOS", "Error saving result to prefs: " + e.getMessage());
        }

        // The slot is read and cleared so a result is delivered once. A later result that finds
        // the slot empty is only saved and logged.
        MethodResult pending = this.pendingResult;
        this.pendingResult = null;
        if (pending != null) {
            try {
                pending.success(finalJson);
            } catch (Exception exception) {
                Log.e("BehpardakhtPOS",
                        "Error delivering result to Flutter callback: " + exception.getMessage(), exception);
            }

        } else {
            Log.w(
                    "BehpardakhtPOS",
                    "pendingResult was null (Activity recreated by OS). Persisted result is ready for pickup."
            );
        }
    }

    /**
     * With a non-empty name this checks exactly that package. With null or empty it repeats the
     * fallback search of resolvePackageName but returns only whether something matched.
     */
    public final boolean isPackageInstalled(String packageName) {
        if (packageName != null && packageName.length() != 0) {
            try {
                this.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            for (String candidate : CollectionsKt.listOf(new String[]{"ir.co.pna.pos", "ir.co.pna.pos.m500"})) {
                try {
                    this.getPackageManager().getPackageInfo(candidate, 0);
                    return true;
                } catch (Exception e) {
                }
            }

            try {
                List<PackageInfo> installedPackages = this.getPackageManager().getInstalledPackages(0);

                for (PackageInfo info : installedPackages) {
                    String pkgName = info.packageName;
                    if (pkgName.startsWith("ir.co.pna.pos")) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }

            return false;
        }
    }

    /**
     * Launches the first payment app with one string extra. A missing app is reported as an
     * APP_NOT_INSTALLED error before any state is touched.
     */
    public final void startBehpardakhtPayment(int requestCode, MethodResult result, String extraKey, String extraValue) {
        try {
            this.getPackageManager().getPackageInfo("com.behpardakht.app", 0);
        } catch (PackageManager.NameNotFoundException e) {
            result.error("APP_NOT_INSTALLED", "برنامه به‌پرداخت روی این دستگاه نصب نیست.", null);
            return;
        }

        try {
            // The callback is stored before launching so it is in place when onActivityResult
            // runs. It is cleared again if the launch throws, so no stale callback lingers.
            this.pendingResult = result;
            Intent intent = new Intent("com.behpardakht.thirdparty.payment");
            intent.setPackage("com.behpardakht.app");
            intent.putExtra(extraKey, extraValue);
            Log.d("BehpardakhtPOS", "Starting activity for result: action=com.behpardakht.thirdparty.payment, extraKey=" + extraKey + ", requestCode=" + requestCode);
            this.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e("BehpardakhtPOS", "Failed to start activity: " + e.getMessage(), e);
            this.pendingResult = null;
            result.error("LAUNCH_FAILED", e.getMessage(), null);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("BehpardakhtPOS", "onActivityResult called: requestCode="
                + requestCode + ", resultCode=" + resultCode);

        // Each code passes its own key first. deliverResult still scans every key if that one is
        // empty.
        if (requestCode == this.behpardakhtPaymentRequestCode) {
            this.deliverResult(data != null ? data.getStringExtra("paymentResult") : null, resultCode, data);
            return;
        }
        if (requestCode == this.behpardakhtPanRequestCode) {
            this.deliverResult(data != null ? data.getStringExtra("getPanResult") : null, resultCode, data);
            return;
        }
        if (requestCode == this.behpardakhtPrintRequestCode) {
            this.deliverResult(data != null ? data.getStringExtra("customPrintResult") : null, resultCode, data);
            return;
        }
        if (requestCode == this.behpardakhtNavigationRequestCode) {
            this.deliverResult(data != null ? data.getStringExtra("navigationBarResult") : null, resultCode, data);
            return;
        }
        if (requestCode == this.behpardakhtInquiryRequestCode) {
            this.deliverResult(data != null ? data.getStringExtra("manaInquiryResult") : null, resultCode, data);
            return;
        }

        // An unrecognized code returns without touching pendingResult or pendingResults.
        if (requestCode != this.pnaPurchaseRequestCode
                && requestCode != this.pnaPaymentRequestCode
                && requestCode != this.pnaInquiryRequestCode
                && requestCode != this.pnaPrintRequestCode
                && requestCode != this.pnaSettleRequestCode
                && requestCode != this.pnaReversalRequestCode) {
            Log.w("BehpardakhtPOS", "Unknown requestCode in onActivityResult: " + requestCode);
            return;
        }

        String finalJson = null;
        if (data != null) {
            // The keys are tried in order. Each key is read as a string extra first and then
            // straight from the Bundle, and the first non-empty value wins.
            String[] resultKeys = new String[]{"Result", "result", "Data", "data"};

            for (String key : resultKeys) {
                try {
                    String value = data.getStringExtra(key);
                    if (value == null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            value = extras.getString(key);
                        } else {
                            value = null;
                        }
                    }

                    if (value != null && value.length() != 0) {
                        finalJson = value;
                        break;
                    }
                } catch (Exception e) {
                    Log.w("PardakhtNovinPOS", "Error reading extra key " + key + ": " + e.getMessage());
                }
            }

            // Fall back to any extra that holds a JSON object.
            if (finalJson == null || finalJson.length() == 0) {
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        for (String extraKey : extras.keySet()) {
                            Object value = extras.get(extraKey);
                            if (value instanceof String &&
                                    StringsKt.startsWith(StringsKt.trim((String) value).toString(), "{", false) &&
                                    StringsKt.endsWith(StringsKt.trim((String) value).toString(), "}", false)) {
                                finalJson = (String) value;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("PardakhtNovinPOS", "Error inspecting extras bundle: " + e.getMessage());
                }
            }
        }

        // A print with RESULT_CANCELED and no data is treated as a successful print with
        // ResponseCode 00. For example, code 2005 with resultCode 0 and empty extras yields Status
        // OK, while code 2001 under the same conditions yields CANCEL with 1102.
        if (finalJson == null || finalJson.length() == 0) {
            if (requestCode == this.pnaPrintRequestCode && resultCode == Activity.RESULT_CANCELED) {
                finalJson = "{\"Status\":\"OK\",\"ResponseCode\":\"00\",\"Description\":\"چاپ تصویر با موفقیت انجام شد\"}";
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finalJson = "{\"Status\":\"CANCEL\",\"ResponseCode\":\"1102\",\"Description\":\"عملیات توسط کاربر لغو شد\"}";
            } else {
                finalJson = "{\"Status\":\"FAILED\",\"ResponseCode\":\"1300\",\"Description\":\"پاسخی از برنامه پرداخت نوین دریافت نشد\"}";
            }
        }

        // Snapshots the save counter and deletes the receipt 2500 ms later on the main thread. If
        // a new save bumps the counter, for example from 3 to 4, before the delay ends, the
        // runnable returns early and the new image is kept.
        if (requestCode == this.pnaPrintRequestCode) {
            final long attempt = this.saveAttemptCount;
            Handler handler = new Handler(Looper.getMainLooper());
            // Removes the printed receipt image unless a newer one was saved meanwhile.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this.saveAttemptCount != attempt) return;

                    Uri mediaUri = MainActivity.this.savedImageUri;
                    if (mediaUri != null) {
                        try {
                            MainActivity.this.getContentResolver().delete(mediaUri, null, null);
                            Log.d("PardakhtNovinPOS", "Deleted image.png from MediaStore: " + mediaUri);
                        } catch (Exception e) {
                            Log.w("PardakhtNovinPOS", "Failed to delete image.png from MediaStore", e);
                        }
                        // The field is nulled even after a failed delete, so the same row is not
                        // retried later.
                        MainActivity.this.savedImageUri = null;
                    }

                    File imgFile = MainActivity.this.savedImageFile;
                    if (imgFile != null) {
                        try {
                            if (imgFile.exists()) {
                                boolean deleted = imgFile.delete();
                                Log.d("PardakhtNovinPOS", "Deleted image.png file=" + deleted + " path=" + imgFile.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            Log.w("PardakhtNovinPOS", "Failed to delete image.png file", e);
                        }
                        MainActivity.this.savedImageFile = null;
                    }
                }
            }, 2500L);
        }

        Log.d("PardakhtNovinPOS", "Pardakht Novin result for requestCode " + requestCode + ": " + finalJson);

        // The write uses apply(), so it completes asynchronously. A failure here is logged and
        // does not stop delivery.
        try {
            this.getSharedPreferences(pnaPrefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString(pnaResultKey, finalJson)
                    .apply();
        } catch (Exception e) {
            Log.e("PardakhtNovinPOS", "Error saving PNA result to prefs: " + e.getMessage());
        }

        // remove takes only this code's callback. Callbacks for other codes keep waiting.
        MethodResult pending = this.pendingResults.remove(requestCode);
        if (pending != null) {
            try {
                pending.success(finalJson);
            } catch (Exception exception) {
                Log.e("PardakhtNovinPOS", "Error delivering PNA result to Flutter: " + exception.getMessage(), exception);
            }
        } else {
            Log.w("PardakhtNovinPOS", "No pendingResult callback for requestCode " + requestCode + ". Result saved to SharedPreferences.");
        }
    }

    @Override
    public final void onDestroy() {
        // The static caches are cleared before super.onDestroy, so nothing cached survives this
        // instance.
        if (cachedSaveRequest != null) {
            cachedSaveRequest = null;
        }

        if (cachedSaveRequestBackup != null) {
            cachedSaveRequestBackup = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.storagePermissionRequestCode) {
            PrintSession request = this.pendingPermissionRequest;
            this.pendingPermissionRequest = null;
            if (request != null) {
                MethodResult result = request.callback;
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        this.saveReceiptImage(request.imageBytes)) {
                    String data = request.data;
                    String preferredPackage = request.preferredPackage;
                    // The print resumes with pnaPrintRequestCode, so its result gets the
                    // print-specific fallback and the delayed image cleanup.
                    this.startPardakhtNovinPayment(this.pnaPrintRequestCode, result, data, preferredPackage);
                } else {
                    try {
                        result.success("{\"Status\":\"FAILED\",\"ResponseCode\":\"128\",\"Description\":\"مجوز دسترسی به حافظه برای ذخیره رسید صادر نشد\"}");
                    } catch (Exception e) {
                        Log.w("PardakhtNovinPOS", "Failed returning storage permission failure: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Resolves the target package, stores the callback under its request code, and sends the
     * payload as the Data extra in a Bundle. If the action does not resolve to an activity in that
     * package, it falls back to an explicit activity class.
     */
    public final void startPardakhtNovinPayment(int requestCode, MethodResult result, String data, String preferredPackage) {
        ConcurrentHashMap<Integer, MethodResult> pending = this.pendingResults;
        String packageName = this.resolvePackageName(preferredPackage);
        if (!this.isPackageInstalled(packageName)) {
            result.error("APP_NOT_INSTALLED", "اپلیکیشن نوین پوز روی این دستگاه نصب نمی‌باشد.", null);
        } else {
            try {
                // The callback is registered before launching, and the catch below removes it, so
                // a failed launch leaves nothing waiting under this code.
                pending.put(requestCode, result);
                Bundle bundle = new Bundle();
                bundle.putString("Data", data);

                Intent intent = new Intent("ir.co.pna.pos.view.cart.IAPCActivity");
                intent.setPackage(packageName);
                intent.putExtras(bundle);

                // resolveActivity returning null means no activity in the package handles the
                // action. Setting a class name then makes the Intent target that component
                // directly.
                if (intent.resolveActivity(this.getPackageManager()) == null) {
                    Log.w("PardakhtNovinPOS", "Action ir.co.pna.pos.view.cart.IAPCActivity did not resolve directly for " + packageName + ". Trying explicit className: ir.co.pna.pos.view.cart.IAPCartActivity");
                    intent.setClassName(packageName, "ir.co.pna.pos.view.cart.IAPCartActivity");
                    if (intent.resolveActivity(this.getPackageManager()) == null) {
                        intent.setClassName(packageName, "ir.co.pna.pos.view.cart.IAPCartActivity");
                    }
                }

                Log.d("PardakhtNovinPOS", "Starting Pardakht Novin activity: " +
                        "action=" + intent.getAction() +
                        ", package=" + intent.getPackage() +
                        ", component=" + intent.getComponent() +
                        ", requestCode=" + requestCode +
                        ", data=" + data);
                this.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                Log.e("PardakhtNovinPOS", "Failed to start Pardakht Novin activity: " + e.getMessage(), e);
                pending.remove(requestCode);
                result.error("LAUNCH_FAILED", e.getMessage(), null);
            }
        }
    }

    /**
     * Writes the receipt as image.png in public Pictures and records where it went. Each save
     * first bumps saveAttemptCount and deletes the previous artifacts. It returns true on the
     * first method that succeeds and false if both fail.
     */
    public final boolean saveReceiptImage(byte[] imageBytes) {
        this.saveAttemptCount++;
        this.deleteReceiptArtifacts();

        // Attempt 1 (Android 10+): MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                try {
                    // Removes any earlier image.png row first, so the insert below is less likely
                    // to be renamed. A failure here is only logged.
                    this.getContentResolver().delete(
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "_display_name = ?",
                            new String[]{"image.png"}
                    );
                } catch (Exception e) {
                    Log.w("PardakhtNovinPOS", "Pre-delete MediaStore image.png skipped: " + e.getMessage());
                }

                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "image.png");
                values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // IS_PENDING 1 keeps the row hidden from other apps until the bytes are fully
                // written. It is flipped to 0 after the write.
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);

                Uri uri = this.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    java.io.OutputStream fos = this.getContentResolver().openOutputStream(uri, "w");
                    if (fos != null) {
                        try {
                            fos.write(imageBytes);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        values.clear();
                        values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                        this.getContentResolver().update(uri, values, null, null);

                        // The stored name is read back because MediaStore can rename an insert
                        // that clashes with an existing name.
                        String resultName = null;
                        Cursor cursor = this.getContentResolver().query(uri,
                                new String[]{android.provider.MediaStore.Images.Media.DISPLAY_NAME},
                                null, null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    resultName = cursor.getString(0);
                                }
                            } finally {
                                cursor.close();
                            }
                        }

                        // If the name differs, for example after a suffix is added, the row is
                        // deleted and the direct file write is tried instead.
                        if ("image.png".equalsIgnoreCase(resultName)) {
                            savedImageUri = uri;
                            Log.d("PardakhtNovinPOS", "Saved PNA print image via MediaStore: " + uri + " (" + resultName + ")");
                            return true;
                        } else {
                            Log.w("PardakhtNovinPOS", "MediaStore created '" + resultName + "' instead of 'image.png'");
                            try { this.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
                            this.savedImageUri = null;
                        }
                    } else {
                        // A null stream leaves an empty pending row, which is removed here before
                        // falling through to the direct write.
                        this.getContentResolver().delete(uri, null, null);
                    }
                }
            } catch (Exception e) {
                Log.e("PardakhtNovinPOS", "MediaStore write failed for image.png: " + e.getMessage(), e);
            }
        }

        // Attempt 2 (all SDKs): direct file write with explicit filename.
        try {
            // This direct write is the fallback on every SDK level. Any exception, including a
            // refused write, is caught below and yields false.
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!picturesDir.exists()) {
                if (!picturesDir.mkdirs()) {
                    Log.e("PardakhtNovinPOS", "Failed to create Pictures directory: " + picturesDir.getAbsolutePath());
                    // A Pictures directory that cannot be created ends the save immediately,
                    // returning false.
                    return false;
                }
            }
            File file = new File(picturesDir, "image.png");
            // FileOutputStream truncates any existing image.png, so stale bytes from an earlier
            // receipt do not remain.
            java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
            try {
                fos.write(imageBytes);
                fos.flush();
            } finally {
                fos.close();
            }
            savedImageFile = file;
            // Asks the media scanner to index the new file. With a null callback, the call does
            // not wait for the scan to finish.
            android.media.MediaScannerConnection.scanFile(this,
                    new String[]{file.getAbsolutePath()},
                    new String[]{"image/png"},
                    null
            );
            Log.d("PardakhtNovinPOS", "Saved PNA print image directly: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e("PardakhtNovinPOS", "Direct file write failed for image.png: " + e.getMessage(), e);
        }

        return false;
    }
}
