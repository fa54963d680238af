/*
 * Drives the payment channel of MainActivity under Robolectric, with DartSide in place of the Dart
 * caller and the shadow activity in place of the POS app. Each test calls a method, pops the
 * intent it started for a result, checks its request code, action, package and extras, then feeds
 * back a result with receiveResult and reads what DartSide recorded. The session tests build
 * ManaConfirmActivity with its JSON extra first, since confirmManaPurchase and cancelManaPurchase
 * act on the activity it leaves in SessionState.
 */
package ir.vellano.kalabarg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.SessionState;

@RunWith(RobolectricTestRunner.class)
public class BehpardakhtChannelTest {
    private static final String CHANNEL = "ir.vellano.kalabarg/behpardakht";
    private static final String ACTION = "com.behpardakht.thirdparty.payment";

    private MainActivity activity;

    @Before
    public void setUp() {
        // Registers the POS package in the shadow package manager so the launch methods find it.
        DartSide.install("com.behpardakht.app");
        // activeConfirmActivity is static, so a confirm activity left from an earlier test would
        // make a session look active.
        SessionState.activeConfirmActivity = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DartSide call(String method, Map<String, Object> arguments) {
        return DartSide.call(activity, CHANNEL, method, arguments);
    }

    /** Takes the intent started for a result and checks its request code, action and package. */
    private Intent started(int requestCode) {
        // Pops the next intent started for a result; where nothing was started it is null and the
        // field read below throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(ACTION, started.intent.getAction());
        assertEquals("com.behpardakht.app", started.intent.getPackage());
        return started.intent;
    }

    private void answer(Intent request, int resultCode, String key, String value) {
        // A null key sends no data intent at all, as an app that returns nothing would.
        Intent data = key == null ? null : new Intent().putExtra(key, value);
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    @Test
    public void launchPaymentFillsApplicationIdAndDeliversResult() throws Exception {
        DartSide dart = call("launchPayment", Map.of("paymentData", "{\"amount\":\"1000\",\"applicationId\":0}"));
        Intent request = started(1001);
        JSONObject sent = new JSONObject(request.getStringExtra("paymentData"));
        // The applicationId of 0 sent by the caller goes out as 1005, while other fields such as
        // amount pass through.
        assertEquals(1005, sent.getInt("applicationId"));
        assertEquals("1000", sent.getString("amount"));

        answer(request, Activity.RESULT_OK, "paymentResult", "{\"resultCode\":\"00\"}");
        assertEquals("{\"resultCode\":\"00\"}", dart.value);
        // The answer is also stored in shared preferences, pos_transaction_prefs under
        // last_transaction_result.
        assertEquals("{\"resultCode\":\"00\"}", activity.getSharedPreferences("pos_transaction_prefs", 0)
                .getString("last_transaction_result", null));
    }

    @Test
    public void getCardPanSendsDefaultRequestWhenMissing() {
        DartSide dart = call("getCardPan", Map.of());
        Intent request = started(1002);
        // With no getPanData argument, a fixed default request is sent.
        assertEquals("{\"versionName\":\"2.0.0\",\"hashFunctionType\":\"SHA512\"}", request.getStringExtra("getPanData"));
        answer(request, Activity.RESULT_OK, "getPanResult", "{\"pan\":\"6037\"}");
        assertEquals("{\"pan\":\"6037\"}", dart.value);
    }

    @Test
    public void customPrintPreviewsByDefault() {
        DartSide dart = call("customPrint", Map.of("base64Data", "AAEC"));
        Intent request = started(1003);
        assertEquals("AAEC", request.getStringExtra("customPrintBase64Data"));
        // getBooleanExtra's fallback is the opposite of the expected value here and in the false
        // case below, so each check passes only if the extra was set.
        assertTrue(request.getBooleanExtra("customPrintPreviewStatus", false));
        answer(request, Activity.RESULT_OK, "customPrintResult", "{\"printed\":true}");
        assertEquals("{\"printed\":true}", dart.value);

        call("customPrint", Map.of("base64Data", "AAEC", "preview", false));
        // An explicit preview of false is passed through as false.
        assertFalse(started(1003).getBooleanExtra("customPrintPreviewStatus", true));
    }

    @Test
    public void setNavigationBarDeliversResult() {
        DartSide dart = call("setNavigationBar", Map.of("navigationBarData", "{\"visible\":false}"));
        Intent request = started(1004);
        assertEquals("{\"visible\":false}", request.getStringExtra("navigationBarData"));
        answer(request, Activity.RESULT_OK, "navigationBarResult", "{\"ok\":true}");
        assertEquals("{\"ok\":true}", dart.value);
    }

    @Test
    public void manaInquiryClearsOldSession() {
        // Stale values are seeded so the test can see manaInquiry reset them to empty strings
        // before the request goes out.
        SessionState.sessionId = "old";
        SessionState.manaToken = "old";
        DartSide dart = call("manaInquiry", Map.of("manaInquiryData", "{\"amount\":\"1\"}"));
        assertEquals("", SessionState.sessionId);
        assertEquals("", SessionState.manaToken);
        Intent request = started(1005);
        assertEquals("{\"amount\":\"1\"}", request.getStringExtra("manaInquiryData"));
        answer(request, Activity.RESULT_OK, "manaInquiryResult", "{\"inquiry\":1}");
        assertEquals("{\"inquiry\":1}", dart.value);
    }

    @Test
    public void isPosAppInstalled() {
        // True from the install in setUp; false once the package is removed.
        assertEquals(true, call("isPosAppInstalled", Map.of()).value);
        shadowOf(activity.getPackageManager()).removePackage("com.behpardakht.app");
        assertEquals(false, call("isPosAppInstalled", Map.of()).value);
    }

    @Test
    public void lastTransactionResultIsReadOnce() {
        call("setNavigationBar", Map.of("navigationBarData", "{}"));
        answer(started(1004), Activity.RESULT_OK, "navigationBarResult", "{\"stored\":1}");
        // The stored answer is handed out on the first read; the second read answers once, with a
        // null value.
        assertEquals("{\"stored\":1}", call("getLastTransactionResult", Map.of()).value);
        DartSide second = call("getLastTransactionResult", Map.of());
        assertEquals(1, second.answers);
        assertNull(second.value);
    }

    private ManaConfirmActivity startSession(String json) {
        // A null json leaves the extra null, which the activity's JSON parse turns into the same
        // cancelled finish as unreadable text.
        Intent intent = new Intent().putExtra("manaInquiryConformationData", json);
        return Robolectric.buildActivity(ManaConfirmActivity.class, intent).setup().get();
    }

    @Test
    public void manaSessionIsConfirmed() throws Exception {
        // No confirm activity exists yet, since setUp cleared it.
        assertEquals(false, call("isManaSessionActive", Map.of()).value);
        ManaConfirmActivity confirm = startSession("{\"sessionId\":\"s-1\",\"maskedCardNumber\":\"6037****1234\",\"manaToken\":\"t\",\"terminalNumber\":\"77\"}");
        // The confirm activity brings MainActivity forward with FLAG_ACTIVITY_REORDER_TO_FRONT,
        // which reuses the running instance instead of stacking a new one.
        Intent front = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        assertEquals(true, call("isManaSessionActive", Map.of()).value);
        Map<?, ?> session = (Map<?, ?>) call("getManaSessionResult", Map.of()).value;
        // The keys must come back in exactly this order, with hasActiveSession last.
        assertEquals("[sessionId, maskedCardNumber, manaToken, hashedCardNumber, terminalNumber, referenceId, hasActiveSession]",
                session.keySet().toString());
        assertEquals("6037****1234", session.get("maskedCardNumber"));
        // referenceId was absent from the JSON, and optString turned it into an empty string.
        assertEquals("", session.get("referenceId"));
        assertEquals(true, session.get("hasActiveSession"));

        // Confirming finishes the confirm activity with RESULT_OK and a JSON reply carrying the
        // sessionId, the amount argument as totalAmount and applicationId 1005.
        assertEquals(true, call("confirmManaPurchase", Map.of("amount", "5000")).value);
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        JSONObject reply = new JSONObject(shadowOf(confirm).getResultIntent().getStringExtra("manaInquiryConformationResult"));
        assertEquals("s-1", reply.getString("sessionId"));
        assertEquals("5000", reply.getString("totalAmount"));
        assertEquals(1005, reply.getInt("applicationId"));
        // MainActivity then starts the POS app's ThirdPartyActivity directly by component.
        Intent behpardakht = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.behpardakht.app.ui.third_party.root.ThirdPartyActivity", behpardakht.getComponent().getClassName());
        // A second confirm finds no active session and answers false.
        assertEquals(false, call("confirmManaPurchase", Map.of()).value);
    }

    @Test
    public void manaSessionIsCancelled() {
        ManaConfirmActivity confirm = startSession("{\"sessionId\":\"s-2\"}");
        // Cancelling finishes with RESULT_CANCELED and clears the session, so both a later status
        // check and a second cancel answer false.
        assertEquals(true, call("cancelManaPurchase", Map.of()).value);
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertEquals(false, call("isManaSessionActive", Map.of()).value);
        assertEquals(false, call("cancelManaPurchase", Map.of()).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method name is answered with notImplemented.
        assertTrue(call("refund", Map.of()).notImplemented);
    }

    @Test
    public void errorPaths() {
        // An empty argument.
        for (String[] call : new String[][]{{"launchPayment", "paymentData"}, {"customPrint", "base64Data"},
                {"setNavigationBar", "navigationBarData"}, {"manaInquiry", "manaInquiryData"}}) {
            // Each of the four methods rejects an empty string argument; the method name is the
            // assertion message, so a failure names it.
            assertEquals(call[0], "INVALID_ARGUMENT", call(call[0], Map.of(call[1], "")).errorCode);
        }

        // An answer without data: cancelled, or not.
        DartSide cancelled = call("launchPayment", Map.of("paymentData", "{}"));
        // RESULT_CANCELED with no data still answers success, with a JSON body whose resultCode is
        // 1102.
        answer(started(1001), Activity.RESULT_CANCELED, null, null);
        assertTrue(((String) cancelled.value).contains("\"resultCode\":\"1102\""));
        DartSide empty = call("launchPayment", Map.of("paymentData", "{}"));
        // RESULT_OK with only a non-JSON extra gives resultCode 1300 instead.
        answer(started(1001), Activity.RESULT_OK, "note", "not json");
        assertTrue(((String) empty.value).contains("\"resultCode\":\"1300\""));

        // The answer's JSON under another extra.
        DartSide other = call("getCardPan", Map.of());
        // JSON under an unexpected key is still found and passed on untouched, spaces included.
        answer(started(1002), Activity.RESULT_OK, "answer", " {\"pan\":\"1\"} ");
        assertEquals(" {\"pan\":\"1\"} ", other.value);

        // A session extra that is missing or unreadable.
        for (String json : new String[]{null, "not json"}) {
            ManaConfirmActivity confirm = startSession(json);
            assertTrue(confirm.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
            // The catch returns before activeConfirmActivity is assigned, so it stays null for
            // both inputs.
            assertNull(SessionState.activeConfirmActivity);
        }

        // Behpardakht missing.
        shadowOf(activity.getPackageManager()).removePackage("com.behpardakht.app");
        assertEquals("APP_NOT_INSTALLED", call("launchPayment", Map.of("paymentData", "{}")).errorCode);
        assertEquals("APP_NOT_INSTALLED", call("customPrint", Map.of("base64Data", "AAEC")).errorCode);
        // No intent was started for either call.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
