/*
 * Creates and edits a resident in a fixed order. It validates the local fields, checks the tag,
 * writes to the device, and re-reads the user. It then saves local data and finally adds the tag.
 * Only validation, the tag check and the device write can throw. Local-save and tag errors become
 * notice lines, joined with newlines into Outcome.warning. The ManagementClient is built from the
 * same LocalClient used for registering.
 */
package br.com.selvevel.facial;

import java.util.ArrayList;
import java.util.List;

// Une cadastro no facial, dados locais e TAG; falhas parciais viram avisos no resultado.
final class ResidentWorkflow {
    /**
     * The user is always the one re-read from the device, and warning is null when no notice was
     * produced.
     */
    static final class Outcome {
        final ManagementClient.User user;
        final String warning;
        Outcome(ManagementClient.User user, String warning) { this.user = user; this.warning = warning; }
    }

    /**
     * The photo is null whenever the device has not confirmed it, so implementations must accept a
     * null photo.
     */
    interface LocalWriter { void save(ManagementClient.User user, byte[] photo) throws Exception; }

    private final LocalClient api;
    private final ManagementClient manager;

    ResidentWorkflow(LocalClient api) { this.api = api; this.manager = new ManagementClient(api); }

    Outcome create(String id, String name, String unit, String mobile, byte[] photo,
            String tagText, LocalWriter localWriter) throws Exception {
        // Local field and registration checks run before anything is sent to the device, so bad
        // input throws without a register call.
        ResidentBook.validate(unit, mobile);
        LocalClient.validateRegistration(id, name, photo);
        // A taken tag stops creation before the device write. Edit passes the resident's own id
        // here instead of null.
        if (!tagText.isEmpty()) manager.checkTagAvailable(tagText, null);
        try {
            api.register(id, name, photo);
        } catch (Exception ex) {
            String message = String.valueOf(ex.getMessage());
            // Only these message fragments count as a partial register; any other failure is
            // rethrown. It is accepted only if re-reading the user shows the trimmed name as its
            // stored name. Otherwise the original error is thrown.
            if (!message.contains("Dados do ID ") && !message.contains("Dados aceitos")
                    && !message.contains("Envio aceito")) throw ex;
            ManagementClient.User created = manager.readUser(id);
            if (!created.name.equals(name.trim())) throw ex;
            List<String> notices = new ArrayList<>();
            notices.add("Morador gravado; a foto ainda não foi confirmada. " + message);
            // Passing a null photo keeps an unconfirmed photo out of local storage.
            saveLocal(created, null, localWriter, notices);
            if (!tagText.isEmpty()) notices.add("TAG não enviada: complete a foto e salve a TAG na edição.");
            return new Outcome(created, String.join("\n", notices));
        }
        // On success the stored user is re-read instead of built from the inputs, so the Outcome
        // reflects what the device kept.
        ManagementClient.User created = manager.readUser(id);
        List<String> notices = new ArrayList<>();
        saveLocal(created, photo, localWriter, notices);
        // The tag is attempted last, and its failure leaves the resident and local data in place.
        saveTag(created, tagText, notices);
        return new Outcome(created, notices.isEmpty() ? null : String.join("\n", notices));
    }

    Outcome edit(ManagementClient.User existing, String name, String unit, String mobile,
            boolean blocked, byte[] photo, String tagText, LocalWriter localWriter) throws Exception {
        ResidentBook.validate(unit, mobile);
        if (!tagText.isEmpty()) manager.checkTagAvailable(tagText, existing.id);
        ManagementClient.User updated;
        try {
            updated = manager.update(existing, name, blocked, photo);
        } catch (Exception ex) {
            String message = String.valueOf(ex.getMessage());
            // Only a failure whose message starts with this prefix is treated as partial. It is
            // kept only when the re-read name matches the trimmed new name, and that message becomes
            // the first notice.
            if (!message.startsWith("Nome/status salvos.")) throw ex;
            updated = manager.readUser(existing.id);
            if (!updated.name.equals(name.trim())) throw ex;
            List<String> notices = new ArrayList<>();
            notices.add(message);
            saveLocal(updated, null, localWriter, notices);
            if (!tagText.isEmpty()) notices.add("TAG não enviada: complete a foto e tente salvar novamente.");
            return new Outcome(updated, String.join("\n", notices));
        }
        List<String> notices = new ArrayList<>();
        // A null photo from the caller reaches the local writer unchanged.
        saveLocal(updated, photo, localWriter, notices);
        saveTag(updated, tagText, notices);
        return new Outcome(updated, notices.isEmpty() ? null : String.join("\n", notices));
    }

    /**
     * Any exception becomes a notice rather than propagating, so a device-side save is never
     * reported as a failure.
     */
    private void saveLocal(ManagementClient.User user, byte[] photo,
            LocalWriter localWriter, List<String> notices) {
        try {
            localWriter.save(user, photo);
        } catch (Exception ex) {
            notices.add("Morador salvo no facial; dados complementares/foto local não foram "
                    + "totalmente salvos. " + ex.getMessage());
        }
    }

    private void saveTag(ManagementClient.User user, String tagText, List<String> notices) {
        if (tagText.isEmpty()) return;
        try {
            manager.addTag(user, tagText, false);
        } catch (Exception ex) {
            notices.add("Morador salvo; TAG não confirmada. Confira o código e tente pela edição. "
                    + ex.getMessage());
        }
    }
}
