/*
 * Runs one channel call end to end from system properties: it installs the listed packages,
 * optionally starts ManaConfirmActivity with a session, builds MainActivity, converts -Dargs into
 * the argument map, and prints what the Dart side receives. It then prints the first intent
 * started for a result with its extras, answers it with RESULT_CANCELED or with -Dreply turned
 * into string extras, drains the main looper, and prints the confirm activity's result if it
 * finished.
 */
package ir.vellano.kalabarg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.MethodCall;
import unnamed.MethodResult;

/**
 * Starts the app as its host would and plays the Dart side and the POS app around one method call.
 * Run as: mvn -q test -Dtest=MainActivityExample -Dchannel=... -Dmethod=... -Dargs='{...}'
 * [-Dreply='{...}'] [-Dinstalled=a,b] [-Dsession='{...}'] [-Dimage=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
    @Test
    public void run() throws Exception {
        // Both POS packages are installed unless -Dinstalled says otherwise; blank entries are
        // skipped and names are trimmed, so a,,b installs a and b.
        String installed = System.getProperty("installed", "com.behpardakht.app,ir.co.pna.pos");
        for (String packageName : installed.split(",")) {
            if (!packageName.isBlank()) {
                DartSide.install(packageName.trim());
            }
        }

        Activity confirm = null;
        String session = System.getProperty("session");
        if (session != null) {
            Intent intent = new Intent().putExtra("manaInquiryConformationData", session);
            // Built before MainActivity so the session and confirm activity are already in
            // SessionState when the method runs.
            confirm = Robolectric.buildActivity(ManaConfirmActivity.class, intent).setup().get();
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> arguments = new HashMap<>();
        JSONObject args = new JSONObject(System.getProperty("args", "{}"));
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null becomes a Java null rather than JSONObject.NULL; other values keep the
            // types org.json parsed them into.
            arguments.put(key, args.isNull(key) ? null : args.get(key));
        }
        String image = System.getProperty("image");
        if (image != null) {
            // The file's bytes go in as imageBytes, as the print method takes them.
            arguments.put("imageBytes", Files.readAllBytes(Path.of(image)));
        }

        String channel = System.getProperty("channel", "ir.vellano.kalabarg/behpardakht");
        String method = System.getProperty("method");
        System.out.println("Dart calls " + method + " on " + channel + " with " + args);
        activity.invokeMethod(channel, new MethodCall(method, arguments), new MethodResult() {
            @Override
            public void success(Object result) {
                System.out.println("Dart receives: " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("Dart receives error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("Dart receives: notImplemented");
            }
        });

        // Only the first intent started for a result is shown; it is null when the call started
        // none.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            Intent request = started.intent;
            // A negative request code marks an activity started without asking for a result.
            System.out.println((started.requestCode < 0 ? "Started" : "Started for result " + started.requestCode)
                    + ": action=" + request.getAction() + ", package=" + request.getPackage() + ", component=" + request.getComponent());
            // getExtras() is null for an intent with no extras.
            Bundle extras = request.getExtras() == null ? new Bundle() : request.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Byte arrays are printed by content rather than as an array reference.
                System.out.println("  extra " + key + " = " + (value instanceof byte[] ? Arrays.toString((byte[]) value) : value));
            }

            // Without -Dreply the POS app is taken to cancel; with it, each top-level key of the
            // JSON becomes a String extra, so -Dreply='{"paymentResult":"{}"}' sends paymentResult
            // as the text {}.
            String reply = System.getProperty("reply");
            if (started.requestCode < 0) {
                // Started without asking for a result: nothing to answer.
            } else if (reply == null) {
                System.out.println("The POS app answers RESULT_CANCELED");
                shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            } else {
                System.out.println("The POS app answers RESULT_OK with " + reply);
                Intent data = new Intent();
                JSONObject extrasJson = new JSONObject(reply);
                for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.putExtra(key, extrasJson.getString(key));
                }
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
            }
        }
        // Runs the tasks still posted on the main looper, delayed ones included, so deferred work
        // happens before the result is printed.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        // The confirm activity only has a result to print once something finished it.
        if (confirm != null && confirm.isFinishing()) {
            Intent result = shadowOf(confirm).getResultIntent();
            System.out.println("ManaConfirmActivity result " + shadowOf(confirm).getResultCode()
                    + (result == null ? "" : ": " + result.getStringExtra("manaInquiryConformationResult")));
        }
    }
}
