package com.zallevo.mobile.concurrent;

/**
 * Tells Async.loopAsync whether to run the loop body again.
 */
public enum LoopResult {
  Continue,
  Break
}
