package snr.plugin.mqtt;

import android.content.Context;
import android.content.Intent;

public class ShareContent {

    /**
     * Opens Android's share sheet for plain text. The subject also titles the chooser.
     */
    public static void shareContent(Context context, String subject, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        context.startActivity(Intent.createChooser(sendIntent, subject));
    }
}
