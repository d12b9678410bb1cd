/*
 * Checks BatchEnrollment and ResidentWorkflow against a FacialDevice, calling them directly
 * instead of through the screen. BatchEnrollment.run sends one Payload to a list of Targets and
 * records each target's state in a Journal under the payload's fingerprint for the condo; the
 * tests seed that journal or make its writes fail to check what is sent again.
 * ResidentWorkflow.create and edit write the user, then the face, then the card, and failing()
 * makes one request path answer with an error so each partial failure's notice and leftover device
 * state can be checked. The saved list logs every local-save callback.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** BatchEnrollment's journal states and ResidentWorkflow's partial failures. */
public class EnrollmentRulesTest extends DeviceTest {
    /**
     * A 300×400 JPEG in one colour, used as the face photo.
     */
    static final byte[] FACE = Screen.jpeg(300, 400, 0xFF336699);
    /**
     * Each local-save callback appends the user's id or name and whether a photo was passed.
     */
    private final List<String> saved = new ArrayList<>();

    /** The same device, except that requests whose path holds failing are refused. */
    private LocalClient failing(String failing) {
        // Forwards to the working client unless the path contains the given text; then it answers
        // with an error body carrying ErrorCode=5, which later shows up in the warnings as
        // "Código: 5".
        return new LocalClient("192.168.0.10", "admin", "x",
                (method, path, body) -> path.contains(failing) ? "Error\r\nErrorCode=5\r\n" : client().request(method, path, body));
    }

    private BatchEnrollment.Target target(String id, LocalClient api) {
        // A target of the condo named "condo" whose local save logs "id:hasPhoto".
        return new BatchEnrollment.Target(id, "Facial " + id, "condo", api, (user, photo) -> saved.add(user.id + ":" + (photo != null)));
    }

    /**
     * Load and save both go through JSON text, so run cannot change the stored root by keeping a
     * reference; refuse makes every save throw IOException.
     */
    private static final class Journal implements BatchEnrollment.Journal {
        JSONObject root = new JSONObject();
        boolean refuse;
        public JSONObject load() throws Exception { return new JSONObject(root.toString()); }
        public void save(JSONObject value) throws Exception {
            if (refuse) throw new IOException("full");
            root = new JSONObject(value.toString());
        }
    }

    @Test
    public void journalNeverResendsWhatWasStartedOrConfirmed() throws Exception {
        BatchEnrollment.Payload payload = new BatchEnrollment.Payload(" Ana Silva ", "101", "", FACE, "");
        Journal journal = new Journal();
        JSONObject job = new JSONObject();
        // The journal is seeded under this payload's fingerprint with three targets in states
        // done, sending and warning.
        journal.root.put("jobs", new JSONObject().put(payload.fingerprint("condo"), job));
        job.put("a", new JSONObject().put("state", "done").put("userId", "3"));
        job.put("b", new JSONObject().put("state", "sending").put("userId", "4"));
        job.put("c", new JSONObject().put("state", "warning").put("userId", "5").put("message", "foto pendente"));
        // None of the three is sent again: the device stays empty, the result is incomplete and
        // each target gets its own notice with the ID it recorded.
        BatchEnrollment.Result result = BatchEnrollment.run("condo",
                Arrays.asList(target("a", client()), target("b", client()), target("c", client())), payload, journal);
        assertEquals(0, device.userCount());
        assertFalse(result.complete);
        assertEquals("Facial a • ID 3\nJá confirmado nesta solicitação. Não reenviado.\n\n"
                + "Facial b • ID 4\nEnvio anterior sem confirmação completa. Consulte este ID no facial antes de qualquer novo cadastro.\nNão reenviado automaticamente.\n\n"
                + "Facial c • ID 5\nCadastro com pendências: foto pendente\nNão reenviado automaticamente.", result.text());

        BatchEnrollment.Payload other = new BatchEnrollment.Payload("Ana Silva", "102", "", FACE, "");
        // A payload with another apartment has another fingerprint, so target a is sent afresh and
        // becomes user 1.
        assertTrue(BatchEnrollment.run("condo", Collections.singletonList(target("a", client())), other, journal).complete);
        assertEquals("Ana Silva", device.user("1").getString("UserName"));
    }

    @Test
    public void aSendWithoutConfirmationIsKeptUnknown() throws Exception {
        Journal journal = new Journal();
        BatchEnrollment.Payload payload = new BatchEnrollment.Payload("Ana Silva", "101", "", FACE, "");
        // When the user insert is refused, the journal marks the target unknown rather than sent
        // or done.
        BatchEnrollment.Result first = BatchEnrollment.run("condo",
                Collections.singletonList(target("a", failing("AccessUser.cgi?action=insertMulti"))), payload, journal);
        assertTrue(first.text(), first.text().contains("Sem confirmação completa: Envio dos dados sem confirmação."));
        JSONObject entry = journal.root.getJSONObject("jobs").getJSONObject(payload.fingerprint("condo")).getJSONObject("a");
        assertEquals("unknown", entry.getString("state"));
        // A rerun with a working client still does not send and points to the earlier unconfirmed
        // send.
        BatchEnrollment.Result again = BatchEnrollment.run("condo", Collections.singletonList(target("a", client())), payload, journal);
        assertTrue(again.text().contains("Envio anterior sem confirmação completa"));
        assertEquals(0, device.userCount());
    }

