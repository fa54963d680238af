/*
 * Drives the second POS channel of MainActivity with DartSide as the caller: the three launch
 * methods and printImage start the POS cart screen for a result, and receiveResult feeds the
 * answer back. Tests install the package themselves, so errorPaths can first see it missing. They
 * cover intent shape and request codes, the saved and later deleted receipt image, package
 * discovery, the once-only stored result, and the fallbacks for cancelled, empty and refused
 * answers.
 */
package ir.vellano.kalabarg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.PrintSession;

@RunWith(RobolectricTestRunner.class)
public class PardakhtNovinChannelTest {
    private static final String CHANNEL = "ir.vellano.kalabarg/pardakht_novin";
    private static final String CART_ACTION = "ir.co.pna.pos.view.cart.IAPCActivity";
    private static final String CART_CLASS = "ir.co.pna.pos.view.cart.IAPCartActivity";

    private MainActivity activity;

    @Before
    public void setUp() {
        // No package is installed here; each test installs what it needs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DartSide call(String method, Map<String, Object> arguments) {
        return DartSide.call(activity, CHANNEL, method, arguments);
    }

    private ShadowActivity.IntentForResult started() {
        // Null when nothing was started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private String stored() {
        // The last answer as kept in this channel's own shared preferences.
        return activity.getSharedPreferences("pna_pos_transaction_prefs", 0).getString("pna_last_transaction_result", null);
    }

