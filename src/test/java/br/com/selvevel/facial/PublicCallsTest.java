/*
 * Calls LocalClient and ManagementClient methods directly against the device from DeviceTest, with
 * no screen involved. Each test seeds users through client() and checks the text or list returned.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 25: the public calls no screen uses, against the stand-in device. */
public class PublicCallsTest extends DeviceTest {
    static final byte[] FACE = Screen.jpeg(300, 400, 0xFF336699);

    @Test
    public void findUserListsTheStoredFields() throws Exception {
        client().register("7", "Ana Silva", FACE);
        assertEquals("UserID: 7\nUserName: Ana Silva\nUserStatus: 0\nValidFrom: 2020-01-01 00:00:00\nValidTo: 2037-12-31 23:59:59\n",
                client().findUser("7"));
        try {
            client().findUser("8");
            fail();
        } catch (IOException expected) {
            // An unknown ID throws rather than returning empty text.
            assertTrue(expected.getMessage().startsWith("Consulta sem usuário reconhecido."));
        }
    }

    @Test
    public void readNextTagReturnsTheCardShownAtTheReader() throws Exception {
        ExecutorService reader = Executors.newSingleThreadExecutor();
        CountDownLatch ready = new CountDownLatch(1);
        // readNextTag blocks until a card is read, so it runs on its own thread. The callback
        // fires once the read is armed, and only then is the card shown.
        Future<String> tag = reader.submit(() -> client().readNextTag(new LocalClient.Capture(), ready::countDown));
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        device.showCard("a1b2c3d4");
        // The lowercase card number is returned upper-cased.
        assertEquals("A1B2C3D4", tag.get(10, TimeUnit.SECONDS));
        reader.shutdownNow();
    }

    @Test
    public void resumePhotoSendsAMissingFaceOnlyOnce() throws Exception {
        // The user is inserted without a face, so resumePhoto has a face to add.
        client().request("POST", "/cgi-bin/AccessUser.cgi?action=insertMulti", LocalClient.userPayload("3", "Ana Silva"));
        assertTrue(client().resumePhoto("3", "Ana Silva", FACE).startsWith("Cadastro confirmado no facial.\nID: 3"));
        assertTrue(device.face("3") != null);
        // A second call finds the existing face and sends nothing.
        assertEquals("Já existe face no ID 3. Nenhuma foto foi substituída. Teste o reconhecimento na bancada.",
                client().resumePhoto("3", "Ana Silva", FACE));
    }

    @Test
    public void searchByNameMatchesWithoutAccentsInNameOrder() throws Exception {
        client().register("1", "João Lima", FACE);
        client().register("2", "Joana Dias", FACE);
        client().register("3", "Bruno Reis", FACE);
        // A leading space and upper case are ignored, and JOA matches João without its accent.
        // Results are sorted by name, putting Joana before João.
        List<ManagementClient.User> found = new ManagementClient(client()).searchByName(" JOA");
        assertEquals(2, found.size());
        assertEquals("Joana Dias", found.get(0).name);
        assertEquals("João Lima", found.get(1).name);
    }
}
