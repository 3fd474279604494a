/*
 * Points KeyClient at a KeyServer on a free loopback port that refuses every request, then checks
 * that registering fails with a communication error, that no licence is granted, and that the
 * server-thread key check sends one more refused request.
 */
package com.telverel.receiverutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.telverel.util.LicenseTypeTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.keyserver.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class MOPReceiverLicenceTest {
	@Test
	public void theKeyServerRefusesRegistration() throws Exception {
		KeyServer server = new KeyServer(0, KeyClient.getDefaultRC4Key());
		System.setProperty("keyclient.port", String.valueOf(server.getPort()));
		Context context = RuntimeEnvironment.getApplication();
		MOPReceiver receiver = MOPReceiver.getInstance(context, null);

		assertEquals(MOPReceiver.LICENSE_ERROR_COMMUNICATION, receiver.register(context, "no key", 0));
		assertEquals(1, server.refused());
		assertFalse(receiver.isLicense(context, 0));

		LicenseTypeTool.validateKeyOnServerThread(context, "MR");
		// The check runs on another thread, so the test waits up to 5 seconds for the second
		// refusal.
		long end = System.currentTimeMillis() + 5000;
		while (server.refused() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(2, server.refused());
	}
}
