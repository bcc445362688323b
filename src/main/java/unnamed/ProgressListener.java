/*
 * Receives download progress: percent done, chunks read, and expected chunk count.
 */
package unnamed;

public interface ProgressListener {

    void onProgress(int percent, int position, int pageCount)
            throws Exception;
}
