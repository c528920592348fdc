package com.mivero.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sender registers for activity results, so it must be made before the activity starts.
        val sender = ActivityResultSender(this)
        val walletController = WalletController(sender, getSharedPreferences("wallet", Context.MODE_PRIVATE))
        setContent { MiveRoApp(walletController) }
    }
}
