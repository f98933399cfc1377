package com.global;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeGeneratorTest {

	@Test
	public void codeReadsBackAsItsContents() throws Exception {
		QrCodeGenerator generator = new QrCodeGenerator();
		generator.setErrorCorrectionLevel(ErrorCorrectionLevel.M);
		generator.setMargin(0);
		generator.setContents("RDM-4711-ÄÖ");
		Bitmap bitmap = generator.generate();

		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		assertEquals("RDM-4711-ÄÖ", new QRCodeReader().decode(image).getText());
	}
}
