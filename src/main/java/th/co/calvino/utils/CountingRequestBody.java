/*
 * Wraps another OkHttp RequestBody so that upload progress can be observed. The type and length
 * come from the delegate. writeTo sends the delegate's bytes through a CountingSink, which
 * forwards each chunk and then reports the running total, the length and the currentImage tag to
 * the Listener.
 */
package th.co.calvino.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class CountingRequestBody extends RequestBody {

    protected RequestBody delegate;
    protected Listener listener;
    protected CountingSink countingSink;
    /**
     * An opaque tag handed back unchanged with each progress call. It stays 0 when the
     * two-argument constructor is used.
     */
    protected int currentImage;

    public CountingRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    public CountingRequestBody(RequestBody delegate, Listener listener, int currentImage) {
        this.delegate = delegate;
        this.listener = listener;
        this.currentImage = currentImage;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        // Falls back to -1, OkHttp's value for an unknown length, and listeners then receive -1 as
        // the total.
        long result = -1;
        try {
            result = delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh sink is built on each call, so the byte count restarts at 0 if the body is
        // written again.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // The flush pushes the last buffered bytes into the counting sink, so the final progress
        // report reaches the listener.
        bufferedSink.flush();
    }

    public int getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(int currentImage) {
        this.currentImage = currentImage;
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0; // written bytes

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);

            // Counting after super.write includes only chunks that were forwarded without an
            // exception. contentLength() asks the delegate again on every chunk.
            bytesWritten += byteCount; // update written bytes
            // update progress via listener
            listener.onRequestProgress(bytesWritten, contentLength(), currentImage);
        }
    }

    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength, int currentImage);
    }

}
