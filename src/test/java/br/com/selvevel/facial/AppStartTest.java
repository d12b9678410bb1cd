/*
 * Starts MainActivity twice and checks the home screen's labels, that the first start saves a
 * default condominium through SecureSettings, and that the second start reads it back without an
 * error dialog.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsOnHomeWithItsSettingsSavedAndReadBack() throws Exception {
        Screen first = Screen.open();
        for (String text : new String[]{"CONDOMÍNIO", "Condomínio atual", "Equipamentos", "Cadastrar",
                "Consultar", "Visita", "Acionamento", "WhatsApp", "⚙"})
            assertTrue(text, first.shows(text));
        // The very first start must already have written a condos list whose first entry carries
        // the default name.
        JSONObject saved = new SecureSettings(first.activity).load();
        assertEquals("Condomínio atual", saved.getJSONArray("condos").getJSONObject(0).getString("name"));

        Screen again = Screen.open();
        assertEquals("Condomínio atual", again.find("Condomínio atual").getText().toString());
        // Screen.latest() is null when no dialog is showing after the restart.
        assertNull("no error dialog", Screen.latest());
    }
}
