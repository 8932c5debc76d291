package net.dalsalix.mc.tlcp.model;

/**
 * Base of what the lock protocol codecs read and write.
 */
public abstract class Entity
{
}
