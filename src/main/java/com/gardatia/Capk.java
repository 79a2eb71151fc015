package com.gardatia;

/**
 * CA public key handed to the kernel with AppendCapk. No job appends one, so it holds nothing yet.
 */
public class Capk {
}
