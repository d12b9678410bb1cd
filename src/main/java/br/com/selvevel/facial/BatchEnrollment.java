/*
 * Registers one resident on several devices of the same condominium and uses a persistent Journal
 * to prevent duplicate registrations on repeat runs. run validates the targets, fingerprints the
 * payload together with the condo to key a job, and for each device saves a "sending" state before
 * writing. It then saves "done", "warning" or "unknown" after the write. Devices already done are
 * skipped, and devices left in any other saved state are reported but never resent, so an
 * interrupted write calls for a manual check rather than a second user. Result gathers one text
 * block per device and an overall complete flag.
 */
package br.com.selvevel.facial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class BatchEnrollment {
    /**
     * load must return the root object that later save calls persist; run mutates that same object
     * in place between saves.
     */
    interface Journal {
        JSONObject load() throws Exception;
        void save(JSONObject root) throws Exception;
    }

    static final class Target {
        final String id;
        final String name;
        final String condo;
        final LocalClient api;
        final ResidentWorkflow.LocalWriter writer;

        Target(String id, String name, String condo, LocalClient api,
               ResidentWorkflow.LocalWriter writer) {
            this.id = id;
            this.name = name;
            this.condo = condo;
            this.api = api;
            this.writer = writer;
        }
    }

    static final class Payload {
        final String name;
        final String apt;
        final String phone;
        final byte[] photo;
        final String tag;

        /**
         * Validation runs before any field is set, so an invalid name, photo, apartment or phone
         * throws with no Payload built. The photo is cloned so later changes to the caller's array
         * cannot alter the upload or the fingerprint. A blank tag stays empty; any other tag is
         * normalized by tagCode.
         */
        Payload(String name, String apt, String phone, byte[] photo, String tag) {
            LocalClient.validateRegistration("1", name, photo);
            ResidentBook.validate(apt, phone);
            this.name = name.trim();
            this.apt = apt.trim();
            this.phone = phone.trim();
            this.photo = photo.clone();
            this.tag = tag.isEmpty() ? "" : ManagementClient.tagCode(tag, false);
        }

        /**
         * writeUTF length-prefixes each string, so fields cannot shift into each other: apt "1"
         * with phone "23" hashes differently from apt "12" with phone "3". The result is the
         * SHA-256 digest as 64 lowercase hex characters.
         */
        String fingerprint(String condo) throws Exception {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(output);
            writer.writeUTF(condo);
            writer.writeUTF(name);
            writer.writeUTF(apt);
            writer.writeUTF(phone);
            writer.writeUTF(tag);
            writer.write(photo);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] result = digest.digest(output.toByteArray());
            StringBuilder text = new StringBuilder();
            for (byte value : result) {
                text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return text.toString();
        }
    }

    /**
     * complete starts true and is cleared by any device that is not confirmed or that has a
     * pending local confirmation.
     */
    static final class Result {
        final List<String> lines = new ArrayList<>();
        boolean complete = true;

        String text() {
            return String.join("\n\n", lines);
        }
    }

    static Result run(String condo, List<Target> targets, Payload payload,
                      Journal storage) throws Exception {
        if (targets.isEmpty()) {
            throw new IllegalArgumentException("Selecione pelo menos um equipamento.");
        }
        Set<String> seen = new HashSet<>();
        for (Target target : targets) {
            // A device from another condo, or the same id listed twice, rejects the whole batch
            // before anything is loaded or sent.
            if (!condo.equals(target.condo) || !seen.add(target.id)) {
                throw new IllegalArgumentException("Seleção de equipamentos inválida para este condomínio.");
            }
        }
        JSONObject root = storage.load();
        JSONObject jobs = root.optJSONObject("jobs");
        if (jobs == null) {
            jobs = new JSONObject();
            root.put("jobs", jobs);
        }
        // Identical data for the same condo always yields the same key, so submitting again reuses
        // the existing job and its per-device states.
        String key = payload.fingerprint(condo);
        JSONObject job = jobs.optJSONObject(key);
        if (job == null) {
            job = new JSONObject();
            jobs.put(key, job);
        }

        Result result = new Result();
        for (Target target : targets) {
            JSONObject saved = job.optJSONObject(target.id);
            String state = saved == null ? "" : saved.optString("state");
            if (state.equals("done")) {
                result.lines.add(target.name + " • ID " + saved.optString("userId")
                        + "\nJá confirmado nesta solicitação. Não reenviado.");
                continue;
            }
            // These states mean the device may already hold the user, so the saved userId is shown
            // for manual checking instead of being registered again.
            if (state.equals("sending") || state.equals("unknown") || state.equals("warning")) {
                result.complete = false;
                result.lines.add(target.name + " • ID " + saved.optString("userId") + "\n"
                        + (state.equals("warning")
                        ? "Cadastro com pendências: " + saved.optString("message")
                        : "Envio anterior sem confirmação completa. Consulte este ID no facial antes de qualquer novo cadastro.")
                        + "\nNão reenviado automaticamente.");
                continue;
            }

            // Pre-flight checks for tag availability and a free id; a failure here writes nothing
            // to the journal, so a later run can retry this device normally.
            String userId;
            try {
                ManagementClient management = new ManagementClient(target.api);
                if (!payload.tag.isEmpty()) management.checkTagAvailable(payload.tag, null);
                userId = management.nextAvailableId();
            } catch (Exception invalid) {
                result.complete = false;
                result.lines.add(target.name + "\nNão enviado: " + invalid.getMessage());
                continue;
            }

            // The "sending" state with its chosen id is persisted before the device is contacted.
            // If that save fails, the entry is removed from memory and the device is skipped, so
            // the journal never lags behind a write.
            JSONObject sending = new JSONObject().put("userId", userId).put("state", "sending");
            job.put(target.id, sending);
            try {
                storage.save(root);
            } catch (Exception journalFailure) {
                job.remove(target.id);
                result.complete = false;
                result.lines.add(target.name
                        + "\nNão enviado: não foi possível salvar o controle local da operação.");
                continue;
            }

            try {
                ResidentWorkflow.Outcome outcome = new ResidentWorkflow(target.api).create(
                        userId, payload.name, payload.apt, payload.phone,
                        payload.photo, payload.tag, target.writer);
                // sending is the same object stored in job, so updating it here changes root
                // before the confirmation save.
                sending.put("state", outcome.warning == null ? "done" : "warning")
                        .put("message", outcome.warning == null ? "" : outcome.warning);
                String confirmationNote = "";
                try {
                    storage.save(root);
                } catch (Exception journalFailure) {
                    // The device write succeeded but the journal still says "sending", so a later
                    // run will refuse to resend; the note tells the user not to repeat the
                    // registration.
                    confirmationNote = "\nConfirmação local do controle pendente; não repita o cadastro.";
                    result.complete = false;
                }
                result.lines.add(target.name + " • ID " + userId + "\n"
                        + (outcome.warning == null
                        ? "Cadastro confirmado."
                        : "Cadastro com pendências: " + outcome.warning) + confirmationNote);
                if (outcome.warning != null) result.complete = false;
            } catch (Exception cause) {
                // The outcome is unknown: the device may or may not have the user. The save is
                // best effort, and if it fails the persisted "sending" state still blocks a
                // resend.
                sending.put("state", "unknown");
                try { storage.save(root); } catch (Exception ignored) { }
                result.complete = false;
                result.lines.add(target.name + " • ID " + userId + "\n"
                        + "Sem confirmação completa: " + cause.getMessage()
                        + "\nConsulte este ID antes de repetir. Não haverá reenvio automático.");
            }
        }
        return result;
    }
}
