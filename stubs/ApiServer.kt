// Stand-in for the app's API server: the JDK's HTTP server, accounts in memory. The SMS service
// is a printed line. Recharge is a billing stand-in: it answers unpaid; nothing sets vip_status.
package server

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID

object ApiServer {

	class Account(val username: String, val password: String, val inviteCode: Int) {
		var inviteState = 0
		var remainingDays = 0
		var expireDate: LocalDate = LocalDate.now()
		var claimState = 1
	}

	private class ApiError(message: String, val code: Int = 1) : Exception(message)

	private val accounts = HashMap<String, Account>()
	private val tokens = HashMap<String, Account>()

	/** The codes sent, by account: what the SMS would carry. */
	val codes = HashMap<String, String>()

	/** The latest app version's code. */
	var latestVersion = 1

	/** Serves on 127.0.0.1 at the port, where the lines point too. */
	fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
		createContext("/") { exchange ->
			val type = exchange.requestURI.path.trim('/')
			println("stub server: ${exchange.requestMethod} /$type")
			val form = exchange.requestBody.bufferedReader().readText().split("&").filter { it.contains("=") }
				.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
			val body = when (type) {
				"service" -> "<h1>服务条款</h1>"
				"recharge" -> "<h1>充值</h1><p>未支付</p>"
				else -> try {
					answer(type, form, port).put("code", 0).apply { if (!has("message")) put("message", "成功") }
				} catch (e: ApiError) {
					JSONObject().put("code", e.code).put("message", e.message)
				}.toString()
			}.toByteArray()
			exchange.responseHeaders.add("Content-Type", if (body[0] == '<'.code.toByte()) "text/html" else "application/json")
			exchange.sendResponseHeaders(200, body.size.toLong())
			exchange.responseBody.use { it.write(body) }
		}
		start()
	}

	private fun answer(type: String, form: Map<String, String>, port: Int): JSONObject {
		val account = form["account"] ?: ""
		val inviter = accounts.values.find { it.inviteCode.toString() == form["invite_code"] }
		return when (type) {
			"send_code" -> {
				codes[account] = (100000..999999).random().toString()
				println("stub server: SMS code for $account: ${codes[account]}")
				JSONObject()
			}
			"register" -> {
				if (accounts.containsKey(account)) throw ApiError("账号已被注册")
				if (codes[account] != form["code"]) throw ApiError("验证码错误")
				if (form["invite_code"] != "" && inviter == null) throw ApiError("邀请码不存在")
				loggedIn(newAccount(account, form["password"]!!).apply { if (inviter != null) inviteState = 1 })
			}
			"login" -> {
				val user = accounts[account]
				if (user == null || user.password != form["password"]) throw ApiError("账号或密码错误")
				loggedIn(user)
			}
			"account_login" ->
				if (form["token"] == "") loggedIn(newAccount("游客${accounts.size + 1}", ""))
				else userJson(user(form)).put("token", form["token"])
			"user_info" -> userJson(user(form))
			"invite" -> {
				val user = user(form)
				if (user.inviteState == 1) throw ApiError("已绑定过邀请码")
				if (inviter == null) throw ApiError("邀请码不存在")
				if (inviter == user) throw ApiError("不能填写自己的邀请码")
				user.inviteState = 1
				JSONObject().put("message", "邀请码绑定成功")
			}
			"claim_time" -> {
				val user = user(form)
				if (user.claimState != 1) throw ApiError("暂无可领取的时长")
				user.claimState = 0
				user.remainingDays++
				user.expireDate = maxOf(user.expireDate, LocalDate.now()).plusDays(1)
				userJson(user)
			}
			"lines" -> JSONObject().put("lines", JSONArray(listOf("线路一", "线路二").mapIndexed { i, name ->
				JSONObject().put("id", i + 1).put("name", name).put("host", "127.0.0.1").put("port", port)
			}))
			"version" -> JSONObject().put("version_code", latestVersion).put("url", "http://127.0.0.1:$port/download")
			else -> throw ApiError("未知请求")
		}
	}

	private fun newAccount(username: String, password: String) =
		Account(username, password, 100001 + accounts.size).also { accounts[username] = it }

	private fun user(form: Map<String, String>) = tokens[form["token"]] ?: throw ApiError("登录已失效", 10001)

	private fun loggedIn(user: Account): JSONObject {
		val token = UUID.randomUUID().toString()
		tokens[token] = user
		return userJson(user).put("token", token)
	}

	private fun userJson(user: Account) = JSONObject().put("username", user.username).put("password", user.password)
		.put("invite_code", user.inviteCode).put("invite_state", user.inviteState).put("vip_status", 0)
		.put("remaining_days", user.remainingDays).put("expire_date", user.expireDate.toString())
		.put("claim_state", user.claimState)
}

/** Runs the server alone; arguments: port (8765), latest version code (1). */
fun main(args: Array<String>) {
	ApiServer.latestVersion = args.getOrElse(1) { "1" }.toInt()
	ApiServer.start(args.getOrElse(0) { "8765" }.toInt())
}
