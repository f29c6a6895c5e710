/*
 * Plain stand-in for the camera barcode scanner, a device that can't be had here: it decodes the
 * QR code in the PNG named by the system property "scanner.picture" and finishes with the text
 * under "SCAN_RESULT", or RESULT_CANCELED when there is no picture or no code in it.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {
    public static final String PICTURE_PROPERTY = "scanner.picture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        try {
            BufferedImage picture = ImageIO.read(new File(System.getProperty(PICTURE_PROPERTY, "")));
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(picture)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
