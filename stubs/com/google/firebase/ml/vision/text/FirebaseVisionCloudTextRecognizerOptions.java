// Stand-in for Firebase ML Kit cloud text recognition: reads text with Debian's tesseract; see FirebaseVisionTextRecognizer.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionCloudTextRecognizerOptions {

    public static class Builder {
        public Builder setModelType(int modelType) {
            return this;
        }

        public FirebaseVisionCloudTextRecognizerOptions build() {
            return new FirebaseVisionCloudTextRecognizerOptions();
        }
    }
}
