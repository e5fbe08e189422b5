/*
 * Drives the home screen's side menu. refreshUserInfo fills the menu views from activity.user and
 * shows or hides the account-only controls. bindClickListeners connects each button to a
 * HomeActivity action, a new screen or a MessageDialog. showAppVersion sets the version label and
 * also calls bindClickListeners, so the listeners exist once it has run. The only state the
 * controller keeps is passwordVisible, which the password toggle listener reads and flips, and
 * most buttons that leave the menu first close the drawer at the START edge.
 */
package app.home.menu

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.core.view.GravityCompat
import com.taltezo.klian.R
import com.taltezo.klian.ui.BindActivity
import com.taltezo.klian.ui.BuyListActivity
import com.taltezo.klian.ui.CheckLineActivity
import com.taltezo.klian.ui.HomeActivity
import com.taltezo.klian.ui.InputFriendCodeActivity
import com.taltezo.klian.ui.InviteLoginActivity
import com.taltezo.klian.ui.LoginActivity
import com.taltezo.klian.ui.ModeActivity
import com.taltezo.klian.ui.ModifyPasswordActivity
import com.taltezo.klian.ui.ShareActivity
import service.ServiceController
import databinding.HomeBinding
import dialog.MessageDialog
import util.AppUtils

/**
 * Holds the activity and its binding for the controller's whole life. User data is always read
 * through activity.user when a method or listener runs, so it reflects the user object at that
 * moment.
 */
