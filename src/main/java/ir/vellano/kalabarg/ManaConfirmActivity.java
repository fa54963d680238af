package ir.vellano.kalabarg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import unnamed.SessionState;

/**
 * Started by the Behpardakht app during a Mana purchase with the session as the JSON string extra
 * manaInquiryConformationData. It records the session and stays open until confirmManaPurchase or
 * cancelManaPurchase finishes it.
 */
public final class ManaConfirmActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sessionData = this.getIntent().getStringExtra("manaInquiryConformationData");
        try {
            JSONObject session = new JSONObject(sessionData);
            SessionState.sessionId = session.optString("sessionId");
            SessionState.maskedCardNumber = session.optString("maskedCardNumber");
            SessionState.manaToken = session.optString("manaToken");
            SessionState.hashedCardNumber = session.optString("hashedCardNumber");
            SessionState.terminalNumber = session.optString("terminalNumber");
            SessionState.referenceId = session.optString("referenceId");
        } catch (Exception e) {
            Log.e("ManaSessionBridge", "Missing or unreadable manaInquiryConformationData: " + e.getMessage());
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }

        SessionState.activeConfirmActivity = this;
        Log.d("ManaSessionBridge", "Mana session " + SessionState.sessionId + " waiting for confirmation");
        // The user confirms in MainActivity, which is brought to the front.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);
    }
}
