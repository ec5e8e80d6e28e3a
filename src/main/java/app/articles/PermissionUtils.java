package app.articles;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.Hashtable;

import app.resources.AppContext;
import app.resources.R;

/**
 * Asking the visitor for the device permissions the chat needs (storage, camera, microphone).
 */
public class PermissionUtils {
    /** The permission each of the chat window's request codes asks for. */
    private static final Hashtable<Integer, String> requests = new Hashtable<Integer, String>();

    static {
        requests.put(301, Manifest.permission.READ_EXTERNAL_STORAGE);
        requests.put(302, Manifest.permission.CAMERA);
        requests.put(305, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Whether Android advises explaining the permission first, that is, the visitor has denied it
     * once without asking not to be asked again.
     */
    public static boolean shouldShowRationale(String permission) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Shows why the permission is needed; OK asks for it again with the given request code.
     */
    public static Dialog showRationaleDialog(final Activity activity, final int requestCode, String message) {
        AlertDialog dialog = DialogFactory.createBuilder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String permission = requests.get(requestCode);
                        if (permission != null) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * After the visitor has refused a permission for good: tells that it can still be allowed in
     * the app's settings.
     */
    public static void handleDeniedPermission(String permission) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Toast.makeText(activity, R.string.permissionDenied, Toast.LENGTH_LONG).show();
    }
}
