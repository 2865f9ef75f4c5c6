/*
 * Each test builds a TestEnv, which supplies a context and a server whose JSON data it can change.
 * It then calls GLOBAL_SESSION's static methods and checks the slots of the SparseArray they
 * return, along with the static parameter maps they fill. tearDown stops the shared env after each
 * test.
 */
package com.solrinix.genesis_core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.solrinix.gendopicking.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** GLOBAL_SESSION rules the main screen rests on: LoadLocalParameters' codes and the sign-in duration. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSessionTest {
    /**
     * Each test assigns this first, because tearDown calls stop on it with no null check.
     */
    private TestEnv env;

    @After
    public void tearDown() {
        env.stop();
    }

    // Parameters load with code "0"; blocked users give 707 / 707.1 / 808 with the server's message; failures give "1".
    @Test
    public void loadLocalParametersCodes() throws Exception {
        env = TestEnv.ready();
        // Slot 0 of the result holds the outcome code.
        SparseArray<String> ok = GLOBAL_SESSION.LoadLocalParameters(env.context, "PICK1");
        assertEquals("0", ok.get(0));
        // Parameters are read back by number: 182 and 183 from the branch map, 98 from the user's
        // TIL map.
        assertEquals("3", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 182));
        assertEquals("Y", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183));
        assertEquals("N", Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 98));

        // This changes the server's live data, so parameter 185 reads "Y" only if a later call
        // reloads the branch parameters.
        env.server.data().getJSONArray("BRANCH_PARAMS").getJSONObject(0).getJSONObject("PARAMS").put("185", "Y");
        String[][] blocked = {{"BLOCK1", "707"}, {"WARN1", "707.1"}, {"LOCK1", "808"}};
        for (String[] b : blocked) {
            SparseArray<String> r = GLOBAL_SESSION.LoadLocalParameters(env.context, b[0]);
            assertEquals(b[0], b[1], r.get(0));
            // Slot 1 carries the server's message, which must not be empty for each blocked user.
            assertTrue(b[0], !r.get(1).isEmpty());
        }
        // This passes only because the blocked-user calls still refreshed BR_Param.
        assertEquals("Y", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 185));

        SparseArray<String> unknown = GLOBAL_SESSION.LoadLocalParameters(env.context, "NOBODY");
        // An unknown user gets a code that is neither empty nor "0", and a message that names the
        // user.
        assertTrue(!unknown.get(0).isEmpty() && !"0".equals(unknown.get(0)));
        assertTrue(unknown.get(1).contains("NOBODY"));

        // With the server stopped, loading fails locally, with code "1" and a message prefixed
        // "[Parameters]".
        env.stop();
        SparseArray<String> down = GLOBAL_SESSION.LoadLocalParameters(env.context, "PICK1");
        assertEquals("1", down.get(0));
        assertTrue(down.get(1).startsWith("[Parameters]"));
        // A null connection must give the same failure code.
        GLOBAL_SESSION.connection = null;
        assertEquals("1", GLOBAL_SESSION.LoadLocalParameters(env.context, "PICK1").get(0));
    }

    // ProcessSignInTimer reads whole hours since the saved sign-in (get(2)); empty or unreadable counts as expired.
    @Test
    public void signInDurationHours() throws Exception {
        env = TestEnv.start().registered().signedIn("PICK1", "11", 25);
        GLOBAL_SESSION.ini(env.context, TestEnv.APPID);
        assertEquals(25L, (long) GLOBAL_SESSION.getSignInDuration().get(2));
        assertEquals(1L, (long) GLOBAL_SESSION.getSignInDuration().get(3));

        env.signedIn("PICK1", "11", 2);
        // SetAuth comes after re-signing, so GLOBAL_SESSION picks up the 2-hour sign-in time.
        GLOBAL_SESSION.SetAuth(TestEnv.APPID, "POS", "PICK1", "11", "01", "01");
        assertEquals(2L, (long) GLOBAL_SESSION.getSignInDuration().get(2));
        assertEquals(120L, (long) GLOBAL_SESSION.getSignInDuration().get(1));

        // The sign-in is 24 hours 59 minutes ago; slot 2 must drop the minutes and give 24, not
        // round up to 25.
        GLOBAL_SESSION.SIGNIN_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 24 * 3600_000L - 59 * 60_000L));
        assertEquals(24L, (long) GLOBAL_SESSION.getSignInDuration().get(2));
        for (String expired : new String[]{"", "not a time"}) {
            GLOBAL_SESSION.SIGNIN_TIME = expired;
            // Any value above 24 passes, so only the direction is fixed, not an exact count.
            assertTrue(GLOBAL_SESSION.getSignInDuration().get(2) > 24);
        }
    }
}