    @Test
    public void aJournalThatCannotBeWrittenStopsTheSend() throws Exception {
        Journal journal = new Journal();
        // When the journal cannot be written before the send, nothing reaches the device.
        journal.refuse = true;
        BatchEnrollment.Result result = BatchEnrollment.run("condo", Collections.singletonList(target("a", client())),
                new BatchEnrollment.Payload("Ana Silva", "101", "", FACE, ""), journal);
        assertEquals("Facial a\nNão enviado: não foi possível salvar o controle local da operação.", result.text());
        assertEquals(0, device.userCount());
    }

    @Test
    public void targetsMustBeOfTheCondoAndChosenOnce() throws Exception {
        BatchEnrollment.Payload payload = new BatchEnrollment.Payload("Ana Silva", "101", "", FACE, "");
        // An empty list, a repeated target id and a target of another condo are each refused with
        // IllegalArgumentException before the journal is read, which is why null can be passed for
        // it.
        List<List<BatchEnrollment.Target>> invalid = Arrays.asList(Collections.emptyList(),
                Arrays.asList(target("a", client()), target("a", client())),
                Collections.singletonList(new BatchEnrollment.Target("x", "X", "other", client(), (user, photo) -> { })));
        for (List<BatchEnrollment.Target> targets : invalid) {
            try {
                BatchEnrollment.run("condo", targets, payload, null);
                fail();
            } catch (IllegalArgumentException expected) {
                // refused before the journal is read
            }
        }
    }

    @Test
    public void photoRefusedOnCreateLeavesTheResidentWithANotice() throws Exception {
        // A refused face insert keeps the user, gives the local save no photo, leaves no face or
        // card on the device and asks for the TAG to be saved through editing.
        ResidentWorkflow.Outcome outcome = new ResidentWorkflow(failing("AccessFace.cgi?action=insertMulti"))
                .create("1", "Ana Silva", "101", "", FACE, "A1B2C3D4", (user, photo) -> saved.add(user.id + ":" + (photo != null)));
        assertEquals("Ana Silva", outcome.user.name);
        assertTrue(outcome.warning.startsWith("Morador gravado; a foto ainda não foi confirmada. Dados do ID 1 confirmados"));
        assertTrue(outcome.warning.endsWith("TAG não enviada: complete a foto e salve a TAG na edição."));
        assertEquals(Collections.singletonList("1:false"), saved);
        assertTrue(device.cardsOf("1").isEmpty());
        assertNull(device.face("1"));
    }

    @Test
    public void otherCreateFailuresAreThrownAndATakenTagStopsFirst() throws Exception {
        ResidentWorkflow workflow = new ResidentWorkflow(client());
        workflow.create("1", "Ana Silva", "101", "", FACE, "A1B2C3D4", (user, photo) -> { });
        String[] failures = new String[2];
        try {
            // Reusing ID 1 is refused before anything is changed.
            workflow.create("1", "Bruno Lima", "102", "", FACE, "", (user, photo) -> { });
        } catch (IOException expected) {
            failures[0] = expected.getMessage();
        }
        try {
            // A new ID with the same TAG in lower case is refused as already linked, so TAGs are
            // matched regardless of case.
            workflow.create("2", "Bruno Lima", "102", "", FACE, "a1b2c3d4", (user, photo) -> { });
        } catch (IOException expected) {
            failures[1] = expected.getMessage();
        }
        assertEquals("ID 1 já existe. Use outro ID para novo cadastro; nenhum dado foi alterado.", failures[0]);
        assertEquals("TAG já vinculada a outro usuário. O vínculo existente foi preservado.", failures[1]);
        // The device still holds just the first user.
        assertEquals(1, device.userCount());
    }

    @Test
    public void localAndTagFailuresAfterTheDeviceSaveBecomeNotices() throws Exception {
        // The local save throws and the card insert is refused, both after the device save; the
        // face stays on the device and the two notices are joined line by line into one warning.
        ResidentWorkflow.Outcome outcome = new ResidentWorkflow(failing("AccessCard.cgi?action=insertMulti"))
                .create("1", "Ana Silva", "101", "", FACE, "A1B2C3D4", (user, photo) -> { throw new IOException("disco cheio"); });
        assertNotNull(device.face("1"));
        assertEquals("Morador salvo no facial; dados complementares/foto local não foram totalmente salvos. disco cheio\n"
                + "Morador salvo; TAG não confirmada. Confira o código e tente pela edição. Envio da TAG sem confirmação. "
                + "Consulte as TAGs do usuário antes de repetir. O facial não confirmou a TAG com OK. Código: 5.", outcome.warning);
    }

    @Test
    public void photoRefusedOnEditKeepsNameAndStatus() throws Exception {
        new ResidentWorkflow(client()).create("1", "Ana Silva", "101", "", FACE, "", (user, photo) -> { });
        ManagementClient.User ana = new ManagementClient(client()).readUser("1");
        // A refused face update still saves the new name, hands the local save the name without a
        // photo and sends no card.
        ResidentWorkflow.Outcome outcome = new ResidentWorkflow(failing("AccessFace.cgi?action=updateMulti"))
                .edit(ana, "Ana Maria", "101", "", false, Screen.jpeg(500, 500, 0xFF993311), "C0FFEE01",
                        (user, photo) -> saved.add(user.name + ":" + (photo != null)));
        assertEquals("Ana Maria", device.user("1").getString("UserName"));
        assertTrue(outcome.warning.startsWith("Nome/status salvos. Foto sem confirmação completa."));
        assertTrue(outcome.warning.endsWith("TAG não enviada: complete a foto e tente salvar novamente."));
        assertEquals(Collections.singletonList("Ana Maria:false"), saved);
        assertTrue(device.cardsOf("1").isEmpty());
    }
}
