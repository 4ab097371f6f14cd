/*
 * Handles WebView download requests. A PNG data URL is decoded and held on the activity until the
 * user picks where to save it. Any other URL is passed on unchanged.
 */
package app.tracking;

import android.content.Intent;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.widget.Toast;

import in.hussique.autotrack.MainActivity;

/** DownloadListener that saves base64 PNG data: downloads through the document picker; other URLs go to openPaymentLink. */
public final class QrDownloadListener implements DownloadListener {
        public final MainActivity activity;

        public QrDownloadListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            if (url.startsWith("data:image/png;base64,")) {
                try {
                    // The first comma ends the data-URL prefix, so everything after it is the
                    // base64 payload. Malformed base64 throws and ends up at the toast below.
                    byte[] bytes = Base64.decode(
                            url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                    // Decoded images over 2 MiB (2097152 bytes) are rejected through the same
                    // catch that handles decode failures. The user sees one toast either way.
                    if (bytes.length > 2097152) {
                        throw new Exception();
                    }
                    // The bytes are kept on the activity for the picker result, which arrives
                    // under request code 413.
                    activity.qrImageBytes = bytes;
                    activity.startActivityForResult(
                            new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .setType("image/png")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE, "autotrack-qr.png"),
                            413);
                } catch (Exception ex) {
                    Toast.makeText(activity, "Could not save this QR image", Toast.LENGTH_LONG).show();
                }
            } else {
                activity.openPaymentLink(url);
            }
        }
    }
