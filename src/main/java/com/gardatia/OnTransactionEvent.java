package com.gardatia;

/**
 * Callback that LaunchTransaction and HandleTransaction take for the kernel's transaction events.
 * The jobs pass null.
 */
public interface OnTransactionEvent {
}
