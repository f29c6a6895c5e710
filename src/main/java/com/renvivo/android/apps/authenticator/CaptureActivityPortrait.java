package com.renvivo.android.apps.authenticator;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The barcode scanner, held in portrait by the manifest.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
