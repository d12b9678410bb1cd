/*
 * Exercises the settings area of MainActivity through Screen: the numeric access code, condominium
 * management, device profiles and the connection badge on the home screen. DeviceTest still starts
 * the FacialDevice, but open() gives each test a fresh Screen with no saved device, so tests that
 * need one add it with screen.addDevice. Results are checked on screen and, where persistence
 * matters, by reloading SecureSettings.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import br.com.selvevel.facial.stubs.FacialDevice;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5: settings code, condominiums, device profiles and the connection badge. */
public class DeviceSettingsTest extends DeviceTest {

    @Before
    public void open() {
        // No device is saved at the start; tests that need one add it themselves.
        screen = Screen.open();
    }

    @Test
    public void settingsOpenOnlyWithTheCode() {
        // A wrong code sets the field's error and keeps the dialog open; 0000 opens the settings
        // here.
        EditText code = screen.settings("1234");
        assertEquals("Senha incorreta.", String.valueOf(code.getError()));
        assertTrue(screen.dialog().isShowing());
        code.setText("0000");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen.dialog().isShowing());
        assertTrue(screen.shows("Configurações"));

        // A two-digit code is refused for having fewer than 4 digits, and 2468 is then accepted.
        screen.tap("Alterar senha de acesso");
        EditText changed = (EditText) shadowOf(screen.dialog()).getView();
        changed.setText("12");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Use pelo menos 4 dígitos.", String.valueOf(changed.getError()));
        changed.setText("2468");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        // After the activity is recreated the old code fails and the new one works, so the change
        // was persisted.
        screen.recreate();
        assertEquals("Senha incorreta.", String.valueOf(screen.settings("0000").getError()));
        screen.press(AlertDialog.BUTTON_NEGATIVE);
        screen.settings("2468");
        assertFalse(screen.dialog().isShowing());
    }

    @Test
    public void unreadableSettingsStillOpenTheDeviceFormButRefuseToSave() throws Exception {
        // Deleting this keystore entry leaves the saved settings unreadable when the activity next
        // opens.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("ats_facial_equipment");
        screen = Screen.open();
        // The failure is reported, yet the device form still opens; saving is then refused with a
        // message about the existing settings that could not be opened.
        assertTrue(screen.message().startsWith("Não foi possível descriptografar as configurações."));
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.settings();
        screen.tap("Dispositivos");
        screen.tap("＋ Adicionar dispositivo");
        assertTrue(screen.shows("Dados do dispositivo"));
        screen.tap("Salvar equipamento");
        assertTrue(screen.message().startsWith("As configurações existentes não puderam ser abertas."));
    }

    /**
     * The name dialog's view is its EditText, and the positive button confirms it.
     */
    private void nameCondo(String name) {
        ((EditText) shadowOf(screen.dialog()).getView()).setText(name);
        screen.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void condominiumsAreAddedRenamedAndSelected() throws Exception {
        screen.settings();
        screen.tap("Condomínios");
        screen.tap("＋ Adicionar condomínio");
        nameCondo("Residencial Jardim");
        // The first Renomear belongs to the existing default condo, so after the rename the list
        // shows both names, each with no devices.
        screen.tap("Renomear");
        nameCondo("Residencial Norte");
        assertTrue(screen.shows("Residencial Norte • 0 equipamento(s)"));
        assertTrue(screen.shows("Residencial Jardim • 0 equipamento(s)"));
        screen.tap("Selecionar");
        assertEquals("Residencial Norte", screen.find("Residencial Norte").getText().toString());

        screen.settings();
        // Switching through Trocar condomínio returns to the home screen and saves the choice as
        // activeCondo.
        screen.tap("Trocar condomínio");
        screen.choose("Residencial Jardim");
        assertTrue(screen.shows("CONDOMÍNIO"));
        assertTrue(screen.shows("Residencial Jardim"));
        JSONObject saved = new SecureSettings(screen.activity).load();
        assertEquals(2, saved.getJSONArray("condos").length());
        assertEquals("Residencial Jardim", CondoConfig.find(saved, saved.getString("activeCondo")).getString("name"));
    }

    @Test
    public void devicesAreAddedTestedEditedPickedAndRemoved() throws Exception {
        // The home button names the device added last as the current one.
        screen.addDevice(device, "Portaria");
        screen.addDevice(device, "Garagem");
        assertTrue(screen.shows("Equipamentos\nGaragem"));

        // Picking a device from Equipamentos selects it and confirms with a toast.
        screen.tap("Equipamentos");
        screen.choose("Portaria");
        assertEquals("Equipamento selecionado.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.shows("Equipamentos\nPortaria"));

        screen.settings();
        screen.tap("Dispositivos");
        screen.tap("Portaria");
        // The connection test reports the device's version in a dialog, which arrives after the
        // request and so is polled.
        screen.tap("Testar conexão");
        screen.until("the version", () -> screen.message().contains(FacialDevice.VERSION));
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.type("Nome do equipamento", "Portaria Norte");
        screen.tap("Salvar equipamento");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.shows("Portaria Norte"));

        // Removing the device deletes its profile from the saved settings, leaving only the other
        // one.
        screen.tap("Remover equipamento do app");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Equipamento removido do aplicativo.", screen.message());
        JSONObject saved = new SecureSettings(screen.activity).load();
        assertEquals(1, saved.getJSONArray("profiles").length());
        assertEquals("Garagem", saved.getJSONArray("profiles").getJSONObject(0).getString("name"));
    }

    @Test
    public void badgeFollowsTheDevicesVersionReply() throws Exception {
        screen.addDevice(device, "Portaria");
        screen.untilShows("Conectado ao facial");

        screen.settings();
        screen.tap("Dispositivos");
        screen.tap("Portaria");
        // Saving a wrong password makes the version request fail, so the badge turns offline on
        // returning home.
        screen.type("Senha do equipamento", "errada");
        screen.tap("Salvar equipamento");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.tap("‹ Voltar");
        screen.untilShows("Offline · facial sem comunicação");

        screen.settings();
        screen.tap("Dispositivos");
        screen.tap("Portaria");
        // Restoring the right password brings the badge back to connected.
        screen.type("Senha do equipamento", device.password);
        screen.tap("Salvar equipamento");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.tap("‹ Voltar");
        screen.untilShows("Conectado ao facial");
        // With the device closed, tapping the badge checks again and turns it offline.
        device.close();
        screen.tap("●  Conectado ao facial");
        screen.untilShows("Offline · facial sem comunicação");
    }
}