    @Test
    public void launchMethodsUseTheirOwnRequestCodes() {
        DartSide.install("ir.co.pna.pos");
        String[] methods = {"launchFaraPayment", "launchPayment", "launchFaraInquiry"};
        int[] codes = {2001, 2002, 2003};
        for (int i = 0; i < methods.length; i++) {
            // Each method gets its own amount so the Data extra can be matched to the call.
            DartSide dart = call(methods[i], Map.of("data", "{\"Amount\":" + i + "}"));
            ShadowActivity.IntentForResult request = started();
            assertEquals(codes[i], request.requestCode);
            // With no activity resolving the cart action, the intent names the cart class
            // explicitly.
            assertEquals(new ComponentName("ir.co.pna.pos", CART_CLASS), request.intent.getComponent());
            assertEquals("{\"Amount\":" + i + "}", request.intent.getExtras().getString("Data"));

            // A RESULT_OK answer with JSON under Result is both delivered and stored.
            answer(request.intent, Activity.RESULT_OK, new Intent().putExtra("Result", "{\"Status\":\"OK\"}"));
            assertEquals(methods[i], "{\"Status\":\"OK\"}", dart.value);
            assertEquals("{\"Status\":\"OK\"}", stored());
        }

        // Where the cart action resolves, the intent keeps it and names no class.
        ComponentName cart = new ComponentName("ir.co.pna.pos", CART_CLASS);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cart);
        IntentFilter filter = new IntentFilter(CART_ACTION);
        // Implicit starts only match filters with CATEGORY_DEFAULT, so the filter needs it to
        // resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cart, filter);
        call("launchPayment", Map.of("data", "{}"));
        Intent request = started().intent;
        assertEquals(CART_ACTION, request.getAction());
        assertEquals("ir.co.pna.pos", request.getPackage());
        // Once the action resolves, the intent relies on action and package, leaving the component
        // unset.
        assertNull(request.getComponent());
    }

    @Test
    public void printImageSavesThenDeletesReceipt() throws Exception {
        DartSide.install("ir.co.pna.pos");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        DartSide dart = call("printImage", Map.of("data", "{\"Print\":1}", "imageBytes", png));
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image.png");
        // The image bytes are first written as image.png in the public Pictures directory.
        assertArrayEquals(png, Files.readAllBytes(image.toPath()));

        ShadowActivity.IntentForResult request = started();
        assertEquals(2005, request.requestCode);
        assertEquals("{\"Print\":1}", request.intent.getExtras().getString("Data"));
        answer(request.intent, Activity.RESULT_CANCELED, null);
        // Even a cancelled print answers success with Status OK.
        assertTrue(((String) dart.value).contains("\"Status\":\"OK\""));

        // The delete is delayed: the file is still present 2400 ms on and gone by 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertTrue(image.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(image.exists());

        // Without image bytes the data is printed as it is, and nothing is saved.
        call("printImage", Map.of("data", "plain text"));
        // Without imageBytes the data goes out unchanged under the same request code, and no file
        // is written.
        request = started();
        assertEquals(2005, request.requestCode);
        assertEquals("plain text", request.intent.getExtras().getString("Data"));
        assertFalse(image.exists());
    }

    @Test
    public void installedPackageIsFound() {
        DartSide.install("ir.co.pna.pos.x9");
        // With no packageName the x9 variant is found, but an explicit name must be installed
        // exactly as given.
        assertEquals(true, call("isPosAppInstalled", Map.of()).value);
        assertEquals(false, call("isPosAppInstalled", Map.of("packageName", "ir.co.pna.pos")).value);
        assertEquals("ir.co.pna.pos.x9", call("getInstalledPackage", Map.of()).value);

        DartSide.install("ir.co.pna.pos.m500");
        // Once both variants are installed, m500 is picked unless packageName asks for another.
        assertEquals("ir.co.pna.pos.m500", call("getInstalledPackage", Map.of()).value);
        assertEquals("ir.co.pna.pos.x9", call("getInstalledPackage", Map.of("packageName", "ir.co.pna.pos.x9")).value);
    }

    @Test
    public void lastTransactionResultIsReadOnce() {
        DartSide.install("ir.co.pna.pos");
        call("launchFaraPayment", Map.of("data", "{}"));
        // The lowercase data extra is accepted too, and its value is stored.
        answer(started().intent, Activity.RESULT_OK, new Intent().putExtra("data", "{\"Stored\":1}"));
        assertEquals("{\"Stored\":1}", call("getLastTransactionResult", Map.of()).value);
        DartSide second = call("getLastTransactionResult", Map.of());
        assertEquals(1, second.answers);
        assertNull(second.value);
    }

    @Test
    public void errorPaths() {
        // No Novin app.
        assertEquals("APP_NOT_INSTALLED", call("launchFaraPayment", Map.of("data", "{}")).errorCode);
        // printImage reports the missing app too, even with image bytes.
        assertEquals("APP_NOT_INSTALLED", call("printImage", Map.of("data", "{}", "imageBytes", new byte[]{1})).errorCode);
        assertEquals(false, call("isPosAppInstalled", Map.of()).value);

        DartSide.install("ir.co.pna.pos");
        // Empty data.
        for (String method : new String[]{"launchFaraPayment", "launchPayment", "launchFaraInquiry", "printImage"}) {
            // Each method rejects an empty data string; the assertion message names it.
            assertEquals(method, "INVALID_ARGUMENT", call(method, Map.of("data", "")).errorCode);
        }

        // An answer without data: cancelled, or not.
        DartSide cancelled = call("launchFaraPayment", Map.of("data", "{}"));
        answer(started().intent, Activity.RESULT_CANCELED, null);
        // A cancel without data gets a CANCEL body with ResponseCode 1102, and RESULT_OK without
        // JSON gets a FAILED body with 1300.
        assertTrue(((String) cancelled.value).contains("\"Status\":\"CANCEL\",\"ResponseCode\":\"1102\""));
        DartSide failed = call("launchFaraInquiry", Map.of("data", "{}"));
        answer(started().intent, Activity.RESULT_OK, new Intent().putExtra("note", "done"));
        assertTrue(((String) failed.value).contains("\"Status\":\"FAILED\",\"ResponseCode\":\"1300\""));

        // The answer's JSON under another extra.
        DartSide other = call("launchPayment", Map.of("data", "{}"));
        // A JSON answer under Response is found as well.
        answer(started().intent, Activity.RESULT_OK, new Intent().putExtra("Response", "{\"Status\":\"OK\"}"));
        assertEquals("{\"Status\":\"OK\"}", other.value);

        // Storage permission refused for a parked print.
        DartSide refused = new DartSide();
        // Parks a print as if it were waiting for storage permission.
        activity.pendingPermissionRequest = new PrintSession("{}", null, new byte[]{1}, refused);
        // Using the activity's own request code keeps the test in step with it.
        activity.onRequestPermissionsResult(activity.storagePermissionRequestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial answers the parked callback with FAILED and ResponseCode 128, clears the parked
        // print and starts nothing.
        assertTrue(((String) refused.value).contains("\"Status\":\"FAILED\",\"ResponseCode\":\"128\""));
        assertNull(activity.pendingPermissionRequest);
        assertNull(started());
    }
}
