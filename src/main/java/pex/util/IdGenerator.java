package pex.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out request ids, unique within the process and safe to call from any thread.
 */
public class IdGenerator
{

    public static String next()
    {
        return Long.toString(counter.incrementAndGet());
    }

    private static final AtomicLong counter = new AtomicLong();
}
