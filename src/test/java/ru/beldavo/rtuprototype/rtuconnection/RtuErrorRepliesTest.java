package ru.beldavo.rtuprototype.rtuconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error replies of the RTU server that the jobs rest on, as the app's own parsers read them. */
@RunWith(RobolectricTestRunner.class)
public class RtuErrorRepliesTest {
    @Test
    public void errorEnvelopeFailedCommandAndMalformedReply() {
        // a login's error envelope: its code decides what the login does next (502: change the password)
        RtuConnectionException refused = assertThrows(RtuConnectionException.class, () -> new RtuAccountInfo()
                .loadFromXML("<Root><Errors><error code=\"502\" reason=\"Password expired\"/></Errors></Root>", ""));
        assertEquals(502, refused.errorCode);
        assertEquals("Password expired", refused.error);
        // a command that failed: result false and the server's reason
        RtuCommandErrorException failed = assertThrows(RtuCommandErrorException.class, () -> RtuGroupInfo.parse(
                "<Root><command><result>false</result><reason>No such group</reason></command></Root>"));
        assertEquals("No such group", failed.reason);
        // no RTU reply, or one without what the command must answer
        assertThrows(RtuParserErrorException.class, () -> RtuTerminalInfo.parseGetTerminals("Service Unavailable"));
        assertThrows(RtuParserErrorException.class, () -> RtuTerminalInfo.parseGetTerminals("<Root><command>\n</command></Root>"));
    }
}
