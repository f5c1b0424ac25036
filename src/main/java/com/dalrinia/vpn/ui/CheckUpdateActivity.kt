package com.dalrinia.vpn.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.core.ActionDispatcher
import app.core.CheckUpdateBinding
import app.core.ClickDispatcher
import app.core.DialogClickHandler
import app.core.checkForUpdates
import com.dalrinia.vpn.subscription.AppUpdateResponse
import com.dalrinia.vpn.site.R

/** Hidden screen: checks for a newer APK (optionally pre-releases) and offers its download. */
class CheckUpdateActivity : BaseActivity() {
    val binding by lazy { ActionDispatcher(this, 3).invoke() as CheckUpdateBinding }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.tvVersion.text = packageManager.getPackageInfo(packageName, 0).versionName
        binding.layoutCheckUpdate.setOnClickListener(ClickDispatcher(this, 3))
    }

    fun showToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    suspend fun checkForUpdate(includePreRelease: Boolean) = checkForUpdates(this, includePreRelease)

    companion object {
        @JvmStatic fun showUpdateAvailable(activity: CheckUpdateActivity, res: AppUpdateResponse) {
            AlertDialog.Builder(activity).setTitle(R.string.update_available).setMessage(R.string.update_tap_to_download)
                .setPositiveButton(android.R.string.ok, DialogClickHandler(res, 0, activity))
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }
}
