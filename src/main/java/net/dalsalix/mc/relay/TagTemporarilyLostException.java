package net.dalsalix.mc.relay;

import java.io.IOException;

/**
 * The tag was out of reach for a moment; the operation may be retried.
 */
public class TagTemporarilyLostException extends IOException {
}
