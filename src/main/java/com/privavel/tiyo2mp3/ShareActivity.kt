package com.privavel.tiyo2mp3

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Accept any "text/*" share action
        val action = intent.action
        val type = intent.type
        if (Intent.ACTION_SEND == action && (type?.startsWith("text/") == true || type == "text/plain")) {
            handleSendText(intent)
        } else {
            // Any other action or type has nothing to handle, so the activity closes without
            // showing UI.
            finish()
        }
    }

    private fun handleSendText(intent: Intent) {
        // Falls back to the first clip item, then to an empty string, so the extractor always gets
        // non-null text.
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.clipData?.getItemAt(0)?.text?.toString() ?: ""
        val extractedUrl = TiYoExtractor.findMediaUrl(sharedText)
        
        if (!extractedUrl.isNullOrBlank()) {
            // Hand the extracted URL to MainActivity
            val mainIntent = Intent(this, MainActivity::class.java).apply {
                putExtra(MainActivity.EXTRA_AUTO_DOWNLOAD_URL, extractedUrl)
                // CLEAR_TOP ensures we don't stack multiple MainActivities and return to the existing instance
                // SINGLE_TOP ensures onNewIntent is triggered if it's already at the top
                // NEW_TASK allows starting it from this share entry point
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(mainIntent)
        } else {
            Toast.makeText(this, getString(R.string.share_invalid_link), Toast.LENGTH_SHORT).show()
        }
        
        // Runs on both paths: this activity has no screen of its own and only forwards or reports.
        finish()
    }
}
