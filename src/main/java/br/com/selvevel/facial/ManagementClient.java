/*
 * Manages users, face photos and card TAGs through LocalClient's CGI requests, and returns either
 * records or confirmation messages. Listings go through scan, which opens a find session, reads it
 * page by page and closes it in a finally block; exists reads only the session's count. Each
 * change first calls current to re-read the user and stop if name or status moved since selection,
 * then sends the write, then re-reads to confirm before reporting success. Deleting a user removes
 * TAGs, then the face, then the user, and verifies each step.
 */
package br.com.selvevel.facial;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManagementClient {
    private final LocalClient api;

    public ManagementClient(LocalClient api) { this.api = api; }
    private String get(String path) throws Exception { return api.request("GET", path, null); }
    private String post(String path, String body) throws Exception { return api.request("POST", path, body); }

    private static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * Accepts only 1 to 30 ASCII digits; for example "0042" passes, while "-1" and "" throw.
     */
    private static void id(String value) { if (!value.matches("[0-9]{1,30}")) throw new IllegalArgumentException("ID inválido."); }
    private static void name(String value) {
        // The minimum counts the trimmed text but the maximum counts untrimmed UTF-8 bytes, so
        // accented letters use two bytes each and "Zé" fails the 3-character minimum.
        if (value.trim().length() < 3 || value.getBytes(StandardCharsets.UTF_8).length > 64) {
            throw new IllegalArgumentException("Nome deve ter pelo menos 3 letras e até 64 bytes.");
        }
    }

    /**
     * Used for accent- and case-insensitive matching and sorting: NFD splits letters from their
     * combining marks, the marks are removed, and " João " becomes "joao".
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Reads a whole-number field from a JSON object when the text starts with '{', otherwise from
     * the key/value map of LocalClient.values; there, a missing or non-digit value such as "-1"
     * raises IOException.
     */
    private static long number(String response, String field) throws Exception {
        if (response.trim().startsWith("{")) return new JSONObject(response).getLong(field);
        String value = LocalClient.values(response).get(field);
        if (value == null || !value.matches("[0-9]+")) throw new IOException("Consulta sem campo " + field + ". Operação interrompida.");
        return Long.parseLong(value);
    }

    private static JSONArray rows(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        JSONArray rows = json.optJSONArray("Info"); if (rows == null) rows = json.optJSONArray("info");
        if (rows == null) throw new IOException("Lista de usuários/TAGs não reconhecida pelo aplicativo.");
        return rows;
    }

    private List<JSONObject> scan(String module, String condition) throws Exception {
        String prefix = "/cgi-bin/" + module + ".cgi?action=";
        String start = get(prefix + "startFind" + condition);
        // The token is read before the try, so stopFind is sent only once a session exists.
        long token = number(start, "Token"); List<JSONObject> all = null;
        // stopFind runs in finally whether paging succeeds or fails, and its own failure is
        // swallowed so it never replaces the original exception.
        try {
            long total = number(start, "Total");
            // Bounds the total so a bad count cannot drive an unbounded paging loop.
            if (total < 0 || total > 100000) throw new IOException("Quantidade de registros não suportada.");
            int pageSize = 20;
            // Page size is Caps clamped to 1..100; if Caps is absent or unreadable, the default of
            // 20 stays.
            try { pageSize = (int) Math.max(1, Math.min(100, number(start, "Caps"))); } catch (Exception ignored) {}
            all = new ArrayList<>();
            // Offset advances by the rows actually returned, not by pageSize: Total 45 with Caps
            // 20 requests offsets 0, 20 and 40, and the last page returns 5 rows.
            for (int offset = 0; offset < total; ) {
                // Checked before each page, so a cancelled thread stops between requests and
                // finally still closes the session.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Consulta cancelada.");
                // An empty page before Total is reached would leave offset unchanged and loop
                // forever, so it is reported as the list changing mid-query.
                JSONArray rows = rows(get(prefix + "doFind&Token=" + token + "&Offset=" + offset
                        + "&Count=" + pageSize)); if (rows.length() == 0) throw new IOException("A lista mudou durante a consulta. Repita a busca.");
                for (int i = 0; i < rows.length(); i++) all.add(rows.getJSONObject(i));
                offset += rows.length();
            }
        } finally { try { get(prefix + "stopFind&Token=" + token); } catch (Exception ignored) {} }
        return all;
    }

    /**
     * Opens a find session only to read Total, so a match is detected without fetching rows; the
     * session is closed as in scan.
     */
    private boolean exists(String module, String condition) throws Exception {
        String prefix = "/cgi-bin/" + module + ".cgi?action=";
        String start = get(prefix + "startFind" + condition); long token = number(start, "Token");
        try { return number(start, "Total") > 0; }
        finally { try { get(prefix + "stopFind&Token=" + token); } catch (Exception ignored) {} }
    }

    /** Lowest positive numeric user ID not used by any user. */
    public String nextAvailableId() throws Exception {
        Set<Long> used = new HashSet<>();
        for (JSONObject row : scan("AccessUser", "")) {
            String id = row.optString("UserID", "");
            // A row without UserID aborts, since its ID could otherwise be handed out again.
            if (id.isEmpty()) throw new IOException("Lista contém usuário sem ID. Cadastro interrompido.");
            // Only 1 to 10 digit IDs are collected; longer or non-numeric IDs block no candidate.
            if (id.matches("[0-9]{1,10}")) used.add(Long.parseLong(id));
        }
        // Linear search for the first gap from 1: used {1, 2, 4} gives "3", and an empty list
        // gives "1".
        long candidate = 1; while (used.contains(candidate)) candidate++;
        return Long.toString(candidate);
    }

    public List<User> allUsers() throws Exception {
        List<User> users = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (JSONObject row : scan("AccessUser", "")) {
            String id = row.optString("UserID", ""), name = row.optString("UserName", "");
            // Rows without UserID are skipped, and a repeated ID keeps only its first row because
            // ids.add returns false; missing status defaults to 0.
            if (!id.isEmpty() && ids.add(id)) users.add(new User(id, name, row.optInt("UserStatus", 0),
                    row.optString("ValidFrom", ""), row.optString("ValidTo", "")));
        }
        // Sorts by normalized name, then by ID as text, so equal names put "10" before "9".
        Collections.sort(users, (a, b) -> {
            int compare = normalize(a.name).compareTo(normalize(b.name));
            return compare == 0 ? a.id.compareTo(b.id) : compare;
        });
        return users;
    }

    public List<User> searchByName(String query) throws Exception {
        String needle = normalize(query);
        // The minimum applies after normalization, so " a " is rejected.
        if (needle.length() < 2) throw new IllegalArgumentException("Digite pelo menos 2 letras do nome.");
        List<User> users = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (JSONObject row : scan("AccessUser", "")) {
            String id = row.optString("UserID", ""), name = row.optString("UserName", "");
            // Substring match on normalized text, so "jose" finds "José Silva".
            if (!id.isEmpty() && normalize(name).contains(needle) && ids.add(id)) users.add(new User(id, name,
                    row.optInt("UserStatus", 0), row.optString("ValidFrom", ""), row.optString("ValidTo", "")));
        }
        Collections.sort(users, (a, b) -> { int c = normalize(a.name).compareTo(normalize(b.name)); return c == 0 ? a.id.compareTo(b.id) : c; });
        return users;
    }

    /** One direct person read. This is not a name query or bulk listing. */
    public User readUser(String userId) throws Exception {
        id(userId);
        Map<String, String> values = LocalClient.values(get("/cgi-bin/AccessUser.cgi?action=list&UserIDList%5B0%5D=" + enc(userId)));
        // The reply must echo the requested ID as entry 0; anything else, including an empty
        // reply, counts as not found.
        if (!userId.equals(values.get("Users[0].UserID"))) throw new IOException("Usuário não encontrado ou ID não confirmado.");
        String serverName = values.get("Users[0].UserName"), status = values.get("Users[0].UserStatus");
        // Only status 0 or 1 is accepted, the values update writes for unblocked and blocked.
        if (serverName == null || status == null || !status.matches("[01]")) {
            throw new IOException("Dados do usuário incompletos. Não foi aberta a edição.");
        }
        return new User(userId, serverName, Integer.parseInt(status), values.getOrDefault("Users[0].ValidFrom", ""), values.getOrDefault("Users[0].ValidTo", ""));
    }

    /** Re-reads the user and fails if name or status changed since selection. */
    private User current(User expected) throws Exception {
        // Compares exact name and status against the caller's snapshot; validity dates are not
        // compared. Returns the fresh copy.
        User live = readUser(expected.id);
        if (!live.name.equals(expected.name) || live.status != expected.status) {
            throw new IOException("O usuário foi alterado desde a seleção. Busque e abra o cadastro novamente.");
        }
        return live;
    }

    /** Updates name/status of the given person and, when supplied, stores his face photo. */
    public User update(User expected, String newName, boolean blocked, byte[] portrait) throws Exception {
        // The new name is validated and the user re-checked before the photo is validated and
        // before any write is sent.
        name(newName); current(expected);
        // Checking the photo first means a rejected image fails before name or status change.
        if (portrait != null) LocalClient.validateRegistration("1", newName, portrait);
        String body = "{\"UserList\":[{\"UserID\":" + LocalClient.json(expected.id) + ",\"UserName\":" + LocalClient.json(newName.trim())
                + ",\"UserStatus\":" + (blocked ? 1 : 0) + "}]}";
        // Any failure, including a lost reply, is reported as unconfirmed, and the message asks to
        // check the ID before retrying.
        try { LocalClient.requireOk(post("/cgi-bin/AccessUser.cgi?action=updateMulti", body), "a edição"); }
        catch (Exception e) { throw new IOException("Edição sem confirmação. Consulte o ID " + expected.id + " antes de repetir. " + e.getMessage()); }
        // Success is judged by re-reading, not by the write reply.
        User reread = readUser(expected.id);
        if (!reread.name.equals(newName.trim()) || reread.status != (blocked ? 1 : 0)) throw new IOException("O facial não confirmou nome/status na releitura.");
        if (portrait != null) {
            // Photo failures are wrapped separately because name and status are already saved and
            // confirmed here.
            try {
                // Insert or update is chosen by whether a face already exists for this ID.
                boolean hasFace = exists("AccessFace", "&Condition.UserID=" + enc(reread.id));
                LocalClient.requireOk(post("/cgi-bin/AccessFace.cgi?action=" + (hasFace ? "updateMulti" : "insertMulti"),
                        LocalClient.facePayload(reread.id, portrait)), "a foto editada");
                // Confirms only that some face exists afterwards, not that it is the new photo.
                if (!exists("AccessFace", "&Condition.UserID=" + enc(reread.id))) throw new IOException("Face ausente na releitura.");
            } catch (Exception e) { throw new IOException("Nome/status salvos. Foto sem confirmação completa. Reabra o cadastro. " + e.getMessage()); }
        }
        return reread;
    }

    public byte[] portrait(User user) throws Exception {
        current(user); return portraitBytes(get("/cgi-bin/AccessFace.cgi?action=list&UserIDList%5B0%5D=" + enc(user.id)), user.id);
    }

    /**
     * Collects every PhotoData string for entries whose UserID matches, from JSON under
     * FaceDataList, FaceList or Info, or from key/value text, then returns the first candidate
     * that decodes to an image, or null if none does.
     */
    static byte[] portraitBytes(String response, String userId) throws Exception {
        List<String> candidates = new ArrayList<>();
        if (response.trim().startsWith("{")) {
            JSONObject json = new JSONObject(response); JSONArray rows = json.optJSONArray("FaceDataList");
            if (rows == null) rows = json.optJSONArray("FaceList"); if (rows == null) rows = json.optJSONArray("Info");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i); if (row == null || !userId.equals(row.optString("UserID"))) continue;
                // PhotoData may be an array of strings or a single string.
                JSONArray photos = row.optJSONArray("PhotoData"); if (photos != null) for (int p = 0; p < photos.length(); p++) candidates.add(photos.optString(p, "")); else { String single = row.optString("PhotoData", ""); if (!single.isEmpty()) candidates.add(single); }
            }
        } else {
            Map<String, String> values = LocalClient.values(response);
            // Key/value replies are read only for entries 0 to 9 and photo indices 0 to 4, plus an
            // unindexed PhotoData.
            for (int i = 0; i < 10; i++) {
                String prefix = "FaceDataList[" + i + "]";
                if (userId.equals(values.get(prefix + ".UserID"))) {
                    for (int p = 0; p < 5; p++) { String value = values.get(prefix + ".PhotoData[" + p + "]"); if (value != null) candidates.add(value); }
                    String single = values.get(prefix + ".PhotoData"); if (single != null) candidates.add(single);
                }
            }
        }
        for (String candidate : candidates) {
            // Trailing commas and one pair of surrounding quotes are removed, and a data URL keeps
            // only the text after its first comma, so "data:image/png;base64,AAAA" becomes "AAAA".
            String text = candidate.trim(); while (text.endsWith(",")) text = text.substring(0, text.length() - 1).trim();
            if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') text = text.substring(1, text.length() - 1);
            if (text.startsWith("data:image/")) { int comma = text.indexOf(','); if (comma < 0) continue; text = text.substring(comma + 1); }
            // Over 300000 Base64 characters, about 225000 decoded bytes, the candidate is skipped.
            text = text.replaceAll("\\s+", ""); if (text.length() > 300000) continue;
            try {
                // Invalid Base64 throws IllegalArgumentException and moves on to the next
                // candidate; the test checks FF D8 for JPEG and 89 'P' 'N' 'G' for PNG.
                byte[] data = Base64.getDecoder().decode(text);
                // Accept only JPEG or PNG signatures
                if (data.length >= 4 && (((data[0] & 255) == 255 && (data[1] & 255) == 216) || ((data[0] & 255) == 137 && data[1] == 80 && data[2] == 78 && data[3] == 71))) return data;
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    public List<Card> cards(User user) throws Exception { current(user); return cardsFor(user.id); }

    /**
     * Filters by owner again, although the query already carries the ID condition, and skips rows
     * with an empty CardNo.
     */
    private List<Card> cardsFor(String userId) throws Exception {
        List<Card> cards = new ArrayList<>();
        for (JSONObject row : scan("AccessCard", "&Condition.UserID=" + enc(userId))) {
            String owner = row.optString("UserID", ""), code = row.optString("CardNo", "");
            if (owner.equals(userId) && !code.isEmpty()) cards.add(new Card(code, owner));
        }
        return cards;
    }

    /**
     * Spaces and colons are removed and letters uppercased; decimal input of up to 39 digits is
     * converted to hex, and hex input may start with 0x. The result must be 1 to 32 non-zero hex
     * digits, then gets leading zeros up to at least 8 digits and an even length: decimal "255"
     * gives "000000FF", and hex "12:34:56:78:9" gives "0123456789".
     */
    public static String tagCode(String value, boolean decimal) {
        String code = value.trim().replace(" ", "").replace(":", "").toUpperCase(Locale.ROOT);
        // A 39-digit decimal can exceed 32 hex digits and then fails the next check.
        if (decimal) { if (!code.matches("[0-9]{1,39}")) throw new IllegalArgumentException("Código decimal inválido."); code = new BigInteger(code, 10).toString(16).toUpperCase(Locale.ROOT); }
        else if (code.startsWith("0X")) code = code.substring(2);
        if (!code.matches("[0-9A-F]{1,32}") || new BigInteger(code, 16).signum() == 0) throw new IllegalArgumentException("Informe um código de TAG hexadecimal válido, com até 32 dígitos.");
        while (code.length() < 8 || code.length() % 2 != 0) code = "0" + code;
        return code;
    }

    /**
     * Compares numerically, so "00AB" equals "AB"; non-hex text falls back to a case-insensitive
     * string comparison.
     */
    private static boolean sameTag(String left, String right) {
        try { return new BigInteger(left, 16).equals(new BigInteger(right, 16)); } catch (Exception ignored) { return left.equalsIgnoreCase(right); }
    }

    /** Returns true if the TAG is already linked to the expected user, false if it is free; fails if another user holds it. */
    public boolean checkTagAvailable(String value, String expectedUserId) throws Exception {
        // Reads the input as hex; addTag passes its already normalized code, which this leaves
        // unchanged.
        String code = tagCode(value, false);
        // Scans every card, because a match held by any other user is a conflict; a null
        // expectedUserId turns every match into one.
        for (JSONObject row : scan("AccessCard", "")) {
            if (sameTag(row.optString("CardNo", ""), code)) {
                if (expectedUserId == null || !expectedUserId.equals(row.optString("UserID", ""))) throw new IOException("TAG já vinculada a outro usuário. O vínculo existente foi preservado.");
                return true;
            }
        }
        return false;
    }

    public String addTag(User user, String value, boolean decimal) throws Exception {
        current(user); String code = tagCode(value, decimal);
        // A TAG already linked to this user returns without writing, while one held by another
        // user throws inside checkTagAvailable.
        if (checkTagAvailable(code, user.id)) return "Esta TAG já está vinculada ao usuário. Nenhuma alteração foi feita.";
        String body = "{\"CardList\":[{\"UserID\":" + LocalClient.json(user.id) + ",\"CardNo\":" + LocalClient.json(code)
                + ",\"CardName\":" + LocalClient.json(user.name) + ",\"CardType\":0,\"CardStatus\":0}]}";
        try { LocalClient.requireOk(post("/cgi-bin/AccessCard.cgi?action=insertMulti", body), "a TAG"); }
        catch (Exception e) { throw new IOException("Envio da TAG sem confirmação. Consulte as TAGs do usuário antes de repetir. " + e.getMessage()); }
        // Confirmation re-reads this user's cards and compares numerically, so differing zero
        // padding still matches.
        for (Card card : cardsFor(user.id)) if (sameTag(card.code, code)) return "TAG " + code + " confirmada no usuário " + user.name + " (ID " + user.id + "). Teste a TAG no facial.";
        throw new IOException("TAG enviada, mas vínculo ainda não confirmado na releitura. Consulte as TAGs antes de repetir.");
    }

    /** Removes only the requested hexadecimal TAG and leaves the person/face intact. */
    public String deleteTag(User user, String value) throws Exception {
        current(user); String code = tagCode(value, false); String target = null;
        for (JSONObject row : scan("AccessCard", "")) {
            if (sameTag(row.optString("CardNo", ""), code)) {
                // Any match owned by someone else aborts before a removal is sent.
                if (!user.id.equals(row.optString("UserID", ""))) throw new IOException("Esta TAG pertence a outro usuário. Nenhuma exclusão foi enviada.");
                // Removal uses the CardNo text as read from the list, not the normalized code.
                target = row.optString("CardNo");
            }
        }
        if (target == null) return "A TAG já não consta no facial.";
        LocalClient.requireOk(get("/cgi-bin/AccessCard.cgi?action=removeMulti&CardNoList%5B0%5D=" + enc(target)), "a exclusão da TAG");
        // Re-scans all cards to confirm that no numerically equal TAG remains.
        for (JSONObject row : scan("AccessCard", "")) if (sameTag(row.optString("CardNo", ""), code)) throw new IOException("Exclusão da TAG ainda não confirmada. Consulte novamente antes de repetir.");
        // A final re-check confirms the user's name and status were left unchanged.
        current(user);
        return "TAG excluída. Cadastro e foto do morador preservados.";
    }

    /** TAGs are removed first, then the face; the user is deleted only after no TAG and no face remain. */
    public String delete(User user) throws Exception {
        // The card list and face presence read here decide what is removed.
        current(user); List<Card> cards = cardsFor(user.id); boolean face = exists("AccessFace", "&Condition.UserID=" + enc(user.id));
        // Every failure is rewrapped to say removal may be partial, because earlier removals are
        // not undone.
        try {
            for (Card card : cards) {
                boolean belongs = false;
                // Each TAG is queried again just before removal: if it moved to another user,
                // deletion stops, and if it is gone, it is skipped.
                for (JSONObject row : scan("AccessCard", "&Condition.CardNo=" + enc(card.code))) if (sameTag(row.optString("CardNo", ""), card.code)) {
                    if (!user.id.equals(row.optString("UserID", ""))) throw new IOException("O vínculo de uma TAG mudou. Reabra o usuário.");
                    belongs = true;
                }
                if (belongs) LocalClient.requireOk(get("/cgi-bin/AccessCard.cgi?action=removeMulti&CardNoList%5B0%5D=" + enc(card.code)), "a exclusão da TAG");
            }
            // The face and the user are touched only when no TAG remains for this ID.
            if (!cardsFor(user.id).isEmpty()) throw new IOException("Ainda existem TAGs vinculadas.");
            // The face is removed only if it existed at the start, but its absence is verified
            // either way.
            if (face) LocalClient.requireOk(get("/cgi-bin/AccessFace.cgi?action=removeMulti&UserIDList%5B0%5D=" + enc(user.id)), "a exclusão da face");
            if (exists("AccessFace", "&Condition.UserID=" + enc(user.id))) throw new IOException("A face ainda está presente.");
            LocalClient.requireOk(get("/cgi-bin/AccessUser.cgi?action=removeMulti&UserIDList%5B0%5D=" + enc(user.id)), "a exclusão do usuário");
            if (exists("AccessUser", "&Condition.UserID=" + enc(user.id))) throw new IOException("Usuário ainda presente na releitura.");
            return "Usuário " + user.name + " (ID " + user.id + ") excluído. Ausência de usuário, face e TAGs confirmada nas consultas.";
        } catch (Exception e) { throw new IOException("Exclusão sem confirmação completa. Algumas credenciais podem ter sido removidas. Reabra o ID " + user.id + " para conferir. " + e.getMessage()); }
    }

    /**
     * status is 0 or 1 when read by readUser and is compared by current; validity dates default to
     * empty strings.
     */
    public static final class User {
        public final String id, name, validFrom, validTo; public final int status;
        public User(String id, String name, int status, String validFrom, String validTo) { this.id = id; this.name = name; this.status = status; this.validFrom = validFrom; this.validTo = validTo; }
    }
    public static final class Card { public final String code, userId; Card(String code, String userId) { this.code = code; this.userId = userId; } }
}
