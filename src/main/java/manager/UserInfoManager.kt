/*
 * save stores the raw answer JSON under pref_user_info. getUser parses it anew on each call, so
 * each User is a snapshot of the last save.
 */
package manager

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONObject

/** Keeps the logged-in user's body from the API server. */
object UserInfoManager {

	fun save(context: Context, json: String) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_user_info", json).apply()
	}

	/**
	 * With nothing saved the body is {}, so every field takes its opt default: empty strings and
	 * zeros.
	 */
	fun getUser(context: Context) =
		User(JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_user_info", "{}")!!))
}

/** The user; an empty password marks a temporary user. */
class User(json: JSONObject) {
	val username: String = json.optString("username")
	val password: String = json.optString("password")
	val inviteCode = json.optLong("invite_code")
	val inviteState = json.optInt("invite_state")
	val vipStatus = json.optInt("vip_status")
	val remainingDays = json.optInt("remaining_days")
	val expireDate: String = json.optString("expire_date")
	private val claimState = json.optInt("claim_state")

	/**
	 * Only claim_state 1 allows a claim; a missing claim_state gives 0.
	 */
	fun canClaimTime() = claimState == 1
}
