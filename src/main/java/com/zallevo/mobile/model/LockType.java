package com.zallevo.mobile.model;

/**
 * The kind of lock a key grant is for.
 */
public class LockType {
}
