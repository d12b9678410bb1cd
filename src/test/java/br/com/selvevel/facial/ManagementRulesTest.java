/*
 * Covers ManagementClient's pure tag normalisation, its paged user scan and its guarded writes.
 * The scan tests use either the full test device from DeviceTest or scripted, which answers by
 * path fragment and logs every path. That log lets a test read back the order startFind, doFind
 * pages, stopFind. The write test registers two users and checks that tags and updates are refused
 * or reported when the device's current data disagrees with the caller's.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** ManagementClient.tagCode, its paged scan and the checks around its writes. */
public class ManagementRulesTest extends DeviceTest {
    /**
     * A 300×400 JPEG face reused by the register calls.
     */
    static final byte[] FACE = Screen.jpeg(300, 400, 0xFF336699);

    @Test
    public void tagCodesBecomePaddedUppercaseHex() {
        // With the decimal flag the input is read as a decimal number: 305419896 is 0x12345678.
        assertEquals("12345678", ManagementClient.tagCode("305419896", true));
        // Hex input is upper-cased and left-padded to eight digits.
        assertEquals("00000ABC", ManagementClient.tagCode("abc", false));
        // A 0x prefix, spaces and colons are dropped, and the nine digits left are padded to an
        // even ten.
        assertEquals("0A1B2C3D4E", ManagementClient.tagCode("0x a1:b2:c3:d4:e", false));
        // 2^128 − 1 is the largest accepted value, written as 32 F digits. The refusals below
        // include 2^128, one above it.
        assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", ManagementClient.tagCode("340282366920938463463374607431768211455", true));
        // Also refused: zero in either mode, a non-hex letter, a hex letter in decimal mode, and
        // an empty string.
        String[][] refused = {{"0", "false"}, {"00", "true"}, {"12G4", "false"}, {"12A", "true"},
                {"340282366920938463463374607431768211456", "true"}, {"", "false"}};
        for (String[] value : refused) {
            try {
                ManagementClient.tagCode(value[0], Boolean.parseBoolean(value[1]));
                fail(value[0]);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void pagedScanReadsEveryUserAcrossPages() throws Exception {
        LocalClient client = client();
        // Names are inserted out of alphabetical order, some with accented initials, under IDs 1
        // to 12.
        String[] names = {"Zeca", "Ana", "Érica", "Bruno", "Carla", "Davi", "Eva", "Fábio", "Gil", "Hugo", "Íris", "Júlia"};
        for (int i = 0; i < names.length; i++)
            client.request("POST", "/cgi-bin/AccessUser.cgi?action=insertMulti", LocalClient.userPayload(String.valueOf(i + 1), names[i] + " Silva"));
        ManagementClient management = new ManagementClient(client);
        List<ManagementClient.User> users = management.allUsers();
        // Twelve users take two doFind pages and one stopFind. They come back sorted by name with
        // accents folded, so Érica lands between Davi and Eva.
        assertEquals(2, device.count("doFind"));
        assertEquals(1, device.count("stopFind"));
        assertEquals(12, users.size());
        assertEquals("Ana Silva", users.get(0).name);
        assertEquals("Érica Silva", users.get(4).name);
        assertEquals("Zeca Silva", users.get(11).name);
        // After ID 4 is removed, nextAvailableId returns that gap rather than 13.
        client.request("GET", "/cgi-bin/AccessUser.cgi?action=removeMulti&UserIDList%5B0%5D=4", null);
        assertEquals("4", management.nextAvailableId());
    }

    private static LocalClient scripted(List<String> log, String... replies) {
        // The third constructor argument is the transport. Replies are key/answer pairs, and the
        // first key found in the path answers. Any other path throws, so an unplanned request
        // fails the test.
        return new LocalClient("192.168.0.10", "admin", "x", (method, path, body) -> {
            log.add(path);
            for (int i = 0; i < replies.length; i += 2) if (path.contains(replies[i])) return replies[i + 1];
            throw new IOException("unexpected " + path);
        });
    }

    @Test
    public void scanStopsWhenTheListShrinksAndStillEndsTheFind() throws Exception {
        List<String> log = new ArrayList<>();
        // The start reports three users with pages of two, but the first page comes back empty,
        // which the scan treats as the list having changed.
        LocalClient client = scripted(log, "startFind", "Token=9\nTotal=3\nCaps=2", "doFind", "{\"Info\":[]}", "stopFind", "OK");
        try {
            new ManagementClient(client).allUsers();
            fail();
        } catch (IOException expected) {
            assertEquals("A lista mudou durante a consulta. Repita a busca.", expected.getMessage());
        }
        // log[0] is startFind. The first page asks for offset 0 with Count equal to Caps, and the
        // find is still stopped with its token after the failure.
        assertTrue(log.get(1).endsWith("doFind&Token=9&Offset=0&Count=2"));
        assertTrue(log.get(2).endsWith("stopFind&Token=9"));
    }

    @Test
    public void scanRefusesUnboundedTotalsAndSkipsAnIdlessList() throws Exception {
        List<String> log = new ArrayList<>();
        try {
            // A total of 100001 is refused before any page is read, yet stopFind is still sent.
            new ManagementClient(scripted(log, "startFind", "Token=1\nTotal=100001", "stopFind", "OK")).allUsers();
            fail();
        } catch (IOException expected) {
            assertEquals("Quantidade de registros não suportada.", expected.getMessage());
        }
        assertTrue(log.get(log.size() - 1).contains("stopFind"));
        try {
            new ManagementClient(scripted(log, "startFind", "Token=1\nTotal=1\nCaps=500", "doFind",
                    "{\"info\":[{\"UserName\":\"Sem ID\"}]}", "stopFind", "OK")).nextAvailableId();
            fail();
        } catch (IOException expected) {
            // A Caps of 500 is requested as Count=100, in the entry just before the closing
            // stopFind. The lowercase info key is read, and its entry without a UserID stops ID
            // allocation.
            assertTrue(log.get(log.size() - 2).endsWith("Count=100"));
            assertEquals("Lista contém usuário sem ID. Cadastro interrompido.", expected.getMessage());
        }
    }

    @Test
    public void writesCheckTheUserAndTheTagFirst() throws Exception {
        LocalClient client = client();
        client.register("1", "Ana Silva", FACE);
        client.register("2", "Bruno Lima", FACE);
        ManagementClient management = new ManagementClient(client);
        ManagementClient.User ana = management.readUser("1");
        // The first add confirms the tag. Repeating it in lower case is recognised as the same tag
        // and reported, not thrown.
        assertTrue(management.addTag(ana, "C0FFEE01", false).startsWith("TAG C0FFEE01 confirmada"));
        assertTrue(management.addTag(ana, "c0ffee01", false).startsWith("Esta TAG já está vinculada"));
        try {
            // The 0x form normalises to the same tag, already held by Ana, so linking it to user 2
            // throws and keeps the existing link.
            management.addTag(management.readUser("2"), "0xC0FFEE01", false);
            fail();
        } catch (IOException expected) {
            assertEquals("TAG já vinculada a outro usuário. O vínculo existente foi preservado.", expected.getMessage());
        }
        // This User's name no longer matches the device's copy. update compares before writing and
        // refuses, leaving Ana Silva stored.
        ManagementClient.User stale = new ManagementClient.User("1", "Ana Souza", 0, "", "");
        try {
            management.update(stale, "Ana Maria", false, null);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("O usuário foi alterado desde a seleção"));
        }
        assertEquals("Ana Silva", device.user("1").getString("UserName"));
        // The first delete returns a non-empty report, and the second finds no tag and says so
        // instead of failing.
        assertFalse(management.deleteTag(ana, "C0FFEE01").isEmpty());
        assertEquals("A TAG já não consta no facial.", management.deleteTag(ana, "C0FFEE01"));
    }
}
