package unnamed;

public abstract interface ProgressListener {

    public abstract void onProgress(int percent, int position, int pageCount)
            throws Exception;
}
