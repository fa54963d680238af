/*
 * Stands in for the Dart caller: call() invokes a channel method on MainActivity with a fresh
 * instance as its result and returns it, so tests read the answer after feeding results to the
 * activity, while install() registers a package with Robolectric's shadow package manager.
 */
package ir.vellano.kalabarg;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** Plays the Dart side in tests: calls a method on a channel and records the answer. */
final class DartSide implements MethodResult {
    Object value;
    String errorCode;
    boolean notImplemented;
    /**
     * Counts every answer of any kind, so tests can check that a method answered exactly once.
     */
    int answers;

    static DartSide call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        DartSide result = new DartSide();
        activity.invokeMethod(channel, new MethodCall(method, arguments), result);
        return result;
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Override
    public void success(Object result) {
        this.value = result;
        this.answers++;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        // Only the code is kept; the message and details are dropped.
        this.answers++;
    }

    @Override
    public void notImplemented() {
        this.notImplemented = true;
        this.answers++;
    }
}
