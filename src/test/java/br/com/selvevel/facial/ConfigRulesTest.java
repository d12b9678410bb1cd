/*
 * Unit checks on the JSON rules of CondoConfig, ResidentBook and ResidentSearch, run under
 * Robolectric. Each test builds a JSONObject root by hand or through CondoConfig.migrate, changes
 * it through the class under test and reads the result back with getJSONArray and getString.
 * Refused input is caught through DeviceRulesTest.refusal, which returns the message of the
 * IllegalArgumentException.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CondoConfig, ResidentBook and ResidentSearch. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    /**
     * A minimal device profile: its id and the id of the condominium it belongs to.
     */
    private static JSONObject profile(String id, String condo) throws Exception {
        return new JSONObject().put("id", id).put("condoId", condo);
    }

    @Test
    public void migrationNamesTheFirstCondoAndAssignsOrphanProfiles() throws Exception {
        // An empty condoId and an empty active value both stand for unset going into the
        // migration.
        JSONObject source = new JSONObject().put("profiles", new JSONArray().put(profile("p1", ""))).put("active", "");
        // migrate trims the given name, creates condo-default, moves the orphan profile into it
        // and makes p1 active, while adding no condos list to the source object.
        JSONObject migrated = CondoConfig.migrate(source, "  Edifício Sol ");
        assertEquals("Edifício Sol", migrated.getJSONArray("condos").getJSONObject(0).getString("name"));
        assertEquals("condo-default", migrated.getString("activeCondo"));
        assertEquals("condo-default", migrated.getJSONArray("profiles").getJSONObject(0).getString("condoId"));
        assertEquals("p1", migrated.getString("active"));
        assertFalse(source.has("condos"));
        // A blank name falls back to the default label.
        assertEquals("Condomínio atual", CondoConfig.migrate(new JSONObject(), " ").getJSONArray("condos")
                .getJSONObject(0).getString("name"));
    }

    @Test
    public void migrationRefusesAProfileOfAnUnknownCondo() throws Exception {
        JSONObject source = new JSONObject().put("condos", new JSONArray().put(new JSONObject().put("id", "a").put("name", "A")))
                .put("profiles", new JSONArray().put(profile("p1", "gone")));
        // The profile points at condo "gone", which is not in condos, so migrate throws, and the
        // source is left without activeCondo.
        assertTrue(DeviceRulesTest.refusal(() -> CondoConfig.migrate(source, "")).startsWith("Condomínio de um equipamento"));
        assertFalse(source.has("activeCondo"));
    }

    @Test
    public void selectingACondoKeepsTheActiveProfileInsideIt() throws Exception {
        JSONObject root = CondoConfig.migrate(new JSONObject(), "Norte");
        String south = CondoConfig.saveCondo(root, "", "Sul");
        root.getJSONArray("profiles").put(profile("n1", "condo-default")).put(profile("s1", south)).put(profile("s2", south));
        root.put("active", "n1");
        // Active n1 belongs to the other condo, so selecting south switches active to south's
        // first profile, s1, and profiles(root) then lists the two southern ones.
        CondoConfig.select(root, south);
        assertEquals("s1", root.getString("active"));
        assertEquals(2, CondoConfig.profiles(root).length());
        root.put("active", "s2");
        // An active profile that already belongs to the selected condo is kept as it is.
        CondoConfig.normalizeActive(root);
        assertEquals("s2", root.getString("active"));
        assertEquals("Condomínio não encontrado.", DeviceRulesTest.refusal(() -> CondoConfig.select(root, "nope")));
    }

    @Test
    public void condoNamesAreTrimmedBoundedAndUnique() throws Exception {
        JSONObject root = CondoConfig.migrate(new JSONObject(), "Norte");
        // Refused names: two letters, the same with spaces around it, 81 characters, and an
        // upper-case copy of the existing name.
        String[] refused = {"ab", "  ab  ", new String(new char[81]).replace('\0', 'x'), "NORTE"};
        for (String name : refused) {
            try {
                CondoConfig.saveCondo(root, "", name);
                fail(name);
            } catch (IllegalArgumentException expected) {
                // A refused save leaves the list at its single condo.
                assertEquals(1, root.getJSONArray("condos").length());
            }
        }
        // Renaming a condo to its own name in other letters is accepted, so the name clash does
        // not count against the condo being edited, and the stored name is trimmed.
        assertEquals("condo-default", CondoConfig.saveCondo(root, "condo-default", " NORTE "));
        assertEquals("NORTE", CondoConfig.find(root, "condo-default").getString("name"));
    }

    @Test
    public void residentBookValidatesBeforeWritingAndMatchesByName() throws Exception {
        ResidentBook book = new ResidentBook(new JSONObject());
        // put trims apartment and phone; get matches on device, user id and name and gives an
        // empty object when any of them differs.
        book.put("dev", "7", "Ana", " 101 ", " (11) 91234-5678 ");
        assertEquals("101", book.get("dev", "7", "Ana").getString("apartment"));
        assertEquals("(11) 91234-5678", book.get("dev", "7", "Ana").getString("phone"));
        assertEquals(0, book.get("dev", "7", "Bruno").length());
        assertEquals(0, book.get("other", "7", "Ana").length());
        // Refused pairs: a blank apartment, an apartment of 39 letters plus spaces, a phone of 9
        // digits and a phone of 14 digits.
        String[][] invalid = {{" ", ""}, {new String(new char[39]).replace('\0', 'a') + "  ", ""}, {"101", "123456789"},
                {"101", "12345678901234"}};
        for (String[] values : invalid) {
            try {
                book.put("dev", "8", "Caio", values[0], values[1]);
                fail(values[0] + "/" + values[1]);
            } catch (IllegalArgumentException expected) {
                // Validation runs before the write, so no entry for id 8 appears under the device.
                assertFalse(book.json().getJSONObject("residents").getJSONObject("dev").has("8"));
            }
        }
        book.remove("dev", "7");
        assertEquals(0, book.get("dev", "7", "Ana").length());
    }

    @Test
    public void searchIgnoresAccentsCaseAndApartmentSpaces() {
        // Matching folds accents and case and ignores spaces in the apartment, yet the apartment
        // must match whole ("1011" is not "101") and both filters must match together.
        assertTrue(ResidentSearch.matches("José Álvares", "Bl 2 101", " jose ", ""));
        assertTrue(ResidentSearch.matches("José Álvares", "Bl 2 101", "", "BL2 101"));
        assertFalse(ResidentSearch.matches("José Álvares", "Bl 2 1011", "", "bl2101"));
        assertFalse(ResidentSearch.matches("José Álvares", "Bl 2 101", "maria", "bl2101"));
        // An empty name with a blank or one-character apartment passes validation; a name of a
        // single accented letter is refused as shorter than two letters.
        ResidentSearch.validate("", " ");
        ResidentSearch.validate("", "1");
        assertTrue(DeviceRulesTest.refusal(() -> ResidentSearch.validate(" é ", "")).startsWith("Digite pelo menos 2 letras"));
    }
}
