/*
 * Checks the parsing rules for device event text without a device. CardEvent decides when a
 * streamed access-control message is whole and pulls a card code from it. RemoteCardEvent does the
 * same for capture events and bare card pulses. AccessEvents turns a typed period into an
 * epoch-second window and a record dump into display events. Every method is called directly as a
 * static function, so the tests share no state beyond the CARD_DATA sample.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CardEvent, RemoteCardEvent, AccessEvents.period and parse. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
    /**
     * A card pulse body with no UserID and with a UTC field. The remote tests accept it as it is
     * and refuse copies that gain a UserID or lose UTC.
     */
    private static final String CARD_DATA = "{\"CardName\":\"x\",\"CardType\":0,\"CreateTime\":1,\"ReaderID\":\"1\",\"RealUTC\":1,\"UTC\":1,\"CardNo\":\"ab12\"}";

    @Test
    public void cardEventsWaitForTheWholeJson() {
        // The Name value holds a closing brace, an escaped quote and an opening brace, so
        // completeness must follow JSON strings and escapes rather than count braces. The object
        // is still open at this point.
        String start = "Code=AccessControl;action=Pulse;index=0;data={\"Method\":1,\"Name\":\"a}b\\\"{\",";
        assertFalse(CardEvent.complete(start));
        assertNull(CardEvent.extract(start));
        // Closing the nested Extra object and then the outer one balances the body, and the card
        // code comes back upper-cased.
        String whole = start + "\"CardNo\":\"c0ffee01\",\"Extra\":{\"x\":1}}";
        assertTrue(CardEvent.complete(whole));
        assertEquals("C0FFEE01", CardEvent.extract(whole));
    }

    @Test
    public void localReadsTakeOnlyCardPulses() {
        // Method 15 is refused while Method 1 is accepted below. A Start action, a DoorStatus
        // code, an array body and a non-hex card number are refused too.
        assertNull(CardEvent.extract("Code=AccessControl;action=Pulse;index=0;data={\"Method\":15,\"CardNo\":\"c0ffee01\"}"));
        assertNull(CardEvent.extract("Code=AccessControl;action=Start;index=0;data={\"Method\":1,\"CardNo\":\"c0ffee01\"}"));
        assertNull(CardEvent.extract("Code=DoorStatus;action=Pulse;index=0;data={\"Method\":1,\"CardNo\":\"c0ffee01\"}"));
        assertNull(CardEvent.extract("Code=AccessControl;action=Pulse;index=0;data=[1,2]"));
        assertNull(CardEvent.extract("Code=AccessControl;action=Pulse;index=0;data={\"Method\":1,\"CardNo\":\"xyz\"}"));
        // The action matches regardless of case, and a four-digit code is left-padded with zeros
        // to eight: abcd becomes 0000ABCD.
        assertEquals("0000ABCD", CardEvent.extract("Code=AccessControl;action=pulse;index=0;data={\"Method\":1,\"CardNo\":\"abcd\"}"));
    }

    @Test
    public void remoteReadsTakeCapturesAndBareCardPulses() {
        // The capture code is accepted with or without its surrounding underscores.
        assertEquals("0000AB12", RemoteCardEvent.extract("Code=_CaptureWirelessCard_;action=Pulse;index=0;data={\"CardNo\":\"ab12\"}"));
        assertEquals("0000AB12", RemoteCardEvent.extract("Code=CaptureWirelessCard;action=Pulse;index=0;data={\"CardNo\":\"ab12\"}"));
        assertEquals("0000AB12", RemoteCardEvent.extract("Code=AccessControl;action=Pulse;index=0;data=" + CARD_DATA));
        assertNull(RemoteCardEvent.extract("Code=AccessControl;action=Pulse;index=0;data=" + CARD_DATA.replace("{", "{\"UserID\":\"1\",")));
        assertNull(RemoteCardEvent.extract("Code=AccessControl;action=Pulse;index=0;data=" + CARD_DATA.replace("\"UTC\":1,", "")));
        // A numeric CardNo and a body cut before its closing brace both yield null rather than an
        // exception.
        assertNull(RemoteCardEvent.extract("Code=_CaptureWirelessCard_;action=Pulse;index=0;data={\"CardNo\":12}"));
        assertNull(RemoteCardEvent.extract("Code=_CaptureWirelessCard_;action=Pulse;index=0;data={\"CardNo\":\"ab12\""));
        assertNull(RemoteCardEvent.extract("Code=VideoMotion;action=Pulse;index=0;data={\"CardNo\":\"ab12\"}"));
    }

    @Test
    public void periodsIncludeTheLastMinuteAndSpanAtMostSevenDays() {
        // Dates are read as day/month/year. The end is taken as the last second of its minute, so
        // midnight of the first day to 23:59 of the seventh gives 7 × 86400 − 1 = 604799 seconds.
        long[] week = AccessEvents.period("01/01/2026 00:00", "07/01/2026 23:59", ZoneOffset.UTC);
        assertEquals(604799L, week[1] - week[0]);
        // Three refusals, each with its user message: a span one minute past seven days, an end
        // before the start, and a day that does not exist in its month.
        String[][] refused = {{"01/01/2026 00:00", "08/01/2026 00:00", "Consulte até 7 dias por vez."},
                {"02/01/2026 00:00", "01/01/2026 23:59", "A data final deve ser posterior à inicial."},
                {"31/02/2026 00:00", "01/03/2026 00:00", "Selecione as datas e horários inicial e final."}};
        for (String[] period : refused) {
            try {
                AccessEvents.period(period[0], period[1], ZoneOffset.UTC);
                fail(period[0]);
            } catch (IllegalArgumentException expected) {
                assertEquals(period[2], expected.getMessage());
            }
        }
    }

    @Test
    public void parsedEventsAreInTheWindowNewestFirst() throws Exception {
        // Records at 100, 300 and 999 are parsed against a window of 100 to 300. Both bounds are
        // kept, 999 is dropped, and the newer record comes first.
        List<AccessEvents.Event> events = AccessEvents.parse("found=3\nrecords[0].CreateTime=100\nrecords[0].Method=4\n"
                + "records[0].Door=0\nrecords[0].Status=1\nrecords[1].CreateTime=300\nrecords[1].CardName=Ana\n"
                + "records[1].Method=77\nrecords[1].Status=0\nrecords[1].ErrorCode=16\nrecords[2].CreateTime=999\n", 100, 300);
        assertEquals(2, events.size());
        assertEquals("Ana", events.get(0).name);
        // An unknown method number is shown as Método followed by the number, while Method 4 reads
        // as a remote opening.
        assertEquals("Método 77", events.get(0).method);
        // A missing Door reads as not informed, while Door 0 is shown as Porta 1, so door indexes
        // are displayed one higher.
        assertEquals("Não informada", events.get(0).door);
        assertEquals("Acesso negado", events.get(0).statusText());
        assertEquals("Abertura remota", events.get(1).method);
        assertEquals("Porta 1", events.get(1).door);
        // Three refusals: a dump with no found line, a found count larger than the records
        // present, and a negative event time.
        String[][] refused = {{"records[0].CreateTime=1", "Histórico não reconhecido ou período muito amplo. Reduza o intervalo."},
                {"found=2\nrecords[0].CreateTime=1", "O facial retornou um histórico incompleto. Reduza o período e consulte novamente."},
                {"found=1\nrecords[0].CreateTime=-5", "Horário de evento não reconhecido."}};
        for (String[] body : refused) {
            try {
                AccessEvents.parse(body[0], 0, 10);
                fail(body[0]);
            } catch (IOException expected) {
                assertEquals(body[1], expected.getMessage());
            }
        }
    }
}
