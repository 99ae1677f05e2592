/*
 * Checks that the stub server accepts the app's own login request for a seeded account, returns
 * that user with a token, and refuses a wrong password with the wrong-password message.
 */
package com.galrovan.androidapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server replacement answers the app's own login request and refuses a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplacementTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	@Test
	public void loginWithSeededAccountAndWrongPassword() throws Exception {
		RequestLogin ok = TestSupport.request(new RequestLogin("s1", "123456", "1"));
		assertNotNull(ok);
		assertEquals(0, ok.responseCode);
		assertEquals("张小明", ok.data.userinfo.realName);
		assertNotNull(ok.data.userinfo.userToken);

		RequestLogin wrong = TestSupport.request(new RequestLogin("s1", "bad", "1"));
		// Only a non-zero code is required here; CoreJobsTest checks the exact code 2 for the same
		// refusal.
		assertNotEquals(0, wrong.responseCode);
		assertEquals("用户名或密码错误", wrong.responseMessage);
	}
}
