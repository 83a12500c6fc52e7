/*
 * Plays raw-resource sounds through one shared MediaPlayer and vibrates through a Vibrator fetched
 * on first use, both kept in this singleton. Each playSound call discards the previous player
 * before creating a new one, so only one sound plays at a time.
 */
package net.alrato.omnisinterface.omdevice

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import net.alrato.omnisinterface.ResourceRelay

object Media
{
    private var mediaPlayer: MediaPlayer?=null;
    private var vibrator: Vibrator?=null;

    fun playSound(fileName: String, context: Context)
    {
        // On the first call both are skipped because no player exists yet.
        mediaPlayer?.reset()
        mediaPlayer?.release();
        val resourceID = ResourceRelay.getID(context,  fileName,  "raw");
        val uri = Uri.parse("android.resource://" + context.packageName + "/" + resourceID)
        try {
            mediaPlayer = MediaPlayer.create(context, uri)
        }
        catch (e: Exception){ e.printStackTrace(); }

        if(mediaPlayer!=null)
            mediaPlayer!!.start();
        else
            Log.e("OMNIS_INTERFACE", "Unable to load sound file '$fileName'");
    }

    fun vibrate(context: Context,  time: Int)
    {
        if(vibrator==null)
            // Looked up once and reused by later calls.
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator?.vibrate(VibrationEffect.createOneShot(time.toLong(),  VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibrator?.vibrate(time.toLong())
    }
}
