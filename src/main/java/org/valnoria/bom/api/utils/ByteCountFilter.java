package org.valnoria.bom.api.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it, for download progress. Bytes passed over by skip() count
 * only when countSkipped is true.
 */
public class ByteCountFilter extends FilterInputStream {
  private final boolean countSkipped;
  private volatile long count;

  public ByteCountFilter(InputStream in, boolean countSkipped) {
    super(in);
    this.countSkipped = countSkipped;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b != -1) {
      count++;
    }
    return b;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int read = super.read(buffer, offset, length);
    if (read > 0) {
      count += read;
    }
    return read;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = super.skip(n);
    if (countSkipped) {
      count += skipped;
    }
    return skipped;
  }

  public long getCount() {
    return count;
  }
}
