/*
 * Stores resident extras (name, apartment, phone) in a JSON tree shaped
 * root.residents[device][personId]. That tree is edited in place on the object passed to the
 * constructor. json() hands back the same object for the caller to persist. put validates first
 * and creates missing levels, while get and remove tolerate missing levels.
 */
package br.com.selvevel.facial;

import org.json.JSONObject;

final class ResidentBook {
    private final JSONObject root;

    ResidentBook(JSONObject root) { this.root = root; }

    /**
     * The apartment must be non-blank and at most 40 characters, and the untrimmed length counts.
     * A blank phone passes. Otherwise 10 to 13 digits must remain after removing non-digits: "(11)
     * 98765-4321" leaves 11 digits and passes.
     */
    static void validate(String apartment, String phone) {
        if (apartment.trim().isEmpty() || apartment.length() > 40) {
            throw new IllegalArgumentException("Informe o apartamento (até 40 caracteres).");
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (!phone.trim().isEmpty() && (digits.length() < 10 || digits.length() > 13)) {
            throw new IllegalArgumentException("Informe o celular com DDD ou deixe o campo vazio.");
        }
    }

    /**
     * Returns a new empty object, never null, when the entry is absent or its stored name differs
     * from name, so a reused personId under another name yields no old data.
     */
    JSONObject get(String device, String personId, String name) {
        JSONObject people = root.optJSONObject("residents") == null ? null
                : root.optJSONObject("residents").optJSONObject(device);
        JSONObject item = people == null ? null : people.optJSONObject(personId);
        return item != null && name.equals(item.optString("name")) ? item : new JSONObject();
    }

    void put(String device, String personId, String name, String apartment, String phone) throws Exception {
        validate(apartment, phone);
        JSONObject residents = root.optJSONObject("residents");
        if (residents == null) root.put("residents", residents = new JSONObject());
        JSONObject people = residents.optJSONObject(device);
        if (people == null) residents.put(device, people = new JSONObject());
        JSONObject person = people.optJSONObject(personId);
        // An existing entry is reused, so any other keys it holds survive. Name, apartment and
        // phone are overwritten.
        if (person == null) person = new JSONObject();
        // The apartment and phone are stored trimmed, but the name is stored as given, which
        // matters for the exact name comparison in get.
        people.put(personId, person.put("name", name).put("apartment", apartment.trim())
                .put("phone", phone.trim()));
    }

    /**
     * Does nothing when the device or the person is missing, and leaves an emptied device object
     * in place.
     */
    void remove(String device, String personId) {
        JSONObject residents = root.optJSONObject("residents");
        JSONObject people = residents == null ? null : residents.optJSONObject(device);
        if (people != null) people.remove(personId);
    }

    JSONObject json() { return root; }
}
