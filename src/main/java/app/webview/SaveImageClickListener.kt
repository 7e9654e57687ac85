package app.webview

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ru.torravex.app.MainActivity

/**
 * The "Сохранить" button of the save-image dialog. Below Android 10 the download needs the storage
 * permission; while it is asked for, the URL waits in pendingDownloadUrl and
 * MainActivity.onRequestPermissionsResult starts the download.
 */
class SaveImageClickListener(private val activity: MainActivity, private val imageUrl: String) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.pendingDownloadUrl = imageUrl
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                activity.storagePermissionRequestCode
            )
        } else {
            activity.downloadImage(imageUrl)
        }
    }
}
