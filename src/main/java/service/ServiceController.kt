package service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taltezo.klian.R

/** Opens the API server's pages; refreshing tells a refresh that the user asked for it. */
object ServiceController {

	var refreshing = false

	/** The terms of service. */
	fun open(activity: Activity) = openPage(activity, "service")

	fun openRecharge(activity: Activity) = openPage(activity, "recharge")

	private fun openPage(activity: Activity, page: String) =
		activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.api_address) + page)))
}
