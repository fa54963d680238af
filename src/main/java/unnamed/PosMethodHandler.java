/*
 * Answers platform method calls for two external POS payment apps, picking the set of method names
 * by channelType. Most calls check their arguments and then give the MethodResult to the
 * activity's start methods, or store it as pendingResult, instead of answering it at once. Methods
 * that take part in a purchase session share the static SessionState fields: manaInquiry clears
 * them, confirm and cancel close and clear the stored confirm activity, and the status calls read
 * them. Bad arguments are reported with result.error, and unknown method names with
 * notImplemented.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import ir.vellano.kalabarg.MainActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

public final class PosMethodHandler implements MethodCallHandler {
  /**
   * A value of 0 serves the first app's methods; any other value serves the second app's methods.
   */
  public final byte channelType;
  public final MainActivity activity;

  public PosMethodHandler(MainActivity activity, byte channelType) {
    this.channelType = channelType;
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(MethodCall call, MethodResult result) {
    switch (this.channelType) {
      case 0:
        // Behpardakht POS channel
        switch (call.method) {
          case "customPrint": {
            String base64Data = (String) call.argument("base64Data");
            Boolean previewObj = (Boolean) call.argument("preview");
            // When the preview argument is absent, preview stays true.
            boolean preview = true;
            if (previewObj != null) {
              preview = previewObj;
            }

            // A null argument and an empty string both end in INVALID_ARGUMENT.
            if (base64Data != null && base64Data.length() != 0) {
              try {
                // getPackageInfo throws NameNotFoundException when the package is missing, so
                // nothing is launched and the call is answered with APP_NOT_INSTALLED.
                this.activity.getPackageManager().getPackageInfo("com.behpardakht.app", 0);
              } catch (PackageManager.NameNotFoundException e) {
                result.error("APP_NOT_INSTALLED", "\u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0647\u200c\u067e\u0631\u062f\u0627\u062e\u062a \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0646\u0635\u0628 \u0646\u06cc\u0633\u062a.", null);
                return;
              }

              try {
                MainActivity activity = this.activity;
                // The result is stored before the launch and not answered here; it waits in the
                // activity for the launched screen to return.
                activity.pendingResult = result;

                Intent intent = new Intent("com.behpardakht.thirdparty.payment");
                intent.setPackage("com.behpardakht.app");
                intent.putExtra("customPrintBase64Data", base64Data);
                intent.putExtra("customPrintPreviewStatus", preview);

                Log.d("BehpardakhtPOS", "Starting custom print activity");
                activity.startActivityForResult(intent, activity.behpardakhtPrintRequestCode);
              } catch (Exception e) {
                Log.e("BehpardakhtPOS", "Failed to launch custom print: " + e.getMessage(), e);
                // The stored result is cleared once it has been answered with an error, so the
                // activity no longer holds an answered result.
                this.activity.pendingResult = null;
                result.error("LAUNCH_FAILED", e.getMessage(), null);
                return;
              }

              return;
            }

            result.error("INVALID_ARGUMENT", "base64Data cannot be empty", null);
            return;
          }
          case "confirmManaPurchase": {
            String amount = (String) call.argument("amount");
            if (amount == null) {
              // When no amount is passed, the string "0" is sent as totalAmount.
              amount = "0";
            }

            Activity activeConfirmActivity = SessionState.activeConfirmActivity;
            boolean success;
            // The purchase is confirmed only if a confirm activity is stored and not already
            // finishing; otherwise the call reports false and nothing is closed.
            if (activeConfirmActivity != null && !activeConfirmActivity.isFinishing()) {
              try {
                // The reply carries fixed versionName and applicationId values, the stored
                // sessionId, and the amount as a string; for example, an amount of "150000" is
                // sent as totalAmount "150000".
                JSONObject confirmResult = new JSONObject();
                confirmResult.put("versionName", "2.0.0");
                confirmResult.put("applicationId", 1005);
                confirmResult.put("sessionId", SessionState.sessionId);
                confirmResult.put("totalAmount", amount);
                Log.d("ManaSessionBridge", "confirmPurchase returning to Behpardakht: " + confirmResult);
                Intent returnResult = new Intent();
                returnResult.putExtra("manaInquiryConformationResult", confirmResult.toString());
                // The JSON goes back under manaInquiryConformationResult.
                activeConfirmActivity.setResult(Activity.RESULT_OK, returnResult);
                activeConfirmActivity.finish();
                // Clearing the stored activity ends the session, so isManaSessionActive reports
                // false from now on.
                SessionState.activeConfirmActivity = null;
                success = true;
              } catch (Exception e) {
                Log.e("ManaSessionBridge", "confirmPurchase exception", e);
                // If building the reply fails, the confirm activity is still closed, with
                // RESULT_CANCELED.
                activeConfirmActivity.setResult(Activity.RESULT_CANCELED);
                activeConfirmActivity.finish();
                SessionState.activeConfirmActivity = null;
                success = false;
              }
            } else {
              Log.e("ManaSessionBridge", "confirmPurchase failed: activeConfirmActivity is null or finishing");
              success = false;
            }

            // The other app is brought forward only after a successful confirm. If that step fails
            // it is just logged, and the call still reports true.
            if (success) {
              Log.d("BehpardakhtPOS", "confirmManaPurchase succeeded. Bringing Behpardakht POS to front for PIN entry.");
              try {
                Intent manaIntent = new Intent("com.behpardakht.thirdparty.payment");
                manaIntent.setClassName("com.behpardakht.app", "com.behpardakht.app.ui.third_party.root.ThirdPartyActivity");
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings the existing activity forward instead of
                // stacking a new one.
                manaIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.activity.startActivity(manaIntent);
              } catch (Exception e) {
                Log.e("BehpardakhtPOS", "Failed to bring Behpardakht to front: " + e.getMessage(), e);
              }
            }

            // Every path of this call ends in success with a boolean; it never calls error.
            result.success(success);
            return;
          }
          case "isManaSessionActive": {
            Activity activeConfirmActivity = SessionState.activeConfirmActivity;
            // Active means the same thing here as in confirm: a confirm activity is stored and not
            // finishing.
            result.success(activeConfirmActivity != null && !activeConfirmActivity.isFinishing());
            return;
          }
          case "manaInquiry": {
            String manaData = (String) call.argument("manaInquiryData");
            if (manaData != null && manaData.length() != 0) {
              // Every session field and the stored confirm activity are reset before a new
              // inquiry, so getManaSessionResult cannot return values left over from an earlier
              // session.
              SessionState.activeConfirmActivity = null;
              SessionState.sessionId = "";
              SessionState.maskedCardNumber = "";
              SessionState.manaToken = "";
              SessionState.hashedCardNumber = "";
              SessionState.terminalNumber = "";
              SessionState.referenceId = "";
              // The result passes to the activity together with the inquiry request code and the
              // extra's key, and it is not answered here.
              this.activity.startBehpardakhtPayment(this.activity.behpardakhtInquiryRequestCode, result, "manaInquiryData", manaData);
              return;
            }

            result.error("INVALID_ARGUMENT", "manaInquiryData cannot be empty", null);
            return;
          }
          case "isPosAppInstalled": {
            boolean installed = false;
            try {
              this.activity.getPackageManager().getPackageInfo("com.behpardakht.app", 0);
              // This runs only when getPackageInfo did not throw, so installed is true only if the
              // package was found.
              installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            result.success(installed);
            return;
          }
          case "getLastTransactionResult": {
            try {
              // Stored results are read and then removed, so each one is returned once; a second
              // call returns null. A failure while reading also gives null rather than an error.
              SharedPreferences prefs = this.activity.getSharedPreferences(this.activity.behpardakhtPrefsName, Context.MODE_PRIVATE);
              String resultJson = prefs.getString(this.activity.behpardakhtResultKey, null);
              if (resultJson != null) {
                prefs.edit().remove(this.activity.behpardakhtResultKey).apply();
              }

              result.success(resultJson);
            } catch (Exception e) {
              result.success(null);
            }

            return;
          }
          case "setNavigationBar": {
            String navigationBarData = (String) call.argument("navigationBarData");
            if (navigationBarData != null && navigationBarData.length() != 0) {
              // This uses the same launch path as manaInquiry, but with the navigation request
              // code and the navigationBarData key.
              this.activity.startBehpardakhtPayment(this.activity.behpardakhtNavigationRequestCode, result, "navigationBarData", navigationBarData);
              return;
            }

            result.error("INVALID_ARGUMENT", "navigationBarData cannot be empty", null);
            return;
          }
          case "cancelManaPurchase": {
            Activity activeConfirmActivity = SessionState.activeConfirmActivity;
            boolean success;
            // Cancelling needs a live confirm activity, as confirming does.
            if (activeConfirmActivity != null && !activeConfirmActivity.isFinishing()) {
              Log.d("ManaSessionBridge", "cancelPurchase canceling session");
              activeConfirmActivity.setResult(Activity.RESULT_CANCELED);
              activeConfirmActivity.finish();
              SessionState.activeConfirmActivity = null;
              success = true;
            } else {
              // The stored activity is cleared even when it was already finishing, and the call
              // then reports false.
              SessionState.activeConfirmActivity = null;
              success = false;
            }

            result.success(success);
            return;
          }
          case "launchPayment": {
            String paymentData = (String) call.argument("paymentData");
            if (paymentData != null && paymentData.length() != 0) {
              try {
                JSONObject json = new JSONObject(paymentData);
                // Fill in the application id when the caller left it out or set it invalid
                if (!json.has("applicationId") || json.optInt("applicationId", 0) <= 0) {
                  json.put("applicationId", 1005);
                  paymentData = json.toString();
                }
              } catch (Exception e) {
                // If the data is not valid JSON, it is forwarded unchanged and only a warning is
                // logged.
                Log.w("BehpardakhtPOS", "Could not verify applicationId in paymentData: " + e.getMessage());
              }

              this.activity.startBehpardakhtPayment(this.activity.behpardakhtPaymentRequestCode, result, "paymentData", paymentData);
              return;
            }

            result.error("INVALID_ARGUMENT", "paymentData cannot be empty", null);
            return;
          }
          case "getCardPan": {
            String panData = (String) call.argument("getPanData");
            if (panData == null) {
              // Only a missing argument is replaced by this default; an empty string is forwarded
              // as it is.
              panData = "{\"versionName\":\"2.0.0\",\"hashFunctionType\":\"SHA512\"}";
            }

            this.activity.startBehpardakhtPayment(this.activity.behpardakhtPanRequestCode, result, "getPanData", panData);
            return;
          }
          case "getManaSessionResult": {
            Activity activeConfirmActivity = SessionState.activeConfirmActivity;
            boolean hasActiveSession = activeConfirmActivity != null && !activeConfirmActivity.isFinishing();
            // The map always has the same seven keys. The six string values are whatever
            // SessionState holds, which is empty strings right after manaInquiry.
            result.success(MapsKt.mapOf(new Pair("sessionId", SessionState.sessionId),
                new Pair("maskedCardNumber", SessionState.maskedCardNumber),
                new Pair("manaToken", SessionState.manaToken),
                new Pair("hashedCardNumber", SessionState.hashedCardNumber),
                new Pair("terminalNumber", SessionState.terminalNumber),
                new Pair("referenceId", SessionState.referenceId),
                new Pair("hasActiveSession", hasActiveSession)));
            return;
          }
        }

        // Every matched case returns before this point, so only unknown method names get here.
        result.notImplemented();
        return;
      // Every channelType other than 0 uses this second method set.
      default:
        // Novin POS channel
        switch (call.method) {
          case "launchFaraPayment": {
            String data = (String) call.argument("data");
            String packageName = (String) call.argument("packageName");
            if (data != null && data.length() != 0) {
              this.activity.startPardakhtNovinPayment(this.activity.pnaPurchaseRequestCode, result, data, packageName);
              return;
            }

            result.error("INVALID_ARGUMENT", "data cannot be empty", null);
            return;
          }
          case "isPosAppInstalled": {
            // The packageName argument is passed as it is and may be null.
            result.success(this.activity.isPackageInstalled((String) call.argument("packageName")));
            return;
          }
          case "printImage": {
            String data = (String) call.argument("data");
            String packageName = (String) call.argument("packageName");
            byte[] imageBytes = (byte[]) call.argument("imageBytes");
            MainActivity activity = this.activity;
            if (data != null && data.length() != 0) {
              // Without image bytes the install check and the save are skipped, and the print
              // starts directly with the data.
              if (imageBytes != null && imageBytes.length != 0) {
                // The install check uses the name that resolvePackageName returns for the
                // requested packageName.
                if (!activity.isPackageInstalled(activity.resolvePackageName(packageName))) {
                  result.error("APP_NOT_INSTALLED", "\u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646 \u0646\u0648\u06cc\u0646 \u067e\u0648\u0632 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0646\u0635\u0628 \u0646\u0645\u06cc\u200c\u0628\u0627\u0634\u062f.", null);
                  return;
                }

                // Below Android 10 the receipt image needs storage permission before it can be saved
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                  // The arguments and the result are stored together on the activity, and the call
                  // returns without an answer while the storage permission request is pending.
                  activity.pendingPermissionRequest = new PrintSession(data, packageName, imageBytes, result);
                  activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, activity.storagePermissionRequestCode);
                  return;
                }

                // A failed save is reported through success as a JSON status with Status FAILED
                // and ResponseCode 125, not through error.
                if (!activity.saveReceiptImage(imageBytes)) {
                  result.success("{\"Status\":\"FAILED\",\"ResponseCode\":\"125\",\"Description\":\"\u0627\u0645\u06a9\u0627\u0646 \u0630\u062e\u06cc\u0631\u0647 \u062a\u0635\u0648\u06cc\u0631 \u0631\u0633\u06cc\u062f \u062f\u0631 \u062d\u0627\u0641\u0638\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f\"}");
                  return;
                }

                // The image is saved before the print activity is started.
                activity.startPardakhtNovinPayment(activity.pnaPrintRequestCode, result, data, packageName);
                return;
              }

              activity.startPardakhtNovinPayment(activity.pnaPrintRequestCode, result, data, packageName);
              return;
            }

            result.error("INVALID_ARGUMENT", "data cannot be empty", null);
            return;
          }
          case "getLastTransactionResult": {
            try {
              String prefsName = this.activity.pnaPrefsName;
              String resultKey = this.activity.pnaResultKey;
              SharedPreferences prefs = this.activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
              String resultJson = prefs.getString(resultKey, null);
              if (resultJson != null) {
                // This is the same read-once pattern as on the first channel, but it uses this
                // channel's preferences name and key.
                prefs.edit().remove(resultKey).apply();
              }

              result.success(resultJson);
            } catch (Exception e) {
              result.success(null);
            }

            return;
          }
          case "launchPayment": {
            String data = (String) call.argument("data");
            String packageName = (String) call.argument("packageName");
            if (data != null && data.length() != 0) {
              this.activity.startPardakhtNovinPayment(this.activity.pnaPaymentRequestCode, result, data, packageName);
              return;
            }

            result.error("INVALID_ARGUMENT", "data cannot be empty", null);
            return;
          }
          case "getInstalledPackage": {
            // Gives back whatever resolvePackageName returns for the requested name, with no
            // install check here.
            result.success(this.activity.resolvePackageName((String) call.argument("packageName")));
            return;
          }
          case "launchFaraInquiry": {
            String data = (String) call.argument("data");
            String packageName = (String) call.argument("packageName");
            if (data != null && data.length() != 0) {
              // An inquiry shares the payment launch path and differs only in its request code.
              this.activity.startPardakhtNovinPayment(this.activity.pnaInquiryRequestCode, result, data, packageName);
              return;
            }

            result.error("INVALID_ARGUMENT", "data cannot be empty", null);
            return;
          }
        }

        result.notImplemented();
        return;
    }
  }
}
