// Stand-in for Firebase ML Kit cloud text recognition: no cloud is reached. The image is handed to
// Debian's tesseract (packages tesseract-ocr, tesseract-ocr-eng) as a PNG on a worker thread, and its
// text answers through a Task; a failure (tesseract missing or failing) fails the Task.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FirebaseVisionTextRecognizer {
    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        final TaskCompletionSource<FirebaseVisionText> result = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                result.setResult(new FirebaseVisionText(recognize(image.getBitmap())));
            } catch (Exception e) {
                result.setException(e);
            }
        }).start();
        return result.getTask();
    }

    private static String recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Uses tesseract's default language, English, while the cloud recognizer detects the
            // language itself.
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) throw new IOException("tesseract failed on the image");
            return text;
        } finally {
            png.delete();
        }
    }
}
