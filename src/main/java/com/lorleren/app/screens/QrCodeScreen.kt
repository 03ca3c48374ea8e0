package com.lorleren.app.screens

import android.content.Context
import android.print.PrintManager
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorleren.app.components.LorleRenScaffold
import com.lorleren.app.profile.CustomerProfile

/**
 * Shows the vehicle's emergency QR code (the one EmergencyScreen shows) and prints it as a 50 mm
 * sticker through the system print dialog; onBeforePrint runs just before that dialog opens.
 */
@Composable
fun QrCodeScreen(
    profile: CustomerProfile,
    onBeforePrint: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val qrContent = emergencyQrContent(profile.vehicleId)
    val qrBitmap = remember(qrContent) { generateQrCode(qrContent, width = 900, height = 900) }

    LorleRenScaffold(
        title = "Vehicle QR Code",
        subtitle = "Responders scan this code to reach your emergency profile."
    ) {
        Spacer(Modifier.height(24.dp))
        EmergencyQrCard(qrBitmap = qrBitmap, vehicleId = profile.vehicleId)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Print the sticker and place it where responders can see it, such as the inside of the windscreen.",
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                onBeforePrint()
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                printManager.print("Street Sentinel QR Sticker", QrStickerPrintAdapter(context, profile, qrBitmap), null)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Print Sticker", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
        }
    }
}
