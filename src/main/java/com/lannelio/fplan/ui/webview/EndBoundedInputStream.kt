package com.lannelio.fplan.ui.webview

import java.io.InputStream

/**
 * Caps [delegate] to the first [endExclusive] bytes read through this stream by tracking bytes
 * consumed and reporting EOF once [endExclusive] is reached.
 */
internal class EndBoundedInputStream(
    private val delegate: InputStream,
    private val endExclusive: Long,
) : InputStream() {

    private var position: Long = 0L

    override fun read(): Int {
        if (position >= endExclusive) return -1
        val value = delegate.read()
        if (value >= 0) position++
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // A zero-length read returns 0 even at the bound, as the InputStream contract requires.
        if (len == 0) return 0
        if (position >= endExclusive) return -1
        // Clamped to the remaining bytes, e.g. endExclusive 100, position 90, len 64 reads at most
        // 10; the result never exceeds len, so toInt cannot overflow.
        val toRead = minOf(len.toLong(), endExclusive - position).toInt()
        val n = delegate.read(b, off, toRead)
        if (n > 0) position += n
        return n
    }

    override fun skip(n: Long): Long {
        if (n <= 0) return 0
        val skipped = delegate.skip(n)
        // Skip is not clamped; once position passes endExclusive, every read reports EOF.
        if (skipped > 0) position += skipped
        return skipped
    }

    override fun available(): Int = delegate.available()

    override fun close() {
        delegate.close()
    }
}