class HomeMenuController(
    private val activity: HomeActivity,
    private val binding: HomeBinding,
) {
    /**
     * True while passwordText shows the real password. Only the toggle listener changes it, after
     * it has swapped the text and drawable.
     */
    private var passwordVisible = false

    /**
     * Re-reads activity.user on each call and overwrites every view it touches, so it can run
     * again after data changes. The password text is always reset to the eight-character mask
     * here.
     */
    fun refreshUserInfo() {
        binding.inviteCodeText.text =
            "我的邀请码: ${activity.user.inviteCode} 点击复制"
        binding.passwordText.text = "********"

        // Only a vipStatus of exactly 1 shows the VIP group and purchase list button. Any other
        // value, for example 0 or 2, hides both.
        if (activity.user.vipStatus == 1) {
            binding.vipGroup.visibility = View.VISIBLE
            binding.buyListButton.visibility = View.VISIBLE
        } else {
            binding.vipGroup.visibility = View.GONE
            binding.buyListButton.visibility = View.GONE
        }

        // A remainingDays of exactly 0 shows the expired label in both expiry views. Any other
        // value, negative ones included, shows expireDate instead.
        if (activity.user.remainingDays == 0) {
            binding.expireText.text = "到期时间: 已到期"
            binding.expireTextAlt.text = "到期时间: 已到期"
        } else {
            binding.expireText.text = "到期时间: ${activity.user.expireDate}"
            binding.expireTextAlt.text = "到期时间: ${activity.user.expireDate}"
        }

        // An inviteState of 0 adds nothing to the name. Any other value appends the bound-code
        // suffix, so inviteState 1 shows the username followed by that suffix.
        val invited = if (activity.user.inviteState == 0) "" else "（已绑定邀请码）"
        // A non-empty password is treated as a registered account: the name, password change,
        // invite code and account actions are shown and bind is hidden. An empty password marks a
        // temporary user and reverses every one of those visibilities.
        if (activity.user.password.isNotEmpty()) {
            binding.usernameText.text = "${activity.user.username}$invited"
            binding.bindButton.visibility = View.GONE
            binding.modifyPasswordButton.visibility = View.VISIBLE
            binding.inviteCodeText.visibility = View.VISIBLE
            binding.accountActions.visibility = View.VISIBLE
        } else {
            binding.usernameText.text = "临时用户"
            binding.bindButton.visibility = View.VISIBLE
            binding.modifyPasswordButton.visibility = View.GONE
            binding.inviteCodeText.visibility = View.GONE
            binding.accountActions.visibility = View.GONE
        }

        binding.claimTimeButton.visibility = if (activity.user.canClaimTime()) View.VISIBLE else View.GONE
    }

    /**
     * Binds every listener before reading versionName through AppUtils. A second call replaces
     * each listener with an equivalent one, because setOnClickListener keeps only the latest.
     */
    fun showAppVersion() {
        bindClickListeners()
        val packageInfo = AppUtils.INSTANCE.packageInfo(activity)
        binding.versionText.text = packageInfo.versionName
    }

    fun bindClickListeners() {
        binding.claimTimeButton.setOnClickListener {
            // The message is set before show so the dialog opens with the claim text. If
            // getLoadingDialog returns null, claimTime still runs without any dialog.
            activity.getLoadingDialog()?.setMessage("领取时长")
            activity.getLoadingDialog()?.show()
            activity.claimTime()
        }
        binding.rechargeButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            // Recharge is handed to ServiceController instead of starting an activity from here.
            ServiceController.openRecharge(activity)
        }
        binding.bindButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            activity.startActivity(Intent(activity, BindActivity::class.java))
        }
        binding.shareButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            activity.startActivity(Intent(activity, ShareActivity::class.java))
        }
        binding.versionText.setOnClickListener {
            // The installed versionCode is passed to checkVersion. A null or empty result, which
            // TextUtils.isEmpty treats alike, gives the up-to-date toast; any other string goes to
            // showUpdateDialog.
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val versionInfo = AppUtils.INSTANCE.checkVersion(activity, packageInfo.versionCode)
            if (TextUtils.isEmpty(versionInfo)) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            } else {
                activity.showUpdateDialog(versionInfo, "发现新版本了，是否升级", 0, "")
            }
        }
        binding.refreshButton.setOnClickListener {
            activity.getLoadingDialog()?.setMessage("正在刷新")
            activity.getLoadingDialog()?.show()
            // The flag is set before refreshData starts, so it is already true while the refresh
            // runs.
            ServiceController.refreshing = true
            activity.refreshData()
        }
        binding.modeButton.setOnClickListener {
            // Unlike the other screen-opening buttons, mode selection leaves the drawer as it is.
            activity.startActivity(Intent(activity, ModeActivity::class.java))
        }
        binding.reconnectButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            activity.reconnect()
        }
        binding.passwordToggleButton.setOnClickListener {
            // toggle between masked and plain password, swapping the toggle's drawable
            if (passwordVisible) {
                binding.passwordToggleButton.setBackgroundResource(R.drawable.menu_pwd_hidden)
                binding.passwordText.text = "********"
            } else {
                binding.passwordToggleButton.setBackgroundResource(R.drawable.menu_pwd_shown)
                binding.passwordText.text = activity.user.password
            }
            // Flipping after the views change keeps the flag matching what the text now shows.
            passwordVisible = !passwordVisible
        }
        binding.inviteCodeText.setOnClickListener {
            val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies only the invite code's string form, not the label text with its prefix and
            // suffix.
            val clipData = ClipData.newPlainText("text", activity.user.inviteCode.toString())
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(activity, "邀请码已复制", Toast.LENGTH_SHORT).show()
        }
        binding.buyListButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            activity.startActivity(Intent(activity, BuyListActivity::class.java))
        }
        binding.inviteFriendButton.setOnClickListener {
            // Only an inviteState of 1 shows the already-bound acknowledgement. Every other state
            // goes on to the login check.
            if (activity.user.inviteState == 1) {
                // The variable is declared null first so the button lambda can capture it. By the
                // time a click fires the assignment has completed, so dismiss reaches the built
                // dialog.
                var messageDialog: MessageDialog? = null
                messageDialog =
                    MessageDialog.MessageDialogBuilder(activity)
                        .setPositiveButton({
                            messageDialog?.dismiss()
                        }, "我知道了")
                        .setCancelable(true)
                        .setMessage("您的账号已添加过好友邀请码了")
                        .build()
                messageDialog.show()
            } else {
                // Registered accounts go straight to the friend-code screen. Temporary users get a
                // dialog whose positive button dismisses and opens the invite-login screen, and
                // whose negative button only dismisses.
                if (activity.user.password.isNotEmpty()) {
                    activity.startActivity(Intent(activity, InputFriendCodeActivity::class.java))
                } else {
                    var messageDialog: MessageDialog? = null
                    messageDialog =
                        MessageDialog.MessageDialogBuilder(activity)
                            .setPositiveButton({
                                messageDialog?.dismiss()
                                activity.startActivity(Intent(activity, InviteLoginActivity::class.java))
                            }, "去登录")
                            .setNegativeButton({
                                messageDialog?.dismiss()
                            }, "稍后再说")
                            .setMessage("请登录账号后再填入好友邀请码")
                            .build()
                    messageDialog.show()
                }
            }
        }
        binding.speedTestButton.setOnClickListener {
            // Speed testing needs a live connection. Without one, only an acknowledgement dialog
            // appears and the drawer stays as it is.
            if (!AppUtils.INSTANCE.isConnected()) {
                var messageDialog: MessageDialog? = null
                messageDialog =
                    MessageDialog.MessageDialogBuilder(activity)
                        .setMessage("请连接线路之后再开始测试")
                        .setCancelable(true)
                        .setPositiveButton({
                            messageDialog?.dismiss()
                        }, "我知道了")
                        .build()
                messageDialog.show()
            } else {
                // close the side drawer if it is open
                if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                    activity.drawerLayout?.closeDrawer(GravityCompat.START)
                }
                activity.startActivity(Intent(activity, CheckLineActivity::class.java))
            }
        }
        binding.modifyPasswordButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            activity.startActivity(Intent(activity, ModifyPasswordActivity::class.java))
        }
        binding.switchAccountButton.setOnClickListener {
            // close the side drawer if it is open
            if (activity.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                activity.drawerLayout?.closeDrawer(GravityCompat.START)
            }
            // The account is switched only after confirmation. The negative button just dismisses,
            // leaving the local login data untouched.
            var messageDialog: MessageDialog? = null
            messageDialog =
                MessageDialog.MessageDialogBuilder(activity)
                    .setPositiveButton({
                        messageDialog?.dismiss()
                        // Logout runs before LoginActivity starts, and finish comes last so the
                        // home screen is removed once the login screen has been launched.
                        AppUtils.INSTANCE.logout(activity)
                        activity.startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    }, "切换账号")
                    .setNegativeButton({
                        messageDialog?.dismiss()
                    }, "暂不切换")
                    .setMessage("此操作将会清除您本地的登录信息，是否切换账号？")
                    .build()
            messageDialog.show()
        }
    }

}
