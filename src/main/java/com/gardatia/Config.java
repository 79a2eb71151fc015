package com.gardatia;

/**
 * Terminal configuration handed to the kernel with SetConfig and GetConfig. No job sets one, so it
 * holds nothing yet.
 */
public class Config {
}
