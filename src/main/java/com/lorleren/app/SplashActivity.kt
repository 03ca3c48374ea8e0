/*
 * Shows a splash screen for four seconds, then routes to MainActivity when LoginSessionStorage
 * reports a signed-in session, or to LoginActivity otherwise. It finishes itself afterwards so it
 * leaves the back stack. The delayed navigation runs in a MainScope owned by the activity, and
 * SplashScreenContent draws a centred icon and app name on a white background.
 */
package com.lorleren.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorleren.app.security.LoginSessionStorage
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : ComponentActivity() {

    /**
     * This scope is cancelled in onDestroy, so if the activity is destroyed before the delay ends,
     * no navigation happens.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent(content = ComposableSingletons.themedSplashScreen)

        // Navigate after 4 seconds based on login state
        scope.launch {
            delay(4000)
            // Login state is read after the wait, so a sign-in or sign-out during those four
            // seconds decides the destination.
            val nextIntent = if (LoginSessionStorage.isLoggedIn(this@SplashActivity)) {
                Intent(this@SplashActivity, MainActivity::class.java)
            } else {
                Intent(this@SplashActivity, LoginActivity::class.java)
            }
            startActivity(nextIntent)
            // Finishing removes the splash from the back stack, so pressing Back on the next
            // screen does not return here.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}

@Composable
fun SplashScreenContent() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center   // ← full centre (horizontal + vertical)
    ) {
        // The icon's padding is applied after its size, so it falls inside the 240dp box. The
        // image is drawn in 240 by 216dp, with a 24dp gap above the name.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // App icon
            Image(
                painter = painterResource(id = R.drawable.sentinel_icon),
                contentDescription = "Street Sentinel Icon",
                modifier = Modifier
                    .size(240.dp)
                    .padding(bottom = 24.dp)
            )

            // App name
            Text(
                text = "Street Sentinel",
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1E1B4B)   // primary indigo
            )

        }
    }
}
