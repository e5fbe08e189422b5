package com.taltezo.klian.ui

import android.app.Activity

// Screens that show only their title, the manifest's label.

class BindActivity : Activity()

class BuyListActivity : Activity()

class CheckLineActivity : Activity()

class ModeActivity : Activity()

class ModifyPasswordActivity : Activity()

class ShareActivity : Activity()

class ForgetActivity : Activity()
