/*
 * Each test drives the activity through the inherited screen helper, tapping texts and typing into
 * labelled fields as a user would, then checks the inherited device object for the users, faces
 * and cards it now holds. openWithDevice runs before every test, and the tests assume the first
 * resident registered gets device ID "1". Most tests reach their starting state through
 * screen.register and screen.openResident.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 9 to 14: register, search, open, edit, delete a TAG, block, delete a resident. */
public class ResidentJobsTest extends DeviceTest {

    @Before
    public void open() {
        openWithDevice();
    }

    @Test
    public void registersOnTheChosenDeviceAndNeverResends() throws Exception {
        // The TAG is typed in lower case; the assertion on cardsOf expects it upper-cased on the
        // device.
        screen.fillRegistration("Maria Souza", "101", "a1b2c3d4");
        assertEquals("Portaria • ID 1\nCadastro confirmado.", screen.send());
        JSONObject user = device.user("1");
        assertEquals("Maria Souza", user.getString("UserName"));
        assertNotNull(device.face("1"));
        assertEquals(Collections.singletonList("A1B2C3D4"), device.cardsOf("1"));
        assertEquals("", screen.field("Nome").getText().toString());

        // Going back and sending the same data again must not create a second user: the result
        // says it was already confirmed in this request, and userCount stays 1.
        screen.tap("‹ Voltar");
        screen.fillRegistration("Maria Souza", "101", "a1b2c3d4");
        assertEquals("Portaria • ID 1\nJá confirmado nesta solicitação. Não reenviado.", screen.send());
        assertEquals(1, device.userCount());
    }

    @Test
    public void searchesByNameAndByApartment() {
        screen.register("Maria Souza", "Bl 2 101", "");
        screen.register("João Lima", "202", "");
        screen.tap("Consultar");
        screen.tap("Consultar moradores");
        // Typing "joao" must find "João Lima", so the name search ignores accents and case.
        screen.type("Nome", "joao");
        screen.tap("Consultar");
        screen.untilShows("1 morador(es)");
        assertTrue(screen.shows("João Lima\nApartamento 202"));
        // The name is cleared so that only the apartment filter applies; "bl2101" must match "Bl 2
        // 101" while leaving out the other resident.
        screen.type("Nome", "");
        screen.type("Apartamento", "bl2101");
        screen.tap("Consultar");
        screen.untilShows("Maria Souza\nApartamento Bl 2 101");
        assertFalse(screen.shows("João Lima"));
    }

    @Test
    public void opensAResidentWithPhotoAndTags() {
        screen.register("Maria Souza", "101", "A1B2C3D4");
        screen.openResident("Maria Souza");
        assertTrue(screen.shows("TAG 1\nA1B2C3D4"));
        // The photo loads after the resident opens, so the test polls for a BitmapDrawable; its
        // width of 480 is that of Screen.FACE.
        screen.until("the photo", () -> screen.photo().getDrawable() instanceof BitmapDrawable);
        assertEquals(480, ((BitmapDrawable) screen.photo().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editsNameApartmentPhoneTagAndPhoto() throws Exception {
        screen.register("Maria Souza", "101", "");
        screen.openResident("Maria Souza");
        screen.tap("Editar");
        screen.type("Nome", "Maria Souza Lima");
        screen.type("Apartamento *", "102");
        screen.type("Celular", "11998765432");
        ((EditText) ((ViewGroup) screen.after("TAG (opcional)")).getChildAt(0)).setText("00C0FFEE");
        byte[] newFace = Screen.jpeg(600, 600, Color.rgb(160, 40, 40));
        screen.pickFromGallery(newFace);
        assertTrue(screen.shows("Nova foto selecionada. Toque em Salvar."));
        screen.tap("Salvar");
        // Saving finishes in the background and its only signal here is the toast, so the test
        // polls for it before reading the device.
        screen.until("the save", () -> "Morador salvo.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Maria Souza Lima", device.user("1").getString("UserName"));
        assertEquals(Collections.singletonList("00C0FFEE"), device.cardsOf("1"));
        assertTrue(!device.face("1").isEmpty());
        // Apartment and phone are checked in the local resident store, keyed by the first
        // profile's data key, rather than in the device's user record.
        JSONObject local = new ResidentBook(new SecureSettings(screen.activity, "residents_secure").load())
                .get(devicesKey(), "1", "Maria Souza Lima");
        assertEquals("102", local.getString("apartment"));
        assertEquals("11998765432", local.getString("phone"));
        screen.untilShows("TAG 1\n00C0FFEE");
    }

    private String devicesKey() throws Exception {
        return new SecureSettings(screen.activity).load().getJSONArray("profiles").getJSONObject(0).getString("dataKey");
    }

    @Test
    public void deletesOneTagAndKeepsTheOther() throws Exception {
        screen.register("Maria Souza", "101", "A1B2C3D4");
        // A second card is added directly on the device so the resident has two TAGs and only the
        // one tapped may go.
        device.saveCardFromPanel("1", "0BADCAFE");
        screen.openResident("Maria Souza");
        screen.tapDescribed("Excluir TAG A1B2C3D4");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        // Polls until one card remains, then checks that the other card survived and the face was
        // left in place.
        screen.until("the deletion", () -> device.cardsOf("1").size() == 1);
        assertEquals(Collections.singletonList("0BADCAFE"), device.cardsOf("1"));
        assertNotNull(device.face("1"));
    }

    @Test
    public void blocksAndUnblocks() throws Exception {
        screen.register("Maria Souza", "101", "");
        screen.openResident("Maria Souza");
        screen.tap("Bloquear");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.untilShows("●  Bloqueado");
        // UserStatus 1 means blocked and 0 means not blocked, read back from the device after each
        // confirmation.
        assertEquals(1, device.user("1").getInt("UserStatus"));
        screen.tap("Desbloquear");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.untilShows("●  Não bloqueado");
        assertEquals(0, device.user("1").getInt("UserStatus"));
    }

    @Test
    public void deletesTheResidentWithTagsAndFace() {
        screen.register("Maria Souza", "101", "A1B2C3D4");
        screen.openResident("Maria Souza");
        screen.tap("Excluir");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.until("the deletion", () -> "Cadastro excluído.".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the resident must remove the user, the face and every card held under ID "1".
        assertNull(device.user("1"));
        assertNull(device.face("1"));
        assertTrue(device.cardsOf("1").isEmpty());
    }
}
