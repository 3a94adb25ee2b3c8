package com.quaratec.utility;

import com.quaratec.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class ParseSwitchesTest extends AppHost {

	@Test
	public void readsTheConfigTheBackendServes() throws Exception {
		ParseSwitches switches = ParseSwitches.getInstance();
		waitUntil(() -> switches.getParseConfig() != null, 10000);
		assertEquals("support@example.com", ParseSwitches.getSupportEmail(RuntimeEnvironment.getApplication()));
	}
}
