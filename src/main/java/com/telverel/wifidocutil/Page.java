package com.telverel.wifidocutil;

/**
 * A page waiting in a page service's render stack.
 */
public class Page {
}
