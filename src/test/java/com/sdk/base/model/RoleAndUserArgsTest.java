/*
 * Checks that NPCRoleInfo, NPCPayInfo and NPCUser take their fields by position from argument
 * arrays, and that NPCUser flattens a JSON token into alternating key and value strings.
 */
package com.sdk.base.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class RoleAndUserArgsTest {

	@Test
	public void roleArgsFillByPositionAndShorterArraysKeepTheRest() {
		NPCRoleInfo role = new NPCRoleInfo();
		// Index 4 is the level, 5 the vip and 6 the creation time; the five-element levelup array
		// then replaces only the first five, so the level becomes 13 while vip and time keep the
		// submit values.
		role.setSubmitArgs(new Object[] { "s1", "Server 1", "r9", "Hero", "12", "3", "1700000000" });
		role.setLevelupArgs(new Object[] { "s1", "Server 1", "r9", "Hero", "13" });
		assertEquals("13", role.getRoleLevel());
		assertEquals("3", role.getVip());
		assertEquals("1700000000", role.getCreateTime());

		NPCPayInfo pay = new NPCPayInfo(role, new Object[] { "A100", "6", "gems" });
		assertEquals("A100", pay.getPreOrder());
		assertEquals("6", pay.getMoney());
		// The three-element pay array has no element for extra, and getExtra returns the empty
		// string rather than null.
		assertEquals("", pay.getExtra());
		assertEquals("r9", pay.getRoleInfo().getRoleId());
		// getBalance reads index 4 of the array given to setBalance.
		role.setBalance(new Object[] { "A100", "6", "gems", "", "60" });
		assertEquals("60", role.getBalance());
	}

	@Test
	public void userParamsAreTheTokenFlattenedInOrder() throws Exception {
		JSONObject token = new JSONObject().put("uid", "u1").put("token", "t1").put("status", 1);
		NPCUser user = new NPCUser("u1", "t1");
		assertArrayEquals(new Object[] { "u1", "t1" }, user.getAllParams());
		user.setAllParams(NPCUser.jsonToArr(token));
		// Values are turned into strings, so status 1 comes back as "1".
		assertArrayEquals(new Object[] { "uid", "u1", "token", "t1", "status", "1" }, user.getAllParams());
	}
}
