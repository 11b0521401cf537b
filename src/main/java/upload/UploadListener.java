package upload;

/** Progress of one Drive upload of DriveUploader: percent done, then complete, or interrupted. */
public interface UploadListener {
    void onComplete();

    void onProgress(double progress);

    void onInterrupted();
}
