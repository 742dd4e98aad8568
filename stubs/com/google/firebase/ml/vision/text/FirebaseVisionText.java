// Stand-in for Firebase ML Kit cloud text recognition: reads text with Debian's tesseract; see FirebaseVisionTextRecognizer.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionText {
    private final String text;

    FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
