/*
 * Declares three no-argument lifecycle operations, configure, start and stop, that an implementer
 * provides.
 */
package com.dradania.fragment;

public interface IWpsController {
	public void configure();
	public void start();
	public void stop();
}
