/*
 * Keeps the settings JSON consistent across several condominiums, each owning device profiles.
 * migrate upgrades a copy of older settings by creating a default condo when none exist and
 * attaching unassigned profiles to the first condo. normalizeActive, using find and profiles,
 * maintains the rule that active names a profile visible in activeCondo, or is empty when none is
 * visible. select switches the active condo and re-normalizes. saveCondo creates or renames a
 * condo.
 */
package br.com.selvevel.facial;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CondoConfig {
    static JSONObject migrate(JSONObject source, String oldProfileName) throws Exception {
        // Works on a deep copy from a toString round trip, so a thrown validation leaves the
        // caller's source untouched.
        JSONObject target = new JSONObject(source.toString());
        JSONArray condos = target.optJSONArray("condos");
        if (condos == null || condos.length() == 0) {
            String oldName = oldProfileName.trim();
            if (oldName.isEmpty()) oldName = "Condomínio atual";
            condos = new JSONArray().put(new JSONObject()
                    .put("id", "condo-default")
                    .put("name", oldName));
            target.put("condos", condos);
        }
        if (target.optJSONArray("profiles") == null) target.put("profiles", new JSONArray());
        // The fallback is the first condo: either the created condo-default or whichever condo
        // already came first.
        String fallback = condos.getJSONObject(0).getString("id");
        for (int index = 0; index < target.getJSONArray("profiles").length(); index++) {
            JSONObject profile = target.getJSONArray("profiles").getJSONObject(index);
            if (profile.optString("condoId").isEmpty()) {
                profile.put("condoId", fallback);
            } else if (find(target, profile.optString("condoId")) == null) {
                throw new IllegalArgumentException(
                        "Condomínio de um equipamento não foi reconhecido. Configurações preservadas.");
            }
        }
        if (find(target, target.optString("activeCondo")) == null) target.put("activeCondo", fallback);
        normalizeActive(target);
        return target;
    }

    static JSONObject find(JSONObject root, String id) {
        JSONArray condos = root.optJSONArray("condos");
        if (condos == null) return null;
        for (int index = 0; index < condos.length(); index++) {
            JSONObject item = condos.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    static JSONArray profiles(JSONObject root) {
        JSONArray result = new JSONArray();
        if (root == null) return result;
        JSONArray profiles = root.optJSONArray("profiles");
        if (profiles == null) return result;
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            // Filters profiles to those whose condoId equals activeCondo; when activeCondo is
            // missing, only profiles with an empty condoId would match.
            if (profile != null && root.optString("activeCondo").equals(profile.optString("condoId"))) {
                result.put(profile);
            }
        }
        return result;
    }

    /**
     * Keeps active when it is among the visible profiles; otherwise picks the first visible
     * profile, or an empty string when the condo has none.
     */
    static void normalizeActive(JSONObject root) throws Exception {
        JSONArray visible = profiles(root);
        String active = root.optString("active");
        for (int index = 0; index < visible.length(); index++) {
            if (active.equals(visible.getJSONObject(index).optString("id"))) return;
        }
        root.put("active", visible.length() == 0 ? "" : visible.getJSONObject(0).getString("id"));
    }

    static void select(JSONObject root, String condo) throws Exception {
        if (find(root, condo) == null) throw new IllegalArgumentException("Condomínio não encontrado.");
        root.put("activeCondo", condo);
        normalizeActive(root);
    }

    /**
     * The trimmed name must be 3 to 80 characters and differ, ignoring case, from every other
     * condo's name; the condo being renamed is excluded from the check. An empty id creates a new
     * condo with a random UUID, and the id in use is returned.
     */
    static String saveCondo(JSONObject root, String id, String name) throws Exception {
        String clean = name.trim();
        if (clean.length() < 3 || clean.length() > 80) {
            throw new IllegalArgumentException("Use um nome de condomínio entre 3 e 80 caracteres.");
        }
        JSONArray condos = root.getJSONArray("condos");
        for (int index = 0; index < condos.length(); index++) {
            JSONObject current = condos.getJSONObject(index);
            if (!current.getString("id").equals(id) && clean.equalsIgnoreCase(current.optString("name"))) {
                throw new IllegalArgumentException("Já existe um condomínio com esse nome.");
            }
        }
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            condos.put(new JSONObject().put("id", id).put("name", clean));
        } else {
            JSONObject current = find(root, id);
            if (current == null) throw new IllegalArgumentException("Condomínio não encontrado.");
            current.put("name", clean);
        }
        return id;
    }
}
